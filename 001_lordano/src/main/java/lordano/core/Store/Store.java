/*
 * Declares the operations of a keyed object store: open and close it, list, read, write and remove
 * entries by string key, and commit or roll back pending changes. Integer results are the ERR_
 * codes below, with ERR_NONE meaning success and the error codes negative.
 */
package lordano.core.Store;

/**
 * This is interface to the generic persistent store.
 */

public interface Store {

    /*
     * Generic Database Store Operation status
     */
    public static final int ERR_NONE = 0;
    public static final int ERR_SPECFILE_EXCEPTION = -1;
    public static final int ERR_IO_EXCEPTION = -2;
    public static final int ERR_READ_ONLY = -3;
    public static final int ERR_NOT_FOUND = -4;
    public static final int ERR_BAD_PASSWORD = -5;
    public static final int ERR_CANT_RENAME = -6;

    /**
     * Labels are ordered so that a status code's text is ERROR_LABEL[-status]; for example
     * ERR_NOT_FOUND (-4) gives index 4, the record-not-found text.
     */
    public static final String[] ERROR_LABEL = new String[] {
                                               "Successful Database Operation",
                                               "Internal problem: most likely - Database index problem",
                                               "IO comunication problem: may be sharing violation or internal problem",
                                               "Database is read-only",
                                               "Record is not found: maybe problem with index",
                                               "Incorrect password: maybe internal problem",
                                               "Cannot rename record: you may not have privilege"};

    // Level of access to the Data Store
    public static final int RECORD_OWNER = 10; // Owner of the record - can update/delete etc.
    public static final int RECORD_ACCESS = 11; // Access to the only record - can view it only.


    public int open();

    public int close();

    /**
     * In ZipStore, commit is what persists earlier write and remove calls to the file, and
     * rollback discards them.
     */
    public int commit();

    public int rollback();

    public boolean isOpen();

    public boolean isReadOnly();

    public String getDirectory();

    public String getName();

    public int rename(String newName);

    public String[] keys();

    public boolean contains(String key);

    public String getComment(String key);

    public Object getObject(String key);

    public long lastModified(String key);

    public int write(String key, Object object, String comment);

    public int remove(String key);
}
