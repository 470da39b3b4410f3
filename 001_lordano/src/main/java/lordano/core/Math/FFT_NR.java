package lordano.core.Math;

/**
 * Radix-2 complex FFT of a real series (the series is zero-padded to a power of two), with an
 * optional filter window, giving the power spectrum against frequency.
 */
public class FFT_NR {

  private double[] m_data;
  private int m_window = FilterWindow.SQUARE;
  private double m_delta = 1.0;

  public FFT_NR(double[] data) {
    m_data = data;
  }

  /** One of the FilterWindow types. */
  public void setWindow(int window) {
    m_window = window;
  }

  /** Distance between two samples. */
  public void setSamplingDelta(double delta) {
    m_delta = delta;
  }

  /**
   * @return {frequencies, powers}: for the padded length n, entry k is the frequency
   * k / (n * delta) and |X_k|^2 / n^2.
   */
  public double[][] powerSpectrum() {
    int len = m_data.length;
    int n = 1;
    while (n < len)
      n <<= 1;
    FilterWindow w = new FilterWindow(m_window, len);
    // interleaved real and imaginary parts
    double[] c = new double[2 * n];
    for (int i = 0; i < len; i++)
      c[2 * i] = m_data[i] * w.getWeight(i);
    transform(c, n);
    double[][] ret = new double[2][n];
    for (int k = 0; k < n; k++) {
      ret[0][k] = k / (n * m_delta);
      ret[1][k] = (c[2 * k] * c[2 * k] + c[2 * k + 1] * c[2 * k + 1]) / ((double) n * n);
    }
    return ret;
  }

  /** In-place forward transform X_k = sum x_j exp(-2 pi i j k / n) of n complex values. */
  private static void transform(double[] c, int n) {
    // bit reversal
    for (int i = 0, j = 0; i < n; i++) {
      if (j > i) {
        double t = c[2 * j]; c[2 * j] = c[2 * i]; c[2 * i] = t;
        t = c[2 * j + 1]; c[2 * j + 1] = c[2 * i + 1]; c[2 * i + 1] = t;
      }
      int m = n >> 1;
      while (m >= 1 && (j & m) != 0) {
        j ^= m;
        m >>= 1;
      }
      j |= m;
    }
    // Danielson-Lanczos butterflies
    for (int len = 2; len <= n; len <<= 1) {
      double ang = -2.0 * Math.PI / len;
      for (int start = 0; start < n; start += len) {
        for (int k = 0; k < len / 2; k++) {
          double wr = Math.cos(ang * k), wi = Math.sin(ang * k);
          int a = 2 * (start + k), b = 2 * (start + k + len / 2);
          double tr = wr * c[b] - wi * c[b + 1];
          double ti = wr * c[b + 1] + wi * c[b];
          c[b] = c[a] - tr;
          c[b + 1] = c[a + 1] - ti;
          c[a] += tr;
          c[a + 1] += ti;
        }
      }
    }
  }
}
