// Stand-in for the Monarch Charts library (not served by any registry): a helper attached to a chart that reacts to
// the mouse over it and may paint over the finished chart.
package lt.monarch.chart;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

import lt.monarch.chart.chart2D.Chart2D;

public abstract class ChartPlugin extends MouseInputAdapter {

    private Chart2D chart;

    public void setChart(Chart2D chart) {
        this.chart = chart;
    }

    public Chart2D getChart() {
        return chart;
    }

    public void paint(Graphics2D g) {
    }

    public void dispatch(MouseEvent e) {
        switch (e.getID()) {
        case MouseEvent.MOUSE_PRESSED: mousePressed(e); break;
        case MouseEvent.MOUSE_RELEASED: mouseReleased(e); break;
        case MouseEvent.MOUSE_CLICKED: mouseClicked(e); break;
        case MouseEvent.MOUSE_DRAGGED: mouseDragged(e); break;
        case MouseEvent.MOUSE_MOVED: mouseMoved(e); break;
        default: break;
        }
    }
}
