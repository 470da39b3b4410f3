package lordano.image;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.gui.Toolbar;
import ij.process.ImageProcessor;

/**
 * Etches the outline of the image's current ROI into its pixels in the foreground colour.
 */
public class ImageFiller {

  private ImagePlus imp;

  public ImageFiller(ImagePlus imp) {
    this.imp = imp;
  }

  /** Does nothing when the image has no ROI. */
  public void draw() {
    Roi roi = imp.getRoi();
    if (roi == null)
      return;
    ImageProcessor ip = imp.getProcessor();
    ip.setColor(Toolbar.getForegroundColor());
    roi.drawPixels(ip);
    imp.updateAndDraw();
  }
}
