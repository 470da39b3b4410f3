package ij.io;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes one image as GIF: either 8-bit pixels with their colour table (a gray table when none is
 * given) or any AWT image, whose colours are then reduced to 256.
 */
public class GifEncoder {

  private BufferedImage image;

  public GifEncoder(int width, int height, byte[] pixels, byte[] reds, byte[] greens, byte[] blues) {
    if (reds == null || greens == null || blues == null) {
      reds = new byte[256];
      for (int i = 0; i < 256; i++)
        reds[i] = (byte) i;
      greens = blues = reds;
    }
    IndexColorModel cm = new IndexColorModel(8, reds.length, reds, greens, blues);
    image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, cm);
    image.getRaster().setDataElements(0, 0, width, height, pixels);
  }

  public GifEncoder(Image img) {
    image = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.drawImage(img, 0, 0, null);
    g.dispose();
  }

  public void write(OutputStream out) throws IOException {
    if (!ImageIO.write(image, "gif", out))
      throw new IOException("No GIF writer available");
  }
}
