/*
 * Swing dialog that queues recipes from the properties object and evaluates them one after another
 * on a background thread. refreshRecipeList takes the available names from PseProperties. A double
 * click loads one recipe into the shared PseWizardCntl singleton, and initSynopsys then renders an
 * HTML summary of it. Start builds a BatchRunner that owns a Calculation tab; for each queued
 * recipe it loads the recipe into that same controller, starts the panel's calculation and polls
 * until it completes, then logs the metrics, writes them to a BatchMetricsWriter and saves the
 * results. Stop raises a flag that the runner checks between recipes. Continue resumes from the
 * kept index on a new thread, and Restart first resets that index to zero.
 */
package lordano.pse;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.core.Store.DbManager;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;

/**
 * The suppressed warnings cover the raw JList, DefaultListModel and Set uses below; whether the
 * dialog is modal is decided by the constructor argument.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class PseBatchDialog extends javax.swing.JDialog {
    // Shared log4j category; load and recipe errors are logged here before a popup points the user
    // to the log file.
    static Category log = Category.getInstance(PseBatchDialog.class.getName());

    // These initializers run right after the JDialog super constructor and before initComponents,
    // which applies the colour and fonts to every button it builds.
    private Color button_clr = Handler.instance().getButtonBackground();
    private Font button_fnt = Constants.buttons_font;
    private String icons_dir = Constants.icons_directory;
    private Font title_fnt = Constants.title_font;
    private Font list_fnt = Constants.list_font;

    // Controller singleton holding the currently loaded recipe state; both the double-click
    // preview and BatchRunner load recipes into it, so only one of them may use it at a time.
    private PseWizardCntl m_control;

    // Supplies recipe names and loads a named recipe into the controller; it stays null if
    // initProperties cannot get it.
    private PseProperties m_prop;

    // Created by Start only; Continue and Restart reuse it so its index survives between threads.
    // Stop is enabled only by Start, Continue or Restart, and Continue and Restart only by Stop,
    // so this is set before either of them can run.
    BatchRunner m_runner;

    // A new Thread is made for every Start, Continue and Restart because a Thread that has
    // finished cannot be started again.
    private Thread m_thread;

    // True while a worker thread exists and has not yet returned from BatchRunner.run; Start,
    // Continue, Restart and the recipe preview all return early when it holds.
    private boolean isBatchRunning() {
        return m_thread != null && m_thread.isAlive();
    }

    /**
     * Creates new form PseBatchDialog
     */
    public PseBatchDialog(java.awt.Frame parent, boolean modal) {
        // Order matters: the components must exist before initProperties fills the recipe list and
        // toggles buttons, and btn_Help must exist before initHelp binds help to it.
        super(parent, modal);
        initComponents();
        initProperties();
        initHelp();
    }

    private void initProperties() {
        m_control = PseWizardCntl.instance(); // singleton
        // A read failure shows an error, disables Stop, Continue and Restart and returns before
        // the recipe list is filled, leaving m_prop null.
        try {
            m_prop = m_control.getProperties();
        }
        catch (Exception exc) {
            log.error("Error loading pse.xml properties file", exc);
            String[] message = {"Problem reading XML file pse.xml",
                    "Please check the log file for more details",
                    "File TFCompanion.log is in the 'log' directory"};
            Handler.instance().popMessage(message, "Error loading pse.xml properties file", "error");
            btn_Stop.setEnabled(false);
            btn_Continue.setEnabled(false);
            btn_Restart.setEnabled(false);
            return;
        }
        // Reached only on success; this also puts the buttons into their idle state.
        refreshRecipeList();
    }

    private void initHelp() {
        try {
            // Help is bound directly to btn_Help under the PSE_Batch_help id; a missing help
            // bundle is only logged, so the dialog still opens.
            TFPropMgr.instance().getHelpBroker().enableHelpOnButton(btn_Help, "PSE_Batch_help", null);
        }
        catch (Exception e) {
            log.error("Cannot find help bundle", e);
        }
    }

    // Reloads the available names and resets the controls to idle: nothing can be added or removed
    // until an item is pressed, Start is the only enabled batch control, and the selected list is
    // left as it is.
    private void refreshRecipeList() {
        LordanoListModel rmodel = (LordanoListModel) lst_RecipeList.getModel();
        rmodel.clear(); // clear all item from the model
        rmodel.addFreshArray(m_prop.getNames(PseProperties.RECIPE_NAMES));
        btn_Add.setEnabled(false);
        btn_Remove.setEnabled(false);
        btn_Start.setEnabled(true);
        btn_Stop.setEnabled(false);
        btn_Continue.setEnabled(false);
        btn_Restart.setEnabled(false);
    }

    // Reloads properties from the chosen path and rebuilds the available list, so names from the
    // previous file disappear while entries already queued stay.
    private void loadPropertiesFile(String pathname) {
        m_prop.loadProperties(pathname);
        refreshRecipeList();
    }

    // Renders an HTML summary of the recipe currently held by the controller into the
    // CurrentRecipe pane. It is called after a preview double click and by BatchRunner before each
    // calculation, in both cases right after getRecipeObject has succeeded.
    public void initSynopsys() {
        StringBuffer buf = new StringBuffer();
        FilmStack stack = m_control.getFilmstack();
        ResultsConditions res = m_control.getResultConditions();
        buf.append("<h4 align=left><b>Filmstack: </b><em>" + stack.getName() + "</em><br>");
        ArrayList<Parameter> elli_params = stack.getCalcParameters();
        buf.append("<b>Calculated Parameters: </b><br>");
        // with formulas (aggregates) only the names are listed
        String formula = null;
        for (int i = 0; i < elli_params.size(); i++) {
            String pname = (elli_params.get(i)).getName();
            // In aggregate mode each calculated parameter is listed by name only, and the
            // constrained ones follow under Displayed Parameters; otherwise each shows its
            // constraint percentage or a no-spec marker.
            if (res.isAggregate()) { // formula mode
                buf.append("<em>" + pname + "</em><br>");
            }
            else {
                if (res.containsParameter(pname)) { // meters mode
                    buf.append("<em>" + pname + "[" + res.getConstraintValue(pname) + " %]</em><br>");
                }
                else {
                    buf.append("<em>" + pname + "[ NO SPEC SET] </em><br>");
                }
            } // else
        } // for
        if (res.isAggregate()) {
            // Only the names returned by getCalcParamNames appear here, each with its constraint
            // percentage.
            buf.append("<b>Displayed Parameters: </b><br>");
            Set<String> display = res.getCalcParamNames();
            for (String pname : display) {
                buf.append("<em>" + pname + "[" + res.getConstraintValue(pname) + " %]</em><br>");
            }
        }
        buf.append("<b>Variable Parameters: </b><br>");
        // Number of Points is the product of the point counts of all variables: with counts 5, 4
        // and 2 the running total goes 5, 20, 40. The first variable seeds the product by adding
        // to zero, and with no variables the total stays 0.
        Variable[] vars = res.getVariables();
        int totalPoints = 0;
        for (int i = 0; i < vars.length; i++) {
            buf.append("<em>" + vars[i].getName() + "[" + vars[i].getMinSignValue() + " - "
                    + vars[i].getMaxSignValue() + vars[i].getLabel() + "] "
                    + vars[i].numPoints + "</em><b> Pts.</b>" + "<br>");
            if (i == 0) {
                totalPoints += vars[i].numPoints;
            }
            else {
                totalPoints *= vars[i].numPoints;
            }
        }
        SpecDefinition defs = m_control.getDefinition();
        Set keys = defs.getNamesSet();
        buf.append("<b>Measured Spectra: </b><br>");
        Variable var, fixvar;
        int[] measList;
        // iterate thru keys and populate table
        for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
            String name = iter.next();
            buf.append(" <b>" + name + ":" + "</b><br>"); // spec name
            SpecDefinition.SpecSet set = defs.getSpecSet(name);
            var = set.getVariable();
            // The units label is picked from the variable's units array by its selected unit
            // index.
            buf.append("  <em>" + var.getName() + "</em>" + " [" + var.getMinSignValue()
                    + "-" + var.getMaxSignValue() + "]" + var.getUnits()[var.getUnit()] + ","
            );
            buf.append(" <em>" + var.numPoints + " Pts." + "</em><br>");
            fixvar = set.getFixedVariable();
            buf.append("  <em>" + fixvar.getName() + "</em>" + " " + fixvar.getMinSignValue() + fixvar
                    .getUnits()[fixvar.getUnit()] + "<br>");
            buf.append(" <em>Measured Parameters: </em><br>");
            measList = set.getMeasList();
            // Each entry of the measurement list is an index into ElliPt.Label; a comma follows
            // every label, including the last.
            for (int i = 0; i < measList.length; i++) {
                buf.append("  " + ElliPt.Label[measList[i]] + ",");
            }
            buf.append("<br>");
            buf.append(" <b>Noise Type: </b><em>" + set.getDistribution().toString() + "</em>" + "<br>");
        } // for
        CalcConditions calc = m_control.getCalcConditions();
        // Estimate type codes map to labels by code / 10 - 1, so with integer division codes 10
        // and 19 both give index 0 and 20 gives index 1.
        buf.append("<b>Estimate Type: </b><em> " + CalcConditions.EstTypeLabel[calc.getEstimateType() / 10 - 1] +
                "</em><br>");
        // The confidence index selects directly from the shared Chi_CL_Label table.
        buf.append("<b>Estimate Confidence: </b><em> " +
                Constants.Chi_CL_Label[calc.getConfidenceIndex()] + "</em><br>");
        buf.append("<b>Number Of Trials: </b><em> " + calc.getTrials() + "</em><br>");
        buf.append("<b>Number Of Points: </b><em> " + totalPoints + "</em></h4>");
        // The editor pane is set to text/html in initComponents, so this markup is rendered rather
        // than shown as text.
        ep_recipeInfo.setText(buf.toString());
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() { // GEN-BEGIN:initComponents
        // Builds the single BatchRun tab in three GridBag rows: row 0 holds the Cancel/Load/Help
        // column and the progress bar, row 1 the batch controls with both recipe lists, and row 2
        // the calculations log and the current-recipe pane.
        tp_main = new javax.swing.JTabbedPane();
        bp_batch = new javax.swing.JPanel();
        p_top = new javax.swing.JPanel();
        bp_btnPanel = new javax.swing.JPanel();
        btn_Cancel = new javax.swing.JButton();
        btn_Load = new javax.swing.JButton();
        btn_Help = new javax.swing.JButton();
        lbl_progress = new javax.swing.JLabel();
        pb_progress = new javax.swing.JProgressBar();
        b_middle = new javax.swing.JPanel();
        bp_options = new javax.swing.JPanel();
        btn_Start = new javax.swing.JButton();
        btn_Stop = new javax.swing.JButton();
        btn_Continue = new javax.swing.JButton();
        btn_Restart = new javax.swing.JButton();
        p_recipeList = new javax.swing.JPanel();
        sp_RecipeList = new javax.swing.JScrollPane();
        lst_RecipeList = new JList();
        lbl_RecipeList = new javax.swing.JLabel();
        p_recipeButtons = new javax.swing.JPanel();
        btn_Add = new javax.swing.JButton();
        btn_Remove = new javax.swing.JButton();
        p_selectedRecipe = new javax.swing.JPanel();
        sp_selectedList = new javax.swing.JScrollPane();
        lst_SelectedList = new JList();
        lbl_selectedList = new javax.swing.JLabel();
        p_bottom = new javax.swing.JPanel();
        sp_recipeInfo = new javax.swing.JScrollPane();
        ep_recipeInfo = new javax.swing.JEditorPane();
        sp_batchLog = new javax.swing.JScrollPane();
        ta_batchLog = new javax.swing.JTextArea();
        // One listener is shared by every button and dispatches on the event source; it must be
        // created before the addActionListener calls below.
        btnAction = new ButtonAction();

        // Closing the window takes the same path as Cancel: hide, then dispose.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                hideAndDispose(evt);
            }
        });

        bp_batch.setLayout(new java.awt.GridBagLayout());

        bp_batch.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(0, 0, 0)));
        p_top.setLayout(new java.awt.GridBagLayout());
        bp_btnPanel.setLayout(new java.awt.GridBagLayout());
        bp_btnPanel.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(0, 0, 0)));
        bp_btnPanel.setMaximumSize(new java.awt.Dimension(160, 100));
        btn_Cancel.setText("Cancel");
        btn_Cancel.setBackground(button_clr);
        btn_Cancel.setFont(button_fnt);
        btn_Cancel.setIcon(Handler.instance().getImage("Cancel_.gif"));
        btn_Cancel.setMaximumSize(new java.awt.Dimension(106, 26));
        btn_Cancel.setMinimumSize(new java.awt.Dimension(106, 26));
        btn_Cancel.setPreferredSize(new java.awt.Dimension(106, 26));
        btn_Cancel.addActionListener(btnAction);

        java.awt.GridBagConstraints gridBagConstraints1;
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new java.awt.Insets(15, 25, 5, 25);
        bp_btnPanel.add(btn_Cancel, gridBagConstraints1);

        btn_Load.setText("Load");
        btn_Load.setBackground(button_clr);
        btn_Load.setFont(button_fnt);
        btn_Load.setIcon(Handler.instance().getImage("Find_.gif"));
        btn_Load.setMaximumSize(new java.awt.Dimension(106, 26));
        btn_Load.setMinimumSize(new java.awt.Dimension(106, 26));
        btn_Load.setPreferredSize(new java.awt.Dimension(106, 26));
        btn_Load.addActionListener(btnAction);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.insets = new java.awt.Insets(5, 25, 5, 25);
        bp_btnPanel.add(btn_Load, gridBagConstraints1);

        btn_Help.setText("Help");
        btn_Help.setFont(button_fnt);
        btn_Help.setBackground(button_clr);
        btn_Help.setIcon(Handler.instance().getImage("QuestionDialog.gif"));
        btn_Help.setMaximumSize(new java.awt.Dimension(106, 26));
        btn_Help.setMinimumSize(new java.awt.Dimension(106, 26));
        btn_Help.setPreferredSize(new java.awt.Dimension(106, 26));

        btn_Help.addActionListener(btnAction);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.insets = new java.awt.Insets(10, 25, 15, 25);
        bp_btnPanel.add(btn_Help, gridBagConstraints1);

        // The button column spans three rows, and the progress label and bar sit to its right.
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridheight = 3;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 2.0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 10, 10, 0);
        p_top.add(bp_btnPanel, gridBagConstraints1);

        lbl_progress.setText("Batch Calculation Progress:");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(30, 20, 0, 30);
        p_top.add(lbl_progress, gridBagConstraints1);

        pb_progress.setMaximumSize(new java.awt.Dimension(32767, 20));
        // Keeps the bar at least 500 pixels wide; the percentage text on it is switched on by
        // BatchRunner.setProgreesBar.
        pb_progress.setMinimumSize(new java.awt.Dimension(500, 20));
        pb_progress.setPreferredSize(new java.awt.Dimension(600, 20));

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(14, 20, 0, 30);
        p_top.add(pb_progress, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.insets = new java.awt.Insets(10, 10, 0, 10);
        gridBagConstraints1.weightx = 1.0;
        bp_batch.add(p_top, gridBagConstraints1);

        b_middle.setLayout(new java.awt.GridBagLayout());

        // Batch Controls row: Start/Stop/Continue/Restart in column 0, available recipes in column
        // 1, Add/Remove in column 2 and selected recipes in column 3.
        b_middle.setBorder(new javax.swing.border.TitledBorder(null, "Batch Controls",
                javax.swing.border.TitledBorder.CENTER, javax.swing.border.TitledBorder.TOP));
        bp_options.setLayout(new java.awt.GridBagLayout());

        bp_options.setBorder(new javax.swing.border.EtchedBorder());
        bp_options.setMinimumSize(new java.awt.Dimension(170, 170));
        bp_options.setPreferredSize(new java.awt.Dimension(170, 170));
        btn_Start.setText("Start");
        btn_Start.setBackground(button_clr);
        btn_Start.setFont(button_fnt);
        btn_Start.setIcon(Handler.instance().getImage("GreenFlag.gif"));
        btn_Start.setMaximumSize(new java.awt.Dimension(106, 26));
        btn_Start.setMinimumSize(new java.awt.Dimension(106, 26));
        btn_Start.setPreferredSize(new java.awt.Dimension(106, 26));

        btn_Start.addActionListener(btnAction);

        java.awt.GridBagConstraints gridBagConstraints2;
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.insets = new java.awt.Insets(10, 30, 5, 30);
        bp_options.add(btn_Start, gridBagConstraints2);

        btn_Stop.setText("Stop");
        btn_Stop.setBackground(button_clr);
        btn_Stop.setFont(button_fnt);
        btn_Stop.setIcon(Handler.instance().getImage("Stop.png"));
        btn_Stop.setMaximumSize(new java.awt.Dimension(106, 26));
        btn_Stop.setMinimumSize(new java.awt.Dimension(106, 26));
        btn_Stop.setPreferredSize(new java.awt.Dimension(106, 26));

        btn_Stop.addActionListener(btnAction);

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.insets = new java.awt.Insets(10, 30, 5, 30);
        bp_options.add(btn_Stop, gridBagConstraints2);

        btn_Continue.setText("Continue");
        btn_Continue.setBackground(button_clr);
        btn_Continue.setFont(button_fnt);
        btn_Continue.setIcon(Handler.instance().getImage("GreenFlag.gif"));
        btn_Continue.setMaximumSize(new java.awt.Dimension(106, 26));
        btn_Continue.setMinimumSize(new java.awt.Dimension(106, 26));
        btn_Continue.setPreferredSize(new java.awt.Dimension(106, 26));

        btn_Continue.addActionListener(btnAction);

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 2;
        gridBagConstraints2.insets = new java.awt.Insets(10, 30, 5, 30);
        bp_options.add(btn_Continue, gridBagConstraints2);

        btn_Restart.setText("Restart");
        btn_Restart.setBackground(button_clr);
        btn_Restart.setFont(button_fnt);
        btn_Restart.setIcon(Handler.instance().getImage("RedFlag.gif"));
        btn_Restart.setMaximumSize(new java.awt.Dimension(106, 26));
        btn_Restart.setMinimumSize(new java.awt.Dimension(106, 26));
        btn_Restart.setPreferredSize(new java.awt.Dimension(106, 26));

        btn_Restart.addActionListener(btnAction);

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 3;
        gridBagConstraints2.insets = new java.awt.Insets(10, 30, 10, 30);
        bp_options.add(btn_Restart, gridBagConstraints2);

        java.awt.GridBagConstraints gridBagConstraints;
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 5);
        b_middle.add(bp_options, gridBagConstraints);

        p_recipeList.setLayout(new java.awt.GridBagLayout());

        p_recipeList.setMinimumSize(new java.awt.Dimension(172, 170));
        p_recipeList.setPreferredSize(new java.awt.Dimension(172, 170));
        sp_RecipeList.setMinimumSize(new java.awt.Dimension(120, 150));
        sp_RecipeList.setPreferredSize(new java.awt.Dimension(120, 150));
        // Both lists use LordanoListModel; the handlers below cast these models to
        // DefaultListModel to read, add and remove items.
        lst_RecipeList.setModel(new LordanoListModel());
        // A press in the list enables Add, and a completed double click previews the recipe.
        // mouseClicked comes after press and release, so the list has already updated its
        // selection by then.
        lst_RecipeList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                enableAddButton(evt);
            }

            public void mouseClicked(java.awt.event.MouseEvent evt) {
                onRecipeDoubleClick(evt);
            }
        });

        sp_RecipeList.setViewportView(lst_RecipeList);

        java.awt.GridBagConstraints gridBagConstraints3;
        gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints3.insets = new java.awt.Insets(5, 10, 10, 10);
        p_recipeList.add(sp_RecipeList, gridBagConstraints3);

        lbl_RecipeList.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lbl_RecipeList.setText("Available Recipes");
        gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 0;
        gridBagConstraints3.ipadx = 70;
        gridBagConstraints3.insets = new java.awt.Insets(10, 0, 0, 0);
        p_recipeList.add(lbl_RecipeList, gridBagConstraints3);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(10, 15, 10, 0);
        b_middle.add(p_recipeList, gridBagConstraints);

        p_recipeButtons.setLayout(new java.awt.GridBagLayout());

        btn_Add.setText("Add");
        btn_Add.setBackground(button_clr);
        btn_Add.setFont(button_fnt);
        btn_Add.setIcon(Handler.instance().getImage("2right.gif"));
        btn_Add.setMaximumSize(new java.awt.Dimension(106, 26));
        btn_Add.setMinimumSize(new java.awt.Dimension(106, 26));
        btn_Add.setPreferredSize(new java.awt.Dimension(106, 26));

        btn_Add.addActionListener(btnAction);

        java.awt.GridBagConstraints gridBagConstraints5;
        gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 0;
        gridBagConstraints5.ipadx = 4;
        gridBagConstraints5.insets = new java.awt.Insets(35, 25, 5, 25);
        p_recipeButtons.add(btn_Add, gridBagConstraints5);

        btn_Remove.setText("Remove");
        btn_Remove.setBackground(button_clr);
        btn_Remove.setFont(button_fnt);
        btn_Remove.setIcon(Handler.instance().getImage("2left.gif"));
        btn_Remove.setMaximumSize(new java.awt.Dimension(106, 26));
        btn_Remove.setMinimumSize(new java.awt.Dimension(106, 26));
        btn_Remove.setPreferredSize(new java.awt.Dimension(106, 26));

        btn_Remove.addActionListener(btnAction);

        gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 1;
        gridBagConstraints5.ipadx = 4;
        gridBagConstraints5.insets = new java.awt.Insets(20, 25, 45, 25);
        p_recipeButtons.add(btn_Remove, gridBagConstraints5);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(20, 30, 10, 10);
        b_middle.add(p_recipeButtons, gridBagConstraints);

        p_selectedRecipe.setLayout(new java.awt.GridBagLayout());

        p_selectedRecipe.setMinimumSize(new java.awt.Dimension(172, 170));
        p_selectedRecipe.setPreferredSize(new java.awt.Dimension(170, 170));
        sp_selectedList.setMinimumSize(new java.awt.Dimension(120, 150));
        sp_selectedList.setPreferredSize(new java.awt.Dimension(120, 150));
        lst_SelectedList.setModel(new LordanoListModel());
        // A press in the queue enables Remove; removeSelectedRecipe still checks that something is
        // selected.
        lst_SelectedList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                enableRemoveButton(evt);
            }
        });

        sp_selectedList.setViewportView(lst_SelectedList);

        gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints3.insets = new java.awt.Insets(0, 5, 10, 5);
        p_selectedRecipe.add(sp_selectedList, gridBagConstraints3);

        lbl_selectedList.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lbl_selectedList.setText("Selected Recipes");
        lbl_selectedList.setMaximumSize(new java.awt.Dimension(150, 16));
        lbl_selectedList.setMinimumSize(new java.awt.Dimension(150, 16));
        gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 0;
        gridBagConstraints3.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints3.insets = new java.awt.Insets(5, 10, 5, 10);
        p_selectedRecipe.add(lbl_selectedList, gridBagConstraints3);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(10, 15, 10, 35);
        b_middle.add(p_selectedRecipe, gridBagConstraints);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.insets = new java.awt.Insets(0, 10, 0, 10);
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        bp_batch.add(b_middle, gridBagConstraints1);

        p_bottom.setLayout(new java.awt.GridBagLayout());

        p_bottom.setBorder(new javax.swing.border.TitledBorder(null, "Batch Info",
                javax.swing.border.TitledBorder.CENTER, javax.swing.border.TitledBorder.TOP));
        // Right pane of the Batch Info row: the read-only HTML summary filled by initSynopsys.
        sp_recipeInfo.setViewportBorder(new javax.swing.border.TitledBorder("CurrentRecipe"));
        sp_recipeInfo.setMinimumSize(new java.awt.Dimension(250, 150));
        sp_recipeInfo.setPreferredSize(new java.awt.Dimension(250, 170));
        ep_recipeInfo.setEditable(false);
        ep_recipeInfo.setContentType("text/html");
        sp_recipeInfo.setViewportView(ep_recipeInfo);

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.gridheight = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints2.weighty = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(5, 5, 10, 10);
        p_bottom.add(sp_recipeInfo, gridBagConstraints2);

        // Left pane: BatchRunner appends recipe progress, metrics and save status here, and
        // nothing in this class clears it, so consecutive runs accumulate.
        sp_batchLog.setViewportBorder(new javax.swing.border.TitledBorder("Calculations Log"));
        sp_batchLog.setMinimumSize(new java.awt.Dimension(400, 150));
        sp_batchLog.setPreferredSize(new java.awt.Dimension(500, 170));
        sp_batchLog.setViewportView(ta_batchLog);

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.gridheight = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(5, 10, 10, 5);
        p_bottom.add(sp_batchLog, gridBagConstraints2);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.gridheight = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.insets = new java.awt.Insets(0, 10, 10, 10);
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        bp_batch.add(p_bottom, gridBagConstraints1);

        // The dialog starts with only the BatchRun tab; BatchRunner adds a Calculation tab next to
        // it.
        tp_main.addTab("BatchRun", bp_batch);

        getContentPane().add(tp_main, java.awt.BorderLayout.CENTER);

        // Sizes the dialog from the preferred sizes set above.
        pack();
    } // GEN-END:initComponents

    // Enabled on any press in the queue, even on empty space; with nothing selected the remove
    // handler changes nothing.
    private void enableRemoveButton(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_enableRemoveButton
        btn_Remove.setEnabled(true);
    }// GEN-LAST:event_enableRemoveButton

    // Same rule for Add: addSelectedRecipe returns without effect when no item is selected.
    private void enableAddButton(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_enableAddButton
        btn_Add.setEnabled(true);
    }// GEN-LAST:event_enableAddButton

    // Previews a recipe: on a double click the controller is cleared, the selected recipe is
    // loaded into it and the summary is refreshed. It is ignored while a batch runs because the
    // runner uses the same controller.
    private void onRecipeDoubleClick(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_onRecipeDoubleClick
        if (isBatchRunning()) {
            return;
        }
        if (evt.getClickCount() == 2) {
            String recipe = (String) lst_RecipeList.getSelectedValue();
            // Cleared before loading, the same order BatchRunner.run uses for each recipe.
            m_control.clearAll();
            try {
                m_prop.getRecipeObject(recipe, PseProperties.RECIPE);
            }
            catch (Exception exc) {
                log.error("Error reading recipe " + recipe, exc);
                String[] message = {"Problem reading recipe " + recipe,
                        "Please check log file TFCompanion.log",
                        "Located in the 'log' directory"};
                Handler.instance().popMessage(message, "Problem reading XML", "error");
                return;
            }
            initSynopsys(); // update the recipe info panel
        }
    }// GEN-LAST:event_onRecipeDoubleClick

    // Removes the item at the selected index from the queue; with no selection the index is -1 and
    // the method returns.
    private void removeSelectedRecipe(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_removeSelectedRecipe
        int idx = -1;
        if ((idx = lst_SelectedList.getSelectedIndex()) == -1) {
            return;
        }
        ((DefaultListModel) lst_SelectedList.getModel()).removeElementAt(idx);
    }// GEN-LAST:event_removeSelectedRecipe

    // Copies the selected available recipe name to the end of the queue.
    private void addSelectedRecipe(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_addSelectedRecipe
        int idx = -1;
        if ((idx = lst_RecipeList.getSelectedIndex()) == -1) {
            return;
        }
        // Both lists are built with LordanoListModel, and this cast requires that model to be a
        // DefaultListModel. Duplicates are not checked, so a recipe added twice is evaluated
        // twice.
        String element = (String) ((DefaultListModel) lst_RecipeList.getModel()).elementAt(idx);
        ((DefaultListModel) lst_SelectedList.getModel()).addElement(element);
    }// GEN-LAST:event_addSelectedRecipe

    // Reruns the queue from the first recipe with the same runner and Calculation tab; the index
    // and progress bar are reset before the new thread starts.
    private void restartBatch(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_restartBatch
        if (isBatchRunning()) {
            return;
        }
        btn_Stop.setEnabled(true);
        m_runner.resetIndex();
        m_runner.setStopFlag(false);
        m_thread = new Thread(m_runner);
        m_thread.start();
    }// GEN-LAST:event_restartBatch

    // Resumes at the runner's kept index, so the first recipe not yet completed runs next. run
    // reads the queue size again, so recipes queued while stopped are included.
    private void continueBatch(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_continueBatch
        if (isBatchRunning()) {
            return;
        }
        btn_Stop.setEnabled(true);
        m_runner.setStopFlag(false);
        m_thread = new Thread(m_runner);
        m_thread.start();
    }// GEN-LAST:event_continueBatch

    // Stop only raises the flag. The runner sees it at the top of its loop, so the recipe being
    // calculated still finishes and is logged and saved before the thread returns. Start is
    // disabled here, which leaves Continue and Restart as the ways to go on.
    private void pauseBatch(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_pauseBatch
        btn_Continue.setEnabled(true);
        btn_Restart.setEnabled(true);
        btn_Start.setEnabled(false);
        m_runner.setStopFlag(true);
    }// GEN-LAST:event_pauseBatch

    // A new runner replaces any earlier one, which also replaces the Calculation tab, and its
    // index begins at zero.
    private void startBatch(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_startBatch
        if (isBatchRunning()) {
            return;
        }
        btn_Stop.setEnabled(true);
        m_runner = new BatchRunner();
        // Shows 0% as the bar text and turns on text painting; run sets the bar's maximum later.
        m_runner.setProgreesBar(); // set to 0% when start
        m_thread = new Thread(m_runner);
        m_thread.start();
    }// GEN-LAST:event_startBatch

// Runnable worker that evaluates the queued recipes in order. index is the next queue position to
// evaluate and survives across threads; stopFlag is written by the dialog's Stop, Continue and
// Restart handlers and read between recipes.
public class BatchRunner implements Runnable {
    /**
     * Panel shown as the Calculation tab; it runs each recipe's calculation and is reset after
     * every recipe.
     */
    Wizard_CalculationsPanel calcPanel;
    boolean stopFlag = false;
    int index = 0;

    public BatchRunner() {
        int idx = 0;
        // Removes the Calculation tab left by an earlier runner so only one is shown; BatchRun
        // holds index 0, so an existing one is at index 1 or later.
        if ((idx = tp_main.indexOfTab("Calculation")) > 0) {
            tp_main.removeTabAt(idx);
        }
        calcPanel = new Wizard_CalculationsPanel();
        tp_main.addTab("Calculation", calcPanel);
    }

    public void setStopFlag(boolean status) {
        stopFlag = status;
    }

    /**
     * Used by Restart: the next run begins at the first queued recipe and the bar reads 0.
     */
    public void resetIndex() {
        index = 0; // start from the first element
        pb_progress.setString("0%");
        pb_progress.setValue(0);
    }

    public void setProgreesBar() {
        pb_progress.setString("0%");
        pb_progress.setStringPainted(true);
    }

    /**
     * Processes the queue from index to the end. Each recipe is loaded into the controller,
     * summarised, calculated by calcPanel and waited for; then its metrics are logged and written,
     * results are saved and the panel is reset before index advances. It returns early when the
     * flag is set or a recipe fails to load.
     */
    public void run() {
        DefaultListModel listModel = (DefaultListModel) lst_SelectedList.getModel();
        // The queue size is read once per call, and the bar's maximum is set to it so the bar
        // value counts completed recipes.
        int total = listModel.size();
        pb_progress.setMaximum(total);
        String recipe;
        // nothing left to evaluate
        if (index >= total) {
            return;
        }
        // Each call of run gets a new writer, so Start, Continue and Restart each use their own;
        // every exit path after this line closes it.
        BatchMetricsWriter metrixWriter = new BatchMetricsWriter();
        while (index < total) { // iterate over the selected recipes
            // The flag is checked only here, between recipes.
            if (stopFlag == true) {
                metrixWriter.closeFile();
                return; // end execution loop - return
            }
            // start of job
            recipe = (String) listModel.elementAt(index);
            // The log line is written before loading, so a recipe that fails to load still appears
            // in the log.
            ta_batchLog.append("Evaluating Recipe: " + recipe + "..." + '\n');
            m_control.clearAll();
            try {
                m_prop.getRecipeObject(recipe, PseProperties.RECIPE);
            }
            catch (Exception exc) {
                log.error("Error reading recipe " + recipe, exc);
                String[] message = {"Problem reading recipe " + recipe,
                        "Please check log file TFCompanion.log",
                        "Located in the 'log' directory"};
                Handler.instance().popMessage(message, "Problem reading XML", "error");
                // A load failure ends the run with index still on this recipe, so Continue tries
                // it again.
                metrixWriter.closeFile();
                return;
            }
            // Updates the dialog's summary pane; the calculation panel then rebuilds its own view
            // from the same controller before starting.
            initSynopsys(); // update the recipe info panel
            calcPanel.initSynopsys(); // reinitialize calculation panel
            calcPanel.startCalculation();
            // calculation will run on its own thread. Check periodically if
            // we are done and only then proceed
            while (calcPanel.isCompleted() != true) {
                try {
                    // Waits 3 seconds per check; an interrupt is swallowed and the check repeats,
                    // so only completion ends the wait.
                    Thread.currentThread().sleep(3000);
                }
                catch (InterruptedException e) { }
            } // while
            // The bar value counts completed recipes, matching the maximum set from the queue
            // size.
            pb_progress.setValue(index + 1); // increase by 1
            // The percentage is computed in int before the double conversion: with 3 recipes,
            // after the first one 100 * 1 / 3 gives 33, so the fraction is dropped before
            // trimDoubleToString formats it.
            double percValue = (100 * (index + 1) / total);
            pb_progress.setString(UtilsLeo.trimDoubleToString(percValue, 1) + " %");
            // results ready, save them to log panel
            appendMetricsToLog(recipe);
            // write results to the metrics file
            metrixWriter.appendToFile(recipe, m_control.getMetricsTableModel());
            // save the batch results
            if (saveResults(recipe)) {
                ta_batchLog.append("Results Saved successfully" + '\n');
            }
            else { // problem saving results
                ta_batchLog.append("Problem saving results. Please check TFCompanion.log file for details" + '\n');
            }
            // reset all components
            calcPanel.btn_ResetActionPerformed(null);
            // index advances only after a recipe is fully processed, so it always points at the
            // first recipe not yet completed.
            index++; // proceed with the next index
        } // while
        metrixWriter.closeFile(); // close the metrics file
    } // run
}

    private void onHelp(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_onHelp


    }// GEN-LAST:event_onHelp

    // Cancel closes the dialog the same way as the window's close box.
    private void onCancel(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_onCancel
        hideAndDispose(null);
    }// GEN-LAST:event_onCancel

    private void onLoadButton(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_onLoadButton

        // The file chooser starts in the init folder under the working directory; a null return
        // leaves the current properties unchanged.
        String initDir = System.getProperty("user.dir") + File.separator + "init";
        File filename = Handler.instance().getFile(initDir, "pse.xml", "xml");
        if (filename == null) { return; }
        loadPropertiesFile(filename.getPath());
    }// GEN-LAST:event_onLoadButton

    /**
     * Dispatches button actions to the matching handler.
     */
    public class ButtonAction implements ActionListener {
        public ButtonAction() {
        }

        /**
         * Matches the source by identity against the nine buttons; any other source is ignored.
         */
        public void actionPerformed(ActionEvent e) {
            Object obj = e.getSource();
            if (obj == btn_Remove) {
                removeSelectedRecipe(e);
            } else if (obj == btn_Add) {
                addSelectedRecipe(e);
            } else if (obj == btn_Restart) {
                restartBatch(e);
            } else if (obj == btn_Continue) {
                continueBatch(e);
            } else if (obj == btn_Stop) {
                pauseBatch(e);
            } else if (obj == btn_Start) {
                startBatch(e);
            } else if (obj == btn_Help) {
                onHelp(e);
            } else if (obj == btn_Cancel) {
                onCancel(e);
            } else if (obj == btn_Load) {
                onLoadButton(e);
            }
        } // ActionPerformed
    } // ButtonAction

    // Hides the dialog, then releases its window resources; m_runner and m_thread are not touched
    // here.
    private void hideAndDispose(java.awt.event.WindowEvent evt) {// GEN-FIRST:event_hideAndDispose
        setVisible(false);
        dispose();
    }// GEN-LAST:event_hideAndDispose

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Stand-alone launch: configures logging, puts a filmstack fetched from DbManager into the
        // controller, then shows a modal dialog over a new frame.
        Handler.instance().configureLog();
        FilmStack stack = (FilmStack) DbManager.instance().getItem("Filmstack", "nit1100");
        PseWizardCntl.instance().setFilmstack(stack);
        PseBatchDialog dialog = new lordano.pse.PseBatchDialog(new javax.swing.JFrame(), true);
        dialog.show();
    }

    // Writes the first two columns of the controller's metrics table to the log as comma-separated
    // lines, headed by the recipe name and the two column names; other columns are left out.
    private void appendMetricsToLog(String recipe) {
        MetricResultsTableModel model = m_control.getMetricsTableModel();
        StringBuffer buf = new StringBuffer();
        buf.append('\n');
        buf.append("Metrics for Recipe: " + recipe);
        buf.append('\n');
        buf.append(model.getColumnName(0));
        buf.append(",");
        buf.append(model.getColumnName(1));
        buf.append('\n');
        int rows = model.getRowCount();
        for (int i = 0; i < rows; i++) {
            buf.append(model.getValueAt(i, 0));
            buf.append(",");
            buf.append(model.getValueAt(i, 1));
            buf.append('\n');
        }
        ta_batchLog.append(buf.toString());
    }

    // Delegates to the controller; the returned boolean decides which status line run appends.
    private boolean saveResults(String recipe) {
        return m_control.saveBatchResult(recipe);
    }

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JPanel b_middle;
    private javax.swing.JPanel bp_batch;
    private javax.swing.JPanel bp_btnPanel;
    private javax.swing.JPanel bp_options;
    private javax.swing.JButton btn_Add;
    private javax.swing.JButton btn_Cancel;
    private javax.swing.JButton btn_Continue;
    private javax.swing.JButton btn_Help;
    private javax.swing.JButton btn_Load;
    private javax.swing.JButton btn_Remove;
    private javax.swing.JButton btn_Restart;
    private javax.swing.JButton btn_Start;
    private javax.swing.JButton btn_Stop;
    private javax.swing.JEditorPane ep_recipeInfo;
    private javax.swing.JLabel lbl_RecipeList;
    private javax.swing.JLabel lbl_progress;
    private javax.swing.JLabel lbl_selectedList;
    private javax.swing.JList lst_RecipeList;
    private javax.swing.JList lst_SelectedList;
    private javax.swing.JPanel p_bottom;
    private javax.swing.JPanel p_recipeButtons;
    private javax.swing.JPanel p_recipeList;
    private javax.swing.JPanel p_selectedRecipe;
    private javax.swing.JPanel p_top;
    private javax.swing.JProgressBar pb_progress;
    private javax.swing.JScrollPane sp_RecipeList;
    private javax.swing.JScrollPane sp_batchLog;
    private javax.swing.JScrollPane sp_recipeInfo;
    private javax.swing.JScrollPane sp_selectedList;
    private javax.swing.JTextArea ta_batchLog;
    private javax.swing.JTabbedPane tp_main;

    // The single dispatcher created in initComponents and shared by all buttons.
    private ButtonAction btnAction;
    // End of variables declaration//GEN-END:variables

}
