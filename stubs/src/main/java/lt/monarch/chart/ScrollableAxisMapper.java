// Stand-in for the Monarch Charts library (not served by any registry): an axis mapper that shows part of its
// range; the view range holds the shown part as fractions (0..1) of the whole.
package lt.monarch.chart;

import lt.monarch.chart.mapper.MathRange;

public interface ScrollableAxisMapper extends AxisMapper {

    MathRange getViewRange();
}
