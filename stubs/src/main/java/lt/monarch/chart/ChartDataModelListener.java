// Stand-in for the Monarch Charts library (not served by any registry): hears of changes to a data model.
package lt.monarch.chart;

public interface ChartDataModelListener {

    void modelChanged(ChartDataModelChangeEvent event);
}
