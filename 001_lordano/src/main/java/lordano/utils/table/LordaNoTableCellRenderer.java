package lordano.utils.table;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Default renderer with per-cell renderers added by add(row, col, renderer). Read-only cells are
 * grey; rows whose label (column 0) starts with the key given at construction are highlighted.
 */
public class LordaNoTableCellRenderer extends DefaultTableCellRenderer {
  private static final Color READ_ONLY = new Color(235, 235, 235);
  private static final Color HIGHLIGHT = new Color(255, 255, 210);
  private String m_key;
  private Map m_cellRenderers = new HashMap();

  public LordaNoTableCellRenderer(String key) {
    m_key = key;
  }

  /** Uses renderer for the single cell (row, col). */
  public void add(int row, int col, TableCellRenderer renderer) {
    m_cellRenderers.put(row + "," + col, renderer);
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    TableCellRenderer r = (TableCellRenderer) m_cellRenderers.get(row + "," + column);
    if (r != null) {
      return r.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (!isSelected) {
      Object label = table.getModel().getValueAt(row, 0);
      if (m_key != null && m_key.length() > 0 && label != null
          && label.toString().startsWith(m_key)) {
        setBackground(HIGHLIGHT);
      }
      else {
        setBackground(table.isCellEditable(row, column) ? table.getBackground() : READ_ONLY);
      }
    }
    return this;
  }
}
