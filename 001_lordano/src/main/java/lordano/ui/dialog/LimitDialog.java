/*
 * A modal dialog that asks for a new spectral range. The caller fills it through setMinMax,
 * setUnits, setVarLabel and setNumPoints, then shows it. OK runs readInput, which stores the
 * parsed limits in m_min and m_max and hides the dialog only when both are valid. The caller tells
 * OK from Cancel by whether the dialog is still displayable, then reads getMinVal and getMaxValue.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Asks for a new min/max range of the spectral variable. OK only hides the dialog, so the caller
 * reads the values while it is still displayable; Cancel disposes it.
 */
public class LimitDialog extends JDialog {

  private JTextField tf_min, tf_max;
  private JLabel lbl_min = new JLabel("Min."), lbl_max = new JLabel("Max.");
  private JLabel lbl_minUnit = new JLabel(), lbl_maxUnit = new JLabel(), lbl_points = new JLabel();
  /**
   * Written only by a successful readInput. Both stay 0.0 until the first accepted OK.
   */
  private double m_min, m_max;

  public LimitDialog(Frame owner, String title, boolean modal) {
    super(owner, title, modal);
    // closing the window counts as Cancel
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    tf_min = Handler.instance().createTextField("", 100, 20, new String[] {"New lower limit"});
    tf_max = Handler.instance().createTextField("", 100, 20, new String[] {"New upper limit"});
    // Eight components fill the grid row by row, so the third row holds the points label and its
    // value, and its last cell stays empty.
    JPanel fields = new JPanel(new GridLayout(3, 3, 5, 5));
    fields.setBorder(Constants.getBorder(1, "Spectral Range"));
    fields.add(lbl_min); fields.add(tf_min); fields.add(lbl_minUnit);
    fields.add(lbl_max); fields.add(tf_max); fields.add(lbl_maxUnit);
    fields.add(new JLabel("Points:")); fields.add(lbl_points);
    getContentPane().setLayout(new BorderLayout(2, 2));
    getContentPane().add(fields, BorderLayout.CENTER);
    ActionListener action = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("ok")) {
          // OK with bad input leaves the dialog open with the wrong fields marked.
          if (readInput())
            setVisible(false);
        } else {
          setVisible(false);
          dispose();
        }
      }
    };
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
    buttons.add(Handler.instance().createFullButton("OK", null, 90, 25,
        new String[] {"Applies the new range"}, action, "ok"));
    buttons.add(Handler.instance().createFullButton("Cancel", "Cancel_.gif", 90, 25,
        new String[] {"Keeps the current range"}, action, "cancel"));
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
  }

  /** Both limits must be numbers and min below max; wrong fields get a marked border. */
  private boolean readInput() {
    String min = tf_min.getText().trim(), max = tf_max.getText().trim();
    boolean minOk = UtilsLeo.isDoubleString(min), maxOk = UtilsLeo.isDoubleString(max);
    // "400" and "400", or "800" and "400", mark both fields, because min must be strictly below
    // max. A text that is not a number marks only its own field.
    if (minOk && maxOk && UtilsLeo.stringToDouble(min) >= UtilsLeo.stringToDouble(max))
      minOk = maxOk = false;
    Handler.instance().setSpecialBorder(tf_min, minOk);
    Handler.instance().setSpecialBorder(tf_max, maxOk);
    if (!minOk || !maxOk)
      return false;
    // The stored limits change only after both fields pass, so a failed OK keeps the previous
    // values.
    m_min = UtilsLeo.stringToDouble(min);
    m_max = UtilsLeo.stringToDouble(max);
    return true;
  }

  /**
   * The texts are shown as given. They are checked only when OK is pressed.
   */
  public void setMinMax(String min, String max) {
    tf_min.setText(min);
    tf_max.setText(max);
  }

  public void setUnits(String unit) {
    lbl_minUnit.setText(unit);
    lbl_maxUnit.setText(unit);
  }

  public void setVarLabel(String minLabel, String maxLabel) {
    lbl_min.setText(minLabel);
    lbl_max.setText(maxLabel);
    // The dialog is packed again because longer labels can widen the first column.
    pack();
  }

  public void setNumPoints(int points) {
    // The point count is for display only and is not recomputed when the limits are edited.
    lbl_points.setText(String.valueOf(points));
  }

  public double getMinVal() {
    return m_min;
  }

  public double getMaxValue() {
    return m_max;
  }

  public void setVisible(boolean flag) {
    // The dialog is centred only for a show request for which UtilsLeo.visibleWindowAlt returns
    // false.
    if (!UtilsLeo.visibleWindowAlt(flag, this) && flag)
      UtilsLeo.centerDialog(this);
    super.setVisible(flag);
  }
}
