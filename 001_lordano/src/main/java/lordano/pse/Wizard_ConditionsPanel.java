/*
 * Builds the wizard page where the user sets the calculation conditions and the per-parameter
 * repeatability specifications, and writes every choice straight into the shared PseWizardCntl
 * singleton. initComponents lays out the widgets and creates the single ActionClass listener. That
 * listener routes each button, combo and menu event by its source to one handler method. The
 * handlers read and change the CalcConditions and ResultsConditions objects held by the
 * controller, then ask it to refresh the filmstack parameters. Switching to aggregate n & k mode
 * works on a cloned filmstack, may open the filmstack editor and asks the user for a constraint
 * per parameter.
 */
package lordano.pse;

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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Math.Parameter;
import lordano.core.Math.VariableUtil;
import lordano.ui.dialog.FilmstackEditorDialog;
import lordano.utils.Constants;
import lordano.utils.FilmstackListModel;
import lordano.utils.Handler;
import lordano.utils.LabelListCellRenderer;
import lordano.utils.UtilsLeo;

/**
 * Swing panel that owns no calculation state of its own: every selection is pushed into the
 * controller's CalcConditions or ResultsConditions as soon as it is made, so other wizard pages
 * see it at once. The only local state is the cloned filmstack used for the aggregate check and
 * the widget references that ActionClass compares event sources against.
 */
public class Wizard_ConditionsPanel extends JPanel  {
    /**
     * Log4j category used only by onRepeatTypeChanged to record the selected index and which
     * conversion ran.
     */
    static Category logger =
        Category.getInstance("lordano.pse.Wizard_ConditionsPanel");
	/**
	 * Look-and-feel values read once at construction from the shared Handler and Constants; only
	 * button_clr and button_fnt are applied to widgets in this class.
	 */
	private Color button_clr = Handler.instance().getButtonBackground();
    private Font button_fnt = Constants.buttons_font;
    private String icons_dir = Constants.icons_directory;
    private Font title_fnt = Constants.title_font;
    private Font list_fnt = Constants.list_font;

    /**
     * Shared wizard controller; all condition objects, the calculated-parameter list model and the
     * combo models are read from or handed to it.
     */
    private PseWizardCntl m_control = PseWizardCntl.instance();
    /**
     * Working copy of the controller's filmstack, cloned lazily on the first parameter-type change
     * and replaced by whatever the filmstack editor returns; the aggregate validity check and
     * parameter selection run against this copy, not the controller's filmstack.
     */
    private FilmStack m_tempFilm;

    private JComboBox cb_numTrials;
    private JPanel bp_bottomPanel;
    private JLabel lbl_numTrials;
    private JPanel p_repeatability;
    private JScrollPane sp_calcParameters;
    private JLabel lbl_calcParameters;
    private JPanel p_calcParameters;
    private JList lst_calcParameters;
    private JLabel lbl_repeatability;
    private JTextField tf_repeatability;
    private JLabel lbl_repeatType;
    private JComboBox cb_repeatType;
    private JComboBox cb_paramType;
    private JLabel lbl_paramType;
    private JPanel p_confLevel;
    private JLabel lbl_estimateType;
    private JPanel bp_topPanel;
    private JPanel p_paramType;
    private JLabel lbl_confLevel;
    private JComboBox cb_estimateType;
    private JComboBox cb_confLevel;
    private JPanel p_estimateType;
    private JPanel p_numTrials;
    private JButton btn_setParameter;
    /**
     * Right-click menu for the calculated-parameter list; its single item is enabled only when the
     * pressed parameter already has a condition set.
     */
    private JPopupMenu m_menu;
    private JMenuItem m_unsetItem;

    /**
     * One listener instance shared by every control, so handlers are chosen by comparing the event
     * source against the fields in ActionClass.
     */
    ActionClass m_action;

    /** Creates new form WizardCondition */
    public Wizard_ConditionsPanel() {
        // Order matters: initComponents creates the combos and m_action, and initData then fills
        // the combos and detaches or re-attaches that same listener, which would fail on null
        // fields if run first.
        initComponents();
        initData();
    }

    /**
     * Installs the item models for the five combo boxes, selects defaults and hands all five
     * models to the controller in a fixed slot order: 0 confidence level, 1 parameter type, 2
     * number of trials, 3 estimate type, 4 repeatability type.
     */
    public void initData() {

            DefaultComboBoxModel[] models = new DefaultComboBoxModel[5];
            // Confidence level labels come from Constants; onConfLevelChanged stores the selected
            // position, not the label, so the order of this array defines the index the
            // calculation receives.
            String[] content = Constants.Chi_CL_Label;
            models[0] = new DefaultComboBoxModel(content);
            cb_confLevel.setModel(models[0]);


            // The parameter-type and repeat-type listeners are detached while their models are
            // swapped, so any action event fired during setModel does not run onParamTypeChanged,
            // which pops dialogs, or onRepeatTypeChanged, which converts the result conditions.
            cb_paramType.removeActionListener(m_action);
            String[] paramTypeConst = new String[] {
                "Direct",
                "Aggregate n & k",
            };
            models[1] = new DefaultComboBoxModel(paramTypeConst);
            cb_paramType.setModel(models[1]);
            cb_paramType.addActionListener(m_action);
            String cbContent[] = new String[] {
                "5",
                "10",
                "15",
                "20"
            };
            models[2] = new DefaultComboBoxModel(cbContent);
            cb_numTrials.setModel(models[2]);
            // JComboBox.setSelectedIndex fires an action event, and this combo keeps its listener,
            // so selecting index 1 ("10") runs onNumTrialsChanged and stores 10 trials in
            // CalcConditions.
            cb_numTrials.setSelectedIndex(1);

            // Estimate type labels are read from the controller's CalcConditions instance, so the
            // list matches whatever that object defines.
            CalcConditions cond = m_control.getCalcConditions();
            content = cond.EstTypeLabel;
            models[3] = new DefaultComboBoxModel(content);
            cb_estimateType.setModel(models[3]);

            cb_repeatType.removeActionListener(m_action);

            // Repeatability type labels; position 0 is treated as relative and position 1 as
            // absolute by onRepeatTypeChanged.
            content = ResultsConditions.label;
            models[4] = new DefaultComboBoxModel(content);
            cb_repeatType.setModel(models[4]);
            cb_repeatType.addActionListener(m_action);

            // Fires onEstimateTypeChanged with index 0, which stores estimate type 10*(1+0) = 10
            // as the initial value.
            cb_estimateType.setSelectedIndex(0);
        // The controller keeps the models; the array positions given above are the order the
        // controller receives them in.
        m_control.setComboModels(models);
    }
        /** This method initializes this
        */
        private void initComponents() {
            // All widgets are created before any are configured, and m_action is built here so
            // that every addActionListener call below registers the same non-null listener.
            bp_topPanel = new JPanel();
            p_estimateType = new JPanel();
            lbl_estimateType = new JLabel();
            cb_estimateType = new JComboBox();
            p_paramType = new JPanel();
            lbl_paramType = new JLabel();
            cb_paramType = new JComboBox();
            p_numTrials = new JPanel();
            lbl_numTrials = new JLabel();
            cb_numTrials = new JComboBox();
            bp_bottomPanel = new JPanel();
            p_calcParameters = new JPanel();
            lbl_calcParameters = new JLabel();
            sp_calcParameters = new JScrollPane();
            lst_calcParameters = new JList();
            p_repeatability = new JPanel();
            lbl_repeatability = new JLabel();
            tf_repeatability = new JTextField();
            p_confLevel = new JPanel();
            lbl_confLevel = new JLabel();
            cb_confLevel = new JComboBox();
            btn_setParameter = new JButton();
            lbl_repeatType = new JLabel("Repeatability Type");
            cb_repeatType = new JComboBox();
		 m_action = new ActionClass();
		 m_menu = new JPopupMenu();
		 m_unsetItem = new JMenuItem();

		 // The popup item is sized to a fixed 130 by 20 and routed through m_action, whose
		 // dispatcher sends it to unsetParameter.
		 m_unsetItem.setBackground( button_clr );
            m_unsetItem.setFont( button_fnt );
            m_unsetItem.setText("Unset Parameter");
            m_unsetItem.setMaximumSize(new Dimension(130, 20));
            m_unsetItem.setMinimumSize(new Dimension(130, 20));
            m_unsetItem.setPreferredSize(new Dimension(130, 20));
		m_unsetItem.addActionListener( m_action );
            m_menu.add( m_unsetItem );

            // The page is a two-row GridBagLayout: the "Calculation Conditions" panel on row 0 and
            // the "Parameters Specification" panel on row 1, each spanning the full width.
            this.setLayout(new java.awt.GridBagLayout());
            this.setBorder(new javax.swing.border.TitledBorder(null, "Calculation Conditions and Specification", javax.swing.border.TitledBorder.CENTER, javax.swing.border.TitledBorder.TOP));
            this.setMinimumSize(new java.awt.Dimension(600, 300));
            this.setPreferredSize(new java.awt.Dimension(750, 400));
            bp_topPanel.setLayout(new java.awt.GridBagLayout());
            bp_topPanel.setBorder(new javax.swing.border.TitledBorder("Calculation Conditions"));
            bp_topPanel.setMinimumSize(new java.awt.Dimension(700, 180));
            bp_topPanel.setPreferredSize(new java.awt.Dimension(750, 180));
            p_estimateType.setLayout(new java.awt.GridBagLayout());
            p_estimateType.setMinimumSize(new java.awt.Dimension(150, 120));
            p_estimateType.setPreferredSize(new java.awt.Dimension(150, 120));
            lbl_estimateType.setHorizontalAlignment(SwingConstants.CENTER);
            lbl_estimateType.setText("EstimateType");
            lbl_estimateType.setMinimumSize(new java.awt.Dimension(120, 20));
            lbl_estimateType.setPreferredSize(new java.awt.Dimension(120, 20));
            // Each sub-panel stacks a label over a combo; the combo row gets weighty 3.0 against
            // the label's 1.0 so extra height collects below the label, and the bottom inset of 50
            // keeps the combo high in the box.
            GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
            gridBagConstraints3.gridx = 0;
            gridBagConstraints3.gridy = 0;
            gridBagConstraints3.anchor = GridBagConstraints.NORTH;
            gridBagConstraints3.weighty = 1.0;
            gridBagConstraints3.insets = new java.awt.Insets(10, 20, 5, 20);
            p_estimateType.add(lbl_estimateType, gridBagConstraints3);

            cb_estimateType.setMaximumSize(new java.awt.Dimension(120, 26));
            cb_estimateType.setMinimumSize(new java.awt.Dimension(120, 26));
            cb_estimateType.setPreferredSize(new java.awt.Dimension(120, 26));
            cb_estimateType.addActionListener(m_action);
            GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
            gridBagConstraints4.gridx = 0;
            gridBagConstraints4.gridy = 1;
            gridBagConstraints4.anchor = GridBagConstraints.NORTH;
            gridBagConstraints4.weighty = 3.0;
            gridBagConstraints4.insets = new java.awt.Insets(5, 10, 50, 10);
            p_estimateType.add(cb_estimateType, gridBagConstraints4);

            gridBagConstraints3 = new java.awt.GridBagConstraints();
            gridBagConstraints3.gridx = 2;
            gridBagConstraints3.gridy = 0;
            gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints3.ipady = -5;
            gridBagConstraints3.anchor = GridBagConstraints.NORTH;
            gridBagConstraints3.insets = new java.awt.Insets(20, 30, 20, 30);
            // Estimate type goes to column 2 of the top panel although it is built first; the
            // visual order left to right is number of trials, parameter type, estimate type.
            bp_topPanel.add(p_estimateType, gridBagConstraints3);

            p_paramType.setLayout(new java.awt.GridBagLayout());
            p_paramType.setMinimumSize(new java.awt.Dimension(150, 120));
            p_paramType.setPreferredSize(new java.awt.Dimension(150, 120));
            lbl_paramType.setHorizontalAlignment(SwingConstants.CENTER);
            lbl_paramType.setText("Parameter Type");
            lbl_paramType.setMinimumSize(new java.awt.Dimension(120, 20));
            lbl_paramType.setPreferredSize(new java.awt.Dimension(120, 20));
            gridBagConstraints4 = new java.awt.GridBagConstraints();
            gridBagConstraints4.gridx = 0;
            gridBagConstraints4.gridy = 0;
            gridBagConstraints4.anchor = GridBagConstraints.NORTH;
            gridBagConstraints4.weighty = 1.0;
            gridBagConstraints4.insets = new java.awt.Insets(10, 20, 5, 20);
            p_paramType.add(lbl_paramType, gridBagConstraints4);

            cb_paramType.setMaximumSize(new java.awt.Dimension(120, 26));
            cb_paramType.setMinimumSize(new java.awt.Dimension(120, 26));
            cb_paramType.setPreferredSize(new java.awt.Dimension(120, 26));
            cb_paramType.addActionListener(m_action);
            GridBagConstraints gridBagConstraints9 = new java.awt.GridBagConstraints();
            gridBagConstraints9.gridx = 0;
            gridBagConstraints9.gridy = 1;
            gridBagConstraints9.anchor = GridBagConstraints.NORTH;
            gridBagConstraints9.weighty = 3.0;
            gridBagConstraints9.insets = new java.awt.Insets(5, 10, 50, 10);
            p_paramType.add(cb_paramType, gridBagConstraints9);

            GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
            gridBagConstraints8.gridx = 1;
            gridBagConstraints8.gridy = 0;
            gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints8.ipady = -5;
            gridBagConstraints8.insets = new java.awt.Insets(20, 30, 20, 30);
            // Parameter type sits in column 1, between the trials and estimate panels.
            bp_topPanel.add(p_paramType, gridBagConstraints8);

            p_numTrials.setLayout(new java.awt.GridBagLayout());
            p_numTrials.setMaximumSize(new java.awt.Dimension(150, 120));
            p_numTrials.setMinimumSize(new java.awt.Dimension(150, 120));
            p_numTrials.setPreferredSize(new java.awt.Dimension(150, 120));
            lbl_numTrials.setHorizontalAlignment(SwingConstants.CENTER);
            lbl_numTrials.setText("Number of Trials");
            lbl_numTrials.setMinimumSize(new java.awt.Dimension(120, 20));
            lbl_numTrials.setPreferredSize(new java.awt.Dimension(120, 20));
            GridBagConstraints gridBagConstraints14 = new java.awt.GridBagConstraints();
            gridBagConstraints14.gridx = 0;
            gridBagConstraints14.gridy = 0;
            gridBagConstraints14.anchor = GridBagConstraints.NORTH;
            gridBagConstraints14.weighty = 1.0;
            gridBagConstraints14.insets = new java.awt.Insets(10, 20, 5, 20);
            p_numTrials.add(lbl_numTrials, gridBagConstraints14);

            // Editable so the user can type a trial count not in the 5, 10, 15, 20 list; typed
            // text reaches onNumTrialsChanged as a String and is parsed there.
            cb_numTrials.setEditable(true);
            cb_numTrials.setMaximumSize(new java.awt.Dimension(120, 26));
            cb_numTrials.setMinimumSize(new java.awt.Dimension(120, 26));
            cb_numTrials.setPreferredSize(new java.awt.Dimension(120, 26));
            cb_numTrials.addActionListener(m_action);
            GridBagConstraints gridBagConstraints15 = new java.awt.GridBagConstraints();
            gridBagConstraints15.gridx = 0;
            gridBagConstraints15.gridy = 1;
            gridBagConstraints15.anchor = GridBagConstraints.NORTH;
            gridBagConstraints15.weighty = 5.0;
            gridBagConstraints15.insets = new java.awt.Insets(5, 10, 40, 10);
            p_numTrials.add(cb_numTrials, gridBagConstraints15);

            gridBagConstraints14 = new java.awt.GridBagConstraints();
            gridBagConstraints14.gridx = 0;
            gridBagConstraints14.gridy = 0;
            gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints14.ipady = -5;
            gridBagConstraints14.insets = new java.awt.Insets(20, 30, 20, 30);
            // Number of trials occupies column 0, the left-most slot of the top panel.
            bp_topPanel.add(p_numTrials, gridBagConstraints14);

            GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
            gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.weightx = 2.0;
            // weightx 2.0 and fill BOTH let the top panel absorb extra width and height when the
            // page is resized.
            this.add(bp_topPanel, gridBagConstraints);

            bp_bottomPanel.setLayout(new java.awt.GridBagLayout());
            bp_bottomPanel.setBorder(new javax.swing.border.TitledBorder("Parameters Specification"));
            bp_bottomPanel.setMinimumSize(new java.awt.Dimension(700, 200));
            bp_bottomPanel.setPreferredSize(new java.awt.Dimension(750, 200));
            p_calcParameters.setLayout(new java.awt.GridBagLayout());
            p_calcParameters.setMinimumSize(new java.awt.Dimension(140, 140));
            p_calcParameters.setPreferredSize(new java.awt.Dimension(140, 160));
            lbl_calcParameters.setHorizontalAlignment(SwingConstants.CENTER);
            lbl_calcParameters.setText("Calculated Parameters");
            lbl_calcParameters.setMaximumSize(new java.awt.Dimension(140, 16));
            lbl_calcParameters.setMinimumSize(new java.awt.Dimension(140, 20));
            lbl_calcParameters.setPreferredSize(new java.awt.Dimension(140, 20));
            GridBagConstraints gridBagConstraints55 = new java.awt.GridBagConstraints();
            gridBagConstraints55.gridx = 0;
            gridBagConstraints55.gridy = 0;
            gridBagConstraints55.insets = new java.awt.Insets(5, 5, 5, 5);
            p_calcParameters.add(lbl_calcParameters, gridBagConstraints55);

            sp_calcParameters.setMinimumSize(new java.awt.Dimension(120, 100));
            sp_calcParameters.setPreferredSize(new java.awt.Dimension(120, 100));
            // The list shows the controller's calculated-parameter model directly; handlers cast
            // it to FilmstackListModel to get a Parameter by row index.
            lst_calcParameters.setModel(m_control.getCalcListModel());
            lst_calcParameters.setCellRenderer(new LabelListCellRenderer());
			// A left click runs showSelectedRepeatability both from mousePressed, through
			// onListMousePressed, and again from mouseClicked; a right press opens the unset menu
			// instead.
			lst_calcParameters.addMouseListener(new MouseAdapter() {
                    public void mouseClicked( MouseEvent event ) {
                        showSelectedRepeatability( event );
                    }
                    public void mousePressed( MouseEvent event ) {
					    onListMousePressed( event );
				    }
                    
			} );
	    
            sp_calcParameters.setViewportView(lst_calcParameters);

            GridBagConstraints gridBagConstraints60 = new java.awt.GridBagConstraints();
            gridBagConstraints60.gridx = 0;
            gridBagConstraints60.gridy = 1;
            gridBagConstraints60.fill = java.awt.GridBagConstraints.BOTH;
            gridBagConstraints60.insets = new java.awt.Insets(5, 5, 5, 5);
            p_calcParameters.add(sp_calcParameters, gridBagConstraints60);

            GridBagConstraints gridBagConstraints63 = new java.awt.GridBagConstraints();
            gridBagConstraints63.gridx = 0;
            gridBagConstraints63.gridy = 0;
            gridBagConstraints63.gridheight = GridBagConstraints.REMAINDER;
            gridBagConstraints63.fill = java.awt.GridBagConstraints.VERTICAL;
            gridBagConstraints63.insets = new java.awt.Insets(20, 10, 20, 10);
            // Bottom panel columns: the parameter list in column 0, the repeatability entry in
            // column 1 and the shared conditions box in column 2, each spanning all rows.
            bp_bottomPanel.add(p_calcParameters, gridBagConstraints63);

            p_repeatability.setLayout(new java.awt.GridBagLayout());
            p_repeatability.setMinimumSize(new java.awt.Dimension(200, 140));
            p_repeatability.setPreferredSize(new java.awt.Dimension(200, 160));
            lbl_repeatability.setHorizontalAlignment(SwingConstants.CENTER);
            lbl_repeatability.setText("Repeatability Spec, %");
            lbl_repeatability.setMinimumSize(new java.awt.Dimension(150, 20));
            lbl_repeatability.setPreferredSize(new java.awt.Dimension(150, 20));
            GridBagConstraints gridBagConstraints61 = new java.awt.GridBagConstraints();
            gridBagConstraints61.gridx = 0;
            gridBagConstraints61.gridy = 0;
            gridBagConstraints61.insets = new java.awt.Insets(10, 10, 0, 10);
            gridBagConstraints61.anchor = GridBagConstraints.NORTH;
            gridBagConstraints61.weighty = 1.0;
            p_repeatability.add(lbl_repeatability, gridBagConstraints61);

            tf_repeatability.setMaximumSize(new java.awt.Dimension(90, 20));
            tf_repeatability.setMinimumSize(new java.awt.Dimension(90, 20));
            tf_repeatability.setPreferredSize(new java.awt.Dimension(90, 20));
            GridBagConstraints gridBagConstraints62 = new java.awt.GridBagConstraints();
            gridBagConstraints62.gridx = 0;
            gridBagConstraints62.gridy = 1;
            gridBagConstraints62.insets = new java.awt.Insets(10, 10, 10, 0);
            gridBagConstraints62.anchor = GridBagConstraints.NORTH;
            gridBagConstraints62.weighty = 10.0;
            // weighty 10.0 on the text field row pushes leftover vertical space below it, so the
            // Set Parameter button in row 2 sits at the bottom, anchored SOUTH.
            p_repeatability.add(tf_repeatability, gridBagConstraints62);

            btn_setParameter.setText("Set Parameter");
            btn_setParameter.setBackground( button_clr );
            btn_setParameter.setFont( button_fnt );

            // The button icon is loaded by file name through the shared Handler.
            btn_setParameter.setIcon( Handler.instance().getImage("cache.gif") );
            btn_setParameter.setMaximumSize(new java.awt.Dimension(140, 26));
            btn_setParameter.setMinimumSize(new java.awt.Dimension(140, 26));
            btn_setParameter.setPreferredSize(new java.awt.Dimension(140, 26));
            btn_setParameter.addActionListener(m_action);
            GridBagConstraints gridBagConstraints76 = new java.awt.GridBagConstraints();
            gridBagConstraints76.gridx = 0;
            gridBagConstraints76.gridy = 2;
            gridBagConstraints76.anchor = GridBagConstraints.SOUTH;
            gridBagConstraints76.insets = new java.awt.Insets(5, 5, 5, 5);
            p_repeatability.add(btn_setParameter, gridBagConstraints76);

            gridBagConstraints63 = new java.awt.GridBagConstraints();
            gridBagConstraints63.gridx = 1;
            gridBagConstraints63.gridy = 0;
            gridBagConstraints63.gridheight = GridBagConstraints.REMAINDER;
            gridBagConstraints63.insets = new java.awt.Insets(20, 10, 20, 10);
            bp_bottomPanel.add(p_repeatability, gridBagConstraints63);

            p_confLevel.setLayout(new java.awt.GridBagLayout());
            p_confLevel.setMinimumSize(new java.awt.Dimension(150, 140));
            p_confLevel.setPreferredSize(new java.awt.Dimension(150, 160));

            // This titled box groups settings that apply to all parameters at once: confidence
            // level in column 0 and repeatability type in column 1.
            p_confLevel.setBorder(new javax.swing.border.TitledBorder("All Parameters Conditions"));
            lbl_confLevel.setHorizontalAlignment(SwingConstants.CENTER);
            lbl_confLevel.setText("Confidence Level");
            lbl_confLevel.setMinimumSize(new java.awt.Dimension(120, 20));
            lbl_confLevel.setPreferredSize(new java.awt.Dimension(120, 20));
            GridBagConstraints gridBagConstraints49 = new java.awt.GridBagConstraints();
            gridBagConstraints49.gridx = 0;
            gridBagConstraints49.gridy = 0;
            gridBagConstraints49.insets = new java.awt.Insets(10, 10, 0, 10);
            gridBagConstraints49.anchor = GridBagConstraints.NORTH;
            gridBagConstraints49.weighty = 1.0;
            p_confLevel.add(lbl_confLevel, gridBagConstraints49);

            cb_confLevel.setMaximumSize(new java.awt.Dimension(120, 26));
            cb_confLevel.setMinimumSize(new java.awt.Dimension(120, 26));
            cb_confLevel.setPreferredSize(new java.awt.Dimension(120, 26));
            // Confidence level changes are stored immediately, and setParameterRepeatability
            // stores the current index again each time a parameter is set.
            cb_confLevel.addActionListener( this.m_action );

            GridBagConstraints gridBagConstraints50 = new java.awt.GridBagConstraints();
            gridBagConstraints50.gridx = 0;
            gridBagConstraints50.gridy = 1;
            gridBagConstraints50.insets = new java.awt.Insets(10, 10, 0, 10);
            gridBagConstraints50.anchor = GridBagConstraints.NORTH;
            gridBagConstraints50.weighty = 10.0;
            p_confLevel.add(cb_confLevel, gridBagConstraints50);

            lbl_repeatType.setHorizontalAlignment(SwingConstants.CENTER);
            lbl_repeatType.setMinimumSize(new java.awt.Dimension(150, 20));
            lbl_repeatType.setPreferredSize(new java.awt.Dimension(150, 20));
            GridBagConstraints gridBagConstraints83 = new java.awt.GridBagConstraints();
            gridBagConstraints83.gridx = 1;
            gridBagConstraints83.gridy = 0;
            gridBagConstraints83.insets = new java.awt.Insets(10, 10, 0, 10);
            gridBagConstraints83.anchor = GridBagConstraints.NORTH;
            gridBagConstraints83.weighty = 1.0;
            p_confLevel.add(lbl_repeatType, gridBagConstraints83);

            cb_repeatType.setMinimumSize(new java.awt.Dimension(120, 26));
            cb_repeatType.setPreferredSize(new java.awt.Dimension(120, 26));
            cb_repeatType.setMaximumSize(new java.awt.Dimension(120, 26));

            // Listener added here and again in initData after the model swap; initData removes one
            // registration before setModel and adds one back afterwards.
            cb_repeatType.addActionListener(this.m_action );
            GridBagConstraints gridBagConstraints84 = new java.awt.GridBagConstraints();
            gridBagConstraints84.gridx = 1;
            gridBagConstraints84.gridy = 1;
            gridBagConstraints84.insets = new java.awt.Insets(10, 10, 0, 10);
            gridBagConstraints84.anchor = GridBagConstraints.NORTH;
            gridBagConstraints84.weighty = 10.0;
            p_confLevel.add(cb_repeatType, gridBagConstraints84);

            GridBagConstraints gridBagConstraints51 = new java.awt.GridBagConstraints();
            gridBagConstraints51.gridx = 2;
            gridBagConstraints51.gridy = 0;
            gridBagConstraints51.gridheight = GridBagConstraints.REMAINDER;
            gridBagConstraints51.fill = java.awt.GridBagConstraints.BOTH;
            gridBagConstraints51.insets = new java.awt.Insets(20, 10, 20, 10);
            gridBagConstraints51.anchor = GridBagConstraints.EAST;
            gridBagConstraints51.weightx = 1.0;
            // Only this box has weightx, so any extra width in the bottom panel goes to the
            // conditions box while the list and repeatability columns keep their preferred width.
            bp_bottomPanel.add(p_confLevel, gridBagConstraints51);

            gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
            gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
            gridBagConstraints.insets = new java.awt.Insets(10, 5, 5, 5);
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.weightx = 2.0;
            // gridheight REMAINDER lets the bottom panel take all remaining rows below the top
            // panel.
            this.add(bp_bottomPanel, gridBagConstraints);
            
	}

    /**
     * Handles a parameter-type selection: index 0 switches the result conditions back to direct
     * mode, index 1 tries to switch to aggregate n & k mode. Both paths first require at least one
     * calculated parameter with a constraint, and selecting the mode already active only shows a
     * confirmation. For index 1 the filmstack copy must contain a layer whose ParamMaterialBase
     * has calc parameters; if no displayed parameter can be aggregated, the user may open the
     * filmstack editor, after which the method calls itself to retry with the edited copy.
     */
    private void onParamTypeChanged( ActionEvent event ) {
        int comboIndex = cb_paramType.getSelectedIndex();

        // The filmstack is cloned once and then reused, so edits made in the filmstack editor
        // persist across later selections.
        if( m_tempFilm == null )
            try{
                m_tempFilm = (FilmStack)m_control.getFilmstack().clone();
            }catch( CloneNotSupportedException ex ) {
            }

        String[] msg = new String[3];
        // Without result conditions there is nothing to convert, so the selection is silently
        // ignored.
        ResultsConditions rResults = m_control.getResultConditions();
        if( rResults == null )
            return;
        // Aggregation converts existing calculated parameters, so an empty set stops here with a
        // warning; the combo still shows the new selection.
        Set s_params = rResults.getCalcParamNames();
        if( s_params == null || s_params.isEmpty() ) {
            msg[0] ="No Calculated parameters with Constraints are set";
            msg[1] ="Please set the parameters (below on this page)";
            msg[2] ="And repeat your selection";
            Handler.instance().popMessage( msg,
                                           "No Parameters Selected",
                                           "warning" );
            return;
        }
        // Direct: convert only when currently aggregate, then refresh the controller's filmstack
        // parameters so they reflect the converted conditions.
        if( comboIndex == 0 ) { //Direct
            if( ! rResults.isAggregate() ) {
                msg[0] = "Direct parameter calculation is currently enabled";
                msg[1] = "No further change is necessary";
                msg[2] = "";
                Handler.instance().popMessage( msg, "Setting is confirmed", "info" );
                return;
            }

            rResults.convertFromAggregate();
            m_control.updateFilmstackParameters();
            msg[0] ="Direct parameter calculation is enabled";
            msg[1] ="";
            msg[2] ="";
            Handler.instance().popMessage( msg,
                                           "Setting is confirmed",
                                           "info" );
            return;
        }
        else if( comboIndex == 1 ) { //Aggregate
            if( rResults.isAggregate() ) {
                msg[0] = "Aggregate parameter calculation is currently enabled";
                msg[1] = "No further change is necessary";
                msg[2] = "";
                Handler.instance().popMessage( msg, "Setting is confirmed", "info" );
                return;
            }

            // Validity check: scans every layer of the copy and stops at the first material that
            // is a ParamMaterialBase with calc parameters; the substrate is not part of this scan.
            int n = m_tempFilm.getNumLayers( );
            boolean hasAggregate = false;
            //For validy check
            for( int i=0; i<n; i++ )
                {
                Material matTest = m_tempFilm.getLayer(i).getMaterial();
                if( matTest instanceof ParamMaterialBase &&
                    ((ParamMaterialBase) matTest).hasCalcParameters() ) {
                    hasAggregate = true;
                    break;
                    }
                }
            if( !hasAggregate ) {
                msg[0] = "N&K Aggregation cannot be used in this Filmstack";
                msg[1] = "Please check online help for details";
                msg[2] = "The setting will be ignored";
                Handler.instance().popMessage( msg, "Setting ignored", "warning" );
                return;
            }
            // selectAggregateParameters returns true when nothing was aggregated, which is the
            // case that offers to open the editor; when it returns false the aggregate constraints
            // were already added.
            if( selectAggregateParameters( rResults, m_tempFilm ) ) {
                msg[0] = "NO aggregated N,K parameters";
                msg[1] = "Are currently selected in  FilmStack.";
                msg[2] = "Would you like select them now?";
                if( Handler.instance().popConfirmDialog( msg, "Parameters Selection Prompt", "YES_NO", JOptionPane.QUESTION_MESSAGE ) == JOptionPane.YES_OPTION ) {
                    // The edited filmstack replaces the working copy, and the recursive call with
                    // a null event re-runs the whole check; the event argument is not read, and
                    // cb_paramType still holds index 1, so the aggregate branch runs again.
                    m_tempFilm = showFilmstackEditor( m_tempFilm );
                    onParamTypeChanged( null );
                    return;
                }
            }
            return;
        }
    }

    /**
     * Opens a FilmstackEditorDialog on a throwaway Frame owner, shows it with the given filmstack,
     * reads the filmstack back after setVisible returns, then disposes both dialog and owner and
     * returns what the dialog reported.
     */
    private FilmStack showFilmstackEditor( FilmStack film ) {
        Frame owner = new Frame();
        FilmstackEditorDialog dialog = new FilmstackEditorDialog( owner, true );
        dialog.setFilmStack( film );
        dialog.setVisible( true );
        FilmStack tempFilm = dialog.getFilmstack( );

        dialog.dispose();
        owner.dispose();

        return tempFilm;
    }

    /**
     * Walks the filmstack's displayed parameters and adds an aggregate constraint for each one
     * that belongs to a layer or substrate whose material is a ParamMaterialBase with calc
     * parameters. Returns true, after an info message, when there are no displayed parameters or
     * none qualified; returns false after refreshing the controller once at least one constraint
     * was added.
     */
    private boolean selectAggregateParameters( ResultsConditions rResults, 
                                               FilmStack film )
    {
        Set s_params = rResults.getCalcParamNames();
        // Elements are cast to Parameter below, so this list is expected to hold only Parameter
        // objects.
        ArrayList row_params = film.getDisplayedParameters();
        String[] msg = new String[4];

        // An empty display list means nothing can be aggregated, so the caller is told to prompt
        // for a selection.
        if( row_params.isEmpty() ) {
            msg[0] = "NO N&K aggregated parameters";
            msg[1] = "Are currenly selected for display";
            msg[2] = "In the filmstack " + film.getName();
            msg[3] = "You now will be prompted to select these parameters";
            Handler.instance().popMessage( msg, "Aggregated parameters NOT selected", "info" );
            return true;
        }
        ArrayList chk_params = new ArrayList();
        Iterator itor = row_params.iterator();
        while( itor.hasNext() ) 
            {
            Parameter param = (Parameter)itor.next();
            String sParam = param.getName();
            // Names without "@" are skipped entirely.
            int index = sParam.indexOf("@");
            if( index == -1 ) 
                continue;
            // The layer key is the text before the first underscore; for a name such as "2_x@y" it
            // is "2", and for "substrate_x@y" it is "substrate".
            String sLayer = sParam.substring( 0, sParam.indexOf("_") );
            // The substrate is matched case-insensitively and handled separately because it is not
            // one of the numbered layers.
            if( sLayer.equalsIgnoreCase("substrate") ) {
                Material innMat = film.getSubstrate();
                if( innMat instanceof ParamMaterialBase &&
                    ((ParamMaterialBase) innMat).hasCalcParameters() ) {
                    addAggregateConstraint( rResults, (ParamMaterialBase)innMat, param );
                    chk_params.add( sParam );
                    }
                continue;
                }
            try{
                // Layer numbers in names are 1-based: key "2" maps to getLayer(1). A key that is
                // not an integer skips this parameter.
                int layer = Integer.parseInt(sLayer);
                Material innMat = film.getLayer(layer-1).getMaterial();
                if( innMat instanceof ParamMaterialBase &&
                    ((ParamMaterialBase) innMat).hasCalcParameters() ) {
                    addAggregateConstraint( rResults, (ParamMaterialBase)innMat, param );
                    chk_params.add( sParam );
                    }
            }
            catch( NumberFormatException ex ) {
                continue;
            }
        }

        // chk_params only records which names qualified; its emptiness decides the return value.
        if( chk_params.isEmpty() ) {
            msg[0] = "NO displayed parameter belongs to";
            msg[1] = "A material with N&K calc parameters";
            msg[2] = "In the filmstack " + film.getName();
            msg[3] = "You now will be prompted to select these parameters";
            Handler.instance().popMessage( msg, "Aggregated parameters NOT selected", "info" );
            return true;
        }
        // One refresh after all constraints are added, rather than one per parameter.
        m_control.updateFilmstackParameters();
        return false;
    }

    /**
     * Adds one aggregate entry for param, switching the result conditions to aggregate mode on
     * first use. The user is asked for a constraint; a numeric answer is used as given, otherwise
     * 1.0 is stored and a warning shown.
     */
    private void addAggregateConstraint( ResultsConditions rResults, ParamMaterialBase mat, Parameter param ) {
        if( ! rResults.isAggregate() )
            rResults.convertToAggregate();

        // The entry links the displayed parameter to the names of all calc parameters of its
        // material, together with the parameter's current value.
        String[] calcNames = VariableUtil.getParametersNames( mat.getCalcParameters() );

        String[] msg = new String[3];
        msg[0] = "Please input the  constraint for the parameter:";
        msg[1] = param.getName();
        
        // Blocks for user input; the dialog title and message lines name the parameter being
        // constrained.
        String sConstr = Handler.instance().popInputDialog( msg, "Input constraint value", "info" );
        // null means the input was cancelled or is not a number. The entry is still added, with
        // constraint 1.0.
        double constr = 1.0;
        if( sConstr != null ) {
            try {
                constr = UtilsLeo.stringToDouble( sConstr );
            }
            catch( NumberFormatException ex ) {
                sConstr = null;
            }
        }
        if( sConstr != null ) {
            rResults.addAggregateCalcParameter( param.getName(), calcNames, param.getValue(), constr );
        }
        else {
            msg[0] = "NO constraint was defined";
            msg[1] = "The default constraint=1.0 is set";
            rResults.addAggregateCalcParameter( param.getName(), calcNames, param.getValue(), 1.0 );
            Handler.instance().popMessage( msg, "Default constraint set", "warning" );
        }
    }

    /**
     * Estimate type is derived from the combo position, not stored as the index: position 0 gives
     * 10, position 1 gives 20, position 2 gives 30.
     */
    private void onEstimateTypeChanged( ActionEvent event ) {
        m_control.getCalcConditions().setEstimateType( 10*(1+cb_estimateType.getSelectedIndex()));
    }

    /**
     * Stores the trial count from the editable combo; text that is not an integer shows an error
     * and leaves the previous count in CalcConditions unchanged.
     */
    private void onNumTrialsChanged( ActionEvent event ) {
        int numTrials = 10;
        try{
            // The selected item is cast to String, which holds for both the list entries and typed
            // text; " 10" with a space fails Integer.parseInt and takes the error path.
            numTrials = Integer.parseInt( (String)cb_numTrials.getSelectedItem() );
        }
        catch( NumberFormatException nfe ) {
            String[] msg = new String[3];
            msg[0] ="Number of Trials you entered";
            msg[1] ="Is not recognized as a proper Integer number";
            msg[2] ="Please correct and try again";
            Handler.instance().popMessage( msg,
                                           "Number of Trial Incorrect input",
                                           "error" );
            return;
            
        }

        m_control.getCalcConditions().setTrials( numTrials );
    }

    /**
     * Stores the selected position of the confidence level combo as the confidence index.
     */
    private void onConfLevelChanged( ActionEvent event ) {
        m_control.getCalcConditions().setConfidenceIndex( cb_confLevel.getSelectedIndex() );  
    }

    /**
     * Any press whose modifiers are not exactly BUTTON3_MASK is treated as a selection and shows
     * that parameter's repeatability; a right press opens the popup for the currently selected
     * row.
     */
    private void onListMousePressed( MouseEvent event ) {
        if( event.getModifiers() != event.BUTTON3_MASK ) {
            showSelectedRepeatability( event );
            return;
        }
        // The popup acts on the list's selected row, not on the row under the pointer, and nothing
        // is shown when no row is selected.
        int index = lst_calcParameters.getSelectedIndex();
        if( index == -1 )
            return;
        FilmstackListModel model = (FilmstackListModel) lst_calcParameters.getModel();
        Parameter param = model.getParameter( index );
        String sParam = param.getName();
        ResultsConditions resConditions = m_control.getResultConditions();
        // Enables "Unset Parameter" only when the result conditions already hold this parameter,
        // so unsetParameter is reached only for a parameter that has a condition.
        if( resConditions.hasParameter( sParam ) )
            m_unsetItem.setEnabled( true );
        else
            m_unsetItem.setEnabled( false );            
				
        // The menu is placed at the press position relative to the list.
        m_menu.show( lst_calcParameters, event.getX(), event.getY() );
    }

    /**
     * Enables the Set Parameter button when a row is selected and fills the repeatability field
     * with that parameter's stored constraint; with no selection an error is shown instead.
     */
    private void showSelectedRepeatability( MouseEvent event ) {
        int index = -1;
        if( ( index = lst_calcParameters.getSelectedIndex() ) >= 0 ) {
            btn_setParameter.setEnabled( true );
        }
        else {
            String[] msg = new String[2];
            msg[0] = "Please first select the Parameter";
            msg[1] = "And set Repeatability";
            Handler.instance().popMessage( msg, "Parameter NOT selected", "error" );
            return;
        }
        FilmstackListModel paramModel = (FilmstackListModel)lst_calcParameters.getModel();
        Parameter param = paramModel.getParameter( index );
        ResultsConditions rConditions = m_control.getResultConditions(); 
        // For a parameter with no stored constraint the field is left unchanged, so it still shows
        // the previous parameter's value.
        if( rConditions.containsParameter( param.getName() ) ) {
            double repeat = rConditions.getConstraintValue( param.getName() );
            // Shown rounded to two decimals, for example 0.5 becomes "0.5" or "0.50" depending on
            // trimDoubleToString.
            String sConstr = UtilsLeo.trimDoubleToString( repeat, 2 );
            tf_repeatability.setText( sConstr );
        }
    }

    /**
     * Applies the Set Parameter button: validates the selection, the trial count and the
     * repeatability text in that order, then stores the parameter's constraint in the result
     * conditions. Each validation failure shows an error and stops before any later step.
     */
    private void setParameterRepeatability( ActionEvent event ) {
        int index = -1;
        if( ( index = lst_calcParameters.getSelectedIndex() ) < 0 ) {
            String[] msg = new String[2];
            msg[0] = "Please first select the Parameter";
            msg[1] = "And set Repeatability";
            Handler.instance().popMessage( msg, "Parameter NOT selected", "error" );
            return;
        }
        
        CalcConditions condition = m_control.getCalcConditions();
        int numTrials = 10;
        // Re-reads the trial count here as well, so a typed value is stored even if its own action
        // event was not processed.
        try{
            numTrials = Integer.parseInt( (String)cb_numTrials.getSelectedItem() );
        }
        catch( NumberFormatException nfe ) {
            String[] msg = new String[3];
            msg[0] ="Number of Trials you entered";
            msg[1] ="Is not recognized as a proper Integer number";
            msg[2] ="Please correct and try again";
            Handler.instance().popMessage( msg,
                                           "Number of Trial Incorrect input",
                                           "error" );
            return;
            
        }

        // Trials are committed before the repeatability text is parsed, so an invalid
        // repeatability still leaves the new trial count stored.
        condition.setTrials( numTrials );

        double repeatSpec = 0.0;
        try {
            // The field holds the value as typed; with the label "Repeatability Spec, %", 2 is
            // stored as 2.0, not 0.02.
            repeatSpec = UtilsLeo.stringToDouble( tf_repeatability.getText() );
        }
        catch( NumberFormatException numEx ) {
            String[] msg = new String[3];
            msg[0] = "Repetability input is NOT recognized";
            msg[1] = "As a valid number";
            msg[2] = "Please correct and try again";
            Handler.instance().popMessage( msg, "NOT valid repeatability input", "error" );
            return;
        }
        FilmstackListModel paramModel = (FilmstackListModel)lst_calcParameters.getModel();
        Parameter param = paramModel.getParameter( index );
        System.out.println( "Selected Parameter= " + param.getName() );
        ResultsConditions rConditions = m_control.getResultConditions(); 
        // In direct mode the Parameter is added with its spec; in aggregate mode it becomes an
        // aggregate entry whose calc-name list is just its own name, with the spec as the
        // constraint.
        if( !rConditions.isAggregate() )
            rConditions.addCalcParameter( param, repeatSpec );
        else
            rConditions.addAggregateCalcParameter( param.getName(), new String[]{param.getName()}, param.getValue(), repeatSpec );
        // The confidence index is stored again with every parameter set, matching the combo at
        // that moment.
        condition.setConfidenceIndex( cb_confLevel.getSelectedIndex() );

        //To update filmstack parameters
        m_control.updateFilmstackParameters();
    }

    /**
     * Removes the selected parameter's condition and refreshes the controller; reached from the
     * popup, which is only shown when a row is selected.
     */
    private void unsetParameter( ActionEvent event ) {
        int index = lst_calcParameters.getSelectedIndex();
        FilmstackListModel paramModel = (FilmstackListModel)lst_calcParameters.getModel();
        String sParam = paramModel.getParameter( index ).getName();
        ResultsConditions resConditions = m_control.getResultConditions();
        resConditions.removeCalcParameter( sParam );
        m_control.updateFilmstackParameters();
    }

    /**
     * Index 0 means relative and index 1 means absolute; a conversion runs only when the selection
     * differs from the current mode, so reselecting the active type changes nothing.
     */
    private void onRepeatTypeChanged(){
        int absolute = cb_repeatType.getSelectedIndex();
        logger.info("Selected index= "+absolute );
        ResultsConditions rResults = m_control.getResultConditions();
        if( absolute == 0 && rResults.isAbsolute() ) {
            rResults.convertFromAbsolute();
            logger.info("Convert From Absolute");
        }          
        else if( absolute == 1 && ! rResults.isAbsolute() ) {
            rResults.convertToAbsolute();
            logger.info("Convert to absolute");
        }
    }

    /**
     * Single dispatcher for every action source on the page; sources are compared by reference
     * against the widget fields, and an event from any other source is ignored.
     */
    class ActionClass implements ActionListener {
		 public void actionPerformed( ActionEvent event )
		 {
			  Object source = event.getSource();

           // Each source maps to exactly one handler, and the checks are mutually exclusive, so
           // their order does not affect which handler runs.
           if( source == btn_setParameter )
              setParameterRepeatability( event );
           else if( source == cb_confLevel )
              onConfLevelChanged( event );
           else if( source == cb_numTrials )
              onNumTrialsChanged( event );
           else if( source == cb_paramType )
              onParamTypeChanged( event );
			  else if( source == m_unsetItem )
				  unsetParameter( event );
			  else if( source == cb_repeatType )
				  onRepeatTypeChanged();
           else if( source == cb_estimateType )
              onEstimateTypeChanged( event );
		 }
	}
}
