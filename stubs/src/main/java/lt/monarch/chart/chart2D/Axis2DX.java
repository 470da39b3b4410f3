// Stand-in for the Monarch Charts library (not served by any registry): the horizontal axis along the bottom of the plot.
package lt.monarch.chart.chart2D;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import lt.monarch.chart.AxisMapper;

public class Axis2DX extends Axis2D {

    public Axis2DX(AxisMapper mapper) {
        super(mapper);
    }

    public void draw(Graphics2D g, Rectangle plot) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(Color.black);
        FontMetrics fm = g2.getFontMetrics();
        int y = plot.y + plot.height;
        g2.drawLine(plot.x, y, plot.x + plot.width, y);
        for (double t : getVisibleRange().getTicks(1)) {
            double f = map(t);
            if (f < -1e-9 || f > 1 + 1e-9) {
                continue;
            }
            int x = (int) Math.round(plot.x + f * plot.width);
            g2.drawLine(x, y, x, y + 5);
            String label = getLabel(t);
            g2.drawString(label, x - fm.stringWidth(label) / 2, y + 6 + fm.getAscent());
        }
        String title = getTitle();
        if (title != null) {
            g2.drawString(title, plot.x + titleOffset(plot.width, fm.stringWidth(title)),
                y + 10 + fm.getHeight() + fm.getAscent());
        }
        g2.dispose();
    }
}
