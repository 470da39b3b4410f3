package lordano.pse;

import java.util.ArrayList;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

import lordano.utils.UtilsLeo;

/**
 * Table model for the Metric results. The first row holds the
 * Global metric, each following row holds the metric of one
 * parameter. In aggregate mode the parameter names are the
 * displayed parameters of the result conditions, otherwise the
 * calculated parameters of the filmstack.
 */
public class MetricResultsTableModel extends AbstractTableModel
{
    private static Category log = Category.getInstance(
                   "lordano.pse.MetricResultsTableModel");

    // These always need to stay in sync
    String[] m_names;
    /**
     * Row 0 is Global and reads m_metrics[0]. Row r reads m_names[r-1] and m_metrics[r], so
     * m_metrics needs one more entry than m_names.
     */
    double[] m_metrics;

    /*
     * Construct from an array of names
     */
    public MetricResultsTableModel(String[] names)
    {
        // These names last only until setData, which reloads them from the result conditions.
        m_names = names;
    } // MetricResultsTableModel

    public MetricResultsTableModel() {
        loadNames();
    } // Constructor with no arguments

    private void loadNames() {
        // This has the information to generate the true calculated
        // parameters for display
        ResultsConditions results = PseWizardCntl.instance().getResultConditions();
        // Always put the results of the global Metric in the
        // first row

        if (results.isAggregate()) {
            // Global error

            Set calcNames = results.getCalcParamNames();
            m_names = new String[calcNames.size()];
            // The set's iteration order decides the row order.
            calcNames.toArray(m_names);
        } // isAggregate

        else {
            ArrayList calcNames = PseWizardCntl.instance().getFilmstack().getCalcNames();
            m_names = new String[calcNames.size()];

            calcNames.toArray(m_names);
        } // Subparameterized error
    } // loadNames

    /**
     * <B> Must be called after setting the Names and conditions <B> 
     */
    public void setData(double[] metrics) {
        // A null array is logged and ignored, keeping the previous metrics.
        if (metrics == null) {
            log.error("Empty data set: this should not happen");
            return;
        }
        m_metrics = metrics;
        loadNames();
        log.debug("Metrics size: " + m_metrics.length +
                          " Names= " + m_names.length);
        fireTableRowsUpdated(0, metrics.length);
        // Also covers a change in row count after the names are reloaded.
        fireTableDataChanged();
    } // setData

    public int getColumnCount() {
        return 2;
    }  // getColumnCount <Parameter name> <Metric>

    public int getRowCount() {
        // Without names only the Global row is shown.
        if (m_names == null) return 1;
        return 1 + m_names.length;
    } // getRowCount

    public Object getValueAt(int row, int col) {
        switch (col) {
            case 0: // names
                if (row == 0)
                    return "Global";
                else
                    return m_names[row - 1];
            case 1: // metrics
                // Before setData, or after reset, the metric column is blank.
                if (m_metrics == null)
                    return "";
                else
                    return UtilsLeo.trimDoubleToString(m_metrics[row],2);
            default:
                return null;
        } // Switch
    } // getValueAt

    public void reset() {
        // Names are kept, so the rows stay with blank metrics.
        m_metrics = null;
        fireTableDataChanged();
    } // reset

    static Class objectClass;
    public Class getColumnClass(int column)
    { 
        // Every column reports Object; the Class is looked up once and cached.
        return objectClass == null? (objectClass = classForName("java.lang.Object")): objectClass;
    }

    public String getColumnName(int column) {
       if (column == 0) 
           return "Parameter";
       else
           return "Metric [%]";
    } // getColumnName

    static Class classForName(String s) {
        try { return Class.forName(s); } catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }
} // MetricResultsTableModel
