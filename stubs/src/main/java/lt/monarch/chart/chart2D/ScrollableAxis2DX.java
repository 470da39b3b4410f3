// Stand-in for the Monarch Charts library (not served by any registry): the horizontal axis over a scrollable mapper.
package lt.monarch.chart.chart2D;

import lt.monarch.chart.ScrollableAxisMapper;

public class ScrollableAxis2DX extends Axis2DX {

    public ScrollableAxis2DX(ScrollableAxisMapper mapper) {
        super(mapper);
    }
}
