package lordano.utils;

import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.ui.controls.CompareDataCntl;

/**
 * Shows the progress of a fit: takes the model points the solver posts to the queue after each
 * iteration, arranges them into spectra and replaces the previous intermediate fit in the
 * comparison charts. Runs until its thread is interrupted.
 */
public class PlotManager implements Runnable
{
  private static Category cat = Category.getInstance(PlotManager.class.getName());

  public final static String SIGNATURE = "Fit in progress";

  private EventQueue m_queue;
  private List m_points;

  /**
   * @param points the model points of the first iteration
   * @param measured the measured spectra being fitted (the fit is drawn beside them)
   */
  public PlotManager(List points, ElliSpectrum[] measured)
  {
    m_points = points;
  }

  public void setQueue(EventQueue queue)
  {
    m_queue = queue;
  }

  public void run()
  {
    try
    {
      show(m_points);
      while (!Thread.currentThread().isInterrupted())
      {
        List pts = (List) m_queue.getNextEvent();
        // only the newest of several waiting iterations is worth drawing
        while (!m_queue.isEmpty())
          pts = (List) m_queue.getNextEvent();
        if (pts != m_points)
          show(pts);
        m_points = pts;
      }
    }
    catch (InterruptedException e)
    {
      // fit finished
    }
  }

  private void show(List pts)
  {
    if (pts == null || pts.isEmpty())
      return;
    ElliPt[] arr = (ElliPt[]) pts.toArray(new ElliPt[pts.size()]);
    final ElliSpectrum[] spectra = new ElliSpectrumHelper(arr).collectSpectrum();
    if (spectra == null)
      return;
    for (int i = 0; i < spectra.length; i++)
      spectra[i].setID("calc");
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        try
        {
          CompareDataCntl c = CompareDataCntl.instance();
          c.removeSpecPlots(SIGNATURE);
          c.removeCompareSpectra(SIGNATURE);
          c.addCompareSpectra(spectra, SIGNATURE, CompareDataCntl.MEASUREMENT);
        }
        catch (Exception e)
        {
          cat.warn("Cannot show the intermediate fit", e);
        }
      }
    });
  }
}
