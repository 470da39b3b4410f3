package lordano.core.Math;

/**
 * Three-index view of a flat array laid out like a Fortran array a(n0, n1, *):
 * element (k, j, i) sits at i + n0 * (j + n1 * k).
 */
final class StridedView3 {

  private final double[] m_data;
  private final int m_n0;
  private final int m_n1;

  StridedView3(double[] data, int n0, int n1) {
    m_data = data;
    m_n0 = n0;
    m_n1 = n1;
  }

  double get(int k, int j, int i) {
    return m_data[i + m_n0 * (j + m_n1 * k)];
  }

  void set(int k, int j, int i, double value) {
    m_data[i + m_n0 * (j + m_n1 * k)] = value;
  }
}
