/*
 * Stores y(x) series added through addSeries and draws them when Swing repaints the panel; clear
 * and addSeries both request a repaint. On each paint, range computes one set of bounds over every
 * series. Each finite point is then mapped linearly into a box inset by MARGIN on all sides, and
 * the y axis is flipped because screen y grows downward.
 */
package lordano.ui.dialog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;

import javax.swing.JPanel;

import lordano.utils.UtilsLeo;

/**
 * Plain line plot of y(x) series on one pair of axes, with min/max ticks and a legend. Used by the
 * error plot and the batch trend plot.
 */
class XYPlotPanel extends JPanel {

  /**
   * A series takes its colour from its index modulo the array length, so a ninth series is blue
   * again.
   */
  private static final Color[] COLORS = {Color.blue, Color.red, new Color(0, 140, 0), Color.magenta,
      Color.orange, Color.cyan.darker(), Color.darkGray, Color.pink.darker()};
  private static final int MARGIN = 50;

  /**
   * Holds Series objects in the order they were added; that index sets each series' colour and its
   * legend row.
   */
  private ArrayList m_series = new ArrayList();
  private String m_xTitle = "";

  private static class Series {
    String label;
    double[] x, y;
    boolean dashed;
  }

  XYPlotPanel() {
    super(true);
    setBackground(Color.white);
    setPreferredSize(new Dimension(450, 300));
  }

  void setXTitle(String title) {
    m_xTitle = title == null ? "" : title;
  }

  void clear() {
    m_series.clear();
    repaint();
  }

  /** x and y pair up by index; non-finite points are skipped. */
  void addSeries(String label, double[] x, double[] y, boolean dashed) {
    Series s = new Series();
    s.label = label;
    // Only the array references are stored, so later changes to the caller's arrays show on the
    // next repaint.
    s.x = x;
    s.y = y;
    s.dashed = dashed;
    m_series.add(s);
    repaint();
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    double[] r = range();
    // A panel 100 pixels or less in either direction leaves no plot area, and nothing is drawn.
    int w = getWidth() - 2 * MARGIN, h = getHeight() - 2 * MARGIN;
    if (r == null || w <= 0 || h <= 0)
      return;
    FontMetrics fm = g2.getFontMetrics();
    g2.setColor(Color.black);
    g2.drawRect(MARGIN, MARGIN, w, h);
    g2.drawString(UtilsLeo.trimDoubleToString(r[0], 3), MARGIN, MARGIN + h + fm.getHeight());
    String s = UtilsLeo.trimDoubleToString(r[1], 3);
    g2.drawString(s, MARGIN + w - fm.stringWidth(s), MARGIN + h + fm.getHeight());
    g2.drawString(m_xTitle, MARGIN + (w - fm.stringWidth(m_xTitle)) / 2, MARGIN + h + fm.getHeight());
    // The y maximum is drawn at the top edge and the y minimum at the bottom edge, both at x = 2.
    g2.drawString(UtilsLeo.trimDoubleToString(r[3], 3), 2, MARGIN + fm.getAscent());
    g2.drawString(UtilsLeo.trimDoubleToString(r[2], 3), 2, MARGIN + h);
    for (int i = 0; i < m_series.size(); i++) {
      Series se = (Series) m_series.get(i);
      Color c = COLORS[i % COLORS.length];
      g2.setColor(c);
      g2.setStroke(se.dashed ? new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
          10f, new float[] {6f, 4f}, 0f) : new BasicStroke(1.5f));
      int px = 0, py = 0;
      boolean first = true;
      // Entries past the shorter of the two arrays are ignored.
      for (int j = 0; j < Math.min(se.x.length, se.y.length); j++) {
        if (!finite(se.x[j], se.y[j]))
          continue;
        // With x from 0 to 10 and w = 350, the value 5 maps to 50 + 175 = 225.
        int x = MARGIN + (int) Math.round((se.x[j] - r[0]) / (r[1] - r[0]) * w);
        // A point at ymin lands on the bottom edge, MARGIN + h.
        int y = MARGIN + h - (int) Math.round((se.y[j] - r[2]) / (r[3] - r[2]) * h);
        // A skipped point does not break the line; the last drawn point is joined to the next
        // finite one.
        if (!first)
          g2.drawLine(px, py, x, y);
        g2.fillRect(x - 2, y - 2, 4, 4);
        px = x;
        py = y;
        first = false;
      }
      // The legend is right-aligned inside the box, one font height per series.
      g2.drawString(se.label, MARGIN + w - fm.stringWidth(se.label) - 5,
          MARGIN + (i + 1) * fm.getHeight());
    }
  }

  /** {xmin, xmax, ymin, ymax} over all finite points, widened when flat; null without points. */
  private double[] range() {
    // The bounds start at the extremes so that the first finite point replaces them.
    double[] r = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
    boolean any = false;
    for (int i = 0; i < m_series.size(); i++) {
      Series s = (Series) m_series.get(i);
      for (int j = 0; j < Math.min(s.x.length, s.y.length); j++) {
        if (!finite(s.x[j], s.y[j]))
          continue;
        r[0] = Math.min(r[0], s.x[j]);
        r[1] = Math.max(r[1], s.x[j]);
        r[2] = Math.min(r[2], s.y[j]);
        r[3] = Math.max(r[3], s.y[j]);
        any = true;
      }
    }
    if (!any)
      return null;
    for (int k = 0; k < 4; k += 2) {
      if (r[k + 1] - r[k] < 1e-12) {
        // This keeps the divisor in paintComponent non-zero: flat values of 5 become 4.95 to 5.05,
        // and flat zeros become -0.01 to 0.01.
        double d = Math.max(Math.abs(r[k]) * 0.01, 0.01);
        r[k] -= d;
        r[k + 1] += d;
      }
    }
    return r;
  }

  private static boolean finite(double x, double y) {
    return !Double.isNaN(x) && !Double.isInfinite(x) && !Double.isNaN(y) && !Double.isInfinite(y);
  }
}
