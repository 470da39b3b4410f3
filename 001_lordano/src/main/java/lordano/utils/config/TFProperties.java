/*
 * Resolves typed application settings from a loaded XML document and returns each one as a
 * ConfigVariable whose value comes either from the file or from a built-in default. Callers pick a
 * setting with one of the integer keys declared here. getProperty reads document-wide settings
 * through the inherited getContent and getChildrenContentList lookups. getNestedProperty reads
 * settings below a template or spectrum Element, which the caller first fetches with
 * getMesTemplate, getMesSpec, getMaterialTemplate or getSimulationTemplate. getUnit and
 * getSignificantDigits call getProperty and parse its text into an int, using a fixed number when
 * parsing fails. Three public static convention strings are shared state: each is rewritten
 * whenever its convention key is resolved, and loadProperties resolves all three right after
 * loading.
 */
package lordano.utils.config;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;

import lordano.core.Ellipsometry.ElliDerivConstants;

/**
 *<B>TFProperties</B>is a wrapper class for the user settings<BR>
 *by using<B>getProperty()</B>,individual parameters of the settings can be retrieved<BR>
 * during runtime. A parameter from the file will overwrite the default values.
 * If a parameter cannot be read, the standard value is used.
 */


public class TFProperties extends TFProp {

  /**
   * Integer keys select a setting in the getProperty and getNestedProperty switches. A key handled
   * by one switch gives null from the other. Keys in the same switch must keep distinct values, or
   * the duplicate case labels will not compile. The numbers are grouped by topic, for example 20
   * to 29 for sources and repositories.
   */
  public static final int MATERIAL_SOURCE_URL = 20;
  public static final int MATERIAL_SOURCE = 21;

  //source for filmstack
  public static final int FILMSTACK_SOURCE_URL = 22;
  public static final int FILMSTACK_SOURCE = 23;

//measurement
  public static final int MEASUREMENT_SOURCE_URL = 24;
  public static final int MEASUREMENT_SOURCE = 25;

//preload
  public static final int PRELOAD_NAME = 26;
  public static final int PRELOAD_SOURCE = 27;


//repository from db
  public static final int MATERIAL_REPOSITORY_LOCATION = 28;
  /**
   * The two repository keys have no tag of their own; getProperty builds them from the matching
   * source URL and source file keys.
   */
  public static final int FILMSTACK_REPOSITORY_LOCATION = 29;

  //Units
  public static final int WAVELENGTH_UNIT = 40;
  /**
   * WAVELENGTH_UNIT, OPTICAL_CONSTANTS_UNIT and ANGLE_UNIT are the only keys getUnit looks up; for
   * any other key it returns 1.
   */
  public static final int OPTICAL_CONSTANTS_UNIT = 41;
  public static final int WAVELENGTH_RESOLUTION = 42;
  public static final int MIN_WAVELENGTH = 43;
  public static final int MAX_WAVELENGTH = 44;
  public static final int NUM_POINTS = 45;
  /**
   * DEFAULT_WL through DEFAULT_SPECTRAL_VARIABLE read tags under unit:default_spectrum_variables
   * in the document.
   */
  public static final int DEFAULT_WL = 46;
  public static final int DEFAULT_ANGLE = 47;
  public static final int DEFAULT_FIXED_VARIABLE = 48;
  public static final int DEFAULT_SPECTRAL_VARIABLE = 49;

  /**
   * Keys 401 to 407 read tags under unit:default_spectral_ranges, while ANGLE_UNIT at 408 reads
   * nothing from the document.
   */
  public static final int DEFAULT_MIN_WAVELENGTH = 401;
  public static final int DEFAULT_MAX_WAVELENGTH = 402;
  public static final int DEFAULT_NUM_POINTS_WL = 403;
  public static final int DEFAULT_FULL_SPECTRUM = 404;
  public static final int DEFAULT_MIN_ANGLE = 405;
  public static final int DEFAULT_MAX_ANGLE = 406;
  public static final int DEFAULT_NUM_POINTS_ANGLE = 407;
  public static final int ANGLE_UNIT = 408;

  //conventions
  public static final int DEFAULT_REFLECTANCE_CONVENTION = 409;
  /**
   * Resolving any of the three convention keys also overwrites the matching static convention
   * string declared further down.
   */
  public static final int DEFAULT_DELTA_CONVENTION = 410;
  public static final int DEFAULT_PSI_CONVENTION = 411;

  //significant digits
  public static final int DEFAULT_REFLECTANCE_DIGITS = 500;
  /**
   * Keys 500 to 574 name digit counts read from unit:significant_digits. getSignificantDigits
   * accepts any of them and parses the stored text into an int.
   */
  public static final int DEFAULT_RS_DIGITS = 501;
  public static final int DEFAULT_RP_DIGITS = 502;
  public static final int DEFAULT_TRANSMITTANCE_DIGITS = 503;
  public static final int DEFAULT_TP_DIGITS = 504;
  public static final int DEFAULT_TS_DIGITS = 505;
  public static final int DEFAULT_DELTA_DIGITS = 506;
  public static final int DEFAULT_PSI_DIGITS = 507;
  public static final int DEFAULT_COSDELTA_DIGITS = 508;
  public static final int DEFAULT_TANPSI_DIGITS = 509;
  public static final int DEFAULT_DELTA_T_DIGITS = 510;
  public static final int DEFAULT_PSI_T_DIGITS = 511;
  public static final int DEFAULT_COSDELTA_T_DIGITS = 512;
  public static final int DEFAULT_TANPSI_T_DIGITS = 513;
  public static final int DEFAULT_X_DIGITS = 514;
  public static final int DEFAULT_Y_DIGITS = 515;
  public static final int DEFAULT_X_T_DIGITS = 516;
  public static final int DEFAULT_Y_T_DIGITS = 517;

  public static final int DEFAULT_WAVELENGTH_DIGITS_ANGSTROM = 550;
  public static final int DEFAULT_WAVELENGTH_DIGITS_NM = 551;
  public static final int DEFAULT_WAVELENGTH_DIGITS_MK = 552;
  public static final int DEFAULT_WAVELENGTH_DIGITS_EV = 553;
  public static final int DEFAULT_WAVELENGTH_DIGITS_INVCM = 554;
  public static final int DEFAULT_ANGLE_DIGITS_DEG = 555;
  public static final int DEFAULT_ANGLE_DIGITS_RAD = 556;

  public static final int DEFAULT_THICKNESS_DIGITS_ANGSTROM = 560;
  public static final int DEFAULT_THICKNESS_DIGITS_NM = 561;
  public static final int DEFAULT_THICKNESS_DIGITS_MK = 562;

  public static final int DEFAULT_OPTCONST_DIGITS_EPS1 = 570;
  public static final int DEFAULT_OPTCONST_DIGITS_EPS2 = 571;
  public static final int DEFAULT_OPTCONST_DIGITS_N = 572;
  public static final int DEFAULT_OPTCONST_DIGITS_K = 573;
  public static final int DEFAULT_OPTCONST_DIGITS_ALPHA = 574;

  //measurement errors
 public static final int MES_REFLECTANCE_ERROR = 600;
 /**
  * Keys 600 to 617 read error values from unit:error, one tag per measured quantity.
  * MES_UPDATE_ERROR reads a true or false flag from the same parent.
  */
 public static final int MES_RS_ERROR = 601;
 public static final int MES_RP_ERROR = 602;
 public static final int MES_TRANSMITTANCE_ERROR = 603;
 public static final int MES_TP_ERROR = 604;
 public static final int MES_TS_ERROR = 605;
 public static final int MES_DELTA_ERROR = 606;
 public static final int MES_PSI_ERROR = 607;
 public static final int MES_COSDELTA_ERROR = 608;
 public static final int MES_TANPSI_ERROR = 609;
 public static final int MES_DELTA_T_ERROR = 610;
 public static final int MES_PSI_T_ERROR = 611;
 public static final int MES_COSDELTA_T_ERROR = 612;
 public static final int MES_TANPSI_T_ERROR = 613;
 public static final int MES_X_ERROR = 614;
 public static final int MES_Y_ERROR = 615;
 public static final int MES_X_T_ERROR = 616;
 public static final int MES_Y_T_ERROR = 617;
 public static final int MES_UPDATE_ERROR = 620;


  //Simulation Parameters
  public static final int SIMULATION_FIXED_PARAMETER = 50;
  /**
   * Keys 50 to 61 are read by getNestedProperty from a simulation template element.
   * SIMULATION_TEMPLATE_NAMES and SIMULATION_AVAILABLE_PARAMETERS are document-wide and go through
   * getProperty.
   */
  public static final int SIMULATION_FIXED_PARAMETER_VALUE = 51;
  public static final int SIMULATION_WAVELENGTH_RESOLUTION = 52;
  public static final int SIMULATION_AOI_RESOLUTION = 53;
  public static final int SIMULATION_MIN_WAVELENGTH = 54;
  public static final int SIMULATION_MAX_WAVELENGTH = 55;
  public static final int SIMULATION_WAVELENGTH_STEP = 56;
  public static final int SIMULATION_WAVELENGTH_RANGE = 57;
  public static final int SIMULATION_MIN_ANGLE = 58;
  public static final int SIMULATION_MAX_ANGLE = 59;
  public static final int SIMULATION_ANGLE_STEP = 60;
  public static final int SIMULATION_CALCULATION_PARAMETERS = 61;
  public static final int SIMULATION_TEMPLATE_NAMES = 62;
  public static final int SIMULATION_AVAILABLE_PARAMETERS = 63;

  //Measurement Parameters
  public static final int MES_SPECTRUM_PARAMETER_NAME= 70;
  /**
   * Keys 70 to 72 and 74 to 82 are read by getNestedProperty from a measurement template or
   * spectrum element. Only MES_SPECTRUM_TEMPLATE_NAMES goes through getProperty.
   */
  public static final int MES_SPECTRUM_PARAMETER_UNIT= 71;
  public static final int MES_SPECTRUM_PARAMETER_ERROR= 72;
  public static final int MES_SPECTRUM_TEMPLATE_NAMES= 73;
  public static final int MES_SPECTRUM_NAMES= 74;
  public static final int MES_SPECTRUM_FIXED_VAR_TYPE=75;
  public static final int MES_SPECTRUM_FIXED_VAR_VALUE=76;
  public static final int MES_SPECTRUM_FIXED_VAR_UNIT=77;
  public static final int MES_SPECTRUM_VAR_TYPE=78;
  public static final int MES_SPECTRUM_VAR_MIN_VALUE=79;
  public static final int MES_SPECTRUM_VAR_MAX_VALUE=80;
  public static final int MES_SPECTRUM_VAR_NUM_PTS=81;
  public static final int MES_SPECTRUM_VAR_UNIT=82;

  //Calulation Parameters
  public static final int CALC_ALGORITHM_TYPE = 90;
  /**
   * All calculation keys are document-wide and are resolved by getProperty from the calculation
   * tag.
   */
  public static final int CALC_MAX_ITERATIONS = 91;
  public static final int CALC_MIN_FIT_ERROR = 92;
  public static final int CALC_MES_PLOT = 93;
  public static final int CALC_CONF_INTERVAL = 94;
  public static final int CALC_AVAILABLE_ALGORITHMS = 95;

  //generic parameters
  public static final int MATERIAL_TEMPLATE_NAMES = 100;
  /**
   * MATERIAL_FIXED_WAVELENGTHS, MATERIAL_TEMPLATE_TYPE and MATERIAL_RANGE_WAVELENGTHS are read
   * from a material template element by getNestedProperty. The other two material keys are
   * document-wide.
   */
  public static final int MATERIAL_FIXED_WAVELENGTHS = 101;
  public static final int MATERIAL_AVAILABLE_WAVELENGTHS = 102;
  public static final int MATERIAL_TEMPLATE_TYPE = 103;
  public static final int MATERIAL_RANGE_WAVELENGTHS = 104;

  //default conventions, updated when the convention properties are read
  public static String General_Convention = "Azzam";
  /**
   * Being static, these strings are shared by every instance. getProperty overwrites each one
   * whenever its convention key is resolved, with either the file value or the same literal it
   * starts with. They therefore hold the values from the most recent resolution, not a
   * per-instance setting.
   */
  public static String Delta_Convention = "half";
  public static String Psi_Convention = "full";


  /**
   * Log4j category used by getUnit, getSignificantDigits and the template lookups to record parse
   * and lookup failures instead of throwing them.
   */
  private Category logger =
          Category.getInstance("lordano.utils.config.TFProperties");

  /**
   * Resolves a document-wide setting by key. With def true it returns the built-in default without
   * reading the document. Otherwise it reads the tag at the colon-separated path and returns a
   * default when the lookup gives null. The boolean passed to each ConfigVariable is true on every
   * fallback path and false when the value came from the file. Unknown keys, and the keys served
   * by getNestedProperty, return null, so callers must check the result.
   */
  public ConfigVariable getProperty(int type, boolean def) {
    // Holds the raw text of the tag just looked up; a null here is what sends each case to its
    // fallback.
    String cVar = null;
    switch (type) {
      //
      // Sources
      //
      case MATERIAL_SOURCE_URL: {
        if (def) {
          return new ConfigVariable("material_source_url", "db", true);
        }
        cVar = getContent("sources:materials:url");
        if (cVar == null) {
          return new ConfigVariable("material_source_url", "db", true);
        }
        // A configured URL is kept only if it names an existing path relative to the working
        // directory. For example, a url of store is kept only when the working directory, a
        // separator and store together exist; otherwise the default db is returned.
        if (new File(System.getProperty("user.dir") + File.separator +
                     cVar).exists()) {
          return new ConfigVariable("material_source_url",
                                    cVar, false);
        } else {
          return new ConfigVariable("material_source_url", "db", true);
        }
      }

      // The source file name is not checked for existence here; MATERIAL_REPOSITORY_LOCATION
      // checks the combined path instead.
      case MATERIAL_SOURCE: {
        if (def) {
          return new ConfigVariable("material_source", "materials.db", true);
        }
        cVar = getContent("sources:materials:mat_source");
        if (cVar == null) {
          return new ConfigVariable("material_source", "mat.db", true);
        }
        return new ConfigVariable("material_source", cVar, false);
      }

      //source for filmstack
      case FILMSTACK_SOURCE_URL: {
        if (def) {
          return new ConfigVariable("filmstack_source_url", "db", true);
        }
        cVar = getContent("sources:filmstacks:url");
        if (cVar == null) {
          return new ConfigVariable("filmstack_source_url", "db", true);
        }
        // Same existence rule as the material URL: the value is kept only when it resolves to an
        // existing path under the working directory.
        if (new File(System.getProperty("user.dir") + File.separator +
                     cVar).exists()) {
          return new ConfigVariable("filmstack_source_url",
                                    cVar, false);
        } else {
          return new ConfigVariable("filmstack_source_url", "db", true);
        }
      }

      case FILMSTACK_SOURCE: {
        if (def) {
          return new ConfigVariable("filmstack_source", "flm.db", true);
        }
        cVar = getContent("sources:filmstacks:flm_source");
        if (cVar == null) {
          return new ConfigVariable("filmstack_source", "flm.db", true);
        }
        return new ConfigVariable("filmstack_source", cVar, false);
      }

      //measurement
      case MEASUREMENT_SOURCE_URL: {
        // This case assigns res on each branch and returns once at the end. The outcome is the
        // same three-way choice: the default, an existing configured path, or the default again.
        ConfigVariable res;
        if (def) {
          return new ConfigVariable("measurement_source_url", "measurement", true);
        }

        else {
          cVar = getContent("sources:measurements:url");
          if (cVar == null) {
            res = new ConfigVariable("measurement_source_url", "measurement", true);
          }
          else if (new File(System.getProperty("user.dir") + File.separator +
                            cVar).exists()) {
            res = new ConfigVariable("measurement_source_url",   cVar, false);

          }
          else {
            res = new ConfigVariable("measurement_source_url", "measurement", true);
          }

        }
        return res;

      }

      // The default here is an empty string, so callers get a non-null but empty value when no
      // measurement source is configured.
      case MEASUREMENT_SOURCE: {
        if (def) {
          return new ConfigVariable("measurement_source",
                                    "", true);
        }
        cVar = getContent("sources:measurements:mes_source");
        if (cVar == null) {
          return new ConfigVariable("measurement_source",
                                    "", true);
        }
        return new ConfigVariable("measurement_source", cVar,
                                  false);

      }

      //PRELOAD
      case PRELOAD_NAME: {
        // The preload name and source are plain text reads, with no existence check on either.
        if (def) {
          return new ConfigVariable("preload_name", "Si.mat", true);
        }
        cVar = getContent("sources:preload:name");
        if (cVar == null) {
          return new ConfigVariable("preload_name", "Si.mat", true);
        }
        return new ConfigVariable("preload_name", cVar, false);
      }

      case PRELOAD_SOURCE: {
        if (def) {
          return new ConfigVariable("preload_source", "db", true);
        }

        cVar = getContent("sources:preload:source");
        if (cVar == null) {
          return new ConfigVariable("preload_source", "db", true);
        }
        return new ConfigVariable("preload_source", cVar, false);
      }

      //The location of the repositoty is directly related to the
      //location of the source
      case MATERIAL_REPOSITORY_LOCATION: {
        // The repository path is the working directory, the source URL and the source file, joined
        // by the platform separator. With the defaults db and materials.db, it is the working
        // directory, then db, then materials.db.
        String loc = System.getProperty("user.dir");
        String s = "";

        // The default path is built from the default URL and source, and it is returned without
        // checking that it exists.
        if (def) {
          s = loc +
          File.separator +
          getProperty(MATERIAL_SOURCE_URL, true).getValue() +
        File.separator +
          getProperty(MATERIAL_SOURCE, true).getValue();
                return new ConfigVariable("material_repository_location", s,
                                    true);
        }

       // With def false, each part comes from its own lookup. Each lookup has already fallen back
       // to its default if its tag is missing, and the URL part has already passed its existence
       // check.
       s = loc +
          File.separator +
          getProperty(MATERIAL_SOURCE_URL, false).getValue() +
        File.separator +
          getProperty(MATERIAL_SOURCE, false).getValue();

      // If the combined file is missing, the method calls itself with def true. That call cannot
      // recurse again, because the def branch returns directly.
      if (new File(s).exists()) {
          return new ConfigVariable("material_repository_location", s, false);
        }

        else {
          return getProperty(MATERIAL_REPOSITORY_LOCATION, true);
        }
      }

      case FILMSTACK_REPOSITORY_LOCATION: {
        String loc = System.getProperty("user.dir");
        String s = "";
        if (def) {

          // Built the same way as the material path; the default parts are db and flm.db.
          s = loc +
          File.separator +
          getProperty(FILMSTACK_SOURCE_URL, true).getValue() +
        File.separator +
          getProperty(FILMSTACK_SOURCE, true).getValue();

                return new ConfigVariable("filmstack_repository_location", s,
                                    true);
        }
        s = loc +
          File.separator +
          getProperty(FILMSTACK_SOURCE_URL, false).getValue() +
        File.separator +
          getProperty(FILMSTACK_SOURCE, false).getValue();

        // A missing file again falls back to the default path through a single recursive call with
        // def true.
        if (new File(s).exists()) {
          return new ConfigVariable("filmstack_repository_location", s, false);
        }

        else {
          return getProperty(FILMSTACK_REPOSITORY_LOCATION, true);
        }
      }

      //Units
      case WAVELENGTH_UNIT: {
        // Unit codes are stored as numeric text and parsed by getUnit. The default 1 matches what
        // getUnit itself returns when parsing fails.
        if (def) {
          return new ConfigVariable("wavelength_unit", "1", true);
        }
        cVar = getContent("unit:wavelength_unit");

        if (cVar == null) {
          return new ConfigVariable("wavelength_unit", "1", true);
        }

        return new ConfigVariable("wavelength_unit", cVar, false);

      }

      case OPTICAL_CONSTANTS_UNIT: {
        if (def) {
          // The default here is 2. So getUnit returns 2 for this key when the tag is absent, but 1
          // when the tag holds non-numeric text.
          return new ConfigVariable("optical_contants_unit", "2", true);
        }
        cVar = getContent("unit:optical_const_unit");

        if (cVar == null) {
          return new ConfigVariable("optical_contants_unit", "2", true);
        }
        return new ConfigVariable("optical_contants_unit", cVar, false);

      }

      case WAVELENGTH_RESOLUTION: {
        if (def) {
          return new ConfigVariable("wavelength_resolution", "1", true);
        }
        cVar = getContent("unit:wavelength_resolution");

        if (cVar == null) {
          return new ConfigVariable("wavelength_resolution", "1", true);
        }

        return new ConfigVariable("wavelength_resolution", cVar, false);

      }

      // Range bounds and point counts are passed through as text. They are not parsed, and min is
      // not compared with max here.
      case MIN_WAVELENGTH: {
        if (def) {
          return new ConfigVariable("min_wavelength", "300", true);
        }
        cVar = getContent("unit:min_wavelength");

        if (cVar == null) {
          return new ConfigVariable("min_wavelength", "300", true);
        }

        return new ConfigVariable("min_wavelength", cVar, false);

      }

      case MAX_WAVELENGTH: {
        if (def) {
          return new ConfigVariable("max_wavelength", "800", true);
        }
        cVar = getContent("unit:max_wavelength");

        if (cVar == null) {
          return new ConfigVariable("max_wavelength", "800", true);
        }

        return new ConfigVariable("max_wavelength", cVar, false);

      }

      case NUM_POINTS: {
        if (def) {
          return new ConfigVariable("num_points", "30", true);
        }

        cVar = getContent("unit:num_points");

        if (cVar == null) {
          return new ConfigVariable("num_points", "30", true);
        }

        return new ConfigVariable("num_points", cVar, false);

      }

      case DEFAULT_WL: {
        if (def) {
          // The default wavelength 632.8 and default angle 70 are strings; converting them to
          // numbers is left to the caller.
          return new ConfigVariable("default_wl", "632.8", true);
        }

        cVar = getContent("unit:default_spectrum_variables:default_wl");

        if (cVar == null) {
          return new ConfigVariable("default_wl", "632.8", true);
        }

        return new ConfigVariable("default_wl", cVar, false);

      }

      case DEFAULT_ANGLE: {
        if (def) {
          return new ConfigVariable("default_angle", "70", true);
        }
        cVar = getContent("unit:default_spectrum_variables:default_angle");

        if (cVar == null) {
          return new ConfigVariable("default_angle", "70", true);
        }

        return new ConfigVariable("default_angle", cVar, false);

      }

      case DEFAULT_FIXED_VARIABLE: {
        if (def) {
          return new ConfigVariable("default_fixed_variable", "1",
                                    true);
        }
        cVar = getContent(
            "unit:default_spectrum_variables:fixed_variable");

        if (cVar == null) {
          return new ConfigVariable("default_fixed_variable", "1",
                                    true);
        }

        return new ConfigVariable("default_fixed_variable", cVar,
                                  false);
      }

      case DEFAULT_SPECTRAL_VARIABLE: {
        if (def) {
          return new ConfigVariable("default_spectral_variable", "0",
                                    true);
        }
        cVar = getContent("unit:default_spectrum_variables:spectral_variable");

        if (cVar == null) {
          return new ConfigVariable("default_spectral_variable", "0",
                                    true);
        }

        return new ConfigVariable("default_spectral_variable", cVar,
                                  false);
      }

      case DEFAULT_MIN_WAVELENGTH: {
        if (def) {
          return new ConfigVariable("default_min_wavelength", "300", true);
        }
        cVar = getContent("unit:default_spectral_ranges:min_wavelength");

        if (cVar == null) {
          return new ConfigVariable("default_min_wavelength", "300", true);
        }

        return new ConfigVariable("default_min_wavelength", cVar,
                                  false);

      }

      case DEFAULT_MAX_WAVELENGTH: {

        if (def) {
          return new ConfigVariable("default_max_wavelength", "800", true);
        }
        cVar = getContent("unit:default_spectral_ranges:max_wavelength");

        if (cVar == null) {
          return new ConfigVariable("default_max_wavelength", "800", true);
        }

        return new ConfigVariable("default_max_wavelength", cVar,
                                  false);

      }

      case DEFAULT_NUM_POINTS_WL: {
        if (def) {
          return new ConfigVariable("default_num_points", "30", true);
        }

        cVar = getContent("unit:default_spectral_ranges:num_points_wl");

        if (cVar == null) {
          return new ConfigVariable("default_num_points", "30", true);
        }

        return new ConfigVariable("default_num_points", cVar,
                                  false);

      }

      // The flag is returned as the text written in the file, not parsed into a boolean; the
      // default is the text true.
      case DEFAULT_FULL_SPECTRUM: {
        if (def) {
          return new ConfigVariable("default_full_spectrum", "true", true);
        }
        cVar = getContent("unit:default_spectral_ranges:full_spectrum");

        if (cVar == null) {
          return new ConfigVariable("default_full_spectrum", "true", true);
        }
            return new ConfigVariable("default_full_spectrum", cVar,
                                      false);

      }

      case DEFAULT_MIN_ANGLE: {
        if (def) {
          return new ConfigVariable("default_min_angle", "45", true);
        }
        cVar = getContent("unit:default_spectral_ranges:min_angle");

        if (cVar == null) {
          return new ConfigVariable("default_min_angle", "45", true);
        }
        return new ConfigVariable("default_min_angle", cVar, false);
      }

      case DEFAULT_MAX_ANGLE: {
        if (def) {
          return new ConfigVariable("default_max_angle", "70", true);
        }
        cVar = getContent("unit:default_spectral_ranges:max_angle");

        if (cVar == null) {
          return new ConfigVariable("default_max_angle", "70", true);
        }
            return new ConfigVariable("default_max_angle", cVar,
                                      false);

      }

      case DEFAULT_NUM_POINTS_ANGLE: {
        if (def) {
          return new ConfigVariable("default_num_points_angle", "10", true);
        }

        cVar = getContent("unit:default_spectral_ranges:num_points_angle");

        if (cVar == null) {
          return new ConfigVariable("default_num_points_angle", "10", true);
        }

        return new ConfigVariable("default_num_points_angle", cVar,
                                  false);
      }

      case ANGLE_UNIT: {
        // Always returns 1 flagged as default, whatever def is and whatever the document holds, so
        // getUnit(ANGLE_UNIT) always yields 1.
        return new ConfigVariable("angle_unit", "1", true);

      }

      //conventions

      case DEFAULT_REFLECTANCE_CONVENTION: {
        // Each branch writes the static General_Convention before returning. Resolving this key,
        // even with def true, therefore resets state shared by every instance; def true sets it
        // back to Azzam.
        if (def){
          General_Convention = "Azzam";
          return new ConfigVariable("default_reflectance_convention", General_Convention, true);
        }
        // A value read from the file is copied into the static as written, with no check against a
        // list of known convention names.
        cVar = getContent("unit:convention:reflectance_convention");
        if (cVar == null){
          General_Convention = "Azzam";
          return new ConfigVariable("default_reflectance_convention", General_Convention, true);
        }else{General_Convention = cVar;
          return new ConfigVariable("default_reflectance_convention", cVar, false);}
      }

      case DEFAULT_DELTA_CONVENTION: {
        // Same pattern for the delta convention: the default is half, and file text is copied into
        // the static Delta_Convention.
        if (def){
          Delta_Convention="half";
          return new ConfigVariable("default_delta_convention", Delta_Convention, true);
        }
        cVar = getContent("unit:convention:delta_convention");
        if (cVar == null){
          Delta_Convention="half";
          return new ConfigVariable("default_delta_convention", Delta_Convention, true);
        }else{Delta_Convention = cVar;
          return new ConfigVariable("default_delta_convention", cVar, false);}
      }

      case DEFAULT_PSI_CONVENTION: {
        // Same pattern again; the psi default is full, stored in the static Psi_Convention.
        if (def){
          Psi_Convention="full";
          return new ConfigVariable("default_psi_convention", Psi_Convention, true);
        }
        cVar = getContent("unit:convention:psi_convention");
        if (cVar == null){
          Psi_Convention="full";
          return new ConfigVariable("default_psi_convention", Psi_Convention, true);
        }else{Psi_Convention = cVar;
          return new ConfigVariable("default_psi_convention", cVar, false);}
      }

      //significant digits

      case DEFAULT_REFLECTANCE_DIGITS: {
        // Digit counts are returned as text and parsed by getSignificantDigits. If a tag holds
        // non-numeric text, that method logs the error and uses 3 rather than this case's default.
        if (def){ return new ConfigVariable("default_reflectance_digits", "2", true);}
        cVar = getContent("unit:significant_digits:Reflectance");
        if ( cVar == null ) {
          return new ConfigVariable("default_reflectance_digits", "2", true);
        }
        return new ConfigVariable("default_reflectance_digits", cVar, false);
      }
      case DEFAULT_RS_DIGITS: {
        if (def){ return new ConfigVariable("default_rs_digits", "2", true);}

        cVar = getContent("unit:significant_digits:Rs");
        if ( cVar == null ){
          return new ConfigVariable("default_rs_digits", "2", true);}

        return new ConfigVariable("default_rs_digits", cVar, false);
      }
      case DEFAULT_RP_DIGITS: {
        if (def){return new ConfigVariable("default_rp_digits", "2", true);}

        cVar = getContent("unit:significant_digits:Rp");
        if ( cVar == null ) return new ConfigVariable("default_rp_digits", "2", true);

        return new ConfigVariable("default_rp_digits", cVar, false);
      }
      case DEFAULT_TRANSMITTANCE_DIGITS: {
        if ( def  ) return new ConfigVariable("default_transmittance_digits", "2", true);

        cVar = getContent("unit:significant_digits:Transmittance");

        if ( cVar == null ) return new ConfigVariable("default_transmittance_digits", "2", true);
        return new ConfigVariable("default_transmittance_digits", cVar, false);
      }
      case DEFAULT_TP_DIGITS: {
        if ( def  ){return new ConfigVariable("default_tp_digits", "2", true);}

        cVar = getContent("unit:significant_digits:Tp");

        if ( cVar == null ) return new ConfigVariable("default_tp_digits", "2", true);
        return new ConfigVariable("default_tp_digits", cVar, false);
      }
      case DEFAULT_TS_DIGITS: {
        if ( def  ) return new ConfigVariable("default_ts_digits", "2", true);
        cVar = getContent("unit:significant_digits:Ts");
        if ( cVar == null ) return new ConfigVariable("default_ts_digits", "2", true);
        return new ConfigVariable("default_ts_digits", cVar, false);
      }
      case DEFAULT_DELTA_DIGITS: {
        if ( def  ) return new ConfigVariable("default_delta_digits", "3", true);
        cVar = getContent("unit:significant_digits:Delta");
        if ( cVar == null ) return new ConfigVariable("default_delta_digits", "3", true);
        return new ConfigVariable("default_delta_digits", cVar, false);
      }
      case DEFAULT_PSI_DIGITS:{
        if ( def  ) return new ConfigVariable("default_psi_digits", "3", true);
        cVar = getContent("unit:significant_digits:Psi");

        if ( cVar == null ) return new ConfigVariable("default_psi_digits", "3", true);
        return new ConfigVariable("default_psi_digits", cVar, false);
      }
      case DEFAULT_COSDELTA_DIGITS:{
        // Cosine and tangent quantities default to 5 digits, while Delta and Psi default to 3.
        if ( def  ) return new ConfigVariable("default_cosdelta_digits", "5", true);
        cVar = getContent("unit:significant_digits:CosDelta");

        if ( cVar == null ) return new ConfigVariable("default_cosdelta_digits", "5", true);
        return new ConfigVariable("default_cosdelta_digits", cVar, false);
      }
      case DEFAULT_TANPSI_DIGITS: {
        if ( def  ) return new ConfigVariable("default_tanpsi_digits", "5", true);
        cVar = getContent("unit:significant_digits:TanPsi");

        if ( cVar == null ) return new ConfigVariable("default_tanpsi_digits", "5", true);
        return new ConfigVariable("default_tanpsi_digits", cVar, false);
      }
      case DEFAULT_DELTA_T_DIGITS: {
        if ( def  ) return new ConfigVariable("default_delta_t_digits", "3", true);
        cVar = getContent("unit:significant_digits:Delta_T");
        if ( cVar == null ) return new ConfigVariable("default_delta_t_digits", "3", true);
        return new ConfigVariable("default_delta_t_digits", cVar, false);
      }
      case DEFAULT_PSI_T_DIGITS:{
        if ( def  ) return new ConfigVariable("default_psi_t_digits", "3", true);
        cVar = getContent("unit:significant_digits:Psi_T");
        if ( cVar == null ) return new ConfigVariable("default_psi_t_digits", "3", true);
        return new ConfigVariable("default_psi_t_digits", cVar, false);
      }
      case DEFAULT_COSDELTA_T_DIGITS:{
        if ( def  ) return new ConfigVariable("default_cosdelta_t_digits", "5", true);
        cVar = getContent("unit:significant_digits:CosDelta_T");
        if ( cVar == null ) return new ConfigVariable("default_cosdelta_t_digits", "5", true);
        return new ConfigVariable("default_cosdelta_t_digits", cVar, false);
      }
      case DEFAULT_TANPSI_T_DIGITS: {
        if ( def  ) return new ConfigVariable("default_tanpsi_t_digits", "5", true);
        cVar = getContent("unit:significant_digits:TanPsi_T");
        if ( cVar == null ) return new ConfigVariable("default_tanpsi_t_digits", "5", true);
        return new ConfigVariable("default_tanpsi_t_digits", cVar, false);
      }
      case DEFAULT_X_DIGITS: {
        if ( def  ) return new ConfigVariable("default_x_digits", "5", true);
        cVar = getContent("unit:significant_digits:X");
        if ( cVar == null ) return new ConfigVariable("default_x_digits", "5",true) ;
        return new ConfigVariable("default_x_digits", cVar, false);
      }
      case DEFAULT_Y_DIGITS: {
        if ( def  ) return new ConfigVariable("default_y_digits", "5", true);
        cVar = getContent("unit:significant_digits:Y");
        if ( cVar == null ) return new ConfigVariable("default_y_digits", "5", true);
        return new ConfigVariable("default_y_digits", cVar, false);
      }
      case DEFAULT_X_T_DIGITS: {
        if ( def  ) return new ConfigVariable("default_x_t_digits", "5", true);
        cVar = getContent("unit:significant_digits:X_T");
        if ( cVar == null ) return new ConfigVariable("default_x_t_digits", "5", true);
        return new ConfigVariable("default_x_t_digits", cVar, false);
      }
      case DEFAULT_Y_T_DIGITS: {
        if ( def  ) return new ConfigVariable("default_y_t_digits", "5", true);
        cVar = getContent("unit:significant_digits:Y_T");
        if ( cVar == null ) return new ConfigVariable("default_y_t_digits", "5", true);
        return new ConfigVariable("default_y_t_digits", cVar, false);
      }
      case DEFAULT_WAVELENGTH_DIGITS_ANGSTROM: {
        // Wavelength digit defaults depend on the unit: 0 for ANGSTROM, 1 for NM, 4 for MK, 3 for
        // EV and 1 for INVCM.
        if ( def  ) return new ConfigVariable("default_wl_a_digits", "0", true);
        cVar = getContent("unit:significant_digits:Wavelength_A");
        if ( cVar == null ) return new ConfigVariable("default_wl_a_digits", "0", true);
        return new ConfigVariable("default_wl_a_digits", cVar, false);
      }
      case DEFAULT_WAVELENGTH_DIGITS_NM: {
        if ( def  ) return new ConfigVariable("default_wl_nm_digits", "1", true);
        cVar = getContent("unit:significant_digits:Wavelength_NM");
        if ( cVar == null ) return new ConfigVariable("default_wl_nm_digits", "1", true);
        return new ConfigVariable("default_wl_nm_digits", cVar, false);
      }

      case DEFAULT_WAVELENGTH_DIGITS_MK: {
        if ( def  ) return new ConfigVariable("default_wl_mk_digits", "4", true);
        cVar = getContent("unit:significant_digits:Wavelength_MK");
        if ( cVar == null ) return new ConfigVariable("default_wl_mk_digits", "4", true);
        return new ConfigVariable("default_wl_mk_digits", cVar, false);
      }
      case DEFAULT_WAVELENGTH_DIGITS_EV: {
        if ( def  ) return new ConfigVariable("default_wl_ev_digits", "3", true);
        cVar = getContent("unit:significant_digits:Wavelength_EV");
        if ( cVar == null ) return new ConfigVariable("default_wl_ev_digits", "3", true);
        return new ConfigVariable("default_wl_ev_digits", cVar, false);
      }


      case DEFAULT_WAVELENGTH_DIGITS_INVCM: {
        if ( def  ) return new ConfigVariable("default_wl_invcm_digits", "1", true);
        // The document tag read for this key is Wavelength_CM.
        cVar = getContent("unit:significant_digits:Wavelength_CM");
        if ( cVar == null ) return new ConfigVariable("default_wl_invcm_digits", "1", true);
        return new ConfigVariable("default_wl_invcm_digits", cVar, false);
      }

      case DEFAULT_ANGLE_DIGITS_DEG: {
        if ( def  ) return new ConfigVariable("default_angle_deg_digits", "1", true);
        cVar = getContent("unit:significant_digits:Angle_DEG");
        if ( cVar == null ) return new ConfigVariable("default_angle_deg_digits", "1", true);
        return new ConfigVariable("default_angle_deg_digits", cVar, false);
      }

      case DEFAULT_ANGLE_DIGITS_RAD: {
        if ( def  ) return new ConfigVariable("default_angle_rad_digits", "4", true);
        cVar = getContent("unit:significant_digits:Angle_RAD");
        if ( cVar == null ) return new ConfigVariable("default_angle_rad_digits", "4", true);
        return new ConfigVariable("default_angle_rad_digits", cVar, false);
      }

      case DEFAULT_THICKNESS_DIGITS_ANGSTROM: {
        // Thickness digit defaults follow the wavelength ones for the same units: 0, 1 and 4 for
        // ANGSTROM, NM and MK.
        if ( def  ) return new ConfigVariable("default_th_a_digits", "0", true);
        cVar = getContent("unit:significant_digits:Thickness_A");
        if ( cVar == null ) return new ConfigVariable("default_th_a_digits", "0", true);
        return new ConfigVariable("default_th_a_digits", cVar, false);
      }
      case DEFAULT_THICKNESS_DIGITS_NM: {
        if ( def  ) return new ConfigVariable("default_th_nm_digits", "1", true);
        cVar = getContent("unit:significant_digits:Thickness_NM");
        if ( cVar == null ) return new ConfigVariable("default_th_nm_digits", "1", true);
        return new ConfigVariable("default_th_nm_digits", cVar, false);
      }

      case DEFAULT_THICKNESS_DIGITS_MK: {
        if ( def  ) return new ConfigVariable("default_th_mk_digits", "4", true);
        cVar = getContent("unit:significant_digits:Thickness_MK");
        if ( cVar == null ) return new ConfigVariable("default_th_mk_digits", "4", true);
        return new ConfigVariable("default_th_mk_digits", cVar, false);
      }

      case DEFAULT_OPTCONST_DIGITS_EPS1: {
        // Optical-constant digits default to 4 for EPS1 and EPS2, and to 3 for N, K and ALPHA.
        if ( def  ) return new ConfigVariable("default_optconst_eps1_digits", "4", true);
        cVar = getContent("unit:significant_digits:EPS1");
        if ( cVar == null ) return new ConfigVariable("default_optconst_eps1_digits", "4", true);
        return new ConfigVariable("default_optconst_eps1_digits", cVar, false);
      }

      case DEFAULT_OPTCONST_DIGITS_EPS2: {
        if ( def  ) return new ConfigVariable("default_optconst_eps2_digits", "4", true);
        cVar = getContent("unit:significant_digits:EPS2");
        if ( cVar == null ) return new ConfigVariable("default_optconst_eps2_digits", "4", true);
        return new ConfigVariable("default_optconst_eps2_digits", cVar, false);
      }

      case DEFAULT_OPTCONST_DIGITS_N: {
        if ( def  ) return new ConfigVariable("default_optconst_n_digits", "3", true);
        cVar = getContent("unit:significant_digits:N");
        if ( cVar == null ) return new ConfigVariable("default_optconst_n_digits", "3", true);
        return new ConfigVariable("default_optconst_n_digits", cVar, false);
      }

      case DEFAULT_OPTCONST_DIGITS_K: {
    if ( def  ) return new ConfigVariable("default_optconst_k_digits", "3", true);
        cVar = getContent("unit:significant_digits:K");
    if ( cVar == null ) return new ConfigVariable("default_optconst_k_digits", "3", true);
    return new ConfigVariable("default_optconst_k_digits", cVar, false);
      }

      case DEFAULT_OPTCONST_DIGITS_ALPHA: {
        if ( def  ) return new ConfigVariable("default_optconst_alpha_digits", "3", true);
        cVar = getContent("unit:significant_digits:ALPHA");
        if ( cVar == null ) return new ConfigVariable("default_optconst_alpha_digits", "3", true);
        return new ConfigVariable("default_optconst_alpha_digits", cVar, false);
      }


      case MES_REFLECTANCE_ERROR: {
    // Error values are returned as text from unit:error. Defaults are 0.5 for the reflectance and
    // transmittance terms, 0.1 for Delta and Psi, 0.01 for the cosine and tangent terms, and
    // 0.0001 for X and Y.
    if ( def  ) return new ConfigVariable("mes_reflectance_error", "0.5", true);
        // The reflectance error tag is named R and the transmittance one T, whereas the
        // significant-digit tags spell the quantity out.
        cVar = getContent("unit:error:R");
    if ( cVar == null ) return new ConfigVariable("mes_reflectance_error", "0.5", true);
    return new ConfigVariable("mes_reflectance_error", cVar, false);
      }

      case MES_RS_ERROR: {
        if ( def  ) return new ConfigVariable("mes_rs_error", "0.5", true);
    cVar = getContent("unit:error:Rs");
    if ( cVar == null ) return new ConfigVariable("mes_rs_error", "0.5", true);
    return new ConfigVariable("mes_rs_error", cVar, false);
      }


      case MES_RP_ERROR: {
    if ( def  ) return new ConfigVariable("mes_rp_error", "0.5", true);
        cVar = getContent("unit:error:Rp");
    if ( cVar == null ) return new ConfigVariable("mes_rp_error", "0.5", true);
    return new ConfigVariable("mes_rp_error", cVar, false);
      }

      case MES_TRANSMITTANCE_ERROR: {
    if ( def  ) return new ConfigVariable("mes_transmittance_error", "0.5", true);
        cVar = getContent("unit:error:T");
    if ( cVar == null ) return new ConfigVariable("mes_transmittance_error", "0.5", true);
    return new ConfigVariable("mes_transmittance_error", cVar, false);
      }

      case MES_TP_ERROR: {
        if ( def  ) return new ConfigVariable("mes_tp_error", "0.5", true);
    cVar = getContent("unit:error:Tp");
    if ( cVar == null ) return new ConfigVariable("mes_tp_error", "0.5", true);
    return new ConfigVariable("mes_tp_error", cVar, false);
      }

      case MES_TS_ERROR: {
        if ( def  ) return new ConfigVariable("mes_ts_error", "0.5", true);
    cVar = getContent("unit:error:Ts");
    if ( cVar == null ) return new ConfigVariable("mes_ts_error", "0.5", true);
    return new ConfigVariable("mes_ts_error", cVar, false);
      }

      case MES_DELTA_ERROR: {
        if ( def  ) return new ConfigVariable("mes_delta_error", "0.1", true);
    cVar = getContent("unit:error:Delta");
    if ( cVar == null ) return new ConfigVariable("mes_delta_error", "0.1", true);
    return new ConfigVariable("mes_delta_error", cVar, false);
      }

      case MES_PSI_ERROR: {
        if ( def  ) return new ConfigVariable("mes_psi_error", "0.1", true);
    cVar = getContent("unit:error:Psi");
    if ( cVar == null ) return new ConfigVariable("mes_psi_error", "0.1", true);
    return new ConfigVariable("mes_psi_error", cVar, false);
      }

      case MES_COSDELTA_ERROR: {
        if ( def  ) return new ConfigVariable("mes_cosdelta_error", "0.01", true);
    cVar = getContent("unit:error:CosDelta");
    if ( cVar == null ) return new ConfigVariable("mes_cosdelta_error", "0.01", true);
    return new ConfigVariable("mes_cosdelta_error", cVar, false);
      }

      case MES_TANPSI_ERROR: {
        if ( def  ) return new ConfigVariable("mes_tanpsi_error", "0.01", true);
    cVar = getContent("unit:error:TanPsi");
    if ( cVar == null ) return new ConfigVariable("mes_tanpsi_error", "0.01", true);
    return new ConfigVariable("mes_tanpsi_error",cVar, false);
      }

      case MES_DELTA_T_ERROR: {
        if ( def  ) return new ConfigVariable("mes_delta_t_error", "0.1", true);
    cVar = getContent("unit:error:Delta_T");
    if ( cVar == null ) return new ConfigVariable("mes_delta_t_error", "0.1", true);
    return new ConfigVariable("mes_delta_t_error", cVar, false);
      }

      case MES_PSI_T_ERROR: {
    if ( def  ) return new ConfigVariable("mes_psi_t_error", "0.1", true);
    cVar = getContent("unit:error:Psi_T");
    if ( cVar == null ) return new ConfigVariable("mes_psi_t_error", "0.1", true);
    return new ConfigVariable("mes_psi_t_error", cVar, false);
      }

      case MES_COSDELTA_T_ERROR: {
    if ( def  ) return new ConfigVariable("mes_cosdelta_t_error", "0.01", true);
    cVar = getContent("unit:error:CosDelta_T");
    if ( cVar == null ) return new ConfigVariable("mes_cosdelta_t_error", "0.01", true);
    return new ConfigVariable("mes_cosdelta_t_error", cVar, false);
      }

      case MES_TANPSI_T_ERROR: {
    if ( def  ) return new ConfigVariable("mes_tanpsi_t_error", "0.01", true);
    cVar = getContent("unit:error:TanPsi_T");
    if ( cVar == null ) return new ConfigVariable("mes_tanpsi_t_error", "0.01", true);
    return new ConfigVariable("mes_tanpsi_t_error", cVar, false);
      }

      case MES_X_ERROR: {
        if ( def  )  return new ConfigVariable("mes_x_error", "0.0001", true);
    cVar = getContent("unit:error:X");
    if ( cVar == null ) return new ConfigVariable("mes_x_error", "0.0001", true);
    return new ConfigVariable("mes_x_error", cVar, false);
      }

      case MES_Y_ERROR: {
        if ( def ) return new ConfigVariable("mes_y_error", "0.0001", true);
    cVar = getContent("unit:error:Y");
    if ( cVar == null ) return new ConfigVariable("mes_y_error", "0.0001", true);
    return new ConfigVariable("mes_y_error", cVar, false);
      }

      case MES_X_T_ERROR: {
        if ( def  ) return new ConfigVariable("mes_x_t_error", "0.0001", true);
    cVar = getContent("unit:error:X_T");
    if ( cVar == null ) return new ConfigVariable("mes_x_t_error", "0.0001", true);
    return new ConfigVariable("mes_x_t_error", cVar, false);
      }

      case MES_Y_T_ERROR: {
        if ( def  ) return new ConfigVariable("mes_y_t_error", "0.0001", true);
    cVar = getContent("unit:error:Y_T");
    if ( cVar == null ) return new ConfigVariable("mes_y_t_error", "0.0001", true);
    return new ConfigVariable("mes_y_t_error", cVar, false);
      }

      case MES_UPDATE_ERROR: {
        // A true or false flag stored as text; the default false is used when the
        // DEFAULT_ERROR_UPDATE tag is absent.
        if ( def  ) return new ConfigVariable("mes_update_error", "false", true);
        cVar = getContent("unit:error:DEFAULT_ERROR_UPDATE");
        if ( cVar == null ) return new ConfigVariable("mes_update_error", "false", true);
      return new ConfigVariable("mes_update_error", cVar, false);
      }

      //
      //Simulation Tag
      //
      case SIMULATION_TEMPLATE_NAMES:{
        if ( def  ) return new ConfigVariable("simulation_template_names", "", true);
    // The list that getChildrenContentList returns for these arguments is copied into a String
    // array. A null or empty list gives an empty-string default rather than an empty array, so the
    // value is a String when nothing is configured and a String array otherwise.
    List names = getChildrenContentList("simulation_templates:","template", "name");
        if (names == null) {
          return new ConfigVariable("simulation_template_names", "", true);
        }
    else
        if (names.isEmpty())
          return new ConfigVariable("simulation_template_names", "", true);
        // The presized array lets toArray fill it in place and fixes the runtime type to String[],
        // which the cast requires. A list element that is not a String would make toArray throw
        // ArrayStoreException.
        String[] res = new String[names.size()];
        res = (String[])names.toArray(res);
      return new ConfigVariable("simulation_template_names", res, false);
      }


     case SIMULATION_AVAILABLE_PARAMETERS: {
          // This built-in list of eight parameter names serves both def true and an absent or
          // empty available_parameters list, so the default here is an array.
          String[] avPar
              = {"Delta", "Psi", "Reflectance", "Rp", "Rs", "Transmittance",
              "Tp","Ts"};
        if (def){ return new ConfigVariable("simulation_available_parameters",
                                   avPar, true); }
        List params = getChildrenContentList("simulation_templates:","available_parameters", "type");

        if (params == null) {
          return new ConfigVariable("simulation_available_parameters",
                                                  avPar,
                                                 true);
        }
        else
        if (params.isEmpty())
          return new ConfigVariable("simulation_available_parameters",
                                                  avPar,
                                                  true);
        // Each entry from the document becomes one array slot. The file list replaces the built-in
        // eight names entirely rather than adding to them.
        String[] res = new String[params.size()];
        res = (String[])params.toArray(res);

        return new ConfigVariable("simulation_available_parameters", res, false);
     }


      //
      //Context dependet parameters
      //Material Template Tag
      //
      case MATERIAL_TEMPLATE_NAMES:{
        if ( def  ) return new ConfigVariable("material_template_names", "", true);
    // Same steps as the simulation names, using the material_templates path; finding nothing
    // yields the empty-string default.
    List names = getChildrenContentList("material_templates","template", "name");
        if (names == null) {
          return new ConfigVariable("material_template_names", "", true);
        }
        else{
        if (names.isEmpty())
          return new ConfigVariable("material_template_names", "", true);
        String[] res = new String[names.size()];
        res = (String[])names.toArray(res);
      return new ConfigVariable("material_template_names", res, false);
        }

      }

     case MATERIAL_AVAILABLE_WAVELENGTHS: {
          // The two built-in wavelengths, 632.8 and 780, are returned as an array when def is true
          // or when the document lists none.
          String[] avWL = { "632.8", "780" };
          if (def){ return new ConfigVariable("material_available_wavelengths", avWL,
                                   true);}
    List wavel = getChildrenContentList("material_templates:","available_wavelengths",
                                        "wavelength");

          if (wavel == null) {
            return new ConfigVariable("material_available_wavelengths", avWL,
                                                    true);
          }
          else
            if (wavel.isEmpty())
             return new ConfigVariable("material_available_wavelengths", avWL,
                                                    true);
          // Wavelengths from the document replace the two built-in ones entirely, keeping the
          // order of the returned list.
          String[] res = new String[wavel.size()];
          res = (String[])wavel.toArray(res);
      return new ConfigVariable("material_available_wavelengths", res, false);

      }

      //
      //Measurement Tag
      //
      case MES_SPECTRUM_TEMPLATE_NAMES: {
        if (def){ return new ConfigVariable("mes_spectrum_template_name", "", true);}

    // Measurement template names go through the same null, empty and copy-to-array steps; the
    // variable name used here is mes_spectrum_template_name.
    List names = getChildrenContentList("measurement_templates","template", "name");
        if (names == null) {
          return new ConfigVariable("mes_spectrum_template_name", "", true);
        }
        else{
          if (names.isEmpty()) {
            return new ConfigVariable("mes_spectrum_template_name", "", true);
          }
          String[] res = new String[names.size()];
          res = (String[])names.toArray(res);
      return new ConfigVariable("mes_spectrum_template_name", res, false);
        }
      }

      // Calculation Tag
      case CALC_ALGORITHM_TYPE: {
        // The algorithm name is free text. The default Marquardt-Levenberg is used only when the
        // tag is absent, and the name is not checked against CALC_AVAILABLE_ALGORITHMS.
        if (def){return new ConfigVariable("calc_algorithm_type", "Marquardt-Levenberg", true);}
        cVar = getContent("calculation:algorithm");
        if (cVar == null) {return new ConfigVariable("calc_algorithm_type",
                "Marquardt-Levenberg", true);}
        return new ConfigVariable("calc_algorithm_type",  cVar, false);


      }

      case CALC_MAX_ITERATIONS: {
    // The iteration count and minimum fit error are returned as text, 10 and 0.1 by default, for
    // the caller to parse.
    if (def){return new ConfigVariable("calc_max_iterations", "10", true);}
    cVar = getContent("calculation:max_iterations");
    if (cVar == null){ return new ConfigVariable("calc_max_iterations", "10", true);}
    return new ConfigVariable("calc_max_iterations",  cVar, false);


      }

      case CALC_MIN_FIT_ERROR: {
    if (def){return new ConfigVariable("calc_min_fit_error", "0.1", true);}
    cVar = getContent("calculation:min_fit_error");
    if (cVar == null) {return new ConfigVariable("calc_min_fit_error", "0.1", true);}
    return new ConfigVariable("calc_min_fit_error",  cVar, false);


      }

    case CALC_MES_PLOT: {
      // The two presentation flags sit under calculation:presentation. They default to true for
      // the measurement plot and false for the confidence interval.
      if (def){return new ConfigVariable("calc_mes_plot", "true", true);}
      cVar = getContent("calculation:presentation:calc_mes_plot");
      if (cVar == null) {return new ConfigVariable("calc_mes_plot", "true", true);}
      return new ConfigVariable("calc_mes_plot", cVar, false);

      }

    case CALC_CONF_INTERVAL:{
      if (def){return new ConfigVariable("calc_conf_interval", "false", true);}
      cVar = getContent("calculation:presentation:conf_interval");
      if (cVar == null) {return new ConfigVariable("calc_conf_interval", "false", true);}
      return new ConfigVariable("calc_conf_interval",  cVar, false);


      }

      case CALC_AVAILABLE_ALGORITHMS:
        // The default value passed to ConfigVariable here is a single String. A non-empty document
        // list is passed as a String array, so callers must handle both shapes.
        if (def){return new ConfigVariable("available_algorithms", "Marquardt-Levenberg",
                                    true);}
     List alg = getChildrenContentList("calculation:",
                                        "available_algorithms", "algorithm");

        if (alg == null) {
          return new ConfigVariable("available_algorithms", "Marquardt-Levenberg",
                                                  true);}
        else
        if (alg.isEmpty())
        return new ConfigVariable("available_algorithms", "Marquardt-Levenberg",
                                                    true);
        String[] res = new String[alg.size()];
        res = (String[])alg.toArray(res);
      return new ConfigVariable("available_algorithms", res, false);


      default:
        // Any key not handled above, including every key served by getNestedProperty, yields null.
        return null;

    }

  }

  /**
   * Parses the unit code for one of the three unit keys into an int, always reading the document
   * rather than the defaults. The result starts at 1 and stays 1 for an unlisted key or for text
   * that is not an integer. For example, a wavelength_unit of 3 gives 3, while abc logs the
   * NumberFormatException and gives 1.
   */
  public int getUnit(int type) {
    ConfigVariable cVar = null;
    int res = 1;
    switch (type) {
      case WAVELENGTH_UNIT: {
        cVar = getProperty(WAVELENGTH_UNIT, false);
        break;
      }
      case OPTICAL_CONSTANTS_UNIT: {
        cVar = getProperty(OPTICAL_CONSTANTS_UNIT, false);
        break;
      }
      case ANGLE_UNIT: {
        cVar = getProperty(ANGLE_UNIT, false);
        break;
      }

      default:
        break;
    }

    // cVar stays null for an unlisted key, and the null check then returns the initial 1 without
    // parsing anything.
    try {
      if (cVar != null) {
        res = Integer.parseInt(cVar.getValue());
      }
    } catch (NumberFormatException ex) {
      logger.error("Problem parsing unit value: configuration file", ex);
    }
    return res;
  }


  /**
   * Returns the digit count for a key that getProperty resolves to numeric text, falling back to
   * 3. A key getProperty does not handle returns null, so getValue throws a NullPointerException.
   * The second handler catches it, logs the key and also yields 3. For example,
   * DEFAULT_COSDELTA_DIGITS with no tag gives 5, while an unknown key gives 3.
   */
  public int getSignificantDigits(int type){
  ConfigVariable cVar = null;
  int res = 3;

  try{
    cVar = getProperty(type, false);
    res = Integer.parseInt(cVar.getValue());
  } catch (NumberFormatException ex) {
      logger.error("Problem parsing sign digit: configuration file", ex);
  }catch (Exception e){
      logger.error("Problem parsing sign digit:configuration file: Type= "+type, e);
  }

  return res;
  }

  /**
   * Resolves a setting from an element supplied by the caller instead of from the whole document.
   * Most cases wrap the JDOM navigation in a try block, so a missing child returns the default
   * instead of throwing: getChild returns null and the next call fails. def true returns the
   * default without touching element. The MATERIAL_TEMPLATE_TYPE and MATERIAL_RANGE_WAVELENGTHS
   * cases have no try block, so they need a non-null element.
   */
  public ConfigVariable getNestedProperty(int type, Element element,
                                          boolean def) {
    switch (type) {
      //Simulation
      case SIMULATION_FIXED_PARAMETER: {
        if (def){return new ConfigVariable("simulation_fixed_parameter", "0", true);}
        try {
          // If the template lacks the fixed child or its parameter child, the chained call throws,
          // and the catch returns the default 0.
          String par = element.getChild("fixed").getChild("parameter").getText();
          return new ConfigVariable("simulation_fixed_parameter", par, false);

        }
        catch (Exception e) {
          return new ConfigVariable("simulation_fixed_parameter", "0", true);
        }
      }

      case SIMULATION_FIXED_PARAMETER_VALUE: {
        if (def){ return new ConfigVariable("simulation_fixed_parameter_value", "", true);
      }
        try {
          String par = element.getChild("fixed").getChild("value").getText();
          return new ConfigVariable("simulation_fixed_parameter_value", par, false);

        }

        catch (Exception e) {
          return new ConfigVariable("simulation_fixed_parameter_value", "", true);
        }
      }

      case SIMULATION_WAVELENGTH_RESOLUTION: {
        if (def){return new ConfigVariable("simulation_wavelength_resolution", "", true);
        }

        try {
          // Both resolution cases read under a resolution child and fall back to an empty string
          // rather than a number.
          String par = element.getChild("resolution").getChild(
              "wavelength_resolution").getText();
          return new ConfigVariable("simulation_wavelength_resolution", par, false);


        }

        catch (Exception e) {
          return new ConfigVariable("simulation_wavelength_resolution", "", true);
        }

      }

      case SIMULATION_AOI_RESOLUTION: {
        if (def){ return new ConfigVariable("simulation_aoi_resolution", "", true);
        }

        try {
          String par = element.getChild("resolution").getChild("aoi_resolution").
                       getText();
          return new ConfigVariable("simulation_aoi_resolution", par, false);

        }

        catch (Exception e) {
          return new ConfigVariable("simulation_aoi_resolution", "", true);
        }

      }

      case SIMULATION_MIN_WAVELENGTH: {

        // With def true the minimum is 300, but a missing or incomplete wavelength child gives an
        // empty string. Callers must handle an empty value as well as a number.
        if (def){return new ConfigVariable("simulation_min_wavelength", "300", true);
        }
        try {
          // The null test returns the empty default directly when there is no wavelength child. A
          // wavelength child without a min child still ends in the catch.
          if (element.getChild("wavelength") != null) {
            String par = element.getChild("wavelength").getChild("min").getText();
            return new ConfigVariable("simulation_min_wavelength", par, false);

          }
          return new ConfigVariable("simulation_min_wavelength", "", true);
        }

        catch (Exception e) {
          return new ConfigVariable("simulation_min_wavelength", "", true);
        }

      }

      case SIMULATION_MAX_WAVELENGTH: {
        if (def){return new ConfigVariable("simulation_max_wavelength", "800", true);
        }
        try {
          if (element.getChild("wavelength") != null) {
            String par = element.getChild("wavelength").getChild("max").getText();
            return new ConfigVariable("simulation_max_wavelength", par, false);

          }
          else
            return new ConfigVariable("simulation_max_wavelength", "", true);

        }

        catch (Exception e) {
          return new ConfigVariable("simulation_max_wavelength", "", true);
        }

      }

      case SIMULATION_WAVELENGTH_STEP: {
        // def true gives 10, but a missing wavelength child or step child gives an empty string.
        if (def){return new ConfigVariable("simulation_wavelength_step", "10",
                                    true);
        }
        try {
          if (element.getChild("wavelength") != null) {
            String par = element.getChild("wavelength").getChild("step").getText();

            return new ConfigVariable("simulation_wavelength_step", par, false);

          }
          return new ConfigVariable("simulation_wavelength_step", "", true);
        }

        catch (Exception e) {
          return new ConfigVariable("simulation_wavelength_step", "", true);
        }

      }

      case SIMULATION_WAVELENGTH_RANGE: {

        if (def){return new ConfigVariable("simulation_wavelength_range", "true", true);
        }
        try {
          if (element.getChild("wavelength") != null) {
            // The value is the text of the filmstack_range child directly under element. If that
            // child is missing, the resulting exception yields the default true.
            String par = element.getChild("filmstack_range").getText();
            return new ConfigVariable("simulation_wavelength_range", par, false);
          }
          return new ConfigVariable("simulation_wavelength_range", "true", true);

        }

        catch (Exception e) {
          return new ConfigVariable("simulation_wavelength_range", "true", true);
        }

      }

      case SIMULATION_MIN_ANGLE: {
        if (def){return new ConfigVariable("simulation_min_angle", "50", true);
        }
        try {
          // The minimum angle uses 50 for def true and for every fallback path.
          if (element.getChild("angle") != null) {
            String par = element.getChild("angle").getChild("min").getText();
            return new ConfigVariable("simulation_min_angle", par, false);


          }
          return new ConfigVariable("simulation_min_angle", "50", true);
        }

        catch (Exception e) {
          return new ConfigVariable("simulation_min_angle", "50", true);
        }
      }

      case SIMULATION_MAX_ANGLE: {
        if (def){return new ConfigVariable("simulation_max_angle", "70", true);
        }

        try {
          if (element.getChild("angle") != null) {
            String par = element.getChild("angle").getChild("max").getText();
            return new ConfigVariable("simulation_max_angle", par, false);

          }
          return new ConfigVariable("simulation_max_angle", "", true);

        }

        catch (Exception e) {
          return new ConfigVariable("simulation_max_angle", "70", true);
        }
      }

      case SIMULATION_ANGLE_STEP: {
        if (def){return new ConfigVariable("simulation_angle_step", "10", true);
        }
        try {
          // The angle step uses 10 for def true and for every fallback path.
          if (element.getChild("angle") != null) {
            String par = element.getChild("angle").getChild("step").getText();
            return new ConfigVariable("simulation_angle_step", par, false);

          }
          return new ConfigVariable("simulation_angle_step", "10", true);

        }

        catch (Exception e) {
          return new ConfigVariable("simulation_angle_step", "10", true);
        }
      }

      case SIMULATION_CALCULATION_PARAMETERS: {
        // The two-entry array Delta, Psi is the default for def true, a missing
        // calculated_parameters child, an empty type list and any exception.
        String[] res = new String[2];
        res[0] = "Delta";
        res[1] = "Psi";

        if (def){
          return new ConfigVariable("simulation_calculation_parameters", res,
                                    true);
        }
        try {
          Element el = element.getChild("calculated_parameters");
          List params = null;
          if (el != null) {
            params = el.getChildren("type");
            if (params.isEmpty()) {
              return new ConfigVariable("simulation_calculation_parameters",
                                                      res,
                                                     true);
            }
            // Each type child contributes its text, in document order. For example, two children
            // Rp and Rs give the array Rp, Rs, flagged as read from the file.
            String[] result = new String[params.size()];
            int i = 0;
            Iterator it = params.iterator();
            while (it.hasNext()) {
              result[i] = ( (Element) it.next()).getText();
              i++;
            }
            return new ConfigVariable("simulation_calculation_parameters", result, false);
          }
          else{
            return new ConfigVariable("simulation_calculation_parameters", res,
                                                  true);
          }
        }
        catch (Exception e) {
          return new ConfigVariable("simulation_calculation_parameters", res, true);
        }

      }


      //measurement specification
      case MES_SPECTRUM_PARAMETER_NAME: {
        String[] res = new String[2];
        res[0] = "Delta";
        res[1] = "Psi";
        if (def){
          return new ConfigVariable("mes_spectrum_parameter_name",
                                                  res, true);
        }
        try {
          // Each parameter child must have a name child. If one lacks it, getText on the null
          // child throws, and the whole result falls back to the Delta, Psi default instead of
          // skipping that parameter.
          List params = element.getChildren("parameter");

          if (params == null) {  return new ConfigVariable("mes_spectrum_parameter_name", res, true);
          }

          else{
            // With no parameter children, JDOM gives an empty list. The result is then a
            // zero-length array marked as read from the file, not the default pair.
            String[] result = new String[params.size()];
            int i = 0;
            Iterator it = params.iterator();
            while (it.hasNext()) {
              result[i] = ( (Element) it.next()).getChild("name").getText();
              i++;
            }

            return new ConfigVariable("mes_spectrum_parameter_name", result, false);
          }

        }
        catch (Exception e) {
          return new ConfigVariable("mes_spectrum_parameter_name", res, true);
        }
      }

      case MES_SPECTRUM_PARAMETER_UNIT: {
        String[] res = new String[2];
        res[0] = "";
        res[1] = "";
        if (def){
          return new ConfigVariable("mes_spectrum_parameter_unit",
                                                  res, true);
        }
        try {
          List unit = element.getChildren("parameter");

          if (unit == null) {return new ConfigVariable("mes_spectrum_parameter_unit", res, true);
          }

          else{
            String[] result = new String[unit.size()];
            int i = 0;
            String s;
            Iterator it = unit.iterator();
            while (it.hasNext()) {
              Element param = (Element) it.next();
              // A parameter with no unit child throws here, and the catch discards every unit
              // collected so far in favour of two empty strings.
              s = param.getChild("unit").getText();
              // an empty unit falls back to the unit matching the parameter name
              if (s.equals(""))
                result[i] = ElliDerivConstants.getMatchingUnit(param.
                                    getChild("name").getText());
              else
                result[i] = s;
              i++;
            }

            return new ConfigVariable("mes_spectrum_parameter_unit", result, false);
          }

        }
        catch (Exception e) {
          return new ConfigVariable("mes_spectrum_parameter_unit", res, true);
        }
      }

      case MES_SPECTRUM_PARAMETER_ERROR:{
        String[] res = new String[2];
        // The error default is 1 for each of the two default parameters, Delta and Psi.
        res[0] = "1";
        res[1] = "1";


        if (def){
          return new ConfigVariable("mes_spectrum_parameter_error",
                                                  res,
                                                  true);
        }
        try {
          List err = element.getChildren("parameter");
          if (err == null) {
            return new ConfigVariable("mes_spectrum_parameter_error",
                                                    res,
                                                    true);
          }
          else{
            String[] result = new String[err.size()];
            int i = 0;
            Iterator it = err.iterator();
            while (it.hasNext()) {
              // Error text is taken as written, including an empty string; only a missing error
              // child triggers the fallback to the default pair.
              result[i] = ( (Element) it.next()).getChild("error").getText();
              i++;
            }
            return new ConfigVariable("mes_spectrum_parameter_error", result, false);
          }
        }
        catch (Exception e) {
          return new ConfigVariable("mes_spectrum_parameter_error",
                                                  res,
                                                  true);
        }

      }


      case MES_SPECTRUM_NAMES:{
        if (def){ return new ConfigVariable("mes_spectrum_names", "", true);
        }
        try {
          List nameList = element.getChildren("spectrum");

          if (nameList == null) {  return new ConfigVariable("mes_spectrum_names", "", true);}
          String[] result = new String[nameList.size()];
          int i = 0;
          Iterator it = nameList.iterator();
          while (it.hasNext()) {
            // getChildText returns null for a spectrum with no name child, so that array slot
            // holds null rather than causing an exception.
            result[i] = ( (Element) it.next()).getChildText("name");
            i++;
          }

          return new ConfigVariable("mes_spectrum_names", result, false);

        }
        catch (Exception e) {
          return new ConfigVariable("mes_spectrum_names", "", true);
        }
      }

      case MES_SPECTRUM_FIXED_VAR_TYPE:{
        if (def){  return new ConfigVariable("mes_spectrum_fixed_var_type",
                                    "Wavelength", true);
        }
        try {
          // This and the following spectrum cases test for the child first, then read its text
          // with getChildText. An absent child therefore gives the default without an exception,
          // and the catch covers failures such as a null element.
          if (element.getChild("fixed_var_type") != null) {
        return new ConfigVariable("mes_spectrum_fixed_var_type",
       element.getChildText("fixed_var_type"), false);
          }
          return new ConfigVariable("mes_spectrum_fixed_var_type", "Wavelength", true);
        }
        catch (Exception e) {
          return new ConfigVariable("mes_spectrum_fixed_var_type", "Wavelength", true);
        }
      }

      case MES_SPECTRUM_FIXED_VAR_VALUE:{
        if (def){
          return new ConfigVariable("mes_spectrum_fixed_var_value",
                                                  "633",
                                                  true);
        }
        try {
          // The default fixed value is the string 633.
          if (element.getChild("fixed_var_value") != null) {

            return new ConfigVariable("mes_spectrum_fixed_var_value", element.getChildText("fixed_var_value"), false);

          }
          return new ConfigVariable("mes_spectrum_fixed_var_value", "633", true);
        }
        catch (Exception e) {
          return new ConfigVariable("mes_spectrum_fixed_var_value", "633", true);
        }

      }

      case MES_SPECTRUM_FIXED_VAR_UNIT:{
        if (def){
          return new ConfigVariable("mes_spectrum_fixed_var_unit", "nm",
                                                    true);
        }
        try {
          if (element.getChild("fixed_var_unit") != null) {
        return new ConfigVariable("mes_spectrum_fixed_var_unit",
        element.getChildText("fixed_var_unit"), false);
          }
          return new ConfigVariable("mes_spectrum_fixed_var_unit", "NM", true);
        }
        catch (Exception e) {
          return new ConfigVariable("mes_spectrum_fixed_var_unit", "nm", true);
        }

      }

          case MES_SPECTRUM_VAR_TYPE:{
            if (def){
              return new ConfigVariable("mes_spectrum_var_type",
                                                      "Wavelength",
                                                     true);
            }
            try {
              if (element.getChild("var_type") != null) {

            return new ConfigVariable("mes_spectrum_var_type",
                                                  element.getChildText("var_type"),
                                                  false);
              }
              return new ConfigVariable("mes_spectrum_var_type",
                                                      "Wavelength",
                                                      true);
            }
            catch (Exception e) {
              return new ConfigVariable("mes_spectrum_var_type",
                                                      "Wavelength",
                                                      true);
            }

          }

          case MES_SPECTRUM_VAR_MIN_VALUE:{
            // Minimum and maximum both default to 633, so a spectrum with neither child configured
            // has a zero-width range.
            if (def){
              return new ConfigVariable("mes_spectrum_min_value",
                                                      "633", true);
            }
            try {
              if (element.getChild("var_range_min") != null) {
            return new ConfigVariable("mes_spectrum_min_value", element.getChildText("var_range_min"),false);

              }
              return new ConfigVariable("mes_spectrum_min_value",
                                                      "633", true);
            }
            catch (Exception e) {
              return new ConfigVariable("mes_spectrum_min_value",
                                                      "633",  true);
            }

          }

          case MES_SPECTRUM_VAR_MAX_VALUE:{
            if (def){
              return new ConfigVariable("mes_spectrum_max_value",
                                                      "633",true);
            }
            try {

              if (element.getChild("var_range_max") != null) {
            return new ConfigVariable("mes_spectrum_max_value",
                                                  element.getChildText("var_range_max"), false);
              }
              return new ConfigVariable("mes_spectrum_max_value",
                                                      "633", true);
            }
            catch (Exception e) {
              return new ConfigVariable("mes_spectrum_max_value",
                                                      "633", true);
            }

          }

          case MES_SPECTRUM_VAR_NUM_PTS:{
            // The default point count is 10, returned as text.
            if (def){
              return new ConfigVariable("mes_spectrum_var_num_pts",
                                                      "10", true);
            }
            try {
              if (element.getChild("var_num_pts") != null) {
            return new ConfigVariable("mes_spectrum_var_num_pts",
                                                  element.getChildText("var_num_pts"), false);
              }
              return new ConfigVariable("mes_spectrum_var_num_pts",
                                                      "10", true);
            }
            catch (Exception e) {
              return new ConfigVariable("mes_spectrum_var_num_pts",
                                                      "10", true);
            }

          }

          case MES_SPECTRUM_VAR_UNIT:{
            if (def){
              return new ConfigVariable("mes_spectrum_var_unit",
                                                      "nm", true);
            }
            try {
              if (element.getChild("var_unit") != null) {
            return new ConfigVariable("mes_spectrum_var_unit",
                                                  element.getChildText("var_unit"),
                                                  false);
              }
              return new ConfigVariable("mes_spectrum_var_unit",
                                                      "nm", true);
            }
            catch (Exception e) {
              return new ConfigVariable("mes_spectrum_var_unit", "nm", true);
            }

          }

          case MATERIAL_FIXED_WAVELENGTHS:{
            if (def) return new ConfigVariable("material_fixed_wavelengths",
                                               "632.8",
                                               true);

            try{
              // A null type makes equals throw, and the catch turns that into the default 0. Any
              // type other than Fixed also returns 0, flagged as default.
              String templateType = element.getChildText("type");

              if (templateType.equals("Fixed")){
                // Every wavelength child contributes its text, in order. For example, children 500
                // and 600 give the array 500, 600, flagged as read from the file.
                List list =  element.getChildren("wavelength");
                if (list == null )
                  return new ConfigVariable("material_fixed_wavelengths",  "632.8", true);

                // An empty wavelength list falls back to the single string 632.8 rather than an
                // array.
                if (list.isEmpty())
                  return new ConfigVariable("material_fixed_wavelengths", "632.8", true);

                String[] res = new String[list.size()];
                int i = 0;
                Iterator it = list.iterator();
                while (it.hasNext()) {
                  res[i] = ( (Element) it.next()).getText();
                  i++;
                }
                 return new ConfigVariable("material_fixed_wavelengths", res, false);
              }
              else
                 return new ConfigVariable("material_fixed_wavelengths", "0", true);
            }
            catch (Exception e) {
              return new ConfigVariable("material_fixed_wavelengths", "0", true);
            }
          }

          case MATERIAL_TEMPLATE_TYPE:
            if (def) return new ConfigVariable("material_template_type", "Fixed", true);
            // This case has no try block, so a null element throws a NullPointerException to the
            // caller. A missing or empty type child gives Fixed, flagged as default.
            String templateType = element.getChildText("type");
            if ( templateType != null && !templateType.equals(""))
                return new ConfigVariable("material_template_type", templateType, false);
            else
                return new ConfigVariable("material_template_type", "Fixed", true);

          case MATERIAL_RANGE_WAVELENGTHS: {
            // The slots hold min, max and step in that order, with defaults 300, 800 and 0.
            String[] values = new String[3];
            values[0] = "300";
            values[1] = "800";
            values[2] = "0";

            if (def) return new ConfigVariable("material_range_wavelengths", values,  true);

            String min = element.getChildText("min_wavelength");
            String max = element.getChildText("max_wavelength");
            String step = element.getChildText("step");

            // Each slot is overridden on its own. The result is flagged false even when no child
            // was present. For example, min 400 with max missing and step empty gives 400, 800, 0.
            if (min != null && !min.equals(""))  values[0] = min;
            if (max != null && !max.equals(""))  values[1] = max;
            if (step != null && !step.equals("")) values[2] = step;


            return new ConfigVariable("material_range_wavelengths", values, false);
            }
          default:
        // Keys served by getProperty give null here.
        return null;

    }

  }

  /**
   * Finds the spectrum whose name matches specName inside the measurement template named tempName.
   * Each lookup logs any exception and carries on, so the result is null when either step fails.
   * The second lookup still runs with whatever the first returned, which may be null.
   */
  public Element getMesSpec(String tempName, String specName) {
    Element res = null;
    Element spectrum = null;
    try {
      res = getMesTemplate(tempName);
    }
    catch (Exception e) {
      logger.error("Measurement Spec", e);
    }
    try {
      spectrum = getNamedElement(res, "spectrum", "name", specName);
    }
    catch (Exception e) {
      logger.error("Measurement Spec", e);
    }
    return spectrum;
  }


  /**
   * Returns the noise_signature child of the given element, or null when it has none; el must not
   * be null.
   */
  public Element getNoiseSignature(Element el){
      return el.getChild("noise_signature");
  }

  /**
   * Removes the named spectrum from the named measurement template and reports whether it was
   * removed. A failed spectrum lookup or no matching spectrum returns false. getMesTemplate logs
   * its own lookup errors.
   */
  public boolean removeMesSpec(String tempName, String specName) {
    boolean ret = false;
    Element res = null;
    Element spectrum = null;
    res = getMesTemplate(tempName);
    try {
      spectrum = getNamedElement(res, "spectrum", "name", specName);
    }
    catch (Exception e) {
      return ret;
    }

    if (spectrum == null)
      return ret;

    // JDOM's removeContent detaches the spectrum from the document in memory and returns whether
    // it was a child of this template. This method does not save the document.
    return res.removeContent(spectrum);

  }

  /**
   * Looks up a material template by name under material_templates. A lookup error is logged, and
   * the method then returns null.
   */
  public Element getMaterialTemplate(String tempName) {
    Element res = null;
    try {
      res = getNamedElement("material_templates:", "template", "name",
                            tempName);
    }
    catch (Exception e) {
      logger.error("Material Template", e);
    }
    return res;
  }

  /**
   * Same lookup under measurement_templates. getMesSpec, removeMesSpec and removeMesTemplate
   * depend on it returning null on failure.
   */
  public Element getMesTemplate(String tempName) {
    Element res = null;
    try {
      res = getNamedElement("measurement_templates:", "template", "name",
                            tempName);
    }
    catch (Exception e) {
      logger.error("Measurement Template", e);
    }
    return res;
  }

  /**
   * Detaches the named measurement template from the measurement_templates element and reports
   * whether that succeeded; an unknown name returns false. The parent element is fetched before
   * the template lookup.
   */
  public boolean removeMesTemplate(String tempName) {
    boolean ret = false;
    Element res = null;
    Element measurement = getContentElement("measurement_templates:");
    try {
      res = getMesTemplate(tempName);
    }
    catch (Exception e) {
      return ret;
    }

    if (res == null) {
      return ret;
    }
    return measurement.removeContent(res);
  }

  /**
   * Returns the named simulation template, for use with getNestedProperty, or null after logging
   * when the lookup throws.
   */
  public Element getSimulationTemplate(String tempName) {
    Element res = null;
    try {
      res = getNamedElement("simulation_templates:", "template", "name",
                            tempName);
    }
    catch (Exception e) {
      logger.error("Simulation Template", e);
    }
    return res;
  }

  /**
   * Returns the calculation element, or null after logging when the lookup throws.
   */
  public Element getCalculationElement() {
    Element res = null;
    try {
      res = getContentElement("calculation:");
    }
    catch (Exception e) {
      logger.error("Calculation Element", e);
    }
    return res;
  }

  /**
   * Loads the document through the parent class, then resolves the three convention keys so the
   * static convention strings match the newly loaded file. The order matters: resolving them
   * before the load would read the previous document.
   */
  public Document loadProperties(String filename) throws ExcpConfigIOError {
    Document doc = super.loadProperties(filename);
    // When the parent returns null, the convention statics keep whatever values they already held.
    if (doc != null){
      getProperty(DEFAULT_REFLECTANCE_CONVENTION, false);
      getProperty(DEFAULT_DELTA_CONVENTION, false);
      getProperty(DEFAULT_PSI_CONVENTION, false);
    }

    return doc;
  }

  /**
   * Loads the configuration with a null file name and prints the filmstack repository location.
   * Any exception is caught and ignored, so a failure prints nothing.
   */
  public static void main(String args[]) {

    try {
      TFProperties ts = new TFProperties();

      ts.loadProperties(null);
      // Resolving with def false goes through the URL and file existence checks, so the printed
      // path is either the configured one or the default path.
      ConfigVariable cVar = ts.getProperty(ts.FILMSTACK_REPOSITORY_LOCATION, false);
      System.out.println("Location : "+cVar.getValue());
    }
    catch (Exception e) {
    }

  }

}
