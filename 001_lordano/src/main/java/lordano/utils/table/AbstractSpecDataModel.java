package lordano.utils.table;

import java.io.Serializable;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.utils.UtilsLeo;

/**
 * Base of the spectral plot data: X and Y values of the points (ordered by X) with the unit of X.
 * Subclasses fill m_dataX/m_dataY and give the names and display formats.
 */
public abstract class AbstractSpecDataModel implements Cloneable, Serializable {
  static private Category logger =
      Category.getInstance(AbstractSpecDataModel.class.getName());

  /**
   * Series-name suffixes indexed by spectrum type (0 simulation, 1 calculation, 2 measurement,
   * 3 batch, 9 calibration) or by processing type (4 subtract, 5 average, 6-8 derivatives,
   * 10 smooth, 11 Y limit, 12 FFT, 13 PSD, 14 thickness PSD).
   */
  public static final String[] PostFix = {
      "_sim", "_calc", "_mes", "_batch", "_diff", "_avg", "_d1", "_d2", "_d3",
      "_cal", "_smooth", "_lim", "_FFT", "_PSD", "_TPSD"};

  protected Double[] m_dataX;
  protected Double[] m_dataY;
  protected int m_unit;
  private String m_specName;

  public abstract String getDisplayXName();

  public abstract String getDisplayYName();

  public abstract String getDisplayXValue(int index);

  public abstract String getDisplayYValue(int index);

  public abstract String getParamName();

  public abstract String getSeriesId();

  public abstract String getXName();

  public abstract String getShortSignature();

  public abstract int getSignDigits(String axis);

  public abstract int getSpecType();

  public abstract boolean isSensitivity();

  public abstract void setUnit(int unit);

  public int getUnit() {
    return m_unit;
  }

  public String getSpecName() {
    return m_specName;
  }

  public void setSpecName(String name) {
    m_specName = name;
  }

  public int getSize() {
    return m_dataX == null ? 0 : m_dataX.length;
  }

  public Double getXValueAt(int index) {
    return m_dataX[index];
  }

  public Double getYValueAt(int index) {
    return m_dataY[index];
  }

  /** Copies, so callers may change them freely. */
  public Double[] getXarray() {
    return m_dataX == null ? null : m_dataX.clone();
  }

  public Double[] getYarray() {
    return m_dataY == null ? null : m_dataY.clone();
  }

  /** {min, max} of X */
  public double[] getXRange() {
    double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE};
    for (int i = 0; i < getSize(); i++) {
      double x = m_dataX[i].doubleValue();
      range[0] = Math.min(range[0], x);
      range[1] = Math.max(range[1], x);
    }
    return range;
  }

  /**
   * Index of the point nearest to x; -1 when x lies below the X range and getSize() when it lies
   * above it.
   */
  public int getIndex(double x) {
    double[] range = getXRange();
    if (x < range[0]) {
      return -1;
    }
    if (x > range[1]) {
      return getSize();
    }
    return getYIndex(x);
  }

  /** Index of the point whose X is nearest to x (0 when there are no points). */
  public int getYIndex(double x) {
    int index = 0;
    double best = Double.MAX_VALUE;
    for (int i = 0; i < getSize(); i++) {
      double d = Math.abs(m_dataX[i].doubleValue() - x);
      if (d < best) {
        best = d;
        index = i;
      }
    }
    return index;
  }

  public void insertPointAt(int index, double x, double y) {
    int size = getSize();
    Double[] nx = new Double[size + 1];
    Double[] ny = new Double[size + 1];
    if (size > 0) {
      System.arraycopy(m_dataX, 0, nx, 0, index);
      System.arraycopy(m_dataY, 0, ny, 0, index);
      System.arraycopy(m_dataX, index, nx, index + 1, size - index);
      System.arraycopy(m_dataY, index, ny, index + 1, size - index);
    }
    nx[index] = new Double(x);
    ny[index] = new Double(y);
    m_dataX = nx;
    m_dataY = ny;
  }

  /**
   * Drops the points below value (isStart) or above value (!isStart).
   */
  public void setEndPoint(double value, boolean isStart) {
    int size = getSize();
    boolean[] keep = new boolean[size];
    for (int i = 0; i < size; i++) {
      double x = m_dataX[i].doubleValue();
      keep[i] = isStart ? x >= value : x <= value;
    }
    retain(keep);
  }

  /**
   * Keeps only the points whose Y lies within the "min" and "max" of cond (a missing or invalid
   * bound does not limit). Returns true when points were dropped.
   */
  public boolean limitYRange(Element cond) {
    double min = -Double.MAX_VALUE;
    double max = Double.MAX_VALUE;
    String s = cond.getChildTextTrim("min");
    if (UtilsLeo.isDoubleString(s)) {
      min = UtilsLeo.stringToDouble(s);
    }
    s = cond.getChildTextTrim("max");
    if (UtilsLeo.isDoubleString(s)) {
      max = UtilsLeo.stringToDouble(s);
    }
    int size = getSize();
    boolean[] keep = new boolean[size];
    for (int i = 0; i < size; i++) {
      keep[i] = m_dataY[i] != null && m_dataY[i].doubleValue() >= min
          && m_dataY[i].doubleValue() <= max;
    }
    return retain(keep);
  }

  private boolean retain(boolean[] keep) {
    int n = 0;
    for (int i = 0; i < keep.length; i++) {
      if (keep[i]) {
        n++;
      }
    }
    if (n == keep.length) {
      return false;
    }
    Double[] nx = new Double[n];
    Double[] ny = new Double[n];
    for (int i = 0, j = 0; i < keep.length; i++) {
      if (keep[i]) {
        nx[j] = m_dataX[i];
        ny[j++] = m_dataY[i];
      }
    }
    m_dataX = nx;
    m_dataY = ny;
    return true;
  }

  /** Same variable and sensitivity kind: the two may share a chart. */
  public boolean canMatchConsistent(AbstractSpecDataModel sdm) {
    return sdm != null && getXName().equals(sdm.getXName())
        && isSensitivity() == sdm.isSensitivity();
  }

  /** Same variable, unit and parameter. */
  public boolean isConsistent(AbstractSpecDataModel sdm) {
    return canMatchConsistent(sdm) && getUnit() == sdm.getUnit()
        && getParamName().equals(sdm.getParamName());
  }

  /** The data arrays are copied, so the clone can be trimmed on its own. */
  public Object clone() {
    AbstractSpecDataModel ret = null;
    try {
      ret = (AbstractSpecDataModel) super.clone();
      ret.m_dataX = getXarray();
      ret.m_dataY = getYarray();
    }
    catch (CloneNotSupportedException ex) {
      logger.error("Problem creating clone", ex);
    }
    return ret;
  }
}
