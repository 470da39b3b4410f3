package lordano.core.Math;

/**
 * Two-index view of a flat array laid out like a Fortran array a(n0, *):
 * element (j, i) sits at i + n0 * j.
 */
final class StridedView1 {

  private final double[] m_data;
  private final int m_n0;

  StridedView1(double[] data, int n0) {
    m_data = data;
    m_n0 = n0;
  }

  double get(int j, int i) {
    return m_data[i + m_n0 * j];
  }

  void set(int j, int i, double value) {
    m_data[i + m_n0 * j] = value;
  }

  void add(int j, int i, double value) {
    m_data[i + m_n0 * j] += value;
  }
}
