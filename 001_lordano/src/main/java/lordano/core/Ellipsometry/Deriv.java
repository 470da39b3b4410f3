package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * The sensitivities of one spectrum point: DerivElliVariables keyed by the label of the quantity
 * they differentiate.
 */
public class Deriv implements VariableInter, Serializable
{
  static final long serialVersionUID = -8126331532853020574L;

  private Hashtable m_derivHash = new Hashtable();

  public Hashtable getDerivHash()
  {
    return m_derivHash;
  }

  /** sensitivities are no measured parameters */
  public ElliParameter getValue(int index)
  {
    return null;
  }

  public boolean lessThanEqual(VariableInter inter, int index)
  {
    return false;
  }

  public boolean lessThanEqualAbsolute(VariableInter inter, int index)
  {
    return false;
  }

  public void setValue(int index, int length)
  {
  }

  public Object clone()
  {
    try
    {
      Deriv d = (Deriv) super.clone();
      d.m_derivHash = (Hashtable) m_derivHash.clone();
      return d;
    }
    catch (CloneNotSupportedException e)
    {
      return null;
    }
  }
}
