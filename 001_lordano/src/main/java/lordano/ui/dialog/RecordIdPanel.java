package lordano.ui.dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lordano.core.Store.DbRecord;
import lordano.utils.Constants;
import lordano.utils.Handler;

/**
 * Database identity of a record being saved: name, owner, date and access in a RecordPanel, and a
 * comment below it.
 */
class RecordIdPanel extends JPanel {

  private RecordPanel m_recPanel = new RecordPanel();
  private JTextArea ta_comment = new JTextArea();

  RecordIdPanel() {
    super(true);
    setBorder(Constants.getBorder(1, "Record"));
    GridBagLayout gridbag = new GridBagLayout();
    setLayout(gridbag);
    GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
        GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
    add(m_recPanel, c);
    JScrollPane sp = Handler.instance().createScrolledComponent(120, 60, ta_comment, "Comments");
    c.gridy = 1;
    add(sp, c);
  }

  void setRecord(DbRecord rec) {
    m_recPanel.showRecord(rec);
    ta_comment.setText(rec.m_comment);
  }

  /** Writes name, access, date and comment into rec; the owner stays. */
  void getRecord(DbRecord rec) {
    if (rec == null)
      return;
    m_recPanel.updateRecord(rec);
    rec.m_comment = ta_comment.getText();
  }

  boolean validateInput() {
    return m_recPanel.isNameValid();
  }

  String getRecordName() {
    return m_recPanel.getNameText();
  }

  String getRecordComment() {
    return ta_comment.getText();
  }
}
