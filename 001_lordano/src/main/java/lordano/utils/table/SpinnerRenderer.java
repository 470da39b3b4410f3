/*
 * Renders a numeric cell by setting the shared spinner to the value converted with
 * SpinnerCellEditor.toInteger; a value that does not convert leaves the spinner showing its
 * previous value.
 */
package lordano.utils.table;

import java.awt.Component;

import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** Shows a numeric cell through the given spinner. */
public class SpinnerRenderer implements TableCellRenderer {
  private JSpinner m_spinner;

  public SpinnerRenderer(JSpinner spinner) {
    m_spinner = spinner;
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    Integer v = SpinnerCellEditor.toInteger(value);
    if (v != null) {
      m_spinner.setValue(v);
    }
    return m_spinner;
  }
}
