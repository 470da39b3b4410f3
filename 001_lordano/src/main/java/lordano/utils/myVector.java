package lordano.utils;

import java.io.Serializable;
import java.util.Vector;

import lordano.core.Ellipsometry.ElliParameter;
import lordano.core.Ellipsometry.ParameterInter;


/**
 * A lightweight growable array of objects.
 * Lookups compare elements by reference rather than with equals().
 */

public class myVector implements Cloneable, Serializable {


  /**
   * Fixed so serialized instances stay readable after compatible changes to the class.
   */
  static final long serialVersionUID=-8598968841767632007L;


  protected Object[] elementData;


  protected int elementCount;

/**
 * Constructs an empty vector with the given initial capacity.
 */
public myVector(int i){

	// A capacity of zero is allowed; ensureCapacity grows straight to the needed size.
	elementData=new Object[i];
}


/**
 * <p>Inserts the specified object at the specified index in this myVector.  The
 * elements of the Vector with an index equal to or greater than the insertion
 * point are each shifted up one element, then the object is added at its
 * position.  The minimum index allowed is zero, and the maximum is the
 * number of myVector elements.</p>
 * @param anElem <code>Object</code> object to be added.
 * @param index <code>int</code> index at which to add the element.
 */

public final void insertElementAt(Object anElem, int index) {

	int newCount = elementCount + 1;
	// index may equal elementCount, which appends; unlike addElement, null is stored.
	if(index >= newCount) {
		throw new ArrayIndexOutOfBoundsException(
			new StringBuffer().append(index).append(" > ").append(elementCount).toString());
	}
	if(newCount > elementData.length)
		ensureCapacity(newCount);
	System.arraycopy(elementData, index, elementData, index + 1, elementCount - index);
	elementData[index] = anElem;
	elementCount++;
}

/**
 * Private function ensureCapacity ensures minimal capacity of <b>minCapacity</b>.
 */

private final void ensureCapacity(int minCapacity) {


	int oldCapacity = elementData.length;
	if(minCapacity > oldCapacity) {
		Object oldData[] = elementData;
		// Doubles, or takes minCapacity when doubling is short: 4 needing 5 gives 8, 0 needing 1
		// gives 1.
		int newCapacity = oldCapacity * 2;
		if(newCapacity < minCapacity)
			newCapacity = minCapacity;
		elementData = new Object[newCapacity];
		System.arraycopy(oldData, 0, elementData, 0, elementCount);
	}
}

/**
 * Tells whether the vector has no elements.
 * @return <code>boolean</code>
 */

public boolean isEmpty(){
	return (elementCount == 0);
}

/**
 * Access to private member <code>elementCount</code>.
 * @return <code>int</code>
 */

public int size(){
	return elementCount;
}

/**
 * <p>Removes the element at the specified position in this Vector.
 * shifts any subsequent elements to the left (subtracts one from their
 * indices.)</p>
 * @param index <code>int</code>
 * @return <code>int</code> position of removed object.
 */

public final int removeElementAt(int index){

	int moveCount = elementCount - index - 1;
	if(moveCount > 0) {

  		System.arraycopy(elementData, index + 1, elementData, index,
    		moveCount);
		elementCount--;
		// Clears the vacated slot so the removed object is no longer referenced.
		elementData[elementCount] = null;
	}

	// If the index is found to be at the end of the vector,
	// it's easier (optimization) to just remove it.
	else if(moveCount == 0) {
		elementCount--;
		elementData[elementCount] = null;
	}

	else throw new ArrayIndexOutOfBoundsException(index);

	return index;

}

public final Object elementAt(int index){
	if (index >= elementCount) throw new ArrayIndexOutOfBoundsException(index);
	return elementData[index];
}

public  final void setElementAt(Object anElem, int index){
	// Bounded only by the array length; a slot at or past elementCount is written but not counted.
	elementData[index]=anElem;
}
/**
 * Appends the object to the end of the vector; null is ignored.
 * @param obj the object to be added
 */
public  final void addElement(Object obj){
	if (obj!=null){
		ensureCapacity(elementCount+1);
		elementData[elementCount++]=obj;
	}
}

/**
 * Removes and returns the last element.
 * @return java.lang.Object
 */

public  final Object remove(){
	// Needs a non-empty vector.
	Object top = elementData[--elementCount];
	elementData[elementCount] = null;
    return top;
}


/**
 * return if the specified object exists within the vector
 * @return boolean
 */
public  final boolean contains(Object obj){
	 boolean contain=false;

	 for (int i = 0; i < elementCount; i++) {
       if (elementData[i]==obj){
			 contain=true;
			 break;
		 }
	 }

	 return(contain);
}

/**
 * Removes the first occurrence of the specified object in this Vector.
 * @return the index of the removed object, -1 if not found
 */
public final int removeObject(Object obj){
	int index=indexOf(obj);
	if (index >= 0) removeElementAt(index);
	return index;

}

public void removeAllObjects(Object obj) {


	int dime=elementCount;
	int i=0;

	for(i=0;i<dime;i++) {
		if(elementData[i]==obj) {
			removeElementAt(i);
			// The removal shifts later elements left, so the same i is checked again. Removing a
			// from [a,a,b] leaves [b].
			dime--;
			i--;
		}
	}

}

public  void removeAllElements(){

	for (int i=0;i < elementCount;i++){
		elementData[i] = null;
	}
	elementCount = 0;
}

/**
 * Return the first occurence of which the desired Object is owned
 * by an element of the vector.
 * @param obj
 * @return int.  -1 if not found
 */

public int indexOf(Object obj){

	int index = -1;

	for (int i=0;i < elementCount;i++){
		if (elementData[i]==obj)
		{
			index = i;
			break;
		}
	}

	return index;
}

/**
 * Concatenate another vector to this vector.
 * @param vector myVector
 */

public void concatVector(myVector vector) {

	int i;

	// Size is read once, so passing this vector appends a single copy of its elements; nulls are
	// skipped.
	int vSize=vector.size();

	for (i=0;i<vSize;i++) addElement(vector.elementData[i]);
}

/**
 * Import all non null elements of the array
 * @param theArray
 */

public void importArray(Object[] theArray) {

	int dime;
	int i;

	if(theArray!=null) {

		dime=theArray.length;
  	for(i=0;i<dime;i++) {
			if(theArray[i]!=null) addElement(theArray[i]);
		}
	}
}

/**
 * anArray must hold at least elementCount slots.
 */
public final void copyInto(Object anArray[])
  {
	  int i = elementCount;
	  while(i-- > 0)
	      anArray[i] = elementData[i];
  }

  /**
   * Returns the internal array itself after trimming, so its length equals size() and writes to it
   * change the vector.
   */
  public final Object[] getArray() {
   trimToSize();
   return elementData;
  }

/**
 * Minimizes the internal array's length to current element count.
 */

public void trimToSize(){

	int oldCapacity=elementData.length;
	if(elementCount<oldCapacity) {
		Object oldData[]=elementData;
		elementData=new Object[elementCount];
		System.arraycopy(oldData,0,elementData,0,elementCount);
	}
}

/**
 * Construct a display string of the myVector contents.
 * @return java.lang.String
 */

public String toString() {

		int dimension=elementCount;

		StringBuffer buffer = new StringBuffer();
        buffer.append("myVector [");

		for(int i=0;i<elementCount;i++) {
			// Assumes no null elements, which insertElementAt and setElementAt can store.
			buffer.append(this.elementData[i].toString());
			if(i<(dimension-1)) buffer.append(",");
		}

		buffer.append("]");

		return buffer.toString();
}

/**
 * Obligatory clone implementation.
 * @return Object
 * @exception CloneNotSupportedException
 */

public Object clone() throws CloneNotSupportedException {

	myVector result = (myVector)super.clone();
	result.elementData = new Object[elementCount];
	// Copies the backing array, so the clone's structure is independent; the elements themselves
	// are shared.
	result.elementData=elementData.clone();
	return result;

}


/**
 * returns the hashcode value from the sum of the constituents.
 * @return int
 */

public int hashCode(){

	int count=0;
	if (elementCount!=0){
		for (int i=0;i<elementCount;i++){
			// Order-independent sum that wraps on overflow; null elements throw.
			count+=elementData[i].hashCode();
		}
	}

	return count;

}


/**
 * Convert the vector to a traditional vector.
 * @return  java.util.Vector
 */

public Vector convertToVector(){

	Vector temp=new Vector(elementCount);
	for (int i=0;i<elementCount;i++){
		temp.addElement(elementData[i]);
	}

	return temp;

}

/**
 * Search for the minimum value element.
 * Since no type info is available, try to
 * determine type of object.
 * @return java.lang.Object<p>the smallest value.
 * @exception ClassCastException if an element is not of the detected type (Integer/Double)
 */

public Object getMinNumber()throws ClassCastException
{

	boolean IntFlag=true;

	// Type is decided by the first element; there must be one, and every element must share its
	// type or ClassCastException is thrown.
	if (elementData[0] instanceof Double) IntFlag=false;

	Object minVal=elementData[0];

		try{
			for (int i=0;i<elementCount;i++) {
				if(IntFlag==true) {
					// Strict comparisons here and in getMaxNumber keep the first of equal values.
					if(((Integer)elementData[i]).intValue()<((Integer)minVal).intValue()) {
					 minVal=elementData[i];
					}
				}
				else {
					if(((Double)elementData[i]).doubleValue()<((Double)minVal).doubleValue()) {
					 minVal=elementData[i];
					}
				}
			}
		}catch(Exception e) {
			throw new ClassCastException("myVector::getMinNumber");
		}

	return minVal;

}


/**
 * Search for the maximum value element.
 * Since no type info is available, try to
 * determine type of object.
 * @return java.lang.Object
 */


 public Object getMaxNumber()throws ClassCastException
{

	boolean IntFlag=true;

	if (elementData[0] instanceof Double) IntFlag=false;

	Object maxVal=elementData[0];

	try{
		for (int i=0;i<elementCount;i++)
		{
			if(IntFlag==true)
				{
					if(((Integer)elementData[i]).intValue()>((Integer)maxVal).intValue())
					{
						maxVal=elementData[i];
					}
				}
			else
				{
					 if(((Double)elementData[i]).doubleValue()>((Double)maxVal).doubleValue()) {
						 maxVal=elementData[i];
					}
				}
		}
	}catch(Exception e) {
		throw new ClassCastException("myVector::getMaxNumber");
	}

	return maxVal;

}

/**
 * For parameter vectors...return minimum value element of a vector
 * @return java.lang.object
 */

public Object getMinValue(String ObjType){

  boolean isParamIntFc=true;

  // Any string other than ElliParameter selects the ParameterInter comparison.
  if (ObjType.equals("ElliParameter")) isParamIntFc=false;

  // Needs at least one element; a cast failure here propagates unchanged.
  Object minVal=elementData[0];

  for (int i=1;i<elementCount;i++) {

	if(isParamIntFc) {
		// A later element replaces the pick whenever lessThanEqual is true, so when it holds both
		// ways the later one is kept.
		if((((ParameterInter)elementData[i]).lessThanEqual((ParameterInter)minVal)))
		  minVal=elementData[i];
	}
	else {
		if((((ElliParameter)elementData[i]).lessThanEqual((ElliParameter)minVal)))
		  minVal=elementData[i];
	}

  }

	return minVal;

}

/**
 * For parameter vectors...return maximum value element of a vector
 * @return java.lang.object
 */

public Object getMaxValue(String ObjType){

  boolean isParamIntFc=true;

  if (ObjType.equals("ElliParameter")) isParamIntFc=false;

  Object maxVal=elementData[0];

  for (int i=1;i<elementCount;i++) {
	if(isParamIntFc) {
		// Replaces only when lessThanEqual is false, so when it holds both ways the earlier one is
		// kept.
		if((!(((ParameterInter)elementData[i]).lessThanEqual((ParameterInter)maxVal))))
		  maxVal=elementData[i];
	}
	else {
		if((!(((ElliParameter)elementData[i]).lessThanEqual((ElliParameter)maxVal))))
		  maxVal=elementData[i];
	}
  }

	return maxVal;

}


} //end of class myVector
