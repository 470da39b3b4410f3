package lordano.ui.dialog;

import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang.ArrayUtils;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.table.FilmstackTableCellRenderer;

/**
 * 
 * Panel with two tables for editing the fixed parameters and the variable offset parameters
 * of the measured spectra.
 * 
 * - Fixed Parameter
 *  Each distinct fixed parameter of the spectra is listed once.
 * 
 * - Offset Parameter<br>
 * Each distinct variable offset parameter of the spectra is listed once.
 * 
 * Changes are notified through property change events.
 */

public class SpectraParametersCalcPanel extends JPanel
{
	/** column for use boolean */
	public static final  int USE_COLUMN = 0;
    /** column for name */
    public static final  int NAME_COLUMN = 1;
    /** column for Value */
    public static final  int VALUE_COLUMN = 2;
    /** column for Min */
    public static final  int MIN_COLUMN = 3;
    /** column for Max */
    public static final  int MAX_COLUMN = 4;
    /** column for Display */
    public static final  int DISPLAY_COLUMN = 5;
    /** column for Fit */
    public static final  int FIT_COLUMN = 6;
    /** Column names */
    public static final String[] COLUMN_NAMES = {
    	"Use",
        "Parameter",
        "Value",
        "Min",
        "Max",
        "Display",
        "Fit"};


    /** event property name for changes on fixed Parameters */
    public static final String FIXED_PARAMETER_CHANGE_PROPERTY = "fixed_parameter_changed";
    /** event property name for changes on offset Parameters */
    public static final String OFFSET_PARAMETER_CHANGE_PROPERTY = "offset_parameter_changed";
	
    private Parameter[] m_fixedParam;
    private Parameter[] m_offsetParam;
      
    /**
     * Field initializers run in declaration order, so both models are built while m_fixedParam is
     * still null. They start with no Use array and zero rows until refreshUse is called.
     */
    private SpectraParameterTableModel m_fixedModel = new SpectraParameterTableModel(0);
    private SpectraParameterTableModel m_varModel = new SpectraParameterTableModel(1);

    /**
     * Constructor 
     */
    public SpectraParametersCalcPanel()
    {
    	// Double-buffered panel.
    	super(true);
    	
		layoutPanels();
    }
		
    /**
     * arrange all subpanels / buttons
     */
    private void layoutPanels()
    {
    	JScrollPane scrollPane_Measure = createTablePane(m_fixedModel);
        JScrollPane scrollPane_Calculate = createTablePane(m_varModel);

        // Two equal rows, filled in the order added: fixed table on top, offset table below.
        setLayout(new GridLayout(2,1,5,5));

        add(scrollPane_Measure);
        add(scrollPane_Calculate);
    }

   

    /**
     * Creates the parameters tables
     * @param model model on the table to be created
     * @return a scrolled pane containing the table
     */
    private JScrollPane createTablePane(SpectraParameterTableModel model)
    {
        JTable table = new JTable();
        table.setModel(model);
        //Default renderers for the cells
        table.setDefaultRenderer(objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, new FilmstackTableCellRenderer());
        table.setDefaultRenderer(booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass, new FilmstackTableCellRenderer());
        //Table options (single selection)
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
       
        table.getTableHeader().setBackground(Handler.instance().getButtonBackground());
        table.getTableHeader().setFont(Constants.title_font);
        
        //Customize columns
       
        table.getColumnModel().getColumn(USE_COLUMN).setMaxWidth(40);
        
        table.setRowHeight(20);
        
        
        JCheckBox cb = new JCheckBox();
        cb.setBorderPaintedFlat(true);
        cb.setHorizontalAlignment(SwingConstants.CENTER);
        // Centered flat checkbox so Boolean cells edit in place.
        table.setDefaultEditor(booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass, new DefaultCellEditor(cb));
        
        // The title is picked by identity against m_fixedModel. That field is already set here
        // because field initializers run before the constructor body.
        String title = ((model == m_fixedModel) ? "Measured Data Fixed Parameter" : "Measured Data Variable Parameter Offset");
        JScrollPane scrollPane = Handler.instance().createScrolledComponent(300, 90, table, title);
        return scrollPane;
    }
    
 
    
    
    /**
     * returns the parameter list
     * @param type type of the table : 0 fixed, 1 offset
     * @return Parameters[]
     */    
    public Parameter[] getParameters( int type)
    {
		// Any type other than 0 selects the offset list.
		return (type == 0 ? m_fixedParam : m_offsetParam);
    }
    
    
    /**
     * defines the parameter list
     * @param param Parameters[] to be set
     * @param type type of the table : 0 fixed, 1 offset
     */    
    public void setParameters(Parameter[]   param, int type)
    {
		// Any type other than 0 is treated as the offset list.
		if(type == 0)
		{
		    m_fixedParam = param; 
		    m_fixedModel.refreshUse();
		}
		else
		{
		    m_offsetParam = param;
		    m_varModel.refreshUse();
		}
    }
    
	
    /**
	 * Check the existence of a parameter object in the fixed or offset parameter list
	 * @param param Parameter param to test
	 * @param type list to check : 0 fixed, 1 offset
	 * @return True if the parameter is in the selected parameter list
	 */
	 private boolean containsParameter(Parameter param, int type)
	 {
	    boolean  isAlreadyIn = false;    
	    Parameter[] checked_param = (type == 0 ? m_fixedParam : m_offsetParam);
	    
	    if(checked_param != null && checked_param.length > 0)
	    {
	        for(int i=0; i <  checked_param.length; i++)
	        {
	            // Identity comparison, not equals.
	            if(checked_param[i] == param)
	            {
	                isAlreadyIn = true;
	                break;
	            }
	        }
	    }
	    return isAlreadyIn; 
	 }		
    	
	    
	 /**
	 * defines the parameter list
	 * @param spectra set of Spectrum to be set
	 */    
	public void setParameters(ElliSpectrum[]   spectra)
	{
	    if(spectra != null)
	    {
	        // clear both fixed and variable parameters
	    	m_fixedParam = null;
	        m_offsetParam = null;
	        
	        //add all parameter of the spectrum not in list
	        for(int i = 0; i < spectra.length; i++)
	        {
	            // Parameters are matched by identity, so spectra sharing one Parameter object give
	            // a single row, while equal but separate objects each get their own row. Example:
	            // three spectra all returning the same fixed Parameter give one fixed row.
	            if(! containsParameter(spectra[i].getFixedParameter(), 0))
	            	m_fixedParam = (Parameter[])ArrayUtils.add(m_fixedParam, spectra[i].getFixedParameter());
	            if(! containsParameter(spectra[i].getVarOffsetParameter(), 1))
	            	m_offsetParam = (Parameter[])ArrayUtils.add(m_offsetParam, spectra[i].getVarOffsetParameter());	            	
	        }
	        
	        
	        m_fixedModel.refreshUse();
	        m_varModel.refreshUse();
	    }
	}    
	    
    
    /**
     * Inner class : The DefaultTableModel associated to the table
     ** 
     */
    class SpectraParameterTableModel extends DefaultTableModel {
    	/** parameter type ( fixed, offset ) */
        private int s_type;
        /** a Boolean[] to keep trace of the selection for use ( row count of the parameter table )*/
        private Boolean[] m_use;

        
        /**
         * Default Constructor
         */
        public SpectraParameterTableModel(final int type) {
            super();
            s_type = type;
            if(m_fixedParam != null)
            {
	            m_use = new Boolean[m_fixedParam.length];
	            Arrays.fill(m_use, Boolean.FALSE);
            }
            else
            {
            	m_use = null; 
            }
        }	
        
        /**
         * creates a new use array depending on the parameter value
         */
        public void refreshUse()
        {
        	if(s_type == 0)
        	{	          
        		if(m_fixedParam != null)
        		{
        			m_use = new Boolean[m_fixedParam.length];
        			Arrays.fill(m_use, Boolean.FALSE);
	        		// A row counts as in use when its parameter is displayed or fitted. The array
	        		// is rebuilt so its length follows the current parameter list.
	        		for(int i=0; i< m_fixedParam.length; i++)
	        			if(m_fixedParam[i].isCalculate() || m_fixedParam[i].isDisplayed())
	        				m_use[i] = Boolean.TRUE; 
	        	}
        		else
        			m_use = null;
        	}
        	else if(s_type == 1)
        	{
        		if( m_offsetParam != null)
        		{
	        		m_use = new Boolean[m_offsetParam.length];
	        		Arrays.fill(m_use, Boolean.FALSE);
	        		for(int i=0; i< m_offsetParam.length; i++)
	        			if(m_offsetParam[i].isCalculate() || m_offsetParam[i].isDisplayed())
	        				m_use[i] = Boolean.TRUE;
        		}
        		else
        			m_use = null;
        	}
        	// Tells the table to re-read everything, including the row count, which comes from
        	// m_use.
        	fireTableDataChanged();
        }


        /**
         * Returns the class that defines the contents of the table.
         * @param columnIndex The column index.
         * @return The class that defines the contents of the table
         */
        @Override
		public Class getColumnClass(final int columnIndex) {
            Class returnValue = (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
            // Boolean columns get the checkbox renderer and editor set in createTablePane. Value,
            // Min and Max are shown and edited as strings and parsed back in setValueAt.
            if (columnIndex == USE_COLUMN || columnIndex == DISPLAY_COLUMN || columnIndex == FIT_COLUMN ) {
                returnValue = (booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass);
            }
            return returnValue;
        }

        /**
         * Can we edit this one?
         *
         * @param row the row of the cell
         * @param col the column of the cell
         * @return true if the cell is editable
         */
        @Override
		public boolean isCellEditable(final int row, final int col) {
            boolean returnValue = true;
           
            // Name is never editable. Every column except Use is locked while Use is unticked, so
            // a parameter must be switched on before its values or flags can change.
            if ((col == NAME_COLUMN) || (col != USE_COLUMN && m_use[row] == false)) {
                returnValue = false;
            }
            
            return returnValue;
        }

        /**
         * Returns the number of rows in the model.
         * @return The number of rows in the model.
         */
        @Override
		public int getRowCount() {
           int returnValue = 0;
           // Row count follows m_use, not the parameter array, and is 0 while m_use is null.
           if(m_use != null)
           {
        	    returnValue = m_use.length;        	
           }
            return returnValue;
        }

        /**
         * Returns the number of columns in the model.
         * @return The number of columns in the model.
         */
        @Override
		public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        /**
         * Returns the name of the column at <code>columnIndex</code>. This is used
         * to initialise the table's column header names.
         * @param columnIndex  the index of the column
         * @return The column name.
         */
        @Override
		public String getColumnName(final int columnIndex) {
            return COLUMN_NAMES[columnIndex];
        }

        /**
         * Returns the value for the cell at <code>columnIndex</code> and <code>
         * rowIndex</code>.
         * @param columnIndex  the column index.
         * @param rowIndex  the row index.
         * @return The value.
         */
        @Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {
        	
        	Object returnValue = null;
        	
        	Parameter p[] = (s_type == 0 ? m_fixedParam : m_offsetParam);
        	
        	// Every cell reads as null while either array is missing.
        	if(p != null && m_use != null)
        	{
	            switch (columnIndex) {
	                case USE_COLUMN: {
	                    returnValue = m_use[rowIndex];
	                    break;
	                }
	                case NAME_COLUMN: {
	                	returnValue = p[rowIndex].getName();
	                    break;
	                } 
	                case VALUE_COLUMN: {
	                	returnValue = p[rowIndex].getDisplayValue();
	                    break;
	                } 
	                case MIN_COLUMN: {
	                	returnValue = p[rowIndex].getConstraintString("min");
	                    break;
	                } 
	                case MAX_COLUMN: {
	                	returnValue = p[rowIndex].getConstraintString("max");
	                    break;
	                } 
	                case DISPLAY_COLUMN: {
	                	returnValue = new Boolean(p[rowIndex].isDisplayed());
	                    break;
	                } 
	                case FIT_COLUMN: {
	                	returnValue = new Boolean(p[rowIndex].isCalculate());
	                    break;
	                } 
	                default:
	                	break;
	            }
        	}
            return returnValue;
        }

        /**
         * Sets the value in the model for the cell at <code>columnIndex</code> and
         * <code>rowIndex</code>.
         * @param aValue  the new value.
         * @param rowIndex  the row index.
         * @param columnIndex  the column index.
         */
        @Override
		public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
            double value;
            
        	Parameter p[] = (s_type == 0 ? m_fixedParam : m_offsetParam);
        	
            switch(columnIndex)
            {
            case USE_COLUMN:
            	// The Use column class is Boolean, so the checkbox editor supplies a Boolean here.
            	m_use[rowIndex] = (Boolean) aValue;
            	// Unticking Use clears both Display and Fit. Ticking it turns on Display only and
            	// leaves Fit as it was. The affected cells are refreshed so their checkboxes
            	// repaint.
            	if( m_use[rowIndex] == false)
            	{
            		p[rowIndex].setDisplayed(false);
            		p[rowIndex].setCalculate(false);
            		fireTableCellUpdated(rowIndex, DISPLAY_COLUMN );
            		fireTableCellUpdated(rowIndex, FIT_COLUMN );
            	}
            	else
            	{
            		p[rowIndex].setDisplayed(true);
            		fireTableCellUpdated(rowIndex, DISPLAY_COLUMN );
            	}
            	break;
            case NAME_COLUMN:
            	break;
            case VALUE_COLUMN:
                // The cast holds because the column class is String, so the editor hands back
                // text.
                value = UtilsLeo.stringToDouble((String) aValue);
                p[rowIndex].setValue(value);
                break;
            case MIN_COLUMN:
                value = UtilsLeo.stringToDouble((String) aValue);
                p[rowIndex].setConstraintMin(value);
                break;
            case MAX_COLUMN:
                value = UtilsLeo.stringToDouble((String) aValue);
                p[rowIndex].setConstraintMax(value);
                break;
            case DISPLAY_COLUMN:
                p[rowIndex].setDisplayed(((Boolean) aValue).booleanValue());
                break;
            case FIT_COLUMN:
                p[rowIndex].setCalculate(((Boolean) aValue).booleanValue());
                break;
            default:
            	break;
            }
            // notify change
            if(s_type == 0)
                fireFixedChange(SpectraParametersCalcPanel.this, FIXED_PARAMETER_CHANGE_PROPERTY, "0", "1");
            else
                fireOffsetChange(SpectraParametersCalcPanel.this, OFFSET_PARAMETER_CHANGE_PROPERTY, "0", "1");
        }
    }



 /**
 * Loads the class with given className.
 *
 * @param className The name of the Class to load.
 * @return The loaded class.
 */
static Class loadClass(final String className) {
    Class aClass = null;
    try {
        aClass = Class.forName(className);
    }
    catch (ClassNotFoundException e) {
        // Rethrown as an unchecked error so the lazy class lookups need no try block.
        throw new NoClassDefFoundError(e.getMessage());
    }
    return aClass;
}


// class variables for use when calling Class.forName()
/** class for type Object */
static Class objectClass;
/** class for type Boolean */
static Class booleanClass;
/** class for type String */
static Class stringClass;

/**
 * Returns the panel's own array, not a copy.
 */
static Parameter[] getFixedParameters(SpectraParametersCalcPanel paramPanel) {
	return paramPanel.m_fixedParam;
}

static Parameter[] getOffsetParameters(SpectraParametersCalcPanel paramPanel) {
	return paramPanel.m_offsetParam;
}

/**
 * The event is fired by the panel, so listeners must be registered on the panel itself.
 */
static void fireFixedChange(SpectraParametersCalcPanel paramPanel, String  parameter_changed, Object oldValue, Object newValue) {
	paramPanel.firePropertyChange(parameter_changed, oldValue, newValue);
}

static void fireOffsetChange(SpectraParametersCalcPanel paramPanel,
		String  offset_parameter_changed, Object oldValue, Object newValue) {
	paramPanel.firePropertyChange(offset_parameter_changed, oldValue, newValue);
}

}
