/*
 * Shows an image's histogram as a bar plot with a one-line summary, in a frame built and shown by
 * the constructor. refresh takes an ImagePlus, stores its statistics in m_stats, sets the summary
 * text and repaints. The plot panel reads m_stats only while painting. For an ImagePlusEigen,
 * refresh registers a listener that calls refresh again on each processor change; switching images
 * or dispose removes it.
 */
package lordano.image;

import ij.ImagePlus;
import ij.process.ImageStatistics;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Histogram of an image in 256 bins between its minimum and maximum, with count, mean, standard
 * deviation and range below. It follows changes of the image's pixels while it is open.
 */
public class LiveHistogram extends TFCTaskFrame {

  private static final long serialVersionUID = 1L;

  private ImagePlus m_imp;
  private ImageStatistics m_stats;
  private JLabel m_summary = new JLabel(" ");
  /**
   * Reacts only to the processor-change property. Because it passes the current image back to
   * refresh, the listener swap there is skipped.
   */
  private final PropertyChangeListener m_listener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent evt) {
      if (ImagePlusEigen.PROCESSOR_CHANGE_PROPERTY.equals(evt.getPropertyName()))
        refresh(m_imp);
    }
  };

  private final JPanel m_plot = new JPanel() {
    private static final long serialVersionUID = 1L;

    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      if (m_stats == null)
        return;
      int[] h = m_stats.histogram;
      // Starting at 1 rather than 0 keeps the scaling below from dividing by zero when every bin
      // is empty.
      int max = 1;
      for (int i = 0; i < h.length; i++)
        max = Math.max(max, h[i]);
      int height = getHeight() - 10;
      g.setColor(Color.darkGray);
      for (int i = 0; i < h.length; i++) {
        // Widening to long before multiplying keeps large counts from overflowing int. Example: a
        // count of 500 with max 1000 and height 130 gives a 65-pixel bar.
        int bar = (int) ((long) h[i] * height / max);
        // Each bin is a one-pixel column starting 10 pixels from the left. The baseline is 5
        // pixels above the bottom, so 256 bins plus both margins fill the preferred width of 276.
        g.drawLine(i + 10, height + 5, i + 10, height + 5 - bar);
      }
    }
  };

  public LiveHistogram(ImagePlus imp) {
    super("Histogram");
    m_plot.setPreferredSize(new Dimension(276, 140));
    m_plot.setBackground(Color.white);
    getContentPane().add(m_plot, BorderLayout.CENTER);
    getContentPane().add(m_summary, BorderLayout.SOUTH);
    refresh(imp);
    pack();
    setVisible(true);
  }

  public String getFrameID() {
    return HISTOGRAM_FRAME;
  }

  public void refresh(Object obj) {
    if (!(obj instanceof ImagePlus))
      return;
    // The listener is swapped only when the image changes, so repeated refreshes of the same image
    // never register it twice.
    if (obj != m_imp) {
      if (m_imp instanceof ImagePlusEigen)
        ((ImagePlusEigen) m_imp).removePropertyChangeListener(m_listener);
      m_imp = (ImagePlus) obj;
      if (m_imp instanceof ImagePlusEigen)
        ((ImagePlusEigen) m_imp).addPropertyChangeListener(m_listener);
    }
    // The two zero bounds let ImageJ spread the 256 bins over the data's own minimum and maximum.
    m_stats = m_imp.getStatistics(ImageStatistics.MEAN | ImageStatistics.STD_DEV
        | ImageStatistics.MIN_MAX, 256, 0.0, 0.0);
    m_summary.setText("Count: " + m_stats.pixelCount + "  Mean: " + (float) m_stats.mean
        + "  StdDev: " + (float) m_stats.stdDev + "  Min: " + (float) m_stats.min + "  Max: "
        + (float) m_stats.max);
    m_plot.repaint();
  }

  /**
   * Detaching the listener here stops a changing image from refreshing a closed frame.
   */
  public void dispose() {
    if (m_imp instanceof ImagePlusEigen)
      ((ImagePlusEigen) m_imp).removePropertyChangeListener(m_listener);
    super.dispose();
  }
}
