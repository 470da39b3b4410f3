package lordano.utils.table;

import java.awt.Component;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

/**
 * Text field editor with per-cell editors added by add(row, col, editor); the editor of the cell
 * being edited handles the whole edit.
 */
public class LordaNoTableCellEditor extends AbstractCellEditor implements TableCellEditor {
  private Map m_cellEditors = new HashMap();
  private TableCellEditor m_default = new DefaultCellEditor(new JTextField());
  private TableCellEditor m_current = m_default;

  public LordaNoTableCellEditor() {
    m_default.addCellEditorListener(new Relay());
  }

  /** Uses editor for the single cell (row, col). */
  public void add(int row, int col, DefaultCellEditor editor) {
    editor.addCellEditorListener(new Relay());
    m_cellEditors.put(row + "," + col, editor);
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
      int row, int column) {
    m_current = (TableCellEditor) m_cellEditors.get(row + "," + column);
    if (m_current == null) {
      m_current = m_default;
    }
    return m_current.getTableCellEditorComponent(table, value, isSelected, row, column);
  }

  public Object getCellEditorValue() {
    return m_current.getCellEditorValue();
  }

  public boolean isCellEditable(EventObject e) {
    return m_default.isCellEditable(e);
  }

  public boolean stopCellEditing() {
    return m_current.stopCellEditing();
  }

  public void cancelCellEditing() {
    m_current.cancelCellEditing();
  }

  /** Passes the inner editors' stop and cancel on to this editor's listeners. */
  class Relay implements CellEditorListener {
    public void editingStopped(javax.swing.event.ChangeEvent e) {
      fireEditingStopped();
    }

    public void editingCanceled(javax.swing.event.ChangeEvent e) {
      fireEditingCanceled();
    }
  }
}
