package lordano.utils.config;

import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.utils.Handler;
import lordano.utils.ThreadPool;
import lordano.utils.UtilsLeo;

/**
 *
 * This class represents the details of a plugin (name, type, etc.).
 * It is used by application's classes and plugins.
 *
 ***********************************************************************/
public class PluginDetails {
	private static Category logger = Category.getInstance("lordano.utils.config.PluginDetails");

	private String name;
	/**
	 * Matched case-insensitively in execute; any other type creates the instance but neither runs
	 * nor shows it.
	 */
	private String type; // "JDialog", "JFrame", "Runnable", or other
	private String executableClass;
	private String description;
	private String actionCommand;
	private JMenuItem menuItem;
	private String topMenu;
	private double version;
	private String dependency; // link(s) to other (supporting) plugins
	private float minJavaVersion;

	/**
	 * Stays null unless the descriptor has a constructor_parameters element; the value is passed
	 * on as is when the class is instantiated.
	 */
	private Boolean constructorParameters; // Indicates whether there are
	// parameters to use with the constructor
	// when instantiating the executableClass

	/**
	 * Creates a new <code>PluginDetails</code> instance.
	 */
	public PluginDetails(String name, String actionCommand) {
		this.name = name;
		this.actionCommand = actionCommand;
		// Defaults that stand when the descriptor omits these elements or gives non-numeric text.
		version = 1.0;
		minJavaVersion = (float)1.4;
	}

	/**
	 * Returns this plugin's action command
	 * @return the action command
	 */ 
	public String getActionCommand() {	
		return actionCommand;	
	}

	/**
	 * sets this plugin's dependency
	 * @param dependency
	 */
	void setDependency(String dependency) {
		this.dependency = dependency;
	}

	public String getDependency() {
		return dependency;
	}

	/**
	 * sets this plugin's version
	 * @param version
	 */
	void setVersion(double version) {
		this.version = version;
	}

	/**
	 * gets this plugin's version
	 * @return  the version of this plugin
	 */
	public double getVersion() {
		return version;
	}

	/**
	 * gets this plugin's name
	 * @return  the name of this plugin
	 */
	public String getName() {
		return name;
	}

	/**
	 * gets this plugin's type
	 * @return  the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * sets this plugin's type
	 * @param type  the type
	 */
	void setType(String type) {
		this.type = type;
	}

	/**
	 * sets this plugin's executable class
	 * @param class name
	 */
	void setExecutableClass(String executableClass) {
		this.executableClass = executableClass;
	}

	/**
	 * Sets whether there are parameters to be used with the
	 * constructor when instantiating the executable class
	 * @param constructorParameters
	 */
	void setConstructorParameters(boolean constructorParameters) {
		// Wrapped so that an unset flag stays distinguishable as null.
		this.constructorParameters = new Boolean(constructorParameters);
	}

	/**
	 * gets this plugin's description
	 * @return  the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * sets this plugin's description
	 * @param description  to set
	 */
	void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Starts up the plugin. A plugin can be a thread pool runnable,
	 * a JFrame, a JDialog, etc. This method cannot handle a plugin
	 * that is defined by multiple classes.
	 * @return true for success
	 */
	public boolean execute() {
		boolean success = true;
		try {
			// The instance is built on the calling thread; only showing a window is deferred.
			final Object instanceFull = 
				UtilsLeo.getInstanceFull(executableClass, constructorParameters);
			if (instanceFull != null) {
				// A null type throws here and ends as a false result in the catch below.
				if (type.equalsIgnoreCase("runnable")) {
					// Runnables go to the thread pool, so true means queued, not finished.
					ThreadPool.instance().addRequest((Runnable)instanceFull);
				} else if (type.equalsIgnoreCase("JFrame")) {
					// Swing windows are shown on the event dispatch thread; true means only that
					// the show was scheduled.
					SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								((JFrame)instanceFull).setVisible(true);
							}
						});
				} else if (type.equalsIgnoreCase("JDialog")) {
					SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								((JDialog)instanceFull).setVisible(true);
							}
						});
				}
			} else { // did not successfully load
				success = false;
			}
		} catch (Throwable e) {
			logger.error("Problem starting plugin " + executableClass, e);
			success = false;
		}
		return success;
	}		

	/**
	 * Gets menu item
	 * @return menu item
	 */
	public JMenuItem getMenuItem() {
		return menuItem;
	}	 
		
	/**
	 * Sets menu item
	 * @param menu item
	 */
	void setMenuItem(JMenuItem menuItem) {
		this.menuItem = menuItem;
	}

	/**
	 * Gets name of top menu to which this plugin will be attached
	 * @return top menu name
	 */
	public String getTopMenu() {
		return topMenu;
	}

	/**
	 * Sets the name of the top menu to which this plugin will be attached
	 * @param topMenu
	 */
	void setTopMenu(String topMenu) {
		this.topMenu = topMenu;
	}

	/**
	 * Sets minimum Java version required for plugin execution
	 * @param minJavaVersion
	 */
	void setMinJavaVersion(float minJavaVersion) {
		this.minJavaVersion = minJavaVersion;
	}

	/**
	 * Gets minimum Java version required for plugin execution
	 * @return minimum Java version
	 */
	public float getMinJavaVersion() {
		return minJavaVersion;
	}

	/**
	 * Creates and initializes a plugin from an XML element that
	 * describes that plugin.
	 * @param Plugin info element
	 * @return Plugin based on the given element
	 */
	public static PluginDetails parsePlugin(Element pluginElement,
			ActionListener parentListener) {

		PluginDetails plugin = null;

		try {
			// A missing name or command element throws here and the plugin is dropped by the
			// catch; blank text drops it without logging.
			String name = pluginElement.getChild("name").getTextTrim();
			String actionCommand = pluginElement.getChild("command").getTextTrim();

			if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(actionCommand)) {
				plugin = new PluginDetails(name, actionCommand);
				Element descr = pluginElement.getChild("description");
				if (descr != null && StringUtils.isNotBlank(descr.getTextTrim())) {
					plugin.setDescription(descr.getTextTrim());
				}
				Element type = pluginElement.getChild("type");
				if (type != null && StringUtils.isNotBlank(type.getTextTrim())) {
					plugin.setType(type.getTextTrim());
				}
				Element executableClass = pluginElement.getChild("executable_class");
				if (executableClass != null && 
						StringUtils.isNotBlank(executableClass.getTextTrim())) {
					plugin.setExecutableClass(executableClass.getTextTrim());
				}
				Element ctorParams = pluginElement.getChild("constructor_parameters");
				if (ctorParams != null && StringUtils.isNotBlank(ctorParams.getTextTrim())) {
					// Only the text "true", ignoring case, yields true; any other text sets false.
					plugin.setConstructorParameters(Boolean.valueOf(
							ctorParams.getTextTrim()).booleanValue());
				}
				Element version = pluginElement.getChild("version");
				if (version != null && 
						UtilsLeo.isDoubleString(version.getTextTrim())) {
					plugin.setVersion(
							UtilsLeo.stringToDouble(version.getTextTrim()));
				}
				Element topMenu = pluginElement.getChild("menu");
				if (topMenu != null && StringUtils.isNotBlank(topMenu.getTextTrim())) {
					plugin.setTopMenu(topMenu.getTextTrim());
				}
				Element dependency = pluginElement.getChild("dependency");
				if (dependency != null &&
						StringUtils.isNotBlank(dependency.getTextTrim())) {
					plugin.setDependency(dependency.getTextTrim());
				}
				Element javaVersion = pluginElement.getChild("min_java_version");
				if (javaVersion != null &&
						UtilsLeo.isFloatString(javaVersion.getTextTrim())) {
					plugin.setMinJavaVersion(
							UtilsLeo.stringToFloat(javaVersion.getTextTrim()));
				}

				// The menu item subelement.
				Element menuItem = pluginElement.getChild("menu_item");
				// The menu item is created only when a menu_item element is present; otherwise
				// getMenuItem stays null.
				if (menuItem != null) {
					String menuItemName = menuItem.getChildTextTrim("name");
					String menuItemShortcuts = menuItem.getChildTextTrim("shortcuts");
					String menuItemDescr = menuItem.getChildTextTrim("description");
					// Sets default keyCode and modifiers
					int[] keyCodeModifiers = new int[]{-1, -1};
					// Shortcuts are "keyCode,modifiers", e.g. "83,2" gives 83 and 2; a part that
					// is not an integer stays -1, and text without a comma leaves both at -1.
					if (StringUtils.isNotBlank(menuItemShortcuts) &&
							menuItemShortcuts.indexOf(',') != -1) {
						String[] shortcuts = menuItemShortcuts.split(",", -1);
						if (UtilsLeo.isIntegerString(shortcuts[0])) {
							keyCodeModifiers[0] = Integer.parseInt(shortcuts[0]);
						}
						if (UtilsLeo.isIntegerString(shortcuts[1])) {
							keyCodeModifiers[1] = Integer.parseInt(shortcuts[1]);
						}
					}
					plugin.setMenuItem(
							Handler.instance().createMenuItemFull(menuItemName, 
								keyCodeModifiers[0], keyCodeModifiers[1],
								menuItemDescr, parentListener, actionCommand));
				}
			}
		}
		catch (Exception e) {
			// Any failure discards the whole plugin, so callers must handle a null result.
			logger.error("Problem parsing plugin descriptor", e);
			plugin = null;
		}

		return plugin;
	}
	
	// Plugin j's version is the same as this plugin's version?
	public boolean equals(PluginDetails j) {
		if (j != null) {
			return (j.getName().equals(this.getName()) &&
				(j.getVersion() == this.getVersion()));
		} else {
			return false;
		}
	}

	// Plugin j's version is later than this plugin's version?
	public boolean isLaterVersion(PluginDetails j) {
		// True only for the same name with a strictly greater version, e.g. 1.2 against 1.1.
		if (j != null) {
			return (j.getName().equals(this.getName()) &&
				(j.getVersion() > this.getVersion()));
		} else {
			return false;
		}
	}
}
