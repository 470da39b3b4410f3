package lordano.pse;

import java.util.Vector;

import lordano.utils.Constants;

/**
 * The results of a PSE run: for every point of the variable grid its variable values, the nominal
 * values of the result parameters and, once estimated, the ErrorPointStats of its trials. The
 * estimate of a point follows the estimate type of the conditions and is given in % of the nominal
 * value unless the results are absolute.
 */
public class ErrorsResultSet
{
    private String[] m_varNames;
    private double[][] m_varValues;
    private String[] m_resultNames;
    private double[][] m_nominal;
    /** one slot per point, null until the point is estimated */
    private Vector m_stats;
    private int m_estimateType;
    private int m_confidenceIndex;
    private boolean m_absolute;
    private boolean m_completed = false;

    public ErrorsResultSet(String[] varNames, double[][] varValues, String[] resultNames,
                           double[][] nominal, CalcConditions conditions, boolean absolute) {
        m_varNames = varNames;
        m_varValues = varValues;
        m_resultNames = resultNames;
        m_nominal = nominal;
        m_estimateType = conditions.getEstimateType();
        m_confidenceIndex = conditions.getConfidenceIndex();
        m_absolute = absolute;
        m_stats = new Vector(varValues.length);
        m_stats.setSize(varValues.length);
    }

    public int getNumPoints() {
        return m_varValues.length;
    }

    public String[] getVarNames() {
        return m_varNames;
    }

    public String[] getResultNames() {
        return m_resultNames;
    }

    public double getVarValue(int point, int var) {
        return m_varValues[point][var];
    }

    /** the slots the estimators write their ErrorPointStats into */
    public Vector getPlace() {
        return m_stats;
    }

    public boolean isDone(int point) {
        return m_stats.get(point) != null;
    }

    /** the error estimate of result col at point; the point must be done */
    public double getEstimate(int point, int col) {
        ErrorPointStats stats = (ErrorPointStats) m_stats.get(point);
        double est;
        if (m_estimateType >= 30)
            est = stats.getSD(col) * Constants.Chi_CL[m_confidenceIndex][0];
        else if (m_estimateType >= 20)
            est = stats.getMean(col);
        else
            est = stats.getMax(col);
        double nominal = Math.abs(m_nominal[point][col]);
        if (!m_absolute && nominal != 0.0)
            est = 100.0 * est / nominal;
        return est;
    }

    public boolean isCompleted() {
        return m_completed;
    }

    public void setCompleted(boolean completed) {
        m_completed = completed;
    }
}
