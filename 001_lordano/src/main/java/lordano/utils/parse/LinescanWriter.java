/*
 * Turns a list of per-column double arrays into a text export with a header and one line per
 * position. The constructor copies the data, then exportData asks the base class for a target
 * file, picks per-column decimal digits and units, and builds the header and rows in one buffer
 * before handing it to writeData.
 */
package lordano.utils.parse;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * Exports calculation results from linescan to human readable file
 * 
 */

public class LinescanWriter extends FileWriterBase {
    
	private static Category log = Category.getInstance(LinescanWriter.class);
	/**
	 * Outer index is the column (one array per list entry); inner index is the position along the
	 * scan.
	 */
	double[][] data;
	/**
	 * Flattened x,y pairs, two entries per position; when null, rows and header leave out the
	 * position columns.
	 */
	int[] positions;
	String[] columnNames;
	int[] decimalDigits=new int[]{1};
	String[] units=null;
	String sourceName;
	Parameter[] parameters;

  public LinescanWriter(List data, String[] columnNames, int[] positions,
                        String sourceFilePath, Parameter[] parameters) {
    this.positions=positions;
    copyData(data);
    sourceName=sourceFilePath;
    this.parameters=parameters;
    this.columnNames=columnNames;
  }

  private void copyData(List source) {
    int size = source.size();
    // Throws on an empty list because of get(0); each row is then reallocated to its own length,
    // so rows may differ in size.
    data = new double[size][((double[])source.get(0)).length];
    for(int i=0; i<size; i++) {
      double[] d=(double[])source.get(i);
      data[i] = new double[d.length];
      System.arraycopy(d, 0, data[i], 0, d.length);
    }
  }

  /**
	 * Exports data to file
	 */
	public boolean exportData() {
		File outputFile = super.getFile(IMAGE_CALCULATION);
		if(outputFile==null) return false;
		boolean success;
		try {
			// Without parameters every column gets one decimal digit and units keep whatever value
			// they already hold.
			if(parameters != null) {
				loadParameterFormats();
			} else {
				decimalDigits = new int[columnNames.length];
				Arrays.fill(decimalDigits,1);
			}
			StringBuffer buffer = new StringBuffer();
			writeHeader(buffer);
			writeRows(buffer);
			success = writeData(outputFile, buffer.toString());
		} catch (Exception e) {
			log.error("Problem exporting calculated data",e);
			success = false;
		}
		return success;
	}
	
	
	/** Writes one line per position with the values of all columns */
	private void writeRows(StringBuffer buffer) {
		int length = data.length;
		int positionEntries = 2*data[0].length;
		// One output line per entry of the first column: for data of 2 columns by 3 positions,
		// three lines of two values each are written.
		for(int i=0; i<positionEntries/2; i++) {
			//---	each i<=>position
			if(positions!=null) {
				buffer.append(positions[2*i]);	
				buffer.append("   ");
				buffer.append(positions[2*i+1]);
				buffer.append("   ");
			}
			for (int j = 0; j < length; j++) {
				//---	each j<=>parameter
				buffer.append(UtilsLeo.trimDoubleToString(data[j][i],decimalDigits[j]));
				buffer.append("   ");
			}
			buffer.append(SEPARATOR);
		}
	}

	/** Generates header
	 * 
	 * @param buffer
	 */
	private void writeHeader(StringBuffer buffer) {
		buffer.append("Calculation results export from the linescan");
		buffer.append(SEPARATOR);
		if(!StringUtils.isEmpty(sourceName)) {
			buffer.append(new StringBuffer("Original measurement data: ")
			 .append(sourceName).toString());
			buffer.append(SEPARATOR);
		}
		buffer.append(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(new Date()));
		buffer.append(SEPARATOR);
		//---	write all the valueTypes
		if(positions!=null) {
			buffer.append("X-pos:");
			buffer.append("   ");
			buffer.append("Y-pos:");
			buffer.append("   ");
		}
		//--- print out column labels
		for (int i = 0; i < columnNames.length; i++) {
			buffer.append(columnNames[i]);
			// Units are indexed by column name, so the units array must be at least as long as
			// columnNames.
			if(units!=null) {
			    buffer.append('[');
                buffer.append(units[i]);
                buffer.append(']');
			}
			buffer.append("   ");
		}
		
		buffer.append(SEPARATOR);
	}

	/** Takes decimal digits and unit labels from the parameters */
	private void loadParameterFormats() {
		int length = parameters.length;
		decimalDigits = new int[length];
		units = new String[length];
		for (int i = 0; i < length; i++) {
			decimalDigits[i] = parameters[i].getSignDigit();
			units[i] = parameters[i].getUnitLabel();
		}
	}
}
