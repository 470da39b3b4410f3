package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.LordaNoException;

/**
 * Base class of all materials: a name, a comment, the link flags and the optical constants at a
 * wavelength. Subclasses supply calOC, the wavelength range and their parameters.
 */
public abstract class Material implements Cloneable, Serializable
{
  static final long serialVersionUID = 3296345063785101274L;

  private static Category logger = Category.getInstance(Material.class.getName());

  protected String m_name = "";
  protected String m_comment = "";
  private boolean m_linked = false;
  private boolean m_master = false;

  public String getName()
  { return m_name; }

  public void setName(String name)
  { m_name = name; }

  public String getComment()
  { return m_comment; }

  public void setComment(String comment)
  { m_comment = comment; }

  public abstract String getMaterialType();

  /** Optical constants at the wavelength w. */
  public abstract OptCnst calOC(Wavelength w);

  /** The optical constants used by the stack calculations; the same as calOC. */
  public OptCnst getOC(Wavelength w)
  { return calOC(w); }

  public abstract Wavelength getMinWavelength();

  public abstract Wavelength getMaxWavelength();

  public boolean isInRange(Wavelength wl)
  {
    return getMinWavelength().lessThanEqual(wl) && wl.lessThanEqual(getMaxWavelength());
  }

  public abstract Enumeration parameters();

  public abstract int getNumParameters();

  public abstract boolean changeParameter(Parameter param, int pnum);

  public abstract Parameter getParameter(int pnum, int parameterType);

  public abstract boolean hasCalcParameters();

  public abstract ArrayList getCalcParameters();

  /** The parameters flagged as displayed. */
  public List getDisplayParameters()
  {
    ArrayList l = new ArrayList();
    for (Enumeration e = parameters(); e.hasMoreElements();)
    {
      Parameter p = (Parameter) e.nextElement();
      if (p.isDisplayed())
        l.add(p);
    }
    return l;
  }

  /** The parameter of the given name, or null. */
  public Parameter getParameterByName(String name)
  {
    for (Enumeration e = parameters(); e.hasMoreElements();)
    {
      Parameter p = (Parameter) e.nextElement();
      if (p.getName().equals(name))
        return p;
    }
    return null;
  }

  /** True when the material does not absorb. */
  public boolean isDielectric()
  { return false; }

  // --- linking --------------------------------------------------------------

  public boolean isLinked()
  { return m_linked; }

  public void setLinked(boolean linked)
  { m_linked = linked; }

  public boolean isMaster()
  { return m_master; }

  public void setMaster(boolean master)
  { m_master = master; }

  /** Materials of the same class and name can be linked. */
  public boolean isConsistent(Material m)
  {
    return m != null && m.getClass() == getClass() && m_name.equals(m.getName())
        && m.getNumParameters() == getNumParameters();
  }

  /** Shares the parameters of master, so both vary together. */
  public void linkMaterials(Material master) throws LordaNoException
  {
    if (!isConsistent(master))
      throw new LordaNoException("Link", "Materials " + m_name + " and " + master.getName()
          + " cannot be linked", getMaterialType());
    // index n too, as some materials count their parameters from 1
    for (int i = 0; i <= getNumParameters(); i++)
    {
      Parameter p = master.getParameter(i, 0);
      if (p != null)
        changeParameter(p, i);
    }
    m_linked = true;
    m_master = false;
  }

  /** Links again to master, e.g. after a clone. */
  public void reLinkMaterials(Material master) throws LordaNoException
  {
    linkMaterials(master);
  }

  /** Gives this material its own copies of the shared parameters. */
  public boolean unlinkMaterial()
  {
    boolean ok = true;
    try
    {
      for (int i = 0; i <= getNumParameters(); i++)
      {
        Parameter p = getParameter(i, 0);
        if (p != null)
          changeParameter((Parameter) p.clone(), i);
      }
      m_linked = false;
      m_master = false;
    }
    catch (CloneNotSupportedException e)
    {
      logger.error("Problem unlinking material " + m_name, e);
      ok = false;
    }
    return ok;
  }

  // --- comparing and cloning ------------------------------------------------

  public boolean equals(Material m)
  {
    return m != null && m.getClass() == getClass() && m_name.equals(m.getName());
  }

  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }

  // --- text and XML storage --------------------------------------------------

  public void exportText(StringBuffer sb)
  {
    sb.append("material_type=").append(getClass().getName()).append(Constants.SEPARATOR);
    sb.append("name=").append(m_name).append(Constants.SEPARATOR);
    sb.append("comment=").append(m_comment).append(Constants.SEPARATOR);
  }

  public boolean importText(Properties prop)
  {
    m_name = prop.getProperty("name", m_name);
    m_comment = prop.getProperty("comment", m_comment);
    return true;
  }

  public Element exportXML()
  {
    Element e = new Element("material");
    e.addContent(new Element("material_type").setText(getClass().getName()));
    e.addContent(new Element("name").setText(m_name));
    e.addContent(new Element("comment").setText(m_comment));
    e.addContent(new Element("linked").setText(String.valueOf(m_linked)));
    e.addContent(new Element("master").setText(String.valueOf(m_master)));
    return e;
  }

  public boolean importXML(Element e)
  {
    boolean ok = true;
    try
    {
      m_name = e.getChildTextTrim("name");
      m_comment = e.getChildText("comment");
      m_linked = Boolean.valueOf(e.getChildTextTrim("linked")).booleanValue();
      m_master = Boolean.valueOf(e.getChildTextTrim("master")).booleanValue();
    }
    catch (Exception ex)
    {
      logger.error("Problem importing material", ex);
      ok = false;
    }
    return ok;
  }
}
