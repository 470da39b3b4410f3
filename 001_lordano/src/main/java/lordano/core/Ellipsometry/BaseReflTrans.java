package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;

import org.jdom.Element;

import lordano.utils.UtilsLeo;

/**
 * Common part of reflectance, transmittance and absorption. The value is kept as a complex
 * amplitude (r or t); getValue2 reads it as amplitude (AMPLITUDE), intensity fraction |r|^2
 * (FRACTION) or intensity in percent (PERCENT). The unit selects the polarization: 0 p, 1 s,
 * 2 unpolarized (normal). Absolute means only the modulus is known (measured intensity).
 */
public abstract class BaseReflTrans implements ElliParameter, Serializable, Cloneable
{
  static final long serialVersionUID = 2094469219016826301L;

  public final static int P = 0;
  public final static int S = 1;
  public final static int NORMAL = 2;

  public final static int AMPLITUDE = 0;
  public final static int FRACTION = 10;
  public final static int PERCENT = 20;

  public final static String[] unitLabel = { "", "", "%" };

  protected Complex m_value = new Complex(0, 0);
  protected int m_unit = NORMAL;
  protected boolean m_absolute = false;
  protected int m_format = PERCENT; // format returned by getValue2()

  protected BaseReflTrans()
  {
  }

  protected BaseReflTrans(int unit, double amplitude)
  {
    setValue(unit, amplitude);
  }

  protected BaseReflTrans(int unit, Complex value)
  {
    setValue(unit, value);
  }

  protected BaseReflTrans(BaseReflTrans b)
  {
    m_value = new Complex(b.m_value);
    m_unit = b.m_unit;
    m_absolute = b.m_absolute;
    m_format = b.m_format;
  }

  /**
   * Parses a measured intensity given in format (FRACTION or PERCENT) and returns it as a
   * fraction; values below 0 are raised to 0.
   */
  public static double parseAndValidate(String text, int format)
  {
    double v = UtilsLeo.stringToDouble(text);
    if (Double.isNaN(v) || Double.isInfinite(v))
      throw new NumberFormatException("Not a valid intensity: " + text);
    if (format == PERCENT)
      v /= 100.0;
    return (v < 0.0) ? 0.0 : v;
  }

  /** sets a real amplitude, which makes the value absolute */
  public void setValue(int unit, double amplitude)
  {
    m_unit = unit;
    m_value = new Complex(amplitude, 0.0);
    m_absolute = true;
  }

  public void setValue(int unit, Complex value)
  {
    m_unit = unit;
    m_value = new Complex(value);
  }

  public Complex getValue()
  {
    return m_value;
  }

  public int getUnit()
  {
    return m_unit;
  }

  public void setUnit(int unit)
  {
    m_unit = unit;
  }

  public boolean isAbsolute()
  {
    return m_absolute;
  }

  public void setAbsolute()
  {
    m_absolute = true;
  }

  public void setFormat(int format)
  {
    m_format = format;
  }

  public int getFormat()
  {
    return m_format;
  }

  public double getValue2()
  {
    return getValue2(m_format);
  }

  public double getValue2(int format)
  {
    double a = Complex.abs(m_value);
    switch (format)
    {
      case AMPLITUDE: return a;
      case FRACTION:  return a * a;
      default:        return 100.0 * a * a;
    }
  }

  public boolean lessThanEqual(ElliParameter value)
  {
    return getValue2(FRACTION) <= value.getValue2(FRACTION);
  }

  public boolean lessThanEqualAbsolute(ElliParameter value)
  {
    return Math.abs(getValue2(FRACTION)) <= Math.abs(value.getValue2(FRACTION));
  }

  public String toString()
  {
    return getValue2(PERCENT) + " %";
  }

  public Object clone()
  {
    BaseReflTrans b = null;
    try
    {
      b = (BaseReflTrans) super.clone();
      b.m_value = new Complex(m_value);
    }
    catch (CloneNotSupportedException e)
    {
    }
    return b;
  }

  protected abstract String getTypeName();

  public Element exportXML()
  {
    Element p = new Element("ElliParameter");
    p.addContent(new Element("parameter_type").setText(getTypeName()));
    p.addContent(new Element("re").setText(String.valueOf(m_value.re)));
    p.addContent(new Element("im").setText(String.valueOf(m_value.im)));
    p.addContent(new Element("unit").setText(String.valueOf(m_unit)));
    p.addContent(new Element("absolute").setText(String.valueOf(m_absolute)));
    return p;
  }

  public boolean importXML(Element p)
  {
    try
    {
      m_value = new Complex(UtilsLeo.stringToDouble(p.getChildTextTrim("re")),
                            UtilsLeo.stringToDouble(p.getChildTextTrim("im")));
      m_unit = Integer.parseInt(p.getChildTextTrim("unit"));
      m_absolute = Boolean.valueOf(p.getChildTextTrim("absolute")).booleanValue();
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }
}
