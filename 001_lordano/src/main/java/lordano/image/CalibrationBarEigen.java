package lordano.image;

import ij.ImagePlus;
import ij.measure.Calibration;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

import javax.swing.JScrollPane;

/**
 * The calibration bar beside an image: the colour table of the image from the bottom (display
 * minimum) to the top (display maximum), labelled with the calibrated values at bottom, middle
 * and top, the value unit after the top value. The bar is an image of its own, shown in an
 * ImagePanel.
 */
public class CalibrationBarEigen {

  static final int BAR_WIDTH = 100;
  static final int MIN_HEIGHT = 60;
  private static final int STRIP_X = 4, STRIP_WIDTH = 20, MARGIN = 6;

  private ImagePlus m_source;
  private ImagePlusEigen m_bar;

  /** A bar as high as the image. */
  public CalibrationBarEigen(ImagePlusEigen image) {
    init(image, image.getHeight());
  }

  /** A bar as high as the visible part of the image shown in the scroll pane. */
  public CalibrationBarEigen(JScrollPane scroll) {
    ImagePanel panel = (ImagePanel) scroll.getViewport().getView();
    init(panel.getImagePlus(), scroll.getViewport().getExtentSize().height);
  }

  private void init(ImagePlus source, int height) {
    m_source = source;
    m_bar = new ImagePlusEigen("Calibration bar",
        new ColorProcessor(BAR_WIDTH, Math.max(height, MIN_HEIGHT)));
    m_bar.setDataType(ImagePlusEigen.NONE);
    drawBar();
  }

  public ImagePanel getImageBar() {
    return m_bar.getImagePanel();
  }

  /** Redraws the bar after the colour table or display range of the image changed. */
  public void updateBar() {
    drawBar();
    m_bar.updateAndDraw();
  }

  private void drawBar() {
    ImageProcessor cp = m_bar.getProcessor();
    int h = cp.getHeight();
    cp.setColor(Color.white);
    cp.fill();
    ImageProcessor ip = m_source.getProcessor();
    ColorModel cm = ip != null && m_source.getType() != ImagePlus.COLOR_RGB ? ip.getColorModel() : null;
    int top = MARGIN, bottom = h - MARGIN - 1;
    for (int y = top; y <= bottom; y++) {
      int index = (int) Math.round(255.0 * (bottom - y) / Math.max(1, bottom - top));
      int rgb = cm instanceof IndexColorModel ? ((IndexColorModel) cm).getRGB(index)
          : (index << 16) | (index << 8) | index;
      cp.setColor(new Color(rgb));
      cp.drawLine(STRIP_X, y, STRIP_X + STRIP_WIDTH - 1, y);
    }
    cp.setColor(Color.black);
    cp.drawRect(STRIP_X - 1, top - 1, STRIP_WIDTH + 2, bottom - top + 3);
    if (ip == null)
      return;
    Calibration cal = m_source.getCalibration();
    double min = cal.getCValue(ip.getMin()), max = cal.getCValue(ip.getMax());
    cp.setFont(new Font("SansSerif", Font.PLAIN, 10));
    cp.setAntialiasedText(true);
    int x = STRIP_X + STRIP_WIDTH + 5;
    String unit = cal.getValueUnit();
    cp.drawString(label(max) + (unit != null && !unit.equals("Gray Value") ? " " + unit : ""), x, top + 10);
    if (bottom - top > 40)
      cp.drawString(label((min + max) / 2), x, (top + bottom) / 2 + 5);
    cp.drawString(label(min), x, bottom + 2);
  }

  private static String label(double v) {
    return Math.abs(v) >= 1000 || v == Math.rint(v) ? String.valueOf(Math.round(v))
        : String.valueOf(Math.round(v * 1000) / 1000.0);
  }
}
