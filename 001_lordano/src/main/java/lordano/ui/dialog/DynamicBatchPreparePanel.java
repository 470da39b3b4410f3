package lordano.ui.dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Store.DbManager;
import lordano.io.ClientDataHandler;
import lordano.io.DataReceptor;
import lordano.io.DataSourceClient;
import lordano.io.TCPByteMessage;
import lordano.ui.controls.DynamicBatchCntl;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.table.FilmstackConstraintsFullTableModel;
import lordano.utils.table.ParamTableModel;

/**
 * Panel for preparing a dynamic batch: recipe and filmstack, acquisition and interpolation
 * strategy, and result location. Each choice is passed to the DynamicBatchCntl singleton. As a
 * DataReceptor it receives the recipe names sent by the remote host.
 */
public class DynamicBatchPreparePanel extends JPanel implements DataReceptor {

/**
 * Defines possible user actions
 */
public static final String 
	SET_CONDITIONS_ACTION="set_conditions",
	SELECT_REFERENCE_ACTION="select_ref",
	SELECT_RESULTS_ACTION="select_results",
	GET_RECIPES_ACTION="get_recipes",
	SHOW_FILMSTACK="show_film",
	SET_FILMSTACK="set_film",
	SHOW_RECIPE="show_recipe",
	SET_RECIPE="set_recipe",
	SINGLE_RECIPE_MEASUREMENT="single_recipe",
	MULTIPLE_RECIPE_MEASUREMENT="multiple_recipe",
	SET_RECIPE_LIST = "recipe_list";
	
				
public static final String[] ACQUISITION_STRATEGY={
												"number_pt_strategy",
												"time_strategy",
												"sequential_strategy"};
				
private static Category logger=Category.getInstance("lordano." +
		"ui.dialog. DynamicBatchPreparePanel");
private UserAction m_action;
private SelectedConditionsPanel m_condPanel;
private ListsPanel m_listPanel;
private JTable m_paramTable;
private FilmstackConstraintsFullTableModel m_constraintsModel;
private DataClientConfigPanel m_clientConfig;
private JTabbedPane m_tab;
private JTabbedPane m_recipeTab;
private DynamicBatchPreparePanel.MultipleRecipesPanel m_multiRecPanel;
private PositionSensorPanel m_sensorPanel;
private StrategyPanel m_strategyPanel;
private Window m_ownerWindow;


public DynamicBatchPreparePanel(boolean isRemote)
{
	super(true);
	// set the remote flag first, the sub-panels depend on it
	DynamicBatchCntl.getInstance().setRemote(isRemote);
	// ListsPanel reads isRemote() while building. It uses it to decide whether the GetRecipes
	// button appears and which of Remote/Local is checked.
	buildLayout();
}

public void setOwnerWindow(Window owner)
{
	m_ownerWindow=owner;
}

private void buildLayout()
{
	// m_action must exist before the sub-panels are built, because their buildLayout methods
	// register it on their buttons and menus. Creating it later would leave those controls without
	// this listener.
	m_action = new UserAction();
	// Column 0 holds the conditions tabs over rows 0 and 1, with the lists panel in row 2. Column
	// 1 holds the parameter tabs, the strategy panel and the client/sensor tabs in rows 0, 1 and
	// 2.
	GridBagLayout gbl = new GridBagLayout();
 	this.setLayout(gbl);
	this.setBorder(Constants.getBorder(2, ""));
	GridBagConstraints gbc = new GridBagConstraints();

  	// Add "batch conditions" tab to select recipe/ filmstack/
  	gbc.gridheight = 2;
	gbc.gridwidth = 1;
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.insets = new Insets(10,5,5,5);
	gbc.fill = GridBagConstraints.BOTH;
	m_recipeTab=new JTabbedPane();
	m_condPanel = new SelectedConditionsPanel();
	m_recipeTab.add("Batch Conditions",m_condPanel);
	gbl.setConstraints(m_recipeTab,gbc);
  	this.add(m_recipeTab);
  	JTabbedPane tabs = new JTabbedPane();
  	// Add Parameter Table
	gbc.gridx = 1;
	gbc.gridy = 0;
	gbc.gridheight = 1;
	gbc.insets = new Insets(10,5,5,5);
	m_paramTable = new JTable();
	tabs.add("Calculated/Displayed Parameters",
								CommonBatchComponentsFactory.getParametersTable(m_paramTable,
									250, 100, new String[]{
												"Selected Calculated parameters of the filmstack"}));
	tabs.add("Parameters Constraints",
								new FilmstackConstraintsTablePanel(
									m_constraintsModel=new FilmstackConstraintsFullTableModel(null)));
	gbl.setConstraints(tabs,gbc);
	this.add(tabs);
	
	// add panel with acquisition strategy
 	gbc.gridx = 1;
	gbc.gridy = 1;
	gbc.gridheight = 1;
	gbc.insets = new Insets(5,5,5,5);
	m_strategyPanel=new StrategyPanel();
	gbl.setConstraints(m_strategyPanel,gbc);
  	this.add(m_strategyPanel);
  	
  	// Add lists panel with recipe and filmstack selector/editor
	gbc.gridx = 0;
	gbc.gridy = 2;
	gbc.insets = new Insets(5,5,5,5);
	m_listPanel=new ListsPanel();
	gbl.setConstraints(m_listPanel,gbc);
  	this.add(m_listPanel);
  	
	// add Data Client panel
 	gbc.gridx = 1;
	gbc.gridy = 2;
	gbc.insets = new Insets(5,5,5,5);
	m_clientConfig= new DataClientConfigPanel();
	m_clientConfig.setTarget(3,
										false);
	// create position sensor panel
	m_sensorPanel = new PositionSensorPanel();
	//	compose these two panels into one
	m_tab = new JTabbedPane();
	m_tab.add("TCP Client ",m_clientConfig);
	m_tab.add("Position Sensor",m_sensorPanel);
	// add to container now
	gbl.setConstraints(m_tab,gbc);
  	this.add(m_tab);
}

void setMultipleRecipeTab(boolean isSet)
{
	// A tab count of 1 means only "Batch Conditions" is present. The multiple-recipes tab is
	// always at index 1, and m_multiRecPanel is null whenever that tab is absent.
	if(isSet && m_recipeTab.getTabCount()==1)
	{
		// check if it is already included
	 	m_recipeTab.add("MultipleRecipes",
			m_multiRecPanel=new MultipleRecipesPanel());
	}
	else if(!isSet && m_recipeTab.getTabCount()==2)
	{
		m_recipeTab.remove(1);
		m_multiRecPanel=null;
	}
}
/**
 * Method is used to add received list of recipes to the client list panel
 * @param data Object expected object - message with a string array content
 */
public void receiveData(Object data, String source)
{
	// Anything other than a TCPByteMessage, including null, is ignored without logging. A message
	// whose content is not a String[] is logged and dropped.
	if(data!=null && data instanceof TCPByteMessage)
	{
		logger.info("Message: "+source+" is received");
		// this is expected string array with recipes to send to the list
		Object dataObj=((TCPByteMessage)data).getMessageContent();
		if(dataObj instanceof String[])
			m_listPanel.addRecipes((String[])dataObj);
		else
			logger.error("Received "+source+
								" message is of incorrect type");
	}
}
/**
 * This method registers this panel as the data receptor to catch the string 
 * array sent from the host application containing available recipe names
 *
 */
void registerReceptor()
{
	ClientDataHandler.getInstance().setReceptor(this);
}


/**
 * Standalone launch in remote mode. The owner window is set before the dialog is shown so that
 * later strategy-row changes repack it. The modal dialog blocks until closed.
 */
public static void main(String[] args)
{
	Handler.instance().configureLog();
	Handler.instance().setLookFeel();
	ConfigurationManager.instance().loadUserProfile("Administrator");
	DynamicBatchPreparePanel panel = new DynamicBatchPreparePanel(true);
	JDialog dlg = new JDialog(UtilsLeo.getFrame(),true);
	dlg.getContentPane().add(panel);
	panel.setOwnerWindow(dlg);
	dlg.pack();
	UtilsLeo.centerDialog(dlg);
	dlg.setVisible(true);
}

/**
 * This nested class is responsible for acquisition strategy options
 *
 */
 class StrategyPanel extends JPanel
 {
 	JPanel p_aqu;
 	GridBagLayout gbl_aq;
 	GridBagConstraints gbc_aq;
 	
 	// GUI components that can change when the strategy type is selected
 	JLabel lbl_input;
 	JTextField tf_input;
 	JButton btn_setInput;
 
 	/**
 	 * Constructs this strategy panel
 	 *
 	 */
 	StrategyPanel()
 	{
 		super(true);
 		lbl_input=null;
 		tf_input=null;
 		btn_setInput=null;
 		buildLayout();
 	}
 	
 	/**
 	 * This method is used to set or remove the row with the text field to use
 	 * to set the value and button to apply this value. 
 	 * @param label String title of the row
 	 * @param baseOnCurrentFlag boolean true to create or update the row,
 	 * false to remove it
 	 * @param toolTip String [] strings for a tooltip 
 	 */
 	void setInputRow(String label, boolean baseOnCurrentFlag, String[] toolTip)
 	{
		if(baseOnCurrentFlag)
		{
 		// A null tf_input means the row does not exist yet. The row is built once, and later calls
 		// with true only relabel it and reset its tooltip.
 		if(tf_input==null)
 		{
 			
			// create panel
 			gbc_aq.gridwidth=1;
 			gbc_aq.gridy=1;
 			gbc_aq.gridx=0;
 			lbl_input = new JLabel(label);
 			gbl_aq.setConstraints(lbl_input,gbc_aq);
 			p_aqu.add(lbl_input);
 			tf_input = Handler.instance().createTextField("",100, 20, toolTip);
 			gbc_aq.gridx=1;
 			gbl_aq.setConstraints(tf_input,gbc_aq);
 			p_aqu.add(tf_input);
 			// add button now
 			String[] tooltip = new String[]{"Set input value"};
 			btn_setInput = 
 						Handler.instance().createButton("Set value",null, 100, 20, tooltip);
 			btn_setInput.addActionListener(new ActionListener(){
 				public void actionPerformed(ActionEvent e)
 				{
 					// check if the entered value is correct
 					String val=tf_input.getText().trim();
 					// Only integer text is accepted. It is parsed as a double and cast, e.g. "15"
 					// gives 15.
 					if(UtilsLeo.isIntegerString(val))
 					{
 						// set and apply this value
 						DynamicBatchCntl.getInstance().
 										setAcqusitionStrategyValue((int)UtilsLeo.stringToDouble(val));
 					}
 					else {
 						String [] msg=new String[]
 							{val+" is not a valid number",
 							 "Please input a valid integer number and try again"};
 						Handler.instance().popMessage(msg,
 												"Input problem",
 												"warning");
 					}
 				}
 				});
 			gbc_aq.gridx=2;
 			gbl_aq.setConstraints(btn_setInput,gbc_aq);
 			p_aqu.add(btn_setInput);
 			// resize panel, so all added components shall be visible
 			if(m_ownerWindow!=null && m_ownerWindow.isDisplayable())
 				(m_ownerWindow).pack();
 			else
 			{					
 				p_aqu.validate();
 				p_aqu.updateUI();
 			}
 				
 		}
 		else
 		{
 			// these components already exist , just set the new values
 			lbl_input.setText(label);
 			tf_input.setToolTipText(Handler.instance().assembleHtml(toolTip));
 		}		
 		
		}
		else
		{
			// on this case only remove created ones
			if(lbl_input!=null)
			{
				p_aqu.remove(lbl_input);
				p_aqu.remove(tf_input);
				p_aqu.remove(btn_setInput);
				p_aqu.validate();
				p_aqu.updateUI();
			}
			// These are nulled in every case, so the next call with true rebuilds the row.
			tf_input=null;
			lbl_input=null;
			btn_setInput=null;
		}	

 	}
 	
 	private void buildLayout()
 	{
 		this.setBorder(Constants.getBorder(
		1, "Strategy Panel"));
 		GridBagLayout gbl = new GridBagLayout();
 		this.setLayout(gbl);
 		GridBagConstraints gbc = new GridBagConstraints();
 		gbc.fill=GridBagConstraints.BOTH;
  		Insets margins = new Insets(5,5,5,5);
  		gbc.insets=margins;
  		gbc.weightx=1;
 		
  		// process type panel
  		JPanel p_pt = new JPanel();
  		p_pt.setBorder(Constants.getBorder(
  									1,"Process Type"));
  		p_pt.setLayout(new GridLayout(2,1,10,10));
  		ButtonGroup bg_pt = new ButtonGroup();
  		// add two buttons into panel
		String[] toolTip = new String[]{
  									"The measurement that uses single recipe", null};
		JRadioButton rb_single=new JRadioButton(
  									"One recipe measurement ");
		// Single-recipe mode is checked at start, so the multiple-recipes tab stays absent until
		// the other button is chosen.
		rb_single.setSelected(true);
		rb_single.setActionCommand(SINGLE_RECIPE_MEASUREMENT);
		rb_single.setToolTipText(Handler.instance().assembleHtml(toolTip));
		rb_single.addActionListener(m_action);
		p_pt.add(rb_single);
		bg_pt.add(rb_single);
		
		toolTip=new String[]{"The measurement that uses multiple recipe",
  									"This recipe is typically used for simulation"};
		JRadioButton rb_multiple=new JRadioButton(
  									"Multiple recipe measurement ");
  		rb_multiple.setActionCommand(MULTIPLE_RECIPE_MEASUREMENT);
  		rb_multiple.addActionListener(m_action);
		rb_multiple.setToolTipText(Handler.instance().assembleHtml(toolTip));
		p_pt.add(rb_multiple);
		bg_pt.add(rb_multiple);
		
		gbl.setConstraints(p_pt,gbc);
		this.add(p_pt,gbc);
		gbc.gridx=1;
		// add acquisition panel now
		p_aqu=new JPanel();
		p_aqu.setBorder(Constants.getBorder(
				1,"Acquisition"));
		gbl_aq = new GridBagLayout();
		p_aqu.setLayout(gbl_aq);
		gbc_aq = new GridBagConstraints();
		gbc_aq.gridwidth=3;
		margins = new Insets(5,5,5,10);
		gbc_aq.insets=margins;
		JPanel p_acq = new JPanel();
		p_acq.setLayout(new GridLayout(3,1,10,10));
		ButtonGroup bg_acq = new ButtonGroup();
		
		// add real components now
 		toolTip=new String[]{"Defines the measurement by total number points",
 			"Measurement stops when the number is reached"};
		JRadioButton rb_nop = new JRadioButton("Total Number Points");
		rb_nop.setActionCommand(ACQUISITION_STRATEGY[0]);
		rb_nop.setToolTipText(Handler.instance().assembleHtml(toolTip));
		p_acq.add(rb_nop);
		bg_acq.add(rb_nop);
		
		toolTip=new String[]{"Defines the time interval between two measurement",
			"Time interval in seconds between end of one measurement and start of the next one"};
		JRadioButton rb_time = new JRadioButton("Time Interval Between Measurements");
		rb_time.setActionCommand(ACQUISITION_STRATEGY[1]);
		rb_time.setToolTipText(Handler.instance().assembleHtml(toolTip));
		p_acq.add(rb_time);
		bg_acq.add(rb_time);
		
		toolTip=new String[]{"Defines sequential measurement strategy",
			" As soon as one measurement is completed  - another is started without interval"};
		JRadioButton rb_seq = new JRadioButton("Sequential Measurements");
		rb_seq.setActionCommand(ACQUISITION_STRATEGY[2]);
		rb_seq.setToolTipText(Handler.instance().assembleHtml(toolTip));
		p_acq.add(rb_seq);
		// Sequential is checked at start, which matches having no input row at first.
		rb_seq.setSelected(true);
		bg_acq.add(rb_seq);
		gbl_aq.setConstraints(p_acq,gbc_aq);
		p_aqu.add(p_acq);
		// add action listeners
		rb_nop.addActionListener(m_action);
		rb_time.addActionListener(m_action);
		rb_seq.addActionListener(m_action);
		// add this panel to container
		gbl.setConstraints(p_aqu,gbc);		
 		this.add(p_aqu);
 		
 		// Add interpolation type panel now
 		JPanel p_int = new JPanel();
 		p_int.setBorder(Constants.getBorder(
 				1,"Interpolation strategy"));
 		p_int.setLayout(new GridLayout(2,1,10,20));
 		// add two combo boxes 
 		toolTip = new String[]{
										"Number of points used to determine/interpolate",
										"Reference data values from the previous measurement"};
		JComboBox cb_flnp=Handler.instance().createComboBox(200, 25, toolTip);
		cb_flnp.setModel(new DefaultComboBoxModel(
					DynamicBatchCntl.INTERPOLATION_STRATEGIES));
		// The index is set before the listener is attached, so building the panel does not call
		// setInterpolStrategy.
		cb_flnp.setSelectedIndex(0);
		p_int.add(cb_flnp);
		// add listener to set this value
		cb_flnp.addActionListener(new ActionListener(){
			private final JComboBox strategyBox;
			{
				// The instance initializer copies the local combo box, so that local must stay
				// effectively final.
				strategyBox=cb_flnp;
			}
			public void actionPerformed(ActionEvent e)
			{
				DynamicBatchCntl.getInstance().
									setInterpolStrategy(strategyBox.getSelectedIndex());
			}
		});
		
 		toolTip = new String[]{
 										"A type of interpolation used to determine",
										"Reference data values from the previous measurement"};
		JComboBox cb_tipolt=Handler.instance().createComboBox(200, 25, toolTip);
		cb_tipolt.setModel(new DefaultComboBoxModel(new String[]{
										"Linear Interpolation"
										}));
		// Only one interpolation type is offered, so the box is disabled.
		cb_tipolt.setEnabled(false);
		// let it be disabled for now	
		p_int.add(cb_tipolt);
		gbc.gridx=2;
		gbl.setConstraints(p_int,gbc);		
 		this.add(p_int);
 	}
 }
 
 /**
  * This nested class is a list panel with two lists and their corresponding popup menus 
  * - to select the record from the list
  */
 class ListsPanel extends JPanel
 {
 	// list to contain/select recipes
 	private JList lst_rec;
 	// list to contain/select filmstacks
 	private JList lst_flm;
 	private FilmStack m_latestFlm;
 	
 
	ListsPanel()
	{
		super(true);
		buildLayout();
	}
 
 	private void buildLayout()
 	{
 		this.setBorder(Constants.getBorder(
		2, ""));
		GridBagLayout gbl = new GridBagLayout();
		this.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		
		// create panel with a number of components
	
		JPanel p_top = new JPanel();
		GridBagLayout gbl1 = new GridBagLayout();
		GridBagConstraints gbc1 = new GridBagConstraints();
		gbc1.weightx=1;
		gbc1.fill=GridBagConstraints.BOTH;
		gbc1.insets = new Insets(5,5,5,5);
		p_top.setLayout(gbl1);
		// The GetRecipes button exists only in remote mode.
		if(DynamicBatchCntl.getInstance().isRemote())
		{
			gbc1.gridx=0;
			gbc1.gridy=0;
			// add to panel
			String[] toolTip = new String[]{
							"Request a list of available recipes",
							"From remote host. Client need to be connected before request"};
			JButton btn_get = Handler.instance().
										createButton("GetRecipes",
										null, 120, 25, toolTip);
			btn_get.addActionListener(m_action);
			btn_get.setActionCommand(GET_RECIPES_ACTION);
			gbl1.setConstraints(btn_get,gbc1);		
			p_top.add(btn_get);
		}
		// add another panel with radio buttons
		JPanel p_loc = new JPanel();
		p_loc.setBorder(Constants.getBorder(
						2, ""));
		p_loc.setLayout(new GridLayout(1,2,5,0));
		JRadioButton rb_rem= new JRadioButton("Remote");
		JRadioButton rb_loc= new JRadioButton("Local");
		// These buttons only show the mode fixed at construction. Being disabled, they cannot
		// change it.
		rb_rem.setSelected(DynamicBatchCntl.getInstance().isRemote());
		rb_loc.setSelected(!DynamicBatchCntl.getInstance().isRemote());
		// no actions on these buttons
		rb_rem.setEnabled(false);
		rb_loc.setEnabled(false);
		p_loc.add(rb_rem);
		p_loc.add(rb_loc);
		// add to panel
		gbc1.gridx=1;
		gbc1.gridy=0;
		gbl1.setConstraints(p_loc,gbc1);
		p_top.add(p_loc);
		// add panel now to the container
		gbc.gridheight=1;
		gbc.gridx=0;
		gbc.gridy=0;
		gbc.fill=GridBagConstraints.BOTH;
		gbc.gridwidth=2;
		gbc.insets = new Insets(5,5,5,5);
		gbl.setConstraints(p_top, gbc);
		this.add(p_top);
		
		
		gbc.gridx=0;
		gbc.gridy=1;
		gbc.gridheight=2;
		gbc.gridwidth=1;
		// add list of recipes - with popup menu
		lst_rec= new JList();
		JScrollPane sp = Handler.instance().createList(200, 200, lst_rec, "Available Recipes");
		// local recipes come from the database, as the filmstacks below; remote ones by GetRecipes
		if(!DynamicBatchCntl.getInstance().isRemote())
			loadRecipes();
		gbl.setConstraints(sp,gbc);
		this.add(sp);
		// create popup menu for lst_rec
		String[] toolTip=new String[]{"Review recipe","Set Recipe"};
		String[] cmd=new String[]{SHOW_RECIPE,SET_RECIPE};
		String[] toolTip1=new String[]{"Review selected recipe",
											"Select recipe for measurement"};
		JPopupMenu pm_rec = Handler.instance().
								createPopupMenu(toolTip, toolTip1,cmd, m_action, null);
		lst_rec.addMouseListener(new MouseAdapter(){
			private final javax.swing.JPopupMenu popup;
			{
				popup=pm_rec;
			}
			public void mousePressed(MouseEvent e)
			{
				// display pop-up menu now
				if(SwingUtilities.isRightMouseButton(e) && lst_rec.getSelectedIndex()!=-1)
    				popup.show(lst_rec,e.getX(), e.getY());
			}
		});
		
		
		// create and add list of filmstacks to the container
		lst_flm = new JList();
		JScrollPane sp1= Handler.instance().
				createList(150,300,lst_flm,"Available Filmstacks");
		loadFilmstacks();
		gbc.gridx=1;
		gbc.gridy=1;
		gbc.gridheight=2;
		gbl.setConstraints(sp1,gbc);
		this.add(sp1);
		// create popup menu for lst_flm now
		toolTip=new String[]{"Review/Edit Filmstack","Set Filmstack"};
		cmd=new String[]{SHOW_FILMSTACK,SET_FILMSTACK};
		toolTip1=new String[]{"Review selected filmstack and "+
			"edit before selecting e.g. set calculated parameters","Select filmstack for calculation"};
		JPopupMenu pm_flm = Handler.instance().
								createPopupMenu(toolTip, toolTip1,cmd, m_action, null);
		lst_flm.addMouseListener(new MouseAdapter(){
			private final javax.swing.JPopupMenu popup;
			{
				popup=pm_flm;
			}
			public void mousePressed(MouseEvent e)
			{
				// display pop-up menu now
				if(SwingUtilities.isRightMouseButton(e) && lst_flm.getSelectedIndex()!=-1)
    				popup.show(lst_flm,e.getX(), e.getY());
			}
		});
		
 	}
	/**
	 * This method displays filmstack currently selected in the list in a 
	 * filmstack editor dialog
	 *
	 */
	void editFilmstack()
	{
		// With nothing selected, the user is warned and no state changes.
		if(lst_flm.getSelectedIndex()==-1)
		{
			String[] msg = new String[]{"No filmstack is selected",
																"Please select a record to display and try again"};
			Handler.instance().popMessage(msg, "No record selected",
									"warning");
			return;
		}
		// If the name is not found in the DB, nothing happens.
		FilmStack flm = (FilmStack) DbManager.instance().
				getItem("Filmstack",
								(String)lst_flm.getSelectedValue());
		if(flm!=null)
		{
			FilmstackEditorDialog dlg = 
				new FilmstackEditorDialog(UtilsLeo.getFrame(),true);
			dlg.setFilmStack(flm);
			dlg.setVisible(true);
			m_latestFlm = dlg.getFilmstack();
			dlg.dispose();
		}
	}
	
	/**
	 * This method selects filmstack to be used for the process;
	 * it updates all necessary values 
	 *
	 */
	void selectFilmstack()
	{
		if(lst_flm.getSelectedIndex()==-1)
		{
			String[] msg = new String[]{"No filmstack is selected",
																"Please select a record to display and try again"};
			Handler.instance().popMessage(msg, "No record selected",
									"warning");
			return;
		}
		FilmStack flm = (FilmStack) DbManager.instance().
								getItem("Filmstack", 
									(String)lst_flm.getSelectedValue());
		if(flm!=null)
		{
			// The filmstack returned by the editor is kept in m_latestFlm. When a filmstack with
			// the same name is selected, that edited copy replaces the one read from the DB, so
			// editor changes reach the batch without being stored. Only the most recent edit is
			// remembered.
			if(m_latestFlm!=null && m_latestFlm.getName().equals(flm.getName()))
				flm=m_latestFlm;
			// set filmstack name
			DynamicBatchPreparePanel.this.m_condPanel.tf_flmName.setText(flm.getName());
			DynamicBatchCntl.getInstance().setFilmstack(flm);
			// load constraints
			DynamicBatchPreparePanel.this.m_constraintsModel.updateTable(flm);
			// refresh parameter table
			((ParamTableModel)m_paramTable.getModel()).clear();
			ArrayList al = flm.getCalcParameters();
			if(al!=null && !al.isEmpty())
				((ParamTableModel)m_paramTable.getModel()).setParameters(al);
		}
	}
	
	/**
	 * This method selects recipe to be used for measurement and
	 * updates all necessary values
	 */
	void selectRecipe()
	{
		if(lst_rec.getSelectedIndex()==-1)
		{
			String[] msg = new String[]{"No recipe is selected",
																"Please select a record to display and try again"};
			Handler.instance().popMessage(msg, "No record selected",
									"warning");
			return;
		}
		String recipe=(String)lst_rec.getSelectedValue();
		// get selected recipe
		if(!DynamicBatchCntl.getInstance().isRemote())
		{
			String item= (String) DbManager.instance().
					getItem("Measurement_recipe",recipe);
			DynamicBatchCntl.getInstance().setMesRecipe(item);
		}
		else
		{
			// case of remote connection
			if(DynamicBatchCntl.getInstance().getRecipeStrategy()==
					0)
			{
				DynamicBatchCntl.getInstance().setMesRecipe(recipe);
			}
			else
			{
				// set recipe into list of recipes
				m_multiRecPanel.addRecipe(recipe);
				// activate the second tab
				m_recipeTab.setSelectedIndex(1);
			}
		}
		// show the selected recipe name in the text field
		m_condPanel.tf_mesRecipe.setText(recipe);		
	}
	
	/**
	 * This method loads available filmstacks from the DB
	 *
	 */
	void loadFilmstacks()
	{
		String[] nms=DbManager.instance().
		getItems("Filmstack",null);
		if(nms!=null && nms.length>0)
			((LordanoListModel)lst_flm.getModel()).addFreshArray(nms);
	}
	
	/**
	 * Null or empty arrays are ignored and the list is left unchanged.
	 */
	void addRecipes(String [] rec)
	{
		if(rec!=null && rec.length>0)
			((LordanoListModel)lst_rec.getModel()).addFreshArray(rec);
	}
	
	/**
	 * This method loads recipes from either DB or remote location
	 *
	 */
	void loadRecipes()
	{
		if(!DynamicBatchCntl.getInstance().isRemote())
		{
			String[] nms=DbManager.instance().
							getItems("Measurement_recipe",
							null);
			if(nms!=null && nms.length>0)
				addRecipes(nms);
		}
		else
		{
			// Without a live client no request is sent and the recipe list is left as it is.
			if(!DataSourceClient.instance().isAlive())
			{
				// remote board - send message to user
				String[] msg = new String[]{
				"Client is not currently connected to the host",
				"Please use the 'Client Config' panel to start the client",
				"before sending the request"
				};
				Handler.instance().popMessage(msg,
									"Client is not conencted",
									"warning");
				return;
			}
			else
			{
				// first register this dialog as the receptor
				registerReceptor();
				// send request to the data client
				ClientDataHandler.getInstance().
													sendClientRequest(
											0, "");
				logger.info("Send request to client");
			}
		}		
	}
 }
 
/**
 * This nested class defines the action for this dialog components
 *
 */
 class UserAction implements ActionListener
 {
 	public void actionPerformed(ActionEvent e)
 	{
 		// get action command per button
 		String cmd = e.getActionCommand();
 		// Commands are matched against the constants set on the buttons and menus. A command with
 		// no branch here does nothing.
 		if(cmd.equals(GET_RECIPES_ACTION))
 		{
 			m_listPanel.loadRecipes();
 		}
 		else if(cmd.equals(SHOW_FILMSTACK))
 		{
 			m_listPanel.editFilmstack();
 		}
 		else if(cmd.equals(SET_FILMSTACK))
 		{
 			m_listPanel.selectFilmstack();
 		}
 		else if(cmd.equals(SET_RECIPE))
 		{
 			// set selected recipe into recipe text box
 			m_listPanel.selectRecipe();
 		}
 		else if(cmd.equals(SET_CONDITIONS_ACTION))
 		{
 			m_condPanel.applyConditions();
 		}
 		else if(cmd.equals(SELECT_REFERENCE_ACTION))
 		{
 			m_condPanel.selectReferencePath();
 		}
 		else if(cmd.equals(SELECT_RESULTS_ACTION))
 		{
 			m_condPanel.selectResultsDirectory();
 		}
 		else if(cmd.equals(ACQUISITION_STRATEGY[0]))
 		{
 			// set information into strategy panel, appropriate button - activate,
 			// set correct text info
 			DynamicBatchCntl.getInstance().setAcqusitionStrategy(
 				0);
 			String[] toolTip=new String[]{
 				"Maximum number of measurement points:",
 				"The process is stop when this number of",
 				"Measurements are completed"};
 			m_strategyPanel.setInputRow("Maximum Number Points: ",true, toolTip);
 		}
 		else if(cmd.equals(ACQUISITION_STRATEGY[1]))
 		{
 			// set time interval strategy
 			DynamicBatchCntl.getInstance().setAcqusitionStrategy(
 				1);
 			// set tool tip and enable button to allow entering data
 			String[] toolTip = new String[]{
 				"A time interval between two",
 				"sequential measurements"
 			};
 			m_strategyPanel.setInputRow("Maximum time interval(s): ", true, toolTip);
 		}
 		else if(cmd.equals(ACQUISITION_STRATEGY[2]))
 		{
 			DynamicBatchCntl.getInstance().setAcqusitionStrategy(
 				2);
 			// The sequential strategy takes no value, so the input row is removed.
 			m_strategyPanel.setInputRow("",false,null);
 		}
 		else if(cmd.equals(SINGLE_RECIPE_MEASUREMENT))
 		{
 			DynamicBatchCntl.getInstance().setRecipeStrategy(
 				0);
 			// remove second tab if necessary
 			DynamicBatchPreparePanel.this.setMultipleRecipeTab(false);
 		}
 		else if(cmd.equals(MULTIPLE_RECIPE_MEASUREMENT))
 		{
 			DynamicBatchCntl.getInstance().setRecipeStrategy(
 				1);
 			// add second tab if necessary
 			DynamicBatchPreparePanel.this.setMultipleRecipeTab(true);
 		}
 		else if(cmd.equals(SET_RECIPE_LIST))
 		{
 			// create list of recipes from this list model
 			// check updated tab
 			if(m_multiRecPanel==null || !m_multiRecPanel.applyRecipesList())
 			{
 				// inform obtained recipe list hast problems
 				String[]msg=new String[]{"There was a problem setting recipes list",
 					"Action was aborted"};
				Handler.instance().popMessage(msg,
									"Recipe list problem",
									"warning");
 			}
 		}
 		
 	}

 }
 
 /**
  * This nested class is responsible for the selected measurement conditions panel
  * 
  */
 class SelectedConditionsPanel extends JPanel
 {
 	// text fields with recipe, filmstack, refernce path and results information
 	JTextField tf_mesRecipe;
 	JTextField tf_flmName;
 	JTextField tf_refPath;
 	JTextField tf_resDir;
 	JTextField tf_resFileName;
 	JTextField tf_aoi;
 	
 	JCheckBox cb_noReference;
 
 	
 	
 	SelectedConditionsPanel()
 	{
 		super(true);
 		buildLayout();
 	}
 	
 	private void buildLayout()
 	{
 		this.setBorder(Constants.getBorder(
		1, "Selected Conditions"));
 		GridBagLayout gbl = new GridBagLayout();
		this.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
	
  		gbc.gridheight=1;
		gbc.gridwidth=1;
		gbc.gridx=0;
		gbc.gridy=0;
		gbc.insets = new Insets(10,5,5,5);
		JLabel lab_mesRec = new JLabel("Recipe Name:");
		lab_mesRec.setHorizontalAlignment(JLabel.RIGHT);
		gbl.setConstraints(lab_mesRec,gbc);
		this.add(lab_mesRec);
		
		gbc.gridx=0;
		gbc.gridy=1;
  		gbc.insets=new Insets(5,5,5,5);
		JLabel lab_flmName = new JLabel("Filmstack Name:");
		lab_flmName.setHorizontalAlignment(JLabel.RIGHT);
		gbl.setConstraints(lab_flmName,gbc);
		this.add(lab_flmName);
		
		gbc.gridx=0;
		gbc.gridy=2;
  		gbc.insets=new Insets(5,5,5,5);
		JLabel lab_refPath = new JLabel("Reference Path:");
		lab_refPath.setHorizontalAlignment(JLabel.RIGHT);
		gbl.setConstraints(lab_refPath,gbc);
		this.add(lab_refPath);
		
		gbc.gridx=0;
		gbc.gridy=3;
  		gbc.insets=new Insets(5,5,5,5);
		JLabel lab_resDir = new JLabel("Results Directory:");
		lab_resDir.setHorizontalAlignment(JLabel.RIGHT);
		gbl.setConstraints(lab_resDir,gbc);
		this.add(lab_resDir);
		
		gbc.gridx=0;
		gbc.gridy=4;
  		gbc.insets=new Insets(5,5,5,5);
		JLabel lab_resFileName = new JLabel("Results Name:");
		lab_resFileName.setHorizontalAlignment(JLabel.RIGHT);
		gbl.setConstraints(lab_resFileName,gbc);
		this.add(lab_resFileName);
		
		gbc.gridx=0;
		gbc.gridy=5;
  		gbc.insets=new Insets(5,5,10,5);
		JLabel lab_aoi = new JLabel("Angle of Incidence (deg):");
		lab_aoi.setHorizontalAlignment(JLabel.RIGHT);
		gbl.setConstraints(lab_aoi,gbc);
		this.add(lab_aoi);
		
		
		
		String [] toolTip= new String[]{"Select Path to the reference data file",
															"with results of previous measurements series"};
		JButton btn_selRef= 
				Handler.instance().createButton("...",null, 30, 20,toolTip);
		btn_selRef.setEnabled(false);
		
		gbc.gridx=0;
		gbc.gridy=6;
  		gbc.insets=new Insets(5,5,5,5);
		toolTip= new String[]{"Select if there reference data","Leave unselected if this is the first measurement"};
		cb_noReference=Handler.instance().createCheckBox("Use reference data",
							120, 25, toolTip, null, "");
		gbl.setConstraints(cb_noReference,gbc);
		this.add(cb_noReference);
		
		cb_noReference.addActionListener(new ActionListener(){
			private final JButton selectButton;
			{
				selectButton=btn_selRef;
			}
			public void actionPerformed(ActionEvent e)
			{
				// Checking "Use reference data" enables the reference "..." button. The box starts
				// unchecked, so the button starts disabled.
				selectButton.setEnabled(cb_noReference.isSelected());
			}
		});
		
		// text boxes
		gbc.gridx=1;
		gbc.gridy=0;
  		gbc.insets=new Insets(10,5,5,5);
		toolTip = new String[]{"The name of the measurement recipe",
													"used to perform measurement"};
		this.tf_mesRecipe = Handler.instance().createTextField(
				"          ", 120, 25, toolTip);
		// The recipe, filmstack, reference and results-directory fields are disabled and filled
		// only through the list menus and file choosers. The results name and angle stay editable.
		tf_mesRecipe.setEnabled(false);
		gbl.setConstraints(tf_mesRecipe,gbc);																	
		this.add(tf_mesRecipe);
		
		gbc.gridx=1;
		gbc.gridy=1;
  		gbc.insets=new Insets(5,5,5,5);
		toolTip = new String[]{"Filmstack used during the measurement",
			"This filmstacks will be modified using selected reference data"};
		this.tf_flmName=Handler.instance().createTextField(
			"         ", 120, 25, toolTip);
		tf_flmName.setEnabled(false);
		gbl.setConstraints(tf_flmName,gbc);
		this.add(tf_flmName);
		
		gbc.gridx=1;
		gbc.gridy=2;
  		gbc.insets=new Insets(5,5,5,5);
		toolTip = new String[]{"Path to the reference data file",
			"with results of previous measurements series"};
		this.tf_refPath=Handler.instance().createTextField(
			"          ", 120, 25, toolTip);
		tf_refPath.setEnabled(false);
		gbl.setConstraints(tf_refPath,gbc);
		this.add(tf_refPath);
		
		gbc.gridx=1;
		gbc.gridy=3;
  		gbc.insets=new Insets(5,5,5,5);
  		toolTip = new String[]{"Directory to save the results of the current measurements",
			"These results can be used as reference for future measurements"};
		this.tf_resDir = Handler.instance().createTextField(
			"           ", 120, 25, toolTip);
		tf_resDir.setEnabled(false);
		gbl.setConstraints(tf_resDir,gbc);
		this.add(tf_resDir);
		
		gbc.gridx=1;
		gbc.gridy=4;
  		gbc.insets=new Insets(5,5,10,5);
		toolTip = new String[]{"The file name to save measurement results",
			"File will be saved in the directory defined above"};
		this.tf_resFileName = Handler.instance().createTextField(
		"          ", 120, 25, toolTip);
		gbl.setConstraints(this.tf_resFileName,gbc);
		this.add(tf_resFileName);

		gbc.gridx=1;
		gbc.gridy=5;
  		gbc.insets=new Insets(5,5,10,5);
  		toolTip = new String[]{"The actual angle of incidence value",
  		"That is used in the measurement"};
		// The default angle of 70.0 degrees lies inside the range applyConditions accepts.
		this.tf_aoi = Handler.instance().createTextField("   70.0       ", 120, 25, toolTip);
		gbl.setConstraints(this.tf_aoi,gbc);
		this.add(tf_aoi);
		
		// Set Conditions Button
		gbc.gridx=1;
		gbc.gridy=6;
  		gbc.insets=new Insets(10,5,5,5);
 		toolTip = new String[]{"Set the conditions data"," "};
 		JButton btn_set = Handler.instance().createButton("Set",
 					null, 100, 20, toolTip);
 		btn_set.addActionListener(m_action);
 		btn_set.setActionCommand(SET_CONDITIONS_ACTION);
 		gbl.setConstraints(btn_set,gbc);
 		this.add(btn_set);

		// path selection
 		gbc.gridx=2;
		gbc.gridy=2;
  		gbc.insets=new Insets(5,5,5,5);
		toolTip = new String[]{"Select Path to the reference data file",
				"with results of previous measurements series"};
		btn_selRef.addActionListener(m_action);
		btn_selRef.setActionCommand(SELECT_REFERENCE_ACTION);
		gbl.setConstraints(btn_selRef,gbc);
		this.add(btn_selRef);
		
		gbc.gridx=2;
		gbc.gridy=3;
  		gbc.insets=new Insets(5,5,5,5);
 		toolTip = new String[] {"Select directory to save the results of the current measurements",
 			"These results can be used as reference for future measurements"};
		JButton btn_selRes = Handler.instance().createButton(
				"...",null, 30, 20, toolTip);
		btn_selRes.addActionListener(m_action);
		btn_selRes.setActionCommand(SELECT_RESULTS_ACTION);
		gbl.setConstraints(btn_selRes,gbc);
		this.add(btn_selRes);

 	}
 	
 	/**
 	 * This method is used to verify information on the panel in the
 	 * case "set conditions" is hit. If all is OK - it is entered
 	 * into global config  
 	 */
 	void applyConditions()
 	{
 		// verify information for the run, then set it
 		// check mes recipe
 		boolean ok=true;
 		// Fields are checked one by one, and checking stops at the first failure. Each checked
 		// field gets its border from setSpecialBorder(ok), while fields after the failure keep
 		// their previous border. Trimming makes the space-filled initial texts count as blank
 		// until something is entered.
 		ok=StringUtils.isNotBlank(tf_mesRecipe.getText().trim());
 		Handler.instance().setSpecialBorder(this.tf_mesRecipe,ok);
 		if(ok)
 		{
 			ok=StringUtils.isNotBlank(tf_flmName.getText().trim());
 			Handler.instance().setSpecialBorder(this.tf_flmName,ok);
 			if(ok)
 			{
 				// reference path - when it is selected
 				ok=((StringUtils.isNotBlank(tf_refPath.getText().trim()) && 
 					cb_noReference.isSelected()) || !cb_noReference.isSelected());
 				Handler.instance().setSpecialBorder(this.tf_refPath,ok);
 				if(ok)
 				{
 					ok=StringUtils.isNotBlank(tf_resDir.getText().trim());
 					Handler.instance().setSpecialBorder(this.tf_resDir,ok);
 					if(ok)
 					{
 						ok=StringUtils.isNotBlank(tf_resFileName.getText().trim());
 						Handler.instance().setSpecialBorder(this.tf_resFileName,ok);
 						if(ok)
 						{
 							// The results file is the directory plus the name, e.g. directory
 							// "/data/run" and name "r1" give "/data/run/r1". The controller may
 							// still reject it, and that marks the name field.
 							File resDir= new File(this.tf_resDir.getText().trim(),
 																	this.tf_resFileName.getText().trim());
 							ok=DynamicBatchCntl.getInstance().setResultsSaveFile(resDir);
 							Handler.instance().setSpecialBorder(this.tf_resFileName,ok);
 						}
 						if(ok)
 						{
 							String aoi=this.tf_aoi.getText().trim();
 							// The angle must parse as a number in [0, 90). "70.0" passes, while
 							// "90" and "-1" fail. Only a passing value reaches setFixedParameter.
 							ok=StringUtils.isNotBlank(aoi) &&  
 							UtilsLeo.isDoubleString(aoi) && 
							UtilsLeo.stringToDouble(aoi)>=0 &&
							UtilsLeo.stringToDouble(aoi)<90;
 							Handler.instance().setSpecialBorder(this.tf_aoi,ok);
 							if(ok)
 								DynamicBatchCntl.getInstance().
 									setFixedParameter(UtilsLeo.stringToDouble(aoi));
 						}
 							
 					}
 				}
 			}
 		}
 		if(!ok)
 		{
 			String msg[] = new String[]{"Some of the input values are invalid",
 										"Please correct them and try again"};
 			Handler.instance().popMessage(msg, "Input data problems",
								"warning");
 		}
 	}
 	
 	/**
 	 * This method selects and sets the path to the reference data file
 	 * used in dynamic calculation
 	 *
 	 */
 	void selectReferencePath()
 	{
 		String path= (String) CacheMgr.instance().getCurrentCache().
				getRecord(Cache.DIRECTORY,
				"calc_results_dir");

		// The chooser starts in the cached results folder, or in the working directory when none
		// is cached.
		if(StringUtils.isBlank(path))
 			path=System.getProperty("user.dir");
 		File f = Handler.instance().getFile(path, "Select Reference Data",
 							"ref");
 		// Only an existing regular file is accepted. Cancelling or choosing a directory changes
 		// nothing.
 		if(f!=null && f.exists() && !f.isDirectory())
 		{
 			String fpath = f.getPath();
 			tf_refPath.setText(fpath);
 			DynamicBatchCntl.getInstance().setLoadReferencePath(fpath);
 			// default the results directory to the reference file folder
 			if(StringUtils.isBlank(tf_resDir.getText()))
 			{
 				String res=f.getParent();
 				tf_resDir.setText(res);
 			}
 		}
 	}
 	
 	/**
 	 * This method selects and sets the directory to be used to save results of the current 
 	 * process
 	 *
 	 */
 	void selectResultsDirectory()
 	{
 		String path = (String) CacheMgr.instance().getCurrentCache().
				getRecord(Cache.DIRECTORY,
				"calc_results_dir");
 		
 		if(StringUtils.isBlank(path))
 			path=System.getProperty("user.dir");
 		File f = Handler.instance().getFile(path,
 						"Select results Directory", null);
 		if(f!=null && f.exists())
 		{
 			// A chosen file stands for the folder that contains it.
 			String val=f.isDirectory()?f.getPath():f.getParent();
 			tf_resDir.setText(val);
 		}
 	}
 }
 
 /**
  *  This nested class contains instantiated UI used to select/enter multiple recipes 
  *  into the generated list. This nested panel is displayed only when 
  *  Multiple Recipes computation is selected by the user. It is removed
  *  when Single Recipe Computation is selected 
  * 
  */
  class MultipleRecipesPanel extends JPanel
  {
  	private LordanoListModel s_listModel;
  	
	/**
	 * Created only when multiple-recipe mode is chosen, and dropped again when single mode is
	 * chosen.
	 */
	MultipleRecipesPanel()
	{
		super(true);
		buildLayout();
	}
	
	private void buildLayout()
	{
		this.setBorder(Constants.getBorder(
		2, ""));
		GridBagLayout gdl = new GridBagLayout();
		this.setLayout(gdl);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets= new Insets(10,10,10,10);
		// create top button for setting all the recipes
		String[] toolTip = new String[]{"Sets all recipes in the list",
			"Current recipes, if any, are overwritten"};
		JButton btn_set = Handler.instance().createButton(
				"Set recipes","ArrowOn.gif", 120, 25, toolTip);
		btn_set.setActionCommand(SET_RECIPE_LIST);
		btn_set.addActionListener(m_action);
		gdl.setConstraints(btn_set,gbc);
		this.add(btn_set);
		
		// create list with un-editable model - fill it with recipes
		JList lst = new JList();
		JScrollPane sp = Handler.instance().createList(120, 200, lst, "Recipes");
		lst.setModel(s_listModel=new LordanoListModel());

		gbc.gridy=1;
		gbc.gridheight=3;
		gbc.weighty=1;
		gbc.weightx=1;
		gbc.fill=GridBagConstraints.BOTH;
		gdl.setConstraints(sp, gbc);
		this.add(sp);
	}
	
	/**
	 * There is no duplicate check, so the same recipe can appear more than once and is passed on
	 * that way.
	 */
	void addRecipe(String rec)
	{
		// just add into the model
		s_listModel.addElement(rec);
	}
	
	/**
	 * Returns true only when at least one recipe was handed to the controller.
	 */
	boolean applyRecipesList()
	{
		// just set this list into the measurement controller
		boolean ok=false;
		int sz, i;
		String[] vs = null;
		// An empty list returns false and leaves the controller's recipe list unchanged.
		if((sz=s_listModel.getSize())>0)
		{
			// fill the array with elements
			for(i=0;i<sz ;i++)
				vs=(String[])ArrayUtils.add(vs, (String)s_listModel.get(i));
			if(vs!=null && vs.length>0)
			{
				// set values into the model
				DynamicBatchCntl.getInstance().setRecipesList(vs);
				ok=true;
			}
		}
		return ok;
	}

  }
 
}
