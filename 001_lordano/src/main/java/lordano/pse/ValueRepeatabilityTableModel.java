/*
 * Shows the value ranges of a Repeatability as a Swing table of editable text rows and writes them
 * back only after checking them. setRepeatability loads the rows and must come before setRanges,
 * which writes into that same object. Editing a cell changes only the text rows. setRanges parses
 * every row into a scratch PolynomRepeatability, checks the ranges and only then rebuilds the real
 * ranges.
 */
package lordano.pse;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.table.AbstractTableModel;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * The value ranges of a Repeatability as editable rows: min, max and the polynomial coefficients
 * (comma separated, constant first). setRanges writes the rows back into the Repeatability.
 */
public class ValueRepeatabilityTableModel extends AbstractTableModel
{
    /**
     * Column 0 is a read-only row number; columns 1 to 3 map to indices 0 to 2 of each row array.
     */
    private static final String[] COLUMNS = {"#", "Min", "Max", "Coefficients"};

    private Repeatability m_repeatability;
    /** rows of {min, max, coefficients} texts */
    private ArrayList m_rows = new ArrayList();

    public void setRepeatability(Repeatability repeatability) {
        m_repeatability = repeatability;
        // Rows from an earlier repeatability are discarded, not merged.
        m_rows.clear();
        int n = repeatability.getRangesArray().size();
        for (int i = 0; i < n; i++) {
            m_rows.add(new String[] {repeatability.getRangeString(i, "min"),
                    repeatability.getRangeString(i, "max"), repeatability.getRangeString(i, "coeff")});
        }
        fireTableDataChanged();
    }

    public void addRow() {
        // A new row starts blank, and setRanges skips it until min or max is filled in.
        m_rows.add(new String[] {"", "", ""});
        fireTableRowsInserted(m_rows.size() - 1, m_rows.size() - 1);
    }

    /**
     * Replaces the ranges of the Repeatability by the rows (empty rows are skipped), each of the
     * given type (Repeatability.ABSOLUTE or RELATIVE). Returns false, changing nothing, when a
     * number does not parse or the ranges leave gaps.
     */
    public boolean setRanges(int type) {
        PolynomRepeatability check = new PolynomRepeatability();
        ArrayList parsed = new ArrayList();
        try {
            for (int i = 0; i < m_rows.size(); i++) {
                String[] row = (String[]) m_rows.get(i);
                // A row counts as empty when both min and max are blank, even if it has
                // coefficients.
                if (row[0].trim().length() == 0 && row[1].trim().length() == 0)
                    continue;
                // Coefficients are split on commas, so "1, 0.5" gives {1.0, 0.5}. An empty text
                // gives no tokens, and the row is then rejected.
                StringTokenizer st = new StringTokenizer(row[2], ",");
                double[] coeff = new double[st.countTokens()];
                for (int k = 0; k < coeff.length; k++)
                    coeff[k] = UtilsLeo.stringToDouble(st.nextToken().trim());
                if (coeff.length == 0)
                    throw new NumberFormatException("no coefficients in row " + (i + 1));
                double min = UtilsLeo.stringToDouble(row[0].trim());
                double max = UtilsLeo.stringToDouble(row[1].trim());
                // Collecting into the scratch object first leaves the real repeatability unchanged
                // if a later row or the consistency check fails.
                check.addRepeatability(min, max, coeff, type);
                parsed.add(new Object[] {new Double(min), new Double(max), coeff});
            }
        } catch (NumberFormatException ex) {
            Handler.instance().popMessage(new String[] {"A range value is not a number", ex.getMessage()},
                    "Incorrect input", "error");
            return false;
        }
        StringBuffer problem = new StringBuffer();
        // When the ranges are inconsistent, isRangeConsistent writes the reason into problem, and
        // that reason is shown to the user.
        if (!check.isRangeConsistent(problem)) {
            Handler.instance().popMessage(new String[] {"Inconsistent ranges", problem.toString()},
                    "Incorrect input", "error");
            return false;
        }
        // Old value ranges are dropped only here; the parsed ones are then added in row order, all
        // with the same type.
        m_repeatability.resetValueData();
        for (int i = 0; i < parsed.size(); i++) {
            Object[] r = (Object[]) parsed.get(i);
            m_repeatability.addRepeatability(((Double) r[0]).doubleValue(), ((Double) r[1]).doubleValue(),
                    (double[]) r[2], type);
        }
        return true;
    }

    public int getRowCount() {
        return m_rows.size();
    }

    public int getColumnCount() {
        return COLUMNS.length;
    }

    public String getColumnName(int col) {
        return COLUMNS[col];
    }

    public Object getValueAt(int row, int col) {
        if (col == 0)
            return String.valueOf(row + 1);
        return ((String[]) m_rows.get(row))[col - 1];
    }

    public boolean isCellEditable(int row, int col) {
        return col > 0;
    }

    public void setValueAt(Object value, int row, int col) {
        ((String[]) m_rows.get(row))[col - 1] = value.toString();
        fireTableCellUpdated(row, col);
    }
}
