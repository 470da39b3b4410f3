package lordano.utils.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Centred text renderer. Non-editable cells get a light grey background; with striped set, every
 * second row is shaded (for long tables such as ellipsometric spectra).
 */
public class ComponentTableCellRenderer extends DefaultTableCellRenderer {
  private static final Color READ_ONLY = new Color(235, 235, 235);
  private static final Color STRIPE = new Color(245, 245, 225);
  private boolean m_striped;

  public ComponentTableCellRenderer(boolean striped) {
    m_striped = striped;
    setHorizontalAlignment(SwingConstants.CENTER);
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (!isSelected) {
      if (!table.isCellEditable(row, column)) {
        setBackground(READ_ONLY);
      }
      else if (m_striped && row % 2 == 1) {
        setBackground(STRIPE);
      }
      else {
        setBackground(table.getBackground());
      }
    }
    return this;
  }
}
