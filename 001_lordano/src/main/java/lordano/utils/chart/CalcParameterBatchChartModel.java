package lordano.utils.chart;

import java.util.Vector;

import lordano.core.Math.Parameter;
import lordano.core.Math.Statistics;

/**
 * Chart series of one parameter over the records of a batch calculation: X is the record number
 * (from 1), Y the parameter value of that record.
 */
public class CalcParameterBatchChartModel extends SimulationChartableModel2D {
  private Vector m_records;
  private int m_paramIndex;
  private String m_signature;
  private double m_minX = -Double.MAX_VALUE;
  private double m_maxX = Double.MAX_VALUE;
  /** indices of the records shown */
  private int[] m_shown;

  /** records holds Statistics.Record objects; paramIndex picks the parameter of each record. */
  public CalcParameterBatchChartModel(Vector records, int paramIndex, String signature) {
    m_records = records;
    m_paramIndex = paramIndex;
    m_signature = signature;
    select();
  }

  private void select() {
    int n = 0;
    int[] shown = new int[m_records.size()];
    for (int i = 0; i < shown.length; i++) {
      if (i + 1 >= m_minX && i + 1 <= m_maxX) {
        shown[n++] = i;
      }
    }
    m_shown = new int[n];
    System.arraycopy(shown, 0, m_shown, 0, n);
  }

  private Parameter getParameter(int record) {
    return (Parameter) ((Statistics.Record) m_records.get(record)).m_param.get(m_paramIndex);
  }

  public int getPointCount() {
    return m_shown.length;
  }

  public double getXValue(int index) {
    return m_shown[index] + 1;
  }

  public double getYValue(int index) {
    return getParameter(m_shown[index]).getDisplayValueNumber();
  }

  public String getSeriesName() {
    return getParameter(0).getName() + "@" + m_signature;
  }

  public String getSpecName() {
    return m_signature;
  }

  public int getSpecType() {
    return 3;
  }

  public boolean isDataSelected() {
    return true;
  }

  public String getLabelX() {
    return "Record";
  }

  public String getLabelYL() {
    Parameter p = getParameter(0);
    String unit = p.getUnitLabel();
    return unit == null || unit.length() == 0 ? p.getName() : p.getName() + "[" + unit + "]";
  }

  public void limitXRange(double min, double max) {
    m_minX = min;
    m_maxX = max;
    select();
    fireChange();
  }
}
