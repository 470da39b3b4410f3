package lordano.utils.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer of the measured data table: the rows of a highlighted range (a spectrum picked in the
 * index list) are marked, deselected points are greyed, and alternate spectra are shaded.
 */
public class MeasSpectraTableCellRenderer extends DefaultTableCellRenderer {
  private static final Color HILIGHT = new Color(255, 255, 180);
  private static final Color DESELECTED = new Color(225, 225, 225);
  private static final Color ODD_SPECTRUM = new Color(240, 245, 255);
  private MeasSpectraTableModel m_model;
  private int m_first = -1;
  private int m_last = -1;

  public MeasSpectraTableCellRenderer() {
    setHorizontalAlignment(SwingConstants.CENTER);
  }

  public void setTableModel(MeasSpectraTableModel model) {
    m_model = model;
  }

  /** Marks rows first..last; (-1, -1) marks none. */
  public void setHilightRows(int first, int last) {
    m_first = first;
    m_last = last;
  }

  public void removeHilight() {
    setHilightRows(-1, -1);
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (!isSelected) {
      Color back = table.getBackground();
      if (row >= m_first && row <= m_last) {
        back = HILIGHT;
      }
      else if (m_model != null && row < m_model.getRowCount()) {
        if (!Boolean.TRUE.equals(m_model.getValueAt(row, MeasSpectraTableModel.USE))) {
          back = DESELECTED;
        }
        else if (m_model.getSpectrumIndex(row) % 2 == 1) {
          back = ODD_SPECTRUM;
        }
      }
      setBackground(back);
    }
    return this;
  }
}
