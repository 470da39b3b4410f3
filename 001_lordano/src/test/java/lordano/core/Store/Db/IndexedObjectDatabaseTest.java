/*
 * Tests the indexed object database on its own. Records are written through IndexedObjectDatabase
 * under StringKey arrays and located through an attached BTreeIndex. They can also pass through a
 * RecordFilter such as ZipFilter or HuffmanFilter. open builds the database, filter and index over
 * files in a temporary folder. reopen closes both and opens the same files again, so every check
 * reads what was persisted. Each test reopens with the same kind of filter it wrote with.
 */
package lordano.core.Store.Db;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexedObjectDatabaseTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private IndexedObjectDatabase db;
    private BTreeIndex index;

    /**
     * The index file shares the database path, with .idx in place of .db. When creating, the
     * three-argument BTreeIndex constructor is used; otherwise the existing index is opened by its
     * path alone.
     */
    private void open(boolean create, RecordFilter filter) throws Exception {
        String path = new File(dir.getRoot(), "t.db").getPath();
        db = new IndexedObjectDatabase(path, create);
        db.assignFilter(filter);
        index = create ? new BTreeIndex(path.replace(".db", ".idx"), 1, false)
                : new BTreeIndex(path.replace(".db", ".idx"));
        db.attachIndex(index);
    }

    /**
     * Closes database and index first, then opens the same files without creating them.
     */
    private void reopen(RecordFilter filter) throws Exception {
        db.close();
        index.close();
        open(false, filter);
    }

    /**
     * Each record gets a one-element key array.
     */
    private void write(String key, Object o) throws Exception {
        db.write(new StringKey[] {new StringKey(key)}, o);
    }

    @Test
    public void zippedRecordIsReadBackAfterReopenWithItsLastValue() throws Exception {
        open(true, new ZipFilter());
        HashMap map = new HashMap();
        map.put("a", "first");
        write("index", map);
        // The same key is written twice with the map changed in between. After reopen, exactly one
        // record equal to the second state is expected.
        map.put("a", "second");
        write("index", map);
        reopen(new ZipFilter());
        Vector res = db.read(new StringKey("index"), index);
        assertEquals(1, res.size());
        assertEquals(map, res.firstElement());
    }

    @Test
    public void zippedRecordOfCompressedBytesIsReadBack() throws Exception {
        open(true, new ZipFilter());
        // already compressed data deflates to more bytes than it has
        byte[] data = new byte[4000];
        // Seed 7 keeps the 4000 bytes the same on every run.
        new Random(7).nextBytes(data);
        write("image", data);
        reopen(new ZipFilter());
        Vector res = db.read(new StringKey("image"), index);
        assertEquals(1, res.size());
        assertArrayEquals(data, (byte[]) res.firstElement());
    }

    @Test
    public void manyKeysSplitNodesAndIterateInOrderAfterReopen() throws Exception {
        open(true, null);
        List names = new ArrayList();
        for (int i = 0; i < 5000; i++) {
            names.add("key" + i);
        }
        // The seeded shuffle inserts keys out of order. After reopen the iterator must return them
        // in String order, for example key0, key1, key10, key100.
        Collections.shuffle(names, new Random(1));
        for (int i = 0; i < names.size(); i++) {
            write((String) names.get(i), "value of " + names.get(i));
        }
        reopen(null);
        Collections.sort(names);
        assertArrayEquals(names.toArray(), new BTreeIterator(index).getStringKeys());
        assertEquals("value of key4321", db.read(new StringKey("key4321"), index).firstElement());
        // More than 100 pages in the index file shows the 5000 keys were spread over many nodes.
        assertTrue(new File(dir.getRoot(), "t.idx").length() > 100 * BTreeIndex.PAGE);
    }

    @Test
    public void missingAndRemovedKeysReadNothing() throws Exception {
        open(true, null);
        // An empty index yields null from getStringKeys, not an empty array.
        assertNull(new BTreeIterator(index).getStringKeys());
        write("user", "profile");
        db.remove(new StringKey("user"), index);
        // Removing a key that was never written must pass without an exception.
        db.remove(new StringKey("nobody"), index);
        reopen(null);
        assertFalse(index.containsKey(new StringKey("user")));
        assertTrue(db.read(new StringKey("user"), index).isEmpty());
        assertTrue(db.read(new StringKey("nobody"), index).isEmpty());
    }

    @Test
    public void huffmanCodedRecordIsReadBack() throws Exception {
        open(true, new HuffmanFilter());
        String xml = "<login><name>Administrator</name><password>pw</password></login>";
        write("Administrator", xml);
        reopen(new HuffmanFilter());
        assertEquals(xml, db.read(new StringKey("Administrator"), index).firstElement());
    }
}
