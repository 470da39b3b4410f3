/*
 * Edits a spectrum definition: which of wavelength and angle is swept and which is held fixed, the
 * fixed value, the sweep's min and max, a step size or point count, and the measured parameter.
 * One shared listener does three jobs: it keeps the two variable boxes on different choices, locks
 * the fixed variable to Angle for some parameters, and rewrites the third range field when the
 * Step/Pts choice changes. loadSpec fills the controls from a spec element, isInputValid checks
 * them and marks bad fields, and toXml builds a new spec element that always stores a point count.
 */
package lordano.ui.dialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdom.Element;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;

class SpectrumPanel extends JPanel {
	JTextField tf_min, tf_max, tf_pts;
	JComboBox cb_fixVar, cb_specVar, cb_step, cb_Parameter;
	JTextField tf_value;
	/**
	 * Shows whether tf_pts currently holds a step size or a point count; updateStepLabel keeps it
	 * in line with cb_step.
	 */
	JLabel lbl_pts;
	cb_Action actionCB;

	/**
	 * Index 0 is Step and index 1 is Pts. Several methods compare against these entries, so their
	 * order matters.
	 */
	String[] STEP_OPTIONS = {"Step","Pts" };
	/**
	 * Both variable boxes use this order. The listener compares their selected indices, and entry
	 * 1 is the one checkRanges caps at 90.
	 */
	String[] VARIABLES = { "Wavelength", "Angle" };
	/**
	 * Holds the last loaded or built spec element; toXml replaces it on every call.
	 */
	Element m_xmlSpec;

	SpectrumPanel() {
		super(true);
		buildLayout();
	}
	private void buildLayout() {
		setBorder(Constants.getBorder(1, "Spectrum Definition"));
		this.actionCB = new cb_Action();

		JPanel VariablesPane = new JPanel();
		VariablesPane.setBorder(Constants.getBorder(1, "Variable"));
		GridBagLayout VariablesLayout = new GridBagLayout();
		VariablesPane.setLayout(VariablesLayout);

		JLabel lbl_specVar = new JLabel("Spectral Variable");
		cb_specVar = new JComboBox(VARIABLES);
		cb_specVar.setPreferredSize(new Dimension(120, 20));
		cb_specVar.setSelectedIndex(0);
		cb_specVar.addActionListener(this.actionCB);
		// This constraints object is shared by all three inner panels and the outer layout.
		// Weights stay zero and fill stays NONE until the outer layout sets them near the end of
		// buildLayout.
		GridBagConstraints gbcVars = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
		VariablesLayout.setConstraints(lbl_specVar, gbcVars);
		VariablesPane.add(lbl_specVar);
		gbcVars.gridx = 1;
		VariablesLayout.setConstraints(cb_specVar, gbcVars);
		VariablesPane.add(cb_specVar);

		JLabel lbl_fixVar = new JLabel("Fixed Variable");
		cb_fixVar = new JComboBox(VARIABLES);
		cb_fixVar.setPreferredSize(new Dimension(120, 20));
		// Wavelength starts as spectral and Angle as fixed, so the two boxes already differ before
		// the listener has to separate them.
		cb_fixVar.setSelectedIndex(1);
		cb_fixVar.addActionListener(this.actionCB);
		gbcVars.gridx = 0;
		gbcVars.gridy = 1;
		VariablesLayout.setConstraints(lbl_fixVar, gbcVars);
		VariablesPane.add(lbl_fixVar);
		gbcVars.gridx = 1;
		VariablesLayout.setConstraints(cb_fixVar, gbcVars);
		VariablesPane.add(cb_fixVar);

		JLabel lbl_value = new JLabel("Value");
		gbcVars.gridx = 2;
		gbcVars.gridy = 0;
		VariablesLayout.setConstraints(lbl_value, gbcVars);
		VariablesPane.add(lbl_value);
		tf_value = Handler.instance().createTextField("", 50, 20, new String[] { "Value of the Fixed Variable" });
		gbcVars.gridx = 2;
		gbcVars.gridy = 1;
		VariablesLayout.setConstraints(tf_value, gbcVars);
		VariablesPane.add(tf_value);

		JPanel Range = new JPanel();
		Range.setBorder(Constants.getBorder(1, "Spectral Range"));
		GridBagLayout gbc = new GridBagLayout();
		Range.setLayout(gbc);

		JLabel lbl_min = new JLabel("Min");
		gbcVars.gridx = 0;
		gbcVars.gridy = 0;
		gbc.setConstraints(lbl_min, gbcVars);
		Range.add(lbl_min);
		tf_min = Handler.instance().createTextField("", 50, 20, new String[] { "Spectral range minimum value" });
		gbcVars.gridy = 1;
		gbc.setConstraints(tf_min, gbcVars);
		Range.add(tf_min);

		JLabel lbl_max = new JLabel("Max");
		gbcVars.gridx = 1;
		gbcVars.gridy = 0;
		gbc.setConstraints(lbl_max, gbcVars);
		Range.add(lbl_max);
		tf_max = Handler.instance().createTextField("", 50, 20, new String[] { "Spectral range maximum value" });
		gbcVars.gridx = 1;
		gbcVars.gridy = 1;
		gbc.setConstraints(tf_max, gbcVars);
		Range.add(tf_max);

		// Starts as Step to match cb_step's first item, which is selected by default.
		lbl_pts = new JLabel("Step"); //or Pts
		gbcVars.gridx = 2;
		gbcVars.gridy = 0;
		gbc.setConstraints(lbl_pts, gbcVars);
		Range.add(lbl_pts);
		tf_pts = Handler.instance().createTextField("", 50, 20, new String[] { "Number of points in spectrum" });
		gbcVars.gridx = 2;
		gbcVars.gridy = 1;
		gbc.setConstraints(tf_pts, gbcVars);
		Range.add(tf_pts);

		cb_step = new JComboBox(STEP_OPTIONS);
		cb_step.addActionListener(this.actionCB);
		cb_step.setPreferredSize(new Dimension(50, 20));
		gbcVars.gridx = 3;
		gbcVars.gridy = 1;
		gbc.setConstraints(cb_step, gbcVars);
		Range.add(cb_step);

		JPanel paramPanel = new JPanel();
		GridBagLayout pLayout = new GridBagLayout();
		paramPanel.setLayout(pLayout);
		gbcVars.gridx = 0;
		gbcVars.gridy = 0;
		JLabel lbl_Parameter = new JLabel("Measured Parameter");
		pLayout.setConstraints(lbl_Parameter, gbcVars);
		paramPanel.add(lbl_Parameter);

		cb_Parameter = new JComboBox();
		cb_Parameter.setModel(new DefaultComboBoxModel());
		cb_Parameter.addActionListener(this.actionCB);
		cb_Parameter.setPreferredSize(new Dimension(120, 20));
		gbcVars.gridx = 1;
		pLayout.setConstraints(cb_Parameter, gbcVars);
		paramPanel.add(cb_Parameter);
		
		// Stacks the three inner panels in one column, and each grows with the panel.
		GridBagLayout jPanel1Layout = new GridBagLayout();
		this.setLayout(jPanel1Layout);
		gbcVars.gridx = 0;
		gbcVars.gridy = 0;
		gbcVars.weightx = 1.0;
		gbcVars.weighty = 1.0;
		gbcVars.fill = GridBagConstraints.BOTH;
		jPanel1Layout.setConstraints(VariablesPane, gbcVars);
		this.add(VariablesPane);
		gbcVars.gridx = 0;
		gbcVars.gridy = 1;
		jPanel1Layout.setConstraints(Range, gbcVars);
		this.add(Range);
		gbcVars.gridy = 2;
		jPanel1Layout.setConstraints(paramPanel, gbcVars);
		this.add(paramPanel);
		
		populateParameters();
	}
	
	/**
	 * Picks the list from the configured capability type. Type 0 gives the nine R, T and A labels,
	 * type 1 gives the six ellipsometric labels, and any other value gives all fifteen, with the
	 * R, T and A block first.
	 */
	private void populateParameters() {
		int capability = ConfigurationManager.instance().getCapabilityType();
		//populate parameters combobox
		DefaultComboBoxModel model = (DefaultComboBoxModel) cb_Parameter.getModel();
		if(capability == 0) {
			model.addElement(ElliDerivConstants.R_LBL);
			model.addElement(ElliDerivConstants.RP_LBL);
			model.addElement(ElliDerivConstants.RS_LBL);			
			model.addElement(ElliDerivConstants.T_LBL);
			model.addElement(ElliDerivConstants.TP_LBL);
			model.addElement(ElliDerivConstants.TS_LBL);
			model.addElement(ElliDerivConstants.A_LBL);
			model.addElement(ElliDerivConstants.AP_LBL);
			model.addElement(ElliDerivConstants.AS_LBL);
		} else if(capability == 1) {
			model.addElement(ElliDerivConstants.DELTA_LBL);
			model.addElement(ElliDerivConstants.PSI_LBL);
			model.addElement(ElliDerivConstants.COS_LBL);
			model.addElement(ElliDerivConstants.TAN_LBL);
			model.addElement(ElliDerivConstants.X_LBL);
			model.addElement(ElliDerivConstants.Y_LBL);
		} else {
			model.addElement(ElliDerivConstants.R_LBL);
			model.addElement(ElliDerivConstants.RP_LBL);
			model.addElement(ElliDerivConstants.RS_LBL);			
			model.addElement(ElliDerivConstants.T_LBL);
			model.addElement(ElliDerivConstants.TP_LBL);
			model.addElement(ElliDerivConstants.TS_LBL);
			model.addElement(ElliDerivConstants.A_LBL);
			model.addElement(ElliDerivConstants.AP_LBL);
			model.addElement(ElliDerivConstants.AS_LBL);
			model.addElement(ElliDerivConstants.DELTA_LBL);
			model.addElement(ElliDerivConstants.PSI_LBL);
			model.addElement(ElliDerivConstants.COS_LBL);
			model.addElement(ElliDerivConstants.TAN_LBL);
			model.addElement(ElliDerivConstants.X_LBL);
			model.addElement(ElliDerivConstants.Y_LBL);			
		}

	}
	
	/**
	 * Needs variable, fixed_variable and measurement_param children; a missing child makes the
	 * chained getChild calls throw NullPointerException. The fixed_variable type is not read.
	 * Selecting the spectral type fires the listener, which flips cb_fixVar if the two boxes now
	 * match.
	 */
	public void loadSpec(Element xml) {
		this.m_xmlSpec = xml;

		Element variable = xml.getChild("variable");
		cb_specVar.setSelectedItem(variable.getChildText("type"));
		tf_min.setText(variable.getChildTextTrim("min"));
		tf_max.setText(variable.getChildTextTrim("max"));
		cb_step.setSelectedItem(STEP_OPTIONS[1]); //Step is not saved
		// The saved count written here replaces whatever tf_pts held when Pts was selected.
		tf_pts.setText(variable.getChildTextTrim("points"));
		
		Element fixVariable = xml.getChild("fixed_variable");
		tf_value.setText(fixVariable.getChildTextTrim("value"));
		
		// updateForParameter sets which fields are enabled but overwrites the value with 0 or 70,
		// so the loaded value is put back after it runs.
		cb_Parameter.removeActionListener(actionCB);
		cb_Parameter.setSelectedItem(xml.getChildTextTrim("measurement_param"));
		// Called directly so the locking follows the saved parameter even though the detached
		// listener does not fire.
		updateForParameter((String) cb_Parameter.getSelectedItem());
		tf_value.setText(fixVariable.getChildTextTrim("value"));
		// Reattached last so that later parameter choices by the user update the fixed-value field
		// again.
		cb_Parameter.addActionListener(actionCB);
	}

	/**
	 * Builds a fresh element each call, with the same child names loadSpec reads back. The min and
	 * max are stored as typed, so toXml does not range-check them.
	 */
	public Element toXml() {
		m_xmlSpec = new Element("spec");
		
		//prepare variable
		Element variable = new Element("variable");
		variable.addContent(new Element("type").setText((String)cb_specVar.getSelectedItem()));
		variable.addContent(new Element("min").setText(tf_min.getText().trim()));
		variable.addContent(new Element("max").setText(tf_max.getText().trim()));
		String step = "";
		if(((String) cb_step.getSelectedItem()).equals(STEP_OPTIONS[0])) {
			//convert the step into a number of points, as updateStepLabel does
			step = String.valueOf((int)((UtilsLeo.stringToDouble(tf_max.getText())-UtilsLeo.stringToDouble(tf_min.getText()))/UtilsLeo.stringToDouble(tf_pts.getText())) + 1);

		} else {
			step = tf_pts.getText().trim();
		}
		variable.addContent(new Element("points").setText(step));
		m_xmlSpec.addContent(variable);
		
		Element fixedVar = new Element("fixed_variable");
		fixedVar.addContent(new Element("type").setText((String) cb_fixVar.getSelectedItem()));
		fixedVar.addContent(new Element("value").setText(tf_value.getText().trim()));
		m_xmlSpec.addContent(fixedVar);
		
		// Stored as the label text, which loadSpec matches again through setSelectedItem.
		m_xmlSpec.addContent(new Element("measurement_param").setText((String) cb_Parameter.getSelectedItem()));
		
		return m_xmlSpec;
	}
	
	/**
	 * Every field is checked and its border marked, so all bad fields show at once instead of
	 * stopping at the first. checkRanges converts the text to numbers, so it runs only once each
	 * field has passed the format checks.
	 */
	public boolean isInputValid() {
		boolean passed = true;
		if(!UtilsLeo.isPositiveNumber(tf_min.getText().trim())) {
			Handler.instance().setSpecialBorder(tf_min, false);
			passed = false;
		} else {
			Handler.instance().setSpecialBorder(tf_min, true);
		}
		if(!UtilsLeo.isPositiveNumber(tf_max.getText().trim())) {
			Handler.instance().setSpecialBorder(tf_max, false);
			passed = false;
		} else {
			Handler.instance().setSpecialBorder(tf_max, true);
		}
		
		// In Step mode the field holds a step size. It passes if it is an integer string or a
		// positive number, and also greater than zero. In Pts mode it only has to pass
		// isPositiveNumber.
		if(((String) cb_step.getSelectedItem()).equals(STEP_OPTIONS[0])) {
			if((UtilsLeo.isIntegerString(tf_pts.getText().trim()) || UtilsLeo.isPositiveNumber(tf_pts.getText().trim()))
					&& UtilsLeo.stringToDouble(tf_pts.getText().trim()) > 0) {
				Handler.instance().setSpecialBorder(tf_pts, true);
			} else {
				Handler.instance().setSpecialBorder(tf_pts, false);
				passed = false;
			}
		} else {
			if(!UtilsLeo.isPositiveNumber(tf_pts.getText().trim())) {
				Handler.instance().setSpecialBorder(tf_pts, false);
				passed = false;
			} else {
				Handler.instance().setSpecialBorder(tf_pts, true);
			}
		}
		if(!UtilsLeo.isPositiveNumber(tf_value.getText().trim())) {
			Handler.instance().setSpecialBorder(tf_value, false);
			passed = false;
		} else {
			Handler.instance().setSpecialBorder(tf_value, true);
		}
		if(passed) {
			passed = checkRanges();
		}
		
		return passed;
	}
	/**
	 * Requires min not above max, and caps angles at 90. When Angle is fixed, the fixed value is
	 * capped; otherwise both range ends are capped, since the range then belongs to the angle.
	 * Example: Wavelength fixed with min 20 and max 95 marks max and returns false.
	 */
	private boolean checkRanges() {
		
		boolean passed = true;
		if(UtilsLeo.stringToDouble(tf_min.getText().trim()) > UtilsLeo.stringToDouble(tf_max.getText().trim())) {
			Handler.instance().setSpecialBorder(tf_min, false);
			passed = false;
		} else {
			Handler.instance().setSpecialBorder(tf_min, true);
		}
		if(((String)cb_fixVar.getSelectedItem()).equals(VARIABLES[1])) {
			if(UtilsLeo.stringToDouble(tf_value.getText().trim()) > 90) {
				Handler.instance().setSpecialBorder(tf_value, false);
				passed = false;
			} else {
				Handler.instance().setSpecialBorder(tf_value, true);
			}
		} else {
			if(UtilsLeo.stringToDouble(tf_min.getText().trim()) > 90) {
				Handler.instance().setSpecialBorder(tf_min, false );
				passed = false;
			} else {
				Handler.instance().setSpecialBorder(tf_min, true);
			}
			if(UtilsLeo.stringToDouble(tf_max.getText().trim()) > 90) {
				Handler.instance().setSpecialBorder(tf_max, false);
				passed = false;
			} else {
				Handler.instance().setSpecialBorder(tf_max, true);
			}
		}
		
		return passed;
	}
	
	/**
	 * Flips a two-item box between index 0 and 1 with the listener detached. Otherwise the change
	 * would fire actionCB, which would toggle the partner box back.
	 */
	private void toggleSelection( JComboBox toToggle) {
		int currSelectedIndex = toToggle.getSelectedIndex();
		toToggle.removeActionListener(actionCB);
		if(currSelectedIndex != 0) {
			toToggle.setSelectedIndex(0);
		} else {
			toToggle.setSelectedIndex(1);
		}
		toToggle.addActionListener(actionCB);
	}
	
	/**
	 * For R, T and A the fixed variable is forced to Angle with value 0, and both variable boxes
	 * and the value are locked. Any other parameter unlocks them and resets the value to 70. Both
	 * branches overwrite tf_value.
	 */
	private void updateForParameter(String param_lbl) {
		if (param_lbl.equals(ElliDerivConstants.R_LBL)
				|| param_lbl.equals(ElliDerivConstants.T_LBL)
				|| param_lbl.equals(ElliDerivConstants.A_LBL)) {
			// This fires actionCB while the box is still enabled, which moves the spectral
			// variable to Wavelength if it was Angle.
			cb_fixVar.setSelectedItem("Angle");
			cb_fixVar.setEnabled(false);
			cb_specVar.setEnabled(false); //Set this since fixed Var must be Angle
			tf_value.setText("0"); // default for angle
			tf_value.setEditable(false);
		} else {
			cb_fixVar.setEnabled(true);
			cb_specVar.setEnabled(true);
			tf_value.setText("70"); // default for angle
			tf_value.setEditable(true);
		}
	}
	
	/**
	 * Rewrites tf_pts into the meaning the newly chosen Step/Pts item names. If any of the three
	 * fields is empty, only the label changes. If a conversion throws, both the field and the
	 * label are left as they were.
	 */
	private void updateStepLabel() {
		String selectedItem = (String) cb_step.getSelectedItem();
		if(tf_max.getText().trim().equals("") || tf_min.getText().trim().equals("") || tf_pts.getText().trim().equals("")) {
			if(selectedItem.equals(STEP_OPTIONS[0])) {
				lbl_pts.setText("Step");
			} else {
				lbl_pts.setText("Pts");
			}
			return;
		}
		if(selectedItem.equals(STEP_OPTIONS[0])) {
			//fill steps
			try {
				double maximum = UtilsLeo.stringToDouble(tf_max.getText().trim());
				double minimum = UtilsLeo.stringToDouble(tf_min.getText().trim());
				double step = UtilsLeo.stringToDouble(tf_pts.getText().trim());
				// Pts to Step: min 400, max 800 and 9 points give 400 / (9 - 1) = 50 as the step,
				// formatted by trimDoubleToString.
				double pts_val = (maximum - minimum)/(step-1.0);
				tf_pts.setText(UtilsLeo.trimDoubleToString(pts_val,2));
			} catch(Exception e) {
				return;
			}
			//at this point the conversion is successful, then let's change the label
			lbl_pts.setText("Step");
		} else {
			try {
				//fill pts
				double maximum = UtilsLeo.stringToDouble(tf_max.getText().trim());
				double minimum = UtilsLeo.stringToDouble(tf_min.getText().trim());
				double step = UtilsLeo.stringToDouble(tf_pts.getText().trim()); 
				// Step to Pts: the same range with step 50 gives 400 / 50 = 8, truncated by the
				// int cast, plus 1 = 9 points.
				double step_val = (maximum - minimum)/step ;
				tf_pts.setText(String.valueOf((int) step_val + 1));
			} catch(Exception e) {
				return;
			}
			//at this point the conversion is successful, then let's change the label
			lbl_pts.setText("Pts");
		} 
	}

	/**
	 * Registered on all four combo boxes and dispatches on the event source. A variable box that
	 * now matches the other makes the other toggle. The parameter box updates the fixed-value
	 * locking, and the step box converts tf_pts.
	 */
	class cb_Action implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (!(source instanceof JComboBox))
				return;

			if (source == cb_specVar) { //Spectral variable
				if (cb_specVar.getSelectedIndex() == cb_fixVar.getSelectedIndex()) {
					toggleSelection(cb_fixVar);
				}
			} else if (source == cb_fixVar) {// Fixed variable
				if (cb_fixVar.getSelectedIndex() == cb_specVar.getSelectedIndex()) {
					toggleSelection(cb_specVar);
				}
			} else if(source == cb_Parameter) {
				updateForParameter((String)cb_Parameter.getSelectedItem());
			} else if(source == cb_step) {
				updateStepLabel();
			}
		}
	}
}
