package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.table.GeneticGridTableModel;

/**
 * Table of the genetic search grid: start value and Min/Max limits of every calculated parameter.
 * Edits go through the model straight into the parameters.
 */
public class GeneticGridTablePanel extends JPanel {

  private JTable m_table;

  public GeneticGridTablePanel(GeneticGridTableModel model) {
    super(true);
    m_table = new JTable(model);
    m_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_table.getTableHeader().setBackground(Handler.instance().getButtonBackground());
    m_table.getTableHeader().setFont(Constants.title_font);
    m_table.setRowHeight(20);
    JScrollPane scroll = new JScrollPane(m_table);
    scroll.setPreferredSize(new Dimension(400, 150));
    scroll.setBorder(null);
    setBorder(Constants.getBorder(1, "Search Grid"));
    setLayout(new BorderLayout());
    add(scroll);
  }
}
