/*
 * Holds the content of one PSE results file as plain fields that a reader fills through the
 * setters and consumers read through the getters. The arrays are stored and returned as the same
 * references, so a caller that changes a returned array changes the container. Rows of m_varValues
 * and m_data belong to the same grid point by index, but nothing here checks that their lengths
 * agree.
 */
package lordano.pse;

/**
 * The content of a PSE results file: film stack, result parameters with their specification, the
 * variable parameters and per grid point the variable values and the result values.
 */
public class PseDataContainer
{
    private String m_name;
    private String m_filmstackName;
    private boolean m_absolute;
    private String[] m_paramNames;
    /**
     * One specification value per entry of m_paramNames, matched by index; the lengths are not
     * checked here.
     */
    private double[] m_paramSpec;
    private VarParameter[] m_variables;
    /**
     * One entry per variable column, in the order of m_variables.
     */
    private int[] m_decimalPts;
    private double[][] m_varValues;
    private double[][] m_data;

    public PseDataContainer(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public String getFilmstackName() {
        return m_filmstackName;
    }

    public void setFilmstackName(String name) {
        m_filmstackName = name;
    }

    public boolean isAbsolute() {
        return m_absolute;
    }

    public void setAbsolute(boolean absolute) {
        m_absolute = absolute;
    }

    public String[] getParamNames() {
        return m_paramNames;
    }

    public void setParamNames(String[] names) {
        m_paramNames = names;
    }

    public double[] getParamSpec() {
        return m_paramSpec;
    }

    public void setParamSpec(double[] spec) {
        m_paramSpec = spec;
    }

    public VarParameter[] getVariables() {
        return m_variables;
    }

    public void setVariables(VarParameter[] variables) {
        m_variables = variables;
    }

    /** most decimals of each variable column */
    public int[] getDecimalPts() {
        return m_decimalPts;
    }

    public void setDecimalPts(int[] pts) {
        m_decimalPts = pts;
    }

    /** [row][variable] */
    public double[][] getVarValues() {
        return m_varValues;
    }

    public void setVarValues(double[][] values) {
        m_varValues = values;
    }

    /** [row][result parameter] */
    public double[][] getData() {
        return m_data;
    }

    public void setData(double[][] data) {
        m_data = data;
    }

    /** a variable parameter: name, range and number of points */
    public static class VarParameter
    {
        private String m_name;
        private double m_min;
        private double m_max;
        private int m_pts;

        /**
         * Values are kept as given; nothing checks that min is below max or that pts is positive.
         */
        public VarParameter(String name, double min, double max, int pts) {
            m_name = name;
            m_min = min;
            m_max = max;
            m_pts = pts;
        }

        public String getName() {
            return m_name;
        }

        public double getMin() {
            return m_min;
        }

        public double getMax() {
            return m_max;
        }

        public int getPts() {
            return m_pts;
        }
    }
}
