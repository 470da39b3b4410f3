package lordano.utils.table;

import java.util.ArrayList;

import javax.swing.table.DefaultTableModel;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.SpectrumWrapper;

/**
 * Match table of the multi-experiment dialog: row number, Use flag, measurement (SpectrumWrapper)
 * and film stack. getValueAt shows the names of the records, getElementAt gives the records.
 */
public class BatchTableModel extends DefaultTableModel {
  public static final int USE = 1;
  public static final int MEASUREMENT = 2;
  public static final int FILMSTACK = 3;

  public BatchTableModel(Object[] columnNames, int rowCount) {
    super(columnNames, rowCount);
  }

  /** Puts value into the first row whose cell in column is empty, adding a row if none is. */
  public int addNextValue(Object value, int column) {
    int row = 0;
    while (row < getRowCount() && getValueAt(row, column) != null
           && getValueAt(row, column).toString().length() > 0) {
      row++;
    }
    if (row == getRowCount()) {
      Object[] cells = new Object[getColumnCount()];
      cells[0] = String.valueOf(row);
      cells[USE] = Boolean.FALSE;
      addRow(cells);
    }
    setValueAt(value, row, column);
    return row;
  }

  /** The record held in the cell (FilmStack, SpectrumWrapper or text). */
  public Object getElementAt(int row, int column) {
    return super.getValueAt(row, column);
  }

  /** Records are shown by name. */
  public Object getValueAt(int row, int column) {
    Object value = super.getValueAt(row, column);
    if (value instanceof FilmStack) {
      return ((FilmStack) value).getName();
    }
    if (value instanceof SpectrumWrapper) {
      return ((SpectrumWrapper) value).getName();
    }
    return value;
  }

  /** Rows whose Use flag is set, null when there are none. */
  public int[] getSelectedRows() {
    ArrayList rows = new ArrayList();
    for (int row = 0; row < getRowCount(); row++) {
      if (Boolean.TRUE.equals(super.getValueAt(row, USE))) {
        rows.add(new Integer(row));
      }
    }
    if (rows.isEmpty()) {
      return null;
    }
    int[] ret = new int[rows.size()];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = ((Integer) rows.get(i)).intValue();
    }
    return ret;
  }

  /** Empties the record cells and clears every Use flag. */
  public void resetAll() {
    for (int row = 0; row < getRowCount(); row++) {
      setValueAt(Boolean.FALSE, row, USE);
      for (int col = MEASUREMENT; col < getColumnCount(); col++) {
        setValueAt(null, row, col);
      }
    }
  }

  public Class getColumnClass(int column) {
    return column == USE ? Boolean.class : String.class;
  }

  public boolean isCellEditable(int row, int column) {
    return column == USE;
  }
}
