package lordano.ui.controls;

import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.MarqControl;
import lordano.core.Math.Marquardt;
import lordano.core.Math.OptimizationManager;
import lordano.utils.ElliSpectrumHelper;
import lordano.utils.LordaNoException;

/**
 * Fit of a filmstack to measured spectra run from the user interface: the optimization manager's
 * fit, after which the best fit is drawn into the comparison charts unless plotting is switched
 * off (callers that show the results themselves switch it off).
 */
public class OptimizationCntl extends OptimizationManager {

  private static Category logger = Category.getInstance(OptimizationCntl.class.getName());

  public static final String BEST_FIT = "Best fit";

  /** Fit settings of the session (Configure Software / Advanced Fit Options), used by every fit. */
  private static final MarqControl s_marqControl = new MarqControl();

  private boolean m_plotNone;

  /** Throws when the parameters cannot be fitted to the data. */
  public OptimizationCntl(FilmStack filmStack, ElliSpectrum[] spectra) throws LordaNoException {
    super(filmStack, spectra, s_marqControl);
  }

  public static MarqControl getMarqControl() {
    return s_marqControl;
  }

  public void setPlotNone(boolean plotNone) {
    m_plotNone = plotNone;
  }

  public Marquardt optimize() {
    Marquardt fit = super.optimize();
    if (!m_plotNone)
      plotBestFit(getBestFit());
    return fit;
  }

  private void plotBestFit(List points) {
    if (points == null || points.isEmpty())
      return;
    final ElliSpectrum[] spectra = new ElliSpectrumHelper(
        (ElliPt[]) points.toArray(new ElliPt[points.size()])).collectSpectrum();
    if (spectra == null)
      return;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        try {
          CompareDataCntl c = CompareDataCntl.instance();
          c.removeSpecPlots(BEST_FIT);
          c.removeCompareSpectra(BEST_FIT);
          c.addCompareSpectra(spectra, BEST_FIT, CompareDataCntl.MEASUREMENT);
        } catch (Exception e) {
          logger.warn("Cannot show the best fit", e);
        }
      }
    });
  }
}
