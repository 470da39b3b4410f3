package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Test;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Math.ThicknessFitTest;
import lordano.core.Store.DbManager;
import lordano.core.Store.ObjectStore;
import lordano.utils.Handler;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.WorkFolder;

/** File / Load Project in the main window: a project record as File / Save Project builds it (the store
 * refuses an unregistered copy, so the test writes it into the project store), chosen in the selection
 * dialog, brings back the filmstack, the measured data and the wafer ID; an edit leaves the record as saved. */
public class ProjectLoadTest {

  private String userDir;
  private TFCompanion companion;

  @Test
  public void loadedProjectRestoresFilmstackDataAndWaferId() throws Exception {
    assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    Handler.instance().setHeadlessMode(true);
    userDir = WorkFolder.enter();
    assertTrue(ConfigurationManager.instance().loadUserProfile("Administrator"));
    Handler.instance().setEvaluation(true);
    HashMap project = new HashMap(Map.of("filmstack", ThicknessFitTest.oxideOnSilicon(500.0), "name", "oxide run",
        "spectra", new ElliSpectrum[] {ThicknessFitTest.simulate(ThicknessFitTest.oxideOnSilicon(500.0), 50.0)},
        "waferid", "<MeasurementID><waferid>W07</waferid><lot>L12</lot></MeasurementID>"));
    ObjectStore store = new ObjectStore(ObjectStore.defaultDir + "project.db", true, ObjectStore.defaultDir + "project.idx");
    assertEquals(0, store.write("oxide project", project, null) + store.commit() + store.close());
    SwingUtilities.invokeAndWait(() -> companion = new TFCompanion(ThicknessFitTest.oxideOnSilicon(400.0)));
    for (int i = 0; i < 2; i++) { // loaded, edited, loaded again: the window holds a copy
      Timer answer = new Timer(100, e -> { // only the selection dialog is answered by hand
        JOptionPane pane = (JOptionPane) Stream.of(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
            .flatMap(w -> Stream.of(((JDialog) w).getContentPane().getComponents()))
            .filter(c -> c instanceof JOptionPane).findFirst().orElse(null);
        if (pane != null) {
          ((Timer) e.getSource()).stop();
          Handler.instance().setHeadlessMode(true);
          pane.setInputValue("oxide project");
          pane.setValue(JOptionPane.OK_OPTION);
        }
      });
      answer.start();
      Handler.instance().setHeadlessMode(false);
      SwingUtilities.invokeAndWait(() -> companion.actionPerformed(new ActionEvent(companion, 0, MenuCreator.LOAD_PROJECT)));
      answer.stop();

      assertEquals(500.0, companion.getFilmstack().getLayer(0).getThickness(), 1e-9);
      companion.getFilmstack().getLayer(0).setThickness(999.0);
    }
    assertEquals(9, companion.getMeasTableModel().getSpectra()[0].getSize());
    assertEquals("W07#L12", companion.getWaferIdPanel().getID());
  }

  @After
  public void restore() throws Exception {
    if (companion != null) SwingUtilities.invokeAndWait(() -> companion.dispose());
    DbManager.instance().closeStores();
    if (userDir != null) System.setProperty("user.dir", userDir);
  }
}
