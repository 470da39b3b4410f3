/*
 * Turns PicoScan text that holds a single image pair into two float images with the same
 * measurement attributes. parseData first checks for the ID tag and the data markers, then cuts
 * the header up to the first '&' after the last "Begin" and splits it on '&'. The first header
 * line must name the single image pair type. parseAttributes then walks the header lines from the
 * inherited count field, collecting comments, the wavelength, the angle of incidence and the ROI
 * width and height. Those width and height values size the processors that parseDataPairs fills,
 * so the header must be parsed before the data.
 */
package lordano.utils.parse;

import ij.process.FloatProcessor;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.Wavelength;
import lordano.image.ImageDataAttributes;
import lordano.image.ImagePlusEigen;
import lordano.utils.UtilsLeo;

public class PicoScanParser extends PicoScanParserBase implements ImageMeasurementParser {

    public PicoScanParser(String text) {
        super(text);
    }

    /**
     * Returns a two-element array with the X image first and the Y image second. Any failure after
     * the two format checks, including header errors, comes out as a FileReadException that
     * carries the cause's message.
     */
    public Object parseData(String text) throws FileReadException {
        ImagePlusEigen[] imgArr = null;
        /* just to make sure we are parsing the correct kind of file */
        if (StringUtils.isEmpty(text)) {
            throw new FileReadException("Selected file is empty or content is invalid",
                    "Problem in PicoScanParser");
        } else if (!isValidFormat(text)) {
            throw new FileReadException("Data format is invalid",
                    "Problem in PicoScanParser");
        }

        String dataHeader = getHeaderString(text);
        /* break header into convenient data lines            */
        final String[] splitstr = StringUtils.split(dataHeader, '&');
        // checkType also sets m_type, which selects the branch below.
        if (!checkType(splitstr[0])) {
            throw new FileReadException("This Data format version is NOT supported",
                    "Problem in PicoScanParser");
        }
        try {
            /* parse attributes specs and project comments */
            ImageDataAttributes attr = parseAttributes(splitstr);
            if (m_type == SIP_TYPE) {
                /* parse data */
                FloatProcessor[] fp = parseDataPairs(text);
                imgArr = new ImagePlusEigen[2];
                imgArr[0] = new ImagePlusEigen(content + "_X", fp[0]);
                imgArr[1] = new ImagePlusEigen(content + "_Y", fp[1]);
                /* set title */
                imgArr[0].setProperty("image_name", content + "_X");
                imgArr[1].setProperty("image_name",
                        content + "_Y");
                imgArr[0].setProperty("CORRECTION_STATUS",
                        BIL_ORIGINAL);
                imgArr[1].setProperty("CORRECTION_STATUS",
                        BIL_ORIGINAL);
                // Clone before renaming, so the Y image gets its own attribute object with the Y
                // label while starting from the same parsed values.
                ImageDataAttributes yAttr = (ImageDataAttributes) attr.clone();
                attr.setParamName(ElliDerivConstants.X_LBL);
                yAttr.setParamName(ElliDerivConstants.Y_LBL);
                /*
                 * rough estimates of variation in AOI
                 */
                attr.setSD(.001D);
                yAttr.setSD(.001D);
                imgArr[0].setAttributes(attr);
                imgArr[1].setAttributes(yAttr);
            }
        } catch (Exception ene) {
            throw new FileReadException(
                    "Problem parsing measured data:IgorImageParser",
                    ene.getMessage());
        }
        return imgArr;
    }

    /* checks for valid selected data */
    private boolean isValidFormat(String text) {
        boolean value = false;
        if ((text.indexOf(ID_TAG) != -1) && hasDataMarkers(text)) {
            value = true;
        }
        return value;
    }

    /* checks comments & data markers are present */
    private boolean hasDataMarkers(String text) {
        return ((StringUtils.contains(text, BEGIN_DATA)) && (StringUtils
                .contains(text, STATIC_TAG)));
    }

    /**
     * Reads header lines from index count until the first line that holds both '#' and "Begin" and
     * does not contain "ROIBegin", and leaves count one past that line. If no such line exists,
     * the index runs off the array and the exception becomes a FileReadException.
     */
    private ImageDataAttributes parseAttributes(String[] splitstr) {
        ImageDataAttributes attr = new ImageDataAttributes();
        try {
            StringBuffer sb = new StringBuffer();
            for (;;) {
                /* wait until IE data begins.. */
                if ((StringUtils.contains(splitstr[count], COMMENT_TAG)) &&
                        (StringUtils.contains(splitstr[count], BEGIN_DATA))) {
                    if (!StringUtils.contains(splitstr[count], ROI_BEGIN)) {
                        break;
                    }
                }
                if (StringUtils.contains(splitstr[count], SOURCE)) {
                    sb.append("Original Location ");
                    // Keeps the '=' itself, since the substring starts at its index.
                    sb.append(splitstr[count].substring(splitstr[count]
                            .indexOf('=')));
                    sb.append(SEPARATOR);
                } else if (StringUtils.contains(splitstr[count], STATIC_TAG)) {
                    sb.append(splitstr[count].substring(splitstr[count]
                            .indexOf(':') + 1));
                    sb.append(SEPARATOR);
                    if (StringUtils.contains(splitstr[count],
                            WAVELENGTH)) {
                        // The wavelength is read from the first '=' in the line up to the next
                        // ':', so it must be the line's first assignment. For
                        // "StaticData:Wavelength=633:Incidence=70:", lambda is "633" and aoi is
                        // "70", giving 633 nm and 70 degrees.
                        int startI = splitstr[count].indexOf('=') + 1;
                        int aoi_indexOf = splitstr[count].indexOf(AOI);
                        int wavelength_indexOf = splitstr[count].indexOf(':',
                                startI);
                        String lambda = splitstr[count].substring(startI,
                                wavelength_indexOf);
                        String aoi = splitstr[count]
                                .substring(splitstr[count]
                                        .indexOf('=',
                                                aoi_indexOf) +
                                        1,
                                        splitstr[count].indexOf(':',
                                                aoi_indexOf));
                        double dlambda = UtilsLeo.stringToDouble(lambda);
                        double daoi = UtilsLeo.stringToDouble(aoi);
                        attr.setAngle(new Angle(Angle.DEG, daoi));
                        attr.setWavelength(new Wavelength(Wavelength.NM,
                                dlambda));
                    }
                    if (StringUtils.contains(splitstr[count],
                            ROI_SIZE)) {
                        // For a size written as "256x200:", the text after '=' splits at the first
                        // 'x', giving width 256 and height 200; the height ends at the next ':'.
                        int indexOf = splitstr[count].indexOf(ROI_SIZE);
                        String str = splitstr[count].substring(splitstr[count]
                                .indexOf('=', indexOf) + 1);
                        int xI = str.indexOf('x');
                        width = (int) UtilsLeo.stringToDouble(str.substring(0, xI));
                        height = (int) UtilsLeo.stringToDouble(str.substring(xI + 1,
                                str.indexOf(':')));
                    }
                }
                count++;
            }
            count++; // move past positioning to data markers
            attr.setComment(sb.toString());
        } catch (Exception ex) {
            throw new FileReadException(
                    "PicoScanParser:Problem parsing header", ex.getMessage());
        }
        return attr;
    }
}
