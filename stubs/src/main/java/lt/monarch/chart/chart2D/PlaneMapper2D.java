// Stand-in for the Monarch Charts library (not served by any registry): turns a pair of axis positions (0..1 each,
// y upward) into a point of the plot rectangle.
package lt.monarch.chart.chart2D;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

public class PlaneMapper2D {

    public Point2D map(double fx, double fy, Rectangle plot) {
        return new Point2D.Double(plot.x + fx * plot.width, plot.y + (1 - fy) * plot.height);
    }
}
