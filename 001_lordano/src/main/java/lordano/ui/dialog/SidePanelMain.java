/*
 * Lays out the side column of the recipe dialog: a Save, Close and Help column on top and a tab
 * pane of database lists below. The action buttons send their commands to the listener given at
 * construction. The Help button is instead bound to the help broker. Each tab's JList is appended
 * to m_lists in the order the tabs are added, so getLatestRecord finds the list of the selected
 * tab by that same index. The lists are filled from DbManager once, while the panel is built.
 */
package lordano.ui.dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import lordano.core.Store.DbManager;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.config.TFPropMgr;

/**
 * Side panel of the recipe dialog: Save/Close buttons and the database lists of materials,
 * filmstacks and (type 1) measurement recipes, each with its action buttons. The buttons send
 * their commands to the given listener, which reads the chosen record with getLatestRecord.
 */
class SidePanelMain extends JPanel {

  private ActionListener m_listener;
  private JTabbedPane m_tabs = new JTabbedPane();
  /**
   * JLists in tab order: entry i belongs to tab i of m_tabs.
   */
  private ArrayList m_lists = new ArrayList();
  private JButton btn_help;

  /** type 1 adds the recipe list */
  SidePanelMain(ActionListener listener, int type) {
    super(true);
    // Must be set before the button() calls below, which pass m_listener to every action button.
    m_listener = listener;
    setBorder(Constants.getBorder(2, ""));
    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
        GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0);
    // Three equal rows: Save, Close and Help.
    JPanel top = new JPanel(new GridLayout(3, 1, 5, 5));
    top.add(button("Save", "SaveProject_.gif", "Saves the recipe to the database", "save"));
    top.add(button("Close", "Cancel_.gif", "Closes the dialog", "close"));
    btn_help = Handler.instance().createButton("Help", "QuestionDialog.gif", 110, 25,
        new String[] {"On line help"});
    top.add(btn_help);
    add(top, c);
    JTabbedPane tabs = m_tabs;
    tabs.addTab("Materials", listTab(DbManager.MATERIAL, new JButton[] {
        button("Add Layer", "2right.gif", "Adds the material as a new top layer", "add_layer"),
        button("Insert Layer", "2right.gif", "Inserts the material below the selected layer",
            "insert_layer")}));
    tabs.addTab("Filmstacks", listTab(DbManager.FILMSTACK, new JButton[] {
        button("Load", "2right.gif", "Makes the filmstack the recipe filmstack", "flm_load")}));
    // Only type 1 gets the third tab. For other types, m_lists holds two lists.
    if (type == 1)
      tabs.addTab("Recipes", listTab(DbManager.MEAS_RECIPE, new JButton[] {
          button("Review", "2right.gif", "Loads the recipe into the dialog", "recipe_review")}));
    c.gridy = 1;
    c.weighty = 1.0;
    add(tabs, c);
    try {
      // If binding the help page fails, the trace is printed and the panel is still completed.
      TFPropMgr.instance().getHelpBroker().enableHelpOnButton(btn_help, "RecipeDialog_Help", null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private JButton button(String label, String icon, String tip, String command) {
    return Handler.instance().createFullButton(label, icon, 110, 25, new String[] {tip},
        m_listener, command);
  }

  private JPanel listTab(String table, JButton[] buttons) {
    JPanel p = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0);
    for (int i = 0; i < buttons.length; i++) {
      c.gridy = i;
      p.add(buttons[i], c);
    }
    JList list = new JList();
    // The list's model is cast to LordanoListModel on the next line, so createList must install a
    // model of that type.
    p.add(Handler.instance().createList(120, 150, list, table), new GridBagConstraints(0,
        buttons.length, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(3, 3, 3, 3), 0, 0));
    ((LordanoListModel) list.getModel()).addArray(DbManager.instance().getItems(table, null));
    // Added in the same call that builds the tab, which keeps m_lists aligned with the tab
    // indices.
    m_lists.add(list);
    return p;
  }

  /**
   * The name selected in the list of the visible tab, which holds the button just pressed; null
   * when nothing is selected there.
   */
  String getLatestRecord() {
    // The selected tab index is used directly as the list index. This holds because each tab and
    // its list are added together in listTab.
    JList list = (JList) m_lists.get(m_tabs.getSelectedIndex());
    return (String) list.getSelectedValue();
  }
}
