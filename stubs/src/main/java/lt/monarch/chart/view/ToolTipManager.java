// Stand-in for the Monarch Charts library (not served by any registry): shows as tool tip the description of the
// point under the mouse, from the hot spot map of the chart panel.
package lt.monarch.chart.view;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import lt.monarch.chart.ChartPlugin;
import lt.monarch.chart.SimpleHotSpotMap;

public class ToolTipManager extends ChartPlugin {

    public void mouseMoved(MouseEvent e) {
        if (getChart() == null) {
            return;
        }
        SimpleHotSpotMap spots = getChart().getHotSpotMap();
        JComponent panel = getChart().getContainer();
        if (spots != null && panel != null) {
            Object spot = spots.getObjectAt(e.getPoint());
            panel.setToolTipText(spot == null ? null : spot.toString());
        }
    }
}
