/*
 * Renders column header cells as centred labels that copy the owning table header's colours and
 * font and use the look-and-feel header cell border, so custom headers match the standard ones.
 */
package lordano.utils.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/** Column header renderer that takes colour and font from the table header. */
public class HeaderTableCellRenderer extends DefaultTableCellRenderer {

  public HeaderTableCellRenderer() {
    setHorizontalAlignment(SwingConstants.CENTER);
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    // Selection and focus are passed as false so a header cell never takes the table's selection
    // colours.
    super.getTableCellRendererComponent(table, value, false, false, row, column);
    if (table != null) {
      JTableHeader header = table.getTableHeader();
      if (header != null) {
        setBackground(header.getBackground());
        setForeground(header.getForeground());
        setFont(header.getFont());
      }
    }
    setBorder(UIManager.getBorder("TableHeader.cellBorder"));
    return this;
  }
}
