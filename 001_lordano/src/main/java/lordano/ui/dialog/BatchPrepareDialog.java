/*
 * Collects measurements handed in through addMeasurementData, shows them all selected, and lets
 * the user pick a filmstack from the database names in the combo box. Pressing Batch looks the
 * filmstack up, opens a BatchRunDialog and passes it each selected measurement with its list
 * label. The spectra list and the list model grow together, so a list index is also the index into
 * the spectra.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Store.DbManager;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;

/**
 * Prepares a batch from a file holding several measurements: the user picks the measurements and
 * a filmstack of the database, and the batch dialog then fits them.
 */
public class BatchPrepareDialog extends JDialog {

  private List m_spectra = new ArrayList();
  private JList lst_meas = new JList();
  private JComboBox cb_flm;

  public BatchPrepareDialog() {
    super(UtilsLeo.getFrame(), "Prepare Batch Calculation", false);
    getContentPane().setLayout(new BorderLayout(2, 2));
    getContentPane().add(Handler.instance().createList(200, 200, lst_meas, "Measurements"),
        BorderLayout.CENTER);
    JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
    top.setBorder(Constants.getBorder(1, "Filmstack"));
    cb_flm = Handler.instance().createComboBox(200, 22, new String[] {"Filmstack fitted to every measurement"});
    String[] names = DbManager.instance().getItems(DbManager.FILMSTACK, null);
    for (int i = 0; names != null && i < names.length; i++)
      cb_flm.addItem(names[i]);
    top.add(cb_flm);
    getContentPane().add(top, BorderLayout.NORTH);
    ActionListener action = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A run that does not start leaves the dialog open so the user can change the selection;
        // Cancel and a started run both hide and dispose it.
        if (e.getActionCommand().equals("run") && !startBatch())
          return;
        setVisible(false);
        dispose();
      }
    };
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 5));
    buttons.add(Handler.instance().createFullButton("Batch", null, 106, 25, new String[] {
        "Opens the batch calculation", "With the selected measurements"}, action, "run"));
    buttons.add(Handler.instance().createFullButton("Cancel", "Cancel_.gif", 106, 25,
        new String[] {"Closes without calculation"}, action, "cancel"));
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
  }

  /** data holds one ElliSpectrum[] per measurement; they are listed as name_0, name_1, ... */
  public void addMeasurementData(Vector data, String name) {
    LordanoListModel model = (LordanoListModel) lst_meas.getModel();
    for (int i = 0; data != null && i < data.size(); i++) {
      // Each call numbers from 0 again, so two calls with the same name give equal labels;
      // startBatch goes by index, so the spectra still match their entries.
      m_spectra.add(data.get(i));
      model.addElement(name + "_" + i);
    }
    // Selects every entry, including those of earlier calls, so by default the whole file goes
    // into the batch.
    lst_meas.setSelectionInterval(0, model.getSize() - 1);
  }

  /** false, after a message, without a filmstack or a selected measurement */
  private boolean startBatch() {
    int[] selected = lst_meas.getSelectedIndices();
    // The combo item is a database name that getItem looks up as a filmstack; a name that finds
    // nothing leaves flm null, and the warning is shown.
    FilmStack flm = cb_flm.getSelectedItem() == null ? null
        : (FilmStack) DbManager.instance().getItem(DbManager.FILMSTACK, (String) cb_flm.getSelectedItem());
    if (flm == null || selected.length == 0) {
      Handler.instance().popMessage(new String[] {"Please select a filmstack and at least one measurement"},
          "Batch not ready", "warning");
      return false;
    }
    BatchRunDialog dlg = new BatchRunDialog(flm);
    // Each selected index picks both the label and the spectra at the same position.
    for (int i = 0; i < selected.length; i++)
      dlg.addMeasurement((String) lst_meas.getModel().getElementAt(selected[i]),
          (ElliSpectrum[]) m_spectra.get(selected[i]));
    dlg.setVisible(true);
    return true;
  }

  public void setVisible(boolean flag) {
    // The dialog is centered only when it is being shown and visibleWindowAlt returns false.
    if (!UtilsLeo.visibleWindowAlt(flag, this) && flag)
      UtilsLeo.centerDialog(this);
    super.setVisible(flag);
  }
}
