package lordano.utils.parse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

import lordano.pse.PseDataContainer;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * @experimental 
 * reads the pse data file and store it into the PseDataContainer
 */
public class PseDataParser {
	private static Category  logger = Category.getInstance(PseDataParser.class.getName());
	File file;
	String data;

	//sub-objects contained in the PseData
	PseDataContainer container;

	/**
	 * Constructor
	 * create an instance of the PseDataContainer
	 * @param file		file which contains PseData
	 */
	public PseDataParser(File file) {
		this.file = file;
		container = new PseDataContainer(file.getName());
	}

	/**
	 * Constructor
	 * just for testing ...
	 */	//for debugging/testing
	public PseDataParser() {
		container = new PseDataContainer("test");
	}
	
	/**
	 * Loads the file, then parses it. On a read error the exception is only logged and data stays
	 * null.
	 */
	public PseDataContainer parseData() {
		loadFile();
		parseDataString(this.data);

		return container;
	}

	/**
	 * Joins all lines into one string with "&" after each line, which parseDataString splits on
	 * again. Leading empty lines are dropped. Later empty lines add "&&", which StringTokenizer
	 * treats as one separator, so they vanish too.
	 */
	private void loadFile() {
		String lineString = null;
		StringBuffer buf = new StringBuffer();
		LineNumberReader lnr = null;
		try {
			//lineNumberReader will give line numbers
			//start reading the file
			lnr = new LineNumberReader(new FileReader(file));
			
			// read the first line
			while ((lineString = lnr.readLine()) != null && lineString.equals("")) {}
			if (lineString != null) {
				buf.append(lineString);	//copy the first line
				buf.append("&");
			}
			
			while ((lineString = lnr.readLine()) != null) {
				buf.append(lineString);
				buf.append("&");
			}
			data=buf.toString();
		} catch (FileNotFoundException e) {
			logger.error("Problem reading file", e);
		} catch (IOException e ) {
			logger.error("IOException reading file",e);
		} finally {
			if (lnr != null) {
				try {
					lnr.close();
				} catch (IOException e) {
					logger.error("IOException closing file", e);
				}
			}
		}

	}

	/**
	 * Parses data from topStr
	 * @param topStr	contains the data to be parsed
	 */
	public void parseDataString(String topStr) {
		// Each token is one line of the file. The header yields the row count, and the data rows
		// start right after the column header row.
		StringTokenizer activeTokens = new StringTokenizer(topStr,"&");
		int fileRows = parseHeader(activeTokens);
		// The column header row is found by ",<first spec name>". In
		// "1_Thickness,2_Thickness,3_Thickness,1_Thickness,..." the spec names follow the variable
		// names, so the first spec name appears after a comma only in that row.
		String firstVar = container.getParamNames()[0];
		// skip to the column header row
		while (activeTokens.nextToken().indexOf(","+firstVar) == -1);
		readDataRows(activeTokens, fileRows);
	}

	/**
	 * Reads, in order: the filmstack name after the first ':', one skipped line, the parameter
	 * specs, and the variable parameters up to the "Measured" line. It then returns the count
	 * after "Number Of Points:", e.g. 2 for "Number Of Points: 2".
	 */
	private int parseHeader(StringTokenizer activeTokens) {
		String nextLine = activeTokens.nextToken();
		container.setFilmstackName(nextLine.substring(nextLine.indexOf(":")+1,nextLine.length()));

		//skip a line
		String parseRow = activeTokens.nextToken();
		parseRow = activeTokens.nextToken();
		if (parseRow.indexOf("[") != -1) {
			//the parameter specs start on this line
			parseParamSpecs(activeTokens, parseRow);
		} else {
			//jump to the first parameter spec
			while ((parseRow = activeTokens.nextToken()).indexOf("[") == -1);
			parseParamSpecs(activeTokens, parseRow);
		}

		//parse the variable parameters
		ArrayList varParams = new ArrayList();
		while (!(nextLine=activeTokens.nextToken()).startsWith("Measured")) {
			varParams.add(parseVarParameter(nextLine));
		}

		PseDataContainer.VarParameter[] varParamAr = new PseDataContainer.VarParameter[varParams.size()];
		varParams.toArray(varParamAr);
		container.setVariables(varParamAr);
		
		// jump to # of data pts
		while (!(nextLine = activeTokens.nextToken()).startsWith("Number Of Points")) {}
		int fileRows = Integer.parseInt(nextLine.substring(nextLine.indexOf(":")+1,nextLine.length()).trim());
		return fileRows;
	}

	/**
	 * A spec row like "1_Thickness[0.5 %]" gives the name "1_Thickness" and the value 0.5. Rows
	 * are read until one starts with "Variable". The first row alone decides whether values are
	 * percentages, and that choice is applied to all rows.
	 */
	private void parseParamSpecs(StringTokenizer activeTokens, String parseRow) {
		String[] paramNames = null;
		double[] paramSpec = null;
		String nextLine;
		double nextValue = 0d;
		
		if (parseRow.indexOf("%") == -1)
			container.setAbsolute(true);
		else
			container.setAbsolute(false);

		nextLine = parseRow;
		while (!nextLine.startsWith("Variable")) {
			paramNames = UtilsLeo.addToArray(paramNames, nextLine.substring(0,nextLine.indexOf("[")));
			if (container.isAbsolute())
				nextValue = UtilsLeo.stringToDouble(nextLine.substring(nextLine.indexOf("[")+1,nextLine.indexOf("]")));
			else
				nextValue = UtilsLeo.stringToDouble(nextLine.substring(nextLine.indexOf("[")+1,nextLine.indexOf("%")));
			paramSpec = UtilsLeo.addToArray(paramSpec, nextValue);
			nextLine = activeTokens.nextToken();
		}
		container.setParamNames(paramNames);
		container.setParamSpec(paramSpec);
	}

	/**
	 * Parse a single var param into a VarParameter object
	 * @param inStr
	 * @return VarParameter
	 */
	private PseDataContainer.VarParameter parseVarParameter(String inStr) {
		// "1_Thickness[10 - 40] 10" gives the name "1_Thickness", the bounds "10 " and " 40", and
		// step 10. The first '-' in the line separates the bounds, and the step must be an
		// integer.
		String name = inStr.substring(0, inStr.indexOf("["));
		String leftBound = inStr.substring(inStr.indexOf("[")+1, inStr.indexOf("-"));
		String rightBound = inStr.substring(inStr.indexOf("-")+1, inStr.indexOf("]"));
		String step = inStr.substring(inStr.indexOf("]")+1, inStr.length()).trim();
		return new PseDataContainer.VarParameter(name, UtilsLeo.stringToDouble(leftBound), 
				UtilsLeo.stringToDouble(rightBound), Integer.parseInt(step));
	}

	/**
	 * Read in all the rows of data
	 * @param activeTokens
	 * @param fileRows
	 */
	private void readDataRows(StringTokenizer activeTokens, int fileRows) {
		// Each row holds the variable values first, then one value per spec name, e.g.
		// "10,10,10,189.8064,6.3539,183.935" with three of each. Exactly fileRows rows are read.
		// Extra fields in a row are ignored; too few throw NoSuchElementException.
		int row = 0;
		int col = 0;
		String nextLine;
		//do the DataArrays
		int lines=fileRows;
		int cols = container.getVariables().length;
		int specCols = container.getParamNames().length;
		double[][] varValues = new double[lines][cols];
		double[][] data = new double[lines][specCols];

		String nextValue = null;
		// used to track maximum decimal points in data
		int[] numDecimalPts = new int[cols];
		// numDecimalPts keeps, per variable column, the most decimal places seen over all rows.
		// The spec columns are not tracked.
		Arrays.fill(numDecimalPts, 0);

		int[] nextPts;
		// prefix added to each row
		String dummyRowPrefix = "";
		
		while (row < lines) {
			nextLine = dummyRowPrefix + activeTokens.nextToken();	
			// read in a row
			StringTokenizer rowData = new StringTokenizer(nextLine, ",");
			// reset decimal pts list
			nextPts = new int[cols];
			Arrays.fill(nextPts, 0);
			
			col = 0;
			while (col < cols) {
				nextValue = rowData.nextToken();

				nextPts[col] = UtilsLeo.getNumDecimalPts(nextValue);
				if (nextPts[col] > numDecimalPts[col])
					numDecimalPts[col] = nextPts[col];

				//convert to a double
				varValues[row][col] = UtilsLeo.stringToDouble(nextValue);
				col++;
			}
			// reset col counter
			col = 0;
			while (col < specCols) {
				data[row][col] = UtilsLeo.stringToDouble(rowData.nextToken());
				col++;
			}
			row++;
		}
		container.setDecimalPts(numDecimalPts);
		container.setVarValues(varValues);
		container.setData(data);

		return;
	}

	public static void main(String[] args) {
		String test = "Filmstack:ono_40_70_40&Calculated Parameters:&1_Thickness[0.5 %]&2_Thickness[0.5 %]&3_Thickness[0.5 %]&Variable Parameters:&1_Thickness[10 - 40] 10&2_Thickness[10 - 40] 10&3_Thickness[10 - 40] 10&Measured Spectra:&Spec74:&Wavelength [190-800]nm,100 Pts.&Angle 74Deg&Measured Parameters:&  Cos(Delta),  Tan(Psi),&Noise Type:Correlated cern.jet.random.Normal(0.0,1.0) Corr= 0.5&Estimate Type: Conservative&Estimate Confidence: ? (68.3%) level&Number Of Trials: 50&Number Of Points: 2&1_Thickness,2_Thickness,3_Thickness,1_Thickness,2_Thickness,3_Thickness&10,10,10,189.8064,6.3539,183.935&13.3,10,10,142.6185,6.1342,184.6718";
		Handler.instance().configureLog();

		PseDataParser parser = new PseDataParser();
		parser.parseDataString(test);
	}


}
