/*
 * Swing panel for the wizard's calculation page: it shows a read-only HTML synopsis of the chosen
 * conditions, runs the error calculation, and shows progress and results. The Start button
 * validates through PseWizardCntl and then calls startCalculation, which installs a
 * CalcResultTableModel, starts the calculator on its own thread and then starts an updateRunner
 * thread. That runner polls the calculator and model, and pushes every Swing change onto the event
 * thread with invokeAndWait. The event thread and the updater share errCalc, stopCalculation and
 * m_calComplete: Stop sets the flag that ends the updater, and Reset clears it before the next
 * run.
 */
package lordano.pse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.table.CalcResultTableCellRenderer;
import lordano.utils.table.MaterialTableCellRenderer;

public class Wizard_CalculationsPanel extends JPanel {
    private PseWizardCntl m_control;
    private Color button_clr = Handler.instance().getButtonBackground();
    private Font button_fnt = Constants.buttons_font;
    private String icons_dir = Constants.icons_directory;
    private Font title_fnt = Constants.title_font;
    private Font list_fnt = Constants.list_font;
    /**
     * Set true by the Stop handler or at the end of updateRunner.run, set false by
     * startCalculation, and read through isCompleted; volatile because it is written from more
     * than one thread.
     */
    private volatile boolean m_calComplete = false;
    /**
     * Assigned by startCalculation and used by the Stop handler. Stop is enabled in
     * startCalculation just before this is assigned, on the same thread.
     */
    PseWizardCntl.ErrorCalculation errCalc;
    /**
     * Set by Stop and read by updateRunner after each poll so the updater returns early; Reset
     * clears it so the next updater is not ended at once.
     */
    private volatile boolean stopCalculation = false;

    public Wizard_CalculationsPanel() {
        m_control = PseWizardCntl.instance();
        initComponents();
        initSynopsys();
    }

    /**
     * This builds the read-only HTML summary of the current conditions. It is called from the
     * constructor and again each time the wizard's Calculation page is reached.
     */
    public void initSynopsys() {
        // Accumulates one HTML document that replaces the whole editor text at the end, so each
        // call rebuilds the synopsis from current controller state.
        StringBuffer buf = new StringBuffer();
        FilmStack fs = m_control.getFilmstack();
        ResultsConditions rConds = m_control.getResultConditions();
        buf.append("<h4 align=left><b>Filmstack: </b><em>" + fs.getName() +
                   "</em><br>");
        final ArrayList params = fs.getCalcParameters();
        buf.append("<b>Calculated Parameters: </b><br>");
        Parameter p = null;
        for (int i = 0; i < params.size(); i++) {
            String pName = ( (Parameter) params.get(i)).getName();
            // In non-aggregate mode each calculated parameter shows its constraint percentage or
            // NO SPEC SET; in aggregate mode only names are listed here and constraints appear
            // under Displayed Parameters.
            if (!rConds.isAggregate()) {
                if (rConds.containsParameter(pName)) {
                    buf.append("<em>" + pName + "[" +
                               rConds.getConstraintValue(pName) +
                               " %]</em><br>");
                }
                else {
                    buf.append("<em>" + pName + "[ NO SPEC SET] </em><br>");

                }
            }
            else {
                buf.append("<em>" + pName + "</em><br>");
            }
        }
        if (rConds.isAggregate()) {
            buf.append("<b>Displayed Parameters: </b><br>");
            Set displayedP = rConds.getCalcParamNames();
            Iterator iter = displayedP.iterator();
            String name = null;
            while (iter.hasNext()) {
                name = (String) iter.next();
                buf.append("<em>" + name + "[" +
                           rConds.getConstraintValue(name) + " %]</em><br>");

            }
        }
        buf.append("<b>Variable Parameters: </b><br>");
        final Variable vars[] = rConds.getVariables();
        // Total grid size is the product of every variable's point count. The first variable seeds
        // it, because multiplying a running total of 0 would stay 0. For 5, 3 and 4 points the
        // total goes 5, 15, 60. With no variables it stays 0.
        int totalN = 0;
        for (int i = 0; i < vars.length; i++) {
            buf.append("<em>" + vars[i].getName() + "[" +
                       vars[i].getMinSignValue() + " - " +
                       vars[i].getMaxSignValue() +
                       vars[i].getLabel() + "] " +
                       vars[i].numPoints + "</em><b> Pts.</b>" + "<br>");
            if (totalN == 0) {
                totalN = totalN + vars[i].numPoints;
            }
            else {
                totalN = totalN * vars[i].numPoints;
            }
        }
        SpecDefinition sd = m_control.getDefinition();
        Set mes_set = sd.getNamesSet();
        Iterator iter = mes_set.iterator();
        buf.append("<b>Measured Spectra: </b><br>");
        String mesSet = null;
        while (iter.hasNext()) {
            mesSet = (String) iter.next();
            buf.append(" <b>" + mesSet + ":</b><br>");
            SpecDefinition.SpecSet mSet = sd.getSpecSet(mesSet);
            Variable var = mSet.getVariable();
            // The unit label is chosen by indexing the variable's unit names with its current unit
            // index.
            buf.append("  <em>" + var.getName() + "</em>" + " [" +
                       var.getMinSignValue() + "-" +
                       var.getMaxSignValue() + "]" +
                       var.getUnits()[var.getUnit()] + ",");
            buf.append(" <em>" + var.numPoints + " Pts.</em><br>");
            var = mSet.getFixedVariable();
            buf.append("  <em>" + var.getName() + "</em>" + " " +
                       var.getMinSignValue() + var.getUnits()[var.getUnit()] +
                       "<br>");
            // list of measured ellipsometry parameters

            buf.append(" <em>Measured Parameters: </em><br>");
            // Each entry is an index into ElliPt.Label; every label, including the last, is
            // followed by a comma.
            int[] measPars = mSet.getMeasList();

            for (int i = 0; i < measPars.length; i++) {
                buf.append("  " + ElliPt.Label[measPars[i]] + ",");
            }
            buf.append("<br>");
            Object dist = mSet.getDistribution();
            buf.append(" <b>Noise Type: </b><em>" + dist.toString() +
                       "</em><br>");
        }

        CalcConditions calc_conds = m_control.getCalcConditions();
        int estimateType = calc_conds.getEstimateType();
        // Integer division drops the last digit and the result minus one indexes EstTypeLabel, so
        // 21 gives 2 and then EstTypeLabel[1]. getEstimateType must return 10 or more, or the
        // index is -1.
        estimateType = estimateType / 10;
        buf.append("<b>Estimate Type: </b><em> " +
                   CalcConditions.EstTypeLabel[estimateType - 1] + "</em><br>");
        // The confidence index is used directly as an index into Constants.Chi_CL_Label.
        int idx_chi2 = calc_conds.getConfidenceIndex();
        buf.append("<b>Estimate Confidence: </b><em> " +
                   Constants.Chi_CL_Label[idx_chi2] + "</em><br>");
        buf.append("<b>Number Of Trials: </b><em> " +
                   String.valueOf(calc_conds.getTrials()) + "</em><br>");
        buf.append("<b>Number Of Points: </b><em> " +
                   String.valueOf(totalN) + "</em></h4>");
        ep_synopsys.setText(buf.toString());

    }

    /**
     * Background poller that mirrors calculator and model progress into the two bars and the
     * results tables. Its constructor runs on the creating thread, which is the event thread when
     * started from the Start button, so it touches the bars directly. run() must run off the event
     * thread because it blocks in invokeAndWait.
     */
    public class updateRunner
        implements Runnable {
        int totalPoints;
        CalcResultTableModel model;
        PseWizardCntl.ErrorCalculation errorCalc;
        boolean running;

        public updateRunner(PseWizardCntl.ErrorCalculation errorCalculator,
                            CalcResultTableModel results) {
            // Both bars range from 0 to this total, so generated points and estimated rows map
            // straight to bar values.
            totalPoints = errorCalculator.getTotalNumPoints();
            model = results;
            errorCalc = errorCalculator;
            running = true;
            pb_dataGeneration.setMaximum(totalPoints);
            pb_dataGeneration.setString("0%");
            pb_dataGeneration.setStringPainted(true);
            pb_dataEstimation.setMaximum(totalPoints);
            pb_dataEstimation.setString("0%");
            pb_dataEstimation.setStringPainted(true);
            pb_dataGeneration.setMinimum(0);
            pb_dataEstimation.setMinimum(0);
        }

        /**
         * Blocks until r has run on the event thread. An interrupt is ignored, and an exception
         * thrown by r is rethrown as a RuntimeException, which ends the updater thread.
         * invokeAndWait cannot be called from the event thread itself.
         */
        private void onEdt(Runnable r) {
            try {
                SwingUtilities.invokeAndWait(r);
            }
            catch (InterruptedException e) {}
            catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }

        public void run() {
            int numG;
            System.out.println("Started update thread");
            int lastCalc;
            // getLastUpdatedRow is a zero-based row index, so adding one gives rows done. With 60
            // points the loop ends once row 59 is reported.
            while (model.getLastUpdatedRow() + 1 < totalPoints) {
                // Stays true until generation reports all points. After that the generation bar is
                // no longer polled, and only the estimation bar keeps updating.
                if (running) {
                    numG = errorCalc.getGeneratedPoints();
                    // Copied into a final local so the anonymous Runnable can capture it.
                    final int genPts = numG;
                    if (numG < totalPoints) {
                        onEdt(new Runnable() {
                            public void run() {
                        pb_dataGeneration.setValue(genPts);
                        // getPercentComplete returns a fraction of the bar range. For 15 of 60
                        // points it is 0.25, which becomes 25 before UtilsLeo trims it to two
                        // decimals.
                        pb_dataGeneration.setString(UtilsLeo.trimDoubleToString(
                            100 * pb_dataGeneration.getPercentComplete(), 2) +
                                                    "%");
                            }
                        });
                    }
                    else {
                        onEdt(new Runnable() {
                            public void run() {
                        pb_dataGeneration.setValue(totalPoints);
                        pb_dataGeneration.setString("100%");
                        // Once generation is complete the table is told its data changed, so the
                        // generated rows are redrawn.
                        model.fireTableDataChanged();
                            }
                        });
                        running = false;
                    }

                }

                onEdt(new Runnable() {
                    public void run() {
                        // currentUpdate runs on the event thread first, and getLastUpdatedRow is
                        // read only after invokeAndWait returns, so the row count includes this
                        // update.
                        model.currentUpdate();
                    }
                });
                lastCalc = model.getLastUpdatedRow();
                final int doneRows = lastCalc + 1;
                onEdt(new Runnable() {
                    public void run() {
                pb_dataEstimation.setValue(doneRows);
                pb_dataEstimation.setString(UtilsLeo.trimDoubleToString(100 *
                    pb_dataEstimation.getPercentComplete(), 2) + "%");
                    }
                });
                // Checked once per poll, so after Stop the updater may still sleep up to three
                // seconds before ending. Returning here skips the completion block; the Stop
                // handler has already reset the buttons, and the metrics table is not filled.
                if (stopCalculation) {
                    return;
                }
                if (lastCalc < totalPoints) {
                    try {
                        // sleep is static and always pauses the running thread, here the updater,
                        // for three seconds between polls.
                        Thread.currentThread().sleep(3000);
                    }
                    catch (InterruptedException e) {}

                }
            }
            // All rows have been reported, but the updater still waits in one-second steps until
            // the model says the calculation itself has completed.
            while ( ( (updateRunner.this).model).isCalcCompleted() == false) {
				try{
					Thread.currentThread().sleep(1000);
				} catch (InterruptedException e){}
			}
            // Final UI changes run on the event thread: the metrics table receives the split
            // metrics, Reset and Save are enabled, the page is marked complete and Stop is
            // disabled.
            onEdt(new Runnable() {
                public void run() {
            ((MetricResultsTableModel) tbl_metrics.getModel()).setData(errorCalc.getSplitMetrics());
            btn_Reset.setEnabled(true);
            m_control.enableSave(true);
            m_calComplete = true;
            btn_Stop.setEnabled(false);
                }
            });
            // Drops this runner's reference to the calculator once it is finished.
            errorCalc = null;
        }
    }

    // <editor-fold defaultstate="collapsed" desc=" Generated Code "> //GEN-BEGIN:initComponents
    private void initComponents() {//GEN-BEGIN:initComponents
        GridBagConstraints gridBagConstraints;

        p_calcProgress = new JPanel();
        btn_Calculation = new JButton();
        btn_Reset = new JButton();
        btn_Stop = new JButton();
        pb_dataGeneration = new JProgressBar();
        pb_dataEstimation = new JProgressBar();
        lbl_dataGeneration = new JLabel();
        lbl_dataEstimation = new JLabel();
        bp_synopsys = new JPanel();
        ep_synopsys = new JEditorPane();
        sp_synopsys = new JScrollPane();
        bp_results = new JPanel();
        sp_table = new JScrollPane();
        tbl_results = new JTable();
        sp_metrics = new JScrollPane();
        tbl_metrics = new JTable();

        setLayout(new GridBagLayout());

        setBorder(new TitledBorder(null, "Performance Calculation",
                                   TitledBorder.CENTER, TitledBorder.ABOVE_TOP));
        p_calcProgress.setLayout(new GridBagLayout());

        p_calcProgress.setBorder(new LineBorder(new Color(153, 153, 153)));
        btn_Calculation.setText("Start Calculation");
        btn_Calculation.setBackground(button_clr);
        btn_Calculation.setFont(button_fnt);
        btn_Calculation.setIcon(Handler.instance().getImage("GreenFlag.gif"));
        btn_Calculation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btn_CalculationActionPerformed(evt);
            }
        }
                                          );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(20, 10, 0, 10);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        p_calcProgress.add(btn_Calculation, gridBagConstraints);

        btn_Reset.setText("Reset Results");
        btn_Reset.setBackground(button_clr);
        btn_Reset.setFont(button_fnt);
        // Reset and Stop start disabled and are enabled only by the calculation flow.
        btn_Reset.setEnabled(false);
        btn_Reset.setIcon(Handler.instance().getImage("RedFlag.gif"));
        btn_Reset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btn_ResetActionPerformed(evt);
            }
        }
                                    );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(20, 10, 0, 10);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        p_calcProgress.add(btn_Reset, gridBagConstraints);
        btn_Stop.setText("Stop Calculation");
        btn_Stop.setBackground(button_clr);
        btn_Stop.setFont(button_fnt);
        btn_Stop.setEnabled(false);
        btn_Stop.setIcon(Handler.instance().getImage("Stop.png"));
        btn_Stop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btn_StopActionPerformed(evt);
            }
        }
                                   );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(20, 10, 0, 10);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        p_calcProgress.add(btn_Stop, gridBagConstraints);

        pb_dataGeneration.setMaximumSize(new Dimension(32767, 20));
        pb_dataGeneration.setMinimumSize(new Dimension(300, 20));
        pb_dataGeneration.setPreferredSize(new Dimension(400, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        // REMAINDER makes the bar span the rest of its row.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        p_calcProgress.add(pb_dataGeneration, gridBagConstraints);
        pb_dataEstimation.setMaximumSize(new Dimension(32767, 20));
        pb_dataEstimation.setMinimumSize(new Dimension(300, 20));
        pb_dataEstimation.setPreferredSize(new Dimension(400, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(5, 10, 20, 10);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        p_calcProgress.add(pb_dataEstimation, gridBagConstraints);

        lbl_dataGeneration.setText("Data Generation Progress");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(20, 20, 5, 20);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        p_calcProgress.add(lbl_dataGeneration, gridBagConstraints);

        lbl_dataEstimation.setText("Estimate Calculation Progress");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new Insets(10, 20, 5, 20);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        p_calcProgress.add(lbl_dataEstimation, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(15, 20, 5, 5);
        add(p_calcProgress, gridBagConstraints);

        bp_synopsys.setLayout(new GridBagLayout());

        bp_synopsys.setBorder(new TitledBorder("Conditions Synopsys"));
        ep_synopsys.setEditable(false);
        // HTML content type makes the editor render the tags built by initSynopsys.
        ep_synopsys.setContentType("text/html");
        sp_synopsys.setMinimumSize(new Dimension(200, 200));
        sp_synopsys.setPreferredSize(new Dimension(200, 200));
        sp_synopsys.setViewportView(ep_synopsys);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        bp_synopsys.add(sp_synopsys, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(8, 5, 5, 10);
        gridBagConstraints.weightx = 1.0;
        add(bp_synopsys, gridBagConstraints);
        bp_results.setLayout(new GridBagLayout());

        bp_results.setBorder(new TitledBorder("Results"));
       sp_metrics.setPreferredSize(new Dimension(200, 200));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        bp_results.add(sp_metrics, gridBagConstraints);

       tbl_metrics.getTableHeader().setBackground(button_clr);
         tbl_metrics.getTableHeader().setFont(title_fnt);
         tbl_metrics.getTableHeader().setPreferredSize(new Dimension(200, 30));

        tbl_metrics.setDefaultRenderer(Object.class,
                                   new MaterialTableCellRenderer("Error"));
		tbl_metrics.setModel(new MetricResultsTableModel());
       // The controller receives the metrics model installed on tbl_metrics. This class never
       // replaces that model, so the updater's setData goes to the same instance.
       m_control.setMetricsTableModel((MetricResultsTableModel) tbl_metrics.getModel());
        sp_metrics.setViewportView(tbl_metrics);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // A gridwidth and gridheight of REMAINDER let the results panel take the rest of the
        // row and column.
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(bp_results, gridBagConstraints);

        sp_table.setMinimumSize(new Dimension(400, 200));
        sp_table.setPreferredSize(new Dimension(453, 200));
        tbl_results.getTableHeader().setBackground(button_clr);
        tbl_results.getTableHeader().setFont(title_fnt);
        tbl_results.getTableHeader().setPreferredSize(new Dimension(453, 30));
        // Empty four-column table shown until startCalculation installs a CalcResultTableModel
        // with its own renderer.
        tbl_results.setModel(new DefaultTableModel(
            new Object[][] {
            {null, null, null, null},
            {null, null, null, null},
            {null, null, null, null},
            {null, null, null, null}
        },
            new String[] {
            "Title 1", "Title 2", "Title 3", "Title 4"
        }));
        sp_table.setViewportView(tbl_results);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(10, 20, 10, 5);
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(sp_table, gridBagConstraints);

    }//GEN-END:initComponents

    /**
     * Sets the flag polled by the updater, asks the calculator to stop, and makes the same button,
     * save and completion changes as the end of updateRunner.run.
     */
    public void btn_StopActionPerformed(ActionEvent evt) {
        stopCalculation = true;
        errCalc.stopCalculation();
        btn_Reset.setEnabled(true);
        m_control.enableSave(true);
        m_calComplete = true;
        btn_Stop.setEnabled(false);

    }

    /**
     * Zeroes both bars, clears controller data, re-enables Start and disables Reset and Save. It
     * also clears the stop flag, because a still-set flag would end the next run's updater after
     * its first poll. The results table keeps its old model until the next start.
     */
    public void btn_ResetActionPerformed(ActionEvent evt) {
        btn_Calculation.setEnabled(true);
        pb_dataGeneration.setValue(0);
        pb_dataEstimation.setValue(0);
        m_control.clearAll();
	 btn_Calculation.setEnabled(true);
     btn_Reset.setEnabled(false);
	 m_control.enableSave(false);
	 stopCalculation =false;
    }

    /**
     * Validation messages come back as one string separated by periods. Each piece becomes one
     * line of the error popup, and no calculation starts if any are reported.
     */
    private void btn_CalculationActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btn_CalculationActionPerformed
//validate conditions
        StringBuffer strbuf = new StringBuffer();
        if (!m_control.validateBeforeCalculation(strbuf)) {
            StringTokenizer str_tok = new StringTokenizer(strbuf.toString(),
                "."); // find all messages
            // For "A missing.B missing." the tokenizer yields two tokens, since it skips empty
            // pieces, so the array holds the header plus two messages.
            String msgs[] = new String[str_tok.countTokens() + 1]; // one extra slot for the header line
            msgs[0] = "Following information is missing:";
            int i = 1;
            while (str_tok.hasMoreTokens()) {
                msgs[i] = str_tok.nextToken();
                i++;
            }
            Handler.instance().popMessage(msgs, "Calculation can NOT be started",
                "error");
            return;
        }
        // Start is disabled before the run begins, so a second click cannot launch another
        // calculation; only Reset enables it again.
        btn_Calculation.setEnabled(false);
        startCalculation();
    }

    /**
     * False from startCalculation until Stop is pressed or the updater finishes.
     */
    public boolean isCompleted() {
        return m_calComplete;
    }

    /**
     * The order matters: the calculator and its result set are created before the table model that
     * wraps them, and the model is installed on the table and the controller before any thread
     * starts. The calculator thread starts before the updater, whose constructor reads
     * getTotalNumPoints.
     */
    public void startCalculation() {
        m_calComplete = false;
        btn_Stop.setEnabled(true);
        errCalc = m_control.prepareCalculations();
        ErrorsResultSet res = errCalc.getResults();
        CalcResultTableModel tbl_model = new CalcResultTableModel(res);
        tbl_results.setModel(tbl_model);
        m_control.setResultsTableModel(tbl_model);
        tbl_results.setDefaultRenderer(Object.class,
                                       new CalcResultTableCellRenderer());
        tbl_model.fireTableStructureChanged();
        tbl_results.updateUI();
        // The calculator is a Runnable and does its work on this separate thread.
        Thread m_thread = new Thread(errCalc);
        m_thread.setName("PSEcalc_thread");
        m_thread.start();
		try{
			// Pauses the calling thread for one second between starting the calculator and
			// creating the updater. When called from the Start button this pause runs on the event
			// thread.
			Thread.currentThread().sleep(1000);
		} catch(InterruptedException e){
			System.out.println("Sleep is interrupted");
		}
        // The runner is built on this thread, so its constructor's progress-bar setup happens here
        // and not on the updater thread.
        Thread up_thread = new Thread(new updateRunner(errCalc, tbl_model));
        up_thread.setName("Update_Thread");
        up_thread.start();
        return;
    }

    // <editor-fold defaultstate="collapsed" desc=" Generated Variables "> //GEN-BEGIN:variables
    private JProgressBar pb_dataGeneration;
    private JScrollPane sp_table;
    private JProgressBar pb_dataEstimation;
    private JTable tbl_results;
    private JTable tbl_metrics;
    private JScrollPane sp_metrics;
    private JLabel lbl_varParamNames;
    private JLabel lbl_totalNumPts;
    private JLabel lbl_dataEstimation;
    private JButton btn_Calculation;
    private JButton btn_Reset;
    private JButton btn_Stop;
    private JPanel bp_results;
    private JPanel bp_synopsys;
    private JEditorPane ep_synopsys;
    private JScrollPane sp_synopsys;
    private JLabel lbl_dataGeneration;
    private JPanel p_calcProgress;
    // End of variables declaration//GEN-END:variables

}
