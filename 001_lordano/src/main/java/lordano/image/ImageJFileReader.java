package lordano.image;

import ij.ImagePlus;
import ij.io.FileInfo;

import java.io.File;
import java.io.InputStream;

import org.apache.log4j.Category;

/**
 * Base of the readers that open an image through an ImageJ reader, from a file or from an archive
 * entry (copied to a temporary file first). The result is a standard image.
 */
public abstract class ImageJFileReader implements ImageReaderEigen {

  private File file;
  private InputStream stream;
  private String directory;
  private String fileName;
  private boolean useUrl;

  protected ImageJFileReader(File file) {
    this.file = file;
    directory = file.getParent() + File.separator;
    fileName = file.getName();
  }

  protected ImageJFileReader(InputStream stream, String fileName, String directory, boolean useUrl) {
    this.stream = stream;
    this.directory = directory;
    this.fileName = fileName;
    this.useUrl = useUrl;
  }

  /** Opens the image file at path with the ImageJ reader; null when nothing was read. */
  protected abstract ImagePlus open(String path, String fileName) throws Exception;

  /** Returns null when the image cannot be read. */
  public ImagePlusEigen getImage() {
    ImagePlusEigen image = null;
    try {
      File source = file != null ? file : ImageFileOpenerUtil.copyToTempFile(stream, fileName);
      ImagePlus imp = open(source.getPath(), fileName);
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
      Category.getInstance(getClass().getName()).error("Problem reading image " + fileName, e);
    }
    return image;
  }
}
