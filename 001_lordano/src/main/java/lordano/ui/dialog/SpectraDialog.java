/*
 * Shows a measured spectrum in a table so the user can edit points, set one weight or s.d. on
 * every point, or cut the spectral range. setSpectrum must be called before the buttons are used,
 * because each action casts the table model to SpectrumTableModel and changes the ElliSpectrum it
 * holds. ButtonAction reads each button's action command and routes it to setAllPoints or
 * limitSpectralRange. Both methods change the spectrum in place and then refresh the table. A
 * range cut also sets isChartUpdateNeeded, which the caller reads through isChartUpdated.
 */
package lordano.ui.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.table.ComponentTableCellRenderer;
import lordano.utils.table.SpectrumTableModel;

public class SpectraDialog
		extends javax.swing.JDialog {
	private Color button_clr = Handler.instance().getButtonBackground();
	private Font button_fnt = Constants.buttons_font;
	private Font title_fnt = Constants.title_font;
	private boolean isUpdated = true;
	/**
	 * Set to true by limitSpectralRange once a new range has been applied to the spectrum.
	 */
	private boolean isChartUpdateNeeded = false;


	private javax.swing.JTable tbl_spec;
	private javax.swing.JPanel bp_table;
	private javax.swing.JTextField tf_setAll;

	public boolean isUpdated() {
		return isUpdated;
	}

	/**
	 * Returns isChartUpdateNeeded, so it is true once a range limit has been applied through this
	 * dialog.
	 */
	public boolean isChartUpdated() {
		return isChartUpdateNeeded;
	}

	/**
	 * Wraps spec in a new SpectrumTableModel, which replaces any earlier model; spec and its
	 * m_valueType must be non-null. The column setup below comes after setModel because JTable
	 * rebuilds its columns from a new model by default, which would drop the editor and widths.
	 */
	public void setSpectrum(ElliSpectrum spec) {
		SpectrumTableModel sptm = new SpectrumTableModel(spec);

		tbl_spec.setModel(sptm);
// Column 0 is edited through a flat-bordered check box centred in the cell.
JCheckBox cb = new JCheckBox();
cb.setBorderPaintedFlat(true);
cb.setHorizontalAlignment(SwingConstants.CENTER);
		tbl_spec.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(cb));
		tbl_spec.getColumnModel().getColumn(1).sizeWidthToFit();
		tbl_spec.getColumnModel().getColumn(3).sizeWidthToFit();

		// The flag passed to the renderer is true only when the value type is "ellipsometry",
		// compared without regard to case.
		if (spec.m_valueType.equalsIgnoreCase("ellipsometry")) {
			tbl_spec.setDefaultRenderer(Object.class, new ComponentTableCellRenderer(true));
		}
		else {
			tbl_spec.setDefaultRenderer(Object.class, new ComponentTableCellRenderer(false));
		}

		// reset lay panel
		bp_table.validate();
	}

	/** Creates new form SpectraDialog */
	public SpectraDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}

	/**
	 * Builds a grid bag with the OK/Cancel panel at (0,0) and the set-all panel at (0,1). The
	 * table panel sits at (1,0) and spans two columns and two rows. Listeners are attached only
	 * after pack.
	 */
	private void initComponents() {
		javax.swing.JPanel bp_ = new javax.swing.JPanel();
		javax.swing.JPanel bp_button = new javax.swing.JPanel();
		javax.swing.JButton bt_ok;
		javax.swing.JButton bt_cancel;
		bp_table = (new javax.swing.JPanel());
		tbl_spec = (new javax.swing.JTable());
		javax.swing.JScrollPane sp_spec = new javax.swing.JScrollPane();
		javax.swing.JPanel bp_setall = new javax.swing.JPanel();
		javax.swing.JLabel lbl_setall = new javax.swing.JLabel();
		javax.swing.JButton bt_setweight;
		javax.swing.JButton bt_setsd;
		javax.swing.JButton bt_limit;

		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog(evt);
			}
		});

		GridBagLayout gridbag = new GridBagLayout();
		// One constraints object is reused for every outer component. GridBagLayout.setConstraints
		// stores a copy, so changing c afterwards does not move components already placed.
		GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10,5,5,5), 0, 0);
		bp_.setLayout(gridbag);

		bp_.setBorder(Constants.getBorder(2, ""));
		c.fill = c.VERTICAL;
		gridbag.setConstraints(bp_button, c);
		bp_.add(bp_button);
		GridBagLayout gridbag1 = new GridBagLayout();
		GridBagConstraints c1 = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0);

		bp_button.setLayout(gridbag1);
		bp_button.setBorder(Constants.getBorder(2, ""));

		bt_ok = Handler.instance().createButton("OK", "cache.gif", 120, 25, new String[] { "Set the changes and closes dialog"});
		bt_ok.setActionCommand("ok");
// Setting weighty to 1.0 lets the button cells share extra vertical space; Cancel keeps this value
// because c1 is only moved to gridy 1.
c1.weighty = 1.0;
		gridbag1.setConstraints(bt_ok, c1);
		bp_button.add(bt_ok);

		bt_cancel = Handler.instance().createButton("Cancel", "Cancel_.gif", 120, 25, new String[] { "Cancel changes and close dialog"});
		bt_cancel.setActionCommand("cancel");
c1.gridy = 1;
		gridbag1.setConstraints(bt_cancel, c1);
		bp_button.add(bt_cancel);

c.gridy = 1;
c.insets = new Insets(5,5,5,5);
c.fill = c.VERTICAL;
		gridbag.setConstraints(bp_setall, c);
		// A fresh NONE-fill constraints object is used for the set-all panel, so the weighty of
		// 1.0 set for the buttons does not carry over.
		c1 = new GridBagConstraints(0, 0, 1, 1, 0, 0, c1.CENTER, c1.NONE, new Insets(10,5,5,5), 0, 0);
		GridBagLayout gridbag11 = new GridBagLayout();
		bp_setall.setLayout(gridbag11);
		bp_setall.setBorder(Constants.getBorder(2, ""));
		bp_.add(bp_setall);
		lbl_setall.setPreferredSize(new java.awt.Dimension(120, 20));
		lbl_setall.setText("Point Weight/S.D.");
		lbl_setall.setFont(title_fnt);
		lbl_setall.setHorizontalAlignment(SwingConstants.CENTER);
		gridbag11.setConstraints(lbl_setall, c1);
		bp_setall.add(lbl_setall);

		tf_setAll = Handler.instance().createTextField("", 120, 20, new String[] { "Weight or s.d. for selected parameter in all points of spectrum"});
c1.gridy = 1;
		gridbag11.setConstraints(tf_setAll, c1);
		bp_setall.add(tf_setAll);

		bt_setweight = Handler.instance().createButton("Set weight", "cache.gif", 120, 25, new String[] { "Set weight to all points"});
		bt_setweight.setActionCommand("set_weight");
c1.gridy = 2;
		gridbag11.setConstraints(bt_setweight, c1);
		bp_setall.add(bt_setweight);

		bt_setsd = Handler.instance().createButton("Set S.D.", "cache.gif", 120, 25, new String[] { "Set s.d. to all points"});
		bt_setsd.setActionCommand("set_sd");
c1.gridy = 3;
		gridbag11.setConstraints(bt_setsd, c1);
		bp_setall.add(bt_setsd);

		bt_limit = Handler.instance().createButton("Limit Range", null, 120, 25, new String[] { "Limits selected range"});
		bt_limit.setActionCommand("limit");
c1.gridy = 4;
		gridbag11.setConstraints(bt_limit, c1);
		bp_setall.add(bt_limit);

// Column 1 spanning two rows and weighty 1.0 let the table panel take the height beside both left
// panels and any vertical growth.
c.gridx = 1;
c.gridy = 0;
c.weighty = 1.0;
c.gridwidth = 2;
c.gridheight = 2;
		gridbag.setConstraints(bp_table, c);
		bp_table.setLayout(new java.awt.BorderLayout());
		bp_table.setBorder(Constants.getBorder(1, "Measured Spectrum"));
		bp_table.setAutoscrolls(true);;
		tbl_spec.setBorder(Constants.getBorder(2, ""));
		tbl_spec.setBackground(java.awt.Color.lightGray);
		tbl_spec.getTableHeader().setBackground(button_clr);
		tbl_spec.getTableHeader().setFont(title_fnt);

		sp_spec.setOpaque(true);
		sp_spec.setMinimumSize(new Dimension(18, 20));
		sp_spec.getViewport().setBackground(new Color(204,204,204));
		sp_spec.getViewport().setForeground(java.awt.Color.black);
		// The preferred size of 420x250 on both the scroll pane and its panel is what pack uses
		// for the table area.
		sp_spec.setPreferredSize(new Dimension(420, 250));

		//set the table as the view of this viewport
		sp_spec.getViewport().setView(tbl_spec);
		bp_table.add(sp_spec, java.awt.BorderLayout.CENTER);
		bp_table.setPreferredSize(new java.awt.Dimension(420, 250));

		bp_.add(bp_table);
		getContentPane().add(bp_, java.awt.BorderLayout.CENTER);

		setTitle("SpectrumView");
		pack();

		// One listener instance serves all five buttons and tells them apart only by action
		// command.
		ButtonAction b_action = new ButtonAction();
		bt_cancel.addActionListener(b_action);
		bt_ok.addActionListener(b_action);
		bt_setweight.addActionListener(b_action);
		bt_limit.addActionListener(b_action);
		bt_setsd.addActionListener(b_action);
	}

	/** Closes the dialog */
	private void closeDialog(java.awt.event.WindowEvent evt) {
		// Runs when the window's close box is used, hiding and then disposing the dialog the same
		// way Cancel does.
		setVisible(false);
		dispose();
	}

	/**
	 * Centres the dialog each time it is shown, before the superclass makes it visible.
	 */
	public void setVisible(boolean show) {
		if (show) {
			UtilsLeo.centerDialog(this);
		}
		super.setVisible(show);
	}

	class ButtonAction
			implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The cast holds because this listener is registered only on buttons.
			String actionCommand = ((AbstractButton) e.getSource()).getActionCommand();

			// A weight must parse within [0, 1.0]. Empty text, or text such as "1.5", shows a
			// warning and returns with the spectrum unchanged.
			if (actionCommand.equals("set_weight")) {
				String text = tf_setAll.getText().trim();

				if (StringUtils.isEmpty(text) ||
					!UtilsLeo.isValidDoubleString(text, 0.0, 1.0)) {
					String[] message = new String[] { "Valid weigth value should be in [0,1.0] range", "Please correct the input and try again" };
					Handler.instance().popMessage(message, "Invalid input", "warning");
					return;
				}

				setAllPoints(actionCommand);

			}
			else if (actionCommand.equals("set_sd")) {
				String text = tf_setAll.getText().trim();

				// The s.d. uses the same check with a range of [0, 10.0].
				if (StringUtils.isEmpty(text) ||
					!UtilsLeo.isValidDoubleString(text, 0.0, 10.0)) {
					String[] message = new String[] { "Valid s.d. value should be in [0,10.0] range", "Please correct the input and try again" };
					Handler.instance().popMessage(message, "Invalid input", "warning");
					return;
				}

				setAllPoints(actionCommand);

			}
			else if (actionCommand.equals("ok")) {
				// OK only hides the dialog and leaves it displayable; Cancel below also disposes
				// it.
				setVisible(false);
			}
			else if (actionCommand.equals("cancel")) {
				setVisible(false);
				dispose();
			}
			else if (actionCommand.equals("limit")) {
				limitSpectralRange();
			}
		}
	}

	/**
	 * Offers the spectrum's available minimum and maximum, taken as value 1 of each bound and
	 * shown to 2 decimals, in a modal LimitDialog. The dialog also gets the unit from labels[1]
	 * and the count of selected points. The user's bounds are applied only if that dialog is still
	 * displayable after its modal call returns.
	 */
	private void limitSpectralRange() {
		// open dialog with spectrum range and get back the user's response
		SpectrumTableModel sptm = (SpectrumTableModel) tbl_spec.getModel();
		ElliSpectrum spec = sptm.getSpectrum();
		ParameterInter minParam = null;
		ParameterInter maxParam = null;
		String[] labels = null;

		if (spec.m_type.startsWith("OptCnst")) {
		}

		// get min max value
		double dMinAnglValue = spec.getAvailableMinVarValue().getValue1(1);
		double dMaxAnglValue = spec.getAvailableMaxVarValue().getValue1(1);

		LimitDialog dialog = new LimitDialog(UtilsLeo.getFrame(), "Limit Spectral Range", true);
		dialog.setMinMax(UtilsLeo.trimDoubleToString(dMinAnglValue, 2), UtilsLeo.trimDoubleToString(dMaxAnglValue, 2));

		// The Label field looked up for the spectrum type must hold at least two entries, because
		// index 1 is used as the unit.
		labels = UtilsLeo.getArrayField(spec.m_type, "Label");
		dialog.setUnits(labels[1]);
		dialog.setVarLabel("Min. " + spec.m_type, "Max. " + spec.m_type);
		dialog.setNumPoints(spec.getSelectedSize());
		dialog.setVisible(true);

		if (dialog != null && dialog.isDisplayable()) {
			dMinAnglValue = dialog.getMinVal();
			dMaxAnglValue = dialog.getMaxValue();

			// Two separate instances of the spectrum's variable type carry the new min and max
			// bounds. If either cannot be created, the method returns before the spectrum is
			// touched.
			minParam = (ParameterInter) UtilsLeo.getInstance(spec.m_type);
			maxParam = (ParameterInter) UtilsLeo.getInstance(spec.m_type);

			if (minParam == null || maxParam == null) {
				return;
			}

			minParam.setValue(1, dMinAnglValue);
			maxParam.setValue(1, dMaxAnglValue);
			spec.limitVarMinMax(minParam, maxParam);
			isChartUpdateNeeded = true;
			// The table is refreshed after the limit is applied, so it shows only the points
			// inside the new range.
			sptm.fireTableDataChanged();

			String[] message = new String[] { "You can save this limit range as a template and automatically apply", "To all measured spectra you will be using in the future.", "Would you like to do this? Please select the option" };
			String[] options = new String[] { "Apply automatically", "Ask before applying", "Skip" };
			// The answer is the index of the chosen option: 0 is apply automatically, 1 is ask
			// before applying and 2 is skip, which is also the default.
			int iAns = Handler.instance().popOptionDialog(message, "Option to select as a template", "info", options, options[2]);

			// Answers 0 and 1 both store the [min, max] pair as a template, keyed by whether the
			// variable is a Wavelength or an angle. Answer 1 stores the reminder as true and
			// answer 0 stores it as false; any other answer stores nothing.
			if (iAns == 0 || iAns == 1) {
				double[] limit = new double[2];
				if (minParam instanceof Wavelength) {
					limit[0] = minParam.getValue1(1);
					limit[1] = maxParam.getValue1(1);
					CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.TEMPLATES, "meas_wavelength_range", limit);
				}
				else {
					limit[0] = minParam.getValue1(1);
					limit[1] = maxParam.getValue1(1);
					CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.TEMPLATES, "meas_angle_range", limit);
				}


				if (iAns == 1) {
					CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.REMINDERS, "meas_template_reminder", new Boolean(true));
				}
				else {
					CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.REMINDERS, "meas_template_reminder", new Boolean(false));
				}
			}
		}
	}

	/**
	 * Writes the entered value into every point for one parameter. With none or one selected
	 * parameter the index stays 0. With several, the user picks a parameter by name; for params
	 * ["A", "B"], picking "B" gives index 1. An empty pick, or a name not found, returns without
	 * any change.
	 */
	private void setAllPoints(String mode) {
		SpectrumTableModel sptm = (SpectrumTableModel) tbl_spec.getModel();
		ElliSpectrum spec = sptm.getSpectrum();
		Vector param = spec.getSelectParam();
		int index = 0;
		int from = 1;
		// The text has already been checked by ButtonAction against the range for this mode.
		double dValue = UtilsLeo.stringToDouble(tf_setAll.getText().trim());

		// if there are several parameters
		if (param != null && param.size() > 1) {
			String[] message = { "Please select the parameter", "For which you would like to change " };

			if (mode.equals("set_weight")) {
				message[1] += "weight";
			}
			else {
				message[1] += "s.d.";
			}

			String[] params = new String[param.size()];
			param.toArray(params);
			String paramName = Handler.instance().popInputSelectDialog(message, "Parameter selection", params, params[0]);

			if (StringUtils.isEmpty(paramName)) {
				return;
			}

			index = UtilsLeo.containString(params, paramName);
			if (index < 0) {
				return;
			}
		}

		// The mode string chooses the target: "set_weight" changes weights, and any other mode
		// changes s.d. values.
		if (mode.equals("set_weight")) {
			spec.changeAllWeight(dValue, index);
		}
		else {
			spec.changeAllsd(dValue, index);
		}

		((SpectrumTableModel) tbl_spec.getModel()).fireTableDataChanged();
	}


	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// Opens the dialog with no spectrum set, so the table starts empty.
		SpectraDialog dialog = new SpectraDialog(UtilsLeo.getFrame(), true);
		dialog.show();
	}
}
