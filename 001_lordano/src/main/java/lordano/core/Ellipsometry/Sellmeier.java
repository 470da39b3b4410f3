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
 * Sellmeier dispersion n^2 = A + B l^2 / (l^2 - C^2), C being the resonance wavelength, l in
 * this material's unit; k = 0.
 */
public class Sellmeier extends ParamMaterialBase implements Cloneable
{
  private static Category logger = Category.getInstance(Sellmeier.class.getName());

  static final long serialVersionUID = 4420657035213867931L;

  private static ImageIcon formulaImage = Handler.instance().getImage("Sellmeier.gif");

  public final static int A = 0;
  public final static int B = 1;
  public final static int C = 2;

  public static String[] ParameterNames = {"A", "B", "C"};

  private Parameter[] m_param = new Parameter[3];

  /** unit 2 (micrometer), n about 1.46 in the visible */
  public Sellmeier()
  {
    this(2, 1.0, 1.1, 0.09);
  }

  public Sellmeier(int unit, double a, double b, double c)
  {
    double[] v = {a, b, c};
    for (int i = 0; i < 3; i++)
    {
      m_param[i] = new Parameter(ParameterNames[i], v[i]);
      m_param[i].setSignDigit(4);
    }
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

  public boolean isDielectric()
  { return true; }

  public Parameter getParameter(int idx, int order)
  { return (idx >= 0 && idx < m_param.length) ? m_param[idx] : null; }

  public String getDisplayValue(int idx, int order)
  { return getParameter(idx, order).getDisplayValue(); }

  public String getParameterName(int idx, int order)
  { return (idx >= 0 && idx < ParameterNames.length) ? ParameterNames[idx] : ""; }

  public int getNumParameters()
  { return m_param.length; }

  public boolean changeParameter(Parameter p, int idx)
  {
    boolean ok = idx >= 0 && idx < m_param.length;
    if (ok)
      m_param[idx] = p;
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
    Sellmeier s = (Sellmeier) super.clone();
    s.m_param = new Parameter[m_param.length];
    for (int i = 0; i < m_param.length; i++)
      s.m_param[i] = (Parameter) m_param[i].clone();
    return s;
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
      logger.error("Problem import text data for Sellmeier material", ex);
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
      logger.error("Problem importing Sellmeier", ex);
    }
    return ok;
  }
}
