package lordano.image;

import ij.ImagePlus;
import ij.plugin.BMP_Reader;

import java.io.File;
import java.io.InputStream;

/**
 * Reads BMP images, through ImageJ's BMP reader, from a file or from an archive entry. The result is a standard image.
 */
public class BMPReader extends ImageJFileReader {

  public BMPReader(File file) {
    super(file);
  }

  public BMPReader(InputStream stream, String fileName, String directory, boolean useUrl) {
    super(stream, fileName, directory, useUrl);
  }

  protected ImagePlus open(String path, String fileName) {
    BMP_Reader reader = new BMP_Reader();
    reader.run(path);
    return reader;
  }
}
