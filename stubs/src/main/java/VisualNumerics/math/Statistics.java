// Stand-in for the VisualNumerics.math library (not served by any registry): descriptive statistics.
package VisualNumerics.math;

public class Statistics {

    public static double average(double[] x) {
        double sum = 0.0;
        for (int i = 0; i < x.length; i++) {
            sum += x[i];
        }
        return sum / x.length;
    }

    /** Sample standard deviation (divisor n - 1); NaN for fewer than two values. */
    public static double standardDeviation(double[] x) {
        double mean = average(x);
        double sum = 0.0;
        for (int i = 0; i < x.length; i++) {
            sum += (x[i] - mean) * (x[i] - mean);
        }
        return x.length < 2 ? Double.NaN : Math.sqrt(sum / (x.length - 1));
    }

    public static double minimum(double[] x) {
        double m = Double.POSITIVE_INFINITY;
        for (int i = 0; i < x.length; i++) {
            m = Math.min(m, x[i]);
        }
        return m;
    }

    public static double maximum(double[] x) {
        double m = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < x.length; i++) {
            m = Math.max(m, x[i]);
        }
        return m;
    }
}
