// Stand-in for the Monarch Charts library (not served by any registry): a thing drawn inside the plot area of a
// chart (grid, axis, series); the chart hands it the plot rectangle to paint into.
package lt.monarch.chart;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import lt.monarch.chart.legend.LegendEntry;
import lt.monarch.chart.view.View;

public abstract class ChartObject {

    private View chart;

    public void setChart(View chart) {
        this.chart = chart;
    }

    public View getChart() {
        return chart;
    }

    public void repaint() {
        if (chart != null) {
            chart.repaint();
        }
    }

    public abstract void draw(Graphics2D g, Rectangle plot);

    /** The line of the legend for this object, or null when it has none. */
    public LegendEntry getLegendEntry() {
        return null;
    }
}
