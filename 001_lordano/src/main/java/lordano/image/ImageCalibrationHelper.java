package lordano.image;

import org.apache.commons.lang.StringUtils;

import lordano.utils.UtilsLeo;

public class ImageCalibrationHelper {
	public static final String[] UNITS = new String[]{"pixel","micron","mm", "cm", "inch"};
	public static final String[] SHORT_UNITS = new String[]{"pixs","\u03bcm","mm", "cm", "in"};

	public static final int PIXEL = 0;
	public static final int MICRON = 1;
	public static final int MM = 2;
	public static final int CM = 3;
	public static final int INCH = 4;
	
	/**
	 * Returns short display units
	 */
	public static String getShortDisplayUnit(String unit){
		String result = unit;
		int index;
		
		index = UtilsLeo.containString(UNITS, unit);
		if(index!=-1)
			result = SHORT_UNITS[index];
		return result;
	}
	
	
	/**
	 * If selected unit is simple pixel
	 */
	public static boolean isPixelUnit(String unit){
		boolean result = false;
		if(!StringUtils.isBlank(unit) && unit.equals(UNITS[0]))
			result = true;
		return result;
	}
	
	/**
	 * Get maximum number of digits for calibration units 
	 */
	public static int getSignDigit(String unit){
		int result = 0;
		if(unit.equals(UNITS[2])) // 3 after comma for mm
			result = 3;
		else if(unit.equals(UNITS[3])) // 4 after comma for cm
			result = 4;
		else if(unit.equals(UNITS[4]))// 4 after comma for inch
			result = 4;
		return result;
	}
	
	/**
	 * If supplied unit is one of the standard calibration units from UNITS[]
	 */
	public static boolean isConvertibleCalibration(String unit){
		boolean result = true;
		if(StringUtils.isBlank(unit) || unit.equals(UNITS[0])){
			result = false;
		}
		return result;
	}
	
	/**
	 * Convert given value between units 
	 */
	public static double convertUnit(double value, String currentUnit, String newUnit){
		// units conversions
		int cUnit = UtilsLeo.containString(UNITS, currentUnit);
		int nUnit = UtilsLeo.containString(UNITS, newUnit);
		double result = value;
		if(cUnit==-1 || cUnit==nUnit) return result;

		switch(nUnit){
			case PIXEL:
				result = 1; break;
			case MICRON:
				if(cUnit==MM)
					result*=1000.0; 
				else if(cUnit==CM)
					result*=10000.0;
				else if(cUnit==INCH)
					result*=25400.0;
				break;
			case MM:
				if(cUnit==MICRON)
					result*=0.001; 
				else if(cUnit==CM)
					result*=10.0;
				else if(cUnit==INCH)
					result*=25.40;
				break;
			case CM:
				if(cUnit==MICRON)
					result*=0.0001; 
				else if(cUnit==MM)
					result*=0.1;
				else if(cUnit==INCH)
					result*=2.54;
				break;
			case INCH:
				if(cUnit==MICRON)
					result/=25400.0; 
				else if(cUnit==MM)
					result/=25.40;
				else if(cUnit==CM)
					result/=2.54;
				break;
		}// end of switch
		return result;
	}// end of convertUnit
}
