/*
 * Two sliders with positions 0 to STEPS map linearly onto the data range measured by refresh. Each
 * slider move recomputes lower and upper and sets them as the processor's displayed threshold.
 * Apply writes out-of-range pixels in place, while Reset only clears the display. refresh must run
 * before slider events use m_imp, and the constructor calls it once.
 */
package lordano.image;

import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lordano.utils.Handler;

/**
 * Threshold of an image: the pixels between the lower and upper value are shown in red. Apply
 * removes the others from the data: float (measured or calculated) values become NaN, so the
 * calculations skip them; other images set them to 0.
 */
public class ThresholdAdjusterDialog extends TFCTaskFrame implements ChangeListener {

  private static final long serialVersionUID = 1L;
  /**
   * Each slider position p stands for min + range * p / 255.
   */
  private static final int STEPS = 255;

  private ImagePlus m_imp;
  private double m_dataMin, m_dataMax;
  private JSlider m_lower, m_upper;
  private JLabel m_lowerLabel, m_upperLabel;
  /**
   * Set while refresh moves the sliders, so their change events do not each redraw; show runs once
   * afterwards.
   */
  private boolean m_updating;

  public ThresholdAdjusterDialog(ImagePlus imp) {
    super("Threshold");
    JPanel sliders = new JPanel(new GridLayout(0, 1, 2, 2));
    m_lowerLabel = new JLabel();
    m_lower = new JSlider(0, STEPS, 0);
    m_upperLabel = new JLabel();
    m_upper = new JSlider(0, STEPS, STEPS);
    sliders.add(m_lowerLabel);
    sliders.add(m_lower);
    sliders.add(m_upperLabel);
    sliders.add(m_upper);
    m_lower.addChangeListener(this);
    m_upper.addChangeListener(this);
    JButton apply = Handler.instance().createButton("Apply", null, 90, 25,
        new String[] {"Removes the pixels outside the threshold"});
    apply.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        applyThreshold();
      }
    });
    JButton reset = Handler.instance().createButton("Reset", null, 90, 25,
        new String[] {"Removes the threshold display"});
    reset.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_imp.getProcessor().resetThreshold();
        m_imp.updateAndDraw();
      }
    });
    JPanel buttons = new JPanel();
    buttons.add(apply);
    buttons.add(reset);
    getContentPane().add(sliders, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    refresh(imp);
    pack();
    setVisible(true);
  }

  public String getFrameID() {
    return THRESHOLD_FRAME;
  }

  public void refresh(Object obj) {
    if (!(obj instanceof ImagePlus))
      return;
    m_imp = (ImagePlus) obj;
    ImageStatistics stats = m_imp.getStatistics(ImageStatistics.MIN_MAX);
    m_dataMin = stats.min;
    // A constant image would give a zero range, putting every position on the same value. Example:
    // all pixels equal to 5 give the range 5 to 6, and position 51 maps to 5.2.
    m_dataMax = stats.max > stats.min ? stats.max : stats.min + 1.0;
    m_updating = true;
    m_lower.setValue(0);
    m_upper.setValue(STEPS);
    m_updating = false;
    show(lower(), upper());
  }

  public void stateChanged(ChangeEvent e) {
    // The null check covers events that might arrive before the first refresh has stored an image.
    if (!m_updating && m_imp != null)
      show(lower(), upper());
  }

  private double lower() {
    // Example: min 10, max 20 and position 51 give 10 + 10 * 51 / 255 = 12.0.
    return m_dataMin + (m_dataMax - m_dataMin) * m_lower.getValue() / STEPS;
  }

  private double upper() {
    // Clamped so crossed sliders never give an upper value below the lower one.
    return Math.max(lower(), m_dataMin + (m_dataMax - m_dataMin) * m_upper.getValue() / STEPS);
  }

  private void show(double lower, double upper) {
    m_lowerLabel.setText("Lower: " + (float) lower);
    m_upperLabel.setText("Upper: " + (float) upper);
    m_imp.getProcessor().setThreshold(lower, upper, ImageProcessor.RED_LUT);
    m_imp.updateAndDraw();
  }

  private void applyThreshold() {
    // When an ImagePlusEigen reports that its data cannot be processed, nothing changes.
    if (m_imp instanceof ImagePlusEigen && !((ImagePlusEigen) m_imp).canProcessData())
      return;
    double lower = lower(), upper = upper();
    ImageProcessor ip = m_imp.getProcessor();
    // The red display is cleared before the pixel values are rewritten.
    ip.resetThreshold();
    boolean isFloat = ip instanceof FloatProcessor;
    for (int y = 0; y < ip.getHeight(); y++) {
      for (int x = 0; x < ip.getWidth(); x++) {
        double v = ip.getPixelValue(x, y);
        // NaN fails both comparisons, so pixels already set to NaN are left as they are.
        if (v < lower || v > upper)
          ip.putPixelValue(x, y, isFloat ? Double.NaN : 0.0);
      }
    }
    // The display range is recomputed, since the pixel values have changed.
    ip.resetMinAndMax();
    m_imp.updateAndDraw();
  }
}
