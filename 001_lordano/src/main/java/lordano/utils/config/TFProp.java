package lordano.utils.config;

import lordano.utils.parse.ParseXMLUtility;

/**
 * Base of TFProperties: keeps the settings XML document (init/TFProperties.xml by default) and
 * gives the path based read, change and save access of ParseXMLUtility to it.
 */
public class TFProp extends ParseXMLUtility {

  /** settings file in the init directory of the working folder */
  public static final String CONFIG_FILE = "TFProperties.xml";

  public TFProp() {
    super(CONFIG_FILE);
  }
}
