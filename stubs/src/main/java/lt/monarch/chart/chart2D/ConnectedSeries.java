// Stand-in for the Monarch Charts library (not served by any registry): a series drawn as a line through the
// points of its data model, with an optional marker at each point; repaints when the model changes.
package lt.monarch.chart.chart2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.ChartDataModel;
import lt.monarch.chart.ChartDataModelChangeEvent;
import lt.monarch.chart.ChartDataModelListener;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.SimpleHotSpotMap;
import lt.monarch.chart.legend.LegendEntry;
import lt.monarch.chart.marker.SimpleMarkerBase;

public class ConnectedSeries extends ChartObject implements ChartDataModelListener {

    protected final ChartDataModel model;
    protected final AxisMapper xMapper;
    protected final AxisMapper yMapper;
    protected final PlaneMapper2D plane = new PlaneMapper2D();
    private String name;
    private Color lineColor = Color.black;
    private Stroke stroke = new BasicStroke(1f);
    private SimpleMarkerBase marker;

    /** The mappers may be axes of the chart or bare mappers. */
    public ConnectedSeries(ChartDataModel model, AxisMapper xMapper, AxisMapper yMapper) {
        this.model = model;
        this.xMapper = xMapper;
        this.yMapper = yMapper;
        model.addListener(this);
    }

    public void modelChanged(ChartDataModelChangeEvent event) {
        repaint();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLineColor(Color color) {
        lineColor = color;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    public void showMarkers(SimpleMarkerBase marker) {
        this.marker = marker;
    }

    public LegendEntry getLegendEntry() {
        return new LegendEntry(name, lineColor, stroke, marker);
    }

    public void draw(Graphics2D g, Rectangle plot) {
        if (xMapper == null || yMapper == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        g2.clip(plot);
        int n = model.getPointCount();
        Point2D[] points = new Point2D[n];
        Path2D path = new Path2D.Double();
        boolean penDown = false;
        for (int i = 0; i < n; i++) {
            double x = model.getXValue(i);
            double y = model.getYValue(i);
            if (Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x) || Double.isInfinite(y)) {
                penDown = false;
                continue;
            }
            points[i] = plane.map(xMapper.map(x), yMapper.map(y), plot);
            if (penDown) {
                path.lineTo(points[i].getX(), points[i].getY());
            } else {
                path.moveTo(points[i].getX(), points[i].getY());
                penDown = true;
            }
        }
        g2.setColor(lineColor);
        g2.setStroke(stroke);
        g2.draw(path);
        SimpleHotSpotMap spots = getChart() == null ? null : getChart().getHotSpotMap();
        for (int i = 0; i < n; i++) {
            Point2D p = points[i];
            if (p == null) {
                continue;
            }
            if (marker != null) {
                marker.draw(g2, p.getX(), p.getY());
            }
            if (spots != null && plot.contains(p)) {
                spots.addHotSpot(new Rectangle2D.Double(p.getX() - 4, p.getY() - 4, 8, 8), name + ": "
                    + xMapper.getLabel(model.getXValue(i)) + ", " + yMapper.getLabel(model.getYValue(i)));
            }
        }
        g2.dispose();
    }
}
