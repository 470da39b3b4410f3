package lordano.utils.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Material;
import lordano.core.Math.Parameter;
import lordano.core.Math.ThicknessFitTest;
import lordano.core.Store.DbManager;
import lordano.ui.dialog.MenuCreator;
import lordano.ui.dialog.TFCompanion;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.WorkFolder;

/** Export Calculation Results as a space-separated file, then Import Calculation Results as the main
 * window runs it (CalculationDataFileReader.readData, the file chooser answered with that file): the
 * results come back with their spectra, the calculated parameter and the stack. Needs a display. */
public class CalculationResultsImportTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private String userDir;

  @Test
  public void spaceSeparatedExportIsImported() throws Exception {
    Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    userDir = WorkFolder.enter();
    assertTrue(ConfigurationManager.instance().loadUserProfile("Administrator"));
    // the start stack (its ambient as TFCMain looks it up) with a layer of the shipped material
    // store, saved in no filmstack store: the file's filmstack script alone brings it back
    DbManager db = DbManager.instance();
    FilmStack fs = new FilmStack((Material) db.getItem("Material", "void.mat"), (Material) db.getItem("Material", "Si.mat"));
    fs.addLayer(new Homogen((Material) db.getItem("Material", "SiO2"), 1000.0));
    fs.setName("unsaved_oxide");
    Cache.ResultsSet set = CalculationDataFileTest.oxideRun(dir.getRoot(), fs);
    ((Parameter) set.getParameters().get(0)).setCalculate(true);
    CalculationDataFileWriter writer = new CalculationDataFileWriter(set);
    writer.setDelimiterType(1); // SPACE_SEPARATED
    assertTrue(writer.writeData());
    choose(new File(dir.getRoot(), "oxide_run.dat"));
    String name;
    try { name = new CalculationDataFileReader().readData(); }
    finally { Handler.instance().setHeadlessMode(true); }

    Cache.ResultsSet back = (Cache.ResultsSet) CacheMgr.instance().getCurrentCache().getRecord(Cache.CALCULATION, name);
    assertEquals(2, back.getMeasdata().length);
    assertEquals("Psi", back.getMeasdata()[1].m_valueType);
    assertEquals(1, back.getParameters().size());
    Parameter p = (Parameter) back.getParameters().get(0);
    assertEquals("1_Thickness", p.getName());
    assertEquals(1000.0, p.getValue(), 1e-6);
    assertTrue(p.isCalculate());
    FilmStack stack = back.getFilmstack();
    assertEquals("unsaved_oxide", stack.getName());
    assertEquals("Void.mat", stack.getAmbient().getName());
    assertEquals("SiO2", stack.getLayer(0).getMaterial().getName());
    assertEquals(1000.0, stack.getLayer(0).getThickness(), 1e-6);
  }

  /** Import Calculation Results in the main window, of a file that is not a results file: the
   * error box gives the reader's own message. */
  @Test
  public void nonResultsFileShowsTheReadersMessage() throws Exception {
    Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    Handler.instance().setHeadlessMode(true); // the main window's start messages are only logged
    userDir = WorkFolder.enter();
    assertTrue(ConfigurationManager.instance().loadUserProfile("Administrator"));
    File notes = dir.newFile("notes.txt");
    Files.write(notes.toPath(), "some notes\n1 2 3\n".getBytes());
    TFCompanion[] main = new TFCompanion[1];
    SwingUtilities.invokeAndWait(() -> main[0] = new TFCompanion(ThicknessFitTest.oxideOnSilicon(400.0)));
    StringWriter log = new StringWriter();
    WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
    Logger.getRootLogger().addAppender(appender);
    try {
      choose(notes);
      SwingUtilities.invokeAndWait(() -> main[0].actionPerformed(new ActionEvent(main[0], 0, MenuCreator.IMPORT_RESULS)));
    } finally {
      Logger.getRootLogger().removeAppender(appender);
      Handler.instance().setHeadlessMode(true);
      SwingUtilities.invokeAndWait(() -> main[0].dispose());
    }
    assertTrue(log.toString(), log.toString().contains("Action failed | LordaNo_file_read | Problem reading file | Invalid data file format"));
  }

  /** Shows the dialogs; the next file chooser gets file, the messages after it are only logged. */
  private static void choose(File file) {
    new Thread(() -> {
      for (int i = 0; i < 100; i++) {
        JFileChooser fc = MeasExportTest.find(Window.getWindows());
        if (fc != null) {
          Handler.instance().setHeadlessMode(true);
          SwingUtilities.invokeLater(() -> { fc.setSelectedFile(file); fc.approveSelection(); });
          return;
        }
        try { Thread.sleep(100); } catch (InterruptedException e) { return; }
      }
    }).start();
    Handler.instance().setHeadlessMode(false);
  }

  @After
  public void restore() {
    DbManager.instance().closeStores();
    if (userDir != null) System.setProperty("user.dir", userDir);
  }
}
