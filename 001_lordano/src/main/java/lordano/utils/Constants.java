package lordano.utils;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.apache.commons.lang.StringUtils;

import VisualNumerics.math.Complex;

/**
 * Constants shared by the program: fonts, borders, directories, limits and
 * the confidence-level table used for fit confidence intervals.
 */
public class Constants {

  public static final String SEPARATOR = System.getProperty("line.separator");
  public static final String USER_DIR = System.getProperty("user.dir");
  public static final String LIBRARY_DIR = USER_DIR + File.separator + "library";
  public static final String PLUGIN_CONFIG_PATH = USER_DIR + File.separator + "init" + File.separator + "plugins.xml";
  /** class path folder of the icons, see Handler.getImage */
  public static final String icons_directory = "/images/";

  public static final Font title_font = new Font("Dialog", Font.BOLD, 12);
  public static final Font buttons_font = new Font("Dialog", Font.BOLD, 11);
  public static final Font list_font = new Font("Dialog", Font.PLAIN, 11);
  public static final Font lf_control_font = new Font("Dialog", Font.PLAIN, 11);

  /** values whose magnitude is below this are taken as zero */
  public static final double MIN = 1.0e-10;
  public static final double DIFF = 1.0e-6;
  /** a parameter limit at or beyond this is taken as no limit */
  public static final double MAX_CONSTRAINT = 1.0e30;

  public static final Complex re_unit = new Complex(1.0, 0.0);

  /** number formats offered for exported files */
  public static final Locale[] LOCALES = {Locale.US, Locale.UK, Locale.GERMANY, Locale.FRANCE, Locale.ITALY};

  /** confidence levels, index as used by MarqControl.setConfLevel (0 to 4) */
  public static final String[] Chi_CL_Label = {"68.3%", "95.4%", "99%", "99.73%", "99.99%"};

  /**
   * Square root of the chi-square quantile at each level of Chi_CL_Label (rows) for 1 to 10
   * fitted parameters (columns); the factor that scales the standard errors to confidence limits.
   */
  public static final double[][] Chi_CL = {
    {1.001, 1.516, 1.879, 2.173, 2.427, 2.654, 2.860, 3.051, 3.229, 3.397},
    {1.995, 2.482, 2.829, 3.113, 3.359, 3.580, 3.782, 3.969, 4.145, 4.310},
    {2.576, 3.035, 3.368, 3.644, 3.884, 4.100, 4.298, 4.482, 4.655, 4.818},
    {3.000, 3.439, 3.762, 4.031, 4.267, 4.479, 4.674, 4.855, 5.026, 5.187},
    {3.891, 4.292, 4.594, 4.849, 5.074, 5.278, 5.466, 5.642, 5.807, 5.964}
  };

  private static final Color HIGHLIGHT_COLOR = new Color(0, 0, 204);

  /**
   * Type 1: etched border with the given title (a TitledBorder); any other type: plain etched
   * border, the title is ignored.
   */
  public static Border getBorder(int type, String title) {
    if (type == 1) {
      return getTitledBorder(title, title_font);
    }
    return BorderFactory.createEtchedBorder();
  }

  public static TitledBorder getTitledBorder(String title, Font font) {
    TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
        title == null ? "" : title);
    if (font != null) border.setTitleFont(font);
    return border;
  }

  public static TitledBorder highLightBorder(TitledBorder border) {
    TitledBorder ret = getTitledBorder(border.getTitle(), title_font.deriveFont(Font.BOLD | Font.ITALIC));
    ret.setTitleColor(HIGHLIGHT_COLOR);
    return ret;
  }

  public static TitledBorder deHighLightBorder(TitledBorder border) {
    return getTitledBorder(border.getTitle(), title_font);
  }

  /** directory of the last measurement files, as kept in the current cache */
  public static String getMesDirectory() {
    return getCachedDirectory(Cache.MES_DIR);
  }

  public static String getBatchMesDirectory() {
    return getCachedDirectory(Cache.BATCH_MES_DIR);
  }

  public static String getImageDataExportDir() {
    return getCachedDirectory(Cache.IMAGE_EXPORT);
  }

  /** the cached directory, or the working directory when none is cached */
  private static String getCachedDirectory(String key) {
    String dir = (String) CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, key);
    return StringUtils.isBlank(dir) ? USER_DIR : dir;
  }
}
