package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Material;
import lordano.ui.controls.MaterialLayerCtrl;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Modal editor of a copy of a material, shown in the material table panel. OK only hides the
 * dialog, so the caller takes the edited copy while the dialog is still displayable; Cancel and
 * closing the window dispose it and the original stays as it was.
 */
public class MaterialCreator extends JDialog {

  private static Category logger = Category.getInstance(MaterialCreator.class.getName());

  protected MaterialTablePanel m_panel;
  private Material m_material;
  /** the table of m_panel, which the panel registered with MaterialLayerCtrl when built */
  private JTable m_table;

  public MaterialCreator(Frame owner, boolean modal) {
    super(owner, modal);
    setTitle("Material Editor");
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    getContentPane().setLayout(new BorderLayout(2, 2));
    m_panel = new MaterialTablePanel();
    m_table = MaterialLayerCtrl.instance().getTable();
    getContentPane().add(m_panel, BorderLayout.CENTER);
    ActionListener action = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("ok")) {
          if (applyInput())
            setVisible(false);
        } else {
          setVisible(false);
          dispose();
        }
      }
    };
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 5));
    buttons.add(Handler.instance().createFullButton("OK", null, 106, 25,
        new String[] {"Accepts the changes"}, action, "ok"));
    buttons.add(Handler.instance().createFullButton("Cancel", "Cancel_.gif", 106, 25,
        new String[] {"Closes the editor without changes"}, action, "cancel"));
    getContentPane().add(buttons, BorderLayout.SOUTH);
  }

  /** The editor works on a copy; without a copy it edits the given material itself. */
  public void setMaterial(Material material) {
    try {
      m_material = (Material) material.clone();
    } catch (CloneNotSupportedException e) {
      logger.error("Problem copying material " + material.getName(), e);
      m_material = material;
    }
    MaterialLayerCtrl.instance().addTable(m_table);
    try {
      MaterialLayerCtrl.instance().setMaterial(m_material);
    } catch (RuntimeException e) {
      // the table already holds the material; only the info part of the panel did not follow,
      // e.g. for a material that has no formula
      logger.warn("Material info not shown for " + m_material.getName(), e);
    }
    pack();
  }

  public Material getMaterial() {
    if (m_material != null)
      m_material.setComment(m_panel.getComment());
    return m_material;
  }

  /** Checks and takes over the inputs of subclasses; false keeps the dialog open. */
  protected boolean applyInput() {
    return true;
  }

  public void setVisible(boolean flag) {
    if (!UtilsLeo.visibleWindowAlt(flag, this) && flag)
      UtilsLeo.centerDialog(this);
    super.setVisible(flag);
  }
}
