package lordano.ui.dialog;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.LinkHelper;
import lordano.core.Ellipsometry.Material;
import lordano.core.Store.DbManager;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;

/** 
 * Creates UI controls for handling the filmstack linked materials
 * and linked layers.<br>
 * It provides two popup menus for the trees representing the filmstack layers 
 * and the filmstack materials.<br>
 */
public class FilmstackLinksPanel extends JPanel {

   /** Logger */
   private static Category logger =
      Category.getInstance(FilmstackLinksPanel.class.getName());
	
   /** Filmstack bound to this panel */
   FilmStack m_flm;
   /** Layer popup menu */
   JPopupMenu m_popLayer;
   /** Materials popup menu */
   JPopupMenu m_popMaterial;
   /** Layer tree component */
   JTree m_layerTree;
   /** Materials tree component */
   JTree m_materialTree;
   /** List of materials obtained from the filmstack */
   List matList;
   /** List of material names */
   List matNamesList;
   /** Generic menu action listener */
   MenuAction menuSelectedAction;
   /** Current selected layer */
   Layer m_currentLayer;
   /** Current selected material */
   Material m_currentMaterial;

/**
 * Create the panel for the given filmstack.
 * @param flm Filmstack to be bound with this panel.
 */
	public FilmstackLinksPanel(FilmStack flm) {
		// The filmstack must be stored before initComponents, because building the trees reads
		// m_flm straight away.
		super();
		m_flm = flm;
      initComponents();
	}

/**
 * Build both trees and lay them out side by side.
 */
   private void initComponents() {
      // One row, two columns: the layer tree on the left and the material tree on the right, with
      // 10 px between them.
      setLayout(new GridLayout(1,2,10,5));
      setBorder(Constants.getBorder(1, "Linked/Indepependent Materials & Layers"));
      // The listener is created before the trees because the popup menus built inside them are
      // given it.
      menuSelectedAction = new MenuAction();

      buildLayerTree();
      buildMaterialTree();
      add(Handler.instance().createScrolledComponent(150,200,m_layerTree,"Layers Map"));
      add(Handler.instance().createScrolledComponent(150,200,m_materialTree,"Materials Map"));
   }

   /**
    * Provide new filmstack as associated with this panel.
    * @param flm Filmstack to be bound with this panel.
    */
   public void setFilmstack(FilmStack flm) {
      // A null filmstack is ignored and the panel keeps showing the previous one.
      if (flm != null) {
      	m_flm = flm;
        	// Both trees are rebuilt so they show the same filmstack; the material rebuild also
        	// reloads matList and matNamesList.
        	rebuildLayerTree();
         refreshMaterialTree();
      }
   }

   /**
    * Create the layer tree with its popup menu.
    */
   private void buildLayerTree() {

      // The root holds no layer, so the right-click handler skips it.
      DefaultMutableTreeNode root = new DefaultMutableTreeNode("Filmstack");
      DefaultTreeModel treeModel = new DefaultTreeModel(root);

      //create a JTree
      m_layerTree = new JTree(treeModel);
      m_layerTree.setEditable(false);
      m_layerTree.getSelectionModel().setSelectionMode
         (TreeSelectionModel.SINGLE_TREE_SELECTION);
      m_layerTree.setShowsRootHandles(true);

      // Nodes are added before the popup exists; the popup only matters once the listener below
      // runs.
      populateLayerTree();
      createLayerPopup();

      // add mouse listener hooking on the total layer tree
      m_layerTree.addMouseListener(
         new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
               if (SwingUtilities.isRightMouseButton(e)) {
                  // get selected tree path
                  DefaultMutableTreeNode node =
                     (DefaultMutableTreeNode)m_layerTree.getLastSelectedPathComponent();
                  // The popup acts on the selected node, which can differ from the node under the
                  // pointer.
                  if (node != null && node != root) {
                     String s = (String)node.getUserObject();
                     // Labels begin with a 1-based layer number before the first '_'. For example,
                     // "3_Layer(Master)" gives "3", so idx is 3 - 1 = 2.
                     int idx = (int)UtilsLeo.stringToDouble(
                        s.substring(0, s.indexOf('_'))) - 1;
                     m_currentLayer = m_flm.getLayer(idx);
                     // popup layer popup on the position of the mouse
                     applyLayerMenuState(m_currentLayer);
                     m_popLayer.show(m_layerTree, e.getX(), e.getY());
                  }
               }
            }
         }
      );
   }

   /**
    * Rebuild layer tree with current filmstack
    */
   private void rebuildLayerTree() {
      DefaultMutableTreeNode root = 
         (DefaultMutableTreeNode)m_layerTree.getModel().getRoot();
      // Children are changed directly on the nodes without model events, so updateUI below is what
      // makes the tree repaint.
      root.removeAllChildren();
   	populateLayerTree();
      m_layerTree.updateUI();
   }

   /**
    * Populate layer tree with current filmstack layers
    */
	private void populateLayerTree() {
      // Callers must clear the root first; this method only appends.
      DefaultMutableTreeNode root = 
         (DefaultMutableTreeNode)m_layerTree.getModel().getRoot();

   	// skip for empty filmstack it will be empty anyway
   	if ( !(m_flm.getNumLayers() > 0) ) return;

      // Linked stacks show each master as a top node with its linked layers as children, then
      // unlinked layers at top level. A null index array means there are none of that kind.
      if (m_flm.isLinked()) {
      	// list all masters first
        	int[] master = LinkHelper.getLayerMasterIndex(m_flm);
         if (master == null){
          } else {
            for (int i = 0; i < master.length; i++) {
               DefaultMutableTreeNode node =
                  new DefaultMutableTreeNode(String.valueOf(master[i]+1)+"_Layer(Master)");
               root.add(node);
               // list all linked for current master
               int linkedlayers[] = 
               	LinkHelper.getLinkedLayersIndex(m_flm, master[i]);
               if (linkedlayers != null) {
                  for (int j = 0; j < linkedlayers.length; j++) {
                     DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(
                        String.valueOf(linkedlayers[j]+1)+"_Layer(Linked)");
                     node.add(leaf);
                  }
               }
            }
         }
         // list all unlinked layers
         int[] unlinkedlayers = LinkHelper.getUnlinkedLayersIndex(m_flm);
         if (unlinkedlayers == null) {
         } else {
            for ( int i = 0; i < unlinkedlayers.length; i++ ) {
               DefaultMutableTreeNode unlinked = new DefaultMutableTreeNode(
                  String.valueOf(unlinkedlayers[i]+1)+"_Layer(Unlinked)");
               root.add(unlinked);
            }
         }
      } else {
         // populate root with independent layers
         int nLayers = m_flm.getNumLayers();
         // The stack is not linked, so every layer is listed flat as unlinked, numbered 1..n.
         for (int i = 0; i < nLayers; i++) {
            DefaultMutableTreeNode unlinked = new DefaultMutableTreeNode(
               String.valueOf(i+1)+"_Layer(Unlinked)");
            root.add(unlinked);
         }
      }
	}

   /**
    * Check if the new layer linking will not cause conflict with the existing
    * linked material
    * @param index index of the material in the linear array cross the materials tree
    */
   private boolean checkMaterialDependence(int index) {
   	// get full material name
      String mname = (String) matNamesList.get(index);
    	// The name prefix counts as a 1-based layer number only if it is an integer. For example,
    	// "2_x" refers to layer index 1. The check applies only when that material is linked.
    	if (UtilsLeo.isIntegerString(mname.substring(0, mname.indexOf('_'))) &&
        	((Material)matList.get(index)).isLinked()) {
       	int layerNum = (int) UtilsLeo.stringToDouble(
       		mname.substring(0, mname.indexOf('_')))-1;
         // A linked material on a linked layer is refused, and the popup for it is not shown.
         if (m_flm.getLayer(layerNum).isLinked()) {
         	String message[] = {
            	"Selected linked material: "+ mname,
               "Belong to the Layer# "+ String.valueOf(layerNum+1),
               "That is also linked. Please unlink the layer first",
               "To prevent inconsistent state of the filmstack",
               "Material will be unlink automatically"
               };
            Handler.instance().popMessage(message, 
            	"Material-Layer dependence", "warning");
            // Returning false keeps the material popup closed.
            return false;
         }
      }
   	return true;
   }

   /**
    * Create the material tree with its popup menu.
    */
   private void buildMaterialTree() {

      DefaultMutableTreeNode root = new DefaultMutableTreeNode("Materials");
      DefaultTreeModel treeModel = new DefaultTreeModel(root);

      m_materialTree = new JTree(treeModel);
      m_materialTree.setEditable(false);
      m_materialTree.getSelectionModel().setSelectionMode
         (TreeSelectionModel.SINGLE_TREE_SELECTION);
      m_materialTree.setShowsRootHandles(true);

      populateMaterialTree();
      createMaterialPopup();

      // add mouse listener hooking on the material tree
      m_materialTree.addMouseListener(
         new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
               if (SwingUtilities.isRightMouseButton(e)) {
                  // get selected tree path
                  DefaultMutableTreeNode node =
                     (DefaultMutableTreeNode)m_materialTree.getLastSelectedPathComponent();
                  if (node != null && node != root) {
                     String name = (String)node.getUserObject();
                     // matNamesList and matList are parallel, so the index found by name also
                     // selects the Material. -1 means no match and no popup.
                     int idx = UtilsLeo.matchString(matNamesList, name);
                     if (idx != -1 && checkMaterialDependence(idx)) {
                        m_currentMaterial = (Material) matList.get(idx);
                        // popup material popup on the position of the mouse
                        applyMaterialMenuState(m_currentMaterial);
                        m_popMaterial.show(m_materialTree, e.getX(), e.getY());
                     }
                  }
               }
            }
         }
      );
   }

   /**
    * Rebuild material tree with current filmstack
    */
   private void refreshMaterialTree() {
      DefaultMutableTreeNode root = 
         (DefaultMutableTreeNode)m_materialTree.getModel().getRoot();
      root.removeAllChildren();
      populateMaterialTree();
      m_materialTree.updateUI();
   }

   /**
    * Populate material tree with current filmstack materials
    */
   private void populateMaterialTree() {
      DefaultMutableTreeNode root=
         (DefaultMutableTreeNode)m_materialTree.getModel().getRoot();
      // Both lists are reloaded together on every populate so their indexes stay aligned with each
      // other and with the tree labels.
      matNamesList = LinkHelper.getAllMaterialNames(m_flm);
      matList = LinkHelper.getAllMaterials(m_flm);
      // Masters with their linked materials as children come first, only if any link exists.
      if (LinkHelper.hasLinkedMaterials(matList)) {
        	// list all master materials first
         int[] master = LinkHelper.getMasterLinkMaterialsIndex(matList);
         if (master == null){
          } else {
            for ( int i = 0; i < master.length; i++) {
               int[] linkedmat = LinkHelper.getLinkedMaterialsIndex(matList, master[i]);
               DefaultMutableTreeNode node =
                  new DefaultMutableTreeNode((String) matNamesList.get(master[i]));
               root.add(node);
               if (linkedmat != null) {
                  for (int j = 0; j < linkedmat.length; j++) {
                     DefaultMutableTreeNode leaf =
                        new DefaultMutableTreeNode((String) matNamesList.get(linkedmat[j]));
                     node.add(leaf);
                  }
               }
            }
         }
      }
      // list all unlinked materials
      int[] unlinked = LinkHelper.getUnlinkedMaterialsIndex(matList);
      if (unlinked == null){
      } else {
         for (int i = 0; i < unlinked.length; i++) {
            DefaultMutableTreeNode node =
               new DefaultMutableTreeNode((String) matNamesList.get(unlinked[i]));
            root.add(node);
         }
      }
   }

   /** Create layer popup menu assigning it to the class instance
    */
   private void createLayerPopup() {

      // The action commands in actI are the strings tested in applyLayerMenuState and MenuAction;
      // renaming one here needs the same change there. The three arrays are matched by position.
      String[] pmI = {"Link Layer", "Make Link Node", "Unlink Layer", "Unlink Node"};
      String[] actI = {"link_layer", "link_all_layers", "unlink_layer", "unlink_all_layers"};
      String[] tipI = {"Link layer to existing node",
                       "Create a node and link ALL matching layers",
                       "Remove link to the layer",
                       "Unlink ALL layers in the node"};

      m_popLayer = Handler.instance().createPopupMenu(pmI, tipI, actI,
         menuSelectedAction, null);
   }

   /**
    * Enable the layer menu items according to the link state of the layer.
    */
   private void applyLayerMenuState(Layer layer) {
      // The popup may hold non-item components, hence the instanceof filter.
      Component[] components = m_popLayer.getComponents();
      for (int i = 0; i < components.length; i++) {
         if (components[i] instanceof JMenuItem) {
            String command = ((JMenuItem) components[i]).getActionCommand();
            // Linking is offered only for unlinked layers. Single unlink is offered only for
            // linked non-masters, and node unlink only for linked masters.
            if (command.equals("link_layer")) {
               ((JMenuItem) components[i]).setEnabled(!layer.isLinked());
            } else if (command.equals("link_all_layers")) {
               ((JMenuItem) components[i]).setEnabled(!layer.isLinked());
            } else if (command.equals("unlink_layer")) {
               ((JMenuItem) components[i]).setEnabled(layer.isLinked() && !layer.isMaster());
            } else if (command.equals("unlink_all_layers")) {
               ((JMenuItem) components[i]).setEnabled(layer.isLinked() && layer.isMaster());
            }
         }
      }
   }

   /** Create material popup menu assigning it to the class instance
    */
   private void createMaterialPopup() {
 
      // Command strings must match applyMaterialMenuState and MenuAction, and must differ from the
      // layer commands because both menus share one listener.
      String[] pmI = {"Link Material", "Make Link Node", "Unlink Material", "Unlink Node"};
      String[] actI = {"link_material", "link_all_materials", "unlink_material", "unlink_all_materials"};
      String[] tipI = {"Link material to existing node",
                       "Create a node and link ALL matching materials",
                       "Remove link to this material",
                       "Unlink ALL materials in the node"};
      m_popMaterial = Handler.instance().createPopupMenu(pmI, tipI, actI,
         menuSelectedAction, null);
   }

   /**
    * Enable the material menu items according to the link state of the material.
    */
   private void applyMaterialMenuState(Material material) {
      Component[] components = m_popMaterial.getComponents();
      for (int i = 0; i < components.length; i++) {
         if (components[i] instanceof JMenuItem) {
            String command = ((JMenuItem) components[i]).getActionCommand();
            // Same enable rules as for layers, applied to the material's link and master state.
            if (command.equals("link_material")) {
               ((JMenuItem) components[i]).setEnabled(!material.isLinked());
            } else if (command.equals("link_all_materials")) {
               ((JMenuItem) components[i]).setEnabled(!material.isLinked());
            } else if (command.equals("unlink_material")) {
               ((JMenuItem) components[i]).setEnabled(material.isLinked() && !material.isMaster());
            } else if (command.equals("unlink_all_materials")) {
               ((JMenuItem) components[i]).setEnabled(material.isLinked() && material.isMaster());
            }
         }
      }
   }

/**
 * Entry point for unit testing
 */
   public static void main(String args[]) {
      Handler.instance().configureLog();
      Handler.instance().setLookFeel();
      // Loads a stored filmstack by name for a standalone run.
      FilmStack flm = (FilmStack) DbManager.instance().getItem("Filmstack", "aSiONO");
      FilmstackLinksPanel panel = new FilmstackLinksPanel(flm);
      // Modal dialog, so setVisible blocks until it is closed.
      JDialog dlg = new JDialog(UtilsLeo.getFrame(), true);
      dlg.getContentPane().add(panel);
      dlg.pack();
      UtilsLeo.centerDialog(dlg);
      dlg.setVisible(true);
   }

   /** Method instantiates and executes linking workflow */
   private void linkLayer() {
      // With no existing master to join, a new link node is created instead through linkAllLayers.
      Layer match = LinkHelper.findMasterLinkLayerMatch(m_flm, m_currentLayer);
      if (match != null) {
	   // just add current layer to the node
         try{
            m_currentLayer.linkLayers(match);
            rebuildLayerTree();
            refreshMaterialTree();
         } catch (LordaNoException ex) {
         	logger.error("Problem linking layers");
         	Handler.instance().popMessage(ex.getMessageDescription(), 
         		"Layer Link Problem", "warning");
         }
      } else {
      	// it will create a link node
         linkAllLayers();
      }
   }

   /**
    * Links all layers
    */
   private void linkAllLayers() {
      try {
         // A false result means nothing was linked, so the trees are not rebuilt.
         if (LinkHelper.linkAllLayers(m_flm, m_currentLayer)) {
            rebuildLayerTree();
            refreshMaterialTree();
         }
      } catch (LordaNoException ex) {
         logger.error("Problem linking layers");
         Handler.instance().popMessage(ex.getMessageDescription(),  
            "Layer Link Problem", "warning");
      }
   }


   /** Method instantiates and executes linking workflow */
   private void linkMaterial() {
      // Matching uses the matList loaded by the last tree populate.
      Material match = LinkHelper.findMasterLinkMaterialMatch(matList, m_currentMaterial);
      if (match != null) {
	   // just add current material to the node
         try{
            m_currentMaterial.linkMaterials(match);
            refreshMaterialTree();
            rebuildLayerTree();
         } catch (LordaNoException ex) {
         	logger.error("Problem linking material");
           	Handler.instance().popMessage(ex.getMessageDescription(), 
         		"Material Link Problem", "warning");
          }
      } else {
      	// It creates a link node
         linkAllMaterials();
      }
   }

   /**
    * Links all material matching the current one
    */
   private void linkAllMaterials() {
      // Trees are rebuilt only when something was linked.
      if (LinkHelper.linkAllMatchedMaterials(matList, m_currentMaterial)){
         refreshMaterialTree();
         rebuildLayerTree();
      }
   }

   /** Generic menu selection handler */
   class MenuAction implements ActionListener {
   	/** Generic menu selection processing method */
      public void actionPerformed(ActionEvent ev){
        // One listener serves both popups. Command strings are unique, so at most one branch of
        // the two chains runs.
        String command = ((AbstractButton) ev.getSource()).getActionCommand();
        //
        // recognize material menu selections
        //
        if (command.equals("link_material")) {
           linkMaterial();
        } else if (command.equals("link_all_materials")) {
           linkAllMaterials();
        } else if (command.equals("unlink_material")) {
           // The link state is checked again at action time, as a guard beyond the menu enabling.
           if (m_currentMaterial != null && m_currentMaterial.isLinked()) {
              m_currentMaterial.unlinkMaterial();
              refreshMaterialTree();
           }
        } else if (command.equals("unlink_all_materials")) {
           if (m_currentMaterial != null &&
                 m_currentMaterial.isLinked() && m_currentMaterial.isMaster()) {
              LinkHelper.unlinkMatchMaterials(matList, m_currentMaterial);
              refreshMaterialTree();
           }
        }
        //
        // recognize layer menu selections
        //
        if (command.equals("link_layer")) {
           linkLayer();
        } else if (command.equals("link_all_layers")) {
           linkAllLayers();
        } else if (command.equals("unlink_layer")) {
           if (m_currentLayer != null && m_currentLayer.isLinked()) {
              m_currentLayer.unlinkLayer();
              // rebuild both trees to reflect the new link state
              rebuildLayerTree();
              refreshMaterialTree();
           }
        } else if (command.equals("unlink_all_layers")) {
           if (m_currentLayer != null
           && m_currentLayer.isLinked() && m_currentLayer.isMaster()) {
              // Applies only to a linked master; every layer in its node is unlinked.
              LinkHelper.unlinkMatchLayers(m_flm, m_currentLayer);
              // rebuild both trees to reflect the new link state
              rebuildLayerTree();
              refreshMaterialTree();
           }
        }
     }
  }

}
