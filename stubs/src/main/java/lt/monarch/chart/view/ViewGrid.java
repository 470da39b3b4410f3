// Stand-in for the Monarch Charts library (not served by any registry): lays views out in a grid of equal cells,
// row by row in the order they are added.
package lt.monarch.chart.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public class ViewGrid extends View {

    private final int rows;
    private final int columns;
    private final List<View> views = new ArrayList<View>();

    public ViewGrid(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
    }

    public void addView(View view) {
        views.add(view);
        adopt(view);
        repaint();
    }

    protected void draw(Graphics2D g, Rectangle area) {
        int w = area.width / columns;
        int h = area.height / rows;
        for (int i = 0; i < views.size() && i < rows * columns; i++) {
            views.get(i).paint(g, new Rectangle(area.x + (i % columns) * w, area.y + (i / columns) * h, w, h));
        }
    }

    public void handleMouseEvent(MouseEvent e) {
        for (View v : views) {
            dispatchTo(v, e);
        }
    }
}
