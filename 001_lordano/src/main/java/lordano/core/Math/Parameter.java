package lordano.core.Math;

import java.io.Serializable;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Ellipsometry.Thickness;
import lordano.utils.Constants;
import lordano.utils.UtilsLeo;

/**
 * A named fit parameter: its value (and a partner value2, e.g. the other half of an optical
 * constant), unit, number of significant digits, fit limits, confidence limit and the flags that
 * mark it calculated (fitted) or displayed.
 */
public class Parameter implements Cloneable, Serializable, Comparable {

  static final long serialVersionUID = -3385471925014563061L;

  private static Category logger = Category.getInstance(Parameter.class.getName());

  private String m_name;
  private double m_value;
  private double m_value2;
  private int m_unit;
  private int m_signDigit = 3;
  private boolean m_calculate;
  private boolean m_displayed;
  // unbounded until limits are set
  private double m_constraintMin = -Constants.MAX_CONSTRAINT;
  private double m_constraintMax = Constants.MAX_CONSTRAINT;
  private double m_confLimit;
  private double m_correctionCoeff = 1.0;
  private String m_variableType = "";

  public Parameter(String name) {
    this(name, 0.0);
  }

  public Parameter(String name, double value) {
    m_name = name;
    m_value = value;
  }

  public String getName() { return m_name; }

  public void setName(String name) { m_name = name; }

  /** The name without the layer prefix, i.e. the part after the first '_'. */
  public String getStrippedName() {
    int index = m_name.indexOf('_');
    return index == -1 ? m_name : m_name.substring(index + 1);
  }

  public double getValue() { return m_value; }

  public void setValue(double value) { m_value = value; }

  public double getValue2() { return m_value2; }

  public void setValue2(double value2) { m_value2 = value2; }

  public int getUnit() { return m_unit; }

  public void setUnit(int unit) { m_unit = unit; }

  /** Thickness and roughness are lengths in Angstrom; the other parameters have no unit. */
  public String getUnitLabel() {
    return (m_name.endsWith("Thickness") || m_name.endsWith("Rough")) ? Thickness.Label[Thickness.ANGSTROM] : "";
  }

  public int getSignDigit() { return m_signDigit; }

  public void setSignDigit(int digit) { m_signDigit = digit; }

  public boolean isCalculate() { return m_calculate; }

  public void setCalculate(boolean calculate) { m_calculate = calculate; }

  public boolean isDisplayed() { return m_displayed; }

  public void setDisplayed(boolean displayed) { m_displayed = displayed; }

  public double getConstraintMin() { return m_constraintMin; }

  public void setConstraintMin(double min) { m_constraintMin = min; }

  public double getConstraintMax() { return m_constraintMax; }

  public void setConstraintMax(double max) { m_constraintMax = max; }

  public double getDisplayConstraintMin() { return m_constraintMin; }

  public double getDisplayConstraintMax() { return m_constraintMax; }

  /** Puts the limits in order after one of them was edited. */
  public void convertConstraints() {
    if (m_constraintMin > m_constraintMax) {
      double t = m_constraintMin;
      m_constraintMin = m_constraintMax;
      m_constraintMax = t;
    }
  }

  /** "min" or "max": the limit as text with the parameter's significant digits. */
  public String getConstraintString(String which) {
    double v = "min".equalsIgnoreCase(which) ? getDisplayConstraintMin() : getDisplayConstraintMax();
    return UtilsLeo.trimSmallDoubleToString(v, m_signDigit);
  }

  public double getConfLimit() { return m_confLimit; }

  public void setConfLimit(double confLimit) { m_confLimit = confLimit; }

  public String getDisplayCI() {
    return UtilsLeo.trimSmallDoubleToString(m_confLimit, m_signDigit);
  }

  public String getDisplayValue() {
    return getDisplayValue(m_signDigit);
  }

  public String getDisplayValue(int digits) {
    return UtilsLeo.trimSmallDoubleToString(getDisplayValueNumber(), digits);
  }

  public double getDisplayValueNumber() { return m_value; }

  public void setVariableType(String type) { m_variableType = type; }

  public double getCorrectionCoeff() { return m_correctionCoeff; }

  public void setCorrectionCoeff(double coeff) { m_correctionCoeff = coeff; }

  public double getCorrectedValue() { return m_value * m_correctionCoeff; }

  public double getCorrectedValue2() { return m_value2 * m_correctionCoeff; }

  /** Copies every attribute of p except the name. */
  public void copyFrom(Parameter p) {
    m_value = p.m_value;
    m_value2 = p.m_value2;
    m_unit = p.m_unit;
    m_signDigit = p.m_signDigit;
    m_calculate = p.m_calculate;
    m_displayed = p.m_displayed;
    m_constraintMin = p.m_constraintMin;
    m_constraintMax = p.m_constraintMax;
    m_confLimit = p.m_confLimit;
    m_correctionCoeff = p.m_correctionCoeff;
    m_variableType = p.m_variableType;
  }

  public int compareTo(Object o) {
    return Double.compare(m_value, ((Parameter) o).m_value);
  }

  /** Parameters are equal when they have the same name, whatever their values. */
  public boolean equals(Object o) {
    return (o instanceof Parameter) && m_name.equals(((Parameter) o).m_name);
  }

  public int hashCode() {
    return m_name.hashCode();
  }

  /**
   * The element's text and its "name" child hold the name without layer prefix; the other
   * children hold the attributes. The prefix is dropped because a material is read back before
   * it joins a film stack.
   */
  public Element exportXML() {
    Element e = new Element("parameter");
    e.setText(getStrippedName());
    e.addContent(new Element("name").setText(getStrippedName()));
    e.addContent(new Element("value").setText(String.valueOf(m_value)));
    e.addContent(new Element("value2").setText(String.valueOf(m_value2)));
    e.addContent(new Element("unit").setText(String.valueOf(m_unit)));
    e.addContent(new Element("signdigit").setText(String.valueOf(m_signDigit)));
    e.addContent(new Element("min").setText(String.valueOf(m_constraintMin)));
    e.addContent(new Element("max").setText(String.valueOf(m_constraintMax)));
    e.addContent(new Element("calculate").setText(String.valueOf(m_calculate)));
    e.addContent(new Element("displayed").setText(String.valueOf(m_displayed)));
    return e;
  }

  /** Reads the attributes written by exportXML; the name is kept. Missing children are kept. */
  public boolean importXML(Element e) {
    try {
      m_value = read(e, "value", m_value);
      m_value2 = read(e, "value2", m_value2);
      m_unit = (int) read(e, "unit", m_unit);
      m_signDigit = (int) read(e, "signdigit", m_signDigit);
      m_constraintMin = read(e, "min", m_constraintMin);
      m_constraintMax = read(e, "max", m_constraintMax);
      if (e.getChild("calculate") != null)
        m_calculate = Boolean.valueOf(e.getChildTextTrim("calculate")).booleanValue();
      if (e.getChild("displayed") != null)
        m_displayed = Boolean.valueOf(e.getChildTextTrim("displayed")).booleanValue();
    } catch (NumberFormatException ex) {
      logger.error("Problem importing parameter " + m_name, ex);
      return false;
    }
    return true;
  }

  private static double read(Element e, String child, double def) {
    String s = e.getChildTextTrim(child);
    return s == null ? def : Double.parseDouble(s);
  }

  public String toString() {
    return m_name + "=" + getDisplayValue();
  }

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
