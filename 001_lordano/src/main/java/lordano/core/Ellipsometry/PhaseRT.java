package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

/**
 * Phase of a reflection or transmission coefficient in degrees, within [0, 360).
 * Unit 0 is rp, 1 rs, 2 tp and 3 ts.
 */
public class PhaseRT extends GenericElliParameter
{
  static final long serialVersionUID = 5402983621938127645L;

  public final static String[] Label = { "Phase_Rp", "Phase_Rs", "Phase_Tp", "Phase_Ts" };

  public PhaseRT()
  {
  }

  public PhaseRT(Complex c, int unit)
  {
    m_unit = unit;
    double ph = Math.toDegrees(Math.atan2(c.im, c.re));
    m_value = (ph < 0.0) ? ph + 360.0 : ph;
  }

  /** 0 gives radians, anything else degrees (as getValue2()) */
  public double getValue2(int unit)
  {
    return (unit == 0) ? Math.toRadians(m_value) : m_value;
  }

  public int getSignDigit(int i)
  {
    return getSDigit(i);
  }

  /** phases are shown with the digits of Delta */
  public static int getSDigit(int i)
  {
    return ElliAngle.getSDigit(ElliAngle.Delta, ElliAngle.REFLECTANCE);
  }

  protected String label(int unit)
  {
    return Label[unit];
  }

  protected String xmlType()
  {
    return "PhaseRT";
  }
}
