/*
 * Builds the settings form of a serial position sensor and drives the sensor adapter from its
 * Connect, Read and Close buttons. The adapter is fetched once from PositionSensorFactory. When it
 * is null, every button is disabled and the status line says no adapter exists. Otherwise the
 * baud-rate and type lists, the coefficient and the port name are filled from the adapter. All
 * three buttons go through handleAction. On connect it validates and applies the settings, and on
 * read it shows the raw and the converted position. It then refreshes the status label, whether
 * the command worked or not.
 */
package lordano.ui.dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Category;

import lordano.io.CommPortPositionAdapter;
import lordano.io.PositionSensorFactory;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * "Position Sensor" tab of the dynamic batch: serial port, baud rate, sensor type, angular
 * resolution and conversion coefficient of the position sensor; connects, reads and closes it.
 * Without a sensor adapter the controls stay disabled.
 */
public class PositionSensorPanel extends JPanel {

  private static Category logger = Category.getInstance(PositionSensorPanel.class.getName());

  /**
   * Null when the factory offers no adapter. handleAction is reached only through buttons that are
   * disabled in that case, so it uses the adapter without a null check.
   */
  private CommPortPositionAdapter m_adapter;
  private JTextField tf_port, tf_resolution, tf_coefficient;
  private JComboBox cb_baud, cb_type;
  private JCheckBox cb_simulate;
  private JLabel lbl_status = new JLabel(), lbl_position = new JLabel("-");

  public PositionSensorPanel() {
    super(true);
    setBorder(Constants.getBorder(1, "Position Sensor"));
    setLayout(new GridBagLayout());
    m_adapter = PositionSensorFactory.getAdapter();
    tf_port = Handler.instance().createTextField("COM1", 100, 20, new String[] {"Serial port of the sensor"});
    cb_baud = Handler.instance().createComboBox(100, 20, new String[] {"Baud rate of the port"});
    cb_type = Handler.instance().createComboBox(100, 20, new String[] {"Type of the sensor"});
    tf_resolution = Handler.instance().createTextField("360", 100, 20,
        new String[] {"Sensor steps per display unit"});
    tf_coefficient = Handler.instance().createTextField("1.0", 100, 20,
        new String[] {"Converts the sensor position to the display position"});
    cb_simulate = Handler.instance().createCheckBox("Simulation", 100, 20,
        new String[] {"Simulates positions instead of reading the sensor"}, null, "simulate");
    // Labels and fields are paired by index, so both arrays must keep the same length and order.
    // The empty label sits beside the checkbox, which carries its own text.
    String[] labels = {"Port", "Baud rate", "Sensor type", "Resolution", "Coefficient", "",
        "Position", "Status"};
    JComponent[] fields = {tf_port, cb_baud, cb_type, tf_resolution, tf_coefficient, cb_simulate,
        lbl_position, lbl_status};
    // One constraint object is reused. For each row i, the loop sets gridy to i and puts the label
    // in column 0 and the field in column 1.
    GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(4, 5, 4, 5), 0, 0);
    for (int i = 0; i < fields.length; i++) {
      c.gridy = i;
      c.gridx = 0;
      add(new JLabel(labels[i]), c);
      c.gridx = 1;
      add(fields[i], c);
    }
    ActionListener action = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        handleAction(e.getActionCommand());
      }
    };
    JPanel buttons = new JPanel();
    // Each entry is the button text, the action command that handleAction compares, and the
    // tooltip.
    String[][] b = {{"Connect", "connect", "Opens the port and initializes the sensor"},
        {"Read", "read", "Reads the current position"}, {"Close", "close", "Closes the port"}};
    for (int i = 0; i < b.length; i++) {
      JButton btn = Handler.instance().createFullButton(b[i][0], null, 90, 25,
          new String[] {b[i][2]}, action, b[i][1]);
      btn.setEnabled(m_adapter != null);
      buttons.add(btn);
    }
    // The button row goes below the last field row and spans both columns.
    c.gridy = fields.length;
    c.gridx = 0;
    c.gridwidth = 2;
    add(buttons, c);
    if (m_adapter != null) {
      // handleAction later uses the selected index of this list to pick from getBaudRateCodes, so
      // the two adapter arrays are read as parallel.
      cb_baud.setModel(new DefaultComboBoxModel(m_adapter.getAvailableBaudRates()));
      cb_type.setModel(new DefaultComboBoxModel(m_adapter.getTypes()));
      tf_coefficient.setText(String.valueOf(m_adapter.getConversionCoefficient()));
      if (m_adapter.getPortName() != null)
        tf_port.setText(m_adapter.getPortName());
    }
    updateStatus();
  }

  private void updateStatus() {
    if (m_adapter == null)
      lbl_status.setText("No position sensor adapter is available");
    else
      lbl_status.setText(m_adapter.isPortConnected() ? "Connected" : "Not connected");
  }

  private void handleAction(String cmd) {
    try {
      if (cmd.equals("connect")) {
        String res = tf_resolution.getText().trim(), coeff = tf_coefficient.getText().trim();
        // Resolution must be an integer of at least 1, and the coefficient any double string. Both
        // borders are updated before the early return, so every invalid field is marked, not just
        // the first.
        boolean resOk = UtilsLeo.isValidIntegerString(res, 1, Integer.MAX_VALUE);
        boolean coeffOk = UtilsLeo.isDoubleString(coeff);
        Handler.instance().setSpecialBorder(tf_resolution, resOk);
        Handler.instance().setSpecialBorder(tf_coefficient, coeffOk);
        if (!resOk || !coeffOk)
          return;
        // The index is -1 when nothing is selected. The baud rate is then left as the adapter has
        // it.
        int baud = cb_baud.getSelectedIndex();
        // Short-circuit: if setPortName fails, setBaudRate is not tried and ok is false. The
        // coefficient and simulation mode are still applied below before the warning appears.
        boolean ok = m_adapter.setPortName(tf_port.getText().trim())
            && (baud < 0 || m_adapter.setBaudRate(m_adapter.getBaudRateCodes()[baud]));
        m_adapter.setConversionCoefficient(UtilsLeo.stringToDouble(coeff));
        m_adapter.setSimulationMode(cb_simulate.isSelected(), Integer.parseInt(res));
        // The type index falls back to 0 when nothing is selected. Because of the short-circuit,
        // initSensor is not called at all when the port settings failed.
        if (!ok || !m_adapter.initSensor(Math.max(cb_type.getSelectedIndex(), 0), Integer.parseInt(res)))
          Handler.instance().popMessage(new String[] {"The position sensor could not be initialized",
              "Please check the port settings and the connection"}, "Position sensor", "warning");
      } else if (cmd.equals("read")) {
        // The label shows the raw sensor count followed by the display position in brackets,
        // rounded to two decimals by trimDoubleToString.
        int pos = m_adapter.readPosition();
        // converted to the display position as the dynamic batch does
        lbl_position.setText(pos + " (" + UtilsLeo.trimDoubleToString(
            m_adapter.readDisplayPosition(pos), 2) + ")");
      } else if (cmd.equals("close")) {
        m_adapter.closePort();
      }
    } catch (Exception e) {
      // Any exception from the adapter or from parsing is logged and shown in a message box. The
      // method then still falls through to the status update.
      logger.error("Position sensor action failed: " + cmd, e);
      Handler.instance().popMessage(new String[] {"Position sensor problem:", String.valueOf(e.getMessage())},
          "Position sensor", "error");
    }
    // Runs after every command, whether it succeeded or failed, so the label follows the adapter's
    // current connection state.
    updateStatus();
  }
}
