package lordano.core.Math;

import VisualNumerics.math.Complex;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Ellipsometry.Wavelength;

/**
 * 4x4 characteristic matrix of an isotropic layer, acting on the tangential fields
 * (Ex, Ey, Hx, Hy) in the same basis as the ambient and substrate matrices of InterfaceMatrix:
 * fields at the top of the layer = matrix * fields at its bottom.
 * @see InterfaceMatrix
 */
public class CLMatrix4x4 {

  /** position of the layer in the stack */
  private int m_index;
  private double m_sinSquared;
  private OptCnst m_ambient;

  public CLMatrix4x4(int index) {
    m_index = index;
  }

  /** Sets the incidence angle and the ambient, which fix the Snell invariant. */
  public void setPointValues(Angle theta, OptCnst ambient) {
    double s = Math.sin(theta.getValue(Angle.RAD));
    m_sinSquared = s * s;
    m_ambient = ambient;
  }

  public Complex[][] getTpMatrix(Wavelength wl, Thickness d, OptCnst layer) {
    Complex eps = layer.getValue(OptCnst.DC_O);
    Complex n = Complex.SQRT(eps);
    // cos of the angle in the layer: sqrt(1 - (eps_ambient / eps_layer) * sin^2)
    Complex cos = Complex.divide(m_ambient.getValue(OptCnst.DC_O), eps);
    cos.multiply(m_sinSquared).subtract(1.0).multiply(-1.0);
    cos = Complex.SQRT(cos);
    // phase thickness 2*pi*d*n*cos/lambda, both lengths in Angstrom
    Complex beta = Complex.multiply(n, cos).multiply(2.0 * Math.PI * d.getValue(Thickness.ANGSTROM) / wl.getValue(Wavelength.ANGSTROM));
    Complex cosB = new Complex(Math.cos(beta.re) * Math.cosh(beta.im), -Math.sin(beta.re) * Math.sinh(beta.im));
    // i * sin(beta)
    Complex iSinB = new Complex(-Math.cos(beta.re) * Math.sinh(beta.im), Math.sin(beta.re) * Math.cosh(beta.im));
    Complex etaS = Complex.multiply(n, cos);
    Complex etaP = Complex.divide(n, cos);

    Complex[][] m = new Complex[4][4];
    for (int i = 0; i < 4; i++)
      for (int j = 0; j < 4; j++)
        m[i][j] = new Complex(0.0, 0.0);
    // p: (Ex, Hy), a forward wave has Hy = etaP * Ex
    m[0][0] = new Complex(cosB);
    m[0][3] = Complex.divide(iSinB, etaP).multiply(-1.0);
    m[3][0] = Complex.multiply(iSinB, etaP).multiply(-1.0);
    m[3][3] = new Complex(cosB);
    // s: (Ey, Hx), a forward wave has Hx = -etaS * Ey
    m[1][1] = new Complex(cosB);
    m[1][2] = Complex.divide(iSinB, etaS);
    m[2][1] = Complex.multiply(iSinB, etaS);
    m[2][2] = new Complex(cosB);
    return m;
  }
}
