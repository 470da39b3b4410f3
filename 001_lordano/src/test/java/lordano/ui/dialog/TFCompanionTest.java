/*
 * Drives the main window end to end: each test builds a TFCompanion on the event thread, sends
 * menu commands through actionPerformed with MenuCreator command strings, and waits for background
 * work before asserting on the filmstack, the session cache or what a dialog shows. The waiting is
 * done either by polling with Thread.sleep or by ThreadPool.waitForAll. Setup enters a work
 * folder, copies the shipped init files into it, logs in as Administrator and switches to
 * evaluation. Teardown disposes the window on the event thread, closes the stores and restores
 * user.dir. The helpers supply a stack named "oxide" and a Delta/Psi text file generated from such
 * a stack, so a fit to that file should recover the generating thickness.
 */
package lordano.ui.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static lordano.ui.dialog.Components.all;
import static lordano.ui.dialog.Components.find;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.core.Math.Genetic.GeneticPrepareCalcDialog;
import lordano.core.Store.DbManager;
import lordano.ui.controls.CompareDataCntl;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.core.Store.ObjectStore;
import lordano.io.CalibrationReflectance;
import lordano.pse.PseWizardCntl;
import lordano.utils.Handler;
import lordano.utils.ThreadPool;
import lordano.utils.chart.SimulationChartableModel2D;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.WorkFolder;
import lordano.core.Math.ThicknessFitTest;

/**
 * The main window as an unregistered (evaluation) copy of the Administrator runs it: a measured
 * file dropped on it, then Actions / Calculate; the fitted thickness shows in the parameter table.
 * Or Actions / Simulate: the simulation is cached and plots beside the measured data in the compare charts.
 * A calibration recipe, loaded and measured with the simulated spectrometer (stubs/build-native.sh),
 * is saved as the calibration that Review Calibration shows. Needs a display (xvfb-run); dialogs are
 * answered as closed (Handler headless mode), those of the calibration by a timer.
 */
public class TFCompanionTest {

  /**
   * The user.dir in force before WorkFolder.enter. It stays null when the display assumption skips
   * the test, and restore then returns at once.
   */
  private String userDir;
  /**
   * The window under test. Each test assigns it on the event thread; restore disposes it only when
   * it is non-null.
   */
  private TFCompanion companion;

  @Before
  public void workFolder() throws Exception {
    // The assumption comes before WorkFolder.enter, so a skipped test has changed nothing that
    // restore would need to undo.
    Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    Handler.instance().setHeadlessMode(true);
    userDir = WorkFolder.enter();
    File init = new File(WorkFolder.get(), "init");
    // mkdir simply returns false if the folder already exists. The copy skips files already
    // present, because Files.copy without a replace option fails on an existing target.
    init.mkdir();
    for (File f : new File(userDir, "work/init").listFiles())
      if (!new File(init, f.getName()).exists())
        Files.copy(f.toPath(), new File(init, f.getName()).toPath());
    // Login must succeed: loadUserProfile returns false when the Administrator profile cannot be
    // loaded from the copied init files.
    assertTrue(ConfigurationManager.instance().loadUserProfile("Administrator"));
    Handler.instance().setEvaluation(true);
  }

  @After
  public void restore() throws Exception {
    if (userDir == null)
      return;
    // The window is disposed through invokeAndWait, so it is gone before the stores are closed.
    if (companion != null)
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          companion.dispose();
        }
      });
    DbManager.instance().closeStores();
    System.setProperty("user.dir", userDir);
  }

  @Test
  public void droppedDataIsFittedToTheOxideThickness() throws Exception {
    // A temporary measured file generated from a 500 A oxide, deleted when the JVM exits.
    File mes = File.createTempFile("oxide", ".txt");
    mes.deleteOnExit();
    try (FileWriter w = new FileWriter(mes)) {
      w.write(measuredFile(oxideOnSilicon(500.0)));
    }
    // The window starts 40% too thin, at 400 A. Only parameters marked for calculation are fitted,
    // so 1_Thickness is the one free value.
    final FilmStack start = oxideOnSilicon(400.0);
    start.getParameterByName("1_Thickness", true).setCalculate(true);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        companion = new TFCompanion(start);
      }
    });

    // The file is loaded in the background. The test polls every 100 ms for at most 200 tries,
    // that is 20 s, until spectra appear.
    companion.processFile(mes);
    for (int i = 0; i < 200 && companion.getMeasTableModel().getSpectra() == null; i++)
      Thread.sleep(100);
    // 21 points: measuredFile steps from 400 to 800 nm by 20 nm, (800 - 400) / 20 + 1 = 21.
    assertEquals(21, companion.getMeasTableModel().getSpectra()[0].getSize());

    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        companion.actionPerformed(new ActionEvent(companion, 0, MenuCreator.CALCULATE));
      }
    });
    // Polls for up to 60 s until the label reads "MSE= " followed by a digit, which is taken as
    // the sign that the fit has finished.
    for (int i = 0; i < 600 && !companion.getMseLabel().getText().matches("MSE= [0-9].*"); i++)
      Thread.sleep(100);
    // Row 0, column 2 of the calculated-parameter table holds the fitted thickness. It must lie
    // within 0.5 A of the 500 A that generated the file.
    Object thickness = companion.m_paramPanel.m_tableCalc.getValueAt(0, 2);
    assertEquals(500.0, Double.parseDouble(String.valueOf(thickness)), 0.5);
  }

  /** Actions / Genetic Fit on a 1200 A start, grid 600-1400 A; Start hands 1000 A to the main window. */
  @Test
  public void geneticStartFitsTheOxideThickness() throws Exception {
    // Start at 1200 A with the thickness free and bounded to 600-1400 A, so the 1000 A answer lies
    // inside the searched range.
    final FilmStack start = oxideOnSilicon(1200.0);
    Parameter thickness = start.getParameterByName("1_Thickness", true);
    thickness.setCalculate(true);
    thickness.setConstraintMin(600.0);
    thickness.setConstraintMax(1400.0);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        companion = new TFCompanion(start);
        companion.setSpectrum(new ElliSpectrum[] {ThicknessFitTest.simulate(oxideOnSilicon(1000.0), 40.0)}, "oxide");
      }
    });
    // invokeLater, not invokeAndWait: the test thread must stay free to find the dialog this
    // command opens and press its Start button.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        companion.actionPerformed(new ActionEvent(companion, 0, MenuCreator.GENETIC));
      }
    });
    Window dialog = null;
    // Polls every 100 ms for at most 100 tries, about 10 s. The sleep sits in the loop's update
    // clause, so it runs after each unsuccessful scan.
    for (int i = 0; i < 100 && dialog == null; i++, Thread.sleep(100))
      for (Window w : Window.getWindows())
        if (w instanceof GeneticPrepareCalcDialog && w.isShowing())
          dialog = w;
    SwingUtilities.invokeAndWait(find(dialog, JButton.class, b -> "Start".equals(b.getText()))::doClick);
    // Waits for the genetic run started by Start, then closes the dialog. The result is read from
    // the main window's filmstack, within 5 A.
    ThreadPool.instance().waitForAll();
    dialog.dispose();
    assertEquals(1000.0, companion.getFilmstack().getParameterByName("1_Thickness", true).getValue(), 5.0);
  }

  /** Two Actions / Calculate runs, then Tools / Calculated Filmstacks: both fits listed, Enter loads a copy of the first. */
  @Test
  public void calculatedFilmstacksAreListedAndTheFirstIsLoadedAgain() throws Exception {
    FilmStack start = oxideOnSilicon(400.0);
    start.getParameterByName("1_Thickness", true).setCalculate(true);
    SwingUtilities.invokeAndWait(() -> companion = new TFCompanion(start));
    // The history is cleared first, so the list below holds only the two fits made here.
    CacheMgr.instance().getCurrentCache().clearCache(Cache.CALC_FILMSTACK);
    // Each pass loads a spectrum simulated from a different thickness and fits it. waitForAll
    // keeps the two fits from overlapping, so they are stored in order: 500 A first, 700 A second.
    for (double d : new double[] {500.0, 700.0}) {
      SwingUtilities.invokeAndWait(() -> {
        companion.setSpectrum(new ElliSpectrum[] {ThicknessFitTest.simulate(oxideOnSilicon(d), 40.0)}, "oxide");
        companion.actionPerformed(new ActionEvent(companion, 0, MenuCreator.CALCULATE));
      });
      ThreadPool.instance().waitForAll();
    }
    // invokeLater, because the command shows a dialog that the test must find and operate.
    SwingUtilities.invokeLater(() -> companion.actionPerformed(new ActionEvent(companion, 0, MenuCreator.CALC_FILMSTACK_HISTORY)));
    CachedFilmstackDialog dialog = null;
    for (int i = 0; i < 100 && dialog == null; i++, Thread.sleep(100))
      for (Window w : Window.getWindows())
        if (w instanceof CachedFilmstackDialog && w.isShowing())
          dialog = (CachedFilmstackDialog) w;
    JList<?> list = find(dialog, JList.class, l -> true);
    // One entry per Calculate run.
    assertEquals(2, list.getModel().getSize());
    JButton enter = find(dialog, JButton.class, b -> "Enter".equals(b.getText()));
    SwingUtilities.invokeAndWait(() -> {
      list.setSelectedIndex(0);
      enter.doClick();
    });
    SwingUtilities.invokeAndWait(() -> { }); // the command goes on once the dialog is closed
    // The first listed entry is the fit made to the 500 A spectrum.
    assertEquals(500.0, companion.getFilmstack().getParameterByName("1_Thickness", true).getValue(), 0.5);
    // the window holds a copy: an edit leaves the listed stack as fitted
    companion.getFilmstack().getLayer(0).setThickness(999.0);
    // The cache key is taken from the list entry itself, so the record compared is exactly the one
    // that was selected.
    FilmStack listed = (FilmStack) CacheMgr.instance().getCurrentCache().getRecord(Cache.CALC_FILMSTACK,
        String.valueOf(list.getModel().getElementAt(0)));
    assertEquals(500.0, listed.getLayer(0).getThickness(), 0.5);
  }

  @Test
  public void simulationIsCachedAndPlotsBesideTheMeasuredData() throws Exception {
    File mes = File.createTempFile("oxide", ".txt");
    mes.deleteOnExit();
    try (FileWriter w = new FileWriter(mes)) {
      w.write(measuredFile(oxideOnSilicon(500.0)));
    }
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // Built on the same 500 A stack that generated the measured file, so the simulated and
        // measured Psi should coincide.
        companion = new TFCompanion(oxideOnSilicon(500.0));
      }
    });
    companion.processFile(mes);
    for (int i = 0; i < 200 && companion.getMeasTableModel().getSpectra() == null; i++)
      Thread.sleep(100);
    Cache cache = CacheMgr.instance().getCurrentCache();
    // Cleared so the list below holds only this run's simulation.
    cache.clearCache(Cache.SIMULATION);

    // invokeAndWait: the assertion that follows relies on the simulation being in the cache once
    // the command returns.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        companion.actionPerformed(new ActionEvent(companion, 0, MenuCreator.SIMULATE));
      }
    });

    // The key is a running number plus the stack name "oxide" that oxideOnSilicon sets.
    assertArrayEquals(new Object[] {"1_oxide"}, cache.getList(Cache.SIMULATION).toArray());
    // what the compare data center's Add does with it and with the measured data
    CompareDataCntl cntl = CompareDataCntl.instance();
    cntl.setMainWindowVersion(false);
    // The simulation is added before the measurement, and the series order checked below follows
    // that order.
    cntl.addCompareSpectra(cache.getRecord(Cache.SIMULATION, "1_oxide"), "1_oxide", CompareDataCntl.SIMULATION);
    cntl.addCompareSpectra(companion.getMeasTableModel().getSpectra(), mes.getName(), CompareDataCntl.MEASUREMENT);
    SimulationChartableModel2D[] psi = cntl.getChart("Psi").getAllSeries(0);
    // The plot dialog is closed before the assertions, so a failure leaves no window open.
    cntl.closePlotDialog();
    assertEquals(2, psi.length);
    assertEquals("1_oxide", psi[0].getSpecName());
    assertEquals(mes.getName(), psi[1].getSpecName());
    // the same stack: the simulated curve lies on the measured one
    assertEquals(21, psi[0].getPointCount());
    // Point 10 is 600 nm (400 + 10 * 20). Measured and simulated Psi must agree to 1e-6 degrees.
    assertEquals(psi[1].getYValue(10), psi[0].getYValue(10), 1e-6);
  }

  @Test
  public void measuredCalibrationRecipeIsSaved() throws Exception {
    // Skipped unless the native library has been built into the starting folder's library
    // directory.
    Assume.assumeTrue("native stand-in not built", new File(userDir, "library/AS161.dll").exists());
    new File(WorkFolder.get(), "library").mkdir(); // AvantesLib loads it from the working folder
    // Each library is copied only if absent, for the same reason as the init files in setup.
    for (String name : new String[] {"AS161.dll", "as_io.dll"})
      if (!new File(WorkFolder.get(), "library/" + name).exists())
        Files.copy(new File(userDir, "library/" + name).toPath(), new File(WorkFolder.get(), "library/" + name).toPath());
    String db = ObjectStore.defaultDir;
    // the reference filmstack and the recipe as a registered copy saves them (this one may not)
    ObjectStore flm = new ObjectStore(db + "flm.db", !new File(db + "flm.db").exists(), db + "flm.idx");
    assertEquals(0, flm.write("oxide", oxideOnSilicon(1000.0), null) + flm.commit() + flm.close());
    ObjectStore rec = new ObjectStore(db + "mrecipe.db", !new File(db + "mrecipe.db").exists(), db + "mrecipe.idx");
    // A reflectance recipe: 21 wavelength points over 400-800 nm at a fixed angle of 0, marked as
    // a calibration, naming the "oxide" filmstack stored just above.
    assertEquals(0, rec.write("cal", "<measurement_recipe><measurement><spec><variable><type>Wavelength</type><min>400</min>"
        + "<max>800</max><points>21</points></variable><fixed_variable><type>Angle</type><value>0</value></fixed_variable>"
        + "<measurement_param>Reflectance</measurement_param></spec><mes_conditions><integration_time>20</integration_time>"
        + "<max_integration_time>200</max_integration_time><number_averages>4</number_averages><boxcar_pixel_average>2"
        + "</boxcar_pixel_average><pixel_group>1</pixel_group><variable_integration>true</variable_integration>"
        + "</mes_conditions></measurement><attributes><calibration>true</calibration></attributes>"
        + "<filmstack><name>oxide</name></filmstack><name>cal</name></measurement_recipe>", null) + rec.commit() + rec.close());
    SwingUtilities.invokeAndWait(() -> companion = new TFCompanion(oxideOnSilicon(400.0)));
    Timer answer = new Timer(100, e -> { // the recipe "cal" is chosen, every other question gets its first answer
      for (Window w : Window.getWindows())
        for (Component c : w instanceof JDialog && w.isShowing() ? ((JDialog) w).getContentPane().getComponents() : new Component[0])
          if (c instanceof JOptionPane) {
            JOptionPane pane = (JOptionPane) c;
            if (pane.getWantsInput())
              pane.setInputValue("cal");
            pane.setValue(pane.getOptions() == null ? (Object) JOptionPane.OK_OPTION : pane.getOptions()[0]);
          }
    });
    answer.start();
    // Headless mode is turned off so real option panes appear for the timer to answer. The finally
    // block turns it back on even if a command throws.
    Handler.instance().setHeadlessMode(false);
    try {
      // Each command runs inside invokeAndWait. Its modal dialogs keep pumping events, so the
      // timer can fire and answer them while the command waits.
      for (String cmd : new String[] {MenuCreator.LOAD_RECIPE, MenuCreator.MEASURE})
        SwingUtilities.invokeAndWait(() -> companion.actionPerformed(new ActionEvent(companion, 0, cmd)));
    } finally {
      answer.stop();
      Handler.instance().setHeadlessMode(true);
    }
    // The calibration saved by the measurement must now be found.
    assertTrue(new CalibrationReflectance(true).hasCalibration());
  }

  @Test
  public void pseWizardSetsVariablesAndShowsTheConditionsInForce() throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // The thickness is marked both for calculation and for display before the wizard opens.
        companion = new TFCompanion(oxideOnSilicon(1000.0));
        Parameter d = companion.getFilmstack().getParameterByName("1_Thickness", true);
        d.setCalculate(true);
        d.setDisplayed(true);
      }
    });
    // invokeLater, as the wizard is a window the test must find while it is open.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        companion.actionPerformed(new ActionEvent(companion, 0, MenuCreator.PSE_WIZARD));
      }
    });
    JDialog wizard = null;
    // The wizard is found by its title, polling for about 10 s.
    for (int i = 0; i < 100 && wizard == null; i++, Thread.sleep(100))
      for (Window w : Window.getWindows())
        if (w.isShowing() && w instanceof JDialog && "Precision and Sensitivity Estimation".equals(((JDialog) w).getTitle()))
          wizard = (JDialog) w;
    assertTrue("the wizard window", wizard != null);
    final JTabbedPane tabs = find(wizard, JTabbedPane.class, t -> true);
    // the Filmstack page: Set Variable with nothing selected, then 1_Thickness variable over 900-1100 A
    final Container page = (Container) tabs.getComponentAt(tabs.indexOfTab("Filmstack"));
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // nothing selected yet, as the page opens: the controller's own message, not an exception
        find(page, JButton.class, b -> "Set Variable".equals(b.getText())).doClick();
        JList<?> list = find(page, JList.class, l -> true);
        for (MouseListener l : list.getMouseListeners()) // and a click that selects no entry
          l.mouseClicked(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
        // After the empty attempts, the first entry is selected. The first two text fields take
        // the minimum and maximum, as the 1100 A maximum checked below confirms.
        list.setSelectedIndex(0);
        all(page, JTextField.class).get(0).setText("900");
        all(page, JTextField.class).get(1).setText("1100");
        find(page, JButton.class, b -> "Set Variable".equals(b.getText())).doClick();
      }
    });
    PseWizardCntl c = PseWizardCntl.instance();
    Variable v = c.getResultConditions().getVariables()[0];
    assertEquals("1_Thickness", v.getName());
    assertEquals(1100.0, v.getMaxValue(), 0.0);
    // a spec set after the wizard opened shows once the Calculation page is reached
    c.getResultConditions().addCalcParameter(c.getFilmstack().getParameterByName("1_Thickness", true), 1.0);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        tabs.setSelectedIndex(tabs.indexOfTab("Calculation"));
      }
    });
    // Whitespace is collapsed so the check does not depend on how the HTML breaks lines.
    String synopsis = find(wizard, JEditorPane.class, p -> true).getText().replaceAll("\\s+", " ");
    // The 1.0 passed to addCalcParameter shows up as "[1.0 %]" beside the parameter name.
    assertTrue(synopsis, synopsis.contains("1_Thickness[1.0 %]"));
    wizard.dispose();
  }

  private static FilmStack oxideOnSilicon(double thicknessA) {
    // The name "oxide" is what cache keys such as "1_oxide" and the recipe's filmstack reference
    // are built from.
    FilmStack fs = ThicknessFitTest.namedOxideOnSilicon(thicknessA);
    fs.setName("oxide");
    return fs;
  }


  /** Delta and Psi of the stack at 70 degrees from 400 to 800 nm as a measured data file. */
  private static String measuredFile(FilmStack fs) {
    // Header lines: a type tag, a comment, the column names and the wavelength unit.
    StringBuilder sb = new StringBuilder("TFC_DATA\n#Comment: oxide\nWavelength:Angle:Delta:Psi\nnm\n");
    FilmStack.Results res = new FilmStack.Results();
    for (double nm = 400.0; nm <= 800.0; nm += 20.0) {
      // Each row is the stack's reflection coefficients at that wavelength and 70 degrees, turned
      // into Delta and Psi.
      fs.evaluate(res, new Wavelength(Wavelength.NM, nm), new Angle(Angle.DEG, 70.0));
      sb.append(nm).append("   70   ")
        .append(new ElliAngle(ElliAngle.Delta, res.getrp(), res.getrs()).getValue2(1)).append("   ")
        .append(new ElliAngle(ElliAngle.Psi, res.getrp(), res.getrs()).getValue2(1)).append('\n');
    }
    return sb.toString();
  }
}
