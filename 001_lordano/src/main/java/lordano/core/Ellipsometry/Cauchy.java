package lordano.core.Ellipsometry;

import javax.swing.ImageIcon;

import lordano.utils.Handler;

/**
 * Cauchy dispersion n = A + B/l^2 + C/l^4 with l in this material's unit; k = 0. Parameter
 * indices start at 1 (A = 1, B = 2, C = 3), so that subclasses can append further terms.
 */
public class Cauchy extends ParamArrayMaterial implements Cloneable
{
  static final long serialVersionUID = 8224981736418530361L;

  private static ImageIcon formulaImage = Handler.instance().getImage("Cauchy.gif");

  public final static int A = 1;
  public final static int B = 2;
  public final static int C = 3;

  public static String[] ParameterNames = {"A", "B", "C"};

  /** unit 2 (micrometer) and a glass-like default, n = 1.45 + 0.004/l^2 */
  public Cauchy()
  {
    this(Wavelength.MICRON, 1.45, 0.004, 0.0);
  }

  public Cauchy(int unit, double a, double b, double c)
  {
    this(new String[] {"A", "B", "C"}, new double[] {a, b, c});
    setUnit(unit);
  }

  protected Cauchy(String[] names, double[] values)
  {
    super(names, values, 1);
    setUnit(Wavelength.MICRON);
  }

  public String getMaterialType()
  { return "Cauchy"; }

  public ImageIcon getFormulaImage()
  { return formulaImage; }

  protected double value(int idx)
  { return m_param[idx - 1].getValue(); }

  /** A + B/l^2 + C/l^4 for the coefficients starting at index first */
  protected double series(int first, double l)
  {
    double l2 = l * l;
    return value(first) + value(first + 1) / l2 + value(first + 2) / (l2 * l2);
  }

  public OptCnst calOC(Wavelength wl)
  {
    return new OptCnst(OptCnst.RI_O, series(A, wl.getValue(getUnit())), 0.0);
  }
}
