package lordano.utils.table;

import javax.swing.table.AbstractTableModel;

import lordano.core.Ellipsometry.ErrorSpectrum;
import lordano.utils.UtilsLeo;

/**
 * Estimated errors: one row per point of the variable (column 0), one column per parameter of the
 * error spectrum (table column c shows spectrum row c-1), absolute or relative (%).
 */
public class ErrorTableModel extends AbstractTableModel {
  private ErrorSpectrum m_errSpec;
  private int m_valueType = ErrorSpectrum.Absolute;

  public ErrorTableModel(ErrorSpectrum errSpec) {
    m_errSpec = errSpec;
  }

  /** ErrorSpectrum.Absolute or ErrorSpectrum.Relative */
  public void setValueType(int type) {
    m_valueType = type;
    fireTableStructureChanged();
  }

  public int getRowCount() {
    return m_errSpec == null ? 0 : m_errSpec.getNumColumns();
  }

  public int getColumnCount() {
    return m_errSpec == null ? 0 : m_errSpec.getNumRows() + 1;
  }

  /** Two header lines: the name and the nominal value, or "%" for relative errors. */
  public String getColumnName(int col) {
    if (col == 0) {
      return m_errSpec.getVarName();
    }
    String name = m_errSpec.getNominal(col - 1).getName();
    if (m_valueType == ErrorSpectrum.Relative) {
      return name + "\n[%]";
    }
    return name + "\n(" + m_errSpec.getNominal(col - 1).getDisplayValue() + ")";
  }

  public Object getValueAt(int row, int col) {
    if (col == 0) {
      return UtilsLeo.trimDoubleToString(m_errSpec.getVarValue(row), 2);
    }
    return UtilsLeo.trimSmallDoubleToString(m_errSpec.getError(col - 1, row, m_valueType), 4)
        + "\n" + UtilsLeo.trimSmallDoubleToString(m_errSpec.getAvgError(col - 1, row, m_valueType), 4);
  }
}
