package lordano.image;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileInfo;
import ij.plugin.PGM_Reader;

import java.io.File;
import java.io.InputStream;

import org.apache.log4j.Category;

/**
 * Reads PGM/PBM/PPM images, through ImageJ's PGM reader, from a file or from an archive entry. The result is a standard image.
 */
public class PGMReader implements ImageReaderEigen {

  private static Category logger = Category.getInstance(PGMReader.class.getName());

  private File file;
  private InputStream stream;
  private String directory;
  private String fileName;
  private boolean useUrl;

  public PGMReader(File file) {
    this.file = file;
    directory = file.getParent() + File.separator;
    fileName = file.getName();
  }

  public PGMReader(InputStream stream, String directory, String fileName, boolean useUrl) {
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
      ImageStack stack = new PGM_Reader().openFile(source.getPath());
      ImagePlus imp = stack == null ? null : new ImagePlus(fileName, stack);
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
