/*
 * Holds one named entry of the object store: the stored object, its comment, a cache state,
 * creation or change time, and the owner and access level used in multi-user listing. The access
 * constants index ACCESS_LABEL.
 */
package lordano.core.Store;

import java.io.Serializable;
import java.util.Date;

public class DbRecord implements Serializable{
	
	/**
	 * Cache states: ObjectStore.commit writes DIRTY and NEW records and deletes DELETED ones,
	 * while rollback drops every record that is not CLEAN.
	 */
	public static final int CLEAN   = 0;
	public static final int DIRTY   = 1;
	public static final int DELETED = 2;
	public static final int NEW     = 3;
	
	public static final int PUBLIC_ACCESS    = 0;
	public static final int PROTECTED_ACCESS = 1;
	public static final int PRIVATE_ACCESS   = 2;
	
	public static final String[] ACCESS_LABEL = {"public access",
                                                 "group access",
                                                 "private access"};
	
	private static final long serialVersionUID = 4842282161697305563L;
	
	public String m_comment;
	public Object m_object;
	public String m_name;  //name which is the key for the Store
	public int     m_state; 
	public long	   lastModified;
	public int     m_access; //access in the multiuser environment
	public String  m_owner;  //owner of the record
	
	public DbRecord(String name){
		m_name        = name;
		m_comment     = "";
		m_object      = null;
		m_state       = CLEAN;
		lastModified  = (new Date()).getTime();
		m_access      = PUBLIC_ACCESS;
	}

}
