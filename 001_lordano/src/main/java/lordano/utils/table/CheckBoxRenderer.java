/*
 * Paints every cell with this one check box component.
 */
package lordano.utils.table;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/** Shows a Boolean cell (or "true"/"false" text) as a centred check box. */
public class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {

  public CheckBoxRenderer() {
    setHorizontalAlignment(SwingConstants.CENTER);
    setBorderPaintedFlat(true);
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    // Boolean.valueOf of the text is true only for "true" in any case, so null or any other text
    // leaves the box unchecked.
    setSelected(value != null && Boolean.valueOf(value.toString()).booleanValue());
    // Colours are set on every call because the same component paints each cell.
    setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
    setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
    return this;
  }
}
