package lordano.ui.dialog;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.table.ParamTableModel;

/** Components shared by the batch dialogs. */
class CommonBatchComponentsFactory {

  private CommonBatchComponentsFactory() {
  }

  /**
   * Gives table an empty parameter model (#, name, value, Calculate, Display) and returns it in
   * a scroll pane of the given size. Ticks the user sets in the table are written into the
   * parameters; the model's own clear and refill are not.
   */
  static JScrollPane getParametersTable(final JTable table, int width, int height, String[] tips) {
    final ParamTableModel model = new ParamTableModel(
        new String[] {"#", "Parameter", "Value", "Calculate", "Display"}, 0);
    model.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        int col = e.getColumn();
        // an edit by the user arrives while the table still has its cell editor
        if (table.isEditing() && e.getType() == TableModelEvent.UPDATE && (col == 3 || col == 4))
          model.updateParameters(e.getFirstRow(), col);
      }
    });
    table.setModel(model);
    table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getTableHeader().setBackground(Handler.instance().getButtonBackground());
    table.getTableHeader().setFont(Constants.title_font);
    table.setToolTipText(Handler.instance().assembleHtml(tips));
    table.setRowHeight(20);
    return Handler.instance().createScrolledComponent(width, height, table, "");
  }
}
