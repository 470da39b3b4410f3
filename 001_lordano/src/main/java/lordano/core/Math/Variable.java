package lordano.core.Math;

import java.io.Serializable;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.UtilsLeo;

/**
 * A variable swept over a range: the name of the quantity (e.g. "Wavelength", "Angle" or a
 * film-stack parameter name), its range in one unit and the number of evenly spaced points.
 */
public class Variable implements Cloneable, Serializable {

  static final long serialVersionUID = 6093719283461173702L;

  public int numPoints = 1;

  private String m_name;
  private double m_min;
  private double m_max;
  private int m_unit;

  public Variable(String name) {
    m_name = name;
  }

  public String getName() { return m_name; }

  public int getNumPoints() { return numPoints; }

  /** Sets the lower end; both ends are kept in the unit of the last call. */
  public void setMinValue(double value, int unit) {
    m_min = value;
    m_unit = unit;
  }

  public void setMaxValue(double value, int unit) {
    m_max = value;
    m_unit = unit;
  }

  public double getMinValue() { return m_min; }

  public double getMaxValue() { return m_max; }

  public int getUnit() { return m_unit; }

  /** Point i of the sweep: min for i = 0, max for i = numPoints - 1. */
  public double getValue(int i) {
    if (numPoints < 2)
      return m_min;
    return m_min + i * (m_max - m_min) / (numPoints - 1);
  }

  /** The spectral quantity behind the name, or null when the name is a film-stack parameter. */
  private ParameterInter quantity() {
    if (m_name.equalsIgnoreCase("Wavelength"))
      return new Wavelength();
    if (m_name.equalsIgnoreCase("Angle"))
      return new Angle();
    return null;
  }

  public String[] getUnits() {
    ParameterInter q = quantity();
    return q == null ? new String[] {""} : q.getLabels();
  }

  public String getLabel() {
    String[] units = getUnits();
    return m_unit < units.length ? units[m_unit] : "";
  }

  public int getSignDigit() {
    ParameterInter q = quantity();
    return q == null ? 4 : q.getSDigit(m_unit);
  }

  public String getMinSignValue() {
    return UtilsLeo.trimDoubleToString(m_min, getSignDigit());
  }

  public String getMaxSignValue() {
    return UtilsLeo.trimDoubleToString(m_max, getSignDigit());
  }

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
