// Stand-in for the Monarch Charts library (not served by any registry): base of data models that keeps their
// listeners and tells them of a change.
package lt.monarch.chart;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractChartDataModel implements ChartDataModel {

    private final List<ChartDataModelListener> listeners = new ArrayList<ChartDataModelListener>();

    public synchronized void addListener(ChartDataModelListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(ChartDataModelListener listener) {
        listeners.remove(listener);
    }

    public void fireChange() {
        ChartDataModelListener[] copy;
        synchronized (this) {
            copy = listeners.toArray(new ChartDataModelListener[0]);
        }
        ChartDataModelChangeEvent event = new ChartDataModelChangeEvent(this);
        for (ChartDataModelListener l : copy) {
            l.modelChanged(event);
        }
    }
}
