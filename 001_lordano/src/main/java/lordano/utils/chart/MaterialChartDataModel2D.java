package lordano.utils.chart;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import lordano.core.Ellipsometry.AnisotropicMaterial;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.table.MaterialTableModel;

/**
 * Chart series of the material of a material table: one optical constant (index, for anisotropic
 * materials) in the table's units; log10 of the values on a log scale. Each change of the table is
 * passed on; the material name and type before it stay readable during the notification.
 */
public class MaterialChartDataModel2D extends MaterialTypeChartableModel2D {
  private MaterialTableModel m_table;
  private int m_index;
  private boolean m_logScale;
  private String m_oldName;
  private int m_oldType;

  public MaterialChartDataModel2D(MaterialTableModel table) {
    m_table = table;
    m_oldName = getMaterialName();
    m_oldType = getMaterialType();
    table.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        fireChange();
        m_oldName = getMaterialName();
        m_oldType = getMaterialType();
      }
    });
  }

  /** the optical constant of an anisotropic material (0 first) */
  public void setIndex(int index) {
    m_index = index;
  }

  public void setLogScale(boolean logScale) {
    m_logScale = logScale;
  }

  public String getMaterialName() {
    return m_table.getMaterial().getName();
  }

  public int getMaterialType() {
    return m_table.getMaterial() instanceof AnisotropicMaterial ? m_table.getComponentCount() : 0;
  }

  public String getOldMaterialName() {
    return m_oldName;
  }

  public int getOldMaterialType() {
    return m_oldType;
  }

  public int getUnit(String key) {
    return m_table.getUnit(key);
  }

  public void setUnit(int unit, String key) {
    m_table.setUnit(unit, key);
  }

  public int getPointCount() {
    return m_table.getPointCount();
  }

  public double getXValue(int index) {
    return m_table.getWavelength(index).getValue(getUnit("1"));
  }

  /** NaN for a non-positive value on a log scale */
  public double getYValue(int index) {
    OptCnst oc = m_table.getOC(index, Math.min(m_index, m_table.getComponentCount() - 1));
    double v = m_type == 3 ? oc.getValue2(getUnit("0")) : oc.getValue1(getUnit("0"));
    if (m_logScale) {
      return v > 0 ? Math.log10(v) : Double.NaN;
    }
    return v;
  }

  private String getPartLabel() {
    String label = OptCnst.getLabel(getUnit("0"), m_type == 3 ? OptCnst.RI_O : OptCnst.RI_P);
    return getMaterialType() != 0 ? label + "[" + (m_index + 1) + "]" : label;
  }

  public String getSeriesName() {
    return getMaterialName() + "_" + getPartLabel();
  }

  public String getLabelX() {
    return "Wavelength [" + Wavelength.Label[getUnit("1")] + "]";
  }

  public String getLabelYL() {
    return m_logScale ? "LOG " + getPartLabel() : getPartLabel();
  }
}
