// Stand-in for the Monarch Charts library (not served by any registry): a range of numbers (min..max) whose change
// listeners hear every new setting.
package lt.monarch.chart.mapper;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MathRange {

    private double min;
    private double max;
    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    public MathRange(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getLength() {
        return max - min;
    }

    public void setRange(double min, double max) {
        if (min == this.min && max == this.max) {
            return;
        }
        this.min = min;
        this.max = max;
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners.toArray(new ChangeListener[0])) {
            l.stateChanged(e);
        }
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }
}
