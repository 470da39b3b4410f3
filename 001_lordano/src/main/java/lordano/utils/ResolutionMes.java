package lordano.utils;

import java.io.Serializable;

import lordano.core.Ellipsometry.ParameterInter;

/**
 * Finite resolution of a measurement variable ("Wavelength" or "Angle"): the measured value is an
 * average over a band of the given width, sampled at a number of points ("grades") and weighted
 * by a distribution. Parameters by index: 1 width, 2 number of points, 3 unit (index into the
 * variable's labels), 4 distribution (index into DESTRIBUTION).
 */
public class ResolutionMes implements Serializable, Cloneable
{
  static final long serialVersionUID = -3551893070147245107L;

  public final static String[] DESTRIBUTION = { "Uniform", "Gaussian" };

  private String m_name;
  private boolean m_active = true;
  private double[] m_values = new double[5];

  public ResolutionMes(String name)
  {
    m_name = name;
    m_values[2] = 10;
    // wavelengths default to the first unit, angles to degrees
    m_values[3] = name.equals("Angle") ? 1 : 0;
  }

  public String getName()
  {
    return m_name;
  }

  public boolean isActive()
  {
    return m_active;
  }

  public void setActive(boolean active)
  {
    m_active = active;
  }

  public double getValue(int index)
  {
    return m_values[index];
  }

  public void setParameter(int index, double value)
  {
    m_values[index] = value;
  }

  public String getDisplayValue()
  {
    return String.valueOf(m_values[1]);
  }

  public String getDisplayUnit()
  {
    ParameterInter p = (ParameterInter) UtilsLeo.getInstance(m_name);
    return (p == null) ? "" : p.getLabel((int) m_values[3]);
  }

  /** the width must not be negative, and at least one point and a known distribution are needed */
  public boolean validateInput()
  {
    return m_values[1] >= 0.0 && m_values[2] >= 1.0
        && m_values[4] >= 0 && m_values[4] < DESTRIBUTION.length;
  }
}
