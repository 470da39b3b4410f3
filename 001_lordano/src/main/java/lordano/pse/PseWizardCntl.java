/*
 * Keeps one shared set of PSE state: the film stack, the result conditions with the variable
 * parameters, the calculation conditions, the spectrum definition and the noise generator. Two
 * list models view the same stack and result conditions, so setFilmstack and clearAll re-point
 * both whenever those objects are replaced. The film stack page sets variables, the measurement
 * page adds spectra through addSpecToDefinition, and validateBeforeCalculation then gates
 * prepareCalculations. The ErrorCalculation it returns builds the grid of variable values and
 * simulates every point before refitting it into an ErrorsResultSet, and getSplitMetrics turns
 * that set into pass rates. setActionClass builds the spectrum list that showWizard puts on the
 * Measurement page, so it is expected to run first.
 */
package lordano.pse;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.ui.dialog.FilmstackEditorDialog;
import lordano.utils.Constants;
import lordano.utils.FilmstackListModel;
import lordano.utils.GenericObjectsPool;
import lordano.utils.Handler;
import lordano.utils.LabelListCellRenderer;
import lordano.utils.UtilsLeo;
import lordano.utils.parse.FileReadException;

/**
 * Controller of the precision and sensitivity estimation (PSE): holds the film stack, the
 * measurement definition, the result and calculation conditions shared by the wizard pages, the
 * batch dialog and the recipe reader, and runs the calculation. showWizard opens the wizard.
 */
public class PseWizardCntl
{
    static Category log = Category.getInstance(PseWizardCntl.class.getName());
    /**
     * Created lazily by the synchronized instance(), so concurrent first calls still share one
     * controller.
     */
    private static PseWizardCntl s_instance;

    /**
     * Replaced only by setFilmstack; the list models must be re-pointed whenever the object
     * changes, whereas copyFilmstack keeps the same object.
     */
    private FilmStack m_filmstack = new FilmStack();
    private ResultsConditions m_results = new ResultsConditions();
    private CalcConditions m_calc = new CalcConditions();
    private SpecDefinition m_definition = new SpecDefinition();
    private RandomGenCreator m_generator = new RandomGenCreator();
    /**
     * Null until first read, and set back to null after a recipe is saved so that the next read
     * picks up the new file.
     */
    private PseProperties m_properties;
    private FilmstackListModel m_calcListModel;
    private FilmstackListModel m_varListModel;
    /** 0 confidence level, 1 parameter type, 2 trials, 3 estimate type, 4 repeatability type */
    private DefaultComboBoxModel[] m_comboModels;
    private MetricResultsTableModel m_metricsModel;
    private CalcResultTableModel m_resultsModel;
    /** names of the defined spectra, shown by the wizard */
    private DefaultListModel m_specNames = new DefaultListModel();
    private JList m_specList;
    private JPopupMenu m_measPopup;
    private JButton m_saveButton;

    /**
     * Both models read the same stack and result conditions: the first lists the calculated
     * parameters and the second lists the displayed ones.
     */
    private PseWizardCntl() {
        m_calcListModel = new FilmstackListModel(m_filmstack, FilmstackListModel.CALCULATED);
        m_varListModel = new FilmstackListModel(m_filmstack, FilmstackListModel.DISPLAYED);
        m_calcListModel.setResultConditions(m_results);
        m_varListModel.setResultConditions(m_results);
    }

    public static synchronized PseWizardCntl instance() {
        if (s_instance == null)
            s_instance = new PseWizardCntl();
        return s_instance;
    }

    /** works on a copy, so recipes loaded later do not change the caller's stack */
    public void setFilmstack(FilmStack stack) {
        try {
            // If cloning fails, the caller's own stack is used and later edits will reach it.
            m_filmstack = (FilmStack) stack.clone();
        } catch (CloneNotSupportedException e) {
            m_filmstack = stack;
        }
        // Without this the models would keep showing the previous stack.
        m_calcListModel.setFilmstack(m_filmstack);
        m_varListModel.setFilmstack(m_filmstack);
    }

    public FilmStack getFilmstack() {
        return m_filmstack;
    }

    public ResultsConditions getResultConditions() {
        return m_results;
    }

    public CalcConditions getCalcConditions() {
        return m_calc;
    }

    public SpecDefinition getDefinition() {
        return m_definition;
    }

    public RandomGenCreator getGenerator() {
        return m_generator;
    }

    /** the recipes of init/pse.xml, read on first use */
    public PseProperties getProperties() {
        if (m_properties == null)
            m_properties = new PseProperties();
        return m_properties;
    }

    public FilmstackListModel getCalcListModel() {
        return m_calcListModel;
    }

    public void setComboModels(DefaultComboBoxModel[] models) {
        m_comboModels = models;
    }

    public void setMetricsTableModel(MetricResultsTableModel model) {
        m_metricsModel = model;
    }

    public MetricResultsTableModel getMetricsTableModel() {
        return m_metricsModel;
    }

    public void setResultsTableModel(CalcResultTableModel model) {
        m_resultsModel = model;
    }

    public void enableSave(boolean enable) {
        // The button exists only once showWizard has run.
        if (m_saveButton != null)
            m_saveButton.setEnabled(enable);
    }

    /** refreshes the parameter lists after the stack or the conditions changed */
    public void updateFilmstackParameters() {
        m_calcListModel.updateData();
        m_varListModel.updateData();
    }

    /** forgets the measurement definition and the result conditions; the film stack stays */
    public void clearAll() {
        // A new object is created rather than cleared, so the list models still hold the old one
        // until they are re-pointed just below. m_calc and the film stack are kept.
        m_results = new ResultsConditions();
        m_definition.clear();
        m_specNames.clear();
        m_generator = new RandomGenCreator();
        m_calcListModel.setResultConditions(m_results);
        m_varListModel.setResultConditions(m_results);
        updateFilmstackParameters();
        if (m_metricsModel != null)
            m_metricsModel.reset();
    }

    /** the list of spectrum names: a press goes to action, its popup item removes a spectrum */
    public void setActionClass(Wizard_MeasDataPanel.MeasListAction action) {
        // The list shares m_specNames, so each name added by addSpecToDefinition appears in it.
        // Every call replaces both the list and the popup.
        m_specList = new JList(m_specNames);
        m_specList.addMouseListener(action);
        m_measPopup = new JPopupMenu();
        JMenuItem remove = new JMenuItem("Remove Spectrum");
        remove.addActionListener(action);
        m_measPopup.add(remove);
    }

    public JPopupMenu getMeasPopup() {
        return m_measPopup;
    }

    /** ElliPt units to their labels */
    public String[] reverseMeasParam(int[] measParam) {
        // Each entry is an index into ElliPt.Label; an index out of range throws.
        String[] names = new String[measParam.length];
        for (int i = 0; i < measParam.length; i++)
            names[i] = ElliPt.Label[measParam[i]];
        return names;
    }

    /**
     * Adds a spectrum over var at fixVar measuring the named quantities (ElliPt labels), each with
     * the Repeatability errors holds under its name, and the noise of the generator's current type.
     */
    public void addSpecToDefinition(Variable var, Variable fixVar, String[] names, HashMap errors) {
        int[] meas = new int[names.length];
        Repeatability[] sd = new Repeatability[names.length];
        for (int i = 0; i < names.length; i++) {
            meas[i] = UtilsLeo.containString(ElliPt.Label, names[i]);
            // A name that has no entry in errors gives a null repeatability.
            sd[i] = (Repeatability) errors.get(names[i]);
        }
        // The generator is sized to this spectrum's points and the current trial count before its
        // random generator is taken for the spectrum.
        m_generator.setPoints(var.numPoints);
        m_generator.setTrials(m_calc.getTrials());
        String name = m_definition.addSpec(var, fixVar, meas, sd, m_generator.getRandGenerator());
        m_specNames.addElement(name);
    }

    /** appends the missing items, each followed by '.', to msg; true when nothing is missing */
    public boolean validateBeforeCalculation(StringBuffer msg) {
        // Only text added by this call counts. For example, with no spectra defined one sentence
        // is appended, the length grows and the result is false, even if msg already held text.
        int len = msg.length();
        if (!m_filmstack.hasCalcParameters())
            msg.append("No calculated parameters are selected in the filmstack.");
        if (m_results.getVariables().length == 0)
            msg.append("No variable parameters are defined.");
        if (m_definition.isEmpty())
            msg.append("No measured spectra are defined.");
        if (m_results.getCalcParamNames().isEmpty())
            msg.append("No repeatability specification is set.");
        return msg.length() == len;
    }

    /** a calculation over the grid of the variable parameters, to be run on its own thread */
    public ErrorCalculation prepareCalculations() {
        // The constructor builds the grid and result arrays on the calling thread; the heavy work
        // is left to run.
        return new ErrorCalculation();
    }

    /** writes the results to simulation/batch/<recipe>_batch.csv */
    public boolean saveBatchResult(String recipe) {
        // The return value of mkdir is ignored, so an existing folder does not stop the save.
        new File(System.getProperty("user.dir") + File.separator + "simulation").mkdir();
        try {
            return new EstimatorResultsWriter(m_metricsModel, m_resultsModel).writeToBatchFile(recipe);
        } catch (FileReadException ex) {
            log.error("Cannot save the results of " + recipe, ex);
            return false;
        }
    }

    /**
     * The estimation: first the simulated measurement of every grid point is generated, then each
     * point is refitted `trials` times by a PointErrorEstimator.
     */
    public class ErrorCalculation implements Runnable
    {
        private Variable[] m_vars;
        /**
         * [grid point][variable], in the order of m_vars.
         */
        private double[][] m_values;
        /**
         * [grid point][result name]. It is handed to the result set while it still holds zeros and
         * is filled by run afterwards.
         */
        private double[][] m_nominal;
        private String[] m_names;
        private ErrorsResultSet m_set;
        /**
         * Volatile so that a thread polling getGeneratedPoints sees progress; only run increments
         * it.
         */
        private volatile int m_generated = 0;
        /**
         * Checked before each point in both phases; the point already under way still finishes.
         */
        private volatile boolean m_stop = false;

        ErrorCalculation() {
            m_vars = m_results.getVariables();
            // the grid of the variable values, the first variable changing fastest
            Parameter[] probe = new Parameter[m_vars.length];
            for (int j = 0; j < m_vars.length; j++)
                probe[j] = new Parameter(m_vars[j].getName(), 0.0);
            ParameterSetCreator grid = new ParameterSetCreator(m_vars, probe);
            m_values = new double[grid.getTotalNumber()][m_vars.length];
            for (int p = 0; grid.hasMore(); p++) {
                grid.next();
                for (int j = 0; j < m_vars.length; j++)
                    m_values[p][j] = probe[j].getValue();
            }
            // With aggregate results the columns are the names of the result conditions, in the
            // set's iteration order; otherwise they are the stack's calculated names. Column c
            // means the same name everywhere below.
            Set names = m_results.isAggregate() ? m_results.getCalcParamNames() : null;
            m_names = names != null ? (String[]) names.toArray(new String[names.size()])
                                    : (String[]) m_filmstack.getCalcNames().toArray(new String[0]);
            m_nominal = new double[m_values.length][m_names.length];
            String[] varNames = new String[m_vars.length];
            for (int j = 0; j < m_vars.length; j++)
                varNames[j] = m_vars[j].getName();
            m_set = new ErrorsResultSet(varNames, m_values, m_names, m_nominal, m_calc,
                    m_results.isAbsolute());
        }

        public ErrorsResultSet getResults() {
            return m_set;
        }

        public int getTotalNumPoints() {
            return m_values.length;
        }

        public int getGeneratedPoints() {
            return m_generated;
        }

        public void stopCalculation() {
            m_stop = true;
        }

        public void run() {
            int total = m_values.length;
            SpecData[] data = new SpecData[total];
            GenericObjectsPool pool = GenericObjectsPool.instance();
            try {
                for (int p = 0; p < total && !m_stop; p++) {
                    // Each point gets its own clone, so setting its variable values never touches
                    // the shared stack. A clone failure ends the whole run through the outer
                    // catch.
                    FilmStack fs = (FilmStack) m_filmstack.clone();
                    for (int j = 0; j < m_vars.length; j++) {
                        Parameter param = fs.getParameterByName(m_vars[j].getName(), true);
                        // A variable that the stack does not know is skipped, and the stack keeps
                        // its own value.
                        if (param != null)
                            param.setValue(m_values[p][j]);
                    }
                    for (int c = 0; c < m_names.length; c++)
                        m_nominal[p][c] = m_results.getParamValue(m_names[c], fs);
                    data[p] = new SpecData(m_definition, fs);
                    // Counted only after the point's simulated data exists, so the count never
                    // runs ahead of the data.
                    m_generated++;
                }
                // Estimation starts only after every point has been generated; a stop during
                // generation also skips this phase.
                for (int p = 0; p < total && !m_stop; p++) {
                    PointErrorEstimator est = (PointErrorEstimator) pool.getObject(
                            GenericObjectsPool.POINT_ERROR_ESTIMATOR);
                    try {
                        est.setData(data[p], data[p].getFilmstack(), m_calc, p, m_set.getPlace());
                        est.run();
                    } catch (Exception ex) {
                        log.error("Estimation of point " + (p + 1) + " failed", ex);
                        // A failed point gets one row of NaN so that it still has stats. Compared
                        // against a specification, NaN never passes.
                        double[][] failed = new double[1][m_names.length];
                        java.util.Arrays.fill(failed[0], Double.NaN);
                        m_set.getPlace().set(p, new ErrorPointStats(failed, 1, m_names.length));
                    }
                    // The estimator goes back to the pool after both success and failure.
                    pool.returnObject(est, GenericObjectsPool.POINT_ERROR_ESTIMATOR);
                    // Frees the simulated data of a finished point.
                    data[p] = null;
                }
            } catch (CloneNotSupportedException ex) {
                log.error("Cannot copy the filmstack", ex);
            } finally {
                // Marked completed even after a stop or a clone failure, so whatever waits on the
                // set is released.
                m_set.setCompleted(true);
            }
        }

        /**
         * The share (%) of estimated points whose estimate meets the specification: first of all
         * results together, then of each result. A result without specification always passes.
         */
        public double[] getSplitMetrics() {
            int n = m_names.length;
            int[] pass = new int[n];
            int done = 0;
            int global = 0;
            // Only points the set reports as done are counted, so the rates can be read while run
            // is still going.
            for (int p = 0; p < m_values.length; p++) {
                if (!m_set.isDone(p))
                    continue;
                done++;
                boolean all = true;
                for (int c = 0; c < n; c++) {
                    // An estimate of NaN compares false and therefore fails whenever a
                    // specification exists.
                    boolean ok = !m_results.containsParameter(m_names[c])
                        || m_set.getEstimate(p, c) <= m_results.getConstraintValue(m_names[c]);
                    if (ok)
                        pass[c]++;
                    else
                        all = false;
                }
                if (all)
                    global++;
            }
            double[] metrics = new double[n + 1];
            // Example: 4 done points and results A and B, with A passing at points 1–3 and B at
            // points 1–2; both pass at 2 points, so the result is {50, 75, 50}. With no point
            // done, every value is 0 and nothing is divided by zero.
            metrics[0] = done == 0 ? 0.0 : 100.0 * global / done;
            for (int c = 0; c < n; c++)
                metrics[c + 1] = done == 0 ? 0.0 : 100.0 * pass[c] / done;
            return metrics;
        }
    }

    /** opens the wizard: film stack and variables, measurement, conditions, calculation */
    public void showWizard(Frame owner) {
        // Not modal, so the analyzer and other windows stay usable while it is open.
        final JDialog dlg = new JDialog(owner, "Precision and Sensitivity Estimation", false);
        final JTabbedPane tabs = new JTabbedPane();
        Wizard_MeasDataPanel measPanel = new Wizard_MeasDataPanel();
        final Wizard_ConditionsPanel condPanel = new Wizard_ConditionsPanel();
        final Wizard_CalculationsPanel calcPanel = new Wizard_CalculationsPanel();

        JPanel measPage = new JPanel(new BorderLayout());
        measPage.add(measPanel, BorderLayout.CENTER);
        JScrollPane specScroll = new JScrollPane(m_specList);
        specScroll.setBorder(new TitledBorder("Defined Spectra"));
        specScroll.setPreferredSize(new java.awt.Dimension(150, 200));
        measPage.add(specScroll, BorderLayout.EAST);

        tabs.addTab("Filmstack", createVariablesPage());
        tabs.addTab("Measurement", measPage);
        tabs.addTab("Conditions", condPanel);
        tabs.addTab("Calculation", calcPanel);
        // The synopsis of the Calculation page is rebuilt each time that tab is selected, so it
        // reflects edits made on the other pages.
        tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (tabs.getSelectedComponent() == calcPanel)
                    calcPanel.initSynopsys();
            }
        });

        final JComboBox recipes = new JComboBox();
        recipes.setPrototypeDisplayValue("Recipe name of some length");
        String[] names = null;
        try {
            // A failure reading pse.xml is logged and leaves the recipe combo empty instead of
            // stopping the wizard.
            names = getProperties().getNames(PseProperties.RECIPE_NAMES);
        } catch (RuntimeException ex) {
            log.error("Cannot read the recipes of pse.xml", ex);
        }
        if (names != null)
            recipes.setModel(new DefaultComboBoxModel(names));
        JButton load = new JButton("Load Recipe");
        JButton saveRecipe = new JButton("Save Recipe");
        m_saveButton = new JButton("Save Results");
        // Stays disabled until enableSave is called.
        m_saveButton.setEnabled(false);
        JButton analyzer = new JButton("Analyzer");
        JButton close = new JButton("Close");
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(recipes);
        buttons.add(load);
        buttons.add(saveRecipe);
        buttons.add(m_saveButton);
        buttons.add(analyzer);
        buttons.add(close);

        // One listener serves every button and dispatches by action command, which defaults to the
        // button text. Load does nothing when no recipe is selected.
        ActionListener action = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String cmd = e.getActionCommand();
                if (cmd.equals("Load Recipe") && recipes.getSelectedItem() != null)
                    loadRecipe((String) recipes.getSelectedItem());
                else if (cmd.equals("Save Recipe"))
                    saveRecipe();
                else if (cmd.equals("Save Results"))
                    saveResults();
                else if (cmd.equals("Analyzer"))
                    new PseAnalyzer(UtilsLeo.getFrame(), false).setVisible(true);
                else if (cmd.equals("Close"))
                    dlg.dispose();
            }
        };
        load.addActionListener(action);
        saveRecipe.addActionListener(action);
        m_saveButton.addActionListener(action);
        analyzer.addActionListener(action);
        close.addActionListener(action);

        dlg.getContentPane().setLayout(new BorderLayout());
        dlg.getContentPane().add(tabs, BorderLayout.CENTER);
        dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
        dlg.pack();
        UtilsLeo.centerDialog(dlg);
        dlg.setVisible(true);
    }

    /** the film stack page: edit the stack and set the variable parameters and their ranges */
    private JPanel createVariablesPage() {
        final JLabel stackName = new JLabel("Filmstack: " + m_filmstack.getName());
        final JList params = new JList(m_varListModel);
        params.setCellRenderer(new LabelListCellRenderer());
        final JTextField min = new JTextField(8);
        final JTextField max = new JTextField(8);
        final JTextField points = new JTextField("5", 4);
        JButton edit = new JButton("Edit Filmstack");
        JButton set = new JButton("Set Variable");
        JButton unset = new JButton("Remove Variable");

        ActionListener action = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object src = e.getSource();
                // The editor is given m_filmstack; when it hands back a different object, its
                // content is copied in so that the list models keep the same stack reference.
                if (src instanceof JButton && ((JButton) src).getText().equals("Edit Filmstack")) {
                    Frame editorOwner = new Frame();
                    FilmstackEditorDialog editor = new FilmstackEditorDialog(editorOwner, true);
                    editor.setFilmStack(m_filmstack);
                    editor.setVisible(true);
                    FilmStack edited = editor.getFilmstack();
                    editor.dispose();
                    editorOwner.dispose();
                    if (edited != null && edited != m_filmstack)
                        m_filmstack.copyFilmstack(edited);
                    stackName.setText("Filmstack: " + m_filmstack.getName());
                    updateFilmstackParameters();
                    return;
                }
                // With nothing selected the index is -1, so the null check is expected to catch
                // it.
                Parameter p = m_varListModel.getParameter(params.getSelectedIndex());
                if (p == null) {
                    Handler.instance().popMessage(new String[] {"Please select a parameter first"},
                            "Parameter NOT selected", "error");
                    return;
                }
                // Only the three buttons are registered with this listener, so the cast holds
                // here.
                if (((JButton) src).getText().equals("Remove Variable")) {
                    m_results.removeVariable(p.getName());
                } else {
                    try {
                        Variable var = new Variable(p.getName());
                        // Min and max are taken in the selected parameter's own unit.
                        var.setMinValue(UtilsLeo.stringToDouble(min.getText()), p.getUnit());
                        var.setMaxValue(UtilsLeo.stringToDouble(max.getText()), p.getUnit());
                        var.numPoints = Integer.parseInt(points.getText().trim());
                        m_results.addVariable(var);
                    } catch (NumberFormatException ex) {
                        Handler.instance().popMessage(new String[] {"Min, Max and Points must be numbers"},
                                "Incorrect input", "error");
                        return;
                    }
                }
                updateFilmstackParameters();
            }
        };
        edit.addActionListener(action);
        set.addActionListener(action);
        unset.addActionListener(action);
        // A click prefills the fields. The default range is ±10% of the current value, so 100
        // gives 90 and 110. An existing variable of the same name overrides this with its range
        // and point count; otherwise the Points field keeps its last text.
        params.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent e) {
                Parameter p = m_varListModel.getParameter(params.getSelectedIndex());
                if (p == null)
                    return;
                Variable[] vars = m_results.getVariables();
                double lo = 0.9 * p.getValue();
                double hi = 1.1 * p.getValue();
                for (int i = 0; i < vars.length; i++) {
                    if (vars[i].getName().equals(p.getName())) {
                        lo = vars[i].getMinValue();
                        hi = vars[i].getMaxValue();
                        points.setText(String.valueOf(vars[i].numPoints));
                    }
                }
                min.setText(UtilsLeo.trimDoubleToString(lo, p.getSignDigit()));
                max.setText(UtilsLeo.trimDoubleToString(hi, p.getSignDigit()));
            }
        });

        JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
        fields.add(new JLabel("Min"));
        fields.add(min);
        fields.add(new JLabel("Max"));
        fields.add(max);
        fields.add(new JLabel("Points"));
        fields.add(points);
        fields.add(set);
        fields.add(unset);
        JPanel right = new JPanel(new BorderLayout());
        right.add(fields, BorderLayout.NORTH);
        JPanel page = new JPanel(new BorderLayout(10, 10));
        page.setBorder(new TitledBorder("Displayed parameters: select the variable parameters"));
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(stackName);
        top.add(edit);
        page.add(top, BorderLayout.NORTH);
        page.add(new JScrollPane(params), BorderLayout.CENTER);
        page.add(right, BorderLayout.EAST);
        return page;
    }

    /** loads a recipe of pse.xml and shows its calculation conditions in the condition combos */
    private void loadRecipe(String name) {
        // Clearing first means the recipe starts from an empty definition; the film stack and the
        // calculation conditions are kept.
        clearAll();
        getProperties().getRecipeObject(name, PseProperties.RECIPE);
        updateFilmstackParameters();
        if (m_comboModels != null) {
            // Combo 1, the parameter type, is not changed here.
            m_comboModels[0].setSelectedItem(Constants.Chi_CL_Label[m_calc.getConfidenceIndex()]);
            m_comboModels[2].setSelectedItem(String.valueOf(m_calc.getTrials()));
            // The estimate type is held in steps of ten: for example 20 gives 20 / 10 - 1 = 1, the
            // second label.
            m_comboModels[3].setSelectedItem(CalcConditions.EstTypeLabel[m_calc.getEstimateType() / 10 - 1]);
            m_comboModels[4].setSelectedItem(ResultsConditions.label[m_results.isAbsolute() ? 1 : 0]);
        }
    }

    /** saves the current definition and conditions as a recipe of init/pse.xml */
    private void saveRecipe() {
        String name = Handler.instance().popInputDialog(new String[] {"Name of the recipe:"},
                "Save PSE Recipe");
        // A cancelled or blank name saves nothing.
        if (name == null || name.trim().length() == 0)
            return;
        PseXMLBuilder builder = new PseXMLBuilder("pse.xml", name.trim());
        File file = new File(System.getProperty("user.dir") + File.separator + "init"
                + File.separator + "pse.xml");
        // without recipes to choose from the file is written anew
        builder.setFreshFile(!file.exists() || getProperties().getNames(PseProperties.RECIPE_NAMES) == null);
        builder.saveXML(4, m_definition, m_results, m_filmstack.getName(), m_calc);
        // Dropping the cached properties makes the next getProperties read the file again,
        // including the new recipe.
        m_properties = null;
    }

    private void saveResults() {
        try {
            new EstimatorResultsWriter(m_metricsModel, m_resultsModel).writeToFile();
        } catch (FileReadException ex) {
            log.error("Cannot save the PSE results", ex);
            Handler.instance().popMessage(new String[] {"Saving the results failed",
                    "Please check the log file for details"}, "Saving FAILED", "error");
        }
    }
}
