/*
 * Base for one-number spectrum variables: subclasses convert to and from unit 0 in getValue and
 * setValue, while comparison, equality, copying and XML here use the stored unit-0 number
 * directly.
 */
package lordano.core.Ellipsometry;

import java.io.Serializable;

import org.jdom.Element;

import lordano.utils.UtilsLeo;

/**
 * A one-component spectrum variable (angle, wavelength) kept internally in its unit 0.
 */
public abstract class ScalarParameter implements ParameterInter, Serializable, Cloneable
{
  static final long serialVersionUID = -7466105935270218843L;

  protected double m_value; // in unit 0

  public abstract double getValue(int unit);

  /** name of the XML element */
  protected abstract String xmlTag();

  public double getValue1(int unit)
  {
    return getValue(unit);
  }

  /** no second component */
  public double getValue2(int unit)
  {
    return 0.0;
  }

  public String getDisplayValue(int unit)
  {
    return UtilsLeo.trimDoubleToString(getValue(unit), getSDigit(unit));
  }

  public String getLabel(int unit)
  {
    return getLabels()[unit];
  }

  public boolean lessThanEqual(ParameterInter pi)
  {
    // Casts pi, so passing a parameter that is not a ScalarParameter throws ClassCastException.
    return m_value <= ((ScalarParameter) pi).m_value;
  }

  public boolean lessThan(ParameterInter pi)
  {
    return m_value < ((ScalarParameter) pi).m_value;
  }

  public boolean equals(Object o)
  {
    // Only objects of exactly the same class with identical stored numbers are equal; a subclass
    // instance never equals its parent.
    return o != null && o.getClass() == getClass() && ((ScalarParameter) o).m_value == m_value;
  }

  public int hashCode()
  {
    long b = Double.doubleToLongBits(m_value);
    return (int) (b ^ (b >>> 32));
  }

  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      // Unreachable, since the class implements Cloneable.
      return null;
    }
  }

  public ParameterInter copy()
  {
    return (ParameterInter) clone();
  }

  public String toString(int unit)
  {
    // Prints the raw double, not trimmed to significant digits like getDisplayValue.
    return getValue(unit) + " " + getLabels()[unit];
  }

  public String toString()
  {
    return toString(getDefaultUnit());
  }

  public Element exportXML()
  {
    Element e = new Element(xmlTag());
    e.addContent(new Element("value").setText(String.valueOf(m_value)));
    // The unit is always 0 because m_value is stored in unit 0, so the import reads it back with
    // setValue(0, ...).
    e.addContent(new Element("unit").setText("0"));
    return e;
  }

  public boolean importXML(Element e)
  {
    try
    {
      // Accepts either the parameter element itself or a parent that holds it.
      if (e.getChild(xmlTag()) != null)
        e = e.getChild(xmlTag());
      int unit = 0;
      if (e.getChildTextTrim("unit") != null)
        unit = Integer.parseInt(e.getChildTextTrim("unit"));
      setValue(unit, UtilsLeo.stringToDouble(e.getChildTextTrim("value")));
      return true;
    }
    catch (Exception ex)
    {
      // A bad unit number or any other exception during parsing or setValue ends in false.
      return false;
    }
  }
}
