package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;

/**
 * A layer of a film stack: a material, a thickness parameter (named "Thickness", value in
 * Angstrom), the link flags and the order search settings. Subclasses build the characteristic
 * matrices.
 */
public abstract class Layer implements Serializable, Cloneable
{
  static final long serialVersionUID = -6383937962917081322L;

  private static Category logger = Category.getInstance(Layer.class.getName());

  public static final String THICKNESS = "Thickness";

  /** number of start thicknesses of an order search */
  public static final int SEARCH_POINTS = 5;

  protected Material m_material;
  protected Parameter m_thickness;
  protected boolean m_incoherent = false;
  private boolean m_linked = false;
  private boolean m_master = false;

  // order search: type 0 is none
  private int m_searchType = 0;
  private Thickness m_searchMin, m_searchMax;

  protected Layer(Material material, double thickness)
  {
    m_material = material;
    m_thickness = new Parameter(THICKNESS, thickness);
    m_thickness.setConstraintMin(0.0);
    m_thickness.setSignDigit(Thickness.getSignDigit(Thickness.ANGSTROM));
  }

  /**
   * Sets the characteristic matrices of this layer for p (pMat) and s (sMat) polarisation at the
   * wavelength wl; cTheta0_i is the Snell invariant eps0 sin^2(theta0) of the ambient.
   */
  public abstract void calCLMat(CLMatrix pMat, CLMatrix sMat, Wavelength wl, Complex cTheta0_i);

  /**
   * Matrices of a homogeneous film of optical constants oc and thickness d (Angstrom), in the
   * n - ik convention: [[cos b, i sin b / y], [i y sin b, cos b]], b = 2 pi d N cos(theta) / wl.
   */
  protected static void homogenMatrices(CLMatrix pMat, CLMatrix sMat, OptCnst oc, double d,
      Wavelength wl, Complex cTheta0_i)
  {
    OptCnst.Normalized nz = oc.normalize(cTheta0_i);
    Complex beta = Complex.multiply(nz.m_s, 2.0 * Math.PI * d / wl.getValue(Wavelength.ANGSTROM));
    double ch = Math.cosh(beta.im), sh = Math.sinh(beta.im);
    Complex cos = new Complex(Math.cos(beta.re) * ch, -Math.sin(beta.re) * sh);
    Complex isin = new Complex(-Math.cos(beta.re) * sh, Math.sin(beta.re) * ch); // i*sin(beta)
    setMatrix(sMat, cos, isin, nz.m_s);
    setMatrix(pMat, cos, isin, nz.m_p);
  }

  private static void setMatrix(CLMatrix m, Complex cos, Complex isin, Complex y)
  {
    m.setValues(cos, Complex.divide(isin, y), Complex.multiply(isin, y), cos);
  }

  /** Thickness of one interference cycle (a phase change of 2 pi) at wl. */
  public Thickness FilmCycleThickness(OptCnst.Normalized n, Wavelength wl)
  {
    return new Thickness(Thickness.ANGSTROM, wl.getValue(Wavelength.ANGSTROM) / (2.0 * Math.abs(n.m_s.re)));
  }

  // --- material and thickness ------------------------------------------------

  public Material getMaterial()
  { return m_material; }

  public void setMaterial(Material material)
  { m_material = material; }

  /** thickness in Angstrom */
  public double getThickness()
  { return m_thickness.getValue(); }

  public void setThickness(double thickness)
  { m_thickness.setValue(thickness); }

  public Parameter getThicknessParam()
  { return m_thickness; }

  /**
   * Marks a layer too thick for coherent interference. The flag is kept with the stack; the
   * amplitude matrices of calCLMat treat every layer coherently.
   */
  public void setInCoherent(boolean incoherent)
  { m_incoherent = incoherent; }

  public Enumeration parameters()
  {
    Vector v = new Vector(1);
    v.addElement(m_thickness);
    return v.elements();
  }

  // --- order search ----------------------------------------------------------

  public int getSearchType()
  { return m_searchType; }

  /**
   * Restricts the order search of type type to the thicknesses min..max; the mode (3 lower, 4
   * upper half cycle) is already expressed by the range.
   */
  public void setOrderSearch(int type, Thickness min, Thickness max, int mode)
  {
    m_searchType = type;
    m_searchMin = min;
    m_searchMax = max;
  }

  public int getNumSearchPoints()
  { return (m_searchType == 0) ? 0 : SEARCH_POINTS; }

  /** Start thicknesses spread evenly over the search range. */
  public Thickness[] getSearchThicknesses()
  {
    Thickness[] t = new Thickness[getNumSearchPoints()];
    double min = (m_searchMin != null) ? m_searchMin.getValue(Thickness.ANGSTROM) : getThickness();
    double max = (m_searchMax != null) ? m_searchMax.getValue(Thickness.ANGSTROM) : getThickness();
    for (int i = 0; i < t.length; i++)
      t[i] = new Thickness(Thickness.ANGSTROM,
          (t.length == 1) ? min : min + (max - min) * i / (t.length - 1));
    return t;
  }

  // --- linking ------------------------------------------------------------------

  public boolean isLinked()
  { return m_linked; }

  public void setLinked(boolean linked)
  { m_linked = linked; }

  public boolean isMaster()
  { return m_master; }

  public void setMaster(boolean master)
  { m_master = master; }

  /** Layers of the same kind with consistent materials can be linked. */
  public boolean isConsistent(Layer l)
  {
    return l != null && l.getClass() == getClass() && m_material.isConsistent(l.getMaterial());
  }

  /** Shares the thickness and the material parameters of master. */
  public void linkLayers(Layer master) throws LordaNoException
  {
    if (!isConsistent(master))
      throw new LordaNoException("Link", "Layers of " + m_material.getName() + " and "
          + master.getMaterial().getName() + " cannot be linked", "");
    m_thickness = master.m_thickness;
    m_material.linkMaterials(master.getMaterial());
    m_linked = true;
    m_master = false;
  }

  public void restoreLinkLayer(Layer master) throws LordaNoException
  {
    linkLayers(master);
  }

  public boolean isLinkedTo(Layer l)
  {
    return l != null && m_thickness == l.m_thickness;
  }

  public boolean unlinkLayer()
  {
    boolean ok = true;
    try
    {
      m_thickness = (Parameter) m_thickness.clone();
      ok = m_material.unlinkMaterial();
      m_linked = false;
      m_master = false;
    }
    catch (CloneNotSupportedException e)
    {
      logger.error("Problem unlinking layer", e);
      ok = false;
    }
    return ok;
  }

  // --- comparing and cloning -----------------------------------------------------

  public boolean equals(Layer l)
  {
    return l != null && l.getClass() == getClass() && getThickness() == l.getThickness()
        && m_incoherent == l.m_incoherent && m_material.equals(l.getMaterial());
  }

  public Object clone() throws CloneNotSupportedException
  {
    Layer l = (Layer) super.clone();
    l.m_material = (Material) m_material.clone();
    l.m_thickness = (Parameter) m_thickness.clone();
    if (m_searchMin != null)
      l.m_searchMin = (Thickness) m_searchMin.clone();
    if (m_searchMax != null)
      l.m_searchMax = (Thickness) m_searchMax.clone();
    return l;
  }

  // --- XML ---------------------------------------------------------------------

  public Element exportXML()
  {
    Element e = new Element("layer");
    e.addContent(new Element("layer_type").setText(getClass().getName()));
    e.addContent(m_thickness.exportXML());
    e.addContent(new Element("incoherent").setText(String.valueOf(m_incoherent)));
    e.addContent(new Element("linked").setText(String.valueOf(m_linked)));
    e.addContent(new Element("master").setText(String.valueOf(m_master)));
    e.addContent(new Element("search_type").setText(String.valueOf(m_searchType)));
    e.addContent(m_material.exportXML());
    return e;
  }

  public boolean importXML(Element e)
  {
    boolean ok = true;
    try
    {
      Element me = e.getChild("material");
      m_material = (Material) UtilsLeo.getInstanceFull(me.getChildTextTrim("material_type"));
      ok = m_material.importXML(me);
      m_thickness.importXML(e.getChild("parameter"));
      m_incoherent = Boolean.valueOf(e.getChildTextTrim("incoherent")).booleanValue();
      m_linked = Boolean.valueOf(e.getChildTextTrim("linked")).booleanValue();
      m_master = Boolean.valueOf(e.getChildTextTrim("master")).booleanValue();
      if (e.getChild("search_type") != null)
        m_searchType = Integer.parseInt(e.getChildTextTrim("search_type"));
    }
    catch (Exception ex)
    {
      logger.error("Problem importing layer", ex);
      ok = false;
    }
    return ok;
  }
}
