package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import javax.swing.ImageIcon;

import lordano.utils.Handler;

/**
 * Bruggeman effective medium of two constituents: f1 (e1 - e)/(e1 + 2e) + f2 (e2 - e)/(e2 + 2e)
 * = 0, solved as 2e^2 - b e - e1 e2 = 0 with b = (3 f1 - 1) e1 + (3 f2 - 1) e2.
 */
public class Brugg2 extends EMABase
{
  static final long serialVersionUID = -3574185829917722542L;

  public static ImageIcon formulaImage = Handler.instance().getImage("bruggeman.gif");

  public Brugg2()
  {
    super(2, 0);
  }

  public Brugg2(Brugg2 b)
  {
    super(b);
  }

  public ImageIcon getFormulaImage()
  { return formulaImage; }

  public OptCnst calOC(Wavelength w)
  {
    Complex e1 = getConstituent(0).getOC(w).getValue(OptCnst.DC_P);
    Complex e2 = getConstituent(1).getOC(w).getValue(OptCnst.DC_P);
    double f1 = getFraction(0), f2 = getFraction(1);
    Complex b = Complex.add(Complex.multiply(e1, 3 * f1 - 1), Complex.multiply(e2, 3 * f2 - 1));
    Complex root = Complex.sqrt(Complex.add(Complex.multiply(b, b),
        Complex.multiply(Complex.multiply(e1, e2), 8.0)));
    Complex r1 = Complex.divide(Complex.add(b, root), 4.0);
    Complex r2 = Complex.divide(Complex.subtract(b, root), 4.0);
    return new OptCnst(OptCnst.DC_P, physical(r1, r2) ? r1 : r2);
  }

  /**
   * True if r1 rather than r2 is the physical root: absorption has Im(e) <= 0 in the DC_P
   * convention; of two such roots the one of larger real part is taken.
   */
  private static boolean physical(Complex r1, Complex r2)
  {
    double tol = 1e-12 * (Complex.abs(r1) + Complex.abs(r2));
    boolean ok1 = r1.im <= tol, ok2 = r2.im <= tol;
    if (ok1 != ok2)
      return ok1;
    if (ok1)
      return r1.re >= r2.re;
    return r1.im <= r2.im;
  }

  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
