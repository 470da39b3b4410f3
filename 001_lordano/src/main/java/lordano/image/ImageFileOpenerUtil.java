package lordano.image;

import ij.ImagePlus;
import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.measure.Calibration;
import ij.process.ColorProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;
import ij.process.StackConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Category;

import lordano.utils.parse.FileReaderHelper;

/**
 * Opens the pixels a FileInfo describes (file or stream) as an ImagePlusEigen, with the
 * calibration the file gives. A Beaglehole file (setBilFile) holds measured values as 16-bit
 * numbers; it is opened as float data so it can be calculated like any measurement.
 */
public class ImageFileOpenerUtil {

  private static Category logger = Category.getInstance(ImageFileOpenerUtil.class.getName());

  private FileInfo fi;
  private boolean bilFile;

  public ImageFileOpenerUtil(FileInfo fi) {
    this.fi = fi;
  }

  public void setBilFile(boolean bilFile) {
    this.bilFile = bilFile;
  }

  /** Returns null when the pixels cannot be read. */
  public ImagePlusEigen open() {
    ImagePlus imp = new FileOpener(fi).openImage();
    if (imp == null) {
      logger.error("Cannot read the image data of " + fi.fileName);
      return null;
    }
    ImagePlusEigen image;
    if (imp.getStackSize() > 1) {
      if (bilFile)
        new StackConverter(imp).convertToGray32();
      image = new ImagePlusEigen(imp.getTitle(), imp.getStack());
    } else {
      ImageProcessor ip = imp.getProcessor();
      image = new ImagePlusEigen(imp.getTitle(), bilFile ? ip.convertToFloat() : ip);
    }
    image.setCalibration(imp.getCalibration());
    if (imp.getProperty("Info") != null)
      image.setProperty("Info", imp.getProperty("Info"));
    image.setFileInfo(fi);
    return image;
  }

  /** Spatial and value calibration of the file info, as ImageJ sets it on opening. */
  public void setCalibration(ImagePlus imp) {
    Calibration cal = imp.getCalibration();
    if (fi.fileType == FileInfo.GRAY16_SIGNED)
      cal.setSigned16BitCalibration();
    if (fi.pixelWidth > 0.0 && fi.unit != null) {
      cal.pixelWidth = fi.pixelWidth;
      cal.pixelHeight = fi.pixelHeight;
      cal.pixelDepth = fi.pixelDepth;
      cal.setUnit(fi.unit);
    }
    if (fi.valueUnit != null)
      cal.setValueUnit(fi.valueUnit);
    if (fi.calibrationFunction != Calibration.NONE && fi.coefficients != null)
      cal.setFunction(fi.calibrationFunction, fi.coefficients, fi.valueUnit);
    if (fi.frameInterval != 0.0)
      cal.frameInterval = fi.frameInterval;
    imp.setCalibration(cal);
  }

  /** A colour image whose pixels are all gray (as many JPEGs) is turned into an 8-bit image. */
  public static void convertGrayJpegTo8Bits(ImagePlus imp) {
    if (imp.getType() != ImagePlus.COLOR_RGB || imp.getStackSize() > 1)
      return;
    int[] pixels = (int[]) ((ColorProcessor) imp.getProcessor()).getPixels();
    for (int i = 0; i < pixels.length; i++) {
      int c = pixels[i];
      int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
      if (r != g || g != b)
        return;
    }
    new ImageConverter(imp).convertToGray8();
  }

  /**
   * Copies an archive entry into a temporary file named like the entry, for the readers that
   * read from a path only. The file is deleted on exit.
   */
  static File copyToTempFile(InputStream in, String name) throws IOException {
    byte[] data = FileReaderHelper.readDataFromStream(in, 0);
    if (data == null)
      throw new IOException("No data in " + name);
    String suffix = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : ".tmp";
    File tmp = File.createTempFile("img", suffix);
    tmp.deleteOnExit();
    OutputStream out = new FileOutputStream(tmp);
    try {
      out.write(data);
    } finally {
      out.close();
    }
    return tmp;
  }
}
