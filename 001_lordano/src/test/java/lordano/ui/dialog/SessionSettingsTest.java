/*
 * Drives the main window of an evaluation copy through its menu commands and checks what the
 * session, or the settings saved for the next start, holds afterwards. Each command runs through
 * run, where a Swing timer polls the open windows every 100 ms, hands each showing dialog to a
 * test's answer and then hides it. The setup copies the shipped init folder into the working
 * folder, so saving settings never touches the shipped file. The teardown copies the shipped
 * settings back, reloads them and resets the fit controls and the digits, so each test starts from
 * the same state. The plug-in tests compile sources at run time, pack them into a plug-in package
 * and install it through Help / Load Plugin.
 */
package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static lordano.ui.dialog.Components.find;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.ThicknessFitTest;
import lordano.core.Store.DbManager;
import lordano.ui.controls.CompareDataCntl;
import lordano.ui.controls.OptimizationCntl;
import lordano.utils.Handler;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;
import lordano.utils.config.WorkFolder;
import lordano.utils.table.PropertySDigitTableModel;

/**
 * Configure Software (Precision, Charts, Advanced Fit Options) and Help / Load Plugin in the main
 * window of an evaluation copy: what is set there is what the session uses next, and the digits
 * are saved for the next start. Needs a display; the dialogs are answered as a user would.
 */
public class SessionSettingsTest {

  /**
   * The user.dir in force before WorkFolder.enter; restore writes it back, and while it is null
   * restore does nothing, because setup stopped before anything changed.
   */
  private String userDir;
  /**
   * The working copy of TFProperties.xml, which the Precision dialog saves into and which restore
   * overwrites from the shipped file.
   */
  private File settings;
  private TFCompanion companion;

  @Before
  public void mainWindow() throws Exception {
    assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    // Handler stays in headless mode during setup and between commands; run turns it off only
    // while a command and its dialogs run.
    Handler.instance().setHeadlessMode(true);
    userDir = WorkFolder.enter();
    File init = new File(WorkFolder.get(), "init");
    init.mkdir();
    // Every shipped init file replaces any copy already in the working folder, so settings saved
    // by an earlier test are not carried over.
    for (File f : new File(userDir, "work/init").listFiles())
      Files.copy(f.toPath(), new File(init, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    settings = new File(init, "TFProperties.xml");
    // Reloaded after the copy, so the session reads the copied settings rather than any held from
    // before.
    TFPropMgr.instance().getReloadConfig(null);
    assertTrue(ConfigurationManager.instance().loadUserProfile("Administrator"));
    Handler.instance().setEvaluation(true);
    FilmStack start = ThicknessFitTest.namedOxideOnSilicon(400.0);
    start.setName("oxide");
    // The first layer's thickness is marked for calculation so that Calculate has a parameter to
    // fit.
    start.getParameterByName("1_Thickness", true).setCalculate(true);
    SwingUtilities.invokeAndWait(() -> companion = new TFCompanion(start));
  }

  @After
  public void restore() throws Exception {
    if (userDir == null)
      return;
    if (companion != null)
      SwingUtilities.invokeAndWait(() -> companion.dispose());
    // Max. Iterations may have been changed by a test, so the fit controls go back to their
    // defaults before the next window is built.
    OptimizationCntl.getMarqControl().setToDefaults();
    // The shipped settings file overwrites the working copy, then the reload and the digit reset
    // bring the session back in line with it.
    Files.copy(new File(userDir, "work/init/TFProperties.xml").toPath(), settings.toPath(), StandardCopyOption.REPLACE_EXISTING);
    TFPropMgr.instance().getReloadConfig(null);
    Wavelength.resetSDigits();
    DbManager.instance().closeStores();
    System.setProperty("user.dir", userDir);
  }

  @Test
  public void precisionDigitIsSavedAndShownAfterRestart() throws Exception {
    configure("Precision", d -> {
      find(d, JTable.class, t -> true).setValueAt(2, 0, 1); // Wavelength in Angstrom
      // The button writes the table into the settings file.
      find(d, JButton.class, b -> b.getText().equals("Update configuration (S.D.)")).doClick();
    });
    TFPropMgr.instance().getReloadConfig(null); // the next start reads the saved file
    // A new panel fills its table from the reloaded config, so the 2 shows only if it reached the
    // file.
    assertEquals(2, Properties_Precision_Panel.getParamTable(new Properties_Precision_Panel()).getValueAt(0, 1));
  }

  @Test
  public void measurementErrorIsSavedForItsOwnQuantity() throws Exception {
    Properties_Precision_Panel.setConfig(null); // as at a start: the settings of tests before are gone
    configure("Precision", d -> {
      // Chooses the error table among several tables by its model's parameter name "1".
      JTable errors = find(d, JTable.class, t -> t.getModel() instanceof PropertySDigitTableModel
          && ((PropertySDigitTableModel) t.getModel()).getParameterName().equals("1"));
      errors.setValueAt("0.7", 2, 1); // Rs [%]
      find(d, JButton.class, b -> b.getText().equals("Update configuration (Precision)")).doClick();
    });
    TFPropMgr.instance().getReloadConfig(null); // the next start reads the saved file
    TFProperties config = TFPropMgr.instance().getConfig(null);
    assertEquals("0.7", config.getProperty(TFProperties.MES_RS_ERROR, false).getValue());
    // Rp keeps 0.5, so the edit reached the Rs row only.
    assertEquals("0.5", config.getProperty(TFProperties.MES_RP_ERROR, false).getValue());
  }

  @Test
  public void chartSettingShowsInTheNextChartDrawn() throws Exception {
    configure("Charts", d -> {
      JTabbedPane tabs = find(d, JTabbedPane.class, t -> true);
      // The Legend tab is found by its title, and its radio button and Set button are searched
      // only inside that tab.
      Container legend = (Container) tabs.getComponentAt(tabs.indexOfTab("Legend"));
      find(legend, JRadioButton.class, b -> b.getText().equals("Top")).doClick();
      find(legend, JButton.class, b -> b.getText().equals("Set")).doClick();
    });
    showMeasured();
    CompareDataCntl charts = CompareDataCntl.instance();
    // The first chart drawn after the setting must carry the chosen legend position.
    assertEquals("Top", charts.getChart(charts.getChartNames()[0]).getChartProperties().getProperty("Legend position", null));
  }

  @Test
  public void maximumIterationsLimitTheNextCalculate() throws Exception {
    configure("Advanced Fit Options", d -> {
      // The Max. Iterations field is found by its default text 200, so it is found only while that
      // default holds.
      find(d, JTextField.class, f -> f.getText().equals("200")).setText("1"); // Max. Iterations
      find(d, JButton.class, b -> b.getText().equals("OK")).doClick();
    });
    showMeasured();
    SwingUtilities.invokeAndWait(() -> companion.actionPerformed(new ActionEvent(companion, 0, MenuCreator.CALCULATE)));
    // Waits at most 600 × 100 ms = 60 s for the MSE label to show a number, the sign that
    // Calculate has finished.
    for (int i = 0; i < 600 && !companion.getMseLabel().getText().matches("MSE= [0-9].*"); i++)
      Thread.sleep(100);
    // stopped after the first derivatives, before any step towards the measured 500 A
    assertEquals(400.0, Double.parseDouble(String.valueOf(companion.m_paramPanel.m_tableCalc.getValueAt(0, 2))), 1e-6);
  }

  @Test
  public void pluginMenuItemRunsRightAfterLoadPlugin() throws Exception {
    // The property is JVM-wide, so the test can see that the plug-in's run method was called.
    File dir = compile("AcmeTool", "package acme; public class AcmeTool implements Runnable {"
        + " public void run() { System.setProperty(\"acme.ran\", \"yes\"); } }");
    // Dependency and JAR are both acme.jar, the JAR the package itself installs.
    loadPlugin(plugin(dir, "Acme", "acme.AcmeTool", "acme.jar", "acme.jar"));
    SwingUtilities.invokeAndWait(() -> tools("Acme Tool")[0].doClick());
    // Allows up to 100 × 100 ms = 10 s for the menu item to run the class.
    for (int i = 0; i < 100 && System.getProperty("acme.ran") == null; i++)
      Thread.sleep(100);
    assertEquals("yes", System.getProperty("acme.ran"));
  }

  @Test
  public void pluginNeedingAnotherPluginsJarRunsAndEachItemStandsOnce() throws Exception {
    // AppTool refers to lib.LibTool, so LibTool comes first in the list and is compiled before
    // AppTool.
    File dir = compile("LibTool", "package lib; public class LibTool implements Runnable { public void run() { mark(\"lib\"); }"
        + " public static void mark(String w) { System.setProperty(w + \".ran\", \"yes\"); } }",
        "AppTool", "package app; public class AppTool implements Runnable { public void run() { lib.LibTool.mark(\"app\"); } }");
    loadPlugin(plugin(dir, "Lib", "lib.LibTool", "lib.jar", "lib.jar"));
    loadPlugin(plugin(dir, "App", "app.AppTool", "lib.jar", "app.jar")); // lib.jar as the first one installed it
    // Loading the second package must not add a second Lib Tool item.
    assertEquals(1, tools("Lib Tool").length);
    assertEquals(1, tools("App Tool").length);
    SwingUtilities.invokeAndWait(() -> tools("App Tool")[0].doClick());
    for (int i = 0; i < 100 && System.getProperty("app.ran") == null; i++)
      Thread.sleep(100);
    assertEquals("yes", System.getProperty("app.ran"));
  }

  /** The classes (name, source pairs) compiled, in this order, into a new folder. */
  private static File compile(String... classes) throws Exception {
    // Each call compiles into a new folder of its own.
    File dir = Files.createTempDirectory("plugin").toFile();
    // The arguments come in pairs: classes[i] names the file and classes[i + 1] is its source, and
    // dir is on the class path so a class can use one compiled before it.
    for (int i = 0; i < classes.length; i += 2) {
      File src = new File(dir, classes[i] + ".java");
      Files.write(src.toPath(), classes[i + 1].getBytes());
      // The system compiler returns 0 on success.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), "-cp", dir.getPath(), src.getPath()));
    }
    return dir;
  }

  /** A plug-in package for the Tools menu, item "NAME Tool": its descriptor and its class in library/JAR. */
  private static File plugin(File dir, String name, String cls, String dependency, String jar) throws Exception {
    // The .plg package is a ZIP archive holding Plugin.xml and library/JAR.
    File plg = new File(dir, name + ".plg");
    // For example acme.AcmeTool gives acme/AcmeTool.class, the class file's path under dir and its
    // entry path inside the JAR.
    String path = cls.replace('.', '/') + ".class";
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(plg))) {
      zip.putNextEntry(new ZipEntry("Plugin.xml"));
      // The descriptor puts one item named "NAME Tool" in the Tools menu, run through the named
      // class, with the given JAR as its dependency.
      zip.write(("<plugin><name>" + name + "</name><command>" + name.toLowerCase() + "</command><type>Runnable</type>"
          + "<executable_class>" + cls + "</executable_class><menu>Tools</menu><dependency>" + dependency + "</dependency>"
          + "<feature_level>0</feature_level><integrated>false</integrated><menu_item><name>" + name + " Tool</name></menu_item></plugin>").getBytes());
      zip.putNextEntry(new ZipEntry("library/" + jar));
      // The JAR is written as a nested ZIP stream inside the library entry.
      ZipOutputStream j = new ZipOutputStream(zip);
      j.putNextEntry(new ZipEntry(path));
      j.write(Files.readAllBytes(new File(dir, path).toPath()));
      // finish, not close, ends the JAR but leaves the outer stream open for try-with-resources to
      // close.
      j.finish();
    }
    return plg;
  }

  /** Help / Load Plugin, the package chosen in the file chooser. */
  private void loadPlugin(File plg) throws Exception {
    new File(WorkFolder.get(), "library").mkdir(); // as in the shipped working folder
    run(MenuCreator.LOAD_PLUGIN, d -> {
      // The only file chooser in the dialog gets the package, and approving it closes the dialog.
      JFileChooser chooser = find(d, JFileChooser.class, c -> true);
      chooser.setSelectedFile(plg);
      chooser.approveSelection();
    });
  }

  /** The items of the Tools menu with this text. */
  private JMenuItem[] tools(String text) {
    // Tools is looked up on the window's menu bar by its text.
    JMenu tools = find(companion.getJMenuBar(), JMenu.class, m -> m.getText().equals("Tools"));
    // A Swing JMenu keeps its items in its popup menu, so that menu is searched, not the JMenu.
    return Components.all(tools.getPopupMenu(), JMenuItem.class).stream().filter(m -> text.equals(m.getText())).toArray(JMenuItem[]::new);
  }

  /** The oxide of 500 A as measured data, drawn in the main window's charts. */
  private void showMeasured() throws Exception {
    // The measured data is a simulated 500 A oxide, while the window starts at 400 A.
    ElliSpectrum[] spectra = {ThicknessFitTest.simulate(ThicknessFitTest.namedOxideOnSilicon(500.0), 50.0)};
    CompareDataCntl.instance().clearChartsData(); // the charts of windows closed before in this JVM
    SwingUtilities.invokeAndWait(() -> companion.setSpectrum(spectra, "oxide"));
  }

  /** Configure Software, the part chosen; the part's dialog goes to the user, then is closed. */
  private void configure(String part, Consumer<JDialog> user) throws Exception {
    run(MenuCreator.CONFIGURE_SOFTWARE, d -> {
      // The first dialog is the JOptionPane that chooses the part, answered with the part's name;
      // any later dialog has no JOptionPane and goes to the test's answer.
      JOptionPane choice = find(d, JOptionPane.class, p -> true);
      if (choice != null)
        choice.setValue(part);
      else
        user.accept(d);
    });
  }

  /** Runs the menu command; each dialog it shows goes to the user, then is closed. */
  private void run(String cmd, Consumer<JDialog> user) throws Exception {
    // The timer runs on the event thread while the command's modal dialog is open, and hiding the
    // dialog lets the blocked command go on.
    Timer answer = new Timer(100, e -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing())
          try {
            user.accept((JDialog) w);
          } finally {
            w.setVisible(false);
          }
    });
    // Headless mode is turned off so the command shows its dialogs, and the timer starts before
    // the command, which blocks until they close.
    Handler.instance().setHeadlessMode(false);
    answer.start();
    try {
      SwingUtilities.invokeAndWait(() -> companion.actionPerformed(new ActionEvent(companion, 0, cmd)));
    } finally {
      answer.stop();
      Handler.instance().setHeadlessMode(true);
    }
  }
}
