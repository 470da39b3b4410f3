/*
 * Models a material whose optical constants depend on its composition. addNode keeps the
 * compositions and their materials in two parallel lists sorted by rising composition. calOC finds
 * the two nodes on either side of the current X and blends their dielectric constants linearly;
 * outside the node range it returns the end node's constants unchanged. The wavelength range is
 * the overlap of all node materials, and X is the only fit parameter. XML export writes X followed
 * by one node element per composition, and importXML reads them back through addNode.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * A binary compound whose optical constants depend on its composition: materials are given at
 * composition nodes and the dielectric constant is interpolated linearly in the composition
 * (parameter "X", percent) between the two nodes around it.
 */
public class CompoundBinaryMaterial extends Material
{
  static final long serialVersionUID = -8337195360473961544L;

  private static Category logger = Category.getInstance(CompoundBinaryMaterial.class.getName());

  private Parameter m_x = new Parameter("X", 0.0);
  // nodes sorted by rising composition
  private ArrayList m_nodes = new ArrayList();
  private ArrayList m_materials = new ArrayList();

  public CompoundBinaryMaterial()
  {
    m_x.setConstraintMin(0.0);
    m_x.setConstraintMax(100.0);
  }

  public String getMaterialType()
  { return "Compound Binary"; }

  private double getNode(int i)
  { return ((Double) m_nodes.get(i)).doubleValue(); }

  private Material getNodeMaterial(int i)
  { return (Material) m_materials.get(i); }

  /** Adds the material m at the composition x (percent). */
  public void addNode(double x, Material m)
  {
    // Inserts before the first node that is not below x. A duplicate composition therefore goes in
    // front of the existing one, and both lists stay index-aligned.
    int i = 0;
    while (i < m_nodes.size() && getNode(i) < x)
      i++;
    m_nodes.add(i, new Double(x));
    m_materials.add(i, m);
  }

  public OptCnst calOC(Wavelength w)
  {
    int n = m_nodes.size();
    if (n == 0)
      return new OptCnst();
    double x = m_x.getValue();
    // With one node, or X at or below the first composition, the first node's own constants are
    // returned without interpolation.
    if (n == 1 || x <= getNode(0))
      return getNodeMaterial(0).getOC(w);
    if (x >= getNode(n - 1))
      return getNodeMaterial(n - 1).getOC(w);
    // The loop stops at the first node not below X. It cannot run past the end, because X is known
    // to lie below the last node.
    int i = 1;
    while (getNode(i) < x)
      i++;
    // Example: with nodes at 20 and 60 and X = 30, t = (30 - 20) / (60 - 20) = 0.25, so the result
    // is a + 0.25 * (b - a).
    double t = (x - getNode(i - 1)) / (getNode(i) - getNode(i - 1));
    Complex a = getNodeMaterial(i - 1).getOC(w).getValue(OptCnst.DC_P);
    Complex b = getNodeMaterial(i).getOC(w).getValue(OptCnst.DC_P);
    // The blend is done on the dielectric constant (DC_P), not on n and k, and the result is
    // returned in that form.
    return new OptCnst(OptCnst.DC_P, a.re + t * (b.re - a.re), a.im + t * (b.im - a.im));
  }

  public Wavelength getMinWavelength()
  {
    // Starts from the smallest positive double so that any node raises it. The result is the
    // largest of the node minimums.
    Wavelength min = new Wavelength(Wavelength.ANGSTROM, Double.MIN_VALUE);
    for (int i = 0; i < m_materials.size(); i++)
      if (min.lessThan(getNodeMaterial(i).getMinWavelength()))
        min = getNodeMaterial(i).getMinWavelength();
    return min;
  }

  public Wavelength getMaxWavelength()
  {
    // Keeps the smallest of the node maximums, so the range is the one every node covers.
    Wavelength max = new Wavelength(Wavelength.ANGSTROM, Double.MAX_VALUE);
    for (int i = 0; i < m_materials.size(); i++)
      if (getNodeMaterial(i).getMaxWavelength().lessThan(max))
        max = getNodeMaterial(i).getMaxWavelength();
    return max;
  }

  public Enumeration parameters()
  {
    Vector v = new Vector(1);
    v.addElement(m_x);
    return v.elements();
  }

  public int getNumParameters()
  { return 1; }

  public boolean changeParameter(Parameter param, int pnum)
  {
    // Only index 0 (X) can be replaced; any other index changes nothing and returns false.
    if (pnum == 0)
      m_x = param;
    return pnum == 0;
  }

  public Parameter getParameter(int pnum, int type)
  { return (pnum == 0) ? m_x : null; }

  public boolean hasCalcParameters()
  { return m_x.isCalculate(); }

  public ArrayList getCalcParameters()
  {
    ArrayList l = new ArrayList();
    if (m_x.isCalculate())
      l.add(m_x);
    return l;
  }

  public Object clone() throws CloneNotSupportedException
  {
    CompoundBinaryMaterial c = (CompoundBinaryMaterial) super.clone();
    c.m_x = (Parameter) m_x.clone();
    // The compositions are copied into a new list. The materials are cloned, so the copy shares no
    // node material with the original.
    c.m_nodes = new ArrayList(m_nodes);
    c.m_materials = new ArrayList(m_materials.size());
    for (Iterator i = m_materials.iterator(); i.hasNext();)
      c.m_materials.add(((Material) i.next()).clone());
    return c;
  }

  public Element exportXML()
  {
    Element e = super.exportXML();
    e.addContent(m_x.exportXML());
    for (int i = 0; i < m_nodes.size(); i++)
    {
      Element n = new Element("node");
      n.addContent(new Element("composition").setText(String.valueOf(getNode(i))));
      n.addContent(getNodeMaterial(i).exportXML());
      e.addContent(n);
    }
    return e;
  }

  public boolean importXML(Element e)
  {
    boolean ok = super.importXML(e);
    try
    {
      m_x.importXML(e.getChild("parameter"));
      // Both lists are cleared before reading. addNode re-sorts the nodes, so their order in the
      // XML does not matter.
      m_nodes.clear();
      m_materials.clear();
      for (Iterator i = e.getChildren("node").iterator(); i.hasNext();)
      {
        Element n = (Element) i.next();
        Element me = n.getChild("material");
        Material m = (Material) UtilsLeo.getInstanceFull(me.getChildTextTrim("material_type"));
        ok &= m.importXML(me);
        addNode(UtilsLeo.stringToDouble(n.getChildTextTrim("composition")), m);
      }
    }
    catch (Exception ex)
    {
      // A missing child or a failed instantiation ends the import here with false; the nodes
      // already read stay in place.
      logger.error("Problem importing compound binary material", ex);
      ok = false;
    }
    return ok;
  }
}
