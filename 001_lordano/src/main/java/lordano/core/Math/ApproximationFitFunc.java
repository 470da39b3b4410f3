/*
 * Adapts an Approximation and a set of measured points to the MarqFitFunc interface that Marquardt
 * drives. The number of observations is the number of x values, and the number of parameters is
 * the Approximation's. Parameter values, limits and confidence limits are read and written through
 * the Approximation's Parameter objects, so fit results land there. The x and y arrays are kept by
 * reference.
 */
package lordano.core.Math;

import java.util.ArrayList;
import java.util.List;

/**
 * Least-squares fit of an Approximation to the points (x[i], y[i]) through Marquardt. The
 * residuals are f(x[i]) - y[i], so the fitted coefficients end in the Approximation's parameters.
 */
public class ApproximationFitFunc implements MarqFitFunc {

  private Approximation m_approx;
  private double[] m_x;
  private double[] m_y;
  private boolean m_stop;

  public ApproximationFitFunc(Approximation approx, double[] x, double[] y) {
    m_approx = approx;
    m_x = x;
    m_y = y;
  }

  public int getNumberObserved() {
    return m_x.length;
  }

  public int getNumberParam() {
    return m_approx.getNumParameters();
  }

  public boolean calcResiduals(double[] ares, double[][] ajacobian) {
    for (int i = 0; i < m_x.length; i++)
      ares[i] = m_approx.value(m_x[i]) - m_y[i];
    // Only the residuals are filled; the jacobian array is left untouched.
    return false;
  }

  public void getParams(double[] aParams) {
    // This fills aParams.length entries, so the array must not be longer than the number of
    // parameters.
    for (int i = 0; i < aParams.length; i++)
      aParams[i] = m_approx.getParameter(i).getValue();
  }

  public void setParam(int i, double val) {
    m_approx.getParameter(i).setValue(val);
  }

  public List getParameters() {
    return m_approx.listParameters();
  }

  public void updateParameters(double[] conflimits) {
    for (int i = 0; i < conflimits.length; i++)
      m_approx.getParameter(i).setConfLimit(conflimits[i]);
  }

  public boolean toDoAfterIteration(Marquardt amarq) {
    // Once stopIteration has set the flag, nothing in this class clears it.
    return m_stop;
  }

  public double getAverageWeight() {
    return 1.0;
  }

  public void copyConstraints(double[][] constrains) {
    for (int i = 0; i < constrains.length; i++) {
      // In each row, index 0 holds the lower limit and index 1 the upper limit.
      constrains[i][0] = m_approx.getParameter(i).getConstraintMin();
      constrains[i][1] = m_approx.getParameter(i).getConstraintMax();
    }
  }

  public List getBestFit() {
    List ret = new ArrayList(m_x.length);
    for (int i = 0; i < m_x.length; i++)
      ret.add(new double[] {m_x[i], m_y[i], m_approx.value(m_x[i])});
    return ret;
  }

  public void stopIteration() {
    m_stop = true;
  }

  public boolean isStopIteration() {
    return m_stop;
  }
}
