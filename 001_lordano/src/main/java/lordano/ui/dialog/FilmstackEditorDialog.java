/*
 * Edits a copy of a filmstack in a modal dialog. setFilmStack clones the filmstack, clears the
 * accepted flag and loads the copy into the panel. Layer-button clicks lead to editLayer, which
 * opens a nested modal editor. The result is written into the copy only when that editor ends with
 * OK. The OK and Cancel buttons set m_accepted and hide the dialog. getFilmstack reads m_accepted
 * afterwards.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Modal editor of a copy of a filmstack: the filmstack panel with its parameter, link and
 * condition tabs; a click on a layer button opens the layer (or substrate) editor. getFilmstack
 * gives the edited copy after OK and null after Cancel.
 */
public class FilmstackEditorDialog extends JDialog {

  private static Category logger = Category.getInstance(FilmstackEditorDialog.class.getName());

  private MainFilmstackPanel m_flmPanel;
  private FilmStack m_flm;
  /**
   * Set only by the two buttons and reset by setFilmStack. Closing the dialog through its window
   * frame leaves it false, so getFilmstack then returns null.
   */
  private boolean m_accepted;

  public FilmstackEditorDialog(Frame owner, boolean modal) {
    super(owner, modal);
    setTitle("Filmstack Editor");
    getContentPane().setLayout(new BorderLayout(2, 2));
    m_flmPanel = new MainFilmstackPanel();
    m_flmPanel.addListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // matchLayer gives a negative value when the button is not one of its own. Otherwise the
        // index is shifted down by one: 0 becomes -1 and opens the substrate editor, and 1 becomes
        // layer 0.
        int idx = m_flmPanel.matchLayer((JButton) e.getSource());
        if (idx >= 0)
          editLayer(idx - 1);
      }
    });
    getContentPane().add(m_flmPanel, BorderLayout.CENTER);
    ActionListener action = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Any command other than "ok" counts as Cancel.
        m_accepted = e.getActionCommand().equals("ok");
        setVisible(false);
      }
    };
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 5));
    buttons.add(Handler.instance().createFullButton("OK", null, 106, 25,
        new String[] {"Accepts the edited filmstack"}, action, "ok"));
    buttons.add(Handler.instance().createFullButton("Cancel", "Cancel_.gif", 106, 25,
        new String[] {"Drops the changes"}, action, "cancel"));
    getContentPane().add(buttons, BorderLayout.SOUTH);
  }

  public void setFilmStack(FilmStack flm) {
    try {
      // Editing a clone keeps the caller's filmstack unchanged until it takes the result. If
      // cloning fails, the original itself is edited, and Cancel then cannot undo those edits.
      m_flm = (FilmStack) flm.clone();
    } catch (CloneNotSupportedException e) {
      logger.error("Problem copying filmstack " + flm.getName(), e);
      m_flm = flm;
    }
    // Resetting here stops an earlier OK from carrying over to a new filmstack.
    m_accepted = false;
    m_flmPanel.setFilmstack(m_flm);
    pack();
  }

  public FilmStack getFilmstack() {
    return m_accepted ? m_flm : null;
  }

  /** index -1 is the substrate; an editor closed with Cancel leaves the filmstack unchanged. */
  private void editLayer(int index) {
    if (index < 0) {
      MaterialCreator editor = new MaterialCreator(UtilsLeo.getFrame(), true);
      editor.setMaterial(m_flm.getSubstrate());
      editor.setVisible(true);
      // The nested editor only hides on OK but disposes on Cancel or window close. A
      // non-displayable editor therefore means the edit was dropped, and it needs no further
      // dispose.
      if (!editor.isDisplayable())
        return;
      m_flm.setSubstrate(editor.getMaterial());
      editor.dispose();
    } else {
      LayerCreator editor = new LayerCreator(UtilsLeo.getFrame(), true);
      editor.setLayer(m_flm.getLayer(index));
      editor.setVisible(true);
      if (!editor.isDisplayable())
        return;
      m_flm.changeLayer(index, editor.getLayer());
      editor.dispose();
    }
    // These steps run only after an accepted edit. The wavelength range is rescaled first, and
    // then the panel's cached filmstack and, if present, the table model get the changed copy.
    m_flm.scaleWavelengthRange();
    m_flmPanel.setCachedFilmstack(m_flm);
    if (m_flmPanel.getFilmTablePanel() != null)
      m_flmPanel.getFilmTablePanel().getTableModel().setFilmstack(m_flm);
  }

  public void setVisible(boolean flag) {
    if (!UtilsLeo.visibleWindowAlt(flag, this) && flag)
      UtilsLeo.centerDialog(this);
    super.setVisible(flag);
  }
}
