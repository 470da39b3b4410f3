package lordano.utils.registry;

import java.io.Serializable;
import java.util.Date;

/*
 * Maintenance subscription, kept sealed with the licence key in init/maintenance.lic.
 * It runs one year from its date.
 */
public class Subscription implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Date date;

	/** start of the subscription year; a copy, as callers move it on by a year */
	public Date getDate()
	{
		return date == null ? null : new Date(date.getTime());
	}
}
