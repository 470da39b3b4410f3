package lordano.utils.parse;

import ij.process.FloatProcessor;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.image.ImageReviewDialog;
import lordano.ui.dialog.MiniProgressPanel;

/**
 * Holds state shared by the PicoScan parsers. count is the header-line cursor, width and height
 * come from the header, and headerEnd is set by getHeaderString.
 */
public class PicoScanParserBase {
    /*********************************************************
     * BASE data parsing implementation for conventional PicoScan data
     *
     */

    // the string which identifies a file as containing
    // PicoScan Images
    public static final String ID_TAG = "PicoScan Tiff";
    public static final String IGOR_ID_TAG = "IGOR-PicoScan";
    private static Category logger = Category.getInstance("lordano.utils.parser.PicoScanParserBase");

    public static final String BIL_ORIGINAL = "AOI_distorted_image";
    protected static final String SOURCE = "Source";
    protected static final String STATIC_TAG = "StaticData:";

    protected static final String BEGIN_DATA = "Begin";
    protected static final String END_DATA = "End";
    protected static final char COMMENT_TAG = '#';
    protected static final String ROI_BEGIN = "ROIBegin";
    protected static final String ROI_END = "ROIEnd";
    protected static final String ROI_SIZE = "ROISize";
    protected static final String SEPARATOR = System.getProperty("line.separator");
    protected static final String SINGLE_IMAGE_PAIR = "Single_ImagePair";
    protected static final String WAVELENGTH = "Wavelength";
    protected static String AOI = "Incidence";
    protected static final int SIP_TYPE = 0;
    String content;
    protected int count; // keeps track of header line
    boolean progressEnabled;
    MiniProgressPanel progressPanel;
    protected int m_type;
    protected int width;
    protected int height;
    /**
     * Index of the '&' that closes the header. parseDataPairs starts one past it, so
     * getHeaderString must run first.
     */
    private int headerEnd;

    public PicoScanParserBase(String str) {
        super();
        this.content = str;

        count = 0;
        // Without a progress meter, updateProgress does nothing.
        if ((progressPanel = ImageReviewDialog.getProgressMeter()) != null) {
            progressEnabled = true;
        }
    }

    protected void updateProgress(double completed) {
        if (progressEnabled) {
            progressPanel.updateInfo("Parsing:" +
                    String.valueOf((int) (completed * 100)) + " %");
        }
    }

    protected boolean checkType(String s) {
        boolean isSIP = false;
        if (StringUtils.contains(s, SINGLE_IMAGE_PAIR)) {
            isSIP = true;
            m_type = SIP_TYPE;
        }
        return isSIP;
    }

    /**
     * this method checks the input source for the PicoScan indication header
     *
     * @param text input source which is string based
     * @return boolean flag indicating whether or not the file is PicoScan
     */
    public static boolean isPicoScanFormat(String text) {
        boolean value = false;
        if (StringUtils.isEmpty(text) == false) {
            if ((StringUtils.contains(text, IGOR_ID_TAG)) ||
                    (StringUtils.contains(text, ID_TAG))) {
                value = true;
            }
        }
        return value;
    }

    /**
     * Returns null when splitstr holds neither tag.
     */
    public static ImageMeasurementParser getParser(String text, String splitstr) {
        ImageMeasurementParser parser = null;
        if (StringUtils.contains(splitstr, IGOR_ID_TAG)) {
            parser = new IgorImageParser(text);
        } else if (StringUtils.contains(splitstr, ID_TAG)) {
            parser = new PicoScanParser(text);
        }
        return parser;
    }

    protected String getHeaderString(String text) {
        String val = null;
        // Uses the last "Begin", so earlier markers such as "ROIBegin" stay inside the header.
        // Returns null when "Begin" is absent.
        int startIndex = text.lastIndexOf(BEGIN_DATA);
        /* find the Header index from program-text */
        if (startIndex != -1) {
            headerEnd = text.indexOf('&', startIndex);
            // The header includes its closing '&'.
            val = text.substring(0, headerEnd + 1);
        }
        return val;
    }

    protected FloatProcessor[] parseDataPairs(String text) {
        FloatProcessor[] fpArr = new FloatProcessor[2];
        fpArr[0] = new FloatProcessor(width, height);
        fpArr[1] = new FloatProcessor(width, height);
        /* keep track of the start and indexOf of the header/data */
        int index = headerEnd + 1;
        /* the last comment tag before the end marker closes the data */
        int lastIndex = text.lastIndexOf(COMMENT_TAG, text.lastIndexOf(END_DATA));
        int begin = index;
        int end = 0;
        // This local shadows the header-line field and counts data records only.
        int count = 0;
        int total = height * width;
        // Each record ends with '&', and one pass parses one record.
        while (begin < lastIndex) {
            end = text.indexOf('&', index);
            parseLine(begin, end, fpArr, text);
            index = end + 1;
            begin = index;
            count++;
            // Progress is reported every 50 image rows. With width 512, that is every 25600
            // records, and count/total gives the finished fraction.
            if (progressEnabled && ((count % (width * 50)) == 0)) {
                updateProgress((double) (count) / total);
            }
        }
        /* important to reset min-max values or they will be unreliable */
        fpArr[0].resetMinAndMax();
        fpArr[1].resetMinAndMax();
        logger.info("Min/Max values 1: " + fpArr[0].getMin() + "-" +
                fpArr[0].getMax());
        logger.info("Min/Max values 2: " + fpArr[1].getMin() + "-" +
                fpArr[1].getMax());
        return fpArr;
    }

    /**
     * parses one data line of two values and the x, y pixel coordinates into the two processors
     */
    private void parseLine(final int begin, final int end, FloatProcessor[] fpArr,
            final String text) {
        double dataAOI1 = 0.0;
        double dataAOI2 = 0.0;
        int xcoord = 0;
        int ycoord = 0;
        int start = begin;
        int wordcount = 0;
        int index = begin;
        int first_index;
        TextCursor cur = TextCursor.getInstance();
        try {
            while (start < end) {
                cur.setIndex(start);
                first_index = cur.skipWhiteSpace(text, end); // start of token
                /* go to next token to convert value to number */
                index = cur.skipToWhiteSpace(text, end); // end of token
                /* token has a delimiter before it */
                cur.setIndex(first_index);
                if (wordcount == 0) { // data for AOI 1
                    // index points at the whitespace after the token, so index - 1 is its last
                    // character.
                    dataAOI1 = NumberTypeFormat.parseDouble(text, cur, index -
                            1);
                } else if (wordcount == 1) { // AOI 2
                    dataAOI2 = NumberTypeFormat.parseDouble(text, cur, index -
                            1);
                } else if (wordcount == 2) {
                    xcoord = NumberTypeFormat.parseInt(text, 10, cur, index -
                            1);
                } else if (wordcount == 3) {
                    ycoord = NumberTypeFormat.parseInt(text, 10, cur, index -
                            1);
                }
                wordcount++;
                // Skip the whitespace that ended the token.
                start = index + 1;
            }
            fpArr[0].putPixelValue(xcoord, ycoord, dataAOI1);
            fpArr[1].putPixelValue(xcoord, ycoord, dataAOI2);
        } catch (Exception nfe) {
            String text2 = text.substring(begin, end);
            logger.error(
                    "Problem parsing following line: " + text2, nfe);
            throw new FileReadException("Problem parsing: " + text2,
                    nfe.getMessage());
        }
    }
}
