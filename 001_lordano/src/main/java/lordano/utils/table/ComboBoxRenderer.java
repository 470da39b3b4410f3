package lordano.utils.table;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** Shows a cell through the given combo box, with the cell value selected. */
public class ComboBoxRenderer implements TableCellRenderer {
  private JComboBox m_combo;

  public ComboBoxRenderer(JComboBox combo) {
    m_combo = combo;
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    if (value != null) {
      m_combo.setSelectedItem(value);
    }
    return m_combo;
  }
}
