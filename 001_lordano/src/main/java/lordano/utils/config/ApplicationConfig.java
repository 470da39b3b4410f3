/*
 * Builds a table of built-in defaults (application name, splash image, update URL, log config,
 * license file and an installer URL chosen per OS), then layers init/TFC.properties from the
 * working directory over it. getProperty reads the layered table, so a key found in the file wins
 * and any other key falls back to its default. A missing or unreadable file only prints a message
 * and leaves the defaults in force.
 */
package lordano.utils.config;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.lang.SystemUtils;

/**
 * All of the user-specific parameters related to configuration of
 * the application. This includes the name of the application,
 * the name of the log configuration file,
 * the image for the splash box, etc.
 */

public class ApplicationConfig {

  public static final String APPLICATION_NAME = "Name";
  public static final String SPLASH_NAME = "Splash";
  public static final String WEB_UPDATE = "web";
  public static final String LOG_CONFIG = "log";
  public static final String LICENSE = "license";
  private static final String configFilePath = System.getProperty("user.dir")+File.separator+"init"+File.separator+"TFC.properties";
  public static final String INIT_DIR = System.getProperty("user.dir")+File.separator+"init"+File.separator;
  public static final String UPDATE_INSTALLER = "up_installer_location";

  // default properties
  private static String appName = "TFCompanion";
  private static String splashFileName = "splash.jpg";
  private static String updateUrl = "http://www.vendor.example/html/download/update/update.zip";
  private static String logConfigFile = "log_config.properties";
  private static String licenseFile = "TFLicense.htm";

  Properties properties;

  public ApplicationConfig () {
    // This local shadows the field and only ever serves as the defaults layer.
    Properties properties = new Properties();
    properties.setProperty(ApplicationConfig.APPLICATION_NAME, appName);
    properties.setProperty(ApplicationConfig.SPLASH_NAME, splashFileName);
    properties.setProperty(ApplicationConfig.WEB_UPDATE, updateUrl);
    properties.setProperty(ApplicationConfig.LOG_CONFIG, logConfigFile);
    properties.setProperty(ApplicationConfig.LICENSE, licenseFile);
    properties.setProperty(ApplicationConfig.UPDATE_INSTALLER, buildInstallerLocation());
    // Wrapping the defaults rather than copying them means load() writes only to the outer table,
    // while lookups of absent keys fall through to the defaults.
    this.properties = new Properties(properties);
    // Must run after the field is assigned, since load writes into it; the boolean result is not
    // used here.
    loadConfigFile();
  }

  // read the configuration file.  If this fails, default values are used.
  private boolean loadConfigFile () {
    boolean retVal = true;
    File f = new File(configFilePath);
    try {
      if (f.exists ()) {
        FileInputStream in = new FileInputStream(f);
        try {
          properties.load(in);
        } finally {
          // Closing in finally releases the stream even when load throws; that exception then
          // reaches the outer catch, which reports false.
          in.close();
        }
        System.out.println("Properties are loaded");
      }
      else
        System.out.println("File is not found");
    } catch (Exception e) {
      retVal = false;
      System.out.println("Can NOT read Configuration file ");
    }
    return retVal;
  }

  public String getProperty (String key) {
    // Returns null for a key present in neither the file nor the defaults.
    return properties.getProperty(key);
  }

  // returns Java updater if OS is not Windows, Linux or Mac/OSX
  private String buildInstallerLocation() {
    String base = "http://www.vendor.example/html/download/Installers/InstData/";
    String fName;
    // Tested in order: Windows, then Linux, then Mac OS X; any other OS gets the Java jar updater.
    if (SystemUtils.IS_OS_WINDOWS) {
      fName = base + "Windows/updater/TFCUpdater.exe";
    }
    else if (SystemUtils.IS_OS_LINUX) {
      fName = base + "Linux/updater/TFCUpdater.bin";
    }
    else if (SystemUtils.IS_OS_MAC_OSX) {
      fName = base + "MacOSX/updater/TFCUpdater.zip";
    }
    else {
      fName = base + "Java/updater/TFCUpdater.jar";
    }
    return fName;
  }

  // only for testing
  public static void main(String args[]) {
    ApplicationConfig configuration = new ApplicationConfig();
    System.out.println ("Application= "+configuration.getProperty(ApplicationConfig.APPLICATION_NAME));
    System.out.println ("Splash= "+configuration.getProperty(ApplicationConfig.SPLASH_NAME));
    System.out.println ("Web= "+configuration.getProperty(ApplicationConfig.WEB_UPDATE));
  }
}
