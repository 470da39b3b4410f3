// Stand-in for the VisualNumerics.math library (not served by any registry): complex number.
// Static methods return new values; instance methods change this number and return it.
package VisualNumerics.math;

import java.io.Serializable;

public class Complex implements Serializable, Cloneable {

    static final long serialVersionUID = 1L;

    public double re;
    public double im;

    public Complex() {
    }

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public Complex(Complex z) {
        this(z.re, z.im);
    }

    public static double abs(Complex z) {
        return Math.hypot(z.re, z.im);
    }

    public static Complex conjugate(Complex z) {
        return new Complex(z.re, -z.im);
    }

    public static Complex add(Complex a, Complex b) {
        return new Complex(a.re + b.re, a.im + b.im);
    }

    public static Complex add(Complex a, double b) {
        return new Complex(a.re + b, a.im);
    }

    public static Complex subtract(Complex a, Complex b) {
        return new Complex(a.re - b.re, a.im - b.im);
    }

    public static Complex subtract(Complex a, double b) {
        return new Complex(a.re - b, a.im);
    }

    public static Complex subtract(double a, Complex b) {
        return new Complex(a - b.re, -b.im);
    }

    public static Complex multiply(Complex a, Complex b) {
        return new Complex(a.re * b.re - a.im * b.im, a.re * b.im + a.im * b.re);
    }

    public static Complex multiply(Complex a, double b) {
        return new Complex(a.re * b, a.im * b);
    }

    public static Complex multiply(double a, Complex b) {
        return multiply(b, a);
    }

    public static Complex divide(Complex a, Complex b) {
        // Scaled by the larger part of b so that large or small divisors do not overflow.
        double r, d;
        if (Math.abs(b.re) >= Math.abs(b.im)) {
            r = b.im / b.re;
            d = b.re + r * b.im;
            return new Complex((a.re + a.im * r) / d, (a.im - a.re * r) / d);
        }
        r = b.re / b.im;
        d = b.im + r * b.re;
        return new Complex((a.re * r + a.im) / d, (a.im * r - a.re) / d);
    }

    public static Complex divide(Complex a, double b) {
        return new Complex(a.re / b, a.im / b);
    }

    /** Principal square root: real part never negative, imaginary part with the sign of im. */
    public static Complex sqrt(Complex z) {
        if (z.re == 0.0 && z.im == 0.0) {
            return new Complex();
        }
        double t = Math.sqrt((Math.abs(z.re) + abs(z)) / 2.0);
        if (z.re >= 0.0) {
            return new Complex(t, z.im / (2.0 * t));
        }
        return new Complex(Math.abs(z.im) / (2.0 * t), Math.copySign(t, z.im));
    }

    /** Same principal square root as sqrt. */
    public static Complex SQRT(Complex z) {
        return sqrt(z);
    }

    /** Principal logarithm, imaginary part in (-pi, pi]. */
    public static Complex log(Complex z) {
        return new Complex(Math.log(abs(z)), Math.atan2(z.im, z.re));
    }

    public Complex add(Complex z) {
        re += z.re;
        im += z.im;
        return this;
    }

    public Complex add(double x) {
        re += x;
        return this;
    }

    public Complex subtract(Complex z) {
        re -= z.re;
        im -= z.im;
        return this;
    }

    public Complex subtract(double x) {
        re -= x;
        return this;
    }

    public Complex multiply(Complex z) {
        return set(multiply(this, z));
    }

    public Complex multiply(double x) {
        re *= x;
        im *= x;
        return this;
    }

    public Complex divide(Complex z) {
        return set(divide(this, z));
    }

    public Complex divide(double x) {
        re /= x;
        im /= x;
        return this;
    }

    private Complex set(Complex z) {
        re = z.re;
        im = z.im;
        return this;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Complex)) {
            return false;
        }
        Complex z = (Complex) o;
        return Double.compare(re, z.re) == 0 && Double.compare(im, z.im) == 0;
    }

    public int hashCode() {
        return Double.hashCode(re) * 31 + Double.hashCode(im);
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String toString() {
        return im < 0 ? re + "-" + (-im) + "i" : re + "+" + im + "i";
    }
}
