package lordano.image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.PlainDocument;

import org.apache.log4j.Category;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LabelListCellRenderer;
import lordano.utils.TFCTabcontrol;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;

/**
 * Purpose:
 * A complex tab panel with both image display (for calculated images)
 * and calculation progress panel.
 *
 */
public class TabPanelCalcProgress extends TabPanel {
    private static Category logger = Category.getInstance("lordano.image.TabPanelCalcProgress");

    ButtonAction m_action;
    ImageCalcProcessor m_calcProcessor;
    TFCTabcontrol m_tabPane;
    private ButtonPanel m_buttonPanel;
    private ProgressPanel m_progPanel;

    /**
     * Creates new panel
     */
    public TabPanelCalcProgress() {
        super(2, "Calculation");
        initComponents();
    }

    /**
     * Method for adding the our GUI components to the panel.
     */
    private void initComponents() {
        m_action = new ButtonAction();  //This class implements button actions
        m_buttonPanel = new ButtonPanel();
        // gbc and gbl are shared with the base panel, and each add keeps whatever the previous one
        // set. The progress panel inherits weighty 1, and the tab pane inherits weightx 1, weighty
        // 1 and fill BOTH, changing only gridx. Reordering these blocks changes the layout.
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbl.setConstraints(m_buttonPanel, gbc);
        add(m_buttonPanel);

        m_progPanel = new ProgressPanel();
        m_progPanel.setPreferredSize(new Dimension(300, 400));
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(m_progPanel, gbc);
        add(m_progPanel);

        //image panel inside
        m_tabPane = new TFCTabcontrol();
        gbc.gridx = 2;
        gbl.setConstraints(m_tabPane, gbc);
        add(m_tabPane);
    }

    private void exportResults() {
        // Export is refused while no result tab exists, since the tabs hold the data that is
        // exported.
        if (m_tabPane.getTabCount() == 0) {
            Handler.instance().popMessage(new String[]{"Can not find data export", "Please complete calculations", "And try again"}, "No Data to export", "warning");
            return;
        }
        ImageReviewCntl.instance().exportCalculation(m_tabPane);
    }

    void resetCalculation() {
        // Only a return of exactly 0 (Reset) goes on to clear everything. Any other value,
        // including one from closing the dialog without a choice, aborts.
        if (Handler.instance().popOptionDialog(new String[]{"All current calculation results will be removed", "Do you want to proceed", null, null}, "Delete warning", "warning", new String[]{"Reset", "Cancel"}, "Cancel") != 0)//0 - Reset, 1 - Cancel
            return;
        //ta_results
        m_progPanel.ta_results.setDocument(new PlainDocument());
        //pb_row
        m_progPanel.pb_row.setValue(0);
        //pb_col
        m_progPanel.pb_col.setValue(0);
        //Row Label, Column Label
        m_progPanel.lbl_currentRow.setText("Current Row:");
        // These texts differ from the initial "Row:" and "Column:" labels. setCurrentPixel
        // overwrites them with "Pixel Row:"/"Pixel Column:" anyway.
        m_progPanel.lbl_currentColumn.setText("Current Column:");
        //lbl_maxRow, lbl_maxColumn
        m_progPanel.lbl_maxRow.setText("");
        m_progPanel.lbl_maxColumn.setText("");
        //tf_time
        m_progPanel.tf_time.setText("");

        //Tabs and calculation results
        if (m_tabPane.getTabCount() != 0) m_tabPane.removeAll();
        // The processor is null until the first start.
        if (m_calcProcessor != null) m_calcProcessor.reset();

        // Removing tabs does not relayout or redraw by itself.
        this.validate();
        this.repaint();
        // This only requests a collection of the released result images.
        System.gc();
    }

    //--------------------------------------------------------------------------
    /*
     * An inner class that represents a button panel
     */
    //--------------------------------------------------------------------------
    class ButtonPanel extends JPanel {
        private JButton btn_Continue, btn_Start, btn_Stop,
                btn_Print, btn_Reset, btn_Export, btn_Help;
        private JList calcList;     //this list contains ROIs of selected calculation
        private JTextField tf_calcSet;  //contains the name of selected calculation set

        ButtonPanel() {
            initLayout();
        }

        private void initLayout() {
            GridBagLayout gbl = new GridBagLayout();
            setLayout(gbl);
            setBorder(Constants.getBorder(2, null));
            setPreferredSize(new Dimension(150, 400));  //set initial size

            // One constraints object is reused for all buttons, and only gridy changes per row.
            // Rows 0 to 8 hold buttons, the label and the set name.
            GridBagConstraints gblC = new GridBagConstraints(
                    0, 0, // positions in x and y
                    1, 1, // size : 1x1, except for the text area
                    0.0, 0.0, // weights in x and y : we don't want to resize, keep 0
                    GridBagConstraints.CENTER, // alignement.
                    GridBagConstraints.NONE, // direction for resizing : don't want to resize, keep NONE
                    // default values for the other object-s.
                    //In our case : external pading : top 10, others : 5
                    new Insets(10, 5, 5, 5), 0, 0);


            btn_Start = Handler.instance().createFullButton("Calculate", "ArrowOn.gif", 116, 27, new String[]{"Starts Calculation"}, m_action, "start_calc");
            // add the label to the layout based on the restrictions
            gbl.setConstraints(btn_Start, gblC);
            // and add it at the end
            this.add(btn_Start);

            btn_Stop = Handler.instance().createFullButton("Stop", "Stop.png", 116, 27, new String[]{"Stops Calculation"}, m_action, "stop_calc");
            // add the label to the layout based on the restrictions
            gblC.gridy = 1;
            gbl.setConstraints(btn_Stop, gblC);
            // and add it at the end
            this.add(btn_Stop);

            btn_Continue = Handler.instance().createFullButton("Continue", "redo.gif", 116, 27, new String[]{"Resume calculations after stop"}, m_action, "continue_calc");
            // add the label to the layout based on the restrictions
            gblC.gridy = 2;
            gbl.setConstraints(btn_Continue, gblC);
            // and add it at the end
            this.add(btn_Continue);

            btn_Print = Handler.instance().createFullButton("Print", "Print.gif", 116, 27, new String[]{"Prints the results of the calculation"}, m_action, "print_calc");
            // add the label to the layout based on the restrictions
            gblC.gridy = 3;
            gbl.setConstraints(btn_Print, gblC);
            // and add it at the end
            this.add(btn_Print);

            btn_Reset = Handler.instance().createFullButton("Reset", null, 116, 27, new String[]{"Clears the results of the calculation"}, m_action, "reset");
            // add the label to the layout based on the restrictions
            gblC.gridy = 4;
            gbl.setConstraints(btn_Reset, gblC);
            // and add it at the end
            this.add(btn_Reset);

            btn_Export = Handler.instance().createFullButton("Export", "SaveProject_.gif", 116, 27, new String[]{"Export the results of the calculation"}, m_action, "export_calc");
            gblC.gridy = 5;
            gbl.setConstraints(btn_Export, gblC);
            this.add(btn_Export);

            gblC.gridy = 6;
            // Created without m_action or an action command, so clicks never reach ButtonAction.
            btn_Help = Handler.instance().createButton("Help", "QuestionDialog.gif", 116, 27, new String[]{"Online help"});
            gbl.setConstraints(btn_Help, gblC);
            this.add(btn_Help);


            JLabel label = new JLabel("Calculation Set");
            gblC.gridy = 7;
            // add the label to the layout based on the restrictions
            gbl.setConstraints(label, gblC);
            // and add it at the end
            this.add(label);

            tf_calcSet = Handler.instance().createTextField("", 116, 20, new String[]{"Selected Calculation Set"});
            // Filled only by the "calc_name_changed" listener below.
            tf_calcSet.setEditable(false);
            gblC.gridy = 8;
            // add the label to the layout based on the restrictions
            gbl.setConstraints(tf_calcSet, gblC);
            // and add it at the end
            this.add(tf_calcSet);

            //listen to changes in current selected calculation
            ImageReviewCntl.instance().addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    if (e.getPropertyName().equals(ImageReviewCntl.CALCULATION_NAME_CHANGED)) {
                        tf_calcSet.setText(ImageReviewCntl.instance().getSelectedCalculation());
                        refreshRoiList();
                    } else if (e.getPropertyName().equals(ImageReviewCntl.CALCULATION_ROI_CHANGED)) {
                        refreshRoiList();
                    }
                }

                //Refresh the list of currently selected ROIs
                private void refreshRoiList() {
                    String[] rList;
                    // The cast needs calcList to exist and to hold a LordanoListModel when the
                    // first event arrives. A bare JList starts with a different model class.
                    LordanoListModel lm = (LordanoListModel)calcList.getModel();
                    // The ROI lookup is keyed on the text field, so "calc_name_changed" must
                    // update the field before this refresh runs.
                    rList = ImageReviewCntl.instance().getActiveRoiDisplayNames(tf_calcSet.getText().trim());
                    // A null or empty ROI list empties the model instead of adding nothing.
                    if (rList == null || rList.length == 0) lm.clear();
                    else {
                        //note , that all available ROIs must be checked for current calculation
                        boolean[] activeRoiCheck = new boolean[rList.length];
                        // Every ROI returned for the set is shown as checked, because all of them
                        // take part in the calculation.
                        Arrays.fill(activeRoiCheck, true);
                        lm.addLabelArray(rList, activeRoiCheck);
                    }
                }
            });
            //calcList contains the names of active ROIs for current calculation
            //at startup the list is empty
            calcList = new JList();
            calcList.setCellRenderer(new LabelListCellRenderer());
            JScrollPane sp = Handler.instance().createList(140, 150, calcList, "Calculation ROIs");
            gblC.gridy = 9;
            // The list spans rows 9 and 10. It is the only item with vertical weight, so it
            // absorbs all extra height.
            gblC.gridheight = 2;
            gblC.fill = GridBagConstraints.VERTICAL;
            gblC.weighty = 1;
            gbl.setConstraints(sp, gblC);
            // and add it at the end
            this.add(sp);
        }
    }

    //--------------------------------------------------------------------------
    /**
     * An inner class that represents the panel, containing calculation progress
     */
    //--------------------------------------------------------------------------
    class ProgressPanel extends JPanel {
        JLabel lbl_currentRow,
                lbl_currentColumn, lbl_maxRow, lbl_maxColumn;
        JTextArea ta_results;   //calculation results ta_results
        JProgressBar pb_row, pb_col;
        JTextField tf_time;
        private StringBuffer sb_resuls;

        ProgressPanel() {
            // true requests a double-buffered panel.
            super(true);
            initLayout();
        }

        private void initLayout() {
            GridBagLayout g = new GridBagLayout();
            setLayout(g);
            // The results area spans rows 0 and 1. The status panel below uses row 2 and inherits
            // weight 1 and fill BOTH from the settings that follow.
            GridBagConstraints c = new GridBagConstraints( 0, 0, // positions in x and y
                    1, 2, // size : 1x2
                    0.0, 0.0, // weights in x and y : we don't want to resize, keep 0
                    GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, // direction for resizing : both x & y. Text Area grows horizontally and vertically.
                    // default values for the other object-s.
                    //In our case : external pading : top 5, others : 5
                    new Insets(5, 5, 5, 5), 0, 0);

            //Calculation results
            ta_results = new JTextArea(new PlainDocument());
            JScrollPane spr = Handler.instance().createScrolledComponent(200, 300, ta_results, "Calculation Results");
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.BOTH; //! Properly align scrollpane
            g.setConstraints(spr, c);
            this.add(spr);


            //Progress BAR
            final int progBarPref = 200;
            JPanel pnlBar = new JPanel();
            c.gridheight = 1;
            c.gridy = 2;
            g.setConstraints(pnlBar, c);
            this.add(pnlBar);
            pnlBar.setBorder(Constants.getBorder(1, "Current status"));

            GridBagLayout barGrid = new GridBagLayout();
            pnlBar.setLayout(barGrid);

            // create the constraints to be set for each of the components
            GridBagConstraints gblC = new GridBagConstraints(0, 0, // positions in x and y
                    1, 1, // size : 1x1, 
                    0.0, 0.0, // weights in x and y
                    GridBagConstraints.WEST, // alignement.
                    GridBagConstraints.NONE, // direction for resizing : don't want to ... keep NONE
                    // default values for the other object-s.
                    new Insets(5, 5, 5, 5), 0, 0);

            // Overrides the NONE given in the constructor, so labels and bars stretch across their
            // cells.
            gblC.fill = GridBagConstraints.HORIZONTAL;
            gblC.weightx = 1;
            lbl_currentRow = new JLabel("Row:");
            lbl_currentRow.setPreferredSize(new Dimension(100, 20));
            barGrid.setConstraints(lbl_currentRow, gblC);
            pnlBar.add(lbl_currentRow);
            pb_row = new JProgressBar();
            pb_row.setPreferredSize(new Dimension(progBarPref, 10));
            pb_row.setMinimumSize(new Dimension(progBarPref, 10));
            pb_row.setBackground(Color.white);
            // Both bars use this same color. Change them together.
            pb_row.setForeground(new Color(16740864));
            pb_row.setValue(0);
            gblC.gridy = 1;
            // The bar spans columns 0 and 1, and its maximum label sits in column 2. The column
            // bar uses the same grid.
            gblC.gridwidth = 2;
            barGrid.setConstraints(pb_row, gblC);
            pnlBar.add(pb_row);

            lbl_maxRow = new JLabel("");
            lbl_maxRow.setPreferredSize(new Dimension(50, 20));
            gblC.gridy = 1;
            gblC.gridx = 2;
            gblC.gridwidth = 1;
            barGrid.setConstraints(lbl_maxRow, gblC);
            pnlBar.add(lbl_maxRow);

            lbl_currentColumn = new JLabel("Column:");
            lbl_currentColumn.setPreferredSize(new Dimension(100, 20));
            gblC.gridy = 2;
            gblC.gridx = 0;
            gblC.gridwidth = 2;
            barGrid.setConstraints(lbl_currentColumn, gblC);
            pnlBar.add(lbl_currentColumn);
            pb_col = new JProgressBar();
            pb_col.setPreferredSize(new Dimension(progBarPref, 10));
            pb_col.setMinimumSize(new Dimension(progBarPref, 10));
            pb_col.setBackground(Color.white);
            pb_col.setForeground(new Color(16740864));
            pb_col.setValue(0);
            gblC.gridy = 3;
            gblC.gridx = 0;
            gblC.gridwidth = 2;
            barGrid.setConstraints(pb_col, gblC);
            pnlBar.add(pb_col);
            lbl_maxColumn = new JLabel("");
            lbl_maxColumn.setPreferredSize(new Dimension(50, 20));
            gblC.gridwidth = 1;
            gblC.gridy = 3;
            gblC.gridx = 2;
            barGrid.setConstraints(lbl_maxColumn, gblC);
            pnlBar.add(lbl_maxColumn);

            //Current Time Progress
            JLabel lbl_currentTime = new JLabel("Elapsed time:");
            gblC.fill = GridBagConstraints.HORIZONTAL;
            gblC.gridy = 4;
            gblC.gridx = 0;
            // Zero weight keeps the time label from taking extra width away from the text field.
            gblC.weightx = 0;
            gblC.gridwidth = 1;
            lbl_currentTime.setPreferredSize(new Dimension(100, 20));
            barGrid.setConstraints(lbl_currentTime, gblC);
            pnlBar.add(lbl_currentTime);
            tf_time = Handler.instance().createTextField( "", 120, 20, new String[]{"Time elapsed from the beginning of the calculation"});
            tf_time.setEditable(false);
            gblC.gridx = 1;
            barGrid.setConstraints(tf_time, gblC);
            pnlBar.add(tf_time);
        }

        /*
         *  Accepts the current elapsed time
         */
        public void setElapsedTime(long milSec) {
            tf_time.setText(UtilsLeo.convertElapsedTime(milSec));
        }

        /*
         *  Set the current pixel. The current row and current column are updated.
         *  The progress bars are refreshed.
         */
        public void setCurrentPixel(int row, int column) {
            // Values above the bar's maximum are clamped to it, but the label still shows the raw
            // number.
            lbl_currentRow.setText("Pixel Row:" + String.valueOf(row));
            lbl_currentColumn.setText("Pixel Column:" + String.valueOf(column));
            pb_col.setValue(column);
            pb_row.setValue(row);
        }

        /*
         *      Set the maximal number of rows (pixels) in image and the maximal
         * number of columns (pixels).
         */
        public void setMaxPixels(int maxrow, int maxcolumn) {
            lbl_maxRow.setText(String.valueOf(maxrow));
            lbl_maxColumn.setText(String.valueOf(maxcolumn));
            // A new maximum also pulls the minimum and value down into range if they exceed it.
            pb_col.setMaximum(maxcolumn);
            pb_row.setMaximum(maxrow);
            // A header line is appended on every call, so each calculation that reports its size
            // adds one to the results text.
            appendHeader();
        }

        /*
         * Sets the given values of the current calculated pixels data.
         */
        public void setPixelProgress(int row, int col) {
            // Raising the minimum to the current value leaves the bar drawn as empty. Later
            // setValue calls below this minimum, including the reset's setValue(0), are clamped up
            // to it by the bar's range model.
            pb_col.setMinimum(col);
            pb_col.setValue(col);
            pb_row.setMinimum(row);
            pb_row.setValue(row);
        }


        /**
         * Append to the results pane a description that would be reminiscent of the image description data
         */
        public void appendHeader() {
            // The header names the fields of each result line appended by appendResult.
            ta_results.append("Pixel[Row,Column]:Parameter Name:Value +- CI");
            ta_results.append(Constants.SEPARATOR);
        }

        /*
         * Output the current calculation results
         */
        public void appendResult(String pixelResult) {
            ta_results.append(pixelResult);
            ta_results.append(Constants.SEPARATOR);
        }

        public void addResultPanel(JComponent imgPlus) {
            // Result images go into the outer panel's tab pane, not into the progress panel.
            TabPanelCalcProgress.this.addPanel(imgPlus);
        }

    }

    /*
     *      An action on clicking the buttons.
     *  When you click on the button should, depending on the button, interact with
     * the calculation processor.
     */
    class ButtonAction implements ActionListener {
        ButtonAction() {
        }

        /*
         * Handling button click events
         */
        public void actionPerformed(ActionEvent e) {
            // The cast requires every source registered with this listener to be an
            // AbstractButton.
            String action = ((AbstractButton) e.getSource()).getActionCommand();
            if (action.equals("start_calc")) {
                //Start calculation
                m_calcProcessor = new ImageCalcProcessor();
                // The progress panel is attached before starting, so progress calls made during
                // startCalculation already have a target.
                m_calcProcessor.setProgressPanel(getProgressPanel(TabPanelCalcProgress.this));
                if (!m_calcProcessor.startCalculation()) {
                    Handler.instance().popMessage(new String[]{"Problem starting calculation"}, "Calculation aborted", "warning");
                }
            } else if (action.equals("stop_calc")) {
                // Stop before any start does nothing.
                if (m_calcProcessor != null) m_calcProcessor.stopCalculation();
            } else if (action.equals("export_calc")) {
                exportResults();
            } else if (action.equals("reset")) {
                resetCalculation();
            }

        }
    }

    /**
     * Opens the panel alone in a modal dialog. setVisible blocks until the dialog is closed.
     */
    public static void main(String[] args) {
        Handler.instance().configureLog();
        Handler.instance().setLookFeel();
        JDialog frame = new JDialog(UtilsLeo.getFrame(), true);
        frame.getContentPane().add(new TabPanelCalcProgress());
        frame.pack();
        UtilsLeo.centerDialog(frame);
        frame.setVisible(true);
    }

    /**
     * This is called from outside
     *
     * @param imgPanel component for the specified row, column pixel at the current calculation
     */
    public void addPanel(JComponent imgPanel) {
        // Components that are not ImagePanel are ignored without notice.
        if (imgPanel instanceof ImagePanel) {
            ((ImagePanel) imgPanel).getImagePlus();
            // The image's "param_name" property is the base of the tab title.
            String pName = (String) ((ImagePanel) imgPanel).getImagePlus().getProperty(ImagePlusEigen.CALC_PARAMETER_NAME);
            String tabName = m_tabPane.getUniqueTitle(pName);
            TabPanel tp_img = new TabPanelImaging(tabName);
            ((ImagePanel) imgPanel).setContainerReference(this);
            // The scroll pane is 50 px smaller than the tab pane in each direction, e.g. 600x400
            // gives 550x350. Before the tab pane has been laid out its size is 0, which gives
            // -50x-50.
            JScrollPane sp = Handler.instance().createScrolledComponent(m_tabPane.getWidth() - 50, m_tabPane.getHeight() - 50, imgPanel, "");
            tp_img.addPanel(sp);
            int ind = m_tabPane.addTab(tabName, tp_img);
            // The newly added result tab becomes the visible one.
            m_tabPane.setSelectedIndex(ind);
        }
    }

    /**
     * Check if it is possible to expand the panels of given size
     */
    public boolean canEnlarge(int x, int y) {
        // With no tab selected, enlarging is allowed.
        boolean canEnlarge = true;
        int ind = -1;
        if ((ind = m_tabPane.getSelectedIndex()) != -1) {
            // The cast requires every tab to be a TabPanel. Tabs added by addPanel are
            // TabPanelImaging.
            TabPanel tp = (TabPanel) m_tabPane.getComponentAt(ind);
            canEnlarge = tp.canEnlarge(x, y);
        }
        return canEnlarge;
    }

    /*
     * Remove one of the components - in our case this is an image panel
     */
    public void removeComponent(int id) {
        // Ids at or past the tab count are ignored.
        if (m_tabPane.getTabCount() >  id) {
            m_tabPane.remove(id);
        }
    }

    public JComponent getPanel(int index) {
        JComponent panel = null;
        if (m_tabPane.getTabCount() >  index) {
            panel = (JComponent) m_tabPane.getComponentAt(index);
        }
        return panel;
    }

    /**
     * Static accessors take the outer panel explicitly and reach its private members.
     */
    static ProgressPanel getProgressPanel(TabPanelCalcProgress outer) {
        return outer.m_progPanel;
    }

    static void triggerExport(TabPanelCalcProgress outer) {
        outer.exportResults();
    }
}
