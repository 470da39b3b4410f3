/*
 * Builds a tab with three lists (calculation sets, the maps linked to the selected set, the ROIs
 * of the set's base map) and a solve panel below them, and mirrors the controller's state into
 * those lists. Every button goes through actionPerformed, which calls the controller and then
 * calls refresh() to reload all three lists. refresh() also runs on each controller property
 * change and whenever the tab is shown. Selecting an ROI puts its mapped filmstack into the table
 * model shared with the solve panel. m_refreshing keeps the set list listener from calling back
 * into the controller while refresh() refills and reselects that list.
 */
package lordano.image;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.ui.dialog.TFCompanion;
import lordano.utils.Handler;
import lordano.utils.table.FilmstackTableModel;

/**
 * The "Prepare Calculations" tab: calculation sets (a base map and the maps linked to it), the
 * filmstack of each ROI of the base map (the filmstack of the main window, copied), the ROIs that
 * take part in the calculation, and solving for n, k of a layer of the selected ROI's filmstack.
 */
class CalcPreparePanel extends TabPanel implements ActionListener, PropertyChangeListener {

  private static final long serialVersionUID = 1L;
  private static Category logger = Category.getInstance(CalcPreparePanel.class.getName());

  /**
   * May be null; mapFilmstack then treats the main filmstack as missing.
   */
  private final TFCompanion m_companion;
  private final JList m_sets = new JList(new DefaultListModel());
  private final JList m_maps = new JList(new DefaultListModel());
  private final JList m_rois = new JList(new DefaultListModel());
  /**
   * Shared with m_solve through initSolvePanel; showSelectedFilmstack swaps the filmstack it
   * shows.
   */
  private final FilmstackTableModel m_flmModel = new FilmstackTableModel(null);
  private final ImageFlmSolvePanel m_solve = new ImageFlmSolvePanel();
  private boolean m_refreshing;

  CalcPreparePanel(TFCompanion companion) {
    super(1, "Prepare Calculations");
    m_companion = companion;
    JPanel lists = new JPanel(new GridLayout(1, 3, 5, 5));
    // Each pair is a button label and the action command that actionPerformed dispatches on.
    lists.add(column(m_sets, "Calculation Sets", new String[][] {{"New Set", "new_set"},
        {"Remove Set", "remove_set"}}));
    lists.add(column(m_maps, "Linked Maps (base first)", new String[][] {{"Add Map", "add_map"},
        {"Remove Map", "remove_map"}}));
    lists.add(column(m_rois, "ROIs of the base map", new String[][] {
        {"Map Filmstack", "map_flm"}, {"Unmap", "unmap_flm"}, {"Use in Calculation", "activate"}}));
    m_sets.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_sets.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        String set = (String) m_sets.getSelectedValue();
        // Adjusting events, reselection done by refresh() and a cleared selection are ignored.
        if (!m_refreshing && !e.getValueIsAdjusting() && set != null)
          ImageReviewCntl.instance().selectCalculation(set);
      }
    });
    m_rois.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // The filmstack table follows the ROI selection, including selections made by refresh().
        if (!e.getValueIsAdjusting())
          showSelectedFilmstack();
      }
    });
    // The "SolveOC" command is forwarded to the solve panel in actionPerformed.
    m_solve.initSolvePanel(this, m_flmModel);
    JPanel content = new JPanel(new BorderLayout(5, 5));
    content.add(lists, BorderLayout.CENTER);
    content.add(m_solve, BorderLayout.SOUTH);
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = gbc.weighty = 1.0;
    gbl.setConstraints(content, gbc);
    add(content);
    ImageReviewCntl.instance().addPropertyChangeListener(this);
    // ROIs are drawn on the image tabs, so the lists are read again whenever this tab shows
    addComponentListener(new ComponentAdapter() {
      public void componentShown(ComponentEvent e) {
        refresh();
      }
    });
  }

  private JComponent column(JList list, String title, String[][] buttons) {
    JPanel col = new JPanel(new BorderLayout(2, 2));
    col.add(Handler.instance().createScrolledComponent(200, 200, list, title), BorderLayout.CENTER);
    JPanel row = new JPanel(new GridLayout(0, 1, 2, 2));
    // GridLayout(0, 1) stacks any number of buttons in a single column.
    for (int i = 0; i < buttons.length; i++)
      row.add(Handler.instance().createFullButton(buttons[i][0], null, 130, 25, null, this,
          buttons[i][1]));
    col.add(row, BorderLayout.SOUTH);
    return col;
  }

  public void propertyChange(PropertyChangeEvent evt) {
    refresh();
  }

  /** Reads sets, maps and ROIs from the controller again. */
  void refresh() {
    ImageReviewCntl cntl = ImageReviewCntl.instance();
    // The selection comes from the controller, not from the list, so it survives the refill below.
    String selected = cntl.getSelectedCalculation();
    m_refreshing = true;
    fill(m_sets, cntl.getAllCalculationSets());
    m_sets.setSelectedValue(selected, true);
    m_refreshing = false;
    // Element 0 of the linked maps is the base map; with no selected set every list below is
    // emptied.
    ImagePlusEigen[] maps = selected == null ? null : cntl.getLinkedMeasurement(selected);
    String[] names = null;
    if (maps != null) {
      names = new String[maps.length];
      for (int i = 0; i < maps.length; i++)
        names[i] = maps[i] == null ? "?" : maps[i].getTitle();
    }
    fill(m_maps, names);
    // Only the base map's ROIs are listed; without a base map the list is emptied.
    String[] links = maps != null && maps[0] != null ? maps[0].getDisplayedRoiLinks() : null;
    fill(m_rois, links);
    String[] active = selected == null ? null : cntl.getActiveRoiDisplayNames(selected);
    for (int i = 0; active != null && i < active.length; i++) {
      // Active names are matched to list entries by exact text and added to the selection, and
      // names not in the list are skipped.
      int idx = ((DefaultListModel) m_rois.getModel()).indexOf(active[i]);
      if (idx >= 0)
        m_rois.addSelectionInterval(idx, idx);
    }
  }

  private static void fill(JList list, String[] items) {
    DefaultListModel model = (DefaultListModel) list.getModel();
    model.clear();
    // A null array empties the list, and null entries are left out.
    for (int i = 0; items != null && i < items.length; i++)
      if (items[i] != null)
        model.addElement(items[i]);
  }

  private ImagePlusEigen baseMap() {
    String set = ImageReviewCntl.instance().getSelectedCalculation();
    ImagePlusEigen[] maps = set == null ? null : ImageReviewCntl.instance().getLinkedMeasurement(set);
    // Null when no set is selected or the set has no linked maps.
    return maps == null || maps.length == 0 ? null : maps[0];
  }

  private static String roiName(Object displayName) {
    String s = (String) displayName;
    // The ROI name is the text before the first "-->", so "R1-->x" gives "R1", and a name without
    // "-->" is returned whole.
    return s.indexOf("-->") >= 0 ? s.substring(0, s.indexOf("-->")) : s;
  }

  private void showSelectedFilmstack() {
    ImagePlusEigen base = baseMap();
    Object sel = m_rois.getSelectedValue();
    // With several ROIs selected, getSelectedValue gives the first; no base map or no selection
    // clears the table.
    m_flmModel.setFilmstack(base == null || sel == null ? null : base.getMappedFilmstack(roiName(sel)));
    m_solve.updateComponents();
  }

  public void actionPerformed(ActionEvent e) {
    ImageReviewCntl cntl = ImageReviewCntl.instance();
    String cmd = e.getActionCommand();
    String set = cntl.getSelectedCalculation();
    boolean ok = true;
    // Creating a set is checked before the test for a selected set, since it needs none.
    if (cmd.equals("new_set")) {
      String[] maps = cntl.getAllMeasMapNames();
      if (maps == null) {
        Handler.instance().popMessage(new String[] {"No measured maps are open",
            "Please open measured images first"}, "No maps", "warning");
        return;
      }
      String name = Handler.instance().popInputDialog(new String[] {"Name of the calculation set"},
          "New Calculation Set");
      // A blank name skips the base map dialog, and a null base returns before anything is
      // created.
      String base = StringUtils.isBlank(name) ? null : Handler.instance().popInputSelectDialog(
          new String[] {"Please select the base map of the set"}, "Base map", maps, maps[0]);
      if (base == null)
        return;
      ok = cntl.createCalculationSet(name.trim(), base);
      if (ok)
        cntl.selectCalculation(name.trim());
    } else if (set == null) {
      Handler.instance().popMessage(new String[] {"No Calculation Set is selected",
          "Please create or select a set first"}, "No Calculation Set", "warning");
      return;
    } else if (cmd.equals("remove_set")) {
      cntl.removeCalculationSet(set);
    } else if (cmd.equals("add_map")) {
      String[] maps = cntl.getAllMeasMapNames();
      String map = maps == null ? null : Handler.instance().popInputSelectDialog(
          new String[] {"Please select the map to link to " + set}, "Add map", maps, maps[0]);
      if (map != null)
        ok = cntl.addMesMap(set, map);
    } else if (cmd.equals("remove_map") && m_maps.getSelectedValue() != null) {
      ok = cntl.removeMesMap(set, (String) m_maps.getSelectedValue());
    } else if (cmd.equals("map_flm") || cmd.equals("unmap_flm")) {
      ImagePlusEigen base = baseMap();
      Object[] sel = m_rois.getSelectedValues();
      // Mapping stops at the first failure, so its warning shows once, while unmapping goes
      // through every selected ROI.
      for (int i = 0; base != null && i < sel.length; i++) {
        if (cmd.equals("unmap_flm"))
          base.unMapFilmstack(roiName(sel[i]));
        else if (!mapFilmstack(base, roiName(sel[i])))
          break;
      }
    } else if (cmd.equals("activate")) {
      Object[] sel = m_rois.getSelectedValues();
      String[] active = null;
      for (int i = 0; i < sel.length; i++)
        if (((String) sel[i]).indexOf("-->") >= 0)
          active = (String[]) ArrayUtils.add(active, sel[i]);
      if (active == null && sel.length > 0)
        Handler.instance().popMessage(new String[] {"The selected ROIs have no filmstack",
            "Please map a filmstack to them first"}, "No filmstack", "warning");
      cntl.setActiveROI(set, active);
    } else if (cmd.equals("SolveOC")) {
      m_solve.processSolveSelection();
    }
    // ok is false only after a failed createCalculationSet, addMesMap or removeMesMap, and the
    // message appears only when the controller has one.
    if (!ok && cntl.hasErrorMessage())
      Handler.instance().popMessage(cntl.getErrorMessage(), "Calculation Set", "warning");
    // Every command that reaches this line ends with a refresh; the early returns above skip it.
    refresh();
  }

  /** Maps a copy of the main window's filmstack, which must have calculated parameters. */
  private boolean mapFilmstack(ImagePlusEigen base, String roi) {
    FilmStack fs = m_companion == null ? null : m_companion.getFilmstack();
    // The check runs before any copy is made, and a failure returns false so that the map_flm loop
    // stops.
    if (fs == null || !fs.hasCalcParameters()) {
      Handler.instance().popMessage(new String[] {"The filmstack of the main window has no calculated parameters",
          "Please select the parameters to calculate there and try again"}, "Invalid filmstack", "warning");
      return false;
    }
    try {
      // The ROI gets fs.clone() rather than fs itself.
      return base.mapFilmstack(roi, (FilmStack) fs.clone());
    } catch (CloneNotSupportedException ex) {
      // A failed copy is logged and also counts as a failure for the map_flm loop.
      logger.error("Problem copying the filmstack", ex);
      return false;
    }
  }

  /**
   * This tab's content is fixed in the constructor, so adding and removing sub-panels do nothing
   * and getPanel gives null.
   */
  public void addPanel(JComponent jc) {
  }

  public void removeComponent(int index) {
  }

  public JComponent getPanel(int index) {
    return null;
  }

  public boolean canEnlarge(int currentColumns, int currentRows) {
    return true;
  }
}
