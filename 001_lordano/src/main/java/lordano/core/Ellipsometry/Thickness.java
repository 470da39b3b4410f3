package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.Arrays;

import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
 * A layer thickness in one of the units Angstrom (0), nm (1) or micrometer (2). The value is
 * stored in Angstrom.
 */
public class Thickness implements Serializable, Cloneable
{
  static final long serialVersionUID = -4102279383561540937L;

  public final static int ANGSTROM = 0;
  public final static int NM = 1;
  public final static int MICRON = 2;

  public final static String[] Label = {"\u00C5", "nm", "\u00B5m"};

  // size of each unit in Angstrom
  private final static double[] factor = {1.0, 10.0, 10000.0};

  // significant digits per unit, -1 means not read from the configuration yet
  private static int[] signDigitCache = {-1, -1, -1};

  private double m_value;

  public Thickness(int unit, double value)
  {
    setValue(unit, value);
  }

  public double getValue(int unit)
  {
    return m_value / factor[unit];
  }

  public void setValue(int unit, double value)
  {
    m_value = value * factor[unit];
  }

  /** Converts value from unit from to unit to. */
  public static double convertUnits(double value, int from, int to)
  {
    return value * factor[from] / factor[to];
  }

  public static int getSignDigit(int unit)
  {
    if (signDigitCache[unit] == -1)
      signDigitCache[unit] = TFPropMgr.instance().getConfig(null).getSignificantDigits(TFProperties.DEFAULT_THICKNESS_DIGITS_ANGSTROM + unit);
    return signDigitCache[unit];
  }

  public static void resetSDigits()
  {
    signDigitCache = new int[Label.length];
    Arrays.fill(signDigitCache, -1);
  }

  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
