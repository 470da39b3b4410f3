package lordano.image;

import ij.ImagePlus;
import ij.io.FileInfo;
import ij.plugin.FITS_Reader;

import java.io.File;
import java.io.InputStream;

import org.apache.log4j.Category;

/**
 * Reads FITS (astronomical) images, through ImageJ's FITS reader, from a file or from an archive entry. The result is a standard image.
 */
public class FITSReader implements ImageReaderEigen {

  private static Category logger = Category.getInstance(FITSReader.class.getName());

  private File file;
  private InputStream stream;
  private String directory;
  private String fileName;
  private boolean useUrl;

  public FITSReader(File file) {
    this.file = file;
    directory = file.getParent() + File.separator;
    fileName = file.getName();
  }

  public FITSReader(InputStream stream, String directory, String fileName, boolean useUrl) {
    this.stream = stream;
    this.directory = directory;
    this.fileName = fileName;
    this.useUrl = useUrl;
  }

  /** Returns null when the image cannot be read. */
  public ImagePlusEigen getImage() {
    ImagePlusEigen image = null;
    try {
      File source = file != null ? file : ImageFileOpenerUtil.copyToTempFile(stream, fileName);
      FITS_Reader reader = new FITS_Reader();
      reader.run(source.getPath());
      ImagePlus imp = reader;
      if (imp == null || imp.getWidth() == 0)
        return null;
      image = imp.getStackSize() > 1 ? new ImagePlusEigen(fileName, imp.getStack())
          : new ImagePlusEigen(fileName, imp.getProcessor());
      image.setCalibration(imp.getCalibration());
      image.setDataType(ImagePlusEigen.ORIGINAL_IMAGE_DATA);
      FileInfo fi = imp.getOriginalFileInfo() != null ? imp.getOriginalFileInfo() : new FileInfo();
      fi.fileName = fileName;
      fi.directory = directory;
      // For URL sources the directory string also serves as the URL.
      if (useUrl)
        fi.url = directory;
      image.setFileInfo(fi);
    } catch (Exception e) {
      logger.error("Problem reading image " + fileName, e);
    }
    return image;
  }
}
