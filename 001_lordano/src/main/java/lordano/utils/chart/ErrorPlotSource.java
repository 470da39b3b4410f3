package lordano.utils.chart;

import java.util.Vector;

import lordano.core.Ellipsometry.ErrorSpectrum;

/**
 * Plot data of an error spectrum: the first row holds the variable values, then one row of
 * absolute errors per parameter.
 */
public class ErrorPlotSource implements ElliChartable {
  private ErrorSpectrum m_errSpec;
  /** Vector of Double Vectors, row 0 the X values */
  private Vector m_data = new Vector();

  public ErrorPlotSource(ErrorSpectrum errSpec) {
    m_errSpec = errSpec;
    int points = errSpec.getNumColumns();
    Vector x = new Vector(points);
    for (int i = 0; i < points; i++) {
      x.add(new Double(errSpec.getVarValue(i)));
    }
    m_data.add(x);
    for (int row = 0; row < errSpec.getNumRows(); row++) {
      Vector y = new Vector(points);
      for (int i = 0; i < points; i++) {
        y.add(new Double(errSpec.getError(row, i, ErrorSpectrum.Absolute)));
      }
      m_data.add(y);
    }
  }

  /** null outside the data */
  public Object getDataItem(int row, int column) {
    Vector v = getRow(row);
    return (v == null || column < 0 || column >= v.size()) ? null : v.get(column);
  }

  public Vector getRow(int row) {
    return (row < 0 || row >= m_data.size()) ? null : (Vector) m_data.get(row);
  }

  public int getDataInterpretation() {
    return 0;
  }

  public int getNumRows() {
    return m_data.size();
  }

  public String[] getPointLabels() {
    return null;
  }

  public String getSeriesName(int series) {
    return m_errSpec.getNominal(series).getName();
  }

  public String getSeriesLabel(int series) {
    return getSeriesName(series);
  }

  public String getName() {
    return "Estimated errors";
  }

  public String getXAxisTitle() {
    return m_errSpec.getVarName();
  }

  public String getYAxisTitle() {
    return "Absolute error";
  }
}
