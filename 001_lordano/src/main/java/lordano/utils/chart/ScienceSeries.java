/*
 * In candle mode each sample of the BatchChartDataModel becomes a vertical bar from its value
 * minus to its value plus its confidence limit, capped by 6-pixel ticks, with an 8-pixel tick at
 * the value. Any other mode uses the connected line drawing of ConnectedSeries.
 */
package lordano.utils.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.chart2D.ConnectedSeries;

/**
 * Series of batch samples drawn as a line (mode 2) or as candles from the low to the high value
 * of each sample (mode 1).
 */
public class ScienceSeries extends ConnectedSeries {
  public static final int CANDLES = 1;
  public static final int LINE = 2;

  private int m_drawMode = LINE;
  private Color m_candleColor = Color.black;

  public ScienceSeries(BatchChartDataModel model, AxisMapper xMapper, AxisMapper yMapper) {
    super(model, xMapper, yMapper);
  }

  public void setDrawMode(int mode) {
    m_drawMode = mode;
  }

  public void setCandleColor(Color color) {
    m_candleColor = color;
  }

  public void draw(Graphics2D g, Rectangle plot) {
    if (m_drawMode != CANDLES) {
      super.draw(g, plot);
      return;
    }
    if (xMapper == null || yMapper == null) {
      return;
    }
    BatchChartDataModel data = (BatchChartDataModel) model;
    // Drawing on a copy of the graphics, clipped to the plot, keeps this colour and clip from
    // leaking into other series, and dispose releases the copy.
    Graphics2D g2 = (Graphics2D) g.create();
    g2.clip(plot);
    g2.setColor(m_candleColor);
    for (int i = 0; i < data.getPointCount(); i++) {
      // X is mapped once and shared by all three points, so the bar and its ticks stand on one
      // vertical line.
      double x = xMapper.map(data.getXValue(i));
      Point2D low = plane.map(x, yMapper.map(data.getLowValue(i)), plot);
      Point2D high = plane.map(x, yMapper.map(data.getHighValue(i)), plot);
      Point2D mid = plane.map(x, yMapper.map(data.getYValue(i)), plot);
      g2.draw(new Line2D.Double(low, high));
      g2.draw(new Line2D.Double(low.getX() - 3, low.getY(), low.getX() + 3, low.getY()));
      g2.draw(new Line2D.Double(high.getX() - 3, high.getY(), high.getX() + 3, high.getY()));
      g2.draw(new Line2D.Double(mid.getX() - 4, mid.getY(), mid.getX() + 4, mid.getY()));
    }
    g2.dispose();
  }
}
