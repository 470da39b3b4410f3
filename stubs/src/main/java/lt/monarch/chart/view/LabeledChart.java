// Stand-in for the Monarch Charts library (not served by any registry): a chart with a title above it and optional
// views (e.g. a legend) on its four sides; "overlap" is the percentage of a side view laid over
// the chart instead of beside it.
package lt.monarch.chart.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class LabeledChart extends View {

    private static final int TOP = 0;
    private static final int BOTTOM = 1;
    private static final int LEFT = 2;
    private static final int RIGHT = 3;

    private final View chart;
    private String title;
    private final View[] sides = new View[4];
    private final int[] overlaps = new int[4];

    public LabeledChart(View chart) {
        this.chart = chart;
        adopt(chart);
    }

    public void setTitle(String title) {
        this.title = title;
        repaint();
    }

    public void setBottomView(View view) {
        setSide(BOTTOM, view, 0);
    }

    public void setBottomView(View view, int overlap) {
        setSide(BOTTOM, view, overlap);
    }

    public void setTopView(View view, int overlap) {
        setSide(TOP, view, overlap);
    }

    public void setLeftView(View view, int overlap) {
        setSide(LEFT, view, overlap);
    }

    public void setRightView(View view, int overlap) {
        setSide(RIGHT, view, overlap);
    }

    public void removeView(View view) {
        for (int i = 0; i < sides.length; i++) {
            if (sides[i] == view) {
                sides[i] = null;
            }
        }
        repaint();
    }

    private void setSide(int side, View view, int overlap) {
        sides[side] = view;
        overlaps[side] = overlap;
        adopt(view);
        repaint();
    }

    protected void draw(Graphics2D g, Rectangle area) {
        Rectangle r = new Rectangle(area);
        if (title != null && title.length() > 0) {
            Font font = g.getFont();
            g.setFont(font.deriveFont(Font.BOLD, font.getSize2D() + 2));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.black);
            g.drawString(title, r.x + (r.width - fm.stringWidth(title)) / 2, r.y + 4 + fm.getAscent());
            r.y += fm.getHeight() + 8;
            r.height -= fm.getHeight() + 8;
            g.setFont(font);
        }
        Rectangle[] places = new Rectangle[4];
        for (int s = 0; s < 4; s++) {
            if (sides[s] == null) {
                continue;
            }
            Dimension d = sides[s].getPreferredSize(g, r.getSize());
            int size = s == TOP || s == BOTTOM ? Math.min(d.height, r.height / 2) : Math.min(d.width, r.width / 2);
            int taken = size - size * overlaps[s] / 100;
            switch (s) {
            case TOP:
                places[s] = new Rectangle(r.x, r.y, r.width, size);
                r.y += taken;
                r.height -= taken;
                break;
            case BOTTOM:
                places[s] = new Rectangle(r.x, r.y + r.height - size, r.width, size);
                r.height -= taken;
                break;
            case LEFT:
                places[s] = new Rectangle(r.x, r.y, size, r.height);
                r.x += taken;
                r.width -= taken;
                break;
            default:
                places[s] = new Rectangle(r.x + r.width - size, r.y, size, r.height);
                r.width -= taken;
            }
        }
        chart.paint(g, r);
        for (int s = 0; s < 4; s++) {
            if (places[s] != null) {
                sides[s].paint(g, places[s]);
            }
        }
    }

    public void handleMouseEvent(MouseEvent e) {
        dispatchTo(chart, e);
        for (View side : sides) {
            dispatchTo(side, e);
        }
    }
}
