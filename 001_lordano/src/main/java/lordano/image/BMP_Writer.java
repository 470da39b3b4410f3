package lordano.image;

import ij.ImagePlus;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes the displayed image (current slice, with its LUT and display range) as a 24-bit BMP.
 */
public class BMP_Writer {

  private ImagePlus image;

  public BMP_Writer(ImagePlus image) {
    this.image = image;
  }

  public boolean writeImage(OutputStream out) throws IOException {
    BufferedImage shown = image.getBufferedImage();
    BufferedImage rgb = new BufferedImage(shown.getWidth(), shown.getHeight(),
        BufferedImage.TYPE_INT_RGB);
    Graphics2D g = rgb.createGraphics();
    g.drawImage(shown, 0, 0, null);
    g.dispose();
    return ImageIO.write(rgb, "bmp", out);
  }
}
