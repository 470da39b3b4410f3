// Stand-in for the Monarch Charts library (not served by any registry): a linear mapper over a whole range of which
// the view range (fractions 0..1 of the whole) is shown; scrolling and zooming move the view.
package lt.monarch.chart.mapper;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lt.monarch.chart.ScrollableAxisMapper;

public class ScrollableMathAxisMapper extends MathAxisMapper implements ScrollableAxisMapper {

    private final MathRange viewRange = new MathRange(0, 1);
    private final NormalizedMathRange visible;

    public ScrollableMathAxisMapper(double min, double max) {
        super(min, max);
        visible = new NormalizedMathRange(min, max);
        visible.adjustSteps();
        viewRange.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateMapping();
            }
        });
        updateMapping();
    }

    public MathRange getViewRange() {
        return viewRange;
    }

    /** The shown part of the whole range; its steps are adjusted when the view moves. */
    public NormalizedMathRange getVisibleRange() {
        MathRange whole = getRange();
        double min = whole.getMin() + viewRange.getMin() * whole.getLength();
        double max = whole.getMin() + viewRange.getMax() * whole.getLength();
        if (min != visible.getMin() || max != visible.getMax()) {
            visible.setRange(min, max);
            visible.adjustSteps();
        }
        return visible;
    }

    /** Shows the values min..max by moving the view range. */
    public void setVisibleRange(double min, double max) {
        MathRange whole = getRange();
        if (whole.getLength() != 0) {
            viewRange.setRange((min - whole.getMin()) / whole.getLength(),
                (max - whole.getMin()) / whole.getLength());
        }
    }
}
