// Stand-in for the Monarch Charts library (not served by any registry): a vertical axis, drawn at the left of the
// plot or, once the chart takes it as its right axis, at the right.
package lt.monarch.chart.chart2D;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import lt.monarch.chart.AxisMapper;

public class Axis2DY extends Axis2D {

    private boolean rightSide;

    public Axis2DY(AxisMapper mapper) {
        super(mapper);
    }

    void setRightSide(boolean rightSide) {
        this.rightSide = rightSide;
    }

    public void draw(Graphics2D g, Rectangle plot) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(Color.black);
        FontMetrics fm = g2.getFontMetrics();
        int x = rightSide ? plot.x + plot.width : plot.x;
        int tick = rightSide ? 5 : -5;
        g2.drawLine(x, plot.y, x, plot.y + plot.height);
        int widest = 0;
        for (double t : getVisibleRange().getTicks(1)) {
            double f = map(t);
            if (f < -1e-9 || f > 1 + 1e-9) {
                continue;
            }
            int y = (int) Math.round(plot.y + (1 - f) * plot.height);
            g2.drawLine(x, y, x + tick, y);
            String label = getLabel(t);
            int w = fm.stringWidth(label);
            widest = Math.max(widest, w);
            g2.drawString(label, rightSide ? x + 7 : x - 7 - w, y + fm.getAscent() / 2);
        }
        String title = getTitle();
        if (title != null) {
            int tx = rightSide ? x + 10 + widest + fm.getAscent() : x - 10 - widest - fm.getDescent();
            g2.translate(tx, plot.y + plot.height);
            g2.rotate(-Math.PI / 2);
            g2.drawString(title, titleOffset(plot.height, fm.stringWidth(title)), 0);
        }
        g2.dispose();
    }
}
