// Stand-in for the Monarch Charts library (not served by any registry): a part of a chart display that paints into
// the area it is given; views nest, and the outermost one sits in a JChartPanel.
package lt.monarch.chart.view;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import lt.monarch.chart.SimpleHotSpotMap;
import lt.monarch.chart.swing.JChartPanel;

public abstract class View {

    private View parent;
    private JComponent container;
    private Rectangle bounds = new Rectangle();

    public void paint(Graphics2D g, Rectangle area) {
        bounds = new Rectangle(area);
        draw(g, area);
    }

    protected abstract void draw(Graphics2D g, Rectangle area);

    /** The size wanted beside a chart within the available space. */
    public Dimension getPreferredSize(Graphics2D g, Dimension available) {
        return available;
    }

    public void handleMouseEvent(MouseEvent e) {
    }

    /** Passes a mouse event to an inner view under the mouse; drags and releases go to all. */
    protected void dispatchTo(View child, MouseEvent e) {
        if (child != null && (e.getID() == MouseEvent.MOUSE_DRAGGED || e.getID() == MouseEvent.MOUSE_RELEASED
            || child.bounds.contains(e.getPoint()))) {
            child.handleMouseEvent(e);
        }
    }

    protected void adopt(View child) {
        if (child != null) {
            child.parent = this;
        }
    }

    public void setContainer(JComponent container) {
        this.container = container;
    }

    public JComponent getContainer() {
        return parent != null ? parent.getContainer() : container;
    }

    public SimpleHotSpotMap getHotSpotMap() {
        JComponent c = getContainer();
        return c instanceof JChartPanel ? ((JChartPanel) c).getHotSpotMap() : null;
    }

    public void repaint() {
        JComponent c = getContainer();
        if (c != null) {
            c.repaint();
        }
    }
}
