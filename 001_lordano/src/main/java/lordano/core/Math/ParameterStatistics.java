/*
 * Plain holder for one parameter's name, display digits, mean, standard deviation and range; clone
 * is the shallow Object.clone, which copies all these fields.
 */
package lordano.core.Math;

import java.io.Serializable;

/**
 * Summary of one parameter over a series of measurements.
 */
public class ParameterStatistics implements Cloneable, Serializable {

    private static final long serialVersionUID = 4410921187460532917L;

    public String paramName;
    public int signDigit;
    public double mean;
    public double std;
    public double minValue;
    public double maxValue;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
