/*
 * Modal dialog that lists the filmstacks held in the current cache, shows the layers of the one
 * picked, and lets the user load it, edit a layer or the substrate by double-click, or wipe the
 * history. The optFlm flag decides whether every lookup, refresh and clear uses the FILMSTACK or
 * the CALC_FILMSTACK category, and setOptFilm reloads the list when the flag changes. Selecting an
 * entry in the films list calls selectFilm, which fills the details list through showDetails and
 * enables the Enter button. Enter stores the chosen stack in m_selectedFilm and hides the dialog,
 * so the caller reads getSelectedFilmstack after the modal setVisible call returns.
 */
package lordano.ui.dialog;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Layer;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.layout.LambdaLayout;

public class CachedFilmstackDialog extends JDialog {
	protected static final String CLEAR =  "Clear"; 
	protected static final String CANCEL = "Cancel"; 
    protected static final String ENTER = "Enter"; 
    /**
     * Set by onEnter, and null whenever Enter finds no record for the selected key.
     */
    private FilmStack m_selectedFilm;
	private Font list_fnt = Constants.list_font; // local fonts
	private Font title_fnt = Constants.title_font;
	private javax.swing.JButton btn_Help;
    private javax.swing.JList lst_details;
    private javax.swing.JList lst_films;
    private javax.swing.JPanel bp_buttons;
    private javax.swing.JPanel bp_dialog;
    private javax.swing.JPanel bp_main;
    private javax.swing.JScrollPane sp_det;
    private javax.swing.JScrollPane sp_flm;
    
    /**
     * False selects the Cache.FILMSTACK category and true selects Cache.CALC_FILMSTACK;
     * refreshList, selectFilm, onEnter, onClear and the double-click handler all branch on it.
     */
    private boolean optFlm = false;
    
    /** Creates new form CachedFilmstackDialog */
    public CachedFilmstackDialog(java.awt.Frame parent) {
        // True makes the dialog modal, so setVisible(true) blocks the caller until the dialog is
        // hidden.
        super(parent, true);
		setTitle("FilmStack History");
        // Must run before refreshList, which casts the films list model to the DefaultListModel
        // installed here.
        initComponents();                        
        refreshList();
    }
	/**
	 * Enables the context help on the help button.
	 */
	private void enableHelp() {
		try  {
			// Any failure here is only printed, so the dialog still opens without context help.
			TFPropMgr.instance().getHelpBroker().enableHelpOnButton(btn_Help, "FilmstackHistory_help", null); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Switching the category reloads the films list from the new category at once.
     */
    public void setOptFilm(boolean flag){
    	optFlm = flag;
    	refreshList();
    }
    public FilmStack getSelectedFilmstack() { return m_selectedFilm; }
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        bp_dialog = new javax.swing.JPanel();
        bp_buttons = new javax.swing.JPanel();
        bp_main = new javax.swing.JPanel();
        lst_films = new javax.swing.JList();
        javax.swing.JLabel lbl_films = new javax.swing.JLabel("Filmstacks History List");
        javax.swing.JLabel lbl_details = new javax.swing.JLabel("Selected Filmstack Details");
        lst_details = new javax.swing.JList();
        sp_flm = new javax.swing.JScrollPane();
        sp_det = new javax.swing.JScrollPane();

        // One listener serves the Enter, Cancel and Clear buttons and tells them apart by action
        // command.
        SymAction lSymAction = new SymAction();
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                // Closing from the title bar hides and disposes the dialog, like Cancel does.
                closeWindow(evt);
            }
        });

        getContentPane().add(bp_dialog, java.awt.BorderLayout.CENTER);

		bp_dialog.setBorder(Constants.getBorder(2, ""));
        LambdaLayout layout = new LambdaLayout();
        layout.setColumnWidth(0, 150);
        bp_dialog.setLayout(layout);

        bp_dialog.add(bp_buttons,"0,0,1,1,0,wh,5");
        bp_buttons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.TRAILING, 15, 10));
		bp_buttons.setBorder(Constants.getBorder(2, ""));

        String[] entr = {"Loaded selected filmstack form the Cache", "And make it the current filmstack"};
        javax.swing.JButton entr_Button = Handler.instance().createFullButton(ENTER, "cache.gif", 106, 25,
        																	entr, lSymAction, ENTER);
		// Stays disabled until the first selection in the films list; see listSelection.
		entr_Button.setEnabled(false);
        bp_buttons.add(entr_Button);
        
        String[] canc = {"Close dialog without action"};
        javax.swing.JButton canc_Button = Handler.instance().createFullButton(CANCEL, "Cancel_.gif", 106, 25,
        																	 canc, lSymAction, CANCEL);
        bp_buttons.add(canc_Button);
        
        String[] clr = {"Remove permanently all the cached filmstacks"};
        javax.swing.JButton clr_Button = Handler.instance().createFullButton(CLEAR, "recycle16.gif", 106, 25, 
        																	clr, lSymAction, CLEAR);
        bp_buttons.add(clr_Button);

        String[] help = {"Display local help"};
        // Created without an action listener, so its only behaviour comes from enableHelp.
        btn_Help = Handler.instance().createButton("Help", "QuestionDialog.gif",106, 25, help);
        bp_buttons.add(btn_Help);

        // A separate LambdaLayout is created because a layout instance belongs to the container it
        // lays out; only the local variable is reused.
        bp_main.setLayout( layout = new LambdaLayout());
		bp_main.setBorder(Constants.getBorder(2, ""));

		lst_films.setBorder(Constants.getBorder(2, ""));
		lst_films.setFont(list_fnt);
        lst_films.setVisibleRowCount(10);
        // refreshList relies on this being a DefaultListModel.
        lst_films.setModel(new DefaultListModel());
        sp_flm.setPreferredSize(new java.awt.Dimension(140,200));
        sp_flm.setViewportView(lst_films);
		sp_flm.getViewport().setFont(list_fnt);
		lst_films.validate();
				
        bp_main.add(sp_flm,"0,1,1,1,0,wh,10");
		lbl_films.setFont(title_fnt);
        bp_main.add(lbl_films,"0,0,1,1,0,w,10");
        bp_dialog.add(bp_main,"1,0,1,1,0,wh,5");

		lbl_details.setFont(title_fnt);
		bp_main.add(lbl_details,"1,0,1,1,0,wh,10");
		lst_details.setBorder(Constants.getBorder(2, ""));
		lst_details.setFont(list_fnt);
        lst_details.setVisibleRowCount(10);
        sp_det.setPreferredSize(new java.awt.Dimension(140,200));
        sp_det.setViewportView(lst_details);
		sp_det.getViewport().setFont(list_fnt);
        bp_main.add(sp_det,"1,1,1,1,0,wh,10");

		// Runs after btn_Help is created, since it attaches help to that button.
		enableHelp();
        pack();
        listSelection sll = new listSelection();
        lst_films.addListSelectionListener(sll);
        DoubleClick dc = new DoubleClick();
        // Double-clicks are handled on the details list, not the films list, and open an editor
        // for the clicked row.
        lst_details.addMouseListener(dc);
        
    }

    /** Closes the dialog */
    private void closeWindow(java.awt.event.WindowEvent evt) {
       // This goes through the overridden setVisible below before the window is released.
       setVisible(false); // hide the Dialog
       dispose();
    }
     
    /** Overriding setVisible() to center the dialog if the window isn't already shown in alternate size*/
    public void setVisible(boolean flag) {
		// Centers only when showing and only when UtilsLeo.visibleWindowAlt returns false for this
		// window; hiding never recenters.
		if (!UtilsLeo.visibleWindowAlt(flag, this) && flag) UtilsLeo.centerDialog(this);
        super.setVisible(flag);
    }

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // Stand-alone launcher that opens the dialog over a throwaway frame.
        new CachedFilmstackDialog(new javax.swing.JFrame()).setVisible(true);
    }
    // CLASS MEMBERS  
    
    private void refreshList() {
    	Object list_obj[];
    	Cache cache = CacheMgr.instance().getCurrentCache();
    	// Each entry becomes a list item unchanged; later code casts the selected value back to
    	// String to use it as a record key.
    	if (!optFlm){ 	list_obj = cache.getList(Cache.FILMSTACK).toArray(); }
    	else {			list_obj = cache.getList(Cache.CALC_FILMSTACK).toArray(); }
    	DefaultListModel model = (DefaultListModel)lst_films.getModel();
    	// Clearing first keeps entries from an earlier fill or from the other category from piling
    	// up.
    	if (model.size() != 0) model.clear();
		for (int i = 0; i < list_obj.length; i++) {// fill the JList with values from list_obj  
			model.addElement(list_obj[i]);
		}//end of for
    }

    /**
     * Looks up key in the active category; a missing record only prints a message and leaves the
     * details list unchanged.
     */
    void selectFilm(String key) {// selected a filmstack, show its details
		FilmStack fs = null;
		if (!optFlm){
			fs = (FilmStack)CacheMgr.instance().getCurrentCache().getRecord(Cache.FILMSTACK, key);
		} else {
			 fs = (FilmStack)CacheMgr.instance().getCurrentCache().getRecord(Cache.CALC_FILMSTACK, key);
		}
		if (fs != null) {
			showDetails(fs);
		} else {
		    System.out.println("No Film enry found");
		}
    }
    
    void showDetails(FilmStack fs){
		int i, lc = fs.getNumLayers();
		String f, l = null;
		// One slot more than the layer count, so the substrate line fits at the last index.
		String[] str = new String[lc+1];
        f = fs.getSubstrate().getName() + ":Substrate";
        str[lc] = f;
		for (i = 0 ; i < lc; i++){
			Layer layer = fs.getLayer(i);
			//the substrate is the last element and the top layer the first one,
			//so layer i goes to index lc - (i+1)
			String ly_name = layer.getMaterial().getName();
			// Thickness is trimmed to one decimal and then followed by the Ångström sign.
			String ly_thick = UtilsLeo.trimDoubleToString(layer.getThickness(), 1);
			f = ly_name + "( " + ly_thick  + "\u00c5 )";
			str[lc - (i+1)] = f;//decrement from lc the i+1
		}
		// Example with two layers: layer 1 lands in row 0, layer 0 in row 1 and the substrate in
		// row 2.
		lst_details.setListData(str);
    }
 
    // EVENT HANDLER METHODS
    void onEnter(java.awt.event.ActionEvent event) {
    	String sel_film = null;
    	if (!optFlm){
    		m_selectedFilm = (FilmStack)CacheMgr.instance().getCurrentCache().getRecord(Cache.FILMSTACK, (String)(lst_films.getSelectedValue()));
    	}else {
    		sel_film = (String)lst_films.getSelectedValue();
    		m_selectedFilm = (FilmStack)CacheMgr.instance().getCurrentCache().getRecord(Cache.CALC_FILMSTACK, sel_film);
    	}
        if (m_selectedFilm != null) {
		// Hidden but not disposed, so the code that opened the dialog can still read
		// getSelectedFilmstack.
		setVisible(false); // hide the Dialog
		}
		else {
			String[] msg = {"You Need to Select FilmStack to Load", "Before Clicking Enter"};
			// The dialog stays open so the user can pick a stack and press Enter again.
			Handler.instance().popMessage(msg, "FilmStack is Not Selected","warning");
        }
    }
    		    
    void onCancel(java.awt.event.ActionEvent event) {
		setVisible(false); // hide the Dialog
		// Unlike onEnter, this also disposes the dialog.
		dispose();
    }

    void onClear(java.awt.event.ActionEvent event){
		String[] str = {"You are about to Delete", "All Filmstack History Records", "Do you want to Proceed?"};
		// Nothing is removed unless the user answers Yes.
		int result = Handler.instance().popConfirmDialog(str, "History Clear Warning", "YES_NO", JOptionPane.WARNING_MESSAGE);
		if (result == JOptionPane.YES_OPTION) {
			if (!optFlm){
			 	// Only the active category is emptied; the other category keeps its records.
			 	CacheMgr.instance().getCurrentCache().clearCache(Cache.FILMSTACK);
			}else {
			    CacheMgr.instance().getCurrentCache().clearCache(Cache.CALC_FILMSTACK);
			}
			refreshList();
	    	// Two null rows blank the details list, since the stack it described is gone.
	    	String[] str1 = {null, null};
			lst_details.setListData(str1);
		}
    }
    class SymAction implements java.awt.event.ActionListener {
        public void actionPerformed(java.awt.event.ActionEvent event) {
            Object object = event.getSource();
            // Every source is cast to AbstractButton; commands other than the three constants are
            // ignored.
            String cmd = ((AbstractButton)object).getActionCommand();
            if(cmd.equals(ENTER))                 { onEnter(event); } 
            else if (cmd.equals(CANCEL))    {       onCancel(event);    } 
            else if (cmd.equals(CLEAR))     {       onClear(event);    } 
        }
    }
    class DoubleClick extends MouseAdapter {
		    public void mouseClicked(MouseEvent e){
			    // Single clicks are ignored; only a double-click opens an editor.
			    if (e.getClickCount() == 2) { //check for double click	
			    	int index = lst_details.locationToIndex(e.getPoint()); 
			        //get the index of the double-clicked item
			        FilmStack fs = null;
			    	if (!optFlm){
			    		// The stack is looked up again from the films-list selection rather than
			    		// kept from showDetails.
			    		fs = (FilmStack)CacheMgr.instance().getCurrentCache().getRecord(Cache.FILMSTACK, (String)(lst_films.getSelectedValue()));
			    	}else {
			    		fs = (FilmStack)CacheMgr.instance().getCurrentCache().getRecord(Cache.CALC_FILMSTACK, (String)(lst_films.getSelectedValue()));
			    	}
			    	if (fs != null){
			    		/** the details list is in reverse layer order (substrate at the end),
			    		 * so the clicked row is converted to the layer index;
			    		 * a negative index means the substrate */
			    		int lc = lst_details.getModel().getSize() ;
				        // Row r maps to layer lc - r - 2; with two layers (lc = 3) row 0 gives
				        // layer 1, row 1 gives layer 0 and row 2 gives -1, the substrate.
				        editLayer(fs, lc - index - 2);
			    	}
			    }
			}
		    
		    /**
		     * Opens a modal editor for the substrate when index is negative or for layer index
		     * otherwise, writes the result back into fs, and redraws the details list.
		     */
		    void editLayer(FilmStack fs, int index){
		        JDialog editor;
		        if (index < 0) {// we have to change the substrate
			        editor = new MaterialCreator(UtilsLeo.getFrame(), true); 
			        ((MaterialCreator)editor).setMaterial(fs.getSubstrate());
			        editor.setVisible(true);
			        // After the modal editor returns, it is still displayable only if it was
			        // hidden rather than disposed, and only then is its result copied into the
			        // stack.
			        if (editor.isDisplayable()){
				        fs.setSubstrate(((MaterialCreator)editor).getMaterial());
				        editor.dispose();
			        }
		        } else {
			        editor = new LayerCreator(UtilsLeo.getFrame(), true);
			        ((LayerCreator)editor).setLayer(fs.getLayer(index));
			        editor.setVisible(true);
			        if (editor.isDisplayable()) {
				        Layer newLayer = ((LayerCreator)editor).getLayer();
				        fs.changeLayer(index, newLayer);
				        // A layer with a nonzero search type switches the stack to order search; a
				        // zero type leaves that flag as it was.
				        if (newLayer.getSearchType() != 0) {
					        fs.setOrderSearch(true);
				        }
			        editor.dispose();
			        }
		        }
		        // Runs even when the editor was disposed without changes, redrawing the same rows.
		        showDetails(fs);
		    }
		}

	class listSelection implements ListSelectionListener {
			public void valueChanged(ListSelectionEvent e) {
						
				// Every selection change reloads the details; the loop then finds the Enter button
				// among the button panel's children by its action command and enables it.
				if(e.getSource()==lst_films) { selectFilm((String)(lst_films.getSelectedValue())); 
											   Component comps[] = bp_buttons.getComponents();
											   for (int i = 0; i < comps.length; i++) {
												   if (comps[i] instanceof javax.swing.JButton) {
												   		javax.swing.JButton btn = (javax.swing.JButton)comps[i];
		 										 		if (btn.getActionCommand().equals(ENTER)) {
			 												if (!btn.isEnabled()) { btn.setEnabled(true); }
												   			}
												   	}
											   		}
											   }
				}
		}
}
