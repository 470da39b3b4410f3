package lordano.utils.table;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import lordano.core.Ellipsometry.Deriv;
import lordano.core.Ellipsometry.DerivElliVariable;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliParameter;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ParameterInter;

/**
 * An evaluated (simulated) spectrum as a table: column 0 the variable, then one column per
 * output parameter (the selected parameters of the spectrum, else its value type). For a
 * sensitivity spectrum the columns hold the derivatives of the parameters to the varied one.
 */
public class EvalSpectraTableModel extends AbstractTableModel {
  private ElliSpectrum m_spec;
  private Vector m_outParamNames;

  public EvalSpectraTableModel(ElliSpectrum spec) {
    m_spec = spec;
    m_outParamNames = spec.getSelectParam() == null ? new Vector()
        : new Vector(spec.getSelectParam());
    // a spectrum of a single quantity names it only as its value type
    if (m_outParamNames.isEmpty() && ElliDerivConstants.convertType(spec.getValueType()) != -1) {
      m_outParamNames.add(spec.getValueType());
    }
  }

  /** names of the output parameters, in column order from column 1 */
  public Vector getOutParamNames() {
    return m_outParamNames;
  }

  /** column of the output parameter, -1 if it is not in the table */
  public int matchNameToColumn(String name) {
    int index = m_outParamNames.indexOf(name);
    return index == -1 ? -1 : index + 1;
  }

  public boolean isSensitivity() {
    return m_spec.isSensitivity;
  }

  private DerivElliVariable getDeriv(int row, int col) {
    String label = (String) m_outParamNames.get(col - 1);
    return (DerivElliVariable) ((Deriv) m_spec.getValueObject(row)).getDerivHash()
        .get(ElliDerivConstants.Label[ElliDerivConstants.convertType(label)]);
  }

  /** the parameter the sensitivities are taken to, "" for other spectra */
  public String getSensitivityParameter() {
    if (!isSensitivity() || getRowCount() == 0 || m_outParamNames.isEmpty()) {
      return "";
    }
    DerivElliVariable d = getDeriv(0, 1);
    return d == null ? "" : d.getNameParam();
  }

  /** unit of the sensitivities as an axis title suffix, "" for other spectra */
  public String getSensitivityUnit() {
    if (!isSensitivity() || getRowCount() == 0 || m_outParamNames.isEmpty()) {
      return "";
    }
    DerivElliVariable d = getDeriv(0, 1);
    return d == null ? "" : " [" + d.getLabel() + "]";
  }

  public int getRowCount() {
    return m_spec.getSize();
  }

  public int getColumnCount() {
    return m_outParamNames.size() + 1;
  }

  public String getColumnName(int col) {
    if (col == 0) {
      ParameterInter var = m_spec.getSize() > 0 ? m_spec.getVarObject(0) : null;
      String unit = var == null ? "" : "[" + var.getLabel(var.getDefaultUnit()) + "]";
      return m_spec.m_type + unit;
    }
    return (String) m_outParamNames.get(col - 1);
  }

  public Class getColumnClass(int col) {
    return Double.class;
  }

  /** Double values; null where a point lacks the parameter. */
  public Object getValueAt(int row, int col) {
    if (col == 0) {
      ParameterInter var = m_spec.getVarObject(row);
      return new Double(var.getValue1(var.getDefaultUnit()));
    }
    if (isSensitivity()) {
      DerivElliVariable d = getDeriv(row, col);
      return d == null ? null : new Double(d.getValue(-1, -1));
    }
    String label = (String) m_outParamNames.get(col - 1);
    ElliParameter p = m_spec.getValueObject(row).getValue(ElliDerivConstants.convertType(label));
    return p == null ? null : new Double(p.getValue2());
  }
}
