/*
 * Parses a PicoScan statistics export into one ellipsometry spectrum of X/Y points. The text is
 * split on '&' into records. Leading records that contain '#' form the header: they set the
 * measurement name, the fixed (static) parameter and the column positions, and the header ends
 * after BeginBatch. The following records are whitespace-separated data rows, read until the next
 * '#' record or the end of the text. The result is a one-element Vector holding a one-element
 * ElliSpectrum array.
 */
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

public class SDataPicoScanParser implements ParseMesFile{
	private static Category logger = Category.getInstance("lordano.utils.parse.SDataPicoScanParser");
	private String content;
	/**
	 * Names handed to the spectrum through setSelectParam; both constructors fill it with X and Y.
	 */
	private Vector selectParams;
	

	public SDataPicoScanParser(File file) {
		content = FileReaderHelper.readFileToString(file);
		initSelectParams();
	}

	public SDataPicoScanParser(String fileContent) {
		content = fileContent;
		initSelectParams();
	}

	/**
	 * Any failure, such as a missing column or an unparsable number, is logged and rethrown as
	 * FileParsingException.
	 */
	public Vector parseMesFile() throws FileParsingException {
		Vector result = new Vector(1);
		// Each '&'-separated record is handled as one logical line of the file.
		String[] linesArray = StringUtils.split(content,'&');
		int maxind = linesArray.length;
		ElliSpectrum measSpectrum;
		measSpectrum = new ElliSpectrum();
		measSpectrum.setSelectParam(selectParams);
		measSpectrum.setID("meas");
		measSpectrum.setValueType(ElliSpectrum.ELLIPSOMETRY);
		ElliSpectrum.SpecAttribution attrs = measSpectrum.getAttributes();
		
		try {
			int ind = 0;
			// The column indices stay 0 if no ColKey record is seen, so every value would then
			// come from the first column.
			int meanXInd = 0;
			int meanYInd = 0;
			int timeind = 0;
			ParameterInter fixedValue = null;
			int coordInd = 0;
			int listnum;
			String fixedType;
			String coordName = "Angle";
			
			//Read file Header
			for (; linesArray[ind].indexOf('#') != -1; ind++) {
				// The checks run in this order and the first match wins, so a record naming two
				// keys is handled only as the earlier one.
				if (!(linesArray[ind].indexOf("MeasurementName") == -1)) {
					attrs.setValue((linesArray[ind].substring((linesArray[ind].indexOf('=') + 1 ))), 6);//set Spectrum Attributes
				} else if (!(linesArray[ind].indexOf("StaticData:") == -1)) {
					// The type name lies between the first ':' and the first '='. For example,
					// "#StaticData: Wavelength = 632.8" gives the type "Wavelength" and the value
					// 632.8, stored in slot 1.
					fixedType = (linesArray[ind].substring(linesArray[ind].indexOf(':') + 1 , linesArray[ind].indexOf('=')))
						.trim();
					fixedValue = (ParameterInter) UtilsLeo.getInstance(fixedType);
					fixedValue.setValue(1,UtilsLeo.stringToDouble((linesArray[ind].substring(linesArray[ind].indexOf('=') + 1)).trim()));
					measSpectrum.setFixedVarType(fixedType);
					measSpectrum.setFixedVarValue(fixedValue);
				} else if (!(linesArray[ind].indexOf("ColKey") == -1)) {
					// The text after the first ':' is split on ':' and trimmed. For "#ColKey: Time
					// : MeanX : MeanY : Angle" this gives Time=0, MeanX=1, MeanY=2 and Angle=3.
					String[] col = (StringUtils.stripAll(StringUtils.split(linesArray[ind].substring(linesArray[ind].indexOf(':') + 1), ':')));
					meanXInd = (UtilsLeo.containString(col, "MeanX"));
					meanYInd = (UtilsLeo.containString(col, "MeanY"));
					timeind = (UtilsLeo.containString(col, "Time"));
					coordInd= (UtilsLeo.containString(col, "Angle"));
					measSpectrum.m_type = "Angle";
					if (coordInd == -1) {// no angle column: fall back to wavelength
						coordInd= (UtilsLeo.containString(col, "Wavelength"));
						coordName="Wavelength";
						measSpectrum.m_type = "Wavelength";
					}
				} else if (!(linesArray[ind].indexOf("BeginBatch") == -1)) {
					//start reading data:
					ind++;
					// The increment above moves past the BeginBatch record itself. Because break
					// skips the loop's own step, leaving it out would start the body on a '#'
					// record and read no points.
					break;
				}
			}

			// here we read the data body
			// The body ends at the first record containing '#', or at the end of the content.
			for (listnum = ind; listnum < maxind && linesArray[listnum].indexOf('#') == -1 ; listnum++) {
				// Fields are split on whitespace and picked by the ColKey positions. With the
				// header above, "0.5 0.12 0.34 45" gives time 0.5, X 0.12, Y 0.34 and angle 45.
				String[] point = StringUtils.split(linesArray[listnum]);
				String timeValueStr = point[timeind];
				String onePointFirstValue = point[meanXInd];
				String onePointSecondValue = point[meanYInd];
				String onePointThirdValue = point[coordInd];
				// A new coordinate object is made for each point, so no two points share one.
				ParameterInter coord= (ParameterInter) UtilsLeo.getInstance(coordName);
				coord.setValue(1,UtilsLeo.stringToDouble(onePointThirdValue));

				measSpectrum.addPoint(coord, new ElliVariable(new XY_Parameter(UtilsLeo.stringToDouble(onePointFirstValue), XY_Parameter.X), new XY_Parameter(UtilsLeo.stringToDouble(onePointSecondValue), XY_Parameter.Y)), null, null,UtilsLeo.stringToDouble(timeValueStr), true);
			}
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
