package lordano.utils.chart;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.utils.table.EvalSpectraTableModel;

/**
 * Chart series of one output column of an evaluated spectra table over its variable (column 0).
 * On a log scale Y is log10 of the value. Follows the changes of the table.
 */
public class SimulationChartDataModel2D extends SimulationChartableModel2D {
  /** decades of positive data from which a log scale is chosen */
  private static final double LOG_DECADES = 3.0;

  private EvalSpectraTableModel m_table;
  private int m_column = 1;
  private boolean m_logScale;
  private double m_minX = -Double.MAX_VALUE;
  private double m_maxX = Double.MAX_VALUE;
  private int[] m_rows = new int[0];

  public SimulationChartDataModel2D(EvalSpectraTableModel table) {
    m_table = table;
    table.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        updatePlot();
      }
    });
  }

  /**
   * Shows the given column; the scale becomes logarithmic when its values are all positive and
   * span more than three decades.
   */
  public void setDisplayedSeries(int column) {
    m_column = column;
    m_logScale = false;
    selectRows();
    double[] y = getMinMaxY();
    m_logScale = y[0] > 0 && Math.log10(y[1] / y[0]) > LOG_DECADES;
  }

  public boolean isLogScale() {
    return m_logScale;
  }

  public void setLogScale(boolean logScale) {
    m_logScale = logScale;
    fireChange();
  }

  /** Re-reads the table and tells the chart. */
  public void updatePlot() {
    selectRows();
    fireChange();
  }

  /** rows inside the X limits with a value in the column (and positive on a log scale) */
  private void selectRows() {
    int n = 0;
    int[] rows = new int[m_table.getRowCount()];
    for (int row = 0; row < rows.length; row++) {
      double x = value(row, 0);
      double y = value(row, m_column);
      if (!Double.isNaN(y) && x >= m_minX && x <= m_maxX) {
        rows[n++] = row;
      }
    }
    m_rows = new int[n];
    System.arraycopy(rows, 0, m_rows, 0, n);
  }

  private double value(int row, int col) {
    Object v = m_table.getValueAt(row, col);
    return v == null ? Double.NaN : ((Double) v).doubleValue();
  }

  public int getPointCount() {
    return m_rows.length;
  }

  public double getXValue(int index) {
    return value(m_rows[index], 0);
  }

  /** NaN for a non-positive value on a log scale */
  public double getYValue(int index) {
    double y = value(m_rows[index], m_column);
    if (m_logScale) {
      return y > 0 ? Math.log10(y) : Double.NaN;
    }
    return y;
  }

  public String getSeriesName() {
    return m_table.getColumnName(m_column);
  }

  public String getSpecName() {
    return m_table.getColumnName(m_column);
  }

  public int getSpecType() {
    return 0;
  }

  public boolean isDataSelected() {
    return true;
  }

  public String getLabelX() {
    return m_table.getColumnName(0);
  }

  public String getLabelYL() {
    String label = ElliDerivConstants.getMatchingDisplayLabel(getSeriesName());
    return m_logScale ? "LOG " + label : label;
  }

  public void limitXRange(double min, double max) {
    m_minX = min;
    m_maxX = max;
    updatePlot();
  }
}
