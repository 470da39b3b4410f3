package lordano.utils.chart;

import java.util.ArrayList;

import lt.monarch.chart.AbstractChartDataModel;
import lt.monarch.chart.mapper.MathAxisMapper;

import lordano.core.Math.Parameter;

/**
 * Samples of one parameter in a dynamic batch: X is the sample position, Y the value; the
 * confidence limit of each sample gives its low and high value (the candle).
 */
public class BatchChartDataModel extends AbstractChartDataModel {
  private ArrayList m_positions = new ArrayList();
  private ArrayList m_values = new ArrayList();
  private ArrayList m_limits = new ArrayList();
  private MathAxisMapper m_mapper;

  /** The Y mapper is widened to take in the candles of new samples. */
  public void setMapper(MathAxisMapper mapper) {
    m_mapper = mapper;
  }

  /** Adds the sample (value and confidence limit of the parameter named name) at position. */
  public void addSequenceElement(Parameter value, String name, int position) {
    m_positions.add(new Double(position));
    m_values.add(new Double(value.getValue()));
    m_limits.add(new Double(Math.abs(value.getConfLimit())));
    if (m_mapper != null && getPointCount() > 0) {
      int last = getPointCount() - 1;
      double low = Math.min(getLowValue(last), m_mapper.getRange().getMin());
      double high = Math.max(getHighValue(last), m_mapper.getRange().getMax());
      if (low < m_mapper.getRange().getMin() || high > m_mapper.getRange().getMax()) {
        m_mapper.setRange(low, high);
      }
    }
    fireChange();
  }

  public int getPointCount() {
    return m_values.size();
  }

  public double getXValue(int index) {
    return ((Double) m_positions.get(index)).doubleValue();
  }

  public double getYValue(int index) {
    return ((Double) m_values.get(index)).doubleValue();
  }

  public double getLowValue(int index) {
    return getYValue(index) - ((Double) m_limits.get(index)).doubleValue();
  }

  public double getHighValue(int index) {
    return getYValue(index) + ((Double) m_limits.get(index)).doubleValue();
  }
}
