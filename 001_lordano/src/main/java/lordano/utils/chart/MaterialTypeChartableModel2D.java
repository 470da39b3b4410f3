package lordano.utils.chart;

import org.apache.log4j.Category;

import lt.monarch.chart.AbstractChartDataModel;

/**
 * Chart series of one part of an optical constant of a material over wavelength. The type picks
 * the part: 2 the real part (n), 3 the imaginary part (k). Units as in MaterialTableModel:
 * getUnit("1") for the wavelength, getUnit("0") for the optical constant type.
 */
public abstract class MaterialTypeChartableModel2D extends AbstractChartDataModel
    implements Cloneable {
  private static Category logger =
      Category.getInstance(MaterialTypeChartableModel2D.class.getName());

  protected int m_type = 2;

  /** The chart rebuilds its series itself after changing types, so no change is fired. */
  public void setType(int type) {
    m_type = type;
  }

  public int getType() {
    return m_type;
  }

  public abstract String getMaterialName();

  /** 0 for an isotropic material, otherwise the number of its optical constants */
  public abstract int getMaterialType();

  public abstract int getUnit(String key);

  public abstract void setUnit(int unit, String key);

  public abstract String getSeriesName();

  public abstract String getLabelX();

  public abstract String getLabelYL();

  /** {min, max} of the values shown */
  public double[] getMinMaxOC() {
    return SimulationChartableModel2D.minMax(this, false, 1.0);
  }

  /** {min, max} of the wavelengths */
  public double[] getMinMaxWavelength() {
    return SimulationChartableModel2D.minMax(this, true, 1.0);
  }

  /** A copy sharing the material data. */
  public Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      logger.error("Problem creating clone", e);
      return null;
    }
  }
}
