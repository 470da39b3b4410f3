/*
 * Store-write failure exception carrying a fixed code and title plus the caller's detail.
 */
package lordano.core.Store;

import lordano.utils.LordaNoException;

public class ExcpWriteToStore extends LordaNoException{
	public ExcpWriteToStore(String m){
		super("LordaNo_032001"
			  , "Cannot write to the Store"
			  , m
			  );
	}
}
