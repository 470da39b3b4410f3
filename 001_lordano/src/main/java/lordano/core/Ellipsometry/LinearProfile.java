package lordano.core.Ellipsometry;

import java.io.Serializable;

import lordano.core.Math.Parameter;

/**
 * A composition (percent of the first EMA constituent) changing linearly over a thickness, from
 * the start value at the bottom (substrate side) to the end value at the top.
 */
public class LinearProfile implements Serializable, Cloneable
{
  static final long serialVersionUID = -1210983465232167703L;

  private Parameter m_thickness;
  // composition at the start and at the end of the profile
  private Parameter[] m_compo;

  public LinearProfile(Parameter thickness, Parameter[] compoSet)
  {
    m_thickness = thickness;
    m_compo = compoSet;
  }

  public Parameter getThickness()
  { return m_thickness; }

  public void setThickness(Parameter thickness)
  { m_thickness = thickness; }

  public Parameter[] getCompositionParameters()
  { return m_compo; }

  /** composition at the height x above the bottom, in the unit of the thickness */
  public double getValue(double x)
  {
    double start = m_compo[0].getValue(), end = m_compo[m_compo.length - 1].getValue();
    double t = m_thickness.getValue();
    return (t == 0) ? start : start + (end - start) * x / t;
  }

  public Object clone() throws CloneNotSupportedException
  {
    LinearProfile p = (LinearProfile) super.clone();
    p.m_thickness = (Parameter) m_thickness.clone();
    p.m_compo = new Parameter[m_compo.length];
    for (int i = 0; i < m_compo.length; i++)
      p.m_compo[i] = (Parameter) m_compo[i].clone();
    return p;
  }
}
