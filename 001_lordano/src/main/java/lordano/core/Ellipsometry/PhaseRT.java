package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;

import org.jdom.Element;

import lordano.utils.UtilsLeo;

/**
 * Phase of a reflection or transmission coefficient in degrees, within [0, 360).
 * Unit 0 is rp, 1 rs, 2 tp and 3 ts.
 */
public class PhaseRT implements ElliParameter, Serializable, Cloneable
{
  static final long serialVersionUID = 5402983621938127645L;

  public final static String[] Label = { "Phase_Rp", "Phase_Rs", "Phase_Tp", "Phase_Ts" };

  protected double m_phase; // degrees
  protected int m_unit;

  public PhaseRT()
  {
  }

  public PhaseRT(Complex c, int unit)
  {
    m_unit = unit;
    double ph = Math.toDegrees(Math.atan2(c.im, c.re));
    m_phase = (ph < 0.0) ? ph + 360.0 : ph;
  }

  public void setValue(int unit, double degrees)
  {
    m_unit = unit;
    m_phase = degrees;
  }

  public int getUnit()
  {
    return m_unit;
  }

  public boolean isAbsolute()
  {
    return true;
  }

  public void setAbsolute()
  {
  }

  /** degrees */
  public double getValue2()
  {
    return m_phase;
  }

  /** 0 gives radians, anything else degrees */
  public double getValue2(int unit)
  {
    return (unit == 0) ? Math.toRadians(m_phase) : m_phase;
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

  public boolean lessThanEqual(ElliParameter value)
  {
    return m_unit == value.getUnit() && m_phase <= value.getValue2();
  }

  public boolean lessThanEqualAbsolute(ElliParameter value)
  {
    return m_unit == value.getUnit() && Math.abs(m_phase) <= Math.abs(value.getValue2());
  }

  public String toString()
  {
    return m_phase + " " + Label[m_unit];
  }

  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      return null;
    }
  }

  public Element exportXML()
  {
    Element p = new Element("ElliParameter");
    p.addContent(new Element("parameter_type").setText("PhaseRT"));
    p.addContent(new Element("value").setText(String.valueOf(m_phase)));
    p.addContent(new Element("unit").setText(String.valueOf(m_unit)));
    return p;
  }

  public boolean importXML(Element p)
  {
    try
    {
      m_phase = UtilsLeo.stringToDouble(p.getChildTextTrim("value"));
      m_unit = Integer.parseInt(p.getChildTextTrim("unit"));
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }
}
