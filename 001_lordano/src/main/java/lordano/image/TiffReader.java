/*
 * Reads TIFF images from a stream or a file into ImagePlusEigen objects using ImageJ's TiffDecoder
 * and ImageReader. getImage calls openTiff, which decodes the header and rewinds the stream;
 * openInfos then either opens a single image or hands several directory entries to openTiffStack.
 * For a 16-bit unsigned single image, openInfos asks whether it is Beaglehole data and sets
 * beagleholeMode, which getImage reads only after openTiff returns. isRGB48 becomes true once an
 * RGB48 stack has been split into three slices per image.
 */
package lordano.image;

import ij.IJ;
import ij.ImageStack;
import ij.LookUpTable;
import ij.io.FileInfo;
import ij.io.ImageReader;
import ij.io.TiffDecoder;
import ij.measure.Calibration;
import ij.process.ImageProcessor;
import ij.process.StackProcessor;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class TiffReader implements ImageReaderEigen {

  private static Category logger = Category.getInstance("lordano.image.TiffReader");

  InputStream stream;
  String fileName;
  File file;

  public boolean isRGB48;

  private boolean beagleholeMode;

  /**
   * The stream is later marked and reset across the whole header read, so it must support mark and
   * reset.
   */
  public TiffReader(InputStream stream, String fileName) {
    this.stream = stream;
    this.fileName = fileName;
    isRGB48 = false;
  }

  /**
   * Wraps the file in a buffered stream; if opening fails, the error is logged and the stream
   * stays null.
   */
  public TiffReader(File file) {
    try {
      fileName = file.getName();
      isRGB48 = false;
      this.file = file;
      stream = new BufferedInputStream(new FileInputStream(file));
    } catch (Exception e) {
      logger.error("Problem locating the file",e);
    }
  }

  /**
   * Reopens the file only when the stream is null; a missing file is ignored, and null is
   * returned.
   */
  private InputStream getStream(){
      if (stream == null)
          try {
            stream = new BufferedInputStream(new FileInputStream(file));
          } catch (FileNotFoundException ex) {
          }
      return(stream);
  }

  /**
   * Beaglehole images show the measurement-conditions dialog until performAction accepts the
   * input. They are then stored as measurement data with a standard deviation fixed at 0.001 and a
   * calibration of one pixel per unit. Any exception is logged, and null is returned.
   */
  public ImagePlusEigen getImage() {
    ImagePlusEigen ip = null;
    try {
      ip = openTiff(stream, fileName);
      if (ip != null) {
        if (beagleholeMode == false) {
          ip.setDataType(ImagePlusEigen.ORIGINAL_IMAGE_DATA);
        } else {
          // ask for properties
          MeasureConditionsPanel conds = new MeasureConditionsPanel(fileName);
          boolean done = false;
          while (done == false) {
            JOptionPane.showMessageDialog(UtilsLeo.getFrame(), conds);
            done = conds.performAction();
          }
          ImageDataAttributes att = conds.getAttributes();
          att.setSD(0.001);
          ip.setAttributes(att);
          ip.setDataType(ImagePlusEigen.MEASUREMENT_DATA);
          ip.setProperty(ImagePlusEigen.IMAGE_CORRECTION_STATUS,ImagePlusEigen.AOI_DISTORTED_IMAGE);
          FileInfo fi = ip.getFileInfo();
          fi.unit = "pixel";
          fi.pixelHeight = fi.pixelWidth = 1d;
          Calibration cal = new Calibration();
          cal.pixelHeight = cal.pixelWidth = 1d;
          cal.setUnit("pixel");
          ip.setCalibration(cal);
          
          
        }
      }
    } catch (Exception e) {
      logger.error("Problem opening TIFF file",e);
    }
    return ip;
  }

  /* Opens a TIFF file and returns it as an ImagePlus. */
  public ImagePlusEigen openTiff(InputStream in, String fileName) {
    // Integer.MAX_VALUE as the read limit keeps the mark valid however long the header read runs.
    if (file == null)
      in.mark(Integer.MAX_VALUE);
    TiffDecoder td = new TiffDecoder(in, fileName);
    FileInfo[] info = null;
    try {
      info = td.getTiffInfo();
      // Reading the header consumes the stream. It is reopened from the file, or rewound when the
      // reader was built from a stream, so that pixel reads start again at byte 0 and can use the
      // absolute header offsets.
      if (file == null) {
        in.reset();
      } else {
        stream.close();
        stream = null;
        getStream();
      }
    } catch (IOException e) {
      // A failed header read closes the stream and returns null.
      logger.error("Problem reading TIFF file",e);
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ex) {
        }
      }
      return null;
    }
    if (info == null) {
      return null;
    }
    return openInfos(info);
  }

  ImagePlusEigen openInfos(FileInfo[] info) {
    if (info == null) {
      return null;
    }
    ImagePlusEigen ip = null;
    // Several directory entries go to openTiffStack. A single image is read from the current
    // stream through ImageFileOpenerUtil.
    if (info.length > 1) {
      ip = openTiffStack(info);
    } else {
      info[0].inputStream = stream;
      ImageFileOpenerUtil fo = new ImageFileOpenerUtil(info[0]);

      // check for beagle hole
      if (info[0].fileType == FileInfo.GRAY16_UNSIGNED) {
        String[] mess = new String[3];
        mess[0] =
            "Please select the type of the file:";
        mess[1] = "Is it a Beaglehole ellipsometry data image file";
        mess[2] = "Or a regular image file";
        String[] choices = new String[] {"Beaglehole data", "Standard Image"};
        int opt  = Handler.instance().popOptionDialog(mess,
                                                      "File type selection",
                                                      "info", choices, choices[1]);
        // Only a dialog result equal to JOptionPane.OK_OPTION switches to Beaglehole mode and BIL
        // reading; any other answer opens the file as a regular image.
        if (opt == JOptionPane.OK_OPTION) {
          beagleholeMode = true;
          fo.setBilFile(true);
        }
      }

      ip = fo.open();
    }

    return ip;
  }

  /**
   * When the entries are contiguous, areStackCompatible has set nImages on the first entry, so the
   * whole stack is read in one go. Otherwise slices are read one by one, skipping the gaps between
   * their offsets.
   */
  public ImagePlusEigen openTiffStack(FileInfo[] info) {
    if (info.length > 1) {
      if (!areStackCompatible(info)) {
        return null;
      }
    }
    // create stack
    FileInfo fi = info[0];
    if (fi.nImages > 1) {
      return new ImageFileOpenerUtil(fi).open();
    }

    ColorModel cm = createColorModel(info[0]);
    ImageStack stack = new ImageStack(fi.width, fi.height, cm);

    int skipCount = fi.offset;
    int bytesPerPixel = fi.getBytesPerPixel();
    int size = fi.width * fi.height * bytesPerPixel;
    if (info[0].fileType == FileInfo.GRAY12_UNSIGNED) {
      // 12-bit pixels take 1.5 bytes, rounded up to an even count. Example: 101x101 gives 15301.5,
      // cast to 15301, then raised to 15302.
      size = (int) (fi.width * fi.height * 1.5);
      if ((size & 1) == 1) {
        size++;
      }
    }
    Object pixels;
    int totalRead = 0;

    InputStream is = null;
    try {
      int nSlices = info.length;
      is = openInputStream(fi);
      ImageReader reader = new ImageReader(fi);

      for (int i = 0; i < nSlices; i++) {

        pixels = reader.readPixels(is, skipCount);
        if (pixels == null) {
          break;
        }
        // totalRead counts bytes consumed so far, and the next skip is the next offset minus that
        // count. Example: offset 8 and size 1000 give 1008, so a next offset of 1100 skips 92
        // bytes. A negative skip means the entries are out of order.
        totalRead += skipCount + size;
        skipCount = 0;
        if (i < nSlices - 1) {
          skipCount = info[i + 1].offset - totalRead;
          if (skipCount < 0) {
            throw new IOException("Images are not in order");
          }
        }

        // a triple image is split into three slices
        if (fi.fileType == FileInfo.RGB48) {

          Object[] pixelArray = (Object[]) pixels;
          stack.addSlice(null, pixelArray[0]);
          stack.addSlice(null, pixelArray[1]);
          stack.addSlice(null, pixelArray[2]);
          isRGB48 = true;

        } else {

          stack.addSlice(null, pixels);
        }
      }

      is.close();
    } catch (Exception e) {
      // if reading stack image, ignore truncated file and return what we got
      IJ.write("" + e);
    } catch (OutOfMemoryError m) {
      IJ.outOfMemory(fi.fileName);
      // After running out of memory, the last two slices are dropped to free space.
      stack.deleteLastSlice();
      stack.deleteLastSlice();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }

    if (stack.getSize() == 0) {
      return null;
    }

    // For 16-bit, 12-bit, float and RGB48 data, the first slice's display range is reset to its
    // actual minimum and maximum.
    if ( (fi.fileType == FileInfo.GRAY16_UNSIGNED) ||
         (fi.fileType == FileInfo.GRAY12_UNSIGNED) ||
         (fi.fileType == FileInfo.GRAY32_FLOAT) ||
				 (fi.fileType == FileInfo.RGB48) ) {
      ImageProcessor ip = stack.getProcessor(1);
      ip.resetMinAndMax();
      stack.update(ip);
    }

    // Inverts every slice when the TIFF marks white as zero.
    if (fi.whiteIsZero) {
      new StackProcessor(stack, stack.getProcessor(1)).invert();
    }

    ImagePlusEigen impl = new ImagePlusEigen(fi.fileName, stack);
    new ImageFileOpenerUtil(fi).setCalibration(impl);
    impl.setFileInfo(fi);
    return impl;
  }

  /**
   * Builds an 8-bit palette model when the entry has a colour LUT; otherwise it builds a grayscale
   * model, inverted when white is zero.
   */
  ColorModel createColorModel(FileInfo fi) {
    if ((fi.fileType == FileInfo.COLOR8 && fi.lutSize > 0)) {
      return new IndexColorModel(8, fi.lutSize, fi.reds, fi.greens, fi.blues);
    } else {
      return LookUpTable.createGrayscaleColorModel(fi.whiteIsZero);
    }
  }

  /**
   * The return value depends only on matching type, width and height. Contiguity, meaning each
   * offset equals the first plus i times the slice size, only decides whether nImages is set.
   * Example: offset 8 and slice size 4096 put slice 2 at 8200. RGB48 stacks never get nImages set.
   */
  boolean areStackCompatible(FileInfo[] info) {
    boolean compatible = true;
    boolean contiguous = true;
    int offset = info[0].offset;
    int size = info[0].width * info[0].height * info[0].getBytesPerPixel();
    for (int i = 1; i < info.length; i++) {
      compatible &= info[i].fileType == info[0].fileType &&
          info[i].width == info[0].width &&
          info[i].height == info[0].height;
      contiguous &= info[i].offset == offset + i * size;
    }
    if (contiguous && info[0].fileType != FileInfo.RGB48) {
      info[0].nImages = info.length;
    }
    return compatible;
  }

  /**
   * Prefers the stream already attached to the entry, then the URL followed by the file name, then
   * the directory followed by the file name; a directory path yields null.
   */
  InputStream openInputStream(FileInfo fi)
      throws IOException, MalformedURLException {
    InputStream is;

    if (fi.inputStream != null) {
      is = fi.inputStream;
    } else if (fi.url != null && !fi.url.equals("")) {
      is = (new URL(fi.url + fi.fileName)).openStream();
    } else {
      File f = new File(fi.directory + fi.fileName);
      if ( (f == null) || f.isDirectory()) {
        is = null;
      } else {
        is = new FileInputStream(f);
      }

    }
    return is;
  }
}
