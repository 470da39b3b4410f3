package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Fits several film stacks to their own data sets at once. The residuals of all sets are put
 * one after the other; a parameter object shared (linked) by several stacks is fitted once.
 */
public class MultiFitFunc extends ParamListFitFunc
{
  private ElliFitFunc[] m_funcs;
  private int m_numObserved;

  public MultiFitFunc(FilmStack[] flms, List[] dataSets)
  {
    m_funcs = new ElliFitFunc[flms.length];
    m_params = new ArrayList();
    for (int i = 0; i < flms.length; i++)
    {
      m_funcs[i] = new ElliFitFunc(flms[i], dataSets[i]);
      m_numObserved += dataSets[i].size();
      List p = m_funcs[i].getParameters();
      for (int j = 0; j < p.size(); j++)
      {
        if (!containsSame(p.get(j)))
          m_params.add(p.get(j));
      }
    }
  }

  // linked parameters are the same object, so they are compared by reference
  private boolean containsSame(Object p)
  {
    for (int i = 0; i < m_params.size(); i++)
      if (m_params.get(i) == p)
        return true;
    return false;
  }

  public int getNumberObserved()
  {
    return m_numObserved;
  }

  public boolean calcResiduals(double[] ares, double[][] ajacobian)
  {
    int offset = 0;
    for (int i = 0; i < m_funcs.length; i++)
    {
      double[] res = new double[m_funcs[i].getNumberObserved()];
      m_funcs[i].calcResiduals(res, null);
      System.arraycopy(res, 0, ares, offset, res.length);
      offset += res.length;
    }
    return false;
  }

  public double getAverageWeight()
  {
    double sum = 0.0;
    for (int i = 0; i < m_funcs.length; i++)
      sum += m_funcs[i].getAverageWeight() * m_funcs[i].getNumberObserved();
    return m_numObserved == 0 ? 0.0 : sum / m_numObserved;
  }

  /** The model points of all sets, in set order. */
  public List getBestFit()
  {
    List ret = new ArrayList(m_numObserved);
    for (int i = 0; i < m_funcs.length; i++)
      ret.addAll(m_funcs[i].getBestFit());
    return ret;
  }
}
