package lordano.utils.registry;

import java.io.Serializable;
import java.util.HashMap;

/*
 * Patch of the hardware key, kept sealed with the licence key in init/patch.tfc.
 * Fields: 1 password status (reset, no value), 2 company, 3 user.
 * The id string is the security code the user has to enter to apply it.
 */
public class LKeyPatch implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String idString;
	/** Integer field -> new value (String, null for a reset) */
	private HashMap changes = new HashMap();

	public String getIdString()
	{
		return idString;
	}
	public boolean needChange(int field)
	{
		return changes.containsKey(new Integer(field));
	}
	public String getValue(int field)
	{
		return (String) changes.get(new Integer(field));
	}
}
