package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.Deriv;
import lordano.core.Ellipsometry.DerivElliVariable;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.parse.FileReaderUtil;
import lordano.core.Math.ThicknessFitTest;

/**
 * Actions / Simulate as the main window does it: the spectra of a 100 nm oxide on silicon over
 * the range and at the angle of the measured data, then Save in the chart window (the file
 * chooser is answered with a new file) and the written file read back as measured data; the
 * same for the tab of the sensitivities to the oxide thickness (marked for calculation), whose
 * derivative of Psi must match a finite difference of the filmstack's own values.
 * The save needs a display (xvfb-run); without one only the simulation is checked.
 */
public class SimulationTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void simulatedSpectraMatchTheFilmstackAndAreSaved() throws Exception {
    FilmStack flm = ThicknessFitTest.namedOxideOnSilicon(1000.0);
    flm.getParameterByName("1_Thickness", true).setCalculate(true);
    File mes = dir.newFile("mes.txt");
    try (FileWriter w = new FileWriter(mes)) {
      w.write("TFC_DATA\nWavelength:Angle:Delta:Psi\nnm\n400   65   100   30\n600   65   100   30\n800   65   100   30\n");
    }
    ElliSpectrum measured = ((ElliSpectrum[]) new FileReaderUtil().readMesFileGeneral(mes).get(0))[0];

    ElliSpectrum sim = new TFCompanion.Simulator(flm, measured).simulate();

    assertEquals(3, sim.getSize());
    FilmStack.Results res = new FilmStack.Results();
    flm.evaluate(res, new Wavelength(Wavelength.NM, 600.0), new Angle(Angle.DEG, 65.0));
    double delta = new ElliAngle(ElliAngle.Delta, res.getrp(), res.getrs()).getValue2(1);
    assertEquals(600.0, sim.getVarObject(1).getValue1(Wavelength.NM), 1e-9);
    assertEquals(delta, ((ElliVariable) sim.getValueObject(1)).getValue(ElliDerivConstants.Delta).getValue2(), 1e-9);
    ElliSpectrum sens = (ElliSpectrum) new TFCompanion.Simulator(flm, measured).derivatives().get(0);
    double dPsi = ((DerivElliVariable) ((Deriv) sens.getValueObject(1)).getDerivHash().get("Psi")).getValue(-1, -1);
    assertEquals(psi(ThicknessFitTest.namedOxideOnSilicon(1000.5)) - psi(ThicknessFitTest.namedOxideOnSilicon(999.5)), dPsi, 1e-6);
    assertTrue(Math.abs(dPsi) > 1e-3);

    Assume.assumeFalse("the save needs a display", GraphicsEnvironment.isHeadless());
    File out = save(sim, "sim.dat");
    ElliSpectrum[] back = (ElliSpectrum[]) new FileReaderUtil().readMesFileGeneral(out).get(0);
    assertEquals(1, back.length);
    // Delta and Psi of each wavelength in turn
    ElliPt p = (ElliPt) back[0].getData().get(2);
    assertEquals(ElliPt.DELTA, p.getUnit());
    assertEquals(600.0, p.getWavelength().getValue(1), 1e-9);
    assertEquals(delta, p.getValue(), 1e-4);
    assertEquals(65.0, p.getAngle().getValue(1), 1e-9);

    List<String> lines = Files.readAllLines(save(sens, "sens.dat").toPath(), Charset.defaultCharset());
    assertTrue(lines.get(0), lines.get(0).matches("Wavelength:Angle:Delta\\[deg:.+\\]:Psi\\[deg:.+\\]"));
    String[] row = lines.get(3).trim().split("\\s+");
    assertEquals(600.0, Double.parseDouble(row[0]), 1e-9);
    assertEquals(dPsi, Double.parseDouble(row[3]), 1e-6);
  }

  /** Save in the chart window, the file chooser answered with a new file of that name */
  private File save(ElliSpectrum spectrum, String name) throws Exception {
    final File out = new File(dir.getRoot(), name);
    CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY, "res_dir", dir.getRoot().getPath() + File.separator);
    new Thread(new Runnable() {
      public void run() {
        for (int i = 0; i < 100; i++) {
          for (Window w : Window.getWindows()) {
            final JFileChooser fc = w.isShowing() ? Components.find(w, JFileChooser.class, f -> true) : null;
            if (fc != null) {
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  fc.setSelectedFile(out);
                  fc.approveSelection();
                }
              });
              return;
            }
          }
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    }).start();
    boolean headless = Handler.instance().isHeadlessMode();
    Handler.instance().setHeadlessMode(false);
    try {
      assertTrue(TFCompanion.saveSimulation(spectrum));
    } finally {
      Handler.instance().setHeadlessMode(headless);
    }
    return out;
  }


  /** Psi at 600 nm and 65 degrees */
  private static double psi(FilmStack flm) {
    FilmStack.Results res = new FilmStack.Results();
    flm.evaluate(res, new Wavelength(Wavelength.NM, 600.0), new Angle(Angle.DEG, 65.0));
    return new ElliAngle(ElliAngle.Psi, res.getrp(), res.getrs()).getValue2(1);
  }

}
