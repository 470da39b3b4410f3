package lordano.core.Store.Db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Persistent B+ tree in an index file, mapping record keys to record positions in the
 * database file. Page 0 holds the header, each other page one node. Leaves hold the keys with
 * their positions and are chained in key order; in an inner node child i holds the keys below
 * separator i and child i + 1 those from it on. A node that no longer fits in its page is split.
 * Removal leaves nodes underfull; they are not merged.
 */
public class BTreeIndex {

    private static Category log = Category.getInstance(
            "lordano.core.Store.Db.BTreeIndex");

    static final int PAGE = 2048;
    /** Largest serialized entry, so that both halves of a split node fit in a page. */
    private static final int MAX_ENTRY = PAGE / 4;
    private static final int MAGIC = 0x42545249;
    // header: magic, root page, page count, key number, duplicates
    private static final int ROOT = 4, PAGES = 12, KEY_NUMBER = 20;
    /** The first leaf stays on page 1, since a split moves the upper half to a new page. */
    static final long FIRST_LEAF = 1;

    private RandomAccessFile file;
    /** Which key (from 1) of a written record this index takes. */
    int keyNumber;
    /** Whether a key may map to several records; otherwise a new position replaces the old. */
    private boolean duplicates;

    /**
     * Opens an existing index file.
     */
    public BTreeIndex(String path) throws IOException, ClassNotFoundException {
        if (!new File(path).exists()) {
            throw new FileNotFoundException(path);
        }
        file = new RandomAccessFile(path, "rw");
        if (file.length() < PAGE || file.readInt() != MAGIC) {
            file.close();
            throw new IOException(path + " is not an index file");
        }
        boolean opened = false;
        try {
            file.seek(KEY_NUMBER);
            keyNumber = file.readInt();
            duplicates = file.readBoolean();
            readNode(root());
            opened = true;
        } finally {
            if (!opened) {
                file.close();
            }
        }
    }

    /**
     * Creates an empty index file, replacing any file of that name.
     */
    public BTreeIndex(String path, int keyNumber, boolean duplicates) throws IOException {
        file = new RandomAccessFile(path, "rw");
        file.setLength(0);
        this.keyNumber = keyNumber;
        this.duplicates = duplicates;
        file.writeInt(MAGIC);
        file.writeLong(FIRST_LEAF);
        file.writeLong(FIRST_LEAF + 1);
        file.writeInt(keyNumber);
        file.writeBoolean(duplicates);
        store(new Node(FIRST_LEAF, true));
    }

    public boolean containsKey(Comparable key) {
        try {
            return find(key) != null;
        } catch (Exception e) {
            log.error("Problem searching index", e);
            throw new RuntimeException("Problem searching index", e);
        }
    }

    public synchronized void close() throws IOException {
        file.close();
    }

    /**
     * @return the record positions of the key, or null when it is not in the index
     */
    synchronized long[] find(Comparable key) throws IOException, ClassNotFoundException {
        Node n = leaf(key);
        int i = Collections.binarySearch(n.keys, key);
        return i >= 0 ? (long[]) n.values.get(i) : null;
    }

    synchronized void insert(Comparable key, long position)
            throws IOException, ClassNotFoundException {
        long root = root();
        Object[] split = insert(readNode(root), key, position);
        if (split != null) {
            Node r = new Node(newPage(), false);
            r.values.add(Long.valueOf(root));
            r.keys.add(split[0]);
            r.values.add(split[1]);
            store(r);
            file.seek(ROOT);
            file.writeLong(r.page);
        }
    }

    /**
     * @return whether the key was in the index
     */
    synchronized boolean remove(Comparable key) throws IOException, ClassNotFoundException {
        Node n = leaf(key);
        int i = Collections.binarySearch(n.keys, key);
        if (i >= 0) {
            n.keys.remove(i);
            n.values.remove(i);
            store(n);
        }
        return i >= 0;
    }

    synchronized Node readNode(long page) throws IOException, ClassNotFoundException {
        file.seek(page * PAGE);
        byte[] b = new byte[file.readInt()];
        file.readFully(b);
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
        Node n = new Node(page, in.readBoolean());
        n.next = in.readLong();
        int count = in.readInt();
        if (!n.leaf) {
            n.values.add(Long.valueOf(in.readLong()));
        }
        for (int i = 0; i < count; i++) {
            n.keys.add(in.readObject());
            n.values.add(n.leaf ? in.readObject() : Long.valueOf(in.readLong()));
        }
        return n;
    }

    private long root() throws IOException {
        file.seek(ROOT);
        return file.readLong();
    }

    private long newPage() throws IOException {
        file.seek(PAGES);
        long page = file.readLong();
        file.seek(PAGES);
        file.writeLong(page + 1);
        return page;
    }

    private Node leaf(Comparable key) throws IOException, ClassNotFoundException {
        Node n = readNode(root());
        while (!n.leaf) {
            int i = Collections.binarySearch(n.keys, key);
            n = readNode(((Long) n.values.get(i >= 0 ? i + 1 : -i - 1)).longValue());
        }
        return n;
    }

    /**
     * Adds the key below node n and stores the changed nodes.
     * @return separator key and page of the new right node when n was split, else null
     */
    private Object[] insert(Node n, Comparable key, long position)
            throws IOException, ClassNotFoundException {
        int i = Collections.binarySearch(n.keys, key);
        if (n.leaf) {
            long[] old = i >= 0 ? (long[]) n.values.get(i) : new long[0];
            long[] pos = new long[duplicates ? old.length + 1 : 1];
            System.arraycopy(old, 0, pos, 0, pos.length - 1);
            pos[pos.length - 1] = position;
            if (serialize(key, null, null).length + 8 * pos.length > MAX_ENTRY) {
                throw new IOException("Index entry too large for key " + key);
            }
            if (i >= 0) {
                n.values.set(i, pos);
            } else {
                n.keys.add(-i - 1, key);
                n.values.add(-i - 1, pos);
            }
        } else {
            int c = i >= 0 ? i + 1 : -i - 1;
            Object[] split = insert(readNode(((Long) n.values.get(c)).longValue()), key, position);
            if (split == null) {
                return null;
            }
            n.keys.add(c, split[0]);
            n.values.add(c + 1, split[1]);
        }
        return store(n);
    }

    /**
     * Writes the node to its page, splitting it in two of about equal size when it does not fit.
     * @return separator key and page of the new right node after a split, else null
     */
    private Object[] store(Node n) throws IOException {
        int[] ends = new int[n.keys.size()];
        byte[] b = serialize(null, n, ends);
        if (b.length <= PAGE - 4) {
            file.seek(n.page * PAGE);
            file.writeInt(b.length);
            file.write(b);
            return null;
        }
        int mid = 1;
        while (mid < n.keys.size() - 2 && ends[mid - 1] < b.length / 2) {
            mid++;
        }
        Node right = new Node(newPage(), n.leaf);
        Object separator = n.keys.get(mid);
        int from = n.leaf ? mid : mid + 1;
        right.keys.addAll(n.keys.subList(from, n.keys.size()));
        right.values.addAll(n.values.subList(from, n.values.size()));
        n.keys.subList(mid, n.keys.size()).clear();
        n.values.subList(from, n.values.size()).clear();
        if (n.leaf) {
            right.next = n.next;
            n.next = right.page;
        }
        if (store(n) != null || store(right) != null) {
            throw new IOException("Index node overflow");
        }
        return new Object[] {separator, Long.valueOf(right.page)};
    }

    /**
     * Serializes a single key, or node n noting in ends where each of its entries ends.
     */
    private static byte[] serialize(Object key, Node n, int[] ends) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        if (n == null) {
            out.writeObject(key);
        } else {
            out.writeBoolean(n.leaf);
            out.writeLong(n.next);
            out.writeInt(n.keys.size());
            if (!n.leaf) {
                out.writeLong(((Long) n.values.get(0)).longValue());
            }
            for (int i = 0; i < ends.length; i++) {
                out.writeObject(n.keys.get(i));
                if (n.leaf) {
                    out.writeObject(n.values.get(i));
                } else {
                    out.writeLong(((Long) n.values.get(i + 1)).longValue());
                }
                out.flush();
                ends[i] = bytes.size();
            }
        }
        out.close();
        return bytes.toByteArray();
    }

    static class Node {
        long page;
        boolean leaf;
        /** Page of the next leaf, -1 for the last. */
        long next = -1;
        List keys = new ArrayList();
        /** Leaf: long[] record positions of each key. Inner: Long child pages, one more than keys. */
        List values = new ArrayList();

        Node(long page, boolean leaf) {
            this.page = page;
            this.leaf = leaf;
        }
    }
}
