package lordano.utils.parse;

import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.XY_Parameter;
import lordano.utils.UtilsLeo;

/**
 * Parses Beaglehole (PicoScan) measurement text into one X/Y ellipsometry spectrum, in the layout
 * of the SData files without their statistics. Records are separated by '&'. Header records hold
 * '#': "StaticData: Angle = 70" gives the fixed variable and "ColKey: Angle : X : Y" names the
 * columns (Angle, else Wavelength, for the variable). The data rows run to the next '#' record.
 * The source name (a file path or FileReaderUtil.NETWORK_SOURCE) becomes the comment, as
 * PicoScanParser keeps the original location.
 */
public class BilFileParser implements ParseMesFile {
	private static Category logger = Category.getInstance("lordano.utils.parse.BilFileParser");
	private String content;
	private String sourceName;

	public BilFileParser(String content, String sourceName) {
		this.content = content;
		this.sourceName = sourceName;
	}

	/**
	 * The first record must be a '#' record naming PicoScan. SData files match as well, so
	 * FileReaderUtil tries SDataPicoScanParser first.
	 */
	public static boolean isValidFormat(String content) {
		int end = content.indexOf('&');
		String first = (end == -1) ? content : content.substring(0, end);
		return first.indexOf('#') != -1 && first.indexOf("PicoScan") != -1;
	}

	public Vector parseMesFile() throws FileParsingException {
		ElliSpectrum spectrum = new ElliSpectrum();
		Vector selectParams = new Vector(2);
		selectParams.add("X");
		selectParams.add("Y");
		spectrum.setSelectParam(selectParams);
		spectrum.setID("meas");
		spectrum.setValueType(ElliSpectrum.ELLIPSOMETRY);
		spectrum.getAttributes().setValue("Original Location " + sourceName, 0);
		try {
			String[] records = StringUtils.split(content, '&');
			int xInd = -1, yInd = -1, varInd = -1;
			String varType = null;
			int i = 0;
			for (; i < records.length && records[i].indexOf('#') != -1; i++) {
				String rec = records[i];
				if (rec.indexOf("StaticData:") != -1) {
					String type = rec.substring(rec.indexOf(':') + 1, rec.indexOf('=')).trim();
					ParameterInter fixed = (ParameterInter) UtilsLeo.getInstance(type);
					fixed.setValue(1, UtilsLeo.stringToDouble(rec.substring(rec.indexOf('=') + 1).trim()));
					spectrum.setFixedVarType(type);
					spectrum.setFixedVarValue(fixed);
				} else if (rec.indexOf("ColKey") != -1) {
					String[] col = StringUtils.stripAll(StringUtils.split(rec.substring(rec.indexOf(':') + 1), ':'));
					xInd = UtilsLeo.containString(col, "X");
					yInd = UtilsLeo.containString(col, "Y");
					varType = "Angle";
					varInd = UtilsLeo.containString(col, varType);
					if (varInd == -1) {
						varType = "Wavelength";
						varInd = UtilsLeo.containString(col, varType);
					}
				}
			}
			// without a ColKey record the column lookups below fail
			spectrum.m_type = varType;
			for (; i < records.length && records[i].indexOf('#') == -1; i++) {
				String[] point = StringUtils.split(records[i]);
				ParameterInter var = (ParameterInter) UtilsLeo.getInstance(varType);
				var.setValue(1, UtilsLeo.stringToDouble(point[varInd]));
				spectrum.addPoint(var, new ElliVariable(new XY_Parameter(UtilsLeo.stringToDouble(point[xInd]), XY_Parameter.X),
						new XY_Parameter(UtilsLeo.stringToDouble(point[yInd]), XY_Parameter.Y)));
			}
		} catch (Exception e) {
			logger.error("Exception parsing Beaglehole measurement file", e);
			throw new FileParsingException(e.getMessage(), "Exception parsing Beaglehole measurement file");
		}
		Vector result = new Vector(1);
		result.add(new ElliSpectrum[] {spectrum});
		return result;
	}
}
