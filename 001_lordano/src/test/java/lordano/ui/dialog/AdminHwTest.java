package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.WorkFolder;

/**
 * Admin_hw, a user of the measuring (integrated) copy: a Reflectance spectrum at normal incidence
 * goes into a measurement recipe, and the Actions menu offers the dynamic batch beside the
 * production batch.
 */
public class AdminHwTest {

  private static String userDir;

  @BeforeClass
  public static void workFolder() throws Exception {
    userDir = WorkFolder.enter();
    assertTrue(ConfigurationManager.instance().loadUserProfile("Admin_hw"));
  }

  @AfterClass
  public static void restore() {
    System.setProperty("user.dir", userDir);
  }

  @Test
  public void reflectanceAtNormalIncidenceIsAccepted() {
    SpectrumPanel spec = new SpectrumPanel();
    spec.cb_Parameter.setSelectedItem(ElliDerivConstants.R_LBL);
    assertEquals("0", spec.tf_value.getText());
    spec.tf_min.setText("400");
    spec.tf_max.setText("800");
    spec.tf_pts.setText("20");
    assertTrue(spec.isInputValid());
  }

  @Test
  public void actionsMenuOffersTheDynamicBatch() {
    JMenu actions = MenuCreator.getInstance().getMenu(null)[2];
    JMenuItem item = actions.getItem(4);
    assertEquals("Dynamic Batch", item.getText());
    assertEquals(MenuCreator.DYNAMIC_BATCH, item.getActionCommand());
    assertTrue(item.isEnabled());
  }
}
