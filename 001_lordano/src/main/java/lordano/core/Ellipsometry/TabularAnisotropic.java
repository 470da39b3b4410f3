/*
 * Holds a wavelength-sorted table in which each point carries an array of m_type + 1 principal
 * optical constants, and interpolates each component on its own. Points enter through add, which
 * trims the array and hands it to Tabular.put for sorted insertion or replacement; calOCTensor
 * reads them back through Tabular.interpolate. The table has no fit parameters, and clone and the
 * XML methods copy or rebuild the whole table.
 */
package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;

/**
 * Anisotropic material given by a table of the principal optical constants over the wavelength,
 * interpolated linearly in n and k.
 */
public class TabularAnisotropic extends AnisotropicMaterial
{
  static final long serialVersionUID = 2952150960935347081L;

  private static Category logger = Category.getInstance(TabularAnisotropic.class.getName());

  /**
   * Kept in rising order by Tabular.put and index-aligned with m_oc.
   */
  private Vector m_wl = new Vector();
  private Vector m_oc = new Vector(); // OptCnst[getType() + 1] per wavelength

  public TabularAnisotropic()
  {
    this(1);
  }

  /** anisoCount is the type: 0 isotropic, 1 uniaxial, 2 biaxial */
  public TabularAnisotropic(int anisoCount)
  {
    super(anisoCount);
  }

  public String getMaterialType()
  { return "Tabular Anisotropic"; }

  public int getNumPoints()
  { return m_wl.size(); }

  public Wavelength getWavelength(int i)
  { return (Wavelength) m_wl.elementAt(i); }

  public OptCnst[] getOptCnst(int i)
  { return (OptCnst[]) m_oc.elementAt(i); }

  /** Adds (or replaces) the point at w with the first getType() + 1 constants of tensor. */
  public int add(Wavelength w, OptCnst[] tensor)
  {
    // Only the first m_type + 1 entries are kept: a uniaxial table (type 1) stores two entries of
    // a three-entry tensor, and a shorter tensor makes arraycopy throw. The OptCnst objects are
    // shared, not copied.
    OptCnst[] oc = new OptCnst[m_type + 1];
    System.arraycopy(tensor, 0, oc, 0, oc.length);
    return Tabular.put(m_wl, m_oc, w, oc);
  }

  public OptCnst[] calOCTensor(Wavelength w)
  {
    OptCnst[] r = new OptCnst[m_type + 1];
    for (int c = 0; c < r.length; c++)
      r[c] = Tabular.interpolate(m_wl, m_oc, c, w.getValue(Wavelength.ANGSTROM));
    return r;
  }

  // copies, as a film stack narrows its range in place
  public Wavelength getMinWavelength()
  { return Tabular.end(m_wl, false); }

  /**
   * On an empty table this is Double.MAX_VALUE Angstrom.
   */
  public Wavelength getMaxWavelength()
  { return Tabular.end(m_wl, true); }

  // a table has no fit parameters
  public Enumeration parameters()
  { return new Vector().elements(); }

  public int getNumParameters()
  { return 0; }

  public boolean changeParameter(Parameter param, int pnum)
  { return false; }

  public Parameter getParameter(int pnum, int type)
  { return null; }

  public boolean hasCalcParameters()
  { return false; }

  public ArrayList getCalcParameters()
  { return new ArrayList(); }

  public Object clone() throws CloneNotSupportedException
  {
    TabularAnisotropic t = (TabularAnisotropic) super.clone();
    t.m_wl = new Vector(m_wl.size());
    t.m_oc = new Vector(m_oc.size());
    for (int i = 0; i < m_wl.size(); i++)
    {
      t.m_wl.addElement(getWavelength(i).clone());
      // A new OptCnst per component lets the clone's table change without touching the original.
      OptCnst[] oc = getOptCnst(i), c = new OptCnst[oc.length];
      for (int j = 0; j < oc.length; j++)
        c[j] = new OptCnst(oc[j]);
      t.m_oc.addElement(c);
    }
    return t;
  }

  public Element exportXML()
  {
    Element e = super.exportXML();
    // Written so importXML can restore m_type, which add uses to trim each point.
    e.addContent(new Element("type").setText(String.valueOf(m_type)));
    for (int i = 0; i < m_wl.size(); i++)
    {
      Element p = new Element("point");
      p.addContent(getWavelength(i).exportXML());
      OptCnst[] oc = getOptCnst(i);
      for (int j = 0; j < oc.length; j++)
        p.addContent(new Element("component").addContent(oc[j].exportXML()));
      e.addContent(p);
    }
    return e;
  }

  public boolean importXML(Element e)
  {
    boolean ok = super.importXML(e);
    try
    {
      // Parsed before clearing: a missing or bad type throws, is caught, and leaves the old table
      // in place with false returned.
      m_type = Integer.parseInt(e.getChildTextTrim("type"));
      m_wl.clear();
      m_oc.clear();
      for (Iterator i = e.getChildren("point").iterator(); i.hasNext();)
      {
        Element p = (Element) i.next();
        Wavelength w = new Wavelength();
        ok &= w.importXML(p);
        List comps = p.getChildren("component");
        OptCnst[] oc = new OptCnst[comps.size()];
        for (int j = 0; j < oc.length; j++)
        {
          oc[j] = new OptCnst();
          ok &= oc[j].importXML((Element) comps.get(j));
        }
        // A point with fewer components than m_type + 1 throws here, ending the import with false
        // and keeping the points added so far.
        add(w, oc);
      }
    }
    catch (Exception ex)
    {
      logger.error("Problem importing anisotropic tabular material", ex);
      ok = false;
    }
    return ok;
  }
}
