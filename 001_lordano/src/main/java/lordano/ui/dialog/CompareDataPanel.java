/*
 * Lists the available data of the kind chosen in the combo box, next to a list of data already on
 * the comparison charts. Add looks each chosen name up, in this panel's loaded files for measured
 * data or in the current cache otherwise, hands it to CompareDataCntl and records the entry.
 * Remove takes it off the charts by its data name and drops the entry. The combo index serves as
 * the CompareDataCntl type, because the items are added in TYPE_LABEL order.
 */
package lordano.ui.dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;

import org.apache.log4j.Category;

import lordano.ui.controls.CompareDataCntl;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.parse.FileReadException;
import lordano.utils.parse.FileReaderUtil;

/**
 * Compare data center: lists the data of one kind (cached simulations, cached calculations,
 * measured data loaded from files, batch results) and adds the chosen ones to the comparison
 * charts or takes them off again. Entries on the comparison list read "kind: name".
 */
public class CompareDataPanel extends JPanel {

  private static Category logger = Category.getInstance(CompareDataPanel.class.getName());

  private JComboBox cb_type;
  private JList lst_available = new JList(), lst_selected = new JList();
  /** measured data loaded in this panel, by file name */
  private Map m_measured = new HashMap();
  /** comparison list entry to {type, name} */
  private Map m_entries = new HashMap();

  public CompareDataPanel() {
    super(true);
    setBorder(Constants.getBorder(2, ""));
    setLayout(new GridBagLayout());
    ActionListener action = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        handleAction(e.getActionCommand());
      }
    };
    cb_type = Handler.instance().createComboBox(160, 22, new String[] {"Kind of data to compare"});
    for (int i = 0; i < CompareDataCntl.TYPE_LABEL.length; i++)
      cb_type.addItem(CompareDataCntl.TYPE_LABEL[i]);
    cb_type.setActionCommand("type");
    cb_type.addActionListener(action);
    // Column 0 holds the combo (row 0) and the available list (row 1), column 2 the compared list
    // across both rows; the buttons go to column 1 with the same two-row height, no fill and no
    // extra width.
    GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0);
    add(cb_type, c);
    c.gridy = 1;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    add(Handler.instance().createList(160, 200, lst_available, "Available Data"), c);
    c.gridx = 2;
    c.gridy = 0;
    c.gridheight = 2;
    add(Handler.instance().createList(160, 230, lst_selected, "Compared Data"), c);
    String[][] b = {{"Load File", "load", "Loads measured data from a file"},
        {"Add", "add", "Adds the selected data to the comparison charts"},
        {"Remove", "remove", "Takes the selected data off the charts"},
        {"Plots", "plots", "Brings the comparison charts to the front"},
        {"Close", "close", "Closes the compare data center"}};
    JPanel buttons = new JPanel(new GridLayout(b.length, 1, 5, 5));
    for (int i = 0; i < b.length; i++)
      buttons.add(Handler.instance().createFullButton(b[i][0], null, 100, 25,
          new String[] {b[i][2]}, action, b[i][1]));
    c.gridx = 1;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    add(buttons, c);
    refreshAvailable();
  }

  private void handleAction(String cmd) {
    CompareDataCntl cntl = CompareDataCntl.instance();
    if (cmd.equals("type")) {
      refreshAvailable();
    } else if (cmd.equals("load")) {
      loadMeasuredData();
    } else if (cmd.equals("add")) {
      Object[] names = lst_available.getSelectedValues();
      for (int i = 0; i < names.length; i++)
        addData(cb_type.getSelectedIndex(), (String) names[i]);
    } else if (cmd.equals("remove")) {
      Object[] entries = lst_selected.getSelectedValues();
      for (int i = 0; i < entries.length; i++) {
        // Every list entry was put into m_entries when it was added, so the lookup finds it; the
        // charts are cleared by the data name stored there.
        Object[] entry = (Object[]) m_entries.remove(entries[i]);
        String name = (String) entry[1];
        cntl.removeSpecPlots(name);
        cntl.removeCompareSpectra(name);
        // A calculation also opened a calculation panel when it was added, which is removed with
        // it.
        if (((Integer) entry[0]).intValue() == CompareDataCntl.CALCULATION)
          cntl.removeCalculationPanel();
        ((LordanoListModel) lst_selected.getModel()).removeElement(entries[i]);
      }
    } else if (cmd.equals("plots")) {
      cntl.plotToFront();
    } else if (cmd.equals("close")) {
      cntl.closePlotDialog();
      cntl.closeCompareDataCenter();
    }
  }

  /** The data of one kind from the current cache, or the measured data loaded here. */
  private void refreshAvailable() {
    int type = cb_type.getSelectedIndex();
    LordanoListModel model = (LordanoListModel) lst_available.getModel();
    model.clear();
    // Measured data come only from files loaded in this panel, not from the cache.
    if (type == CompareDataCntl.MEASUREMENT)
      model.addList(m_measured.keySet());
    else
      model.addList(CacheMgr.instance().getCurrentCache().getList(cacheType(type)));
  }

  /** Simulations and calculations share their cache kinds; batch results are statistics. */
  private static int cacheType(int type) {
    // Batch results are the records BatchRunDialog caches as Cache.STATISTICS; the other indices
    // are used as cache kinds unchanged.
    return type == CompareDataCntl.BATCH_CALCULATION ? Cache.STATISTICS : type;
  }

  private void addData(int type, String name) {
    // The key joins kind label and name, so a name s1 becomes "label: s1" and can be added once
    // per kind; adding it again does nothing.
    String entry = CompareDataCntl.TYPE_LABEL[type] + ": " + name;
    if (m_entries.containsKey(entry))
      return;
    Object data = type == CompareDataCntl.MEASUREMENT ? m_measured.get(name)
        : CacheMgr.instance().getCurrentCache().getRecord(cacheType(type), name);
    // A name that is no longer in the cache or in the loaded files adds nothing.
    if (data == null)
      return;
    CompareDataCntl.instance().addCompareSpectra(data, name, type);
    // Calculations also get their calculation panel shown.
    if (type == CompareDataCntl.CALCULATION)
      CompareDataCntl.instance().showCalculationData(name);
    m_entries.put(entry, new Object[] {new Integer(type), name});
    ((LordanoListModel) lst_selected.getModel()).addElement(entry);
  }

  private void loadMeasuredData() {
    File file = Handler.instance().getFile(Constants.getMesDirectory(), "Load measured data", null);
    if (file == null)
      return;
    try {
      Object data = new FileReaderUtil().readMeasurement(file);
      if (data == null)
        return;
      // Keyed by file name, so loading another file of the same name replaces the earlier data.
      m_measured.put(file.getName(), data);
      // Switches to measured data so the new file appears in the available list.
      cb_type.setSelectedIndex(CompareDataCntl.MEASUREMENT);
      refreshAvailable();
    } catch (FileReadException e) {
      logger.error("Problem reading " + file.getPath(), e);
      // Read errors are logged and reported, and nothing is added.
      Handler.instance().popMessage(new String[] {"Cannot read measured data from " + file.getName(),
          e.getMsg()}, "Measurement File Error", "error");
    }
  }

  /** Empties the comparison list, as the charts were closed. */
  public void removeAllSelected() {
    // Only this panel's list and map are cleared; the charts are not touched here.
    m_entries.clear();
    ((LordanoListModel) lst_selected.getModel()).clear();
  }
}
