package lordano.utils.table;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

import org.jdom.Element;

/**
 * Spectrometer settings side by side: one row per setting (child element name), with the value
 * reported by the connected hardware and the one of the selected configuration.
 */
public class SpectrometerTableModel extends AbstractTableModel {
  private static final String[] columnNames = {"Parameter", "Hardware", "Configuration"};
  private static final int HARDWARE = 1;
  private static final int CONFIG = 2;

  /** String[3] per row */
  private ArrayList m_rows = new ArrayList();
  /** the configuration shown, whose settings the Configuration column edits */
  private Element m_config;

  public void setHardwareData(Element data) {
    setColumn(data, HARDWARE);
  }

  public void setConfigData(Element data) {
    m_config = data;
    setColumn(data, CONFIG);
  }

  /** Replaces one value column with the texts of the children of data (of a setting made of entries, their values). */
  private void setColumn(Element data, int col) {
    for (Iterator it = m_rows.iterator(); it.hasNext();) {
      ((String[]) it.next())[col] = null;
    }
    if (data != null) {
      for (Iterator it = data.getChildren().iterator(); it.hasNext();) {
        Element e = (Element) it.next();
        String text = e.getTextTrim();
        for (Iterator c = e.getChildren().iterator(); c.hasNext();)
          text += (text.length() == 0 ? "" : ", ") + ((Element) c.next()).getTextTrim();
        findRow(e.getName())[col] = text;
      }
    }
    for (Iterator it = m_rows.iterator(); it.hasNext();) {
      String[] row = (String[]) it.next();
      if (row[HARDWARE] == null && row[CONFIG] == null) {
        it.remove();
      }
    }
    fireTableDataChanged();
  }

  private String[] findRow(String name) {
    for (Iterator it = m_rows.iterator(); it.hasNext();) {
      String[] row = (String[]) it.next();
      if (row[0].equals(name)) {
        return row;
      }
    }
    String[] row = {name, null, null};
    m_rows.add(row);
    return row;
  }

  public int getRowCount() {
    return m_rows.size();
  }

  public int getColumnCount() {
    return columnNames.length;
  }

  public String getColumnName(int col) {
    return columnNames[col];
  }

  public Object getValueAt(int row, int col) {
    String v = ((String[]) m_rows.get(row))[col];
    return v == null ? "" : v;
  }

  /** Configuration values are editable, except settings made of entries (wavelength_calibration). */
  public boolean isCellEditable(int row, int col) {
    Element e = m_config == null ? null : m_config.getChild(((String[]) m_rows.get(row))[0]);
    return col == CONFIG && m_config != null && (e == null || e.getChildren().isEmpty());
  }

  /** Writes the edited value into the configuration; a setting it lacks is added. */
  public void setValueAt(Object value, int row, int col) {
    String[] r = (String[]) m_rows.get(row);
    Element e = m_config.getChild(r[0]);
    if (e == null) {
      e = new Element(r[0]);
      m_config.addContent(e);
    }
    r[col] = String.valueOf(value).trim();
    e.setText(r[col]);
    fireTableCellUpdated(row, col);
  }
}
