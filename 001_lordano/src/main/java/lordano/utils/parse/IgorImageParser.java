/*
 * Reads an IGOR-PicoScan text export into a pair of X and Y images with measurement attributes.
 * parseData first checks the marker text, then splits the header on '&' and lets checkType
 * validate the first token. parseAttributes reads wavelength, angle of incidence, region size and
 * a comment from the header lines, and only then does parseDataPairs read the data. Header
 * scanning uses the inherited count index, and parseAttributes leaves it just past the line that
 * starts the data block.
 */
package lordano.utils.parse;

import ij.process.FloatProcessor;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.Wavelength;
import lordano.image.ImageDataAttributes;
import lordano.image.ImagePlusEigen;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class IgorImageParser extends PicoScanParserBase implements ImageMeasurementParser{
    public static String ID_TAG = "IGOR-PicoScan";
private static Category logger  =
		Category.getInstance("lordano.utils.parse.IgorImageParser");	
protected static String AOI = "Angle";

    public IgorImageParser(String aContent){
        super(aContent);
    }

    /**
     * Returns null when checkType accepts the header but m_type is not SIP_TYPE. Parsing errors
     * become FileReadException.
     */
    public Object parseData(String aContent) throws FileReadException {
        ImagePlusEigen[] result = null;
        if(StringUtils.isEmpty(aContent)) {
            throw new FileReadException("Selected file is empty or content is invalid", "Problem in PicoScanParserParser");
        }
        if(hasIgorHeader(aContent)){
            String headerStr = getHeaderString(aContent);
            String[] tokens = StringUtils.split(headerStr,'&');
            if(checkType(tokens[0])){
                try {
                    ImageDataAttributes idaX = parseAttributes(tokens);
                  
                    if(m_type == SIP_TYPE) {
                        FloatProcessor[] images = parseDataPairs(aContent);
                        result = new ImagePlusEigen[2];
                        result[0] =  new ImagePlusEigen(content + "_X",images[0]);
                        result[1] =  new ImagePlusEigen(content + "_Y",images[1]);
                        
                        result[0].setProperty("image_name", content + "_X");
                        result[1].setProperty("image_name", content + "_Y");
                    
                        result[0].setProperty("CORRECTION_STATUS", "AOI_distorted_image");
                        result[1].setProperty("CORRECTION_STATUS", "AOI_distorted_image");

                        // The Y attributes are cloned from the X ones before the parameter names
                        // are set, so both share the wavelength, angle and comment but differ in
                        // name.
                        ImageDataAttributes idaY = (ImageDataAttributes)idaX.clone();
                        
                        idaX.setParamName(ElliDerivConstants.X_LBL);
                        idaY.setParamName(ElliDerivConstants.Y_LBL);

                        idaX.setSD(0.001);
                        idaY.setSD(0.001);
                        result[0].setAttributes(idaX);
                        result[1].setAttributes(idaY);
                    }
                    
                } catch(Exception e) {
                    logger.error("Problem reading text file",e);
                    throw new FileReadException( "Problem parsing measured data:IgorImageParser", e.getMessage()) ;
                }
            }
            else {
                throw new FileReadException("This Data format version is NOT supported", "Problem in IgorImageParser");
            }
        }
        else {
            throw new FileReadException("Data format is invalid", "Problem in IgorImageParser");
        }
        return result;
    }
    /**
     * Requires the "IGOR-PicoScan" marker together with both "Begin" and "StaticData:" somewhere
     * in the text.
     */
    private boolean hasIgorHeader(String aStr){
        boolean result = false;
        if(aStr.indexOf("IGOR-PicoScan") != -1 && hasStaticData(aStr)){
            result = true;
        }
        return result;
    }
    private boolean  hasStaticData(String aStr) {
        return  (StringUtils.contains(aStr,"Begin") &&  StringUtils.contains(aStr,"StaticData:"));
    }
    
   /**
    * Starts scanning at the current value of count, which is not reset here. Each line may add to
    * the comment, set wavelength and angle, or set width and height. If no line holds '#' and
    * "Begin" without "ROIBegin", the index runs past the array end, and the exception is wrapped
    * by parseData.
    */
   private ImageDataAttributes parseAttributes( String[] headerStr){
	String token;
	int startP, endP;
	double angle;
	ImageDataAttributes ida = new ImageDataAttributes();
        StringBuffer comment = new StringBuffer();
	    
		while(true) {
			
			if(StringUtils.contains(headerStr[count],'#') && StringUtils.contains(headerStr[count],"Begin") && !StringUtils.contains(headerStr[count],"ROIBegin")){
				count++;
				break;
			}
			else if(StringUtils.contains(headerStr[count],"Source")) {
				comment.append("Original Location "); 
				// The '=' itself is kept because the substring starts at that character rather
				// than after it.
				comment.append(headerStr[count].substring(headerStr[count].indexOf('=')));
				comment.append(SEPARATOR);
			}
			else if(StringUtils.contains(headerStr[count],"StaticData:")) {					
				comment.append(headerStr[count].substring(headerStr[count].indexOf(':')+1));
				comment.append(SEPARATOR);
                            if(StringUtils.contains(headerStr[count],"Wavelength")) {
					// The first '=' on the line must belong to the wavelength. For
					// "StaticData:Wavelength=532:Angle=60:", the wavelength is "532" and the angle
					// is the text between the '=' after "Angle" and the next ':', which is "60".
					startP =  headerStr[count].indexOf('=') + 1;
					int aoiPos =  headerStr[count].indexOf("Angle");
					String aoiStr = null;
					String wavelengthStr = headerStr[count].substring(startP, headerStr[count].indexOf(':',startP));
					
					startP = headerStr[count].indexOf('=',aoiPos) + 1;
					aoiStr = headerStr[count].substring(startP, headerStr[count].indexOf(':',aoiPos));
					
					double wavelength = UtilsLeo.stringToDouble(wavelengthStr);
					angle = UtilsLeo.stringToDouble(aoiStr);
					// The wavelength is taken in nanometres and the angle in degrees.
					ida.setAngle(new Angle(Angle.DEG,angle));   
					ida.setWavelength(new Wavelength(Wavelength.NM, wavelength));
				}
			}
			// The region size is read from its own line or from a StaticData line.
			if(StringUtils.contains(headerStr[count],"ROISize")) {
				startP = headerStr[count].indexOf("ROISize");						
				token = headerStr[count].substring(headerStr[count].indexOf('=',startP)+1);
				
				// For "ROISize=640x480:", width is 640 and height is 480. The casts drop any
				// fraction.
				endP =  token.indexOf('x');
				width = (int) UtilsLeo.stringToDouble(token.substring(0,endP));
				height = (int) UtilsLeo.stringToDouble(token.substring(endP+1,token.indexOf(':')));
			}
		count++;
		
	}
        ida.setComment(comment.toString());
        return ida;
    }
   
   
    /**
     * Lets a user pick a text file under the working directory's Measurement folder and parses it,
     * with the file name given to the constructor.
     */
    public  static void main(String[] args) {
		Handler.instance().setLookFeel();
        Handler.instance().configureLog();
        File aFile = Handler.instance().getFile(System.getProperty("user.dir")+File.separator+"Measurement", "Select Igor Image file","txt");
        String result ; 
        if(aFile != null ) {
            result =  FileReaderHelper.readFileToString(aFile);
            new  IgorImageParser(aFile.getName()).parseData(result);
        }
    }
}
