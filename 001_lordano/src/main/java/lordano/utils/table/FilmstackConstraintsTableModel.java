/*
 * Builds a Swing table of the film stack parameters marked for calculation, leaving out those
 * whose names end in "Thickness", with one row per parameter and columns for layer, material,
 * parameter, value, min, max and a solve flag. updateTable rebuilds a string matrix from the
 * FilmStack and fires a structure change. setValueAt writes each edit into both the matrix and the
 * Parameter whose name it rebuilds as "layer_parameter", then fires a cell update. Toggling the
 * solve flag also notifies listeners registered under PARAMETER_CHANGE_PROPERTY, whose support
 * object is created on the first registration.
 */
package lordano.utils.table;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.ListIterator;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

public class FilmstackConstraintsTableModel extends AbstractTableModel  {
    public static final int LAYER = 0;
    public static final int MATERIAL = 1;
    public static final int PARAMETER = 2;
    public static final int VALUE = 3;
    public static final int MIN = 4;
    public static final int MAX = 5;
    public static final int CALCULATE = 6;
  
    /**
     * Holds the same string as FilmstackTableModel's property name, so one key registers listeners
     * for either model.
     */
    public static String PARAMETER_CHANGE_PROPERTY =
    FilmstackTableModel.PARAMETER_CHANGE_PROPERTY;
  
    protected static String [] columnNames = {
	"Layer", "Material", "Parameter", "Value", "Min", "Max", "Solve"};

    /**
     * Every cell is kept as text; the solve column holds "true" or "false", which getValueAt turns
     * into a Boolean.
     */
    protected String [][] m_tableData;
    protected int m_numRows;
    protected FilmStack m_flm;
    private PropertyChangeSupport changeSupport;
    
    /**
     * Filled on first use by getColumnClass and then reused.
     */
    static Class booleanClass;
    static Class objectClass;

 
    public FilmstackConstraintsTableModel(FilmStack flm) {
	super();
	setFilmstack(flm);
    }

    public void setFilmstack(FilmStack flm) {
	updateTable(flm);	
    }

    /**
     * Returns null when there is no film stack or it has no calc list; otherwise removes thickness
     * entries through the iterator of the list the stack returned.
     */
    protected List getCalculatedParameters() {
	List calcs = null;
	if(m_flm != null) {
	    calcs = m_flm.getCalcParameters();
        // Remove thickness params from the list
        if(calcs != null && !calcs.isEmpty()) {
            for(ListIterator iter = calcs.listIterator(); iter.hasNext();) {
                Parameter param = (Parameter)iter.next();
                String name = param.getName();
                if(name.endsWith("Thickness"))
                    iter.remove();
            }
        }
	}
	return calcs;
    }

    /**
     * A blank string fails, and "Ambient" or "Substrate" in any case passes; any other string is
     * read as a number and passes unless it exceeds the layer count, so with 3 layers "2" passes
     * and "4" fails.
     */
    protected boolean isValidParameter(String layerStr) {
	boolean valid = true;
	if(!StringUtils.isBlank(layerStr)) {
	    if(!layerStr.equalsIgnoreCase("Ambient") && 
	       !layerStr.equalsIgnoreCase("Substrate")) {

		int layerID =  (int)UtilsLeo.stringToDouble(layerStr);
		if(layerID > m_flm.getNumLayers())
		valid = false;		
	    }
	}
	else valid = false;
	return valid;
    }

    public void updateTable(FilmStack flm) {
	m_flm = flm;
	List params = getCalculatedParameters();
	if(params != null && !params.isEmpty()) {
	    m_numRows = params.size();
	    m_tableData = new String[m_numRows] [columnNames.length];
	    for(int i=0; i<m_numRows; i++) {
		Parameter p = (Parameter)params.get(i);
		String paramName = p.getName();
		String layerStr;
		// The name splits at its first underscore, so "2_n" gives layer "2" and parameter "n"; a
		// name without '_' makes substring(0, -1) throw.
		int index = paramName.indexOf('_');
		layerStr = paramName.substring(0, index);

		    // When the check fails, the row's cells stay null while the row still counts in
		    // m_numRows.
		    if(isValidParameter(layerStr)) {

		    String pName = paramName.substring(index+1);	    
		    for(int j=0; j<columnNames.length; j++) {
			switch(j) {
			case LAYER:
			    m_tableData[i][j] = layerStr;
			    break;
			case MATERIAL:
			    if(layerStr.equalsIgnoreCase("Ambient"))
				m_tableData[i][j] = m_flm.getAmbient().getName();
			    else if (layerStr.equalsIgnoreCase("Substrate"))
				m_tableData[i][j] = m_flm.getSubstrate().getName();
			    else { 
				int layerID =  (int)UtilsLeo.stringToDouble(layerStr);    
				// Layer numbers are 1-based, so layer "1" reads getLayer(0); numbers outside
				// 1..count show "N/A".
				if(layerID > 0 && layerID <= m_flm.getNumLayers())
				m_tableData[i][j] =
				    m_flm.getLayer(layerID-1).getMaterial().getName();
				else
				    m_tableData[i][j] = "N/A";
			    }
			    break;
			case PARAMETER:
			    m_tableData[i][j] = pName;
			    break;
				
			case VALUE:
			    m_tableData[i][j] = p.getDisplayValue();
			    break;
			case MIN:
			    {
				// Min and max are formatted with the parameter's own significant-digit count.
				int d = p.getSignDigit();
				m_tableData[i][j] =
				    UtilsLeo.trimSmallDoubleToString(p.getDisplayConstraintMin(), d);
			    }
			    break;
			case MAX:
			    {
				int d = p.getSignDigit();
				m_tableData[i][j] =
				    UtilsLeo.trimSmallDoubleToString(p.getDisplayConstraintMax(), d);
			    }
			    break;
			case CALCULATE:
			    m_tableData[i][j] = Boolean.toString(p.isCalculate());
			    break;
			}
		    } //for j
		} // if valid
	    }
	    // A structure change tells listeners that the whole table, including its row count, is
	    // new.
	    fireTableStructureChanged();
	}
	else {
	    // With no parameters the matrix is still allocated with zero rows, so getRowCount returns
	    // 0.
	    m_numRows = 0;
	    m_tableData = new String[m_numRows][columnNames.length];	       
	    fireTableStructureChanged();
	}
    }
    
    public int getColumnCount() { return columnNames.length; };

    public int getRowCount() { return m_numRows;}

    public boolean isCellEditable(int rowIndex, int columnIndex) {
	// Layer, material and parameter are read-only; value, min, max and solve can be edited.
	return !(columnIndex < VALUE);
    }
    
    public String getColumnName(int col) {
	return columnNames[col];
    }

    public Object getValueAt(int row, int col) {
	Object val = null;
	if(col == CALCULATE ) {
	    // Returning a Boolean here matches getColumnClass, so the solve column shows as a
	    // checkbox.
	    val = new Boolean(m_tableData[row][col]);
	}
	else
	    val = m_tableData[row][col];
	return val;
    }

    /**
     * Reverses the split done in updateTable: a row with layer "Ambient" and parameter "n" looks
     * up "Ambient_n".
     */
    protected Parameter getParameter(int row) {
	StringBuffer sb =
	    new StringBuffer().append(m_tableData[row][LAYER]).append("_").append(m_tableData[row][PARAMETER]);
	return m_flm.getParameterByName(sb.toString(), true);
    }
				     

    public void setValueAt(Object value, int row, int col) {
  	if (!isCellEditable(row, col))
  	    return;

	switch(col) {
	case VALUE:
	    // The typed text is stored before parsing, so the cell shows it even when no parameter
	    // matches the row.
	    m_tableData[row][col] = (String)value;
	    Parameter parameter = getParameter(row);
	    if(parameter != null) {
		parameter.setValue(UtilsLeo.stringToDouble(m_tableData[row][col]));
	    }	    
	    break;
	case MIN:
	    m_tableData[row][col] = (String)value;
	    parameter = getParameter(row);
	    if(parameter != null) {
		parameter.setConstraintMin(UtilsLeo.stringToDouble((String)value));
		parameter.convertConstraints();
	    }	
	    break;
	case MAX:
	    m_tableData[row][col] = (String)value;
	    parameter = getParameter(row);
	    if(parameter != null) {
		parameter.setConstraintMax(UtilsLeo.stringToDouble((String)value));
		parameter.convertConstraints();
	    }	
	    break;	    
	case CALCULATE:
	    m_tableData[row][col] = ((Boolean)value).toString();
	    parameter = getParameter(row);
	    if(parameter != null) {
		boolean v = ((Boolean)value).booleanValue();
		parameter.setCalculate(v);

		// Unchecking solve on a displayed parameter also hides it; a name containing '@' has its
		// displayed flag set to the new solve value in either case.
		boolean isParamAlsoDisplay =
	            parameter.isDisplayed() && !v;

		boolean isThickness = parameter.getName().indexOf('@') != -1;
		if(isParamAlsoDisplay || isThickness) {
		    parameter.setDisplayed(v);
		}		
		// The old and new values differ, so PropertyChangeSupport fires instead of skipping an
		// unchanged value.
		firePropertyChange(PARAMETER_CHANGE_PROPERTY, "0", "1");
	    }	
	    break;
	}
    	// Fired for every editable column, even when the parameter lookup returned null.
    	fireTableCellUpdated(row, col);
  	
    }
    
    public Class getColumnClass(int c) {
	// A Boolean column class lets JTable render and edit the solve cells as checkboxes.
	if(c==CALCULATE) {
	   return booleanClass == null ?
	       (booleanClass = classForName("java.lang.Boolean")) : booleanClass;
	}
	else  {
	    return objectClass == null ?
		(objectClass = classForName("java.lang.Object")):
		objectClass;	 
	}
    }
    
    public FilmStack getFilmstack() {
	return m_flm;
    }

    // Property changes support
    //---------------------------------------------------------
    public synchronized void addPropertyChangeListener(String property,
						       PropertyChangeListener listener) {
	// A null listener is ignored, and firePropertyChange does nothing until a listener has been
	// added.
	if(listener == null)
	    return;
	if(changeSupport == null)
	    changeSupport = new PropertyChangeSupport(this);
	changeSupport.addPropertyChangeListener(property, listener);
    }
  
    public synchronized void removePropertyChangeListener(String property,
							  PropertyChangeListener listener) {
	if(listener == null)
	    return;
	if(changeSupport == null)
	    return;
	changeSupport.removePropertyChangeListener(property, listener);
    }
  
    public void firePropertyChange(String property, Object oldValue, Object newValue) {
	if(changeSupport == null)
	    return;
	changeSupport.firePropertyChange(property, oldValue, newValue);
    }

    // Resolves a column class by name
    static Class classForName(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException x) {
	    throw new NoClassDefFoundError(x.getMessage());
	}
    }

}
