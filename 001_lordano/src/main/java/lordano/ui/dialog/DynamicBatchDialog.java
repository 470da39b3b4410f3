/*
 * Shows a top-level window with two tabs, one to prepare a recipe and one to run it, with the
 * prepare tab selected first. The remote flag is stored before the UI is built because the prepare
 * panel is constructed with it, and that panel gets this frame as its owner window. Any exception
 * while building is logged and reported in an error popup rather than thrown, so the frame can
 * come back partly built. Closing the window hides and disposes it.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.apache.log4j.Category;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;

public class DynamicBatchDialog extends JFrame {
	private static Category log = Category.getInstance(DynamicBatchDialog.class.getName());
	private DynamicBatchPreparePanel m_preparePanel;
	private DynamicBatchRunPanel m_runPanel;
	private boolean m_isRemote;

	public DynamicBatchDialog(boolean isRemote) {
		m_isRemote = isRemote;
		try {
			buildUi();
		} catch (Exception e) {
			log.error("Problem initializing dynamic batch", e);
			Handler.instance().popMessage(
					new String[] { "Problem starting Dynamic batch",
							"Some libraries are missing", e.getMessage() },
					"Problem starting Dy7namic Batch", "error");
		}
	}

	private void buildUi() {
		setTitle("Dynamic Batch Dialog");
		UtilsLeo.setFrameIcon(this);
		JTabbedPane tab = new JTabbedPane();
		getContentPane().add(tab, BorderLayout.CENTER);

		m_preparePanel = new DynamicBatchPreparePanel(m_isRemote);
		m_preparePanel.setOwnerWindow(this);

		m_runPanel = new DynamicBatchRunPanel();

		tab.add("Prepare Recipe", m_preparePanel);
		tab.add("Run Recipe", m_runPanel);

		tab.setSelectedIndex(0);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
				dispose();
			}
		});
		pack();
	}

	/**
	 * Centers the frame only when it is being shown and UtilsLeo.visibleWindowAlt returns false.
	 */
	public void setVisible(boolean z) {
		if (!UtilsLeo.visibleWindowAlt(z, this) && z)
			UtilsLeo.centerDialog(this);
		super.setVisible(z);
	}

	public static void main(String[] args) {
		Handler.instance().configureLog();
		Handler.instance().setLookFeel();
		ConfigurationManager.instance().loadUserProfile("Administrator");
		new DynamicBatchDialog(true).setVisible(true);
	}
}
