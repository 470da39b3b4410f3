package lordano.core.Ellipsometry;

/**
 * Degree of polarization of the reflected light, kept as a fraction (0..1);
 * getValue2(PERCENT) returns it in percent.
 */
public class Polarization extends BaseReflTrans
{
  static final long serialVersionUID = -2717358110829307711L;

  public Polarization(double fraction)
  {
    super(NORMAL, fraction);
    m_absolute = true;
  }

  protected String getTypeName()
  {
    return "Polarization";
  }

  public double getValue2(int format)
  {
    return (format == FRACTION || format == AMPLITUDE) ? m_value.re : 100.0 * m_value.re;
  }

  public int getSignDigit(int i)
  {
    return 3;
  }
}
