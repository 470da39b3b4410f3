/*
 * Fits one filmstack to each loaded measurement in turn. Measurements come from addMeasurement or
 * from the Load Files button. Run starts BatchRunner on its own thread with a progress monitor
 * whose stop button, like Close, sets m_stop, so the batch ends after the fit in progress. Each
 * successful fit adds a Statistics record and posts a ResultRow to the event thread, which appends
 * a table row and redraws the trend of the parameter chosen in cb_param. Save and Cache use
 * m_stats only once no batch runs, and Expand Plot moves the trend panel into a modal window until
 * that window closes.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Marquardt;
import lordano.core.Math.Parameter;
import lordano.core.Math.Statistics;
import lordano.ui.controls.OptimizationCntl;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.parse.BatchDataFileWriter;
import lordano.utils.parse.FileReadException;
import lordano.utils.parse.FileReaderUtil;

/**
 * Production batch: fits one filmstack to each of a list of measurements in turn. Every result
 * is a row of the results table and a point of the trend plot of a chosen parameter, and is
 * collected in a Statistics record that can be saved as a batch results file or cached for the
 * compare data center. The trend plot can be moved to its own window (TrendWindowOpener).
 */
public class BatchRunDialog extends JDialog {

  private static Category logger = Category.getInstance(BatchRunDialog.class.getName());

  private FilmStack m_flm;
  private List m_names = new ArrayList();
  private List m_spectra = new ArrayList();
  private Statistics m_stats;
  /**
   * Written by the batch thread and by the event thread (Close, the monitor's stop button), hence
   * volatile; m_stop is read before each measurement.
   */
  private volatile boolean m_stop;
  /**
   * True from startBatch until the batch thread leaves its loop; while it is set, addMeasurement
   * ignores new data and Save and Cache refuse.
   */
  private volatile boolean m_running;

  private DefaultTableModel m_tableModel = new DefaultTableModel();
  private JLabel lbl_info = new JLabel();
  private JComboBox cb_param;
  private XYPlotPanel m_plot = new XYPlotPanel();
  private JPanel m_trendPlot;
  private JPanel m_plotContainer;
  private GridBagLayout m_gridBag;
  private GridBagConstraints m_constraints;
  private JDialog m_trendDialog;

  /** Non-modal; the filmstack is copied for every fit. */
  public BatchRunDialog(FilmStack filmstack) {
    super(UtilsLeo.getFrame(), "Batch Calculation", false);
    m_flm = filmstack;
    buildLayout();
    updateInfo();
  }

  private void buildLayout() {
    ButtonAction action = new ButtonAction();
    getContentPane().setLayout(new BorderLayout(2, 2));
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
    buttons.setBorder(Constants.getBorder(2, ""));
    // Each row is label, action command and one or more tooltip lines; the tooltips are everything
    // after the second element, so the Cache row gives two.
    String[][] b = {{"Load Files", "load", "Adds measurement files to the batch"},
        {"Run", "run", "Fits the filmstack to every measurement"},
        {"Save", "save", "Saves the results to a text file"},
        {"Cache", "cache", "Keeps the results in the cache", "For the compare data center"},
        {"Expand Plot", "expand", "Shows the trend plot in its own window"},
        {"Close", "close", "Closes the dialog"}};
    for (int i = 0; i < b.length; i++) {
      String[] tips = new String[b[i].length - 2];
      System.arraycopy(b[i], 2, tips, 0, tips.length);
      // the trend plot window has its own listener
      ActionListener listener = b[i][1].equals("expand") ? new TrendWindowOpener(this)
          : action;
      buttons.add(Handler.instance().createFullButton(b[i][0], null, 100, 25, tips, listener, b[i][1]));
    }
    buttons.add(lbl_info);
    getContentPane().add(buttons, BorderLayout.NORTH);

    m_gridBag = new GridBagLayout();
    m_plotContainer = new JPanel(m_gridBag);
    // The results table spans columns 0 and 1 of row 0 and takes extra space in both directions.
    m_constraints = new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
    JTable table = new JTable(m_tableModel);
    table.getTableHeader().setBackground(Handler.instance().getButtonBackground());
    table.getTableHeader().setFont(Constants.title_font);
    Component results = Handler.instance().createScrolledComponent(450, 300, table, "Results");
    m_gridBag.setConstraints(results, m_constraints);
    m_plotContainer.add(results);

    m_trendPlot = new JPanel(new BorderLayout());
    m_trendPlot.setBorder(Constants.getBorder(1, "Trend"));
    cb_param = Handler.instance().createComboBox(150, 22, new String[] {"Parameter of the trend plot"});
    cb_param.setActionCommand("param");
    cb_param.addActionListener(action);
    m_trendPlot.add(cb_param, BorderLayout.NORTH);
    m_plot.setXTitle("Measurement");
    m_trendPlot.add(m_plot, BorderLayout.CENTER);
    // the trend plot is placed last, so the shared constraints keep its fill and weights for
    // TrendWindowOpener, which puts it back at column 2
    m_constraints.gridx = 2;
    m_constraints.gridwidth = 1;
    m_gridBag.setConstraints(m_trendPlot, m_constraints);
    m_plotContainer.add(m_trendPlot);
    getContentPane().add(m_plotContainer, BorderLayout.CENTER);
    pack();
  }

  /** Measurements can be added while no batch runs. */
  public void addMeasurement(String name, ElliSpectrum[] spectra) {
    // Dropped silently while a batch runs, so the lists BatchRunner walks do not change under it,
    // and also when there are no spectra.
    if (m_running || spectra == null || spectra.length == 0)
      return;
    m_names.add(name);
    m_spectra.add(spectra);
    updateInfo();
  }

  private void updateInfo() {
    lbl_info.setText("Filmstack: " + (m_flm == null ? "none" : m_flm.getName()) + "   Measurements: "
        + m_names.size());
  }

  /** Every measurement of every file; a file holding several gets them numbered. */
  private void loadFiles() {
    File[] files = Handler.instance().listDirectory(Constants.getBatchMesDirectory(),
        "Select batch measurement files", null);
    if (files == null)
      return;
    // The folder of the first chosen file is stored in the cache as the batch measurement
    // directory.
    if (files.length > 0 && files[0].getParent() != null)
      CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY, Cache.BATCH_MES_DIR,
          files[0].getParent());
    FileReaderUtil reader = new FileReaderUtil();
    for (int i = 0; i < files.length; i++) {
      try {
        Vector meas = reader.readMesFileGeneral(files[i]);
        // A file with one measurement keeps the file name; a.txt holding three becomes a.txt_0,
        // a.txt_1 and a.txt_2.
        for (int j = 0; meas != null && j < meas.size(); j++)
          addMeasurement(meas.size() == 1 ? files[i].getName() : files[i].getName() + "_" + j,
              (ElliSpectrum[]) meas.get(j));
      } catch (FileReadException e) {
        logger.error("Problem reading batch file " + files[i].getPath(), e);
        // A file that cannot be read is reported and skipped; the remaining files are still read.
        Handler.instance().popMessage(new String[] {"Cannot read " + files[i].getName(),
            e.getMsg(), "The file is skipped"}, "Measurement File Error", "error");
      }
    }
  }

  private void startBatch() {
    if (m_running)
      return;
    if (m_flm == null || m_spectra.isEmpty()) {
      Handler.instance().popMessage(new String[] {"A filmstack and at least one measurement are needed",
          "Please load the measurement files and try again"}, "Nothing to calculate", "warning");
      return;
    }
    // Set on the event thread before the thread starts, so a second Run click in between returns
    // at once.
    m_running = true;
    m_stop = false;
    m_stats = new Statistics();
    m_stats.setName(m_flm.getName());
    // Clearing the columns makes the first ResultRow of this batch build them again from its
    // parameters.
    m_tableModel.setRowCount(0);
    m_tableModel.setColumnCount(0);
    cb_param.removeAllItems();
    m_plot.clear();
    new Thread(new BatchRunner(), "batch_run").start();
  }

  /** Fits the measurements one after the other until done or stopped. */
  class BatchRunner implements Runnable, ActionListener {
    public void actionPerformed(ActionEvent e) {
      m_stop = true;
    }

    public void run() {
      MultipleCalculationMonitor monitor = new MultipleCalculationMonitor("Batch Calculation");
      // One progress step per measurement; updateProgress runs after failed fits too, so the bar
      // reaches its maximum unless the batch is stopped.
      monitor.setMaximum(m_spectra.size());
      monitor.addActionListener(this);
      new Thread(monitor, "batch_monitor").start();
      int failed = 0;
      // m_stop is checked only here, so a stop takes effect after the current fit finishes.
      for (int i = 0; i < m_spectra.size() && !m_stop; i++) {
        String name = (String) m_names.get(i);
        try {
          // Each fit starts from a clone of m_flm, so m_flm itself is never handed to the
          // optimizer.
          OptimizationCntl cntl = new OptimizationCntl((FilmStack) m_flm.clone(),
              (ElliSpectrum[]) m_spectra.get(i));
          // Results go to the table and the trend plot, so the fit's own drawing into the
          // comparison charts is switched off.
          cntl.setPlotNone(true);
          Marquardt fit = cntl.optimize();
          Vector params = cntl.getParameters();
          // The record label is the one-based position and the name: the third measurement, a.txt,
          // gives 3_a.txt.
          m_stats.calculate(params, cntl.getFilmstack().getName(), (i + 1) + "_" + name,
              fit.confLimits(), fit.chiSq());
          // The row is built on the event thread; the MSE shown is the square root of chi-square,
          // so 0.04 gives 0.2.
          SwingUtilities.invokeLater(new ResultRow(name, params, Math.sqrt(fit.chiSq())));
        } catch (Throwable t) {
          failed++;
          logger.error("Batch calculation failed for " + name, t);
        }
        monitor.updateProgress(i + 1);
      }
      monitor.stopProgressMonitor();
      // Cleared once the loop ends, whether it finished, was stopped or had failures.
      m_running = false;
      if (failed > 0)
        Handler.instance().popMessage(new String[] {failed + " measurement(s) could not be calculated",
            "Please check the log file for details"}, "Batch calculation", "warning");
    }
  }

  /** Appends one result to the table, the first also sets the columns, and redraws the trend. */
  class ResultRow implements Runnable {
    private String m_name;
    private Vector m_params;
    private double m_mse;

    ResultRow(String name, Vector params, double mse) {
      m_name = name;
      m_params = params;
      m_mse = mse;
    }

    public void run() {
      // Columns are set from the first result of a batch; later rows assume the same parameters in
      // the same order.
      if (m_tableModel.getColumnCount() == 0) {
        m_tableModel.addColumn("Measurement");
        m_tableModel.addColumn("MSE");
        for (int i = 0; i < m_params.size(); i++) {
          String pName = ((Parameter) m_params.get(i)).getName();
          m_tableModel.addColumn(pName);
          m_tableModel.addColumn("+/- CI");
          cb_param.addItem(pName);
        }
      }
      // Two cells for name and MSE, then value and CI per parameter: with three parameters the row
      // has 8 cells, parameter i at 2 + 2i and its CI at 3 + 2i.
      Object[] row = new Object[2 + 2 * m_params.size()];
      row[0] = m_name;
      row[1] = UtilsLeo.trimDoubleToString(m_mse, 3);
      for (int i = 0; i < m_params.size(); i++) {
        Parameter p = (Parameter) m_params.get(i);
        row[2 + 2 * i] = p.getDisplayValue();
        row[3 + 2 * i] = p.getDisplayCI();
      }
      m_tableModel.addRow(row);
      updateTrend();
    }
  }

  /** Trend of the chosen parameter over the measurements of the first filmstack group. */
  private void updateTrend() {
    m_plot.clear();
    int idx = cb_param.getSelectedIndex();
    if (m_stats == null || idx < 0 || m_stats.getRecords().isEmpty())
      return;
    // Records of the first group, in the order they were added; a measurement whose fit threw
    // before calculate adds no record, so x counts records, not list positions.
    Vector records = (Vector) m_stats.getRecords().get(0);
    double[] x = new double[records.size()], y = new double[records.size()];
    for (int i = 0; i < x.length; i++) {
      Vector params = ((Statistics.Record) records.get(i)).m_param;
      x[i] = i + 1;
      // The combo index is used as the parameter index; a record with fewer parameters gets NaN at
      // that point.
      y[i] = idx < params.size() ? ((Parameter) params.get(idx)).getDisplayValueNumber() : Double.NaN;
    }
    m_plot.addSeries((String) cb_param.getSelectedItem(), x, y, false);
  }

  private void saveResults() {
    if (!hasResults())
      return;
    // Writes the per-measurement records together with the flattened statistics; the success
    // message appears only when writeData returns true.
    BatchDataFileWriter writer = new BatchDataFileWriter(m_stats.getRecords());
    writer.setStatisticsData(m_stats.getFlatStatRecords());
    if (writer.writeData())
      Handler.instance().popMessage(new String[] {"Batch results are saved successfully"},
          "Data Saved", "info");
  }

  private void cacheResults() {
    if (!hasResults())
      return;
    String name = Handler.instance().popInputDialog(new String[] {"Name of the cached batch results"},
        "Cache batch results");
    // Blank or cancelled input stores nothing; otherwise a clone is stored as a Cache.STATISTICS
    // record, the kind the compare data center lists as batch results.
    if (name != null && name.trim().length() > 0)
      CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.STATISTICS, name.trim(),
          m_stats.clone());
  }

  private boolean hasResults() {
    // Refuses while a batch runs, since the batch thread is still filling m_stats, and when no
    // record has been produced.
    boolean ok = !m_running && m_stats != null && !m_stats.getRecords().isEmpty();
    if (!ok)
      Handler.instance().popMessage(new String[] {"There are no finished batch results"},
          "No results", "warning");
    return ok;
  }

  class ButtonAction implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      String cmd = e.getActionCommand();
      if (cmd.equals("load"))
        loadFiles();
      else if (cmd.equals("run"))
        startBatch();
      else if (cmd.equals("save"))
        saveResults();
      else if (cmd.equals("cache"))
        cacheResults();
      else if (cmd.equals("param"))
        updateTrend();
      else if (cmd.equals("close")) {
        // A running batch stops after its current fit; its thread keeps running until then.
        m_stop = true;
        setVisible(false);
        dispose();
      }
    }
  }

  public void setVisible(boolean flag) {
    // The dialog is centered only when it is being shown and visibleWindowAlt returns false.
    if (!UtilsLeo.visibleWindowAlt(flag, this) && flag)
      UtilsLeo.centerDialog(this);
    super.setVisible(flag);
  }

  // accessors for the trend window listener TrendWindowOpener

  static void setTrendDialog(BatchRunDialog dialog, JDialog trendDialog) {
    // Replaced on each Expand Plot click, so getTrendDialog returns the dialog of the latest
    // click.
    dialog.m_trendDialog = trendDialog;
  }

  static JDialog getTrendDialog(BatchRunDialog dialog) {
    return dialog.m_trendDialog;
  }

  static Component getTrendPlot(BatchRunDialog dialog) {
    return dialog.m_trendPlot;
  }

  static GridBagConstraints getConstraints(BatchRunDialog dialog) {
    return dialog.m_constraints;
  }

  static GridBagLayout getGridBag(BatchRunDialog dialog) {
    return dialog.m_gridBag;
  }

  static Container getPlotContainer(BatchRunDialog dialog) {
    return dialog.m_plotContainer;
  }

  /**
   * Moves the trend plot out of the batch dialog into its own modal window. Each click builds a new
   * JDialog.
   */
  private static class TrendWindowOpener implements ActionListener
  {
	private final BatchRunDialog dialog;
	
	TrendWindowOpener(BatchRunDialog owner)
	{
		super();
		dialog = owner;
	}

	public void actionPerformed(ActionEvent event)
	{
		// A new modal dialog on each click, replacing the one stored by the previous click.
		BatchRunDialog.setTrendDialog(dialog, new JDialog(UtilsLeo.getFrame(),"Batch Trend Plot",true));
		BatchRunDialog.getTrendDialog(dialog).getContentPane().setLayout(new BorderLayout());
		// A component has only one parent, so adding the plot here removes it from its plot
		// container.
		BatchRunDialog.getTrendDialog(dialog).getContentPane().add(BatchRunDialog.getTrendPlot(dialog));
		// The plot returns to the batch dialog only from windowClosing of this listener.
		BatchRunDialog.getTrendDialog(dialog).addWindowListener(new WindowAdapter() {
						// Set by the instance initializer below to the opener that created this
						// listener.
						private final TrendWindowOpener outer;
						
						// puts the plot back into the batch dialog when the trend dialog closes
						public void windowClosing(WindowEvent e)
						{
							// Puts the plot back in column 2, row 0, one cell wide. setConstraints
							// copies the shared constraints object.
							BatchRunDialog.getConstraints(TrendWindowOpener.getDialog(outer)).gridx = 2;
							BatchRunDialog.getConstraints(TrendWindowOpener.getDialog(outer)).gridy = 0;
							BatchRunDialog.getConstraints(TrendWindowOpener.getDialog(outer)).gridwidth = 1;
							// Removing the plot from its container also dropped its constraints
							// from the grid bag layout, so they are set again before it is added
							// back.
							BatchRunDialog.getGridBag(TrendWindowOpener.getDialog(outer)).setConstraints(BatchRunDialog.getTrendPlot(TrendWindowOpener.getDialog(outer)), BatchRunDialog.getConstraints(TrendWindowOpener.getDialog(outer)));
							BatchRunDialog.getPlotContainer(TrendWindowOpener.getDialog(outer)).add(BatchRunDialog.getTrendPlot(TrendWindowOpener.getDialog(outer)));
							// Lays the container out again so the returned plot is shown.
							BatchRunDialog.getPlotContainer(TrendWindowOpener.getDialog(outer)).validate();
							BatchRunDialog.getTrendDialog(TrendWindowOpener.getDialog(outer)).setVisible(false);
							BatchRunDialog.getTrendDialog(TrendWindowOpener.getDialog(outer)).dispose();
						}

					
					{						
						// Runs when the listener is constructed, before windowClosing can be
						// called.
						outer = TrendWindowOpener.this;								
					}
		});
		BatchRunDialog.getTrendDialog(dialog).pack();
		UtilsLeo.sizeCenterDialog(BatchRunDialog.getTrendDialog(dialog),50,50);
		// Modal, so this call blocks until the trend window closes.
		BatchRunDialog.getTrendDialog(dialog).setVisible(true);
		

	}
	/**
	 * Lets the anonymous window listener reach the opener's batch dialog.
	 */
	static BatchRunDialog getDialog(TrendWindowOpener opener)
	{
		return opener.dialog;
	}
  }
}
