/*
 * Edits measurement conditions through one whole-number text field per element name plus a check
 * box. The four arrays TAGS, LABELS, DEFAULTS and MINIMA are read by the same index, and the
 * constructor builds one row per index. getProperties writes the trimmed texts without checking
 * them, so validateInput is the only check. setProperties reads an element back into the controls,
 * likewise without checks.
 */
package lordano.ui.dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdom.Element;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Measurement conditions of a recipe spectrum, read and written as the "mes_conditions" element
 * the measurement manager and the spectrometer adapters use.
 */
class MesConditionsPanel extends JPanel {

  /** element names, with the label, default and lowest allowed value of each field */
  private static final String[] TAGS = {"integration_time", "max_integration_time",
      "number_averages", "boxcar_pixel_average", "pixel_group", "repeat_measurement"};
  /**
   * LABELS, DEFAULTS and MINIMA must have the same length and order as TAGS. A shorter array makes
   * the constructor or validateInput fail with an index out of bounds.
   */
  private static final String[] LABELS = {"Integration time [ms]", "Max. integration time [ms]",
      "Number of averages", "Boxcar pixel average", "Pixel group", "Repeat measurement"};
  private static final String[] DEFAULTS = {"20", "1000", "1", "0", "1", "1"};
  /**
   * Only the boxcar pixel average may be 0. Every other field needs at least 1.
   */
  private static final int[] MINIMA = {1, 1, 1, 0, 1, 1};
  /**
   * The check box is stored as its own child element, holding the text "true" or "false".
   */
  private static final String VARIABLE = "variable_integration";

  private JTextField[] m_fields = new JTextField[TAGS.length];
  private JCheckBox cb_variable;

  MesConditionsPanel() {
    super(true);
    setBorder(Constants.getBorder(2, ""));
    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0);
    for (int i = 0; i < TAGS.length; i++) {
      c.gridy = i;
      c.gridx = 0;
      add(new JLabel(LABELS[i]), c);
      m_fields[i] = Handler.instance().createTextField(DEFAULTS[i], 80, 20,
          new String[] {LABELS[i], "Whole number, at least " + MINIMA[i]});
      c.gridx = 1;
      add(m_fields[i], c);
    }
    cb_variable = Handler.instance().createCheckBox("Variable integration time", 200, 20,
        new String[] {"Adjusts the integration time to the signal level",
                      "Up to the maximum integration time"}, null, VARIABLE);
    // The check box takes the row below the last field and spans both columns.
    c.gridy = TAGS.length;
    c.gridx = 0;
    c.gridwidth = 2;
    add(cb_variable, c);
  }

  /** Every field must hold a whole number not below its minimum; wrong fields are marked. */
  boolean validateInput() {
    boolean ok = true;
    for (int i = 0; i < TAGS.length; i++) {
      // "0" fails for the integration time, whose minimum is 1, but passes for the boxcar pixel
      // average. Text that is not a whole number fails in every field.
      boolean valid = UtilsLeo.isValidIntegerString(m_fields[i].getText().trim(), MINIMA[i],
          Integer.MAX_VALUE);
      Handler.instance().setSpecialBorder(m_fields[i], valid);
      // The loop does not stop at the first failure, so every wrong field gets marked in one pass.
      ok &= valid;
    }
    return ok;
  }

  Element getProperties() {
    Element el = new Element("mes_conditions");
    for (int i = 0; i < TAGS.length; i++)
      el.addContent(new Element(TAGS[i]).setText(m_fields[i].getText().trim()));
    el.addContent(new Element(VARIABLE).setText(String.valueOf(cb_variable.isSelected())));
    return el;
  }

  /** Missing entries keep the current field values; a null element changes nothing. */
  void setProperties(Element el) {
    if (el == null)
      return;
    for (int i = 0; i < TAGS.length; i++) {
      // getChildTextTrim returns null for a missing child, and that field keeps its text. Loaded
      // texts are not validated here.
      String text = el.getChildTextTrim(TAGS[i]);
      if (text != null)
        m_fields[i].setText(text);
    }
    String var = el.getChildTextTrim(VARIABLE);
    if (var != null)
      cb_variable.setSelected(Boolean.valueOf(var).booleanValue());
  }
}
