/*
 * Builds a modal Swing dialog that edits one ChartProperties object through seven tabs: titles,
 * legend, axes, grid, series, color coding and global X axis settings. Each tab is an inner panel
 * that fills its controls from m_prop when it is constructed. createTabPanel puts a Set button
 * under each panel, and that button's action command names the panel. The shared ClickAction
 * listener routes clicks to the panel's update or applySettings method, and applySettings writes
 * the controls back into m_prop. The global tab instead changes charts fetched from
 * CompareDataCntl directly and only flags m_prop with setUpdate.
 */
package lordano.ui.dialog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Category;

import lordano.ui.controls.CompareDataCntl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LabelListCellRenderer;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.ChartProperties;
import lordano.utils.chart.Spectra2DChart;

/**
 * Passing true to super makes the dialog modal, so setVisible(true) blocks the caller until the
 * dialog is hidden again. The caller can then read getConfiguration straight afterwards.
 */
public class ChartConfigDialog extends JDialog {

    /**
     * Logger used only by AxisPanel.updateAxisState, when an axis radio button's action command
     * does not end in a parsable axis index.
     */
    private Category m_cat = Category.getInstance(ChartConfigDialog.class.getName());
    /**
     * The properties object handed to the constructor. Every panel reads its initial values from
     * it and writes into it in place, and getConfiguration returns this same reference.
     */
    private ChartProperties m_prop;
    /**
     * Panel references are kept so that ClickAction can call each panel's enable, update and
     * applySettings methods.
     */
    private GlobalChartPropertiesPanel m_globPanel;
    private TitlePanel m_titlePanel;
    private SeriesPanel m_seriesPanel;
    private ColorCodingPanel m_codePanel;
    private LegendPanel m_legendPanel;
    private GridPanel m_gridPanel;
    private AxisPanel m_axisPanel;
    /**
     * ClickAction reads the title of the visible tab to route check box and radio button events,
     * so the titles "Axes" and "Grid" must stay in step with the strings compared there.
     */
    private JTabbedPane tabPanel;
    /**
     * One listener shared by every button, check box and radio button that reports to the dialog;
     * it is created in buildLayout before any panel.
     */
    private ClickAction m_action;

    /**
     * All tabs are built right away. m_prop must therefore be ready, and the global tab asks
     * CompareDataCntl for chart names at this moment.
     */
    public ChartConfigDialog(Frame fr, ChartProperties prop) {
        super(fr, true);
        m_prop = prop;
        buildLayout();
    }

    /**
     * Returns the same object passed to the constructor, already changed by whichever Set buttons
     * were pressed; closing the dialog does not undo those changes.
     */
    public ChartProperties getConfiguration() {
        return m_prop;
    }

    private void buildLayout() {

        setTitle("Chart properties configuration");
        // Closing the window only hides it, so the same dialog and its control state can be shown
        // again.
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent ev) {
                ChartConfigDialog.this.setVisible(false);
            }
        });
        ((JPanel) getContentPane()).setBorder(Constants.getBorder(2, ""));
        GridBagLayout gbl = new GridBagLayout();
        getContentPane().setLayout(gbl);
        GridBagConstraints gbc;
        // Must exist before the panels below are constructed, because each panel's buildLayout
        // passes m_action to addActionListener.
        m_action = new ClickAction();
        tabPanel = new JTabbedPane();
        // Anchor 10 and fill 0 are the values of GridBagConstraints.CENTER and
        // GridBagConstraints.NONE; the tabbed pane is the single cell of the content pane.
        gbc = new GridBagConstraints(0,
                0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0);
        JPanel pnl;
        m_titlePanel = new TitlePanel();
        // The second argument becomes the Set button's action command, and ClickAction matches
        // that command to pick which panel's applySettings to call.
        pnl = createTabPanel(m_titlePanel, "Titles");
        tabPanel.addTab("Titles", pnl);
        m_legendPanel = new LegendPanel();
        pnl = createTabPanel(m_legendPanel, "Legend");
        tabPanel.addTab("Legend", pnl);
        m_axisPanel = new AxisPanel();
        pnl = createTabPanel(m_axisPanel, "Axes");
        tabPanel.addTab("Axes", pnl);
        m_gridPanel = new GridPanel();
        pnl = createTabPanel(m_gridPanel, "Grid");
        tabPanel.addTab("Grid", pnl);
        m_seriesPanel = new SeriesPanel();
        pnl = createTabPanel(m_seriesPanel, "Series");
        tabPanel.addTab("Series", pnl);
        m_codePanel = new ColorCodingPanel();
        // The command "Color_Code" differs from the tab title "Color Code"; ClickAction matches on
        // the command, so the two need not agree.
        pnl = createTabPanel(m_codePanel, "Color_Code");
        tabPanel.addTab("Color Code", pnl);
        m_globPanel = new GlobalChartPropertiesPanel();
        pnl = createTabPanel(m_globPanel, "Global");
        tabPanel.addTab("XAxis Global", pnl);
        gbl.setConstraints(tabPanel, gbc);
        getContentPane().add(tabPanel);
        // pack sizes the dialog to the preferred size of the largest tab.
        pack();
    }

    /**
     * The content panel sits at cell (0,0), spans three columns and two rows, and fills both ways.
     * The Set button goes in row 2, column 1, so it stays centered under the content. The
     * parameter tabPanel shadows the field of the same name.
     */
    private JPanel createTabPanel(JPanel tabPanel, String sCmd) {
        JPanel pnl = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        pnl.setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        gbc.gridheight = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 3;
        gbl.setConstraints(tabPanel, gbc);
        pnl.add(tabPanel);
        JButton btnSet = Handler.instance().createButton("Set", null, 100, 20, new String[]{"Set specified chart properties"});
        btnSet.setActionCommand(sCmd);
        btnSet.addActionListener(m_action);
        // GridBagLayout.setConstraints stores a copy, so reusing gbc for the button does not move
        // the content panel placed above.
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.gridy = 2;
        gbc.gridx = 1;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbl.setConstraints(btnSet, gbc);
        pnl.add(btnSet);
        return pnl;
    }

    /**
     * The dialog is centered only when shown, so hiding it does not reposition it.
     */
    public void setVisible(boolean flag) {
        if (flag) {
            UtilsLeo.centerDialog(this);
        }
        super.setVisible(flag);
    }

    /**
     * Standalone launcher: sets up logging and look and feel, then opens the dialog on a fresh
     * ChartProperties; the modal setVisible blocks here until the dialog is hidden.
     */
    public static void main(String args[]) {
        Handler.instance().configureLog();
        Handler.instance().setLookFeel();
        ChartConfigDialog dlg = new ChartConfigDialog(UtilsLeo.getFrame(), new ChartProperties());
        dlg.setVisible(true);
    }

    /**
     * Shared warning raised by the grid, axis and legend applySettings methods when
     * Integer.parseInt rejects a field's text.
     */
    protected void warningMessageDisplay() {
        String msg[] = new String[3];
        msg[0] = "The number you input in the text field is invalid";
        msg[1] = "Property was not set";
        msg[2] = "Please correct the input and try again";
        Handler.instance().popMessage(msg, "Invalid input", "warning");
    }

    /**
     * Routes events by source type first. Check boxes and radio buttons are then routed by the
     * visible tab's title, which works because the clicked control is always on the visible tab.
     * Buttons are routed by their action command.
     */
    class ClickAction implements ActionListener {

        public void actionPerformed(ActionEvent ev) {
            Object src = ev.getSource();
            String sTitle = tabPanel.getTitleAt(tabPanel.getSelectedIndex());
            // The cast relies on every control that registers m_action being an AbstractButton:
            // JButton, JCheckBox or JRadioButton.
            String sCmd = ((AbstractButton) src).getActionCommand();
            if (src instanceof JCheckBox) {
                // The legend check box is recognised by reference rather than by command, and it
                // is tested before the tab-title check.
                if (src == m_legendPanel.chb_legend) {
                    m_legendPanel.setControlsEnabled(((JCheckBox) src).isSelected());
                } else if (sTitle.equals("Grid")) {
                    // The grid check box's command is "Show Grid", which makes updateEnabledState
                    // switch all grid controls together.
                    m_gridPanel.updateEnabledState(((JCheckBox) src).getActionCommand());
                }
            } else if (src instanceof JRadioButton) {
                if (sTitle.equals("Axes")) {
                    // Axis radio commands look like "Automatic.1" or "Customize.2";
                    // updateAxisState takes the axis index from the text after the dot.
                    m_axisPanel.updateAxisState(sCmd);
                } else if (sTitle.equals("Grid")) {
                    // Grid radio commands are "Automatic" or "Customize".
                    m_gridPanel.updateEnabledState(((JRadioButton) src).getActionCommand());
                }
            } else if (src instanceof JButton) {
                // Both color buttons are handled before the Set commands, so no tab's Set command
                // may equal "Grid Color" or "Series color". The chooser opens on the button's
                // current background.
                if (sCmd.equals("Grid Color") || sCmd.equals("Series color")) {
                    Color c = JColorChooser.showDialog(UtilsLeo.getFrame(), "Select Color", ((JButton) src).getBackground());
                    // showDialog returns null on cancel, which leaves the button color unchanged.
                    // A new background fires ColorCodingPanel's property listener, which redraws
                    // its preview.
                    if (c != null) {
                        ((JButton) src).setBackground(c);
                    }
                } else if (sCmd.equals("Grid")) {
                    m_gridPanel.applySettings();
                } else if (sCmd.equals("Legend")) {
                    m_legendPanel.applySettings();
                } else if (sCmd.equals("Axes")) {
                    m_axisPanel.applySettings();
                } else if (sCmd.equals("Grid")) {
                    m_gridPanel.applySettings();
                } else if (sCmd.equals("Series")) {
                    m_seriesPanel.applySettings();
                } else if (sCmd.equals("Color_Code")) {
                    m_codePanel.applySettings();
                } else if (sCmd.equals("Titles")) {
                    m_titlePanel.applySettings();
                }
            }

        }

        ClickAction() {
        }
    }

    /**
     * Shows the charts known to CompareDataCntl with check marks. It limits the X range of the
     * checked charts or changes their X unit. These edits go to the charts themselves; m_prop only
     * receives setUpdate(true).
     */
    class GlobalChartPropertiesPanel extends JPanel {

        /**
         * The checked state is kept in the LordanoListModel and read through its
         * getSelectedIndices and getSelectedRecords, separate from the JList selection.
         */
        private JList list;
        /**
         * Filled by updateRangeFields from the first checked chart's X axis range, using
         * UtilsLeo.trimDoubleToString with argument 3.
         */
        private JTextField tf_min;
        private JTextField tf_max;

        GlobalChartPropertiesPanel() {
            super(true);
            buildLayout();
        }

        private void buildLayout() {
            GridBagLayout gbl = new GridBagLayout();
            this.setLayout(gbl);
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
            list = new JList();
            JScrollPane scrlPane = Handler.instance().createList(150, 150, list, "Available Charts");
            // Chart names are read once, when the dialog is built; charts added later appear only
            // in a newly built dialog.
            String sNames[] = CompareDataCntl.instance().getChartNames();
            if (sNames != null) {
                ((LordanoListModel) list.getModel()).addLabelArray(sNames);
            }
            list.setCellRenderer(new LabelListCellRenderer());
            // Runs after the names are loaded so that there are records to check;
            // updateRangeFields and the units combo later depend on at least one checked chart.
            selectConsistentCharts();
            list.addMouseListener(new MouseInputAdapter() {

                // The checked set lives in LordanoListModel, not in the JList selection. The
                // clicked record is compared only with the first other checked chart, which relies
                // on the checked charts already being consistent with each other. An inconsistent
                // click is unchecked again after the warning.
                public void mousePressed(MouseEvent ev) {
                    int iIdx = list.getSelectedIndex();
                    LordanoListModel lm = (LordanoListModel) list.getModel();
                    String sSelected[] = lm.getSelectedRecords();
                    // With zero or one checked chart there is nothing to compare against, so the
                    // click is always accepted.
                    if (sSelected != null && sSelected.length > 1) {
                        String sRec = lm.getRecord(iIdx);
                        for (int i = 0; i < sSelected.length; i++) {
                            if (!sSelected[i].equals(sRec)) {
                                if (!CompareDataCntl.instance().getChart(sSelected[i]).isChartConsistent(CompareDataCntl.instance().getChart(sRec))) {
                                    String sMsg[] = new String[5];
                                    sMsg[0] = "The chart: " + sRec;
                                    sMsg[1] = "Is not consistent with the other selected charts - ";
                                    sMsg[2] = "It is using different spectral variable (X-axis)";
                                    sMsg[3] = "If you would like to select chart: " + sRec;
                                    sMsg[4] = "Please de-select other currentle selected charts";
                                    Handler.instance().popMessage(sMsg, "Inconsistent chart selection", "warning");
                                    // Clears the check mark on the clicked row, leaving the
                                    // earlier checked set unchanged.
                                    lm.updateLabelState(iIdx, false);
                                }
                                break;
                            }
                        }

                    }
                }
            });
            // The chart list takes row 0 and the X axis panel takes row 1; only the X axis panel
            // stretches to fill spare space.
            gbc.gridy = 0;
            gbc.gridheight = 1;
            gbl.setConstraints(scrlPane, gbc);
            add(scrlPane);
            JPanel pnl = new JPanel();
            pnl.setBorder(Constants.getBorder(1, "X axis"));
            GridBagLayout gbl1 = new GridBagLayout();
            pnl.setLayout(gbl1);
            GridBagConstraints gbc1 = new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1.0D;
            gbc.weighty = 1.0D;
            gbl.setConstraints(pnl, gbc);
            add(pnl);
            JPanel pnl1 = new JPanel();
            GridBagLayout gbl2 = new GridBagLayout();
            pnl1.setLayout(gbl2);
            GridBagConstraints gbc2 = new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
            gbl1.setConstraints(pnl1, gbc1);
            pnl.add(pnl1);
            JLabel lbl_min = new JLabel("Min.");
            JLabel lbl_max = new JLabel("Max.");
            tf_min = Handler.instance().createTextField("", 100, 25, new String[]{"Min value of spectral parameter (X axis)", "Value should be in currently selected units"});
            tf_max = Handler.instance().createTextField("", 100, 25, new String[]{"Max value of spectral parameter (X axis)", "Value should be in currently selected units"});
            gbl2.setConstraints(lbl_min, gbc2);
            pnl1.add(lbl_min);
            gbc2.gridy = 1;
            gbl2.setConstraints(lbl_max, gbc2);
            pnl1.add(lbl_max);
            gbc2.gridx = 1;
            gbc2.gridy = 0;
            gbc2.anchor = GridBagConstraints.CENTER;
            gbl2.setConstraints(tf_min, gbc2);
            pnl1.add(tf_min);
            gbc2.gridy = 1;
            gbl2.setConstraints(tf_max, gbc2);
            pnl1.add(tf_max);
            // Needs both text fields created and a chart already checked by
            // selectConsistentCharts. With no checked chart the fields stay empty.
            updateRangeFields();
            // The limit is applied to the charts immediately through limitXRange, with no copy of
            // the old range kept here.
            JButton btn_fix = Handler.instance().createButton("Set Range Limit", null, 120, 25, new String[]{"Set the range of the spectrum", "Warning. This operation cannot be rolled-back"});
            btn_fix.setMaximumSize(new Dimension(300, 25));
            gbc2.gridy = 2;
            gbc2.gridwidth = 2;
            gbc2.fill = GridBagConstraints.HORIZONTAL;
            gbl2.setConstraints(btn_fix, gbc2);
            pnl1.add(btn_fix);
            btn_fix.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ev) {
                    LordanoListModel lm = (LordanoListModel) list.getModel();
                    // With no checked chart the click does nothing and shows no message.
                    int iSelected[] = lm.getSelectedIndices();
                    if (iSelected != null && iSelected.length > 0) {
                        // The allowed bounds come from the first checked chart's current X range,
                        // and the same typed limits are then applied to every checked chart.
                        double range[] = CompareDataCntl.instance().getChart(lm.getRecord(iSelected[0])).getXAxisRange();
                        // Example with range [400, 700]: min 450 and max 650 pass. Min 350 fails
                        // at the first field. Min 600 with max 500 fails the min <= max test.
                        if (validateRange(range)) {
                            double dRange[] = new double[2];
                            dRange[0] = UtilsLeo.stringToDouble(tf_min.getText().trim());
                            dRange[1] = UtilsLeo.stringToDouble(tf_max.getText().trim());
                            for (int i = 0; i < iSelected.length; i++) {
                                CompareDataCntl.instance().getChart(lm.getRecord(iSelected[i])).limitXRange(dRange[0], dRange[1]);
                                // Marks m_prop as updated so that its holder can see the charts
                                // were changed, even though no property value was written.
                                m_prop.setUpdate(true);
                            }

                        } else {
                            String sMsg[] = new String[2];
                            sMsg[0] = "Limit range is invalid";
                            sMsg[1] = "Please correct the input and try again";
                            Handler.instance().popMessage(sMsg, "Invalid input", "warning");
                        }
                    }
                }
            });
            JPanel pnl2 = new JPanel();
            GridBagLayout gbl3 = new GridBagLayout();
            pnl2.setLayout(gbl3);
            GridBagConstraints gbc3 = new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
            gbc1.gridx = 1;
            gbc1.gridy = 0;
            gbl1.setConstraints(pnl2, gbc1);
            pnl.add(pnl2);
            // Lists the first checked chart's unit names. Choosing one passes its index, not its
            // name, to setUnit on every checked chart.
            JComboBox cb_units = Handler.instance().createComboBox(120, 45, new String[]{"Please select the X axis unit"});
            cb_units.setBorder(Constants.getBorder(1, "Units"));
            gbl3.setConstraints(cb_units, gbc3);
            pnl2.add(cb_units);
            DefaultComboBoxModel m = new DefaultComboBoxModel();
            cb_units.setModel(m);
            Spectra2DChart chart = getSelectedChart();
            if (chart != null) {
                String sUnit[] = chart.getXUnitsList();
                if (sUnit != null) {
                    for (int i = 0; i < sUnit.length; i++) {
                        m.addElement(sUnit[i]);
                    }

                    // getXUnit is used as an index into the chart's own unit list to preselect its
                    // current unit.
                    m.setSelectedItem(sUnit[chart.getXUnit()]);
                }
            }
            // The listener is added after the preselection, so filling the combo box does not
            // change any chart's unit.
            cb_units.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ev) {
                    // An index of -1 means no unit is selected, and nothing changes.
                    int iIdx = cb_units.getSelectedIndex();
                    if (iIdx != -1) {
                        Spectra2DChart charts[] = getSelectedCharts();
                        if (charts == null) {
                            return;
                        }
                        for (int i = 0; i < charts.length; i++) {
                            charts[i].setUnit(iIdx);
                        }
                        // The range is read again from the first checked chart, so the fields show
                        // the limits in the newly chosen unit.
                        updateRangeFields();

                    }
                }
            });
            ButtonGroup bg = new ButtonGroup();
            JPanel pnl3 = new JPanel();
            pnl3.setLayout(new FlowLayout());
            pnl3.setBorder(Constants.getBorder(1, "Direction"));
            JRadioButton asc = new JRadioButton("Ascending");
            JRadioButton rev = new JRadioButton("Reversed");
            pnl3.add(asc);
            pnl3.add(rev);
            bg.add(asc);
            bg.add(rev);
            asc.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ev) {
                }
            });
            rev.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ev) {
                }
            });
            gbc3.gridy = 1;
            gbc3.fill = GridBagConstraints.HORIZONTAL;
            gbl3.setConstraints(pnl3, gbc3);
            pnl2.add(pnl3);
        }

        /**
         * Both fields must pass UtilsLeo.isValidDoubleString against the bounds range[0] and
         * range[1], and min must not exceed max. Each field's border reflects its own result, but
         * tf_max is checked and marked only once tf_min has passed.
         */
        private boolean validateRange(double range[]) {
            boolean bValid = true;
            String sMin = tf_min.getText();
            String sMax = tf_max.getText();
            bValid = UtilsLeo.isValidDoubleString(sMin, range[0], range[1]);
            Handler.instance().setSpecialBorder(tf_min, bValid);
            if (bValid) {
                bValid = UtilsLeo.isValidDoubleString(sMax, range[0], range[1]);
                if (bValid) {
                    // The order test runs only after both values pass the bounds check, and it
                    // compares the trimmed texts parsed by stringToDouble.
                    bValid = UtilsLeo.stringToDouble(sMin.trim()) <= UtilsLeo.stringToDouble(sMax.trim());
                }
                Handler.instance().setSpecialBorder(tf_max, bValid);
            }
            return bValid;
        }

        /**
         * Checks the first chart, then every later chart that is consistent with the first one.
         * toggleLabelState flips each state, so this expects a model with nothing checked yet.
         * Example: for charts A, B and C where only B matches A's X variable, A and B end up
         * checked and C stays unchecked.
         */
        private void selectConsistentCharts() {
            LordanoListModel lm = (LordanoListModel) list.getModel();
            if (lm.isEmpty()) {
                return;
            }
            int iCount = lm.getSize();
            String sName = lm.getRecord(0);
            Spectra2DChart chart = CompareDataCntl.instance().getChart(sName);
            // The first chart is always checked whenever the list has any entries.
            lm.toggleLabelState(0);
            if (iCount < 2) {
                return;
            }
            for (int i = 1; i < iCount; i++) {
                String sVal = lm.getRecord(i);
                if (chart.isChartConsistent(CompareDataCntl.instance().getChart(sVal))) {
                    lm.toggleLabelState(i);
                }
            }

        }

        /**
         * Returns the first checked chart, or null if none is checked; it is the reference chart
         * for the range fields and the unit list.
         */
        private Spectra2DChart getSelectedChart() {
            LordanoListModel lm = (LordanoListModel) list.getModel();
            int iSelected[] = lm.getSelectedIndices();
            Spectra2DChart chart = null;
            if (iSelected != null && iSelected.length > 0) {
                String sName = lm.getRecord(iSelected[0]);
                chart = CompareDataCntl.instance().getChart(sName);
            }
            return chart;
        }

        /**
         * Returns null rather than an empty array when nothing is checked, so callers test for
         * null.
         */
        private Spectra2DChart[] getSelectedCharts() {
            LordanoListModel lm = (LordanoListModel) list.getModel();
            Spectra2DChart[] chart = null;
            int iSelected[] = lm.getSelectedIndices();
            if (iSelected != null && iSelected.length > 0) {
                chart = new Spectra2DChart[iSelected.length];
                for (int i = 0; i < iSelected.length; i++) {
                    chart[i] = CompareDataCntl.instance().getChart(lm.getRecord(iSelected[i]));
                }

            }
            return chart;
        }

        /**
         * Without a checked chart the fields keep whatever text they already hold.
         */
        private void updateRangeFields() {
            Spectra2DChart chart = getSelectedChart();
            if (chart == null) {
                return;
            }
            double range[] = chart.getXAxisRange();
            tf_min.setText(UtilsLeo.trimDoubleToString(range[0], 3));
            tf_max.setText(UtilsLeo.trimDoubleToString(range[1], 3));
        }




    }

    /**
     * Edits a color for each data type plus a line weight and an enable flag shared by all types.
     * A preview label redraws whenever the weight or the color button's background changes.
     */
    class ColorCodingPanel extends JPanel {

        /**
         * Its background holds the edited color. The command "Series color" makes ClickAction open
         * the color chooser for it.
         */
        private JButton colorButton;
        private JList list;
        private JComboBox cb_lineWeight;
        private JCheckBox ch_enable;
        private JLabel lbl_example;

        ColorCodingPanel() {
            super(true);
            buildLayout();
        }

        /**
         * The list row index selects the key in ChartProperties.CODED_DATA_INDEX, so that array
         * must follow the order of CODED_DATA_TYPES shown in the list. The weight and the enable
         * flag are stored once for all types.
         */
        void applySettings() {
            int iIdx = list.getSelectedIndex();
            if (iIdx != -1) {
                Color c = Color.BLACK;
                c = colorButton.getBackground();
                m_prop.setProperty(ChartProperties.CODED_DATA_INDEX[iIdx], c);
                // The weight is stored as the combo index, and index i was drawn with
                // BasicStroke(i), so the stored number equals the stroke width, with 0 being the
                // thinnest line Java2D draws.
                int iWeigth = cb_lineWeight.getSelectedIndex();
                if (iWeigth != -1) {
                    m_prop.setProperty("color_coded_lineweight", new Integer(iWeigth));
                }
                m_prop.setProperty("Overwrite_color", new Boolean(ch_enable.isSelected()));
                System.out.println("Setting color coding properties");
            } else {
                String sMsg[] = new String[3];
                sMsg[0] = "Please select the type of the data";
                sMsg[1] = "From the list and try again";
                sMsg[2] = "Color coding was NOT applied";
                Handler.instance().popMessage(sMsg, "Data type is not selected", "warning");
            }
        }

        private void buildLayout() {
            GridBagLayout gbl = new GridBagLayout();
            this.setLayout(gbl);
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
            list = new JList();
            JScrollPane scrlPane = Handler.instance().createList(150, 150, list, "Data types");
            ((LordanoListModel) list.getModel()).addFreshArray(ChartProperties.CODED_DATA_TYPES);
            list.addMouseListener(new MouseInputAdapter() {

                public void mousePressed(MouseEvent ev) {
                    int iIdx = list.getSelectedIndex();
                    // Loads the stored color for the clicked data type, defaulting to black. The
                    // background change then refreshes the preview through the property listener.
                    colorButton.setBackground((Color) m_prop.getProperty(ChartProperties.CODED_DATA_INDEX[iIdx], Color.BLACK));
                }
            });
            gbc.gridy = 0;
            gbc.gridheight = 2;
            gbl.setConstraints(scrlPane, gbc);
            add(scrlPane);
            JPanel pnl = new JPanel();
            pnl.setBorder(Constants.getBorder(1, "Common Properties"));
            GridBagLayout gbl1 = new GridBagLayout();
            pnl.setLayout(gbl1);
            GridBagConstraints gbc1 = new GridBagConstraints(0, 0, 1, 1, 0.0D, 1.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
            JLabel lbl_lineweight = new JLabel("Line Weight");
            lbl_lineweight.setPreferredSize(new Dimension(80, 20));
            lbl_lineweight.setHorizontalAlignment(SwingConstants.RIGHT);
            gbl1.setConstraints(lbl_lineweight, gbc1);
            pnl.add(lbl_lineweight);
            // Six previews on 50x20 white images with stroke widths 0 to 5, so each combo index
            // equals the line width it shows.
            JLabel lbl_weight[] = new JLabel[6];
            for (int i = 0; i < 6; i++) {
                BufferedImage image = new BufferedImage(50, 20, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = image.createGraphics();
                g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, 50, 20);
                g2d.setColor(Color.BLACK);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setStroke(new BasicStroke(i));
                g2d.draw(new java.awt.geom.Line2D.Double(5D, 10D, 45D, 10D));
                lbl_weight[i] = new JLabel(new ImageIcon(image));
            }

            cb_lineWeight = new JComboBox(lbl_weight);
            cb_lineWeight.setPreferredSize(new Dimension(70, 20));
            cb_lineWeight.setRenderer(new LabelListCellRenderer());
            cb_lineWeight.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ev) {
                    updateExample();
                }
            });
            gbc1.gridy = 0;
            gbc1.gridx = 1;
            gbl1.setConstraints(cb_lineWeight, gbc1);
            pnl.add(cb_lineWeight);
            ch_enable = new JCheckBox("Enable color-coding", ((Boolean) m_prop.getProperty("Overwrite_color", null)).booleanValue());
            ch_enable.setPreferredSize(new Dimension(140, 20));
            gbc1.gridy = 1;
            gbc1.gridx = 0;
            gbc1.gridwidth = 2;
            gbl1.setConstraints(ch_enable, gbc1);
            pnl.add(ch_enable);
            gbc.gridy = 0;
            gbc.gridx = 1;
            gbc.gridheight = 1;
            gbl.setConstraints(pnl, gbc);
            add(pnl);
            JPanel pnl1 = new JPanel();
            pnl1.setBorder(Constants.getBorder(1, "Color Code"));
            pnl1.setLayout(new GridLayout(1, 2, 10, 5));
            JLabel lbl_actColor = new JLabel("Line Color");
            lbl_actColor.setPreferredSize(new Dimension(80, 20));
            lbl_actColor.setHorizontalAlignment(SwingConstants.RIGHT);
            pnl1.add(lbl_actColor);
            colorButton = new JButton();
            colorButton.setPreferredSize(new Dimension(70, 20));
            colorButton.setMinimumSize(new Dimension(70, 20));
            colorButton.setMaximumSize(new Dimension(70, 20));
            colorButton.setActionCommand("Series color");
            colorButton.addActionListener(m_action);
            // The starting color is the "Series color" property, not the color of any data type;
            // the first list click replaces it.
            colorButton.setBackground((Color) m_prop.getProperty("Series color", Color.BLACK));
            // Keeps the preview in step whether the color comes from the chooser or from a list
            // click.
            colorButton.addPropertyChangeListener("background", new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent e) {
                    updateExample();
                }
            });
            pnl1.add(colorButton);
            gbc.gridy = 1;
            gbc.gridx = 1;
            gbc.gridheight = 1;
            gbl.setConstraints(pnl1, gbc);
            add(pnl1);
            JPanel pnl2 = new JPanel();
            pnl2.setBorder(Constants.getBorder(1, "Example"));
            pnl2.setLayout(new GridLayout(1, 1, 10, 10));
            lbl_example = new JLabel();
            lbl_example.setPreferredSize(new Dimension(100, 25));
            lbl_example.setMinimumSize(new Dimension(100, 25));
            lbl_example.setMaximumSize(new Dimension(100, 25));
            // Needs colorButton, cb_lineWeight and lbl_example already built. At this point the
            // combo still shows its first item, width 0.
            updateExample();
            pnl2.add(lbl_example);
            gbc.gridy = 2;
            gbc.gridx = 1;
            gbc.gridheight = 1;
            gbl.setConstraints(pnl2, gbc);
            add(pnl2);
            // Restores the stored weight, defaulting to 1. setSelectedIndex fires the combo's
            // listener, which redraws the preview at that width.
            Integer iLineW = (Integer) m_prop.getProperty("color_coded_lineweight", new Integer(1));
            cb_lineWeight.setSelectedIndex(iLineW.intValue());
        }

        /**
         * Draws a 100x25 white image with one horizontal line in the color button's background,
         * using the selected combo index as the stroke width.
         */
        private void updateExample() {
            BufferedImage image = new BufferedImage(100, 25, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = image.createGraphics();
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, 100, 25);
            g2d.setColor(colorButton.getBackground());
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setStroke(new BasicStroke(cb_lineWeight.getSelectedIndex()));
            g2d.draw(new java.awt.geom.Line2D.Double(5D, 10D, 95D, 10D));
            lbl_example.setIcon(new ImageIcon(image));
            lbl_example.repaint();
        }




    }

    /**
     * Shows a grid on/off box, an Automatic/Customize choice, X and Y grid depths and a grid
     * color. The fields are package-private and updateEnabledState is driven by ClickAction.
     */
    class GridPanel extends JPanel {

        JCheckBox gridBox;
        JRadioButton automaticButton;
        JRadioButton customizeButton;
        JTextField gridDepthXField;
        JTextField gridDepthYField;
        JButton colorButton;

        GridPanel() {
            super(true);
            buildLayout();
        }

        /**
         * "Show Grid" enables or disables every grid control according to the check box.
         * "Automatic" disables the depth fields and the color button and reloads both depths from
         * m_prop, defaulting to 1. Any other command, in practice "Customize", enables the depth
         * fields and the color button.
         */
        void updateEnabledState(String actionType) {
            if (actionType.equals("Show Grid")) {
                boolean bSelected = gridBox.isSelected();
                automaticButton.setEnabled(bSelected);
                customizeButton.setEnabled(bSelected);
                gridDepthXField.setEnabled(bSelected);
                gridDepthYField.setEnabled(bSelected);
                colorButton.setEnabled(bSelected);
            } else if (actionType.equals("Automatic")) {
                gridDepthXField.setEnabled(false);
                gridDepthYField.setEnabled(false);
                colorButton.setEnabled(false);
                gridDepthXField.setText(((Integer) m_prop.getProperty("Grid depth(X)", new Integer(1))).toString());
                gridDepthYField.setText(((Integer) m_prop.getProperty("Grid depth(Y)", new Integer(1))).toString());
            } else {
                gridDepthXField.setEnabled(true);
                gridDepthYField.setEnabled(true);
                colorButton.setEnabled(true);
            }
        }

        /**
         * Depths and color are written only while the grid is shown, and the show flag is always
         * written. Both depths are parsed before either is stored, so X "2" with Y "a" stores no
         * depth, shows the warning, and still saves the color and the show flag.
         */
        void applySettings() {
            int depth2[] = new int[2];
            if (gridBox.isSelected()) {
                try {
                    depth2[0] = Integer.parseInt(gridDepthXField.getText());
                    depth2[1] = Integer.parseInt(gridDepthYField.getText());
                    m_prop.setProperty("Grid depth(X)", new Integer(depth2[0]));
                    m_prop.setProperty("Grid depth(Y)", new Integer(depth2[1]));
                } catch (NumberFormatException e) {
                    warningMessageDisplay();
                }
                m_prop.setProperty("Grid Color", colorButton.getBackground());
            }
            m_prop.setProperty("Show Grid", new Boolean(gridBox.isSelected()));
        }

        private void buildLayout() {
            GridBagLayout gbl = new GridBagLayout();
            this.setLayout(gbl);
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
            gridBox = new JCheckBox("Show Grid");
            gridBox.setActionCommand("Show Grid");
            gridBox.addActionListener(m_action);
            // Restores the stored on/off state, defaulting to shown.
            gridBox.setSelected(((Boolean) m_prop.getProperty("Show Grid", new Boolean(true))).booleanValue());
            gridBox.setPreferredSize(new Dimension(100, 20));
            gbl.setConstraints(gridBox, gbc);
            add(gridBox);
            JPanel pnl = new JPanel();
            GridBagLayout gbl1 = new GridBagLayout();
            pnl.setLayout(gbl1);
            pnl.setBorder(Constants.getBorder(2, ""));
            GridBagConstraints gbc1 = new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
            ButtonGroup btnGroup = new ButtonGroup();
            automaticButton = new JRadioButton("Automatic");
            automaticButton.setActionCommand("Automatic");
            automaticButton.addActionListener(m_action);
            // The grid starts in Automatic mode each time the dialog is built, so depth values can
            // be typed only after Customize is chosen.
            automaticButton.setSelected(true);
            btnGroup.add(automaticButton);
            gbc1.gridy = 0;
            gbl1.setConstraints(automaticButton, gbc1);
            pnl.add(automaticButton);
            customizeButton = new JRadioButton("Customize");
            customizeButton.setActionCommand("Customize");
            customizeButton.addActionListener(m_action);
            btnGroup.add(customizeButton);
            gbc1.gridy = 1;
            gbl1.setConstraints(customizeButton, gbc1);
            pnl.add(customizeButton);
            JLabel lbl_depthX = new JLabel("Grid depth(X)");
            lbl_depthX.setPreferredSize(new Dimension(150, 20));
            lbl_depthX.setHorizontalAlignment(SwingConstants.RIGHT);
            gbc1.gridx = 1;
            gbc1.gridy = 0;
            gbl1.setConstraints(lbl_depthX, gbc1);
            pnl.add(lbl_depthX);
            JLabel lbl_depthY = new JLabel("Grid depth(Y)");
            lbl_depthY.setPreferredSize(new Dimension(150, 20));
            lbl_depthY.setHorizontalAlignment(SwingConstants.RIGHT);
            gbc1.gridx = 1;
            gbc1.gridy = 1;
            gbl1.setConstraints(lbl_depthY, gbc1);
            pnl.add(lbl_depthY);
            JLabel lbl_color = new JLabel("Grid Color");
            lbl_color.setPreferredSize(new Dimension(150, 20));
            lbl_color.setHorizontalAlignment(SwingConstants.RIGHT);
            gbc1.gridx = 1;
            gbc1.gridy = 2;
            gbl1.setConstraints(lbl_color, gbc1);
            pnl.add(lbl_color);
            String tooltip[] = new String[4];
            tooltip[0] = "Defines density of the grid lines";
            tooltip[1] = "1 means grid line at every tick";
            tooltip[2] = "On X axis. 2 means grid line at every";
            tooltip[3] = "Second tick on X axis";
            // The initial depth text comes from m_prop with a default of 1; the tooltip says 1
            // draws a line at every tick and 2 at every second tick.
            gridDepthXField = Handler.instance().createTextField(((Integer) m_prop.getProperty("Grid depth(X)", new Integer(1))).toString(), 50, 20, tooltip);
            gridDepthXField.setActionCommand("Grid depth(X)");
            gbc1.gridx = 2;
            gbc1.gridy = 0;
            gbl1.setConstraints(gridDepthXField, gbc1);
            pnl.add(gridDepthXField);
            String tooltip2[] = new String[4];
            tooltip2[0] = "Defines density of the grid lines";
            tooltip2[1] = "1 means grid line at every tick";
            tooltip2[2] = "On Y axis. 2 means grid line at every";
            tooltip2[3] = "Second tick on Y axis";
            gridDepthYField = Handler.instance().createTextField(((Integer) m_prop.getProperty("Grid depth(Y)", new Integer(1))).toString(), 50, 20, tooltip2);
            gridDepthYField.setActionCommand("Grid depth(Y)");
            gbc1.gridx = 2;
            gbc1.gridy = 1;
            gbl1.setConstraints(gridDepthYField, gbc1);
            pnl.add(gridDepthYField);
            colorButton = new JButton();
            colorButton.setPreferredSize(new Dimension(50, 20));
            colorButton.setMinimumSize(new Dimension(50, 20));
            colorButton.setMaximumSize(new Dimension(50, 20));
            colorButton.setActionCommand("Grid Color");
            colorButton.addActionListener(m_action);
            colorButton.setBackground((Color) m_prop.getProperty("Grid Color", Color.BLACK));
            gbc1.gridx = 2;
            gbc1.gridy = 2;
            gbl1.setConstraints(colorButton, gbc1);
            pnl.add(colorButton);
            gbc.gridy = 1;
            gbc.gridheight = 2;
            gbc.gridwidth = 2;
            gbl.setConstraints(pnl, gbc);
            add(pnl);
            // Applies Automatic mode at build time, disabling the depth fields and the color
            // button and filling the depths from m_prop.
            updateEnabledState(automaticButton.getActionCommand());
        }


    }

    /**
     * Three rows for the X, YL and YR axes, indexed 0, 1 and 2. Each row holds an
     * Automatic/Customize pair, a minimum tick count field and a decimal digits field.
     */
    class AxisPanel extends JPanel {

        /**
         * Property keys by axis index, in the same order as the rows and the number after the dot
         * in the radio commands.
         */
        final String POINT_PROPERTY[] = {
            "X axis ticks(min)", "YL axis ticks(min)", "YR axis ticks(min)"
        };
        final String SD_PROPERTY[] = {
            "X Axis (.)digits", "YL Axis (.)digits", "YR Axis (.)digits"
        };
        /**
         * Both arrays are allocated in buildLayout before createAxisRow fills slot iType.
         */
        JTextField tf_signDigit[];
        JTextField tf_tickNumber[];

        AxisPanel() {
            super(true);
            buildLayout();
        }

        /**
         * Writes all three axes whatever their radio choice. A parse failure stops the loop
         * partway: if the YL digits field reads "x", the X axis values are already stored while YL
         * and YR are not.
         */
        void applySettings() {
            try {
                for (int i = 0; i < 3; i++) {
                    int isd = Integer.parseInt(tf_signDigit[i].getText());
                    m_prop.setProperty(SD_PROPERTY[i], new Integer(isd));
                    int itn = Integer.parseInt(tf_tickNumber[i].getText());
                    m_prop.setProperty(POINT_PROPERTY[i], new Integer(itn));
                }

            } catch (NumberFormatException e) {
                warningMessageDisplay();
            }
        }

        private void buildLayout() {
            GridBagLayout gbl = new GridBagLayout();
            this.setLayout(gbl);
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
            tf_tickNumber = new JTextField[3];
            tf_signDigit = new JTextField[3];
            JPanel pnl = createAxisRow(0);
            gbl.setConstraints(pnl, gbc);
            add(pnl);
            pnl = createAxisRow(1);
            gbc.gridy = 1;
            gbl.setConstraints(pnl, gbc);
            add(pnl);
            pnl = createAxisRow(2);
            gbc.gridy = 2;
            gbl.setConstraints(pnl, gbc);
            add(pnl);
        }

        /**
         * The command is "Automatic.n" or "Customize.n", and the text after the first dot is the
         * axis index. Example: "Customize.2" gives substring "2", which enables the YR fields.
         * Automatic disables both fields and reloads them from m_prop. A parse failure is logged
         * and axis 0 is used.
         */
        void updateAxisState(String sAxis) {
            boolean bSelected = true;
            if (sAxis.startsWith("Automatic")) {
                bSelected = false;
            }
            int iAxis = 0;
            try {
                iAxis = Integer.parseInt(sAxis.substring(sAxis.indexOf(".") + 1));
            } catch (NumberFormatException ex) {
                m_cat.error("Internal error", ex);
            }
            tf_tickNumber[iAxis].setEnabled(bSelected);
            tf_signDigit[iAxis].setEnabled(bSelected);
            if (!bSelected) {
                tf_tickNumber[iAxis].setText(((Integer) m_prop.getProperty(POINT_PROPERTY[iAxis], null)).toString());
                tf_signDigit[iAxis].setText(((Integer) m_prop.getProperty(SD_PROPERTY[iAxis], null)).toString());
            }
        }

        /**
         * Builds one axis row and stores its two text fields in tf_tickNumber[iType] and
         * tf_signDigit[iType]. sToolTip_1 and sToolTip_2 hold the fields' initial text, read from
         * m_prop with defaults 10 and 1, while each field's tooltip argument is null.
         */
        private JPanel createAxisRow(int iType) {
            JPanel pnl = new JPanel();
            GridBagLayout gbl = new GridBagLayout();
            pnl.setLayout(gbl);
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 10), 0, 0);
            ButtonGroup bg = new ButtonGroup();
            JRadioButton rbtn = new JRadioButton("Automatic");
            // The axis index is appended after a dot so that updateAxisState can tell the rows
            // apart through the single shared listener.
            rbtn.setActionCommand("Automatic." + String.valueOf(iType));
            rbtn.addActionListener(m_action);
            rbtn.setSelected(true);
            bg.add(rbtn);
            gbl.setConstraints(rbtn, gbc);
            pnl.add(rbtn);
            JRadioButton rbtnCustom = new JRadioButton("Customize");
            rbtnCustom.setActionCommand("Customize." + String.valueOf(iType));
            rbtnCustom.addActionListener(m_action);
            bg.add(rbtnCustom);
            gbc.gridy = 1;
            gbl.setConstraints(rbtnCustom, gbc);
            pnl.add(rbtnCustom);
            String sAxis = "";
            String sLabel_1 = "";
            String sToolTip_1 = "";
            String sLabel_2 = "";
            String sToolTip_2 = "";
            // An index outside 0 to 2 leaves the labels and the border title empty.
            switch (iType) {
                default:
                    break;

                case 0:
                    sLabel_1 = "X axis ticks(min)";
                    sLabel_2 = "X Axis (.)digits";
                    sToolTip_1 = ((Integer) m_prop.getProperty("X axis ticks(min)", new Integer(10))).toString();
                    sToolTip_2 = ((Integer) m_prop.getProperty("X Axis (.)digits", new Integer(1))).toString();
                    sAxis = "X Axis";
                    break;

                case 1:
                    sLabel_1 = "YL axis ticks(min)";
                    sLabel_2 = "YL Axis (.)digits";
                    sToolTip_1 = ((Integer) m_prop.getProperty("YL axis ticks(min)", new Integer(10))).toString();
                    sToolTip_2 = ((Integer) m_prop.getProperty("YL Axis (.)digits", new Integer(1))).toString();
                    sAxis = "YL Axis";
                    break;

                case 2:
                    sLabel_1 = "YR axis ticks(min)";
                    sLabel_2 = "YR Axis (.)digits";
                    sToolTip_1 = ((Integer) m_prop.getProperty("YR axis ticks(min)", new Integer(10))).toString();
                    sToolTip_2 = ((Integer) m_prop.getProperty("YR Axis (.)digits", new Integer(1))).toString();
                    sAxis = "YR Axis";
                    break;
            }
            pnl.setBorder(Constants.getBorder(1, sAxis));
            JLabel lbl = new JLabel(sLabel_1);
            lbl.setHorizontalAlignment(SwingConstants.RIGHT);
            lbl.setPreferredSize(new Dimension(150, 20));
            gbc.gridy = 0;
            gbc.gridx = 1;
            gbl.setConstraints(lbl, gbc);
            pnl.add(lbl);
            lbl = new JLabel(sLabel_2);
            lbl.setHorizontalAlignment(SwingConstants.RIGHT);
            lbl.setPreferredSize(new Dimension(150, 20));
            gbc.gridy = 1;
            gbc.gridx = 1;
            gbl.setConstraints(lbl, gbc);
            pnl.add(lbl);
            tf_tickNumber[iType] = Handler.instance().createTextField(sToolTip_1, 50, 20, null);
            gbc.gridy = 0;
            gbc.gridx = 2;
            gbl.setConstraints(tf_tickNumber[iType], gbc);
            pnl.add(tf_tickNumber[iType]);
            tf_signDigit[iType] = Handler.instance().createTextField(sToolTip_2, 50, 20, null);
            gbc.gridy = 1;
            gbc.gridx = 2;
            gbl.setConstraints(tf_signDigit[iType], gbc);
            pnl.add(tf_signDigit[iType]);
            // Runs last because it needs both fields of this row. Each row starts in Automatic
            // mode, disabled and filled from m_prop.
            updateAxisState(rbtn.getActionCommand());
            return pnl;
        }






    }

    /**
     * Lists series names from m_prop's names map and edits the selected series' name, line weight,
     * dash shape and color; applySettings stores these through setSeriesProperty.
     */
    class SeriesPanel extends JPanel {

        private JList list;
        private JTextField tf_series;
        private JComboBox cb_lineStroke;
        private JComboBox cb_lineWeight;
        private JButton colorButton;
        private float line_shape[][];

        SeriesPanel() {
            super(true);
            // Dash patterns for the line shape choices; null means a solid line
            line_shape = (new float[][]{
                null, {
                    10F
                }, {
                    5F
                }, {
                    3F
                }, {
                    1.0F, 3F
                }, {
                    10F, 2.0F, 1.0F, 2.0F
                }, {
                    10F, 2.0F, 3F, 2.0F
                }
            });
            buildLayout();
        }

        /**
         * Does nothing when the names map is null or empty or no series is selected. A rename
         * moves the map value to the new key, records the new name under the old series, and
         * rebuilds the list from the map keys. Example: renaming "Run1" to "Sample A" stores the
         * line type and color under "Sample A".
         */
        void applySettings() {
            Map mNames = m_prop.getNamesMap();
            if (mNames == null || mNames.isEmpty() || list.getSelectedIndex() == -1) {
                return;
            }
            LordanoListModel lm = (LordanoListModel) list.getModel();
            String sActual = lm.getRecord(list.getSelectedIndex());
            String sNewName = tf_series.getText();
            if (!sActual.equals(sNewName)) {
                Object oVal = mNames.remove(sActual);
                mNames.put(sNewName, oVal);
                m_prop.setSeriesProperty(sActual, "Series name", sNewName);
                lm.addFreshArray((String[]) mNames.keySet().toArray(new String[0]));
            }
            int iWeight = cb_lineWeight.getSelectedIndex();
            int iIdx = cb_lineStroke.getSelectedIndex();
            // A solid line (index 0) uses square caps; dashed lines use butt caps so that the caps
            // do not lengthen the dashes.
            int dashStyle = iIdx == 0 ? BasicStroke.CAP_SQUARE : BasicStroke.CAP_BUTT;
            // Width is the weight combo index, the miter limit is 10, the dash array comes from
            // line_shape at the shape index, and the dash phase is 0.
            BasicStroke bs_lineType = new BasicStroke(iWeight, dashStyle, BasicStroke.JOIN_MITER, 10F, line_shape[iIdx], 0.0F);
            m_prop.setSeriesProperty(sNewName, "Line type", bs_lineType);
            m_prop.setSeriesProperty(sNewName, "Series color", colorButton.getBackground());
        }

        /**
         * Fills the list from the names map's keys; a null or empty map leaves the list empty.
         */
        private void loadSeriesNames() {
            if (m_prop.getNamesMap() == null || m_prop.getNamesMap().isEmpty()) {
                return;
            } else {
                ((LordanoListModel) list.getModel()).addList(m_prop.getNamesMap().keySet());
                return;
            }
        }

        private void buildLayout() {
            GridBagLayout gbl = new GridBagLayout();
            this.setLayout(gbl);
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
            JLabel lbl_sname = new JLabel("New name");
            lbl_sname.setPreferredSize(new Dimension(150, 20));
            gbl.setConstraints(lbl_sname, gbc);
            add(lbl_sname);
            // The field starts with the text "Series name" until a series is clicked.
            tf_series = Handler.instance().createTextField("Series name", 150, 20, new String[]{"Change the name of the selected plot series"});
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbl.setConstraints(tf_series, gbc);
            add(tf_series);
            list = new JList();
            JScrollPane scrlPane = Handler.instance().createList(150, 150, list, "Plot series");
            list.addMouseListener(new MouseInputAdapter() {

                // Copies the clicked series' name into the field, so pressing Set without editing
                // keeps the name and only updates the line settings.
                public void mousePressed(MouseEvent ev) {
                    LordanoListModel lm = (LordanoListModel) list.getModel();
                    tf_series.setText(lm.getRecord(list.getSelectedIndex()));
                }
            });
            gbc.gridy = 2;
            gbc.gridheight = 2;
            gbl.setConstraints(scrlPane, gbc);
            add(scrlPane);
            // Must run after the list is created, because it fills that list's model.
            loadSeriesNames();
            JPanel linePanel = new JPanel();
            linePanel.setBorder(Constants.getBorder(1, "Line"));
            GridBagLayout gbl1 = new GridBagLayout();
            linePanel.setLayout(gbl1);
            GridBagConstraints gbc1 = new GridBagConstraints(0, 0, 1, 1, 0.0D, 1.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
            JLabel lbl_lineweight = new JLabel("Line Weight");
            lbl_lineweight.setPreferredSize(new Dimension(80, 20));
            lbl_lineweight.setHorizontalAlignment(SwingConstants.RIGHT);
            gbl1.setConstraints(lbl_lineweight, gbc1);
            linePanel.add(lbl_lineweight);
            JLabel lbl_height = new JLabel("Line Shape");
            lbl_height.setPreferredSize(new Dimension(80, 20));
            lbl_height.setHorizontalAlignment(SwingConstants.RIGHT);
            gbc1.gridy = 1;
            gbc1.gridx = 0;
            gbl1.setConstraints(lbl_height, gbc1);
            linePanel.add(lbl_height);
            JLabel lbl_actColor = new JLabel("Line Color");
            lbl_actColor.setPreferredSize(new Dimension(80, 20));
            lbl_actColor.setHorizontalAlignment(SwingConstants.RIGHT);
            gbc1.gridx = 0;
            gbc1.gridy = 2;
            gbl1.setConstraints(lbl_actColor, gbc1);
            linePanel.add(lbl_actColor);
            // JComboBox copies an Object array into its own model, so lbl_weight is reused below
            // for the shape previews without changing the weight combo.
            JLabel lbl_weight[] = new JLabel[6];
            for (int i = 0; i < 6; i++) {
                BufferedImage image = new BufferedImage(50, 20, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = image.createGraphics();
                g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, 50, 20);
                g2d.setColor(Color.BLACK);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setStroke(new BasicStroke(i));
                g2d.draw(new java.awt.geom.Line2D.Double(5D, 10D, 45D, 10D));
                lbl_weight[i] = new JLabel(new ImageIcon(image));
            }

            cb_lineWeight = new JComboBox(lbl_weight);
            cb_lineWeight.setPreferredSize(new Dimension(70, 20));
            cb_lineWeight.setRenderer(new LabelListCellRenderer());
            cb_lineWeight.setActionCommand("line_weight");
            gbc1.gridy = 0;
            gbc1.gridx = 1;
            gbl1.setConstraints(cb_lineWeight, gbc1);
            linePanel.add(cb_lineWeight);
            for (int i = 0; i < 6; i++) {
                BufferedImage image = new BufferedImage(50, 20, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = image.createGraphics();
                g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, 50, 20);
                g2d.setColor(Color.BLACK);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Same cap rule as applySettings, drawn at width 2 so that each dash pattern is
                // visible in the preview.
                int endCapStyle = i != 0 ? BasicStroke.CAP_BUTT : BasicStroke.CAP_SQUARE;
                g2d.setStroke(new BasicStroke(2.0F, endCapStyle, BasicStroke.JOIN_MITER, 10F, line_shape[i], 0.0F));
                g2d.draw(new java.awt.geom.Line2D.Double(5D, 10D, 45D, 10D));
                lbl_weight[i] = new JLabel(new ImageIcon(image));
            }

            cb_lineStroke = new JComboBox(lbl_weight);
            cb_lineStroke.setPreferredSize(new Dimension(70, 20));
            cb_lineStroke.setRenderer(new LabelListCellRenderer());
            cb_lineStroke.setActionCommand("line_shape");
            gbc1.gridy = 1;
            gbc1.gridx = 1;
            gbl1.setConstraints(cb_lineStroke, gbc1);
            linePanel.add(cb_lineStroke);
            colorButton = new JButton();
            colorButton.setPreferredSize(new Dimension(70, 20));
            colorButton.setMinimumSize(new Dimension(70, 20));
            colorButton.setMaximumSize(new Dimension(70, 20));
            colorButton.setActionCommand("Series color");
            colorButton.addActionListener(m_action);
            // Starts from the "Series color" property rather than the selected series' color;
            // clicking a series changes only the name field.
            colorButton.setBackground((Color) m_prop.getProperty("Series color", Color.BLACK));
            gbc1.gridy = 2;
            gbc1.gridx = 1;
            gbl1.setConstraints(colorButton, gbc1);
            linePanel.add(colorButton);
            gbc.gridy = 0;
            gbc.gridheight = 4;
            gbc.gridx = 1;
            gbl.setConstraints(linePanel, gbc);
            add(linePanel);
        }




    }

    /**
     * Edits legend visibility, its position (one of four radios whose commands are the
     * ChartProperties.LEGEND strings), the view overlap percentage and the maximum number of
     * entries per row or column.
     */
    class LegendPanel extends JPanel {

        ButtonGroup group;
        JCheckBox chb_legend;
        JRadioButton btn_bottom;
        JRadioButton btn_left;
        JRadioButton btn_right;
        JRadioButton btn_top;
        JTextField tf_maxEntries;
        JTextField tf_overlap;

        LegendPanel() {
            super(true);
            buildLayout();
        }

        /**
         * Position, column count and overlap are written only while the legend is shown, and the
         * show flag is always written. The column count is stored before the overlap is parsed, so
         * a bad overlap value still leaves a valid column count saved.
         */
        void applySettings() {
            if (chb_legend.isSelected()) {
                // Never null here, because buildLayout selects one radio in every branch; the
                // stored value is that radio's LEGEND string.
                m_prop.setProperty("Legend position", group.getSelection().getActionCommand());
                try {
                    int iMax = Integer.parseInt(tf_maxEntries.getText());
                    m_prop.setProperty("Maximum columns", new Integer(iMax));
                    iMax = Integer.parseInt(tf_overlap.getText());
                    m_prop.setProperty("Legend view overlap", new Integer(iMax));
                } catch (NumberFormatException e) {
                    warningMessageDisplay();
                }
            }
            m_prop.setProperty("Show Legend", new Boolean(chb_legend.isSelected()));
        }

        /**
         * Maps a stored position string to its LEGEND index 0 to 3; an unknown string gives 0, the
         * first position.
         */
        private int indexOfPosition(String sPos) {
            for (int i = 0; i < 4; i++) {
                if (sPos.equals(ChartProperties.LEGEND[i])) {
                    return i;
                }
            }

            return 0;
        }

        private void buildLayout() {
            GridBagLayout gbl = new GridBagLayout();
            this.setLayout(gbl);
            // This check box has no explicit action command, which is why ClickAction recognises
            // it by reference.
            chb_legend = new JCheckBox("Show Legend", ((Boolean) m_prop.getProperty("Show Legend", new Boolean(true))).booleanValue());
            chb_legend.addActionListener(m_action);
            JPanel pnl = new JPanel();
            pnl.setBorder(Constants.getBorder(1, "Legend location"));
            pnl.setPreferredSize(new Dimension(150, 200));
            GridBagLayout gbl1 = new GridBagLayout();
            pnl.setLayout(gbl1);
            GridBagConstraints gbc1 = new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 10), 0, 0);
            group = new ButtonGroup();
            btn_bottom = new JRadioButton(ChartProperties.LEGEND[0]);
            btn_bottom.setActionCommand(ChartProperties.LEGEND[0]);
            group.add(btn_bottom);
            gbl1.setConstraints(btn_bottom, gbc1);
            pnl.add(btn_bottom);
            btn_top = new JRadioButton(ChartProperties.LEGEND[1]);
            btn_top.setActionCommand(ChartProperties.LEGEND[1]);
            group.add(btn_top);
            gbc1.gridy = 1;
            gbl1.setConstraints(btn_top, gbc1);
            pnl.add(btn_top);
            btn_left = new JRadioButton(ChartProperties.LEGEND[2]);
            btn_left.setActionCommand(ChartProperties.LEGEND[2]);
            group.add(btn_left);
            gbc1.gridy = 2;
            gbl1.setConstraints(btn_left, gbc1);
            pnl.add(btn_left);
            btn_right = new JRadioButton(ChartProperties.LEGEND[3]);
            btn_right.setActionCommand(ChartProperties.LEGEND[3]);
            group.add(btn_right);
            gbc1.gridy = 3;
            gbl1.setConstraints(btn_right, gbc1);
            pnl.add(btn_right);
            GridBagConstraints gbc2 = new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 10), 0, 0);
            gbc2.gridy = 0;
            gbl.setConstraints(chb_legend, gbc2);
            add(chb_legend);
            gbc2.gridy = 1;
            gbc2.gridheight = 5;
            gbl.setConstraints(pnl, gbc2);
            add(pnl);
            JLabel lbl_overlap = new JLabel("Legend view overlap");
            lbl_overlap.setPreferredSize(new Dimension(150, 20));
            gbc2.gridy = 0;
            gbc2.gridheight = 1;
            gbc2.gridx = 1;
            gbl.setConstraints(lbl_overlap, gbc2);
            add(lbl_overlap);
            tf_overlap = Handler.instance().createTextField(((Integer) m_prop.getProperty("Legend view overlap", new Integer(0))).toString(), 50, 20, new String[]{"Overlap of the legend and main plot view in %", "0% - no overlap, 100% - full overlap"});
            gbc2.gridy = 1;
            gbc2.gridheight = 1;
            gbc2.gridx = 1;
            gbl.setConstraints(tf_overlap, gbc2);
            add(tf_overlap);
            JLabel lbl_maxEntries = new JLabel("Maximum columns");
            lbl_maxEntries.setPreferredSize(new Dimension(150, 20));
            gbc2.gridy = 2;
            gbc2.gridheight = 1;
            gbc2.gridx = 1;
            gbl.setConstraints(lbl_maxEntries, gbc2);
            add(lbl_maxEntries);
            tf_maxEntries = Handler.instance().createTextField(((Integer) m_prop.getProperty("Maximum columns", new Integer(4))).toString(), 50, 20, new String[]{"Maximum number of legend entries in one row (for Top or Bottom views)", "or in one column (for Left,Right views)"});
            gbc2.gridy = 3;
            gbc2.gridheight = 1;
            gbc2.gridx = 1;
            gbl.setConstraints(tf_maxEntries, gbc2);
            add(tf_maxEntries);
            // The stored position defaults to LEGEND[0], and unmatched values also fall back to
            // the bottom radio.
            int iPosition = indexOfPosition((String) m_prop.getProperty("Legend position", ChartProperties.LEGEND[0]));
            switch (iPosition) {
                default:
                    btn_bottom.setSelected(true);
                    break;

                case 0:
                    btn_bottom.setSelected(true);
                    break;

                case 1:
                    btn_top.setSelected(true);
                    break;

                case 2:
                    btn_left.setSelected(true);
                    break;

                case 3:
                    btn_right.setSelected(true);
                    break;
            }
        }

        /**
         * Enables or disables the four position radios and both text fields together; the Show
         * Legend check box itself stays enabled.
         */
        void setControlsEnabled(boolean bEnabled) {
            btn_bottom.setEnabled(bEnabled);
            btn_top.setEnabled(bEnabled);
            btn_left.setEnabled(bEnabled);
            btn_right.setEnabled(bEnabled);
            tf_overlap.setEnabled(bEnabled);
            tf_maxEntries.setEnabled(bEnabled);
        }



    }

    /**
     * Edits the plot title, the three axis labels and the position of the X and Y labels, stored
     * as indexes into ChartProperties.TITLE_POSITION.
     */
    class TitlePanel extends JPanel {

        JTextField tf_chartTitle;
        JTextField tf_xTitle;
        JTextField tf_ylTitle;
        JTextField tf_yrTitle;
        JComboBox cb_xLocation;
        JComboBox cb_yLocation;

        TitlePanel() {
            super(true);
            buildLayout();
        }

        /**
         * Writes all six values every time, with no parsing and so no warning; the positions are
         * the combo indexes.
         */
        void applySettings() {
            m_prop.setProperty("Plot title", tf_chartTitle.getText());
            m_prop.setProperty("X axis label", tf_xTitle.getText());
            m_prop.setProperty("YL axis label", tf_ylTitle.getText());
            m_prop.setProperty("YR axis label", tf_yrTitle.getText());
            m_prop.setProperty("Label position (X)", new Integer(cb_xLocation.getSelectedIndex()));
            m_prop.setProperty("Label position (Y)", new Integer(cb_yLocation.getSelectedIndex()));
        }

        private void buildLayout() {
            GridBagLayout gbl = new GridBagLayout();
            this.setLayout(gbl);
            // Texts run down column 0 in rows 0 to 7, and the position combos sit in column 1 in
            // rows 2 to 5. The plot title field spans both columns.
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0);
            JLabel lbl = new JLabel("Plot title");
            lbl.setPreferredSize(new Dimension(150, 20));
            gbl.setConstraints(lbl, gbc);
            add(lbl);
            tf_chartTitle = Handler.instance().createTextField((String) m_prop.getProperty("Plot title", "Plot"), 250, 20, new String[]{"Title text displayed in the Plot header"});
            gbc.gridy = 1;
            gbc.gridwidth = 2;
            gbl.setConstraints(tf_chartTitle, gbc);
            add(tf_chartTitle);
            lbl = new JLabel("X axis label");
            lbl.setPreferredSize(new Dimension(150, 20));
            gbc.gridy = 2;
            gbc.gridwidth = 1;
            gbl.setConstraints(lbl, gbc);
            add(lbl);
            tf_xTitle = Handler.instance().createTextField((String) m_prop.getProperty("X axis label", "X_axis label"), 150, 20, new String[]{"X Axis label text"});
            gbc.gridy = 3;
            gbc.gridwidth = 1;
            gbl.setConstraints(tf_xTitle, gbc);
            add(tf_xTitle);
            lbl = new JLabel("YL axis label");
            lbl.setPreferredSize(new Dimension(150, 20));
            gbc.gridy = 4;
            gbc.gridwidth = 1;
            gbl.setConstraints(lbl, gbc);
            add(lbl);
            tf_ylTitle = Handler.instance().createTextField((String) m_prop.getProperty("YL axis label", "Y axis label"), 150, 20, new String[]{"Primary (Left) Y Axis lebel text"});
            gbc.gridy = 5;
            gbc.gridwidth = 1;
            gbl.setConstraints(tf_ylTitle, gbc);
            add(tf_ylTitle);
            lbl = new JLabel("YR axis label");
            lbl.setPreferredSize(new Dimension(150, 20));
            gbc.gridy = 6;
            gbc.gridwidth = 1;
            gbl.setConstraints(lbl, gbc);
            add(lbl);
            tf_yrTitle = Handler.instance().createTextField((String) m_prop.getProperty("YR axis label", "Y axis label"), 150, 20, new String[]{"Secondary (right) Y Axis lebel text"});
            gbc.gridy = 7;
            gbc.gridwidth = 1;
            gbl.setConstraints(tf_yrTitle, gbc);
            add(tf_yrTitle);
            lbl = new JLabel("Label position (X)");
            lbl.setPreferredSize(new Dimension(150, 20));
            gbc.gridy = 2;
            gbc.gridx = 1;
            gbl.setConstraints(lbl, gbc);
            add(lbl);
            cb_xLocation = new JComboBox(ChartProperties.TITLE_POSITION);
            cb_xLocation.setPreferredSize(new Dimension(150, 20));
            // The stored index defaults to 1; JComboBox.setSelectedIndex rejects an index outside
            // TITLE_POSITION, so stored values must stay within that array.
            cb_xLocation.setSelectedIndex(((Integer) m_prop.getProperty("Label position (X)", new Integer(1))).intValue());
            gbc.gridy = 3;
            gbc.gridx = 1;
            gbl.setConstraints(cb_xLocation, gbc);
            add(cb_xLocation);
            lbl = new JLabel("Label position (Y)");
            lbl.setPreferredSize(new Dimension(150, 20));
            gbc.gridy = 4;
            gbc.gridx = 1;
            gbl.setConstraints(lbl, gbc);
            add(lbl);
            cb_yLocation = new JComboBox(ChartProperties.TITLE_POSITION);
            cb_yLocation.setPreferredSize(new Dimension(150, 20));
            cb_yLocation.setSelectedIndex(((Integer) m_prop.getProperty("Label position (Y)", new Integer(1))).intValue());
            gbc.gridy = 5;
            gbc.gridwidth = 1;
            gbc.gridx = 1;
            gbl.setConstraints(cb_yLocation, gbc);
            add(cb_yLocation);
        }




    }


}
