package lordano.utils.table;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/** Edits an integer cell with the given spinner; the value handed back is an Integer. */
public class SpinnerCellEditor extends AbstractCellEditor implements TableCellEditor {
  private JSpinner m_spinner;

  public SpinnerCellEditor(JSpinner spinner) {
    m_spinner = spinner;
  }

  /** Sets the spinner to value (a Number or number text); table may be null. */
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
      int row, int column) {
    Integer v = toInteger(value);
    if (v != null) {
      m_spinner.setValue(v);
    }
    return m_spinner;
  }

  public Object getCellEditorValue() {
    return m_spinner.getValue();
  }

  public boolean stopCellEditing() {
    try {
      m_spinner.commitEdit();
    }
    catch (java.text.ParseException e) {
      // keeps the last valid value
    }
    return super.stopCellEditing();
  }

  static Integer toInteger(Object value) {
    if (value instanceof Number) {
      return new Integer(((Number) value).intValue());
    }
    try {
      return value == null ? null : new Integer((int) Double.parseDouble(value.toString().trim()));
    }
    catch (NumberFormatException e) {
      return null;
    }
  }
}
