/*
 * Maps the fit's parameter vector onto the Parameter objects of m_params, which a subclass fills:
 * fit index i reads and writes m_params.get(i). A stop flag, set by stopIteration, is reported
 * after each iteration.
 */
package lordano.core.Ellipsometry;

import java.util.List;

import lordano.core.Math.MarqFitFunc;
import lordano.core.Math.Marquardt;
import lordano.core.Math.Parameter;

/**
 * Common part of the fit functions whose fit parameters are a list of Parameter objects.
 */
public abstract class ParamListFitFunc implements MarqFitFunc
{
  /** the fitted parameters, in fit order */
  protected List m_params;
  protected boolean m_stop;

  public int getNumberParam()
  {
    return m_params.size();
  }

  /**
   * aParams must not be longer than m_params, as each slot i reads m_params.get(i).
   */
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

  /**
   * Row i gets the lower and upper constraint of parameter i, in fit order.
   */
  public void copyConstraints(double[][] constrains)
  {
    for (int i = 0; i < constrains.length; i++)
    {
      Parameter p = (Parameter) m_params.get(i);
      constrains[i][0] = p.getConstraintMin();
      constrains[i][1] = p.getConstraintMax();
    }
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
