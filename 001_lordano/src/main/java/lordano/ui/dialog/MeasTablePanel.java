/*
 * Builds a Swing panel that shows measured spectra in an editable table, placed as the first tab
 * of a tabbed pane that can also hold chart tabs. Presses on the table, and right-clicks on the
 * panel itself, open popup menus. Each menu item sends its action command to one shared inner
 * Actions listener, which calls the matching method. Those methods work through the shared model,
 * renderer and table fields. The full-screen and index dialogs are tracked in fields so that
 * closing them can restore menu items, reset highlighting and refresh charts. The model must
 * expose at least eight columns, because the constructor configures columns 0 to 7 by index.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import lt.monarch.chart.SimpleHotSpotMap;
import lt.monarch.chart.view.LabeledChart;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.ui.controls.CompareDataCntl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.PrintableChartPanel;
import lordano.utils.chart.Spectra2DChart;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;
import lordano.utils.parse.FileReaderUtil;
import lordano.utils.table.MeasSpectraTableCellRenderer;
import lordano.utils.table.MeasSpectraTableModel;

public class MeasTablePanel extends JPanel {

	private static Category log = Category
			.getInstance("lordano.ui.dialog.MeasTablePanel");
	/**
	 * Title of the table tab; removeAllCharts keeps every tab carrying this title and removes the
	 * rest.
	 */
	private static String tabTitle = "Data Table";
	private Color button_clr = Handler.instance().getButtonBackground();
	private Font button_fnt = Constants.buttons_font;
	private Font list_fnt = Constants.list_font;
	private Font title_fnt = Constants.title_font;
	private String icons_dir = Constants.icons_directory;

	/**
	 * Created on the first showSpectraIndex call and reused afterwards; closing disposes it but
	 * keeps the reference, so its single window listener stays attached for later openings.
	 */
	JDialog index_frame;
	/**
	 * Non-null only while the full-screen window is open; openFullScreen returns early in that
	 * state, so at most one such window exists.
	 */
	JFrame m_fullScreen;
	JPopupMenu m_menu;
	JScrollPane m_scroll;
	JTabbedPane m_tabPanel;
	JTable m_table;
	MeasSpectraTableModel m_model;
	MeasSpectraTableCellRenderer m_renderer;
	JMenuItem mi_edit, mi_fullScreen,mi_setData,
			mi_addRow, mi_clearTable, mi_showIndex, mi_screen;

	public MeasTablePanel(MeasSpectraTableModel model) {
		super(true);
		m_model = model;
		initTable();
	}

	/**
	 * initilize table
	 */
	private void initTable() {
		// Any UPDATE event re-enables the Edit item, which enableEditing and addTableRow switch
		// off.
		m_model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent event) {

				log.info("Table event return Type= "+event.getType());
				if (event.getType() == TableModelEvent.UPDATE)
					mi_edit.setEnabled(true);

			}
		});
		m_table = new JTable();
		m_table.setModel(m_model);

		// combo box editor for the parameter column
		String[] availableLimits = ConfigurationManager.instance()
				.getAvailableParameters();
		JComboBox comboBox = new JComboBox(availableLimits);
		comboBox.setSelectedIndex(0);
		comboBox.setFont(title_fnt);
		TableColumn limitColumn = m_table.getColumnModel().getColumn(4);
		limitColumn.setCellEditor(new DefaultCellEditor(comboBox));

		// Column 1 is edited through a centred check box, in place of the default editor for that
		// column.
		JCheckBox checkBox = new JCheckBox();
		checkBox.setBorderPaintedFlat(true);
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		TableColumn checkColumn = m_table.getColumnModel().getColumn(1);
		checkColumn.setCellEditor(new DefaultCellEditor(checkBox));

		m_renderer = new MeasSpectraTableCellRenderer();
		m_renderer.setTableModel(m_model);
		// The lookup yields Object.class, so this renderer paints every column whose class falls
		// back to Object.
		m_table.setDefaultRenderer(loadClassByName("java.lang.Object"),m_renderer);
		m_table.getSelectionModel().setSelectionMode(
				ListSelectionModel.SINGLE_SELECTION);

		JTableHeader tHeader = m_table.getTableHeader();
		tHeader.setBackground(button_clr);
		tHeader.setFont(title_fnt);

		TableColumnModel tcModel = m_table.getColumnModel();
		// These widths cap columns 0 to 7; getColumn throws if the model has fewer than eight
		// columns.
		tcModel.getColumn(0).setMaxWidth(50);
		tcModel.getColumn(1).setMaxWidth(50);
		tcModel.getColumn(2).setMaxWidth(200);
		tcModel.getColumn(3).setMaxWidth(200);
		tcModel.getColumn(4).setMaxWidth(200);
		tcModel.getColumn(5).setMaxWidth(150);
		tcModel.getColumn(6).setMaxWidth(150);
		tcModel.getColumn(7).setMaxWidth(100);

		m_table.setRowHeight(20);
		m_table.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent e) {
				handleTableMouse(e);
			}
		});

		m_scroll = new JScrollPane(m_table);
		m_scroll.setMinimumSize(new Dimension(400, 200));
		m_scroll.setPreferredSize(new Dimension(500, 200));
		m_scroll.setBorder(null);

		setBorder(Constants.getBorder(1,"Measured Data"));
		setLayout(new BorderLayout());
		m_tabPanel = new JTabbedPane();
		m_tabPanel.addTab(tabTitle,m_scroll);
		add(m_tabPanel);

		// One listener serves every menu item and tells them apart by action command.
		Actions aListener = new Actions();

		m_menu = new JPopupMenu();
		mi_edit = Handler.instance().createMenuItem("Edit Table", -1, -1,
				"Enable table edititng");
		mi_edit.setActionCommand("edit");
		mi_edit.addActionListener(aListener);
		mi_edit.setIcon(Handler.instance().getImage("EditTable.gif"));
		mi_edit.setEnabled(true);
		m_menu.add(mi_edit);

		mi_fullScreen = Handler.instance().createMenuItem("Full screen", -1,
				-1, "Zoom to full screen");
		mi_fullScreen.setActionCommand("full_screen");
		mi_fullScreen.addActionListener(aListener);
		mi_fullScreen.setEnabled(true);
		m_menu.add(mi_fullScreen);

		mi_setData = Handler.instance().createMenuItem("Set Data", -1,
				-1, "Set manually entered data");
		mi_setData.setActionCommand("set_data");
		mi_setData.setIcon(Handler.instance().getImage("cache.gif"));
		mi_setData.addActionListener(aListener);
		mi_setData.setEnabled(true);
		m_menu.add(mi_setData);

		mi_addRow = Handler.instance().createMenuItem("Add Row",-1, -1,
				"Add new row to table");
		mi_addRow.setActionCommand("add_row");
		mi_addRow.setIcon(Handler.instance().getImage("EditVar.gif"));
		mi_addRow.addActionListener(aListener);
		mi_addRow.setEnabled(true);
		m_menu.add(mi_addRow);

		mi_clearTable = Handler.instance().createMenuItem("Clear", -1, -1,
				"Remove data from table");
		mi_clearTable.setActionCommand("clear");
		mi_clearTable.setIcon(Handler.instance().getImage("recycle16.gif"));
		mi_clearTable.addActionListener(aListener);
		mi_clearTable.setEnabled(true);
		m_menu.add(mi_clearTable);

		String idesc = "Show index of spectra";
		mi_showIndex = Handler.instance().createMenuItem(
				"Show index", -1,-1, idesc);
		mi_showIndex.setActionCommand("show_index");
		mi_showIndex.setIcon(Handler.instance().getImage("check_list.gif"));
		mi_showIndex.addActionListener(aListener);
		mi_showIndex.setEnabled(true);
		m_menu.add(mi_showIndex);

		// This second menu holds only a full-screen item and appears on right presses that reach
		// the panel itself, such as its border, rather than the table.
		final JPopupMenu menu = new JPopupMenu();
		mi_screen = Handler.instance().createMenuItem("Full screen", -1, -1,
				idesc);
		mi_screen.setActionCommand("full_screen");
		mi_screen.addActionListener(aListener);
		mi_screen.setEnabled(true);
		menu.add(mi_screen);

		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e))
					showPopupMenu(menu, e);
			}
		});
	}
	private void showPopupMenu(JPopupMenu menu, MouseEvent e) {
		// Shows the menu offset 10 pixels right and down from the press point, relative to this
		// panel.
		menu.show(this, e.getX() + 10, e.getY() + 10);
	}
	/**
	 * The cast relies on the border set in initTable being a TitledBorder; any other border throws
	 * ClassCastException.
	 */
	public void updateTitle(String title) {
		String newTitle = "Measured Data: " + title;
		((TitledBorder) getBorder()).setTitle(newTitle);
		this.updateUI();
		this.validate();
	}
	/**
	 * Each chart gets its own tab with a fresh hot-spot map, and the new tab is selected at once.
	 */
	public void addChart(String name, LabeledChart chart) {
		PrintableChartPanel panel = new PrintableChartPanel(chart);
		panel.setHotSpotMap(new SimpleHotSpotMap());
		m_tabPanel.addTab(name, panel);
		m_tabPanel.setSelectedComponent(panel);
		this.validate();
	}
	/**
	 * indexOfTab returns -1 for an unknown name, and removeTabAt(-1) then throws; the chart is
	 * also dropped from CompareDataCntl so both stay in step.
	 */
	public void removeChart(String name) {
		m_tabPanel.removeTabAt(m_tabPanel.indexOfTab(name));
		CompareDataCntl.instance().removeChart(name);
		this.validate();
	}
	public void removeAllCharts() {
		int num = m_tabPanel.getTabCount();
		String tabName = "";
		// Walking from the last tab to the first keeps indices that are still to be visited
		// stable. With tabs [Data Table, A, B], i=2 removes B, i=1 removes A and i=0 is skipped.
		for(int i = num-1; i >= 0; i--){
			tabName = m_tabPanel.getTitleAt(i);
			if(tabName.equals(tabTitle))
				continue;
			else
				removeChart(tabName);
		}
		this.validate();
	}
	/**
	 * The Edit item stays disabled until the model fires an UPDATE event.
	 */
	void enableEditing() {
		m_model.setEditable(true);
		mi_edit.setEnabled(false);
		mi_fullScreen.setEnabled(true);
		mi_setData.setEnabled(true);
	}

	/**
	 * Both full-screen items are disabled while the window is open and re-enabled by its closing
	 * handler, which also clears the field so the window can be opened again.
	 */
	void openFullScreen() {
		if (m_fullScreen != null)
			return;
		mi_fullScreen.setEnabled(false);
		mi_screen.setEnabled(false);
		m_fullScreen = new CompareDataPlotDialog(this,m_tabPanel,false);
		m_fullScreen.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				m_fullScreen.setVisible(false);
				m_fullScreen.dispose();
				m_fullScreen = null;
				mi_fullScreen.setEnabled(true);
				mi_screen.setEnabled(true);
				fireFullScreenChange();
			}
		});
		m_fullScreen.setVisible(true);
	}

	void fireFullScreenChange() {
		// Old and new values differ, so PropertyChangeSupport always delivers this event;
		// listeners learn only that the full-screen window closed.
		firePropertyChange("fullScreen", 0, 1);
	}
	void setDataToSpectra(){
		log.info("m_model.setDataToSpec() is called");
			m_model.setDataToSpec();
	}
	/**
	 * Adding a row disables Edit, which is re-enabled by the next UPDATE event.
	 */
	void addTableRow() {
			m_model.addRow();
			mi_edit.setEnabled(false);
	}

	void clearTable() {
		String[] message = new String[3];
		message[0] = "Selected Action will Delete";
		message[1] = "Completely All the Data in the Table";
		message[2] = "Do you want to proceed?";
		// Only an explicit YES clears the data; NO or closing the dialog leaves the table
		// untouched.
		int val = Handler.instance().popConfirmDialog(message,"Deleting Data","YES_NO",JOptionPane.WARNING_MESSAGE);
		if (val != JOptionPane.YES_OPTION)
			return;
		m_model.clear();

		// The highlight is removed as well, so no stale row range remains after the rows are gone.
		m_renderer.removeHilight();
	}

	void showSpectraIndex() {
		ElliSpectrum[] spectra = m_model.getSpectra();
		// Only a null array triggers the warning; an empty array still opens the index window.
		if (spectra == null) {
			String title = "No Data Available";
			String[] message = new String[3];
			message[0] = "No Data is available to show the index";
			message[1] = "Please load or input data in the table";
			message[2] = "And try again";
			Handler.instance().popMessage(message, title, "warning");
			return;
		}

		// A new index panel is built on each call, seeded with the current static hide policy,
		// which the closing handler writes back.
		MeasSpecIndexPanel indexPanel = new MeasSpecIndexPanel(Spectra2DChart.hideIfDeselected);
		indexPanel.setSpectra(spectra);
		indexPanel.addListenerToList(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				JList sourceList = (JList) event.getSource();
				// getSelectedIndex returns -1 when the selection is cleared, and that value is
				// passed through unchanged.
				int specIdx = sourceList.getSelectedIndex();
				highlightRowRange(specIdx);
			}
		});

		if (index_frame == null) {
			index_frame = new JDialog(UtilsLeo.getFrame(),
					"Measured Data Index", false);
			UtilsLeo.centerDialog(index_frame);
			index_frame.addWindowListener(new WindowAdapter() {
				// Closing pushes the panel's changes back: it refreshes the table if spectra
				// changed, stores the hide policy, redraws charts if needed, then clears the
				// highlight with -1, -1.
				public void windowClosing(WindowEvent event) {
					index_frame.setVisible(false);
					// The content pane is read back here because showSpectraIndex replaces it with
					// a fresh panel each time.
					MeasSpecIndexPanel panel = (MeasSpecIndexPanel) index_frame
							.getContentPane();

					if (panel.hasUpdate()) {
						MeasSpectraTableModel model = ((MeasSpectraTableModel) m_table
								.getModel());
						model.fireTableDataChanged();
					}
					Spectra2DChart.hideIfDeselected = panel.hasHidePolicy();
					if(panel.isChartUpdated()) {
						refreshCharts(MeasTablePanel.this);
					}
					index_frame.dispose();
					m_renderer.setHilightRows(-1, -1);
					m_table.repaint();
				}
			});
		}

		index_frame.setContentPane(indexPanel);
		index_frame.pack();
		index_frame.setVisible(true);
	}
	/**
	 * Every chart registered in CompareDataCntl reloads its data sources before redrawing; a null
	 * or empty name list does nothing.
	 */
	private void updateAllCharts() {
    	String [] names = CompareDataCntl.instance().getChartNames();
    	Spectra2DChart sChart;
    	if(names != null && names.length > 0) {
    		for(int i=0;i<names.length;i++){
    			sChart = CompareDataCntl.instance().getChart(names[i]);
    			sChart.updateDataSources();
    			sChart.updateChart();
    		}
    	}
    }
	/**
	 * The model maps a spectrum index to its first and last table rows. The view first scrolls to
	 * the last row, then back to the first row if needed.
	 */
	void highlightRowRange(int selIndex) {

		int rows[] = m_model.getRowRange(selIndex);
		m_renderer.setHilightRows(rows[0], rows[1]);
		m_table.scrollRectToVisible(m_table
				.getCellRect(rows[1], 0, true));

		double val = m_scroll.getVerticalScrollBar().getValue();
		// The first row is turned into an integer percentage and compared with the scroll bar
		// value. For example, rows[0]=30 and 120 rows give 25, so the view scrolls up when the
		// value is above 25. A model with zero rows would make the division throw.
		if (100 * rows[0] / m_model.getRowCount() < val) {
			m_table.scrollRectToVisible(m_table.getCellRect(
					rows[0], 0, true));
		}

		m_table.repaint();
	}
	/**
	 * A right press opens the main menu; a left press on a read-only table only explains how to
	 * reach the menu.
	 */
	void handleTableMouse(MouseEvent e) {
			if (SwingUtilities.isRightMouseButton(e)) {
				m_menu.show(m_table,e.getX() + 5, e.getY() + 10);
			}
			else if(!m_model.isTableEditable()) {
				String title = "Table data review and editing";
				String[] message = new String[4];
				message[0] = "Table cannot be edited - Please right-click the mouse";
				message[1] = "And select an option from the popup menu";
				message[2] = "Please Use 'Show Index' to review ";
				message[3] = "And edit (limit, set weight/s.d., etc.) spectra";
				Handler.instance().popMessage(message, title, "info");
			}
	}
	/**
	 * Standalone harness: shows the panel in a dialog, then asks for a measurement file under a
	 * folder made from user.dir and a configured property, and loads it into the model.
	 */
	public static void main(String[] args) {
		Handler.instance().configureLog();
		JDialog dialog = new JDialog(new Frame());
		UtilsLeo.sizeDialog(dialog);
		UtilsLeo.centerDialog(dialog);
		dialog.getContentPane().setLayout(new BorderLayout());

		MeasSpectraTableModel model = new MeasSpectraTableModel();
		MeasTablePanel mTable = new MeasTablePanel(model);
		dialog.getContentPane().add(mTable);
		dialog.setVisible(true);

		TFProperties props = TFPropMgr.instance().getConfig(null);
		String path = System.getProperty("user.dir") + File.separator
				+ props.getProperty(TFProperties.MEASUREMENT_SOURCE_URL, false).getValue();
		File fileToLoad = Handler.instance().getFile(path, "Test Load", null);
		// A cancelled file choice leaves the empty table shown.
		if (fileToLoad == null)
			return;
		String fileName = fileToLoad.getName();

		// The reader's generic result is cast to ElliSpectrum[], which throws if the reader
		// returns another type.
		ElliSpectrum[] spectra = (ElliSpectrum[]) new FileReaderUtil().readMeasurement(fileToLoad);

		model.setSpectra(spectra);
	}

	public JTable getTable() {
		return m_table;
	}
	static Category getLogger() {
		return log;
	}
	/**
	 * A missing class is rethrown as the unchecked NoClassDefFoundError, so callers need no try
	 * block.
	 */
	static Class loadClassByName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static void showPopupMenuAt(MeasTablePanel panel, JPopupMenu menu, MouseEvent event) {
		panel.showPopupMenu(menu, event);
	}
	/**
	 * Lets the index window's anonymous listener refresh charts through the private
	 * updateAllCharts.
	 */
	static void refreshCharts(MeasTablePanel panel) {
		panel.updateAllCharts();
	}

	/**
	 * Each test runs on its own, but the commands are distinct, so one method runs per event. Both
	 * full-screen items share "full_screen".
	 */
	class Actions implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			// The cast assumes every source is a button or menu item, which holds for the items
			// built in initTable.
			AbstractButton btn = (AbstractButton) event.getSource();
			String action = btn.getActionCommand();
			if (action.equals("edit")) // Edit table
				enableEditing();
			if (action.equals("full_screen")) // Full screen
				openFullScreen();
			if (action.equals("set_data")) // Set data to spectra
				setDataToSpectra();
			if (action.equals("add_row")) // Add row to table
				addTableRow();
			if (action.equals("clear")) // Clear table
				clearTable();
			if (action.equals("show_index")) // Show spectra index
				showSpectraIndex();
		}
	}
}
