/*
 * A two-row grid of controls for two filmstack parameters. Every field and check box shares one
 * listener, so any single Enter or click runs applyChanges. applyChanges re-reads both rows and
 * writes them into the parameters returned by parameters(). setFilmstack does the reverse and
 * refills the controls from a filmstack. The constructor calls setFilmstack last, because it needs
 * all the controls to exist.
 */
package lordano.ui.dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * "RT Conditions" tab: the filmstack-wide roughness and scale coefficient of the reflectance and
 * transmittance, with their value and their solve and display flags. Each accepted change is
 * written into the filmstack and announced as a "state_changed" property change.
 */
public class FilmstackConditionsPanel extends JPanel {

  private FilmStack m_flm;
  /**
   * Index 0 of each control array is the roughness row and index 1 the scale row, in the same
   * order that parameters() returns them.
   */
  private JTextField[] tf_value = new JTextField[2];
  private JCheckBox[] cb_calc = new JCheckBox[2];
  private JCheckBox[] cb_display = new JCheckBox[2];

  public FilmstackConditionsPanel(FilmStack flm) {
    super(true);
    setBorder(Constants.getBorder(2, ""));
    setLayout(new GridBagLayout());
    // One constraints object is reused for every cell. gridx and gridy are changed before each
    // add.
    GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
    String[] header = {"Parameter", "Value", "Calculate", "Display"};
    for (int i = 0; i < header.length; i++) {
      c.gridx = i;
      add(new JLabel(header[i]), c);
    }
    String[] names = {"Roughness", "Scale"};
    // One listener serves the text fields and both check box columns. A change in one control
    // therefore applies both rows again.
    ActionListener apply = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        applyChanges();
      }
    };
    for (int i = 0; i < 2; i++) {
      c.gridy = i + 1;
      c.gridx = 0;
      add(new JLabel(names[i]), c);
      tf_value[i] = Handler.instance().createTextField("", 80, 20,
          new String[] {names[i] + " of the whole filmstack", "Press Enter to apply"});
      tf_value[i].addActionListener(apply);
      c.gridx = 1;
      add(tf_value[i], c);
      cb_calc[i] = Handler.instance().createCheckBox("", 40, 20,
          new String[] {"Solve for the " + names[i]}, apply, "calculate");
      c.gridx = 2;
      add(cb_calc[i], c);
      cb_display[i] = Handler.instance().createCheckBox("", 40, 20,
          new String[] {"Show the " + names[i] + " with the results"}, apply, "display");
      c.gridx = 3;
      add(cb_display[i], c);
    }
    // This runs last because setFilmstack writes into the controls created above.
    setFilmstack(flm);
  }

  public void setFilmstack(FilmStack flm) {
    m_flm = flm;
    Parameter[] p = parameters();
    for (int i = 0; i < p.length; i++) {
      tf_value[i].setText(UtilsLeo.trimDoubleToString(p[i].getValue(), p[i].getSignDigit()));
      // Loading a filmstack resets each field's border to the accepted state, which clears a mark
      // left by earlier bad input.
      Handler.instance().setSpecialBorder(tf_value[i], true);
      cb_calc[i].setSelected(p[i].isCalculate());
      cb_display[i].setSelected(p[i].isDisplayed());
    }
  }

  private Parameter[] parameters() {
    return new Parameter[] {m_flm.getRoughness(), m_flm.getScaleCoeff()};
  }

  /** A value that is not a number >= 0 is marked and not taken. */
  private void applyChanges() {
    Parameter[] p = parameters();
    for (int i = 0; i < p.length; i++) {
      String s = tf_value[i].getText().trim();
      // "-1" and "abc" are rejected and "0" is accepted. A rejected field stays marked and its
      // parameter keeps its old value.
      boolean ok = UtilsLeo.isDoubleString(s) && UtilsLeo.stringToDouble(s) >= 0;
      Handler.instance().setSpecialBorder(tf_value[i], ok);
      if (ok)
        p[i].setValue(UtilsLeo.stringToDouble(s));
      // The two flags are taken even when the value in the same row was rejected.
      p[i].setCalculate(cb_calc[i].isSelected());
      p[i].setDisplayed(cb_display[i].isSelected());
    }
    // setting the roughness again drops the filmstack's cached parameter list
    m_flm.setRoughness(p[0]);
    // Old value 0 and new value 1 always differ, so the event fires on every apply, even if
    // nothing actually changed.
    firePropertyChange("state_changed", 0, 1);
  }
}
