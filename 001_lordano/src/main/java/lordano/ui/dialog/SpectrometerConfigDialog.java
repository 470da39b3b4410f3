/*
 * Shows and edits spectrometer configurations in a modal dialog with a side panel on the left, and
 * an info panel, a table and a button row on the right. The side panel hands selections to
 * updateContent as a String array. The dialog then fetches the matching JDOM Element from
 * HdwConfigCntl and pushes it into SpectrometerTableModel and the info labels through
 * setSpectrometerConfiguration. One ActionResult listener is given to the side panel and the
 * buttons, and it dispatches on the action command. Creating or updating a configuration needs the
 * connected-hardware Element that only a "Connected Hardware" selection sets; updating also needs
 * the control's last configuration name.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.ui.controls.HdwConfigCntl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ExcpConfigIOError;
import lordano.utils.table.SpectrometerTableModel;

public class SpectrometerConfigDialog extends JDialog implements UpdatableTargetInt {

	/**
	 * Receives errors from creating, updating and saving configurations, each logged with its
	 * Throwable.
	 */
	private static Category logger = Category.getInstance("lordano.ui.dialog.SpectrometerConfigDialog");

	/**
	 * Assigned in createTable, which initLayout runs, so it exists before any
	 * setSpectrometerConfiguration call.
	 */
	private SpectrometerTableModel m_model;
	private InfoPanel m_infoPanel;
	private ButtonPanel m_btnPanel;
	private HdwSidePanel m_sidePanel;
	/**
	 * Built first in initLayout because HdwSidePanel and ButtonPanel both take this same listener
	 * when they are constructed.
	 */
	private ActionResult m_action;
	private HdwConfigCntl m_control;
	/**
	 * Written only by a "Connected Hardware" selection, and set back to null when the control
	 * finds no match; while it is null, create and update only show a warning.
	 */
	private Element m_connectedHardwareConfig;

	public SpectrometerConfigDialog(HdwConfigCntl cntl) {
		// Modal, owned by the frame that UtilsLeo.getFrame returns.
		super(UtilsLeo.getFrame(), true);
		m_control = cntl;
		setTitle("Spectrometer Configuration Dialog");
		initLayout();
	}

	/**
	 * Builds a three-row grid: the side panel sits in column 0 across all rows, and column 1
	 * stacks the info panel, the table and the buttons.
	 */
	private void initLayout() {
		m_action = new ActionResult();
		JPanel panel = new JPanel(true);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel);

		GridBagLayout gridbag = new GridBagLayout();
		panel.setLayout(gridbag);
		GridBagConstraints c = new GridBagConstraints();

		// weightx 0 keeps the side panel at its preferred width, so extra width goes to column 1.
		c.gridheight = 3;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;
		m_sidePanel = new HdwSidePanel(this, m_action, m_control, 1);
		gridbag.setConstraints(m_sidePanel, c);
		panel.add(m_sidePanel);

		// fill stays BOTH from the side panel's constraints, so the info, table and button panels
		// also stretch into their cells.
		c.gridheight = 1;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 1;
		c.gridy = 0;
		m_infoPanel = new InfoPanel();
		gridbag.setConstraints(m_infoPanel, c);
		panel.add(m_infoPanel);

		c.gridx = 1;
		c.gridy = 1;
		JScrollPane pane = createTable();
		gridbag.setConstraints(pane, c);
		panel.add(pane);

		m_btnPanel = new ButtonPanel();
		c.gridx = 1;
		c.gridy = 2;
		gridbag.setConstraints(m_btnPanel, c);
		panel.add(m_btnPanel);
		// Runs after every panel exists; pack then sizes the dialog from their preferred sizes.
		m_sidePanel.refreshComboBox();
		pack();
	}

	@Override
	public void setVisible(boolean visible) {
		// Centers only when the dialog is being shown and UtilsLeo.visibleWindowAlt returns false;
		// hiding never moves it.
		if (!UtilsLeo.visibleWindowAlt(visible, this) && visible) {
			UtilsLeo.centerDialog(this);
		}
		super.setVisible(visible);
	}

	@Override
	public void updateContent(Object obj) {
		// Element 0 is the entry name, element 1 the tree category, and element 2 (hardware only)
		// the key passed first to getSelectedHardware. For example, {"S1","Connected
		// Hardware","K"} calls getSelectedHardware("K","S1"). The array needs at least two
		// elements, and any other category is ignored.
		final String[] input = (String[]) obj;
		Element mData;
		if (StringUtils.isNotBlank(input[1]) && input[1].equals("Configurations")) {
			// A null lookup leaves the table and labels as they were.
			if ((mData = m_control.getNamedElement(null, input[0])) != null) setSpectrometerConfiguration(input[0], mData, false);
		}
		else if (StringUtils.isNotBlank(input[1]) && input[1].equals("Connected Hardware")) {
			// A hardware selection without a third element changes nothing, not even the stored
			// hardware.
			if (input.length > 2) {
				m_connectedHardwareConfig = m_control.getSelectedHardware(input[2], input[0]);
				if (m_connectedHardwareConfig != null) setSpectrometerConfiguration(input[0], m_connectedHardwareConfig, true);
			}
		}
	}

	/**
	 * type true loads hardware data and fills the spectrometer, firmware and serial labels; false
	 * loads configuration data and fills only the configuration label. Any Throwable, including a
	 * null data, is logged and reported instead of propagating.
	 */
	public void setSpectrometerConfiguration(String name, Element data, boolean type) {
		try {
			if (type) {
				m_model.setHardwareData(data);
				m_infoPanel.setInfoValue(1, name);
				// JDOM's getChildTextTrim returns null when the child is missing, which leaves the
				// label blank. The element names are case-sensitive as written.
				m_infoPanel.setInfoValue(2, data.getChildTextTrim("firmware"));
				m_infoPanel.setInfoValue(3, data.getChildTextTrim("SerialNumber"));
			}
			else {
				m_model.setConfigData(data);
				m_infoPanel.setInfoValue(0, name);
			}
		}
		catch (Throwable t) {
			logger.error("Problem creating a new configuration", t);
			Handler.instance().popMessage(new String[] { (new StringBuilder()).append(
					"There was a problem creating new configuration: ").append(name).toString(),
					"Please check the log file for details" }, "Problem creating configuration", "error");
		}
	}

	private JScrollPane createTable() {
		m_model = new SpectrometerTableModel();
		JTable table = new JTable();
		table.setModel(m_model);
		// an edited Configuration value is kept when Save is clicked without Enter
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getTableHeader().setBackground(Handler.instance().getButtonBackground());
		table.getTableHeader().setFont(Constants.title_font);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		final JScrollPane scrollPane = Handler.instance().createScrolledComponent(350, 500, table, "Spectrometer configuration");
		return scrollPane;
	}

	/**
	 * Static accessors that ActionResult reaches through SpectrometerConfigDialog.this.
	 */
	static HdwConfigCntl getControl(SpectrometerConfigDialog dialog) {
		return dialog.m_control;
	}

	static Element getConnectedHardware(SpectrometerConfigDialog dialog) {
		return dialog.m_connectedHardwareConfig;
	}

	static HdwSidePanel getSidePanel(SpectrometerConfigDialog dialog) {
		return dialog.m_sidePanel;
	}

	/**
	 * Four rows: right-anchored captions in column 0 and left-anchored value labels in column 1,
	 * which setInfoValue fills by row index.
	 */
	class InfoPanel extends JPanel {

		private JLabel lbl_confName;
		private JLabel lbl_specName;
		private JLabel lbl_fmrVersion;
		private JLabel lbl_serNumber;

		InfoPanel() {
			super(true);
			initLabels();
		}

		private void initLabels() {
			setBorder(Constants.getBorder(1, "Selected Spectrometer"));
			GridBagLayout gridbag = new GridBagLayout();
			setLayout(gridbag);
			GridBagConstraints c = new GridBagConstraints();

			c.gridheight = 1;
			c.gridwidth = 1;
			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.EAST;
			c.weightx = 1.0;
			c.weighty = 0;
			javax.swing.JLabel label = new javax.swing.JLabel("Configuration: ");
			label.setHorizontalTextPosition(SwingConstants.RIGHT);
			c.insets = new Insets(5, 5, 5, 5);
			gridbag.setConstraints(label, c);
			add(label);

			label = new javax.swing.JLabel("Spectrometer: ");
			label.setHorizontalTextPosition(SwingConstants.RIGHT);
			c.insets = new Insets(0, 5, 5, 5);
			c.gridy = 1;
			gridbag.setConstraints(label, c);
			add(label);

			label = new javax.swing.JLabel("Firmware : ");
			label.setHorizontalTextPosition(SwingConstants.RIGHT);
			c.insets = new Insets(0, 5, 5, 5);
			c.gridy = 2;
			gridbag.setConstraints(label, c);
			add(label);

			label = new javax.swing.JLabel("Serial # : ");
			label.setHorizontalTextPosition(SwingConstants.RIGHT);
			c.insets = new Insets(0, 5, 5, 5);
			c.gridy = 3;
			gridbag.setConstraints(label, c);
			add(label);

			c.anchor = GridBagConstraints.WEST;
			// The five-space placeholder text gives each empty value label a nonzero width before
			// any value arrives.
			lbl_confName = new javax.swing.JLabel("     ");
			lbl_confName.setHorizontalTextPosition(SwingConstants.LEFT);
			c.insets = new Insets(5, 0, 5, 5);
			c.gridx = 1;
			c.gridy = 0;
			gridbag.setConstraints(lbl_confName, c);
			add(lbl_confName);

			lbl_specName = new javax.swing.JLabel("     ");
			lbl_specName.setHorizontalTextPosition(SwingConstants.LEFT);
			c.insets = new Insets(0, 0, 5, 5);
			c.gridx = 1;
			c.gridy = 1;
			gridbag.setConstraints(lbl_specName, c);
			add(lbl_specName);

			lbl_fmrVersion = new javax.swing.JLabel("     ");
			lbl_fmrVersion.setHorizontalTextPosition(SwingConstants.LEFT);
			c.insets = new Insets(0, 0, 5, 5);
			c.gridx = 1;
			c.gridy = 2;
			gridbag.setConstraints(lbl_fmrVersion, c);
			add(lbl_fmrVersion);

			lbl_serNumber = new javax.swing.JLabel("     ");
			lbl_serNumber.setHorizontalTextPosition(SwingConstants.LEFT);
			c.insets = new Insets(0, 0, 5, 5);
			c.gridx = 1;
			c.gridy = 3;
			gridbag.setConstraints(lbl_serNumber, c);
			add(lbl_serNumber);
		}

		/**
		 * 0 is configuration, 1 spectrometer, 2 firmware, 3 serial number; any other index does
		 * nothing.
		 */
		void setInfoValue(int type, String value) {
			switch (type){
				case 0: lbl_confName.setText(value);
					break;
				case 1: lbl_specName.setText(value);
					break;
				case 2: lbl_fmrVersion.setText(value);
					break;
				case 3: lbl_serNumber.setText(value);
					break;
			}
		}

	}

	/**
	 * Its two buttons send "new_config" and "update_config" to the shared m_action.
	 */
	class ButtonPanel extends JPanel {

		ButtonPanel() {
			super(true);
			initButtons();
		}

		private void initButtons() {
			setBorder(Constants.getBorder(2, ""));
			GridBagLayout gridbag = new GridBagLayout();
			setLayout(gridbag);
			GridBagConstraints c = new GridBagConstraints();

			c.gridheight = 1;
			c.gridwidth = 1;
			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.CENTER;
			c.insets = new Insets(10, 10, 10, 10);
			JButton button = Handler.instance().createFullButton("Create Configuration", null, 150, 25, new String[] {"Create a new configuration", "Every measurement channel need", "Need to have a unique configuration"}, m_action, "new_config");
			gridbag.setConstraints(button, c);
			add(button);
			c.gridx = 1;
			c.gridy = 0;
			button = Handler.instance().createFullButton("Update Configuration", null, 150, 25, new String[] {"Updates currently selected configuration", "Using properties stored in selected hardware", "Updated configuration can be manually edited, if needed"}, m_action, "update_config");
			gridbag.setConstraints(button, c);
			add(button);
		}
	}

	/**
	 * Form shown in a popup while creating a configuration: a name field and a type combo limited
	 * to type_options.
	 */
	class HdwConfigPanel extends JPanel {

		private String name;
		private String type;
		private JComboBox cb_type;
		private JTextField tf_name;
		final String[] type_options = new String[] {"reflectometers","ellipsometers"};

		HdwConfigPanel() {
			super(true);
			initLayout();
		}

		private void initLayout()  {
			GridBagLayout gridbag = new GridBagLayout();
			setLayout(gridbag);
			GridBagConstraints c = new GridBagConstraints();

			c.gridx = 0;
			c.gridy = 0;
			c.gridheight = 1;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1.0;
			c.weighty = 0;
			c.insets = new Insets(5, 5, 5, 5);
			JLabel label = new JLabel("Configuration Name:");
			gridbag.setConstraints(label, c);
			add(label);

			tf_name = Handler.instance().createTextField("Config", 120, 20, new String[] {"The name of configuration"});
			c.gridx = 1;
			gridbag.setConstraints(tf_name, c);
			add(tf_name);


			label = new JLabel("Configuration Type:");
			c.gridx = 0;
			c.gridy = 1;
			gridbag.setConstraints(label, c);
			add(label);

			cb_type = Handler.instance().createComboBox(120, 20, new String[] {"Select the type of the configuration"});
			cb_type.setModel(new DefaultComboBoxModel(type_options));
			// Selecting index 0 up front means getConfigType never sees -1.
			cb_type.setSelectedIndex(0);
			c.gridx = 1;
			c.gridy = 1;
			gridbag.setConstraints(cb_type, c);
			add(cb_type);
		}

		public boolean validateName() {
			// Trimming first means a name of only spaces fails; the result also sets the field's
			// special border.
			boolean test = StringUtils.isNotBlank(tf_name.getText().trim());
			Handler.instance().setSpecialBorder(tf_name, test);
			return test;
		}

		/**
		 * Returns the raw text, so surrounding spaces on an otherwise valid name are kept.
		 */
		public String getName() {
			return tf_name.getText();
		}

		public String getConfigType() {
			// The index maps straight into type_options, so 0 gives "reflectometers" and 1 gives
			// "ellipsometers".
			return type_options[cb_type.getSelectedIndex()];
		}
	}

	/**
	 * Handles the commands from the buttons and the side panel; any unrecognised command is
	 * ignored.
	 */
	class ActionResult implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ev) {
			String command = ev.getActionCommand();
			Element retrived;

			if (command.equals("new_config")) {
				if(getConnectedHardware(SpectrometerConfigDialog.this) != null) {
					HdwConfigPanel panel = new HdwConfigPanel();
					boolean test = true;
					// ask again until a non-blank name is entered
					do {
						// The same panel is shown on every pass, so text typed earlier is still
						// there when the popup reopens.
						Handler.instance().popMessageComponent(panel, "Set configuration", "info");
						test = panel.validateName();
					} while (!test);
					retrived = null;
					// A non-null result refreshes the side panel trees and then shows the new
					// configuration under the entered name; null leaves the display unchanged.
					if ((retrived = getControl(SpectrometerConfigDialog.this).createNewConfiguration(
														panel.getConfigType(),
														panel.getName(),
														getConnectedHardware(SpectrometerConfigDialog.this))) != null) {
						getSidePanel(SpectrometerConfigDialog.this).refreshTrees();
						setSpectrometerConfiguration(panel.getName(), retrived, false);
					}
				} else {
					/** empty connected hardware configuration - wrong selection */
					Handler.instance().popMessage(new String[] {"No connected hardware selected", "Please select the spectrometer", "To create a new configuration"}, "Spectrometer NOT selcted", "warning");
				}

			} else if (command.equals("update_config")) {
				// Needs both a last name and connected hardware. The else-if chain below checks
				// hardware first, so when both are missing only the hardware warning appears.
				if (StringUtils.isNotBlank(getControl(SpectrometerConfigDialog.this).getLastName()) && (getConnectedHardware(SpectrometerConfigDialog.this) != null)) {
					try {
						// The updated Element is displayed under the control's last name; a
						// failure here is logged with that name.
						retrived = getControl(SpectrometerConfigDialog.this).updateConfiguration(getConnectedHardware(SpectrometerConfigDialog.this));
						setSpectrometerConfiguration(getControl(SpectrometerConfigDialog.this).getLastName(), retrived, false);
					} catch (Throwable t) {
						logger.error((new StringBuilder()).append("Problem updating configuration: ").append(getControl(SpectrometerConfigDialog.this).getLastName()).toString(), t);
						Handler.instance().popMessage(new String[] { (new StringBuilder()).append("Problem updating configuration: ").append(getControl(SpectrometerConfigDialog.this).getLastName()).toString(),
								"Most likely the configuration file Hardware.xml has a corrupt entry", "Please check the log file for details" }, "Problem updating configuration", "error");
					}

				} else if (getConnectedHardware(SpectrometerConfigDialog.this) == null) {
					/** empty connected hardware configuration - wrong selection */
					Handler.instance().popMessage(new String[] { "No connected hardware selected", "Please select the spectrometer", "To create a new configuration" }, "Spectrometer NOT selected", "warning");
				} else if (StringUtils.isBlank(getControl(SpectrometerConfigDialog.this).getLastName())) {
					/** empty configuration - wrong selection */
					Handler.instance().popMessage(new String[] { "No existing configuration is selected", "Please select configuration", "That you would like to update"}, "Configuration NOT selected", "warning");
				}
			} else if (command.equals("save")) {
				try {
					// The success popup appears only when saveXMLData returns true; false ends
					// silently.
					if (getControl(SpectrometerConfigDialog.this).saveXMLData(null))
						Handler.instance().popMessage(new String[] { "Configuration data was saved successfully" },
								"Configuration Saved", "info");
				} catch (ExcpConfigIOError e) {
					logger.error("Problem saving configuration", e);
					// The exception's message description array becomes the popup text.
					Handler.instance().popMessage(e.getMessageDescription(), "Problem saving configuration", "error");
				}
			} else if (command.equals("close")) {
				// Hides the dialog without disposing it, so the table, labels and stored hardware
				// stay as they were for the next showing.
				setVisible(false);
			}
		}
	}

	public static void main(String[] numBands) {

	}

}
