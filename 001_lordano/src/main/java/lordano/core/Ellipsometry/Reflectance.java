/*
 * Reflection coefficient of p, s or unpolarized light whose significant digits come from the
 * configuration, read once per unit and cached until resetSDigits is called.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.util.Arrays;

import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
 * Reflection coefficient r (complex amplitude) of p (unit 0), s (1) or unpolarized (2) light.
 */
public class Reflectance extends BaseReflTrans
{
  static final long serialVersionUID = -6095526413412458716L;

  public final static String[] Label = { "Rp", "Rs", "R" };

  // properties: Rp 502, Rs 501, R 500
  private final static int[] SIGN_DIGIT_IDS = { TFProperties.DEFAULT_RP_DIGITS, TFProperties.DEFAULT_RS_DIGITS, TFProperties.DEFAULT_REFLECTANCE_DIGITS };
  /**
   * -1 means the digits for that unit have not been read from the configuration yet.
   */
  private static int[] signDigitCache = { -1, -1, -1 };

  public Reflectance()
  {
  }

  public Reflectance(int unit, double amplitude)
  {
    super(unit, amplitude);
  }

  public Reflectance(int unit, Complex value)
  {
    super(unit, value);
  }

  public Reflectance(Reflectance r)
  {
    super(r);
  }

  protected String getTypeName()
  {
    return "Reflectance";
  }

  /** digits of the percent value; a FRACTION format gets two more */
  public int getSignDigit(int format)
  {
    int sd = getSDigit(m_unit);
    // E.g. 3 configured digits for Rs give 5 for FRACTION and 3 for any other format.
    return (format == FRACTION) ? sd + 2 : sd;
  }

  public static int getSDigit(int unit)
  {
    // Out-of-range units get 4 without touching the cache or the configuration.
    if (unit < 0 || unit > 2)
      return 4;
    if (signDigitCache[unit] == -1)
      signDigitCache[unit] = TFPropMgr.instance().getConfig(null).getSignificantDigits(SIGN_DIGIT_IDS[unit]);
    return signDigitCache[unit];
  }

  public static void resetSDigits()
  {
    // After this, each unit's next getSDigit call rereads the configuration.
    signDigitCache = new int[Label.length];
    Arrays.fill(signDigitCache, -1);
  }
}
