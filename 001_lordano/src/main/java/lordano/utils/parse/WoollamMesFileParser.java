package lordano.utils.parse;

import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.BaseReflTrans;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Transmittance;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.UtilsLeo;
import lordano.utils.myVector;

/**
 Class is responsible for parsing of Woollam mes files.
 Extracts from Woollam mes file measured spectrums.
 */

public class WoollamMesFileParser implements ParseMesFile {

  private String fileText;      // file's text
  /**
   * Overwritten from the unit keyword of every block parsed, so it holds the unit of the last
   * block read.
   */
  private int unitCode = Wavelength.NM; // actual code of measurment units

  private String header = null;

  /**
   * Order here fixes the order of the per-type arrays in the parseMesFile result.
   */
  private final static String[] measurementTypes = {"uR", "uT", "pR", "sR", "pT", "sT"};
  private final static String[] reflectionTypes = {"uR", "pR", "sR"};
  private final static String[] transmissionTypes = {"uT", "pT", "sT"};

  // ------------------    Constructors ----------------------
  public WoollamMesFileParser(String _fileText) {
    fileText = _fileText;
  }

  //================================  STATIC =======================================
  private static boolean isFormatLine(String str) {
    // True if the text opens with a unit keyword or contains uR/uT anywhere.
    return (str.startsWith("Angstroms") ||
                    str.startsWith("NM") ||
                    str.startsWith("nm") ||
                    str.startsWith("eV") ||
                    (str.indexOf("uR") != -1) ||
                    (str.indexOf("uT") != -1));

  }

  /**
   Returns flag indicating whether string is in the Woollam correct format.
   @param fT file text
   */
  public static boolean isValidFormat(String fT) {
    // The format line may sit after a header that ends at the first '&'.
    boolean isValid = isFormatLine(fT);
    if (!isValid) {
      int indx = fT.indexOf('&');
      if (indx != -1) {
        String fileformatLine = fT.substring(indx + 1);
        isValid = isFormatLine(fileformatLine);
      }
    }
    return isValid;
  }

  /** Returns file text without header
   @param fileText file text
   */
  private String splitHeader(String fileText) {
    String resultStr = null;
    int indx = fileText.indexOf('&');
    if (indx != -1) {
      header = fileText.substring(0, indx);
      resultStr = fileText.substring(indx + 1);
    }
    return resultStr;
  }

  private boolean startsWithUnit(String str) {
    return (str.startsWith("Angstroms") ||
                    str.startsWith("NM") ||
                    str.startsWith("nm") ||
                    str.startsWith("eV"));
  }

  /** Parse Measurment from .mes file
   @exception  FileParsingException
   */
  public Vector parseMesFile() throws FileParsingException {

    Vector resultFileElliSpectrums = new Vector(1);

    // split fileText into portions with different measurement units
    myVector resultStrings = null;
    // When the text does not open with a unit, everything up to the first '&' is kept as the
    // header and the rest is parsed.
    if (!startsWithUnit(fileText)) { // if 1st line is not present
      String strNoHeader = splitHeader(fileText);
      if (strNoHeader == null || !startsWithUnit(strNoHeader)) {
        int indx = (strNoHeader == null) ? -1 : strNoHeader.indexOf('&');
        throw new FileParsingException(
            "Wooollam Mes File::Wrong First Line: '" + ((indx == -1) ? strNoHeader : strNoHeader.substring(0, indx)) + "'",
            "WoollamMesFileParser::parseMesFile");
      } else {
        fileText = strNoHeader;
      }
    }

    if ((fileText.startsWith("Angstroms"))) {
      // A second occurrence of the unit keyword anywhere marks several concatenated blocks, and
      // each block is parsed separately.
      if ((fileText.indexOf("Angstroms") != fileText.lastIndexOf("Angstroms"))) {
        resultStrings = splitByUnit();
      }
    } else if (fileText.startsWith("NM")) {
      if ((fileText.indexOf("NM") != fileText.lastIndexOf("NM"))) {
        resultStrings = splitByUnit();
      }
    } else if (fileText.startsWith("nm")) {
      if ((fileText.indexOf("nm") != fileText.lastIndexOf("nm"))) {
        resultStrings = splitByUnit();
      }
    } else if (fileText.startsWith("eV")) {
      if ((fileText.indexOf("eV") != fileText.lastIndexOf("eV"))) {
        resultStrings = splitByUnit();
      }
    } else {
      throw new FileParsingException("Wooollam Mes File::Wrong First Line",
                                     "WoollamMesFileParser::parseMesFile");
    }

    try {
      // A single block: first parse each typed segment, then any untyped Psi/Delta data.
      if (resultStrings == null) {
        int indx = fileText.indexOf('&');
        String unit = fileText.substring(0, indx);
        // 0 - Angstroms, 1 - nm, 3 - eV
        if (unit.startsWith("Angstroms")) {
          unitCode = Wavelength.ANGSTROM;
        } else if (unit.startsWith("NM") || unit.startsWith("nm")) {
          unitCode = Wavelength.NM;
        } else if (unit.startsWith("eV")) {
          unitCode = Wavelength.EV;
        }

        // parse each measurement type
        for (int i = 0; i < measurementTypes.length; i++) {
          // Matching is by substring, so a type is detected wherever those two letters occur in
          // the text.
          if (containsToken(fileText, measurementTypes[i])) {
            String segmentStr = extractSegment(measurementTypes[i]);
            ElliSpectrum[] spectra = parseSegment(segmentStr, measurementTypes[i]);
            // Each element of the result Vector is an ElliSpectrum[], added in the order of
            // measurementTypes, with the untyped data last.
            resultFileElliSpectrums.add(spectra);
          }
        }

        // parse segments with no measurement type
        if (hasUnmatchedSegments(fileText)) {
          String unmatchedSegments = withoutMeasurementSegments();
          ElliSpectrum[] unmatchedSpectrum = parseWoollamMes(unmatchedSegments);
          resultFileElliSpectrums.add(unmatchedSpectrum);
        }

      } else {
        for (int i = 0; i < resultStrings.size(); i++) {
          ElliSpectrum[] elliSpectrum = parseWoollamMes((String) resultStrings.elementAt(i));
          resultFileElliSpectrums.addElement(elliSpectrum);
        }
      }
    } catch (Exception exc) {
      throw new FileParsingException("Wooollam Mes File::Problem parsing data",
                                     "WoollamMesFileParser::parseMesFile");
    }

    return resultFileElliSpectrums;
  }

  /** Returns flag whether text contains any measurement type (uR, uT, pR, sR, pT, sT)
   @param text text to check
   */
  private boolean containsMeasurementType(String text) {
    boolean contains = false;
    for (int i = 0; i < measurementTypes.length && !contains; i++) {
      if (StringUtils.contains(text, measurementTypes[i])) {
        contains = true;
      }
    }
    return contains;
  }

  /** Test if file text has segments without measurement type (uR, uT, pR, sR, pT, sT)
   @param fileText file text to test
   */
  private boolean hasUnmatchedSegments(String fileText) {
    boolean hasUnmatched = true;
    boolean hasMesurementTypesDefinition = false;
    for (int i = 0; i < measurementTypes.length && !hasMesurementTypesDefinition; i++) {
      if (containsToken(fileText, measurementTypes[i])) {
        hasMesurementTypesDefinition = true;
      }
    }

    // With no type token anywhere, the whole file is plain Psi/Delta data and counts as unmatched.
    if (hasMesurementTypesDefinition) {
      String[] segments = StringUtils.split(fileText, '&');
      int unmatchedCount = 0;
      for (int i = 0; i < segments.length && (unmatchedCount <= 2); i++) {
        if (!containsMeasurementType(segments[i])) {
          unmatchedCount++;
        }
      }
      // The unit line has no measurement type and counts as one such segment, so up to two untyped
      // segments are tolerated before the file counts as also holding plain Psi/Delta data.
      hasUnmatched = unmatchedCount > 2;
    }

    return hasUnmatched;
  }

  /** Returns flag whether string contains token
   @param str string to search
   @param token token to search for.
   */
  private boolean containsToken(String str, String token) {
    return StringUtils.contains(str, token);
  }

  /**
   Extracts segment of measument of particular type: from the first occurence
   of the type up to and including the first '&' after its last occurence.
   @param measurementType type of measurement
   */
  private String extractSegment(String measurementType) {
    // find the 1st occurence of the measurement type
    int strtIndx = fileText.indexOf(measurementType);
    // Because the range runs from the first to the last occurrence, segments of other types lying
    // in between are included; the per-type parsers filter them out.
    int lastIndx = fileText.lastIndexOf(measurementType);
    int endIndx = fileText.indexOf("&", lastIndx);  // find the 1st '&' after  lastIndx
    return fileText.substring(strtIndx, (endIndx + 1));
  }

  /** Generates string representing data without information about measurement type
   */
  private String withoutMeasurementSegments() {
    StringBuffer strBuf = new StringBuffer();
    String str = fileText;
    boolean hasMesurementTypesDefinition = false;
    for (int i = 0; i < measurementTypes.length && !hasMesurementTypesDefinition; i++) {
      if (containsToken(fileText, measurementTypes[i])) {
        hasMesurementTypesDefinition = true;
      }
    }

    if (hasMesurementTypesDefinition) {
      String[] segments = StringUtils.split(fileText, '&');
      for (int i = 0; i < segments.length; i++) {
        // The unit segment has no type, so it survives and stays first, which parseWoollamMes
        // requires. Each kept segment is closed again with '&'.
        if (!containsMeasurementType(segments[i])) {
          strBuf.append(segments[i]);
          strBuf.append('&');
        }
      }
      str = strBuf.toString();
    }
    return str;
  }

  /**
   Splits file string into several fragments if wavelength units change.
   Method support the case when only wavelength units change.  <br>
   i.e. following text <br>
   Angstroms& 26.4216 135.475 ....  Angstroms& 26.4216 135.475 <br>
   is split into <br>
   first part - "Angstroms& 26.4216 135.475 ...."  <br>
   second part "Angstroms& 26.4216 135.475 ...."  <br>
   */
  private myVector splitByUnit() {
    myVector vctr = new myVector(2);

    String unit = null;
    if (fileText.startsWith("Angstroms")) {
      unit = "Angstroms";  // simbol that separates table data from units
    } else if (fileText.startsWith("NM")) {
      unit = "NM";
    } else if (fileText.startsWith("nm")) {
      unit = "nm";
    } else if (fileText.startsWith("eV")) {
      unit = "eV";
    } else {
      throw new FileParsingException("Woollam Mes File::Wrong Format",
                                     "WoollamMesFileParser::parseCancatMes");
    }
    String[] pieces = StringUtils.splitByWholeSeparator(fileText, unit);

    String piece = null;
    for (int i = 0; i < pieces.length; i++) {
      // The unit keyword is put back in front of every piece so that each one again starts with a
      // unit, as parseWoollamMes requires.
      piece = unit + pieces[i];
      vctr.addElement(new String(piece));
    }
    return vctr;
  }

  /** Normalize angle value to 0... 360 degrees
   */
  private double normalizeAngle(double ang) {
    // Negative deltas below -1 get a single 360 added, so -30 becomes 330. Values in (-1, 0)
    // become 0, and values under -360 stay negative.
    double resAng = ang;
    if (resAng < 0) {
      if (Math.abs(resAng) > 1.0) {
        resAng += 360;
      } else {
        resAng = 0;
      }
    }
    return resAng;
  }

  /** Clamp angle value to 0... 90 degrees
   */
  private double clampAngle(double ang) {
    // Psi is forced into [0, 90], so 92.3 becomes 90 and -0.4 becomes 0.
    double resAng = ang;
    if (resAng < 0) {
      resAng = 0;
    } else if (resAng > 90) {
      resAng = 90;
    }
    return resAng;
  }

  public ElliSpectrum[] parseWoollamMes(String strData) throws FileParsingException {
    ElliSpectrum[] resultFileElliSpectrum = null;

    myVector vctr = new myVector(1);

    StringTokenizer tokenizer = null;

    // 1st separate string into data lines
    tokenizer = new StringTokenizer(strData, "&");

    String line = tokenizer.nextToken();
    // The first '&'-separated piece must be the unit line; it also sets unitCode for this block.
    if (!startsWithUnit(line) == true) {
      throw new FileParsingException("Woollam Mes File::Wrong Format::No Angstroms/NM keywords",
                                     "WoollamMesFileParser::parseWoollamMes");
    }

    // 0 - Angstroms, 1 - nm, 3 - eV
    if (line.startsWith("Angstroms")) {
      unitCode = Wavelength.ANGSTROM;
    } else if (line.startsWith("NM") || line.startsWith("nm")) {
      unitCode = Wavelength.NM;
    } else if (line.startsWith("eV")) {
      unitCode = Wavelength.EV;
    }

    /* Data lines have six columns:
     <Wavelength> <Angle> <Psi> <Delta> followed by two error values.
     A new spectrum is started whenever the angle changes. */

    line = null;
    ElliSpectrum spectrum = null;

    // extracted data from line

    Angle prevAngle = null;
    Angle currAngle = null;
    Wavelength wavelength = null;
    ElliAngle delta = null;
    ElliAngle psi = null;
    ElliVariable var = null;
    double[] delta_nX = null;

    try {
      Vector selectParam = new Vector(2); // by default Psi Delta spectra are displayed
      selectParam.addElement("Delta");
      selectParam.addElement("Psi");
      while (tokenizer.hasMoreTokens()) {
        // get next data line
        line = tokenizer.nextToken();
        String[] tokens = StringUtils.split(line);
        // Lines without exactly six whitespace-separated fields, or whose first field is not
        // numeric, are skipped. This includes the unit line when it sits among the data.
        if (tokens == null || tokens.length != 6 || !UtilsLeo.isDoubleString(tokens[0])) {
          continue;
        }

        wavelength = new Wavelength(unitCode, UtilsLeo.stringToDouble(tokens[0]));
        currAngle = new Angle(Angle.DEG, UtilsLeo.stringToDouble(tokens[1]));
        double psiVl = clampAngle(UtilsLeo.stringToDouble(tokens[2]));
        psi = new ElliAngle(ElliAngle.Psi, new Angle(Angle.DEG, psiVl));
        double deltaVl = normalizeAngle(UtilsLeo.stringToDouble(tokens[3]));
        delta = new ElliAngle(ElliAngle.Delta, new Angle(Angle.DEG, deltaVl));// 0 - delta , 1- psi
        var = new ElliVariable(delta, psi);

        delta_nX = new double[2];
        // Column 5 goes to index 1 and column 6 to index 0, so the order in the array is the
        // reverse of the file.
        delta_nX[1] = UtilsLeo.stringToDouble(tokens[4]);
        delta_nX[0] = UtilsLeo.stringToDouble(tokens[5]);
        // A zero error in either column is replaced by 1.0, so no point carries a zero error.
        if (delta_nX[0] == 0) {
          delta_nX[0] = 1.0;
        }
        if (delta_nX[1] == 0) {
          delta_nX[1] = 1.0;
        }

        // A new spectrum starts whenever the angle differs from the previous line's, so only
        // consecutive lines share a spectrum. With the sample in main, angles 55,55,65,65,65,75,75
        // give three spectra of 2, 3 and 2 points, and a later return to 55 would open a fourth.
        if (prevAngle == null) {
          // create new spectrum
          spectrum = new ElliSpectrum();
          spectrum.m_type = "Wavelength";
          spectrum.m_valueType = ElliDerivConstants.ELLIPS_LBL;
          spectrum.setFixedVarType("Angle");
          spectrum.setFixedVarValue(currAngle);
          spectrum.setID("meas");
          spectrum.setSelectParam(selectParam);

          // Only the first spectrum of a block gets the header; spectra opened on an angle change
          // do not.
          if (header != null) {
            spectrum.getAttributes().setValue(header, 0);
          }

          spectrum.addPoint(wavelength, var, null, delta_nX, 0.0, true); // true if measured
        }
        // if same angle - add points to the existing spectrum
        else if (prevAngle.equals(currAngle)) {
          spectrum.addPoint(wavelength, var, null, delta_nX, 0.0, true); // true if measured
        }
        // create new spectrum
        else {
          // The finished spectrum is stored before the variable is pointed at a new one for the
          // new angle.
          vctr.addElement(spectrum.clone());
          spectrum = new ElliSpectrum();
          spectrum.m_type = "Wavelength";
          spectrum.m_valueType = ElliDerivConstants.ELLIPS_LBL;
          spectrum.setFixedVarType("Angle");
          spectrum.setFixedVarValue(currAngle);
          spectrum.setID("meas");
          spectrum.setSelectParam(selectParam);

          spectrum.addPoint(wavelength, var, null, delta_nX, 0.0, true); // true if measured
        }

        prevAngle = currAngle;
        // end while
      }

      // add last spectrum
      vctr.addElement(spectrum.clone());
      resultFileElliSpectrum = new ElliSpectrum[vctr.size()];
      vctr.copyInto(resultFileElliSpectrum);

    } catch (Exception exc) {
      throw new FileParsingException("Woollam Mes File Format Problem",
                                     "WoollamMesFileParser::parseWoollamMes");
    }

    return resultFileElliSpectrum;
  }

  /** Dispatch reflectance or transmission parsing
   @param fileText file text
   */
  private ElliSpectrum[] parseSegment(String fileText, String measType) {
    // Any type not listed as transmission, including an unknown one, is parsed as reflectance.
    if (UtilsLeo.containString(transmissionTypes, measType) != -1) {
      return parseTransmittance(fileText, measType);
    } else {
      return parseReflectance(fileText, measType);
    }
  }

  /** Parse transmittance
   @param fileText file text
   */
  private ElliSpectrum[] parseTransmittance(String fileText, String measType) throws FileParsingException {
    // 1st separate string into data lines
    String[] tokens = StringUtils.split(fileText, '&');
    ElliSpectrum spectrum = null;
    String line = null;

    // extracted data from line
    Angle angl = null;
    Wavelength wavelength = null;
    String valueType = null;

    int polztnType = BaseReflTrans.NORMAL; // 0 - p,  1- s, 2 - unpolarized

    if (measType.equals("pT")) {
      polztnType = BaseReflTrans.P;
      valueType = ElliDerivConstants.TP_LBL;
    } else if (measType.equals("sT")) {
      polztnType = BaseReflTrans.S;
      valueType = ElliDerivConstants.TS_LBL;
    } else {
      valueType = ElliDerivConstants.T_LBL;
    }

    try {
      for (int i = 0; i < tokens.length; i++) {
        line = tokens[i];
        String[] lineTokens = StringUtils.split(line);
        // Only lines whose first field equals measType are used. extractSegment may include lines
        // of other types lying between the first and last occurrence, and those are dropped here.
        if (lineTokens[0].trim().equals(measType)) {

          wavelength = new Wavelength(unitCode, UtilsLeo.stringToDouble(lineTokens[1].trim()));
          angl = new Angle(Angle.DEG, UtilsLeo.stringToDouble(lineTokens[2].trim()));

          double valueMes = BaseReflTrans.parseAndValidate(lineTokens[3].trim(), BaseReflTrans.FRACTION);
          ElliVariable var = new ElliVariable(new Transmittance(polztnType, valueMes, Transmittance.PERCENT));
          double[] errValue = new double[2];
          // Same error rule as for reflectance: an optional fifth field, default 0.01, with index
          // 1 left at 0.
          errValue[0] = (lineTokens.length > 4) ? UtilsLeo.stringToDouble(lineTokens[4].trim()) : 0.01;

          // Every matching line goes into one spectrum whatever its angle. The fixed angle comes
          // from the first matching line.
          if (spectrum == null) {
            spectrum = new ElliSpectrum();
            Vector selectParam = new Vector(1); // by default transm. spectra is displayed
            spectrum.m_type = "Wavelength";
            spectrum.m_valueType = valueType;
            selectParam.add(valueType);
            spectrum.setFixedVarType("Angle");
            spectrum.setFixedVarValue(angl);
            spectrum.setID("meas");
            spectrum.setSelectParam(selectParam);

            spectrum.addPoint(wavelength, var, null, errValue, 0.0, true); // true if measured

          }
          else {
            spectrum.addPoint(wavelength, var, null, errValue, 0.0, true); // true if measured
          }
        }
      }
    } catch (Exception exc) {
      throw new FileParsingException("Woollam Mes File Format Problem",
                                     "WoollamMesFileParser::parseWoollamRefl");
    }

    // If no line starts with measType, the array holds a single null element.
    return new ElliSpectrum[] {spectrum};
  }

  /** Parse reflectance
   @param fileText file text
   */
  private ElliSpectrum[] parseReflectance(String fileText, String measType) throws FileParsingException {
    StringTokenizer tokenizer = null;

    // 1st separate string into data lines
    tokenizer = new StringTokenizer(fileText, "&");

    String line = null;
    ElliSpectrum spectrum = null;

    // extracted data from line
    Angle angl = null;
    Wavelength wavelength = null;
    String valueType = null;
    int polztnType = BaseReflTrans.NORMAL; // 0 - p,  1- s, 2 - unpolarized

    if (measType.equals("pR")) {
      polztnType = BaseReflTrans.P;
      valueType = ElliDerivConstants.RP_LBL;
    } else if (measType.equals("sR")) {
      polztnType = BaseReflTrans.S;
      valueType = ElliDerivConstants.RS_LBL;
    } else {
      valueType = ElliDerivConstants.R_LBL;
    }
    try {
      while (tokenizer.hasMoreTokens()) {
        line = tokenizer.nextToken();
        StringTokenizer tnzr = new StringTokenizer(line);

        String currentMsrType = tnzr.nextToken();
        if (!currentMsrType.trim().equals(measType)) {
          continue;
        }

        wavelength = new Wavelength(unitCode, UtilsLeo.stringToDouble(tnzr.nextToken().trim()));
        angl = new Angle(Angle.DEG, UtilsLeo.stringToDouble(tnzr.nextToken().trim()));

        double valueSq = BaseReflTrans.parseAndValidate(tnzr.nextToken().trim(), BaseReflTrans.FRACTION);

        // The file value is taken as a squared magnitude and its root is stored, so 0.25 becomes
        // 0.5. Transmittance is stored without this step.
        double val = Math.sqrt(valueSq);
        ElliVariable var = new ElliVariable(new Reflectance(polztnType, val));

        double[] errValue = new double[2];
        // Only index 0 is filled. A missing error field defaults to 0.01, and index 1 stays 0.
        errValue[0] = tnzr.hasMoreTokens() ? UtilsLeo.stringToDouble(tnzr.nextToken().trim()) : 0.01;

        if (spectrum == null) {
          spectrum = new ElliSpectrum();
          Vector selectParam = new Vector(1); // by default reflectance spectra is displayed
          spectrum.m_type = "Wavelength";
          spectrum.m_valueType = valueType;
          selectParam.add(valueType);
          spectrum.setFixedVarType("Angle");
          spectrum.setFixedVarValue(angl);
          spectrum.setID("meas");
          spectrum.setSelectParam(selectParam);
          spectrum.addPoint(wavelength, var, null, errValue, 0.0, true); // true if measured
        }
        else {
          spectrum.addPoint(wavelength, var, null, errValue, 0.0, true); // true if measured
        }
      }
    } catch (Exception exc) {
      throw new FileParsingException("Woollam Mes File Format Problem",
                                     "WoollamMesFileParser::parseWoollamRefl");
    }

    return new ElliSpectrum[] {spectrum};
  }

  //------------ Test method --------------------------------------------------------------
  public static void main(String[] args) {
    WoollamMesFileParser parser = new WoollamMesFileParser(
        "Angstroms&2180.000000\t55.000000\t26.4214\t135.457\t0.0605446\t0.216603&" +
                "2230.000000\t55.000000\t26.3644\t137.374\t0.056111\t0.20824\t&" +
                "2180.000000\t65.000000\t22.1162\t101.399\t0.0505725\t0.147914&" +
                "2230.000000\t65.000000\t21.7841\t102.999\t0.0440988\t0.131318&" +
                "2280.000000\t65.000000\t21.4623\t104.649\t0.040816\t0.123876&" +
                "2230.000000\t75.000000\t24.6257\t55.124\t0.0505812\t0.162731&" +
                "2280.000000\t75.000000\t24.0282\t55.7793\t0.0489111\t0.159009&");
    System.out.println("Parser created");
    try {
      parser.parseMesFile();
    } catch (FileParsingException exc) {
      System.out.println("FileParsingException  in main");
    }

  }
}
