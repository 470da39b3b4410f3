// Stand-in for the Monarch Charts library (not served by any registry): tells that the points of a data model
// changed; the source is the model.
package lt.monarch.chart;

import java.util.EventObject;

public class ChartDataModelChangeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ChartDataModelChangeEvent(Object source) {
        super(source);
    }
}
