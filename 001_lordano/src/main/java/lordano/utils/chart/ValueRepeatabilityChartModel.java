/*
 * Samples a Repeatability at m_numPoints evenly spaced values across its maximum range and serves
 * them as chart points. compute fills the arrays and update recomputes them. If createChart has
 * already built the mappers and y axis, update also rescales them and retitles the axis, then
 * fires a change. Until createChart runs, the mappers are null and update only recomputes and
 * notifies.
 */
package lordano.utils.chart;

import lt.monarch.chart.AbstractChartDataModel;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Grid;
import lt.monarch.chart.chart2D.Axis2DX;
import lt.monarch.chart.chart2D.Axis2DY;
import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.chart2D.ConnectedSeries;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.mapper.MathAxisMapper;
import lt.monarch.chart.view.LabeledChart;

import lordano.pse.Repeatability;

/**
 * Plot of the repeatability over the value range of its ranges: type 10 the absolute, type 20
 * the relative repeatability, at a given number of evenly spaced values.
 */
public class ValueRepeatabilityChartModel extends AbstractChartDataModel {
  /** item i selects type 10*(i+1) */
  public static final String[] label = {"Absolute repeatability", "Relative repeatability"};

  private Repeatability m_repeatability;
  /**
   * Type 20 selects relative repeatability; 10 and every other value select absolute.
   */
  private int m_type = 10;
  /**
   * compute divides by m_numPoints - 1, so setNumPoints keeps this at two or more.
   */
  private int m_numPoints = 2;
  private double[] m_x = new double[0];
  private double[] m_y = new double[0];
  private MathAxisMapper m_xMapper;
  private MathAxisMapper m_yMapper;
  private Axis2DY m_yAxis;

  public ValueRepeatabilityChartModel(Repeatability repeatability) {
    m_repeatability = repeatability;
    // Computed here so the point arrays and ranges exist before createChart reads them.
    compute();
  }

  /** 10 absolute, 20 relative */
  public void setType(int type) {
    m_type = type;
    update();
  }

  /** at least 2 */
  public void setNumPoints(int numPoints) {
    m_numPoints = Math.max(2, numPoints);
    update();
  }

  private void compute() {
    double[] range = m_repeatability.getMaxRange();
    int type = m_type == 20 ? Repeatability.RELATIVE : Repeatability.ABSOLUTE;
    m_x = new double[m_numPoints];
    m_y = new double[m_numPoints];
    for (int i = 0; i < m_numPoints; i++) {
      // Evenly spaced from range[0] to range[1]. For example, range {0, 10} with 3 points gives 0,
      // 5 and 10.
      m_x[i] = range[0] + (range[1] - range[0]) * i / (m_numPoints - 1);
      m_y[i] = m_repeatability.getRepeatability(type, m_x[i]);
    }
  }

  private void update() {
    compute();
    if (m_xMapper != null) {
      double[] x = range(m_x);
      double[] y = range(m_y);
      m_xMapper.setRange(x[0], x[1]);
      m_yMapper.setRange(y[0], y[1]);
      m_yAxis.setTitle(label[m_type == 20 ? 1 : 0]);
    }
    fireChange();
  }

  /** {min, max}, widened when both are equal */
  private static double[] range(double[] v) {
    double[] r = {Double.MAX_VALUE, -Double.MAX_VALUE};
    for (int i = 0; i < v.length; i++) {
      r[0] = Math.min(r[0], v[i]);
      r[1] = Math.max(r[1], v[i]);
    }
    // An empty array yields {0, 1}, so a mapper never receives MAX_VALUE bounds.
    if (r[0] > r[1]) {
      r[0] = 0.0;
      r[1] = 1.0;
    }
    else if (r[0] == r[1]) {
      // Equal values are widened by a tenth of their magnitude, for example 5 gives {4.5, 5.5},
      // and 0 gives {-1, 1}. This keeps the mapper range from being empty.
      double d = r[0] == 0.0 ? 1.0 : Math.abs(r[0]) / 10;
      r[0] -= d;
      r[1] += d;
    }
    return r;
  }

  public int getPointCount() {
    return m_x.length;
  }

  public double getXValue(int index) {
    return m_x[index];
  }

  public double getYValue(int index) {
    return m_y[index];
  }

  /** A panel with the plot of this model, which follows later changes of type and points. */
  public PrintableChartPanel createChart() {
    double[] x = range(m_x);
    double[] y = range(m_y);
    // Kept in fields so that update can rescale the same mappers and axis later.
    m_xMapper = new MathAxisMapper(x[0], x[1]);
    m_yMapper = new MathAxisMapper(y[0], y[1]);
    Axis2DX xAxis = new Axis2DX(m_xMapper);
    xAxis.setTitle("Value");
    m_yAxis = new Axis2DY(m_yMapper);
    m_yAxis.setTitle(label[m_type == 20 ? 1 : 0]);
    m_yAxis.setTitlePosition(1);
    ConnectedSeries series = new ConnectedSeries(this, xAxis, m_yAxis);
    series.setName("Repeatability");
    series.showMarkers(new SeriesRing().nextMarker());
    Chart2D chart = new Chart2D();
    chart.setObjects(new ChartObject[] {
        new Grid(new PlaneMapper2D(), m_xMapper, m_yMapper), xAxis, m_yAxis, series});
    chart.setXAxis(xAxis);
    chart.setYAxis(m_yAxis);
    LabeledChart labeled = new LabeledChart(chart);
    labeled.setTitle("Value dependent repeatability");
    return new PrintableChartPanel(labeled);
  }
}
