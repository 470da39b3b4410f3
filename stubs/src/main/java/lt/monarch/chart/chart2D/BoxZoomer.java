// Stand-in for the Monarch Charts library (not served by any registry): zooms a chart to the box dragged over its
// plot by narrowing the view ranges of the two axes' mappers; a double click shows all again.
package lt.monarch.chart.chart2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import lt.monarch.chart.ChartPlugin;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.mapper.MathRange;

public class BoxZoomer extends ChartPlugin {

    private final Axis2D xAxis;
    private final Axis2D yAxis;
    private Point start;
    private Rectangle box;

    public BoxZoomer(Axis2D xAxis, Axis2D yAxis) {
        this.xAxis = xAxis;
        this.yAxis = yAxis;
    }

    public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e) && getChart().getPlotBounds().contains(e.getPoint())) {
            start = e.getPoint();
            box = null;
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (start != null) {
            box = new Rectangle(start);
            box.add(e.getPoint());
            getChart().repaint();
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (start != null && box != null && box.width > 4 && box.height > 4) {
            Rectangle plot = getChart().getPlotBounds();
            Rectangle r = box.intersection(plot);
            zoom(xAxis, (r.x - plot.x) / (double) plot.width, (r.getMaxX() - plot.x) / plot.width);
            zoom(yAxis, (plot.getMaxY() - r.getMaxY()) / plot.height, (plot.getMaxY() - r.y) / plot.height);
        }
        start = null;
        box = null;
        getChart().repaint();
    }

    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            for (Axis2D axis : new Axis2D[] {xAxis, yAxis}) {
                MathRange view = viewRange(axis);
                if (view != null) {
                    view.setRange(0, 1);
                }
            }
        }
    }

    public void paint(Graphics2D g) {
        if (box != null) {
            g.setColor(Color.gray);
            g.draw(box);
        }
    }

    private static void zoom(Axis2D axis, double from, double to) {
        MathRange view = viewRange(axis);
        if (view != null) {
            double length = view.getLength();
            view.setRange(view.getMin() + from * length, view.getMin() + to * length);
        }
    }

    private static MathRange viewRange(Axis2D axis) {
        if (axis != null && axis.getMapper() instanceof ScrollableAxisMapper) {
            return ((ScrollableAxisMapper) axis.getMapper()).getViewRange();
        }
        return null;
    }
}
