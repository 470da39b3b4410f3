package lordano.utils;

import java.io.Serializable;
import java.util.Date;

/**
 * Contains static variables pertaining to the release build.
 */

public class Version implements Serializable  {

	  //year is number of years since 1900.
	public static int Year=108;
	public static int Month=1;
	public static int Day=2;
	public static final String version="3.1";

	/**
	 * Month is zero-based, as the deprecated java.util.Date constructor expects.
	 */
	public static Date getBuildDate() {
		return new Date(Year,Month,Day);
	}

	/**
	 * Gives MMDDYY from the zero-based Month plus one; the year is the last two digits of
	 * 1900+Year.
	 */
	public static String getBuildString() {
	  //year is number of years since 1900
	  //month day year format
		String year=String.valueOf(1900+Year).substring(2,4);
		String month, date;

		if ((Month+1)<10) month="0"+String.valueOf(Month+1);
		else month=String.valueOf(Month+1);
		if (Day<10) date="0"+String.valueOf(Day);
		else date=String.valueOf(Day);

			return month+date+year;
	}



	public static String getVersion(){
		return version;
	}

}
