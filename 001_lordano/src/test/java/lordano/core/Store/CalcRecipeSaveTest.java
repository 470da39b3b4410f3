package lordano.core.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.ThicknessFitTest;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.WorkFolder;
import lordano.utils.table.MainParamTableModel;

/**
 * save_calc_recipe as the main window runs it: the recipe is built from the filmstack and the
 * offsets of the parameter panel and named and commented from SaveOptionsDialog. DbManager refuses
 * the unregistered test copy, so the recipe goes into the store as DbManager.saveItem and commit
 * write it for a registered one, and is read back through DbManager from the reopened store.
 */
public class CalcRecipeSaveTest {

  private static String userDir;

  @BeforeClass
  public static void workFolder() throws Exception {
    userDir = WorkFolder.enter();
    assertTrue(ConfigurationManager.instance().loadUserProfile("Administrator"));
  }

  @AfterClass
  public static void restore() {
    DbManager.instance().closeStores();
    System.setProperty("user.dir", userDir);
  }

  @Test
  public void savedRecipeKeepsFilmstackAndOffsets() throws Exception {
    FilmStack flm = ThicknessFitTest.oxideOnSilicon(500.0);
    flm.setName("oxide");
    flm.getLayer(0).getThicknessParam().setCalculate(true);
    MainParamTableModel offsets = new MainParamTableModel(MainParamTableModel.OFFSETS, false);
    offsets.setFilmstack(flm);
    offsets.setValueAt("12.5", 0, 2);

    CalcRecipeData recipe = new CalcRecipeData(flm, offsets.getParamOffsets());
    assertEquals("oxide_rec", recipe.getName());
    recipe.setName("oxide recipe");
    recipe.setComment("for the line");
    DbManager dbm = DbManager.instance();
    if (!dbm.isStoreExist(DbManager.CALC_RECIPE, null))
      assertTrue(dbm.createDB(DbManager.CALC_RECIPE, null));
    // an unregistered copy may not save; a registered one writes and commits the store as here
    assertEquals(-3, dbm.saveItem(DbManager.CALC_RECIPE, recipe.getName(), recipe, recipe.getComment()));
    ObjectStore store = new ObjectStore(ObjectStore.defaultDir + "crecipe.db", false,
        ObjectStore.defaultDir + "crecipe.idx");
    assertEquals(0, store.write(recipe.getName(), recipe, recipe.getComment()));
    assertEquals(0, store.commit());
    assertEquals(0, store.close());
    dbm.closeStores();

    CalcRecipeData back = (CalcRecipeData) dbm.getItem(DbManager.CALC_RECIPE, "oxide recipe");
    assertEquals("for the line", back.getComment());
    assertEquals(500.0, back.getFilmstack().getLayer(0).getThickness(), 1e-9);
    MainParamTableModel read = new MainParamTableModel(MainParamTableModel.OFFSETS, false);
    read.setFilmstack(back.getFilmstack());
    read.setParamOffsets(back.getOffsetsData());
    assertEquals(12.5, Double.parseDouble(String.valueOf(read.getValueAt(0, 2))), 1e-9);
  }
}
