// Stand-in for the Monarch Charts library (not served by any registry): lets a scroll bar drive a range of
// fractions 0..1 (an axis view range): value and extent are the range times the maximum, and a
// change on either side is copied to the other.
package lt.monarch.chart.swing;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lt.monarch.chart.mapper.MathRange;

public class BoundedRangeModelAdapter extends DefaultBoundedRangeModel {

    private static final long serialVersionUID = 1L;
    private final MathRange range;
    private boolean copying;

    public BoundedRangeModelAdapter(MathRange range) {
        this.range = range;
        range.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                copyFromRange();
            }
        });
        copyFromRange();
    }

    public void setMaximum(int maximum) {
        copying = true;
        try {
            super.setMaximum(maximum);
        } finally {
            copying = false;
        }
        copyFromRange();
    }

    private void copyFromRange() {
        if (copying) {
            return;
        }
        copying = true;
        try {
            int max = getMaximum();
            int value = (int) Math.round(range.getMin() * max);
            int extent = (int) Math.round(range.getLength() * max);
            setRangeProperties(value, extent, 0, max, getValueIsAdjusting());
        } finally {
            copying = false;
        }
    }

    protected void fireStateChanged() {
        if (!copying && getMaximum() > 0) {
            copying = true;
            try {
                range.setRange((double) getValue() / getMaximum(), (double) (getValue() + getExtent()) / getMaximum());
            } finally {
                copying = false;
            }
        }
        super.fireStateChanged();
    }
}
