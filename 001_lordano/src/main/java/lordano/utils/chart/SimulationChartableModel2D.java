package lordano.utils.chart;

import lt.monarch.chart.AbstractChartDataModel;
import lt.monarch.chart.ChartDataModel;

/**
 * A series of a spectra chart: its points, names, axis labels and the spectrum type that picks the
 * colour coding.
 */
public abstract class SimulationChartableModel2D extends AbstractChartDataModel {

  /** unique name of the series in a chart */
  public abstract String getSeriesName();

  /** name of the record (spectrum set) the series comes from */
  public abstract String getSpecName();

  /** 0 simulation, 1 calculation, 2 measurement, 3 batch, or a processing type */
  public abstract int getSpecType();

  /** false when the series is switched off (deselected spectrum) */
  public abstract boolean isDataSelected();

  public abstract String getLabelX();

  public abstract String getLabelYL();

  /** Keeps only the points with min &lt;= x &lt;= max. */
  public abstract void limitXRange(double min, double max);

  public double[] getMinMaxX() {
    return minMax(this, true, 0.0);
  }

  public double[] getMinMaxY() {
    return minMax(this, false, 0.0);
  }

  /** {min, max} over the finite x (or y) values of m, {0, emptyMax} when there are none */
  static double[] minMax(ChartDataModel m, boolean x, double emptyMax) {
    double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE};
    for (int i = 0; i < m.getPointCount(); i++) {
      double v = x ? m.getXValue(i) : m.getYValue(i);
      if (!Double.isNaN(v) && !Double.isInfinite(v)) {
        range[0] = Math.min(range[0], v);
        range[1] = Math.max(range[1], v);
      }
    }
    if (range[0] > range[1]) {
      range[0] = 0.0;
      range[1] = emptyMax;
    }
    return range;
  }
}
