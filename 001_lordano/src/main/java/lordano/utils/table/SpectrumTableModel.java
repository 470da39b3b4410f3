/*
 * Presents one ElliSpectrum as rows of points. Column 0 is the point's selection and column 1 its
 * variable, and each selected parameter adds three columns: value, weight and s.d. A column maps
 * to parameter k = (col - 2) / 3, and (col - 2) % 3 gives the kind of cell. Weight and s.d. cells
 * read and write a two-slot array per point, and slot picks which slot a parameter uses. Edits are
 * parsed as numbers and written straight into the spectrum.
 */
package lordano.utils.table;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliParameter;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.utils.UtilsLeo;

/**
 * The points of one spectrum: Use flag, variable, then value, weight and s.d. of every selected
 * parameter. Weights and s.d. edited in the table are written into the spectrum.
 */
public class SpectrumTableModel extends AbstractTableModel {
  public static final int USE = 0;
  public static final int VARIABLE = 1;
  /** value, weight and s.d. per selected parameter */
  private static final int GROUP = 3;

  private ElliSpectrum m_spec;

  public SpectrumTableModel(ElliSpectrum spec) {
    m_spec = spec;
  }

  public ElliSpectrum getSpectrum() {
    return m_spec;
  }

  /**
   * getSelectParam may return null; an empty list then leaves only the Use and variable columns.
   */
  private Vector params() {
    Vector v = m_spec.getSelectParam();
    return v == null ? new Vector() : v;
  }

  public int getRowCount() {
    return m_spec.getSize();
  }

  public int getColumnCount() {
    return 2 + GROUP * params().size();
  }

  public String getColumnName(int col) {
    if (col == USE) {
      return "Use";
    }
    if (col == VARIABLE) {
      return m_spec.m_type;
    }
    // Example: with Psi and Delta selected, column 6 gives k = 4 / 3 = 1 and 4 % 3 = 1, so it is
    // the weight of Delta.
    String label = (String) params().get((col - 2) / GROUP);
    switch ((col - 2) % GROUP) {
      case 0:
        return label;
      case 1:
        return "Weight " + label;
      default:
        return "S.D. " + label;
    }
  }

  public Class getColumnClass(int col) {
    return col == USE ? Boolean.class : Object.class;
  }

  /** Only weights and s.d. can be edited; the measured values and the selection are fixed. */
  public boolean isCellEditable(int row, int col) {
    return col > VARIABLE && (col - 2) % GROUP != 0;
  }

  /** sd/weight slot of selected parameter k, as the spectrum assigns it */
  private int slot(int k) {
    // With several parameters the first uses slot 0 and every later one slot 1; a lone parameter
    // takes slot 1 only if it is a Delta or Cos type, including their _T forms.
    if (params().size() > 1) {
      return Math.min(k, 1);
    }
    int t = ElliDerivConstants.convertType((String) params().get(k));
    return (t == ElliDerivConstants.Delta || t == ElliDerivConstants.Cos
            || t == ElliDerivConstants.Delta_T || t == ElliDerivConstants.Cos_T) ? 1 : 0;
  }

  private ElliParameter parameter(int row, int k) {
    String label = (String) params().get(k);
    return m_spec.getValueObject(row).getValue(ElliDerivConstants.convertType(label));
  }

  public Object getValueAt(int row, int col) {
    if (col == USE) {
      return Boolean.valueOf(m_spec.isSelected(row));
    }
    if (col == VARIABLE) {
      ParameterInter var = m_spec.getVarObject(row);
      return UtilsLeo.trimDoubleToString(var.getValue1(var.getDefaultUnit()),
                                         var.getSDigit(var.getDefaultUnit()));
    }
    int k = (col - 2) / GROUP;
    switch ((col - 2) % GROUP) {
      case 0:
        ElliParameter p = parameter(row, k);
        return p == null ? "" : UtilsLeo.trimDoubleToString(p.getValue2(), 4);
      case 1:
        return String.valueOf(m_spec.getWeight(row)[slot(k)]);
      default:
        return String.valueOf(m_spec.getSD(row)[slot(k)]);
    }
  }

  public void setValueAt(Object value, int row, int col) {
    // Non-editable cells, null values and text that is not a number are ignored, so the cell keeps
    // its value and no update event fires.
    if (!isCellEditable(row, col) || value == null
        || !UtilsLeo.isDoubleString(value.toString().trim())) {
      return;
    }
    double v = UtilsLeo.stringToDouble(value.toString().trim());
    int k = (col - 2) / GROUP;
    if ((col - 2) % GROUP == 1) {
      m_spec.getWeight(row)[slot(k)] = v;
    }
    else {
      double[] sd = m_spec.getSD(row);
      sd[slot(k)] = v;
      // The s.d. goes back through setSD with both slots, so the other slot keeps the value it
      // had.
      m_spec.setSD(sd[0], sd[1], row);
    }
    fireTableCellUpdated(row, col);
  }
}
