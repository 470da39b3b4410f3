package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import lordano.utils.Constants;

/**
 * Small progress panel: a message line above a progress bar. The update methods may be called
 * from worker threads; they repaint at once.
 */
public class MiniProgressPanel extends JPanel {
  private static final long serialVersionUID = 1L;
  private final JLabel m_label = new JLabel(" ");
  private final JProgressBar m_bar = new JProgressBar(0, 100);

  public MiniProgressPanel() {
    super(new BorderLayout(2, 2));
    m_label.setFont(Constants.list_font);
    m_bar.setPreferredSize(new Dimension(150, 12));
    add(m_label, BorderLayout.NORTH);
    add(m_bar, BorderLayout.CENTER);
  }

  public void setMax(int max) {
    m_bar.setMaximum(max);
  }

  /** The current value of the bar. */
  public int getStep() {
    return m_bar.getValue();
  }

  /** Shows the message and sets the bar to value. */
  public void updateQuick(String message, int value) {
    m_label.setText(message);
    m_bar.setValue(value);
    repaintNow();
  }

  /** Shows the message; the bar stays. */
  public void updateInfo(String message) {
    m_label.setText(message);
    repaintNow();
  }

  /** Clears the message and sets the bar to 0. */
  public void reset() {
    m_label.setText(" ");
    m_bar.setValue(0);
    repaintNow();
  }

  private void repaintNow() {
    if (isShowing()) paintImmediately(0, 0, getWidth(), getHeight());
  }
}
