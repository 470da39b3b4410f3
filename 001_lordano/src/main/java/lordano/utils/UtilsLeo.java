package lordano.utils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ParameterInter;

/**
 * Static helpers: number and string conversions and checks, array searches, reflection helpers
 * for the spectral quantity classes and window helpers.
 */
public class UtilsLeo {
  private static Category logger = Category.getInstance(UtilsLeo.class.getName());

  /** packages searched, in this order, for the short class names of getInstance/getArrayField */
  private static final String[] PACKAGES = {"lordano.core.Ellipsometry.", "lordano.core.Math."};
  private static final String DATE_FORMAT = "yyyy-MM-dd";
  private static final String FRAME_ICON = "lordano_ico_frame.gif";

  private static Frame s_frame;
  private static URLClassLoader s_pluginLoader;

  // ------------------------------------------------------------ numbers from text

  /**
   * Parses a number; surrounding blanks are ignored and a decimal comma is accepted ("1,5" gives
   * 1.5). Throws NumberFormatException (NullPointerException for null) when it is no number.
   */
  public static double stringToDouble(String s) throws NumberFormatException {
    String t = s.trim();
    try {
      return Double.parseDouble(t);
    } catch (NumberFormatException e) {
      if (t.indexOf(',') != -1 && t.indexOf('.') == -1 && t.indexOf(',') == t.lastIndexOf(','))
        return Double.parseDouble(t.replace(',', '.'));
      throw e;
    }
  }

  public static float stringToFloat(String s) throws NumberFormatException {
    return (float) stringToDouble(s);
  }

  public static boolean isDoubleString(String s) {
    if (s == null) return false;
    try {
      stringToDouble(s);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  public static boolean isFloatString(String s) {
    return isDoubleString(s) && isValidFloatNumber(stringToFloat(s));
  }

  /** True for a whole number in int range, such as "12" or "-3"; "12.0" is not. */
  public static boolean isIntegerString(String s) {
    if (s == null) return false;
    try {
      Integer.parseInt(s.trim());
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /** True for a number that is not negative; 0 passes. */
  public static boolean isPositiveNumber(String s) {
    return isDoubleString(s) && stringToDouble(s) >= 0;
  }

  /** True for a number within [min, max]. */
  public static boolean isValidDoubleString(String s, double min, double max) {
    if (!isDoubleString(s)) return false;
    double v = stringToDouble(s);
    return v >= min && v <= max;
  }

  /** True for a whole number within [min, max]. */
  public static boolean isValidIntegerString(String s, int min, int max) {
    if (!isIntegerString(s)) return false;
    int v = Integer.parseInt(s.trim());
    return v >= min && v <= max;
  }

  public static boolean isValidDoubleNumber(double d) {
    return !Double.isNaN(d) && !Double.isInfinite(d);
  }

  public static boolean isValidFloatNumber(float f) {
    return !Float.isNaN(f) && !Float.isInfinite(f);
  }

  /** Digits after the decimal point, e.g. 3 for "1.250" and for "1.250E-3". */
  public static int getNumDecimalPts(String s) {
    String t = s.trim();
    int e = Math.max(t.indexOf('e'), t.indexOf('E'));
    if (e != -1) t = t.substring(0, e);
    int dot = t.indexOf('.');
    return dot == -1 ? 0 : t.length() - dot - 1;
  }

  // ------------------------------------------------------------ numbers to text

  /** The value rounded to the given number of decimals. */
  public static double trimDouble(double d, int decimals) {
    if (!isValidDoubleNumber(d)) return d;
    return BigDecimal.valueOf(d).setScale(Math.max(decimals, 0), BigDecimal.ROUND_HALF_UP).doubleValue();
  }

  /** Fixed-point text with the given number of decimals and a decimal point, e.g. "1.50". */
  public static String trimDoubleToString(double d, int decimals) {
    if (!isValidDoubleNumber(d)) return String.valueOf(d);
    return BigDecimal.valueOf(d).setScale(Math.max(decimals, 0), BigDecimal.ROUND_HALF_UP).toPlainString();
  }

  /**
   * Like trimDoubleToString, but a non-zero value that would show as zero with these decimals
   * is written in scientific form, e.g. 1.0E-8 with 2 decimals gives "1.00E-8".
   */
  public static String trimSmallDoubleToString(double d, int decimals) {
    int dec = Math.max(decimals, 0);
    if (d == 0 || !isValidDoubleNumber(d) || Math.abs(d) >= 0.5 * Math.pow(10, -dec))
      return trimDoubleToString(d, dec);
    String s = String.format(Locale.US, "%." + dec + "E", d);
    int e = s.indexOf('E');
    return s.substring(0, e) + "E" + Integer.parseInt(s.substring(e + 1));
  }

  /** Text with the given number of decimals in the number format of locale, without grouping. */
  public static String formatDoubleLocale(double d, int decimals, Locale locale) {
    NumberFormat nf = NumberFormat.getNumberInstance(locale);
    nf.setGroupingUsed(false);
    nf.setMinimumFractionDigits(decimals);
    nf.setMaximumFractionDigits(decimals);
    return nf.format(d);
  }

  /** Milliseconds as "hh:mm:ss". */
  public static String convertElapsedTime(long millis) {
    long s = millis / 1000;
    return String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
  }

  /** Date as text, read back by convertStringToDate. */
  public static String getDateString(Date date) {
    return new SimpleDateFormat(DATE_FORMAT).format(date);
  }

  /** Date written by getDateString; null when the text is no such date. */
  public static Date convertStringToDate(String s) {
    if (s == null) return null;
    try {
      SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT);
      f.setLenient(false);
      return f.parse(s.trim());
    } catch (ParseException e) {
      logger.warn("Not a date: " + s);
      return null;
    }
  }

  /** The characters up to the first NUL, trimmed (text from native libraries). */
  public static String cleanCharArray(char[] chars) {
    int n = 0;
    while (n < chars.length && chars[n] != '\0') n++;
    return new String(chars, 0, n).trim();
  }

  // ------------------------------------------------------------ arithmetic and arrays

  public static boolean even(int n) {
    return n % 2 == 0;
  }

  public static boolean doubleEquals(double a, double b, double tolerance) {
    return Math.abs(a - b) <= tolerance;
  }

  public static double log10(double d) {
    return Math.log10(d);
  }

  /** Index of the largest value (the first one on ties), -1 for an empty array. */
  public static int maxIndex(double[] values) {
    int idx = -1;
    for (int i = 0; i < values.length; i++)
      if (idx == -1 || values[i] > values[idx]) idx = i;
    return idx;
  }

  public static int minIndex(double[] values) {
    int idx = -1;
    for (int i = 0; i < values.length; i++)
      if (idx == -1 || values[i] < values[idx]) idx = i;
    return idx;
  }

  /**
   * The index that follows index in the order of descending values (equal values by ascending
   * index); starting with maxIndex, repeated calls list every index once. -1 after the last.
   */
  public static int nextMaximum(int index, double[] values) {
    int next = -1;
    for (int i = 0; i < values.length; i++) {
      boolean after = values[i] < values[index] || (values[i] == values[index] && i > index);
      if (after && (next == -1 || values[i] > values[next])) next = i;
    }
    return next;
  }

  /** Indices of the rows that hold only zeros. */
  public static int[] checkForZeroRows(double[][] matrix) {
    int[] rows = new int[0];
    for (int i = 0; i < matrix.length; i++) {
      boolean zero = true;
      for (int j = 0; j < matrix[i].length && zero; j++) zero = matrix[i][j] == 0.0;
      if (zero) rows = org.apache.commons.lang.ArrayUtils.add(rows, i);
    }
    return rows;
  }

  public static double[] convertFloatToDouble(float[] values) {
    double[] ret = new double[values.length];
    for (int i = 0; i < values.length; i++) ret[i] = values[i];
    return ret;
  }

  public static Double[] wrapDouble(double[] values) {
    Double[] ret = new Double[values.length];
    for (int i = 0; i < values.length; i++) ret[i] = new Double(values[i]);
    return ret;
  }

  /** The values of an array of Numbers. */
  public static double[] unWrapDouble(Object[] values) {
    double[] ret = new double[values.length];
    for (int i = 0; i < values.length; i++) ret[i] = ((Number) values[i]).doubleValue();
    return ret;
  }

  /** A copy of array (null counts as empty) with value appended. */
  public static String[] addToArray(String[] array, String value) {
    return (String[]) org.apache.commons.lang.ArrayUtils.add(array, value);
  }

  public static double[] addToArray(double[] array, double value) {
    return org.apache.commons.lang.ArrayUtils.add(array, value);
  }

  // ------------------------------------------------------------ searches

  /** Index of the first entry equal to s, -1 if none. */
  public static int containString(String[] array, String s) {
    for (int i = 0; array != null && i < array.length; i++)
      if (array[i] != null && array[i].equals(s)) return i;
    return -1;
  }

  /** Index of the first entry equal to s ignoring case and surrounding blanks, -1 if none. */
  public static int searchString(String[] array, String s) {
    if (s == null) return -1;
    for (int i = 0; array != null && i < array.length; i++)
      if (array[i] != null && array[i].trim().equalsIgnoreCase(s.trim())) return i;
    return -1;
  }

  public static boolean matchString(String[] array, String s) {
    return containString(array, s) != -1;
  }

  /** Index of the first element equal to s, -1 if none. */
  public static int matchString(List list, String s) {
    for (int i = 0; list != null && i < list.size(); i++)
      if (list.get(i) != null && list.get(i).equals(s)) return i;
    return -1;
  }

  public static boolean containsString(List list, String s) {
    return matchString(list, s) != -1;
  }

  /** Index of value in array, -1 if none. */
  public static int containsInteger(int[] array, int value) {
    for (int i = 0; array != null && i < array.length; i++)
      if (array[i] == value) return i;
    return -1;
  }

  public static boolean hasDuplicate(String[] array) {
    for (int i = 0; i < array.length; i++)
      for (int j = i + 1; j < array.length; j++)
        if (array[i] == null ? array[j] == null : array[i].equals(array[j])) return true;
    return false;
  }

  // ------------------------------------------------------------ reflection

  private static Class findClass(String name) throws ClassNotFoundException {
    for (int i = 0; i < PACKAGES.length; i++) {
      try {
        return Class.forName(PACKAGES[i] + name);
      } catch (ClassNotFoundException e) {
        // try the next package
      }
    }
    return Class.forName(name);
  }

  /** A new instance of a spectral quantity class by short name, e.g. "Wavelength"; null if none. */
  public static Object getInstance(String name) {
    try {
      return findClass(name).newInstance();
    } catch (Throwable t) {
      logger.error("Can not create an instance of " + name, t);
      return null;
    }
  }

  /** A new instance of the fully named class; null if it can not be made. */
  public static Object getInstanceFull(String className) {
    return getInstanceFull(className, null);
  }

  /**
   * As getInstanceFull(String); with withParameters true a constructor taking the application
   * frame is used, if the class has one.
   */
  public static Object getInstanceFull(String className, Boolean withParameters) {
    try {
      Class c;
      try {
        c = Class.forName(className);
      } catch (ClassNotFoundException e) { // a plug-in loaded in this session: its jars in library/
        c = Class.forName(className, true, pluginClassLoader());
      }
      if (withParameters != null && withParameters.booleanValue()) {
        Constructor[] cons = c.getConstructors();
        for (int i = 0; i < cons.length; i++) {
          Class[] types = cons[i].getParameterTypes();
          if (types.length == 1 && types[0].isAssignableFrom(JFrame.class))
            return cons[i].newInstance(new Object[] {getJFrame()});
        }
      }
      return c.newInstance();
    } catch (Throwable t) {
      logger.error("Can not create an instance of " + className, t);
      return null;
    }
  }

  /** A loader of the plug-in jars in the library folder of the working folder. */
  private static synchronized ClassLoader pluginClassLoader() throws MalformedURLException {
    File[] jars = new File(Constants.USER_DIR, "library").listFiles();
    List urls = new ArrayList();
    for (int i = 0; jars != null && i < jars.length; i++)
      if (jars[i].getName().endsWith(".jar"))
        urls.add(jars[i].toURI().toURL());
    URL[] found = (URL[]) urls.toArray(new URL[urls.size()]);
    if (s_pluginLoader == null || !Arrays.equals(s_pluginLoader.getURLs(), found))
      s_pluginLoader = new URLClassLoader(found, UtilsLeo.class.getClassLoader());
    return s_pluginLoader;
  }

  /** The static String[] field of a spectral quantity class, e.g. ("Angle", "Label"). */
  public static String[] getArrayField(String className, String field) {
    try {
      return (String[]) findClass(className).getField(field).get(null);
    } catch (Throwable t) {
      logger.error("No field " + field + " in " + className, t);
      return null;
    }
  }

  public static String getUnitLabel(String className, int unit) {
    return getArrayField(className, "Label")[unit];
  }

  /** Index of label among the labels of the class, -1 if none. */
  public static int getUnitMatch(String className, String label) {
    return containString(getArrayField(className, "Label"), label);
  }

  /** Significant digits of the quantity in the given unit. */
  public static int getSignDigit(String className, int unit) {
    return ((ParameterInter) getInstance(className)).getSDigit(unit);
  }

  // ------------------------------------------------------------ windows

  /** Shared owner frame of the dialogs; null in headless mode. */
  public static synchronized Frame getFrame() {
    if (GraphicsEnvironment.isHeadless()) return null;
    if (s_frame == null) {
      s_frame = new Frame();
      setFrameIcon(s_frame);
    }
    return s_frame;
  }

  /** A new frame with the program icon; the caller owns and disposes it. */
  public static JFrame getJFrame() {
    JFrame frame = new JFrame();
    setFrameIcon(frame);
    return frame;
  }

  public static void setFrameIcon(Window window) {
    ImageIcon icon = Handler.instance().getImage(FRAME_ICON);
    if (icon != null) window.setIconImage(icon.getImage());
  }

  public static void centerDialog(Window window) {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension size = window.getSize();
    window.setLocation(Math.max(0, (screen.width - size.width) / 2),
                       Math.max(0, (screen.height - size.height) / 2));
  }

  /** Sizes the dialog to half the screen. */
  public static void sizeDialog(JDialog dialog) {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    dialog.setSize(screen.width / 2, screen.height / 2);
  }

  /** Sizes the window to the given percentages of the screen and centres it. */
  public static void sizeCenterDialog(Window window, int widthPercent, int heightPercent) {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    window.setSize(screen.width * widthPercent / 100, screen.height * heightPercent / 100);
    centerDialog(window);
  }

  /**
   * Keeps window bounds across showings in the DIALOG_SIZES part of the current cache, keyed by
   * the window class. On hiding the bounds are stored; on showing stored bounds are applied.
   * Returns true when stored bounds were applied (or stored), false when the caller should place
   * the window itself.
   */
  public static boolean visibleWindowAlt(boolean visible, Window window) {
    Cache cache = CacheMgr.instance().getCurrentCache();
    String key = window.getClass().getName();
    if (!visible) {
      if (!window.isVisible()) return false;
      cache.addCacheRecord(Cache.DIALOG_SIZES, key, window.getBounds());
      return true;
    }
    Object bounds = cache.getRecord(Cache.DIALOG_SIZES, key);
    if (!(bounds instanceof Rectangle)) return false;
    window.setBounds((Rectangle) bounds);
    return true;
  }

  /** The component painted into an image of its size. */
  public static Image Component2Image(JComponent component) {
    BufferedImage img = new BufferedImage(Math.max(component.getWidth(), 1),
        Math.max(component.getHeight(), 1), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    component.paint(g);
    g.dispose();
    return img;
  }
}
