/*
 * Builds a side panel for one ImagePlusEigen image, stacking a two-column attribute table, a
 * comment area and a read-only mouse tracking field in one GridBagLayout column. The table model
 * reads each value on demand from the image's ImageDataAttributes, its properties and its ImageJ
 * Calibration. Edits write back into those same objects. A listener on the image repaints fixed
 * row ranges when calibration, processor, data type or backup state change. The constructor needs
 * an ImagePlusEigen whose panel canvas is an ImageCanvasEigen, and createTablePanel must build
 * m_table before that listener is registered.
 */
package lordano.image;

import ij.ImagePlus;
import ij.measure.Calibration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.table.ComboBoxRenderer;
import lordano.utils.table.LordaNoTableCellEditor;
import lordano.utils.table.LordaNoTableCellRenderer;

/****************************************************************************
 * This class is a container  for the image properties
 *
 *****************************************************************************
 */
public class ImageInfoPanel extends JPanel {

    /**
     * Image shown by this panel; every table value that is not an attribute comes from it or its
     * calibration.
     */
    ImagePlusEigen m_ip;
    /**
     * May be null; setValueAt creates one on the first edit of rows 1 to 4 and attaches it to the
     * image.
     */
    ImageDataAttributes m_ida;
    /**
     * Shared by the renderer, the editor and the row 3 fallback in getValueAt, which uses its
     * first item when no parameter name is stored.
     */
    JComboBox cb_param;
    JTable m_table;
    /**
     * Filled once from the attributes comment; nothing in this class copies the text back into
     * m_ida.
     */
    JTextArea ta_comment;
    /**
     * Handed to the canvas in initLayout, which writes the cursor position and value into it.
     */
    JTextField tf_track;


    /*************************************************************************
     * Constructor
     ************************************************************************/
    public ImageInfoPanel(ImagePlus ip) {
        super();
        // Throws ClassCastException if the caller passes a plain ImagePlus.
        m_ip = (ImagePlusEigen)ip;
        // Must be read before initLayout, because both the comment area and the combo box
        // selection depend on it.
        m_ida = m_ip.getAttributes();
        initLayout();
    }

    /**************************************************************************
     * Accessor
     * @return Text field to show tracking position
     *************************************************************************/
    public JTextField getTrackTextField() {
        return tf_track;
    }

    /*************************************************************************
     * Initialize GUI
     ***********************************************************************/
    private void initLayout() {

        setBorder(Constants.getBorder(2, ""));
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        // One constraints object is reused for every child; GridBagLayout.setConstraints stores a
        // copy, so later changes to cn do not move components already added.
        GridBagConstraints cn = new GridBagConstraints(0, 0, 1, 1, 1, 1,
        GridBagConstraints.CENTER,
        GridBagConstraints.BOTH,
        new Insets(5, 5, 5, 5), 0, 0);


        // Create Table
        JPanel c = createTablePanel();
        // The table panel spans grid rows 0 and 1, the comment sits in row 2 and the tracker in
        // row 3.
        cn.gridheight = 2;
        gbl.setConstraints(c, cn);
        add(c);

        // Create comment
        ta_comment = new JTextArea();
        JScrollPane sp = Handler.instance().createScrolledComponent(150, 100, ta_comment, "Comment");
        // Reset to 1 because cn still holds the table's height of 2.
        cn.gridheight = 1;
        cn.gridy = 2;

        // Without attributes the comment area stays empty.
        if (m_ida != null)
            ta_comment.setText(m_ida.getComment());

        gbl.setConstraints(sp, cn);
        add(sp);

        // Create Tracker field
        String toolTip = "Map tracker: Value [Y:X]";
        String title = "Mouse position tracking field";
        String[] tt = new String[2];
        tt[0] = title;
        tt[1] = "Shows coordinates and value corresponding to cursor position";
        tf_track = Handler.instance().createTextField("", 150, 80, tt);
        tf_track.setBorder(Constants.getBorder(1, toolTip));
        // The field is display only; the canvas fills it in.
        tf_track.setEditable(false);

        cn.gridy = 3;
        cn.gridheight = 1;
        cn.weighty = 1.0;
        cn.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(tf_track, cn);
        add(tf_track);

        // Cast fails unless the image panel was built with an ImageCanvasEigen, as ImagePanel
        // does.
        ImageCanvasEigen canvas = (ImageCanvasEigen)m_ip.getPanel().getCanvas();
        canvas.setTrackingField(tf_track);

        // Refresh the affected table rows when image properties change
        m_ip.addPropertyChangeListener(new PropertyChangeListener() {
            // Events with any other property name are ignored, and m_table is already set because
            // createTablePanel ran earlier in initLayout.
            public void propertyChange(PropertyChangeEvent evt) {
                // The row ranges index ROW_NAMES: 5-10 are width to bits/pixel, 0-10 are name to
                // bits/pixel, 11-12 are the two data types, and 13 is the backup flag. If
                // ROW_NAMES is reordered, these ranges must change with it.
                if (evt.getPropertyName().equals(ImagePlusEigen.CALIBRATION_PROPERTY))
                    ((AbstractTableModel)m_table.getModel()).fireTableRowsUpdated(5, 10);
                else if (evt.getPropertyName().equals(ImagePlusEigen.PROCESSOR_CHANGE_PROPERTY))
                    ((AbstractTableModel)m_table.getModel()).fireTableRowsUpdated(0, 10);
                else if (evt.getPropertyName().equals(ImagePlusEigen.DATATYPE_CHANGE_PROPERTY))
                    ((AbstractTableModel)m_table.getModel()).fireTableRowsUpdated(11, 12);
                else if (evt.getPropertyName().equals(ImagePlusEigen.MES_BACKUP_PROPERTY))
                    ((AbstractTableModel)m_table.getModel()).fireTableRowsUpdated(13, 13);
            }
        });
    }

    /***************************************************************************
     * Table model showing the image attributes
     **************************************************************************/
    class AttributesTableModel extends AbstractTableModel {

        // Row names
        final String[] ROW_NAMES = {"Name", "Wavelength, nm", "Angle,deg",
                                    "Parameter", "S.D.",
                                    "Width", "Height", "Units", "Resolution X",
                                    "Resolution Y", "Bits/pixel", "Data Type",
                                    "Source Data Type", "Has Backup"};

        /*********************************************************************
         * Constructor
         ********************************************************************/
        AttributesTableModel() {
            super();
        }

        /*********************************************************************
         * Number of columns (=2)
         * @return int columns
         ********************************************************************/
        public int getColumnCount() {
            return 2;
        }

        /*********************************************************************
         * Number of rows
         * @return int N rows
         ********************************************************************/
        public int getRowCount() {
            return ROW_NAMES.length;
        }

        /*********************************************************************
         * Retrieve Object located at cell (rowIndex, colIndex)
         * @param rowIndex int row index
         * @param colIndex int column index
         * @return Object value to fill the cell
         *******************************************************************/
        public Object getValueAt(int rowIndex, int colIndex) {
            // Stays null only for a row index past ROW_NAMES.
            Object value = null;

            if (rowIndex < ROW_NAMES.length) {
                if (colIndex == 0)
                    value = ROW_NAMES[rowIndex];
                else {
                    // Shown in column 1 for any row whose case below leaves it unchanged, for
                    // example a wavelength row with no attributes.
                    value = "N/A";
                    switch (rowIndex) {
                        // The name falls back in order: attribute name, then the IMAGE_NAME
                        // property, then the window title.
                        case 0:
                            if (m_ida != null && m_ida.getName() != null)
                                value = m_ida.getName();
                            else
                                value = m_ip.getProperty(ImagePlusEigen.IMAGE_NAME);
                            if (value == null)
                                value = m_ip.getTitle();
                        break;

                        case 1:
                            if (m_ida != null && m_ida.getWavelength() != null)
                                value = m_ida.getWavelength().getDisplayValue(1);
                        break;

                        case 2:
                            if (m_ida != null && m_ida.getAngle() != null)
                                value = m_ida.getAngle().getDisplayValue(1);
                        break;

                        case 3:
                            // Reads cb_param, which createTablePanel builds before the panel is
                            // shown.
                            if (m_ida != null && m_ida.getParamName() != null)
                                value = m_ida.getParamName();
                            else
                                value = cb_param.getItemAt(0);
                        break;

                        case 4:
                            // Without attributes the displayed S.D. defaults to the text 1.0.
                            if (m_ida != null)
                                value = String.valueOf(m_ida.getSD());
                            else
                                value = "1.0";
                        break;


                        // Calibrated width is pixels times pixelWidth, trimmed to two digits; for
                        // example 512 pixels at pixelWidth 0.25 gives 128.0 before trimming.
                        case 5:
                            int width = m_ip.getWidth();
                            Calibration cal = m_ip.getCalibration();
                            // Uncalibrated images show plain pixel counts, so the same row changes
                            // meaning with calibration.
                            if (cal.scaled())
                                value = UtilsLeo.trimDoubleToString(width*cal.pixelWidth, 2);
                            else
                                value = String.valueOf(width);
                        break;

                        case 6:
                           int height = m_ip.getHeight();
                           cal = m_ip.getCalibration();
                           if (cal.scaled())
                               value = UtilsLeo.trimDoubleToString(height*cal.pixelHeight, 2);
                           else
                               value = String.valueOf(height);
                        break;

                        case 7:
                            // Units read Pixels whenever the calibration is not scaled, regardless
                            // of the stored unit.
                            cal = m_ip.getCalibration();
                            if (cal.scaled())
                                value = cal.getUnits();
                            else
                                value = "Pixels";
                        break;

                        case 8:
                            // Resolution reads 1.0 for unscaled images, matching one pixel per
                            // unit.
                            cal = m_ip.getCalibration();
                            if (cal.scaled())
                                value = UtilsLeo.trimDoubleToString(cal.pixelWidth,2);
                            else
                                value = "1.0";
                        break;

                        case 9:
                            cal = m_ip.getCalibration();
                            if (cal.scaled())
                                value = UtilsLeo.trimDoubleToString(cal.pixelHeight,2);
                            else
                                value = "1.0";
                        break;

                        case 10:
                            // Bit depth comes straight from the image, so a processor change shows
                            // up through the row 0 to 10 refresh.
                            value = String.valueOf(m_ip.getBitDepth());
                        break;

                        case 11:
                            value = m_ip.getDisplayDataType();
                        break;

                        case 12:
                            value = m_ip.getDisplayOrigDataType();
                        break;

                        case 13:
                            // Asks MeasBackup whether the current processor carries a backup and
                            // shows the answer as true or false.
                            value = Boolean.toString(ij.process.MeasBackup.hasMeasBackup(m_ip.getProcessor()));
                        break;

                    }
                }

            }
            return value;
        }

        /*********************************************************************
         * @param ColumnIndex int Column index
         * @return Class Object.class
         *******************************************************************/
        public Class getColumnClass(int ColumnIndex) {
            return Object.class;
        }


        /*********************************************************************
         * Cells in the first column and the width, height and bits/pixel
         * rows are not editable
         * @param rowIndex Cell row index
         * @param columnIndex Cell column index
         * @return boolean is editable flag
         ********************************************************************/
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Rows 11 to 13 are not editable, as setValueAt has no case for them.
            boolean ok = true;
            // Width, height and bits/pixel are derived from the image itself, so only their source
            // can change them.
            if (columnIndex == 0 || rowIndex == 5 || rowIndex == 6 || rowIndex == 10 || rowIndex >= 11)
                ok = false;
            return ok;
        }

        /*********************************************************************
         * Retrieve column name
         * @param columnIndex int column index
         * @return String column name
         */
        public String getColumnName(int columnIndex) {
            String name = "Parameter";
            if (columnIndex == 1)
                name = "Value";
            return name;
        }

        /*********************************************************************
         * Set a value with GUI editor in cell (rowIndex, colIndex)
         * @param value Object value to set
         * @param rowIndex int row index
         * @param colIndex int column index
         ********************************************************************/
        public void setValueAt(Object value, int rowIndex, int colIndex) {
            String name = null;
            boolean create = false;
            if (colIndex == 1) {
                switch (rowIndex) {
                    case 0:
                        // changeTabName returns the name actually used, and that one string goes
                        // to the attributes, the IMAGE_NAME property and the title so all three
                        // agree.
                        name = ImageReviewCntl.instance().changeTabName((String)value);
                        if (m_ida != null)
                            m_ida.setName(name);
                        m_ip.setProperty(ImagePlusEigen.IMAGE_NAME, name);
                        m_ip.setTitle(name);
                    break;

                    case 1:
                        // Attributes are created lazily; create records this so the new object is
                        // attached to the image after the switch.
                        if (m_ida == null){
                            m_ida = new ImageDataAttributes();
                            create = true;
                        }
                        // The edited text is always read as nanometres.
                        m_ida.setWavelength(new Wavelength(Wavelength.NM,
                                                           UtilsLeo.stringToDouble((String)value)));
                    break;

                    case 2:
                        if (m_ida == null){
                            m_ida = new ImageDataAttributes();
                            create = true;
                        }
                        // The edited text is always read as degrees.
                        m_ida.setAngle(new Angle(Angle.DEG,
                                                 UtilsLeo.stringToDouble((String)value)));
                    break;


                    case 3:
                        if (m_ida == null){
                            m_ida = new ImageDataAttributes();
                            create = true;
                        }
                        m_ida.setParamName((String)value);
                    break;

                    case 4:
                        if (m_ida == null){
                            m_ida = new ImageDataAttributes();
                            create = true;
                        }
                        // Text that is not a number is dropped silently, so the cell falls back to
                        // the previous S.D. on repaint.
                        if (UtilsLeo.isDoubleString((String)value))
                            m_ida.setSD(UtilsLeo.stringToDouble((String)value));
                    break;

                    case 7:
                         // A blank unit leaves the calibration unchanged.
                         if (!StringUtils.isBlank((String)value))
                             m_ip.getCalibration().setUnit((String)value);
                    break;

                    case 8:
                        // Only numbers within the 0 to Double.MAX_VALUE range pass, so negative
                        // resolutions are ignored.
                        if (!StringUtils.isBlank((String)value)
                        && UtilsLeo.isValidDoubleString((String)value,
                                                         0.0, Double.MAX_VALUE)) {
                            m_ip.getCalibration().pixelWidth = UtilsLeo.stringToDouble((String)value);
                        }
                    break;

                    case 9:
                        if (!StringUtils.isBlank((String)value)
                        && UtilsLeo.isValidDoubleString((String)value,
                                                         0.0, Double.MAX_VALUE)) {
                            m_ip.getCalibration().pixelHeight = UtilsLeo.stringToDouble((String)value);
                        }
                    break;
                }
                // Units and resolution edits change the calibrated Width and Height rows too.
                if (rowIndex >= 7 && rowIndex <= 9)
                    fireTableRowsUpdated(5, 6);
                // Only a newly created object is attached; later edits change the already attached
                // m_ida in place.
                if (create)
                    m_ip.setAttributes(m_ida);
            }
        }
    }

    /********************************************************************
     * Create Table panel with the image properties
     * @return JPanel with the image properties table
     *******************************************************************/
    private JPanel createTablePanel() {

        // The model is set before cb_param exists, which is fine while the table is not yet
        // displayed.
        m_table = new JTable();
        AttributesTableModel ltm = new AttributesTableModel();
        m_table.setModel(ltm);

        LordaNoTableCellEditor editor = new LordaNoTableCellEditor();
        LordaNoTableCellRenderer renderer = new LordaNoTableCellRenderer("Resolution");

        m_table.setDefaultEditor(Object.class, editor);
        m_table.setDefaultRenderer(Object.class, renderer);

        String params = null;
        // Measurement data, current or original, gets the full selectable label list; calculation
        // data gets one fixed disabled entry taken from the CALC_PARAMETER_NAME property.
        if (m_ip.isDataType(ImagePlusEigen.MEASUREMENT_DATA) ||
        m_ip.isOriginalDataType(ImagePlusEigen.MEASUREMENT_DATA))
            cb_param = new JComboBox(ElliDerivConstants.Label);
        else if (m_ip.isDataType(ImagePlusEigen.CALCULATION_DATA) ||
        m_ip.isOriginalDataType(ImagePlusEigen.CALCULATION_DATA)) {
            params = (String)m_ip.getProperty(ImagePlusEigen.CALC_PARAMETER_NAME);
            // An empty or missing calculation parameter name is shown as Unknown.
            if (StringUtils.isEmpty(params))
                params = "Unknown";
            String[] param = {params};
            cb_param = new JComboBox(param);
            cb_param.setEnabled(false);
        }
        else {
            // Any other data type also shows a single disabled Unknown entry.
            String[] param = {"Unknown"};
            cb_param = new JComboBox(param);
            cb_param.setEnabled(false);
        }
        // A non-editable JComboBox ignores a name that is not in its list, leaving the first item
        // selected.
        if (m_ida != null)
            cb_param.setSelectedItem(m_ida.getParamName());

        // Only cell (3, 1), the Parameter value, uses the combo box renderer and editor. All other
        // cells use the default LordaNo renderer and editor.
        renderer.add(3, 1, new ComboBoxRenderer(cb_param));
        // Renderer and editor share one combo box, so the shown selection and the edited selection
        // are the same object.
        editor.add(3, 1, new DefaultCellEditor(cb_param));

        m_table.getTableHeader().setBackground(Handler.instance().getButtonBackground());
        m_table.getTableHeader().setFont(Constants.title_font);
        m_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Rows are made tall enough to hold the combo box in row 3.
        m_table.setRowHeight(25);
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        JComponent tcomp = m_table.getTableHeader();
        // The header is placed as its own grid row with a fixed preferred height of 20.
        tcomp.setPreferredSize(new Dimension(150, 20));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        // Anchored north with horizontal fill so the header stretches across the top.
        GridBagConstraints cn = new GridBagConstraints(0, 0, 1, 1, 1, 1,
                                                       GridBagConstraints.NORTH,
                                                       GridBagConstraints.HORIZONTAL,
                                                       new Insets(5, 5, 0, 5), 0, 0);
        gbl.setConstraints(tcomp, cn);
        panel.add(tcomp);

        cn.gridy = 1;
        // Zero top inset keeps the table directly under the header, which used a zero bottom
        // inset.
        cn.insets = new Insets(0, 5, 5, 5);
        // The table goes into a scrolled component 150 wide and 175 high in grid row 1.
        JScrollPane scrollPane_1 = Handler.instance().createScrolledComponent(150, 175, m_table, "");
        gbl.setConstraints(scrollPane_1, cn);
        panel.add(scrollPane_1);

        return panel;
    }
}
