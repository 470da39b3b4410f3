/*
 * Abstract JPanel base for tabs that keeps a type number and tab name fixed at construction and
 * sets up a bordered GridBagLayout panel. Subclasses supply how components are added, removed,
 * fetched and whether the grid can grow, while setFileLocation swaps the border for a titled one.
 */
package lordano.image;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

import lordano.utils.Constants;

public abstract class TabPanel extends JPanel {
	private int s_panelType;
	private String s_name;
	protected GridBagLayout gbl;
	protected GridBagConstraints gbc;
	private String m_location;

	TabPanel(int type, String name) {
		s_name = name;
		s_panelType = type;
		// Runs before any subclass constructor body, so gbl and gbc already exist when it starts.
		preparePanel();
	}

	public void setFileLocation(String loc) {
		m_location = loc;
		// A null or empty location leaves the current border in place.
		if (m_location != null && !StringUtils.isEmpty(m_location)) setBorder(Constants.getTitledBorder(m_location, Constants.lf_control_font));
		updateUI();
		validate();
	}

	protected void preparePanel() {
		this.setBorder(Constants.getBorder(2, ""));
		setLayout(gbl = new GridBagLayout());
		setPreferredSize(new Dimension(400, 300));
		// Starts at cell 0,0, spanning one cell with no weight or fill, centred, with a 5-pixel
		// margin on every side.
		gbc = new GridBagConstraints(0, 0, 1, 1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0,0);
	}

	/**
	 *  Gets the type attribute of the TabPanel object
	 * @return    The type value
	 */
	public int getType() {
		return s_panelType;
	}


	public abstract void addPanel(JComponent jc);


	/**
	 *  Gets the tabName attribute of the TabPanel object
	 * @return    The tabName value
	 */
	public String getTabName() {
		return s_name;
	}


	public boolean canReduce() {
		return true;
	}

	public abstract void removeComponent(int index);
	public abstract JComponent getPanel(int index);
	public abstract boolean canEnlarge(int currentColumns, int currentRows);
}
