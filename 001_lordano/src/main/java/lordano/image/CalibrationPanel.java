/*
 * Edits an image's calibration unit and pixel width and height in a modal dialog. The constructor
 * reads the image's calibration and whether a global calibration is set, then buildUI lays out a
 * unit combo box, two size fields and a global checkbox whose listeners keep m_unit and isGlobal
 * current. showDialog repeats the dialog until the user closes it or validateInput accepts both
 * sizes. Accepted values are then written into the calibration and applied either globally or to
 * this image alone.
 */
package lordano.image;

import ij.measure.Calibration;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class CalibrationPanel extends JPanel {
  
  ImagePlusEigen m_imp;
  Calibration m_cal;
  /**
   * Starts true when the image already reports a global calibration and then follows the checkbox.
   */
  boolean isGlobal;
  JTextField tf_pixWidth;
  JTextField tf_pixHeight;
  
  /**
   * Working unit that reaches m_cal only after an accepted dialog.
   */
  String m_unit;
  
  public CalibrationPanel(ImagePlusEigen imp) {
    m_imp = imp;
    m_cal = m_imp.getCalibration();
    isGlobal = m_imp.getGlobalCalibration() != null;
    m_unit = m_cal.getUnit();
    
    buildUI();
  }
  
  private void buildUI()  {
    GridBagLayout layout = new GridBagLayout();
    setLayout(layout);
    GridBagConstraints constr = new GridBagConstraints(0,0,1,1,0.,0.,
        GridBagConstraints.WEST, GridBagConstraints.NONE, 
        new Insets(5,5,5,5),0,0);
    JLabel lab0 = new JLabel("Calibration units: ");
    layout.setConstraints(lab0, constr);
    add(lab0);
    constr.gridy = 1;
    JLabel lab1 = new JLabel("Pixel width: ");
    layout.setConstraints(lab1, constr);
    add(lab1);
    constr.gridy = 2;
    JLabel lab2 = new JLabel("Pixel height: ");
    layout.setConstraints(lab2, constr);
    add(lab2);
    // The same one-element array is refilled before each later factory call.
    String[] tooltip = {"Set calibration systemwide (for all images)"};
    constr.gridy = 3;
    final JCheckBox globalBox = 
        Handler.instance().createCheckBox("Global calibration", 110, 20, tooltip, null, "");
    globalBox.setSelected(isGlobal);
    globalBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        isGlobal = globalBox.isSelected();
      }
    });
    layout.setConstraints(globalBox, constr);
    add(globalBox);
    constr.gridx = 1;
    constr.gridy = 0;
    constr.anchor = GridBagConstraints.CENTER; 
    tooltip[0] = "Units used in calibration";
    final JComboBox unitBox = Handler.instance().createComboBox(110, 20, tooltip);
    unitBox.setModel(new DefaultComboBoxModel<String>(ImageCalibrationHelper.UNITS));
    // The selection is set before the listener is attached, so an unlisted unit shows index 0
    // while m_unit keeps the calibration's own unit until the user picks another.
    int indx = UtilsLeo.containString(ImageCalibrationHelper.UNITS, m_unit);
    if (indx != -1)
      unitBox.setSelectedIndex(indx);
    else
      unitBox.setSelectedIndex(0);
    unitBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (unitBox.getSelectedIndex() != -1)
          m_unit = (String)unitBox.getSelectedItem();
      }
    });
    layout.setConstraints(unitBox, constr);
    add(unitBox);
    constr.gridx = 1;
    constr.gridy = 1;
    tooltip[0] = "Pixel width in selected units";
    tf_pixWidth = Handler.instance().
        createTextField(String.valueOf(m_cal.pixelWidth), 110, 20, tooltip);
    layout.setConstraints(tf_pixWidth, constr);
    add(tf_pixWidth);
    constr.gridx = 1;
    constr.gridy = 2;
    tooltip[0] = "Pixel height in selected units";
    tf_pixHeight = Handler.instance().
        createTextField(String.valueOf(m_cal.pixelHeight), 110, 20, tooltip);
    layout.setConstraints(tf_pixHeight, constr);
    add(tf_pixHeight);
  }
  
  /**
   * Each value must parse as a number greater than zero, so "0" or "-1.5" fails. Height is checked
   * and bordered only when width passes, so a bad width leaves the height border untouched.
   */
  private boolean validateInput()  {
    String input = tf_pixWidth.getText().trim();
    boolean valid = true;
    valid &= UtilsLeo.isDoubleString(input) && UtilsLeo.stringToDouble(input) > 0.;
    Handler.instance().setSpecialBorder(tf_pixWidth, valid);
    if (valid) {
      input = tf_pixHeight.getText().trim();
      valid &= UtilsLeo.isDoubleString(input) && UtilsLeo.stringToDouble(input) > 0.;
      Handler.instance().setSpecialBorder(tf_pixHeight, valid);
    }
    return valid;
  }
  
  public boolean showDialog() {
    boolean cancelled = false;
    boolean needInput = true;
    String[] labels = {"Set Calibration", "Close"};
    // The same panel is shown again after a rejected attempt, so the text already typed is kept
    // for correction.
    while (needInput) {
      int returnVal = JOptionPane.showOptionDialog(UtilsLeo.getFrame(), 
          this, "Calibration Properties", 
          JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
          null, labels, labels[1]);
      // Index 1 (Close) and -1 from closing the window both cancel. Only index 0 goes
      // through validation.
      if (returnVal != JOptionPane.YES_OPTION) {
        needInput = false;
        cancelled = true;
      }
      else {
        if (validateInput()) {
          needInput = false;
          // m_cal is the calibration object read in the constructor. Its fields are updated first
          // and then passed to the global or per-image setter.
          m_cal.setUnit(m_unit);
          m_cal.pixelWidth = UtilsLeo.stringToDouble(tf_pixWidth.getText().trim());
          m_cal.pixelHeight = UtilsLeo.stringToDouble(tf_pixHeight.getText().trim());
          if (isGlobal)
            m_imp.setGlobalCalibration(m_cal);
          else
            m_imp.setCalibration(m_cal);
        }
        else {
          Handler.instance().popMessage(new String[]{"Some of the input data appears invalid", 
              "Please correct and try again"}, "Input problems", "warning");
        }
      }
    }
    // True only when validated values were applied. A cancel or a closed window gives false.
    return !cancelled;
  }
}
