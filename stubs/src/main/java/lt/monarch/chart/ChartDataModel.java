// Stand-in for the Monarch Charts library (not served by any registry): the points of one series, read by the
// series that draws them; listeners hear when the points change.
package lt.monarch.chart;

public interface ChartDataModel {

    int getPointCount();

    double getXValue(int index);

    double getYValue(int index);

    void addListener(ChartDataModelListener listener);

    void removeListener(ChartDataModelListener listener);
}
