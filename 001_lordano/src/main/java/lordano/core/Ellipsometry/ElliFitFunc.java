package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.List;

import lordano.core.Math.Parameter;

/**
 * The function Marquardt minimizes for a film stack: one residual per measured point,
 * sqrt(weight) * (model - measured) / SD, where the model value is computed by the film stack at
 * the point's wavelength and angle. The fit parameters are the stack's calculated parameters.
 */
public class ElliFitFunc extends ParamListFitFunc
{
  private FilmStack m_flm;
  /** measured points */
  private List m_measData;
  /** model points, index-aligned with m_measData; their values are overwritten on evaluation */
  private List m_modelData;
  /** parameter values when the data was set, restored by resetParameters */
  private double[] m_startValues;
  private final FilmStack.Results m_res = new FilmStack.Results();

  /** An empty function for the object pool; setData must be called before use. */
  public ElliFitFunc()
  {
  }

  public ElliFitFunc(FilmStack flm, List measData)
  {
    this(flm, measData, copyPoints(measData), flm.getCalcParameters());
  }

  public ElliFitFunc(FilmStack flm, List measData, List modelData, List params)
  {
    setData(flm, measData, modelData, params);
  }

  private static List copyPoints(List points)
  {
    int n = points.size();
    List ret = new ArrayList(n);
    for (int i = 0; i < n; i++)
      ret.add(new ElliPt((ElliPt) points.get(i)));
    return ret;
  }

  /**
   * Binds the function to a stack, its measured points, the model points (copies of the measured
   * ones) and the parameters to fit.
   */
  public void setData(FilmStack flm, List measData, List modelData, List params)
  {
    m_flm = flm;
    m_measData = measData;
    m_modelData = modelData;
    m_params = params;
    m_stop = false;
    m_startValues = new double[params.size()];
    getParams(m_startValues);
  }

  /** Restores the parameter values the function started with and clears their limits. */
  public void resetParameters()
  {
    for (int i = 0; i < m_startValues.length; i++)
    {
      Parameter p = (Parameter) m_params.get(i);
      p.setValue(m_startValues[i]);
      p.setConfLimit(0.0);
    }
  }

  public List getMeasData()
  {
    return m_measData;
  }

  public String[] getParameterNames()
  {
    String[] names = new String[m_params.size()];
    for (int i = 0; i < names.length; i++)
      names[i] = ((Parameter) m_params.get(i)).getName();
    return names;
  }

  /** Computes the model value of every point with the current parameter values. */
  private void evaluate()
  {
    int n = m_measData.size();
    for (int i = 0; i < n; i++)
    {
      ElliPt meas = (ElliPt) m_measData.get(i);
      ElliPt model = (ElliPt) m_modelData.get(i);
      m_flm.evaluate(m_res, model.getWavelength(), model.getAngle());
      // units below 11 are reflection quantities, the others transmission ones
      if (meas.getUnit() < 11)
        model.setValue(meas.getUnit(), m_res.getrp(), m_res.getrs(), meas.getBidrant());
      else
        model.setValue(meas.getUnit(), m_res.gettp(), m_res.getts(), meas.getBidrant());
    }
  }

  public synchronized boolean calcResiduals(double[] ares, double[][] ajacobian)
  {
    evaluate();
    int n = m_measData.size();
    for (int i = 0; i < n; i++)
    {
      ElliPt meas = (ElliPt) m_measData.get(i);
      ElliPt model = (ElliPt) m_modelData.get(i);
      ares[i] = Math.sqrt(meas.getWeight()) * (model.getValue() - meas.getValue()) / meas.getSD();
    }
    return false;
  }

  /** Residuals without the point weights: (model - measured) / SD. */
  public synchronized void calcStandardResiduals(double[] ares)
  {
    evaluate();
    int n = m_measData.size();
    for (int i = 0; i < n; i++)
    {
      ElliPt meas = (ElliPt) m_measData.get(i);
      ares[i] = (((ElliPt) m_modelData.get(i)).getValue() - meas.getValue()) / meas.getSD();
    }
  }

  /** model - measured for every point, from the last evaluation. */
  public double[] getDifference()
  {
    int n = m_measData.size();
    double[] diff = new double[n];
    for (int i = 0; i < n; i++)
      diff[i] = ((ElliPt) m_modelData.get(i)).getValue() - ((ElliPt) m_measData.get(i)).getValue();
    return diff;
  }

  public int getNumberObserved()
  {
    return m_measData.size();
  }

  public double getAverageWeight()
  {
    int n = m_measData.size();
    double sum = 0.0;
    for (int i = 0; i < n; i++)
      sum += ((ElliPt) m_measData.get(i)).getWeight();
    return n == 0 ? 0.0 : sum / n;
  }

  /** The model points computed with the current parameters. */
  public List getBestFit()
  {
    evaluate();
    return m_modelData;
  }
}
