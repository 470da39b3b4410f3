package lordano.utils.parse;

import java.io.File;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.XY_Parameter;
import lordano.utils.UtilsLeo;

/**
 * Parses PicoScan SData text into one ellipsometry spectrum. Records are separated by '&', not by
 * newlines.
 */
public class SDataPicoScanParser implements ParseMesFile{
	private static Category logger = Category.getInstance("lordano.utils.parse.SDataPicoScanParser");
	private String content;
	private Vector selectParams;
	

	public SDataPicoScanParser(File file) {
		content = FileReaderHelper.readFileToString(file);
		initSelectParams();
	}

	public SDataPicoScanParser(String fileContent) {
		content = fileContent;
		initSelectParams();
	}

	public Vector parseMesFile() throws FileParsingException {
		Vector result = new Vector(1);
		// StringUtils.split drops empty tokens, so "a&&b" gives two records and blank records
		// never reach the loops below.
		String[] linesArray = StringUtils.split(content,'&');
		int maxind = linesArray.length;
		ElliSpectrum measSpectrum;
		measSpectrum = new ElliSpectrum();
		measSpectrum.setSelectParam(selectParams);
		measSpectrum.setID("meas");
		measSpectrum.setValueType(ElliSpectrum.ELLIPSOMETRY);
		ElliSpectrum.SpecAttribution sAtrr = measSpectrum.getAttributes();
		
		try {
			int ind = 0;
			int multiindex = 0;
			int fixedindex = 0;
			int timeind = 0;
			ParameterInter coordObject1 = null;
			int ind1 = 0;
			int listnum;
			String fixedValueStr;
			String coordName1 = "Angle";
			
			//Read file Header
			for (; linesArray[ind].indexOf('#') != -1; ind++) {
				// Header records all contain '#'. The loop stops at the first record without one,
				// or just past BeginBatch. If every record has '#', indexing runs past the array
				// and the catch below reports it.
				if (!(linesArray[ind].indexOf("MeasurementName") == -1)) {
					sAtrr.setValue((linesArray[ind].substring((linesArray[ind].indexOf('=') + 1 ))), 6);//set Spectrum Attributes
				} else if (!(linesArray[ind].indexOf("StaticData:") == -1)) {
					// A record like "#StaticData: Angle = 70" gives the type name "Angle" and the
					// value text "70".
					fixedValueStr = (linesArray[ind].substring(linesArray[ind].indexOf(':') + 1 , linesArray[ind].indexOf('=')))
						.trim();
					coordObject1 = (ParameterInter) UtilsLeo.getInstance(fixedValueStr);
					coordObject1.setValue(1,UtilsLeo.stringToDouble((linesArray[ind].substring(linesArray[ind].indexOf('=') + 1)).trim()));
					measSpectrum.setFixedVarType(fixedValueStr);
					measSpectrum.setFixedVarValue(coordObject1);
				} else if (!(linesArray[ind].indexOf("ColKey") == -1)) {
					// Column names after the first ':' are ':'-separated and stripped, and each
					// data column is found by its name. Without a ColKey record all indices stay
					// 0, so every value comes from the first column.
					String[] col = (StringUtils.stripAll(StringUtils.split(linesArray[ind].substring(linesArray[ind].indexOf(':') + 1), ':')));
					multiindex = (UtilsLeo.containString(col, "MeanX"));
					fixedindex = (UtilsLeo.containString(col, "MeanY"));
					timeind = (UtilsLeo.containString(col, "Time"));
					ind1= (UtilsLeo.containString(col, "Angle"));
					measSpectrum.m_type = "Angle";
					if (ind1 == -1) {// no angle column: fall back to wavelength
						ind1= (UtilsLeo.containString(col, "Wavelength"));
						coordName1="Wavelength";
						measSpectrum.m_type = "Wavelength";
					}
				} else if (!(linesArray[ind].indexOf("BeginBatch") == -1)) {
					//start reading data:
					ind++;
					break;
				}
			}

			// here we read the data body
			ParameterInter firstCoord = null;
			ParameterInter secondCoord = null;
			// The body ends at the first record containing '#', or at the end of the content.
			for (listnum = ind; listnum < maxind && linesArray[listnum].indexOf('#') == -1 ; listnum++) {
				// Fields are whitespace-separated. A row shorter than the highest column index
				// throws and aborts the whole parse.
				String[] point = StringUtils.split(linesArray[listnum]);
				String timeValueStr = point[timeind];
				String onePointFirstValue = point[multiindex];
				String onePointSecondValue = point[fixedindex];
				String onePointThirdValue = point[ind1];
				ParameterInter dataObject1= (ParameterInter) UtilsLeo.getInstance(coordName1);
				dataObject1.setValue(1,UtilsLeo.stringToDouble(onePointThirdValue));

				// MeanX and MeanY become the two ellipsometry values, with indices 0 and 1. The
				// Time column is passed alongside the coordinate.
				measSpectrum.addPoint(dataObject1, new ElliVariable(new XY_Parameter(UtilsLeo.stringToDouble(onePointFirstValue), 0), new XY_Parameter(UtilsLeo.stringToDouble(onePointSecondValue), 1)), null, null,UtilsLeo.stringToDouble(timeValueStr), true);
			}
			// Callers receive a Vector whose single element is a one-spectrum array.
			ElliSpectrum[] tmp = new ElliSpectrum[1];
			tmp[0] = measSpectrum;
			result.add(tmp);	
		}catch(Exception e){
			logger.error("Exception parsing SData measurment file",e);
			throw new FileParsingException(e.getMessage() , "Exception parsing SData measurment file");
		}
		return result;
	}
	
	
	/**
	 * Only the first '&' record is checked for both markers. Content with no '&' is not valid.
	 */
	public static boolean isValidFormat(String fileContent) {
		if (fileContent.indexOf('&') == -1) return false;
		String firstStr = fileContent.substring(0,fileContent.indexOf('&'));
		return (firstStr.indexOf("PicoScan") != -1 && firstStr.indexOf("StatsVersion") != -1);
		}

	private void initSelectParams(){
		selectParams = new Vector(3); //Default value
		selectParams.add("X");
		selectParams.add("Y");
	}	
}
