/*
 * Hashtable whose contains(value) matches by hash code alone, so an unequal value sharing a stored
 * value's hash code counts as present.
 */
package lordano.utils;

import java.util.Enumeration;
import java.util.Hashtable;

public class myHashTable extends Hashtable {

	public synchronized boolean contains(Object value) {
		// Values are compared by hash code instead of equals().

  		if (value == null) {
	   		// Null values throw, as Hashtable.contains does.
	   		throw new NullPointerException();
 		}
  		Object curVal;
  		Enumeration tElms = super.elements();

 		while (tElms.hasMoreElements()) {
	   		curVal = tElms.nextElement();
	   		if(curVal != null) {
		   		if ( (curVal.hashCode()) == (value.hashCode() ) ) return true;
	   		}
  		}
  		return false;
	}
}
