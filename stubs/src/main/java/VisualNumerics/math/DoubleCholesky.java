// Stand-in for the VisualNumerics.math library (not served by any registry): Cholesky factorization
// A = R'R of a symmetric positive definite matrix, with solve and inverse.
package VisualNumerics.math;

public class DoubleCholesky {

    private final double[][] r;

    /** Throws MathException if a is not square or not positive definite (e.g. has a zero row). */
    public DoubleCholesky(double[][] a) throws MathException {
        int n = a.length;
        r = new double[n][n];
        for (int j = 0; j < n; j++) {
            if (a[j].length != n) {
                throw new MathException("Matrix is not square");
            }
            double d = a[j][j];
            for (int k = 0; k < j; k++) {
                d -= r[k][j] * r[k][j];
            }
            if (!(d > 0.0)) {
                throw new MathException("Matrix is not positive definite (pivot " + j + ")");
            }
            r[j][j] = Math.sqrt(d);
            for (int i = j + 1; i < n; i++) {
                double s = a[j][i];
                for (int k = 0; k < j; k++) {
                    s -= r[k][j] * r[k][i];
                }
                r[j][i] = s / r[j][j];
            }
        }
    }

    /** Solves A x = b. Throws MathException if the factor is numerically singular. */
    public double[] solve(double[] b) throws MathException {
        checkSingular();
        int n = r.length;
        double[] x = b.clone();
        for (int i = 0; i < n; i++) {          // R' y = b
            for (int k = 0; k < i; k++) {
                x[i] -= r[k][i] * x[k];
            }
            x[i] /= r[i][i];
        }
        for (int i = n - 1; i >= 0; i--) {     // R x = y
            for (int k = i + 1; k < n; k++) {
                x[i] -= r[i][k] * x[k];
            }
            x[i] /= r[i][i];
        }
        return x;
    }

    /** Inverse of A, column by column. */
    public double[][] inverse() throws MathException {
        int n = r.length;
        double[][] inv = new double[n][n];
        for (int j = 0; j < n; j++) {
            double[] e = new double[n];
            e[j] = 1.0;
            double[] col = solve(e);
            for (int i = 0; i < n; i++) {
                inv[i][j] = col[i];
            }
        }
        return inv;
    }

    private void checkSingular() throws MathException {
        double max = 0.0;
        for (int i = 0; i < r.length; i++) {
            max = Math.max(max, r[i][i]);
        }
        for (int i = 0; i < r.length; i++) {
            if (r[i][i] <= 1.0e-8 * max) {
                throw new MathException("Matrix is singular");
            }
        }
    }
}
