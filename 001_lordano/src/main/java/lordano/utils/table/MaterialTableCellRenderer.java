package lordano.utils.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Centred renderer for the material and results tables: column 0 (the row label) is grey, and
 * the columns whose name contains the key given at construction are highlighted.
 */
public class MaterialTableCellRenderer extends DefaultTableCellRenderer {
  private static final Color LABEL = new Color(235, 235, 235);
  private static final Color HIGHLIGHT = new Color(255, 240, 220);
  private String m_key;

  public MaterialTableCellRenderer(String key) {
    m_key = key;
    setHorizontalAlignment(SwingConstants.CENTER);
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (!isSelected) {
      String name = table.getColumnName(column);
      if (column == 0) {
        setBackground(LABEL);
      }
      else if (m_key.length() > 0 && name != null && name.indexOf(m_key) != -1) {
        setBackground(HIGHLIGHT);
      }
      else {
        setBackground(table.getBackground());
      }
    }
    return this;
  }
}
