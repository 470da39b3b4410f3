package lordano.image;

import ij.ImagePlus;
import ij.plugin.FITS_Reader;

import java.io.File;
import java.io.InputStream;

/**
 * Reads FITS (astronomical) images, through ImageJ's FITS reader, from a file or from an archive entry. The result is a standard image.
 */
public class FITSReader extends ImageJFileReader {

  public FITSReader(File file) {
    super(file);
  }

  public FITSReader(InputStream stream, String directory, String fileName, boolean useUrl) {
    super(stream, fileName, directory, useUrl);
  }

  protected ImagePlus open(String path, String fileName) {
    FITS_Reader reader = new FITS_Reader();
    reader.run(path);
    return reader;
  }
}
