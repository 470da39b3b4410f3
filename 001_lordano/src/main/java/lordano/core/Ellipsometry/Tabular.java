package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;

/**
 * A material given by a table of optical constants over the wavelength, interpolated linearly in
 * n and k between the points. Points can carry fit parameters (n "N@wl", k "K@wl", wl in unit 0).
 */
public class Tabular extends Material
{
  static final long serialVersionUID = -1583009541826604221L;

  private static Category logger = Category.getInstance(Tabular.class.getName());

  // points sorted by rising wavelength
  private Vector m_wl = new Vector();
  private Vector m_oc = new Vector();
  // fit parameters: pairs n, k and the wavelength they belong to
  private ArrayList m_params = new ArrayList();
  private ArrayList m_paramWl = new ArrayList();

  public Tabular()
  {
  }

  public String getMaterialType()
  { return "Tabular"; }

  public int getNumPoints()
  { return m_wl.size(); }

  public Wavelength getWavelength(int i)
  { return (Wavelength) m_wl.elementAt(i); }

  public OptCnst getOptCnst(int i)
  { return (OptCnst) m_oc.elementAt(i); }

  /** Adds (or replaces) the point at w and returns its index. */
  public int add(Wavelength w, OptCnst oc)
  {
    return put(m_wl, m_oc, w, oc);
  }

  /**
   * Puts value at w into the wavelength list wl, kept rising, and value into oc at the same
   * index; a point at the same wavelength is replaced. Returns the index.
   */
  static int put(Vector wl, Vector oc, Wavelength w, Object value)
  {
    double x = w.getValue(Wavelength.ANGSTROM);
    int i = 0;
    while (i < wl.size() && wave(wl, i) < x)
      i++;
    if (i < wl.size() && wave(wl, i) == x)
      oc.setElementAt(value, i);
    else
    {
      wl.insertElementAt(w, i);
      oc.insertElementAt(value, i);
    }
    return i;
  }

  private static double wave(Vector wl, int i)
  { return ((Wavelength) wl.elementAt(i)).getValue(Wavelength.ANGSTROM); }

  // component c of point i; c < 0 for points holding one OptCnst
  private static OptCnst at(Vector oc, int i, int c)
  { return (c < 0) ? (OptCnst) oc.elementAt(i) : ((OptCnst[]) oc.elementAt(i))[c]; }

  /** component c of the constants oc at x, linear in n and k, constant beyond the ends */
  static OptCnst interpolate(Vector wl, Vector oc, int c, double x)
  {
    int n = wl.size();
    if (n == 0)
      return new OptCnst();
    if (n == 1 || x <= wave(wl, 0))
      return new OptCnst(at(oc, 0, c));
    if (x >= wave(wl, n - 1))
      return new OptCnst(at(oc, n - 1, c));
    int i = 1;
    while (wave(wl, i) < x)
      i++;
    double x0 = wave(wl, i - 1), x1 = wave(wl, i);
    double t = (x - x0) / (x1 - x0);
    Complex a = at(oc, i - 1, c).getValue(OptCnst.RI_P);
    Complex b = at(oc, i, c).getValue(OptCnst.RI_P);
    return new OptCnst(OptCnst.RI_P, a.re + t * (b.re - a.re), a.im + t * (b.im - a.im));
  }

  /** a copy of the first (or last) wavelength of wl; for none the smallest (largest) double */
  static Wavelength end(Vector wl, boolean last)
  {
    if (wl.isEmpty())
      return new Wavelength(Wavelength.ANGSTROM, last ? Double.MAX_VALUE : Double.MIN_VALUE);
    return new Wavelength((Wavelength) wl.elementAt(last ? wl.size() - 1 : 0));
  }

  /** A constant material: oc at the ends of the default range 100 to 100000 Angstrom. */
  public void initDefaultMaterial(OptCnst oc)
  {
    m_wl.clear();
    m_oc.clear();
    add(new Wavelength(Wavelength.ANGSTROM, 100.0), new OptCnst(oc));
    add(new Wavelength(Wavelength.ANGSTROM, 100000.0), new OptCnst(oc));
  }

  public boolean inRange(Wavelength wl)
  {
    return isInRange(wl);
  }

  /** Removes the point at wl, if there is one. */
  public void delete(Wavelength wl)
  {
    for (int i = 0; i < m_wl.size(); i++)
      if (getWavelength(i).getValue(Wavelength.ANGSTROM) == wl.getValue(Wavelength.ANGSTROM))
      {
        m_wl.removeElementAt(i);
        m_oc.removeElementAt(i);
        break;
      }
    for (int i = 0; i < m_paramWl.size(); i++)
      if (((Wavelength) m_paramWl.get(i)).getValue(Wavelength.ANGSTROM) == wl.getValue(Wavelength.ANGSTROM))
      {
        m_paramWl.remove(i);
        m_params.remove(2 * i + 1);
        m_params.remove(2 * i);
        break;
      }
  }

  /**
   * Makes the optical constants at wl fit parameters (adding a point there if needed) and returns
   * them as {n, k}.
   */
  public Parameter[] addWavelength(Wavelength wl)
  {
    double x = wl.getValue(Wavelength.ANGSTROM);
    for (int i = 0; i < m_paramWl.size(); i++)
      if (((Wavelength) m_paramWl.get(i)).getValue(Wavelength.ANGSTROM) == x)
        return new Parameter[] {(Parameter) m_params.get(2 * i), (Parameter) m_params.get(2 * i + 1)};
    OptCnst oc = calOC(wl);
    add(new Wavelength(wl), new OptCnst(oc));
    Parameter n = oc.createParameter();
    n.setName("N@" + wl.getDisplayValue(Wavelength.ANGSTROM));
    Parameter k = oc.createParameter2();
    k.setName("K@" + wl.getDisplayValue(Wavelength.ANGSTROM));
    m_params.add(n);
    m_params.add(k);
    m_paramWl.add(new Wavelength(wl));
    return new Parameter[] {n, k};
  }

  // the fitted values replace the table values at their wavelengths
  private void syncParameters()
  {
    for (int i = 0; i < m_paramWl.size(); i++)
    {
      OptCnst oc = new OptCnst(OptCnst.RI_O, ((Parameter) m_params.get(2 * i)).getValue(),
          ((Parameter) m_params.get(2 * i + 1)).getValue());
      add((Wavelength) m_paramWl.get(i), oc);
    }
  }

  public OptCnst calOC(Wavelength w)
  {
    syncParameters();
    return interpolate(m_wl, m_oc, -1, w.getValue(Wavelength.ANGSTROM));
  }

  // copies, as a film stack narrows its range in place
  public Wavelength getMinWavelength()
  { return end(m_wl, false); }

  public Wavelength getMaxWavelength()
  { return end(m_wl, true); }

  public boolean isDielectric()
  {
    for (int i = 0; i < m_oc.size(); i++)
      if (getOptCnst(i).im != 0.0)
        return false;
    return true;
  }

  public Enumeration parameters()
  { return new Vector(m_params).elements(); }

  public int getNumParameters()
  { return m_params.size(); }

  public boolean changeParameter(Parameter param, int i)
  {
    boolean ok = i >= 0 && i < m_params.size();
    if (ok)
      m_params.set(i, param);
    return ok;
  }

  public Parameter getParameter(int i, int type)
  { return (i >= 0 && i < m_params.size()) ? (Parameter) m_params.get(i) : null; }

  public boolean hasCalcParameters()
  { return !getCalcParameters().isEmpty(); }

  public ArrayList getCalcParameters()
  {
    ArrayList l = new ArrayList();
    for (Iterator i = m_params.iterator(); i.hasNext();)
    {
      Parameter p = (Parameter) i.next();
      if (p.isCalculate())
        l.add(p);
    }
    return l;
  }

  public boolean equals(Material m)
  {
    if (!super.equals(m) || ((Tabular) m).getNumPoints() != getNumPoints())
      return false;
    for (int i = 0; i < getNumPoints(); i++)
      if (!getWavelength(i).equals(((Tabular) m).getWavelength(i))
          || !getOptCnst(i).equals(((Tabular) m).getOptCnst(i)))
        return false;
    return true;
  }

  public Object clone() throws CloneNotSupportedException
  {
    Tabular t = (Tabular) super.clone();
    t.m_wl = new Vector(m_wl.size());
    t.m_oc = new Vector(m_oc.size());
    for (int i = 0; i < m_wl.size(); i++)
    {
      t.m_wl.addElement(getWavelength(i).clone());
      t.m_oc.addElement(getOptCnst(i).clone());
    }
    t.m_params = new ArrayList(m_params.size());
    for (Iterator i = m_params.iterator(); i.hasNext();)
      t.m_params.add(((Parameter) i.next()).clone());
    t.m_paramWl = new ArrayList(m_paramWl);
    return t;
  }

  public Element exportXML()
  {
    syncParameters();
    Element e = super.exportXML();
    for (int i = 0; i < m_wl.size(); i++)
    {
      Element p = new Element("point");
      p.addContent(getWavelength(i).exportXML());
      p.addContent(getOptCnst(i).exportXML());
      e.addContent(p);
    }
    return e;
  }

  public boolean importXML(Element e)
  {
    boolean ok = super.importXML(e);
    try
    {
      m_wl.clear();
      m_oc.clear();
      List points = e.getChildren("point");
      for (Iterator i = points.iterator(); i.hasNext();)
      {
        Element p = (Element) i.next();
        Wavelength w = new Wavelength();
        OptCnst oc = new OptCnst();
        ok &= w.importXML(p) && oc.importXML(p);
        add(w, oc);
      }
    }
    catch (Exception ex)
    {
      logger.error("Problem importing tabular material", ex);
      ok = false;
    }
    return ok;
  }
}
