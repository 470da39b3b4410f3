/*
 * Shows a list of spectra and lets the user mark each one as selected, either one at a time or all
 * at once, while labels show the highlighted spectrum's angle, wavelength and point count.
 * setSpectra must be called before the dialog is shown, because every handler indexes the array it
 * stores. Checkbox and list events go through the inner listener classes into selectSpectrum,
 * updateSelectedSpectrum and selectAllSpectra. These write straight into the spectrum objects and
 * raise the isUpdated and isChartUpdateNeeded flags. A caller reads those flags after the dialog
 * is hidden.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LabelListCellRenderer;
import lordano.utils.UtilsLeo;
import lordano.utils.layout.LambdaLayout;

public class SpecIndexDialog extends JDialog {

    JButton btn_Cancel;
    JButton btn_OK;
    JCheckBox cb_select;
    JCheckBox cb_selectedAll;
    JLabel lbl_angle;
    JLabel lbl_list;
    JLabel lbl_numPts;
    JLabel lbl_wavelength;
    JList lst_specs;
    JPanel bp_button;
    JPanel bp_main;
    JPanel bp_spectra;
    JScrollPane spane_specs;
    private Color button_clr;
    private Font button_fnt;
    private Font list_fnt;
    private Font title_fnt;
    /**
     * Holds the array passed to setSpectra itself, so selection changes made here are seen by
     * whoever owns the spectra.
     */
    private ElliSpectrum m_spec[];
    /**
     * Raised by any selection change, including select-all, and by a detail dialog that reports an
     * update; it is never reset to false after construction.
     */
    private boolean isUpdated;
    private boolean isChartUpdateNeeded;

    /**
     * Builds the whole component tree and attaches the listeners only after pack, so layout calls
     * made during setup cannot trigger any handler.
     */
    public SpecIndexDialog(Frame parent) {
        super(parent);
        btn_Cancel = new JButton();
        btn_OK = new JButton();
        cb_select = new JCheckBox();
        cb_selectedAll = new JCheckBox();
        lbl_angle = new JLabel();
        lbl_list = new JLabel();
        lbl_numPts = new JLabel();
        lbl_wavelength = new JLabel();
        lst_specs = new JList();
        bp_button = new JPanel();
        bp_main = new JPanel();
        bp_spectra = new JPanel();
        spane_specs = new JScrollPane();
        button_clr = Handler.instance().getButtonBackground();
        button_fnt = Constants.buttons_font;
        list_fnt = Constants.list_font;
        title_fnt = Constants.title_font;
        isUpdated = false;
        isChartUpdateNeeded = false;
        // The icon is set on the parent frame, not on this dialog.
        parent.setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());
        getContentPane().setLayout(new BorderLayout(2, 2));
        getContentPane().setBackground(Color.lightGray);
        // This goes through the overridden setVisible; with false it skips centering and only
        // hides.
        setVisible(false);
        LambdaLayout lyout = new LambdaLayout();
        lyout.setColumnWidth(0, 140);
        bp_main.setLayout(lyout);
        getContentPane().add(bp_main, "Center");
        bp_main.setBorder(Constants.getBorder(2, ""));
        bp_spectra.setBorder(Constants.getBorder(1, "Measured Data"));
        bp_spectra.setFont(title_fnt);
        GridBagLayout gridbag = new GridBagLayout();
        bp_spectra.setLayout(gridbag);
        bp_main.add(bp_spectra, "1,0,1,1,0,wh,2");
        // setConstraints stores a copy, so the same object is changed and reused for each component.
        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0);
        gridbag.setConstraints(lbl_list, c);
        // The scroll pane sits below the title in column 0 and spans rows 1 to 5, the same rows
        // used by the five controls in column 1.
        c.gridheight = 5;
        c.gridy = 1;
        c.insets = new Insets(5, 10, 10, 10);
        gridbag.setConstraints(spane_specs, c);
        c.gridheight = 1;
        c.gridx = 1;
        c.gridy = 1;
        // The checkboxes and labels in column 1 align left.
        c.anchor = GridBagConstraints.WEST;
        // cb_selectedAll keeps the insets of 5 top and 10 elsewhere set for the scroll pane; the
        // insets go back to 10 all round only from cb_select on.
        gridbag.setConstraints(cb_selectedAll, c);
        c.gridx = 1;
        c.gridy = 2;
        c.insets = new Insets(10, 10, 10, 10);
        gridbag.setConstraints(cb_select, c);
        c.gridx = 1;
        c.gridy = 3;
        gridbag.setConstraints(lbl_angle, c);
        c.gridx = 1;
        c.gridy = 4;
        gridbag.setConstraints(lbl_wavelength, c);
        c.gridx = 1;
        c.gridy = 5;
        gridbag.setConstraints(lbl_numPts, c);
        lbl_list.setText("List Of Spectra");
        lbl_list.setHorizontalAlignment(SwingConstants.CENTER);
        lbl_list.setFont(title_fnt);
        lbl_list.setPreferredSize(new Dimension(100, 30));
        lbl_list.setMaximumSize(new Dimension(100, 30));
        bp_spectra.add(lbl_list);
        lst_specs.setBackground(Color.white);
        lst_specs.setForeground(Color.black);
        lst_specs.setFont(list_fnt);
        lst_specs.setCellRenderer(new LabelListCellRenderer());
        spane_specs.setOpaque(true);
        spane_specs.setMinimumSize(new Dimension(18, 20));
        spane_specs.getViewport().setBackground(new Color(204, 204, 204));
        spane_specs.getViewport().setForeground(Color.black);
        spane_specs.getViewport().setFont(list_fnt);
        spane_specs.setPreferredSize(new Dimension(144, 222));
        // The list is placed as the viewport's view, so it scrolls when there are more entries
        // than the 222-pixel-high pane can show.
        spane_specs.getViewport().setView(lst_specs);
        bp_spectra.add(spane_specs);
        cb_selectedAll.setLabel("SelectAll");
        cb_selectedAll.setFont(button_fnt);
        cb_selectedAll.setPreferredSize(new Dimension(120, 34));
        cb_selectedAll.setMaximumSize(new Dimension(120, 34));
        bp_spectra.add(cb_selectedAll);
        cb_select.setLabel("Select Spectrum");
        cb_select.setFont(button_fnt);
        cb_select.setPreferredSize(new Dimension(115, 34));
        cb_select.setMaximumSize(new Dimension(115, 34));
        bp_spectra.add(cb_select);
        lbl_angle.setText("Angle");
        lbl_angle.setHorizontalAlignment(SwingConstants.LEFT);
        lbl_angle.setFont(button_fnt);
        lbl_angle.setPreferredSize(new Dimension(252, 34));
        lbl_angle.setMaximumSize(new Dimension(252, 34));
        bp_spectra.add(lbl_angle);
        lbl_wavelength.setText("Wavelength");
        lbl_wavelength.setHorizontalAlignment(SwingConstants.LEFT);
        lbl_wavelength.setFont(button_fnt);
        bp_spectra.add(lbl_wavelength);
        lbl_numPts.setText("Number Points:");
        lbl_numPts.setHorizontalAlignment(SwingConstants.LEFT);
        lbl_numPts.setPreferredSize(new Dimension(234, 24));
        lbl_numPts.setMaximumSize(new Dimension(234, 24));
        lbl_numPts.setFont(button_fnt);
        bp_spectra.add(lbl_numPts);
        bp_button.setBorder(Constants.getBorder(2, ""));
        bp_main.add(bp_button, "0,0,1,1,0,wh,5");
        // With no layout manager the buttons are placed only by setBounds: OK at y 16 and Cancel
        // at y 61, each 106 by 25 pixels.
        bp_button.setLayout(null);
        btn_OK.setLabel("OK");
        btn_OK.setBackground(button_clr);
        btn_OK.setFont(button_fnt);
        btn_OK.setIcon(Handler.instance().getImage("cache.gif"));
        btn_OK.setBounds(15, 16, 106, 25);
        bp_button.add(btn_OK);
        btn_Cancel.setLabel("Cancel");
        btn_Cancel.setBackground(button_clr);
        btn_Cancel.setFont(button_fnt);
        btn_Cancel.setIcon(Handler.instance().getImage("Cancel_.gif"));
        btn_Cancel.setBounds(15, 61, 106, 25);
        bp_button.add(btn_Cancel);
        pack();
        setTitle("Data Selection Dialog");
        addWindowListener(new SymWindow());
        // One SymAction instance serves both buttons and both checkboxes; it tells them apart by
        // the event source.
        lst_specs.addListSelectionListener(new SymListSelection());
        lst_specs.addMouseListener(new ListDoubleClick());
        SymAction symAction = new SymAction();
        btn_OK.addActionListener(symAction);
        btn_Cancel.addActionListener(symAction);
        cb_select.addActionListener(symAction);
        cb_selectedAll.addActionListener(symAction);
    }

    /**
     * Chains to the base constructor, so the layout is fully built before modality is set.
     */
    public SpecIndexDialog(Frame parent, boolean modal) {
        this(parent);
        setModal(modal);
    }

    public SpecIndexDialog(Frame parent, String title, boolean modal) {
        this(parent, modal);
        setTitle(title);
    }

    public boolean isUpdated() {
        return isUpdated;
    }

    /**
     * Returns the chart flag, which is raised by a single-spectrum toggle or a detail dialog, but
     * not by select-all.
     */
    public boolean isChartUpdated() {
        return isChartUpdateNeeded;
    }

    /**
     * Replaces the list contents with one label per spectrum and then shows the details of the
     * first entry; spec and each m_valueType must be non-null.
     */
    public void setSpectra(ElliSpectrum spec[]) {
        int n = spec.length;
        boolean slctAll = true;
        m_spec = spec;
        JLabel lbls[] = new JLabel[n];
        for (int i = 0; i < n; i++) {
            // The text is the spectrum type plus its 1-based position, so the third spectrum of
            // type "Wavelength" is listed as "Wavelength_3"; alignment 2 is SwingConstants.LEFT.
            lbls[i] = new JLabel(new String(m_spec[i].m_type + "_" + (i + 1)), 2);
            String valtype = m_spec[i].m_valueType;
            // The value type is matched without regard to case; any type other than the five names
            // checked gets no icon.
            if (valtype.equalsIgnoreCase("Ellipsometry") || valtype.equalsIgnoreCase("Complete Ellipsometry"))
                lbls[i].setIcon(Handler.instance().getImage("elli_mini.gif"));
            else
            if (valtype.equalsIgnoreCase("Reflectance") || valtype.equalsIgnoreCase("Rp") || valtype.equalsIgnoreCase("Rs"))
                lbls[i].setIcon(Handler.instance().getImage("ref_mini.gif"));
            // Select-all starts checked only if every spectrum is already selected; an empty array
            // leaves it checked.
            if (!m_spec[i].isSelectedSpectrum())
                slctAll = false;
        }

        lst_specs.setListData(lbls);
        cb_selectedAll.setSelected(slctAll);
        // On an empty list this selects nothing, and selectSpectrum then returns early at its
        // negative-index check.
        lst_specs.setSelectedIndex(0);
        selectSpectrum();
    }

    /**
     * Centers the dialog each time it is shown, before showing, so it appears in place rather than
     * moving after it is drawn.
     */
    public void setVisible(boolean visible) {
        if (visible)
            UtilsLeo.centerDialog(this);
        super.setVisible(visible);
    }

    void onWindowClosing(WindowEvent event) {
        setVisible(false);
    }

    /**
     * Fills the labels and the Select Spectrum checkbox from the spectrum highlighted in the list.
     */
    protected void selectSpectrum() {
        int idx = lst_specs.getSelectedIndex();
        // nothing selected, e.g. while the list data is being replaced
        if (idx < 0)
            return;
        // The case-sensitive match on "Wavelength" picks which axis varies: for that type the
        // fixed value is the angle and min and max give the wavelength range. For any other type
        // the roles are swapped.
        if (m_spec[idx].m_type.equals("Wavelength")) {
            lbl_angle.setText((new StringBuffer("Angle : ")).append(UtilsLeo.trimDoubleToString(m_spec[idx].getFixedVarValue().getValue1(1), 2)).append(" deg").toString());
            lbl_wavelength.setText((new StringBuffer("Wavelength Range: [ ")).append(UtilsLeo.trimDoubleToString(m_spec[idx].getMinVarValue().getValue1(1), 2)).append(" - ").append(UtilsLeo.trimDoubleToString(m_spec[idx].getMaxVarValue().getValue1(1), 2)).append(" ] NM.").toString());
        } else {
            lbl_angle.setText((new StringBuffer("Angle Range: [ ")).append(UtilsLeo.trimDoubleToString(m_spec[idx].getMinVarValue().getValue1(1), 2)).append(" - ").append(UtilsLeo.trimDoubleToString(m_spec[idx].getMaxVarValue().getValue1(1), 2)).append(" ] deg.").toString());
            lbl_wavelength.setText((new StringBuffer("Wavelength : ")).append(UtilsLeo.trimDoubleToString(m_spec[idx].getFixedVarValue().getValue1(1), 2)).append(" NM").toString());
        }
        cb_select.setEnabled(true);
        // setSelected fires no ActionEvent, so mirroring the spectrum's flag here does not call
        // back into updateSelectedSpectrum.
        if (m_spec[idx].isSelectedSpectrum())
            cb_select.setSelected(true);
        else
            cb_select.setSelected(false);
        lbl_numPts.setText((new StringBuffer("Number Of Points: ")).append(Integer.toString(m_spec[idx].getSize())).toString());
    }

    /**
     * Copies the checkbox state into the highlighted spectrum and raises both flags, because this
     * change alters what is plotted.
     */
    void updateSelectedSpectrum() {
        int idx = lst_specs.getSelectedIndex();
        m_spec[idx].setSelected(cb_select.isSelected());
        isUpdated = true;
        isChartUpdateNeeded = true;
    }

    /**
     * Applies the select-all checkbox state to every spectrum, overwriting individual choices.
     */
    void selectAllSpectra() {
        boolean slct = cb_selectedAll.isSelected();
        int n = m_spec.length;
        for (int i = 0; i < n; i++)
            m_spec[i].setSelected(slct);

        // Refreshes the labels and checkbox so the Select Spectrum box matches the highlighted
        // spectrum's new state.
        selectSpectrum();
        isUpdated = true;
    }

    /**
     * Hides without disposing, so a modal caller resumes and can still read isUpdated and
     * isChartUpdated.
     */
    void onOk(ActionEvent event) {
        setVisible(false);
    }

    class SymAction implements ActionListener {

        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            if (object == btn_OK)
                onOk(event);
            else
            if (object == btn_Cancel) {
                // Cancel disposes as well as hiding; selection changes already written into the
                // spectra stay in place.
                setVisible(false);
                dispose();
            }
            else
            if (object == cb_select)
                updateSelectedSpectrum();
            else
            if (object == cb_selectedAll)
                selectAllSpectra();
        }

        SymAction() {
        }
    }

    class ListDoubleClick extends MouseAdapter {

        /**
         * A double click on a highlighted entry opens a detail dialog for that spectrum; single
         * clicks are left to the selection listener.
         */
        public void mouseClicked(MouseEvent event) {
            if (event.getClickCount() == 2 && lst_specs.getSelectedIndex() >= 0) {
                SpectraDialog m_dlg = new SpectraDialog(UtilsLeo.getFrame(), true);
                m_dlg.setSpectrum(m_spec[lst_specs.getSelectedIndex()]);
                m_dlg.setVisible(true);
                // A displayable child means the modal child was only hidden, not disposed, so its
                // flags can still be read. Its flags are added to this dialog's, then the child is
                // disposed here.
                if (m_dlg.isDisplayable()) {
                    // The child's flags are combined with OR, so a change already recorded here is
                    // not cleared by a child that made none.
                    isUpdated = isUpdated || m_dlg.isUpdated();
                    isChartUpdateNeeded = isChartUpdateNeeded || m_dlg.isChartUpdated();
                    m_dlg.dispose();
                }
            }
        }

        ListDoubleClick() {
        }
    }

    class SymListSelection implements ListSelectionListener {

        /**
         * The source check keeps the handler limited to this dialog's list.
         */
        public void valueChanged(ListSelectionEvent event) {
            if (event.getSource() == lst_specs)
                selectSpectrum();
        }

        SymListSelection() {
        }
    }

    class SymWindow extends WindowAdapter {

        /**
         * Closing the window only hides the dialog, like OK, so its flags stay readable.
         */
        public void windowClosing(WindowEvent event) {
            Object object = event.getSource();
            if (object == SpecIndexDialog.this)
                onWindowClosing(event);
        }

        SymWindow() {
        }
    }

}
