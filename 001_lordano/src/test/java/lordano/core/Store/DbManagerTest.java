/*
 * Tests how DbManager reads, lists and backs up filmstack stores in the work folder set up by
 * WorkFolder. Records are written straight through an ObjectStore, then committed and closed. They
 * are read back through the DbManager singleton after closeStores, so each read comes from the
 * files. Class setup loads the Administrator profile, whose name the owner attribute is expected
 * to carry. Teardown closes the stores and puts user.dir back.
 */
package lordano.core.Store;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.WorkFolder;
import lordano.core.Math.ThicknessFitTest;

/** Runs in the working folder of WorkFolder (user.dir/db holds the stores). */
public class DbManagerTest {

    private static String userDir;

    @BeforeClass
    public static void workFolder() throws Exception {
        // The value returned by enter is what restore later sets back as user.dir.
        userDir = WorkFolder.enter();
        assertTrue(ConfigurationManager.instance().loadUserProfile("Administrator"));
    }

    @AfterClass
    public static void restore() {
        DbManager.instance().closeStores();
        System.setProperty("user.dir", userDir);
    }


    /**
     * Creates the filmstack store on first use, then writes one 100 A oxide stack under the given
     * name and comment. A null comment is passed on as is.
     */
    private static FilmStack saveFilmstack(String name, String comment) throws Exception {
        DbManager dbm = DbManager.instance();
        if (!dbm.isStoreExist(DbManager.FILMSTACK, null))
            assertTrue(dbm.createDB(DbManager.FILMSTACK, null));
        FilmStack fs = new FilmStack(ThicknessFitTest.material("void", 1.0, 0.0), ThicknessFitTest.material("Si", 3.881, 0.0194));
        fs.setName(name);
        fs.addLayer(new Homogen(ThicknessFitTest.material("SiO2", 1.46, 0.0), 100.0));
        ObjectStore store = new ObjectStore(ObjectStore.defaultDir + "flm.db", false,
                ObjectStore.defaultDir + "flm.idx");
        assertEquals(0, store.write(name, fs, comment));
        assertEquals(0, store.commit());
        assertEquals(0, store.close());
        return fs;
    }

    @Test
    public void savedFilmstackIsReadBackAfterReopen() throws Exception {
        FilmStack fs = saveFilmstack("oxide100", "saved by the test");
        DbManager dbm = DbManager.instance();
        // Closing DbManager's stores first makes getItem open the store anew, so it sees the
        // record written through the separate ObjectStore.
        dbm.closeStores();
        FilmStack back = (FilmStack) dbm.getItem(DbManager.FILMSTACK, "oxide100");
        assertNotNull(back);
        assertTrue(back.equals(fs));
        assertEquals(1, back.getNumLayers());
        assertEquals("saved by the test", dbm.getRecordsAttribute(DbManager.FILMSTACK, "oxide100", DbManager.RECORD_COMMENT));
        assertEquals("Administrator", dbm.getRecordsAttribute(DbManager.FILMSTACK, "oxide100", DbManager.RECORD_OWNER));
        List keys = Arrays.asList(dbm.getItems(DbManager.FILMSTACK, null));
        assertTrue(keys.contains("oxide100"));
        // The listing is expected to leave out a key named index.
        assertFalse(keys.contains("index"));
    }

    @Test
    public void removedFilmstackIsGoneAfterCommit() throws Exception {
        saveFilmstack("removed20", null);
        ObjectStore store = new ObjectStore(ObjectStore.defaultDir + "flm.db", false,
                ObjectStore.defaultDir + "flm.idx");
        assertNotNull(store.getObject("removed20"));
        assertEquals(0, store.remove("removed20"));
        assertEquals(0, store.commit());
        // After commit the removed key reads as null while the store is still open.
        assertNull(store.getObject("removed20"));
        assertEquals(0, store.close());
    }

    @Test
    public void backupCopiesTheDatabaseIntoAWorkingStore() throws Exception {
        FilmStack fs = saveFilmstack("nitride50", null);
        File dest = new File(WorkFolder.get(), "backup");
        // backupDatabase copies the stores into dest. Finding users.db there shows that more than
        // the filmstack store is copied.
        assertTrue(new DbBackupRestore().backupDatabase(dest.getPath()));
        assertTrue(new File(dest, "users.db").isFile());
        DbManager dbm = DbManager.instance();
        dbm.closeStores();
        // the copy opens as a store of its own
        String copy = new File(dest, "flm.db").getPath();
        // Passing the copy's path to getItems lists that file instead of the default store.
        assertTrue(Arrays.asList(dbm.getItems(DbManager.FILMSTACK, copy)).contains("nitride50"));
        assertTrue(((FilmStack) dbm.getItem(DbManager.FILMSTACK, "nitride50")).equals(fs));
        dbm.closeStores();
    }
}
