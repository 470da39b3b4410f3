package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Store.DbManager;
import lordano.core.Store.ObjectStore;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.WorkFolder;

/**
 * Admin_hw, a user of the measuring (integrated) copy: a Reflectance spectrum at normal incidence
 * goes into a measurement recipe, a spectrum given by its step is saved as its number of points,
 * and the Actions menu offers the dynamic batch beside the production batch, which lists the
 * recipes of the database to measure with.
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
    DbManager.instance().closeStores();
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
  public void aStepIsSavedAsTheCountTheStepToPointsSwitchGives() {
    SpectrumPanel spec = new SpectrumPanel();
    spec.tf_min.setText("400");
    spec.tf_max.setText("800");
    spec.tf_pts.setText("10"); // the form starts in Step mode
    SpectrumPanel loaded = new SpectrumPanel();
    loaded.loadSpec(spec.toXml());
    assertEquals("41", loaded.tf_pts.getText()); // 400, 410, ..., 800
    assertEquals("Pts", loaded.cb_step.getSelectedItem());
    // a step that does not divide the range
    spec.tf_pts.setText("3");
    String saved = spec.toXml().getChild("variable").getChildText("points");
    spec.cb_step.setSelectedItem("Pts");
    assertEquals(spec.tf_pts.getText(), saved);
  }

  @Test
  public void actionsMenuOffersTheDynamicBatch() {
    JMenu actions = MenuCreator.getInstance().getMenu(null)[2];
    int batch = 0;
    while (!MenuCreator.BATCH.equals(actions.getItem(batch).getActionCommand()))
      batch++;
    JMenuItem item = actions.getItem(batch + 1);
    assertEquals("Dynamic Batch", item.getText());
    assertEquals(MenuCreator.DYNAMIC_BATCH, item.getActionCommand());
    assertTrue(item.isEnabled());
    // and the items after it are still built
    assertEquals(MenuCreator.MULTI_EXPERIMENT_CALC, actions.getItem(actions.getItemCount() - 1).getActionCommand());
  }

  @Test
  public void dynamicBatchListsTheDatabaseRecipes() throws Exception {
    // saved as a registered copy saves it (this one may not)
    ObjectStore store = new ObjectStore(ObjectStore.defaultDir + "mrecipe.db", true, ObjectStore.defaultDir + "mrecipe.idx");
    assertEquals(0, store.write("oxide line", "<measurement_recipe/>", null) + store.commit() + store.close());
    JList recipes = Components.find(new DynamicBatchPreparePanel(false), JList.class, l -> true);
    assertEquals(1, recipes.getModel().getSize());
    assertEquals("oxide line", recipes.getModel().getElementAt(0));
  }
}
