package lordano.core.Ellipsometry;

/**
 * Absorbed part of p (unit 0), s (1) or unpolarized (2) light. Unlike reflectance and
 * transmittance it has no amplitude: the stored value is the absorbed intensity as a fraction,
 * so getValue2(FRACTION) returns it and getValue2(PERCENT) returns it times 100.
 */
public class Absorption extends BaseReflTrans
{
  static final long serialVersionUID = -1170244935460941254L;

  public final static String[] Label = { "Ap", "As", "A" };

  public Absorption(int unit, double fraction, int format)
  {
    super(unit, fraction);
    m_absolute = true;
    m_format = format;
  }

  public Absorption(Absorption a)
  {
    super(a);
  }

  protected String getTypeName()
  {
    return "Absorption";
  }

  public double getValue2(int format)
  {
    double f = m_value.re;
    switch (format)
    {
      case AMPLITUDE: return Math.sqrt(Math.abs(f));
      case FRACTION:  return f;
      default:        return 100.0 * f;
    }
  }

  public int getSignDigit(int format)
  {
    int sd = Reflectance.getSDigit(NORMAL);
    return (format == FRACTION) ? sd + 2 : sd;
  }
}
