/*
 * Implements Store on an indexed object database file plus a B-tree index file, with an in-memory
 * cache of DbRecord entries in front. Reads go through ensureLoaded, which pulls a record into
 * m_entries on first use. write, remove and setRecordAccess only change cached records and their
 * state, and nothing reaches disk until commit; rollback discards cached entries that are not
 * CLEAN. A separate access map of RecordAccess by record name is saved as the record "index". It
 * drives owner and access lookups and which keys non-administrators see.
 */
package lordano.core.Store;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Store.Db.BTreeIndex;
import lordano.core.Store.Db.BTreeIterator;
import lordano.core.Store.Db.IndexedObjectDatabase;
import lordano.core.Store.Db.StringKey;
import lordano.core.Store.Db.ZipFilter;
import lordano.utils.Handler;
import lordano.utils.config.ConfigurationManager;

public class ObjectStore implements Store{

	private static Category logger =
		Category.getInstance("lordano.core.Store.ObjectStore");
	

    /**
     * Default folder for database files, a db subfolder of the working directory, used by main.
     */
    public static String defaultDir = System.getProperty("user.dir") +
			 							File.separator +
			 								"db"+File.separator;
	/**
	 * Cache of DbRecord keyed by record name. It also holds records marked DELETED until commit
	 * removes them.
	 */
	public HashMap  m_entries;
	
	private BTreeIndex index;
	private HashMap    accessIndex; //Stores RecordAccess objects keyed by the record name
	
	private IndexedObjectDatabase database;
	private String                dbPath;
	private String				  indexPath;

    /**
     * With create true, new database and index files are made; otherwise existing files are
     * opened. If building or attaching the index fails, the database is closed and the failure is
     * rethrown as an IOException. A missing or unreadable access index falls back to an empty map.
     */
    public ObjectStore(String dbPath,
                        boolean create,
                        String indexPath)
            throws IOException {

        this.dbPath    = dbPath;
        this.indexPath = indexPath;

        database = new IndexedObjectDatabase(dbPath, create);
        database.assignFilter(new ZipFilter());
        try{
            if (create) {
                index = new BTreeIndex(indexPath, 1
                        , false);
            }else {
                index = new BTreeIndex(indexPath);
            }
            database.attachIndex(index);
        }catch(ClassNotFoundException e){
            database.close();
            throw new IOException( e.getMessage());
        }catch(IOException e){
            database.close();
            throw e;
        }

        m_entries = new HashMap();

        if (create) {
            accessIndex = new HashMap();
        } else if (loadAccessIndex() != ERR_NONE) {
            accessIndex = new HashMap();
        }
    }

	/**
	 * Reads the access map stored under the key "index", reopening the database first if it is
	 * closed. Returns ERR_NOT_FOUND when nothing is stored there and ERR_IO_EXCEPTION on read or
	 * class errors. accessIndex changes only on success.
	 */
	private int loadAccessIndex(){
        int errCode = ERR_NONE;
        try{
        	if (!isOpen()) errCode = open();

            if (errCode == ERR_NONE) {
                Vector res = database.read(new StringKey("index"),
                        index);
                if (res != null && !res.isEmpty())
                    accessIndex = (HashMap)res.firstElement();
                else
                    errCode = ERR_NOT_FOUND;
            }
        }catch(IOException ioe){
        	errCode = ERR_IO_EXCEPTION;
            logger.error("Problem loading access index- everything will be public");
        }catch(ClassNotFoundException cnfe){
        	errCode = ERR_IO_EXCEPTION;
            logger.error("Problem loading access index- everything will be public");
        }
        return errCode;
    }
	
	public void clearCache() {
		if (m_entries != null && !m_entries.isEmpty()) m_entries.clear();
	}
	
	
	/**
	 * Prefers the access map entry and loads the record itself only when there is none. Returns
	 * "N/A" when neither exists or when what is neither RECORD_OWNER nor RECORD_ACCESS. For
	 * access, the level indexes ACCESS_LABEL, so level 1 yields "group access".
	 */
	public String getRecordAttribute(String recName, int what) {
		String res = "N/A";
		RecordAccess ra = (RecordAccess) accessIndex.get(recName);
		switch (what) {
			case RECORD_OWNER: {
				if (ra != null)
					res = ra.m_owner;
				else {
					DbRecord dbr = this.getDbRecord(recName);
					if (dbr != null) res = dbr.m_owner;
				}
				break;
				}
			case RECORD_ACCESS: {
				if (ra != null)
					res = DbRecord.ACCESS_LABEL[ra.m_accessLevel];
				else {
					DbRecord dbr = this.getDbRecord(recName);
					if (dbr != null) res = DbRecord.ACCESS_LABEL[dbr.m_access];
				}
				break;
				}
		}
		return res;
	}

	public int close(){
		int retVal = ERR_NONE;
		try{
			if (database != null) {
				database.close();
				index.close();
			}
		}catch(IOException ioe){
			logger.error("Problem closing file", ioe);
			retVal = ERR_IO_EXCEPTION;
		}
		return retVal;
	}


	/**
	 * Writes each DIRTY or NEW cached record under its name and copies its owner and access into
	 * an existing access entry. Each DELETED record that the index still holds is removed from
	 * disk, from the cache and from the access map. If anything touched the access map, it is
	 * rewritten once at the end. The first failure stops the loop and gives ERR_IO_EXCEPTION, and
	 * records already written stay written.
	 */
	public int commit(){
		int errCode = ERR_NONE;
		DbRecord    entry = null;

		boolean saveAccess = false;
		try{
			Iterator iter = m_entries.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry mEntry = (Map.Entry)iter.next();
				entry = (DbRecord)mEntry.getValue();
				if(entry.m_state == DbRecord.DIRTY || entry.m_state == DbRecord.NEW){
					int state = entry.m_state;
					// stored as CLEAN; the state is given back if the write fails
					entry.m_state = DbRecord.CLEAN;
					try {
						database.write(new StringKey[]{ new StringKey(entry.m_name)}
										, entry
					                      );
					} catch (Exception e) {
						entry.m_state = state;
						throw e;
					}
					RecordAccess ra = (RecordAccess) accessIndex.get(entry.m_name);
					if (ra != null) {
						ra.m_accessLevel = entry.m_access;
						ra.m_owner       = entry.m_owner;
						ra.m_key         = entry.m_name;
						saveAccess       = true;
					}
				}else if (entry.m_state == DbRecord.DELETED && contains(entry.m_name)){
						database.remove(new StringKey(entry.m_name), index);
						accessIndex.remove(entry.m_name);
						iter.remove();
						saveAccess = true;
				}
			}
			if (saveAccess)
				database.write(new StringKey[]{ new StringKey("index")}
								, accessIndex
				              );
		}catch(Exception ioe){
			logger.error("Problem during commit", ioe);
			errCode = ERR_IO_EXCEPTION;
		}
		return errCode;
	}

	/**
	 * Checks only the on-disk index, so a NEW record that has been written but not committed is
	 * not contained.
	 */
	public boolean contains(String name){
		return index.containsKey(new StringKey(name));
	}
	
	/**
	 * True when the key is already cached or could be read into the cache. False for an unknown
	 * key or a read error.
	 */
	private boolean ensureLoaded(String key) 
	{
		boolean res = true;
		if (!m_entries.containsKey(key)) 
		{
			// a key the store does not hold reads nothing
			if (readRecord(key) != ERR_NONE || !m_entries.containsKey(key)) res = false;
		}
		return res;
	}

	/**
	 * Gives "" for a record that cannot be loaded.
	 */
	public String getComment(String recordId) {
		
		String res = "";
		if (ensureLoaded(recordId)) {
			DbRecord dbRecord = (DbRecord)m_entries.get(recordId);
			res = dbRecord.m_comment;
		}
		return res;
	}

	public String getDirectory(){
		return database.getDirectory();
	}


	public String getName() {
		return database.getName();
	}

	public Object getObject(String key){
		Object res = null;
		if (ensureLoaded(key)) {
			DbRecord dbRecord = (DbRecord) m_entries.get(key);
			res = dbRecord.m_object;
		}
		return res;
	}

	public DbRecord getDbRecord(String key){
		DbRecord res = null;
		if (ensureLoaded(key)) {
			res = (DbRecord) m_entries.get(key);
		}
		return res;
	}
	
	/**
	 * Marks a loaded record DIRTY so the next commit rewrites it, for callers that changed the
	 * cached object in place.
	 */
	public void updateRecord(String recordId) {
		DbRecord dbRecord = null;
		if ((dbRecord = getDbRecord(recordId)) != null) {
			dbRecord.m_state = DbRecord.DIRTY;
		}
	}
	

	/**
	 * Loads one record into the cache as CLEAN, opening the database first if needed. A key with
	 * no stored data leaves the cache unchanged and still returns ERR_NONE, which is why
	 * ensureLoaded checks the cache again.
	 */
	protected int readRecord(String key){
		int       errCode = ERR_NONE;
		Vector    res = null;
		DbRecord dbRecord;
		try{
			if (!isOpen()) errCode = open();
			if (errCode == ERR_NONE) {
				res = database.read(new StringKey(key), index);
				if (res != null && !res.isEmpty()) {
					dbRecord = (DbRecord) res.firstElement();
					dbRecord.m_state = DbRecord.CLEAN;
					m_entries.put(key, dbRecord);
				}
			}
		}catch(ClassNotFoundException e){
			logger.error("Index creation problem", e);
			errCode = ERR_SPECFILE_EXCEPTION;
		}catch(IOException ioe){
			logger.error("IO exception reading object", ioe);
			errCode = ERR_IO_EXCEPTION;
		}
		return errCode;
	}

	public boolean isOpen() {
		return database.isOpen();
	}


	/**
	 * Writable only for a user that Handler reports as registered. The records themselves are not
	 * consulted.
	 */
	public boolean isReadOnly() {
		boolean readOnly = true;
		if (Handler.instance().isRegisted())
			readOnly = false;
		return readOnly; //TODO change this part to check for access or if it is anonymous user
	}

	
	/**
	 * Administrators see every key. Other users see keys of public records and of records they
	 * own, taken from the access map, and protected records of other owners are skipped. With an
	 * empty access map everyone sees every key. The result is null on index errors, or when a
	 * non-administrator can see no key.
	 */
	public String[] keys() {
		String[] keys = null;
		try {
			BTreeIterator iter = new BTreeIterator(index);
			if (ConfigurationManager.instance().getAccessLevel() == ConfigurationManager.ADMINISTRATOR)
				keys = iter.getStringKeys();
			else if (accessIndex != null && !accessIndex.isEmpty()) {
				String  user = ConfigurationManager.instance().getProperty("name");
				ArrayList keysList = new ArrayList();
				
				Iterator accessIter = accessIndex.entrySet().iterator();
				while(accessIter.hasNext()){
					Map.Entry mEntry = (Map.Entry)accessIter.next();
					RecordAccess ra = (RecordAccess) mEntry.getValue();
					// For example, for user A a private record owned by B is skipped, while a
					// public record owned by B is listed.
					if (ra.m_accessLevel != DbRecord.PUBLIC_ACCESS && !ra.m_owner.equals(user)) {
						if (ra.m_accessLevel == DbRecord.PROTECTED_ACCESS) {
							// group access is not checked yet
						}
						continue;
					}
					
					keysList.add(ra.m_key);
				}
				if (!keysList.isEmpty()) {
					keys = new String[keysList.size()];
					keysList.toArray(keys);
				}
			} else keys = iter.getStringKeys();
			// the access index is stored as the record "index", not one of the user's records
			keys = (String[]) ArrayUtils.removeElement(keys, "index");
		}catch(ClassNotFoundException cnfe){
			logger.error("Index not correct type", cnfe);
		}catch(IOException e){
			logger.error("File is corrupted or filename is not correct", e);
		}

		return keys;
	}


	/**
	 * Gives 0 when the record cannot be loaded. Otherwise it gives the record's stored time in
	 * milliseconds since the epoch.
	 */
	public long lastModified(String key) {
		long l = 0;
		if (ensureLoaded(key)) {
			DbRecord dbRecord = (DbRecord) m_entries.get(key);
			l = dbRecord.lastModified;
		}
		return l;
	}


	/**
	 * Acts only when the database reports closed, and then replaces both the database and the
	 * index objects with reopened existing files. Any failure gives ERR_SPECFILE_EXCEPTION.
	 */
	public int open() {
		int errCode = ERR_NONE;
		try{
			if (!database.isOpen()){
				database = new IndexedObjectDatabase(dbPath, false);
				database.assignFilter(new ZipFilter());
				index = new BTreeIndex(indexPath);
				database.attachIndex(index);
			}
		}catch(Exception e){
			logger.error("Proiblem opening db", e);
			errCode = ERR_SPECFILE_EXCEPTION;
		}
		return errCode;
	}


	/**
	 * Only marks the cached record DELETED: commit removes it from disk and rollback undoes the
	 * mark. Gives ERR_NOT_FOUND when the record cannot be loaded.
	 */
	public int remove(String key) {
		int errCode = ERR_NOT_FOUND;
		if (ensureLoaded(key)) {
			DbRecord dbRecord = (DbRecord) m_entries.get(key);
			dbRecord.m_state = DbRecord.DELETED;
			errCode = ERR_NONE;
		}
		return errCode;
	}


	/**
	 * Closes the store, moves the database file to the new path and reopens from there. The index
	 * path stays the same.
	 */
	public int rename(String newDbPath) {
		int errCode = ERR_NONE;
		try{
			close();
			File  f = new File(dbPath);
			f.renameTo(new File(newDbPath));
			dbPath = newDbPath;
			errCode = open();
		}catch(Exception e){
			logger.error("Proiblem opening db", e);
			errCode = ERR_SPECFILE_EXCEPTION;
		}
		return errCode;
	}

	
	
	/**
	 * Drops every cached entry that is not CLEAN, so NEW, DIRTY and DELETED changes are lost and
	 * later reads reload from disk. NEW records also leave the access map, since write added them
	 * there.
	 */
	public int rollback() {
		int        errCode = ERR_NONE;
		DbRecord   entry = null;

		try{
			Iterator iter = m_entries.entrySet().iterator();
			
			while(iter.hasNext()){
				Map.Entry mEntry = (Map.Entry)iter.next();
				entry = (DbRecord)mEntry.getValue();
				if (entry.m_state == DbRecord.NEW)
					accessIndex.remove(entry.m_name);
				if(entry.m_state != DbRecord.CLEAN){
					iter.remove();
				}
			}
		}catch(Exception e){
			logger.error("Problem during rollback", e);
			errCode = ERR_IO_EXCEPTION;
		}
		return errCode;
	}
	
	
	/**
	 * Sets the level on the cached record and marks it DIRTY. The access map follows on commit,
	 * and only if it already has an entry for this record.
	 */
	public boolean setRecordAccess(String recordKey, int access) {
		boolean res = false;
		DbRecord dbRecord = getDbRecord(recordKey);
		if (dbRecord != null) {
			dbRecord.m_access = access;
			dbRecord.m_state  = DbRecord.DIRTY;
			res = true;
		}
		return res;
	}


	/**
	 * An existing record is loaded, updated and marked DIRTY. A new one is cached as NEW, owned by
	 * the current user's name, and gets a public access entry. A null comment is stored as empty,
	 * and the result is always ERR_NONE.
	 */
	public int write(String name, Object object, String comment) {
		int errCode = ERR_NONE;
		DbRecord dbRecord = null;
		if (contains(name)) {
			dbRecord = getDbRecord(name);
			dbRecord.m_state = DbRecord.DIRTY;
		} else {
			dbRecord = new DbRecord(name);
			dbRecord.m_state = DbRecord.NEW;
			dbRecord.m_owner = ConfigurationManager.instance().getProperty("name");
			m_entries.put(name, dbRecord);
			accessIndex.put(name, new RecordAccess(name, dbRecord.m_owner));
		}
		dbRecord.m_object  = object;
		dbRecord.m_comment = comment == null ? "" : comment;
		return errCode;
	}


	
	/**
	 * Migration run: copies every film stack from the zip-based store into a fresh database and
	 * commits. It then reads the records back, including after clearing the cache, and logs names,
	 * comments and layer counts.
	 */
	public static void main(String[] args) {
		Handler.instance().configureLog();
		ConfigurationManager.instance().loadUserProfile("Admin_hw");
        ObjectStore objStore = null;
		String[] items_in = StoreFactory.getItems(StoreFactory.FILMSTACK, "flm.zip");
		int old_keys = items_in.length;
		logger.info("Prepare to create new db");
        try {
            objStore = new ObjectStore(defaultDir+"flm.db", 
					true,
					defaultDir+"flm.idx");
        }catch(IOException ioe) {
            logger.info("problem creating db");
            return;
		}

        logger.info(" New db is created");
		// now write all items in the store cache
		for (int i = 0; i < old_keys; i++ ){
			FilmStack f = (FilmStack)StoreFactory.getItem(StoreFactory.FILMSTACK, items_in[i]);
			String comment = (String)StoreFactory.getRecordsAttribute(StoreFactory.FILMSTACK, "comment", items_in[i]);
			objStore.write(items_in[i], f, comment);
		}

		logger.info("All records are written in cache- now try to commit");
		objStore.commit();
		String[] keys = objStore.keys();
		logger.info("get all the keys");
		int new_keys = keys.length;
		logger.info("old_keys= "+old_keys+"  new keys= "+new_keys);
		for (int i = 0; i < new_keys; i++) {
			objStore.getObject(keys[i]);
			logger.info("retrieved record= "+keys[i]);
        }

		FilmStack zero_fs = (FilmStack)objStore.getObject(keys[0]);
		logger.info("Filmstack name= "+zero_fs.getName());
		logger.info("Filmstack comment= "+zero_fs.getComment());
		logger.info("Now deleting the cach to force reading back from the db");
		objStore.m_entries.clear();
		logger.info("Cache cleared, now trying to read again");
		FilmStack first_fs = (FilmStack)objStore.getObject("nit1100");
		logger.info("Filmstack name= "+first_fs.getName());
		logger.info("Filmstack comment= "+first_fs.getComment());
		logger.info("Now check all the filmstacks");
		for (int i = 0; i < keys.length; i++){
			FilmStack fs = (FilmStack)objStore.getObject(keys[i]);
			logger.info("Filmstack name= "+fs.getName());
			logger.info("Filmstack comment= "+fs.getComment());
			logger.info("Filmstack num layers= "+fs.getNumLayers());
		}
		objStore.close();
	
	}
}
