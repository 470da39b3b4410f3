// Stand-in for the VisualNumerics.math library (not served by any registry): complex matrix product.
// The int argument is taken as a scalar factor on the product; the callers pass 1.
package VisualNumerics.math;

public class ComplexMatrix {

    public static Complex[][] multiply(int factor, Complex[][] a, Complex[][] b) {
        int n = b[0].length;
        Complex[][] c = new Complex[a.length][n];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < n; j++) {
                Complex sum = new Complex();
                for (int k = 0; k < b.length; k++) {
                    sum.add(Complex.multiply(a[i][k], b[k][j]));
                }
                c[i][j] = sum.multiply(factor);
            }
        }
        return c;
    }

    public static Complex[][] multiply(int factor, Complex[][] a, double[][] b) {
        return multiply(factor, a, toComplex(b));
    }

    public static Complex[][] multiply(int factor, double[][] a, Complex[][] b) {
        return multiply(factor, toComplex(a), b);
    }

    private static Complex[][] toComplex(double[][] a) {
        Complex[][] c = new Complex[a.length][];
        for (int i = 0; i < a.length; i++) {
            c[i] = new Complex[a[i].length];
            for (int j = 0; j < a[i].length; j++) {
                c[i][j] = new Complex(a[i][j], 0.0);
            }
        }
        return c;
    }
}
