package lordano.pse;

import cern.jet.random.AbstractDistribution;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.Wavelength;

/**
 * A simulated measurement point to which random measurement errors are added.
 */
public class SyntheticPoint extends ElliPt
{
  static final long serialVersionUID = 5780652394413706853L;

  public SyntheticPoint(double value, int unit, Angle angle, Wavelength wl)
  {
    super(value, unit, angle, wl);
  }

  /**
   * Adds error times a number drawn from dist (a distribution of unit width) to the value and
   * takes error as the standard deviation of the point.
   */
  public void addSpecialError(AbstractDistribution dist, double error)
  {
    m_value += error * dist.nextDouble();
    m_sd = error;
  }
}
