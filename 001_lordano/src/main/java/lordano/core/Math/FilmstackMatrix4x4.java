package lordano.core.Math;

import VisualNumerics.math.Complex;

/**
 * Calculates the elements of the filmstack matrix in convenient form.
 * Results are cached internally to avoid repeats of the same numerical
 * operations.
 */
public class FilmstackMatrix4x4 {

  /* These constants are mostly to be used with public getValue(<integer>)
   * method - this allows to get an element of FilmstackMatrix by the means
   * of naming the element symbolically - easier to understand.
   */
  public static final int Rpp = 0;
  /**
   * Each index constant also names a slot of the 16-entry cache, so the values must stay distinct
   * and below 16.
   */
  public static final int Rss = 1;
  public static final int Rsp = 2;
  public static final int Rps = 3;
  public static final int NRpp = 4;  //Rpp/Rss
  public static final int NRps = 5;  //Rps/Rpp
  public static final int NRsp = 6;  //Rsp/Rss
  public static final int St_NRps = 7;  //Rps/Rss
  public static final int Tpp = 8;
  public static final int Tss = 9;
  public static final int Tsp = 10;
  public static final int Tps = 11;
  public static final int NTpp = 12; //Tpp/Tss
  public static final int NTps = 13; //Tps/Tpp
  public static final int NTsp = 14; //Tsp/Tss
  public static final int St_NTps = 15; //Tps/Tss

  //these constants are used in getRho(int, Complex) method
  public static final int TRANSMISSION = 2;
  /**
   * Any mode other than REFLECTANCE, not only TRANSMISSION, takes the transmission branch of
   * getRho.
   */
  public static final int REFLECTANCE = 1;

  /**
   * Local alias for the matrix.
   */
  private Complex[][] matrix;

  /**
   * Caching the calculated value - if we get to it more than once.
   */
  private Complex[] cache = new Complex[16];

  /**
   * Constructor.
   */
  public FilmstackMatrix4x4() {
  }

  /**
   * Assigns the matrix of Complex to analyze
   * @param matrix VisualNumerics.math.Complex[][] - the result of filmstack
   *   calculations
   */
  public void setMatrix(Complex[][] matrix) {
    // The array is kept by reference. Editing its contents after this call leaves the cache stale,
    // so call setMatrix again.
    this.matrix = matrix;
    clearCache();
  }

  /**
   * As matrix changes - we should recalculate the elements.
   */
  private void clearCache() {
    for (int i = 0; i < 16; i++) {
      cache[i] = null;
    }
  }

  /**
   * Rho complex coefficient (=Rp/Rs - complex ellipsometry angles values)
   * for reflection/T for transmission case
   * @param mode int<br>
   *   REFLECTANCE = reflection complex coeff /Rs<br>
   *   otherwise = transmission complex coeff /Ts
   * @param stack_drainer VisualNumerics.math.Complex
   * @return VisualNumerics.math.Complex
   */
  public Complex getRho(int mode, Complex stack_drainer) {
    Complex a = null;
    Complex b = null;
    Complex c = null;
    Complex d = null;
    // For reflection the result is (Rpp + Rsp/x) / (Rss + Rps*x) with x = stack_drainer; for x = 1
    // that is (Rpp + Rsp)/(Rss + Rps). x must be nonzero, since Rsp or Tsp is divided by it.
    if(mode == REFLECTANCE){
    a = getValue(Rss);
    b = getValue(Rpp);
    c = getValue(Rps);
    d = getValue(Rsp);
    }
    else {
      a = getValue(Tss);
      b = getValue(Tpp);
      c = getValue(Tps);
      d = getValue(Tsp);
    }
    Complex ret_value = Complex.add(b, Complex.divide(d,stack_drainer));
    ret_value.divide(Complex.add(a, Complex.multiply(c,stack_drainer)));

    return ret_value;
  }

  /**
   * Returns normalized elements of FilmstackMatrix and caches them.
   * @param i int NRpp = 4  NRps = 5; NRsp = 6; St_NRps = 7;
   *   NTpp = 12; NTps = 13; NTsp = 14; St_NTps = 15
   * @return VisualNumerics.math.Complex
   */
  public Complex getNormalizedValue(int i) { // normalizing elements
    Complex ret_value = null;
    // Raw parts come through getCachedValue, so each is computed at most once per matrix. The
    // quotient itself is recomputed on every call and only written to the cache. Any other index
    // returns null and leaves the cache alone.
    switch (i) {
      case NRpp: {
        ret_value = Complex.divide(getCachedValue(Rpp), getCachedValue(Rss));

        cache[NRpp] = ret_value;
        break;
      }
      case NRps: {
        ret_value = Complex.divide(getCachedValue(Rps), getCachedValue(Rpp));

        cache[NRps] = ret_value;
        break;
      }
      case NRsp: {
        ret_value = Complex.divide(getCachedValue(Rsp), getCachedValue(Rss));

        cache[NRsp] = ret_value;
        break;
      }
      case St_NRps: {
        ret_value = Complex.divide(getCachedValue(Rps), getCachedValue(Rss));

        cache[St_NRps] = ret_value;
        break;
      }
      case NTpp: {
        ret_value = Complex.divide(getCachedValue(Tpp), getCachedValue(Tss));

        cache[NTpp] = ret_value;
        break;
      }
      case NTps: {
        ret_value = Complex.divide(getCachedValue(Tps), getCachedValue(Tpp));

        cache[NTps] = ret_value;
        break;
      }
      case NTsp: {
        ret_value = Complex.divide(getCachedValue(Tsp), getCachedValue(Tss));

        cache[NTsp] = ret_value;
        break;
      }
      case St_NTps: {
        ret_value = Complex.divide(getCachedValue(Tps), getCachedValue(Tss));

        cache[St_NTps] = ret_value;
        break;
      }
    }
    return ret_value;
  }

  /**
   * getValue stores its result, so a miss here also fills the slot.
   */
  private Complex getCachedValue(int i){
    Complex cv = cache[i];
    if (cv == null) {
      cv = getValue(i);
      }
    return cv;
  }

  /**
   * Returns element of the filmstack matrix
   * @param i element index (see constants Rpp Rss Rsp Rps Tpp Tss Tsp Tps)
   * @return VisualNumerics.math.Complex
   */
  public Complex getValue(int i) {
    Complex ret_value = null;
    // Every element leaves the switch as the switch result divided by this shared m00*m22 - m02*m20
    // term, and that quotient is what gets cached.
    Complex denominator = Complex.multiply(matrix[0][0], matrix[2][2]);
    denominator.subtract(Complex.multiply(matrix[0][2], matrix[2][0]));
    // Only Rpp..Rps and Tpp..Tps are handled here; any other index leaves ret_value null.
    switch (i) {
      case Rpp: {
        ret_value = Complex.multiply(matrix[0][0], matrix[3][2]);
        ret_value.subtract(Complex.multiply(matrix[3][0], matrix[0][2]));

        break;
      }
      case Rss: {
        ret_value = Complex.multiply(matrix[1][0], matrix[2][2]);
        ret_value.subtract(Complex.multiply(matrix[1][2], matrix[2][0]));
        break;
      }
      case Rsp: {
        ret_value = Complex.multiply(matrix[3][0], matrix[2][2]);
        ret_value.subtract(Complex.multiply(matrix[3][2], matrix[2][0]));

        break;
      }
      case Rps: {
        ret_value = Complex.multiply(matrix[0][0], matrix[1][2]);
        ret_value.subtract(Complex.multiply(matrix[1][0], matrix[0][2]));

        break;
      }
      case Tpp: {
        ret_value = matrix[0][0];
        break;
      }
      case Tss: {
        ret_value = matrix[2][2];
        break;
      }
      case Tsp: {
        ret_value = Complex.multiply(matrix[2][0], -1.0);
        break;
      }
      case Tps: {
        ret_value = Complex.multiply(matrix[0][2], -1.0);
        break;
      }

    }
    cache[i] = ret_value = Complex.divide(ret_value, denominator);
    return ret_value;
  }

  /**
   * returns squared absolute value of the complex number.
   * @param i int
   * @return double
   */
  public double getValue2(int i) {
    // For a normalized index only getNormalizedValue fills the slot, so call it first; getValue
    // has no case for those indices.
    if (cache[i] == null) {
      cache[i] = getValue(i);
    }
    // Squared modulus, e.g. 3+4i gives 25.
    return (cache[i].re*cache[i].re + cache[i].im*cache[i].im);
  }
}
