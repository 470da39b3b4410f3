package lordano.ui.controls;

import javax.swing.JTable;

import lordano.core.Ellipsometry.Material;
import lordano.utils.table.MaterialTableModel;

/**
 * Keeps the material table of the open material editor. Setting a material gives that table a new
 * model and tells its listeners through the table's "Material" property, so the editor panel and
 * the n,k chart follow.
 */
public class MaterialLayerCtrl {

  private static MaterialLayerCtrl instance;

  private JTable m_table;

  private MaterialLayerCtrl() {
  }

  public static synchronized MaterialLayerCtrl instance() {
    if (instance == null)
      instance = new MaterialLayerCtrl();
    return instance;
  }

  /** The most recently added table is the one edited from now on. */
  public void addTable(JTable table) {
    m_table = table;
  }

  public JTable getTable() {
    return m_table;
  }

  public void setMaterial(Material material) {
    if (m_table == null || material == null)
      return;
    m_table.setModel(new MaterialTableModel(material));
    // cleared first so that setting the same material again still fires the change
    m_table.putClientProperty("Material", null);
    m_table.putClientProperty("Material", material);
  }
}
