package ij.gui;

import ij.process.ImageProcessor;
import ij.process.MeasBackup;

/**
 * A straight line ROI read point by point: one sample per pixel of length from the start to the
 * end point, both included, each at the nearest pixel. The values are the measured ones, so a
 * processed display does not change a line scan calculation.
 */
public class Linescan extends Line {

  private static final long serialVersionUID = 1L;

  public Linescan(Line line) {
    super(line.x1d, line.y1d, line.x2d, line.y2d);
    setName(line.getName());
    setImage(line.getImage());
  }

  /** The sample positions as x,y pairs: point i is at [2i], [2i+1]. */
  public int[] getCoordinates() {
    double dx = x2d - x1d, dy = y2d - y1d;
    int n = (int) Math.round(Math.sqrt(dx * dx + dy * dy));
    int[] coords = new int[2 * (n + 1)];
    for (int i = 0; i <= n; i++) {
      double f = n == 0 ? 0.0 : (double) i / n;
      coords[2 * i] = (int) Math.round(x1d + f * dx);
      coords[2 * i + 1] = (int) Math.round(y1d + f * dy);
    }
    return coords;
  }

  /** The measured values at getCoordinates(); NaN outside the image or without an image. */
  public double[] getMesPixels() {
    int[] coords = getCoordinates();
    double[] values = new double[coords.length / 2];
    ImageProcessor ip = imp == null ? null : imp.getProcessor();
    for (int i = 0; i < values.length; i++)
      values[i] = ip == null ? Double.NaN
          : MeasBackup.getMesPixelValue(ip, coords[2 * i], coords[2 * i + 1]);
    return values;
  }
}
