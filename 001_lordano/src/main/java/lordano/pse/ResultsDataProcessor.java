/*
 * Turns PSE result containers into series ready for plotting, each stored under a name the caller
 * chooses. process keeps only the rows of a record that meet its variable constraints, can compare
 * each value with the same row of a second container, and groups the rows by their x-axis value.
 * Per group it keeps the average, minimum and maximum as a Results, replacing any earlier entry
 * under the same key. getData hands out the live map, so later process and removeAllData calls
 * show through it.
 */
package lordano.pse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import lordano.utils.UtilsLeo;

/**
 * Reduces PSE result files for plotting and export: the rows that meet a record's variable
 * constraints are grouped by the value of its x-axis variable, and per group the average, minimum
 * and maximum of each chosen result parameter are kept, under the record's name.
 */
public class ResultsDataProcessor
{
    private HashMap m_data = new HashMap();

    public HashMap getData() {
        return m_data;
    }

    public boolean isEmpty() {
        return m_data.isEmpty();
    }

    public void removeAllData() {
        m_data.clear();
    }

    /**
     * Computes the results of record under key. With other set, each value is compared with the
     * same row and parameter of other: compareType 0 the difference, 1 the ratio.
     */
    public void process(String key, PseAnalyzerCntl.Record record, PseDataContainer other, int compareType) {
        PseDataContainer c = record.getContainer();
        PseDataContainer.VarParameter[] vars = c.getVariables();
        String[] varNames = new String[vars.length];
        for (int j = 0; j < vars.length; j++)
            varNames[j] = vars[j].getName();
        // If the x-axis name lookup gives a negative index, it is clamped to 0, so the first
        // variable becomes the x axis.
        int xIdx = Math.max(0, UtilsLeo.containString(varNames, record.getXAxis()));
        String[] params = record.getParameters();
        int[] cols = new int[params.length];
        int[] otherCols = new int[params.length];
        for (int k = 0; k < params.length; k++) {
            // Each chosen parameter gets its column index in this container and, when comparing,
            // its column index in other; the two can differ.
            cols[k] = UtilsLeo.containString(c.getParamNames(), params[k]);
            if (other != null)
                otherCols[k] = UtilsLeo.containString(other.getParamNames(), params[k]);
        }
        double[][] varValues = c.getVarValues();
        double[][] data = c.getData();
        TreeMap groups = new TreeMap();
        for (int r = 0; r < varValues.length; r++) {
            if (!record.meetsConstraints(varNames, varValues[r]))
                continue;
            // Rows are paired with other by position, so a row past the end of other's data cannot
            // be compared and is dropped.
            if (other != null && r >= other.getData().length)
                continue;
            double[] row = new double[params.length];
            for (int k = 0; k < params.length; k++) {
                row[k] = data[r][cols[k]];
                if (other != null) {
                    // A parameter missing from other gives NaN, which carries into the difference
                    // or ratio and from there into the group statistics.
                    double o = otherCols[k] < 0 ? Double.NaN : other.getData()[r][otherCols[k]];
                    // compareType 1 divides and any other value subtracts; for example, 6 against
                    // 2 gives 3 as a ratio and 4 as a difference.
                    row[k] = compareType == 1 ? row[k] / o : row[k] - o;
                }
            }
            // Keys in the TreeMap are exact x values, so rows sharing an x fall into one group and
            // the groups come out in ascending x.
            Double x = new Double(varValues[r][xIdx]);
            if (!groups.containsKey(x))
                groups.put(x, new ArrayList());
            ((ArrayList) groups.get(x)).add(row);
        }
        int n = groups.size();
        double[] xData = new double[n];
        double[][] avg = new double[n][params.length];
        double[][] min = new double[n][params.length];
        double[][] max = new double[n][params.length];
        int i = 0;
        for (Iterator it = groups.keySet().iterator(); it.hasNext(); i++) {
            Double x = (Double) it.next();
            ArrayList rows = (ArrayList) groups.get(x);
            xData[i] = x.doubleValue();
            for (int k = 0; k < params.length; k++) {
                double sum = 0.0;
                // Min and max start at the opposite extremes so the first row sets both. A group
                // always has at least one row, so the average never divides by zero. For example,
                // values 2 and 4 at x=1 give average 3, min 2 and max 4.
                min[i][k] = Double.MAX_VALUE;
                max[i][k] = -Double.MAX_VALUE;
                for (int r = 0; r < rows.size(); r++) {
                    double v = ((double[]) rows.get(r))[k];
                    sum += v;
                    min[i][k] = Math.min(min[i][k], v);
                    max[i][k] = Math.max(max[i][k], v);
                }
                avg[i][k] = sum / rows.size();
            }
        }
        // A second process call with the same key overwrites the earlier Results.
        m_data.put(key, new Results(xData, avg, min, max));
    }

    /** reduced data of one record, indexed [x index][parameter index] */
    public static class Results
    {
        /**
         * m_x[i] is the x of row i in each of the three matrices.
         */
        private double[] m_x;
        private double[][] m_avg;
        private double[][] m_min;
        private double[][] m_max;

        public Results(double[] x, double[][] avg, double[][] min, double[][] max) {
            m_x = x;
            m_avg = avg;
            m_min = min;
            m_max = max;
        }

        public double[] getXData() {
            return m_x;
        }

        public double[][] getAverageData() {
            return m_avg;
        }

        public double[][] getMinData() {
            return m_min;
        }

        public double[][] getMaxData() {
            return m_max;
        }
    }
}
