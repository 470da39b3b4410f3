package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import lt.monarch.chart.SimpleHotSpotMap;
import lt.monarch.chart.view.LabeledChart;

import lordano.ui.controls.CompareDataCntl;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.PrintableChartPanel;

/**
 * Window of chart tabs. Without arguments it is the stand-alone window of the comparison charts,
 * one tab per chart, and closing it closes the comparison. With a home component it shows that
 * component's tabs full screen and gives them back when disposed.
 */
public class CompareDataPlotDialog extends JFrame {

  private JTabbedPane m_tabs;
  private JComponent m_home;

  public CompareDataPlotDialog() {
    super("Compare Data Plots");
    UtilsLeo.setFrameIcon(this);
    m_tabs = new JTabbedPane();
    getContentPane().add(m_tabs, BorderLayout.CENTER);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        CompareDataCntl.instance().closePlotDialog();
      }
    });
    setSize(700, 500);
  }

  /**
   * Moves tabs out of home into this window, maximized; undecorated drops the window frame.
   */
  public CompareDataPlotDialog(JComponent home, JTabbedPane tabs, boolean undecorated) {
    super("Measured Data");
    UtilsLeo.setFrameIcon(this);
    m_home = home;
    m_tabs = tabs;
    home.remove(tabs);
    home.revalidate();
    home.repaint();
    getContentPane().add(tabs, BorderLayout.CENTER);
    setUndecorated(undecorated);
    pack();
    setExtendedState(MAXIMIZED_BOTH);
  }

  public void addChart(String name, LabeledChart chart) {
    PrintableChartPanel panel = new PrintableChartPanel(chart);
    panel.setHotSpotMap(new SimpleHotSpotMap());
    m_tabs.addTab(name, panel);
    m_tabs.setSelectedComponent(panel);
    validate();
  }

  /** An unknown name is ignored. */
  public void removeChart(String name) {
    int idx = m_tabs.indexOfTab(name);
    if (idx >= 0)
      m_tabs.removeTabAt(idx);
    validate();
  }

  public void dispose() {
    if (m_home != null && m_tabs.getParent() != m_home) {
      getContentPane().remove(m_tabs);
      m_home.add(m_tabs);
      m_home.revalidate();
      m_home.repaint();
    }
    super.dispose();
  }
}
