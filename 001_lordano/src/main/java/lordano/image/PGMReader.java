package lordano.image;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.PGM_Reader;

import java.io.File;
import java.io.InputStream;

/**
 * Reads PGM/PBM/PPM images, through ImageJ's PGM reader, from a file or from an archive entry. The result is a standard image.
 */
public class PGMReader extends ImageJFileReader {

  public PGMReader(File file) {
    super(file);
  }

  public PGMReader(InputStream stream, String directory, String fileName, boolean useUrl) {
    super(stream, fileName, directory, useUrl);
  }

  protected ImagePlus open(String path, String fileName) throws Exception {
    ImageStack stack = new PGM_Reader().openFile(path);
    return stack == null ? null : new ImagePlus(fileName, stack);
  }
}
