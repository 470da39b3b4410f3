/*
 * Extends the Cauchy model with an absorbing part. calOC converts the wavelength to the material's
 * unit once, then evaluates the same three-term series twice: from index A for n and from index D
 * for k.
 */
package lordano.core.Ellipsometry;

import javax.swing.ImageIcon;

import lordano.utils.Handler;

/**
 * Cauchy dispersion with absorption: n = A + B/l^2 + C/l^4 and k = D + E/l^2 + F/l^4. The
 * k coefficients have the indices 4 to 6.
 */
public class CauchyK extends Cauchy
{
  static final long serialVersionUID = -6271349290431578862L;

  private static ImageIcon formulaImage = Handler.instance().getImage("CauchyK.gif");

  public final static int D = 4;
  public final static int E = 5;
  public final static int F = 6;

  public static String[] ParameterNames = {"A", "B", "C", "D", "E", "F"};

  public CauchyK()
  {
    this(Wavelength.MICRON, new double[] {1.45, 0.004, 0.0, 0.0, 0.0, 0.0});
  }

  public CauchyK(int unit, double[] values)
  {
    // values must hold six coefficients in the order A to F. The inherited constructor sets
    // micrometers, and setUnit then replaces that with the given unit.
    super(ParameterNames, values);
    setUnit(unit);
  }

  public String getMaterialType()
  { return "CauchyK"; }

  public ImageIcon getFormulaImage()
  { return formulaImage; }

  public OptCnst calOC(Wavelength wl)
  {
    double l = wl.getValue(getUnit());
    return new OptCnst(OptCnst.RI_O, series(A, l), series(D, l));
  }

  /**
   * Reports non-dielectric even when D, E and F are all zero.
   */
  public boolean isDielectric()
  { return false; }
}
