/*
 * Checks that the fit function's modelled Psi and Delta for one oxide layer on silicon match an
 * independent three-phase calculation. Small static helpers do complex arithmetic on two-element
 * arrays. threePhase combines them into the Fresnel coefficients of both interfaces and the Airy
 * sum of the film. The test compares that result with the points ElliFitFunc.getBestFit returns
 * for zero-valued measurement points. A second check runs the same formula at zero thickness
 * against the well-known bare-silicon values, which tests the reference formula itself.
 */
package lordano.core.Ellipsometry;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Psi and Delta of 100 nm thermal oxide on silicon at 70 degrees, 632.8 nm, as the fit function
 * computes them, against the three-phase Fresnel formula worked out here (Azzam convention,
 * N = n - ik).
 */
public class ThreePhaseSimulationTest {

    static final double N_SIO2 = 1.46, N_SI = 3.875, K_SI = 0.018;
    static final double D_NM = 100.0, WL_NM = 632.8, AOI_DEG = 70.0;

    // complex numbers as {re, im}
    static double[] c(double re, double im) { return new double[] {re, im}; }
    static double[] add(double[] a, double[] b) { return c(a[0] + b[0], a[1] + b[1]); }
    static double[] sub(double[] a, double[] b) { return c(a[0] - b[0], a[1] - b[1]); }
    static double[] mul(double[] a, double[] b) { return c(a[0] * b[0] - a[1] * b[1], a[0] * b[1] + a[1] * b[0]); }
    /**
     * Divides by multiplying with the conjugate of b over |b|^2. A zero divisor gives NaN or
     * infinity, not an exception.
     */
    static double[] div(double[] a, double[] b) {
        double d = b[0] * b[0] + b[1] * b[1];
        return c((a[0] * b[0] + a[1] * b[1]) / d, (a[1] * b[0] - a[0] * b[1]) / d);
    }
    /**
     * Halves the angle from atan2, which lies in (-pi, pi], so the root always has a non-negative
     * real part and the branch is fixed.
     */
    static double[] sqrt(double[] a) {
        double r = Math.hypot(a[0], a[1]), t = Math.atan2(a[1], a[0]) / 2;
        return c(Math.sqrt(r) * Math.cos(t), Math.sqrt(r) * Math.sin(t));
    }

    /** {psi, delta} in degrees, delta folded into [0, 180] */
    static double[] threePhase(double dNm) {
        double s0 = Math.sin(Math.toRadians(AOI_DEG));
        // Ambient, film, substrate in that order. Under the N = n - ik convention the substrate's
        // extinction enters as a negative imaginary part.
        double[][] n = {c(1, 0), c(N_SIO2, 0), c(N_SI, -K_SI)};
        double[][] cos = new double[3][];
        for (int j = 0; j < 3; j++) // cos(theta_j) from Snell's law
            cos[j] = sqrt(sub(c(1, 0), mul(c(s0 * s0, 0), div(c(1, 0), mul(n[j], n[j])))));
        double[][] rp = new double[2][], rs = new double[2][];
        // One coefficient pair per interface: j = 0 is ambient/oxide and j = 1 is oxide/silicon,
        // each built from the indices and cosines on its two sides.
        for (int j = 0; j < 2; j++) {
            double[] a = mul(n[j + 1], cos[j]), b = mul(n[j], cos[j + 1]);
            rp[j] = div(sub(a, b), add(a, b));
            double[] e = mul(n[j], cos[j]), f = mul(n[j + 1], cos[j + 1]);
            rs[j] = div(sub(e, f), add(e, f));
        }
        // Film phase thickness is 2 pi d N1 cos(theta1) / lambda, with d and lambda both in nm so
        // the units cancel. At d = 0, beta is 0 and the phase factor is 1, so p reduces to the
        // single ambient/silicon coefficient.
        double[] beta = mul(c(2 * Math.PI * dNm / WL_NM, 0), mul(n[1], cos[1]));
        // exp(-2 i beta)
        double[] ph = mul(c(Math.exp(2 * beta[1]), 0), c(Math.cos(2 * beta[0]), -Math.sin(2 * beta[0])));
        // Airy sum of the multiple reflections inside the film, applied the same way to p and s
        // polarization.
        double[] p = div(add(rp[0], mul(rp[1], ph)), add(c(1, 0), mul(mul(rp[0], rp[1]), ph)));
        double[] s = div(add(rs[0], mul(rs[1], ph)), add(c(1, 0), mul(mul(rs[0], rs[1]), ph)));
        double[] rho = div(p, s);
        // Psi is atan|rho| and Delta is arg(rho). Math.abs folds a Delta in (-180, 0) onto its
        // mirror in [0, 180].
        return new double[] {Math.toDegrees(Math.atan(Math.hypot(rho[0], rho[1]))),
                Math.abs(Math.toDegrees(Math.atan2(rho[1], rho[0])))};
    }

    @Test
    public void oxideOnSiliconMatchesFresnel() {
        FilmStack fs = new FilmStack(new NoDispRI(1.0, 0.0), new NoDispRI(N_SI, K_SI));
        fs.addLayer(new Homogen(new NoDispRI(N_SIO2, 0.0), D_NM * 10.0)); // thickness in Angstrom
        List meas = new ArrayList();
        meas.add(new ElliPt(0.0, ElliPt.PSI, new Angle(Angle.DEG, AOI_DEG), new Wavelength(Wavelength.NM, WL_NM)));
        meas.add(new ElliPt(0.0, ElliPt.DELTA, new Angle(Angle.DEG, AOI_DEG), new Wavelength(Wavelength.NM, WL_NM)));
        // The measured values are zero, so getBestFit serves only to give the modelled Psi and
        // Delta. The test reads them back in the order of meas.
        List model = new ElliFitFunc(fs, meas).getBestFit();

        double[] expected = threePhase(D_NM);
        assertEquals(expected[0], ((ElliPt) model.get(0)).getValue(), 1e-6);
        assertEquals(expected[1], ((ElliPt) model.get(1)).getValue(), 1e-6);
        // the formula itself gives the textbook values of bare silicon (about 10.5 and 179.3)
        double[] bare = threePhase(0.0);
        assertEquals(10.52, bare[0], 0.01);
        assertEquals(179.26, bare[1], 0.01);
    }
}
