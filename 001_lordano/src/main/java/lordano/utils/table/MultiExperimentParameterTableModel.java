package lordano.utils.table;

import java.util.Enumeration;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang.ArrayUtils;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;

/**
 * One row per calculated or displayed parameter of each filmstack. The *_COLUMN constants are
 * indexes into columnNames, so the two must stay in the same order.
 */
public class MultiExperimentParameterTableModel extends AbstractTableModel {
	private Row[] m_rowArray;
	private FilmStack[] m_flm; 
	
	static final String[] columnNames = {
    "Filmstack",
    "Parameter",
    "Value",
    "Calculate",
    "Display",
    "Min. Constraint",
    "Max. Constraint",
    "Linked"
	};
	
	public static final int FILMSTACK_COLUMN = 0;
	public static final int PARAMETER_COLUMN = 1;
	public static final int VALUE_COLUMN = 2;
	public static final int CALCULATE_COLUMN = 3;
	public static final int DISPLAY_COLUMN = 4;
	public static final int MIN_COLUMN = 5;
	public static final int MAX_COLUMN = 6;
	public static final int LINKED_COLUMN = 7;
	
	/** constructor */
	public MultiExperimentParameterTableModel(FilmStack[] flms) {
		// init the table state
		setFilmstacks(flms);
	}
	
	public MultiExperimentParameterTableModel() {
		
	}
	
	/** 
	 * Reset all data so that an empty list is shown
	 */
	public void resetAll() {
		m_rowArray = null;
		m_flm = null;
		
		// say to the listeners that on the whole table is
		// changed
		fireTableStructureChanged();
	}
	
	/** 
	 * Adds a filmstack and rebuilds the rows
	 */
	public void addFilmstack(FilmStack f) {
		// add the filmstack array
		m_flm = (FilmStack []) ArrayUtils.add(m_flm, f);
		// ArrayUtils.add accepts a null array, so this also works for the first filmstack after
		// resetAll().
		setFilmstacks(m_flm);
	}
	
	public void setFilmstacks(FilmStack[] flms) {
		m_flm = flms;
		update();
	}
	
	/** 
	 * this method has to recalcualte the rows that represent
	 * the parameters included in the filmstacks
	 */
	public void update() {
		// init rows
		buildRows();
		
		// set the linked variable to true
		linkRows();
		
		// say to the listeners that there are new columns
		// not only changed values
		fireTableStructureChanged();
	}
	
	public void updateFilmstack(FilmStack f) {
		if (m_flm != null && m_flm.length > 0) {
			// look in the array to find the filmstack that has the 
			// same name
			for (int i = 0; i< m_flm.length ; ++i) {
				FilmStack filmstack = m_flm[i];
				// Filmstacks are matched by name and only the first match is replaced. The
				// replacement goes to the end of the array, so its rows are listed last after the
				// rebuild. With no match, the rows are just rebuilt.
				if (filmstack.getName().equals(f.getName())) {
					// replace the filmstack
					m_flm = (FilmStack [])ArrayUtils.remove(m_flm,i);
					m_flm = (FilmStack [])ArrayUtils.add(m_flm,f);
					break;
				}
			}
		}
		// updates the tables
		update();
	}
	
	/** 
	 * build one row for every calculated or displayed parameter
	 * of each filmstack
	 */ 
	private void buildRows() {
		// check if there are filmstacks
		if (m_flm == null || m_flm.length == 0) {
			m_rowArray = null;
			return;
		}
		
		// Every Row, and its linked flag, is created anew on each rebuild.
		m_rowArray = null;
		
		for (int i=0;i<m_flm.length;++i) {
			Enumeration params = m_flm[i].parameters();
			while(params.hasMoreElements()) {
				Parameter p = (Parameter) params.nextElement();
				// Parameters that are neither calculated nor displayed get no row.
				if (p.isCalculate() || (p.isDisplayed())) {
				  Row row = new Row(p, m_flm[i].getName());
				  // add the row to the end of the array
				  m_rowArray = (Row []) ArrayUtils.add(m_rowArray, row);
				}
			}
		}
	}
	
	/** 
	 * After having calculates the rows is now going to set the
	 * linked state if needed
	 */
	private void linkRows() {
		if (m_rowArray == null || m_rowArray.length == 0) {
			return;
		}
		
		// Each pair is compared once, and a match flags both rows. Flags are only set here, never
		// cleared, which relies on buildRows() having just made fresh rows.
		for (int i=0;i<m_rowArray.length; ++i) {
			for (int j=i+1;j<m_rowArray.length; ++j) {
				if (m_rowArray[i].areLinked(m_rowArray[j])) {
					m_rowArray[j].setLinked(true);
					m_rowArray[i].setLinked(true);
				}
			}
		}
	}

	
	static Class booleanClass;
	static Class stringClass;
	
	/**
   * The columns that must be shown as checkboxes are 
   * CALCULATE, DISPLAY and LINKED
   */
  public Class getColumnClass(int c) {
  	// The Class objects are looked up once and cached in the static fields. The Boolean class
  	// makes JTable draw check boxes.
  	Class rColClass;
  	if (c == CALCULATE_COLUMN || c == DISPLAY_COLUMN  || c == LINKED_COLUMN) {
  		rColClass = booleanClass == null
                            	? (booleanClass = 
                              classForName("java.lang.Boolean"))
                            	: booleanClass;
  	} else {
  		 rColClass = stringClass == null
  		                          ? (stringClass = 
  		                            classForName("java.lang.String"))
  		                          : stringClass;
  	}
  	return rColClass;
  }

  /**
   * Don't need to implement this method unless your table's 
   * editable. 
   */
  public boolean isCellEditable(int row, int col) {
  	boolean isEditable = false;
  	// Value, Calculate, Display, Min. and Max. are editable. Linked is not, so the LINKED branch
  	// of setValueAt() is reached only by direct calls.
  	if (col>=VALUE_COLUMN && col!=MultiExperimentParameterTableModel.LINKED_COLUMN) {
  		isEditable = true;
  	}
  	return isEditable;
  }

  /**
   * Don't need to implement this method unless your table's 
   * data can change. 
   */
  public void setValueAt(Object value, int row, int col) {
  	// set the value
  	switch (col) {
  		case CALCULATE_COLUMN: {
  			m_rowArray[row].getParameter().setCalculate(((Boolean)value).booleanValue());
  			break;
  		}
  		case DISPLAY_COLUMN: {
  			m_rowArray[row].getParameter().setDisplayed(((Boolean)value).booleanValue());
  			break;
  		}
  		case VALUE_COLUMN: {
  			// Text that is not a number is ignored and the parameter keeps its old value.
  			if (UtilsLeo.isDoubleString((String)value)) {
  				m_rowArray[row].getParameter().setValue(UtilsLeo.stringToDouble((String)value));
  			} 
  			break;
  		}
  		case MIN_COLUMN: {
  			if (UtilsLeo.isDoubleString((String)value)) {
  				m_rowArray[row].getParameter().setConstraintMin(UtilsLeo.stringToDouble((String)value));
  			}
  			break;
  		}
  		case MAX_COLUMN: {
  			if (UtilsLeo.isDoubleString((String)value)) {
  				m_rowArray[row].getParameter().setConstraintMax(UtilsLeo.stringToDouble((String)value));
  			}
  			break;
  		}
  		case LINKED_COLUMN: {
  			m_rowArray[row].setLinked(((Boolean)value).booleanValue());
  			break;
  		}
  	}  	
  	// Listeners are told about this cell even when the input was ignored.
  	fireTableChanged(new TableModelEvent(this, row, row, col));
  }
  
  public Object getValueAt(int aRow, int aColumn) {
  	Object value = null;
  	  	
  	// get the row
  	if ((m_rowArray == null) || (m_rowArray.length <= aRow)) {
  		// Any column of a row past the end, or of an empty table, reads as an empty string.
  		return "";
  	}
  	
    switch (aColumn) {
    	case FILMSTACK_COLUMN: {
	    	value =  m_rowArray[aRow].getFilmstackName();
	      break;
    	}
  		case PARAMETER_COLUMN: {
  			value =  m_rowArray[aRow].getParameter().getName();
  			break;
  		}
  		case VALUE_COLUMN: {
  			value =  m_rowArray[aRow].getParameter().getDisplayValue();
  			break;
  		}
  		case CALCULATE_COLUMN: {
  			value = new Boolean(m_rowArray[aRow].getParameter().isCalculate());
  			break;
  		}
  		case DISPLAY_COLUMN: {
  			value = new Boolean(m_rowArray[aRow].getParameter().isDisplayed());
  			break;
  		}
  		case MIN_COLUMN: {
  			value =  m_rowArray[aRow].getParameter().getConstraintString("min");
  			break;
  		}
  		case MAX_COLUMN: {
  			value =  m_rowArray[aRow].getParameter().getConstraintString("max");
  			break;
  		}
  		case LINKED_COLUMN: {
  			value = new Boolean(m_rowArray[aRow].isLinked());
  			break;
  		}
    }
    return value;
  }
  
  public int getRowCount() { 
  	return (m_rowArray==null) ? 0 : m_rowArray.length; 
  }
  
  public int getColumnCount() { return columnNames.length; }

  public String getColumnName(int column) {  return columnNames[column]; }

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
  
  /** class that represent a Row inside the table
   *  or in other words the class that represent
   *  a parameter
   */
  public class Row {
  	Parameter parameter; // the parameter it represent
  	String filmstackName; // the name of the filmstack
  	boolean linked; // if the parameter is linked to another one
  	
  	/** constructor providing the filmstack and the parameter */
  	Row(Parameter p, String flmName) {
  		parameter = p;
  		filmstackName = flmName;
  	}
  	
  	/** set if it is linked to another parameter */
  	void setLinked(boolean linked) {
  		this.linked = linked;	
  	}
  	
  	/** return the name of the filmstack in the row */
  	public String getFilmstackName() { return filmstackName; }
  	public boolean isLinked() { return linked; }
  	public Parameter getParameter() { return  parameter; }
  	
  	/** return if the parameter is linked to pr */
  	public boolean areLinked(Row pr) {
  		// Rows are linked when they come from differently named filmstacks but hold the very same
  		// Parameter object, compared by reference, not equals().
  		return   !pr.getFilmstackName().equals(filmstackName) && 
  						(pr.getParameter() == this.parameter);
  	}
  }
}
