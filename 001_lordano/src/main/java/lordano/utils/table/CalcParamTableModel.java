/*
 * Presents a list of Parameter objects as an editable table whose columns come from a field map,
 * so a subclass can show a subset of the fields or change their order. getValueAt and setValueAt
 * both turn a view column into a field through m_fields and then read or write that row's
 * parameter. Text edits are parsed as numbers before they reach the parameter.
 */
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

  // the field (NAME .. MAX) shown in each column
  private final int[] m_fields;
  /**
   * Never null, since setData swaps in an empty list for null; rows follow the list's order.
   */
  private ArrayList m_params = new ArrayList();

  public CalcParamTableModel() {
    this(new int[] {NAME, VALUE, CALCULATE, DISPLAY, MIN, MAX});
  }

  /** a table of the given fields only, in that order */
  protected CalcParamTableModel(int[] fields) {
    // Kept as given; each entry must be one of NAME..MAX, because getColumnName indexes
    // columnNames with it. Example: {NAME, MIN} gives two columns, "Parameter" and "Min".
    m_fields = fields;
  }

  /** params holds Parameter objects; null empties the table. */
  public void setData(ArrayList params) {
    // The list is kept, not copied, so later changes to it show after the next table event.
    m_params = params == null ? new ArrayList() : params;
    fireTableDataChanged();
  }

  public int getRowCount() {
    return m_params.size();
  }

  public int getColumnCount() {
    return m_fields.length;
  }

  public String getColumnName(int col) {
    return columnNames[m_fields[col]];
  }

  public Class getColumnClass(int col) {
    return (m_fields[col] == CALCULATE || m_fields[col] == DISPLAY) ? Boolean.class : String.class;
  }

  public boolean isCellEditable(int row, int col) {
    return m_fields[col] != NAME;
  }

  public Object getValueAt(int row, int col) {
    Parameter p = (Parameter) m_params.get(row);
    switch (m_fields[col]) {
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
      // Only MAX is left for the default branch.
      default:
        return UtilsLeo.trimSmallDoubleToString(p.getDisplayConstraintMax(), p.getSignDigit());
    }
  }

  public void setValueAt(Object value, int row, int col) {
    Parameter p = (Parameter) m_params.get(row);
    int field = m_fields[col];
    if (field == CALCULATE) {
      // CALCULATE and DISPLAY edits must arrive as Boolean, or the cast fails.
      p.setCalculate(((Boolean) value).booleanValue());
    }
    else if (field == DISPLAY) {
      p.setDisplayed(((Boolean) value).booleanValue());
    }
    else if (field != NAME && value != null && UtilsLeo.isDoubleString(value.toString().trim())) {
      // Non-numeric text skips this block, but the cell update below still fires, so the view
      // redraws the unchanged parameter value.
      double v = UtilsLeo.stringToDouble(value.toString().trim());
      if (field == VALUE) {
        p.setValue(v);
      }
      else {
        if (field == MIN) {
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
