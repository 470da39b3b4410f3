package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.table.FilmstackConstraintsTableModel;

/**
 * "Constraints" tab: value, Min/Max limits and the solve flag of the calculated parameters of a
 * filmstack, edited through the constraints model.
 */
public class FilmstackConstraintsTablePanel extends JPanel {

  private JTable m_table;

  public FilmstackConstraintsTablePanel(FilmstackConstraintsTableModel model) {
    super(true);
    m_table = new JTable(model);
    m_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_table.getTableHeader().setBackground(Handler.instance().getButtonBackground());
    m_table.getTableHeader().setFont(Constants.title_font);
    m_table.setRowHeight(20);
    JScrollPane scroll = new JScrollPane(m_table);
    scroll.setPreferredSize(new Dimension(300, 130));
    setLayout(new BorderLayout());
    add(scroll);
  }
}
