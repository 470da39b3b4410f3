package lordano.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * minor extension of BufferedInputStream giving a way of determining
 * if it's been marked (and doing some basic mark management)
 */
public class TFCBufferedInputStream extends BufferedInputStream
{		
	public TFCBufferedInputStream(InputStream istrm)
	{
		super(istrm);
	}

	/**
	 * @return true if this Stream currently has a valid mark position
	 */
	public boolean isMarked()
	{
		// BufferedInputStream keeps markpos at -1 while no mark is set.
		return markpos >= 0;
	}

	/**
	 * marks the current position again using the previous mark limit
	 * @return true if it was possible to restoreMark (a mark limit was previously set)
	 */
	public boolean restoreMark()
	{
		boolean value = true;
		// marklimit stays 0 until mark() has been called, which is why 0 means there is nothing to
		// restore.
		if (marklimit > 0) 
			mark(marklimit);
		else
		{	
			value = false;
		}
		return value;
	}
	
	public int getMarkLimit()
	{
		return marklimit;
	}
	
	/**
	 * sets the mark position to the start of the buffer and resets to it
	 * @throws IOException
	 */
	public void resetToStart()	throws IOException
	{
		// Position 0 is the start of the buffer, which is not necessarily the start of the
		// underlying stream.
		markpos = 0;
		reset();
	}

}
