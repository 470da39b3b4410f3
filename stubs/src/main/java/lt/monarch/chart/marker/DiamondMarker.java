// Stand-in for the Monarch Charts library (not served by any registry): a diamond marker (made by name too, so it keeps a public no-argument constructor).
package lt.monarch.chart.marker;

import java.awt.Shape;
import java.awt.geom.Path2D;

public class DiamondMarker extends SimpleMarkerBase {

    protected Shape createShape(double x, double y, double size) {
        Path2D.Double p = new Path2D.Double();
        double h = size / 2;
        p.moveTo(x, y - h);
        p.lineTo(x + h, y);
        p.lineTo(x, y + h);
        p.lineTo(x - h, y);
        p.closePath();
        return p;
    }
}
