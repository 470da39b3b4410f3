/*
 * Shows a modal OK/Cancel dialog with a scrollable list of options under an HTML message, and
 * turns the user's choice into indices. Both public methods call showList, which returns the JList
 * only after OK, and then read its selection.
 */
package lordano.utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.apache.log4j.Category;

/**
 * Dialogs that let the user pick entries of a list. They return null when cancelled, when
 * nothing is picked, and in headless mode.
 */
public class SelectionOptionPane {
  private static Category logger = Category.getInstance(SelectionOptionPane.class.getName());

  /** Indices of the picked options, in ascending order. */
  public static int[] showMultipleDialog(String title, String[] message, Object[] options) {
    // Passing -1 leaves nothing preselected, because showList only preselects an index from 0 to
    // options.length - 1.
    JList list = showList(title, message, options, ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, -1);
    if (list == null || list.isSelectionEmpty()) return null;
    return list.getSelectedIndices();
  }

  /** Integer index of the picked option. */
  public static Object showSingleIndexSelectionDialog(String title, String[] message,
                                                      Object[] options, int initial) {
    JList list = showList(title, message, options, ListSelectionModel.SINGLE_SELECTION, initial);
    // An OK with nothing selected also gives null, so callers cannot tell it apart from Cancel.
    if (list == null || list.isSelectionEmpty()) return null;
    return Integer.valueOf(list.getSelectedIndex());
  }

  /** The list after OK, null otherwise. */
  private static JList showList(String title, String[] message, Object[] options, int mode,
                                int initial) {
    // Either the AWT headless flag or the application's own headless mode skips the dialog before
    // any Swing component is built.
    if (GraphicsEnvironment.isHeadless() || Handler.instance().isHeadlessMode()) {
      logger.warn(title + ": no selection possible in headless mode");
      return null;
    }
    JList list = new JList(options);
    list.setSelectionMode(mode);
    // An initial index outside the options is ignored instead of throwing.
    if (initial >= 0 && initial < options.length) list.setSelectedIndex(initial);
    JScrollPane pane = new JScrollPane(list);
    pane.setPreferredSize(new Dimension(300, 200));
    JPanel panel = new JPanel(new BorderLayout(5, 5));
    panel.add(new JLabel(Handler.instance().assembleHtml(message)), BorderLayout.NORTH);
    panel.add(pane, BorderLayout.CENTER);
    // Blocks until the dialog closes; closing the window returns CLOSED_OPTION, which, like
    // Cancel, leads to null.
    int answer = JOptionPane.showConfirmDialog(UtilsLeo.getFrame(), panel, title,
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    return answer == JOptionPane.OK_OPTION ? list : null;
  }
}
