/*
 * Implements a parametric material whose model parameters sit in one array, addressed by outside
 * indices first to first + length - 1, each mapped to array slot idx - first. getAllParameters
 * puts the array in order and then the displayed optical constants computed by the base class, and
 * parameters() enumerates that list. Error propagation, text storage and XML storage all walk the
 * same array, with text and XML matching parameters by their stripped names.
 */
package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.UtilsLeo;

/**
 * Parametric dispersion model whose parameters are a plain array, reached by the indices first,
 * first + 1, ...; stored by their stripped names.
 */
public abstract class ParamArrayMaterial extends ParamMaterialBase
{
  static final long serialVersionUID = 5310477092183346615L;

  protected Parameter[] m_param;
  private int m_first;

  /**
   * names and values are paired by position, so values needs at least names.length entries; with
   * first = 1 and three names, indices 1, 2 and 3 reach slots 0, 1 and 2.
   */
  protected ParamArrayMaterial(String[] names, double[] values, int first)
  {
    m_first = first;
    m_param = new Parameter[names.length];
    for (int i = 0; i < names.length; i++)
    {
      m_param[i] = new Parameter(names[i], values[i]);
      m_param[i].setSignDigit(4);
    }
  }

  /**
   * With first = 1 and three parameters, only 1 to 3 pass; 0 and 4 fail.
   */
  private boolean valid(int idx)
  { return idx >= m_first && idx < m_first + m_param.length; }

  public boolean isDielectric()
  { return true; }

  public Parameter getParameter(int idx, int order)
  { return valid(idx) ? m_param[idx - m_first] : null; }

  /**
   * idx must pass valid, since getParameter returns null for any other index.
   */
  public String getDisplayValue(int idx, int order)
  { return getParameter(idx, order).getDisplayValue(); }

  public String getParameterName(int idx, int order)
  { return valid(idx) ? m_param[idx - m_first].getStrippedName() : ""; }

  public int getNumParameters()
  { return m_param.length; }

  public boolean changeParameter(Parameter p, int idx)
  {
    // The object itself is stored, so a parameter passed in by linkMaterials is shared with the
    // master; indices outside the range leave the array unchanged and return false.
    boolean ok = valid(idx);
    if (ok)
      m_param[idx - m_first] = p;
    return ok;
  }

  protected Collection getAllParameters()
  {
    ArrayList l = new ArrayList(m_param.length);
    for (int i = 0; i < m_param.length; i++)
      l.add(m_param[i]);
    // The displayed optical constants are recomputed by calOC on every call and follow the model
    // parameters.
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
    // Names are compared with the full parameter name; a name matching no parameter adds nothing,
    // and err combines both constants in quadrature across all matched names.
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
    // Each parameter is copied, so the clone shares no parameter object with this material, even a
    // linked one.
    ParamArrayMaterial m = (ParamArrayMaterial) super.clone();
    m.m_param = new Parameter[m_param.length];
    for (int i = 0; i < m_param.length; i++)
      m.m_param[i] = (Parameter) m_param[i].clone();
    return m;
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
      // Each value is read by stripped name; an exception stops the loop and leaves the parameters
      // before it already set.
      for (int i = 0; i < m_param.length; i++)
        m_param[i].setValue(UtilsLeo.stringToDouble(prop.getProperty(m_param[i].getStrippedName())));
    }
    catch (Exception ex)
    {
      ok = false;
      Category.getInstance(getClass().getName()).error("Problem import text data for " + getMaterialType() + " material", ex);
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
        // Elements are matched by stripped name, so their order in the file does not matter;
        // unmatched elements are skipped and parameters without an element keep their values.
        for (int i = 0; i < m_param.length; i++)
          if (m_param[i].getStrippedName().equals(pe.getChildTextTrim("name")))
            m_param[i].importXML(pe);
      }
    }
    catch (Exception ex)
    {
      ok = false;
      Category.getInstance(getClass().getName()).error("Problem importing " + getMaterialType(), ex);
    }
    return ok;
  }
}
