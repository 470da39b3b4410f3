/*
 * Exports one simulated spectrum through the real file chooser and reads the file back. A helper
 * thread polls the open windows for a showing JFileChooser, sets the target file and approves it
 * on the event thread, while headless mode is switched off so that writeSpectra shows its dialog.
 * The read points are then compared in order with the written ones by kind, wavelength, angle and
 * value.
 */
package lordano.utils.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Math.ThicknessFitTest;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;

/** File / Export Data as the main window runs it: MeasExportFileWriter.writeSpectra, the file chooser
 * answered with a new file, which FileReaderUtil reads back with the same points. Needs a display. */
public class MeasExportTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void exportedSpectrumIsReadBackWithTheSameValues() throws Exception {
    Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    ElliSpectrum[] spectra = {ThicknessFitTest.simulate(ThicknessFitTest.oxideOnSilicon(500.0), 50.0)};
    // Delta before Psi, as the readers select them: the writer puts its columns in that order
    spectra[0].setSelectParam(new Vector(List.of(ElliDerivConstants.DELTA_LBL, ElliDerivConstants.PSI_LBL)));
    CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY, "mes_dir", dir.getRoot().getPath());
    File out = new File(dir.getRoot(), "exported.dat");
    new Thread(() -> {
      // Up to 100 polls 100 ms apart, so the helper gives up after about ten seconds if no chooser
      // shows; the selection is posted with invokeLater because Swing components are changed on
      // the event thread.
      for (int i = 0; i < 100; i++) {
        JFileChooser fc = find(Window.getWindows());
        if (fc != null) {
          SwingUtilities.invokeLater(() -> { fc.setSelectedFile(out); fc.approveSelection(); });
          return;
        }
        try { Thread.sleep(100); } catch (InterruptedException e) { return; }
      }
    }).start();
    // The former headless flag is put back in finally, so later tests keep their mode even if the
    // export fails.
    boolean headless = Handler.instance().isHeadlessMode();
    Handler.instance().setHeadlessMode(false);
    try { assertTrue(new MeasExportFileWriter().writeSpectra(spectra)); }
    finally { Handler.instance().setHeadlessMode(headless); }
    List written = ElliSpectrum.convertSpecToData(spectra);
    List read = ((ElliSpectrum[]) new FileReaderUtil().readMesFileGeneral(out).get(0))[0].getData();
    assertEquals(written.size(), read.size());
    for (int i = 0; i < written.size(); i++) {
      ElliPt w = (ElliPt) written.get(i), r = (ElliPt) read.get(i);
      // Kind, wavelength and angle are joined into one string so that a mismatch shows all three
      // at once; the expected angle is the literal 70.0.
      assertEquals(w.getUnit() + "@" + w.getWavelength().getValue(1) + "@70.0",
          r.getUnit() + "@" + r.getWavelength().getValue(1) + "@" + r.getAngle().getValue(1));
      assertEquals(w.getValue(), r.getValue(), 1e-4);
    }
  }

  /**
   * Depth-first search through the given components and their children for the first JFileChooser
   * that is showing; returns null when none is found. CalculationResultsImportTest uses it too.
   */
  static JFileChooser find(Component... cs) {
    for (Component c : cs) {
      JFileChooser f = c instanceof JFileChooser && c.isShowing() ? (JFileChooser) c
          : c instanceof Container ? find(((Container) c).getComponents()) : null;
      if (f != null) return f;
    }
    return null;
  }
}
