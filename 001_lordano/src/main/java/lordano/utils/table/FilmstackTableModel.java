/*
 * Adapts a FilmStack to a table: its layers give one row each, one more row shows the substrate,
 * and edits go into the layer's thickness Parameter. Changes reach the view through table model
 * events and reach other listeners through named property change events. This lets listeners tell
 * a replaced stack apart from a single parameter edit.
 */
package lordano.utils.table;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.table.AbstractTableModel;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * Table model of a film stack: one row per layer (layer 1 first) and a last row for the substrate.
 * Value, Min, Max and Solve of a layer row edit its thickness parameter.
 */
public class FilmstackTableModel extends AbstractTableModel {
  public static final String FILMSTACK_CHANGE_PROPERTY = "filmstack_changed";
  public static final String PARAMETER_CHANGE_PROPERTY = "parameter_changed";

  public static final int LAYER = 0;
  public static final int MATERIAL = 1;
  public static final int TYPE = 2;
  public static final int THICKNESS = 3;
  public static final int MIN = 4;
  public static final int MAX = 5;
  public static final int CALCULATE = 6;

  protected static String[] columnNames = {
      "Layer", "Material", "Type", "Thickness", "Min", "Max", "Solve"};

  /**
   * May be null; then the table has no rows.
   */
  protected FilmStack m_flm;
  /**
   * Created on the first listener registration; until then firing does nothing.
   */
  private PropertyChangeSupport changeSupport;

  public FilmstackTableModel(FilmStack flm) {
    m_flm = flm;
  }

  public FilmStack getFilmstack() {
    return m_flm;
  }

  /** Replaces the film stack and tells FILMSTACK_CHANGE_PROPERTY listeners. */
  public void setFilmstack(FilmStack flm) {
    m_flm = flm;
    fireTableDataChanged();
    // PropertyChangeSupport skips events whose old and new values are equal, so the fixed,
    // different "0" and "1" make every call fire. The table is refreshed first, so listeners see
    // the new rows.
    firePropertyChange(FILMSTACK_CHANGE_PROPERTY, "0", "1");
  }

  /** Refreshes the rows after the film stack was changed elsewhere. */
  public void updateTable() {
    fireTableDataChanged();
  }

  public int getRowCount() {
    // With 3 layers, rows 0 to 2 are layers "1" to "3" and row 3 is the substrate.
    return m_flm == null ? 0 : m_flm.getNumLayers() + 1;
  }

  public int getColumnCount() {
    return columnNames.length;
  }

  public String getColumnName(int col) {
    return columnNames[col];
  }

  public Class getColumnClass(int col) {
    // Other columns stay Object, so the renderer gets the String values as they are.
    return col == CALCULATE ? Boolean.class : Object.class;
  }

  private boolean isSubstrateRow(int row) {
    // Needs m_flm set; the substrate row's index equals the layer count.
    return row == m_flm.getNumLayers();
  }

  private Parameter getThickness(int row) {
    return isSubstrateRow(row) ? null : m_flm.getLayer(row).getThicknessParam();
  }

  public boolean isCellEditable(int row, int col) {
    // Thickness, Min, Max and Solve can be edited on layer rows; every cell of the substrate row
    // is read-only.
    return col >= THICKNESS && !isSubstrateRow(row);
  }

  public Object getValueAt(int row, int col) {
    if (isSubstrateRow(row)) {
      switch (col) {
        case LAYER:
          return "Substrate";
        case MATERIAL:
          return m_flm.getSubstrate().getName();
        case TYPE:
          return m_flm.getSubstrate().getMaterialType();
        case CALCULATE:
          return Boolean.FALSE;
        default:
          return "";
      }
    }
    Layer layer = m_flm.getLayer(row);
    Parameter p = layer.getThicknessParam();
    switch (col) {
      case LAYER:
        return String.valueOf(row + 1);
      case MATERIAL:
        return layer.getMaterial().getName();
      case TYPE:
        return layer.getMaterial().getMaterialType();
      case THICKNESS:
        return p.getDisplayValue();
      case MIN:
        return UtilsLeo.trimSmallDoubleToString(p.getDisplayConstraintMin(), p.getSignDigit());
      case MAX:
        return UtilsLeo.trimSmallDoubleToString(p.getDisplayConstraintMax(), p.getSignDigit());
      default:
        return Boolean.valueOf(p.isCalculate());
    }
  }

  /** Writes the edit into the layer's thickness parameter and fires PARAMETER_CHANGE_PROPERTY. */
  public void setValueAt(Object value, int row, int col) {
    // Also covers direct calls, since getThickness returns null for the substrate row.
    if (!isCellEditable(row, col)) {
      return;
    }
    Parameter p = getThickness(row);
    if (col == CALCULATE) {
      p.setCalculate(((Boolean) value).booleanValue());
    }
    else {
      String s = String.valueOf(value).trim();
      // Non-numeric text is dropped without any event, and the parameter keeps its value.
      if (!UtilsLeo.isDoubleString(s)) {
        return;
      }
      double v = UtilsLeo.stringToDouble(s);
      if (col == THICKNESS) {
        p.setValue(v);
      }
      else if (col == MIN) {
        p.setConstraintMin(v);
        p.convertConstraints();
      }
      else {
        p.setConstraintMax(v);
        p.convertConstraints();
      }
    }
    fireTableCellUpdated(row, col);
    // Fired after each accepted edit, even when the value did not change, for the same "0"/"1"
    // reason as in setFilmstack.
    firePropertyChange(PARAMETER_CHANGE_PROPERTY, "0", "1");
  }

  public synchronized void addPropertyChangeListener(String property,
      PropertyChangeListener listener) {
    // A null listener is ignored rather than stored.
    if (listener == null) {
      return;
    }
    if (changeSupport == null) {
      changeSupport = new PropertyChangeSupport(this);
    }
    changeSupport.addPropertyChangeListener(property, listener);
  }

  public synchronized void removePropertyChangeListener(String property,
      PropertyChangeListener listener) {
    if (listener != null && changeSupport != null) {
      changeSupport.removePropertyChangeListener(property, listener);
    }
  }

  public void firePropertyChange(String property, Object oldValue, Object newValue) {
    if (changeSupport != null) {
      changeSupport.firePropertyChange(property, oldValue, newValue);
    }
  }
}
