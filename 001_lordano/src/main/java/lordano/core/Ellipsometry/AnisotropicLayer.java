/*
 * Adds an orientation to a homogeneous layer so its dielectric tensor can be expressed in the
 * laboratory frame. The type chooses between three Euler angles and a special orientation code;
 * both sets are kept and saved whatever the type. getTensor returns a fresh 3x3 copy of the
 * rotated material tensor, or a diagonal isotropic tensor when the material is not anisotropic.
 * equals, exportXML and importXML handle all five orientation fields on top of the Homogen ones.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import org.jdom.Element;

import lordano.core.Math.DielectricTensor;

/**
 * A homogeneous layer of an anisotropic material in a given orientation: either three Euler
 * angles in degrees (type EULER) or one of the special uniaxial orientations of
 * DielectricTensor (type SPECIAL). AnisoFilmStack computes it with 4x4 matrices.
 */
public abstract class AnisotropicLayer extends Homogen
{
  static final long serialVersionUID = -2714850366209935221L;

  public static final int EULER = 11;
  public static final int SPECIAL = 12;

  /**
   * setType does not check its argument: any value other than SPECIAL takes the Euler branch in
   * getTensor.
   */
  private int m_type = EULER;
  private double m_phi, m_psi, m_theta;
  private int m_special = DielectricTensor.UNIAXIAL_PERPEDICULAR;

  protected AnisotropicLayer(Material material, double thickness)
  {
    super(material, thickness);
  }

  public void setType(int type)
  { m_type = type; }

  public void setOrientation(double phi, double psi, double theta)
  {
    m_phi = phi;
    m_psi = psi;
    m_theta = theta;
  }

  public void setSpecialOrientation(int special)
  { m_special = special; }

  /** The dielectric tensor (optic convention) in the laboratory frame at wl. */
  public Complex[][] getTensor(Wavelength wl)
  {
    // A plain material gets the diagonal tensor of its ordinary constants, so the orientation has
    // no effect.
    if (!(m_material instanceof AnisotropicMaterial))
      return AnisoFilmStack.isotropicTensor(m_material.getOC(wl));
    DielectricTensor t = ((AnisotropicMaterial) m_material).getDielectricTensor(wl);
    Complex[][] eps = (m_type == SPECIAL) ? t.getTensor(m_special)
        : t.getTensor(m_phi, m_psi, m_theta);
    // a copy, as DielectricTensor shares its arrays
    Complex[][] c = new Complex[3][3];
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        c[i][j] = new Complex(eps[i][j]);
    return c;
  }

  public boolean equals(Layer l)
  {
    if (!super.equals(l))
      return false;
    AnisotropicLayer a = (AnisotropicLayer) l;
    // The angles are compared with ==, so only exactly equal doubles match.
    return m_type == a.m_type && m_special == a.m_special && m_phi == a.m_phi
        && m_psi == a.m_psi && m_theta == a.m_theta;
  }

  public Element exportXML()
  {
    Element e = super.exportXML();
    e.addContent(new Element("orientation_type").setText(String.valueOf(m_type)));
    e.addContent(new Element("special").setText(String.valueOf(m_special)));
    e.addContent(new Element("phi").setText(String.valueOf(m_phi)));
    e.addContent(new Element("psi").setText(String.valueOf(m_psi)));
    e.addContent(new Element("theta").setText(String.valueOf(m_theta)));
    return e;
  }

  public boolean importXML(Element e)
  {
    // The Homogen fields are read first. A missing or malformed orientation child throws, which
    // sets ok to false, while fields parsed before the failure keep their new values.
    boolean ok = super.importXML(e);
    try
    {
      m_type = Integer.parseInt(e.getChildTextTrim("orientation_type"));
      m_special = Integer.parseInt(e.getChildTextTrim("special"));
      m_phi = Double.parseDouble(e.getChildTextTrim("phi"));
      m_psi = Double.parseDouble(e.getChildTextTrim("psi"));
      m_theta = Double.parseDouble(e.getChildTextTrim("theta"));
    }
    catch (Exception ex)
    {
      ok = false;
    }
    return ok;
  }
}
