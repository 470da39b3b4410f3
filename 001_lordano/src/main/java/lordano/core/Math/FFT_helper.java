package lordano.core.Math;

import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Wavelength;

/**
 * Prepares spectra for the FFT: resamples them on an evenly spaced abscissa, optionally the
 * dispersion-corrected one 2*n(lambda)/lambda, whose frequencies are optical thicknesses.
 */
public class FFT_helper {

  private Material m_material;

  public void setMaterial(Material material) {
    m_material = material;
  }

  /**
   * Resamples y(x) linearly on n evenly spaced points from x[0] to x[n-1] into out.
   * @return the spacing of the new abscissa
   */
  public double rescaleDataForFFT(double[] out, double[] x, double[] y) {
    int n = x.length;
    double step = (x[n - 1] - x[0]) / (n - 1);
    for (int i = 0; i < n; i++)
      out[i] = interpolate(x, y, x[0] + i * step);
    return step;
  }

  /**
   * Resamples y against u = 2 * n(lambda) / lambda, n from the material set before; lambda is
   * taken in the given length unit of Wavelength (Angstrom for an energy unit).
   * @return the spacing of u
   */
  public double rescaleDataWithDispersion(double[] out, Wavelength[] wl, double[] y, int unit) {
    int lengthUnit = unit <= Wavelength.MICRON ? unit : Wavelength.ANGSTROM;
    double[] u = new double[wl.length];
    for (int i = 0; i < wl.length; i++)
      u[i] = 2.0 * m_material.getOC(wl[i]).getValue1(OptCnst.RI_O) / wl[i].getValue(lengthUnit);
    return rescaleDataForFFT(out, u, y);
  }

  /** Divides the values by the largest absolute value, so that they span at most [-1, 1]. */
  public void normalize(double[] data) {
    double max = 0.0;
    for (int i = 0; i < data.length; i++)
      max = Math.max(max, Math.abs(data[i]));
    if (max > 0.0)
      for (int i = 0; i < data.length; i++)
        data[i] /= max;
  }

  /** Linear interpolation of y(x) at v; x must be monotonic, either way. */
  private static double interpolate(double[] x, double[] y, double v) {
    int n = x.length;
    boolean up = x[n - 1] >= x[0];
    int i = 0;
    while (i < n - 2 && (up ? x[i + 1] < v : x[i + 1] > v))
      i++;
    double dx = x[i + 1] - x[i];
    return dx == 0.0 ? y[i] : y[i] + (y[i + 1] - y[i]) * (v - x[i]) / dx;
  }
}
