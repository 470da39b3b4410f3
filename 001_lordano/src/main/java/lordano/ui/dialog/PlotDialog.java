/*
 * Draws chartable data as line series in a dialog with a Close button. setPlot clears the plot
 * panel and passes each non-null source to addSource, which turns row 0 into the shared x array
 * and each later row into a y series. The first source is drawn solid and the second dashed. The
 * title and x-axis title come from the first source. setPlot also packs the dialog, so call it
 * before showing.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.ElliChartable;

/**
 * Modal plot of chartable data: row 0 of a source holds the x values, every further row one
 * series. A second source, if given, is drawn dashed on the same axes.
 */
public class PlotDialog extends JDialog {

  private XYPlotPanel m_plot = new XYPlotPanel();

  public PlotDialog(Frame owner) {
    super(owner, true);
    setTitle("Plot");
    getContentPane().setLayout(new BorderLayout(2, 2));
    m_plot.setBorder(Constants.getBorder(2, ""));
    getContentPane().add(m_plot, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
    buttons.add(Handler.instance().createFullButton("Close", "Cancel_.gif", 106, 25,
        new String[] {"Closes the plot"}, new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            setVisible(false);
            dispose();
          }
        }, "close"));
    getContentPane().add(buttons, BorderLayout.SOUTH);
  }

  public void setPlot(ElliChartable data, ElliChartable second) {
    // Clearing first stops series from an earlier call from piling up when the same dialog is
    // reused.
    m_plot.clear();
    addSource(data, false);
    addSource(second, true);
    if (data != null) {
      setTitle(data.getName());
      m_plot.setXTitle(data.getXAxisTitle());
    }
    pack();
  }

  private void addSource(ElliChartable source, boolean dashed) {
    // A source with fewer than two rows has x values but no series, so it adds nothing.
    if (source == null || source.getNumRows() < 2)
      return;
    double[] x = toArray(source.getRow(0));
    // Series label i-1 names row i. With three rows, labels 0 and 1 go with rows 1 and 2, and both
    // share the x array of row 0.
    for (int i = 1; i < source.getNumRows(); i++)
      m_plot.addSeries(source.getSeriesLabel(i - 1), x, toArray(source.getRow(i)), dashed);
  }

  /** Missing or non-numeric items become NaN and are not drawn. */
  private static double[] toArray(Vector row) {
    // A null row gives an empty array, so its series has no points.
    double[] d = new double[row == null ? 0 : row.size()];
    for (int i = 0; i < d.length; i++) {
      Object o = row.get(i);
      d[i] = (o instanceof Number) ? ((Number) o).doubleValue() : Double.NaN;
    }
    return d;
  }

  public void setVisible(boolean flag) {
    // When showing, the dialog is centred only if visibleWindowAlt returns false. Hiding goes
    // straight to the superclass.
    if (!UtilsLeo.visibleWindowAlt(flag, this) && flag)
      UtilsLeo.centerDialog(this);
    super.setVisible(flag);
  }
}
