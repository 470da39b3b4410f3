/*
 * Exports the pixel values of one image as plain text in one of two layouts the user picks, and
 * writes the result to a file obtained from the inherited getFile. exportData shows the format
 * dialog and resets the shared progress meter taken from ImageReviewDialog. It then builds the
 * whole text in memory with buildMatrixString or buildTableString and hands it to writeFile.
 * writeFile picks the file category from the image's current and original data type before asking
 * for a target. Both builders report progress on the meter, so they rely on exportData having
 * fetched it first.
 */
package lordano.utils.parse;

import ij.process.ImageProcessor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.Wavelength;
import lordano.image.ImageDataAttributes;
import lordano.image.ImagePlusEigen;
import lordano.image.ImageReviewDialog;
import lordano.ui.dialog.MiniProgressPanel;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class ImageDataExporter extends FileWriterBase
{
    private static Category logger =
    Category.getInstance("lordano.utils.parse.ImageDataExporter");
    /**
     * Button labels for the format dialog; the answer is compared against textFormatIndex, so each
     * label's position must match its index constant.
     */
    private static String[] formatOptions = new String[]{ "Text Image", "Table Data"};

    private static int textFormatIndex = 0;
    private static int tableFormatIndex = 1;

    ImagePlusEigen image;
    /**
     * Digits kept by UtilsLeo.trimDoubleToString for every exported pixel value, in both layouts.
     */
    int decimalPlaces = 3;
    /**
     * Fetched from ImageReviewDialog on each exportData call; both builders call updateQuick on
     * it, so they must not run before exportData has set it.
     */
    MiniProgressPanel progressPanel;

    public ImageDataExporter(ImagePlusEigen imp)
    {
    	image =imp;
    }

    public boolean exportData()
    {
        boolean success = false;
        String[] infoText = new String[4];
        infoText[0] = "Please select export format for image data";
        infoText[1] = "Text Image exports a data matrix - numbers only";
        infoText[2] = "Table Data exports information header and 3 columns:";
        infoText[3] = "X coordiante , Y coordinate and Value";
        int answer = Handler.instance().popOptionDialog(infoText,
            "Select Export Format",  "info", formatOptions, formatOptions[0]);
        String content;

        // The meter is shared with the review dialog, so it is reset and scaled to 0..100 before a
        // build and reset again afterwards, before the file is written.
        progressPanel = ImageReviewDialog.getProgressMeter();
        progressPanel.reset();
        progressPanel.setMax(100);

        // Only answer 0 gives the matrix layout; every other returned value falls through to the
        // table layout.
        if (answer == textFormatIndex)
        {
            content = buildMatrixString();
        }
        else
        {
            content = buildTableString();
        }
        progressPanel.reset();
        if (content != null)
        {
            // success stays false when no file is obtained or writing fails.
            success = writeFile(content);

        }
        return success;
    }

    /**
     * IMAGE_CALCULATION is kept when either the current or the original data type is
     * CALCULATION_DATA; MEASUREMENT is chosen only when neither is.
     */
    private int resolveFileType()
    {
        int ret = FileWriterBase.IMAGE_CALCULATION;
        if (!image.isDataType(ImagePlusEigen.CALCULATION_DATA))
        {
        	if (!image.isOriginalDataType(ImagePlusEigen.CALCULATION_DATA))
            {
                ret = FileWriterBase.MEASUREMENT;
            }
        }
        return ret;
    }

    private boolean writeFile(String content)
    {
        boolean success = false;
        // A null file from getFile skips writing and makes the method return false.
        File file = getFile(resolveFileType());
        if (file != null)
        {
            FileWriter fileWriter = null;
            try
            {
                // The false flag opens the file in overwrite mode, so any earlier content is
                // replaced rather than appended to.
                fileWriter = new FileWriter(file.getPath(), false);
                fileWriter.write(content);
                fileWriter.flush();
                fileWriter.close();
                success = true;
            }
            catch (Exception ex)
            {
                // Any exception from opening or writing is logged and reported as a false result,
                // not rethrown.
                logger .error("Problem writing out image data", ex);
                success = false;
            }
            finally
            {
                // Closes the writer when writing threw before the close in the try block; closing
                // an already closed Writer has no effect, and a failing close here is ignored.
                try
                {
                    if (fileWriter != null)
                    {
                        fileWriter.close();
                    }
                }
                catch (java.io.IOException ex)
                {
                }
            }
        }
        return success;
    }

    /**
     * Writes one text line per image row, with that row's values in x order, each followed by
     * TOKEN, so every line ends with a trailing TOKEN before SEPARATOR; a 3x2 image gives 2 lines
     * of 3 values.
     */
    private String buildMatrixString()
    {
        StringBuffer ret = new StringBuffer();
        ImageProcessor ip = image.getProcessor();
        int width = ip.getWidth();
        int height = ip.getHeight();
        for (int i = 0; i < height; i++)
        {
            for (int j = 0; j < width; j++)
            {
                // getPixelValue takes x first, so j is the column and i the row.
                ret.append(UtilsLeo.trimDoubleToString(ip.getPixelValue(j, i), decimalPlaces));
                ret.append(TOKEN);
            }
            ret.append(SEPARATOR);
            // The percent uses the index of the row just finished and integer division, so with
            // 200 rows the values run 0..99 and never reach 100.
            progressPanel.updateQuick( "% read", (100 * i / height));
        }
        return ret.toString();
    }

    /**
     * Produces the header, one column-title line and then one line per pixel in row-major order,
     * width*height data lines in all; a 4x3 image gives 12 data lines.
     */
    private String buildTableString()
    {
        StringBuffer ret = new StringBuffer();
        appendHeader(ret);
        ImageProcessor ip = image.getProcessor();
        int width = ip.getWidth();
        int height = ip.getHeight();
        ret.append("X");
        ret.append(TOKEN);
        ret.append("Y");
        ret.append(TOKEN);
        ret.append("Value");
        // The title line has no trailing TOKEN, unlike the data lines below, which each end with
        // TOKEN before SEPARATOR.
        ret.append(SEPARATOR);
        for (int i = 0; i < height; i++)
        {
            for (int j = 0; j < width; j++)
            {
                ret.append(j);
                ret.append(TOKEN);
                ret.append(i);
                ret.append(TOKEN);
                ret.append(UtilsLeo.trimDoubleToString(ip.getPixelValue(j, i), decimalPlaces));
                ret.append(TOKEN);
                ret.append(SEPARATOR);
            }
            // Same per-row progress as the matrix build, advancing once per row of width pixels.
            progressPanel.updateQuick( "% read", (100 * i / height));
        }
        return ret.toString();
    }

    /**
     * With attributes, four comment lines are always written in this order. A null value leaves
     * nothing after the colon. Without attributes, the Parameter line is written only when
     * "param_name" is set, and its value is that "param_name" property.
     */
    private void appendHeader(StringBuffer buf)
    {
        // The image tag line comes first in every table export, even when neither attributes nor a
        // parameter name exist.
        buf.append(TFC_IMAGE_TAG);
        buf.append(SEPARATOR);
        lordano.image.ImageDataAttributes attributes = image.getAttributes();
        if (attributes != null)
        {
            buf.append(COMMENT_TAG);
            buf.append("Parameter");
            buf.append(':');
            buf.append(attributes.getParamName());
            buf.append(SEPARATOR);
            buf.append(COMMENT_TAG);
            buf.append("Wavelength");
            buf.append(':');
            Wavelength wl = attributes.getWavelength();
            if (wl != null)
            {
                buf.append(wl.getDisplayValue(Wavelength.NM));
            }
            buf.append(SEPARATOR);
            buf.append(COMMENT_TAG);
            buf.append("Angle");
            buf.append(':');
            Angle ang = attributes.getAngle();
            if (ang != null)
            {
                buf.append(ang.getDisplayValue(Angle.DEG));
            }
            buf.append(SEPARATOR);
            buf.append(COMMENT_TAG);
            buf.append("Comment");
            buf.append(':');
            String com = attributes.getComment();
            if (com != null)
            {
                buf.append(com);
            }
            buf.append(SEPARATOR);
        }
        else
        {
            Object name = image.getProperty("param_name");
            if ( name != null)
            {
                buf.append(COMMENT_TAG);
                buf.append("Parameter");
                buf.append(':');
                buf.append(name);
                buf.append(SEPARATOR);
            }
        }
    }

}
