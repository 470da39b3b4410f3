package lordano.utils.parse;

import java.io.File;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 *<p>Overview: A base parser for Sopra GESP Mes File</p>
 *<p>Detailed Description: it is an ellipsometry parser for *.mes Sopra GESP
 *  file parsing. The mse file has 2 main parts: header and spectrum data.
 *  The header consists of ds parameters and comments.
 *  The spectrum data for ellipsometry is presented by angle and wavelength,
 *  psi and delta (two most commonly used parameters) and the corresponding  cosine/sine.
 *  Since there is no separator between the spectra point, we use character & as
 *  the breaker to distinguish adjacent data set (it is a little bit tricky).
 *</p>
 */

public class SopraGESPBase {

    private static Category log = Category.getInstance(SopraGESPBase.class.getName());

    protected int m_headerEndIndex; //cursorIndex for header ends, data starts
    protected int m_specCursor; //this index is used to cut the spectrum string
                                 //from main content; it starts at the header end
                                 //index and moves on with each parsed spectrum
    protected double m_firstAngle;
    protected double m_lastAngle;
    protected double m_angleStep;
    protected double m_actualAngle; //in case single incidence angle case
    protected int m_numPts; //number of data points/wavelengths
    /**
     * Stays 1 unless parseAngles runs in multi-angle mode with a non-zero angle step; parseMesFile
     * reads this many spectra.
     */
    protected int m_numSpectra = 1; //number of spectra(Each Corresponding to one angle) in file,
                                    //single spectrum case: 1 measurement contains 1 spectrum

    private boolean multiAngle;
    private boolean otherMode;
    private String header;

    protected final static String ID = "GESP";
    protected int m_wlUnit = Wavelength.NM; //wavelength unit code, set to MICRON when the header's Spectro Unit is 0

    /**
     *
     * @param content String: the content of mse file
     * @todo: check the following code; if only check "GESP" topic, may be
     * lead to mis-identify mse file format, since SE* file has similar structure
     * and keywords
     * @return boolean
     */
    public static boolean isValidFormat(String content){

        // Any occurrence of "GESP" anywhere in the content is accepted, not only in the header.
        return content.indexOf(ID) != -1;
    }

   /**
     * Extract the header from the content of GESP mse file
     *
     * @param content String
     * @return String: header part, or null if no "Data" entry ends the header
     */
    private String extractHeader(String content) {

        String sub = null;
        // The header runs from the start to just past the first '&' after the first "**" mark.
        int markIndex = content.indexOf("**");
        int endIndex = content.indexOf('&', markIndex);

        // The header is kept only when the "Data" search result comes before that '&'; otherwise
        // null is returned and the cursors are left unchanged.
        int dataIndex = content.indexOf("Data", markIndex);
        if (dataIndex != -1 && dataIndex < endIndex) {
            // Both cursors start right after the '&', so getSpectrumString can tell a first call
            // by comparing them.
            m_specCursor = m_headerEndIndex = endIndex+1;
            sub = content.substring(0, m_headerEndIndex);
        }
        return sub;
    }

    /**
     * check if exist: Angle of incidence after the header
     *
     * @param content String
     * @return boolean
     */
    private boolean hasAngleAfterHeader(String content) {
        // Searches from m_headerEndIndex, so extractHeader must have run on the same content
        // first.
        return content.indexOf("Angle",this.m_headerEndIndex) != -1;
    }

    /**
     * parse Angle of incidence after the header part
     *
     * @param content String
     */
    private void parseAngles(String content) {
        // Each value sits between the last '&' before its label and the label, e.g. "&75 Incidence
        // To" gives 75. Each label is searched from the previous hit, so they must appear in the
        // order From, To, Step. A missing label or empty value throws inside and is rethrown as
        // FileReadException.
        try {
            String str = "Incidence From";
            int index = content.indexOf(str);
            int tempcurser = content.lastIndexOf('&', index);
            String[] sub = StringUtils.split(content.substring(tempcurser + 1, index));
            if (UtilsLeo.isDoubleString(sub[0]))
                this.m_firstAngle = UtilsLeo.stringToDouble(sub[0]);

            str = "Incidence To";
            index = content.indexOf(str, index);
            tempcurser = content.lastIndexOf('&', index);
            sub = StringUtils.split(content.substring(tempcurser + 1, index));
            if (UtilsLeo.isDoubleString(sub[0]))
                this.m_lastAngle = UtilsLeo.stringToDouble(sub[0]);

            str = "Incidence Step";
            index = content.indexOf(str, index);
            tempcurser = content.lastIndexOf('&', index);
            sub = StringUtils.split(content.substring(tempcurser + 1, index));
            if (UtilsLeo.isDoubleString(sub[0])) {
                this.m_angleStep = UtilsLeo.stringToDouble(sub[0]);
                // The cast truncates: 45 to 75 by 5 gives (30 / 5) + 1 = 7 spectra, while 45 to 74
                // by 5 gives 6. A zero step leaves the count at its previous value.
                if (m_angleStep != 0)
                    this.m_numSpectra = (int)( (this.m_lastAngle -
                                         this.m_firstAngle) / this.m_angleStep) + 1;
            }

        }
        catch (Exception e) {
            throw new FileReadException(
                    "SopraGESPBase:numAOISpectra:format problem", e.getMessage());
        }
    }

    /**
     * parse wavelength range information ad wavelength step from mse file header
     *
     * @param content String
     */
    private void parseWavelengths(String content) {
        try {
            String str = "Spectro Unit";
            // Only an integer 0 switches the unit code to 2; any other value keeps the current
            // code.
            int index = content.indexOf(str);
            int tempcurser = content.lastIndexOf('&', index);
            String[] sub = StringUtils.split(content.substring(tempcurser + 1, index));
            if(UtilsLeo.isIntegerString(sub[0])){
                int a = (int)UtilsLeo.stringToDouble(sub[0]);
                if(a == 0) this.m_wlUnit = Wavelength.MICRON;
            }

            // Unlike To and Step, this search starts at the beginning of the content, not after
            // "Spectro Unit".
            str = "Spectro From";
            index = content.indexOf(str);
            tempcurser = content.lastIndexOf('&', index);
            sub = StringUtils.split(content.substring(tempcurser + 1, index));
            double firstWL = 0;
            if (UtilsLeo.isDoubleString(sub[0]))
                firstWL = UtilsLeo.stringToDouble(sub[0]);

            str = "Spectro To";
            index = content.indexOf(str, index); //keep index to ensure sequence
            tempcurser = content.lastIndexOf('&', index);
            sub = StringUtils.split(content.substring(tempcurser + 1, index));
            double lastWL = 0;
            if (UtilsLeo.isDoubleString(sub[0]))
                lastWL = UtilsLeo.stringToDouble(sub[0]);

            str = "Spectro Step";
            index = content.indexOf(str, index);
            tempcurser = content.lastIndexOf('&', index);
            sub = StringUtils.split(content.substring(tempcurser + 1, index));
            if (UtilsLeo.isDoubleString(sub[0])) {
                double step = UtilsLeo.stringToDouble(sub[0]);
                // 300 to 800 by 5 gives (500 / 5) + 1 = 101 points. A zero step leaves m_numPts
                // unchanged, which is 0 on a new instance.
                if (step != 0)
                    this.m_numPts = (int)( (lastWL - firstWL) / step) + 1;
            }

        }
        catch (Exception e) {
            throw new FileReadException(
                    "SopraGESPBase:numWLPoints-format problem", e.getMessage());
        }
    }

    /**
     * parse the header of the GESP spectrum (only Ellipsometry type is considered)
     *
     * @param content String
     * @throws FileReadException
     */
    protected void parseHeader(String content) throws FileReadException{

        // Must run before getSpectrumString, since it sets the header end, m_numPts and the angle
        // mode used there.
        String str = extractHeader(content);
        if (str == null)
            throw new FileReadException(
                    "SopraGESPBase: format problem",
                    "Can not parse header data");

        String sub;
        String[] sub1 = new String[2];

        // Parameters and Comments text each run from the ':' after the label to the next '&'.
        int index = str.indexOf("Parameters");
        if (index != -1)
            sub1[0] = str.substring( (str.indexOf(':', index) + 1),
                                       str.indexOf('&', index));

        index = str.indexOf("Comments");
        if (index != -1)
            sub1[1] = str.substring( (str.indexOf(':', index) + 1),
                                       str.indexOf('&', index));

        // Both parts are joined by a newline. If neither is found the header stays null, and
        // parseSpectrum stores that null as an attribute.
        if (sub1[0] != null && sub1[1] != null)
            header = new StringBuffer().append(sub1[0]).append("\n").append(sub1[1]).
                         toString();
        else if(sub1[0] != null)
            header = sub1[0];
        else if(sub1[1] != null) header = sub1[1];

         // The measured angle label is preferred; its value is read like the other header values,
         // from the last '&' before the label.
         index = str.indexOf("Incidence Angle Meas");
        if(index == -1)//if not found, we parse "Incidence Angle"
            index = str.indexOf("Incidence Angle");

        sub = str.substring(str.lastIndexOf('&', index) + 1, index);
        String[] sub2 = StringUtils.split(sub);
        if (UtilsLeo.isDoubleString(sub2[0]))
            this.m_actualAngle = UtilsLeo.stringToDouble(sub2[0]); //get actual/measured angle

        //get incidence Mode, syntax similar as Incidence Angle;
        int index2 = str.indexOf("Incidence Mode");
        sub2 = StringUtils.split(str.substring(str.lastIndexOf('&', index2) + 1, index2));
        // Multi-angle mode needs mode 1 and the word "Angle" somewhere after the header in the
        // full content; any other integer sets otherMode. A non-integer value sets neither flag.
        if(UtilsLeo.isIntegerString(sub2[0])) {
          int num = (int)UtilsLeo.stringToDouble(sub2[0]);
          if(num == 1 && hasAngleAfterHeader(content))
             multiAngle =true;
            else otherMode = true;
        }
        // Both parsers receive only the header string, so their labels must lie inside it.
        if(multiAngle)
            parseAngles(str); //parse angle range and angle step
        parseWavelengths(str); //parse wavelength range and step for wavelength
    }

    /**
     * get the specified spectrum string
     *
     * @param content String
     * @return String
     */
    protected String getSpectrumString(String content){
       // Returns the next m_numPts '&'-terminated records, starting where the previous call
       // stopped. On the first call the record that starts at the header end is skipped.
       // use sub to represent current spectrum to be parsed
       int _length = content.length();
       //if first time to use m_specCursor, it's value should be m_headerEndIndex
       if(m_specCursor == this.m_headerEndIndex)
         m_specCursor = content.indexOf('&', this.m_headerEndIndex + 1) + 1;

           // get the range of current spectrum which starts from index "start"
       // to the index "the m_specCursor"
       int start = m_specCursor;
       // Stops early at the end of the content, so the last spectrum may hold fewer records.
       for (int i = 0; i < this.m_numPts && this.m_specCursor < _length; i++) {
           int next = content.indexOf('&', m_specCursor);
           m_specCursor = (next == -1) ? _length : next + 1;
       }
       //Take the 'current spectrum string' from the data stream
       return content.substring(start, m_specCursor);

    }

    /**
     * parse data corresponding to angle, wl, delta. sine and cosine.
     *
     * @param spectrStr String
     * @return ElliSpectrum
     */
    protected ElliSpectrum parseSpectrum(String spectrStr){

        // Column layout per record: angle, wavelength, value, cosine in multi-angle mode;
        // wavelength, value, cosine otherwise.
        ElliSpectrum ds = new ElliSpectrum(m_numPts);
        int delim1 = 0;
        int delim2 = 0;

        Wavelength wlength;
        Angle angle=null;
        ElliAngle theta; //2 main parameters for transparent/dielectric film
        ElliAngle depolarization; //only valid for partial polarization in ellipsometry

        int length = spectrStr.length();
        StringBuffer sb = new StringBuffer();
        // Each pass takes one record including its '&'. The loop ends when no '&' is left or when
        // the previous record ended within ten characters of the string end, so a short tail is
        // not parsed.
        while (delim2 < length-10 && (delim2 = spectrStr.indexOf('&', delim1 + 1)) != -1) {
            if(spectrStr.charAt(delim2) == '&') delim2 +=1;
            sb.append(spectrStr.substring(delim1, delim2));
            delim1 = delim2;

            String str = sb.toString();
            sb.setLength(0);
            String[] sub = StringUtils.split(str, " \t\r\n&"); // the record's closing '&' is no part of its last number
            // In multi-angle mode the fixed angle comes from the first record only; the angle
            // column of later records is not read.
            if(multiAngle && angle == null) {
                angle = new Angle(Angle.DEG,
                                  UtilsLeo.stringToDouble(sub[0]));
                ds.setFixedVarValue(angle);
            }
            else {
                 // Later records of a multi-angle spectrum also reach here and set the same angle
                 // again.
                 if(angle == null)//need to set something as fixedVarValue for non multiAngle
                   angle = new Angle(Angle.DEG,
                                     m_actualAngle);
                 ds.setFixedVarValue(angle);
            }
            if (multiAngle){ //first column holds the angle
                wlength = new Wavelength(m_wlUnit,
                                         UtilsLeo.stringToDouble(sub[1]));
                theta = new ElliAngle(ElliAngle.TanPsi,
                            UtilsLeo.stringToDouble(sub[2]));

                double cos = UtilsLeo.stringToDouble(sub[3]);
                // The cosine is held to [-1, 1], e.g. 1.0000002 becomes 1 and -1.3 becomes -1;
                // clampToUnit does the same in the single-angle branch.
                if(cos < -1) cos = -1;
                if(cos > 1)  cos = 1;

                depolarization = new ElliAngle(ElliAngle.CosDelta,
                                               cos);
            }
            else{
                wlength = new Wavelength(m_wlUnit, UtilsLeo.stringToDouble(sub[0]));
                theta = new ElliAngle(ElliAngle.TanPsi, UtilsLeo.stringToDouble(sub[1]));
                double cosin = clampToUnit(sub[2]);
                depolarization = new ElliAngle(ElliAngle.CosDelta, cosin);
            }
            ElliVariable var = new ElliVariable(depolarization, theta);

            ds.addPoint(wlength, var);
        }

        Vector types = new Vector(2);
        types.addElement(ElliDerivConstants.TAN_LBL);
        types.addElement(ElliDerivConstants.COS_LBL);
        ds.m_type = "Wavelength";
        ds.m_valueType = ElliSpectrum.ELLIPSOMETRY;
        ds.setFixedVarType("Angle");
        ds.setID("meas");
        ds.setSelectParam(types); //isotropic and transprent film, only 2 params needed
        // The header text, possibly null, is stored as the first attribute of every spectrum.
        ds.getAttributes().setValue(header,0);
        return ds;
    }
    /**
     * guarantee the value given lies within -1 and 1
     */
    private double clampToUnit(String string){
         double value = UtilsLeo.stringToDouble(string);
         if(value < -1.0) value = -1.0;
         else if(value > 1.0) value = 1.0;
         return value;
    }


    /**
     * test/debug use
     * @param args String[]
     */
    public static void main(String[] args) {
        Handler.instance().configureLog();
        String filepath = System.getProperty("user.dir") + File.separator +
                "Measurement" + File.separator +
                "Sopra_Sio2_400_on_Si_wavscan_at_75.mse";
        File f1 = new File(filepath);

        log.info("reading to string...");
        String fullcontent = FileReaderHelper.readFileToString(f1);
        log.info("checking format...");
        if (isValidFormat(fullcontent))
            log.info("Format is valid");
        else log.info("Format not recognized");

        SopraGESPBase sgb = new SopraGESPBase();
        log.info("Start Parsing now Header..");
        sgb.parseHeader(fullcontent);

        log.info("Header is parsed..");
        String ss = sgb.getSpectrumString(fullcontent);
        log.info("Extracted spectrum string... parsing spectrum");
        sgb.parseSpectrum(ss);
        log.info("Spectrum is parsed...");
    }

}
