/*
 * Builds a hardware-configuration side panel whose layout depends on the type code: a column of
 * action buttons, a tree of available configurations grouped by instrument kind, and below it
 * either a combo box of connected hardware (type 0) or a tree of channels and their devices (other
 * types). Button and combo actions go to the ActionListener passed in, while selections in either
 * tree are turned into string arrays and sent to the UpdatableTargetInt through updateContent. The
 * capability type read in createConfigTree decides which category nodes exist and is reused by
 * later refreshes, so the tree must exist before refreshComboBox or populateConfigTree run. Data
 * for the trees and the combo box is pulled from the HdwConfigCntl each time they are refreshed.
 */
package lordano.ui.dialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

import lordano.ui.controls.HdwConfigCntl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.TFPropMgr;

/**
 * Side navigation panel used for hardware configuration
 */

  class HdwSidePanel extends JPanel {
    private final UpdatableTargetInt m_target;
    private static Category logger = Category.getInstance(HdwSidePanel.class.getName());
    private JComboBox cb_current;
    private JTree m_configTree;
    private JTree m_hdwTree;
    /**
     * Capability type cached by createConfigTree: 0 gives the Reflectometers category only, 1
     * Ellipsometers only, 2 both in that order; any other value gives no categories and no list
     * lookups in the refresh methods.
     */
    private int m_capType;
    JButton btn_help;
    /**
     * Receives the action events of the Close/Return, Save and Hardware buttons and of the combo
     * box, which it tells apart by their action commands.
     */
    ActionListener s_listener;
    HdwConfigCntl s_hdwControl;
    /**
     * Layout selector: 0 adds the Hardware button and the connected-hardware combo box; any other
     * value gets the connected-hardware tree, and 1 also swaps the Close button for Return.
     */
    private int m_type;
    /**
     * A single instance listens to both trees; the root label carried in each selection path tells
     * the target which tree it came from.
     */
    TreeListener m_treeListener;


    HdwSidePanel(UpdatableTargetInt target, ActionListener listener, HdwConfigCntl hwCntl, int type)
    {
      // true requests a double-buffered panel.
      super(true);
      m_target = target;
      s_listener = listener;
      s_hdwControl = hwCntl;
      m_type = type;
       buildLayout();
    }

    private void buildLayout() {
        String[] tips;
        GridBagConstraints gbc;
        setBorder(Constants.getBorder(2, ""));
        m_treeListener = new TreeListener();

        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        // Shared constraints for the three stacked rows; only gridy changes, and
        // GridBagLayout.setConstraints stores a copy, so each component keeps the values in force
        // when it was added.
        gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
        //1. button
        JPanel pane = new JPanel();
        pane.setPreferredSize(new Dimension(150,150));
        pane.setBorder(Constants.getBorder(2, ""));
        GridBagLayout gbl2 = new GridBagLayout();
        GridBagConstraints gbc2 = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 5, 10), 0, 0);
        pane.setLayout(gbl2);
        tips = new String[1];
        JButton btn_action;
        if(m_type == 1) {
            tips[0] = " Return to hardware configuration dialog";
            btn_action = Handler.instance().createButton("Return", "2left.gif", 110, 25, tips);
        } else {
            tips[0] = "Closes dialog and commit all the changes";
            btn_action = Handler.instance().createButton("Close", "Cancel_.gif", 110, 25, tips);
        }
        btn_action.addActionListener(s_listener);
        // Return and Close share the close command, so the listener handles them the same way and
        // only the label and icon differ.
        btn_action.setActionCommand("close");
        gbl2.setConstraints(btn_action, gbc2);
        pane.add(btn_action);

        // save
        gbc2.gridy = 1;
        gbc2.insets = new Insets(5, 10, 5, 10);
        tips[0] = "Saves the changes to XML in memory";
        JButton btn_save = Handler.instance().createButton("Save", "SaveProject_.gif", 110, 25, tips);
        btn_save.addActionListener(s_listener);
        btn_save.setActionCommand("save");
        gbl2.setConstraints(btn_save, gbc2);
        pane.add(btn_save);

        // hdw config.
        if(m_type == 0) {
            // The Hardware button takes row 2, which pushes Help to row 3; without it Help lands
            // on row 2, just below Save.
            gbc2.gridy = gbc2.gridy + 1;
            gbc2.insets = new Insets(5, 10, 5, 10);
            tips[0] = "Spectrometer configuration dialog";
            JButton btn_hdw = Handler.instance().createButton("Hardware", "ArrowOn.gif", 110, 25, tips);
            btn_hdw.addActionListener(s_listener);
            btn_hdw.setActionCommand("spectrometer");
            gbl2.setConstraints(btn_hdw, gbc2);
            pane.add(btn_hdw);

        }

        //help
        gbc2.gridy = gbc2.gridy + 1;
        gbc2.insets = new Insets(5, 10, 10, 10);
        tips[0] = " On line help";
        btn_help = Handler.instance().createButton("Help", "QuestionDialog.gif", 110, 25, tips);
        gbl2.setConstraints(btn_help, gbc2);
        pane.add(btn_help);
        gbl.setConstraints(pane, gbc);
        this.add(pane);

        // tree 1.
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        JScrollPane scrolledPane = new JScrollPane();
        scrolledPane.setBorder(Constants.getBorder(1, "Available Configurations"));
        scrolledPane.setPreferredSize(new Dimension(150, 200));
        scrolledPane.setMinimumSize(new Dimension(150, 170));
        createConfigTree();
        // The same listener is added to the hardware tree later, so both trees feed
        // onTreeSelection.
        m_configTree.addTreeSelectionListener(m_treeListener);
        scrolledPane.setViewportView(m_configTree);
        gbc.gridy = 1;
        gbl.setConstraints(scrolledPane, gbc);
        this.add(scrolledPane);


        //tree 2 or combobox
        if(m_type == 0) {
            JPanel pane2 = new JPanel();
            pane2.setPreferredSize(new Dimension(150,100));
            pane2.setBorder(Constants.getBorder(1, "Connected Hardware"));
            GridBagLayout gbl3 = new GridBagLayout();
            pane2.setLayout(gbl3);
            GridBagConstraints gbc3 = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 5, 10, 5), 0, 0);
            tips = new String[]{"Currently connected hardware"};
            cb_current = Handler.instance().createComboBox(120, 25, tips);
            DefaultComboBoxModel model = new DefaultComboBoxModel();
            cb_current.setModel(model);
            // This command lets the listener tell combo changes from button actions;
            // refreshComboBox detaches the listener while it refills the model.
            cb_current.setActionCommand("current_connected");
            cb_current.addActionListener(s_listener);
            gbl3.setConstraints(cb_current, gbc3);
            pane2.add(cb_current);
            gbc.gridy = 2;
            gbl.setConstraints(pane2, gbc);
            this.add(pane2);
        } else {
            JScrollPane scrolledPane2 = new JScrollPane();
            scrolledPane2.setBorder(Constants.getBorder(1, "Connected Hardware"));
            scrolledPane2.setPreferredSize(new Dimension(150, 200));
            scrolledPane2.setMinimumSize(new Dimension(150, 170));
            createHdwTree();
            m_hdwTree.addTreeSelectionListener(m_treeListener);
            scrolledPane2.setViewportView(m_hdwTree);
            gbc.gridy = 2;
            gbl.setConstraints(scrolledPane2, gbc);
            this.add(scrolledPane2);

        }
        // Runs last because applyAccessLevel needs the combo box and enableHelp needs btn_help to
        // exist.
        applyAccessLevel();
        enableHelp();
    }

    /**
     * Disables the combo box when the configured access level is above 1, so its selection cannot
     * be changed from the panel; nothing here re-enables it.
     */
    void applyAccessLevel()
      {
         // the combo box exists only for type 0
         if(cb_current != null && ConfigurationManager.instance().getAccessLevel() > 1)
                cb_current.setEnabled(false);
      }
      private void enableHelp()
      {
          try {
              // Any exception while attaching help is printed and swallowed so panel construction
              // still finishes.
              TFPropMgr.instance().getHelpBroker().enableHelpOnButton(btn_help, "HdwPropertiesDialog_Help", null);
          } catch (Exception e) {
              e.printStackTrace();
          }
      }

      private void createConfigTree() {
            // refreshTrees refills the tree shown, which keeps its listener
            if (m_configTree == null) m_configTree = new JTree();
            DefaultMutableTreeNode root = new DefaultMutableTreeNode("Configurations");
            // Read again on every call, so refreshTrees picks up a changed capability type before
            // the lists are reloaded.
            m_capType = ConfigurationManager.instance().getCapabilityType();
            if(m_capType == 0 || m_capType == 2)
                  root.add(new DefaultMutableTreeNode("Reflectometers"));
            if(m_capType == 1 || m_capType == 2)
                  root.add(new DefaultMutableTreeNode("Ellipsometers"));
            // A fresh model replaces the old one, so categories start empty and their leaves must
            // be filled by populateConfigTree.
            m_configTree.setModel(new DefaultTreeModel(root));

      }
      private void createHdwTree() {
           // Creates a new tree on each call; only buildLayout calls it, before the listener is
           // attached.
           m_hdwTree = new JTree();
            DefaultMutableTreeNode root = new DefaultMutableTreeNode("Connected Hardware");
            m_hdwTree.setModel(new DefaultTreeModel(root));
      }


    private void onTreeSelection(TreeSelectionEvent ce) {
      TreePath tp = ce.getPath();
      if(tp.getPathCount() == 1) return; // root
      if(!ce.isAddedPath()) return; // deselected, e.g. when refreshTrees refills the tree
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)tp.getLastPathComponent();
      // Only leaves are forwarded; a category or channel node with no children is also a leaf, so
      // it is forwarded with its own label as the name.
      if(!node.isLeaf()) return;
      Object[] path = tp.getPath();
      // path[0] is always the root, so the type is the tree's root label rather than the category:
      // picking reflectometer R1 sends {"R1", "Configurations"}.
      String  hdwType = (String)((DefaultMutableTreeNode)path[0]).getUserObject();
      String hdwName = (String)node.getUserObject();
      String[] args = new String[] { hdwName, hdwType };
      if(m_type == 1 && hdwType.equals("Connected Hardware")) {
            //add chan
            String hdwChan = (String)((DefaultMutableTreeNode)path[path.length-2]).getUserObject();
             args = (String[]) ArrayUtils.add(args, hdwChan);
      }
      m_target.updateContent(args);
    }

    String getCurrentSelection() {
      // Reads the combo box, which buildLayout creates only when m_type is 0.
      return (String)cb_current.getSelectedItem();
    }

      void refreshComboBox()
      {
          String[] args;
          if(m_type == 0) {
                // Fetched before the model is cleared and re-selected once the lists are loaded,
                // so the selection survives the refill.
                String current = (String)s_hdwControl.getProperty(null, null, 13);
                // Detached so that clearing and refilling the model, which changes the selection,
                // does not fire current_connected actions at the listener.
                cb_current.removeActionListener(s_listener);
                DefaultComboBoxModel model = (DefaultComboBoxModel) cb_current.getModel();
                model.removeAllElements();
                List tmp2 = null;
                List tmp1 = null;
                if(m_capType == 0 || m_capType == 2)
                    tmp1 = (List)s_hdwControl.getProperty("reflectometers", null, 1);
                if(m_capType == 1 || m_capType == 2)
                    tmp2 = (List)s_hdwControl.getProperty("ellipsometers",null, 1);
                if(tmp1 != null && !tmp1.isEmpty()) {
                    // Reflectometers are added before ellipsometers, matching the category order
                    // in the configuration tree.
                    for(Iterator it = tmp1.iterator(); it.hasNext(); model.addElement(it.next()));
                }
                if(tmp2 != null && !tmp2.isEmpty())
                    for(Iterator it = tmp2.iterator(); it.hasNext(); model.addElement(it.next()));
                cb_current.setSelectedItem(current);
                cb_current.addActionListener(s_listener);
                args = new String[]{current, "Configurations"};
                // The target is told about the current hardware in the same {name,
                // "Configurations"} form that a configuration-tree click produces.
                m_target.updateContent(args);
            }
            // The configuration tree is refilled for every type; the hardware tree only for type
            // 1.
            populateConfigTree();
             if(m_type == 1)
                  populateHdwTree();
      }

      public void refreshTrees()
      {
         // Rebuilds the categories with a freshly read capability type before refilling them;
         // updateUI then refreshes the tree's look.
         createConfigTree();
         populateConfigTree();
         m_configTree.updateUI();
      }
      private void populateConfigTree()
      {
                List tmp2 = null;
                List  tmp1 = null;
                if(m_capType == 0 || m_capType == 2)
                    tmp1 = (List)s_hdwControl.getProperty("reflectometers", null, 1);
                if(m_capType == 1 || m_capType == 2)
                    tmp2 = (List)s_hdwControl.getProperty("ellipsometers",null, 1);
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) m_configTree.getModel().getRoot();
                // Category children are cleared first so repeated refreshes do not duplicate
                // entries.
                for(int i = 0; i < root.getChildCount(); i++)
                    ((DefaultMutableTreeNode) root.getChildAt(i)).removeAllChildren();

                if(tmp1 != null && !tmp1.isEmpty()) {
                    // Child 0 is Reflectometers whenever tmp1 was fetched, because capability
                    // types 0 and 2 both add that node first.
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(0);
                    for(Iterator it = tmp1.iterator(); it.hasNext();   node.add(new DefaultMutableTreeNode((String) it.next())));

                }
                if(tmp2 != null && !tmp2.isEmpty()) {
                    // the ellipsometer node is always the last child
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(root.getChildCount() - 1);
                    for(Iterator it = tmp2.iterator(); it.hasNext();   node.add(new DefaultMutableTreeNode((String) it.next())));
                }
                ((DefaultTreeModel) m_configTree.getModel()).reload();

      }
      private void populateHdwTree()
      {
          try {
                DefaultMutableTreeNode root = (DefaultMutableTreeNode)m_hdwTree.getModel().getRoot();
                root.removeAllChildren();
                DefaultMutableTreeNode node;
                // The map is read as channel name to String[] of device names; each key becomes a
                // channel node with one child per device, in the map's iteration order.
                Map chan_dev = s_hdwControl.getAvailableHardware("test");
                String[] avHdw;
                if(chan_dev != null && !chan_dev.isEmpty()) {

                            for(Iterator it = chan_dev.keySet().iterator(); it.hasNext(); ) {
                                String chan = (String)it.next();
                                node = new DefaultMutableTreeNode(chan);
                                root.add(node);
                                avHdw = (String[])chan_dev.get(chan);
                                // A null array leaves the channel without children, so it shows as
                                // a leaf.
                                if(avHdw != null)
                                    for(int i = 0; i < avHdw.length; node.add(new DefaultMutableTreeNode(avHdw[i++])));
                            }
                   }
                ((DefaultTreeModel) m_hdwTree.getModel()).reload();
                 } catch(Throwable tb) {
                    // Any error is logged rather than thrown, so a failed hardware query leaves
                    // the tree with whatever was built before the failure.
                    logger.error("Problem updating connected hardware tree", tb);
                 }
      }


    /**
     * Routes selection events from both trees back to the enclosing panel through the static
     * forwardTreeSelection.
     */
    class TreeListener implements TreeSelectionListener {

        private final HdwSidePanel owner;
        TreeListener() { owner = HdwSidePanel.this;}

        public void valueChanged(TreeSelectionEvent event) {
          HdwSidePanel.forwardTreeSelection(owner, event);
       }
    }
private static void forwardTreeSelection(HdwSidePanel owner, TreeSelectionEvent ce) {
  owner.onTreeSelection(ce);
}

}
