// Stand-in for the Monarch Charts library (not served by any registry): a round marker (made by name too, so it keeps a public no-argument constructor).
package lt.monarch.chart.marker;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

public class DotMarker extends SimpleMarkerBase {

    protected Shape createShape(double x, double y, double size) {
        return new Ellipse2D.Double(x - size / 2, y - size / 2, size, size);
    }
}
