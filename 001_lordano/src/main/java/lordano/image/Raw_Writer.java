package lordano.image;

import ij.io.FileInfo;
import ij.io.ImageWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the pixels of a FileInfo (one image or nImages slices) as raw data, without header, in
 * the byte order the FileInfo gives.
 */
public class Raw_Writer {

  private FileInfo fileInfo;

  public Raw_Writer(FileInfo fileInfo) {
    this.fileInfo = fileInfo;
  }

  public void write(OutputStream out) throws IOException {
    new ImageWriter(fileInfo).write(out);
  }
}
