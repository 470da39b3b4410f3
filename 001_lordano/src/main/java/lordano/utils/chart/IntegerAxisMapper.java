package lordano.utils.chart;

import lt.monarch.chart.mapper.ScrollableMathAxisMapper;

/**
 * Scrollable axis over sample positions 0, 1, 2, ... labelled with the name given to each
 * position (the plain number where there is none). The range grows as samples arrive.
 */
public class IntegerAxisMapper extends ScrollableMathAxisMapper {
  private String[] m_labels;

  public IntegerAxisMapper(String[] labels, double min, double max) {
    super(min, max);
    m_labels = labels == null ? new String[0] : labels.clone();
  }

  /**
   * Names position (growing the range when it lies beyond) and scrolls so that it is the last
   * one shown, keeping the visible width.
   */
  public void updateMapper(int position, String label) {
    if (position >= m_labels.length) {
      String[] labels = new String[position + 1];
      System.arraycopy(m_labels, 0, labels, 0, m_labels.length);
      m_labels = labels;
    }
    m_labels[position] = label;
    double min = getRange().getMin();
    double max = getRange().getMax();
    double width = getViewRange().getLength() * (max - min);
    if (position > max) {
      setRange(min, position + width);
      max = position + width;
    }
    double last = Math.max(position, min + width);
    setVisibleRange(last - width, last);
  }

  public String getLabel(double value) {
    int i = (int) Math.round(value);
    if (Math.abs(value - i) > 1e-6 || i < 0) {
      return "";
    }
    return (i < m_labels.length && m_labels[i] != null) ? m_labels[i] : String.valueOf(i);
  }
}
