/*
 * Keeps an angle in radians in m_value, converting on the way in and out: unit 0 is radians, unit
 * 1 degrees, and any other unit throws IllegalArgumentException. The number of significant digits
 * per unit is read from the configuration once and cached until resetSDigits clears the cache.
 * createParameter turns the current angle into a degree-valued fit parameter limited to a window
 * around it.
 */
package lordano.core.Ellipsometry;

import java.util.Arrays;

import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
 * An angle (e.g. of incidence) kept internally in radians; unit 0 is radians, unit 1 degrees.
 */
public class Angle extends ScalarParameter
{
  static final long serialVersionUID = -3016754331052290431L;

  public final static int RAD = 0;
  public final static int DEG = 1;

  public final static String[] Label = { "rad", "deg" };

  // significant digits: rad from property 556, deg from 555; -1 means not read yet
  private static int[] signDigitCache = { -1, -1 };
  /**
   * Indexed by unit, so entry RAD holds the radian digits property and entry DEG the degree one,
   * matching signDigitCache.
   */
  private final static int[] SIGN_DIGIT_IDS = { TFProperties.DEFAULT_ANGLE_DIGITS_RAD, TFProperties.DEFAULT_ANGLE_DIGITS_DEG };

  public Angle()
  {
    this(DEG, 0.0);
  }

  public Angle(int unit, double value)
  {
    setValue(unit, value);
  }

  /**
   * Only the radian value is copied; both angles then hold equal but independent doubles.
   */
  public Angle(Angle a)
  {
    m_value = a.m_value;
  }

  public void setValue(int unit, double value)
  {
    if (unit == RAD)
      m_value = value;
    else if (unit == DEG)
      m_value = Math.toRadians(value);
    else
      throw new IllegalArgumentException("Angle::Unknown unit: " + unit);
  }

  public double getValue(int unit)
  {
    if (unit == RAD)
      return m_value;
    if (unit == DEG)
      return Math.toDegrees(m_value);
    throw new IllegalArgumentException("Angle::Unknown unit: " + unit);
  }

  /** a fit parameter "Angle" holding this angle in degrees, limited to +/- 10 degrees */
  public Parameter createParameter()
  {
    double deg = getValue(DEG);
    Parameter p = new Parameter("Angle", deg);
    p.setUnit(DEG);
    p.setSignDigit(getSDigit(DEG));
    // The window is centred on the current angle, e.g. 65 degrees gives limits 55 to 75.
    p.setConstraintMin(deg - 10.0);
    p.setConstraintMax(deg + 10.0);
    return p;
  }

  public String[] getLabels()
  {
    return Label;
  }

  public int getDefaultUnit()
  {
    return DEG;
  }

  public int getSDigit(int unit)
  {
    // A unit outside 0..1 gets 4 digits without a configuration lookup.
    if (unit < 0 || unit >= SIGN_DIGIT_IDS.length)
      return 4;
    // The first call for a unit reads the configuration; later calls reuse the cached value until
    // resetSDigits.
    if (signDigitCache[unit] == -1)
      signDigitCache[unit] = TFPropMgr.instance().getConfig(null).getSignificantDigits(SIGN_DIGIT_IDS[unit]);
    return signDigitCache[unit];
  }

  public static void resetSDigits()
  {
    // Label.length is two, the same size as SIGN_DIGIT_IDS, so every unit is marked unread and
    // read again on its next use.
    signDigitCache = new int[Label.length];
    Arrays.fill(signDigitCache, -1);
  }

  public int getLabelDescriptorMatch(String name)
  {
    return UtilsLeo.containString(Label, name);
  }

  public String getLabelDescriptor(int unit)
  {
    // A unit outside 0..1 throws ArrayIndexOutOfBoundsException.
    return Label[unit];
  }

  protected String xmlTag()
  {
    return "Angle";
  }
}
