// Stand-in for the VisualNumerics.math library (not served by any registry): numerical failure.
package VisualNumerics.math;

public class MathException extends Exception {

    public MathException(String message) {
        super(message);
    }
}
