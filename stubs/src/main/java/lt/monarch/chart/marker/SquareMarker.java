// Stand-in for the Monarch Charts library (not served by any registry): a square marker (made by name too, so it keeps a public no-argument constructor).
package lt.monarch.chart.marker;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class SquareMarker extends SimpleMarkerBase {

    protected Shape createShape(double x, double y, double size) {
        return new Rectangle2D.Double(x - size / 2, y - size / 2, size, size);
    }
}
