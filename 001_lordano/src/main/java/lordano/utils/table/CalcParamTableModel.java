package lordano.utils.table;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * One row per parameter: value, the Calculate and Display flags (check boxes) and the
 * constraints. Edits are written into the parameter.
 */
public class CalcParamTableModel extends AbstractTableModel {
  public static final int NAME = 0;
  public static final int VALUE = 1;
  public static final int CALCULATE = 2;
  public static final int DISPLAY = 3;
  public static final int MIN = 4;
  public static final int MAX = 5;

  private static final String[] columnNames = {
      "Parameter", "Value", "Calculate", "Display", "Min", "Max"};

  private ArrayList m_params = new ArrayList();

  public CalcParamTableModel() {
  }

  /** params holds Parameter objects; null empties the table. */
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

  public Class getColumnClass(int col) {
    return (col == CALCULATE || col == DISPLAY) ? Boolean.class : String.class;
  }

  public boolean isCellEditable(int row, int col) {
    return col != NAME;
  }

  public Object getValueAt(int row, int col) {
    Parameter p = (Parameter) m_params.get(row);
    switch (col) {
      case NAME:
        return p.getName();
      case VALUE:
        return p.getDisplayValue();
      case CALCULATE:
        return Boolean.valueOf(p.isCalculate());
      case DISPLAY:
        return Boolean.valueOf(p.isDisplayed());
      case MIN:
        return UtilsLeo.trimSmallDoubleToString(p.getDisplayConstraintMin(), p.getSignDigit());
      default:
        return UtilsLeo.trimSmallDoubleToString(p.getDisplayConstraintMax(), p.getSignDigit());
    }
  }

  public void setValueAt(Object value, int row, int col) {
    Parameter p = (Parameter) m_params.get(row);
    if (col == CALCULATE) {
      p.setCalculate(((Boolean) value).booleanValue());
    }
    else if (col == DISPLAY) {
      p.setDisplayed(((Boolean) value).booleanValue());
    }
    else if (col != NAME && value != null && UtilsLeo.isDoubleString(value.toString().trim())) {
      double v = UtilsLeo.stringToDouble(value.toString().trim());
      if (col == VALUE) {
        p.setValue(v);
      }
      else {
        if (col == MIN) {
          p.setConstraintMin(v);
        }
        else {
          p.setConstraintMax(v);
        }
        p.convertConstraints();
      }
    }
    fireTableCellUpdated(row, col);
  }
}
