/*
 * Renders a cell as a word-wrapping text area that takes the table's colours, font and focus
 * border, so text with line breaks spans several lines.
 */
package lordano.utils.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/** Shows cell text with line breaks ("\n") on several lines. */
public class MultiLineCellRenderer extends JTextArea implements TableCellRenderer {

  public MultiLineCellRenderer() {
    // Wrapping at word boundaries also breaks long lines without line breaks to the column width.
    setLineWrap(true);
    setWrapStyleWord(true);
    setOpaque(true);
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
    setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
    setFont(table.getFont());
    setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : null);
    // A null value shows as empty text rather than the string null.
    setText(value == null ? "" : value.toString());
    return this;
  }
}
