package lordano.ui.dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.table.FilmstackTableModel;
import lordano.utils.table.MeasSpectraTableModel;

/**
 * "Solve For" tab: sets up the point-by-point solution of the optical constants n and/or k of one
 * tabular layer (or the substrate) at every measured wavelength; the following calculation then
 * fits them. The Solve button sends "SolveOC" to the owner, which calls processSolveSelection.
 * Subclasses take the wavelengths from other data through getAllWavelengths.
 */
public class SolvePanel extends JPanel {

  private FilmstackTableModel m_model;
  private MeasSpectraTableModel m_measModel;
  private JComboBox cb_layer;
  private JCheckBox cb_n, cb_k;

  public SolvePanel() {
    super(true);
  }

  public void initSolvePanel(ActionListener action, FilmstackTableModel model) {
    m_model = model;
    removeAll();
    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
    add(new JLabel("Layer"), c);
    cb_layer = Handler.instance().createComboBox(150, 22,
        new String[] {"Layer whose optical constants are solved for"});
    c.gridx = 1;
    add(cb_layer, c);
    cb_n = Handler.instance().createCheckBox("n", 50, 20, new String[] {"Solve for n"}, null, "n");
    cb_n.setSelected(true);
    cb_k = Handler.instance().createCheckBox("k", 50, 20, new String[] {"Solve for k"}, null, "k");
    cb_k.setSelected(true);
    c.gridx = 2;
    add(cb_n, c);
    c.gridx = 3;
    add(cb_k, c);
    c.gridx = 4;
    add(Handler.instance().createFullButton("Solve", null, 90, 25, new String[] {
        "Makes n, k of the layer fit parameters", "At every measured wavelength"}, action,
        "SolveOC"), c);
    setBorder(Constants.getBorder(2, ""));
    updateComponents();
  }

  public void setMeasurementModel(MeasSpectraTableModel model) {
    m_measModel = model;
  }

  /** Lists the substrate and the layers (numbered from 1) of the current filmstack. */
  public void updateComponents() {
    if (cb_layer == null)
      return;
    DefaultComboBoxModel items = new DefaultComboBoxModel();
    FilmStack flm = m_model.getFilmstack();
    if (flm != null) {
      items.addElement("Substrate: " + flm.getSubstrate().getName());
      for (int i = 0; i < flm.getNumLayers(); i++)
        items.addElement((i + 1) + ": " + flm.getLayer(i).getMaterial().getName());
    }
    cb_layer.setModel(items);
  }

  /**
   * Only tabular materials have optical constants at single wavelengths; other materials, no
   * choice of n or k, or no wavelengths end with a message and no change.
   */
  public void processSolveSelection() {
    FilmStack flm = m_model.getFilmstack();
    int idx = cb_layer.getSelectedIndex();
    if (flm == null || idx < 0)
      return;
    if (!cb_n.isSelected() && !cb_k.isSelected()) {
      Handler.instance().popMessage(new String[] {"Neither n nor k is selected",
          "Please select the optical constants to solve for"}, "Nothing to solve", "warning");
      return;
    }
    Material mat = idx == 0 ? flm.getSubstrate() : flm.getLayer(idx - 1).getMaterial();
    if (!(mat instanceof Tabular)) {
      Handler.instance().popMessage(new String[] {"Material " + mat.getName() + " is not tabular",
          "Only tabular materials can be solved for point by point",
          "Please replace it by a tabular material and try again"}, "Not a tabular material",
          "warning");
      return;
    }
    List wls = getAllWavelengths();
    if (wls == null || wls.isEmpty())
      return;
    // names as FilmStack.swapCalcParameter reads them: layer number before '_', "N" for n
    String prefix = idx == 0 ? "substrate" : idx + "_";
    for (int i = 0; i < wls.size(); i++) {
      Wavelength wl = (Wavelength) wls.get(i);
      if (cb_n.isSelected())
        flm.swapCalcParameter(prefix + "N", wl);
      if (cb_k.isSelected())
        flm.swapCalcParameter(prefix + "K", wl);
    }
    m_model.updateTable();
    m_model.firePropertyChange(FilmstackTableModel.PARAMETER_CHANGE_PROPERTY, "0", "1");
  }

  /** The distinct wavelengths of the measured spectra; null, after a warning, without data. */
  protected List getAllWavelengths() {
    ElliSpectrum[] spectra = m_measModel == null ? null : m_measModel.getSpectra();
    if (spectra == null || spectra.length == 0) {
      Handler.instance().popMessage(new String[] {"NO measured data is available",
          "Please load measured data and try again"}, "NO measured data", "warning");
      return null;
    }
    List wls = new ArrayList();
    for (int i = 0; i < spectra.length; i++) {
      List list = spectra[i].getAllWavelengths();
      for (int j = 0; j < list.size(); j++) {
        Wavelength wl = (Wavelength) list.get(j);
        boolean known = false;
        for (int k = 0; k < wls.size() && !known; k++)
          known = ((Wavelength) wls.get(k)).getValue(0) == wl.getValue(0);
        if (!known)
          wls.add(wl);
      }
    }
    return wls;
  }
}
