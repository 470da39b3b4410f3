package lordano.core.Math;

/**
 * Polynomial p0 + p1*x + p2*x^2 + ..., one coefficient per entry of the starting array.
 */
public class PolynomApproximation extends Approximation {

  public PolynomApproximation(double[] coeff) {
    super(coeff);
  }

  public double value(double x) {
    // Horner scheme from the highest power down.
    double y = 0.0;
    for (int i = m_params.length - 1; i >= 0; i--)
      y = y * x + m_params[i].getValue();
    return y;
  }
}
