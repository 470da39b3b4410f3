/*
 * A Swing panel that configures and drives the shared DataSourceClient singleton. The left
 * sub-panel takes a host and port and starts or stops the client. The top-right sub-panel shows
 * the connection state, and the bottom-right one picks where received data goes. One UserAction
 * listener gets every button, radio and combo event: start, stop, local and remote go to the
 * client panel's handleAction, and target changes go straight to DataSourceClient.setDestination.
 * Client state is read live from the singleton on each refresh, not cached here, and main shows
 * the panel alone in a dialog.
 */
package lordano.ui.dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.io.DataSourceClient;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class DataClientConfigPanel extends JPanel {
	private static Category logger = Category.getInstance(DataClientConfigPanel.class.getName());
	
	ClientStatePanel m_statePanel;
	DataClientPanel m_clientPanel;
	DataActionPanel m_targetPanel;
	UserAction m_action;
	
	public DataClientConfigPanel() {
		super(true);
		buildLayout();
	}
	

	/*
	 * build the whole ui design
	 */
	private void buildLayout() {
		this.setBorder(Constants.getBorder(1, "Client Configuration"));
		// create listener
		m_action = new UserAction();
		
		// create layout
		GridBagLayout layout = new GridBagLayout();
		this.setLayout(layout);

		// create constraints
		GridBagConstraints cons = new GridBagConstraints();
		// A height of two rows lets the client panel sit beside both right-hand panels; weights,
		// fill and insets stay on the shared constraints object for the panels added after it.
		cons.gridheight = 2;
		cons.gridwidth = 1;
		cons.gridx = 0;
		cons.gridy = 0;
		cons.weightx = 1;
		cons.weighty = 1;
		cons.fill = GridBagConstraints.BOTH;
		cons.insets = new Insets(5, 5, 5, 5);

		// server config
		m_clientPanel = new DataClientPanel();
		layout.setConstraints(m_clientPanel, cons);
		this.add(m_clientPanel);

		// client status
		cons.gridheight = 1;
		cons.gridx = 1;
		cons.gridy = 0;
		m_statePanel = new ClientStatePanel();
		layout.setConstraints(m_statePanel, cons);
		this.add(m_statePanel);

		// data target
		cons.gridx = 1;
		cons.gridy = 1;
		m_targetPanel = new DataActionPanel();
		layout.setConstraints(m_targetPanel, cons);
		this.add(m_targetPanel);
	}

	/*
	 * Action listener
	 */
	class UserAction implements ActionListener {
		
		public void actionPerformed(ActionEvent ev) {
			String action = ev.getActionCommand();

			// These strings must match the action commands set on the start, stop, local and
			// remote controls, or the event is silently ignored.
			if (action.equals("local_action") || 
				action.equals("remote_action") ||
				action.equals("start_action") ||
				action.equals("stop_action")){
				m_clientPanel.handleAction(action);
			}
			else if (action.equals("target_action")){
				// getSelectedIndex returns -1 when nothing is selected (for example after
				// setSelection(-1, ...)), and the guard then skips the destination change.
				int selected = m_targetPanel.getSelectedIndex();
				if ( selected >= 0){
					DataSourceClient.instance().setDestination(selected);
				}
			}
		}
	}

	
	/**
	 * Sets the selected data target and whether it can be changed
	 * 
	 * @param ind
	 * @param enable
	 */
	public void setTarget(int ind, boolean enable){
		// JComboBox fires an action event on programmatic selection too, so this also reaches
		// DataSourceClient.setDestination through UserAction when the index is 0 or more.
		m_targetPanel.setSelection(ind, enable);
	}
	
	/*
	 * this holds the panel to define the data server  
	 */
	class DataClientPanel extends JPanel {
		/**
		 * A single entry, so the server-type combo always shows this one choice.
		 */
		final String SERVER_TYPES[] = {"Horiba"};
		
		private JButton btn_start;
		private JButton btn_stop;

		private JRadioButton rb_local;
		private JRadioButton rb_remote;

		private JTextField tf_serverName;
		private JTextField tf_serverPort;

		DataClientPanel() {
			super(true);
			buildLayout();
		}

		/**
		 * Builds the panel layout
		 */
		void buildLayout() {

			this.setBorder(Constants.getBorder(1, "Data Client"));

			// create layout
			GridBagLayout layout = new GridBagLayout();
			this.setLayout(layout);

			// create constraints
			GridBagConstraints cons = new GridBagConstraints();
			cons.gridheight = 1;
			cons.gridwidth = 1;
			cons.gridx = 0;
			cons.gridy = 0;
			cons.anchor = GridBagConstraints.EAST;
			cons.insets = new Insets(10, 5, 5, 5);

			// add server description labels
			JLabel lb_serverType = new JLabel("Server Type:");
			lb_serverType.setHorizontalAlignment(SwingConstants.RIGHT);
			layout.setConstraints(lb_serverType, cons);
			this.add(lb_serverType);

			cons.gridy = 1;
			cons.insets = new Insets(5, 5, 5, 5);
			JLabel lb_serverName = new JLabel("Server Name:");
			lb_serverName.setHorizontalAlignment(SwingConstants.RIGHT);
			layout.setConstraints(lb_serverName, cons);
			this.add(lb_serverName);

			cons.gridy = 2;
			JLabel lb_serverPort = new JLabel("Server Port:");
			lb_serverPort.setHorizontalAlignment(SwingConstants.RIGHT);
			layout.setConstraints(lb_serverPort, cons);
			this.add(lb_serverPort);

			// create server input boxes
			cons.gridx = 1;
			cons.gridy = 0;
			cons.anchor = GridBagConstraints.CENTER;
			cons.insets = new Insets(10, 5, 5, 5);
			JComboBox serverType = 
				Handler.instance().createComboBox(120, 25, 
					new String[]{"The type of the server that is used"});
			
			DefaultComboBoxModel sourceModel = new DefaultComboBoxModel(SERVER_TYPES);
			serverType.setModel(sourceModel);
			layout.setConstraints(serverType, cons);
			this.add(serverType);

			cons.gridy = 1;
			cons.insets = new Insets(5, 5, 5, 5);
			tf_serverName = 
				Handler.instance().createTextField("", 120, 25, 
						new String[]{"The name of the server for connection"});
			layout.setConstraints(tf_serverName, cons);
			this.add(tf_serverName);

			cons.gridy = 2;
			cons.insets = new Insets(5, 5, 5, 5);
			// The port field starts at 10000, which passes the 1 to 65535 range check in
			// validateServer.
			tf_serverPort = 
				Handler.instance().createTextField("10000", 120, 25, 
						new String[]{"The server port"});
			layout.setConstraints(tf_serverPort, cons);
			this.add(tf_serverPort);

			// create start button
			cons.gridy = 3;
			cons.gridx = 0;
			btn_start = 
				Handler.instance().createButton("Start", "ArrowOn.gif", 120, 25,
						new String[]{"Start the client", "and connect it to the server"});
			btn_start.setActionCommand("start_action");
			btn_start.addActionListener(m_action);
			layout.setConstraints(btn_start, cons);
			this.add(btn_start);

			// create stop button
			cons.gridy = 3;
			cons.gridx = 2;
			btn_stop = 
				Handler.instance().createButton("Stop", "Cancel_.gif", 120, 25,
						new String[]{"Stop the client", "and close the connection to server"});
			btn_stop.setActionCommand("stop_action");
			btn_stop.addActionListener(m_action);
			layout.setConstraints(btn_stop, cons);
			this.add(btn_stop);

			// create location radio buttons
			cons.gridy = 1;
			cons.gridx = 2;
			ButtonGroup source = new ButtonGroup();

			JPanel sourcePane = new JPanel();
			sourcePane.setBorder(Constants.getBorder(2, ""));
			sourcePane.setLayout(new GridLayout(2,1,0,10));
			rb_local = new JRadioButton("Local Host");
			rb_remote = new JRadioButton("Remote Host");

			sourcePane.add(rb_local);
			sourcePane.add(rb_remote);

			source.add(rb_local);
			source.add(rb_remote);

			// Local is preselected to match handleAction(null) at the end of this method, which
			// fills in and locks the local host name.
			rb_local.setSelected(true);
			rb_local.setActionCommand("local_action");
			rb_local.addActionListener(m_action);

			rb_remote.setActionCommand("remote_action");
			rb_remote.addActionListener(m_action);

			layout.setConstraints(sourcePane, cons);
			this.add(sourcePane);

			// initialise the server name for the local host
			handleAction(null);
		}
		
		/**
		 * Gets the server name
		 * @return
		 */
		String getServerName(){
			return tf_serverName.getText().trim();
		}

		/**
		 * Gets the server port
		 * @return
		 */
		int getServerPort(){
			// Non-numeric or empty text leaves port at 0, which validateServer rejects; "8080"
			// becomes 8080.0 through the double conversion and then the int 8080.
			String s = tf_serverPort.getText().trim();
			int port = 0;
			if ( UtilsLeo.isIntegerString(s)){
				port =(int) UtilsLeo.stringToDouble(s);
			}
			return port;
		}
		
		/**
		 * Validates server port and name before alloring to start the client
		 * 
		 *  @return true if everything is OK
		 */
		boolean validateServer(){
			boolean rval = true;
			
			// Port must be in 1 to 65535; the name is checked only when the port passes, so a bad
			// port leaves the name field's border as it was.
			if ( getServerPort() <= 0 || getServerPort() > 65535 ){
				Handler.instance().setSpecialBorder(tf_serverPort, false);
				rval = false;
			}
			else {
				Handler.instance().setSpecialBorder(tf_serverPort, true);
			}
			
			if (rval){
				// Server Name
				try {
					// After remote_action the field holds a single space, which trims to "" and
					// fails isNotBlank, so the user must type a name. getByName resolves the host
					// on the calling thread, and an unknown host is logged and marked invalid.
					rval = StringUtils.isNotBlank(getServerName()) && (InetAddress.getByName(getServerName()) != null);
				} 
				catch (UnknownHostException e) {
					rval = false;
					getLogger().error("Host : " + getServerName() + " was not found on the network", e);
				}
				
				Handler.instance().setSpecialBorder(tf_serverName, rval);
			}
			
			return rval;
		}
		
		
		/**
		 * Processes control supports for various actions
		 * 
		 * @param action
		 */
		void handleAction(String action){
			
			try {
			
				// A null action is the construction-time call; getLocalHost can throw
				// UnknownHostException, which the catch below logs, leaving the field empty but
				// still disabled.
				if ( action == null || action.equals("local_action")){
					tf_serverName.setText(InetAddress.getLocalHost().getHostName());
					tf_serverName.setEnabled(false);
				}
				else if (action.equals("remote_action")){
					tf_serverName.setText(" ");
					tf_serverName.setEnabled(true);
				}
				else if ( action.equals("start_action")){
					// A running client is not reconfigured; the user must stop it before new host
					// and port values take effect.
					if ( DataSourceClient.instance().isAlive()){
						Handler.instance().popMessage(new String[]{"Client is already active", 
								"To RESTART the client", 
								"Please Stop it first", 
								"and  try to Start again"}, "Cannot start the client", "warning");
					}
					else {
						if ( this.validateServer()){
							// Port and host are pushed into the singleton before startClient so it
							// connects with the validated values.
							DataSourceClient.instance().setPort(getServerPort());
							DataSourceClient.instance().setHost(getServerName());
							DataSourceClient.instance().startClient();
						}
					}
					
					// update the ui client status panel
					if ( DataSourceClient.instance().isAlive()){
						// Buttons flip only if the client reports alive after the start attempt;
						// on failed validation or a failed start they stay as they were.
						btn_start.setEnabled(false);
						btn_stop.setEnabled(true);
						m_statePanel.refreshState();
					}
				}
				else if ( action.equals("stop_action") ){
					// stop the client
					if ( DataSourceClient.instance().isAlive() ){
						DataSourceClient.instance().stopClient();
					}
					
					// Stop always re-enables Start, even when the client was not running.
					btn_stop.setEnabled(false);
					btn_start.setEnabled(true);

					// update the ui client status panel
					m_statePanel.refreshState();
				}
			}
			catch(Throwable t){
				// Catching Throwable keeps any error from reaching the Swing event dispatch; it is
				// only logged, and the UI may be left partly updated.
				getLogger().error("Problem updating DataClient panel", t);
			}
		}
	}

	/*
	 * This holds the data action panel
	 */
	class DataActionPanel extends JPanel {
	
		JComboBox cb_target;
	
		DataActionPanel(){
			super(true);
			buildLayout();
		}
	
		/**
		 * Builds the panel layout
		 */
		private void buildLayout(){
			this.setBorder(Constants.getBorder(1, "Data action"));
	
			// create layout
			GridBagLayout layout = new GridBagLayout();
			this.setLayout(layout);
	
			// create constraints
			GridBagConstraints cons = new GridBagConstraints();
			cons.insets = new Insets(10, 5, 5, 5);
	
			// create target labels
			JLabel lb_target = new JLabel("Data Target: ");
			layout.setConstraints(lb_target, cons);
			this.add(lb_target);
			
			// create combo box conaining the list of target options
			cons.gridx = 1;
			cb_target =
				Handler.instance().createComboBox(120, 25,
						new String[]{"The destination of the received data" });
			
			// The destination list comes from DataSourceClient, so combo indexes are the values
			// passed to setDestination.
			DefaultComboBoxModel sourceModel = new DefaultComboBoxModel(DataSourceClient.DESTINATION_OPTIONS);
			cb_target.setModel(sourceModel);
			cb_target.setSelectedItem(DataSourceClient.DESTINATION_OPTION_MAIN);
			cb_target.setActionCommand("target_action");
			// The listener is added after the initial selection, so the default MAIN choice does
			// not trigger a setDestination call during construction.
			cb_target.addActionListener(m_action);

			layout.setConstraints(cb_target, cons);
			this.add(cb_target);
		}
		
		/**
		 * 
		 * @return the index of the selected target
		 */
		int getSelectedIndex(){
			return cb_target.getSelectedIndex();
		}
		
		/**
		 * Set selected target number
		 * 
		 * @param ind
		 * @param enable
		 */
		void setSelection(int ind, boolean enable){
			// JComboBox accepts -1 (clears the selection) up to size-1, and throws
			// IllegalArgumentException outside that range.
			cb_target.setSelectedIndex(ind);
			cb_target.setEnabled(enable);
		}
	}

	/*
	 * This holds the panel to display the Client State 
	 */
	class ClientStatePanel extends JPanel {
		JLabel lbl_portNumber;
		JLabel lbl_clientState;
		JLabel lbl_hostName;
	
		ClientStatePanel(){
			super(true);
			buildLayout();
			// Refreshing at construction shows the real state if the singleton client is already
			// running when the panel is built.
			refreshState();
		}
	
		/**
		 * Builds the panel layout
		 */
		private void buildLayout(){
			this.setBorder(Constants.getBorder(1, "Client Status"));
			
			// create layout
			GridBagLayout layout = new GridBagLayout();
			this.setLayout(layout);

			// create constraints
			GridBagConstraints cons = new GridBagConstraints();
			cons.gridheight = 1;
			cons.gridwidth = 1;
			cons.gridx = 0;
			cons.gridy = 0;
			cons.anchor = GridBagConstraints.EAST;
			cons.weightx = 1;
			cons.insets = new Insets(10, 5, 5, 5);
	
			// create  labels
			JLabel lb_client = new JLabel("Client:");
			lb_client.setHorizontalAlignment(SwingConstants.RIGHT);
			layout.setConstraints(lb_client, cons);
			this.add(lb_client);
	
			cons.gridx = 0;
			cons.gridy = 1;
			cons.insets = new Insets(5, 5, 5, 5);
			JLabel lb_port = new JLabel("Port:");
			lb_port.setHorizontalAlignment(SwingConstants.RIGHT);
			layout.setConstraints(lb_port, cons);
			this.add(lb_port);
			
			cons.gridx = 0;
			cons.gridy = 2;
			cons.insets = new Insets(5, 5, 5, 5);
			JLabel lb_host = new JLabel("Host Name:");
			lb_host.setHorizontalAlignment(SwingConstants.RIGHT);
			layout.setConstraints(lb_host, cons);
			this.add(lb_host);
	
			// create labels
			cons.gridy = 0;
			cons.gridx = 1;
			lbl_clientState =
				new JLabel("Disconnected");
			layout.setConstraints(lbl_clientState, cons);
			this.add(lbl_clientState);
	
			cons.gridy = 1;
			cons.gridx = 1;
			lbl_portNumber =
				new JLabel("N/A        ");
			layout.setConstraints(lbl_portNumber, cons);
			this.add(lbl_portNumber);
			
			cons.gridy = 2;
			cons.gridx = 1;
			lbl_hostName =
				new JLabel("N/A       ");
			layout.setConstraints(lbl_hostName, cons);
			this.add(lbl_hostName);
		}
	
		/**
		 * Determine the client state and refreshes panel
		 *
		 */
		void refreshState(){
			String text = "Disconnected";
			// When alive, the port and host labels show the client's own values, not the text
			// fields, so they reflect what the client actually uses.
			if ( DataSourceClient.instance().isAlive()){
				text = "Connected";
			}

			lbl_clientState.setText(text);
			if ( DataSourceClient.instance().isAlive()){
				lbl_portNumber.setText(String.valueOf(DataSourceClient.instance().getPort()));
				lbl_hostName.setText(DataSourceClient.instance().getHost());
			}
			else {
				lbl_portNumber.setText("N/A       ");
				lbl_hostName.setText("N/A       ");
			}
		}
	}
	
	public static void main(String[] args){
		// Logging and look and feel are set up before the panel is built, so the components
		// created afterwards use what these install.
		Handler.instance().configureLog();
		Handler.instance().setLookFeel();
	
		DataClientConfigPanel configDialog = new DataClientConfigPanel();
		
		// The panel is wrapped in a dialog owned by the frame that UtilsLeo supplies, then sized
		// to its preferred size and centred before showing.
		JDialog d = new JDialog(UtilsLeo.getFrame());
		d.getContentPane().add(configDialog);
		d.pack();
		UtilsLeo.centerDialog(d);
		d.setVisible(true);
	}

	/**
	 * Static so the inner panels can log through the outer class's category.
	 */
	static Category getLogger() {
		return logger;
	}	
}
