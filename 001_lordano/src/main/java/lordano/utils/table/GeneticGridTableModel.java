package lordano.utils.table;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * Search grid of the genetic optimisation: one row per calculated parameter with its start value
 * and the Min/Max limits of the search; edits are written into the parameter.
 */
public class GeneticGridTableModel extends AbstractTableModel {
  private static final String[] columnNames = {"Parameter", "Value", "Min", "Max"};

  private ArrayList m_params = new ArrayList();

  public void setData(ArrayList params) {
    m_params = params == null ? new ArrayList() : params;
    fireTableDataChanged();
  }

  public int getRowCount() {
    return m_params.size();
  }

  public int getColumnCount() {
    return columnNames.length;
  }

  public String getColumnName(int col) {
    return columnNames[col];
  }

  public boolean isCellEditable(int row, int col) {
    return col > 0;
  }

  public Object getValueAt(int row, int col) {
    Parameter p = (Parameter) m_params.get(row);
    switch (col) {
      case 0:
        return p.getName();
      case 1:
        return p.getDisplayValue();
      case 2:
        return UtilsLeo.trimSmallDoubleToString(p.getDisplayConstraintMin(), p.getSignDigit());
      default:
        return UtilsLeo.trimSmallDoubleToString(p.getDisplayConstraintMax(), p.getSignDigit());
    }
  }

  public void setValueAt(Object value, int row, int col) {
    if (col == 0 || value == null || !UtilsLeo.isDoubleString(value.toString().trim())) {
      return;
    }
    Parameter p = (Parameter) m_params.get(row);
    double v = UtilsLeo.stringToDouble(value.toString().trim());
    if (col == 1) {
      p.setValue(v);
    }
    else {
      if (col == 2) {
        p.setConstraintMin(v);
      }
      else {
        p.setConstraintMax(v);
      }
      p.convertConstraints();
    }
    fireTableCellUpdated(row, col);
  }
}
