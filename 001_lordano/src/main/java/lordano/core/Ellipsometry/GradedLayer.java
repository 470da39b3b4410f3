package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

import lordano.core.Math.Parameter;

/**
 * A layer of an EMA material whose composition follows a profile over the thickness. It is
 * computed as a number of homogeneous sublayers; the profile gives the fraction (percent) of the
 * first constituent in the middle of each sublayer.
 */
public class GradedLayer extends Layer
{
  static final long serialVersionUID = 5830563413356130985L;

  private int m_sublayers;
  private LinearProfile m_profile;

  /** 10 sublayers of a void/void Bruggeman EMA, 100 percent of the first constituent */
  public GradedLayer()
  {
    this(new Brugg2(), 10, new LinearProfile(new Parameter("thickness", 0.0), new Parameter[] {
        new Parameter("start", 100.0), new Parameter("end", 100.0)}), 0.0);
  }

  public GradedLayer(EMABase ema, int sublayers, LinearProfile profile, double thickness)
  {
    super(ema, thickness);
    m_sublayers = Math.max(1, sublayers);
    m_profile = profile;
    // the profile runs over the thickness of this layer
    m_profile.setThickness(m_thickness);
  }

  public void calCLMat(CLMatrix pMat, CLMatrix sMat, Wavelength wl, Complex cTheta0_i)
  {
    EMABase ema = (EMABase) m_material;
    // the profile runs over the (possibly linked) thickness of this layer
    m_profile.setThickness(m_thickness);
    double saved = ema.getFv(0).getValue();
    double d = getThickness() / m_sublayers;
    CLMatrix p = new CLMatrix(), s = new CLMatrix();
    pMat.setIdentity();
    sMat.setIdentity();
    // top sublayer first, as in the stack product
    for (int k = m_sublayers - 1; k >= 0; k--)
    {
      ema.setFv(0, m_profile.getValue((k + 0.5) * d));
      homogenMatrices(p, s, ema.getOC(wl), d, wl, cTheta0_i);
      pMat.multiply(p);
      sMat.multiply(s);
    }
    ema.setFv(0, saved);
  }

  public Enumeration parameters()
  {
    Vector v = new Vector(3);
    v.addElement(m_thickness);
    Parameter[] c = m_profile.getCompositionParameters();
    for (int i = 0; i < c.length; i++)
      v.addElement(c[i]);
    return v.elements();
  }

  public Object clone() throws CloneNotSupportedException
  {
    GradedLayer g = (GradedLayer) super.clone();
    g.m_profile = (LinearProfile) m_profile.clone();
    g.m_profile.setThickness(g.m_thickness);
    return g;
  }

  public Element exportXML()
  {
    Element e = super.exportXML();
    e.addContent(new Element("sublayers").setText(String.valueOf(m_sublayers)));
    Element c = new Element("profile");
    Parameter[] compo = m_profile.getCompositionParameters();
    for (int i = 0; i < compo.length; i++)
      c.addContent(compo[i].exportXML());
    e.addContent(c);
    return e;
  }

  public boolean importXML(Element e)
  {
    boolean ok = super.importXML(e);
    try
    {
      m_sublayers = Integer.parseInt(e.getChildTextTrim("sublayers"));
      List c = e.getChild("profile").getChildren("parameter");
      Parameter[] compo = m_profile.getCompositionParameters();
      for (int i = 0; i < compo.length && i < c.size(); i++)
        ok &= compo[i].importXML((Element) c.get(i));
    }
    catch (Exception ex)
    {
      ok = false;
    }
    return ok;
  }
}
