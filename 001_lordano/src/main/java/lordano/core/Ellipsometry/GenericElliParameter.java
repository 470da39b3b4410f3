/*
 * Holds one real quantity as a value plus a unit index and exposes it through the ElliParameter
 * methods, with comparisons and XML round-tripping. The unit indexes ElliDerivConstants.Label for
 * display. exportXML writes value and unit as text children, and importXML reads them back under
 * the same child names; overriding xmlType changes only the recorded parameter_type.
 */
package lordano.core.Ellipsometry;

import java.io.Serializable;

import org.jdom.Element;

import lordano.utils.UtilsLeo;

/**
 * A plain real ellipsometry system quantity (alpha, beta, a2, b2 ...); the unit is its
 * ElliDerivConstants index. Base of the other single real quantities (phases, X and Y).
 */
public class GenericElliParameter implements ElliParameter, Serializable, Cloneable
{
  static final long serialVersionUID = 3128559812447015507L;

  protected int m_unit;
  protected double m_value;

  protected GenericElliParameter()
  {
  }

  public GenericElliParameter(int unit, double value)
  {
    m_unit = unit;
    m_value = value;
  }

  public void setValue(int unit, double value)
  {
    m_unit = unit;
    m_value = value;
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

  public double getValue2()
  {
    return m_value;
  }

  public double getValue2(int unit)
  {
    // Returns the stored value whatever unit is asked for; no conversion happens here.
    return m_value;
  }

  public int getSignDigit(int i)
  {
    return 4;
  }

  public boolean lessThanEqual(ElliParameter value)
  {
    // False whenever the units differ, so values in different units never compare as ordered
    // either way.
    return m_unit == value.getUnit() && m_value <= value.getValue2();
  }

  public boolean lessThanEqualAbsolute(ElliParameter value)
  {
    // Compares magnitudes: -3 against 2 in the same unit gives false, since 3 > 2.
    return m_unit == value.getUnit() && Math.abs(m_value) <= Math.abs(value.getValue2());
  }

  public String toString()
  {
    return m_value + " " + label(m_unit);
  }

  protected String label(int unit)
  {
    return ElliDerivConstants.Label[unit];
  }

  /** parameter_type written to XML */
  protected String xmlType()
  {
    return "GenericElliParameter";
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
    p.addContent(new Element("parameter_type").setText(xmlType()));
    p.addContent(new Element("value").setText(String.valueOf(m_value)));
    p.addContent(new Element("unit").setText(String.valueOf(m_unit)));
    return p;
  }

  public boolean importXML(Element p)
  {
    try
    {
      // A missing or malformed child lands in the catch and yields false; if value parses but unit
      // fails, m_value already holds the new number.
      m_value = UtilsLeo.stringToDouble(p.getChildTextTrim("value"));
      m_unit = Integer.parseInt(p.getChildTextTrim("unit"));
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }
}
