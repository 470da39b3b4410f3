package lordano.utils.table;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import lordano.core.Ellipsometry.ErrorSpectrum;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * Errors of the given material parameters at one point of an error spectrum, followed by the
 * errors of n and k they cause at that wavelength.
 */
public class ErrorParameterModel extends AbstractTableModel {
  private static final String[] columnNames = {"Parameter", "Value", "Error"};

  private String[] m_names;
  private double[] m_values;
  private double[] m_errors;
  private double[] m_ocErrors;
  private Wavelength m_wl;

  /**
   * params are the material parameters, row the point of errSpec (index into wavelengths); the
   * error spectrum rows of the parameters are found by name, so columns only records the caller's
   * selection.
   */
  public ErrorParameterModel(ErrorSpectrum errSpec, ParamMaterialBase mat, List wavelengths,
      List params, int row, int[] columns) {
    int n = params.size();
    m_names = new String[n];
    m_values = new double[n];
    m_errors = new double[n];
    for (int i = 0; i < n; i++) {
      Parameter p = (Parameter) params.get(i);
      m_names[i] = p.getName();
      m_values[i] = p.getValue();
      int[] rows = errSpec.getRowsMatchNames(new String[] {p.getName()});
      m_errors[i] = rows.length == 0 ? 0.0 : errSpec.getError(rows[0], row, ErrorSpectrum.Absolute);
    }
    Object wl = (wavelengths != null && row < wavelengths.size()) ? wavelengths.get(row) : null;
    m_wl = wl instanceof Wavelength ? (Wavelength) wl : new Wavelength(Wavelength.NM, errSpec.getVarValue(row));
    m_ocErrors = mat.getAggregateError(m_names, m_errors, m_wl, OptCnst.RI_O);
  }

  public int getRowCount() {
    return m_names.length + 2;
  }

  public int getColumnCount() {
    return columnNames.length;
  }

  public String getColumnName(int col) {
    return columnNames[col];
  }

  public Object getValueAt(int row, int col) {
    if (row >= m_names.length) {
      int k = row - m_names.length;
      if (col == 0) {
        return (k == 0 ? "n" : "k") + "@" + UtilsLeo.trimDoubleToString(m_wl.getValue(Wavelength.NM), 1);
      }
      if (col == 1) {
        return "";
      }
      return UtilsLeo.trimSmallDoubleToString(m_ocErrors[k], 5);
    }
    switch (col) {
      case 0:
        return m_names[row];
      case 1:
        return UtilsLeo.trimSmallDoubleToString(m_values[row], 5);
      default:
        return UtilsLeo.trimSmallDoubleToString(m_errors[row], 5);
    }
  }
}
