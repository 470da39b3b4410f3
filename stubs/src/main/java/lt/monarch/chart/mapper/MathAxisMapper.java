// Stand-in for the Monarch Charts library (not served by any registry): maps a range of values linearly onto an
// axis; the mapping is computed from the range and recomputed by updateMapping.
package lt.monarch.chart.mapper;

import lt.monarch.chart.AxisMapper;

public class MathAxisMapper implements AxisMapper {

    private final NormalizedMathRange range;
    private double offset;
    private double scale;

    public MathAxisMapper() {
        this(0, 1);
    }

    public MathAxisMapper(double min, double max) {
        range = new NormalizedMathRange(min, max);
        range.adjustSteps();
        computeMapping(range);
    }

    public void setRange(double min, double max) {
        range.setRange(min, max);
        range.adjustSteps();
        updateMapping();
    }

    public MathRange getRange() {
        return range;
    }

    public NormalizedMathRange getVisibleRange() {
        return range;
    }

    /** Recomputes the mapping after the range was changed directly. */
    public void updateMapping() {
        computeMapping(getVisibleRange());
    }

    private void computeMapping(MathRange visible) {
        offset = visible.getMin();
        scale = visible.getLength() != 0 ? 1 / visible.getLength() : 0;
    }

    public double map(double value) {
        return scale == 0 ? 0.5 : (value - offset) * scale;
    }

    public String getLabel(double value) {
        return getVisibleRange().format(value);
    }
}
