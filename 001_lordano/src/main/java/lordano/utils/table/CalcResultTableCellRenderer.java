/*
 * Renders error estimation cells, aligning each by its value type and shading empty, unselected
 * cells as not yet calculated.
 */
package lordano.utils.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer of the error estimation results: numbers right-aligned, text centred, rows not yet
 * calculated (empty value cells) greyed.
 */
public class CalcResultTableCellRenderer extends DefaultTableCellRenderer {
  private static final Color PENDING = new Color(235, 235, 235);

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    setHorizontalAlignment(value instanceof Number ? SwingConstants.RIGHT : SwingConstants.CENTER);
    // One renderer instance paints every cell, so the background is reset on each call; selected
    // cells keep the selection colour that super set.
    if (!isSelected) {
      boolean pending = value == null || value.toString().length() == 0;
      setBackground(pending ? PENDING : table.getBackground());
    }
    return this;
  }
}
