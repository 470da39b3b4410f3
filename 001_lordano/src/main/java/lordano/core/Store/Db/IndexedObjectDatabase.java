package lordano.core.Store.Db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Vector;

/**
 * File of serialized records, each stored as its length followed by its bytes, found through
 * attached BTreeIndex files. An assigned RecordFilter encodes each record before it is
 * serialized. Records are only appended: a rewritten or removed record leaves its old bytes
 * unreferenced in the file.
 */
public class IndexedObjectDatabase {

    private File path;
    private RandomAccessFile file;
    private RecordFilter filter;
    private Vector indexes = new Vector();

    /**
     * Opens the database file, creating it when missing; create empties an existing file.
     */
    public IndexedObjectDatabase(String path, boolean create) throws IOException {
        this.path = new File(path);
        file = new RandomAccessFile(this.path, "rw");
        if (create) {
            file.setLength(0);
        }
    }

    public void assignFilter(RecordFilter filter) {
        this.filter = filter;
    }

    /**
     * Written records are entered in the index under the key of its key number.
     */
    public void attachIndex(BTreeIndex index) {
        indexes.add(index);
    }

    public synchronized void write(Comparable[] keys, Object o)
            throws IOException, ClassNotFoundException {
        Object record = filter == null ? o : filter.filterEncode(o);
        if (record == null) {
            throw new IOException("Record cannot be encoded");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(record);
        out.close();
        long position = openFile().length();
        file.seek(position);
        file.writeInt(bytes.size());
        file.write(bytes.toByteArray());
        for (Iterator i = indexes.iterator(); i.hasNext();) {
            BTreeIndex index = (BTreeIndex) i.next();
            index.insert(keys[index.keyNumber - 1], position);
        }
    }

    /**
     * @return the records of the key in the index, empty when the key is not there
     */
    public synchronized Vector read(Comparable key, BTreeIndex index)
            throws IOException, ClassNotFoundException {
        Vector records = new Vector();
        long[] positions = index.find(key);
        for (int i = 0; positions != null && i < positions.length; i++) {
            openFile().seek(positions[i]);
            byte[] b = new byte[file.readInt()];
            file.readFully(b);
            Object record = new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
            if (filter != null && (record = filter.filterDecode(record)) == null) {
                throw new IOException("Record " + key + " cannot be decoded");
            }
            records.add(record);
        }
        return records;
    }

    /**
     * Removes the key from the index; a missing key is ignored.
     */
    public synchronized void remove(Comparable key, BTreeIndex index)
            throws IOException, ClassNotFoundException {
        index.remove(key);
    }

    public synchronized void close() throws IOException {
        if (file != null) {
            file.close();
            file = null;
        }
    }

    public boolean isOpen() {
        return file != null;
    }

    public String getDirectory() {
        return path.getParent();
    }

    public String getName() {
        return path.getName();
    }

    private RandomAccessFile openFile() throws IOException {
        if (file == null) {
            throw new IOException("Database " + path + " is closed");
        }
        return file;
    }
}
