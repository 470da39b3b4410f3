package lordano.pse;

import java.util.ArrayList;

/**
 * This class incapsulates the stations repeatability parameters (repeatability)
 * the configuration consists of dependence on the range of parameter value (value)  -
 * (the range(s) in the (min, max) range with repeatability for each
 * one.
 *
 *
 */
public interface Repeatability
{

    /**
     * type selects ABSOLUTE or RELATIVE, as declared below; value is looked up among the
     * configured ranges.
     */
    public double getRepeatability(int type, double value);


    public void addRepeatability(double p_Min, double p_Max, double p_RepeatabilityValue[], int p_type);

    public void addSpectralDependence(double [] spectrumPoints);

    public double []getSpectralDependence();

    public void addRepeatability(double p_Min, double p_Max, double p_RepeatabilityValue[]);

    public ArrayList getRangesArray();

    public boolean isRangeConsistent(StringBuffer problem);

    public String getRangeString(int type, String separator);

    public void resetValueData();

    public double[] getMaxRange();

    public void addWeights(double [] p_Weights);

    public double getWeight(int ind);

    public void setWeight(double p_Weight, int ind);

    /**
     * Indexed by the type constants: label[ABSOLUTE] is "Absolute" and label[RELATIVE] is
     * "Relative". The dialog offers these strings as the type choice.
     */
    public static String label[] = {"Absolute", "Relative"};

    public static int ABSOLUTE = 0;

    public static int RELATIVE = 1;



}
