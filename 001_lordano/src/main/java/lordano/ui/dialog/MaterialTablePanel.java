/*
 * Shows one material, taken from the table's MaterialTableModel, inside a tabbed Swing panel. It
 * holds a data table, an info pane with the type, formula and comment, and, for parametrized
 * materials, a list of displayed optical constants. The table is registered with
 * MaterialLayerCtrl, and a "Material" property change on the table drives refreshTable, which
 * rebuilds the info pane, border title, column sizing and "Displayed OC" tab from the model's
 * material. Menu items and displayed-OC buttons share one PopupAction listener that dispatches on
 * action command. All fields are created in buildLayout during construction, and every other
 * method depends on them.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.CompoundBinaryMaterial;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.TabularAnisotropic;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.ui.controls.MaterialLayerCtrl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.table.MaterialTableModel;

/**************************************************************************************
 * This panel encapsulates GUI components that support Material capabilities:
 * a) Visualization as a table
 * b) Material information: type, formula, comment
 * c) Displaying / Creating displayed optical constants
 **************************************************************************************/
public class MaterialTablePanel extends JTabbedPane  {		
	// GUI components	
	private JScrollPane sp_Table;
	/**
	 * Every handler casts this table's model to MaterialTableModel, so any other model type would
	 * make those casts fail.
	 */
	private JTable tbl_Material;
	private JPopupMenu pm_Table;
	private JLabel lbl_materialType, lbl_formula;
	private JTextArea ta_comment;
		
	/**
	 * Shared constraints object: buildLayout uses it for the split pane and addPanel later
	 * overwrites all its values before reuse.
	 */
	private GridBagConstraints gbl_bottom;
	private JPanel bp_mainPanel;
	private JPanel bp_info;
	
	/**
	 * One listener instance serves both the wavelength menu items and the DisplayedOCPanel
	 * buttons, telling them apart by source type and command.
	 */
	private PopupAction m_action;

	/**
	 * Created lazily on the first parametrized material and then kept, so its tab can be removed
	 * and re-added without rebuilding it.
	 */
	private DisplayedOCPanel m_dispPanel;	
	/**
	 * Tab 0 is always the material table, added first in buildLayout; refreshTable treats index 1
	 * as the "Displayed OC" tab.
	 */
	private JTabbedPane tp_internal; 
	private JSplitPane m_splitPane;
	
	private Color button_clr = Handler.instance().getButtonBackground();
	private Font button_fnt = Constants.buttons_font;
	private Font list_fnt = Constants.list_font;
	private Font title_fnt = Constants.title_font;
	
	
	 public MaterialTablePanel()
	 {
		buildLayout();
	 }
	 
	 /**
	  * Puts the panel at column 0, left of the split pane, which sits at gridx 1. With weightx 0
	  * all extra width goes to the split pane; a second call would place another panel in the same
	  * cell.
	  */
	 public void addPanel(JPanel panel){
		gbl_bottom.gridx = 0;
		gbl_bottom.gridy = 0;
		gbl_bottom.gridheight = 1;
		gbl_bottom.gridwidth = 1;
		gbl_bottom.fill = GridBagConstraints.BOTH;
		gbl_bottom.weighty = 1;
		gbl_bottom.weightx = 0;
		gbl_bottom.insets = new Insets(10,5,5,5);	
		
	 	bp_mainPanel.add( panel, gbl_bottom );
		// Forces to redraw layout
		validate();		
	 }
	 public String getComment() {
	 	return ta_comment.getText();
	 }
	 
	 /*************************************************************
	 * Adding/Removing the 'Orientation' tab holding the given panel
	 *************************************************************/
	 public void updateOrientationPanel(JPanel panel,boolean status){		
	 	// True wraps the panel in a new GridBag panel and appends an "Orientation" tab on every
	 	// call. False looks the tab up by title, and since indexOfTab gives -1 when absent and
	 	// removeTabAt(-1) throws, false must follow a true call.
	 	if( status ) {			
			JPanel tempPanel = new JPanel();
			GridBagLayout layout = new GridBagLayout();
			tempPanel.setLayout(layout);
			GridBagConstraints c = new GridBagConstraints();
		
			c.gridx = 0;
			c.insets = new Insets(5,10, 5,10);
			c.anchor = GridBagConstraints.WEST;
			c.fill   = GridBagConstraints.VERTICAL;
			c.weighty = 2;
			c.weightx = 2;
			
	 		tempPanel.add(panel,c);
			addTab("Orientation",tempPanel);
		}
		else {
			int idx = indexOfTab("Orientation");
			removeTabAt(idx);
		}	 			
	 }
	
	/*************************************************************
	 * Adding/Removing particular panel to the 'Material definition panel'
	 *************************************************************/	
	public void updateGridSearchPanel(JPanel panel,boolean status) {	
		if( status )	{
			// The scroll wrapper is sized from the panel's current width and height, so the
			// panel's size at call time matters.
			JScrollPane scPanel = Handler.instance().createScrolledComponent(
			    panel.getWidth(),panel.getHeight(),panel,"");
			tp_internal.add("Grid Search Panel",scPanel);
		}
		else	// remove
		{
			// Unlike the Orientation removal, an absent tab is ignored here because -1 is checked.
			int tabIdx = tp_internal.indexOfTab("Grid Search Panel");
			if( tabIdx != -1 ) 	tp_internal.remove(tabIdx);	
		}
	}
	 
	 	/*********************************************************************
	 * Creating GUI components
	 *********************************************************************/	
	private void buildLayout()
	{
		// Must exist before createMenuItem and DisplayedOCPanel run, since both register this
		// listener.
		m_action = new PopupAction();
		bp_mainPanel = new JPanel(true);
		bp_mainPanel.setLayout(new GridBagLayout());
		gbl_bottom = new GridBagConstraints();
		//add table
		sp_Table = new JScrollPane();
		sp_Table.setBorder(Constants.getBorder(1, "Material"));
		sp_Table.setPreferredSize(new Dimension(500, 250));
		sp_Table.setMinimumSize(new Dimension(300, 50));
		tbl_Material = new JTable();
		// Single selection matters because removeWavelength acts on exactly one selected row.
		tbl_Material.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tbl_Material.getTableHeader().setBackground(button_clr);
		tbl_Material.getTableHeader().setFont(title_fnt);
		tbl_Material.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		tbl_Material.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) { showPopupMenu(e); }
		
		});
		// Only the bound property "Material" triggers a refresh; other property changes on the
		// table are ignored.
		tbl_Material.addPropertyChangeListener("Material",
		        new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
		refreshTable();
		
		}
		});	
		
		sp_Table.setViewportView(tbl_Material);
		//Appoint subscriber in order to update its contents
		MaterialLayerCtrl.instance().addTable(tbl_Material);

		// The split pane takes column 1 spanning three cells, and weightx 2 lets it absorb extra
		// width next to any panel added by addPanel.
		gbl_bottom.gridx = 1;
		gbl_bottom.gridy = 0;
		gbl_bottom.gridheight = 1;
		gbl_bottom.gridwidth = 3;
		gbl_bottom.fill = GridBagConstraints.BOTH;
		gbl_bottom.insets = new Insets(5,0,5,0);	
		gbl_bottom.weightx = 2;
		gbl_bottom.weighty = 1;
		
		// add "Material definition Tab + Grid search panel"
		tp_internal = new JTabbedPane();
		tp_internal.setTabPlacement(JTabbedPane.BOTTOM);
		// Split Pane		
		
		m_splitPane = new JSplitPane();
		m_splitPane.setBorder(Constants.getBorder(2, ""));
		m_splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		m_splitPane.setLeftComponent(tp_internal);
		bp_mainPanel.add( m_splitPane, gbl_bottom );	
		
		// Added before any other tab so the table keeps index 0 in tp_internal.
		tp_internal.addTab("Material definition" , sp_Table);	
			
		//Creating popup menu
		pm_Table = new JPopupMenu();
		// The item texts begin with "Add" and "Remove" because createMenuItem derives the action
		// command from that prefix.
		pm_Table.add(createMenuItem("Add Wavelength"));
		pm_Table.add(createMenuItem("Remove Wavelength"));
		
		// Initializing the info panel
		bp_info = new JPanel();
		bp_info.setLayout(new GridBagLayout());
		bp_info.setBorder(Constants.getBorder(1, "Material Info"));    
		bp_info.setPreferredSize(new Dimension(250, 250));
		bp_info.setMinimumSize(new Dimension(150, 30));
		
		
		// Adding the info panel
		GridBagConstraints gbc = new GridBagConstraints();
		m_splitPane.setRightComponent(bp_info);
				
		// Material type label
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.insets = new Insets(5,5,0,5);	
		lbl_materialType = new JLabel();		
		lbl_materialType.setPreferredSize(new Dimension(130, 40));
		lbl_materialType.setMinimumSize(new Dimension(130, 30));
		lbl_materialType.setForeground(Color.black);
				
		bp_info.add(lbl_materialType, gbc);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setPreferredSize(new Dimension(140, 100));
		scrollPane.setMinimumSize(new Dimension(130, 30));
		lbl_formula = new JLabel();
		lbl_formula.setPreferredSize(new Dimension(250, 250));	
		scrollPane.setViewportView(lbl_formula);
		lbl_formula.setForeground(Color.black);
	
		// Formula
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 2;
		gbc.insets = new Insets(5,5,5,5);	
		bp_info.add(scrollPane, gbc);				
		
		JScrollPane scrollPane2 = new JScrollPane();		
		scrollPane2.setBorder(Constants.getBorder(1, "Comment"));    
		scrollPane2.setPreferredSize(new Dimension(140, 100));
		scrollPane2.setMinimumSize(new Dimension(130, 30));
		
		ta_comment = new JTextArea();	
		scrollPane2.setViewportView(ta_comment);
		
		// Comment
		gbc.gridy = 2;
		// A gridheight of 0 is GridBagConstraints.REMAINDER, so the comment area takes the
		// remaining rows of the info panel.
		gbc.gridheight = 0;
		gbc.anchor = GridBagConstraints.SOUTH;
		gbc.insets = new Insets(5,5,5,5);	
		
		bp_info.add(scrollPane2, gbc);				
		this.addTab("Material", bp_mainPanel );
		
	 }
	 	
  /*************************************************************
  * Shows Material specific information:   material formula, if any, comment.
  *************************************************************/		
  private void showMaterialInfo(Material mat)
  {
  	// Comment is set first for every material kind; the branches below only differ in type label
  	// and formula.
  	ta_comment.setText(mat.getComment());
  	// tabular materials requires special handling
  	if ( (mat instanceof Tabular) || (mat instanceof TabularAnisotropic) ) {
  		lbl_materialType.setText("Tabular Material");       
		lbl_formula.setText("");     
		lbl_formula.setIcon(null);
     } 
     else if (mat instanceof CompoundBinaryMaterial) {    		
     	String msg = "This material allows to interpolate\n";
		msg += "between constituent materials, \n";
		msg += "corresponding to composition nodes.\n";
		msg += "Optical constants are calculated as\n";
		msg += "a function of composition";				
		lbl_materialType.setText(" Compound Binary Material");    
		// The pre tag keeps the "\n" breaks of msg, which a plain JLabel text would not render as
		// line breaks.
		lbl_formula.setText("<html><pre><font face=system><small><b>" + 
			msg + "</b></small></font></pre></html>");
		lbl_formula.setIcon(null);
  	}
  	else {
  		// Any material that is neither tabular nor compound binary is assumed to be a
  		// ParamMaterialBase; another subclass would make this cast throw ClassCastException.
  		ParamMaterialBase mtp = (ParamMaterialBase) mat;
  		lbl_materialType.setText("<html>" + mat.getMaterialType() + 
		"\n" + "     Material" + "</html>");
  		lbl_formula.setText("");
  		lbl_formula.setIcon(mtp.getFormulaImage());
  	}        
   }
	
	  /**************************************************************
   * Forcing the table to refresh all its components.
   **************************************************************/		 				
	 private void refreshTable() { 	
	 	// Runs on each "Material" property change; everything shown is derived from the material
	 	// held by the model at that moment.
	 	MaterialTableModel tm = (MaterialTableModel) tbl_Material.getModel();
		Material mat = tm.getMaterial();
		showMaterialInfo(mat);
		
		// Relies on the border set in buildLayout being a TitledBorder, otherwise the cast throws.
		TitledBorder br = (TitledBorder) sp_Table.getBorder();		
		br.setTitle("Material: " + mat.getName() );	
		// double check for column width: should fill the viewport
		
		if (tbl_Material.getColumnModel().getColumnCount() > 6) {
			TableColumn col0 = tbl_Material.getColumnModel().getColumn(0);
			col0.setMaxWidth(20); col0.setPreferredWidth(20);
			int width = 0;
			for (int i = 0; i < tbl_Material.getColumnModel().getColumnCount(); i++)
				width += tbl_Material.getColumnModel().getColumn(i).getPreferredWidth();
			tbl_Material.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			sp_Table.validate();
			System.out.println("Width = " + width + " VeiwPort Width= " + sp_Table.getViewport().getViewSize().width);
			if( width < sp_Table.getViewport().getExtentSize().width )
				tbl_Material.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		}
		else {
			tbl_Material.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		}
			
		sp_Table.validate();
		// updateUI reinstalls the scroll pane's look-and-feel delegate after the resize mode
		// changes.
		sp_Table.updateUI();
		
		// Displayed Optical Constant Panel
		if( mat instanceof ParamMaterialBase )
		{
			if( m_dispPanel == null )	// create the panel
		    {
			    m_dispPanel = new DisplayedOCPanel(mat);
			    tp_internal.addTab("Displayed OC", m_dispPanel);
			    // Keeps the material table tab in front after the new tab is added.
			    tp_internal.setSelectedIndex(0);
		    }
			else {	// refresh the panel	
				m_dispPanel.showMaterial(mat);
				// The tab may have been removed by the branch below for a non-parametrized
				// material, so it is re-added when only one tab remains.
				if( tp_internal.getTabCount() < 2 )
					tp_internal.addTab("Displayed OC", m_dispPanel);	
			}				
		}
		else if( m_dispPanel != null ) // panel is already created, but material type is not valid
		{
			// The panel object is kept in m_dispPanel; only its tab at index 1 is removed.
			if( tp_internal.getTabCount() > 1)
				tp_internal.removeTabAt(1);
		}
	}
	 
  /**************************************************************
  * Creating menu items
  **************************************************************/		
  private JMenuItem createMenuItem(String str)
  {
  	// The action command comes from the text prefix; any other text leaves the command unset, and
  	// AbstractButton then reports the item text as its command.
  	JMenuItem item = new JMenuItem();	
	item.setHorizontalAlignment(JMenuItem.LEFT);		
	item.setText(str);
	item.setPreferredSize(new Dimension(130, 27));
	item.setBackground(button_clr);
	item.addActionListener(m_action);
	if (str.startsWith("Add"))
	item.setActionCommand("Add");
	else if (str.startsWith("Remove"))
	item.setActionCommand("Remove");
	return item;		
  }
	
 /**************************************************************
 * Showing the add/remove wavelength popup menu for tabular materials
 ***************************************************************/		
 private void showPopupMenu(MouseEvent e)
 {
 	// The menu opens only for a right click while the model holds a Tabular material, offset 30 px
 	// right and 10 px down from the click point.
 	if (SwingUtilities.isRightMouseButton(e)) {
		MaterialTableModel model = (MaterialTableModel) tbl_Material.getModel();
		if( model.getMaterial() instanceof Tabular )
			pm_Table.show(tbl_Material, e.getX()+30, e.getY()+10);
	}	
 }
						
/**************************************************************
* Actions to add Wavelength
***************************************************************/			
private void addWavelength(ActionEvent event)
{
	// The model's unit for key "1" is used both to label the prompt and to build the Wavelength,
	// so the typed value is read in the units the table shows.
	MaterialTableModel model = (MaterialTableModel) tbl_Material.getModel();

	int la = model.getUnit("1");
	String[] messages = new String[2]; 	
	messages[0] = "Please Input Wavelength in "
	+ "[" + Wavelength.Label[la] + "]";
	messages[1] = "You would like to add";
	String val_str = Handler.instance().popInputDialog(messages,
		                                            "Adding Wavelength","info");
	// A null result from the dialog is treated as cancel.
	if( val_str == null ) return;
		
	double val = 0; // to avoid compiler's errors
	try {
		// A parse failure shows an error and returns without touching the material.
		val = UtilsLeo.stringToDouble(val_str);
	}
	catch (Exception e) {
		messages[0] = val_str + " is NOT a Valid Number";	
		messages[1] = "Please try again";
		Handler.instance().popMessage(messages,"NOT valid Input","error");
		return;
	}
	
	// Getting inserted wavelength in unit form.
	Wavelength wl = new Wavelength(la,val);
					
	// getting current material
	Tabular mat_tb = (Tabular) model.getMaterial();
							
	//checking if added wavelength is in range				
	if( mat_tb.inRange(wl) )	{
		mat_tb.add(wl,mat_tb.calOC(wl));				
		model.fireChange();
	}
	else {
		mat_tb.add(wl,new OptCnst(OptCnst.RI_O, 1.5, 0));
	}
	model.fireChange();
}
			
/**************************************************************
 * Actions to remove Wavelength
 ***************************************************************/			
private void removeWavelength(ActionEvent event)
{
	MaterialTableModel model = null;
	// checking if any row is selected
	int row_idx = tbl_Material.getSelectedRow();		
	// Row 0 is rejected along with no selection, because table rows are offset by one from the
	// wavelength list; selecting row 3 removes wavelength index 2.
	if( row_idx == -1 || row_idx == 0)    {
		String[] msgs = new String[2];				
		msgs[0] = "Please select a Row corresponding";					
		msgs[1] = "To a Wavelength you want to Remove";  
		
		Handler.instance().popMessage(msgs, "Wavelength NOT selected","error"); 
		return;
	}
	model = (MaterialTableModel) tbl_Material.getModel();
					
	int la = model.getUnit("1");	// discovering default units			
	Tabular mat_tb = (Tabular) model.getMaterial(); 
	Wavelength wl = mat_tb.getWavelength(row_idx-1);
	String[] msgs = new String[3]; 
	msgs[0] = "You are abouit to Remove";		
	msgs[1] = "Following Wavelength: " + wl.getValue(la) + "," + Wavelength.Label[la];		
	msgs[2] = "Do you want to proceed(Y/N)?";
	
	// A return value of 0 from the confirm dialog is treated as YES; any other value leaves the
	// material unchanged.
	int decision = Handler.instance().popConfirmDialog(msgs, "Confirm Wavelength","YES_NO",
                                                         2);
	if( decision ==  0 )  // kill it 
	{
		mat_tb.delete(wl);	
		model.fireChange();					
	}				
}		

 /**************************************************************
 * PopUpAction Inner class to respond on menu and button actions
 ***************************************************************/		
 protected class PopupAction implements ActionListener	{
	/**
	 * Menu items route to wavelength editing, and buttons route to m_dispPanel. The buttons only
	 * exist inside DisplayedOCPanel, so m_dispPanel is set whenever that branch runs.
	 */
	public void actionPerformed(ActionEvent event) {
		Object src = event.getSource();
		if( src instanceof JMenuItem){
			String command = ((JMenuItem) src).getActionCommand();
			
			if( command.equals("Add") )	addWavelength(event);
			else if( command.equals("Remove") )	removeWavelength(event);
		}
		else if( src instanceof JButton ) {			
			String command = ((JButton) src).getActionCommand();
			if( command.equals("add_oc") )	
				m_dispPanel.addOpticalConstant();
			else if( command.equals("rem_oc") ) 
				m_dispPanel.removeOpticalConstant();
		}
	}
 }
 
 /**************************************************************
 * A panel which is used to define optical constants 
 * which won't be displayed in a table form, but will be visualized
 ***************************************************************/		
 class DisplayedOCPanel extends JPanel {
 	/**
 	 * Combo box index 0 is n and 1 is k; addOpticalConstant and selectOpticalConstant map these to
 	 * the "N@" and "K@" prefixes.
 	 */
 	final String[] OC_SELECTION = { "n", "k" };
 	
 	JComboBox cb_OC; 	
	JTextField tf_wl;
	/**
	 * Mirrors the material's displayed-OC names. Add and remove update material and list together
	 * so indices stay aligned.
	 */
	LordanoListModel s_model;
	Material s_mat;
	JButton btn_roc;
	JList m_list;
 	
 	DisplayedOCPanel(Material mat) {
 		// buildPanel must run first because showMaterial clears and fills s_model, which
 		// buildPanel creates.
 		buildPanel(); showMaterial(mat);
 	}
 	
 	private void buildPanel() {
 		setBorder(Constants.getBorder(2, ""));    
 		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		GridBagConstraints gbc = new GridBagConstraints();
		// The list spans four rows on the left, beside the control panel.
		gbc.gridheight = 4;
		gbc.gridwidth =1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.CENTER;		
		gbc.insets = new Insets(5,5,5,5);
		gbc. fill = GridBagConstraints.BOTH;
		gbc. weighty = 1.0;
		gbc. weightx = 1.0;
		
		JComponent comp;		
		String[] msgs = new String[2];			
		msgs[0] = "A list of displayed Optical constants";
		msgs[1] = "To envoke popup menu: right click the mouse";		
		m_list = new JList();
		JScrollPane spList =  Handler.instance().createList(150,200,m_list,"Displayed OC");
		s_model = (LordanoListModel) m_list.getModel();
		layout.setConstraints(spList, gbc);	
		add(spList);
		// Clicking a list entry loads its type and wavelength back into the combo box and text
		// field.
		m_list.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e){
				if( m_list.getSelectedIndex() != -1 )				
				selectOpticalConstant(m_list.getSelectedIndex());
			}
		});
		
		// Adding right side panel
		gbc.gridheight =1;
		gbc.gridwidth = 1;
		gbc.gridx = 1; gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(5,5,5,5);
		gbc.fill = GridBagConstraints.BOTH;
		gbc. weighty = 1.0;
		gbc. weightx = 1.0;	
		
		// panel
		JPanel cp_ctrl = new JPanel();
		layout.setConstraints(cp_ctrl, gbc);	
		add(cp_ctrl);
		
		GridBagLayout gblPanel = new GridBagLayout();
		cp_ctrl.setLayout(gblPanel);		
		GridBagConstraints gbcPanel = new GridBagConstraints();
		gbcPanel.gridheight =1;
		gbcPanel.gridwidth =1;
		gbcPanel.gridx = 0; gbcPanel.gridy = 0;
		gbcPanel.anchor = GridBagConstraints.WEST;		
		gbcPanel.weightx = 1;
		gbcPanel.weighty = 1;		
		gbcPanel.fill = GridBagConstraints.NONE;		
		gbcPanel.insets = new Insets(5,5,5,5);
		
		comp = new JLabel("Optical Constant: ");			
		gblPanel.setConstraints(comp, gbcPanel);
		cp_ctrl.add(comp);
		gbcPanel.gridy = 1;
		comp = new JLabel("Wavelength, nm : ");			
		gblPanel.setConstraints(comp, gbcPanel);	
		cp_ctrl.add(comp);
		
		gbcPanel.gridy = 0; gbcPanel.gridx = 1;
		msgs = new String[1];
		msgs[0] = "Select Optical constant type";
		cb_OC = Handler.instance().createComboBox(100,25,msgs);
		cb_OC.setModel( new DefaultComboBoxModel(OC_SELECTION) );
		cb_OC.setSelectedIndex(0);
		gblPanel.setConstraints(cb_OC, gbcPanel);
		cp_ctrl.add( cb_OC );
			
		gbcPanel.gridy = 1; gbcPanel.gridx = 1;
		msgs[0] = "Optical constant's Wavelength";
		// The field starts with 632.8, which addOpticalConstant reads as nanometres.
		tf_wl = Handler.instance().createTextField("632.8",100,25,msgs);
		gblPanel.setConstraints(tf_wl, gbcPanel);
		cp_ctrl.add( tf_wl );
		
		//adding buttons
		msgs[0] = "Add new displayed Optical Constant";
		gbcPanel.gridy = 2; gbcPanel.gridx = 0; gbcPanel.gridwidth = 2;
		// Both buttons report to m_action with commands "add_oc" and "rem_oc", which PopupAction
		// forwards to this panel.
		comp = Handler.instance().createFullButton("Add Optical Constant",null,
		                             200,25,msgs,m_action,"add_oc");
		gblPanel.setConstraints(comp, gbcPanel);
		cp_ctrl.add(comp);
		
		msgs[0] = "Remove selected Optical Constant";
		gbcPanel.gridy = 3; gbcPanel.gridx = 0; gbcPanel.gridwidth = 2;
		btn_roc = Handler.instance().createFullButton("Remove Optical Constant",null,
		                             200,25,msgs,m_action,"rem_oc");
		gblPanel.setConstraints(btn_roc, gbcPanel);
		cp_ctrl.add(btn_roc);		
		// Removal stays disabled until selectOpticalConstant runs for a list entry, and is
		// disabled again after each removal.
		btn_roc.setEnabled(false);
 	}
 	
 	/***********************************************************************
 	* Displayed Optical Constants
 	***********************************************************************/		 
 	protected void showMaterial(Material mat) {
 		// Rebuilds the list from scratch. Only parameters whose name contains '@' are listed,
 		// matching the "N@" and "K@" names built by addOpticalConstant; other display parameters
 		// are skipped.
 		this.s_mat = mat;
 		s_model.clear();
 		List lst = null;
 		if( !(lst = s_mat.getDisplayParameters()).isEmpty() )
 		{
 			String name;
 			Iterator it = lst.iterator();
 			Parameter pm = null;
 			while( it.hasNext() )	{					
 				pm = (Parameter) it.next();
 				name = pm.getName();
 				if( name.indexOf("@") == -1 ) continue;
 				s_model.addElement(name);	
 			}
 		}
 	}
 	
 	/***********************************************************************
 	* Adding new optical constant
 	***********************************************************************/		
 	protected void addOpticalConstant()	{
 		// Three checks run in order: the material must be parametrized, the text must be a number,
 		// and the wavelength must be in the material's range. Each failure shows a message and
 		// returns before anything changes.
 		ParamMaterialBase mtp = null;
 		// getting current material
 		MaterialTableModel model = (MaterialTableModel) tbl_Material.getModel();
		Material mat = model.getMaterial();
		
		if( !( mat instanceof ParamMaterialBase) ) {
			String[] msgs = new String[2];
			msgs[0] = "This operation is valid only for Parametrized materials";
			msgs[1] = "No action is taken";
			Handler.instance().popMessage(msgs,"Unvalid operation","warning");
			return;			
		}
		
		String str = tf_wl.getText().trim();
		if( StringUtils.isBlank(str) || !UtilsLeo.isDoubleString(str) ) {
			// The text field is flagged through Handler before the error dialog appears.
			Handler.instance().setSpecialBorder(tf_wl,false);
			String[] msgs = new String[2];
			msgs[0] = str + " is invalid wavelength";
			msgs[1] = "Please correct it and try again";
			Handler.instance().popMessage(msgs,"Invalid input","error");
			return;
		}
		
		double wl_num = UtilsLeo.stringToDouble(str);
			
		// The typed value is always taken as nanometres, matching the field's "Wavelength, nm"
		// label.
		Wavelength wl = new Wavelength(Wavelength.NM, wl_num);
		// check is wavelength is inside of data range
		if( !mat.isInRange(wl) )	{
			String[] msgs = new String[2];
			msgs[0] = "Wavelength: " + str + " is outside of range for material: " + mat.getName();
			msgs[1] = "Please update the material or change selected wavelength";
			Handler.instance().popMessage(msgs,"Invalid wavelength","warning");
			return;
		}
						
		int idx = cb_OC.getSelectedIndex();
		String oc_str = null;			
		// The name is the prefix plus display form 0 of the wavelength; selectOpticalConstant
		// later parses this suffix back into a number.
		str = wl.getDisplayValue(0);
		if( idx == 0 ) oc_str = "N@" + str;
		else 	oc_str = "K@" + str;
		
		mtp = (ParamMaterialBase) mat;
		mtp.addDisplayedOC(oc_str); // add constant to the list
		s_model.addElement(oc_str);			
 	}
 	
 	/**
 	 * Any entry not containing "N@" is treated as k. The text after '@' is parsed into an ANGSTROM
 	 * Wavelength and shown in display form 1, and removal is enabled.
 	 */
 	private void selectOpticalConstant(int idx) {    		    		
		String oc_str = s_model.getRecord(idx);    		
		
		// n or k ?
		if( oc_str.indexOf("N@") != -1 )
			cb_OC.setSelectedIndex(0);
		else
			cb_OC.setSelectedIndex(1);
			
		String oc_wlstr = oc_str.substring(oc_str.indexOf('@')+1);
		double oc_wl = UtilsLeo.stringToDouble(oc_wlstr);
		Wavelength wl = new Wavelength(Wavelength.ANGSTROM, oc_wl);
		tf_wl.setText( wl.getDisplayValue(1) );
		btn_roc.setEnabled(true);
	}
		
	// remove oc from the list
	protected void removeOpticalConstant()	{
		// With no selection nothing happens. Otherwise the same name is removed from the material
		// and from the list at the same index, and the button is disabled until the next
		// selection.
		String oc_str = null;
		
		int idx = m_list.getSelectedIndex();
		if( idx != -1) {
			oc_str = s_model.getRecord(idx);
		}
		else
			return;
			
		MaterialTableModel model = (MaterialTableModel) tbl_Material.getModel();
		Material mat = model.getMaterial();
		ParamMaterialBase mtp;
		if( mat != null && mat instanceof ParamMaterialBase ) {
			mtp = (ParamMaterialBase) mat;
			mtp.removeDisplayedOC(oc_str); 
			s_model.removeElementAt(idx); 	
			btn_roc.setEnabled(false);
		}
	}				
 }
 
	 /**
	  * Standalone harness: it loads "Si.mat" through DbManager and sets it as the current material
	  * on MaterialLayerCtrl, with which the panel's table was registered during construction.
	  */
	 public static void main(String[] args)
	 {
        Handler.instance().configureLog();
	 	Frame frame = UtilsLeo.getFrame();
	 	frame.setLayout(new BorderLayout());
	 	
	 	MaterialTablePanel pn = new MaterialTablePanel();
	 	frame.add(pn);	 		
	 	Material mat1 = (Material) DbManager.instance().getItem(
	 		                 "Material","Si.mat");	
		MaterialLayerCtrl.instance().setMaterial(mat1);	
		
	 	frame.pack();
	 	frame.show();
	 }

}
