/*
 * Shows one stored record's fields in a grid of labelled controls: name and owner on the left,
 * last-modified date and access level on the right. showRecord fills the controls from a record
 * and decides whether name and access may be edited. isNameValid checks the name, and updateRecord
 * copies the edits back into the record. Owner and date are read-only. The current user's name is
 * read from the configuration both when the panel is built and when showRecord applies the lock.
 */
package lordano.ui.dialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lordano.core.Store.DbRecord;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.config.ConfigurationManager;

class RecordPanel extends JPanel {
	JTextField tf_name, tf_owner, tf_modified;
	JComboBox cb_access;
	
	
	RecordPanel() {
		super(true);
		buildLayout();
	}

	private void buildLayout() {
		setBorder(Constants.getBorder(2, ""));
		GridBagLayout layout = new GridBagLayout();
		this.setLayout(layout);
		
		JLabel lbl_name = new JLabel("Name");
		lbl_name.setHorizontalAlignment(JLabel.LEFT);
		// This one constraints object is reused for every cell. Each control below resets anchor,
		// gridx and gridy before setConstraints, which copies the values, so a missed reset would
		// drop a control into the previous control's cell.
		GridBagConstraints gbcName = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
		layout.setConstraints(lbl_name, gbcName);
		this.add(lbl_name);
		tf_name = Handler.instance().createTextField("", 100, 20, new String[] {"Name of selected record"} );
		gbcName.anchor = GridBagConstraints.CENTER;
		gbcName.gridx = 1;
		layout.setConstraints(tf_name, gbcName);
		this.add(tf_name);

		JLabel lbl_owner = new JLabel("Owner");
		lbl_owner.setHorizontalAlignment(JLabel.LEFT);
		gbcName.anchor = GridBagConstraints.WEST;
		gbcName.gridx = 0;
		gbcName.gridy = 1;
		layout.setConstraints(lbl_owner, gbcName);
		this.add(lbl_owner);
		tf_owner = Handler.instance().createTextField("", 100, 20, new String[] {"Name of record creator"} );
		tf_owner.setEditable(false);
		gbcName.anchor = GridBagConstraints.CENTER;
		gbcName.gridx = 1;
		gbcName.gridy = 1;
		layout.setConstraints(tf_owner, gbcName);
		this.add(tf_owner);

		JLabel lbl_modified = new JLabel("Last Modified");
		lbl_modified.setHorizontalAlignment(JLabel.LEFT);
		gbcName.anchor = GridBagConstraints.WEST;
		gbcName.gridx = 2;
		gbcName.gridy = 0;
		layout.setConstraints(lbl_modified, gbcName);
		this.add(lbl_modified);
		tf_modified = Handler.instance().createTextField("", 100, 20, new String[] {"Date the record was last modified"} );
		tf_modified.setEditable(false);
		gbcName.anchor = GridBagConstraints.CENTER;
		gbcName.gridx = 3;
		gbcName.gridy = 0;
		layout.setConstraints(tf_modified, gbcName);
		this.add(tf_modified);
		
		JLabel lbl_access = new JLabel("Access");
		lbl_access.setHorizontalAlignment(JLabel.LEFT);
		gbcName.anchor = GridBagConstraints.WEST;
		gbcName.gridx = 2;
		gbcName.gridy = 1;
		layout.setConstraints(lbl_access, gbcName);
		this.add(lbl_access);
		// Items follow the order of DbRecord.ACCESS_LABEL, so the selected index is the numeric
		// access value that showRecord reads and updateRecord stores.
		cb_access = new JComboBox(DbRecord.ACCESS_LABEL);
		cb_access.setPreferredSize(new Dimension(100, 20));
		
		gbcName.anchor = GridBagConstraints.CENTER;
		gbcName.gridx = 3;
		gbcName.gridy = 1;
		layout.setConstraints(cb_access, gbcName);
		this.add(cb_access);
		
		// Prefills the owner with the configured user name, so a new record shows its creator
		// until showRecord replaces it.
		tf_owner.setText(ConfigurationManager.instance().getProperty("name"));
	}
	
	public void showRecord(DbRecord rec) {
		tf_name.setText(rec.m_name);
		tf_owner.setText(rec.m_owner);
		// lastModified is read as epoch milliseconds, the same unit updateRecord stores.
		tf_modified.setText(new Date(rec.lastModified).toLocaleString());
		// m_access is used directly as an index into ACCESS_LABEL, so a value outside the array
		// throws here.
		cb_access.setSelectedItem(DbRecord.ACCESS_LABEL[rec.m_access]);
		
		String username = ConfigurationManager.instance().getProperty("name");
		// records of other owners with access level 1 are read-only unless the user has access level 0
		if (rec.m_access == 1 && !username.equals(rec.m_owner)
				&& ConfigurationManager.instance().getAccessLevel() != 0) {
			tf_name.setEditable(false);
			cb_access.setEnabled(false);
		} else {
			// Both controls are re-enabled in every other case, so a panel reused after showing a
			// locked record does not stay locked.
			tf_name.setEditable(true);
			cb_access.setEnabled(true);
		}
	}

	public void updateRecord(DbRecord rec) {
		// The owner is never copied back, so the record keeps its original owner. The name is
		// trimmed the same way isNameValid and getNameText read it.
		rec.m_name = tf_name.getText().trim();
		rec.lastModified =  (new Date()).getTime();
		rec.m_access = cb_access.getSelectedIndex();
	}
	
	/**
	 * An empty or whitespace-only name fails. The field's border is marked either way, so a second
	 * call after a correction clears the mark.
	 */
	public boolean isNameValid() {
		boolean passed = true;
		if(tf_name.getText().trim().equals("")) {
			Handler.instance().setSpecialBorder(tf_name, false);
			passed = false;
		} else {
			Handler.instance().setSpecialBorder(tf_name, true);
		}
		
		return passed;
	}
	
	public String getNameText() {
		return tf_name.getText().trim();
	}
	
	public void setNameText(String newName) {
		tf_name.setText(newName);
	}
}
