/*
 * Collects successive parameter sets, recording each parameter's display value per set. It then
 * summarises each parameter across all recorded sets with mean, standard deviation, minimum and
 * maximum. Names and significant-digit settings are read from the first set, so every set must
 * list the same parameters in the same order for the rows to line up.
 */
package lordano.core.Math;

import VisualNumerics.math.DoubleMatrix;

import org.apache.commons.lang.ArrayUtils;

public class DynamicStatistics
{

    private Parameter parameterSets[][];
    private double valueHistory[][];

    public DynamicStatistics()
    {
    }

    public void addParameters(Parameter parameters[])
    {
        if(parameters != null)
        {
            // ArrayUtils.add returns a new one-element array when the field is still null, so the
            // first call needs no setup.
            parameterSets = (Parameter[][])ArrayUtils.add(parameterSets, parameters);
            double displayValues[] = new double[parameters.length];
            for(int i = 0; i < parameters.length; i++)
                displayValues[i] = parameters[i].getDisplayValueNumber();

            valueHistory = (double[][])ArrayUtils.add(valueHistory, displayValues);
        }
    }

    public ParameterStatistics[] getStatistics()
    {
        ParameterStatistics statistics[] = null;
        if(valueHistory != null)
        {
            // Transposing turns rows of sets into rows of parameters. After three sets of two
            // parameters, valueHistoryRev has two rows of three values each.
            double valueHistoryRev[][] = DoubleMatrix.transpose(valueHistory);
            int parameterSetsNum = valueHistoryRev.length;
            statistics = new ParameterStatistics[parameterSetsNum];
            for(int i = 0; i < parameterSetsNum; i++)
            {
                statistics[i] = new ParameterStatistics();
                statistics[i].mean = VisualNumerics.math.Statistics.average(valueHistoryRev[i]);
                statistics[i].std = VisualNumerics.math.Statistics.standardDeviation(valueHistoryRev[i]);
                statistics[i].minValue = VisualNumerics.math.Statistics.minimum(valueHistoryRev[i]);
                statistics[i].maxValue = VisualNumerics.math.Statistics.maximum(valueHistoryRev[i]);
                statistics[i].paramName = parameterSets[0][i].getName();
                statistics[i].signDigit = parameterSets[0][i].getSignDigit();
            }

        }
        // Null when no parameters were ever added.
        return statistics;
    }
}
