// Stand-in for the Monarch Charts library (not served by any registry): a marker drawn at each point of a series:
// a shape of dotSize pixels, filled and outlined in its colours.
package lt.monarch.chart.marker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

public abstract class SimpleMarkerBase {

    private int dotSize = 6;
    private Color fillColor = Color.black;
    private Color outlineColor = Color.black;

    public void setDotSize(int size) {
        dotSize = size;
    }

    public void setFillColor(Color color) {
        fillColor = color;
    }

    public void setOutlineColor(Color color) {
        outlineColor = color;
    }

    protected abstract Shape createShape(double x, double y, double size);

    public void draw(Graphics2D g, double x, double y) {
        Graphics2D g2 = (Graphics2D) g.create();
        Shape shape = createShape(x, y, dotSize);
        g2.setStroke(new BasicStroke(1f));
        g2.setColor(fillColor);
        g2.fill(shape);
        g2.setColor(outlineColor);
        g2.draw(shape);
        g2.dispose();
    }
}
