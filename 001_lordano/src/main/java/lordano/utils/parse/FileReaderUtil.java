/*
 * Detects the format of measurement text, builds the matching parser and turns its output into one
 * array of spectra that the current user may load. Text from a file, a reader or a stream is read
 * into a single string. That string goes to parseContent, which probes the formats in a fixed
 * order through createParser. The readMeasurement variants then pass the parsed Vector to
 * processMeasurements, which merges the measurements, asks the user to pick when there are
 * several, and drops spectra types the configuration does not permit. The detected format is kept
 * in fileType, so checkConvention describes the last parse and is meaningful only after one.
 */
package lordano.utils.parse;

import java.io.File;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.utils.Handler;
import lordano.utils.SelectionOptionPane;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.TFProperties;

/**
 * FileReaderUtil<p>
 *
 * <p>Reads measurement data files of the supported types</p>
 * <p>Definitions are provided by int constants FileType[] listed below</p>
 */
public class FileReaderUtil implements DataFileParser {

  /**
   * Each value is both a stored fileType and the position of its display name in FileType below,
   * so the constants and the array must stay aligned.
   */
  public static final int RUDOLPH = 0;
  public static final int WOOLLAM = 1;
  public static final int SOPRA_EG = 2;
  public static final int SOPRA_GESP = 3;
  public static final int JY = 4;
  public static final int BIL = 5;
  public static final int TFCOMPANION = 6;
  public static final int BIL_MAP = 7;
  public static final int NANOFILM_LOG = 8;
  public static final int BIL_SDATA = 9;
  public static final int AMAT_MAP_DATA = 10;
  public static final int FILMETRICS = 11;
  public static final int TFC_RESULTS = 12;

  /**
   * Display names indexed by the constants above, used in the convention warning text.
   */
  public static final String[] FileType = {
    "Rudolph",
    "Woollam",
    "SOPRA EG",
    "SOPRA GESP",
    "Jobin-Yvon",
    "Beaglehole",
    "TFCompanion",
    "Beaglehole_Map_File",
    "Nanofilm_Log_File",
    "Beaglehole_Sdata",
    "Amat_map",
    "Filmetrics",
    "TFC_results"
  };

  /**
   * Source name handed to the parsers when data comes from an InputStream instead of a file path.
   */
  public static final String NETWORK_SOURCE = "network";

  /**
   * Set as a side effect of createParser or of the explicit-type readMeasurement. It stays 0
   * (RUDOLPH) until a read has run, and checkConvention reads it.
   */
  private int fileType;
  private ElliSpectrum[] cachedSpectrums = null;

  private static Category logger =
      Category.getInstance("lordano.utils.FileReaderUtil");

  /**
   * Checks if there exists match between data measurement type and convention used in the system
   * @return boolean
   */
  public boolean checkConvention() {

    // The two Beaglehole types (BIL, BIL_SDATA) expect General_Convention to be "BIL", and every
    // other type expects something else. On a mismatch a warning dialog is shown and false is
    // returned; otherwise the method returns true without a dialog.
    boolean sameConvention = true;

    //BIL data fileType is 5 and BIL_SDATA fileType is 9
    if (fileType != BIL && fileType != BIL_SDATA) {
      if (TFProperties.General_Convention.equals("BIL")) {
        sameConvention = false;

        String[] info = new String[5];
        info[0] = "There seems to be inconsistency between data type "
            + FileType[fileType];
        info[1] = "And selected convention: "
            + TFProperties.General_Convention;
        info[2] =
            "This data type is normally conforms to Azzam convention";
        info[3] =
            "You may change selected convention in Configuration dialog (Defaults Tab)";
        info[4] =
            "Configuration dialog can be started from the main menu:Configure-Configure Software";
        Handler.instance().popMessage(info, "Convention warning",
                                      "warning");
      }
    }
    else { //Beaglehole data types
      if (!TFProperties.General_Convention.equals("BIL")) {
        sameConvention = false;

        String[] info = new String[5];
        info[0] = "There seems to be inconsistency between data type "
            + FileType[fileType];
        info[1] = "And selected convention: "
            + TFProperties.General_Convention;
        info[2] =
            "This data type is normally conforms to BIL convention";
        info[3] =
            "You may change selected convention in Configuration dialog (Defaults Tab)";
        info[4] =
            "Configuration dialog can be started from the main menu:Configure-Configure Software";
        Handler.instance().popMessage(info, "Convention warning",
                                      "warning");
      }
    }

    return sameConvention;

  }

  /**
   * Getter for last loaded measurement name extension.
   * Uses static variable in FileReaderHelper class.
   * If name extension not defined returns null
   * Return as  "$" delimited string
   * @return String
   */
  public String getLastNameAppendix() {

    // Reads the shared static FileReaderHelper.nameExtension and clears it, so a second call
    // returns null until the extension is set again. For example, an extension "A1" yields "$A1"
    // exactly once.
    String nameAppendix = null;

    if (FileReaderHelper.nameExtension != null){
      nameAppendix = "$" + FileReaderHelper.nameExtension;
      FileReaderHelper.nameExtension = null;
    }

    return nameAppendix;
  }

  public Object readData(File file) throws FileReadException {
    // Both readData overloads skip processMeasurements and return the raw Vector of
    // per-measurement ElliSpectrum arrays, with no merging, selection or permission filter.
    return parseContent(FileReaderHelper.readFileToString(file),
                        file.getPath());
  }

  public Object readData(LineNumberReader mesLR,
                         String sourceName) throws FileReadException {
    return parseContent(FileReaderHelper.readFileToString(mesLR),
                        sourceName);

  }

  private ParseMesFile createParser(String content, String sourceName) {

    // The first format whose isValidFormat accepts the content wins, so moving a test changes
    // which parser handles text that several formats accept. When nothing matches, null is
    // returned and fileType keeps its previous value.
    ParseMesFile parser = null;

    if (NanoFilmMesLogParser.isValidFormat(content)) {
      parser = new NanoFilmMesLogVaseParser(content);
      fileType = NANOFILM_LOG;
    }
    else if (SopraGESPBase.isValidFormat(content)) {
      parser = new SopraGESPMesFileParser(content);
      fileType = SOPRA_GESP;
    }
    else if (WoollamMesFileParser.isValidFormat(content)) {
      parser = new WoollamMesFileParser(content);
      fileType = WOOLLAM;
    }
    else if (TFMesFileParser.isValidFormat(content)) {
      parser = new TFMesFileParser(content);
      fileType = TFCOMPANION;
    }
    else if (CalculationDataFileReader.isValidFormat(content)) {
      parser = new CalculationDataFileReader(content);
      fileType = TFC_RESULTS;
    }
    else if (RudolphFileParser.isValidFormat(content)) {
      parser = new RudolphFileParser(content);
      fileType = RUDOLPH;
    }
    else if (SopraMesFileParser.isValidFormat(content)) {
      parser = new SopraMesFileParser(content);
      fileType = SOPRA_EG;

    }
    else if (JYMesFileParser.isValidFormat(content)) {
      parser = new JYMesFileParser(content);
      fileType = JY;
    }
    else if (SDataPicoScanParser.isValidFormat(content)) {
      parser = new SDataPicoScanParser(content);
      fileType = BIL_SDATA;
    }

    else if (BilFileParser.isValidFormat(content)) {
      // Only the Beaglehole parser receives the source name in addition to the content.
      parser = new BilFileParser(content, sourceName);
      fileType = BIL;
    }
    else if (AmatMapMesParser.isValidFormat(content)) {
      parser = new AmatMapMesParser(content);
      fileType = AMAT_MAP_DATA;
    }
    else if (FilmetricsParser.isValidFormat(content)) {
      parser = new FilmetricsParser(content);
      fileType = FILMETRICS;
    }

    return parser;
  }

  private Vector parseContent(String content,
                              String sourceName) {

    // Returns the parser's Vector, or null when no format matched. A FileParsingException becomes
    // a FileReadException carrying its message plus info text, and any other exception gets the
    // generic unsupported-format message. This method has no throws clause, so FileReadException
    // passes through here as an unchecked exception.
    Vector result = null;

    ParseMesFile parser = null;
    try {

        parser = createParser(content, sourceName);
        if (parser != null) {
          result = parser.parseMesFile();
        } else {
          // the exception is created but not thrown; an unknown format yields null
          new FileReadException("Unsupported Format or Corrupted File ",
                                "FileReaderUtil::readMesFileGeneral");
        }

      }
      catch (FileParsingException fpe) {
        throw new FileReadException(fpe.getMsg() + fpe.getInfo(),
                                    "FileReaderUtil::readMesFileGeneral");

      }
      catch (FileReadException fre) {
        // Rethrown unchanged so that the generic Exception handler below does not replace its
        // message.
        throw fre;

      }
      catch (Exception e) {

         throw new FileReadException("Unsupported Format or Corrupted File ",
             "FileReaderUtil::readMesFileGeneral");

      }

    return result;
  }

  /**
   * Same path as readData(File), but typed as Vector.
   */
  public Vector readMesFileGeneral(File file) throws FileReadException {

    return parseContent(FileReaderHelper.readFileToString(file), file.getPath());

  }

  public Object readMeasurement(File file) throws FileReadException {
    // A null result from an unrecognised format goes into processMeasurements, which then returns
    // null.
    Vector conglomeratedCurves = readMesFileGeneral(file); //can still throw exception
    return processMeasurements(conglomeratedCurves);
  }

  public Object readMeasurement(String content,
                              	String source) throws FileReadException {
    Vector conglomeratedCurves = parseContent(content, source); //can still throw exception
    return processMeasurements(conglomeratedCurves);

  }

  public Object readMeasurement(InputStream in) throws
      FileReadException {

    // Reads the whole stream into one string before format detection and labels it NETWORK_SOURCE
    // instead of a path.
    Vector conglomeratedCurves = parseContent(
        FileReaderHelper.readDataFromStream(in),
        NETWORK_SOURCE); //can still throw exception

    return processMeasurements(conglomeratedCurves);

  }

  public Object readMeasurementBatch(InputStream in) throws
      FileReadException {

    // Returns the per-measurement Vector as parsed, leaving selection and permission filtering to
    // the caller.
    return parseContent(
        FileReaderHelper.readDataFromStream(in),
        NETWORK_SOURCE); //can still throw exception

  }


  /**
   * Reads a measurement file using the explicitly given file type
   * @param file File
   * @param fileTyp int one of the file type constants
   * @return ElliSpectrum[]
   */
  public ElliSpectrum[] readMeasurement(File file,
                                       int fileTyp) throws FileReadException {

    Vector conglomeratedCurves = null;

    ParseMesFile parser = null;
    // Skips format detection: the given constant selects the parser directly and is stored in
    // fileType even if the content is of another format.
    fileType = fileTyp;
    try {

       String content = FileReaderHelper.readFileToString(file);
      // Only nine of the type constants have a case here. AMAT_MAP_DATA, FILMETRICS, TFC_RESULTS
      // and any other value reach default and raise FileReadException.
      switch (fileType) {

        case RUDOLPH:
          parser = new RudolphFileParser(content);
          break;
        case WOOLLAM:
          parser = new WoollamMesFileParser(content);
          break;

        case SOPRA_EG:
          parser = new SopraMesFileParser(content);
          break;

        case BIL:
          parser = new BilFileParser(content, file.getPath());
          break;

        case BIL_SDATA:
          parser = new SDataPicoScanParser(content);
          break;

        case TFCOMPANION:
          parser = new TFMesFileParser(content);
          break;

        case JY:

          parser = new JYMesFileParser(content);
          break;

        case SOPRA_GESP:
          parser = new SopraGESPMesFileParser(content);
          break;


        case NANOFILM_LOG:

          parser = new NanoFilmMesLogVaseParser(content);
          break;

        default:
          throw new FileReadException("Unsupported Format or Corrupted File ",
                                      "FileReaderUtil::readMeasurement");

      }

      conglomeratedCurves = parser.parseMesFile();

      return processMeasurements(conglomeratedCurves);
    }
    catch (FileParsingException fpe) {
      // Unlike parseContent, every failure here is logged before being rethrown as
      // FileReadException. The exception from the default case lands in the FileReadException
      // handler and is rethrown as is.
      logger.error("File parsing error", fpe);
      throw new FileReadException(fpe.getMsg() + fpe.getInfo(),
                                  "FileReaderUtil::readMeasurement");

    }
    catch (FileReadException fre) {
      logger.error("File reading error", fre);
      throw fre;

    }
    catch (Exception e) {
      logger.error("Exception reading measurement data file", e);
      throw new FileReadException("Unsupported Format or Corrupted File ",
                                  "FileReaderUtil::readMeasurement");

    }
  }


//-------------------------------------------------------------------------------
//
//                          HANDLE MULTIPLE DATA sets
//
//-------------------------------------------------------------------------------
  /**
   * processMeasurements
   * merges the imported measurements (letting the user select among several)
   * and keeps only spectra of permitted types
   * @param conglomeratedCurves List
   * @return ElliSpectrum[]
   */
  public ElliSpectrum[] processMeasurements(final List conglomeratedCurves) {

    // Stays null when the list is null or empty or when the user cancels the selection dialog. The
    // result is also null when the permission filter keeps nothing.
    ElliSpectrum[] measCurves = null;

    if (conglomeratedCurves != null && !conglomeratedCurves.isEmpty()) {

      if (conglomeratedCurves.size() == 1) {
        // With a single measurement, mergeAll returns that element's own array, not a copy.
        measCurves = mergeAll(conglomeratedCurves);

      }
      else { //require user to select partial set
        String[] info = new String[2];

        info[0] = "The imported file contains several measurements";
        info[1] = "Select a measurement you would like to import";

        //assemble options list
        String[] selOptions = new String[conglomeratedCurves.size()];
        for (int i = 0; i < conglomeratedCurves.size(); i++) {
          // Options are labelled by list position, so three measurements give "Meas_0", "Meas_1"
          // and "Meas_2". The indices returned by the dialog therefore map straight back into the
          // list.
          selOptions[i] = "Meas_" + i;
        }

        int[] selMeas = SelectionOptionPane.showMultipleDialog("Measurement Selection",
            info, selOptions);

        if (selMeas != null) {
          measCurves = mergeSelected(conglomeratedCurves, selMeas);
        }
      }
    }

    ElliSpectrum[] permittedCurves = null;
    if (measCurves != null) {
      permittedCurves = filterByPermission(measCurves);

    }

    return permittedCurves; // null if no spectra were loaded

  }

  /**
   *
   * @param list Vector of measurements (vectors of measured curves)
   * @param selected indices of the selected measurements
   * @return ElliSpectrum[] full set of loaded spectra
   */
  private ElliSpectrum[] mergeSelected(List list, int[] selected) {

    //start with calculation of total dimension of the array
    int dim = 0;
    // Each selected index names one ElliSpectrum[] in the list, and the lengths are summed so the
    // result can be sized once. For example, selected {0, 2} with lengths 3 and 4 gives 7 slots,
    // filled at offsets 0 and 3 in selection order.
    for (int i = 0; i < selected.length; i++) {
      dim += ( (ElliSpectrum[]) list.get(selected[i])).length;
    }

    ElliSpectrum[] conglomerateCurves = new ElliSpectrum[dim];
    ElliSpectrum[] m = null;

    int l = 0;
    for (int i = 0; i < selected.length; i++) {
      m = (ElliSpectrum[]) list.get(selected[i]);
      System.arraycopy(m, 0, conglomerateCurves, l, m.length);
      l += m.length;
    }

    return conglomerateCurves;
  }

  /**
   *
   * @param list Vector of measurements (vectors of measured curves)
   * @return ElliSpectrum[] full set of loaded spectra
   */
  private ElliSpectrum[] mergeAll(List list) {

    // Concatenates every measurement's spectra in list order; a one-element list returns its array
    // directly.
    int numMeas = list.size();

    if (numMeas == 1) {
      return (ElliSpectrum[]) list.get(0);
    }

    //start with calculation of total dimension
    int dim = 0;
    for (int i = 0; i < numMeas; i++) {
      dim += ( (ElliSpectrum[]) list.get(i)).length;
    }

    ElliSpectrum[] conglomerateCurves = new ElliSpectrum[dim];
    ElliSpectrum[] m = null;

    int l = 0;
    for (int i = 0; i < numMeas; i++) {
      m = (ElliSpectrum[]) list.get(i);

      for (int j = 0; j < m.length; j++) {
        conglomerateCurves[l] = m[j];
        l++;
      }

    }

    logger.info("Data consolidation is done");
    return conglomerateCurves;
  }

  /**
   *  FILTER all curves according to user capability
   * @param measCurves ElliSpectrum[]
   * @return ElliSpectrum[]
   */
  private ElliSpectrum[] filterByPermission(final ElliSpectrum[] measCurves) {

    ElliSpectrum[] permittedCurves = null;

    // Keeps permitted spectra in their original relative order, and the result is null when none
    // is permitted.
    int capability = ConfigurationManager.instance().getCapabilityType();

    // capability type 2 permits all spectra types
    if (capability == 2) {
      permittedCurves = measCurves;

    }
    else {

      int dim = measCurves.length;
      int ninit = 0; //counter for # of permitted
      // Scratch array as large as the input, so permitted entries are packed at the front and then
      // copied into an exactly sized array. For example, five spectra with two permitted give
      // ninit 2 and a two-element result.
      ElliSpectrum[] initialCurves = new ElliSpectrum[dim];

      for (int i = 0; i < dim; i++) {

        if (ConfigurationManager.instance().isPermittedSpectraType(measCurves[i].m_valueType)) {
          initialCurves[ninit] = measCurves[i];
          ninit++;
        }
       }

      if (ninit > 0) {
        permittedCurves = new ElliSpectrum[ninit];
        System.arraycopy(initialCurves, 0, permittedCurves, 0, ninit);
      }

      //popup message
      if (ninit == 0) {

        String[] info = new String[5];
        // Capability_Type is indexed by the capability value to name the permitted data type in
        // the message.
        info[0] = "You are permitted to load only data of type: " +
                  ConfigurationManager.Capability_Type[capability];
        info[1]   = "Spectral data you have selected to load";
        info[2]   = "Is not of this type";
        info[3]   = "Please check with administrator who created this account";
        info[4]   = "You may need to upgrade your license";
        Handler.instance().popMessage(info, "Data type NOT permitted", "warning");
      }
      else
      if (ninit < measCurves.length){

          String[] info = new String[5];
          info[0] = "You are permitted to load only data of type: " +
                    ConfigurationManager.Capability_Type[capability];
          info[1]   = "Some of Spectral data you have selected to load";
          info[2]   = "Is not of this type. Only part of the data is loaded";
          info[3]   = "Please check with administrator who created this account";
          info[4]   = "You may need to upgrade your license";
          Handler.instance().popMessage(info, "Data partially loaded",
                                        "warning");

      }
    }

    return permittedCurves;
  }

  /**
   * Test methods for data file reader
   * @param args String[]
   */
  public static void main(String[] args) {


    // Manual check that reads a Rudolph batch file below the working directory and prints how many
    // measurements it holds.
    String fileLocation = System.getProperty("user.dir") +
                          File.separator + "measurement" +
                          File.separator + "Rudolph_batch" +
                          File.separator + "12041545.mes";

    System.out.println("File location= " + fileLocation);
    FileReaderUtil reader = new FileReaderUtil();

    try {
      Vector res = reader.readMesFileGeneral(new File(fileLocation));
      System.out.println("Successfully read batch file");
      System.out.println("File contains "+res.size()+"  measurements");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
