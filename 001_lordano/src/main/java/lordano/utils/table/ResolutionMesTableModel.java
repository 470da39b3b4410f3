package lordano.utils.table;

import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.ResolutionMes;
import lordano.utils.UtilsLeo;

/**
 * Table model to be used in a JTable to show the resolution parameters:
 * Wavelength, Angle. Each parameter to be shown in a different row. Each row will
 * have the following columns: Use, Parameter (fixed), Distribution, Value, Unit, Grades.
 * Values resulting from user input are stored in a Map object, keyed by parameter name.
 */
public class ResolutionMesTableModel extends AbstractTableModel {
  
  //*** static values ***
  public static final String WAVELENGTH = "Wavelength";
  public static final String ANGLE = "Angle";
  public static final String[] PARAMETERS = new String[]{WAVELENGTH, ANGLE};
  
  public static final int CHECK_COLUMN        = 0;
  public static final int TYPE_COLUMN         = 1;
  public static final int DISTRIBUTION_COLUMN = 2;
  public static final int VALUE_COLUMN        = 3;
  public static final int UNIT_COLUMN         = 4;
  public static final int NUM_POINTS_COLUMN   = 5;
  
  private static final String[] columnNames = new String[] {
    "Use", "Parameter", "Distribution", "Value", "Unit", "Grades"};
  
  //*** private data members ***
  private HashMap m_dataMap;
  
  /**
   * The caller's map is kept, not copied. Edits land directly in it, and getDataMap() returns that
   * same object.
   */
  public ResolutionMesTableModel(HashMap preData) {
    
    m_dataMap = preData;
  }
  
  /**
   * Access method to return the HashMap object storing the result of user 
   * input, keyed by WAVELENGTH or ANGLE.
   */
  public HashMap getDataMap() {
    
    return m_dataMap;
  }
  
  /**
   * Method always return 6 columns, for properties Use, Type, Ditribution, Value,
   * Unit and Grades.
   */
  public int getColumnCount() {
    
    return 6;
  }
  
  /**
   * Method always returns 2 rows, for Wavelength and Angle parameters.
   */
  public int getRowCount() {
    
    return 2;
  }
  
  /**
   * Access method: return value for a specified cell of the table model.
   * Values shown for specified cell should be checked agains the content
   * of m_dataMap, as it holds last user's input. 
   * @param rowNumber - table's row index (row 0 is WAVELENGTH value for PARAMETER
   * column; row 1 is ANGLE).
   * @param columnNumber - table's column index (column 4 is UNIT, 5 is GRADES, etc.)
   * @return Object requested.
   */
  public Object getValueAt(int rowNumber, int columnNumber) {
    
    Object obj = null;
    // The row index is also the index into PARAMETERS: 0 is Wavelength, 1 is Angle. A row without
    // a map entry shows the defaults listed below.
    ResolutionMes mes = (ResolutionMes)m_dataMap.get(PARAMETERS[rowNumber]);
    
    switch (columnNumber) {
    
    /* receipe for empty row, before USER can set any value in it:
     * -USE = false;
     * -PARAMETER = 'Wavelength' (row 0) or 'Angle' (row 1);
     * -DISTRIBUTION = the first distribution type;
     * -VALUE = 0.0
     * -UNIT = the default unit label of Wavelength (row 0) or Angle (row 1)
     * -GRADES = 10
     */
      case CHECK_COLUMN:
        if ( (mes==null) || (mes!=null && !mes.isActive()) ) {
          obj = new Boolean(false);
        }
        else if (mes.isActive()) {
          obj = new Boolean(true);
        }
        break;
      case TYPE_COLUMN:
        // always the same name ...
        obj = PARAMETERS[rowNumber];
        break;
      case DISTRIBUTION_COLUMN:
        if (mes == null) {
          obj = ResolutionMes.DESTRIBUTION[0];
        }
        else {
          // parameter 4 holds the distribution type
          obj = ResolutionMes.DESTRIBUTION[(int)mes.getValue(4)];
        }
        break;
      case VALUE_COLUMN:
        if (mes == null) {
          obj = "0.0";
        }
        else {
          obj = mes.getDisplayValue();
        }
        break;
      case UNIT_COLUMN:
        if (mes == null) {
          if (rowNumber == 0)
            obj = Wavelength.Label[Wavelength.ANGSTROM];
          else if (rowNumber == 1)
            obj = Angle.Label[Angle.DEG];
        }
        else {
          obj = mes.getDisplayUnit();
        }
        break;
      case NUM_POINTS_COLUMN:
        if (mes == null) {
          obj = "10";
        }
        else {
          // parameter 2 holds the number of points
          obj = String.valueOf((int)mes.getValue(2));
        }
        break;
    }
    
    return obj;
  }
  
  static Class objectClass;
  
  public Class getColumnClass(int c) {
    
    return objectClass == null
           ? (objectClass = 
             classForName("java.lang.Object"))
           : objectClass;
  }
  
  public boolean isCellEditable(int row, int col) {
    
    boolean is_editable = true;
    
    // Apart from Use, cells can be edited only once the row has a map entry. Unticking Use keeps
    // the entry, so they stay editable. Parameter is never editable.
    if ( (col != CHECK_COLUMN) && (m_dataMap.get(PARAMETERS[row])==null) )
        is_editable = false;
    if (col == TYPE_COLUMN)
        is_editable = false;
    
    return is_editable;
  }
  
  public String getColumnName(int col) {
    
    return columnNames[col];
  }
  
  /**
   * Method ALWAYS handles all (changing) vales of the table data, updating, each time it is called,
   * the information stored in the HashMap table if m_dataMap (every time the user modified any value
   * in the table).
   * Values shown for specified cell in GUI are not dependent from the table storage, but are
   * dependent from the HashMap's contents. 
   */
  public void setValueAt(Object value, int row, int col) {
    
    ResolutionMes mes = (ResolutionMes)m_dataMap.get(PARAMETERS[row]);
    
    switch (col) {
      case CHECK_COLUMN:
        if ((Boolean)value) {
          if (mes == null) {
            // Ticking Use the first time creates the entry. Later ticks only reactivate it, and
            // unticking keeps it with its values.
            mes = new ResolutionMes(PARAMETERS[row]);
            m_dataMap.put(PARAMETERS[row] ,mes);
          }
          else {
            mes.setActive(true);
          }
        }
        else {
          if (mes != null) {
            mes.setActive(false);
          }
        }
        break;
        
      case DISTRIBUTION_COLUMN: //2:
        if (mes != null) { 
          // The result of containString for the chosen label is stored as parameter 4, which
          // getValueAt() reads back through DESTRIBUTION.
          int distType = UtilsLeo.containString(ResolutionMes.DESTRIBUTION, (String)value);
          mes.setParameter(4, distType);
        }
        break;

      case VALUE_COLUMN: //3:
        if (mes != null)
          mes.setParameter(1, UtilsLeo.stringToDouble((String)value));
        break;
      
      case UNIT_COLUMN: //4:
        if (mes != null) {
          int unitType = 0;
          ParameterInter p = (ParameterInter)UtilsLeo.getInstance(PARAMETERS[row]);
          // The unit is stored as the result of containString against the parameter's own label
          // list.
          unitType = UtilsLeo.containString(p.getLabels(), (String)value);
          mes.setParameter(3, unitType);
        }
        break;

      case NUM_POINTS_COLUMN: //5:
        if (mes != null)
          mes.setParameter(2, UtilsLeo.stringToDouble((String)value));
        break;

    } // end switch/case
  }
  
  /**
   * Wavelength is checked first, and Angle only if it passes. A missing entry counts as valid,
   * while an unticked entry is still checked.
   */
  public boolean validateInput() {
    
    boolean valueChecked = true;
    
    ResolutionMes mes_wl = (ResolutionMes)m_dataMap.get(WAVELENGTH);
    if (mes_wl != null)
      valueChecked = mes_wl.validateInput();
    
    if (valueChecked) {
      ResolutionMes mes_an = (ResolutionMes)m_dataMap.get(ANGLE);
      if (mes_an != null)
        valueChecked = mes_an.validateInput();
    }
    
    return valueChecked;
  }
  
  /*
   * Loads a class by its name.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
