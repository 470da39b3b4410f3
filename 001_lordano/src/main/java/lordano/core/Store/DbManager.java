/*
 * Acts as the central registry of open object stores, one per table name, through which the
 * program reads, writes, removes, commits and rolls back records. Every record operation first
 * calls ensureStoreOpen, which either reuses a registered store or resolves the table's db and idx
 * file paths and opens them through openStore. openStore prompts the user through Handler dialogs
 * when files are missing or read-only. Two maps share state: stores holds each opened ObjectStore
 * and storePaths its db file path, both keyed by table name and added, removed and cleared
 * together.
 */
package lordano.core.Store;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.utils.Handler;
import lordano.utils.config.ConfigurationManager;

/**
 * <p>DbManager class is general place for loading DB's and various operations with it.
Main functionalities:
* initiate connections (streams) to the DB
* check if DB is valid, its format, does the DB exists etc.
* manage operation such it: connect, close stream, commit change, retrieve object etc.
* provide general information about DB: it directory, name, user with write permission 	 etc.
* manage errors, opening of already open DB etc.

 * </p>
 * 
 * 
 */
public class DbManager {
    
    private static Category logger = Category.getInstance(DbManager.class
            .getName());
        
    /**
     * Table names are the keys into stores and storePaths, and they select the default file names
     * in resolveStoreFiles.
     */
    public static final String FILMSTACK = "Filmstack";
    
    public static final String MEAS_RECIPE = "Measurement_recipe";
    
    public static final String USER_CONFIG = "User_config";
    
    public static final String MEASUREMENT = "Measurement";
    
    public static final String MATERIAL = "Material";

    public static final String PROJECT = "Project";
    
    public static final String USERS = "User";
    
    public static final String CALC_RECIPE = "Calc_recipe";

    /* Calc recipe part */
    public static final String CALC_RECIPE_NAME = "crecipe";

    /**
     * Selectors for getStoreAttribute.
     */
    public static final int STORE_DIRECTORY = 0;

    public static final int STORE_NAME = 1;

    public static final int STORE_STATUS = 2;
    
    /**
     * Selectors for getRecordsAttribute; RECORD_OWNER and RECORD_ACCESS are also passed unchanged
     * to ObjectStore.getRecordAttribute.
     */
    public static final int RECORD_DATE = 0;
    
    public static final int RECORD_COMMENT = 1;
    
    public static final int RECORD_OWNER = 10;
    
    public static final int RECORD_ACCESS = 11;

    public static final String DEFAULT_PROJECT = "DEFAULT"; 

    /**
     * Created lazily by instance().
     */
    private static DbManager singleton;

    /**
     * Maps a table name to its open ObjectStore. An entry exists only after openStore succeeded on
     * writable files.
     */
    private Map stores = new HashMap();
    
    /**
     * Maps a table name to the db file path its store was opened from; isStoreOpen and
     * isDatabaseUsed read it.
     */
    private Map storePaths = new HashMap();

    private DbManager() {
    }

    /**
     * Creates the single instance lazily. It checks for null, then checks again inside a block
     * synchronized on the DbManager Class object, which loadClass fetches once into classLock.
     */
    public static DbManager instance() {
        if (singleton == null) {
            Class clazz;
            if (classLock == null) {
                classLock = loadClass("lordano.core.Store.DbManager");
                clazz = classLock;
            } else {
                clazz = classLock;
            }            
            synchronized (clazz) {
                if (singleton == null) {
                    singleton = new DbManager();
                }
            }
        }
        return singleton;
    }
    
    /**
     * Compares the given string exactly with the db paths of open stores, so a relative path and
     * an absolute path to the same file do not match.
     */
    public boolean isDatabaseUsed(String path) {
        boolean found = false;
        if (!storePaths.isEmpty()) {            
            for (Iterator it = storePaths.values().iterator(); it.hasNext(); ) {
                String element = (String) it.next();
                if (element.equals(path)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
    
    /**
     * A table counts as open when both maps hold an entry for it and the requested path is null or
     * equal to the stored one. A null path therefore accepts whatever file the table was opened
     * from.
     */
    private boolean isStoreOpen(String table, String path) {
        boolean open;
        if (!stores.isEmpty()
                && stores.get(table) != null
                && storePaths.get(table) != null
                && (path == null
                        || ((String) storePaths.get(table)).equals(path))
                && (path == null || ((String) storePaths.get(table)).equals(path))) {
            open = true;
        } else {
            open = false;
        }
        return open;
    }

    /**
     * Both map entries are removed before closing, so the table is treated as closed even if close
     * reports an error. With nothing open the result is ERR_NONE.
     */
    public int closeStore(String table) {
        int status = Store.ERR_NONE;
        Object obj = stores.remove(table);
        storePaths.remove(table);
        if (obj != null) {
            status = ((ObjectStore) obj).close();
        }
        return status;
    }

    /**
     * Builds the db and idx files for the table and closes the store at once without registering
     * it, so the next access opens it through ensureStoreOpen. If the db file exists and the user
     * does not answer YES, the method returns false without building anything.
     */
    public boolean createDB(String table, String path) {
        boolean success = true;
        String[] fileNames = resolveStoreFiles(table, path);
        if (new File(fileNames[0]).exists()) {
            int option = Handler.instance().popConfirmDialog(
                    new String[] {
                            "DB you are trying to create - already exists:",
                            new File(fileNames[0]).getPath(),
                            "If you proceed - current DB will be deleted",
                            "And all data will be unrecoverable",
                            "Do you want to proceed?" }, "DB exists",
                    "YES_NO", JOptionPane.WARNING_MESSAGE);
            if (option != JOptionPane.YES_OPTION) {
                success = false;
            }
        }
        if (success) {
            try {
                // The second argument is true here and false in openStore.
                ObjectStore os = new ObjectStore(fileNames[0], true,
                        fileNames[1]);
                os.close();
            } catch (IOException ioex) {
                logger.error("Problem creating DB", ioex);
                success = false;
            }
        }
        return success;
    }
    
    /**
     * True only when both the db file and the idx file exist.
     */
    public boolean isStoreExist(String table, String path) {
        boolean storeExist = false;
        String[] fileNames = resolveStoreFiles(table, path);
        if (new File(fileNames[0]).exists() 
                && new File(fileNames[1]).exists()) storeExist = true;
        return storeExist;
    }

    /**
     * Returns {db, idx}. An explicit path is used as the db file and its extension is swapped for
     * .idx, e.g. /data/flm2.db gives /data/flm2.idx. The path must contain a dot, otherwise
     * substring(0, -1) throws. With a null path the table selects a fixed name under
     * ObjectStore.defaultDir, and an unknown table leaves both entries equal to defaultDir.
     */
    private String[] resolveStoreFiles(String table, String path) {
        String db = ObjectStore.defaultDir;
        String idx = ObjectStore.defaultDir;
        if (path != null) {
            db = new String(path);
            idx = new String(db.substring(0, db.lastIndexOf(".")) + ".idx");
        } else {
            if (table.equals(FILMSTACK)) {
                db += "flm.db";
                idx += "flm.idx";
            } else if (table.equals(MEAS_RECIPE)) {
                db += "mrecipe.db";
                idx += "mrecipe.idx";
            } else if (table.equals(USER_CONFIG)) {
                db += "uconfig.db";
                idx += "uconfig.idx";
            } else if (table.equals(MEASUREMENT)) {
                db += "mes.db";
                idx += "mes.idx";
            } else if (table.equals(MATERIAL)) {
                db += "materials.db";
                idx += "materials.idx";
            }	else if (table.equals(PROJECT)) {
                db += "project.db";
                idx += "project.idx";
            }	else if (table.equals(USERS)) {
                db += "users.db";
                idx += "users.idx";
            } else if (table.equals(CALC_RECIPE)) {
                db += CALC_RECIPE_NAME + ".db";
                idx += CALC_RECIPE_NAME + ".idx";
            }
        }
        return new String[] { db, idx };
    }

    /**
     * Opens and registers the store. It returns 0 on success, -4 when the index file is missing
     * and -2 when the ObjectStore constructor throws IOException. Read-only files show a warning
     * and return 0 without registering anything, so callers then find no store for the table and
     * fall back to their defaults.
     */
    private int openStore(String table, String path) {
        int errorCode = 0;
        boolean recreate = false;
        boolean writable = true;
        String[] fileNames = resolveStoreFiles(table, path);
        // if the file does not exist, ask the user for a valid DB location
        if (!new File(fileNames[0]).exists()) {
            Handler.instance().popMessage(new String[] {
                    "Cannot find the database in the following location:",
                    path, "You will be prompted to select database file"},
                    "Selection of database location", "warning");            
            File f = Handler.instance().getFile(ObjectStore.defaultDir, 
                    "Selecting database", "db");
            // The recursive call registers the chosen file. recreate then makes this call skip its
            // own index check and open and return 0.
            if (f != null) {
                openStore(table, f.getPath());
                recreate = true;
            } else {
                int option = Handler.instance().popOptionDialog(
                        new String[] {
                                "Database was not found. Would you like to create new database?",
                                "The DB location will be " + fileNames[0]},
                        "Create New DB", "info", new String[] {
                                "Create new DB", "Cancel"}, "Create new DB");
                // Option 0 is "Create new DB". The files are created at the resolved location and
                // then opened recursively.
                if (option == 0) {
                    if (createDB(table, fileNames[0])) {
                        openStore(table, fileNames[0]);
                        recreate = true;
                    }
                }
            }
        }
        // Both files are checked by name only here; the index must sit next to the db file with
        // the same base name.
        if (!recreate && !new File(fileNames[1]).exists()) {
            Handler.instance().popMessage(new String[] {
                    "Cannot find the database index at the following location:",
                    path,
                    "Index is expected in the same directory as the database",
                    "Please copy index file manually in the database directory",
                    "Index file has the same name as respective DB and has .idx extesion"},
                    		"Problem locating DB index file", "error");
            errorCode = -4;
        }
        
        if (errorCode == 0 && !recreate) {            
            File dbFile = new File(fileNames[0]);
            File indexFile = new File(fileNames[1]);
            // Both files must be writable before the store is opened.
            if (!dbFile.canWrite() || !indexFile.canWrite()) {
                writable = false;
                Handler.instance().popMessage(new String[] {
                        "It appears that files: " + dbFile.getName() + 
                        " or-and " + indexFile.getName(),
                        "Are READ-ONLY, database file cannot be used with this attribute",
                        "Please close the application and change files attributes to READ-WRITE"},
                        "READ-ONLY files", "warning");                   
            }
        }
        
        // Registration happens only on this path, keeping the two maps in step.
        if (errorCode == 0 && !recreate && writable) {
            try {
                ObjectStore os = new ObjectStore(fileNames[0], false,
                        fileNames[1]);
                stores.put(table, os);
                storePaths.put(table, fileNames[0]);
            } catch (IOException ex) {
                logger.error("Problem connecting to database", ex);
                errorCode = -2;
            }
        }
        return errorCode;
    }

    /**
     * Reuses a matching open store. Otherwise it closes any store for the table and opens the
     * resolved db path, so openStore sees an explicit path and derives the idx name from it. With
     * recreate set, the files are recreated empty and left unopened. Exceptions from openStore or
     * createDB become ERR_IO_EXCEPTION.
     */
    private int ensureStoreOpen(String table, String path, boolean recreate) {
        int errorCode = Store.ERR_NONE;
        if (!isStoreOpen(table, path) || recreate) {
            closeStore(table);
            String[] fileNames = resolveStoreFiles(table, path);
            try {
                if (recreate) {
                    if (!createDB(table, fileNames[0]))
                        errorCode = Store.ERR_IO_EXCEPTION;
                } else {
                    errorCode = openStore(table, fileNames[0]);
                }
            } catch (Exception ex) {
                logger.error("Problem loading db", ex);
                errorCode = Store.ERR_IO_EXCEPTION;
            }
        }
        return errorCode;
    }

    /**
     * When the store cannot be opened, offers to create a new empty one. valid becomes true after
     * creation even though the new store is not opened here.
     */
    public boolean isStoreValid(String table, String path) {
        boolean valid = true;
        if (ensureStoreOpen(table, path, false) != Store.ERR_NONE) {
            valid = false;
            int option = Handler.instance()
                    .popOptionDialog(
                            new String[] {
                                    "The " + table + " at " + path,
                                    "Can NOT be Opened, ",
                                    "It may be Corrupted or it is an old version",
                                    "You can create a new, empty database",
                                    "Do you want to create new database?" },
                            "Database problem", "warning",
                            new String[] { "Create DB", "Cancel" },
                            "Cancel");
            // Option 0 is "Create DB"; a null path creates the files at the table's default
            // location.
            if (option == 0 && createDB(table, path)) {
                valid = true;
            }
        }
        return valid;
    }
    

    /**
     * Returns the record keys, or null when the store cannot be opened or is not registered.
     */
    public String[] getItems(String table, String path) {
        String[] keys = null;
        if (ensureStoreOpen(table, path, false) == Store.ERR_NONE) {
            Store store = (Store) stores.get(table);
            if (store != null)
                keys = store.keys();
        }
        return keys;
    }

    /**
     * Clones records of the three known types, so callers get a copy of what getObject returned;
     * other types come back as the same reference. A failed clone is logged and gives null, which
     * getItem then reports as a missing record.
     */
    private Object cloneRecord(String table, Object obj) {
        Object o = null;
        try {
            if (table.equals(FILMSTACK)) {
                o = ((FilmStack) obj).clone();
            } else if (table.equals(MATERIAL)) {
                o = ((Material) obj).clone();
            } else if (table.equals(MEASUREMENT)) {
                o = ((MeasurementData) obj).clone();
            } else
                o = obj;
        } catch (CloneNotSupportedException ce) {
            logger.error("Problem cloning return object", ce);
        } catch (Exception ex) {
            logger.error("Problem clonning return object", ex);
        }
        return o;
    }

    /**
     * Reads through the table's currently open store (null path), whatever file it was opened
     * from.
     */
    public Object getItem(String table, String key) {
        Object obj = null;
        if (ensureStoreOpen(table, null, false) == Store.ERR_NONE) {
            Store store = (Store) stores.get(table);
            if (store != null) {
                obj = store.getObject(key);
                if (obj != null) // a missing record is reported below
                    obj = cloneRecord(table, obj);
                // A null here covers both a missing key and a failed clone; either way the user is
                // warned and null is returned.
                if (obj == null) {
                    Handler.instance().popMessage(new String[] { "Can NOT find Record: " + key, "In the " + table + " Database", null }, "Record was NOT found", "warning");
                }
            }
        }
        return obj;
    }

    /**
     * Only an ObjectStore yields a DbRecord; any other store gives null.
     */
    public DbRecord getRecord(String table, String key) {
        DbRecord record = null;
        if (ensureStoreOpen(table, null, false) == Store.ERR_NONE) {
            Store store = (Store) stores.get(table);
            if (store != null) {
                if (store instanceof ObjectStore)
                    record = ((ObjectStore) store).getDbRecord(key);
            }
        }
        return record;
    }

    /**
     * Returns ERR_IO_EXCEPTION when no store is available; otherwise returns the store's own code.
     */
    public int removeItem(String table, String key) {
        int code = Store.ERR_IO_EXCEPTION;
        if (ensureStoreOpen(table, null, false) == Store.ERR_NONE) {
            Store store = (Store) stores.get(table);
            if (store != null) {
                code = store.remove(key);
            }
        }
        return code;
    }

    public boolean containsItem(String table, String key) {
        boolean success = false;
        if (ensureStoreOpen(table, null, false) == Store.ERR_NONE) {
            Store store = (Store) stores.get(table);
            if (store != null) {
                success = store.contains(key);
            }
        }
        return success;
    }

    /**
     * Returns the ensureStoreOpen code when opening fails, -3 for a read-only store after showing
     * a message, and otherwise the store's write code. If opening reports success but no store is
     * registered, the result stays 0. DbMigrationUtil follows a run of saveItem calls with one
     * commit.
     */
    public int saveItem(String table, String key, Object obj, String comment) {
        int code = -4;
        if ((code = ensureStoreOpen(table, null, false)) == 0) {
            Store store = (Store) stores.get(table);
            if (store != null && !store.isReadOnly()) {
                code = store.write(key, obj, comment);
            } else if (store != null && store.isReadOnly()) {
                code = -3;
                showReadOnlyMessage();
            }
        }
        return code;
    }

    /**
     * The initial value is replaced at once by the ensureStoreOpen result, so a failed open
     * returns that code.
     */
    public int commit(String table) {
        int code = Store.ERR_NOT_FOUND;
        if ((code = ensureStoreOpen(table, null, false)) == Store.ERR_NONE) {
            Store store = (Store) stores.get(table);
            if (store != null) {
                code = store.commit();
            }
        }
        return code;
    }

    public int rollback(String table) {
        int code = Store.ERR_NOT_FOUND;
        if ((code = ensureStoreOpen(table, null, false)) == Store.ERR_NONE) {
            Store store = (Store) stores.get(table);
            if (store != null) {
                code = store.rollback();
            }
        }
        return code;
    }

    /**
     * Close results are ignored. Both maps are cleared afterwards, so every table is reopened on
     * its next use.
     */
    public void closeStores() {
        if (stores != null && !stores.isEmpty()) {
            for (Iterator it = stores.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                Store store = ((Store) entry.getValue());
                store.close();
            }
            stores.clear();
            storePaths.clear();
        }
    }
    
    /**
     * STORE_STATUS reflects the Handler registration flag, not the store itself. An unknown
     * selector or a store that cannot be opened gives an empty string.
     */
    public String getStoreAttribute(String table, int attribute) {
        String attrString = "";
        if (ensureStoreOpen(table, null, false) == 0) {
            Store store = (Store) stores.get(table);
            if (store != null) {
                switch (attribute) {
                case STORE_DIRECTORY:
                    attrString = store.getDirectory();
                    break;
                case STORE_NAME:
                    attrString = store.getName();
                    break;
                case STORE_STATUS:
                    if (Handler.instance().isRegisted()) {
                        attrString = "R/W";
                    } else {
                        attrString = "Read-only";
                    }
                    break;
                }
            }
        }
        return attrString;	
    }

    /**
     * attribute is the record key, checked with contains, and urlIndex picks the field. A missing
     * key, an unknown selector, or a store that is not an ObjectStore (for owner and access) each
     * give an empty string.
     */
    public Object getRecordsAttribute(String table, String attribute,
            int urlIndex) {
        Object attrObject = "";
        if (ensureStoreOpen(table, null, false) == Store.ERR_NONE) {
            Store store = (Store) stores.get(table);
            if (store != null) {
                if (!store.contains(attribute)) {
                    return attrObject;
                }
                switch (urlIndex) {
                case RECORD_DATE:
                    // The store's lastModified value is wrapped in a Date.
                    attrObject = new Date(store.lastModified(attribute));
                    break;
                case RECORD_COMMENT:
                    attrObject = store.getComment(attribute);
                    break;
                case RECORD_OWNER:
                    if (store instanceof ObjectStore) {
                        attrObject = ((ObjectStore) store)
                                .getRecordAttribute(attribute, RECORD_OWNER);
                    }
                    break;
                case RECORD_ACCESS:
                    if (store instanceof ObjectStore) {
                        attrObject = ((ObjectStore) store)
                        				.getRecordAttribute(attribute, RECORD_ACCESS);
                    }
                    break;
                }
            }
        }
        return attrObject;
    }
    
    private void showReadOnlyMessage() {
        Handler
                .instance()
                .popMessage(
                        new String[] {
                                "The database is READ-ONLY, adding of new records is not allowed",
                                "You are Using a Copy of TFCompanion with restrictions",
                                "If You have Purchased a copy of TFCompanion",
                                "Please Select Help/Registration in the Main Menu",
                                "After Registration you will Receive the License Key",
                                "To Unlock Full Functionality of TFCompanion",
                                "For info please contact: info@examplesoft.example" },
                        "Restricted Functionality, Evaluation", "error");
    }
    	
    /**
     * Loads the Admin_hw profile and creates an empty measurement recipe database at its default
     * location.
     */
    public static void main(String[] args) {
        Handler.instance().configureLog();
        ConfigurationManager.instance().loadUserProfile("Admin_hw");
        DbManager dbm = DbManager.instance();
        logger.info("Creating Mes. recipe DB");
        dbm.createDB(MEAS_RECIPE, null);
    }

	/**
	 * Holds the Class object used as the lock in instance(); it is loaded on first use.
	 */
	static Class classLock;
	
//	Make the static field and method for class lock creation
	static Class loadClass(String className){
	    try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	} 
}
