/*
 * Keeps a wavelength as a single Angstrom value and converts it on every get or set, so any unit
 * can be read back whatever unit it was set in. Length units scale by fixed factors, while eV and
 * 1/cm are reciprocal to the length. The significant digits per unit are read lazily from the
 * configuration and cached in a static array until resetSDigits clears it.
 */
package lordano.core.Ellipsometry;

import java.util.Arrays;

import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
 * A wavelength kept internally in Angstrom and read or set in any of the units of Label:
 * 0 Angstrom, 1 nm, 2 micrometer, 3 eV (photon energy), 4 1/cm (wavenumber).
 */
public class Wavelength extends ScalarParameter
{
  static final long serialVersionUID = 4512609856372085121L;

  public final static int ANGSTROM = 0;
  public final static int NM = 1;
  public final static int MICRON = 2;
  public final static int EV = 3;
  public final static int INV_CM = 4;

  public final static String[] Label = { "\u00c5", "nm", "\u00b5m", "eV", "1/cm" };
  public final static String[] Label_Descriptor = { "A", "nm", "um", "eV", "cm-1" };

  // h*c in eV*Angstrom
  private final static double HC = 12398.4193;

  // significant digits per unit, -1 means not read yet (properties 550..554)
  private static int[] signDigitCache = { -1, -1, -1, -1, -1 };

  public Wavelength()
  {
    // The default of 500 nm is stored as 5000 Angstrom.
    this(NM, 500.0);
  }

  public Wavelength(int unit, double value)
  {
    setValue(unit, value);
  }

  public Wavelength(Wavelength wl)
  {
    // The stored Angstrom value is copied directly, with no unit conversion.
    m_value = wl.m_value;
  }

  /** converts value given in unit to Angstrom (energies and wavenumbers of 0 give infinity) */
  public static double toAngstrom(int unit, double value)
  {
    switch (unit)
    {
      case ANGSTROM: return value;
      case NM:       return value * 10.0;
      case MICRON:   return value * 10000.0;
      // Energy and wavenumber are reciprocal to length, so the same formula converts in both
      // directions: 5000 Angstrom gives 12398.4193 / 5000 ≈ 2.48 eV and 1.0e8 / 5000 = 20000 1/cm,
      // and fromAngstrom mirrors this.
      case EV:       return HC / value;
      case INV_CM:   return 1.0e8 / value;
      default: throw new IllegalArgumentException("Wavelength::Unknown unit: " + unit);
    }
  }

  public static double fromAngstrom(int unit, double a)
  {
    switch (unit)
    {
      case ANGSTROM: return a;
      case NM:       return a / 10.0;
      case MICRON:   return a / 10000.0;
      case EV:       return HC / a;
      case INV_CM:   return 1.0e8 / a;
      default: throw new IllegalArgumentException("Wavelength::Unknown unit: " + unit);
    }
  }

  public void setValue(int unit, double value)
  {
    m_value = toAngstrom(unit, value);
  }

  public double getValue(int unit)
  {
    return fromAngstrom(unit, m_value);
  }

  public String[] getLabels()
  {
    return Label;
  }

  public int getDefaultUnit()
  {
    return NM;
  }

  public int getSDigit(int unit)
  {
    return getSignDigit(unit);
  }

  public static int getSignDigit(int unit)
  {
    // Units outside the table get 4 digits without consulting the configuration.
    if (unit < 0 || unit >= signDigitCache.length)
      return 4;
    if (signDigitCache[unit] == -1)
      signDigitCache[unit] = TFPropMgr.instance().getConfig(null).getSignificantDigits(TFProperties.DEFAULT_WAVELENGTH_DIGITS_ANGSTROM + unit);
    return signDigitCache[unit];
  }

  public static void resetSDigits()
  {
    // The -1 entries force the next getSignDigit call for each unit to read the configuration
    // again, for example after the settings change.
    signDigitCache = new int[Label.length];
    Arrays.fill(signDigitCache, -1);
  }

  public int getLabelDescriptorMatch(String name)
  {
    // The plain-text descriptors are tried first, and the display labels only when that lookup
    // gives -1, so both "um" and "µm" resolve to MICRON.
    int i = UtilsLeo.containString(Label_Descriptor, name);
    if (i == -1)
      i = UtilsLeo.containString(Label, name);
    return i;
  }

  public String getLabelDescriptor(int unit)
  {
    return Label_Descriptor[unit];
  }

  protected String xmlTag()
  {
    return "Wavelength";
  }
}
