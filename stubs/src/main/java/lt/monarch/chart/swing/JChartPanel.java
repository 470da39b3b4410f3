// Stand-in for the Monarch Charts library (not served by any registry): the Swing panel that shows a chart view,
// passes the mouse to it and keeps the hot spot map filled while painting.
package lt.monarch.chart.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

import lt.monarch.chart.SimpleHotSpotMap;
import lt.monarch.chart.view.View;

public class JChartPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private final View view;
    private SimpleHotSpotMap hotSpotMap;

    public JChartPanel(View view) {
        this.view = view;
        view.setContainer(this);
        setBackground(Color.white);
        setPreferredSize(new Dimension(500, 350));
        MouseInputAdapter mouse = new MouseInputAdapter() {
            public void mousePressed(MouseEvent e) {
                JChartPanel.this.view.handleMouseEvent(e);
            }

            public void mouseReleased(MouseEvent e) {
                JChartPanel.this.view.handleMouseEvent(e);
            }

            public void mouseClicked(MouseEvent e) {
                JChartPanel.this.view.handleMouseEvent(e);
            }

            public void mouseDragged(MouseEvent e) {
                JChartPanel.this.view.handleMouseEvent(e);
            }

            public void mouseMoved(MouseEvent e) {
                JChartPanel.this.view.handleMouseEvent(e);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public void setHotSpotMap(SimpleHotSpotMap map) {
        hotSpotMap = map;
    }

    public SimpleHotSpotMap getHotSpotMap() {
        return hotSpotMap;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (hotSpotMap != null) {
            hotSpotMap.clear();
        }
        Insets in = getInsets();
        view.paint(g2, new Rectangle(in.left, in.top, getWidth() - in.left - in.right,
            getHeight() - in.top - in.bottom));
        g2.dispose();
    }
}
