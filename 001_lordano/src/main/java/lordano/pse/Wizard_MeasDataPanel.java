/*
 * Builds the wizard panel where the user defines one measured spectrum: a swept variable with its
 * range, point count and unit, a fixed variable with one value and unit, and the ellipsometric
 * parameters to measure, each with its own error model. The two combo boxes pick either wavelength
 * or angle, and their listeners keep the two on different quantities unless m_decouple is set.
 * assignError builds m_var and m_fixVar from the fields, opens the error dialog and stores the
 * resulting Repeatability in m_error under the parameter's label text. addSpectrum hands those
 * three values and the measured names to PseWizardCntl, then drops them so the next spectrum
 * starts empty. The inner MeasListAction, registered with the controller, reloads a stored
 * spectrum into the same widgets or deletes it.
 */
package lordano.pse;

import VisualNumerics.math.Statistics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Variable;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LabelListCellRenderer;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
 * Swing panel with two bordered halves: the top half holds the variable and fixed-variable
 * settings, and the bottom half holds the available and measured parameter lists, the add and
 * remove buttons, and the error controls.
 */
public class Wizard_MeasDataPanel extends JPanel { 

  /**
   * Colour and font shared by the four buttons, read once when the panel is built.
   */
  private Color button_clr = Handler.instance().getButtonBackground();
  private Font button_fnt = Constants.buttons_font;
  private String icons_dir = Constants.icons_directory;
  private Font title_fnt = Constants.title_font;
  private Font list_fnt = Constants.list_font;
    
  /**
   * Configuration read in initData, which supplies the default fixed variable, wavelength, angle
   * and point counts.
   */
  private TFProperties m_prop; 
  /**
   * Controller singleton that receives finished spectra and stores the spectrum definitions that
   * MeasListAction reads and removes.
   */
  private PseWizardCntl m_control;
  /**
   * Swept variable, rebuilt by each successful assignError or restored from a stored spectrum, and
   * passed on by addSpectrum; null after a spectrum is added.
   */
  private Variable m_var;
  /**
   * Fixed variable, whose minimum and maximum both hold the single fixed value and whose point
   * count is 1; follows the same life cycle as m_var.
   */
  private Variable m_fixVar;
  /**
   * Maps a measured parameter's label text to its Repeatability; created lazily and set to null
   * after addSpectrum hands it to the controller.
   */
  private HashMap m_error;
  /**
   * When true, the combo listeners stop forcing the variable and the fixed variable onto different
   * quantities; MeasListAction sets it while it loads both combos from a stored spectrum.
   */
  private boolean m_decouple = false;

  private JPanel p_measuredParams;
  private JPanel bp_bottomPanel;
  private JLabel lbl_availableParams;
  private JButton btn_addSpec;
  private JLabel lbl_pts;
  private JComboBox cb_fixedUnit;
  private JPanel p_availableParams;
  private JButton btn_error;
  private JScrollPane sp_measuredParams;
  private JTextField tf_measError;
  private JList lst_availableParams;
  private JLabel lbl_fixedVariable;
  private JLabel lbl_variableUnit;
  private JTextField tf_pts;
  private JLabel lbl_max;
  private JTextField tf_fixedValue;
  private JPanel bp_bottomRight;
  private JButton btn_add;
  private JPanel bp_buttonPanel;
  private JTextField tf_min;
  private JLabel lbl_fixedValue;
  private JComboBox cb_variableUnit;
  private JList lst_measuredParams;
  private JPanel bp_topPanel;
  private JLabel lbl_measuredParams;
  private JLabel lbl_fixedUnit;
  private JTextField tf_max;
  private JLabel lbl_Variable;
  private JLabel lbl_measError;
  private JLabel lbl_min;
  private JButton btn_remove;
  private JComboBox cb_Variable;
  private JComboBox cb_fixedVariable;
  private JScrollPane sp_availableParams;

  /**
   * Order matters: initComponents creates the widgets that initData fills, and initData assigns
   * m_control before setActionClass is called on it.
   */
  public Wizard_MeasDataPanel() {
    initComponents ();
    initData();  
    m_control.setActionClass(new MeasListAction()); 
  }

  /**
   * Loads the parameter names, disables the list buttons and picks the default variable pair; the
   * combo selections fire the change listeners, which read m_prop and m_control, so both fields
   * are assigned first.
   */
  public void initData() 
  {
        m_prop = TFPropMgr.instance().getConfig(null);
        m_control = PseWizardCntl.instance();
        LordanoListModel model;
        model = (LordanoListModel)lst_availableParams.getModel();
        model.addFreshArray(ElliPt.Label);
        btn_add.setEnabled(false);
        btn_remove.setEnabled(false);
        // A value of "1" makes Wavelength the swept variable and Angle the fixed one; any other
        // value gives the reverse.
        String spectral = m_prop.getProperty(TFProperties.DEFAULT_FIXED_VARIABLE, false).getValue();
        if(spectral.equals("1")){
          // The fixed combo is set first; if its listener finds the variable combo on the same
          // quantity, it moves that combo to the other one, and the second call then confirms the
          // intended choice.
          selectAngle(false);
          selectWavelength(true);
        }else{
          selectWavelength(false);
          selectAngle(true);
        }

  }

  /**
   * Index 0 is "Wavelength" in both combos, matching the order of the addItem calls in
   * initComponents; isVariable picks the swept combo over the fixed one.
   */
  private void selectWavelength(boolean isVariable)
  {
      if(isVariable) cb_Variable.setSelectedIndex(0);
      else cb_fixedVariable.setSelectedIndex(0);
  }
  /**
   * Index 1 is "Angle" in both combos, so this mirrors selectWavelength.
   */
  private void selectAngle(boolean isVariable)
  {
      if(isVariable)cb_Variable.setSelectedIndex(1);
      else cb_fixedVariable.setSelectedIndex(1);
  }


  
  /**
   * Builds the widget tree with GridBagLayout; in the top panel each label sits in one row and its
   * field sits in the row below, column by column, and the bottom panel holds the available list,
   * the buttons, the measured list and the error controls in columns 0 to 3.
   */
  private void initComponents() {
    bp_topPanel = new JPanel();
    cb_Variable = new JComboBox();
    lbl_Variable = new JLabel();
    lbl_fixedVariable = new JLabel();
    cb_fixedVariable = new JComboBox();
    tf_min = new JTextField();
    tf_max = new JTextField();
    tf_pts = new JTextField();
    cb_variableUnit = new JComboBox();
    tf_fixedValue = new JTextField();
    cb_fixedUnit = new JComboBox();
    lbl_min = new JLabel();
    lbl_max = new JLabel();
    lbl_pts = new JLabel();
    lbl_variableUnit = new JLabel();
    lbl_fixedValue = new JLabel();
    lbl_fixedUnit = new JLabel();
    bp_bottomPanel = new JPanel();
    p_availableParams = new JPanel();
    lbl_availableParams = new JLabel();
    sp_availableParams = new JScrollPane();
    lst_availableParams = new JList();
    p_measuredParams = new JPanel();
    lbl_measuredParams = new JLabel();
    sp_measuredParams = new JScrollPane();
    lst_measuredParams = new JList();
    bp_buttonPanel = new JPanel();
    btn_add = new JButton();
    btn_remove = new JButton();
    bp_bottomRight = new JPanel();
    btn_addSpec = new JButton();
    tf_measError = new JTextField();
    lbl_measError = new JLabel();
    btn_error = new JButton();
    GridBagConstraints gridBagConstraints1;

    setLayout (new GridBagLayout());
    setBorder (new TitledBorder(null, "Setting Measured Data", 2, 1));
    setMinimumSize(new Dimension(600, 300));
    setPreferredSize(new Dimension(750, 400));
    bp_topPanel.setLayout (new GridBagLayout());
    bp_topPanel.setBorder (new LineBorder(new Color(0, 0, 0)));
    bp_topPanel.setMinimumSize(new Dimension(750, 170));
    bp_topPanel.setPreferredSize(new Dimension(750, 170));
    // Alignment 0 is SwingConstants.CENTER; the same value centres every label in this panel.
    lbl_Variable.setHorizontalAlignment(0);
    lbl_Variable.setText("Variable");
    lbl_Variable.setMaximumSize(new Dimension(120, 20));
    lbl_Variable.setMinimumSize(new Dimension(120, 20));
    lbl_Variable.setPreferredSize(new Dimension(120, 20));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.anchor = GridBagConstraints.SOUTH;
    gridBagConstraints1.insets = new Insets(10, 20, 5, 5);
    bp_topPanel.add(lbl_Variable, gridBagConstraints1);

    cb_Variable.setMaximumSize(new Dimension(120, 25));
    cb_Variable.setMinimumSize(new Dimension(120, 25));
    cb_Variable.setPreferredSize(new Dimension(120, 25));
    // The items are added before the listener is attached, so the automatic selection of the first
    // item does not reach onVariableChanged while m_prop and m_control are still null.
    cb_Variable.addItem("Wavelength");
    cb_Variable.addItem("Angle");
    cb_Variable.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        Wizard_MeasDataPanel.dispatchVariableChanged(Wizard_MeasDataPanel.this, evt);
      }
    }
    );

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.anchor = GridBagConstraints.NORTH;
    gridBagConstraints1.insets = new Insets(0, 20, 5, 5);
    bp_topPanel.add(cb_Variable, gridBagConstraints1);

    lbl_fixedVariable.setHorizontalAlignment(0);
    lbl_fixedVariable.setText("Fixed Variable");
    lbl_fixedVariable.setMaximumSize(new Dimension(120, 20));
    lbl_fixedVariable.setMinimumSize(new Dimension(120, 20));
    lbl_fixedVariable.setPreferredSize(new Dimension(120, 20));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.insets = new Insets(10, 20, 5, 5);
    bp_topPanel.add(lbl_fixedVariable, gridBagConstraints1);

    cb_fixedVariable.setMaximumSize(new Dimension(120, 25));
    cb_fixedVariable.setMinimumSize(new Dimension(120, 25));
    cb_fixedVariable.setPreferredSize(new Dimension(120, 25));
    // As with cb_Variable, the items come before the listener, so construction does not run
    // onFixedVariableChanged.
    cb_fixedVariable.addItem("Wavelength");
    cb_fixedVariable.addItem("Angle");
    cb_fixedVariable.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        Wizard_MeasDataPanel.dispatchFixedVariableChanged(Wizard_MeasDataPanel.this, evt);
      }
    }
    );

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 3;
    gridBagConstraints1.anchor = GridBagConstraints.NORTH;
    gridBagConstraints1.insets = new Insets(0, 20, 50, 5);
    bp_topPanel.add(cb_fixedVariable, gridBagConstraints1);

    lbl_min.setHorizontalAlignment(0);
    lbl_min.setText("Min. Value");
    lbl_min.setMaximumSize(new Dimension(90, 20));
    lbl_min.setMinimumSize(new Dimension(90, 20));
    lbl_min.setPreferredSize(new Dimension(90, 20));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 1;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.anchor = GridBagConstraints.SOUTH;
    gridBagConstraints1.insets = new Insets(10, 30, 5, 10);
    bp_topPanel.add(lbl_min, gridBagConstraints1);

    tf_min.setMaximumSize(new Dimension(100, 25));
    tf_min.setMinimumSize(new Dimension(90, 25));
    tf_min.setPreferredSize(new Dimension(90, 25));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 1;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.anchor = GridBagConstraints.NORTH;
    gridBagConstraints1.insets = new Insets(0, 30, 5, 10);
    bp_topPanel.add(tf_min, gridBagConstraints1);

    lbl_fixedValue.setHorizontalAlignment(0);
    lbl_fixedValue.setText("Value");
    lbl_fixedValue.setMaximumSize(new Dimension(90, 20));
    lbl_fixedValue.setMinimumSize(new Dimension(90, 20));
    lbl_fixedValue.setPreferredSize(new Dimension(90, 20));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 1;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.insets = new Insets(10, 30, 5, 10);
    bp_topPanel.add(lbl_fixedValue, gridBagConstraints1);

    tf_fixedValue.setMaximumSize(new Dimension(100, 25));
    tf_fixedValue.setMinimumSize(new Dimension(90, 25));
    tf_fixedValue.setPreferredSize(new Dimension(90, 25));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 1;
    gridBagConstraints1.gridy = 3;
    gridBagConstraints1.anchor = GridBagConstraints.NORTH;
    gridBagConstraints1.insets = new Insets(0, 30, 50, 10);
    bp_topPanel.add(tf_fixedValue, gridBagConstraints1);

    lbl_max.setHorizontalAlignment(0);
    lbl_max.setText("Max. Value");
    lbl_max.setMaximumSize(new Dimension(90, 20));
    lbl_max.setMinimumSize(new Dimension(90, 20));
    lbl_max.setPreferredSize(new Dimension(90, 20));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 2;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.anchor = GridBagConstraints.SOUTH;
    gridBagConstraints1.insets = new Insets(10, 20, 5, 10);
    bp_topPanel.add(lbl_max, gridBagConstraints1);

    tf_max.setMaximumSize(new Dimension(100, 25));
    tf_max.setMinimumSize(new Dimension(90, 25));
    tf_max.setPreferredSize(new Dimension(90, 25));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 2;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.anchor = GridBagConstraints.NORTH;
    gridBagConstraints1.insets = new Insets(0, 20, 5, 10);
    bp_topPanel.add(tf_max, gridBagConstraints1);

    lbl_fixedUnit.setHorizontalAlignment(0);
    lbl_fixedUnit.setText("Unit");
    lbl_fixedUnit.setMaximumSize(new Dimension(90, 20));
    lbl_fixedUnit.setMinimumSize(new Dimension(90, 20));
    lbl_fixedUnit.setPreferredSize(new Dimension(90, 20));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 2;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.insets = new Insets(10, 20, 5, 10);
    bp_topPanel.add(lbl_fixedUnit, gridBagConstraints1);

    cb_fixedUnit.setMaximumSize(new Dimension(100, 25));
    cb_fixedUnit.setMinimumSize(new Dimension(100, 25));
    cb_fixedUnit.setPreferredSize(new Dimension(100, 25));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 2;
    gridBagConstraints1.gridy = 3;
    gridBagConstraints1.anchor = GridBagConstraints.NORTH;
    gridBagConstraints1.insets = new Insets(0, 20, 50, 10);
    bp_topPanel.add(cb_fixedUnit, gridBagConstraints1);

    lbl_pts.setHorizontalAlignment(0);
    lbl_pts.setText("Num. Points");
    lbl_pts.setMaximumSize(new Dimension(90, 20));
    lbl_pts.setMinimumSize(new Dimension(90, 20));
    lbl_pts.setPreferredSize(new Dimension(90, 20));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 3;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.ipadx = -10;
    gridBagConstraints1.anchor = GridBagConstraints.SOUTH;
    gridBagConstraints1.insets = new Insets(10, 20, 5, 10);
    bp_topPanel.add(lbl_pts, gridBagConstraints1);

    tf_pts.setMaximumSize(new Dimension(100, 25));
    tf_pts.setMinimumSize(new Dimension(90, 25));
    tf_pts.setPreferredSize(new Dimension(90, 25));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 3;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.anchor = GridBagConstraints.NORTH;
    gridBagConstraints1.insets = new Insets(0, 30, 10, 10);
    bp_topPanel.add(tf_pts, gridBagConstraints1);

    lbl_variableUnit.setHorizontalAlignment(0);
    lbl_variableUnit.setText("Unit");
    lbl_variableUnit.setMaximumSize(new Dimension(90, 20));
    lbl_variableUnit.setMinimumSize(new Dimension(90, 20));
    lbl_variableUnit.setPreferredSize(new Dimension(90, 20));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 4;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.anchor = GridBagConstraints.SOUTH;
    gridBagConstraints1.insets = new Insets(10, 20, 5, 100);
    bp_topPanel.add(lbl_variableUnit, gridBagConstraints1);

    cb_variableUnit.setMaximumSize(new Dimension(100, 25));
    cb_variableUnit.setMinimumSize(new Dimension(100, 25));
    cb_variableUnit.setPreferredSize(new Dimension(100, 25));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 4;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.anchor = GridBagConstraints.NORTH;
    gridBagConstraints1.insets = new Insets(0, 20, 10, 100);
    bp_topPanel.add(cb_variableUnit, gridBagConstraints1);

    // The top panel spans every column and takes weight in both directions, so it grows with the
    // wizard window.
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints1.fill = GridBagConstraints.BOTH;
    gridBagConstraints1.ipady = 20;
    gridBagConstraints1.insets = new Insets(10, 10, 0, 10);
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.weighty = 1.0;
    add(bp_topPanel, gridBagConstraints1);

    bp_bottomPanel.setLayout (new GridBagLayout());
    bp_bottomPanel.setBorder (new LineBorder(new Color(0, 0, 0)));
    bp_bottomPanel.setMinimumSize(new Dimension(750, 190));
    bp_bottomPanel.setPreferredSize(new Dimension(750, 190));
    p_availableParams.setLayout (new GridBagLayout());
    p_availableParams.setMinimumSize(new Dimension(150, 150));
    p_availableParams.setName("null");
    p_availableParams.setPreferredSize(new Dimension(150, 180));
    lbl_availableParams.setHorizontalAlignment(0);
    lbl_availableParams.setText("Available Parameters ");
    lbl_availableParams.setMaximumSize(new Dimension(125, 20));
    lbl_availableParams.setMinimumSize(new Dimension(125, 20));
    lbl_availableParams.setPreferredSize(new Dimension(125, 20));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints1.insets = new Insets(10, 10, 5, 10);
    gridBagConstraints1.anchor = GridBagConstraints.SOUTH;
    p_availableParams.add(lbl_availableParams, gridBagConstraints1);

    sp_availableParams.setMaximumSize(new Dimension(120, 32767));
    sp_availableParams.setMinimumSize(new Dimension(120, 120));
    sp_availableParams.setPreferredSize(new Dimension(120, 145));
    // The available list holds the plain strings cast back to String in addAvailableParam.
    lst_availableParams.setModel(new LordanoListModel());
    // Any press enables the Add button, even when no item ends up selected; addAvailableParam
    // returns on a null selection.
    lst_availableParams.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent evt) {
        Wizard_MeasDataPanel.dispatchEnableAddButton(Wizard_MeasDataPanel.this, evt);
      }
    }
    );

    sp_availableParams.setViewportView(lst_availableParams);

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.gridheight = GridBagConstraints.REMAINDER;
    gridBagConstraints1.insets = new Insets(0, 5, 0, 5);
    gridBagConstraints1.anchor = GridBagConstraints.NORTH;
    gridBagConstraints1.weighty = 1.0;
    p_availableParams.add(sp_availableParams, gridBagConstraints1);

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.gridheight = GridBagConstraints.REMAINDER;
    gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints1.weighty = 1.0;
    gridBagConstraints1.insets = new Insets(10, 50, 10, 5);
    bp_bottomPanel.add(p_availableParams, gridBagConstraints1);

    p_measuredParams.setLayout (new GridBagLayout());
    p_measuredParams.setMaximumSize(new Dimension(150, 32767));
    p_measuredParams.setMinimumSize(new Dimension(150, 150));
    p_measuredParams.setPreferredSize(new Dimension(150, 185));
    lbl_measuredParams.setHorizontalAlignment(0);
    lbl_measuredParams.setText("Measured Parameters ");
    lbl_measuredParams.setMaximumSize(new Dimension(125, 20));
    lbl_measuredParams.setMinimumSize(new Dimension(125, 20));
    lbl_measuredParams.setPreferredSize(new Dimension(125, 20));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.ipadx = 10;
    gridBagConstraints1.anchor = GridBagConstraints.SOUTH;
    gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
    p_measuredParams.add(lbl_measuredParams, gridBagConstraints1);

    sp_measuredParams.setMaximumSize(new Dimension(120, 32767));
    sp_measuredParams.setMinimumSize(new Dimension(120, 120));
    sp_measuredParams.setPreferredSize(new Dimension(120, 145));
    // The measured list holds JLabel elements, so their text is the parameter name and their icon
    // can mark an assigned error; the renderer is set to match.
    lst_measuredParams.setModel(new LordanoListModel());
    lst_measuredParams.setCellRenderer(new LabelListCellRenderer());
    // Pressing an entry shows that parameter's stored average error, if it has one.
    lst_measuredParams.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent evt) {
        Wizard_MeasDataPanel.dispatchShowErrorForParameter(Wizard_MeasDataPanel.this, evt);
      }
    }
    );

    sp_measuredParams.setViewportView(lst_measuredParams);

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.gridheight = GridBagConstraints.REMAINDER;
    gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
    gridBagConstraints1.anchor = GridBagConstraints.NORTH;
    gridBagConstraints1.weighty = 1.0;
    p_measuredParams.add(sp_measuredParams, gridBagConstraints1);

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 2;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.gridheight = GridBagConstraints.REMAINDER;
    gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints1.weighty = 1.0;
    gridBagConstraints1.insets = new Insets(10, 20, 10, 5);
    bp_bottomPanel.add(p_measuredParams, gridBagConstraints1);

    bp_buttonPanel.setLayout (new GridBagLayout());
    bp_buttonPanel.setMaximumSize(new Dimension(150, 32767));
    bp_buttonPanel.setMinimumSize(new Dimension(150, 150));
    bp_buttonPanel.setPreferredSize(new Dimension(150, 185));
    btn_add.setText("Add >>");
    btn_add.setMaximumSize(new Dimension(120, 26));
    btn_add.setMinimumSize(new Dimension(120, 26));
    btn_add.setPreferredSize(new Dimension(120, 26));
    btn_add.setBackground(button_clr);
    btn_add.setFont(button_fnt);
    btn_add.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        Wizard_MeasDataPanel.dispatchAddAvailableParam(Wizard_MeasDataPanel.this, evt);
      }
    }
    );

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.insets = new Insets(20, 5, 5, 10);
    bp_buttonPanel.add(btn_add, gridBagConstraints1);

    btn_remove.setText("<< Remove");
    btn_remove.setMaximumSize(new Dimension(120, 26));
    btn_remove.setMinimumSize(new Dimension(120, 26));
    btn_remove.setPreferredSize(new Dimension(120, 26));
    btn_remove.setBackground(button_clr);
    btn_remove.setFont(button_fnt);
    btn_remove.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        Wizard_MeasDataPanel.dispatchRemoveMeasuredParam(Wizard_MeasDataPanel.this, evt);
      }
    }
    );

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.insets = new Insets(5, 5, 40, 10);
    bp_buttonPanel.add(btn_remove, gridBagConstraints1);

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 1;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.gridheight = GridBagConstraints.REMAINDER;
    gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints1.insets = new Insets(10, 20, 10, 5);
    bp_bottomPanel.add(bp_buttonPanel, gridBagConstraints1);

    bp_bottomRight.setLayout (new GridBagLayout());
    bp_bottomRight.setMaximumSize(new Dimension(150, 32767));
    bp_bottomRight.setMinimumSize(new Dimension(150, 150));
    bp_bottomRight.setPreferredSize(new Dimension(150, 185));
    btn_addSpec.setText("Add Spectrum");
    btn_addSpec.setMaximumSize(new Dimension(120, 26));
    btn_addSpec.setMinimumSize(new Dimension(120, 26));
    btn_addSpec.setPreferredSize(new Dimension(120, 26));
    btn_addSpec.setBackground(button_clr);
    btn_addSpec.setFont(button_fnt);
    btn_addSpec.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        Wizard_MeasDataPanel.dispatchAddSpectrum(Wizard_MeasDataPanel.this, evt);
      }
    }
    );

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 3;
    gridBagConstraints1.anchor = GridBagConstraints.SOUTH;
    gridBagConstraints1.insets = new Insets(10, 10, 10, 20);
    bp_bottomRight.add(btn_addSpec, gridBagConstraints1);

    // Display only: assignError and showErrorForParameter write the average error here.
    tf_measError.setEnabled(false);
    tf_measError.setMaximumSize(new Dimension(90, 20));
    tf_measError.setMinimumSize(new Dimension(90, 20));
    tf_measError.setPreferredSize(new Dimension(90, 20));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.anchor = GridBagConstraints.NORTH;
    gridBagConstraints1.insets = new Insets(5, 40, 5, 40);
    bp_bottomRight.add(tf_measError, gridBagConstraints1);

    lbl_measError.setHorizontalAlignment(0);
    lbl_measError.setText("Average Error");
    lbl_measError.setMaximumSize(new Dimension(120, 16));
    lbl_measError.setMinimumSize(new Dimension(120, 16));
    lbl_measError.setPreferredSize(new Dimension(120, 16));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.anchor = GridBagConstraints.SOUTH;
    gridBagConstraints1.insets = new Insets(5, 10, 0, 10);
    bp_bottomRight.add(lbl_measError, gridBagConstraints1);

    btn_error.setText("Set Error");
    btn_error.setMaximumSize(new Dimension(120, 26));
    btn_error.setMinimumSize(new Dimension(120, 26));
    btn_error.setPreferredSize(new Dimension(120, 26));
    btn_error.setBackground(button_clr);
    btn_error.setFont(button_fnt);
    btn_error.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        Wizard_MeasDataPanel.dispatchAssignError(Wizard_MeasDataPanel.this, evt);
      }
    }
    );

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.insets = new Insets(30, 5, 5, 20);
    bp_bottomRight.add(btn_error, gridBagConstraints1);

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 3;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.gridheight = GridBagConstraints.REMAINDER;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.insets = new Insets(10, 30, 10, 20);
    gridBagConstraints1.weighty = 1.0;
    bp_bottomPanel.add(bp_bottomRight, gridBagConstraints1);

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints1.gridheight = GridBagConstraints.REMAINDER;
    gridBagConstraints1.fill = GridBagConstraints.BOTH;
    gridBagConstraints1.insets = new Insets(10, 10, 22, 10);
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.weighty = 1.0;
    add(bp_bottomPanel, gridBagConstraints1);

  }

 /**
  * Collects the current range settings into new m_var and m_fixVar objects, then opens the error
  * table for the selected measured parameter, seeded with its stored Repeatability or a new
  * PolynomRepeatability. A non-numeric min, max, point count or fixed value ends the method
  * without opening the dialog; in the last case m_var and m_fixVar have already been replaced.
  */
 private void assignError(ActionEvent evt) { 
  if(lst_measuredParams.getSelectedIndex()==-1){
        String[] message = new String[3];
        message[0] = "Measured Parameter is NOT SELECTED";
        message[1] = "Please select measured Parameter";
        message[2] = "Before assigning errors";
        String level = "error";
        Handler.instance().popMessage(message, "Parameter NOT  selected", level);
        return;
  }
  // The label text is the key used in m_error and the name passed to getUnitMatch.
  String name = ((JLabel)lst_measuredParams.getSelectedValue()).getText();
  double minValue, maxValue;
  int pts;
  try {
     minValue = UtilsLeo.stringToDouble(tf_min.getText());
     maxValue = UtilsLeo.stringToDouble(tf_max.getText());
     pts = Integer.parseInt(tf_pts.getText());
  }catch(NumberFormatException e) {
      return ;
  }
  // The Variable's name is the combo text, "Wavelength" or "Angle"; min and max are given with the
  // unit combo's index, so that index has to match the order of the labels loaded into the unit
  // combo.
  m_var = new Variable((String)cb_Variable.getSelectedItem());
  m_var.numPoints = pts;
  int unit = cb_variableUnit.getSelectedIndex();
  m_var.setMinValue(minValue, unit);
  m_var.setMaxValue(maxValue, unit);

  m_fixVar = new Variable((String)cb_fixedVariable.getSelectedItem());
  double fixedValue;
  try {
     fixedValue = UtilsLeo.stringToDouble(tf_fixedValue.getText());
  }catch(NumberFormatException e) {
      return ;
  }
  int fixedUnit = cb_fixedUnit.getSelectedIndex();

  // A fixed variable is a range with one point, for example 70 in unit index 1, which gives min
  // 70, max 70 and numPoints 1.
  m_fixVar.setMinValue(fixedValue, fixedUnit);
  m_fixVar.setMaxValue(fixedValue, fixedUnit);
  m_fixVar.numPoints = 1;

  // Turns the parameter label into the integer ElliPt type passed to the error table model.
  int elliType = UtilsLeo.getUnitMatch("ElliPt", name);
  
  ErrorInputTable errorTable = new ErrorInputTable(UtilsLeo.getFrame(), true);
  ErrorInputTableModel errorModel;
  errorModel = new ErrorInputTableModel(m_var, m_fixVar, elliType);
  Repeatability error = null;
  // The assignment inside the condition keeps any stored Repeatability for this name; a name with
  // no entry, or a null map, starts with a fresh PolynomRepeatability.
  if(m_error == null || (error = (Repeatability)m_error.get(name)) == null) {
      error = new PolynomRepeatability();
  }
  else if(!error.getRangesArray().isEmpty()){
      errorModel.setCoefficient(true);
      errorTable.setType(1);
  }
  errorModel.setError(error);
  errorTable.setModel(errorModel);
  errorTable.setRepeatability(error);
  UtilsLeo.centerDialog(errorTable);
  errorTable.show();
  // The edited error is kept only when getPeer() is non-null after show() returns; otherwise
  // m_error and the icon stay unchanged.
  if(errorTable.getPeer() != null) {
    if(m_error == null)  m_error = new HashMap();
    error = errorModel.getRepeatability();
    double[] se = error.getSpectralDependence();
    // Shows the mean of the per-point spectral dependence, for example 0.01, 0.02 and 0.03 average
    // to 0.02, trimmed by trimDoubleToString with 4 as its digit argument.
    tf_measError.setText(UtilsLeo.trimDoubleToString(Statistics.average(se),4));
    // Keyed by the same label text as name, then the label gets the check icon so the list shows
    // which parameters have an error assigned.
    m_error.put(((JLabel)lst_measuredParams.getSelectedValue()).getText(), error);
    ((JLabel)lst_measuredParams.getSelectedValue()).setIcon(Handler.instance().getImage("check.gif"));
  }
  
 }
    /* Select Error for selected Parameter */  


 private void showErrorForParameter(MouseEvent evt) { 
   // Returns quietly on no selection, a label without text, or a parameter with no stored error,
   // leaving the previous average in the field.
   Object object = lst_measuredParams.getSelectedValue();
   if(object == null) return;
   String name = ((JLabel)object).getText();
   if(name == null) return;
   if(m_error == null || (object = m_error.get(name))==null) return;
   
   Repeatability error = (Repeatability)object;
   double[]se = error.getSpectralDependence();
    tf_measError.setText(UtilsLeo.trimDoubleToString(Statistics.average(se),4));
 
 }

 /**
  * Enables the Add button on any press in the available list; the button starts disabled in
  * initData.
  */
 private void enableAddButton(MouseEvent evt) { 
   btn_add.setEnabled(true);
 
 } /* Add Spectrum to definition */  

 /**
  * Checks that at least one parameter is measured and that each one has an entry in m_error,
  * showing an error popup and returning at the first failure. It then passes the range and error
  * state to the controller.
  */
 private void addSpectrum(ActionEvent evt) { 
  LordanoListModel measuredModel;
  measuredModel = (LordanoListModel)lst_measuredParams.getModel();
  int size = measuredModel.size();
  if(size == 0) {

        String[] message = new String[4];
        message[0] = "NO PARAMETERS Selected";
        message[1] = "Please selected Measured Parameters,";
        message[2] = "Assign measurement errors";
        message[3] = "Before adding Spectrum";
        String level = "error";
        Handler.instance().popMessage(message, "NO PARAMETERS SELECTED", level);
        return;
  }else{
    // Stops at the first parameter without an error, so the popup names only that one.
    for(int i=0; i < size; i++){
        String str = ((JLabel)measuredModel.get(i)).getText();
        if(m_error == null || m_error.get(str) == null) {
            
        String[] message = new String[4];
        message[0] = "ERRORS ARE NOT ASSIGNED";
        message[1] = "Please assign measurement errors";
        message[2] = "To following parameter: "+str;
        message[3] = "Before adding Spectrum";
        String level = "error";
        Handler.instance().popMessage(message, "ERRORS ARE NOT ASSIGNED", level);
        return;
        }
    
    }
  }
  // The names come from the measured list's current order, so they pair with the m_error entries
  // by name rather than by position.
  String[] spectral = new String[size];
  measuredModel.copyLabelsIntoString(spectral);
  // Uses the m_var and m_fixVar built by the last assignError or restored from a stored spectrum,
  // not the text fields as they stand now.
  m_control.addSpecToDefinition(m_var, m_fixVar, spectral, m_error);

  // The panel drops its references to the objects it handed to the controller, so the next
  // assignError builds new variables and a new map instead of changing the spectrum just added;
  // the measured list itself is left as it is.
  m_var = null;
  m_fixVar = null;
  m_error = null;

  
 } /* Remove selected parameter from  Measured list*/  

 /**
  * Removes the selected JLabel; its entry in m_error stays, so adding the same name again finds
  * its earlier error.
  */
 private void removeMeasuredParam(ActionEvent evt) { 
  DefaultListModel model;
  Object selected = lst_measuredParams.getSelectedValue();
  if(selected == null) return;
  model = (DefaultListModel)lst_measuredParams.getModel();
  model.removeElement(selected);

 } /* Add selected parameter to  Measured list*/  

 /**
  * Adds the selected available name to the measured list as a new JLabel unless that name is
  * already there, then enables Remove.
  */
 private void addAvailableParam(ActionEvent evt) { 
  DefaultListModel model;
  String selected = (String)lst_availableParams.getSelectedValue();
  if(selected == null) return;
  model = (DefaultListModel)lst_measuredParams.getModel();
  // contains only matches elements that equal the String itself; the loop covers JLabel elements
  // by text, so adding a name a second time sets present and adds nothing.
  boolean present = model.contains(selected);
  for(int i=0; i < model.size(); i++){
    Object item = model.get(i);
    if(item instanceof JLabel && selected.equals(((JLabel)item).getText())) present = true;
  }
  if(!present){
    JLabel label = new JLabel(selected);
    model.addElement(label);
  }
  btn_remove.setEnabled(true);

 }
 
 /**
  * Reloads the fixed unit combo with the labels for the chosen quantity, fills the value field
  * from the configured default and selects unit index 1, which needs at least two unit labels.
  */
 private void onFixedVariableChanged(ActionEvent evt) { 
     String variable = (String)cb_fixedVariable.getSelectedItem();
     String[] field;
     // removeAllItems comes first so units from the previous quantity never remain.
     cb_fixedUnit.removeAllItems();
     field = UtilsLeo.getArrayField(variable, "Label");
     for(int i=0; i < field.length; i++) cb_fixedUnit.addItem(field[i]);
     if(variable.equals("Wavelength")){
         tf_fixedValue.setText(m_prop.getProperty(TFProperties.DEFAULT_WL, false).getValue());
         cb_fixedUnit.setSelectedIndex(1);
         // Unless decoupled, a fixed Wavelength moves the swept variable to Angle when both would
         // be Wavelength; that selection then runs onVariableChanged, which finds no clash.
         if(!m_decouple&& cb_Variable.getSelectedIndex()==0)selectAngle(true);
         
     }else{
         tf_fixedValue.setText(m_prop.getProperty(TFProperties.DEFAULT_ANGLE, false).getValue());
         cb_fixedUnit.setSelectedIndex(1);
         // Unless decoupled, a fixed Angle moves the swept variable to Wavelength when both would
         // be Angle.
         if(!m_decouple&& cb_Variable.getSelectedIndex()==1)selectWavelength(true);
     }
    

 
 } /* If variable = Wavelength, fixed variable = angle  
    otherwise wavelength */  

 private void onVariableChanged(ActionEvent evt) { 
    // Refills the variable unit combo, loads the default range and point count for the chosen
    // quantity, and keeps the fixed combo on the other quantity unless m_decouple is set.
    String variable = (String)cb_Variable.getSelectedItem();
    String[] field;
    cb_variableUnit.removeAllItems();
    field = UtilsLeo.getArrayField(variable, "Label");
    for(int i=0; i < field.length; i++) cb_variableUnit.addItem(field[i]);
    if(variable.equals("Wavelength")){
        // The wavelength range comes from the controller's film stack, read in nanometres and
        // trimmed to the significant digits for that unit, rather than from configuration.
        FilmStack stack = m_control.getFilmstack();
        tf_min.setText(UtilsLeo.trimDoubleToString(stack.getMinWavelength().getValue(Wavelength.NM),Wavelength.getSignDigit(Wavelength.NM)));
        tf_max.setText(UtilsLeo.trimDoubleToString(stack.getMaxWavelength().getValue(Wavelength.NM),Wavelength.getSignDigit(Wavelength.NM)));
        tf_pts.setText(m_prop.getProperty(TFProperties.DEFAULT_NUM_POINTS_WL, false).getValue());
        cb_variableUnit.setSelectedIndex(1);
        // With both combos on Wavelength, the fixed combo moves to Angle, and its listener then
        // refills the fixed value and unit.
        if(!m_decouple&& cb_fixedVariable.getSelectedIndex()==0)selectAngle(false);
        
    }else{
        // Angle ranges and point counts come straight from configuration strings, written as they
        // are.
        tf_min.setText(m_prop.getProperty(TFProperties.DEFAULT_MIN_ANGLE, false).getValue());
        tf_max.setText(m_prop.getProperty(TFProperties.DEFAULT_MAX_ANGLE, false).getValue());
        tf_pts.setText(m_prop.getProperty(TFProperties.DEFAULT_NUM_POINTS_ANGLE, false).getValue());
        cb_variableUnit.setSelectedIndex(1);
        // With both combos on Angle, the fixed combo moves to Wavelength.
        if(!m_decouple&& cb_fixedVariable.getSelectedIndex()==1)selectWavelength(false);
    }
 } 

  /**
   * Static forwarders used by the anonymous listeners created in initComponents, each passing the
   * event to the matching private handler.
   */
  static void dispatchVariableChanged(Wizard_MeasDataPanel panel, ActionEvent event) {
    panel.onVariableChanged(event);
  }

  static void dispatchFixedVariableChanged(Wizard_MeasDataPanel panel, ActionEvent event) {
    panel.onFixedVariableChanged(event);
  }

  static void dispatchEnableAddButton(Wizard_MeasDataPanel panel, MouseEvent event) {
    panel.enableAddButton(event);
  }

  static void dispatchShowErrorForParameter(Wizard_MeasDataPanel panel, MouseEvent event) {
    panel.showErrorForParameter(event);
  }

  static void dispatchAddAvailableParam(Wizard_MeasDataPanel panel, ActionEvent event) {
    panel.addAvailableParam(event);
  }

  static void dispatchRemoveMeasuredParam(Wizard_MeasDataPanel panel, ActionEvent event) {
    panel.removeMeasuredParam(event);
  }

  static void dispatchAddSpectrum(Wizard_MeasDataPanel panel, ActionEvent event) {
    panel.addSpectrum(event);
  }

  static void dispatchAssignError(Wizard_MeasDataPanel panel, ActionEvent event) {
    panel.assignError(event);
  }


/**
 * Listener that the controller attaches to the list of stored spectra: a left press loads the
 * chosen spectrum back into the panel, a right press opens the controller's popup, and
 * actionPerformed deletes the last chosen spectrum.
 */
public class MeasListAction extends MouseAdapter implements ActionListener {

    /**
     * Set by each mousePressed; list is assigned before selectedName, so a non-null selectedName
     * means list is also set.
     */
    String selectedName = null;
    JList list = null; 

    public void mousePressed(MouseEvent event) {
        list = (JList)event.getSource();
        selectedName = (String)list.getSelectedValue();
        if(selectedName == null) return;
        // The modifiers must equal BUTTON3_MASK exactly, so a right press with a modifier key held
        // goes to the load branch instead of the popup.
        if(event.getModifiers() == event.BUTTON3_MASK) {
            getControl(Wizard_MeasDataPanel.this).getMeasPopup().show(list, 100,15);
            return;
        }else {
            int[] measParam = null;
            Repeatability[] vector;
            // Looks up the stored spectrum by the name shown in the list and copies its variables
            // straight into m_var and m_fixVar.
            SpecDefinition.SpecSet spec = getControl(Wizard_MeasDataPanel.this).getDefinition().getSpecSet(selectedName);
            Wizard_MeasDataPanel.setVariable(Wizard_MeasDataPanel.this, spec.getVariable());
            Wizard_MeasDataPanel.setFixedVariable(Wizard_MeasDataPanel.this, spec.getFixedVariable());
            measParam = spec.getMeasList();
            vector = spec.getSDVector();
            // The stored measurement list is a set of integer codes; the controller turns them
            // back into parameter names in the same order as the error vector.
            String[] param = getControl(Wizard_MeasDataPanel.this).reverseMeasParam(measParam);
            // Decoupling stops the combo listeners from swapping quantities while both combos are
            // set from the stored spectrum.
            setDecouple(Wizard_MeasDataPanel.this, true);
            // Choosing the combos runs their listeners, which overwrite the text fields and unit
            // combos with defaults, so the stored values are written only after this block.
            if(getVariable(Wizard_MeasDataPanel.this).getName().equals("Wavelength")){
                selectWavelength(true);
                selectAngle(false);
            }else{
                selectWavelength(false);
                selectAngle(true);
            }
            // The fixed variable's min holds its single value, shown with that variable's own
            // significant digits.
            getFixedValueField(Wizard_MeasDataPanel.this).setText(UtilsLeo.trimDoubleToString(getFixedVariable(Wizard_MeasDataPanel.this).getMinValue(),getFixedVariable(Wizard_MeasDataPanel.this).getSignDigit()));
            // The unit index is restored after the listener has refilled the unit combo with
            // labels for the chosen quantity.
            getFixedUnitBox(Wizard_MeasDataPanel.this).setSelectedIndex(getFixedVariable(Wizard_MeasDataPanel.this).getUnit());
            getMinField(Wizard_MeasDataPanel.this).setText(UtilsLeo.trimDoubleToString(getVariable(Wizard_MeasDataPanel.this).getMinValue(),getVariable(Wizard_MeasDataPanel.this).getSignDigit()));
            getMaxField(Wizard_MeasDataPanel.this).setText(UtilsLeo.trimDoubleToString(getVariable(Wizard_MeasDataPanel.this).getMaxValue(),getVariable(Wizard_MeasDataPanel.this).getSignDigit()));
            getPointsField(Wizard_MeasDataPanel.this).setText(String.valueOf(getVariable(Wizard_MeasDataPanel.this).numPoints));
            getVariableUnitBox(Wizard_MeasDataPanel.this).setSelectedIndex(getVariable(Wizard_MeasDataPanel.this).getUnit());
            LordanoListModel model = (LordanoListModel)getMeasuredList(Wizard_MeasDataPanel.this).getModel();
            // The names are added as labels to whatever the measured list already holds; the list
            // is not cleared first.
            model.addLabelArray(param);
            restoreErrors(vector, param);
            // Coupling is turned back on only after every widget has been restored.
            setDecouple(Wizard_MeasDataPanel.this,false);
        }
        
    }
    /**
     * Replaces the error map's contents with the stored errors, pairing names and Repeatability
     * objects by index, so vector must have at least as many entries as param; an existing map is
     * cleared rather than replaced.
     */
    private void restoreErrors(Repeatability[] vector, String[] param) {

        if(getErrorMap(Wizard_MeasDataPanel.this) != null) getErrorMap(Wizard_MeasDataPanel.this).clear();
        else setErrorMap(Wizard_MeasDataPanel.this, new HashMap());
        int len = param.length; 
        for(int i=0; i < len; i++){
            getErrorMap(Wizard_MeasDataPanel.this).put(param[i], vector[i]);
        }
    }

    /**
     * Removes the last chosen spectrum from the controller's definition and from the list it was
     * chosen in, then empties the measured list and drops the error entries for the names it held;
     * nothing happens before a spectrum has been chosen.
     */
    public void actionPerformed(ActionEvent event) {
        if(selectedName == null) return;
        getControl(Wizard_MeasDataPanel.this).getDefinition().removeSpec(selectedName);
        DefaultListModel model = (DefaultListModel)list.getModel();
        model.removeElement(selectedName);
        DefaultListModel msModel = (DefaultListModel)getMeasuredList(Wizard_MeasDataPanel.this).getModel();
        int size = msModel.getSize();
        if(size != 0){
            String str = "";
            Object label;
            for(int i=0; i < size; i++){
                label = msModel.getElementAt(i);
                // Measured entries may be JLabels or plain strings, so both are read for the name.
                if(label instanceof JLabel){
                    str = ((JLabel)label).getText();
                }else str = (String)label;
                if(getErrorMap(Wizard_MeasDataPanel.this) != null) getErrorMap(Wizard_MeasDataPanel.this).remove(str);
            }
            msModel.clear();
        }
        
    }
}

  /**
   * Static accessors from here on let MeasListAction read and replace the panel's private state
   * through an explicit panel argument; each setter returns the value it stored.
   */
  static PseWizardCntl getControl(Wizard_MeasDataPanel panel) {
    return panel.m_control;
  }

  static Variable setVariable(Wizard_MeasDataPanel panel, Variable value) {
    return panel.m_var = value;
  }

  static Variable setFixedVariable(Wizard_MeasDataPanel panel, Variable value) {
    return panel.m_fixVar = value;
  }

  static boolean setDecouple(Wizard_MeasDataPanel panel, boolean value) {
    return panel.m_decouple = value;
  }

  static Variable getVariable(Wizard_MeasDataPanel panel) {
    return panel.m_var;
  }

  /**
   * Static forwarders to selectWavelength and selectAngle, which take the panel as an argument.
   */
  static void dispatchSelectWavelength(Wizard_MeasDataPanel panel, boolean isVariable) {
    panel.selectWavelength(isVariable);
  }

  static void dispatchSelectAngle(Wizard_MeasDataPanel panel, boolean isVariable) {
    panel.selectAngle(isVariable);
  }

  static Variable getFixedVariable(Wizard_MeasDataPanel panel) {
    return panel.m_fixVar;
  }

  static JTextField getFixedValueField(Wizard_MeasDataPanel panel) {
    return panel.tf_fixedValue;
  }

  static JComboBox getFixedUnitBox(Wizard_MeasDataPanel panel) {
    return panel.cb_fixedUnit;
  }

  static JTextField getMinField(Wizard_MeasDataPanel panel) {
    return panel.tf_min;
  }

  static JTextField getMaxField(Wizard_MeasDataPanel panel) {
    return panel.tf_max;
  }

  static JTextField getPointsField(Wizard_MeasDataPanel panel) {
    return panel.tf_pts;
  }

  static JComboBox getVariableUnitBox(Wizard_MeasDataPanel panel) {
    return panel.cb_variableUnit;
  }

  static JList getMeasuredList(Wizard_MeasDataPanel panel) {
    return panel.lst_measuredParams;
  }

  /**
   * Returns the live error map, which may be null, so callers that add entries must create it
   * first, as restoreErrors does.
   */
  static HashMap getErrorMap(Wizard_MeasDataPanel panel) {
    return panel.m_error;
  }

  static HashMap setErrorMap(Wizard_MeasDataPanel panel, HashMap value) {
    return panel.m_error = value;
  }

}
