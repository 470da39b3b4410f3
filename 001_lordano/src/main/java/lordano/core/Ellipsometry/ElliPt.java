package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;

import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFProperties;

/**
 * One measured or calculated scalar: the value of the quantity Label[unit] at a wavelength and an
 * angle of incidence, with its standard deviation and fit weight. Intensities (R, T) are in
 * percent, angles (Delta, Psi, phases) in degrees. The unit codes are those that
 * ElliDerivConstants.convertElliPtType maps; codes below 11 are reflection quantities, the others
 * transmission ones.
 */
public class ElliPt implements Serializable, Cloneable
{
  static final long serialVersionUID = -2207413470358211376L;

  public final static int NORMAL_REFLECTANCE = 0;
  public final static int RP = 1;
  public final static int RS = 2;
  public final static int DELTA = 3;
  public final static int PSI = 4;
  public final static int COS_DELTA = 5;
  public final static int TAN_PSI = 6;
  public final static int X = 7;
  public final static int Y = 8;
  public final static int PHASE_RP = 9;
  public final static int PHASE_RS = 10;
  public final static int NORMAL_TRANSMITTANCE = 11;
  public final static int TP = 12;
  public final static int TS = 13;
  public final static int PHASE_TP = 14;
  public final static int PHASE_TS = 15;
  public final static int DELTA_T = 16;
  public final static int PSI_T = 17;
  public final static int COS_DELTA_T = 18;
  public final static int TAN_PSI_T = 19;
  public final static int X_T = 20;
  public final static int Y_T = 21;

  public final static String[] Label =
  {
    "Normal Reflectance", "Rp", "Rs", "Delta", "Psi", "CosDelta", "TanPsi", "X", "Y",
    "Phase_Rp", "Phase_Rs", "Normal Transmittance", "Tp", "Ts", "Phase_Tp", "Phase_Ts",
    "Delta_T", "Psi_T", "CosDelta_T", "TanPsi_T", "X_T", "Y_T"
  };

  protected double m_value;
  protected int m_unit;
  protected Angle m_angle;
  protected Wavelength m_wl;
  protected double m_sd = 1.0;
  protected double m_weight = 1.0;
  protected int m_bidrant = 1; // 2: Delta measured between 180 and 360 degrees
  // fit parameter standing for the fixed angle (degrees) or wavelength (nm) of this point
  protected Parameter m_fixedParam;

  public ElliPt(double value, int unit, Angle angle, Wavelength wl)
  {
    m_value = value;
    m_unit = unit;
    m_angle = angle;
    m_wl = wl;
  }

  /** copy with its own angle and wavelength; the fixed parameter is shared */
  public ElliPt(ElliPt pt)
  {
    m_value = pt.m_value;
    m_unit = pt.m_unit;
    m_angle = new Angle(pt.m_angle);
    m_wl = new Wavelength(pt.m_wl);
    m_sd = pt.m_sd;
    m_weight = pt.m_weight;
    m_bidrant = pt.m_bidrant;
    m_fixedParam = pt.m_fixedParam;
  }

  public double getValue()
  {
    return m_value;
  }

  public int getUnit()
  {
    return m_unit;
  }

  public void setValue(int unit, double value)
  {
    m_unit = unit;
    m_value = value;
  }

  /**
   * Computes the value of quantity unit from the p and s coefficients (rp, rs for reflection
   * units, tp, ts for transmission units). Delta is brought to the range of a measured point with
   * the given bidrant, in the same way ElliAngle reads measured angles.
   */
  public void setValue(int unit, Complex p, Complex s, int bidrant)
  {
    m_unit = unit;
    m_bidrant = bidrant;
    double ip = p.re * p.re + p.im * p.im;
    double is = s.re * s.re + s.im * s.im;
    Complex rho = Complex.divide(p, s);
    double tanPsi = Complex.abs(rho);
    switch (unit)
    {
      case NORMAL_REFLECTANCE:
      case NORMAL_TRANSMITTANCE:
        m_value = 50.0 * (ip + is);
        break;
      case RP:
      case TP:
        m_value = 100.0 * ip;
        break;
      case RS:
      case TS:
        m_value = 100.0 * is;
        break;
      case DELTA:
      case DELTA_T:
        m_value = toDelta(Math.atan2(rho.im, rho.re), bidrant);
        break;
      case PSI:
      case PSI_T:
        m_value = toPsi(Math.atan(tanPsi));
        break;
      case COS_DELTA:
      case COS_DELTA_T:
        m_value = (tanPsi != 0.0) ? rho.re / tanPsi : 0.0;
        break;
      case TAN_PSI:
      case TAN_PSI_T:
        m_value = tanPsi;
        break;
      case X:
      case X_T:
        m_value = 2.0 * rho.re / (1.0 + tanPsi * tanPsi);
        break;
      case Y:
      case Y_T:
        m_value = 2.0 * rho.im / (1.0 + tanPsi * tanPsi);
        break;
      case PHASE_RP:
      case PHASE_TP:
        m_value = phase(p);
        break;
      case PHASE_RS:
      case PHASE_TS:
        m_value = phase(s);
        break;
      default:
        throw new IllegalArgumentException("ElliPt::Unknown unit: " + unit);
    }
  }

  private static double phase(Complex c)
  {
    double ph = Math.toDegrees(Math.atan2(c.im, c.re));
    return (ph < 0.0) ? ph + 360.0 : ph;
  }

  /** delta (radians, any branch) to degrees in [0, 180], or (180, 360) for bidrant 2 with the "full" convention */
  static double toDelta(double delta, int bidrant)
  {
    double d = Math.toDegrees(Math.acos(Math.cos(delta)));
    if (bidrant == 2 && TFProperties.Delta_Convention.equals("full"))
      d = 360.0 - d;
    return d;
  }

  /** psi (radians in [0, pi/2]) to degrees, folded below 45 degrees with the "half" convention */
  static double toPsi(double psi)
  {
    if (psi > Math.PI / 4. && TFProperties.Psi_Convention.equals("half"))
      psi = Math.PI / 2. - psi;
    return Math.toDegrees(psi);
  }

  public int getBidrant()
  {
    return m_bidrant;
  }

  public void setBidrant(int bidrant)
  {
    m_bidrant = bidrant;
  }

  /** The angle of incidence; a fixed angle parameter (degrees) overrides the stored value. */
  public Angle getAngle()
  {
    if (m_fixedParam != null && m_fixedParam.getName().startsWith("Angle"))
      m_angle.setValue(Angle.DEG, m_fixedParam.getValue());
    return m_angle;
  }

  /** The wavelength; a fixed wavelength parameter (nm) overrides the stored value. */
  public Wavelength getWavelength()
  {
    if (m_fixedParam != null && m_fixedParam.getName().startsWith("Wavelength"))
      m_wl.setValue(Wavelength.NM, m_fixedParam.getValue());
    return m_wl;
  }

  public void setFixedMesParameter(Parameter p)
  {
    m_fixedParam = p;
  }

  public double getSD()
  {
    return m_sd;
  }

  public void setSD(double sd)
  {
    m_sd = sd;
  }

  public double getWeight()
  {
    return m_weight;
  }

  public void setWeight(double weight)
  {
    m_weight = weight;
  }

  /** the value with digits decimals; -1 takes the configured digits of the quantity */
  public String getDisplayString(int digits)
  {
    return UtilsLeo.trimDoubleToString(m_value, (digits < 0) ? getSignDigit() : digits);
  }

  public int getSignDigit()
  {
    switch (m_unit)
    {
      case NORMAL_REFLECTANCE: return Reflectance.getSDigit(BaseReflTrans.NORMAL);
      case RP:                 return Reflectance.getSDigit(BaseReflTrans.P);
      case RS:                 return Reflectance.getSDigit(BaseReflTrans.S);
      case NORMAL_TRANSMITTANCE: return Transmittance.getSDigit(BaseReflTrans.NORMAL);
      case TP:                 return Transmittance.getSDigit(BaseReflTrans.P);
      case TS:                 return Transmittance.getSDigit(BaseReflTrans.S);
      case DELTA:       return ElliAngle.getSDigit(ElliAngle.Delta, ElliAngle.REFLECTANCE);
      case PSI:         return ElliAngle.getSDigit(ElliAngle.Psi, ElliAngle.REFLECTANCE);
      case COS_DELTA:   return ElliAngle.getSDigit(ElliAngle.CosDelta, ElliAngle.REFLECTANCE);
      case TAN_PSI:     return ElliAngle.getSDigit(ElliAngle.TanPsi, ElliAngle.REFLECTANCE);
      case DELTA_T:     return ElliAngle.getSDigit(ElliAngle.Delta, ElliAngle.TRANSMITTANCE);
      case PSI_T:       return ElliAngle.getSDigit(ElliAngle.Psi, ElliAngle.TRANSMITTANCE);
      case COS_DELTA_T: return ElliAngle.getSDigit(ElliAngle.CosDelta, ElliAngle.TRANSMITTANCE);
      case TAN_PSI_T:   return ElliAngle.getSDigit(ElliAngle.TanPsi, ElliAngle.TRANSMITTANCE);
      case X:   return XY_Parameter.getSDigit(XY_Parameter.X, 0);
      case Y:   return XY_Parameter.getSDigit(XY_Parameter.Y, 0);
      case X_T: return XY_Parameter.getSDigit(XY_Parameter.X, 1);
      case Y_T: return XY_Parameter.getSDigit(XY_Parameter.Y, 1);
      default:  return PhaseRT.getSDigit(m_unit);
    }
  }

  public Object clone() throws CloneNotSupportedException
  {
    ElliPt pt = (ElliPt) super.clone();
    pt.m_angle = new Angle(m_angle);
    pt.m_wl = new Wavelength(m_wl);
    return pt;
  }

  public String toString()
  {
    return Label[m_unit] + "=" + m_value + " sd=" + m_sd + " @ " + m_wl.toString(Wavelength.NM) + ", "
        + m_angle.toString(Angle.DEG);
  }
}
