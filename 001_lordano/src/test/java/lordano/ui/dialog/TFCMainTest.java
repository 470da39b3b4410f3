package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Store.DbManager;
import lordano.utils.Handler;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.WorkFolder;

/** The start filmstack doStart builds from the shipped settings and the shipped material store. */
public class TFCMainTest {

  @Test
  public void startStackComesFromTheShippedMaterialStore() throws Exception {
    String userDir = WorkFolder.enter();
    try {
      Handler.instance().setHeadlessMode(true);
      TFPropMgr.instance().getReloadConfig(new File(userDir, "work/init/TFProperties.xml").getPath());
      TFCMain main = new TFCMain();
      main.doStart();
      FilmStack fs = main.getFilmstack();
      // the built-in defaults would be void_ambient and a one-value Si_substrate
      assertEquals("Void.mat", fs.getAmbient().getName());
      assertEquals("Si.mat", fs.getSubstrate().getName());
      assertEquals(12, ((Tabular) fs.getSubstrate()).getNumPoints());
    } finally {
      DbManager.instance().closeStores();
      System.setProperty("user.dir", userDir);
    }
  }
}
