package lordano.core.Ellipsometry;

import javax.swing.ImageIcon;

import lordano.utils.Handler;

/**
 * Sellmeier dispersion n^2 = A + B l^2 / (l^2 - C^2), C being the resonance wavelength, l in
 * this material's unit; k = 0.
 */
public class Sellmeier extends ParamArrayMaterial implements Cloneable
{
  static final long serialVersionUID = 4420657035213867931L;

  private static ImageIcon formulaImage = Handler.instance().getImage("Sellmeier.gif");

  public final static int A = 0;
  public final static int B = 1;
  public final static int C = 2;

  public static String[] ParameterNames = {"A", "B", "C"};

  /** unit 2 (micrometer), n about 1.46 in the visible */
  public Sellmeier()
  {
    this(Wavelength.MICRON, 1.0, 1.1, 0.09);
  }

  public Sellmeier(int unit, double a, double b, double c)
  {
    super(ParameterNames, new double[] {a, b, c}, 0);
    setUnit(unit);
  }

  public String getMaterialType()
  { return "Sellmeier"; }

  public ImageIcon getFormulaImage()
  { return formulaImage; }

  public OptCnst calOC(Wavelength wl)
  {
    double l2 = wl.getValue(getUnit());
    l2 *= l2;
    double c = m_param[C].getValue();
    double n2 = m_param[A].getValue() + m_param[B].getValue() * l2 / (l2 - c * c);
    // below the resonance n^2 may turn negative: the DC form keeps that as eps1
    return new OptCnst(OptCnst.DC_P, n2, 0.0);
  }
}
