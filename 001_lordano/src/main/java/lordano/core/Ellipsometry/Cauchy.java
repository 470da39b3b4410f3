package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Cauchy dispersion n = A + B/l^2 + C/l^4 with l in this material's unit; k = 0. Parameter
 * indices start at 1 (A = 1, B = 2, C = 3), so that subclasses can append further terms.
 */
public class Cauchy extends ParamMaterialBase implements Cloneable
{
  private static Category logger = Category.getInstance(Cauchy.class.getName());

  static final long serialVersionUID = 8224981736418530361L;

  private static ImageIcon formulaImage = Handler.instance().getImage("Cauchy.gif");

  public final static int A = 1;
  public final static int B = 2;
  public final static int C = 3;

  public static String[] ParameterNames = {"A", "B", "C"};

  // parameters by index - 1
  protected Parameter[] m_param;

  /** unit 2 (micrometer) and a glass-like default, n = 1.45 + 0.004/l^2 */
  public Cauchy()
  {
    this(2, 1.45, 0.004, 0.0);
  }

  public Cauchy(int unit, double a, double b, double c)
  {
    this(new String[] {"A", "B", "C"}, new double[] {a, b, c});
    setUnit(unit);
  }

  protected Cauchy(String[] names, double[] values)
  {
    m_param = new Parameter[names.length];
    for (int i = 0; i < names.length; i++)
    {
      m_param[i] = new Parameter(names[i], values[i]);
      m_param[i].setSignDigit(4);
    }
    setUnit(2);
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

  public boolean isDielectric()
  { return true; }

  public Parameter getParameter(int idx, int order)
  { return (idx >= 1 && idx <= m_param.length) ? m_param[idx - 1] : null; }

  public String getDisplayValue(int idx, int order)
  { return getParameter(idx, order).getDisplayValue(); }

  public String getParameterName(int idx, int order)
  { return (idx >= 1 && idx <= m_param.length) ? m_param[idx - 1].getStrippedName() : ""; }

  public int getNumParameters()
  { return m_param.length; }

  public boolean changeParameter(Parameter p, int idx)
  {
    boolean ok = idx >= 1 && idx <= m_param.length;
    if (ok)
      m_param[idx - 1] = p;
    return ok;
  }

  protected Collection getAllParameters()
  {
    ArrayList l = new ArrayList(m_param.length);
    for (int i = 0; i < m_param.length; i++)
      l.add(m_param[i]);
    super.appendDisplayedOC(l);
    return l;
  }

  public Enumeration parameters()
  { return Collections.enumeration(getAllParameters()); }

  public boolean hasCalcParameters()
  { return !getCalcParameters().isEmpty(); }

  public ArrayList getCalcParameters()
  {
    ArrayList l = new ArrayList();
    for (int i = 0; i < m_param.length; i++)
      if (m_param[i].isCalculate())
        l.add(m_param[i]);
    return l;
  }

  public double[] getAggregateError(String[] names, double[] errors, Wavelength wl, int unit)
  {
    double[] err = {0, 0};
    OptCnst oc = calOC(wl);
    for (int i = 0; i < names.length; i++)
      for (int j = 0; j < m_param.length; j++)
        if (names[i].equals(m_param[j].getName()))
        {
          super.getPropagatedError(err, m_param[j], errors[i], unit, wl, oc);
          break;
        }
    return err;
  }

  public Object clone() throws CloneNotSupportedException
  {
    Cauchy c = (Cauchy) super.clone();
    c.m_param = new Parameter[m_param.length];
    for (int i = 0; i < m_param.length; i++)
      c.m_param[i] = (Parameter) m_param[i].clone();
    return c;
  }

  public void exportText(StringBuffer sb)
  {
    super.exportText(sb);
    for (int i = 0; i < m_param.length; i++)
    {
      sb.append(m_param[i].getStrippedName()).append('=').append(m_param[i].getDisplayValue());
      sb.append(Constants.SEPARATOR);
    }
  }

  public boolean importText(Properties prop)
  {
    boolean ok = true;
    try
    {
      ok = super.importText(prop);
      for (int i = 0; i < m_param.length; i++)
        m_param[i].setValue(UtilsLeo.stringToDouble(prop.getProperty(m_param[i].getStrippedName())));
    }
    catch (Exception ex)
    {
      ok = false;
      logger.error("Problem import text data for " + getMaterialType() + " material", ex);
    }
    return ok;
  }

  public Element exportXML()
  {
    Element e = super.exportXML();
    for (int i = 0; i < m_param.length; i++)
      e.addContent(m_param[i].exportXML());
    return e;
  }

  public boolean importXML(Element e)
  {
    boolean ok = super.importXML(e);
    try
    {
      List params = e.getChildren("parameter");
      for (Iterator it = params.iterator(); it.hasNext();)
      {
        Element pe = (Element) it.next();
        for (int i = 0; i < m_param.length; i++)
          if (m_param[i].getStrippedName().equals(pe.getChildTextTrim("name")))
            m_param[i].importXML(pe);
      }
    }
    catch (Exception ex)
    {
      ok = false;
      logger.error("Problem importing " + getMaterialType(), ex);
    }
    return ok;
  }
}
