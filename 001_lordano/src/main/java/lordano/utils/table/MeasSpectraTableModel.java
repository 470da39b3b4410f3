package lordano.utils.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliParameter;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.UtilsLeo;

/**
 * Table of measured spectra: one row per point and selected parameter of every spectrum. Edits
 * are kept in the table (only while editing is on) and written into the spectra by setDataToSpec:
 * weight and s.d. of loaded points, and the rows added by addRow as new points.
 */
public class MeasSpectraTableModel extends AbstractTableModel {
  private static Category logger =
      Category.getInstance(MeasSpectraTableModel.class.getName());

  public static final int SPEC = 0;
  public static final int USE = 1;
  public static final int VAR = 2;
  public static final int FIXED = 3;
  public static final int PARAM = 4;
  public static final int VALUE = 5;
  public static final int WEIGHT = 6;
  public static final int SD = 7;

  private static final String[] columnNames = {
      "Spec.", "Use", "Variable", "Fixed", "Parameter", "Value", "Weight", "S.D."};

  private ElliSpectrum[] m_spectra;
  /** Object[] cells per row */
  private Vector m_rows = new Vector();
  /** int[] {spectrum, point, parameter index} per row, null for added rows */
  private Vector m_sources = new Vector();
  private boolean m_editable;

  public MeasSpectraTableModel() {
  }

  public ElliSpectrum[] getSpectra() {
    return m_spectra;
  }

  public void setSpectra(ElliSpectrum[] spectra) {
    m_spectra = (spectra == null || spectra.length == 0) ? null : spectra;
    buildRows();
  }

  public void clear() {
    m_spectra = null;
    buildRows();
  }

  public void setEditable(boolean editable) {
    m_editable = editable;
  }

  public boolean isTableEditable() {
    return m_editable;
  }

  private void buildRows() {
    m_rows.clear();
    m_sources.clear();
    if (m_spectra != null) {
      for (int s = 0; s < m_spectra.length; s++) {
        ElliSpectrum spec = m_spectra[s];
        Vector params = spec.getSelectParam();
        int nParams = params == null ? 0 : params.size();
        for (int i = 0; i < spec.getSize(); i++) {
          for (int k = 0; k < nParams; k++) {
            String label = (String) params.get(k);
            int slot = slotOf(spec, k);
            ElliParameter p = spec.getValueObject(i).getValue(ElliDerivConstants.convertType(label));
            Object[] row = new Object[columnNames.length];
            row[SPEC] = String.valueOf(s + 1);
            row[USE] = Boolean.valueOf(spec.isSelected(i));
            row[VAR] = String.valueOf(spec.getVarObject(i).getValue1(1));
            row[FIXED] = spec.getFixedVarValue() == null ? ""
                : String.valueOf(spec.getFixedVarValue().getValue1(1));
            row[PARAM] = label;
            row[VALUE] = p == null ? "" : String.valueOf(p.getValue2());
            row[WEIGHT] = String.valueOf(spec.getWeight(i)[slot]);
            row[SD] = String.valueOf(spec.getSD(i)[slot]);
            m_rows.add(row);
            m_sources.add(new int[] {s, i, k});
          }
        }
      }
    }
    fireTableDataChanged();
  }

  /** sd/weight slot of selected parameter k, as the spectrum assigns it */
  private static int slotOf(ElliSpectrum spec, int k) {
    Vector params = spec.getSelectParam();
    if (params.size() > 1) {
      return Math.min(k, 1);
    }
    int t = ElliDerivConstants.convertType((String) params.get(k));
    return (t == ElliDerivConstants.Delta || t == ElliDerivConstants.Cos
            || t == ElliDerivConstants.Delta_T || t == ElliDerivConstants.Cos_T) ? 1 : 0;
  }

  /** Appends an empty row for the last spectrum (or spectrum 1). */
  public void addRow() {
    Object[] row = new Object[columnNames.length];
    Object[] last = m_rows.isEmpty() ? null : (Object[]) m_rows.lastElement();
    row[SPEC] = last == null ? "1" : last[SPEC];
    row[USE] = Boolean.TRUE;
    row[VAR] = "";
    row[FIXED] = last == null ? "" : last[FIXED];
    row[PARAM] = last == null ? "" : last[PARAM];
    row[VALUE] = "";
    row[WEIGHT] = "1.0";
    row[SD] = "1.0";
    m_rows.add(row);
    m_sources.add(null);
    fireTableRowsInserted(m_rows.size() - 1, m_rows.size() - 1);
  }

  /** 0-based spectrum of a row, -1 when its spectrum cell is not a number */
  public int getSpectrumIndex(int row) {
    String s = String.valueOf(((Object[]) m_rows.get(row))[SPEC]).trim();
    return UtilsLeo.isDoubleString(s) ? (int) UtilsLeo.stringToDouble(s) - 1 : -1;
  }

  /** {first, last} row of spectrum specIndex (0-based), {-1, -1} when it has none */
  public int[] getRowRange(int specIndex) {
    int[] range = {-1, -1};
    for (int row = 0; row < m_rows.size(); row++) {
      if (getSpectrumIndex(row) == specIndex) {
        if (range[0] == -1) {
          range[0] = row;
        }
        range[1] = row;
      }
    }
    return range;
  }

  /**
   * Writes weight and s.d. of the table into the spectra, and adds the points of added rows to the
   * spectrum named in their first column. Rows with invalid numbers are skipped.
   */
  public void setDataToSpec() {
    if (m_spectra == null) {
      return;
    }
    for (int row = 0; row < m_rows.size(); row++) {
      Object[] cells = (Object[]) m_rows.get(row);
      int[] src = (int[]) m_sources.get(row);
      if (!isNumber(cells[VALUE]) || !isNumber(cells[WEIGHT]) || !isNumber(cells[SD])) {
        logger.warn("Row " + row + " has invalid numbers and is not stored");
        continue;
      }
      if (src != null) {
        ElliSpectrum spec = m_spectra[src[0]];
        int slot = slotOf(spec, src[2]);
        spec.getWeight(src[1])[slot] = number(cells[WEIGHT]);
        double[] sd = spec.getSD(src[1]);
        sd[slot] = number(cells[SD]);
        spec.setSD(sd[0], sd[1], src[1]);
      }
      else {
        addPoint(cells, number(cells[VALUE]));
      }
    }
    buildRows();
  }

  private void addPoint(Object[] cells, double value) {
    int s = (int) number(cells[SPEC]) - 1;
    int unit = UtilsLeo.containString(ElliPt.Label, String.valueOf(cells[PARAM]));
    if (s < 0 || s >= m_spectra.length || unit == -1 || !isNumber(cells[VAR])
        || (!isNumber(cells[FIXED]) && m_spectra[s].getFixedVarValue() == null)) {
      logger.warn("Added row is not a valid point of a loaded spectrum");
      return;
    }
    ElliSpectrum spec = m_spectra[s];
    double x = number(cells[VAR]);
    double fixed = isNumber(cells[FIXED]) ? number(cells[FIXED])
        : spec.getFixedVarValue().getValue1(1);
    boolean overAngle = "Angle".equals(spec.m_type);
    Angle angle = new Angle(Angle.DEG, overAngle ? x : fixed);
    Wavelength wl = new Wavelength(Wavelength.NM, overAngle ? fixed : x);
    ElliPt pt = new ElliPt(value, unit, angle, wl);
    List points = new ArrayList(1);
    points.add(pt);
    ParameterInter fixedValue = overAngle ? (ParameterInter) wl : angle;
    ElliSpectrum tmp = new ElliSpectrum(points, ElliPt.Label[unit], spec.m_type,
                                        spec.getFixedVarType(), fixedValue);
    double w = number(cells[WEIGHT]);
    double sd = number(cells[SD]);
    spec.addPoint(tmp.getVarObject(0), tmp.getValueObject(0), new double[] {w, w},
                  new double[] {sd, sd}, 0.0, ((Boolean) cells[USE]).booleanValue());
  }

  private static boolean isNumber(Object o) {
    return o != null && UtilsLeo.isDoubleString(o.toString().trim());
  }

  private static double number(Object o) {
    return UtilsLeo.stringToDouble(o.toString().trim());
  }

  public int getRowCount() {
    return m_rows.size();
  }

  public int getColumnCount() {
    return columnNames.length;
  }

  public String getColumnName(int col) {
    if (col == VAR && m_spectra != null) {
      return m_spectra[0].m_type;
    }
    if (col == FIXED && m_spectra != null) {
      return m_spectra[0].getFixedVarType();
    }
    return columnNames[col];
  }

  public Class getColumnClass(int col) {
    return col == USE ? Boolean.class : Object.class;
  }

  /**
   * Only while editing is on: every cell of an added row, weight and s.d. of a loaded point (its
   * measured value and selection are fixed).
   */
  public boolean isCellEditable(int row, int col) {
    if (!m_editable) {
      return false;
    }
    return m_sources.get(row) == null || col == WEIGHT || col == SD;
  }

  public Object getValueAt(int row, int col) {
    return ((Object[]) m_rows.get(row))[col];
  }

  public void setValueAt(Object value, int row, int col) {
    if (!isCellEditable(row, col)) {
      return;
    }
    ((Object[]) m_rows.get(row))[col] = value;
    fireTableCellUpdated(row, col);
  }
}
