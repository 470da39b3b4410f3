/*
 * Runs the save commands of the main window and the Material Editor's save against the
 * measurement, filmstack, project and material stores, then reads the records back through
 * DbManager or TFCDataSource. The setup registers the copy, at version 3 and level 2, and creates
 * any missing store, so saves can write; the teardown disposes the window, unregisters and closes
 * the stores. One helper, run, answers every dialog the commands show, telling them apart by
 * window type, so a test gives only the command, the new name and whether to rename. Two further
 * tests read picked ZIP entries through TFCDataSource and carry the calculation marks of a
 * filmstack through its XML properties.
 */
package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Material;
import lordano.core.Math.ThicknessFitTest;
import lordano.core.Store.DbManager;
import lordano.core.Store.MeasurementData;
import lordano.ui.controls.TFCDataSource;
import lordano.utils.Handler;
import lordano.utils.InternalFileChooser;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.WorkFolder;
import lordano.utils.registry.Registration;

/** File / Save Measured Data, Save Project, Filmstack / Save Filmstack and the Material Editor's save
 * in the main window of a registered copy (set up here: the stores of an evaluation copy are
 * read-only), their dialogs answered as a user does. */
public class StoreSaveTest {

  /**
   * The user.dir before WorkFolder.enter, written back by restore.
   */
  private String userDir;
  private TFCompanion companion;

  @Before
  public void registeredCopy() throws Exception {
    assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    Handler.instance().setHeadlessMode(true);
    userDir = WorkFolder.enter();
    assertTrue(ConfigurationManager.instance().loadUserProfile("Administrator"));
    Registration reg = new Registration();
    reg.setVersion(3);
    reg.setLevel(2);
    Handler.instance().setRegistry(reg);
    Handler.instance().setRegisted(true);
    // Only stores that do not yet exist are created, and each creation must succeed.
    for (String table : new String[] {DbManager.MEASUREMENT, DbManager.FILMSTACK, DbManager.PROJECT})
      if (!DbManager.instance().isStoreExist(table, null))
        assertTrue(DbManager.instance().createDB(table, null));
    // The window opens on an oxide of 400 A.
    SwingUtilities.invokeAndWait(() -> companion = new TFCompanion(ThicknessFitTest.oxideOnSilicon(400.0)));
  }

  @Test
  public void savedMeasurementHoldsTheTickedSpectraOnly() throws Exception {
    // Two simulated spectra of the same stack, differing only in the second argument.
    ElliSpectrum[] spectra = {ThicknessFitTest.simulate(ThicknessFitTest.oxideOnSilicon(500.0), 50.0),
        ThicknessFitTest.simulate(ThicknessFitTest.oxideOnSilicon(500.0), 100.0)};
    SwingUtilities.invokeAndWait(() -> companion.setSpectrum(spectra, "run 1"));
    // run unticks the second spectrum in the data selection dialog, so the record holds one.
    run(MenuCreator.SAVE_DATA, "run 1", false);

    MeasurementData rec = (MeasurementData) DbManager.instance().getItem(DbManager.MEASUREMENT, "run 1");
    assertEquals(1, ((ElliSpectrum[]) rec.getData().get(0)).length);
    // the database list of the multi-sample dialog
    TFCDataSource source = new TFCDataSource(0);
    source.setView(TFCDataSource.DATABASE);
    assertTrue(Arrays.asList(source.listRecords(true)).contains("run 1"));
    Vector read = new Vector();
    assertTrue(source.getMeasurement("run 1", read));
    assertEquals(1, ((ElliSpectrum[]) read.get(0)).length);
    // Each simulated spectrum has 9 points.
    assertEquals(9, ((ElliSpectrum[]) read.get(0))[0].getSize());
  }

  @Test
  public void savedFilmstackLoadsAsSavedAndRenameLeavesOneRecord() throws Exception {
    run(MenuCreator.SAVE_FILMSTACK, "oxide2", false);
    // Editing the window's stack after the save must leave the stored record at 400 A.
    companion.getFilmstack().getLayer(0).setThickness(999.0);
    FilmStack saved = (FilmStack) DbManager.instance().getItem(DbManager.FILMSTACK, "oxide2");
    assertEquals("oxide2", saved.getName());
    assertEquals(400.0, saved.getLayer(0).getThickness(), 1e-9);

    // Rename moves the record from oxide2 to oxide3, so only oxide3 remains.
    run(MenuCreator.SAVE_FILMSTACK, "oxide3", true);
    List keys = Arrays.asList(DbManager.instance().getItems(DbManager.FILMSTACK, null));
    assertTrue(keys.contains("oxide3"));
    assertFalse(keys.contains("oxide2"));
  }

  @Test
  public void savedProjectKeepsTheStackAsSaved() throws Exception {
    run(MenuCreator.SAVE_PROJECT, "oxide project", false);
    // As with the filmstack, the edit after the save must not reach the project record.
    companion.getFilmstack().getLayer(0).setThickness(999.0);
    HashMap project = (HashMap) DbManager.instance().getItem(DbManager.PROJECT, "oxide project");
    assertEquals(400.0, ((FilmStack) project.get("filmstack")).getLayer(0).getThickness(), 1e-9);
  }

  @Test
  public void measurementsPickedFromAZipLoadForTheMultiSampleDialog() throws Exception {
    // A ZIP in the working folder with two entries of the same measurement file.
    File zip = new File(WorkFolder.get(), "two runs.zip");
    byte[] run = Files.readAllBytes(new File(getClass().getResource("/parse/tf_mes.txt").toURI()).toPath());
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (String entry : new String[] {"run1.txt", "run2.txt"}) {
        out.putNextEntry(new ZipEntry(entry));
        out.write(run);
      }
    }
    TFCDataSource source = new TFCDataSource(0);
    InternalFileChooser chooser = new InternalFileChooser();
    chooser.setSelectedFile(zip);
    source.setFileChooser(chooser);
    // Selects list entries 0 and 1, that is both runs, and presses OK.
    Timer answer = new Timer(100, e -> { // both entries picked in the selection dialog
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
          JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
          Components.find(pane, JList.class, l -> true).setSelectionInterval(0, 1);
          pane.setValue(JOptionPane.OK_OPTION);
        }
    });
    Handler.instance().setHeadlessMode(false);
    answer.start();
    Vector read = new Vector();
    boolean loaded;
    try {
      // The chooser set on the source supplies the ZIP file.
      loaded = source.getMeasurement("two runs.zip", read);
    } finally {
      answer.stop();
      Handler.instance().setHeadlessMode(true);
    }
    // One spectrum array is read per picked entry.
    assertEquals(2, read.size());
    assertTrue("the multi-sample dialog takes a false return for a failed read", loaded);
  }

  @Test
  public void recipeFilmstackRestoresEveryFittedParameter() throws Exception {
    FilmStack stored = twoOxides();
    // saveItem returns 0 on success; the stored stack has no parameter marked for calculation.
    assertEquals(0, DbManager.instance().saveItem(DbManager.FILMSTACK, "two oxides", stored, null));
    FilmStack fitted = twoOxides();
    fitted.getParameterByName("1_Thickness", true).setCalculate(true);
    fitted.getParameterByName("2_Thickness", true).setCalculate(true);
    MainFilmstackPanel[] panels = new MainFilmstackPanel[2];
    SwingUtilities.invokeAndWait(() -> {
      panels[0] = new MainFilmstackPanel();
      panels[0].setFilmstack(fitted);
      panels[1] = new MainFilmstackPanel();
      panels[1].setXMLProperties(panels[0].getXMLProperties()); // as the recipe saves and loads it
    });
    // Both thickness marks must survive the XML round trip, in layer order.
    assertEquals("[1_Thickness, 2_Thickness]", panels[1].getFilmstack().getCalcNames().toString());
  }

  private static FilmStack twoOxides() {
    FilmStack fs = ThicknessFitTest.namedOxideOnSilicon(400.0);
    // A second layer of 100 on top of the first oxide.
    fs.addLayer(new Homogen(ThicknessFitTest.material("SiO2", 1.46, 0.0), 100.0));
    fs.setName("two oxides");
    return fs;
  }

  @Test
  public void materialSavedAsNewNameTakesIt() throws Exception {
    Handler.instance().setHeadlessMode(false); // the material selection dialog shows; answered below
    // The material selection dialog gets Si.mat, the editor OK, and the save dialog the new name
    // mySi.mat.
    run(MenuCreator.MATERIALS_EDITOR, "mySi.mat", false);
    assertEquals("mySi.mat", ((Material) DbManager.instance().getItem(DbManager.MATERIAL, "mySi.mat")).getName());
  }

  /** The command; the material selection dialog gets Si.mat and the material editor OK, the data
   * selection dialog gets its second spectrum unticked, the save dialog the new name and SaveAs or
   * Rename. */
  private void run(String cmd, String name, boolean rename) throws Exception {
    // Every 100 ms each showing dialog is answered by its type; the timer stops at the save
    // dialog, the last one shown.
    Timer answer = new Timer(100, e -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
          Handler.instance().setHeadlessMode(true); // the messages after it are logged
          JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
          // Si.mat is the answer typed into the selection dialog's input.
          pane.setInputValue("Si.mat");
          pane.setValue(JOptionPane.OK_OPTION);
        } else if (w instanceof MaterialCreator && w.isShowing()) {
          Components.find((MaterialCreator) w, JButton.class, b -> "ok".equals(b.getActionCommand())).doClick();
        } else if (w instanceof SpecIndexDialog && w.isShowing()) {
          SpecIndexDialog d = (SpecIndexDialog) w;
          // Selects the second spectrum, and cb_select unticks it before OK.
          d.lst_specs.setSelectedIndex(1);
          d.cb_select.doClick();
          d.btn_OK.doClick();
        } else if (w instanceof SaveOptionsDialog && w.isShowing()) {
          ((Timer) e.getSource()).stop();
          SaveOptionsDialog d = (SaveOptionsDialog) w;
          d.setNewName(name);
          // Save As keeps the old record; Rename replaces it under the new name.
          if (rename) d.handleRename(null); else d.handleSaveAs(null);
        }
    });
    answer.start();
    SwingUtilities.invokeAndWait(() -> companion.actionPerformed(new ActionEvent(companion, 0, cmd)));
    answer.stop();
  }

  @After
  public void restore() throws Exception {
    if (companion != null) SwingUtilities.invokeAndWait(() -> companion.dispose());
    // The registration goes before the stores close, so a later test finds an evaluation copy
    // again.
    Handler.instance().setRegisted(false);
    Handler.instance().setRegistry(null);
    DbManager.instance().closeStores();
    if (userDir != null) System.setProperty("user.dir", userDir);
  }
}
