package lordano.utils.table;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import lordano.core.Math.Parameter;

/**
 * Columns are fixed by position: 0 row number, 1 name, 2 value, 3 Calculate, 4 Display. Only 3 and
 * 4 hold Booleans and can be edited.
 */
public class ParamTableModel extends DefaultTableModel {
  
  private ArrayList m_curr_param;
  
  public ParamTableModel(Object[] column_names, int nrows) {
    
    super(column_names, nrows);
    
  }
  
  static Class booleanClass;
  static Class stringClass;
  
  /**
   * The columns that must be shown as checkboxes are 
   * CALCULATE and DISPLAY
   */
  public Class getColumnClass(int c) {
    
    Class class_str;
    
    if ((c == 3) || (c == 4)) {
      
      class_str = booleanClass == null
                            ? (booleanClass = 
                              classForName("java.lang.Boolean"))
                            : booleanClass;
    }
    else {
      class_str = stringClass == null
                  ? (stringClass = 
                    classForName("java.lang.String"))
                  : stringClass;
    }
    
    return class_str;
  }

  /**
   * Don't need to implement this method unless your table's 
   * editable. 
   */
  public boolean isCellEditable(int row, int col) {
    // only the columns CALCULATE or DISPLAY must be modifiable
    boolean is_editable = false;
    
    if ((col == 3) || (col == 4)) {
      is_editable = true;
    }
    
    return is_editable;
  }
  
  public void clear() {
    
    int nparam = getRowCount();
    int i;
    
    // set to null all the rows
    for (i=0; i<nparam; i++) {
      // The rows and column 0 stay; only the content cells are reset.
      setValueAt(null, i, 1);
      setValueAt(null, i, 2);
      setValueAt(new Boolean(false), i, 3);
      setValueAt(new Boolean(false), i, 4);
    }
  }
  
  public void setParameters(ArrayList params) {
    // update the table with the parameter values
    // first get the dimension of the array
    int i;
    
    // An empty list leaves both the table and the stored list unchanged.
    if (params.isEmpty()) {
      return;
    }
    
    m_curr_param = params;
    int nfilmParam = params.size();
    int nTableRows = getRowCount();
    
    for (i=0; i<nfilmParam; i++) {
      Parameter cparam = (Parameter)params.get(i);
      // Existing rows are overwritten in place. Missing rows are appended with their index as
      // column 0. Rows past params.size() are left as they are.
      if (i<nTableRows) {
        setValueAt(cparam.getName(), i, 1);
        setValueAt(cparam.getDisplayValue(), i, 2);
        // Calculate is always ticked on load, whatever the parameter's own flag says.
        setValueAt(new Boolean(true), i, 3);
        setValueAt(new Boolean(cparam.isDisplayed()), i, 4);
      }
      else {
        Vector rowData = new Vector(5);
        rowData.add(String.valueOf(i));
        rowData.add(cparam.getName());
        rowData.add(cparam.getDisplayValue());
        rowData.add(new Boolean(true));
        rowData.add(new Boolean(cparam.isDisplayed()));
        addRow(rowData);
      }
    }
  }
  
  /**
   * Updates the parameter of the given row with the Boolean 
   * value found in the given column of the table
   * @param row - Int row in the parameter table
   * @param col - Int column in the parameter table
   */
  public void updateParameters(int row, int col) {
    // check that the container has formerly been inizialized
    // by a call to setParameters()
    if ((m_curr_param == null) || (row >= m_curr_param.size())) {
      return;
    }
    
    // Row i stands for params.get(i) from the last setParameters() call.
    Parameter cparam = (Parameter)m_curr_param.get(row);
    Boolean value = (Boolean)getValueAt(row, col);
    
    if (col == 3) {
      // it is the calculate parameter
      cparam.setCalculate(value.booleanValue());
    }
    else if (col == 4){
      // it is the display parameter
      cparam.setDisplayed(value.booleanValue());
    }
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
