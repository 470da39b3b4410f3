package lordano.utils.config;

import java.io.File;
import java.net.URL;

import javax.help.HelpBroker;
import javax.help.HelpSet;

import org.apache.log4j.Category;

/**
 * Keeps the one TFProperties settings object of the program: loads it on first use, reloads or
 * replaces it on request, and creates the help broker of the Help menu.
 */
public class TFPropMgr {

  private static Category logger = Category.getInstance(TFPropMgr.class.getName());
  /** help set looked up in the help folder of the working folder, then on the class path */
  public static final String HELP_SET = "help" + File.separator + "help.hs";

  private static TFPropMgr instance;
  private TFProperties config;
  private HelpBroker helpBroker;

  private TFPropMgr() {
  }

  public static synchronized TFPropMgr instance() {
    if (instance == null) {
      instance = new TFPropMgr();
    }
    return instance;
  }

  /**
   * The loaded settings; the first call loads them from fileName, or from the default settings
   * file when fileName is null.
   */
  public synchronized TFProperties getConfig(String fileName) {
    if (config == null) {
      return getReloadConfig(fileName);
    }
    return config;
  }

  /**
   * Reads the settings again from fileName (null: the default file). A file that cannot be read
   * gives an empty document, so every property has its built-in value, and saving writes the
   * file anew.
   */
  public synchronized TFProperties getReloadConfig(String fileName) {
    TFProperties props = new TFProperties();
    if (fileName != null) {
      props.setPropFileLocation(fileName);
    }
    try {
      props.loadProperties(null);
    } catch (ExcpConfigIOError e) {
      logger.warn("Settings not loaded, built-in values are used: " + e.getInfo());
      props.createEmptyDoc("tfc_properties", "Program settings");
    }
    config = props;
    return config;
  }

  /** Replaces the kept settings, e.g. after they were changed in the configuration dialog. */
  public synchronized void resetConfig(TFProperties props) {
    config = props;
  }

  /** The help broker of the help set, or null (logged) when no help set is found. */
  public synchronized HelpBroker getHelpBroker() {
    if (helpBroker == null) {
      try {
        File file = new File(System.getProperty("user.dir"), HELP_SET);
        URL url = file.exists() ? file.toURI().toURL()
            : HelpSet.findHelpSet(TFPropMgr.class.getClassLoader(), "help/help.hs");
        if (url == null) {
          logger.warn("No help set found: " + file);
          return null;
        }
        helpBroker = new HelpSet(TFPropMgr.class.getClassLoader(), url).createHelpBroker();
      } catch (Exception e) {
        logger.error("Problem loading the help set", e);
      }
    }
    return helpBroker;
  }
}
