package lordano.core.Store;

import java.io.File;

import lordano.core.Ellipsometry.FilmStack;
import lordano.utils.Handler;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;
import lordano.utils.registry.Registration;
import lordano.utils.registry.RegistryManager;

/**
 * Creates and caches the material, filmstack and project stores.
 * Only one store of each type is kept at a time.
 */

public class StoreFactory {

    private static Store[] stores = new Store[3];

    public static final int MATERIAL = 0;
    public static final int FILMSTACK = 1;
    public static final int PROJECT = 2;

    private static String[] labels = {"Material Store", "Filmstack Store", "Project Store"};

    // configuration property ids of the store directories and default store file names
    private static int[] dirPropertyIds = {TFProperties.MATERIAL_SOURCE_URL, TFProperties.FILMSTACK_SOURCE_URL};
    private static int[] filePropertyIds = {TFProperties.MATERIAL_SOURCE, TFProperties.FILMSTACK_SOURCE};

    private static Store resolveStore(int type, String name) {

        TFPropMgr mgr = TFPropMgr.instance();
        TFProperties prop = mgr.getConfig(null);
        String storeLoc = null;

        if (type == PROJECT) {
          storeLoc = System.getProperty("user.dir") + File.separator + "project";
        }else{
         storeLoc = System.getProperty("user.dir") + File.separator + prop.getProperty(dirPropertyIds[type], false).getValue();
       }

        Store store = null;
        if (name != null) {
            if (stores[type] == null) { // first call but there is a name, use uncached store for this name
                File selected;
                // try first main store directory
                selected = new File(storeLoc, name);
                if (!selected.exists()) {
                    // otherwise the name is taken as a path
                    selected = new File(name);
                }
                File file = Handler.instance().checkFile(selected, labels[type] + " Selector", labels[type]);
                if (file != null && file.getName().endsWith(".zip")) {
                    store = new ZipStore(file);
                    // does not cache
                }
            } else if (stores[type].getName().equals(name)) {
                // store is already loaded use it
                store = stores[type];
            } else { // attempt to select alternative store, should be first closed
                closeStore(type);
                File selected;
                selected = new File(storeLoc, name);
                if (!selected.exists()) {
                    // otherwise the name is taken as a path
                    selected = new File(name);
                }
                File file = Handler.instance().checkFile(selected, labels[type] + " Selector", labels[type]);
                if (file != null && file.getName().endsWith(".zip")) {
                    // add any other store types
                    stores[type] = store = new ZipStore(file);
                }
            }
        } else if (stores[type] != null) { // no name but store has been loaded already, use it
            store = stores[type];
        } else {
// no name and no cached store: use default name and cache the store
            String storeName = null;
            if (type == PROJECT) {
               storeName = "Proj.zip";
            } else {
             storeName = prop.getProperty(filePropertyIds[type], false).getValue();
            }
            File selected = new File(storeLoc, storeName);
            File file = Handler.instance().checkFile(selected, labels[type] + " Selector", labels[type]);
            if (file != null && file.getName().endsWith(".zip")) {
                // add any other store types
                stores[type] = store = new ZipStore(file);
            }
        }
        return store;
    } // resolve store

//-------------------------------------------------------


    /**
     * Closes the specified store.
     *
     * @param type Store type to close.
     * @return return status of close operation or Store.ERR_NONE if there is no  such store.
     */
    public static int closeStore(int type) {
        int status = Store.ERR_NONE; // assume it does exist.

        if (null != stores[type]) {
            status = stores[type].close();
            stores[type] = null;
        }
        return status;
    }

//-------------------------------------------------------

    /**
     * Attempts to create a new store.
     *
     * @param type Type of the store being created.
     * @param name Name of the new store.
     * @return Store reference or null if the creation of the store fails.
     */
    public static Store createStore(int type, String name) {

        if (stores[type] != null) {
            if (stores[type].isOpen()) {
                stores[type].close();
            }
            stores[type] = null;
        }
        TFPropMgr mgr = TFPropMgr.instance();
        TFProperties prop = mgr.getConfig(null);
        String storeLoc = null;

        if (type == PROJECT) {
          storeLoc = System.getProperty("user.dir") + File.separator + "project";
        }else{
         storeLoc = System.getProperty("user.dir") + File.separator + prop.getProperty(dirPropertyIds[type], false).getValue();
       }
        File store = new File(storeLoc, name);

        if (name.endsWith(".zip")) {
            stores[type] = new ZipStore(store);
            return stores[type];
        }
        return null;
    }

//-------------------------------------------------------

    /**
     * Opens a store. When this call is successful the store can be
     * used in all other calls, when <code>name</code> matches store name
     * or when <code>name</code> is <code>null</code>. The only store
     * is kept open for the same type of the store. When you need access
     * to the multiple store use <code>createStore()</code> call and use
     * it's handle directly.
     *
     * @param type Type of the store.
     * @param specName Name of the store. Use <code>null</code> to work with
     * or create default store.
     * @return <code>true</code> if the store was opened successfully,
     *         <code>false</code> otherwse.
     * @see StoreFactory#createStore(int type, String name)
     */
    public static boolean openStore(int type, String specName) {
        boolean stat = false;

        if (stores[type] == null || specName != null && !stores[type].getName()
            .equals(specName)) {
            // open  store
            stores[type] = resolveStore(type, specName);
        }

        int status = Store.ERR_IO_EXCEPTION;
        if (stores[type] != null) {
            status = (stores[type].isOpen() ? Store.ERR_NONE : stores[type].open());
            if (status == Store.ERR_NONE) {
                stat = true;
            }
        }
        return stat;
    }

//-------------------------------------------------------

    /**
     * Check if the store (if instantiated) is currently open.
     *
     * @param type Store type.
     * @param specName Store name or <code>null</code> to access
     * ( or create ) default store.
     * @return <code>true</code>Store is open and accessible,
     * or <code>false</code> if store is not open.
     */
    public static boolean isStoreOpen(int type, String specName) {
        boolean stat = false;
        if (stores[type] != null && (specName == null || specName != null && stores[type].getName()
                                     .equals(specName))) { // we have a handle and it is the one being queried
            stat = stores[type].isOpen();
        }
        return stat;
    }

//-------------------------------------------------------

    /**
     * Check if the store is available for access.
     *
     * @param type Store type.
     * @param specName - name of the store to check.
     * ( or create ) default store.
     * @return <code>true</code>Store is available,
     * or <code>false</code> if cannot be resolved.
     */
    public static boolean isStoreAvailable(int type, String specName) {
        boolean stat = false;
        if (stores[type] != null &&
            (specName == null || specName != null && stores[type].getName()
             .equals(specName))) { // we have a handle and it is the one being queried
            stat = true;
        } else {
            // resolve without closing or replacing the cached store
            Store current = stores[type];
            stores[type] = null;
            stat = resolveStore(type, specName) != null;
            if (current != null) stores[type] = current;
        }
        return stat;
    }

//-------------------------------------------------------

    public static Object getRecordsAttribute(int type, String key, String name) {
        Object att = null;
        Store store = stores[type];
        if (store != null) {
            if (key.equals("date")) {
                att = new Long(store.lastModified(name));
            } else if (key.equals("comment")) {
                att = store.getComment(name);
            }
        }
        return att;
    }

    public static Object getStoreAttribute(int type, String key) {
        Object att = null;
        Store store = stores[type];
        if (store != null) {
            if (key.equals("name")) {
                att = store.getName();
            } else if (key.equals("directory")) {
                att = store.getDirectory();
            }
        }
        return att;
    }

    public static int renameStore(int type, String name) {
        int status = Store.ERR_IO_EXCEPTION;
        if (stores[type] != null) {
            status = stores[type].rename(name);
        }
        return status;
    }

//-------------------------------------------------------

    /**
     * Check if the store is read-only, no modifications are allowed.
     *
     * @param type Store type.
     *
     * @return <code>true</code> if the store is currently read-only.
     */
    public static boolean isReadOnlyStore(int type) {
        Store store = stores[type];
        boolean stat = true;
        if (store != null && Handler.instance().isRegisted()) {
            stat = store.isReadOnly();
        }
        return stat;
    }

//-------------------------------------------------------

    public static void closeStores() {
        int len = stores.length;
        for (int si = 0; si < len; si++) {
            closeStore(si);
        }
    }

//-------------------------------------------------------

    public static int rollback(int type) {
        Store store = stores[type];
        int status = Store.ERR_IO_EXCEPTION;
        if (store != null) {
            status = store.rollback();
        }
        return status;
    }

//-------------------------------------------------------

    public static int commit(int type) {
        Store store = stores[type];
        int status = Store.ERR_IO_EXCEPTION;
        if (store != null) {
            status = store.commit();
        }
        return status;
    }

//-------------------------------------------------------

    /**
     * Writes the item to the store of the given type, resolving and opening
     * the default store if necessary. Changes are not committed.
     */
    public static int saveItem(int type, String name, Object object,
                               String comment) {
        int status = Store.ERR_IO_EXCEPTION;
//------------------------------------
// saving is restricted for the evaluation copy
        if (!Handler.instance().isRegisted()) {
            showEvaluationMessage(labels[type]);
        } else { // auto resolve (if necessary)
            if (openStore(type, null)) {
                status = stores[type].write(name, object, comment);
            }
        }
//-----------------------------------
        return status;
    } // saveItem

//-------------------------------------------------------

    /**
     * confirms that the specified item is in store.
     * The key is the name of the objets.
     */
    public static boolean containsItem(int type, String key) {
        boolean status = false;
        if (stores[type] == null) { // auto resolve ( if necessary )
            stores[type] = resolveStore(type, null);
        }
        if (stores[type] != null) {
            status = stores[type].contains(key);
        }
        return status;
    }

//-------------------------------------------------------

    /**
    * removes specified item from store.
    * The key is the name of the object to be removed
    */
    public static int removeItem(int type, String key) {
        int status = Store.ERR_IO_EXCEPTION;
        Store store = stores[type];
        if (store != null) {
            status = store.remove(key);
        }
        return status;
    }

//-------------------------------------------------------

    /**
     * Retrieves the item from the store by key. If call succeeds,
     * method returns store entry, otherwise it will return <code>null</code>.
     */
    public static Object getItem(int type, String key) {
        Object obj = null;
        if (openStore(type, null)) {
            obj = stores[type].getObject(key);
        }
        return obj;
    }

//-------------------------------------------------------

    public static String[] getItems(int type, String key) {
        String[] names = null;
        resolveStore(type, key);

        if (openStore(type, key)) {
            names = stores[type].keys();
        }
        // the store remains open
        return names;
    }

//-------------------------------------------------------

    /**
     * Saves the new item in the store. There is no assumption made, on the item,
     * it is a responsibility of the caller to ensure that item is proper item to be stored.
     * Note - user has to supply unique key.
     *
     * @param type Type of the store
     * @param obj Serialized object to be saved.
     * @param key Unique key which identifies object in the store.
     * @param comment User comment. it may be <code>null</code>.
     * @return <code>Store.ERRNONE</code> if the save was successfull, or error code from store operation otherwise.
     * @exception ExcpWriteToStore is thrown if other exception is thrown, while in IO operation.
     */
    public static int saveToStore(int type, Object obj, String key,
                                  String comment) throws ExcpWriteToStore {
        int status = Store.ERR_IO_EXCEPTION;
//------------------------------------
        if (!Handler.instance().isRegisted()) {
            showEvaluationMessage(labels[type]);
            status = Store.ERR_READ_ONLY;
        } else {
            try {
                if (stores[type] == null) { // auto resolve ( if necessary )
                    stores[type] = resolveStore(type, null);
                }
                openStore(type,null); // with null this should not create new stores
                status = stores[type].write(key, obj, comment);
                if (status == Store.ERR_NONE) {
                    status = stores[type].commit();
                }
            } catch (Exception exc) {
                throw new ExcpWriteToStore(
                    "StoreFactory::saveToStore:: Exception Writing ToStore");
            }
        }
        return status;
    } // saveToStore


    private static void showEvaluationMessage(String title) {
       Handler.instance().popMessage(new String[] {
                   "You are Using Evaluation Copy of TFCompanion",
                   "Saving and Printing Functionality is Restricted",
                   "In Particular, Saving to " + title,
                   "Is Disabled. If You Purchased TFCompanion",
                   "Please Select Help/Registration in the Main Menu",
                   "After Registration you will Receive the License Key",
                   "To Unlock Full Functionality of TFCompanion",
                   "For info please contact: support@vendor.example"},
                   "Restricted Functionality, Evaluation",
                   "error");
   }

    // test
    public static void main(String[] argc) {

        Handler.instance().configureLog();

        RegistryManager mgr = RegistryManager.instance();

        // registration status
        boolean regStatus = mgr.checkRegistration();
        if (regStatus) {
            Registration reg = mgr.getRegistry();
            Handler.instance().setRegisted(true);
            Handler.instance().setRegistry(reg);
        }

        FilmStack fs = (FilmStack)getItem(FILMSTACK, "poly1000");
        fs.setName("poly10");
        saveItem(FILMSTACK, "poly10", fs, "comment");
    }
}
