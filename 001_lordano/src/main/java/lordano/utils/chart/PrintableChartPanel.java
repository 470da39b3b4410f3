/*
 * Prints the panel as one page: the origin moves to the page's printable area, and the panel is
 * shrunk, never enlarged, by one factor for both axes so that it fits.
 */
package lordano.utils.chart;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import lt.monarch.chart.swing.JChartPanel;
import lt.monarch.chart.view.LabeledChart;

/** Chart panel that can be printed: the chart is scaled to fit the page. */
public class PrintableChartPanel extends JChartPanel implements Printable {
  private static final long serialVersionUID = 1L;

  public PrintableChartPanel(LabeledChart chart) {
    super(chart);
  }

  public int print(Graphics g, PageFormat pf, int page) {
    if (page > 0) {
      return NO_SUCH_PAGE;
    }
    Graphics2D g2 = (Graphics2D) g;
    g2.translate(pf.getImageableX(), pf.getImageableY());
    // Math.max(1, ...) keeps a zero panel size from causing a division by zero; for example, a
    // 1000x500 panel on a 500x700 area gives min(0.5, 1.4) = 0.5.
    double scale = Math.min(pf.getImageableWidth() / Math.max(1, getWidth()),
                            pf.getImageableHeight() / Math.max(1, getHeight()));
    if (scale < 1.0) {
      g2.scale(scale, scale);
    }
    printAll(g2);
    return PAGE_EXISTS;
  }
}
