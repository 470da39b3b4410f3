/*
 * A homogeneous anisotropic layer; the no-argument form uses a new TabularAnisotropic material and
 * zero thickness.
 */
package lordano.core.Ellipsometry;

/**
 * A homogeneous layer of an anisotropic material.
 */
public class AnisoHomogenLayer extends AnisotropicLayer
{
  static final long serialVersionUID = 8795346063214436151L;

  public AnisoHomogenLayer()
  {
    this(new TabularAnisotropic(), 0.0);
  }

  public AnisoHomogenLayer(Material material, double thickness)
  {
    super(material, thickness);
  }
}
