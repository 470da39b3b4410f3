// Stand-in for the Monarch Charts library (not served by any registry): one line of a legend: the name of a
// series with a short sample of its line and marker.
package lt.monarch.chart.legend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

import lt.monarch.chart.marker.SimpleMarkerBase;

public class LegendEntry {

    private final String name;
    private final Color color;
    private final Stroke stroke;
    private final SimpleMarkerBase marker;

    public LegendEntry(String name, Color color, Stroke stroke, SimpleMarkerBase marker) {
        this.name = name;
        this.color = color;
        this.stroke = stroke;
        this.marker = marker;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    /** Draws the sample of the given width, centred on the line y. */
    public void paintSymbol(Graphics2D g, int x, int y, int width) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(color);
        g2.setStroke(stroke);
        g2.drawLine(x, y, x + width, y);
        if (marker != null) {
            marker.draw(g2, x + width / 2.0, y);
        }
        g2.dispose();
    }
}
