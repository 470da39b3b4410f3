package lordano.utils;

import java.io.Serializable;
import java.util.ArrayList;

/*
 * ArrayList that exposes removeRange and a public clone
 */
public class TFArrayList extends ArrayList implements Cloneable, Serializable
{
	public TFArrayList()
	{
		super();
	}
	
	public TFArrayList (int capacity)
	{
		super(capacity);
	}
	
	/**
	 * For example, deleteRange(1, 3) on [a, b, c, d] leaves [a, d].
	 */
	public void deleteRange (int min, int max) //removes min (inclusive) to max (exclusive)
	{	
		removeRange(min,max);
	}
	
	//overridden to make clone public
	public Object clone()
	{
		// ArrayList.clone is shallow, so the copy shares its elements with this list.
		return super.clone();
	}	
	
	private static final long serialVersionUID = 4789727205187154299L;
}
