/*
 * Collects one ParameterMap per measured quantity, plus one wavelength and angle shared by them
 * all, and turns the VALUE component at a given row and column of every map into ElliPt objects.
 * Each map's name is turned into a type code through ElliDerivConstants.convertType. Row and
 * column counts are read from the first map only, so every added map is expected to have at least
 * its size. The wavelength and angle stay null until set and are passed into each ElliPt as they
 * are.
 */
package lordano.utils.parse;

import java.util.ArrayList;
import java.util.List;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.Wavelength;

public class ElliDataMap {
	private ArrayList parameterMaps = new ArrayList();
	private Wavelength wavelength;
	private Angle angle;

	public void addParameter(ParameterMap parameter) {
		parameterMaps.add(parameter);
	}
	
	/**
	 * Returns one Point array per parameter, in the order the parameters were added, for row x.
	 */
	public List getLine(int x) {
		List result = new ArrayList();
		int size = parameterMaps.size();
		
		for (int i = 0; i < size; i++) {
			result.add(((ParameterMap)parameterMaps.get(i)).getLine(x));
		}
			
		return result;
	}
	
	public List getParameters() {
		return parameterMaps;
	}
	
	public String[] getParameterNames() {
		int size = parameterMaps.size();
		String[] result = new String[size];
		
		for (int i = 0; i < size; i++) {
			result[i] = ((ParameterMap)parameterMaps.get(i)).getParamName();
		}
		
		return result;
	}
	
	public void setWavelength(Wavelength wavelength) {
		this.wavelength = wavelength;
	}
	
	public void setAngle(Angle angle) {
		this.angle = angle;
	}
	
	public Angle getAngle() {
		return angle;
	}
	
	public Wavelength getWavelength() {
		return wavelength;
	}
	
	/**
	 * Uses the first map only; with no parameters added, get(0) throws IndexOutOfBoundsException.
	 */
	public int getNumRows() {
		return ((ParameterMap)parameterMaps.get(0)).getNumRows();
	}
	
	public int getNumColumns() {
		return ((ParameterMap)parameterMaps.get(0)).getNumColumns();
	}
	
	private int[] getParamTypes() {
		int size = parameterMaps.size();
		int[] paramTypes = new int[size];
		
		for (int i = 0; i < size; i++) {
			paramTypes[i] = ElliDerivConstants.convertType(((ParameterMap)parameterMaps.get(i)).getParamName());
		}
		
		return paramTypes;
	}
	
	/**
	 * Returns one ElliPt[numColumns][size] array per row, where [column][i] holds parameter i at
	 * that cell; for example, 2 maps with 3 rows and 4 columns give a list of three 4-by-2 arrays.
	 */
	public List getAllMeasPoints() {
		int size = parameterMaps.size();
		ArrayList result = new ArrayList();
		ParameterMap.Point[] points;
		int numRows = getNumRows();
		int numColumns = getNumColumns();
		int[] paramTypes = getParamTypes();
		
		for (int row = 0; row < numRows; row++) {
			ElliPt[][] tempResult = new ElliPt[numColumns][size];
			
			for (int i = 0; i < size; i++) {
				// Each parameter's row is fetched once and then read across all columns.
				points = ((ParameterMap)parameterMaps.get(i)).getLine(row);
				for (int column = 0; column < numColumns; column++) {
					tempResult[column][i] = new ElliPt(points[column].getComponent(ParameterMap.VALUE), paramTypes[i], angle, wavelength);
				}
			}	
			result.add(tempResult);
				
		}
		
		return result;
	}
	
	/**
	 * Builds a single cell's points, matching one column of the matching row from
	 * getAllMeasPoints.
	 */
	public ElliPt[] getMesValues(int column, int row) {
		int size = parameterMaps.size();
		int[] paramTypes = getParamTypes();
		
		ElliPt[] result = new ElliPt[size];
		ParameterMap.Point[] points;
		
		for (int i = 0; i < size; i++) {
			points = ((ParameterMap)parameterMaps.get(i)).getLine(row);
			result[i] = new ElliPt(points[column].getComponent(ParameterMap.VALUE), paramTypes[i], angle, wavelength);
		}
		
		return result;
	}
	
	/**
	 * Same cell values as getMesValues, but as raw doubles.
	 */
	public double[] getDataValues(int column, int row) {
		int size = parameterMaps.size();
		double[] result = new double[size];
		
		for (int i = 0; i < size; i++) {
			result[i] = ((ParameterMap)parameterMaps.get(i)).getLine(row)[column].getComponent(ParameterMap.VALUE);
		}
		
		return result;
	}
}
