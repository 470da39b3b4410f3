package lordano.pse;

import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Math.Variable;
import lordano.utils.UtilsLeo;

/**
 * The repeatability of one measured quantity at each point of the spectral variable: the error
 * (in the units of the quantity) and the weight of the point. In coefficient mode the error column
 * holds the factor applied to the value-dependent repeatability instead.
 */
public class ErrorInputTableModel extends AbstractTableModel
{
    private Variable m_var;
    private double[] m_errors;
    private double[] m_weights;
    private boolean m_coefficient = false;
    private Repeatability m_error;

    public ErrorInputTableModel(Variable var, Variable fixVar, int elliType) {
        m_var = var;
        m_errors = new double[Math.max(1, var.numPoints)];
        m_weights = new double[m_errors.length];
        Arrays.fill(m_errors, defaultError(elliType));
        Arrays.fill(m_weights, 1.0);
    }

    /** 0.1 degree for angles and phases, 1 % for reflectance and transmittance, else 0.001 */
    private static double defaultError(int elliType) {
        switch (elliType) {
            case ElliPt.DELTA: case ElliPt.PSI: case ElliPt.PHASE_RP: case ElliPt.PHASE_RS:
            case ElliPt.PHASE_TP: case ElliPt.PHASE_TS: case ElliPt.DELTA_T: case ElliPt.PSI_T:
                return 0.1;
            case ElliPt.NORMAL_REFLECTANCE: case ElliPt.RP: case ElliPt.RS:
            case ElliPt.NORMAL_TRANSMITTANCE: case ElliPt.TP: case ElliPt.TS:
                return 1.0;
            default:
                return 0.001;
        }
    }

    public void setCoefficient(boolean coefficient) {
        m_coefficient = coefficient;
        fireTableStructureChanged();
    }

    /** takes the values of error when they match the points of the variable */
    public void setError(Repeatability error) {
        m_error = error;
        double[] se = error.getSpectralDependence();
        if (se != null && se.length == m_errors.length) {
            m_errors = se.clone();
            for (int i = 0; i < m_weights.length; i++)
                m_weights[i] = error.getWeight(i);
        }
        fireTableDataChanged();
    }

    /** the repeatability given to setError with the values of the table */
    public Repeatability getRepeatability() {
        if (m_error == null)
            m_error = new PolynomRepeatability();
        m_error.addSpectralDependence(m_errors.clone());
        m_error.addWeights(m_weights.clone());
        return m_error;
    }

    /** sets column 2 (error) or 3 (weight) of every row */
    public void setAll(int col, double value) {
        Arrays.fill(col == 2 ? m_errors : m_weights, value);
        fireTableDataChanged();
    }

    public int getRowCount() {
        return m_errors.length;
    }

    public int getColumnCount() {
        return 4;
    }

    public String getColumnName(int col) {
        switch (col) {
            case 0: return "#";
            case 1: return m_var.getName() + " [" + m_var.getLabel() + "]";
            case 2: return m_coefficient ? "Coefficient" : "Error";
            default: return "Weight";
        }
    }

    public Object getValueAt(int row, int col) {
        switch (col) {
            case 0: return String.valueOf(row + 1);
            case 1: return UtilsLeo.trimDoubleToString(m_var.getValue(row), m_var.getSignDigit());
            case 2: return String.valueOf(m_errors[row]);
            default: return String.valueOf(m_weights[row]);
        }
    }

    public boolean isCellEditable(int row, int col) {
        return col >= 2;
    }

    public void setValueAt(Object value, int row, int col) {
        try {
            double v = UtilsLeo.stringToDouble(value.toString());
            if (col == 2)
                m_errors[row] = v;
            else
                m_weights[row] = v;
        } catch (NumberFormatException ex) {
            return;
        }
        fireTableCellUpdated(row, col);
    }
}
