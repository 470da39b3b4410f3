/*
 * Builds the application's Swing menus once per singleton from parallel static tables, then adds a
 * Help menu and any plugin menu items read from an XML descriptor. getMenu stores the listener and
 * runs buildMenus, buildHelpMenu and loadPlugins in that order, because plugin items go into the
 * already built menus array and plugins are parsed with the stored listener. buildMenus walks each
 * row of item labels with one counter for the per-item tables and another for the key pairs, and
 * filters items by the operation type and licence feature level from ConfigurationManager.
 * executePlugin later looks up the plugins map, which is keyed by action command.
 */
package lordano.ui.dialog;

import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.PluginDetails;
import lordano.utils.config.PluginLoader;
import lordano.utils.config.TFPropMgr;
import lordano.utils.registry.RegistryManager;

/**
 * Only one instance exists, from getInstance; the menus array is built on the first getMenu call
 * and reused afterwards.
 */
public class MenuCreator
{
    /**
     * log4j category for this class; every exception caught during menu, help and plugin setup is
     * logged here and not rethrown.
     */
    private static Category logger = Category.getInstance( MenuCreator.class.getName() );

    /**
     * FILE menu items
     */
    public static final String LOAD_PROJECT        		= "loadproject";
    public static final String SAVE_PROJECT       		= "saveproject";
    public static final String SAVE_CALC_RECIPE    		= "save_calc_recipe";
    public static final String IMPORT_DATA   			= "importdata";
    public static final String EXPORT_DATA   			= "exportdata";
    public static final String EXPORT_RESULS   			= "exportresults";
    public static final String IMPORT_RESULS   			= "importresults";
    public static final String SAVE_DATA 				= "savedata";
    public static final String EXIT      				= "exit";

	/**
	 * FILMSTACK menu items
	 */
    public static final String EDIT_FILMSTACK    		= "editfilmstack";
    public static final String LOAD_FILMSTACK   		= "loadfilmstack";
    public static final String SAVE_FILMSTACK   		= "savefilmstack";
    public static final String CACHE_FILMSTACK   		= "cachefilmstack";
    public static final String RENAME_FILMSTACK   		= "renamefilmstack";
    public static final String ADD_LAYER  				= "addlayer";
    public static final String INSERT_LAYER  			= "insertlayer";
    public static final String REMOVE_LAYER 			= "removelayer";

    /**
     * ACTIONS menu items.
     */
    public static final String CALCULATE 				= "calculate";
    public static final String CALCULATE_DIRECT 		= "calculate_direct";
    public static final String GENETIC	    			= "genetic";
    public static final String SIMULATE	    			= "simulate";
    public static final String ESTIMATE	    			= "estimate";
    public static final String BATCH					= "batch";
    public static final String DYNAMIC_BATCH			= "dynamic_batch";
    public static final String IMAGE_CALC				= "image_calc";
    public static final String MULTI_EXPERIMENT_CALC	= "multi_calc";

/**
     * DATA and MEASURE menu items
     */
    public static final String REVIEW_SIMULATION	   	    = "reviewsimulations";
    public static final String CREATE_RECIPE	   			= "createrecipe";
    public static final String LOAD_RECIPE	   				= "loadrecipe";
    public static final String INTENSITY_SCOPE	   			= "scope";
    public static final String MEASURE	   					= "measure";
    public static final String REVIEW_CALIBRATION_REFL	   	= "calibration_reflectance";
    public static final String REVIEW_CALIBRATION_TRANS	   	= "calibration_transmittance";

    /**
     * TOOLS Menu items
     */
    public static final String MATERIALS_LIBRARY    	= "materialslibrary";
    public static final String MATERIALS_EDITOR			= "materialseditor";
    public static final String FILMSTACK_HISTORY		= "filmstackhistory";
    public static final String CALC_FILMSTACK_HISTORY	= "calcfilmstackhistory";
    public static final String PSE_WIZARD				= "psewizard";
    public static final String PSE_BATCH				= "psebatch";

    /**
     * CONFIGURE Menu items
     */
    public static final String CONFIGURE_HARDWARE		= "configurehardware";
    public static final String CONFIGURE_SOFTWARE		= "configuresoftware";
    public static final String CONFIGURE_LAUNCHER		= "launcher";
    public static final String USER_ADMIN				= "useradmin";
    public static final String DATA_SERVER			    = "data_server";

    /**
     * HELP Menu items
     */
    public static final String ABOUT = "about";
    /**
     * MEMORY_MONITOR and CHECK_UPDATE are Help menu commands; SET_UPDATE is used by the Configure
     * row of actionCommands instead.
     */
    public static final String MEMORY_MONITOR = "memory_monitor";
    public static final String CHECK_UPDATE = "checkupdate";
    public static final String SET_UPDATE = "setupdate";

    /**
     * Help menu commands set directly in buildHelpMenu, not through actionCommands; most of these
     * items are enabled or disabled there according to registration and dongle state.
     */
    public static final String REGISTER 				= "register";
    public static final String REGISTRATION_PASSWORD	= "registration_password";
    public static final String ACTIVATE_HDW_KEY	   	   = "activate_hdw_key";
    public static final String UPDATE_SUBSCRIPTION	   = "update_subscription";
    public static final String UPGRADE_LICENSE	   	   = "upgrade_license";

    /**
     * LF_THEME belongs to the Help menu; the next four commands form the Online row of
     * actionCommands.
     */
    public static final String LF_THEME = "lf_theme";
    public static final String PURCHASE_INFO = "puchase";
    public static final String DOWNLOAD_INFO = "download";
    public static final String TUTORIALS = "tutorials";
    public static final String USER_GUIDE = "guide";

    /**
     * Command of the Help menu's Load Plugin item.
     */
    public static final String LOAD_PLUGIN = "load_plugin";

    /**
     * Listener given to the first getMenu call; createMenuItem2 and PluginDetails.parsePlugin both
     * use it, so it must be set before any item is built.
     */
    private ActionListener actionListener;
    /**
     * One JMenu per menuNames entry, with slot HELP_MENU holding the Help menu; null until getMenu
     * runs.
     */
    private JMenu[] menus;


    // Strings for the menu names
    private static String[] menuNames = {
		"File",
		"Filmstack",
		"Actions",
		"Measure",
		"Data",
		"Tools",
		"Configure",
		"Online",
		"Help"
    };
    /**
     * Mnemonic per top menu, matched to menuNames by index; buildMenus never reads the last one,
     * VK_H, because buildHelpMenu passes VK_H itself.
     */
    private static int[] menuMnemonics = {
        KeyEvent.VK_L,
        KeyEvent.VK_F,
        KeyEvent.VK_A,
        KeyEvent.VK_M,
        KeyEvent.VK_D,
        KeyEvent.VK_T,
        KeyEvent.VK_O,
        KeyEvent.VK_N,
        KeyEvent.VK_H
    };

    // Strings for the menu items
    private static String[][] itemLabels = {

        // FILE
		{"Load Project","Save Project",
		 "SEPARATOR",
		 "Save CalculationRecipe",
		 "SEPARATOR",
		 "Import Measured Data",
		 "Export Measured Data",
		 "Save Measured Data",
		 "SEPARATOR",
		 "Export Calculation Results",
			 "Import Calculation Results",
		 "SEPARATOR",
		"Exit" },

		// FILMSTACK
		{"Edit Filmstack",
		 "Load Filmstack",
		 "Save Filmstack",
		 "Cach Filmstack",
		 "Rename Filmstack",
		 "Add Layer",
		 "Insert Layer",
		 "Remove Layer" },
		// SIMULATION
		{"Calculate",
		 "Genetic Fit",
		 "Simulate",
		 "Estimate Errors",
		 "Production Batch",
		 "Dynamic Batch",
		 "Image Calculation Dialog",
		 "MultiSample Calculation ",
		},
		// MEASURE
		{"Create Recipe",
		"Load Recipe",
		"Review Calibration (Reflectance)",
		"Review Calibration (Transmittance)",
		"Intensity Monitor",
		"Measure"},

		// DATA
		{"Review/Compare Data",
		"SEPARATOR"},

		// TOOLS
		{"Library Manager",
		 "Material Editor",
		 "SEPARATOR",
		 "History",
		 "Calculated Filmstacks",
		 "SEPARATOR",
		"PSE Wizard",
		"PSE Batch"},

		// Configure
		{"Configure Software",
		 "Configure Hardware",
		 "SEPARATOR",
		 "Configure Launcher",
		 "SEPARATOR",
		 "Configure Data Server",
		 "User Administration",
		 "Configure Update"
		},
		// Online
		{"Purchase Info",
		 "Downloads",
		 "Tutorials",
		 "User Guide"},
		};
    // key code and modifier pairs, one pair per non-separator menu item
    private static final int[][] itemKeys = {
	// file
        {-1, -1,
         -1, -1,
         -1, -1,
         KeyEvent.VK_M, KeyEvent.ALT_MASK,
         KeyEvent.VK_X, KeyEvent.ALT_MASK,
         KeyEvent.VK_F6, 0,
         KeyEvent.VK_R, KeyEvent.ALT_MASK,
         KeyEvent.VK_I, KeyEvent.ALT_MASK,
         KeyEvent.VK_X, KeyEvent.CTRL_MASK,
	},
	 // FILMSTACK
	{KeyEvent.VK_E, KeyEvent.CTRL_MASK,
        KeyEvent.VK_L, KeyEvent.CTRL_MASK,
        KeyEvent.VK_S, KeyEvent.CTRL_MASK,
        KeyEvent.VK_F, KeyEvent.CTRL_MASK,
        KeyEvent.VK_N, KeyEvent.CTRL_MASK,

		 KeyEvent.VK_F2, 0,	     // keys corresponding to ADD_LAYER
		 KeyEvent.VK_F3, 0,	// keys corresponding to INSERT_LAYER
		 KeyEvent.VK_F4, 0,	// keys corresponding to REMOVE_LAYER
		 },

		// CALC
		{KeyEvent.VK_C, KeyEvent.ALT_MASK,
	 -1, -1,
	 KeyEvent.VK_F10, 0,
         KeyEvent.VK_E, KeyEvent.ALT_MASK,
         KeyEvent.VK_P, KeyEvent.ALT_MASK,
         -1, -1,
         KeyEvent.VK_I, KeyEvent.ALT_MASK,  	// keys corresponding to IMAGE_CALC
         KeyEvent.VK_U, KeyEvent.ALT_MASK,
                },

		// MEASURE
		{-1,-1,
         -1,-1,
         -1,-1,
	 -1,-1,
	 -1,-1,
	 -1,-1},

		// DATA
		{-1,-1},

		// TOOLS
		{KeyEvent.VK_M, KeyEvent.CTRL_MASK,
		 KeyEvent.VK_F7, 0,
		 KeyEvent.VK_Y, KeyEvent.CTRL_MASK,
		 -1, -1,
        KeyEvent.VK_W, KeyEvent.CTRL_MASK,
        KeyEvent.VK_P, KeyEvent.CTRL_MASK},

		// CONFIGURE
		 {KeyEvent.VK_S, KeyEvent.CTRL_MASK,
         KeyEvent.VK_H, KeyEvent.CTRL_MASK,
	  -1,-1,
		  -1, -1,
	  KeyEvent.VK_U, KeyEvent.CTRL_MASK,
	  -1,-1,
	 },
		// ONLINE
		 {-1,-1,
		 -1,-1,
		 -1,-1,
		 -1,-1
	 },
    };
    /**
     * actionCommands, featureLevels, iconNames, itemTooltips and itemIntegratedOnly are indexed by
     * menu and by k, where k counts only non-separator labels. For example, the File row has 13
     * labels but 9 entries, since 4 labels are SEPARATOR. To add an item, insert it at the same k
     * in each of these tables and add a key pair at the matching place in itemKeys.
     */
    private static final String[][] actionCommands = {
		// FILE
		{LOAD_PROJECT,SAVE_PROJECT,SAVE_CALC_RECIPE,IMPORT_DATA,EXPORT_DATA,SAVE_DATA,EXPORT_RESULS, IMPORT_RESULS,EXIT},
		// FILMSTACK
		{EDIT_FILMSTACK,LOAD_FILMSTACK,SAVE_FILMSTACK,CACHE_FILMSTACK,RENAME_FILMSTACK,ADD_LAYER,INSERT_LAYER,REMOVE_LAYER},
		// CALC
		{CALCULATE,GENETIC,SIMULATE,ESTIMATE,BATCH,DYNAMIC_BATCH,IMAGE_CALC, MULTI_EXPERIMENT_CALC},

		// MEASURE
		{CREATE_RECIPE,LOAD_RECIPE,REVIEW_CALIBRATION_REFL,REVIEW_CALIBRATION_TRANS,INTENSITY_SCOPE,MEASURE},

		// data
		{REVIEW_SIMULATION},
		// TOOLS
		{MATERIALS_LIBRARY, MATERIALS_EDITOR, FILMSTACK_HISTORY, CALC_FILMSTACK_HISTORY, PSE_WIZARD, PSE_BATCH},

		// CONFIGURE
		{CONFIGURE_SOFTWARE, CONFIGURE_HARDWARE, CONFIGURE_LAUNCHER, DATA_SERVER, USER_ADMIN, SET_UPDATE},

		// ONLINE
		{PURCHASE_INFO, DOWNLOAD_INFO, TUTORIALS, USER_GUIDE}
    };

	// licence feature limits for each menu item
    private static final int[][] featureLevels = {
		// FILE
		{0,0,0,0,0,0,0,0,0},
		// FILMSTACK
		{0,0,0,0,0,0,0,0},
		// SIMULATION
		{1,1,0,2,2,2,3,2},
		// MEASURE
		{1,1,0,0,0,1},
		// DATA
		{0},
		// TOOLS
		{0,0,0,0,5,5},
		// CONFIGURE
		{0,1,0,2,0, 0},
		// ONLINE

		{0,0,0,0}
    };
	// Icons
    private static final String[][] iconNames = {
        {null,null,null,null,null,null, null,null,null}, // file
        {null,"ChooseFile_.gif",null,"cache.gif","Rename.gif","2down.gif",null,"2up.gif"}, // filmstack
                // simulation
		{null,null,null,null,null,null,null,null},
                {null,null,null,null,null,null}, // measure
		{null},
		{null,null,null,null,null,null},
		{null,null,null,null,null,null},
		{null,null,null,null}
    };
	// Tool Tips
    private static String[][] itemTooltips = {
		// FILE
		{"Loads Selected Project","Saves Current Project", "Save CalculationRecipe","Load Measured Data from file", "Export Measurement Data","Save Measurement Data", "Export Calculation Results", "Import Calculation Results","Exit Application"},
		// FILMSTACK
		{"Opens Filmstack Editor Dialog","Allows to Selects and Loads Filmstack","Saves Current Filmstack","Caches Current Filmstack","Renames Current Filmstack","Adds Layer at the Top of Filmstack",
		 "Insert Layer in the Filmstack",
		 "Remove Layer from the Filmstack"},
		// SIMULATION
		{"Starts Parameters Calculation","Opens Genetic Fit Dialog","Starts Simulation","Starts Repetability Estimator","Starts Production Batch","Starts Dynamic Batch","Starts Image Calculation Dialog","Starts multi experiment Dialog"},
		// MEASURE
		{"Starts Recipe Dialog", "Select and load recipe",
		 "Review Reflectance Calibration","Review Transmittance Calibration",
		 "Monitor intensity from the hardware","Start measurement"},
		// DATA
		{"Compares different data"},
		// TOOLS
		{"Displays Library and enables editing, updating, etc.", "Review and Edit Materials", "Displays Filmstack Modification History", "Displays the Calculated Filmstacks", "Starts Performance Esimator Wizard", "Starts Performance Esimator Batch"},

		// CONFIGURE
		{"Displays Configuration Dialog",
		 "Displays Hardware Configuration Dialog",
		 "Configures Application launcher conditions",
		 "Configures TCP Data Server",
		 "Displays user Administration Dialog",
		 "Configure update connection and frequency"},

		// ONLINE
		{"Information about purchase",
		 "Information about the downloads",
		 "Information about tutorials",
		 "User Guide"},

														  };

    /**
     * true marks items that buildMenus shows only when the operation type is 0; otherwise they are
     * left out but still use up their k index and key pair. In the Actions row the sixth entry,
     * Dynamic Batch, is one of them.
     */
    private static final boolean[][] itemIntegratedOnly = {
		 // FILE
		 {false,false,
		 false,false,
		 false,false,
		 false,false,
	  false},
		 // FILMSTACK
		 {false,false, false, false,
		false, false,
		false, false},
		 // SIMULATION
		 {false,false,false,
		  false,false, true,
		  false,false,},
		 // MEASURE
		 {false, true,
		  false, false, true, true},
		 {false},
		 // TOOLS
		 {false,false,false,false,false,false},
		 // CONFIGURE
		 {false, true,
		   false, false, false,
		   false, false},

		 // ONLINE
		 {false,false,false,false}
    };

    // plugins
    private HashMap plugins;
    /**
     * Index of the Help menu in menus: the last menuNames slot, which buildMenus leaves empty for
     * buildHelpMenu.
     */
    public static final int HELP_MENU = 8;

    private static MenuCreator instance;

    /**
     * Private so that instances come only from getInstance.
     */
    private MenuCreator() {
    }

    /**
     * Class object cached by getInstance and used as a second lock around creating the instance.
     */
    static Class menuCreatorClass;
    /**
     * The static method lock and the class-object lock both guard instance, so concurrent callers
     * get the same MenuCreator; the first call loads this class by name through loadClass.
     */
    public static synchronized MenuCreator getInstance() {
        Class c;
        if (menuCreatorClass == null)
            menuCreatorClass = c = loadClass("lordano.ui.dialog.MenuCreator");
        else
            c = menuCreatorClass;
        synchronized (c) {
            if (instance == null)
                instance = new MenuCreator();
        }
        return instance;
    }

    /**
     * Menus are built only on the first call. The listener passed then is kept, and later calls
     * ignore their argument and return the same array.
     */
    public JMenu[] getMenu(ActionListener listener) {
	if (menus == null) {
	    actionListener = listener;
	    initialize();
	}
	return menus;
    }

    /**
     * Order matters: buildMenus allocates menus, buildHelpMenu fills its last slot, and
     * loadPlugins adds plugin items into those menus. Plugins already loaded by an earlier public
     * loadPlugins call are kept.
     */
    private void initialize() {
        buildMenus();
        buildHelpMenu();
        if (plugins == null)
            loadPlugins();
    }

    /**
     * null means either never loaded or loaded with no allowed plugins; otherwise the map's values
     * are returned.
     */
    public Collection getPlugins() {
        if (plugins == null || plugins.isEmpty())
            return null;
        else
            return plugins.values();
    }

    /**
     * Help items are built here, not from the tables, so their enabled state can follow the
     * registration and dongle checks.
     */
    private void buildHelpMenu() {
        menus[HELP_MENU] = Handler.instance().createMenuElement("Help",KeyEvent.VK_H);

	// about
	JMenuItem item1 = createMenuItem2("About", -1, -1, "Displays About Dialog");
	item1.setActionCommand(ABOUT);
	menus[HELP_MENU].add(item1);
	// help
	JMenuItem item2 = createMenuItem2("Help", KeyEvent.VK_F1, 0, "Displays Help");
	// This item gets no action command; it is bound to help content by the help broker below.
	menus[HELP_MENU].add(item2);

	// If the help broker call fails, the error is logged and the Help item stays in the menu.
	try {
        TFPropMgr.instance().getHelpBroker()
                .enableHelpOnButton(item2, "Introduction_help", null);
    } catch (Exception ex) {
            logger.error("ActivateHelp problem", ex);
    }
	// memory monitor
	JMenuItem item3 = createMenuItem2("Memory Monitor", -1, -1, "Displays memory Monitor");
	item3.setActionCommand(MEMORY_MONITOR);
	menus[HELP_MENU].add(item3);

	// Check update
	JMenuItem item4 = createMenuItem2("Check Update", -1, -1, "Check Available Updates");
	item4.setActionCommand(CHECK_UPDATE);
	menus[HELP_MENU].add(item4);
	// register
	JMenuItem item5 = createMenuItem2("Register", -1, -1, "Displays Register Dialog");
	item5.setActionCommand(REGISTER);
	menus[HELP_MENU].add(item5);
	JMenuItem item7 = createMenuItem2("Registry Password", -1, -1, "Change Registration password");
	item7.setActionCommand(REGISTRATION_PASSWORD);
	menus[HELP_MENU].add(item7);
	JMenuItem item8 = createMenuItem2("Activate Hdw Key", -1, -1, "Activate Hdw key");
	item8.setActionCommand(ACTIVATE_HDW_KEY);
	menus[HELP_MENU].add(item8);
	JMenuItem item9 = createMenuItem2("Update subscription", -1, -1, "Update subscription");
	item9.setActionCommand(UPDATE_SUBSCRIPTION);
	menus[HELP_MENU].add(item9);
	item9.setEnabled(false);

	JMenuItem item10 = createMenuItem2("Upgrade version", -1, -1, "Upgrade version");
	item10.setActionCommand(UPGRADE_LICENSE);
	menus[HELP_MENU].add(item10);

	// Upgrade is allowed only for a registered installation without a hardware dongle.
	if (Handler.instance().isRegisted() &&
              !RegistryManager.instance().isHdwDongle()) {
	    item10.setEnabled(true);
	} else {
	    item10.setEnabled(false);
	}
	// Unregistered installations cannot change the registration password or activate a hardware
	// key.
	if (!Handler.instance().isRegisted()) {
	    item7.setEnabled(false);
	    item8.setEnabled(false);
	}
	// Update subscription starts disabled and is enabled only when a hardware dongle is present.
	if (RegistryManager.instance().isHdwDongle()) {
	    item9.setEnabled(true);
	}
	JMenuItem item11 = createMenuItem2("Change theme", -1, -1, "Change color theme");
	item11.setActionCommand(LF_THEME);
	menus[HELP_MENU].add(item11);
	JMenuItem item12 = createMenuItem2("Load Plugin", -1, -1, "Select and load plugin file");
	item12.setActionCommand(LOAD_PLUGIN);
	menus[HELP_MENU].add(item12);
    }

	/**
	 * Fills menus 0 to 7 from the tables; the loop stops before the last name so the Help slot
	 * stays empty for buildHelpMenu.
	 */
	private void buildMenus() {
	menus = new JMenu[menuNames.length];

	// Only operation type 0 shows integrated-only items; fl is compared with each item's
	// featureLevels entry.
	int operationType = ConfigurationManager.instance().getOperationType();
	int fl = ConfigurationManager.instance().getFeatureLevel();

	for (int i = 0; i < menuNames.length - 1; i++) {
	    menus[i] = Handler.instance().createMenuElement(menuNames[i],menuMnemonics[i]);
	    // k indexes the per-item tables and p indexes the itemKeys row; both advance only for
	    // non-separator labels, p by two each time.
	    int k = 0;
	    int p = 0;
	    for (int j = 0; j < itemLabels[i].length; j++) {
		// A failure on one label is logged and the loop goes on to the next label, so the rest of
		// the menu is still built.
		try {
		    // The integrated-only test below reduces to itemIntegratedOnly[i][k] with
		    // operationType != 0. Example: with operation type 1, Dynamic Batch at k 5 in the
		    // Actions menu is skipped and uses key pair 10 and 11, so Image Calculation Dialog
		    // still reads k 6 and keys 12 and 13, which give Alt+I.
		    if (itemLabels[i][j].equals("SEPARATOR")) {
			menus[i].addSeparator();
		    } else if (itemIntegratedOnly[i][k] && (operationType != 0 || !itemIntegratedOnly[i][k])) {
			// item is skipped, but its key pair and index are consumed
			p++;
			p++;
			k++;
		    } else {
			// The two p++ read the key code first and the modifier second, because Java evaluates
			// arguments left to right. For File's Exit, j is 12, k is 8 and p starts at 16, which
			// gives Ctrl+X.
			JMenuItem mi = createMenuItem2(itemLabels[i][j],itemKeys[i][p++],itemKeys[i][p++], itemTooltips[i][k]);
			mi.setActionCommand(actionCommands[i][k]);
			if (iconNames[i][k] != null) {
			    mi.setIcon(Handler.instance().getImage(iconNames[i][k]));
			}
			// Items above the licensed level stay visible but disabled; with fl 2, the Actions
			// menu disables only Image Calculation Dialog, whose level is 3.
			if (fl < featureLevels[i][k]) { // feature level is not enough for the menu item
				mi.setEnabled(false);
			} // if
			menus[i].add(mi);
			k++;
		    }
		} catch (Exception e) {
		    logger.error("submenu problem. Menu= " + i + " Submenu="+j + " menuItemsCount=" + k, e);
		} // catch
	    } // for j
	} // for i
    }

    /**
     * Every item built through here, from the tables and in the Help menu, shares the single
     * actionListener, so the listener tells items apart by action command.
     */
    private JMenuItem createMenuItem2(String text, int keyCode, int modifier, String tooltip) {
	JMenuItem item = Handler.instance().createMenuItem(text,keyCode,modifier,
				       tooltip);
	item.addActionListener(actionListener);

	return item;
    }

    /**
     * Returns false when no plugins are loaded or when no plugin has this action command;
     * otherwise returns the result of the plugin's own execute.
     */
    public boolean executePlugin(String command) {
	boolean res = false;

	if (plugins != null && !plugins.isEmpty()) {
	    PluginDetails pd = (PluginDetails)plugins.get(command);
	    if (pd != null) {
		res = pd.execute();
	    }
	}

	return res;
    }


    /**
     * Parses the descriptor with the stored listener. If the plugin names a top menu that
     * UtilsLeo.containString finds in menuNames, its item is appended to the end of that menu; -1
     * leaves the plugin registered but with no menu item. menus must already exist. On any
     * exception the error is logged and pd is returned as far as it got, which is null if parsing
     * threw.
     */
    private PluginDetails registerPlugin(Element pluginDescriptor) {
	PluginDetails pd = null;
	int topMenuIndex;

	try {
	    pd = PluginDetails.parsePlugin(pluginDescriptor, actionListener);

	    if (StringUtils.isNotBlank(pd.getTopMenu())) {
		topMenuIndex = UtilsLeo.containString(menuNames, pd.getTopMenu());
		if (topMenuIndex != -1) {
		    if (pd.getMenuItem() != null)
			menus[topMenuIndex].add(pd.getMenuItem());
		}
	    }
	} catch (Exception ex) {
	    logger.error("Problem parsing plugin descriptor", ex);
	}

	return pd;
    }

	/**
	 *
	 * @param plugin Plugin descriptor
	 * @return true if the plugin is allowed, false otherwise
	 */
	private boolean isPluginAllowed(Element plugin) {
		// A plugin needs a feature_level child not above the configured feature level, and an
		// integrated child; integrated true also requires operation type 0.
		boolean res = (plugin != null);

		if (res) {
			Element elem = plugin.getChild("feature_level");
			// The cast truncates the parsed value, so a value of 2.7 needs feature level 2 or
			// more.
			res = (elem != null) && ConfigurationManager.instance().getFeatureLevel() >=
						(int) UtilsLeo.stringToDouble(elem.getTextTrim());
			if (res) {
				elem = plugin.getChild("integrated");
			int opType =  ConfigurationManager.instance().getOperationType();
				// Boolean.valueOf gives true only for the text true in any letter case, so any
				// other text means not integrated; a missing integrated child rejects the plugin
				// without a log entry.
				res= ((elem != null) &&
						(!Boolean.valueOf(elem.getTextTrim()).booleanValue() ||
					(Boolean.valueOf(elem.getTextTrim()).booleanValue() &&
					opType == 0)));
			} else {
			// Also reached when feature_level is missing, not only when the level is too low.
			logger.warn("Plugin cannot be loaded - license need to be upgraded: feature level= " +
						ConfigurationManager.instance().getFeatureLevel());
			}
		} else {
			logger.error("One of the plugins descriptors is empty");
		}

		return res;
	}

    /**
     * Returns false and leaves plugins unchanged when no configuration is found or its root is not
     * "TFC_plugin_descriptor". A matching root always replaces plugins with a new map, even when
     * it has no plugin children, and takes the earlier plugins' items out of the menus first.
     */
    public boolean loadPlugins() {
	boolean loaded = false;

	try {
	    Document input = PluginLoader.loadPluginsConfiguration();
	    if (input != null) {
		if (input.getRootElement().getName().equals("TFC_plugin_descriptor")) {
		    // The previous plugins' items are detached first, so a reload does not leave duplicate
		    // items in the menus.
		    Object[] old = plugins == null ? new Object[0] : plugins.values().toArray();
		    for (int i = 0; i < old.length; i++) {
			JMenuItem mi = ((PluginDetails)old[i]).getMenuItem();
			if (mi != null && mi.getParent() != null)
			    mi.getParent().remove(mi);
		    }
		    // The map is replaced even when no plugin is allowed, and getPlugins then returns
		    // null.
		    plugins = new HashMap();
		    List ll = input.getRootElement().getChildren("plugin");
		    if (ll != null && !ll.isEmpty()) {
			for (int i = 0, size = ll.size(); i < size; i++) {
                Element e = (Element)ll.get(i);
                if (isPluginAllowed(e)) {
                    PluginDetails pd = registerPlugin(e);
                    if (pd != null) {
                        // A later plugin with the same action command replaces the earlier one in
                        // the map, although registerPlugin has already added both items to menus.
                        plugins.put(pd.getActionCommand(), pd);
                    }
                }
			}
		    }
		    loaded = true;
		}
	    }
	} catch (Exception ex) {
	    logger.error("Problem parsing Plugin xml configuration", ex);
	}

	return loaded;
    }

    /**
     * Builds the menus without a listener and then loads plugins a second time. Each call to
     * loadPlugins registers the plugins again, their new menu items in place of the earlier ones.
     */
    public static void main(String[] args) {
        Handler.instance().configureLog();
        ConfigurationManager.instance().loadUserProfile("Administrator");

        MenuCreator mc = MenuCreator.getInstance();
        mc.getMenu(null);
        // The second load detaches the items added during getMenu before adding the new ones.
        mc.loadPlugins();
    }

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, so getInstance needs no checked
     * exception handling.
     */
    static Class loadClass(String className) {
        try {
        return Class.forName(className);
    }
    catch(ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
    }

}
