/*
 * Derives X or Y from the complex amplitudes of p and s, or takes the value directly through the
 * superclass. The type field chooses between the reflection and transmission digit properties and
 * is written as an extra "type" child in XML. Digit counts are cached per type and unit until
 * resetSDigits.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.util.Arrays;

import org.jdom.Element;

import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
 * X = sin(2 Psi) cos(Delta) (unit 0) or Y = sin(2 Psi) sin(Delta) (unit 1), computed from the
 * ratio rho = rp / rs as 2 Re(rho) / (1 + |rho|^2) and 2 Im(rho) / (1 + |rho|^2).
 * Type 0 is reflection, type 1 transmission.
 */
public class XY_Parameter extends GenericElliParameter
{
  static final long serialVersionUID = -4405262932567301188L;

  public final static int X = 0;
  public final static int Y = 1;
  public final static String[] Label = { "X", "Y" };

  // properties: X 514, Y 515, X_T 516, Y_T 517; [type][unit], -1 means not read yet
  private static int[][] signDigitCache = { { -1, -1 }, { -1, -1 } };

  protected int m_type = 0;

  public XY_Parameter()
  {
  }

  public XY_Parameter(double value, int unit)
  {
    super(unit, value);
  }

  public XY_Parameter(Complex p, Complex s, int unit)
  {
    Complex rho = Complex.divide(p, s);
    double m = Complex.abs(rho);
    // Example: rho = 1 + i gives |rho|^2 = 2, so X = 2 * 1 / 3 ≈ 0.667 and Y ≈ 0.667 as well.
    m_value = 2.0 * ((unit == X) ? rho.re : rho.im) / (1.0 + m * m);
    m_unit = unit;
  }

  public void setType(int type)
  {
    m_type = type;
  }

  public int getType()
  {
    return m_type;
  }

  public int getSignDigit(int i)
  {
    // The digits come from this parameter's own unit and type.
    return getSDigit(m_unit, m_type);
  }

  public static int getSDigit(int unit, int type)
  {
    if (unit < 0 || unit > 1 || type < 0 || type > 1)
      return 4;
    if (signDigitCache[type][unit] == -1)
      signDigitCache[type][unit] = TFPropMgr.instance().getConfig(null).getSignificantDigits(TFProperties.DEFAULT_X_DIGITS + 2 * type + unit);
    return signDigitCache[type][unit];
  }

  public static void resetSDigits()
  {
    signDigitCache = new int[2][2];
    Arrays.fill(signDigitCache[0], -1);
    Arrays.fill(signDigitCache[1], -1);
  }

  protected String label(int unit)
  {
    return Label[unit];
  }

  protected String xmlType()
  {
    return "XY_Parameter";
  }

  public Element exportXML()
  {
    Element p = super.exportXML();
    p.addContent(new Element("type").setText(String.valueOf(m_type)));
    return p;
  }

  public boolean importXML(Element p)
  {
    if (!super.importXML(p))
      return false;
    try
    {
      // A missing or non-numeric type child makes parseInt throw, so the import returns false and
      // m_type keeps its previous value.
      m_type = Integer.parseInt(p.getChildTextTrim("type"));
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }
}
