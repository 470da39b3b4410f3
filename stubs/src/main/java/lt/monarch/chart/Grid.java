// Stand-in for the Monarch Charts library (not served by any registry): grid lines across the plot at the ticks of
// the two mappers, each tick step split into "depth" parts.
package lt.monarch.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

import lt.monarch.chart.chart2D.PlaneMapper2D;

public class Grid extends ChartObject {

    private final PlaneMapper2D plane;
    private final AxisMapper xMapper;
    private final AxisMapper yMapper;
    private Color gridColor = Color.lightGray;
    private int xDepth = 1;
    private int yDepth = 1;

    public Grid(PlaneMapper2D plane, AxisMapper xMapper, AxisMapper yMapper) {
        this.plane = plane;
        this.xMapper = xMapper;
        this.yMapper = yMapper;
    }

    public void setGridColor(Color color) {
        gridColor = color;
    }

    public void setXGridDepth(int depth) {
        xDepth = depth;
    }

    public void setYGridDepth(int depth) {
        yDepth = depth;
    }

    public void draw(Graphics2D g, Rectangle plot) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(gridColor);
        g2.setStroke(new BasicStroke(0.5f));
        if (xMapper != null) {
            for (double t : xMapper.getVisibleRange().getTicks(xDepth)) {
                double f = xMapper.map(t);
                if (f >= 0 && f <= 1) {
                    g2.draw(new Line2D.Double(plane.map(f, 0, plot), plane.map(f, 1, plot)));
                }
            }
        }
        if (yMapper != null) {
            for (double t : yMapper.getVisibleRange().getTicks(yDepth)) {
                double f = yMapper.map(t);
                if (f >= 0 && f <= 1) {
                    g2.draw(new Line2D.Double(plane.map(0, f, plot), plane.map(1, f, plot)));
                }
            }
        }
        g2.dispose();
    }
}
