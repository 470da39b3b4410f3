package lordano.utils;

import java.io.Serializable;
import java.util.Date;

/**
 * Record of an evaluation copy, kept in init/evaluation by EvaluationManager: the start and end
 * of the evaluation period and the last time the program ran, which lets a clock set back be
 * noticed.
 */
public class Evaluation implements Serializable {
  private static final long serialVersionUID = 1L;
  /** length of the evaluation period */
  static final int EVALUATION_DAYS = 30;
  private static final long DAY = 24L * 60 * 60 * 1000;

  private final Date m_start;
  private final Date m_end;
  private Date m_last;

  public Evaluation() {
    m_start = new Date();
    m_end = new Date(m_start.getTime() + EVALUATION_DAYS * DAY);
    m_last = m_start;
  }

  /** Notes now as the last time the program ran. */
  public void setLastDate() {
    Date now = new Date();
    if (now.after(m_last)) m_last = now;
  }

  /** True while the evaluation period has not ended. */
  public boolean checkTheEnd() {
    return new Date().before(m_end);
  }

  /** False when the clock shows a time before the start or before the last run. */
  public boolean checkConsistency() {
    Date now = new Date();
    return !now.before(m_start) && !now.before(m_last);
  }

  public String toString() {
    return "Evaluation start: " + m_start + ", end: " + m_end + ", last run: " + m_last;
  }
}
