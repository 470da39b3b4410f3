// Stand-in for the Monarch Charts library (not served by any registry): the screen spots of the drawn points with
// their descriptions, filled while a chart panel paints and read for tool tips.
package lt.monarch.chart;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class SimpleHotSpotMap {

    private final List<Shape> shapes = new ArrayList<Shape>();
    private final List<Object> objects = new ArrayList<Object>();

    public synchronized void clear() {
        shapes.clear();
        objects.clear();
    }

    public synchronized void addHotSpot(Shape shape, Object object) {
        shapes.add(shape);
        objects.add(object);
    }

    /** The object of the last added spot containing the point (drawn on top), or null. */
    public synchronized Object getObjectAt(Point2D p) {
        for (int i = shapes.size() - 1; i >= 0; i--) {
            if (shapes.get(i).contains(p)) {
                return objects.get(i);
            }
        }
        return null;
    }
}
