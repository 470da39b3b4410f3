package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.Arrays;

import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;

/**
 * An angle (e.g. of incidence) kept internally in radians; unit 0 is radians, unit 1 degrees.
 */
public class Angle implements ParameterInter, Serializable, Cloneable
{
  static final long serialVersionUID = -3016754331052290431L;

  public final static int RAD = 0;
  public final static int DEG = 1;

  public final static String[] Label = { "rad", "deg" };

  // significant digits: rad from property 556, deg from 555; -1 means not read yet
  private static int[] signDigitCache = { -1, -1 };
  private final static int[] SIGN_DIGIT_IDS = { 556, 555 };

  protected double m_value; // radians

  public Angle()
  {
    this(DEG, 0.0);
  }

  public Angle(int unit, double value)
  {
    setValue(unit, value);
  }

  public Angle(Angle a)
  {
    m_value = a.m_value;
  }

  public void setValue(int unit, double value)
  {
    if (unit == RAD)
      m_value = value;
    else if (unit == DEG)
      m_value = Math.toRadians(value);
    else
      throw new IllegalArgumentException("Angle::Unknown unit: " + unit);
  }

  public double getValue(int unit)
  {
    if (unit == RAD)
      return m_value;
    if (unit == DEG)
      return Math.toDegrees(m_value);
    throw new IllegalArgumentException("Angle::Unknown unit: " + unit);
  }

  /** a fit parameter "Angle" holding this angle in degrees, limited to +/- 10 degrees */
  public Parameter createParameter()
  {
    double deg = getValue(DEG);
    Parameter p = new Parameter("Angle", deg);
    p.setUnit(DEG);
    p.setSignDigit(getSDigit(DEG));
    p.setConstraintMin(deg - 10.0);
    p.setConstraintMax(deg + 10.0);
    return p;
  }

  public double getValue1(int unit)
  {
    return getValue(unit);
  }

  public double getValue2(int unit)
  {
    return 0.0;
  }

  public String getDisplayValue(int unit)
  {
    return UtilsLeo.trimDoubleToString(getValue(unit), getSDigit(unit));
  }

  public String[] getLabels()
  {
    return Label;
  }

  public String getLabel(int unit)
  {
    return Label[unit];
  }

  public int getDefaultUnit()
  {
    return DEG;
  }

  public int getSDigit(int unit)
  {
    if (unit < 0 || unit >= SIGN_DIGIT_IDS.length)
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

  public int getLabelDescriptorMatch(String name)
  {
    return UtilsLeo.containString(Label, name);
  }

  public String getLabelDescriptor(int unit)
  {
    return Label[unit];
  }

  public boolean lessThanEqual(ParameterInter pi)
  {
    return m_value <= ((Angle) pi).m_value;
  }

  public boolean lessThan(ParameterInter pi)
  {
    return m_value < ((Angle) pi).m_value;
  }

  public boolean equals(Object o)
  {
    return (o instanceof Angle) && ((Angle) o).m_value == m_value;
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
      return null;
    }
  }

  public ParameterInter copy()
  {
    return (ParameterInter) clone();
  }

  public String toString(int unit)
  {
    return getValue(unit) + " " + Label[unit];
  }

  public String toString()
  {
    return toString(DEG);
  }

  public Element exportXML()
  {
    Element e = new Element("Angle");
    e.addContent(new Element("value").setText(String.valueOf(m_value)));
    e.addContent(new Element("unit").setText(String.valueOf(RAD)));
    return e;
  }

  public boolean importXML(Element e)
  {
    try
    {
      if (e.getChild("Angle") != null)
        e = e.getChild("Angle");
      int unit = RAD;
      if (e.getChildTextTrim("unit") != null)
        unit = Integer.parseInt(e.getChildTextTrim("unit"));
      setValue(unit, UtilsLeo.stringToDouble(e.getChildTextTrim("value")));
      return true;
    }
    catch (Exception ex)
    {
      return false;
    }
  }
}
