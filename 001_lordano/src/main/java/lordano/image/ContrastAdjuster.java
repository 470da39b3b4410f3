/*
 * Lets the user set the display range of one image through two sliders, in the form the frame ID
 * picks: minimum and maximum, level and window, or per-channel minimum and maximum for colour
 * balance. refresh takes an image, stores its data range and resets the sliders without applying
 * each move. After that, every slider change or Reset runs apply, which maps slider steps back to
 * data values and sets the processor's display range.
 */
package lordano.image;

import ij.ImagePlus;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lordano.utils.Handler;

/**
 * Display range of an image, in one of three forms chosen by the frame ID: minimum and maximum
 * (Contrast Adjuster), level and window (Window Level) or minimum and maximum of one colour
 * channel (Color Balance). The sliders cover the data range of the image in 256 steps; only the
 * display changes, the pixel values stay.
 */
public class ContrastAdjuster extends TFCTaskFrame implements ChangeListener {

  private static final long serialVersionUID = 1L;
  /**
   * Slider positions run from 0 to STEPS, so step s stands for dataMin + (dataMax - dataMin) * s /
   * 255.
   */
  private static final int STEPS = 255;
  /**
   * Indexed by the channel combo box's selected index, so its order must follow Red, Green, Blue,
   * All.
   */
  private static final int[] CHANNELS = {4, 2, 1, 7};

  private final String m_key;
  private ImagePlus m_imp;
  private double m_dataMin, m_dataMax;
  private JSlider m_first, m_second;
  private JLabel m_firstLabel, m_secondLabel;
  private JComboBox m_channel;
  /**
   * Set while refresh moves the sliders, so that each setValue does not fire apply on half-updated
   * state.
   */
  private boolean m_updating;

  public ContrastAdjuster(ImagePlus imp, String key) {
    super(key);
    m_key = key;
    boolean window = WINDOW_LEVEL.equals(key);
    JPanel sliders = new JPanel(new GridLayout(0, 1, 2, 2));
    m_firstLabel = new JLabel();
    m_first = new JSlider(0, STEPS, 0);
    m_secondLabel = new JLabel();
    m_second = new JSlider(0, STEPS, STEPS);
    sliders.add(m_firstLabel);
    sliders.add(m_first);
    sliders.add(m_secondLabel);
    sliders.add(m_second);
    // Only the colour balance form gets the channel box, and apply uses a non-null m_channel as
    // the sign of that form.
    if (COLOR_BALANCE.equals(key)) {
      m_channel = new JComboBox(new String[] {"Red", "Green", "Blue", "All"});
      sliders.add(m_channel);
    }
    m_first.addChangeListener(this);
    m_second.addChangeListener(this);
    JButton reset = Handler.instance().createButton("Reset", null, 90, 25,
        new String[] {window ? "Full level and window" : "Full display range"});
    reset.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        refresh(m_imp);
      }
    });
    JPanel buttons = new JPanel();
    buttons.add(reset);
    getContentPane().add(sliders, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    // Labels get their text here, before pack sizes the window to them.
    refresh(imp);
    pack();
    setVisible(true);
  }

  public String getFrameID() {
    return m_key;
  }

  /** Takes the image given (an ImagePlus) and starts from its full data range. */
  public void refresh(Object obj) {
    if (!(obj instanceof ImagePlus))
      return;
    m_imp = (ImagePlus) obj;
    ImageProcessor ip = m_imp.getProcessor();
    // Restores the processor's own display range before the data minimum and maximum are read.
    ip.resetMinAndMax();
    ImageStatistics stats = m_imp.getStatistics(ImageStatistics.MIN_MAX);
    m_dataMin = stats.min;
    // A flat image, e.g. every pixel 5, gets max 6 so the slider range never has zero width.
    m_dataMax = stats.max > stats.min ? stats.max : stats.min + 1.0;
    m_updating = true;
    // Level starts at step 127, about mid-range, and the window at the full data range.
    if (WINDOW_LEVEL.equals(m_key)) {
      m_first.setValue(STEPS / 2);
      m_second.setValue(STEPS);
    } else {
      m_first.setValue(0);
      m_second.setValue(STEPS);
    }
    m_updating = false;
    apply();
  }

  public void stateChanged(ChangeEvent e) {
    // Nothing is applied before an image has been taken.
    if (!m_updating && m_imp != null)
      apply();
  }

  private double value(JSlider s) {
    return m_dataMin + (m_dataMax - m_dataMin) * s.getValue() / STEPS;
  }

  private void apply() {
    double min, max;
    if (WINDOW_LEVEL.equals(m_key)) {
      // Example with data 0..1000: level step 127 gives about 498.04, window step 255 gives 1000,
      // so min ≈ -1.96 and max ≈ 998.04.
      double level = value(m_first), window = (m_dataMax - m_dataMin) * m_second.getValue() / STEPS;
      min = level - window / 2;
      max = level + window / 2;
      m_firstLabel.setText("Level: " + (float) level);
      m_secondLabel.setText("Window: " + (float) window);
    } else {
      min = value(m_first);
      // A maximum slider below the minimum slider gives a zero-width range, not an inverted one.
      max = Math.max(min, value(m_second));
      m_firstLabel.setText("Minimum: " + (float) min);
      m_secondLabel.setText("Maximum: " + (float) max);
    }
    ImageProcessor ip = m_imp.getProcessor();
    // The channel choice applies only to RGB images; other types take the plain range.
    if (m_channel != null && m_imp.getType() == ImagePlus.COLOR_RGB)
      ((ColorProcessor) ip).setMinAndMax(min, max, CHANNELS[m_channel.getSelectedIndex()]);
    else
      ip.setMinAndMax(min, max);
    m_imp.updateAndDraw();
  }
}
