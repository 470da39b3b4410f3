package lordano.utils.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import org.jdom.Element;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * Parameters of the main window: DISPLAY (10) lists the displayed parameters with value (and
 * confidence interval), CALCULATED (20) the calculated ones, OFFSETS (30) the calculated ones with
 * an editable offset. A name "layer_param" shows param in column 0 and layer in column 1; a name
 * without '_' shows in column 1 only.
 */
public class MainParamTableModel extends AbstractTableModel {
  public static final int DISPLAY = 10;
  public static final int CALCULATED = 20;
  public static final int OFFSETS = 30;

  private int m_type;
  private boolean m_ci;
  private String[] m_columns;
  private List m_params = new ArrayList();
  /** offset per parameter name */
  private Map m_offsets = new HashMap();

  public MainParamTableModel(int type, boolean ci) {
    m_type = type;
    m_ci = ci && type != OFFSETS;
    if (type == OFFSETS) {
      m_columns = new String[] {"Parameter", "Layer", "Offset"};
    }
    else if (m_ci) {
      m_columns = new String[] {"Parameter", "Layer", "Value", "CI"};
    }
    else {
      m_columns = new String[] {"Parameter", "Layer", "Value"};
    }
  }

  public void setFilmstack(FilmStack flm) {
    List params = null;
    if (flm != null) {
      params = m_type == DISPLAY ? flm.getDisplayedParameters() : flm.getCalcParameters();
    }
    setData(params, flm);
  }

  /**
   * Shows those of params that belong to this table: the displayed ones for DISPLAY, the
   * calculated ones otherwise. flm is the film stack they come from, or null.
   */
  public void setData(List params, FilmStack flm) {
    m_params = new ArrayList();
    if (params != null) {
      for (Iterator it = params.iterator(); it.hasNext();) {
        Parameter p = (Parameter) it.next();
        if (m_type == DISPLAY ? p.isDisplayed() : p.isCalculate()) {
          m_params.add(p);
        }
      }
    }
    fireTableDataChanged();
  }

  /** Removes the row of the parameter with the full name given. */
  public void removeParameterByName(String name) {
    for (int i = m_params.size() - 1; i >= 0; i--) {
      if (((Parameter) m_params.get(i)).getName().equals(name)) {
        m_params.remove(i);
      }
    }
    fireTableDataChanged();
  }

  /** Reads offsets from &lt;offset name="..."&gt;value&lt;/offset&gt; children. */
  public void setParamOffsets(Element offsets) {
    m_offsets.clear();
    if (offsets != null) {
      for (Iterator it = offsets.getChildren("offset").iterator(); it.hasNext();) {
        Element e = (Element) it.next();
        String v = e.getTextTrim();
        if (e.getAttributeValue("name") != null && UtilsLeo.isDoubleString(v)) {
          m_offsets.put(e.getAttributeValue("name"), new Double(UtilsLeo.stringToDouble(v)));
        }
      }
    }
    fireTableDataChanged();
  }

  /** The offsets of the listed parameters, as read by setParamOffsets. */
  public Element getParamOffsets() {
    Element root = new Element("offsets");
    for (int i = 0; i < m_params.size(); i++) {
      String name = ((Parameter) m_params.get(i)).getName();
      Element e = new Element("offset");
      e.setAttribute("name", name);
      e.setText(String.valueOf(getOffset(name)));
      root.addContent(e);
    }
    return root;
  }

  private double getOffset(String name) {
    Double d = (Double) m_offsets.get(name);
    return d == null ? 0.0 : d.doubleValue();
  }

  public int getRowCount() {
    return m_params.size();
  }

  public int getColumnCount() {
    return m_columns.length;
  }

  public String getColumnName(int col) {
    return m_columns[col];
  }

  public boolean isCellEditable(int row, int col) {
    return m_type == OFFSETS && col == 2;
  }

  public Object getValueAt(int row, int col) {
    Parameter p = (Parameter) m_params.get(row);
    String name = p.getName();
    int index = name.indexOf('_');
    switch (col) {
      case 0:
        return index == -1 ? "" : name.substring(index + 1);
      case 1:
        return index == -1 ? name : name.substring(0, index);
      case 2:
        return m_type == OFFSETS ? String.valueOf(getOffset(name)) : p.getDisplayValue();
      default:
        return p.getDisplayCI();
    }
  }

  public void setValueAt(Object value, int row, int col) {
    if (isCellEditable(row, col) && value != null
        && UtilsLeo.isDoubleString(value.toString().trim())) {
      m_offsets.put(((Parameter) m_params.get(row)).getName(),
                    new Double(UtilsLeo.stringToDouble(value.toString().trim())));
      fireTableCellUpdated(row, col);
    }
  }
}
