/*
 * Tests ZipStore and StoreFactory over zip files in a temporary project folder. Item serializes
 * normally but can be made to fail on reading, through a static switch, or on writing, through a
 * per-object flag. That lets close, which writes and compacts the records into the zip, be driven
 * into failure. Each test points user.dir at the temporary folder. The after-method closes the
 * factory's stores, resets the switch and restores user.dir, so one test's state does not leak
 * into the next.
 */
package lordano.core.Store;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The zip stores of StoreFactory: records are written, removed and compacted into the zip file on close. */
public class ZipStoreTest {

    /** A stored item; its class can be made unreadable, as after a class change, and an item unwritable. */
    static class Item implements Serializable {
        /**
         * Static, so it affects every Item being deserialized. restore sets it back to true after
         * each test.
         */
        static boolean readable = true;
        String text;
        boolean writable = true;

        Item(String text) {
            this.text = text;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            // Throwing here makes serialization of this one object fail, as for a record that
            // cannot be stored.
            if (!writable) throw new IllegalStateException("not writable");
            out.defaultWriteObject();
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // InvalidClassException is the exception deserialization reports for an incompatible
            // class, so this imitates a stored record whose class has changed.
            if (!readable) throw new InvalidClassException("changed class");
            in.defaultReadObject();
        }
    }

    private File dir;
    private String userDir;

    @Before
    public void folder() throws Exception {
        dir = Files.createTempDirectory("zipstore").toFile();
        // The stores live in dir/project, where the later StoreFactory calls with PROJECT are
        // expected to find them.
        new File(dir, "project").mkdir();
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.getPath());
    }

    @After
    public void restore() {
        StoreFactory.closeStores();
        Item.readable = true;
        System.setProperty("user.dir", userDir);
    }

    /** A store in the project folder holding the given records, committed and closed. */
    private ZipStore store(String name, String... keys) {
        // Opens the store, writes one Item per key with comment "comment <key>", and closes it, so
        // the file holds exactly those records. With no keys it just opens and closes an existing
        // store.
        ZipStore store = new ZipStore(new File(dir, "project/" + name));
        assertEquals(Store.ERR_NONE, store.open());
        for (String key : keys)
            assertEquals(Store.ERR_NONE, store.write(key, new Item(key), "comment " + key));
        assertEquals(Store.ERR_NONE, store.close());
        return store;
    }

    @Test
    public void rollbackRestoresKeys() {
        ZipStore store = store("p.zip", "a", "b");
        assertEquals(Store.ERR_NONE, store.open());
        store.write("c", new Item("c"), null);
        // Rollback discards uncommitted writes and removals alike, leaving the keys of the last
        // close, a then b.
        store.rollback();
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(store.keys()));
        store.remove("a");
        store.rollback();
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(store.keys()));
    }

    @Test
    public void newRecordHasDateAndComment() {
        ZipStore store = new ZipStore(new File(dir, "project/n.zip"));
        assertEquals(Store.ERR_NONE, store.open());
        store.write("a", new Item("a"), null);
        // A new record gets a modification time above zero, and a null comment stays null.
        assertTrue(store.lastModified("a") > 0);
        assertNull(store.getComment("a"));
    }

    @Test
    public void storeWithAllRecordsRemovedOpensAgain() {
        ZipStore store = store("p.zip", "a");
        assertEquals(Store.ERR_NONE, store.open());
        // Removing the only record leaves a zip without entries, which must still open and report
        // zero keys.
        assertEquals(Store.ERR_NONE, store.remove("a"));
        assertEquals(Store.ERR_NONE, store.close());
        assertEquals(Store.ERR_NONE, store.open());
        assertEquals(0, store.keys().length);
    }

    @Test
    public void renamedClosedStoreOpensUnderNewName() {
        ZipStore store = store("p.zip", "a");
        // Renaming a closed store moves its file; getName then gives only the file name, not the
        // path.
        assertEquals(Store.ERR_NONE, store.rename(new File(dir, "project/q.zip").getPath()));
        assertEquals("q.zip", store.getName());
        assertEquals(Store.ERR_NONE, store.open());
        assertTrue(store.contains("a"));
    }

    @Test
    public void failedCompactionKeepsTheStore() {
        ZipStore store = store("p.zip", "a");
        assertEquals(Store.ERR_NONE, store.open());
        // close now has to carry record a over into the compacted zip and cannot, so it must
        // report an error.
        Item.readable = false; // the stored record cannot be read back
        store.write("b", new Item("b"), null);
        assertNotEquals(Store.ERR_NONE, store.close());
        Item.readable = true;
        // Opening and closing with no keys checks that the file is still a valid store after the
        // failed close.
        ZipStore again = store("p.zip");
        assertEquals(Store.ERR_NONE, again.open());
        Item c = new Item("c");
        c.writable = false; // the new record cannot be written
        again.write("c", c, null);
        // This second failure comes from writing the new record. Afterwards record a is still
        // expected to read back intact.
        assertNotEquals(Store.ERR_NONE, again.close());
        ZipStore back = new ZipStore(new File(dir, "project/p.zip"));
        assertEquals(Store.ERR_NONE, back.open());
        assertEquals("a", ((Item) back.getObject("a")).text);
        back.close();
    }

    @Test
    public void availabilityCheckKeepsTheOpenStore() {
        store("a.zip", "x");
        store("b.zip", "y");
        assertTrue(StoreFactory.openStore(StoreFactory.PROJECT, "a.zip"));
        // Checking whether b.zip is available must not replace the store the factory has open, so
        // the name attribute still reports a.zip.
        assertTrue(StoreFactory.isStoreAvailable(StoreFactory.PROJECT, "b.zip"));
        assertTrue(StoreFactory.isStoreOpen(StoreFactory.PROJECT, "a.zip"));
        assertEquals("a.zip", StoreFactory.getStoreAttribute(StoreFactory.PROJECT, "name"));
    }
}
