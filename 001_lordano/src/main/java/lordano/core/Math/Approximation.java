package lordano.core.Math;

import java.util.ArrayList;
import java.util.List;

/**
 * A model function y = f(x; p0..pn-1) whose coefficients are fit parameters.
 */
public abstract class Approximation {

  protected Parameter[] m_params;

  protected Approximation(double[] coeff) {
    m_params = new Parameter[coeff.length];
    for (int i = 0; i < coeff.length; i++)
      m_params[i] = new Parameter("p" + i, coeff[i]);
  }

  /** The value of the function at x with the current coefficients. */
  public abstract double value(double x);

  public int getNumParameters() {
    return m_params.length;
  }

  public Parameter getParameter(int i) {
    return m_params[i];
  }

  public List listParameters() {
    List ret = new ArrayList(m_params.length);
    for (int i = 0; i < m_params.length; i++)
      ret.add(m_params[i]);
    return ret;
  }
}
