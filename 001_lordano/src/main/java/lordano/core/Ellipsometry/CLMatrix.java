/*
 * Holds a 2x2 complex matrix as four Complex objects. The setters overwrite these in place, so a
 * reference taken through elementAt follows their changes. multiply instead replaces the whole
 * array with the product.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;

/**
 * The 2x2 complex characteristic matrix of a layer or of a stack of layers. A new matrix is the
 * unit matrix.
 */
public class CLMatrix implements Serializable
{
  static final long serialVersionUID = 1754201622218290137L;

  private Complex[][] m = new Complex[2][2];

  public CLMatrix()
  {
    for (int i = 0; i < 2; i++)
      for (int j = 0; j < 2; j++)
        m[i][j] = new Complex(0, 0);
    setIdentity();
  }

  public void setIdentity()
  {
    for (int i = 0; i < 2; i++)
      for (int j = 0; j < 2; j++)
      {
        m[i][j].re = (i == j) ? 1.0 : 0.0;
        m[i][j].im = 0.0;
      }
  }

  public void setValues(Complex m00, Complex m01, Complex m10, Complex m11)
  {
    setElementAt(0, 0, m00);
    setElementAt(0, 1, m01);
    setElementAt(1, 0, m10);
    setElementAt(1, 1, m11);
  }

  public Complex elementAt(int i, int j)
  {
    return m[i][j];
  }

  public void setElementAt(int i, int j, Complex c)
  {
    m[i][j].re = c.re;
    m[i][j].im = c.im;
  }

  /** this = this * b */
  public CLMatrix multiply(CLMatrix b)
  {
    Complex[][] r = new Complex[2][2];
    for (int i = 0; i < 2; i++)
      for (int j = 0; j < 2; j++)
        r[i][j] = Complex.add(Complex.multiply(m[i][0], b.m[0][j]),
            Complex.multiply(m[i][1], b.m[1][j]));
    // The product is built in r before it replaces m, so m.multiply(m) squares the matrix
    // correctly. References taken earlier through elementAt keep the old values.
    m = r;
    return this;
  }
}
