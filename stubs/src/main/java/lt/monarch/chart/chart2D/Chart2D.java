// Stand-in for the Monarch Charts library (not served by any registry): a 2D chart view: draws its objects (grid,
// axes, series) in order over a plot area framed by margins for the axes, then its plugins.
package lt.monarch.chart.chart2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import lt.monarch.chart.ChartObject;
import lt.monarch.chart.ChartPlugin;
import lt.monarch.chart.legend.LegendEntry;
import lt.monarch.chart.view.View;

public class Chart2D extends View {

    private ChartObject[] objects = new ChartObject[0];
    private final List<ChartPlugin> plugins = new ArrayList<ChartPlugin>();
    private Axis2DX xAxis;
    private Axis2DY leftYAxis;
    private Axis2DY rightYAxis;
    private Rectangle plot = new Rectangle();

    /** Null entries are skipped. */
    public void setObjects(ChartObject[] objects) {
        this.objects = objects == null ? new ChartObject[0] : objects.clone();
        for (ChartObject o : this.objects) {
            if (o != null) {
                o.setChart(this);
            }
        }
        repaint();
    }

    public void setXAxis(Axis2DX axis) {
        xAxis = axis;
    }

    public void setYAxis(Axis2DY axis) {
        setLeftYAxis(axis);
    }

    public void setLeftYAxis(Axis2DY axis) {
        leftYAxis = axis;
        if (axis != null) {
            axis.setRightSide(false);
        }
    }

    public void setRightYAxis(Axis2DY axis) {
        rightYAxis = axis;
        if (axis != null) {
            axis.setRightSide(true);
        }
    }

    /** A null plugin is ignored. */
    public void addPlugin(ChartPlugin plugin) {
        if (plugin != null) {
            plugin.setChart(this);
            plugins.add(plugin);
        }
    }

    public void removeBoxZoomer() {
        plugins.removeIf(p -> p instanceof BoxZoomer);
    }

    /** One entry per object that has one (the series), in drawing order. */
    public LegendEntry[] createLegendEntries() {
        List<LegendEntry> entries = new ArrayList<LegendEntry>();
        for (ChartObject o : objects) {
            LegendEntry e = o == null ? null : o.getLegendEntry();
            if (e != null) {
                entries.add(e);
            }
        }
        return entries.toArray(new LegendEntry[0]);
    }

    /** The plot area of the last painting. */
    public Rectangle getPlotBounds() {
        return plot;
    }

    protected void draw(Graphics2D g, Rectangle area) {
        int left = 70;
        int right = rightYAxis != null ? 70 : 15;
        plot = new Rectangle(area.x + left, area.y + 10, Math.max(1, area.width - left - right),
            Math.max(1, area.height - 10 - 45));
        g.setColor(Color.white);
        g.fill(plot);
        for (ChartObject o : objects) {
            if (o != null) {
                o.draw(g, plot);
            }
        }
        for (ChartPlugin p : plugins) {
            p.paint(g);
        }
    }

    public void handleMouseEvent(MouseEvent e) {
        for (ChartPlugin p : plugins.toArray(new ChartPlugin[0])) {
            p.dispatch(e);
        }
    }
}
