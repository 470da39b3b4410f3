package lordano.core.Ellipsometry;

import java.io.Serializable;

/**
 * Derivative of a measured quantity (name, e.g. "Delta") with respect to a film-stack parameter
 * (nameParam). The label gives the units as "quantity unit:parameter unit".
 */
public class DerivElliVariable implements Serializable
{
  static final long serialVersionUID = 2764113309518862451L;

  private String m_name;
  private String m_nameParam;
  private String m_label;
  private double m_value;
  private int m_signDigit;

  public DerivElliVariable(String name, String nameParam, String label, double value, int signDigit)
  {
    m_name = name;
    m_nameParam = nameParam;
    m_label = label;
    m_value = value;
    m_signDigit = signDigit;
  }

  public String getName()
  {
    return m_name;
  }

  public String getNameParam()
  {
    return m_nameParam;
  }

  public String getLabel()
  {
    return m_label;
  }

  /** the derivative in the units of the label; -1 for either unit means the stored unit, the only one kept */
  public double getValue(int unit, int paramUnit)
  {
    return m_value;
  }

  public int getSignDigit()
  {
    return m_signDigit;
  }
}
