package lordano.ui.dialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.SpectrumWrapper;
import lordano.core.Math.Marquardt;
import lordano.core.Store.DbManager;
import lordano.io.DataSourceServer;
import lordano.ui.controls.CompareDataCntl;
import lordano.ui.controls.MultiExperimentCntl;
import lordano.ui.controls.TFCDataSource;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.InternalFileChooser;
import lordano.utils.LordaNoException;
import lordano.utils.LordanoListModel;
import lordano.utils.ThreadPool;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.table.BatchTableModel;
import lordano.utils.table.CheckBoxRenderer;
import lordano.utils.table.ComponentTableCellRenderer;
import lordano.utils.table.HeaderTableCellRenderer;
import lordano.utils.table.MultiExperimentParameterTableModel;

/**
 * This is a dialog for handling Multi-Experiment functionality.
 * It controls layout of the panels.
 *  
 */
public class MultiExperimentDialog extends JFrame {
	private ActionListener m_action;
	private MainMatchPanel m_matchPanel;
	private CalculationPanel m_calcPanel;
	private JLabel m_resultLabel;
	private DataSourcePanel m_dataSourcePanel;
	private MultiFilmstackLinkPanel m_linkPanel;	
	private JTabbedPane m_mainTabPanel;
	private JTable tbl_param;
	private TFCDataSource m_dataSource;
	/**
	 * Created by the first calculation run and reused by later runs of this dialog.
	 */
	private MultiExperimentCntl m_control;
	/**
	 * Serializes calculation runs of this dialog, which share m_control.
	 */
	private final Object m_calcLock = new Object();
	/*
	 * indices for the MAIN match table
	 */
	public final static int MEAS_COLUMN = 2;
	/**
	 * Match table columns: 0 holds the row number, 1 the "Use" flag, 2 (MEAS_COLUMN) the
	 * measurement and 3 (FLM_COLUMN) the filmstack. Adding a value to one data column sets that
	 * row's Use flag to true if the other data column already has a value, and to false otherwise.
	 */
	public final static int FLM_COLUMN = 3;
    /*
     *  create Class objects for renderers
     */
    static Class stringClass = null;
    /**
     * Loaded on first use and then shared. The match table and the parameters table use these same
     * Class objects as renderer and editor keys.
     */
    static Class booleanClass = null;
	
	/**
	 * constructor
	 * 
	 */
	public MultiExperimentDialog() {
		super("Multi-Experiment dialog");
		setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());
		buildLayout();
	}
	/*
	 * 	create layout for the dialog
	 */
	private void buildLayout()
	{
		//dispose when closed
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		//action
		m_action = new UserAction();		
		/*
		 * Create panels
		 */
		m_matchPanel = new MainMatchPanel();
		// DataSourcePanel creates m_dataSource while it is built. It must be constructed before
		// loadMeasurementList runs at the end of buildLayout, because that method reads its
		// records through m_dataSource.
		m_dataSourcePanel = new DataSourcePanel();
		m_linkPanel = new MultiFilmstackLinkPanel();
		// CalculationPanel creates m_resultLabel. resetAll and the calculation runner both write
		// to that label.
		m_calcPanel = new CalculationPanel();
		/*
		 * Create panel to hold contents of the tab panel
		 */
		JPanel panel = new JPanel();
		GridBagLayout gBLayout = new GridBagLayout();
		panel.setLayout(gBLayout);
		GridBagConstraints gBC = new GridBagConstraints();
				
		gBC.gridheight = 1;
		gBC.gridwidth = 1;		
		gBC.gridx = 0;
		gBC.gridy = 0;
		gBC.anchor = GridBagConstraints.CENTER;
		gBC.insets = new Insets(5, 5, 5, 5);
		gBC.fill = GridBagConstraints.BOTH;
		gBC.weightx = 1.0;
		gBC.weighty = 1.0;
		
		gBLayout.setConstraints(m_matchPanel, gBC);
		panel.add(m_matchPanel);
		
		gBC.gridy = 1;
		gBLayout.setConstraints(m_calcPanel, gBC);
		panel.add(m_calcPanel);
		/*
		 * Create main tabbed panel
		 */
		m_mainTabPanel = new JTabbedPane();
		m_mainTabPanel.addTab("Set configuration", panel);
		m_mainTabPanel.addTab("Layers & Materials Links", m_linkPanel);
		m_mainTabPanel.addTab("Select Data Source", m_dataSourcePanel);
		// The change listener is attached after this initial selection, so it first runs on a tab
		// change by the user. By then createParameterPane has set tbl_param, which the listener
		// reads.
		m_mainTabPanel.setSelectedIndex(0);
		//add change listener
		m_mainTabPanel.addChangeListener(new ChangeListener(){
					public void stateChanged(ChangeEvent evt)
					{
						JTabbedPane tabPanel = (JTabbedPane)evt.getSource();
						//check if the first tab is selected
						int index = tabPanel.getSelectedIndex();
						// Returning to the first tab reloads the measurement list from
						// m_dataSource. The list then follows the source picked on the "Select
						// Data Source" tab, and the parameters table is refreshed as well.
						if (index == 0)
						{
							reloadMeasurementList(MultiExperimentDialog.this);
							//update parameters table
							((MultiExperimentParameterTableModel)getParamTable(MultiExperimentDialog.this).getModel()).update();
						}
					}
		});
		/*
		 * Add panel with parameters editable
		 */
		JScrollPane sP = createParameterPane();
		
		/*
		 * add Panel to the frame
		 */
		Container cP = getContentPane();
		GridBagLayout gBL = new GridBagLayout();
		cP.setLayout(gBL);
		GridBagConstraints gBcA = new GridBagConstraints();
		gBcA.gridx = 0;
		gBcA.gridy = 0;
		gBcA.gridwidth = 1;
		gBcA.gridheight = 1;
		gBcA.anchor = GridBagConstraints.CENTER;
		gBcA.fill = GridBagConstraints.BOTH;
		gBcA.insets = new Insets(10, 10, 5, 10);
		gBL.setConstraints(m_mainTabPanel, gBcA);
		cP.add(m_mainTabPanel);

		gBcA.gridy = 1;
		gBcA.gridwidth = 1;
		gBcA.gridheight = 1;
		gBcA.anchor = GridBagConstraints.CENTER;
		gBcA.fill = GridBagConstraints.BOTH;		
		gBcA.insets = new Insets(5, 10, 10, 10);
		gBL.setConstraints(sP, gBcA);
		cP.add(sP);
			
		// loadMeasurementList needs both the match panel's list and m_dataSource, so it runs only
		// after every panel exists. pack comes last.
		loadMeasurementList();
		pack();
	}
	/*
	 * Load data list 
	 */
	private void loadMeasurementList()
	{

		LordanoListModel model = (LordanoListModel)m_matchPanel.lst_meas.getModel();
		// A null result leaves the measurement list model untouched.
		String[] list = m_dataSource.listRecords(true);
		if ( list != null ) {
			model.addFreshArray(list);			
		}		
	}
	/*
	 * Add the filmstack selected in the list to the match table
	 */
	private void addSelectedFilmstack()
	{
		/*
		 * get index from the list
		 */
		int index = m_matchPanel.lst_flm.getSelectedIndex();
		// An index of -1 means nothing is selected in the list, and the action then does nothing.
		if ( index != -1 ) {
			/*
			 * load filmstack record
			 */
			String flmName = ((LordanoListModel)m_matchPanel.lst_flm.getModel()).getRecord(index);
			// A copy kept in map_Flm after a double-click edit in the filmstack list is used in
			// preference to the stored database record.
			FilmStack flm = null;
			/*
			 * Check to see if filmstack has been edited
			 */
			if ( m_matchPanel.map_Flm.containsKey(flmName) )
				flm = (FilmStack)m_matchPanel.map_Flm.get(flmName);
			//check if not edited	
			if ( flm == null )
				flm = (FilmStack)DbManager.instance().getItem("Filmstack", flmName);
			/*
			 * get BatchTableModel
			 */
			BatchTableModel btm = (BatchTableModel)m_matchPanel.tbl_match.getModel();
			/*
			 *  add filmstack to the FILMSTACK column
			 */
			int row = btm.addNextValue(flm, MultiExperimentDialog.FLM_COLUMN);
			/*
			 * check if there is an associated measurement in that row
			 */
			String mesName = (String)btm.getValueAt(row, MultiExperimentDialog.MEAS_COLUMN);
			//check
			if ( !StringUtils.isEmpty(mesName) )
				btm.setValueAt(new Boolean(true), row, 1);
			else
				btm.setValueAt(new Boolean(false), row, 1);
			//update parameters table too
			((MultiExperimentParameterTableModel)tbl_param.getModel()).addFilmstack(flm);
			/*
			 * and add filmstack to the Links panel
			 */
			m_linkPanel.addFilmstack(flm);
		}//end filmstack has been selected
	}
	/*
	 * Add the measurement selected in the list to the match table
	 */
	private void loadSelectedMeasurement()
	{
		int index = m_matchPanel.lst_meas.getSelectedIndex();
		// Any exception ends the loop. Rows added before the failure stay in the table.
		try{
			if ( index != -1 ) {
				String name = ((LordanoListModel)m_matchPanel.lst_meas.getModel()).
																			getRecord(index);
				// getMeasurement fills the vector with one ElliSpectrum[] per scan. Several scans
				// can belong to one position name, and each scan gets its own row in the match
				// table.
				Vector vec = new Vector(1);
				m_dataSource.getMeasurement(name, vec);
				//
				int size = vec.size();
				ElliSpectrum[] spec = null;
				String scanLabel;
				// The label is attribute 6 of the first spectrum, kept only when it starts with
				// the list name. For example, with name "A", an attribute "A_2" is kept, while "B"
				// or a blank attribute falls back to "A".
				SpectrumWrapper wrap = null;
				//
				for ( int i = 0; i < size; i++ ) {
					//
					spec = (ElliSpectrum[])vec.get(i);
					//get full scan name(there may multiple scans for one list of spectrums(same position)
					scanLabel = (String)spec[0].getAttributes().getValue(6);
					//
					if ( (StringUtils.isBlank(scanLabel) || !scanLabel.startsWith(name)) )
						scanLabel = name;
					//create specwrapper
					wrap = new SpectrumWrapper(spec, scanLabel);
					/*
					 * get BatchTableModel
					 */
					BatchTableModel btm = (BatchTableModel)m_matchPanel.tbl_match.getModel();										
					// addNextValue returns the row the wrapper went into, and that row's Use flag
					// is then set from its filmstack cell.
					int row = btm.addNextValue(wrap,  MEAS_COLUMN);
					/*
					 * get associated filmstack
					 */
					String value = (String)btm.getValueAt(row, FLM_COLUMN);
					//check to see if String is not empty
					if ( !StringUtils.isEmpty(value) )
						btm.setValueAt(new Boolean(true), row, 1);				
					else
						btm.setValueAt(new Boolean(false), row, 1);
				}//end loop through spectrums
			}//end measurement has been selected				
		}catch(Exception e)
		{
			String temp[] = { "Problem loading measured data", e.getMessage() };
			Handler.instance().popMessage(temp, "Problem loading data", "error");
		}
	}
	/*
	 * get command from the selectedCell
	 */
	private int[] getSelectedCell()
	{
		/*
		 * return array {column, row}
		 */
		int[] res = new int [2];
		// The result is {column, row}, column first. It is null when no column is selected.
		res[0] = m_matchPanel.tbl_match.getSelectedColumn(); 
		if ( res[0] == -1 )
			return null;
		res[1] = m_matchPanel.tbl_match.getSelectedRow();	
		return res;
	}
	/*
	 * Remove Filmstack from the table and the LinksPanel
	 */
	private void removeFilmstack()
	{
		/*
		 * get Selected cell
		 */
		int[] indices = getSelectedCell();
		// The filmstack object is read before its cell is set to null, so the same object can be
		// handed to the link panel afterwards.
		FilmStack flm = null;
		BatchTableModel btm = (BatchTableModel)m_matchPanel.tbl_match.getModel();		
		
		// A cell in the filmstack column that holds a value must be selected. Otherwise the user
		// is warned and nothing changes.
		if ( indices == null || indices[0] != FLM_COLUMN || btm.getValueAt(indices[1], indices[0]) == null )
		{
			String[] str = { "Please select the table cell with filmstack",
							"That you would like to remove and try again"};
			Handler.instance().popMessage(str, "No filmstack Selection", 
																"warning");
			return;
		}
		//get Filmstack
		flm = (FilmStack)btm.getElementAt(indices[1], indices[0]);
		//now set valueAt
		btm.setValueAt(new Boolean(false), indices[1], 1);
		//make sure to remove this for batch
		btm.setValueAt(null, indices[1], indices[0]);				
		//now finally - remove filmstack from the link panel
		m_linkPanel.removeFilmstack(flm);
	}
	/*
	 * Remove measurement from the table
	 */
	private void removeMeasurement()
	{
		/*
		 * Get command
		 */
		int[] indices = getSelectedCell();
		SpectrumWrapper wrap = null;
		BatchTableModel btm = (BatchTableModel)m_matchPanel.tbl_match.getModel();		
		
		// Same guard for the measurement column. A measurement only lives in the match table, so
		// clearing the cell and its Use flag removes it completely.
		if ( indices == null || indices[0] != MEAS_COLUMN 
								|| btm.getValueAt(indices[1], indices[0]) == null )
		{
			String[] str = { "Please select the table cell with Measured Data",
							"That you would like to remove and try again"};
			Handler.instance().popMessage(str, "No Data Selection", 
														"warning");
			return;
		}
		//now set valueAt
		btm.setValueAt(new Boolean(false), indices[1], 1);
		//make sure to remove this for batch
		btm.setValueAt(null, indices[1], indices[0]);				
		
	}
	
	/*
	 * Reset All data
	 */
	private void resetAll()
	{
		/*
		 * clear data from the Match table
		 */
		BatchTableModel btm = (BatchTableModel)m_matchPanel.tbl_match.getModel();
		// Clears everything addSelectedFilmstack fills, plus the MSE label.
		btm.resetAll();
		//clear result panel label
		m_resultLabel.setText("");
		/*
		 * remove data from paramTable
		 */
		((MultiExperimentParameterTableModel)tbl_param.getModel()).resetAll();
		/*
		 * and remove data from the filmstacks vector and LinksPanel
		 */
		m_linkPanel.resetAll();
	}
	/*
	 * positions frame to the last saved position
	 */
	public void setVisible(boolean visible)
	{
		// The dialog is centered only when it is being shown and visibleWindowAlt returned false.
		// Hiding it never repositions it.
		if ( !UtilsLeo.visibleWindowAlt(visible, this) && visible )
			UtilsLeo.centerDialog(this);
		
		super.setVisible(visible);		
	}
	/*
	 * restore normal state before bringing the frame to front
	 */
	public void toFront() {
		// Resetting the extended state first brings back an iconified or maximized frame at normal
		// size before it is raised.
		if (getExtendedState() != Frame.NORMAL) {
			setExtendedState(Frame.NORMAL);
		}
		super.toFront();
	}
	/*
	 * create the parameters table in a scroll pane
	 */
	private JScrollPane createParameterPane() {
		/*
		 * create table		
		 */
		tbl_param = new JTable();
		MultiExperimentParameterTableModel model = new MultiExperimentParameterTableModel();
		tbl_param.setModel(model);
		/*
		 * assign renderers
		 */
		tbl_param.setDefaultRenderer(
				(stringClass == null) ? 
						(stringClass = loadClass("java.lang.String")) : 
							stringClass, new ComponentTableCellRenderer(false));
		/*
		 * create JCheckBox
		 */
		JCheckBox chkBox = new JCheckBox();
		chkBox.setBorderPaintedFlat(true);
		chkBox.setHorizontalAlignment(SwingConstants.CENTER);
		// The same Boolean key gets both a renderer and an editor, so every Boolean column of the
		// parameters table is shown and edited as a centered check box.
		tbl_param.setDefaultRenderer(
				(booleanClass == null) ?
						(booleanClass = loadClass("java.lang.Boolean")) :
							booleanClass, new CheckBoxRenderer());
		tbl_param.setDefaultEditor(
				(booleanClass == null) ?
					(booleanClass = loadClass("java.lang.Boolean")) :
					booleanClass, new DefaultCellEditor(chkBox) );
		
		tbl_param.getTableHeader().setBackground(Handler.instance().
		getButtonBackground());
		tbl_param.getTableHeader().setFont(Constants.title_font);
		/*
		 * allow cell selection
		 */
		tbl_param.setCellSelectionEnabled(true);
		JScrollPane sP = new JScrollPane();
		sP.setPreferredSize(new Dimension(400, 150));
		sP.setMinimumSize(new Dimension(100, 29));
		sP.setOpaque(true);
		// package table into a scroll pane
		sP.getViewport().setView(tbl_param);




		sP.setBorder(Constants.getBorder(
				1, "Parameters"));
		return sP;
	}	
	/*
	 * main method
	 */
	public static void main(String[] args)
	{
		Handler.instance().setLookFeel();
        Handler.instance().configureLog();

		// The look and feel, logging and a user profile are set up before construction, because
		// the dialog reads stored records while it is being built.
		ConfigurationManager.instance().loadUserProfile("Administrator");
		MultiExperimentDialog med = new MultiExperimentDialog();
		med.setVisible(true);
	}
	 /**
     * User action generated by JMenu selection or pressing a button
     */
    class UserAction implements ActionListener {
    	
        /**
         * Processing all the code here. This is the control block for the window
         */
        public void actionPerformed(ActionEvent e) {
        	// Commands come from the setActionCommand calls in the panels. Data-source commands
        	// return early, and the remaining commands are mutually exclusive.
        	String command = e.getActionCommand().intern();
        	/*
        	 * this is data source switching
        	 */
        	if ( command.equals("Filesystem") || command.equals("Database") || 
        			command.equals("Dataserver") ) {
        		//switch the data source view
        		m_dataSourcePanel.applyView(command);
        		return;
        	}
        	/*
        	 * this is adding filmstack
        	 */
        	if ( command.equals("add_flm") )
        	{
        		addSelectedFilmstack();
        	}
               	/*
        	 * this is loading saved measurement
        	 */
        	else if ( command.equals("add_mes") )
        	{
        		loadSelectedMeasurement();
        	}
        	/*
        	 * this is removing filmstack
        	 */
        	else if ( command.equals("remove_flm") )
        	{
        		removeFilmstack();
        	}        	
        	/*
        	 * this is removing measurements
        	 */
        	else if ( command.equals("remove_mes") )
        	{
        		removeMeasurement();
        	}
        	/*
        	 * start calculation
        	 */
        	else if ( command.equals("calculate") )
        	{
        		CalculationRunner calcRun = new CalculationRunner();
        		// The calculation runs off the event thread, through the shared pool when it is
        		// alive and otherwise on a new thread named "Multi-Calc".
        		if ( ThreadPool.instance().isPoolAlive() )
        			ThreadPool.instance().addRequest(calcRun);
        		else {
        			Thread th = new Thread(calcRun, "Multi-Calc");
        			th.start();
        		}
        	}
        	/*
        	 * reset all data
        	 */
        	else if ( command.equals("clear") )
        	{
        		String[] strs = {"You have selected to remove All Filmstack-Data pairs", 
						"And related data from the tables", 
						"This action cannot be rolled back. Do you want to proceed?"};
        		String[] options = {"Proceed", "Cancel"};
        		// The returned index 1 means "Cancel". Any other result clears all data, and that
        		// cannot be undone.
        		int res = Handler.instance().popOptionDialog(strs,
										"Reset All Data", "warning", 
										options, 
										options[0]);
        		//remove data from the vector of filmstacks and link panel
        		
        		if ( res == 1 )
        			return;
        		resetAll();        		
        	}
       }//end actionPerformed
    }//end UserAction
    /**
     * Panel to provide display for a DataSource.
     * 
     *  
    */
    class DataSourcePanel extends JPanel {
    	//add file system panel
    	InternalFileChooser m_chooser;
    	JPanel p_chooser;
    	//
    	JList lst_measDb;
    	JList lst_dataServer;
    	JScrollPane sp_measDb;
    	JScrollPane sp_dataServer;
		JRadioButton btn_file;
    	JRadioButton btn_db;
    	JRadioButton btn_server;
        /**
         * constructor
         */
        DataSourcePanel() {
            super(true);
            // buildUI must run before the loaders, because it creates the lists they fill and
            // m_dataSource, which loadDataServerList queries.
            buildUI();
            //load list of records
            loadDatabaseList();
            loadDataServerList();
        }
        /*
         * create UI
         */
        private void buildUI() {
	    	//create gridbag layout
	    	GridBagLayout gBL = new GridBagLayout();
			setLayout(gBL);
		
		    //create gridbag layout constraints
		    GridBagConstraints gBC = new GridBagConstraints();
			gBC.gridx = 0;
		    gBC.gridy = 0;
		    gBC.gridwidth = 2;
		    gBC.gridheight = 1;
		    gBC.anchor = GridBagConstraints.WEST;
		    gBC.fill = GridBagConstraints.NONE;
		    gBC.insets = new Insets(10, 10, 10, 10);
		    gBC.weightx = 1.0;
			
			//add file chooser panel
			m_chooser = new InternalFileChooser();
			p_chooser = m_chooser.getFilePanel("File System");
			p_chooser.setPreferredSize(new Dimension(350, 250));
			gBL.setConstraints(p_chooser, gBC);
			add(p_chooser);
			//set gridbag constraints for the next panel
			gBC.gridx = 2;
		    gBC.gridy = 0;
			gBC.gridwidth = 1;
			gBC.gridheight = 1;
		    gBC.anchor = GridBagConstraints.CENTER;
		    gBC.fill = GridBagConstraints.NONE;
			//add database option panel
			lst_measDb = new JList();
			sp_measDb = Handler.instance().createList(150, 250, lst_measDb, "Database");
			gBL.setConstraints(sp_measDb, gBC);
			add(sp_measDb);
			//set gridbag constraints for the next panel
			gBC.gridx = 3;
		    gBC.gridy = 0;
			gBC.gridwidth = 1;
			gBC.gridheight = 1;
		    gBC.anchor = GridBagConstraints.EAST;
		    gBC.fill = GridBagConstraints.NONE;
			//add dataserver option panel
			lst_dataServer = new JList();
			sp_dataServer = Handler.instance().createList(150, 250,
											lst_dataServer, "Data Server");
			gBL.setConstraints(sp_dataServer, gBC);
			add(sp_dataServer);
			/*
			 * add selection buttons
			 */
			ButtonGroup grp = new ButtonGroup();
			btn_file = new JRadioButton("File System");
			btn_db = new JRadioButton("Database");
			btn_server = new JRadioButton("Data Server");
			grp.add(btn_file);
			grp.add(btn_db);
			grp.add(btn_server);
			/*
			 * set file selected
			 */
			btn_file.setSelected(true);
			btn_file.setPreferredSize(new Dimension(120, 20));
			btn_db.setPreferredSize(new Dimension(120, 20));
			btn_server.setPreferredSize(new Dimension(120, 20));			
			//add listener
			btn_file.addActionListener(getAction(MultiExperimentDialog.this));
			btn_db.addActionListener(getAction(MultiExperimentDialog.this));
			btn_server.addActionListener(getAction(MultiExperimentDialog.this));
			/*
			 * set action commands
			 */
			btn_file.setActionCommand("Filesystem");
			btn_db.setActionCommand("Database");
			btn_server.setActionCommand("Dataserver");
			//create panel
			JPanel p = new JPanel();
			p.setBorder(Constants.getBorder(1, "Source Selection"));
			p.setLayout(new GridLayout(1, 3));
			p.add(btn_file);
			p.add(btn_db);
			p.add(btn_server);
			//set constraints
			gBC.gridx = 0;
		    gBC.gridy = 1;
		    gBC.gridwidth = 4;
		    gBC.gridheight = 1;
		    gBC.anchor = GridBagConstraints.CENTER;
		    gBC.fill = GridBagConstraints.HORIZONTAL;
		    gBC.weightx = 1.0;
			gBL.setConstraints(p, gBC);
			// The outer dialog's m_dataSource is created here, with the file chooser attached so
			// its file-system view reads from that chooser.
			add(p);


		//add data source to the main analysis dialog box
		m_dataSource = new TFCDataSource(0);
		//set filter for the panel
		m_dataSource.setFileChooser(m_chooser);
            
        }
        /*
         * load list of saved records in database
         */
        private void loadDatabaseList()
        {
        	// A null result leaves the database list as it was.
        	String[] names = DbManager.instance().getItems("Measurement", null);
        	LordanoListModel model = (LordanoListModel)lst_measDb.getModel();
			if ( names != null ) 
				model.addFreshArray(names);    		
        }
        /*
         * load list of saved records in the dataserver
         */
        private void loadDataServerList()
        {
        	//check if dataserver is available
        	if ( m_dataSource.isDataServerAvailable() ) {
            	// The server list is filled only if the data server is available when this panel
            	// is built. This panel does not refresh it later.
            	String[] names = DataSourceServer.instance().getNamesArray();
            	if ( names != null ) {
            		LordanoListModel model = (LordanoListModel)lst_dataServer.getModel();
            		model.addFreshArray(names);
            	}
        	}        	
        }
    	/*
    	 * 	Control the look of the panel
    	 */
    	void applyView(String command)
    	{
    		// Enables the chosen source, disables the other two and highlights only its border.
    		// The casts require all three panels to keep a TitledBorder; any other border type
    		// throws ClassCastException here.
    		if ( command.equals("Filesystem") ) {
    			p_chooser.setEnabled(true);
    			//request focus of the panel to enable
    			p_chooser.requestFocusInWindow();
    			//disable the other two
    			sp_dataServer.setEnabled(false);
    			sp_measDb.setEnabled(false);
    			//highlight border of the panel
    			p_chooser.setBorder(Constants.highLightBorder((TitledBorder)p_chooser.getBorder()));
    			sp_dataServer.setBorder(Constants.deHighLightBorder((TitledBorder)sp_dataServer.getBorder()));
    			sp_measDb.setBorder(Constants.deHighLightBorder((TitledBorder)sp_measDb.getBorder()));
				//set new view
				m_dataSource.setView("Filesystem");
    		}
    		else if ( command.equals("Database") ) {
    			p_chooser.setEnabled(false);
    			//
    			sp_measDb.setEnabled(true);
    			sp_measDb.requestFocusInWindow();
    			sp_dataServer.setEnabled(false);
    			//do border
    			p_chooser.setBorder(Constants.deHighLightBorder((TitledBorder)p_chooser.getBorder()));
    			sp_dataServer.setBorder(Constants.deHighLightBorder((TitledBorder)sp_dataServer.getBorder()));
    			sp_measDb.setBorder(Constants.highLightBorder((TitledBorder)sp_measDb.getBorder()));
    			//set new view
				m_dataSource.setView("Database");
    		}
    		else if ( command.equals("Dataserver") ) {
    			p_chooser.setEnabled(false);
    			//
    			sp_measDb.setEnabled(false);
    			sp_dataServer.setEnabled(true);
    			sp_dataServer.requestFocusInWindow();
    			//do border
    			p_chooser.setBorder(Constants.deHighLightBorder((TitledBorder)p_chooser.getBorder()));
    			sp_dataServer.setBorder(Constants.highLightBorder((TitledBorder)sp_dataServer.getBorder()));
    			sp_measDb.setBorder(Constants.deHighLightBorder((TitledBorder)sp_measDb.getBorder()));
    			//set new view
				m_dataSource.setView("Dataserver");
    		}
    	}
    }
    /**
     * Main panel with table, list of measured data and list of filmstacks.
     *  
	*/
    class MainMatchPanel extends JPanel {
        JTable tbl_match;
        JList lst_meas;
        JList lst_flm;
        //buttons
        JButton btn_addMeas;
        JButton btn_addFlm;
        JButton btn_removeFlm;
        JButton btn_removeMes;
        //
        Map map_Flm;
        Map map_Meas;
        /**
         * Constructor
         */
        MainMatchPanel() {
            super(true);
            map_Flm = new HashMap();
            map_Meas = new HashMap();
            buildUI();
        }
        /*
         * create UI
         */
        private void buildUI() {
        	setBorder(Constants.getBorder(2, ""));
        	GridBagLayout gBLayout = new GridBagLayout();
			setLayout(gBLayout);
			GridBagConstraints gBC = new GridBagConstraints();
	
			/*
			 * add two lists to choose filmstack and measurement
			 */
			gBC.gridx = 0;
			gBC.gridy = 0;
			gBC.gridwidth = 1;
			gBC.gridheight = 4;
			gBC.anchor = GridBagConstraints.WEST;
			gBC.fill = GridBagConstraints.BOTH;
			gBC.insets = new Insets(10, 10, 10, 10);
			gBC.weightx = 1.0;
			gBC.weighty = 1.0;					
			lst_meas = new JList();
			JScrollPane sp = Handler.instance().createList(150, 200, 
					lst_meas, "Measurements Data");
			gBLayout.setConstraints(sp, gBC);
			add(sp);
			
			Component comp = Box.createVerticalStrut(25);
			//set location
			gBC.gridx = 1;
			gBC.gridy = 0;						
			gBC.gridheight = 1;
			gBLayout.setConstraints(comp, gBC);
			add(comp);
			
			//add button here
			gBC.gridx = 1;
			gBC.gridy = 1;						
			gBC.gridheight = 1;
			gBC.insets = new Insets(5, 5, 5, 5);
			gBC.fill = GridBagConstraints.NONE;
			//add buttons
			String[] tip = new String[1];
			tip[0] = "Add selected measurement";
			
			btn_addMeas = Handler.instance().createButton("Add Data", 
					"2right.gif", 127, 25, tip);
			btn_addMeas.setHorizontalTextPosition(SwingConstants.LEADING);
			// The add buttons start disabled and are enabled by the first mouse press in their
			// list. Nothing in this panel disables them again.
			btn_addMeas.setEnabled(false);						
			//set action command and add action listener
			btn_addMeas.setActionCommand("add_mes");
			btn_addMeas.addActionListener(getAction(MultiExperimentDialog.this));
			gBLayout.setConstraints(btn_addMeas, gBC);
			add(btn_addMeas);	
			
			
			//add button here
			gBC.gridx = 1;
			gBC.gridy = 2;						
			gBC.gridheight = 1;			
			gBC.fill = GridBagConstraints.NONE;
			//add buttons
			tip[0] = "Remove selected measurement from the table";
			
			btn_removeMes = Handler.instance().createButton("Remove", 
					"2left.gif", 120, 25, tip);
			//set action command and add action listener
			btn_removeMes.setActionCommand("remove_mes");
			btn_removeMes.addActionListener(getAction(MultiExperimentDialog.this));
			gBLayout.setConstraints(btn_removeMes, gBC);
			add(btn_removeMes);	
			
			//add a spacer
			Component c = Box.createVerticalStrut(25);
			//set location
			gBC.gridx = 1;
			gBC.gridy = 3;						
			gBC.gridheight = 1;
			gBLayout.setConstraints(c, gBC);
			add(c);
		
			gBC.gridx = 2;
			gBC.gridy = 0;
			gBC.gridheight = 4;
			gBC.gridwidth = 2;
			gBC.fill = GridBagConstraints.BOTH;
			gBC.insets = new Insets(10, 10, 10, 10);
			gBC.anchor = GridBagConstraints.CENTER;
			tbl_match = new JTable();		
			JScrollPane sP = createMatchTable();
			//add border to the panel
			sP.setBorder(Constants.getBorder(1, 
											"Calculation Setup"));
			gBLayout.setConstraints(sP, gBC);
			add(sP);
			
			//add button here
			gBC.gridx = 4;
			gBC.gridy = 1;
			gBC.gridheight = 1;
			gBC.gridwidth = 1;
			gBC.anchor = GridBagConstraints.WEST;
			gBC.fill = GridBagConstraints.NONE;
			gBC.insets = new Insets(5, 5, 5, 5);
			//add buttons
			tip[0] = "Add selected filmstack";
			
			btn_addFlm = Handler.instance().createButton("Add", 
					"2left.gif", 127, 25, tip);
			btn_addFlm.setEnabled(false);						
			//set action command and add action listener
			btn_addFlm.setActionCommand("add_flm");
			btn_addFlm.addActionListener(getAction(MultiExperimentDialog.this));
			gBLayout.setConstraints(btn_addFlm, gBC);
			add(btn_addFlm);
			
			//add another button
			gBC.gridx = 4;
			gBC.gridy = 2;
			gBC.gridheight = 1;
			gBC.gridwidth = 1;
			gBC.fill = GridBagConstraints.NONE;
			//create button
			btn_removeFlm = Handler.instance().createButton("Remove", 
					"2right.gif", 120, 27, tip);
			btn_removeFlm.setHorizontalTextPosition(SwingConstants.LEADING);
			//set action command and add action listener
			btn_removeFlm.setActionCommand("remove_flm");
			btn_removeFlm.addActionListener(getAction(MultiExperimentDialog.this));
			gBLayout.setConstraints(btn_removeFlm, gBC);
			add(btn_removeFlm);
			
			//add more
			gBC.gridx = 5;
			gBC.gridy = 0;
			gBC.gridheight = 4;
			gBC.gridwidth = 1;
			gBC.anchor = GridBagConstraints.WEST;
			gBC.fill = GridBagConstraints.BOTH;
			gBC.insets = new Insets(10, 10, 10, 10);
			//add filmstack list
			lst_flm = new JList();
			sp = Handler.instance().createList(150, 200, 
														lst_flm, "Filmstacks");
			//add flm list to the layout
			gBLayout.setConstraints(sp, gBC);
			add(sp);
			
			//load filmstack list
			loadFilmstackList();
			/*
			 * mouse listener 
			 */
			lst_meas.addMouseListener(new MouseAdapter() {
			
							/* (non-Javadoc)
			 * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
			 */
			public void mousePressed(MouseEvent e) {
				//this should enable button upon highlighted selection
				btn_addMeas.setEnabled(true);
			}
			/*
			 * double clicking on the selected item will open a record in the new
			 * panel
			 */
			public void mouseClicked(MouseEvent evt)
			{
				if ( evt.getClickCount() == 2 ) {
					LordanoListModel model = (LordanoListModel)lst_meas.getModel();
					//
					int index = lst_meas.getSelectedIndex();
					//
					if ( index != -1 )
					{
						ElliSpectrum[] spectra = null;
						String name = model.getRecord(index);
						Vector v = new Vector(1);
						//get measurement
						if ( !m_dataSource.getMeasurement(name, v) )
						{
							String[] str= { "There was a problem reading selected data", 
														"Operation is cancelled" };
							Handler.instance().popMessage(str, "Problem reading data", "warning");
							return;
						}
						// Only the first scan of the record is shown, even when the measurement
						// holds several.
						spectra = (ElliSpectrum[])v.get(0);	
						//now load the dialog box for the measurement data familiarization
						showSpectra(spectra);
					}
				}
			}
		});
		/*
		 * mouse listener - for double clicking to edit filmstack
		 */
		lst_flm.addMouseListener(new MouseAdapter() {			
			/*
			 * (non-Javadoc)
			 * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
			 */
			public void mousePressed(MouseEvent e) {
				//this should enable button upon highlighted selection
				btn_addFlm.setEnabled(true);
			}
			/*
			 * double clicking on the selected item will open a record in the new
			 * panel
			 */
			public void mouseClicked(MouseEvent evt)
			{
				if ( evt.getClickCount() == 2 ) {
					LordanoListModel model = (LordanoListModel)lst_flm.getModel();
					//
					int index = lst_flm.getSelectedIndex();
					//
					if ( index != -1 )
					{
						//
						String name = model.getRecord(index);
						FilmStack flm = (FilmStack)DbManager.instance().
													getItem("Filmstack", name);
						if ( flm != null ) {
							// map_Flm stores the object passed to the editor, keyed by its name.
							// addSelectedFilmstack then takes that object instead of reloading the
							// record from the database.
							editFilmstack(flm);
								
							//put filmstack in the hash
							//we don't update list model here - it
							//just should remain the same only need
							//to have a map with names
							if ( map_Flm.containsKey(flm.getName()) )
								map_Flm.remove(flm.getName());
							
							map_Flm.put(flm.getName(), flm);
						}
					}
				}
			}
		});
        }
        /*
         * method to edit filmstack
         */
        private FilmStack editFilmstack(FilmStack flm) 
        {
            FilmstackEditorDialog fsPD = new FilmstackEditorDialog(UtilsLeo.
            										getFrame(), true);
            fsPD.setFilmStack(flm);
            fsPD.setVisible(true);
            //
            FilmStack editedFilm = fsPD.getFilmstack();
            //
            fsPD.dispose(); 
            // The filmstack is read only after setVisible returns. The match table's double-click
            // handler treats a null result as a cancelled edit.
            return editedFilm;
        }
        /*
         * show spectra in the spectrum index dialog
         */
		private void showSpectra(ElliSpectrum[] spectra)
		{
			SpecIndexDialog tfcSID = new SpecIndexDialog(UtilsLeo.getFrame());
			tfcSID.setSpectra(spectra);
			tfcSID.setVisible(true);
		}        
        /*
         * create a table and add table model with
         * row number
         * use check
         * measurement
         * filmstack
         */
        private JScrollPane createMatchTable()
        {
        	tbl_match.setBorder(Constants.getBorder(
        											2, ""));
        	String[] colNames = { "", "Use", "Measurement", "Filmstack" };
        	// The table starts with 10 rows. Column 0 gets its row number as text, starting at
        	// "0", and the Use flag starts false.
        	BatchTableModel btm = new BatchTableModel(colNames, 10);
        	tbl_match.setModel(btm);
        	//adjust column renderer
        	tbl_match.getColumnModel().getColumn(1).setPreferredWidth(30);
        	tbl_match.getColumnModel().getColumn(1).setMaxWidth(40);
        	tbl_match.getColumnModel().getColumn(0).setPreferredWidth(25);
        	tbl_match.getColumnModel().getColumn(0).setMaxWidth(35);
	    	tbl_match.setDefaultRenderer((MultiExperimentDialog.stringClass == null)
                ? (MultiExperimentDialog.stringClass = 
                    MultiExperimentDialog.loadClass("java.lang.String"))
                : MultiExperimentDialog.stringClass, new ComponentTableCellRenderer(false));
	    	/*
	    	 * create JCheckBox
	    	 */
	    	JCheckBox chkBox = new JCheckBox();
	    	chkBox.setBorderPaintedFlat(true);
	    	chkBox.setHorizontalAlignment(SwingConstants.CENTER);
	    	// The check-box editor and renderer apply to the Use column only.
	    	tbl_match.getColumnModel().getColumn(1).setCellEditor(
	    														new DefaultCellEditor ( chkBox ) );
	    	tbl_match.getColumnModel().getColumn(1).setCellRenderer(new CheckBoxRenderer());
	    	//make sure to update values
			for ( int i = 0; i < btm.getRowCount(); i++ )
			{
				btm.setValueAt(String.valueOf(i), i, 0);
				btm.setValueAt(new Boolean(false), i, 1);
			}
			//set the background of the header
	    	tbl_match.getTableHeader().setBackground(Handler.instance().getButtonBackground());
			tbl_match.getTableHeader().setFont(Constants.title_font);
			HeaderTableCellRenderer renderer = new HeaderTableCellRenderer();
			for ( int i = 0; i < btm.getColumnCount(); i++ )
				tbl_match.getColumnModel().getColumn(i).setHeaderRenderer(renderer);	    	
		    	
        	tbl_match.setCellSelectionEnabled(true);
        	/*
        	 * add mouse listener to the table to show selected measurement
        	 * and filmstack
        	 */
        	tbl_match.addMouseListener(new MouseAdapter(){
        	/*
        	 * at doubleclick - show selected data or filmstack
        	 */
		public void mouseClicked(MouseEvent evt)
		{
			if ( evt.getClickCount() == 2 ) {
				/*
				 * get selected cell
				 */
				int[] indices = getSelectedCellOf(MultiExperimentDialog.this);
				//check if there is something
				BatchTableModel btm = (BatchTableModel)tbl_match.getModel();
				
				// A double click needs a measurement or filmstack cell. An empty String value,
				// which loaded saved tables can contain, counts as no record.
				if ( indices == null || 
								(indices[0] != MEAS_COLUMN && 
												indices[0] != FLM_COLUMN) ||
									//instanceof String is for loading saved tables
									(btm.getValueAt(indices[1], indices[0]) instanceof String && 
										StringUtils.isEmpty((String)btm.getValueAt(indices[1], indices[0]))))										
				{
					String[] str = { "Selected cell does not appear to have a valid record to display",
									" Please select a cell with Filmstack or Measurement record and try again"};
					Handler.instance().popMessage(str, "No record selected", 
																"warning");
					return;
				} 
				/*
				 * show
				 */
				Object obj = btm.getElementAt(indices[1], indices[0]);
				//show record
				if ( indices[0] == MEAS_COLUMN ) {
					// Measurement cells hold SpectrumWrapper objects and filmstack cells hold
					// FilmStack objects, as placed by the add methods.
					showSpectra(((SpectrumWrapper)obj).getSpec());
				}
				else if ( indices[0] == FLM_COLUMN ) {
					//show filmstack
					FilmStack oldFlm = (FilmStack)obj;
					//edit
					obj = editFilmstack(oldFlm);
					//check if it is not canceled
					if ( obj != null ) {
						//update filmstack in the BatchTableModel							
						btm.setValueAt(obj, indices[1], indices[0]);
						// An accepted edit replaces the filmstack in three places: this cell, the
						// link panel entry for this row, and the parameters table.
						FilmStack newFlm = (FilmStack)obj;
						//update FilmstackLinkPanel
						MultiFilmstackLinkPanel linkPanel = 
							getLinkPanel(MultiExperimentDialog.this);
							
							linkPanel.updateFilmstack(indices[1], newFlm);
						//update parameters table too
					((MultiExperimentParameterTableModel)getParamTable
						(MultiExperimentDialog.this).getModel()).updateFilmstack(newFlm);
					}						
				}
			}
		}
        	});
			JScrollPane sp = new JScrollPane();
			sp.setPreferredSize(new Dimension(300, 200));
			// The minimum size equals the preferred size, so the layout never shrinks the table
			// view below 300 by 200.
			sp.setMinimumSize(new Dimension(300, 200));
			sp.setOpaque(true);
			sp.getViewport().setView(tbl_match);
			return sp;	
        }
        /*
         * method to load initially list of filmstacks
         */
        private void loadFilmstackList()
        {
        	LordanoListModel model = (LordanoListModel)lst_flm.getModel();
        	String[] names = DbManager.instance().getItems("Filmstack", null);
			if ( names != null ) 
				model.addFreshArray(names);	
        }
    } //end MainMatchPanel class definition
    
    /**
     * This class handles user's actions pertaining to calculation of
     * the multi-experiment
     *  
     */
    class CalculationPanel extends JPanel {
    	/*
    	 * start calculation button
    	 */
    	JButton btn_calc;
    	/*
    	 * clear all data button
    	 */
    	JButton btn_clear;
        
        /**
         * Constructor
         */
        CalculationPanel() {
            super(true);
            buildUI();
        }
        /*
         * create UI
         */
        private void buildUI() {
        	setBorder(Constants.getBorder(1, "Calculation"));
        	GridBagLayout gBLayout = new GridBagLayout();
			setLayout(gBLayout);
			GridBagConstraints gBC = new GridBagConstraints();			
			gBC.insets = new Insets(5, 5, 5, 5);
			//add start calculation button
			gBC.gridx = 0;
			gBC.gridy = 0;
			gBC.anchor = GridBagConstraints.WEST;
			gBC.gridheight = 1;
			gBC.gridwidth = 1;		
			gBC.weightx = 1.0;
			//add buttons
			String[] tip = {"Start calculation using selected","Filmstack-Measurement pairs"};
			
			btn_calc = Handler.instance().createButton("Start Calculation", 
					"ArrowOn.gif", 150, 27, tip);
			btn_calc.addActionListener(getAction(MultiExperimentDialog.this));
			//set action command and add action listener
			btn_calc.setActionCommand("calculate");
			gBLayout.setConstraints(btn_calc, gBC);
			add(btn_calc);
			//add clear all button
			gBC.gridx = 1;
			gBC.anchor = GridBagConstraints.CENTER;
			//add buttons
			String[] ttip = {"Clear the data from the Match and Parameters tables",
							"This action cannot be rolledback"};			
			btn_clear = Handler.instance().createButton("Clear All", 
					"Cancel_.gif", 150, 27, ttip);
			btn_clear.addActionListener(getAction(MultiExperimentDialog.this));
			//set action command and add action listener
			btn_clear.setActionCommand("clear");
			gBLayout.setConstraints(btn_clear, gBC);
			add(btn_clear);

			
			//result label
			m_resultLabel = new JLabel();
			m_resultLabel.setPreferredSize(new Dimension(150, 27));
			m_resultLabel.setMinimumSize(new Dimension(150, 27));
			gBC.gridx = 2;
			gBC.anchor = GridBagConstraints.EAST;
			gBLayout.setConstraints(m_resultLabel, gBC);
			add(m_resultLabel);
        	
        }
    }
    /**
     * This class represent a thread to run Calculation 
     * for Multi-Experiment
     * 
	 */
    class CalculationRunner implements Runnable {
    	/**
    	 * Constructor
    	 *
    	 */
    	CalculationRunner() { }

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			synchronized (m_calcLock) {
				runCalculation();
			}
		}
		/*
		 * This is a main method that runs calculation
		 */
		private void runCalculation()
		{
			/*
			 * Create session controller and proceed with
			 * calculation
			 */
			if ( getControl(MultiExperimentDialog.this) == null )
			{
				// If setData returns false, there is no usable pair in the table and the run ends
				// without a message.
				setControl(MultiExperimentDialog.this, new MultiExperimentCntl());
			}
			//this should be false or there is no data set so exit
			if ( !getControl(MultiExperimentDialog.this).setData((
			  (BatchTableModel)getMatchPanel(MultiExperimentDialog.this).tbl_match.getModel()) ) )
				return;
			//
			try{
				// measList, calcList and getFilmstack(i) are read in step by the same index i, so
				// they must share order and length. The loop count comes from measList alone.
				Marquardt m = getControl(MultiExperimentDialog.this).calculate();
				List measList = getControl(MultiExperimentDialog.this).getMesData();
				List calcList = getControl(MultiExperimentDialog.this).getBestFit();
				int size = measList.size();
				//
				ElliSpectrum[] meas;
				List calcSpec;
				String specTitle;
				Cache.ResultsSet rs;
				/*
				 * Get current cache
				 */
				Cache currentCache = CacheMgr.instance().getCurrentCache();
				/*
				 * 	set full version
				 */
				CompareDataCntl.instance().setMainWindowVersion(false);
				/*
				 * This drops plot 
				 */
				CompareDataCntl.instance().clearChartsData();
				// The charts are cleared before this loop, so only the pairs of this run are
				// plotted.
				for ( int i = 0; i < size; i++ )
				{
					//get data for compare
					meas = (ElliSpectrum[])measList.get(i);
					// Each results set carries the statistics of the whole fit (correlation,
					// confidence limits, chi-square) together with its own filmstack. The cache
					// key and the plot title are attribute 6 of the first measured spectrum, the
					// same attribute loadSelectedMeasurement reads as the scan label.
					calcSpec = (List)calcList.get(i);
					/*
					 * put data in cache
					 */
					rs = new Cache.ResultsSet(meas, calcSpec, 
						getControl(MultiExperimentDialog.this).getFilmstack(i),
									m.correlation(), m.confLimits(), m.chiSq());
					rs.setParameters(getControl(MultiExperimentDialog.this).
							getFilmstack(i).getCalcParameters());
					//get spectrum title
					specTitle = (String)meas[0].getAttributes().getValue(
												6);
					currentCache.addCacheRecord(Cache.CALCULATION, 
							(String)meas[0].getAttributes().getValue(6), 
							rs);
					/*
					 * 	add spectra to the plot
					 */
					CompareDataCntl.instance().addCompareSpectra(rs, 
							specTitle, 
							//measurement
							1);
				}//end for
				//update parameters table too
				((MultiExperimentParameterTableModel)getParamTable
						(MultiExperimentDialog.this).getModel()).update();

				String[] messages = null;
				// A zero error code is the only path that reports a completed calculation.
				if ( m.error() == 0 ) {
					messages = new String[] {"Calculation completed",
							m.getConvergenceType(),
							"Please review the results"};

					Handler.instance().popMessage(messages, "Calculation completed", "info");
				}
				else {
					ArrayList e_cz = m.getErrorMessage();

					if ( e_cz == null || e_cz.isEmpty() ) {
						messages = new String[] {"Calculation stopped",
								"Because one of the calculation criteria was reached",
								"Please review the results - you may need to repeat calculation"};
					}
					else {
						// With n error lines the array holds n + 3 entries: the header at 0, the
						// errors at 1..n, and the two closing lines at n+1 and n+2. For example, 2
						// error lines give 5 entries, with the errors at 1 and 2 and the closing
						// lines at 3 and 4.
						messages = new String[3 + e_cz.size()];
						messages[0] = "Calculation stopped";
						//create additional messages
						String[] str = new String[e_cz.size()];
						e_cz.toArray(str);
						System.arraycopy(str, 0, messages, 1, str.length);
						//
						messages[messages.length-2] = "Please review the results and ";
						messages[messages.length-1] = "Repeat calculation if necessary";
					}

					Handler.instance().popMessage(messages, "Calculation stopped", "info");
				}
				
				if ( m != null ) {
					//show result
					double val = m.chi();
					// A negative chi leaves the label unchanged. Otherwise the MSE is shown,
					// trimmed with a precision argument of 3.
					if ( val >= 0D )
						MultiExperimentDialog.getResultLabel
								(MultiExperimentDialog.this)
								.setText("MSE= " + UtilsLeo.trimDoubleToString
												(m.chi(), 3));
				}
			}catch( LordaNoException e )
			{
				// LordaNoException supplies its own message lines. Other exceptions get a generic
				// text with their getMessage in the middle.
				Handler.instance().popMessage(e.getMessageDescription(), "Problem during calculation",
						"error");
			}
			catch( Exception e )
			{
				String[] str = { "Program encountered problem during calculation",
									e.getMessage(),
									"Calculation cancelled- please check log for details"};
				Handler.instance().popMessage(str, "Problem dueing calculation", "error");
			}
			
		}
	}

	/**
	 * @return the m_action
	 */
	private static ActionListener getAction(MultiExperimentDialog multiExperimentDialog) {
		// These static accessors take the dialog explicitly. Inner and anonymous classes call them
		// with MultiExperimentDialog.this.
		return multiExperimentDialog.m_action;
	}
	/**
	 * @return the m_resultLabel
	 */
	private static JLabel getResultLabel(MultiExperimentDialog multiExperimentDialog) {
		return multiExperimentDialog.m_resultLabel;
	}
	/**
	 * @return the m_matchPanel
	 */
	private static MainMatchPanel getMatchPanel(MultiExperimentDialog multiExperimentDialog) {
		return multiExperimentDialog.m_matchPanel;
	}
	/**
	 * @param m_control the m_control to set
	 */
	private static MultiExperimentCntl setControl(MultiExperimentDialog multiExperimentDialog, MultiExperimentCntl m_control) {
		multiExperimentDialog.m_control = m_control;
		return m_control;
	}
	/**
	 * @return the m_control
	 */
	private static MultiExperimentCntl getControl(
			MultiExperimentDialog multiExperimentDialog) {
		return multiExperimentDialog.m_control;
	}
	/**
	 * @return the tbl_param
	 */
	private static JTable getParamTable(MultiExperimentDialog multiExperimentDialog) {
		return multiExperimentDialog.tbl_param;
	}
	/**
	 * @return the m_linkPanel
	 */
	private static MultiFilmstackLinkPanel getLinkPanel(MultiExperimentDialog multiExperimentDialog) {
		return multiExperimentDialog.m_linkPanel;
	}
	/**
	 * @return the selectedCell
	 */
	private static int[] getSelectedCellOf(MultiExperimentDialog multiExperimentDialog) {
		return multiExperimentDialog.getSelectedCell();
	}
    /* 
     * retrieve class
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // Rethrown as an Error, so the lazy renderer-key lookups need no checked exception
            // handling.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
	/* 
	 * function to load record
	 */
	static void reloadMeasurementList(MultiExperimentDialog dlg) {
		// Static entry used by the tab listener; it calls loadMeasurementList on dlg.
		dlg.loadMeasurementList();
	}

}
