package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.List;

import lordano.core.Math.MarqFitFunc;
import lordano.core.Math.Marquardt;
import lordano.core.Math.Parameter;

/**
 * Fits several film stacks to their own data sets at once. The residuals of all sets are put
 * one after the other; a parameter object shared (linked) by several stacks is fitted once.
 */
public class MultiFitFunc implements MarqFitFunc
{
  private ElliFitFunc[] m_funcs;
  private List m_params = new ArrayList();
  private int m_numObserved;
  private boolean m_stop;

  public MultiFitFunc(FilmStack[] flms, List[] dataSets)
  {
    m_funcs = new ElliFitFunc[flms.length];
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

  public int getNumberParam()
  {
    return m_params.size();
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

  public void getParams(double[] aParams)
  {
    for (int i = 0; i < aParams.length; i++)
      aParams[i] = ((Parameter) m_params.get(i)).getValue();
  }

  public void setParam(int i, double val)
  {
    ((Parameter) m_params.get(i)).setValue(val);
  }

  public List getParameters()
  {
    return m_params;
  }

  public void updateParameters(double[] conflimits)
  {
    for (int i = 0; i < conflimits.length; i++)
      ((Parameter) m_params.get(i)).setConfLimit(conflimits[i]);
  }

  public boolean toDoAfterIteration(Marquardt amarq)
  {
    return m_stop;
  }

  public double getAverageWeight()
  {
    double sum = 0.0;
    for (int i = 0; i < m_funcs.length; i++)
      sum += m_funcs[i].getAverageWeight() * m_funcs[i].getNumberObserved();
    return m_numObserved == 0 ? 0.0 : sum / m_numObserved;
  }

  public void copyConstraints(double[][] constrains)
  {
    for (int i = 0; i < constrains.length; i++)
    {
      Parameter p = (Parameter) m_params.get(i);
      constrains[i][0] = p.getConstraintMin();
      constrains[i][1] = p.getConstraintMax();
    }
  }

  /** The model points of all sets, in set order. */
  public List getBestFit()
  {
    List ret = new ArrayList(m_numObserved);
    for (int i = 0; i < m_funcs.length; i++)
      ret.addAll(m_funcs[i].getBestFit());
    return ret;
  }

  public void stopIteration()
  {
    m_stop = true;
  }

  public boolean isStopIteration()
  {
    return m_stop;
  }
}
