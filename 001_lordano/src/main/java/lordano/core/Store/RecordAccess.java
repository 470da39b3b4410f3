/*
 * Owner and access level of one record, kept in ObjectStore's access map; new entries start
 * public.
 */
package lordano.core.Store;

import java.io.Serializable;

public class RecordAccess implements Serializable {

	private static final long serialVersionUID = -8149085707391839985L;
    public String    m_key;
	public String    m_owner;
	public int       m_accessLevel;
	
	public RecordAccess(String key, String owner) {
		m_key         = key;
		m_owner       = owner;
		m_accessLevel = DbRecord.PUBLIC_ACCESS;
	}

}
