package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.util.Arrays;

import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
 * Transmission coefficient t (complex amplitude) of p (unit 0), s (1) or unpolarized (2) light.
 * Unlike Reflectance, the real-valued constructor takes the transmitted intensity as a fraction
 * (as measurement files give it) and keeps its square root as amplitude; its format is the one
 * getValue2() returns.
 */
public class Transmittance extends BaseReflTrans
{
  static final long serialVersionUID = 7359930263322357216L;

  public final static String[] Label = { "Tp", "Ts", "T" };

  // properties: Tp 504, Ts 505, T 503
  private final static int[] SIGN_DIGIT_IDS = { TFProperties.DEFAULT_TP_DIGITS, TFProperties.DEFAULT_TS_DIGITS, TFProperties.DEFAULT_TRANSMITTANCE_DIGITS };
  private static int[] signDigitCache = { -1, -1, -1 };

  public Transmittance(int unit, double intensity, int format)
  {
    super(unit, Math.sqrt(Math.max(0.0, intensity)));
    m_format = format;
  }

  public Transmittance(int unit, Complex value)
  {
    super(unit, value);
  }

  public Transmittance(Transmittance t)
  {
    super(t);
  }

  protected String getTypeName()
  {
    return "Transmittance";
  }

  public int getSignDigit(int format)
  {
    int sd = getSDigit(m_unit);
    return (format == FRACTION) ? sd + 2 : sd;
  }

  public static int getSDigit(int unit)
  {
    if (unit < 0 || unit > 2)
      return 4;
    if (signDigitCache[unit] == -1)
      signDigitCache[unit] = TFPropMgr.instance().getConfig(null).getSignificantDigits(SIGN_DIGIT_IDS[unit]);
    return signDigitCache[unit];
  }

  public static void resetSDigits()
  {
    signDigitCache = new int[Label.length];
    Arrays.fill(signDigitCache, -1);
  }
}
