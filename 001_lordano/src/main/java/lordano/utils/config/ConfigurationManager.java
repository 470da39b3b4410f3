package lordano.utils.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Category;
import org.jdom.Document;

import lordano.core.Ellipsometry.Cauchy;
import lordano.core.Ellipsometry.EMABase;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Ellipsometry.Sellmeier;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.registry.Registration;

/**
 * Configuration Manager is used to get User
 * information from this application.
 */

public class ConfigurationManager {
  private static Category logger = Category.getInstance("lordano.utils.ConfigurationManager");
  //property name
  public static final String User_Name = "name";
  public static final String User_Password_Name = "password";
  public static final String User_Hint_Name = "hint";
  public static final String User_Answer_Name = "answer";
  public static final String Group_Name = "group";
  public static final String Operation_Name = "operationtype";
  /**
   * These values index Operation_Type and are what the operationtype property stores as a number.
   */
  public static final int INTEGRATED      = 0;
  public static final int STANDALONE      = 1;
  public static final String[] Operation_Type =
      {"Integrated","Standalone"};
  public static final String Capability_Name = "capability";
  /**
   * Ordered from least to most capable: they index Capability_Type, and getCapabilityType caps by
   * numeric comparison.
   */
  public static final int REFLECTANCE        = 0;
  public static final int ELLIPSOMETRY       = 1;
  public static final int REFLECTANCE_ELLIPSOMETRY = 2;
  public static final String[] Capability_Type =
          {"Reflectance", "Ellipsometry", "RE"};

  public static final String Feature_Name = "featurelevel";
  /**
   * Numeric order matters: isPermittedMaterialType treats everything up to STANDARD_LEVEL as
   * restricted.
   */
  public static final int ENTRY_LEVEL = 0;
  public static final int STANDARD_LEVEL = 1;
  public static final int ADVANCED_LEVEL = 2;
  public static final int IMAGING_LEVEL  = 3;
  public static final int ADVANCED_IMAGING_LEVEL = 4;
  public static final int ENTERPRISE_LEVEL = 5;

  public static final String[] Feature_Level =
          Registration.Feature_Level;

  public static final String Access_Name = "accesslevel";
  /**
   * These values index Access_Level, so both must keep the same order and length.
   */
  public static final int ADMINISTRATOR = 0;
  public static final int ENGINEER = 1;
  public static final int OPERATOR = 2;
  //number of level must equal to number of level names
  public static final String[] Access_Level =
      {"Administrator", "Engineer", "Operator"};

  //default use db in working directory
  private static final String userDbPath = System.getProperty("user.dir")+File.separator+"db"+File.separator+"user.db";
  private static final String userIdxPath = System.getProperty("user.dir")+File.separator+"db"+File.separator+"user.idx";

  //Configuration
  private static volatile ConfigurationManager singleton;

  private Document userDocument;
  private UserProperties userProperties;

  /**
   * Used when a user profile has no capability property or it fails to parse.
   */
  private int defaultCapability = REFLECTANCE;

  /**
   * No user document until createUser or loadUserProfile sets one.
   */
  private ConfigurationManager () {
    userDocument = null;
    userProperties =new UserProperties()	;
  }

  static Class managerClass;

  //single instance of manager
  public static ConfigurationManager instance() {
    // Created lazily; the null check is repeated under the lock so two racing first callers still
    // build only one instance.
    if (singleton == null) {
      if (managerClass == null)
        managerClass = classForName("lordano.utils.config.ConfigurationManager");
      synchronized (managerClass) {
        if (singleton == null)
          singleton = new ConfigurationManager();
      }
    }
    return singleton;
  }

  /*
   * operationtype property for user from user properties,
   * STANDALONE when not set.
   */

  public int getOperationType() {
    // STANDALONE when the property is absent or not a number; a parsed number is not
    // range-checked.
    int operateType = STANDALONE;
    String operateTypeStr =
            userProperties.getProperty(userDocument, Operation_Name);
    if ( operateTypeStr != null) {
      try {
        operateType = Integer.parseInt(operateTypeStr);
      } catch ( java.lang.NumberFormatException e) {
        logger.error("Operation Type property error", e);
      }
    }
    return operateType;
  }
  /*
   * Capability property for user from user properties,
   * capped by the level set in Registration when registered.
   */
  public int getCapabilityType() {
    // The combined level applies only if userProperties is null; otherwise the starting point is
    // defaultCapability.
    int capType = REFLECTANCE_ELLIPSOMETRY;
    if (userProperties != null) {
      String capTypeStr =
          userProperties.getProperty(userDocument, Capability_Name);
      capType = defaultCapability;
      logger.debug("Capability in UserProperties: " + capTypeStr);
      if (capTypeStr != null) {
        try {
          capType = Integer.parseInt(capTypeStr);
          logger.debug("Capability level parsed: " + String.valueOf(capType));
        }
        catch (java.lang.NumberFormatException e) {
          logger.error("Capability Type property error", e);
        }
      }
    }
    Handler appHandler = Handler.instance();
    // Registration only lowers the level, never raises it: a user level of 2 with a registered
    // level of 1 yields 1. Unregistered, the user level stands.
    if (appHandler.isRegisted()) {
      int capByReg = Handler.instance().getRegistry().getLevel();
      logger.debug("Registration checked- Capability Level: " +
                   String.valueOf(capByReg));
      if (capType > capByReg) {
        capType = capByReg;
      }
    }
    logger.debug("Return capability level: " + String.valueOf(capType));
    return capType;
  }

  /*
   * Return the available capability-based Levels for MainFrame.
   */
  public String[] getAvaialbleLevels() {
    int capability = getCapabilityType();
    // Lists all levels up to and including the current one, e.g. capability 1 gives
    // {"Reflectance", "Ellipsometry"}; assumes the value lies in 0..2.
    String[] availLevels = new String[capability + 1];
    for (int i = 0; i <= capability; i++) {
      availLevels[i] = Capability_Type[i];
    }
    return availLevels;
  }

  /*
   * Return the available parameters list corresponds to the capability level.
   * @return available parameter array.
   */
  public String[] getAvailableParameters() {
    int capability = getCapabilityType();
    String[] availabeParams = null;
    // Any value other than REFLECTANCE or ELLIPSOMETRY gets the full list.
    if (capability == REFLECTANCE) {
      //Reflectance or Transmittance
      availabeParams = ElliDerivConstants.REFLTRANS_PARAMETERS;
    }
    else if (capability == ELLIPSOMETRY) {
      availabeParams = ElliDerivConstants.ELLIPSOMETRY_PARAMETERS;
    }
    else {
      //All parameters are allowed.
      availabeParams = ElliDerivConstants.ALL_PARAMETERS;
    }
    return availabeParams;
  }

  /*
   * This method filters the given parameters down to the ones
   * permitted by the current capability level.
   * @param allParams String array of parameters ready to be used.
   * @return array of allowed parameters, or null if none are allowed.
   */
  public String[] checkPermittedParameters( String[] allParams) {
    int capability = getCapabilityType();
    //All parameters are allowed.
    if (capability == ConfigurationManager.REFLECTANCE_ELLIPSOMETRY)
      return allParams;

    String[] permittedParameters = null;
    String[] availPara = getAvailableParameters();
    // A null input or no matches gives null, never an empty array; matches keep the input order.
    if (allParams != null) {
      ArrayList al = new ArrayList();
      //check available
      for (int i = 0; i < allParams.length; i++) {
        if (UtilsLeo.containString(availPara, allParams[i]) != -1) {
          al.add(allParams[i]);
        }
      }
      if (!al.isEmpty()) {
        permittedParameters = new String[al.size()];
        al.toArray(permittedParameters);
      }
    }
    return permittedParameters;
  }

  /**
   * return true if spectraType has been permitted by current level.
   * Reflectance level permits reflectance/transmittance types only,
   * Ellipsometry level permits ellipsometry types only,
   * the combined level permits all spectraType.
   */
  public boolean isPermittedSpectraType(String type) {
    int capability = getCapabilityType();
    boolean isPermitted = false ;
    String symbol = type;
    // -1 means the type is not recognised, and the raw string is matched as given.
    int convertType = ElliDerivConstants.convertType(type);
    if (convertType != -1){
      symbol = ElliDerivConstants.Label[convertType];
    }
    // Levels other than REFLECTANCE and ELLIPSOMETRY permit every type.
    if (capability == REFLECTANCE){
      if (UtilsLeo.containString(ElliDerivConstants.REFLTRANS_SPECTRA_TYPE, symbol) != -1)
        isPermitted = true;
    }
    else if (capability == ELLIPSOMETRY){
      if (UtilsLeo.containString(ElliDerivConstants.ELLIPSOMETRY_SPECTRA_TYPE, symbol) != -1)
        isPermitted = true;
    }
    else {
      isPermitted = true;
    }
    return isPermitted;
  }

  /*
   * Check if the material type is permitted for the feature level.
   * For Entry and Standard Levels only Cauchy, Sellmeier, EMA and
   * non-parameterized materials are valid.
   */
  public boolean isPermittedMaterialType(Material m) {
    int feature = getFeatureLevel();
    boolean isMatPermitted = false;
    // Feature levels up to STANDARD_LEVEL are restricted. A null material passes, since null is
    // not a ParamMaterialBase.
    if (feature <= ConfigurationManager.STANDARD_LEVEL) {
      if (m instanceof Cauchy || m instanceof Sellmeier ||
          m instanceof EMABase || !(m instanceof ParamMaterialBase)) {
        isMatPermitted = true;
      }
    }
    else { // Other feature levels
      isMatPermitted = true;
    }

    return isMatPermitted;
  }

  /*
   * Get the feature level for current user.
   * @return level value
   */
  public int getFeatureLevel() {
    return userProperties.getFeatureLevel(userDocument);
  }

  /*
   * accessLevel property for user from user properties
   */
  public int getAccessLevel() {
    // OPERATOR when the property is absent or not a number.
    int access = OPERATOR;
    String accessStr =
            userProperties.getProperty(userDocument, Access_Name);
    if (accessStr != null) {
      try {
        access = Integer.parseInt(accessStr);
      } catch (java.lang.NumberFormatException e) {
        logger.error("Access level property error",e);
      }
    }
    return access;
  }

  void createUser(String userName, String password, String question, String answer) {
    // Replaces the current user document; later setUserProperty and saveProfile calls act on this
    // new user.
    userDocument = userProperties.createUser(userName, password, question, answer);
  }

  void setUserProperty(String key, int val) {
    userProperties.setProperty(userDocument, key, val);
  }

  public String getProperty(String key) {
    return userProperties.getProperty(userDocument, key);
  }

  boolean saveProfile()
      throws IOException {
    return userProperties.saveUserProfile(userDocument);
  }

  public boolean loadUserProfile(String userName) {
    boolean retVal = true;
    // The current document is replaced even on failure, leaving null when the user is not found.
    userDocument = userProperties.getUserProfile(userName);
    if (userDocument == null) {
      retVal = false;
    }
    return retVal;
  }

  public String[] getUserNames () {
    return userProperties.getUserNames();
  }

  /**
   * Creates four sample users; a failed save is logged and the next user is still created.
   */
  public static void main(String[] args) {
    Handler.instance().configureLog();
    ConfigurationManager cfgManager = ConfigurationManager.instance();
    cfgManager.createUser("Admin_st", "psw", "dog", "poodle");
    cfgManager.setUserProperty(Access_Name, ADMINISTRATOR);
    cfgManager.setUserProperty(Operation_Name, STANDALONE);
    try {
      if (cfgManager.saveProfile()) logger.info("Saved successfully");
    }catch (IOException e) { logger.error("Saving user profile failed", e); }
    cfgManager.createUser("Admin_hw", "123", "dog", "poodle");
    cfgManager.setUserProperty(Access_Name, ADMINISTRATOR);
    cfgManager.setUserProperty(Operation_Name, INTEGRATED);
    try {
      if (cfgManager.saveProfile()) logger.info("Saved successfully");
    }catch (IOException e) { logger.error("Saving user profile failed", e); }
    cfgManager.createUser("Eng_hw", "123", "dog", "poodle");
    cfgManager.setUserProperty(Access_Name, ENGINEER);
    cfgManager.setUserProperty(Operation_Name, INTEGRATED);
    try {
      if (cfgManager.saveProfile()) logger.info("Saved successfully");
    }catch (IOException e) { logger.error("Saving user profile failed", e); }
    cfgManager.createUser("Operator", "123", "dog", "poodle");
    cfgManager.setUserProperty(Access_Name, OPERATOR);
    cfgManager.setUserProperty(Operation_Name, INTEGRATED);
    try {
      if (cfgManager.saveProfile()) logger.info("Saved successfully");

    }catch (IOException e) { logger.error("Saving user profile failed", e); }
    String[] users = cfgManager.getUserNames();
    if (users!=null){
      for (int i=0;i<users.length;i++){
         logger.info(" User= "+users[i]);
      }
    }

  }

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Rethrown as an Error so instance() need not declare the checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
  }

}
