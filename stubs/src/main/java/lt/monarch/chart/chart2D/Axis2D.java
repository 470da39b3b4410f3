// Stand-in for the Monarch Charts library (not served by any registry): an axis of a 2D chart: draws its mapper's
// ticks and labels with a title, and maps values as its mapper does.
package lt.monarch.chart.chart2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.mapper.NormalizedMathRange;

public abstract class Axis2D extends ChartObject implements AxisMapper {

    private final AxisMapper mapper;
    private String title = "";
    private int titlePosition = 1;

    protected Axis2D(AxisMapper mapper) {
        this.mapper = mapper;
        if (mapper instanceof ScrollableAxisMapper) {
            ((ScrollableAxisMapper) mapper).getViewRange().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    repaint();
                }
            });
        }
    }

    public AxisMapper getMapper() {
        return mapper;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** 0 puts the title at the start of the axis, 1 in the middle, 2 at the end. */
    public void setTitlePosition(int position) {
        titlePosition = position;
    }

    protected int titleOffset(int length, int textWidth) {
        switch (titlePosition) {
        case 0: return 0;
        case 2: return length - textWidth;
        default: return (length - textWidth) / 2;
        }
    }

    public double map(double value) {
        return mapper.map(value);
    }

    public NormalizedMathRange getVisibleRange() {
        return mapper.getVisibleRange();
    }

    public String getLabel(double value) {
        return mapper.getLabel(value);
    }
}
