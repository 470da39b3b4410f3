package lordano.utils.chart;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;

import lt.monarch.chart.ChartPlugin;
import lt.monarch.chart.SimpleHotSpotMap;

/**
 * Chart plugin that pins the description of the point clicked on (from the hot spot map of the
 * chart panel) next to it; a click beside every point removes it.
 */
public class MarkerSelector extends ChartPlugin {
  private Object m_selected;
  private Point m_where;

  public void mouseClicked(MouseEvent e) {
    if (getChart() == null || e.getClickCount() != 1) {
      return;
    }
    SimpleHotSpotMap spots = getChart().getHotSpotMap();
    m_selected = spots == null ? null : spots.getObjectAt(e.getPoint());
    m_where = m_selected == null ? null : e.getPoint();
    getChart().repaint();
  }

  public void paint(Graphics2D g) {
    if (m_selected == null) {
      return;
    }
    String text = m_selected.toString();
    FontMetrics fm = g.getFontMetrics();
    int x = m_where.x + 6;
    int y = m_where.y - fm.getHeight() - 6;
    g.setColor(new Color(255, 255, 225));
    g.fillRect(x, y, fm.stringWidth(text) + 6, fm.getHeight() + 2);
    g.setColor(Color.black);
    g.drawRect(x, y, fm.stringWidth(text) + 6, fm.getHeight() + 2);
    g.drawString(text, x + 3, y + fm.getAscent() + 1);
  }
}
