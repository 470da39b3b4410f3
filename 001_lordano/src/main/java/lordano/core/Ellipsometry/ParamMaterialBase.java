package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.UtilsLeo;

/**
 * Base of the parametric dispersion models. It keeps the wavelength unit the model formula reads,
 * the valid wavelength range and the optical constants the user asked to display ("N@wl", "K@wl",
 * wl in unit 0).
 */
public abstract class ParamMaterialBase extends Material
{
  static final long serialVersionUID = -2164640986712357717L;

  private static Category logger = Category.getInstance(ParamMaterialBase.class.getName());

  /** relative step used to differentiate the optical constants by a parameter */
  private static final double DERIV_STEP = 1.0e-6;

  private int m_unit = Wavelength.NM;
  private int m_wlNumber = 100;
  private Wavelength m_minWl = new Wavelength(Wavelength.NM, 200.0);
  private Wavelength m_maxWl = new Wavelength(Wavelength.NM, 2000.0);
  // displayed optical constants, parameters named N@wl or K@wl
  private ArrayList m_displayedOC = new ArrayList();

  public abstract ImageIcon getFormulaImage();

  public abstract String getDisplayValue(int p, int order);

  public abstract String getParameterName(int p, int order);

  /** The model parameters followed by the displayed optical constants. */
  protected abstract Collection getAllParameters();

  /**
   * Error of the optical constants (two values in the given OptCnst unit) caused by the errors of
   * the named parameters.
   */
  public abstract double[] getAggregateError(String[] names, double[] errors, Wavelength wl,
      int unit);

  /** Wavelength unit in which the model formula reads the wavelength. */
  public void setUnit(int unit)
  { m_unit = unit; }

  public int getUnit()
  { return m_unit; }

  // copies, as a film stack narrows its range in place
  public Wavelength getMinWavelength()
  { return new Wavelength(m_minWl); }

  public Wavelength getMaxWavelength()
  { return new Wavelength(m_maxWl); }

  // --- displayed optical constants ----------------------------------------

  private static String strip(String name)
  {
    return name.substring(name.indexOf('_') + 1);
  }

  /** Adds an optical constant "N@wl" or "K@wl" (wl in unit 0) to the displayed list. */
  public void addDisplayedOC(String name)
  {
    if (findDisplayedOC(name) == null)
    {
      Parameter p = new Parameter(name, 0.0);
      p.setDisplayed(true);
      m_displayedOC.add(p);
    }
  }

  public void removeDisplayedOC(String name)
  {
    Parameter p = findDisplayedOC(name);
    if (p != null)
      m_displayedOC.remove(p);
  }

  private Parameter findDisplayedOC(String name)
  {
    String s = strip(name);
    for (Iterator i = m_displayedOC.iterator(); i.hasNext();)
    {
      Parameter p = (Parameter) i.next();
      if (strip(p.getName()).equals(s))
        return p;
    }
    return null;
  }

  /** Computes the displayed optical constants and appends them to the list. */
  protected void appendDisplayedOC(Collection list)
  {
    for (Iterator i = m_displayedOC.iterator(); i.hasNext();)
    {
      Parameter p = (Parameter) i.next();
      Wavelength wl = OptCnst.getWavelength(p.getName());
      if (wl != null)
      {
        OptCnst oc = calOC(wl);
        if (oc != null)
          p.setValue(strip(p.getName()).startsWith("N") ? oc.getValue1(OptCnst.RI_O)
              : oc.getValue2(OptCnst.RI_O));
      }
      list.add(p);
    }
  }

  // --- errors ---------------------------------------------------------------

  /**
   * Adds in quadrature to err the error of the optical constants (in unit) caused by the error
   * pErr of param; oc holds the optical constants at wl for the current values.
   */
  protected void getPropagatedError(double[] err, Parameter param, double pErr, int unit,
      Wavelength wl, OptCnst oc)
  {
    if (oc == null)
      return;
    double v = param.getValue();
    double h = (v == 0.0) ? DERIV_STEP : Math.abs(v) * DERIV_STEP;
    param.setValue(v + h);
    OptCnst oc2 = calOC(wl);
    param.setValue(v);
    if (oc2 == null)
      return;
    double d1 = (oc2.getValue1(unit) - oc.getValue1(unit)) / h * pErr;
    double d2 = (oc2.getValue2(unit) - oc.getValue2(unit)) / h * pErr;
    err[0] = Math.sqrt(err[0] * err[0] + d1 * d1);
    err[1] = Math.sqrt(err[1] * err[1] + d2 * d2);
  }

  /**
   * Optical constants at wl with the named parameters set to values; the parameters get their
   * former values back afterwards.
   */
  public OptCnst getOC(String[] names, double[] values, Wavelength wl)
  {
    Collection all = getAllParameters();
    ArrayList changed = new ArrayList();
    ArrayList saved = new ArrayList();
    for (int i = 0; i < names.length; i++)
    {
      for (Iterator it = all.iterator(); it.hasNext();)
      {
        Parameter p = (Parameter) it.next();
        if (p.getName().equals(names[i]))
        {
          changed.add(p);
          saved.add(new Double(p.getValue()));
          p.setValue(values[i]);
          break;
        }
      }
    }
    OptCnst oc = calOC(wl);
    for (int i = changed.size() - 1; i >= 0; i--)
      ((Parameter) changed.get(i)).setValue(((Double) saved.get(i)).doubleValue());
    return oc;
  }

  // --- cloning --------------------------------------------------------------

  public Object clone() throws CloneNotSupportedException
  {
    ParamMaterialBase m = (ParamMaterialBase) super.clone();
    m.m_minWl = (Wavelength) m_minWl.clone();
    m.m_maxWl = (Wavelength) m_maxWl.clone();
    m.m_displayedOC = new ArrayList(m_displayedOC.size());
    for (Iterator i = m_displayedOC.iterator(); i.hasNext();)
      m.m_displayedOC.add(((Parameter) i.next()).clone());
    return m;
  }

  // --- storage --------------------------------------------------------------

  public void exportText(StringBuffer sb)
  {
    super.exportText(sb);
    sb.append("min_Wl=").append(m_minWl.getValue(m_unit)).append(Constants.SEPARATOR);
    sb.append("max_Wl=").append(m_maxWl.getValue(m_unit)).append(Constants.SEPARATOR);
    sb.append("wl_unit=").append(m_unit).append(Constants.SEPARATOR);
    sb.append("wl_number=").append(m_wlNumber).append(Constants.SEPARATOR);
  }

  /** Reads comment, range (min_Wl and max_Wl in wl_unit), wl_unit and wl_number. */
  public boolean importText(Properties prop)
  {
    boolean ok = super.importText(prop);
    try
    {
      String unit = prop.getProperty("wl_unit");
      int u = (unit == null) ? m_unit : (int) UtilsLeo.stringToDouble(unit);
      m_unit = u;
      if (prop.getProperty("min_Wl") != null)
        m_minWl = new Wavelength(u, UtilsLeo.stringToDouble(prop.getProperty("min_Wl")));
      if (prop.getProperty("max_Wl") != null)
        m_maxWl = new Wavelength(u, UtilsLeo.stringToDouble(prop.getProperty("max_Wl")));
      if (prop.getProperty("wl_number") != null)
        m_wlNumber = (int) UtilsLeo.stringToDouble(prop.getProperty("wl_number"));
    }
    catch (Exception ex)
    {
      logger.error("Problem importing parametric material", ex);
      ok = false;
    }
    return ok;
  }

  public Element exportXML()
  {
    Element e = super.exportXML();
    e.addContent(new Element("unit").setText(String.valueOf(m_unit)));
    e.addContent(new Element("wl_number").setText(String.valueOf(m_wlNumber)));
    e.addContent(new Element("minWl").addContent(m_minWl.exportXML()));
    e.addContent(new Element("maxWl").addContent(m_maxWl.exportXML()));
    Element disp = new Element("displayed_oc");
    for (Iterator i = m_displayedOC.iterator(); i.hasNext();)
      disp.addContent(new Element("oc").setText(strip(((Parameter) i.next()).getName())));
    e.addContent(disp);
    return e;
  }

  public boolean importXML(Element e)
  {
    boolean ok = super.importXML(e);
    try
    {
      if (e.getChild("unit") != null)
        m_unit = Integer.parseInt(e.getChildTextTrim("unit"));
      if (e.getChild("wl_number") != null)
        m_wlNumber = Integer.parseInt(e.getChildTextTrim("wl_number"));
      if (e.getChild("minWl") != null)
        m_minWl.importXML(e.getChild("minWl"));
      if (e.getChild("maxWl") != null)
        m_maxWl.importXML(e.getChild("maxWl"));
      m_displayedOC.clear();
      Element disp = e.getChild("displayed_oc");
      if (disp != null)
        for (Iterator i = disp.getChildren("oc").iterator(); i.hasNext();)
          addDisplayedOC(((Element) i.next()).getTextTrim());
    }
    catch (Exception ex)
    {
      logger.error("Problem importing parametric material", ex);
      ok = false;
    }
    return ok;
  }
}
