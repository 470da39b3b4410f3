package lordano.utils.chart;

import lt.monarch.chart.mapper.ScrollableMathAxisMapper;

/**
 * Scrollable axis mapper whose labels have a set number of decimals; on a log scale the mapped
 * values are log10 of the data, and the labels show the data values (10 to the power).
 */
public class TFCScrollMathAxisMapper extends ScrollableMathAxisMapper {
  private int m_precision = -1;
  private boolean m_logScale;

  public TFCScrollMathAxisMapper(double min, double max) {
    super(min, max);
  }

  /** decimals of the labels; negative for as many as the step needs */
  public void setPrecision(int precision) {
    m_precision = precision;
    getVisibleRange().setPrecisionPlaces(precision);
  }

  public void setLogScale(boolean logScale) {
    m_logScale = logScale;
  }

  public String getLabel(double value) {
    if (!m_logScale) {
      return super.getLabel(value);
    }
    double v = Math.pow(10.0, value);
    return m_precision < 0 ? String.valueOf((float) v) : String.format("%." + m_precision + "e", v);
  }
}
