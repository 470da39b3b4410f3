/*
 * A dialog showing one table of parameter errors. The constructor builds the table inside a
 * scrolled component, with a Close button below it. setTable swaps in a new ErrorParameterModel
 * and resizes the dialog to fit. setVisible centres the dialog on some show requests before
 * handing the call to Swing.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.table.ErrorParameterModel;

/**
 * Shows the errors of the selected material parameters at one point of an error spectrum, with the
 * n and k errors they cause.
 */
public class ErrorParamTableDialog extends JDialog {

  private JTable m_table = new JTable();

  public ErrorParamTableDialog(Frame owner, boolean modal) {
    super(owner, modal);
    setTitle("Parameter Errors");
    getContentPane().setLayout(new BorderLayout(2, 2));
    m_table.getTableHeader().setBackground(Handler.instance().getButtonBackground());
    m_table.getTableHeader().setFont(Constants.title_font);
    m_table.setRowHeight(20);
    getContentPane().add(Handler.instance().createScrolledComponent(350, 150, m_table,
        "Parameter Errors"), BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
    buttons.add(Handler.instance().createFullButton("Close", "Cancel_.gif", 106, 25,
        new String[] {"Closes the table"}, new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The dialog is hidden first and then disposed, so Close both removes it from the
            // screen and frees its window resources.
            setVisible(false);
            dispose();
          }
        }, "close"));
    getContentPane().add(buttons, BorderLayout.SOUTH);
  }

  public void setTable(ErrorParameterModel model) {
    // pack runs after the model is set, so the layout is recomputed for the new rows and columns.
    m_table.setModel(model);
    pack();
  }

  public void setVisible(boolean flag) {
    // The dialog is centred only for a show request for which UtilsLeo.visibleWindowAlt returns
    // false. A hide request still makes the call, but its result is ignored.
    if (!UtilsLeo.visibleWindowAlt(flag, this) && flag)
      UtilsLeo.centerDialog(this);
    super.setVisible(flag);
  }
}
