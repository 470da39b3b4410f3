/*
 * Static helpers that reduce complex p and s quantities, optionally with two cross terms or in
 * relative form, either to an alpha/beta pair or to four normalised coefficients. Every public
 * angle argument is in degrees. The alpha/beta methods weight or combine their inputs into one
 * complex pair and apply the alphaBetaFromPair formula. The RCE methods build two amplitudes and
 * their cross product, then pass them with radian angles to rceFromComponents. fromAlphBetaIso
 * reverses the isotropic alpha/beta case.
 */
package lordano.core.Math;

import VisualNumerics.math.Complex;

public class ElliConverter
{

    /**
     * Alpha is (|a|²−|b|²)/(|a|²+|b|²) and beta is 2·Re(a·conj(b)) over the same sum. For a = 1, b
     * = 0 this gives (1, 0), and for a = b it gives (0, 1). Two zero inputs give NaN. Scaling both
     * inputs by one factor leaves the result unchanged.
     */
    private static double[] alphaBetaFromPair(Complex a, Complex b)
    {
        double result[] = new double[2];
        double aSquared = a.re * a.re + a.im * a.im;
        double bSquared = b.re * b.re + b.im * b.im;
        result[0] = (aSquared - bSquared) / (aSquared + bSquared);
        result[1] = (2D * (a.re * b.re + a.im * b.im)) / (aSquared + bSquared);
        return result;
    }

    /**
     * The angle is in degrees. The inputs are weighted by its cosine and sine before pairing, so
     * 45° weights them equally.
     */
    public static double[] toAlphaBetaIso(Complex p, Complex s, double angle)
    {
        double radians = Math.toRadians(angle);
        return alphaBetaFromPair(Complex.multiply(p, Math.cos(radians)), Complex.multiply(s, Math.sin(radians)));
    }

    /**
     * Inverts toAlphaBetaIso for the angle d2, given in degrees. result[1] is |p|/|s| =
     * sqrt((1+α)/(1−α))·tan(angle). result[0] is β/sqrt(1−α²), which for angles between 0 and 90
     * is the cosine of the phase difference between p and s. For α = 0, β = 1 at 45° it returns
     * (1, 1). α = ±1 divides by zero.
     */
    public static double[] fromAlphBetaIso(double d, double d1, double d2)
    {
        double result[] = new double[2];
        double d3 = Math.toRadians(d2);
        result[1] = Math.sqrt((1.0D + d) / (1.0D - d)) * Math.tan(d3);
        result[0] = d1 / Math.sqrt(1.0D - d * d);
        return result;
    }

    public static double[] toAlphaBetaAnisotropic(Complex complex, Complex complex1, Complex complex2, Complex complex3, double d)
    {
        double d1 = Math.toRadians(d);
        // Forms the pair from the first input with the fourth and the third input with the second,
        // using cosine and sine weights of the angle.
        Complex complex4 = Complex.multiply(complex, Math.cos(d1));
        complex4.add(Complex.multiply(complex3, Math.sin(d1)));
        Complex complex5 = Complex.multiply(complex2, Math.cos(d1));
        complex5.add(Complex.multiply(complex1, Math.sin(d1)));
        return alphaBetaFromPair(complex4, complex5);
    }

    public static double[] toAlphaBetaAnisotropicRel(Complex complex, Complex complex1, Complex complex2, double d)
    {
        double result[] = new double[2];
        // Applies the alphaBetaFromPair formula to a = complex + complex2·t and b =
        // complex·complex1 + t, where t is the tangent of the angle.
        double d1 = Math.tan(Math.toRadians(d));
        double d2 = Complex.abs(Complex.add(complex, Complex.multiply(complex2, d1)));
        double d3 = d2 * d2;
        double d4 = Complex.abs(Complex.add(Complex.multiply(complex, complex1), d1));
        double d5 = d4 * d4;
        double d6 = d3 + d5;
        result[0] = (d3 - d5) / d6;
        result[1] = (2D * Complex.multiply(Complex.add(complex, Complex.multiply(complex2, d1)), Complex.conjugate(Complex.add(Complex.multiply(complex, complex1), d1))).re) / d6;
        return result;
    }

    /**
     * Here analyzer and retardation are already in radians. All four results are divided by d16,
     * which combines the squared amplitudes, the real part of the cross term and both angles. If
     * d16 is zero, for example when both amplitudes are zero, the results are not finite.
     */
    private static double[] rceFromComponents(double pAmplitude, double sAmplitude, Complex cross, double analyzer, double retardation)
    {
        double d4 = pAmplitude * pAmplitude;
        double d5 = sAmplitude * sAmplitude;
        double d6 = Math.cos(analyzer);
        double d7 = d6 * d6;
        double d8 = Math.sin(analyzer);
        double d9 = d8 * d8;
        double d10 = Math.sin(retardation);
        double d11 = d10 * d10;
        double d12 = Math.cos(retardation);
        double d13 = d12 * d12;
        double d14 = Math.sin(retardation / 2D);
        double d15 = d14 * d14;
        double d16 = 0.5D * (d11 * (d4 + d5) + d13 * (d4 * d7 + d5 * d9 + cross.re * Math.sin(2D * analyzer)));
        // The first two coefficients use the imaginary part of the cross term and vanish when
        // sin(retardation) is zero. The last two scale with sin²(retardation/2).
        double d17 = Math.sin(retardation) * Math.sin(2D * analyzer) * cross.im;
        double d18 = Math.sin(retardation) * cross.im * (d9 - d7);
        double d19 = (0.5D * (d4 - d5) * (d7 - d9) - cross.re * Math.sin(2D * analyzer)) * d15;
        double d20 = (0.5D * (d4 - d5) * Math.sin(2D * analyzer) + (d7 - d9) * cross.re) * d15;
        double result[] = {
            d17 / d16, d18 / d16, d19 / d16, d20 / d16
        };
        return result;
    }

    public static double[] toRCEIso(Complex p, Complex s, double analyzer, double polarizer, double retardation)
    {
        double analyzerRadians = Math.toRadians(analyzer);
        double retardationRadians = Math.toRadians(retardation);
        // The polarizer angle weights p by its cosine and s by its sine, as the single angle does
        // in toAlphaBetaIso.
        Complex pWeighted = Complex.multiply(p, Math.cos(Math.toRadians(polarizer)));
        Complex sWeighted = Complex.multiply(s, Math.sin(Math.toRadians(polarizer)));
        Complex cross = Complex.multiply(pWeighted, Complex.conjugate(sWeighted));
        return rceFromComponents(Complex.abs(pWeighted), Complex.abs(sWeighted), cross, analyzerRadians, retardationRadians);
    }

    public static double[] toRCEAnisotropic(Complex complex, Complex complex1, Complex complex2, Complex complex3, double d, double d1, double d2)
    {
        double d3 = Math.toRadians(d);
        double d4 = Math.toRadians(d2);
        // Uses the same weighting and pairing as toAlphaBetaAnisotropic, with the polarizer angle
        // d1 as the weight angle.
        Complex complex4 = Complex.multiply(complex, Math.cos(Math.toRadians(d1)));
        complex4.add(Complex.multiply(complex3, Math.sin(Math.toRadians(d1))));
        Complex complex5 = Complex.multiply(complex2, Math.cos(Math.toRadians(d1)));
        complex5.add(Complex.multiply(complex1, Math.sin(Math.toRadians(d1))));
        Complex complex6 = Complex.multiply(complex4, Complex.conjugate(complex5));
        return rceFromComponents(Complex.abs(complex4), Complex.abs(complex5), complex6, d3, d4);
    }

    public static double[] toRCEAnisotropicRel(Complex complex, Complex complex1, Complex complex2, double d, double d1, double d2)
    {
        double d3 = Math.toRadians(d);
        double d4 = Math.toRadians(d2);
        Complex complex3 = Complex.multiply(complex1, Math.tan(Math.toRadians(d1)));
        complex3.add(complex);
        double d5 = Complex.abs(complex3) * Math.cos(d1);
        Complex complex4 = Complex.add(complex2, Math.tan(Math.toRadians(d1)));
        double d6 = Complex.abs(complex4) * Math.cos(d1);
        Complex complex5 = Complex.multiply(complex3, Complex.conjugate(complex4));
        complex5.multiply(Math.cos(d1));
        complex5.multiply(Math.cos(d1));
        return rceFromComponents(d5, d6, complex5, d3, d4);
    }
}
