package lordano.core.Ellipsometry;

import lordano.core.Math.DielectricTensor;

/**
 * A material with direction dependent optical constants along its crystal axes. The type is 0
 * (isotropic, one set), 1 (uniaxial: ordinary and extraordinary) or 2 (biaxial: x, y and z).
 */
public abstract class AnisotropicMaterial extends Material
{
  static final long serialVersionUID = -5232698390427813347L;

  protected int m_type;

  protected AnisotropicMaterial(int type)
  {
    m_type = Math.max(0, Math.min(2, type));
  }

  public int getType()
  { return m_type; }

  /** The getType() + 1 principal optical constants at w. */
  public abstract OptCnst[] calOCTensor(Wavelength w);

  /** The ordinary (first) optical constants, used where one isotropic value is needed. */
  public OptCnst calOC(Wavelength w)
  { return calOCTensor(w)[0]; }

  public DielectricTensor getDielectricTensor(Wavelength w)
  { return new DielectricTensor(calOCTensor(w)); }
}
