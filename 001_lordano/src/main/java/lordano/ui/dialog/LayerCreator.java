/*
 * Adds a thickness panel to the material editor of its superclass. setLayer clones the layer,
 * fills the thickness controls from its thickness parameter, and passes the layer's material to
 * setMaterial, which edits its own copy. When OK is pressed, the superclass calls applyInput.
 * Returning false there keeps the dialog open. getLayer puts the edited material copy back into
 * the layer copy before returning it.
 */
package lordano.ui.dialog;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Modal editor of a copy of a layer: its material in the material panel, and its thickness (in
 * Angstrom) with the solve flag, the limits and the order search. OK only hides the dialog;
 * Cancel disposes it.
 */
public class LayerCreator extends MaterialCreator {

  private static Category logger = Category.getInstance(LayerCreator.class.getName());

  private Layer m_layer;
  private JTextField tf_thickness, tf_min, tf_max;
  private JCheckBox cb_calculate, cb_orderSearch;

  public LayerCreator(Frame owner, boolean modal) {
    super(owner, modal);
    setTitle("Layer Editor");
    // m_panel is built by the superclass constructor, so the thickness controls exist before the
    // first call to setLayer.
    m_panel.addPanel(createThicknessPanel());
  }

  private JPanel createThicknessPanel() {
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(Constants.getBorder(1, "Thickness [" + Thickness.Label[Thickness.ANGSTROM] + "]"));
    GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
    tf_thickness = Handler.instance().createTextField("", 90, 20, new String[] {"Layer thickness"});
    tf_min = Handler.instance().createTextField("", 90, 20, new String[] {"Lowest thickness of the fit"});
    tf_max = Handler.instance().createTextField("", 90, 20, new String[] {"Highest thickness of the fit"});
    String[] labels = {"Value", "Min", "Max"};
    JTextField[] fields = {tf_thickness, tf_min, tf_max};
    for (int i = 0; i < fields.length; i++) {
      c.gridy = i;
      c.gridx = 0;
      p.add(new JLabel(labels[i]), c);
      c.gridx = 1;
      p.add(fields[i], c);
    }
    // Both check boxes have no listener. They are read only in applyInput.
    cb_calculate = Handler.instance().createCheckBox("Calculate", 120, 20,
        new String[] {"The thickness is solved for in calculations"}, null, "calculate");
    cb_orderSearch = Handler.instance().createCheckBox("Order Search", 120, 20,
        new String[] {"Searches the interference order of a thick layer"}, null, "order");
    c.gridx = 0;
    c.gridwidth = 2;
    c.gridy = 3;
    p.add(cb_calculate, c);
    c.gridy = 4;
    p.add(cb_orderSearch, c);
    return p;
  }

  public void setLayer(Layer layer) {
    try {
      // Working on a clone leaves the caller's layer unchanged when the editor is cancelled. If
      // cloning fails, the layer itself is edited.
      m_layer = (Layer) layer.clone();
    } catch (CloneNotSupportedException e) {
      logger.error("Problem copying layer", e);
      m_layer = layer;
    }
    Parameter t = m_layer.getThicknessParam();
    int digits = t.getSignDigit();
    tf_thickness.setText(UtilsLeo.trimDoubleToString(t.getValue(), digits));
    // The limits use trimSmallDoubleToString and the value uses trimDoubleToString, all with the
    // parameter's own number of significant digits.
    tf_min.setText(UtilsLeo.trimSmallDoubleToString(t.getConstraintMin(), digits));
    tf_max.setText(UtilsLeo.trimSmallDoubleToString(t.getConstraintMax(), digits));
    cb_calculate.setSelected(t.isCalculate());
    // Any non-zero search type shows as checked. applyInput writes back only 1 or 0, so after OK a
    // checked box stores type 1.
    cb_orderSearch.setSelected(m_layer.getSearchType() != 0);
    setMaterial(m_layer.getMaterial());
  }

  public Layer getLayer() {
    // m_layer is null before setLayer. In that case null is returned and no material is set.
    if (m_layer != null)
      m_layer.setMaterial(getMaterial());
    return m_layer;
  }

  /** The thickness must be a number >= 0 inside min..max; wrong fields get a marked border. */
  protected boolean applyInput() {
    // Without a layer there is no thickness to check, so OK is accepted at once.
    if (m_layer == null)
      return true;
    String v = tf_thickness.getText().trim(), min = tf_min.getText().trim(),
        max = tf_max.getText().trim();
    boolean vOk = UtilsLeo.isDoubleString(v), minOk = UtilsLeo.isDoubleString(min),
        maxOk = UtilsLeo.isDoubleString(max);
    // The range checks run only when all three fields parse. Otherwise each field is marked by its
    // own parse result alone.
    if (vOk && minOk && maxOk) {
      double dv = UtilsLeo.stringToDouble(v), dmin = UtilsLeo.stringToDouble(min),
          dmax = UtilsLeo.stringToDouble(max);
      // With value 50, min 0 and max 100, all three pass. With value 150, only the value field is
      // marked. With min 200 and max 100, all three are marked, because no value can be both at
      // least 200 and at most 100.
      vOk = dv >= 0 && dv >= dmin && dv <= dmax;
      minOk = dmin <= dmax;
      maxOk = minOk;
    }
    Handler.instance().setSpecialBorder(tf_thickness, vOk);
    Handler.instance().setSpecialBorder(tf_min, minOk);
    Handler.instance().setSpecialBorder(tf_max, maxOk);
    if (!(vOk && minOk && maxOk))
      return false;
    // The thickness parameter is changed only after every check has passed, so rejected input
    // leaves the layer copy untouched.
    Parameter t = m_layer.getThicknessParam();
    t.setValue(UtilsLeo.stringToDouble(v));
    t.setConstraintMin(UtilsLeo.stringToDouble(min));
    t.setConstraintMax(UtilsLeo.stringToDouble(max));
    t.setCalculate(cb_calculate.isSelected());
    m_layer.setOrderSearch(cb_orderSearch.isSelected() ? 1 : 0, null, null, 0);
    return true;
  }
}
