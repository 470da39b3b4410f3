package lordano.core.Ellipsometry;

import lordano.core.Math.Parameter;

/**
 * Materials whose optical constants do not depend on the wavelength.
 */
public interface NoDispInter
{
  Parameter getN();

  Parameter getK();

  void setN(double n);

  void setK(double k);
}
