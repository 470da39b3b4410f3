/*
 * Builds the run tab of the dynamic batch window: a column of start/stop/continue buttons, a
 * tabbed set of charts with one tab per displayed parameter, and below them a statistics table, a
 * status box and a text log. The panel registers itself with the DynamicBatchCntl singleton, which
 * then pushes progress back through updateStatus, updateLog and updateTableChart. The number of
 * chart tabs and of table rows comes from the controller's displayed parameter count, so a
 * filmstack should be set on the controller before the panel is built or refreshed. Pressing Start
 * clears charts, log and statistics before asking the controller to begin, while Continue keeps
 * what is already shown.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.core.Math.ParameterStatistics;
import lordano.core.Store.DbManager;
import lordano.ui.controls.DynamicBatchCntl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.table.ComponentTableCellRenderer;
import lordano.utils.table.HeaderTableCellRenderer;

public class DynamicBatchRunPanel extends JPanel {
	private static Category log = Category.getInstance(DynamicBatchRunPanel.class.getName());
	/**
	 * Replaced on every updateCharts call that finds at least one displayed parameter; stays null
	 * until then.
	 */
	private DynamicBatchChartCreator m_chartCreator;
	private UserAction m_action;
	private ButtonPanel m_buttonPanel;
	private JTabbedPane m_tabChartPanel;
	private StatusPanel m_statusPanel;
	private StatisticsPanel m_statPanel;
	private ResultsPanel m_resultsPanel;
	private BottomPanel m_bottomPanel;

	public DynamicBatchRunPanel() {
		super(true);
		buildUi();
	}

	private void buildUi() {
		setBorder(Constants.getBorder(2, ""));
		// Must exist before ButtonPanel is created, because its buttons pick up this listener
		// through getAction.
		m_action = new UserAction();
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		GridBagConstraints constraints = new GridBagConstraints();
		m_buttonPanel = new ButtonPanel();
		gbl.setConstraints(m_buttonPanel, constraints);
		add(m_buttonPanel);

		// create and add chart panels
		m_tabChartPanel = new JTabbedPane();
		// The same constraints object is reused, so the chart tabs and later the bottom panel
		// inherit earlier settings; the bottom panel keeps fill BOTH and both weights of 1.0 set
		// here.
		constraints.gridwidth = 3;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 1;
		gbl.setConstraints(m_tabChartPanel, constraints);
		add(m_tabChartPanel);

		// Safe to call before the bottom panel exists because it only touches the chart tabs and
		// the chart creator.
		updateCharts();

		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 4;
		m_bottomPanel = new BottomPanel();
		gbl.setConstraints(m_bottomPanel, constraints);
		add(m_bottomPanel);
		// Registration comes last, so the status, statistics and log panels already exist when the
		// controller starts calling back.
		DynamicBatchCntl.getInstance().setReferenceGuiPanel(this);
	}

	/**
	 * With zero displayed parameters it returns early and leaves the old tabs and chart creator in
	 * place. Otherwise it rebuilds one tab per parameter, and tab i uses chart index i, the same
	 * index addSample gets from updateTableChart; for three displayed parameters, charts 0, 1 and
	 * 2 are created in list order. The list must hold at least numParam entries.
	 */
	private void updateCharts() {
		int numParam = DynamicBatchCntl.getInstance().getNumDisplayedParam();
		if (numParam == 0)
			return;
		m_tabChartPanel.removeAll();
		m_chartCreator = new DynamicBatchChartCreator(numParam);
		ArrayList listParam = DynamicBatchCntl.getInstance().getFilmstack().getDisplayedParameters();
		for (int i = 0; i < numParam; i++) {
			Parameter curParam = (Parameter) listParam.get(i);
			m_tabChartPanel.add(curParam.getName(), m_chartCreator.createChartPanel(i, curParam));
		}
	}

	// programmatically calling method
	public void updatePanelData() {
		// Charts are rebuilt first, then the log is emptied and the statistics table is rebuilt
		// with fresh empty rows.
		updateCharts();
		m_resultsPanel.clearLog();
		m_statPanel.resetTable();
		m_statPanel.resetTable();
	}

	/**
	 * Writes the total count to status field 0 and the failed count to field 1, on the calling
	 * thread.
	 */
	public void updateStatus(final int cur, final int bad) {
		m_statusPanel.setValue(0, String.valueOf(cur));
		m_statusPanel.setValue(1, String.valueOf(bad));
	}

	public void updateLog(String Message) {
		m_resultsPanel.appendLog(Message);
	}

	/**
	 * The position label is set at once on the calling thread, while chart samples and statistics
	 * are deferred to the event dispatch thread. When par is null, neither charts nor statistics
	 * change, even if results holds values. Each par[i] is added to chart i, so par must follow
	 * the displayed parameter order.
	 */
	public void updateTableChart(final ParameterStatistics[] results,
			final Parameter[] par, final int curDocNum, final String curPos) {
		m_statusPanel.setValue(2, String.valueOf(curPos));
		if (par != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (par != null)
						for (int i = 0; i < par.length; i++) {
							m_chartCreator.addSample(par[i], i, curDocNum,
									curPos);
						}
					if (results != null && results.length > 0)
						m_statPanel.updateStatistics(results);
				}
			});
		}
	}

	/**
	 * Standalone harness: the filmstack is set on the controller before the panel is built,
	 * because the panel's constructor reads the displayed parameter count from it.
	 */
	public static void main(String[] args) {
		Handler.instance().configureLog();
		Handler.instance().setLookFeel();
		ConfigurationManager.instance().loadUserProfile("Administrator");

		FilmStack fs1 = (FilmStack) DbManager.instance().getItem("Filmstack",
				"CIGS_CdS");
		if (fs1 != null) {
			DynamicBatchCntl.getInstance().setFilmstack(fs1);
			DynamicBatchRunPanel panel = new DynamicBatchRunPanel();
			JDialog dlg = new JDialog(UtilsLeo.getFrame(), true);
			dlg.getContentPane().add(panel);
			dlg.pack();
			UtilsLeo.centerDialog(dlg);
			dlg.setVisible(true);
		} else {
			log.error("Filmstack is not found");
		}
	}

	/**
	 * Chooses the action by the command string each button sets; any other command is ignored. On
	 * failure to start or continue it logs a warning, switches headless mode off and shows a
	 * warning popup.
	 */
	class UserAction implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			String command = evt.getActionCommand();
			if (command.equals("stop")) {
				DynamicBatchCntl.getInstance().stopMeasurementsRequests();
			} else if (command.equals("start")) {
				updatePanelData();
				if (!DynamicBatchCntl.getInstance().startMeasurement()) {
					log
							.warn("Problem starting TCP measurement requests");
					Handler.instance().setHeadlessMode(false);
					Handler
							.instance()
							.popMessage(
									new String[] {
											"There was a problem starting measurement requests",
											"Please check the log for details" },
									"Problem starting requests", "warning");
				}
			} else if (command.equals("continue")) {
				if (!DynamicBatchCntl.getInstance().continueMeasurement()) {
					log
							.warn("Problem re-starting the measurements TCP measurement requests");
					Handler.instance().setHeadlessMode(false);
					Handler
							.instance()
							.popMessage(
									new String[] {
											"There was a problem re-starting the measurement",
											"Please check the log for details" },
									"Problem to continue measurements", "warning");
				}
			}
		}
	}

	/**
	 * Stacks the three buttons in an inner grid at rows 0, 1 and 2; all three share the panel's
	 * single UserAction.
	 */
	class ButtonPanel extends JPanel {
		JButton btn_start;
		JButton btn_stop;
		JButton btn_continue;

		ButtonPanel() {
			super(true);
			buildUi();
		}

		private void buildUi() {
			setBorder(Constants.getBorder(2, ""));
			GridBagLayout gbl = new GridBagLayout();
			setLayout(gbl);
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridheight = 3;

			JPanel topPanel = new JPanel();
			GridBagLayout gbl_topPanel = new GridBagLayout();
			topPanel.setLayout(gbl_topPanel);
			GridBagConstraints gbc_topPanel = new GridBagConstraints();
			gbc_topPanel.gridx = 0;
			gbc_topPanel.gridy = 0;
			gbc_topPanel.insets = new Insets(10, 5, 5, 5);
			btn_start = Handler.instance().createButton(
					"Start",
					"ArrowOn.gif",
					120,
					25,
					new String[] { "Starts the measurement/calculation process",
							"All the measurement conditions need to be set before starting the process" });
			btn_start.setActionCommand("start");
			btn_start.addActionListener(getAction());
			gbl_topPanel.setConstraints(btn_start, gbc_topPanel);
			topPanel.add(btn_start);
			gbc_topPanel.gridy = 1;
			gbc_topPanel.insets = new Insets(5, 5, 5, 5);
			btn_stop = Handler.instance().createButton(
					"Stop",
					"Cancel_.gif",
					120,
					25,
					new String[] { "Stop the measurement/calculation process",
							"After the current measurement is completed" });
			btn_stop.setActionCommand("stop");
			btn_stop.addActionListener(getAction());
			gbl_topPanel.setConstraints(btn_stop, gbc_topPanel);
			topPanel.add(btn_stop);
			gbc_topPanel.gridy = 2;
			gbc_topPanel.insets = new Insets(5, 5, 5, 5);
			btn_continue = Handler
					.instance()
					.createButton(
							"Continue",
							"ArrowOn.gif",
							120,
							25,
							new String[] {
									"Continue measurement starting from the point",
									"where they were stopped" });
			btn_continue.setActionCommand("continue");
			btn_continue.addActionListener(getAction());
			gbl_topPanel.setConstraints(btn_continue, gbc_topPanel);
			topPanel.add(btn_continue);
			gbl.setConstraints(topPanel, constraints);
			add(topPanel);
			// vertical strut
			constraints.gridy = 1;
			constraints.gridheight = 2;
			constraints.weighty = 1.0;
			constraints.fill = GridBagConstraints.VERTICAL;
			// The strut takes weighty 1.0 with vertical fill, so this column's extra height goes
			// to the strut rather than to the button block.
			Component verticalStrut_2 = Box.createVerticalStrut(100);
			gbl.setConstraints(verticalStrut_2, constraints);
			add(verticalStrut_2);
		}
	}

	class BottomPanel extends JPanel {

		BottomPanel() {
			super(true);
			buildUi();
		}

		/**
		 * Places the statistics table at (0,0), the status box under it at (0,1) and the results
		 * log in column 1 across both rows, each filling its cell with equal weights. It also
		 * assigns the outer panel's m_statPanel, m_statusPanel and m_resultsPanel, which stay null
		 * until it runs.
		 */
		private void buildUi() {
			GridBagLayout gridbag = new GridBagLayout();
			setLayout(gridbag);
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			c.weighty = 1.0;
			m_statPanel = new StatisticsPanel();
			gridbag.setConstraints(m_statPanel, c);
			add(m_statPanel);
			c.gridy = 1;
			m_statusPanel = new StatusPanel();
			gridbag.setConstraints(m_statusPanel, c);
			add(m_statusPanel);
			c.gridx = 1;
			c.gridy = 0;
			c.gridheight = 2;
			m_resultsPanel = new ResultsPanel();
			gridbag.setConstraints(m_resultsPanel, c);
			add(m_resultsPanel);
		}
	}

	class StatisticsPanel extends JPanel {
		JTable tbl_ResultsTable;

		StatisticsPanel() {
			super(true);
			buildUi();
		}

		private void buildUi() {
			setLayout(new BorderLayout());
			setBorder(Constants.getBorder(1,
					"Results Statistics"));
			tbl_ResultsTable = new JTable();
			tbl_ResultsTable.setBorder(Constants.getBorder(2, null));
			initTable();
			JScrollPane pane = Handler.instance().createScrolledComponent(400,
					250, tbl_ResultsTable, "");
			add(pane, BorderLayout.CENTER);
		}

		/**
		 * Installs a new model with the five column names and one blank row per displayed
		 * parameter, dropping all earlier values. A new model makes JTable recreate its columns by
		 * default, so the column width and header renderers are set again here each time, which is
		 * why resetTable simply calls this.
		 */
		private void initTable() {
			tbl_ResultsTable.setModel(new DefaultTableModel(columnNames, DynamicBatchCntl.getInstance()
					.getNumDisplayedParam()));
			tbl_ResultsTable.getColumnModel().getColumn(0).setPreferredWidth(25);
			// Loads the String class once into the static cache and reuses it on later calls.
			tbl_ResultsTable.setDefaultRenderer((stringClass == null) ? (stringClass = classForName("java.lang.String"))
					: stringClass, new ComponentTableCellRenderer(false));
			tbl_ResultsTable.getTableHeader().setBorder(
					Constants.getBorder(2, ""));
			tbl_ResultsTable.getTableHeader().setBackground(Handler.instance().getButtonBackground());
			tbl_ResultsTable.getTableHeader().setFont(Constants.title_font);
			HeaderTableCellRenderer headerRenderer = new HeaderTableCellRenderer();
			headerRenderer.setBorder(BorderFactory.createRaisedBevelBorder());
			int columnCount = tbl_ResultsTable.getModel().getColumnCount();
			TableColumnModel columnModel = tbl_ResultsTable.getColumnModel();
			for (int i = 0; i < columnCount; i++) {
				columnModel.getColumn(i).setHeaderRenderer(headerRenderer);
			}
		}

		/**
		 * Fills row i from results[i]: name, mean rounded to signDigit, absolute S.D. to signDigit
		 * + 3, relative S.D. as 100 * std / mean to signDigit + 3, and min/max joined by a slash.
		 * A mean of exactly 0 shows N/A instead of dividing. For example, mean 50 and std 2 give 4
		 * in the S.D.(%) column, and min 48 with max 52 become "48/52" before rounding.
		 */
		void updateStatistics(ParameterStatistics[] results) {
			if (results == null || results.length == 0)
				return;
			DefaultTableModel model = (DefaultTableModel) tbl_ResultsTable
					.getModel();
			int signDig = 2;
			for (int i = 0; i < results.length; i++) {
				// Adds blank rows when there are more results than rows; with two rows and three
				// results, a third row of five empty strings is appended before it is filled.
				if (model.getRowCount() <= i) {
					String[] row = new String[model.getColumnCount()];
					for (int c = 0; c < model.getColumnCount(); c++) {
						row[c] = "";
					}
					model.addRow(row);
				}
				model.setValueAt(results[i].paramName, i, 0);
				// Each row uses its own precision; the starting value of 2 is overwritten before
				// any use.
				signDig = results[i].signDigit;
				model.setValueAt(UtilsLeo.trimDoubleToString(
						results[i].mean, signDig), i, 1);
				// standard deviation display has additonal value 3
				model.setValueAt(UtilsLeo.trimDoubleToString(
						results[i].std, signDig + 3), i, 2);
				if (results[i].mean == 0)
					model.setValueAt("N/A", i, 3);
				else
					model.setValueAt(UtilsLeo.trimDoubleToString(100
							* results[i].std/(results[i].mean), signDig + 3), i, 3);
				model.setValueAt(UtilsLeo.trimDoubleToString(results[i].minValue, signDig)+"/"+UtilsLeo.trimDoubleToString(results[i].maxValue, signDig), i, 4);
			}
		}

		void resetTable() {
			initTable();
		}
	}

	class StatusPanel extends JPanel {
		JLabel lbl_numMeas;
		JLabel lbl_failed;
		JLabel lbl_position;

		StatusPanel() {
			super(true);
			buildUi();
		}

		private void buildUi() {
			setBorder(Constants.getBorder(1, "Status"));
			GridBagLayout gbl = new GridBagLayout();
			setLayout(gbl);
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.insets = new Insets(10, 5, 5, 5);
			JLabel lbl_meas = new JLabel("Total measurements: ");
			lbl_meas.setHorizontalAlignment(SwingConstants.RIGHT);
			gbl.setConstraints(lbl_meas, constraints);
			add(lbl_meas);
			constraints.gridx = 1;
			lbl_numMeas = new JLabel("     ");
			gbl.setConstraints(lbl_numMeas, constraints);
			add(lbl_numMeas);
			constraints.gridx = 0;
			constraints.gridy = 1;
			constraints.insets = new Insets(5, 5, 5, 5);
			JLabel lbl_badMeas = new JLabel("Failed measurements: ");
			lbl_badMeas.setHorizontalAlignment(SwingConstants.RIGHT);
			gbl.setConstraints(lbl_badMeas, constraints);
			add(lbl_badMeas);
			constraints.gridx = 1;
			constraints.gridy = 1;
			lbl_failed = new JLabel("     ");
			gbl.setConstraints(lbl_failed, constraints);
			add(lbl_failed);
			constraints.gridx = 0;
			constraints.gridy = 2;
			constraints.insets = new Insets(5, 5, 10, 5);
			JLabel lbl_curPos = new JLabel("Current position: ");
			lbl_curPos.setHorizontalAlignment(SwingConstants.RIGHT);
			gbl.setConstraints(lbl_curPos, constraints);
			add(lbl_curPos);
			constraints.gridx = 1;
			constraints.gridy = 2;
			lbl_position = new JLabel("     ");
			gbl.setConstraints(lbl_position, constraints);
			add(lbl_position);
		}

		/**
		 * Field 0 is the total count, 1 the failed count and 2 the current position; any other
		 * index changes nothing.
		 */
		void setValue(int field, String value) {
			switch (field) {
			case 0:
				lbl_numMeas.setText(value);
				break;
			case 1:
				lbl_failed.setText(value);
				break;
			case 2:
				lbl_position.setText(value);
				break;
			}
		}
	}

	class ResultsPanel extends JPanel {
		JTextArea ta_results;

		ResultsPanel() {
			super(true);
			buildUi();
		}

		private void buildUi() {
			setLayout(new BorderLayout());
			setBorder(Constants.getBorder(1,
					"Measurement results log"));
			ta_results = new JTextArea();
			JScrollPane pane = Handler.instance().createScrolledComponent(300, 300,
					ta_results, "");
			pane.setToolTipText(Handler.instance().assembleHtml(
					new String[] { "Results of  measurement/calculation",
							"Updated in real-time" }));
			pane.setOpaque(true);
			add(pane, BorderLayout.CENTER);
		}

		/**
		 * Text is appended as given with no newline added, so callers must supply their own line
		 * breaks.
		 */
		void appendLog(String msg) {
			ta_results.append(msg);
		}

		void clearLog() {
			ta_results.setText("");
		}
	}

	UserAction getAction() {
		return m_action;
	}

	/**
	 * The order here matches column indices 0 to 4 written in updateStatistics, and column 0 is
	 * the one narrowed to 25 in initTable.
	 */
	final static String[] columnNames = { "Parameter", "Average", "Abs. S.D.",
			"S.D.(%)", "Min/Max" };
	static Class stringClass;

	/**
	 * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so the
	 * field initializer in initTable needs no try block.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
