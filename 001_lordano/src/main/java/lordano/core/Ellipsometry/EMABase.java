/*
 * Holds what the effective medium approximations share: a fixed-size array of constituent
 * materials, one volume-fraction parameter per constituent in percent, a host index, and the
 * approximation type that indexes ema_material_type. The fractions are the fit parameters, and
 * getFraction normalises them so the result does not depend on their sum. The wavelength range is
 * where all constituents overlap, and the medium counts as dielectric only when every constituent
 * does. Copying, cloning and XML export and import handle constituents and fractions together,
 * matched by index.
 */
package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * Base of the effective medium approximations: constituent materials, their volume fractions in
 * percent (parameters "Fv1", "Fv2", ...) and the host index.
 */
public abstract class EMABase extends Material
{
  static final long serialVersionUID = -1630208566106380717L;

  private static Category logger = Category.getInstance(EMABase.class.getName());

  public static final String[] ema_material_type = {"Bruggeman EMA", "Maxwell-Garnett EMA"};

  private Material[] m_constituents;
  private Parameter[] m_fv;
  private int m_hostIndex = 0;
  private int m_emaType;

  /** An EMA of num constituents (void until set) of equal fractions; type indexes ema_material_type. */
  public EMABase(int num, int type)
  {
    m_emaType = type;
    m_constituents = new Material[num];
    m_fv = new Parameter[num];
    for (int i = 0; i < num; i++)
    {
      m_constituents[i] = new NoDispRI();
      m_constituents[i].setName("Void");
      // Each fraction starts at 100/num; with three constituents, for example, each gets 33.33
      // percent.
      m_fv[i] = new Parameter("Fv" + (i + 1), 100.0 / num);
      m_fv[i].setConstraintMin(0.0);
      m_fv[i].setConstraintMax(100.0);
    }
    m_name = ema_material_type[type];
  }

  /** Copy of ema with cloned constituents and fractions. */
  public EMABase(EMABase ema)
  {
    // Builds the default constituents first, then overwrites them. If a clone fails, the entries
    // not yet copied keep their Void defaults.
    this(ema.getNumConstituents(), ema.m_emaType);
    m_name = ema.getName();
    m_comment = ema.getComment();
    m_hostIndex = ema.m_hostIndex;
    try
    {
      for (int i = 0; i < m_constituents.length; i++)
      {
        m_constituents[i] = (Material) ema.m_constituents[i].clone();
        m_fv[i] = (Parameter) ema.m_fv[i].clone();
      }
    }
    catch (CloneNotSupportedException e)
    {
      logger.error("Problem copying EMA", e);
    }
  }

  public abstract ImageIcon getFormulaImage();

  public int getNumConstituents()
  { return m_constituents.length; }

  public Material getConstituent(int i)
  { return m_constituents[i]; }

  public void setConstituent(int i, Material m)
  { m_constituents[i] = m; }

  /**
   * Returns a new list, so changing the list leaves the array untouched; the materials in it are
   * the same objects.
   */
  public List getMaterials()
  { return new ArrayList(Arrays.asList(m_constituents)); }

  public Material getConstituentByName(String name)
  {
    // Returns the first constituent with that name, or null when none matches.
    for (int i = 0; i < m_constituents.length; i++)
      if (m_constituents[i].getName().equals(name))
        return m_constituents[i];
    return null;
  }

  /** volume fraction of constituent i in percent */
  public Parameter getFv(int i)
  { return m_fv[i]; }

  /** Sets the fraction of constituent i; with two constituents the other one gets the rest. */
  public void setFv(int i, double percent)
  {
    m_fv[i].setValue(percent);
    // Example: setFv(0, 30) on two constituents sets the other to 70. With three or more, only
    // fraction i changes, and the sum may differ from 100.
    if (m_fv.length == 2)
      m_fv[1 - i].setValue(100.0 - percent);
  }

  /** volume fraction of constituent i, normalised to a sum of 1 */
  protected double getFraction(int i)
  {
    double sum = 0;
    for (int j = 0; j < m_fv.length; j++)
      sum += m_fv[j].getValue();
    // Example: fractions 20 and 60 give 0.25 and 0.75. When all fractions are zero, each
    // constituent gets an equal share of 1/n.
    return (sum == 0) ? 1.0 / m_fv.length : m_fv[i].getValue() / sum;
  }

  public int getHostIndex()
  { return m_hostIndex; }

  public void setHostIndex(int i)
  { m_hostIndex = i; }

  public String getMaterialType()
  { return ema_material_type[m_emaType]; }

  /** The range common to all constituents. */
  public Wavelength getMinWavelength()
  {
    // Assumes at least one constituent. The result is the largest of the constituents' minimum
    // wavelengths.
    Wavelength min = m_constituents[0].getMinWavelength();
    for (int i = 1; i < m_constituents.length; i++)
      if (min.lessThan(m_constituents[i].getMinWavelength()))
        min = m_constituents[i].getMinWavelength();
    return min;
  }

  public Wavelength getMaxWavelength()
  {
    // Keeps the smallest of the constituents' maximum wavelengths.
    Wavelength max = m_constituents[0].getMaxWavelength();
    for (int i = 1; i < m_constituents.length; i++)
      if (m_constituents[i].getMaxWavelength().lessThan(max))
        max = m_constituents[i].getMaxWavelength();
    return max;
  }

  public Enumeration parameters()
  { return new Vector(Arrays.asList(m_fv)).elements(); }

  public int getNumParameters()
  { return m_fv.length; }

  public boolean changeParameter(Parameter param, int i)
  {
    // An out-of-range index returns false and leaves the fractions unchanged.
    boolean ok = i >= 0 && i < m_fv.length;
    if (ok)
      m_fv[i] = param;
    return ok;
  }

  public Parameter getParameter(int i, int type)
  { return (i >= 0 && i < m_fv.length) ? m_fv[i] : null; }

  public boolean hasCalcParameters()
  { return !getCalcParameters().isEmpty(); }

  public ArrayList getCalcParameters()
  {
    ArrayList l = new ArrayList();
    for (int i = 0; i < m_fv.length; i++)
      if (m_fv[i].isCalculate())
        l.add(m_fv[i]);
    return l;
  }

  public boolean isDielectric()
  {
    for (int i = 0; i < m_constituents.length; i++)
      if (!m_constituents[i].isDielectric())
        return false;
    return true;
  }

  /**
   * This overloads equals for an EMABase argument. Beyond super.equals, it compares the host
   * index, the constituent count, each constituent through equals, and each fraction value by
   * exact equality.
   */
  public boolean equals(EMABase ema)
  {
    if (!super.equals(ema) || ema.getNumConstituents() != getNumConstituents()
        || ema.m_hostIndex != m_hostIndex)
      return false;
    for (int i = 0; i < m_constituents.length; i++)
      if (!m_constituents[i].equals(ema.m_constituents[i])
          || m_fv[i].getValue() != ema.m_fv[i].getValue())
        return false;
    return true;
  }

  public Object clone() throws CloneNotSupportedException
  {
    // super.clone shares both arrays, so new arrays are built and each constituent and fraction is
    // cloned into them.
    EMABase ema = (EMABase) super.clone();
    ema.m_constituents = new Material[m_constituents.length];
    ema.m_fv = new Parameter[m_fv.length];
    for (int i = 0; i < m_constituents.length; i++)
    {
      ema.m_constituents[i] = (Material) m_constituents[i].clone();
      ema.m_fv[i] = (Parameter) m_fv[i].clone();
    }
    return ema;
  }

  public Element exportXML()
  {
    Element e = super.exportXML();
    // Writes the host first. Each constituent element then holds its fraction parameter followed
    // by its material, which is the order importXML reads.
    e.addContent(new Element("host").setText(String.valueOf(m_hostIndex)));
    for (int i = 0; i < m_constituents.length; i++)
    {
      Element c = new Element("constituent");
      c.addContent(m_fv[i].exportXML());
      c.addContent(m_constituents[i].exportXML());
      e.addContent(c);
    }
    return e;
  }

  public boolean importXML(Element e)
  {
    boolean ok = super.importXML(e);
    try
    {
      // A missing or non-numeric host throws into the catch below, so no constituents are read.
      m_hostIndex = Integer.parseInt(e.getChildTextTrim("host"));
      List cs = e.getChildren("constituent");
      int i = 0;
      // Reads at most as many constituent elements as the array holds. Extra elements are ignored,
      // and missing ones leave the existing constituents and fractions in place.
      for (Iterator it = cs.iterator(); it.hasNext() && i < m_constituents.length; i++)
      {
        Element c = (Element) it.next();
        Element me = c.getChild("material");
        m_constituents[i] = (Material) UtilsLeo.getInstanceFull(me.getChildTextTrim("material_type"));
        ok &= m_constituents[i].importXML(me);
        m_fv[i].importXML(c.getChild("parameter"));
      }
    }
    catch (Exception ex)
    {
      // Logs the problem and returns false; the constituents already read are kept.
      logger.error("Problem importing EMA", ex);
      ok = false;
    }
    return ok;
  }
}
