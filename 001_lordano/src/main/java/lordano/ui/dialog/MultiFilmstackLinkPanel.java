/*
 * Shows two trees of the layers and materials that a set of film stacks hold, as LinkHelper
 * reports them, and lets the user link or unlink them across stacks from a right-click menu. Every
 * change to the stack array goes through rebuildTrees, which clears both trees and refills them
 * from m_flms. A right click first runs handleSelection, which parses the selected node labels
 * into the parallel arrays m_flmNames, m_layerNum and m_matNames. Only when the selection is valid
 * does it show the popup. MenuAction then works on those arrays and refreshes both trees, so the
 * arrays must be filled before any menu command runs.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang.ArrayUtils;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.LinkHelper;
import lordano.core.Ellipsometry.Material;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class MultiFilmstackLinkPanel extends JPanel 
{

	/**
	 * The layer tree goes with which == 1 and the material tree with which == 0 in populateTree,
	 * refreshTree, handleSelection and updateMenuItems.
	 */
	JTree m_layerTree, m_materialTree;
	/**
	 * Index i of this array matches index i of the list array LinkHelper returns, and entries of
	 * list i are grouped under a node named after m_flms[i].
	 */
	FilmStack m_flms[];	
	//filmstack names, layer numbers  to link
	String m_flmNames[] = null, m_matNames[];
	/**
	 * From the layer tree this holds the 1-based layer number parsed from the node label; from the
	 * material tree it holds the numeric label prefix, 0 for a Substrate prefix, or
	 * Integer.MAX_VALUE for any other prefix.
	 */
	int m_layerNum[] = null;
	
	/**
	 * One listener instance serves both popup menus and dispatches on the action command.
	 */
	MenuAction menuSelectedAction;
	private JPopupMenu m_popLayer, m_popMaterial;
	
	public MultiFilmstackLinkPanel()
	{
		super(true);
		initLayout();
	}

	public MultiFilmstackLinkPanel(FilmStack[] flms)
	{
		super(true);
		// initLayout builds the trees from m_flms
		m_flms = flms;
		initLayout();
	}
	
	
	
	/**
	 * A null array leaves both trees empty, because populateTree returns early on null after
	 * refreshTree has cleared the roots.
	 */
	public void setFilmstacks(FilmStack []flms) 
	{
		m_flms = flms;
		rebuildTrees();
	}

	public void addFilmstack(FilmStack fs) 
	{
		// Appends at the end, so the new stack's group comes last in both trees; with a null
		// array, as after resetAll, the result holds only fs.
		m_flms = (FilmStack[])ArrayUtils.add(m_flms, fs);
		rebuildTrees();
	}

	public void updateFilmstack(int i, FilmStack fs) 
	{
		// Indices at or past the end are ignored instead of growing the array; addFilmstack is the
		// way to append.
		if(m_flms == null || i >= m_flms.length)
			return;
		
		m_flms[i] = fs;
		rebuildTrees();
	}

	public void removeFilmstack(FilmStack fs) 
	{
		if( m_flms != null)
			m_flms = (FilmStack[])ArrayUtils.removeElement(m_flms, fs);
		rebuildTrees();
	}

	private void rebuildTrees() 
	{
		refreshTree(0);
		refreshTree(1);
	}


	private void initLayout() 
	{
		setBorder(Constants.getBorder(1,"Multi-Filmstack Linked/Indepependent Materials & Layers"));
		
		// Created before the trees because initLayerPopup and initMaterialPopup register it on
		// their menu items.
		this.menuSelectedAction = new MenuAction();
		
		JScrollPane scrollTree;
		
		GridBagLayout gb = new GridBagLayout();
		setLayout(gb);
		GridBagConstraints gbc = new GridBagConstraints();
		
		//first column
		gbc.gridx = 0;gbc.gridy = 0;gbc.gridheight = 1;gbc.gridwidth = 1;
		// The same weights are reused for the second column, so the two trees share extra space
		// evenly as the panel grows.
		gbc.weighty = 1.;	gbc.weightx = 1.;
		gbc.fill = GridBagConstraints.BOTH;gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(5,5,5,5);
		
		initLayerTree();
		scrollTree = Handler.instance().createScrolledComponent(250,200, m_layerTree,"Layers Map");
		gb.setConstraints(scrollTree, gbc);
		add(scrollTree);

		initMaterialTree();
		scrollTree = Handler.instance().createScrolledComponent(250,200, m_materialTree,"Materials Map");
		gbc.gridx = 1;
		gb.setConstraints(scrollTree, gbc);
		add(scrollTree);
		
	}

	private void initLayerTree() 
	{
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("All Filmstacks");
		DefaultTreeModel treeModel = new DefaultTreeModel(top);
        m_layerTree = new JTree(treeModel);
        m_layerTree.setEditable(false);
        m_layerTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        m_layerTree.setShowsRootHandles(true);
        // Must follow the assignment of m_layerTree, because populateTree reads the root node from
        // this tree.
        populateTree(1);
        
        initLayerPopup();
        
		m_layerTree.addMouseListener(
			new MouseAdapter()
			{
				public void mousePressed(MouseEvent e) 
				{
	                if(SwingUtilities.isRightMouseButton(e))
	                {
	                	// The popup acts on the whole current selection, not on the node under the
	                	// pointer; with nothing selected no menu appears.
	                	TreePath []selection = m_layerTree.getSelectionPaths();
	                	
	                	if( selection == null || selection.length == 0)
	                		return;
	                	handleSelection(selection, e, 1);
	                }
				}
			}
		);
	}

	private void initLayerPopup() 
	{
		// The action commands must match those tested in MenuAction and updateMenuItems; the three
		// arrays are index-aligned per menu item.
		String []itemsText = {"Link Layers","Unlink Layer"};
		String []actionsCommand = {"link_layers","unlink_layers"};
		String []toolTips = {"Link selected layers: first selected layer will be a linking node",
							"Remove link to the layer"};
		m_popLayer = Handler.instance().createPopupMenu(itemsText,toolTips,actionsCommand,menuSelectedAction,null);
		
	}

	private void initMaterialPopup() 
	{
		String []itemsText = {"Link Materials","Unlink Material"};
		String []actionsCommand = {"link_materials","unlink_material"};
		String []toolTips = {"Link selected materials: first selected layer will be a linking node",
							"Remove link to the layer"};
		m_popMaterial = Handler.instance().createPopupMenu(itemsText,toolTips,actionsCommand,menuSelectedAction,null);
		
	}

	class MenuAction implements ActionListener 
	{
		/**
		 * Each command reads the selection arrays left by the last handleSelection call, then
		 * rebuilds both trees so they show the new link state.
		 */
		public void actionPerformed(ActionEvent actionEvent) 
		{
			String action = actionEvent.getActionCommand();

			if(action.equals("link_layers"))
			{
				linkLayers();
				refreshTree(1);
				refreshTree(0);
			}
			else if(action.equals("unlink_layers"))
			{
				unlinkLayers();
				refreshTree(1);
				refreshTree(0);
			}
			
			if(action.equals("link_materials"))
			{
				linkMaterials();
				refreshTree(1);
				refreshTree(0);
			}
			else if(action.equals("unlink_material"))
			{
				unlinkMaterials();
				refreshTree(1);
				refreshTree(0);
			}
		}
	}

	private void updateMenuItems(int which, int numOfFlms)
	{
		Component []cmp = null;
		if(which == 1)
		 cmp = m_popLayer.getComponents();
		else
		 cmp = m_popMaterial.getComponents();

		String actComm;
		boolean enableLinkEvents = false, enableUnlikEvents = false;

		
		//unlinking is always available; linking needs layers from more than one filmstack
		if(numOfFlms == 1)
			enableUnlikEvents = true;
		else
		{
			enableLinkEvents = true;
			enableUnlikEvents = true;
		}

		for(int i = 0; i < cmp.length; i++)
		{
			if( cmp[i] instanceof JMenuItem)
			{
				actComm = ((JMenuItem)cmp[i]).getActionCommand();

				if( actComm.equals("link_layers") || actComm.equals("link_materials"))
					((JMenuItem)cmp[i]).setEnabled(enableLinkEvents);
				else if( actComm.equals("unlink_layers") || actComm.equals("unlink_material"))
					((JMenuItem)cmp[i]).setEnabled(enableUnlikEvents);
			}
		}
	}

	private void handleSelection(TreePath[] selection, MouseEvent e, int which) 
	{
		int nodeIndMax = 0, nodeIndex;
		// Clearing the arrays first keeps entries from an earlier right click out of this one.
		m_flmNames = null;
		m_layerNum = null;
		m_matNames = null;
		
		for(int i = 0 ; i < selection.length; i++)
		{
			nodeIndex = selection[i].getPathCount();			
			// The path must be deeper than root and stack node so that a parent two steps from the
			// end exists to inspect.
			if(selection[i].getPathCount() > 2)
			{
				String nodeName = (String)((DefaultMutableTreeNode)selection[i].getPathComponent(nodeIndex-2)).getUserObject();
				// Only nodes whose parent is a stack node count as original; nodes nested one
				// level further fail this test and are dropped, which makes the count check below
				// fail.
				if( nodeName.indexOf("Filmstack:") != -1)
				{
					//cut "Filmstack:" lable
					nodeName = nodeName.substring(nodeName.indexOf(':')+1).trim();
					m_flmNames = (String [])ArrayUtils.add(m_flmNames,nodeName);
					
					nodeName = (String)((DefaultMutableTreeNode)selection[i].getLastPathComponent()).getUserObject();
					// The label must have the form key_rest; for a layer node such as "3_Oxide"
					// the key "3" gives layer number 3.
					String key = nodeName.substring(0, nodeName.indexOf('_'));
					if( which == 1)
						m_layerNum = ArrayUtils.add(m_layerNum,(int)UtilsLeo.stringToDouble(key));
					else
					{
						// For a material node such as "Substrate_Si" the key gives layer 0 and the
						// name "Si"; a key such as "2" gives layer 2.
						if( UtilsLeo.isDoubleString(key))
							m_layerNum = ArrayUtils.add(m_layerNum,(int)UtilsLeo.stringToDouble(key));
						else if(key.equalsIgnoreCase("Substrate"))
							m_layerNum = ArrayUtils.add(m_layerNum,0);
						else
							m_layerNum = ArrayUtils.add(m_layerNum,Integer.MAX_VALUE);
							
						m_matNames = (String [])ArrayUtils.add(m_matNames,nodeName.substring(nodeName.indexOf('_')+1));
					}
				}
			}
		}
		// The selection is rejected when no node was valid, when any selected node was skipped, or
		// when two nodes come from the same stack, since a link joins one node from each of
		// several stacks. For example, two layers from A and one from B give names {A, A, B} and
		// fail the duplicate test.
		if( m_flmNames == null || selection.length != m_flmNames.length || UtilsLeo.hasDuplicate(m_flmNames) )
		{
			boolean noneValid = (m_flmNames == null);
			String mess[] = {(noneValid)?"All selected Layers/Materials are invalid":
								"Some of selected Layers/Materials are invalid", 
								"Selection should satisfy following requirements:",
								"1. Only Layers/Materials from different filmstacks can be linked",
								"2. Only 'original' Layers/Material  can be linked. ",
								"Note. Original Layer/Material located one level below 'Filmstack:' tag (in the tree structure)",
								"Please change the selection and try again"};
			Handler.instance().popMessage(mess,"Invalid Layer/Material selection","error");
			return;
		}
		else	
		{
			// Only a selection from two or more stacks enables the link items.
			updateMenuItems(which,m_flmNames.length);
			if( which == 1 )
				m_popLayer.show(m_layerTree, e.getX(), e.getY());
			else
				m_popMaterial.show(m_materialTree, e.getX(), e.getY());
		}
			
	}
	
	private void initMaterialTree() 
	{
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("Materials");
		DefaultTreeModel treeModel = new DefaultTreeModel(top);
        m_materialTree = new JTree(treeModel);
        m_materialTree.setEditable(false);
        m_materialTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        m_materialTree.setShowsRootHandles(true);
        populateTree(0);
        
        initMaterialPopup();
        
		m_materialTree.addMouseListener(
			new MouseAdapter()
			{
				public void mousePressed(MouseEvent e) 
				{
	                if(SwingUtilities.isRightMouseButton(e))
	                {
	                	if(SwingUtilities.isRightMouseButton(e))
	                	{
		                	TreePath []selection = m_materialTree.getSelectionPaths();
		                	
		                	if( selection == null || selection.length == 0)
		                		return;
		                	
		                	// which 0 marks the material tree, so labels are also split into
		                	// material names.
		                	handleSelection(selection, e, 0);
	                	}
	                }
				}
			}
		);
	}

	/**
	 * Adds nodes below the current root without clearing it, so refreshTree clears the root first.
	 * A stack whose list is empty gets no group node. For an entry {"2_Oxide", x, y}, "2_Oxide"
	 * becomes the original node under the stack node, and x and y become its children.
	 */
	private void populateTree(int which) 
	{
		List linkedStuff[];
		DefaultMutableTreeNode filmTop, top, layerNode;
		if(which == 1)
			top = (DefaultMutableTreeNode)m_layerTree.getModel().getRoot();
		else
			top = (DefaultMutableTreeNode)m_materialTree.getModel().getRoot();
		
		String dummy [] = null;
		if( m_flms == null )
			return;
		
		if(which == 1)
			linkedStuff = LinkHelper.getLinkedLayersNames(m_flms);
		else
			linkedStuff = LinkHelper.getLinkedMaterialsNames(m_flms);
		if( linkedStuff == null || linkedStuff.length == 0)
			return;

		int linked;
		for(int i = 0; i < linkedStuff.length; i++)
		{
			linked = linkedStuff[i].size();
			if( linked == 0 )
				continue;
			
			
			// handleSelection searches for this "Filmstack:" prefix and strips it to recover the
			// stack name, so the two must change together.
			filmTop = new DefaultMutableTreeNode("Filmstack:"+m_flms[i].getName());
			top.add(filmTop);
			
			for(int j = 0; j < linked ; j++ )
			{
				dummy = (String [])linkedStuff[i].get(j);
				if( dummy.length == 1)
				{
				//only one key
					layerNode = new DefaultMutableTreeNode(dummy[0]);
					filmTop.add(layerNode);
				}
				else
				{
					layerNode = new DefaultMutableTreeNode(dummy[0]);
					filmTop.add(layerNode);
					
					for(int k = 1; k < dummy.length; k++)
					{
						layerNode.add(new DefaultMutableTreeNode(dummy[k]));
					}
				}
			}
		}
	}

	/**
	 * Also drops the stack array, so a later addFilmstack starts a new one.
	 */
	public void resetAll()
	{
		DefaultMutableTreeNode top;
		
		top = (DefaultMutableTreeNode)m_layerTree.getModel().getRoot();
		top.removeAllChildren();
		top = (DefaultMutableTreeNode)m_materialTree.getModel().getRoot();
		top.removeAllChildren();
		
        // The nodes were altered directly, with no model events, so updateUI is used to make the
        // trees redraw.
        m_layerTree.updateUI();
        m_materialTree.updateUI();
        
        m_flms = null;
        m_flmNames = null;
        m_layerNum = null;
        m_matNames = null;
	}
	
	private void refreshTree(int which)
	{
		DefaultMutableTreeNode top;
		
		if( which == 1)
			top = (DefaultMutableTreeNode)m_layerTree.getModel().getRoot();
		else
			top = (DefaultMutableTreeNode)m_materialTree.getModel().getRoot();
		
        top.removeAllChildren();
         
        populateTree(which);
        
        if(which == 1)
        	m_layerTree.updateUI();
        else
        	m_materialTree.updateUI();
	}
	
	/**
	 * Tree layer numbers are 1-based, hence the -1 when indexing the stack. Putting a clone in
	 * place of the layer leaves the stack with its own copy rather than an object shared with
	 * other stacks; if cloning fails the layer stays as it was.
	 */
	private void unlinkLayers()
	{
		for(int i = 0; i< m_flmNames.length; i++)
		{
			for(int j =0; j< m_flms.length; j++)
				if(m_flms[j].getName().equals(m_flmNames[i]))
				{
					Layer l = m_flms[j].getLayer(m_layerNum[i]-1);
					
					try{m_flms[j].changeLayer(m_layerNum[i]-1,(Layer)l.clone());}
					catch(CloneNotSupportedException ee){}
				}
		}
	}

	/**
	 * Each material is found by its layer number and name and replaced with a clone in the same
	 * way. The result is that of the last changeMaterial call reached, false if none ran, and
	 * MenuAction ignores it.
	 */
	private boolean unlinkMaterials()
	{
		boolean processed = false;
		
		for(int i = 0; i< m_flmNames.length; i++)
		{
			for(int j =0; j< m_flms.length; j++)
			{
				if(m_flms[j].getName().equals(m_flmNames[i]))
				{
					Material mats = m_flms[j].getMaterialByName(m_layerNum[i], m_matNames[i]);
					
					 if( mats != null )
					 {
						try{processed = m_flms[j].changeMaterial(m_layerNum[i], m_matNames[i],(Material)mats.clone());}
						catch(CloneNotSupportedException ee){processed = false;}
					 }
				}
			}
		}
		return processed;
	}
	/**
	 * The first selected node, in selection order, becomes the reference, and every later matching
	 * stack gets that same Layer object at its position, which is what joins them. A layer that
	 * differs from the reference by equals is replaced only after the dialog returns an answer
	 * other than 1, the position of Cancel in options.
	 */
	private void linkLayers()
	{
		Layer layerToSet = null;
		String flmNextName = "";
		int layerNNum = -1;
		for(int i = 0; i< m_flmNames.length; i++)
		{
			for(int j =0; j< m_flms.length; j++)
			{
				if(m_flms[j].getName().equals(m_flmNames[i]))
				{
					Layer l = m_flms[j].getLayer(m_layerNum[i]-1);
					
					if( layerToSet == null)
					{
						layerToSet = l;
						flmNextName = m_flmNames[i];
						layerNNum = m_layerNum[i];
					}
					else
					{
						if( l.equals(layerToSet))
							m_flms[j].changeLayer(m_layerNum[i]-1,layerToSet);
						else
						{	
							String mess [] = {
									"It appears that the layers you are trying to link have some differences: ",
									"Layer "+String.valueOf(layerNNum)+" in filmstack: "+flmNextName,
									"Layer "+String.valueOf(m_layerNum[i])+" in filmstack: "+m_flmNames[i],
									"After linking, the layer In filmstack: "+m_flmNames[i]+" will change",
									"Do you want to proceed anyway?"};
							
							String options [] = {"Proceed with Linking","Cancel"};
							int ans = Handler.instance().popOptionDialog(mess,"Different characteristics of layers","warning",options,options[0]);
							
							if( ans != 1)
								m_flms[j].changeLayer(m_layerNum[i]-1,layerToSet);
						}
					}
				}
			}
		}
	}

	/**
	 * Works like linkLayers, but on materials found by layer number and name. A later stack whose
	 * material lookup returns null is skipped; if the first lookup returns null, the next material
	 * found becomes the reference.
	 */
	private boolean linkMaterials()
	{
		Material mToSet = null;
		String flmNextName = "";
		int layerNNum = -1;
		boolean processed = false;
		
		for(int i = 0; i< m_flmNames.length; i++)
		{
			for(int j =0; j< m_flms.length; j++)
			{
				if(m_flms[j].getName().equals(m_flmNames[i]))
				{
					Material m = null;
					m = m_flms[j].getMaterialByName(m_layerNum[i], m_matNames[i]);
					if( mToSet == null)
					{
						mToSet = m;
						flmNextName = m_flmNames[i];
						layerNNum = m_layerNum[i];
					}
					else
					{
						if ( m != null && m.equals(mToSet))
							processed=m_flms[j].changeMaterial(m_layerNum[i], m_matNames[i],mToSet);
						else if ( m != null)
						{
							String mess [] = {
									"It appears that the Materials you are trying to link have some differences: ",
									"After linking, the Material In filmstack: "+m_flmNames[i]+" will be changed",
									"Do you want to proceed anyway?"};
							
							String options [] = {"Proceed with Linking","Cancel"};
							int ans = Handler.instance().popOptionDialog(mess,"Different characteristics of materials","warning",options,options[0]);
							
							if( ans != 1)
								processed = m_flms[j].changeMaterial(m_layerNum[i], m_matNames[i],mToSet);
						}
					}
				}
			}
		}
		
		return processed;
	}

	/**
	 * Opens the panel with no stacks in a dialog, so both trees show only their root nodes.
	 */
	public static void main(String [] args)
	{
		Handler.instance().setLookFeel();
		final JDialog dialog = new JDialog(UtilsLeo.getFrame());
		Container cont = dialog.getContentPane();
		cont.setLayout(new BorderLayout());
		
		cont.add(new MultiFilmstackLinkPanel());
		
		dialog.pack();
		UtilsLeo.centerDialog(dialog);
		dialog.setVisible(true);
	}
}
