/*
 * Reduces the [trial][column] values of one PSE point to per-column statistics once, in the
 * constructor; the getters then only read the stored arrays by column index.
 */
package lordano.pse;

/**
 * Statistics over the trials of one point: mean, standard deviation, minimum and maximum of each
 * column of a [trial][column] array.
 */
public class ErrorPointStats
{
    private double[] m_mean;
    private double[] m_sd;
    private double[] m_min;
    private double[] m_max;

    public ErrorPointStats(double[][] values, int trials, int numColumns) {
        m_mean = new double[numColumns];
        m_sd = new double[numColumns];
        m_min = new double[numColumns];
        m_max = new double[numColumns];
        for (int col = 0; col < numColumns; col++) {
            double sum = 0.0;
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            // values needs at least trials rows of at least numColumns entries; with zero trials
            // the mean becomes 0/0, which is NaN.
            for (int t = 0; t < trials; t++) {
                double v = values[t][col];
                sum += v;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            double mean = sum / trials;
            double sq = 0.0;
            for (int t = 0; t < trials; t++)
                sq += (values[t][col] - mean) * (values[t][col] - mean);
            m_mean[col] = mean;
            // Sample deviation with trials - 1: for 1, 2, 3 the mean is 2, sq is 2 and sd is
            // sqrt(2/2) = 1; a single trial gives 0.
            m_sd[col] = trials > 1 ? Math.sqrt(sq / (trials - 1)) : 0.0;
            m_min[col] = min;
            m_max[col] = max;
        }
    }

    public int getNumColumns() {
        return m_mean.length;
    }

    public double getMean(int col) {
        return m_mean[col];
    }

    public double getSD(int col) {
        return m_sd[col];
    }

    public double getMin(int col) {
        return m_min[col];
    }

    public double getMax(int col) {
        return m_max[col];
    }
}
