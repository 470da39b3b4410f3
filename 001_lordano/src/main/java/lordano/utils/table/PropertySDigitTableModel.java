/*
 * Presents a two-column table of labels and values for one measured quantity, chosen by a type
 * string, with the values read from the application configuration. initialize records the type and
 * value type, clears both column arrays and calls loadLabels. loadLabels fills the label column
 * and the row count, then calls one of two loaders with a fixed list of property ids. The loaders
 * store each usable property value through setValueAt, which limits rows to m_numRows. setData
 * repeats this for a new type and notifies listeners.
 */
package lordano.utils.table;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Ellipsometry.Transmittance;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Ellipsometry.XY_Parameter;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

public class PropertySDigitTableModel extends AbstractTableModel {
  
  /**
   * Logs values that setValueAt fails to store.
   */
  private static Category logger = 
    Category.getInstance("lordano.utils.table.PropertySDigitTableMadel");
  
  //*** constants define the kind of values shown in the table ***
  public static final int PRECISION_SD = 0;
  /**
   * Both constants serve as column indices and, compared by number, as value-type codes: 0 gives
   * Integer values titled Significant Digits, 1 gives string values titled Measurement error.
   */
  public static final int MEASUREMENT_ERROR = 1;
  
  //*** definition of the properties ***
  private String m_type;
  private int m_valueType; // the type of the values (Integer, Double)
  /**
   * Set by each loadLabels branch to the label count; it bounds setValueAt and sizes the value
   * array.
   */
  private int m_numRows;

  /**
   * Parallel arrays indexed by row; for the first four types the label array is the label class's
   * own array reference, not a copy.
   */
  String[] m_firstColumn;
  Object[] m_secondColumn;
  
  public PropertySDigitTableModel(String type, int valueType) {

    initialize(type, valueType);
  }

  private void initialize(String type, int valueType) {

    m_type   = type;
    m_valueType = valueType;

    // Nulling the value array makes each loader allocate a fresh one at the new row count, so no
    // value from a previous type survives.
    m_firstColumn = null;
    m_secondColumn = null;
    loadLabels();
  }
  
  public int getValueType() {
    return m_valueType;
  }
  
  public String getParameterName() {
    return m_type;
  }
  
  public void setData(String type, int valueType) {

    initialize(type, valueType); 
    // Signals that every row may have changed, since labels, row count and values were all
    // replaced.
    fireTableDataChanged ();
    fireTableChanged (new TableModelEvent (this));
  }

  public boolean isCellEditable(int row, int col) {

    //Note that the data/cell address is constant,
    //no matter where the cell appears onscreen.
    if (col == PRECISION_SD) { 
      // Labels are fixed; only the value column accepts edits.
      return false; 
    } 
    else {
      return true;
    }
  }

  /**
   * Don't need to implement this method unless your table's size can change.
   */
  public int getRowCount() { 
    return m_numRows; 
  }

  public int getColumnCount() { 
    return 2;  
  }
  
  public String getColumnName(int col) {
    String column_name = "Parameter";
    
    // Value type 0 titles the columns Parameter and Significant Digits, value type 1 Variable and
    // Measurement error; any other value type leaves both titled Parameter.
    if ((m_valueType == 1) && (col == 0)) {
      column_name = "Variable";
    }
    else if ((col == MEASUREMENT_ERROR) && (m_valueType == 0)) {
      column_name = "Significant Digits";
    }
    else if ((col == MEASUREMENT_ERROR) && (m_valueType == 1)) {
      column_name = "Measurement error";
    }
    return column_name;
  }
  
  static Class integerClass;
  static Class stringClass;
  
  public Class getColumnClass(int col) {
  
    Class class_str;
    if (col == 0) {
      class_str = stringClass == null
                  ? (stringClass = 
                    classForName("java.lang.String"))
                  : stringClass;
    }
    else {
      // With value type 0 the table renders and edits the value column as Integer; otherwise as
      // strings. Class objects are loaded once and cached in static fields.
      if (m_valueType == 0) {
        class_str = integerClass == null
                    ? (integerClass = 
                      classForName("java.lang.Integer"))
                    : integerClass;
      }
      else {
        class_str = stringClass == null
                  ? (stringClass = 
                    classForName("java.lang.String"))
                  : stringClass;
      }
    }
    return class_str;
  }
  
  /**
   * Don't need to implement this method unless your table's
   * data can change.
   */
  public void setValueAt(Object value, int row, int col) {

    // Writes to the label column or beyond the row count are ignored. Any exception from the
    // store, such as ArrayStoreException for a String put into the Integer array, is logged and
    // the cell keeps its old value.
    if ((col == MEASUREMENT_ERROR) && (row < m_numRows )) {
      try {
        m_secondColumn[row] = value;
      }
      catch (Exception e) {
        logger.error("Row= " + row + ": Column=" + col);
        logger.error("Problem setting value = " + value, e);
      }
    }
  }

  public Object getValueAt(int row, int col) {

    Object value = null;
    
    if (col == 0) {
      // Callers must keep row below getRowCount, as no bound is checked here.
      value = m_firstColumn[row];
    }
    else {
      value = m_secondColumn[row];
    }

    return value;
  }
  
  private void loadIntegerProperties(TFProperties config, int ids[]) {
    String sValue;
    Object obj = null;
    if ((m_secondColumn == null) || (m_secondColumn.length < m_numRows)) {
      m_secondColumn = new Integer[m_numRows];
    }
    
    // Position in ids is the row: the k-th id fills row k. A value that isn't an integer string
    // leaves its row null, and ids past m_numRows are dropped by setValueAt.
    for (int i=0; i< ids.length; i++) {
      // set from the properties
      sValue = config.getProperty(ids[i], false).getValue();
      if (UtilsLeo.isIntegerString(sValue)) {
        setValueAt(new Integer(sValue), i, MEASUREMENT_ERROR);    
      }
    }
    return;
  }
  
  private void loadDoubleProperties(TFProperties config, int ids[]) {
    String sValue;
    Object obj = null;
    if ((m_secondColumn == null) || (m_secondColumn.length < m_numRows)) {
      m_secondColumn = new String[m_numRows];
    }
    
    for (int i=0; i< ids.length; i++) {
      // set from the properties
      sValue = config.getProperty(ids[i], false).getValue();
      System.out.println("Initilaizing = " + ids[i] + " = " + sValue);
      // The value is kept as the original string to match the String array; strings failing the
      // double check leave their row null.
      if (UtilsLeo.isDoubleString(sValue)) {
        setValueAt(sValue, i, MEASUREMENT_ERROR);    
      }
    }
    return;
  }
  
  private void loadLabels() {
    int[] ids = null;
    TFProperties config = TFPropMgr.instance().getConfig(null);
    // Each branch sets the labels and m_numRows before calling a loader, because the loader sizes
    // the value array from m_numRows.
    if (m_type.equals("Wavelength")) {
      m_firstColumn = Wavelength.Label;
      m_numRows = m_firstColumn.length;
      ids = new int[]{550, 551, 552, 553, 554};
      loadIntegerProperties(config, ids);
    }
    else if (m_type.equals("Angle")) {
      m_firstColumn = Angle.Label;
      m_numRows = m_firstColumn.length;
      ids = new int[]{556, 555};
      loadIntegerProperties(config, ids);
    }
    else if (m_type.equals("Thickness")) {
      m_firstColumn = Thickness.Label;
      m_numRows = m_firstColumn.length;
      ids = new int[]{560, 561, 562};
      loadIntegerProperties(config, ids);
    }
    else if (m_type.equals("OptCnst")) {
      m_firstColumn = OptCnst.Label;
      m_numRows = m_firstColumn.length;
      ids = new int[]{570, 571, 572, 573, 574};
      loadIntegerProperties(config, ids);
    }
    else if (m_type.equals(ElliDerivConstants.DELTA_LBL)) {
      // Builds six labels: two angle labels with a degree suffix, each followed by its _T variant,
      // then one XY_Parameter label and its _T variant. The id lists use the same order, so the
      // first id fills the first label's row.
      int II = 0;
      String cnst = "[deg]";
      m_firstColumn = new String[6];
      // first column with the label
      m_firstColumn[II++] = ElliAngle.Label_UNICODE[0]+cnst;
      m_firstColumn[II++] = ElliAngle.Label_UNICODE[0] + "_T" + cnst;
      m_firstColumn[II++] = ElliAngle.Label_UNICODE[2]+cnst;
      m_firstColumn[II++] = ElliAngle.Label_UNICODE[2] + "_T" + cnst;
      m_firstColumn[II++] = XY_Parameter.Label[1];
      m_firstColumn[II++] = XY_Parameter.Label[1] + "_T";
      m_numRows = m_firstColumn.length;
      // Value type 0 reads the integer id list; any other value type reads the double id list.
      if (m_valueType ==0) {
        ids = new int[]{506, 510, 508, 512, 515, 517};
        loadIntegerProperties(config, ids);
      }
      else {
        ids = new int[]{606, 610, 608, 612, 615, 617};
        loadDoubleProperties(config, ids);
      }
    }
    else if (m_type.equals(ElliDerivConstants.PSI_LBL)) {
      int II = 0;
      String cnst = "[deg]";
      m_firstColumn = new String[6];
      // first column with the label
      m_firstColumn[II++] = ElliAngle.Label_UNICODE[1]+cnst;
      m_firstColumn[II++] = ElliAngle.Label_UNICODE[1] + "_T"+cnst;
      m_firstColumn[II++] = ElliAngle.Label_UNICODE[3]+cnst;
      m_firstColumn[II++] = ElliAngle.Label_UNICODE[3] + "_T"+cnst;
      m_firstColumn[II++] = XY_Parameter.Label[0];
      m_firstColumn[II++] = XY_Parameter.Label[0] + "_T";
      m_numRows = m_firstColumn.length;
      if (m_valueType ==0) {
        ids = new int[]{507, 511, 509, 513, 514, 516};
        loadIntegerProperties(config, ids);
      }
      else {
        ids = new int[]{607, 611, 609, 613, 614, 616};
        loadDoubleProperties(config, ids);
      }
    }
    else if (m_type.equals("1")) {
      int II = 0;
      String cnst = "[%]";
      m_firstColumn = new String[6];
      // first column with the label
      m_firstColumn[II++] = Reflectance.Label[2]+cnst;
      m_firstColumn[II++] = Reflectance.Label[0]+cnst;
      m_firstColumn[II++] = Reflectance.Label[1]+cnst;
      m_firstColumn[II++] = Transmittance.Label[2]+cnst;
      m_firstColumn[II++] = Transmittance.Label[0]+cnst;
      m_firstColumn[II++] = Transmittance.Label[1]+cnst;
      m_numRows = m_firstColumn.length;
      if (m_valueType ==0) {
        ids = new int[]{500, 502, 501, 503, 504, 505};
        loadIntegerProperties(config, ids);
      }
      else {
        ids = new int[]{600, 602, 601, 603, 604, 605};
        loadDoubleProperties(config, ids);
      }
    }
    
  }
  
  /*
   * Loads a class by its name.
   */
  static Class classForName(String name) {
    // The checked ClassNotFoundException is rethrown as NoClassDefFoundError, so callers such as
    // getColumnClass need not declare it.
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
