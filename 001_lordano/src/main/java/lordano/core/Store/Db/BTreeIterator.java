package lordano.core.Store.Db;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Walks the keys of a BTreeIndex in key order along its chain of leaves.
 */
public class BTreeIterator {

    private BTreeIndex index;
    private BTreeIndex.Node leaf;
    private int position;

    public BTreeIterator(BTreeIndex index) throws IOException, ClassNotFoundException {
        this.index = index;
        leaf = index.readNode(BTreeIndex.FIRST_LEAF);
    }

    /**
     * @return the next key, or null after the last
     */
    private Object next() throws IOException, ClassNotFoundException {
        while (position == leaf.keys.size()) {
            if (leaf.next < 0) {
                return null;
            }
            leaf = index.readNode(leaf.next);
            position = 0;
        }
        return leaf.keys.get(position++);
    }

    /**
     * @return the remaining keys as strings in key order, or null when there are none
     */
    public String[] getStringKeys() throws IOException, ClassNotFoundException {
        ArrayList keys = new ArrayList();
        for (Object key = next(); key != null; key = next()) {
            keys.add(key.toString());
        }
        return keys.isEmpty() ? null : (String[]) keys.toArray(new String[keys.size()]);
    }
}
