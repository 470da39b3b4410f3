/*
 * Holds the build date and version string as instance fields, so an instance can be serialized;
 * the date is read back as a Date or as a six-digit MMDDYY string.
 */
package lordano.utils;

import java.io.Serializable;
import java.util.Date;

public class VersionId implements Serializable {
  //year is number of years since 1900.
  private int Year=108;
  private int Month=1;
  private int Day=2;
  public final String version="3.1";

  public Date getBuildDate() {
    return new Date(Year,Month,Day);
  }

  /**
   * With Year 108, Month 1, Day 2: year "2008" gives "08", month 1+1 becomes "02", day becomes
   * "02", result "020208".
   */
  public String getBuildString() {
    //year is number of years since 1900
    //month day year format
    String year=String.valueOf(1900+Year).substring(2,4);
    String month, date;

    if ((Month+1)<10) month="0"+String.valueOf(Month+1);
    else month=String.valueOf(Month+1);
    if (Day<10)date="0"+String.valueOf(Day);
    else date=String.valueOf(Day);

      return month+date+year;
  }

  public String getVersion(){
    return version;
  }

  /**
   * Setters take years since 1900 and a zero-based month, matching Date.
   */
  public void setYear(int year) {
    Year = year;
  }
  public void setMonth(int month) {
    Month = month;
  }
  public void setDate(int day) {
    Day = day;
  }

}
