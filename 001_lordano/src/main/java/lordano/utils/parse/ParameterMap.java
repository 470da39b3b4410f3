/*
 * Holds one named parameter with a unit as a grid of rows, each row a fixed-width array of Points
 * that carry a value and x/y coordinates. Rows are created on demand by addPoint, and cells
 * without data stay null. Readers report such cells as -1 or skip them when computing ranges.
 */
package lordano.utils.parse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import lordano.core.Ellipsometry.ElliDerivConstants;

/**
*	ParameterMap stores the data and parameter info.
**/
public class ParameterMap implements Serializable, Cloneable {
	/**
	 * Selectors passed to Point.getComponent to choose the value, the x coordinate or the y
	 * coordinate.
	 */
	public static final int VALUE = 0;
	public static final int X_COORD = 1;
	public static final int Y_COORD = 2;
	/**
	 * Row list; each element is a Point[] of length m_columns.
	 */
	ArrayList m_points;
	String m_name;
	String m_unit;
	int m_columns;

	public ParameterMap(int columns) {
		super();
		m_columns = columns;
		m_points = new ArrayList();
	}

	public Object clone() {
		ParameterMap pm = null;
		try {
			pm = (ParameterMap)super.clone();
			// ArrayList.clone copies only the list, so the clone shares the row arrays and their
			// Points with this map.
			pm.m_points = (ArrayList)m_points.clone();
		}
		catch (CloneNotSupportedException cne) {
		}
		return pm;
	}
	public void addPoint(double value, double xCoord, double yCoord, int columnIndex, int rowIndex) {
		Point[] line = null;
		
		// An existing row is reused; otherwise one row is appended at the end whatever rowIndex
		// was, so rows are expected to be filled in order: with 2 rows, rowIndex 2 or 5 both write
		// into the new row at position 2.
		if (m_points.size() - 1 >= rowIndex) {
			line = (Point[])m_points.get(rowIndex);
		}
		else {
			line = new Point[m_columns];
			m_points.add(line);
		}
		
		// NaN marks an empty cell and is stored as null.
		if (Double.isNaN(value)) {
			line[columnIndex] = null;
		}
		else {
			line[columnIndex] = new Point(value, xCoord, yCoord);
		}
	}
	
	public void removePoint(int columnIndex, int rowIndex) {
		Point[] line = null;
		
		// Row or column indices out of range are ignored.
		if (m_points.size() > rowIndex) {
			line = (Point[])m_points.get(rowIndex);
			if (line.length > columnIndex) {
				line[columnIndex] = null;
			}
		}
	}
	
	public Point getPoint(int columnIndex, int rowIndex) {
		Point p = null;
		
		// No bounds check here: an out-of-range rowIndex or columnIndex throws.
		Point[] line = (Point[])m_points.get(rowIndex);
		
		if (line != null) {
			p = line[columnIndex];
		}
		
		return p;
	}
	
	/**
	 * Both bounds start at 0, so the range returned always contains 0, and null cells are skipped;
	 * for the values 3, -2 and 5 the result is [-2, 5].
	 */
	public double[] getMinMaxValue(int component) {
        double[] minmax = new double[2];
        minmax[0] = 0;
        minmax[1] = 0;

        for (Iterator rowIter = m_points.iterator(); rowIter.hasNext(); ) {
            Point[] line = (Point[])rowIter.next();

            if (line != null) {
            for (int i = 0; i < line.length; i++) {

            	double value;
                if ((line[i] != null) &&
                    ((value = line[i].getComponent(component)) > minmax[1])) {
                    minmax[1] = value;
                }
                else if ((line[i] != null) &&
                      ((value = line[i].getComponent(component)) < minmax[0])) {
                	minmax[0] = value;
               	}
               }
           }
        }
        return minmax;
    }    

    /**
     * Compares the absolute values of non-null cells, with both bounds starting at 0.
     */
    public double[] getAbsMinMaxValue(int component) {
        double[] minmax = new double[2];
        minmax[0] = 0;
        minmax[1] = 0;

        for (Iterator rowIter = m_points.iterator(); rowIter.hasNext(); ) {
            Point[] line = (Point[])rowIter.next();

            if (line != null) {
	            for (int i = 0; i < line.length; i++) {
	            	if (line[i] != null) {
	            		double value = Math.abs(line[i].getComponent(component));
	            		
		                if (value > minmax[1]) {
		                    minmax[1] = value;
		                }
		                else if (value < minmax[0]) {
		                	minmax[1] = value;
		               	}
		            }
		        }
           }
        }
        return minmax;
    }
    
    public double[] getLineData(int rowIndex) {
    	Point[] line = (Point[])m_points.get(rowIndex);
		
    	double[] data = new double[line.length];
    	
    	for (int i = 0; i < line.length; i++) {
    		if (line[i] != null) {
    			data[i] = line[i].getComponent(VALUE);
    		}
    		else {
    			// Empty cells read as -1, so a stored -1 cannot be told apart from a gap.
    			data[i] = -1;
    		}
    	}
    	
    	return data;
    }
    
    public double getDataValue(int columnIndex, int rowIndex) {
    	// -1 is returned for a rowIndex past the last row or an empty cell.
    	double value = -1;
    	if (rowIndex < getNumRows()) {	
    		Point p = ((Point[])m_points.get(rowIndex))[columnIndex];
    		if (p != null) {
    			value = p.getComponent(VALUE);
    		}
    	}
    	
    	return value;
    }

	/**
	*	Returns array of points in the line
	**/
	public Point[] getLine(int lineIndex) {
		return (Point[])m_points.get(lineIndex);
	}
	
	public void setParamName(String paramName) {
		m_name = paramName;
	}
	
	public void setParamUnit(String paramUnit) {
		m_unit = paramUnit;
	}	
	
	public String getParamName() {
		return m_name;
	}
	
	/**
	 * Maps the parameter name to its numeric ID through ElliDerivConstants.
	 */
	public int getNameID() {
		return ElliDerivConstants.convertType(m_name);
	}
		
	public String getParamUnit() {
		return m_unit;
	}
				
	public String getLabel() {
		// For example, name Thickness and unit nm give Thickness[nm]; a null part prints as null.
		return m_name + "[" + m_unit + "]";
	}

	public int getNumColumns() {
		return m_columns;
	}

    public int getNumRows() {
    	return m_points.size();
    }

/*
//	INNER CLASS - POINT
*/
	public class Point implements Cloneable, Serializable {
		/**
		 * One cell's value together with its x and y coordinates.
		 */
		double value;
		double xCoord;
		double yCoord;
		
		Point(double value, double xCoord, double yCoord) {
			this.value = value;
			this.xCoord = xCoord;
			this.yCoord = yCoord;
		}
		
		/**
		 * Any selector other than VALUE, X_COORD or Y_COORD yields 0.
		 */
		double getComponent(int component) {
			double coordinate = 0;
			
			switch (component) {
				case (VALUE):
					coordinate = value;
					break;
				case (X_COORD):
					coordinate = xCoord;
					break;
				case (Y_COORD):
					coordinate = yCoord;
					break;
			}
			
			return coordinate;
		}
		
		public Object clone() {
			Object clonedObj = null;

			try {
				// A shallow copy is enough because all the fields are primitives.
				clonedObj = super.clone();
			}
			catch (CloneNotSupportedException cne) {
			}

			return clonedObj;		
		}
	}
}
