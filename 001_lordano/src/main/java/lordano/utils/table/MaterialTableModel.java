package lordano.utils.table;

import javax.swing.table.AbstractTableModel;

import lordano.core.Ellipsometry.AnisotropicMaterial;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.TabularAnisotropic;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.UtilsLeo;

/**
 * Optical constants of a material over wavelength. Row 0 holds the units; row n (n &gt; 0) the
 * n-th wavelength: the points of a tabular material, otherwise an even grid over its range
 * (within 10 nm to 10 um).
 * Column 0 numbers the rows, column 1 is the wavelength, then the real and imaginary part of each
 * optical constant (several for anisotropic materials). Values of tabular materials can be edited.
 * Units: getUnit("1") the wavelength unit, getUnit("0") the optical constant type.
 */
public class MaterialTableModel extends AbstractTableModel {
  /** number of grid points for non-tabular materials */
  private static final int GRID_POINTS = 51;

  private Material m_mat;
  private int m_wlUnit = Wavelength.NM;
  private int m_ocUnit = OptCnst.RI_O;
  private Wavelength[] m_wls;

  public MaterialTableModel(Material mat) {
    m_mat = mat;
    buildWavelengths();
  }

  public Material getMaterial() {
    return m_mat;
  }

  public int getUnit(String key) {
    return "1".equals(key) ? m_wlUnit : m_ocUnit;
  }

  public void setUnit(int unit, String key) {
    if ("1".equals(key)) {
      m_wlUnit = unit;
    }
    else {
      m_ocUnit = unit;
    }
    fireTableDataChanged();
  }

  /** Re-reads the material after it was changed (e.g. a wavelength added). */
  public void fireChange() {
    buildWavelengths();
    fireTableDataChanged();
  }

  private void buildWavelengths() {
    if (m_mat instanceof Tabular || m_mat instanceof TabularAnisotropic) {
      int n = m_mat instanceof Tabular ? ((Tabular) m_mat).getNumPoints()
          : ((TabularAnisotropic) m_mat).getNumPoints();
      m_wls = new Wavelength[n];
      for (int i = 0; i < n; i++) {
        m_wls[i] = m_mat instanceof Tabular ? ((Tabular) m_mat).getWavelength(i)
            : ((TabularAnisotropic) m_mat).getWavelength(i);
      }
    }
    else {
      // bounded like the default range of a film stack, 100 to 100000 Angstrom
      double min = Math.max(m_mat.getMinWavelength().getValue(Wavelength.NM), 10.0);
      double max = Math.min(m_mat.getMaxWavelength().getValue(Wavelength.NM), 10000.0);
      m_wls = new Wavelength[GRID_POINTS];
      for (int i = 0; i < GRID_POINTS; i++) {
        m_wls[i] = new Wavelength(Wavelength.NM, min + (max - min) * i / (GRID_POINTS - 1));
      }
    }
  }

  /** optical constants per wavelength point */
  public int getComponentCount() {
    return m_mat instanceof AnisotropicMaterial ? ((AnisotropicMaterial) m_mat).getType() + 1 : 1;
  }

  public int getPointCount() {
    return m_wls.length;
  }

  public Wavelength getWavelength(int point) {
    return m_wls[point];
  }

  /** The optical constant component of the point (the stored one for tabular materials). */
  public OptCnst getOC(int point, int component) {
    if (m_mat instanceof Tabular) {
      return ((Tabular) m_mat).getOptCnst(point);
    }
    if (m_mat instanceof TabularAnisotropic) {
      return ((TabularAnisotropic) m_mat).getOptCnst(point)[component];
    }
    if (m_mat instanceof AnisotropicMaterial) {
      return ((AnisotropicMaterial) m_mat).calOCTensor(m_wls[point])[component];
    }
    return m_mat.calOC(m_wls[point]);
  }

  public int getRowCount() {
    return m_wls.length + 1;
  }

  public int getColumnCount() {
    return 2 + 2 * getComponentCount();
  }

  public String getColumnName(int col) {
    if (col == 0) {
      return "#";
    }
    if (col == 1) {
      return "Wavelength";
    }
    int c = (col - 2) / 2;
    String label = OptCnst.getLabel(m_ocUnit, (col % 2 == 0) ? OptCnst.RI_P : OptCnst.RI_O);
    return getComponentCount() > 1 ? label + "[" + (c + 1) + "]" : label;
  }

  public boolean isCellEditable(int row, int col) {
    return row > 0 && col > 1
        && (m_mat instanceof Tabular || m_mat instanceof TabularAnisotropic);
  }

  public Object getValueAt(int row, int col) {
    if (row == 0) {
      if (col == 1) {
        return Wavelength.Label[m_wlUnit];
      }
      return col == 0 ? "" : OptCnst.Label_Combo_Unit[m_ocUnit];
    }
    int point = row - 1;
    if (col == 0) {
      return String.valueOf(row);
    }
    if (col == 1) {
      return UtilsLeo.trimDoubleToString(m_wls[point].getValue(m_wlUnit),
                                         Wavelength.getSignDigit(m_wlUnit));
    }
    OptCnst oc = getOC(point, (col - 2) / 2);
    return col % 2 == 0 ? oc.getDisplayValue1(m_ocUnit) : oc.getDisplayValue2(m_ocUnit);
  }

  /** Sets the real or imaginary part of a tabular point, keeping the other part. */
  public void setValueAt(Object value, int row, int col) {
    if (!isCellEditable(row, col) || value == null
        || !UtilsLeo.isDoubleString(value.toString().trim())) {
      return;
    }
    double v = UtilsLeo.stringToDouble(value.toString().trim());
    OptCnst oc = getOC(row - 1, (col - 2) / 2);
    if (col % 2 == 0) {
      oc.setValue(m_ocUnit, v, oc.getValue2(m_ocUnit));
    }
    else {
      oc.setValue(m_ocUnit, oc.getValue1(m_ocUnit), v);
    }
    fireTableRowsUpdated(row, row);
  }
}
