/*
 * Turns a Filmetrics text export, whose records are separated by '&', into one wavelength spectrum
 * of normal-incidence reflectance or transmittance. The constructor only stores the text.
 * parseMesFile splits the text and calls parseHeader on the third record, which sets the unit
 * code, measurement type and value label in instance fields. It then reads each later record as a
 * "wavelength,value" pair. The header has to be parsed first because every point is built from
 * those fields.
 */
package lordano.utils.parse;

import java.util.Vector;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliParameter;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Transmittance;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.UtilsLeo;

public class FilmetricsParser implements ParseMesFile {
    
    public static final String VER_TAG = "Version";
    public static final String  R_type = "Reflectance";
    public static final String  T_type = "Transmittance";
    public final static String	nm_unit		= "nm";
	public final static String	A_unit		= "A";
	public final static String	um_unit		= "um";
	public final static String	ev_unit		= "ev";
    
    String measurementText = null;
    /**
     * Set to 1 for reflectance and 2 for transmittance; it stays 0 when the header names neither.
     */
    int measurementType;    
    /**
     * Keeps its default of 0 when the units in the header match none of the four unit strings.
     */
    int unitCode;
    String valueType;
    
    public FilmetricsParser(String measurementText) {
        this.measurementText = measurementText;
    }
    
    /**
     * Takes the units from between the first '(' and the first ')' and the measurement kind from
     * the whole header. Units are compared exactly, so "NM" matches none of them. Returns false
     * only when extracting the units throws, for example when the header has no ')'.
     */
    private boolean parseHeader(String aHeaderString) {
        boolean success = true;
        try {
            String units = aHeaderString.substring(aHeaderString.indexOf('(') + 1, aHeaderString.indexOf(')'));
            if(units.equals(nm_unit)){
                    unitCode = Wavelength.NM;    
            }
                
            else if(units.equals(A_unit)) {
                    unitCode = Wavelength.ANGSTROM;    
            }
            else if(units.equals(um_unit)) {
                    unitCode = Wavelength.MICRON;    
            }
            else if(units.equals(ev_unit)) {
                    unitCode = Wavelength.EV;    
            }
            // Reflectance is tested first, so a header that contains both words is treated as
            // reflectance.
            if(StringUtils.contains(aHeaderString, R_type)){
                measurementType = 1;
                valueType = ElliDerivConstants.R_LBL;
            }
            else if(StringUtils.contains(aHeaderString, T_type)){
                measurementType = 2;
                valueType = ElliDerivConstants.T_LBL;
            }
        }catch(Exception e) {success = false; }
        return success;
    }
    
     public static boolean isValidFormat(String buffer){
        // Only the text before the first '&' is searched. A buffer with no '&' is not valid.
        if (buffer.indexOf('&') == -1) return false;
        return StringUtils.contains( buffer.substring(0,buffer.indexOf('&')), VER_TAG );
    }
     
     /**
      * Negative input becomes 0, for example -2.5 gives 0. NaN also becomes 0 because the
      * comparison with 0 is false.
      */
     private double clampNonNegative(double v){
         return (v>=0)?v:0; 
     }
	/** Parses the measurement text.
	 @return a vector whose single element is an ElliSpectrum[] holding the measured spectrum
	 */
    public Vector parseMesFile() throws FileParsingException { 
        
        Vector results = new Vector(1);
        ElliSpectrum[] specGroup = new ElliSpectrum[1];
        
        ElliSpectrum spec = null;
        
        try {
            // StringUtils.split merges adjacent '&' characters and drops empty pieces, so lines[2]
            // is the third non-empty record and data rows start at lines[3].
            String[] lines = StringUtils.split(measurementText,'&');
            
            // When the header cannot be parsed, no rows are read and the returned vector holds an
            // array whose only element is null.
            if(parseHeader(lines[2])){                    
                ElliVariable vari = null;
                
                double aoi = 0.0;
                double[] xy = new double[2];
                // The same two-element array is passed for every point, and only its first entry
                // is set.
                xy[0] = .001;
                String[] token;
                for(int i = 3; i< lines.length; i++) {
                    token = StringUtils.split(lines[i],',');
                    
                    Wavelength  wl = new Wavelength(unitCode, clampNonNegative(UtilsLeo.stringToDouble(token[0].trim())));                                                            
                                                    
                    ElliParameter ep = null;
                    if(measurementType == 1) {
                        // The reading is clamped and then square-rooted, so 0.25 becomes 0.5.
                        // Clamping first stops a negative reading from turning into NaN.
                        ep = new Reflectance(Reflectance.NORMAL, Math.sqrt(clampNonNegative(UtilsLeo.stringToDouble(token[1].trim()))));
                    } else if(measurementType == 2) {
                        // The transmittance value is passed on unchanged with the PERCENT unit and
                        // is not clamped.
                        ep = new Transmittance(Transmittance.NORMAL, UtilsLeo.stringToDouble(token[1].trim()), Transmittance.PERCENT);
                    }
                    vari = new ElliVariable(ep);
                                        
                    // The spectrum is created on the first data row, with the abscissa
                    // "Wavelength" and a fixed angle of 0 degrees, so a text with no rows after
                    // the header also leaves specGroup[0] null.
                    if(spec == null){
                        spec = new ElliSpectrum();
                        Vector labels = new Vector(1);
                        spec.m_type = "Wavelength";
                        spec.m_valueType = valueType;
                        labels.add(valueType);
                        spec.setFixedVarType("Angle");
                        spec.setFixedVarValue(new Angle(Angle.DEG, aoi));
                        spec.setID("meas");                            
                        spec.setSelectParam(labels);
                        spec.addPoint(wl, vari, null, xy, 0.0, true);
                        specGroup[0] = spec;                                                        
                    }
                    else{                            
                        spec.addPoint(wl, vari, null, xy, 0.0,true);
                    }
                }                                        
            }            
        } catch(Exception e){                    
            // Any exception is wrapped here, such as fewer than three records or a row without a
            // comma, where token[1] does not exist.
            throw new FileParsingException("Filmetrics Mes File Format Problem", "FiletricsParser::parseMesFile:" + e.getMessage());
        }
        
        results.add(specGroup);
        return results;
    }
}
