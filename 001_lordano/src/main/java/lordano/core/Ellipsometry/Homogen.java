package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

/**
 * A homogeneous layer: one material of constant optical constants over the whole thickness.
 */
public class Homogen extends Layer
{
  static final long serialVersionUID = 2470232860006617585L;

  public Homogen()
  {
    this(new NoDispRI(), 0.0);
  }

  public Homogen(Material material, double thickness)
  {
    super(material, thickness);
  }

  public void calCLMat(CLMatrix pMat, CLMatrix sMat, Wavelength wl, Complex cTheta0_i)
  {
    homogenMatrices(pMat, sMat, m_material.getOC(wl), getThickness(), wl, cTheta0_i);
  }
}
