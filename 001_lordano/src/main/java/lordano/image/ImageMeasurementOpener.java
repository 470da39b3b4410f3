package lordano.image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import lordano.ui.dialog.MiniProgressPanel;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.config.TFProperties;
import lordano.utils.parse.FileReadException;
import lordano.utils.parse.FileReaderHelper;
import lordano.utils.parse.ImageMeasurementParser;
import lordano.utils.parse.PicoScanParserBase;

/*******************************************************************************
 * ImageMeasurementOpener is responsible for reading in image measurements
 * It uses specific format parser to read the file.
 * Currently supported Picoscan format
 *
 *******************************************************************************
 */
public class ImageMeasurementOpener {

    public static final int UNKNOWN_TYPE = 0;
    public static final int PICOSCAN = 1;
    /**
     * typeNames is indexed by the type constants above and must stay in step with them.
     * checkConvention indexes it with dataType, so a value outside 0..1 throws.
     */
    static final String typeNames[] =
    {"Unknown", "Picoscan"};

    int dataType;

    InputStream stream;
    int fileSize;
    String fileName;
    boolean zipped;
    ImagePlusEigen[] images;
    ImageMeasurementParser parser;
    MiniProgressPanel progress;

    /**************************************************************************
     * Constructor, asks the user to select the file
     * @param int dataType - Filesystem data type
     *************************************************************************/
    public ImageMeasurementOpener(int dataType) {
        this(null, dataType);
    }

    /**************************************************************************
     * Constructor
     * @param File file - file to read, if null the user is asked to select one
     * @param int dataType - Filesystem data type
     *************************************************************************/
    public ImageMeasurementOpener(File file, int dataType) {
        // If the user cancels or the file cannot be opened, the stream stays null. isValid() then
        // returns false, and the exception is not reported.
        this.dataType = dataType;
        try {
            if (file == null)
                file = Handler.instance().getFile(Constants.getMesDirectory(),
                                                "Please select Image measurement file", null);
            if (file != null) {
                stream = new FileInputStream(file);
                fileName = file.getName();
                fileSize = (int)file.length();
                // Zip is detected only by a name ending in "zip" or "ZIP". Other case mixes are
                // read as unzipped.
                zipped = fileName.endsWith("zip") || fileName.endsWith("ZIP");
            }
        } catch (FileNotFoundException e) {}
    }

    /**************************************************************************
     * Constructor
     * @param InputStream stream - input file stream
     * @param boolean zipped - flag to detect zipped or unzipped file
     * @param int fileSize - expected file size. Used to allocate memory
     * for values in bytes
     * @param String fileName - file name
     * @param int dataType - Filesystem data type
     *************************************************************************/
    public ImageMeasurementOpener(InputStream stream, boolean zipped, int fileSize,
                                  String fileName, int dataType) {
        this.stream = stream;
        this.zipped = zipped;
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.dataType = dataType;
    }

    public void setProgress(MiniProgressPanel progress) {
        this.progress = progress;
    }

    /**************************************************************************
     * Validate class initialization
     * @return boolean isValid
     **************************************************************************/
    public boolean isValid() {
        return stream != null;
    }

    /***************************************************************************
     * Checks inconsistency between data type and convention
     * @return boolean true if data type and convention are consistent
     *************************************************************************/
    public boolean checkConvention() {
        boolean ok = true;

        // A PICOSCAN type expects the "BIL" convention, and every other type expects a convention
        // other than "BIL". A mismatch shows a warning dialog and returns false, and the caller
        // decides whether to continue.
        if (dataType != PICOSCAN &&
        TFProperties.General_Convention.equals("BIL")) {
            String[] message = new String[5];
            message[0] = "There seems to be inconsistency between data type: " + typeNames[dataType];
            message[1] = "And selected convention: " + TFProperties.General_Convention;
            message[2] = "This data type is normally conforms to Azzam convention";
            message[3] = "You may change selected convention in Configuration dialog (Defaults Tab)";
            message[4] = "Configuration dialog can be started from the main menu:Configure-Configure Software";
            Handler.instance().popMessage(message, "Convention warning", "warning");
            ok = false;
        }
        else if (dataType == PICOSCAN  && !TFProperties.General_Convention.equals("BIL")) {
            String[] message = new String[5];
            message[0] = "There seems to be inconsistency between data type: " + typeNames[dataType];
            message[1] = "And selected convention: " + TFProperties.General_Convention;
            message[2] = "This data type is normally conforms to BIL convention";
            message[3] = "You may change selected convention in Configuration dialog (Defaults Tab)";
            message[4] = "Configuration dialog can be started from the main menu:Configure-Configure Software";
            Handler.instance().popMessage(message, "Convention warning", "warning");
            ok = false;
        }
        return ok;
    }
    /***************************************************************************
     * Returns the ImagePlus file data
     * @return ImagePlusEigen[] data values
     * @throws FileReadException - on I/O error
     * @see FileReadException
     **************************************************************************/
    public ImagePlusEigen[] getFileData() throws FileReadException {
        // Without a stream, nothing is read and images is returned as is, which is null unless an
        // earlier call filled it.
        if (stream != null) {

            if (progress != null)
                progress.updateQuick("Reading file...", progress.getStep());

            // Read file into the data string
            String data = FileReaderHelper.readBigFileToString(stream, zipped, fileSize, progress);

            // Format detection runs only for UNKNOWN_TYPE, and on success it switches dataType to
            // PICOSCAN. An explicit type skips detection.
            if (dataType == UNKNOWN_TYPE && !detectFormat(data))
                throw new FileReadException("Format of selected data is not supported",
                                            "ImageMeasurementOpener:checkDataType");
            if (progress != null)
                progress.updateQuick("Parsing Data ...", progress.getStep());

            parseContent(data);

            if (progress != null)
                progress.updateQuick("Parsing Done ...", progress.getStep());
        }
        return images;
    }

    /***************************************************************************
     * Detects file data type
     * @param String data - file data string
     * @return boolean detected
     **************************************************************************/
    private boolean detectFormat(String data) {
        boolean ok = false;
        // Detect Picoscan format
        if (PicoScanParserBase.isPicoScanFormat(data)) {
            dataType = PICOSCAN;
            ok = true;
        }
        return ok;
    }

    /*************************************************************************
     * Parsing image measurement  specific file types into the images array
     * @param String data string
     * @throws FileReadException
     * @see FileReadException
     *************************************************************************/
    private void parseContent(String data)throws FileReadException {
        // The parser is chosen only for PICOSCAN. A null parser, either from another type or from
        // getParser, ends in a FileReadException.
        if (dataType == PICOSCAN)
            parser = PicoScanParserBase.getParser(fileName, data);
        if (parser != null)
            images = (ImagePlusEigen[])parser.parseData(data);
        else
            throw new FileReadException("Format of selected data is invalid or not supported",
                                        "ImageMeasurementOpener:parseData");

        // Check measurement data integrity
        if (images == null || images[0].getWidth() == 0 || images[0].getHeight() == 0)
            throw new FileReadException("File is either empty or data is corrupted/invalid",
                                        "ImageMeasurementOpener:parseData");
    }

}
