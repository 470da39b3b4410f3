/*
 * Paints Boolean values with a shared check box and all other values with this label. Both follow
 * the same background rule: the selection colour, the table background for editable cells, or grey
 * for read-only ones.
 */
package lordano.utils.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer of the film stack tables: Boolean cells as centred check boxes, other cells centred,
 * read-only cells on a light grey background.
 */
public class FilmstackTableCellRenderer extends DefaultTableCellRenderer {
  private static final Color READ_ONLY = new Color(235, 235, 235);
  private JCheckBox m_check = new JCheckBox();

  public FilmstackTableCellRenderer() {
    setHorizontalAlignment(SwingConstants.CENTER);
    m_check.setHorizontalAlignment(SwingConstants.CENTER);
    m_check.setBorderPaintedFlat(true);
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    // Selection takes priority over the read-only grey; unselected editable cells get the table's
    // own background.
    Color back = isSelected ? table.getSelectionBackground()
        : (table.isCellEditable(row, column) ? table.getBackground() : READ_ONLY);
    if (value instanceof Boolean) {
      m_check.setSelected(((Boolean) value).booleanValue());
      // A read-only Boolean cell shows as a disabled box, so it does not look clickable.
      m_check.setEnabled(table.isCellEditable(row, column));
      m_check.setBackground(back);
      return m_check;
    }
    // super sets the text and its own colours; the background worked out above then replaces its
    // choice.
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    setBackground(back);
    return this;
  }
}
