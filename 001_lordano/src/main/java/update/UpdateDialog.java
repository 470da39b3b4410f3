/*
 * Edits an UpdateSettings through a form: two exclusive radio buttons choose direct or proxy
 * access, two text fields hold the proxy host and port, and a combo box holds the update period.
 * setSettings loads the fields and must be called before OK is pressed, because applySettings
 * writes into that object. The radio buttons enable the host and port fields only for proxy
 * access. OK validates and writes the fields, then hides the dialog.
 */
package update;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Edits the UpdateSettings: direct connection or proxy server (host and port) and how often
 * to check for updates. OK writes the fields into the settings and only hides the dialog, so
 * isDisplayable() stays true until the caller disposes it; Cancel and closing dispose it.
 */
public class UpdateDialog extends JDialog {

  private UpdateSettings settings;
  private JRadioButton rb_direct = new JRadioButton("Direct connection to the Internet");
  private JRadioButton rb_proxy = new JRadioButton("Connect through a proxy server");
  private JTextField tf_host;
  private JTextField tf_port;
  private JComboBox cb_period = new JComboBox(UpdateSettings.UPDATE_OPTIONS);

  public UpdateDialog(Frame owner, boolean modal){
    super(owner, "Update settings", modal);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    buildDialog();
    pack();
    UtilsLeo.centerDialog(this);
  }

  /**
   * set must not be null. setSelected fires no action event, so enableProxy is called here to
   * match the field states to the loaded access mode. getPeriod must be a valid index into
   * UPDATE_OPTIONS.
   */
  public void setSettings(UpdateSettings set){
    settings = set;
    rb_direct.setSelected(set.isDirect());
    rb_proxy.setSelected(!set.isDirect());
    tf_host.setText(set.getHost());
    tf_port.setText(String.valueOf(set.getPort()));
    cb_period.setSelectedIndex(set.getPeriod());
    enableProxy();
  }

  private void enableProxy(){
    tf_host.setEnabled(rb_proxy.isSelected());
    tf_port.setEnabled(rb_proxy.isSelected());
  }

  private void buildDialog(){
    JPanel panel = new JPanel();
    panel.setBorder(Constants.getBorder(2, ""));
    GridBagLayout gb = new GridBagLayout();
    panel.setLayout(gb);
    // Starts with gridwidth 2 so the radio buttons span both columns; the same constraints object
    // is changed and reused for every component.
    GridBagConstraints c = new GridBagConstraints(0,0,2,1,0,0,
          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,5,5),0,0);
    ButtonGroup group = new ButtonGroup();
    group.add(rb_direct);
    group.add(rb_proxy);
    ActionListener access = new ActionListener(){
      public void actionPerformed(ActionEvent e){ enableProxy(); }
    };
    rb_direct.addActionListener(access);
    rb_proxy.addActionListener(access);
    add(panel, gb, c, rb_direct, 0, 0);
    add(panel, gb, c, rb_proxy, 0, 1);
    // From here on, labels and their fields each take one column.
    c.gridwidth = 1;
    tf_host = Handler.instance().createTextField("", 200, 20, new String[] {"Name or address of the proxy server"});
    tf_port = Handler.instance().createTextField("", 80, 20, new String[] {"Port of the proxy server"});
    add(panel, gb, c, new JLabel("Proxy host:"), 0, 2);
    add(panel, gb, c, tf_host, 1, 2);
    add(panel, gb, c, new JLabel("Proxy port:"), 0, 3);
    add(panel, gb, c, tf_port, 1, 3);
    add(panel, gb, c, new JLabel("Check for updates:"), 0, 4);
    add(panel, gb, c, cb_period, 1, 4);

    JButton bt_ok = Handler.instance().createButton("OK", null, 100, 25, new String[] {"Keeps the settings"});
    bt_ok.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        // On invalid input the dialog stays open and the bad fields show the error border.
        if(applySettings()) setVisible(false);
      }
    });
    JButton bt_cancel = Handler.instance().createButton("Cancel", "Cancel_.gif", 100, 25, new String[] {"Closes without changes"});
    bt_cancel.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){ dispose(); }
    });
    c.anchor = GridBagConstraints.CENTER;
    add(panel, gb, c, bt_ok, 0, 5);
    add(panel, gb, c, bt_cancel, 1, 5);
    getContentPane().add(panel);
  }

  /**
   * GridBagLayout.setConstraints stores a copy of c, so changing c for the next component leaves
   * earlier ones as placed.
   */
  private static void add(JPanel panel, GridBagLayout gb, GridBagConstraints c, java.awt.Component comp, int x, int y){
    c.gridx = x;
    c.gridy = y;
    gb.setConstraints(comp, c);
    panel.add(comp);
  }

  /** Proxy access needs a host and a port 1..65535; invalid fields get the error border. */
  private boolean applySettings(){
    boolean direct = rb_direct.isSelected();
    String host = tf_host.getText().trim();
    int port = -1;
    // A port that does not parse stays -1, which fails the range check in proxy mode.
    try{ port = Integer.parseInt(tf_port.getText().trim()); }catch(NumberFormatException ex){}
    // Direct access skips both checks. In proxy mode, for example, a port of 70000 or an empty
    // host fails.
    boolean hostValid = direct || host.length() > 0;
    boolean portValid = direct || (port > 0 && port <= 65535);
    Handler.instance().setSpecialBorder(tf_host, hostValid);
    Handler.instance().setSpecialBorder(tf_port, portValid);
    if(!hostValid || !portValid) return false;
    // With direct access, the host and port already in the settings are left unchanged.
    settings.setAccess(direct);
    if(!direct){
      settings.setHost(host);
      settings.setPort(port);
    }
    // The period is stored as the index of the selected entry in UPDATE_OPTIONS.
    settings.setPeriod(cb_period.getSelectedIndex());
    return true;
  }
}
