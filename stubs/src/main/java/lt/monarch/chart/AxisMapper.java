// Stand-in for the Monarch Charts library (not served by any registry): maps data values of one axis to positions
// along it, 0 at the start of the visible range and 1 at its end.
package lt.monarch.chart;

import lt.monarch.chart.mapper.NormalizedMathRange;

public interface AxisMapper {

    double map(double value);

    NormalizedMathRange getVisibleRange();

    /** Text of a tick label for the value. */
    String getLabel(double value);
}
