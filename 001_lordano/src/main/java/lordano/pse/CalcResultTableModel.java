package lordano.pse;

import javax.swing.table.AbstractTableModel;

/**
 * The PSE results, one row per point: the point number, the values of the variable parameters and
 * the error estimate of each result parameter (empty until the point is estimated).
 */
public class CalcResultTableModel extends AbstractTableModel
{
    private ErrorsResultSet m_results;
    private int m_lastUpdatedRow = -1;

    public CalcResultTableModel(ErrorsResultSet results) {
        m_results = results;
    }

    public int getRowCount() {
        return m_results.getNumPoints();
    }

    public int getColumnCount() {
        return 1 + m_results.getVarNames().length + m_results.getResultNames().length;
    }

    public String getColumnName(int col) {
        int numVars = m_results.getVarNames().length;
        if (col == 0)
            return "Point";
        if (col <= numVars)
            return m_results.getVarNames()[col - 1];
        return m_results.getResultNames()[col - 1 - numVars];
    }

    public Object getValueAt(int row, int col) {
        int numVars = m_results.getVarNames().length;
        if (col == 0)
            return new Integer(row + 1);
        if (col <= numVars)
            return round(m_results.getVarValue(row, col - 1));
        if (row > m_lastUpdatedRow)
            return "";
        return round(m_results.getEstimate(row, col - 1 - numVars));
    }

    private static Double round(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v))
            return new Double(v);
        return new Double(Math.round(v * 1.0e4) / 1.0e4);
    }

    /** the last row of the unbroken run of estimated rows from the top, -1 if none */
    public int getLastUpdatedRow() {
        return m_lastUpdatedRow;
    }

    /** takes in the rows estimated since the last call */
    public void currentUpdate() {
        int first = m_lastUpdatedRow + 1;
        while (m_lastUpdatedRow + 1 < getRowCount() && m_results.isDone(m_lastUpdatedRow + 1))
            m_lastUpdatedRow++;
        if (m_lastUpdatedRow >= first)
            fireTableRowsUpdated(first, m_lastUpdatedRow);
    }

    public boolean isCalcCompleted() {
        return m_results.isCompleted();
    }
}
