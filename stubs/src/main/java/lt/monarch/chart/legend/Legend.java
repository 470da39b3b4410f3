// Stand-in for the Monarch Charts library (not served by any registry): a view listing the names of a chart's
// series in up to maxColumns columns.
package lt.monarch.chart.legend;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.view.View;

public class Legend extends View {

    private static final int SYMBOL = 24;
    private final List<LegendEntry> entries = new ArrayList<LegendEntry>();
    private int maxColumns = 4;

    /** Starts with the entries of the chart as it is now. */
    public Legend(Chart2D chart) {
        addEntries(chart.createLegendEntries());
    }

    public void setMaxColumns(int columns) {
        maxColumns = columns;
        repaint();
    }

    public void removeAllEntries() {
        entries.clear();
        repaint();
    }

    public void addEntries(LegendEntry[] added) {
        entries.addAll(Arrays.asList(added));
        repaint();
    }

    private int cellWidth(FontMetrics fm) {
        int widest = 0;
        for (LegendEntry e : entries) {
            widest = Math.max(widest, fm.stringWidth(e.getName()));
        }
        return SYMBOL + 12 + widest;
    }

    private int columns(FontMetrics fm, int width) {
        int fit = Math.max(1, width / cellWidth(fm));
        return Math.max(1, Math.min(Math.min(maxColumns, entries.size()), fit));
    }

    public Dimension getPreferredSize(Graphics2D g, Dimension available) {
        if (entries.isEmpty()) {
            return new Dimension(0, 0);
        }
        FontMetrics fm = g.getFontMetrics();
        int cols = columns(fm, available.width);
        int rows = (entries.size() + cols - 1) / cols;
        return new Dimension(cols * cellWidth(fm) + 8, rows * (fm.getHeight() + 4) + 8);
    }

    protected void draw(Graphics2D g, Rectangle area) {
        if (entries.isEmpty()) {
            return;
        }
        FontMetrics fm = g.getFontMetrics();
        int cols = columns(fm, area.width);
        int cell = cellWidth(fm);
        int row = fm.getHeight() + 4;
        for (int i = 0; i < entries.size(); i++) {
            LegendEntry e = entries.get(i);
            int x = area.x + 4 + (i % cols) * cell;
            int y = area.y + 4 + (i / cols) * row;
            e.paintSymbol(g, x, y + row / 2, SYMBOL);
            g.setColor(Color.black);
            g.drawString(e.getName(), x + SYMBOL + 6, y + 2 + fm.getAscent());
        }
    }
}
