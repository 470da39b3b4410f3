/*
 * Displays one cached calculation result: a filmstack panel and a parameter table side by side on
 * top, with the MSE value and a non-editable comments area below them. setData takes a
 * Cache.ResultsSet, passes its filmstack to both panels and shows the square root of its chi
 * value. LayerAction listens on the filmstack panel's buttons and opens a modal MaterialCreator
 * for the substrate or a LayerCreator for a matched layer.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Store.DbManager;
import lordano.utils.Cache;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;

public class CachedCalculationsPanel extends JPanel {
	MainFilmstackPanel m_flmPanel;
	MainParameterTablePanel m_prmPanel;
	JLabel		lbl_Mse; //MSE value
	JTextArea   ta_comment;
  	
  	//action manager
 	LayerAction m_action;

  	public CachedCalculationsPanel(){
  		buildLayout();
  	}
  	
  	private void buildLayout(){
  		m_action = new LayerAction();
  		
  		GridBagLayout gridbag = new GridBagLayout();
  		setLayout(gridbag);
  		// Shared constraints with fill BOTH: row 0 holds the filmstack and parameter panels, row 1
  		// the MSE box and comments, each in columns 0 and 1.
  		GridBagConstraints constraint = new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.CENTER,
	                                  GridBagConstraints.BOTH,new Insets(2,2,2,2),0,0);
  		
  		
		// filmstack panel
		m_flmPanel = new MainFilmstackPanel();
		// parameter table
		m_prmPanel = new MainParameterTablePanel(true);
	
		gridbag.setConstraints(m_flmPanel,constraint);
		add(m_flmPanel);
		constraint.gridx = 1;
		gridbag.setConstraints(m_prmPanel,constraint);
		add(m_prmPanel);
  	
		// MSE
		JPanel mse_pan = new JPanel();
		mse_pan.setBorder(Constants.getBorder(1,"MSE"));
		lbl_Mse = new JLabel();
		lbl_Mse.setPreferredSize(new Dimension(100,20));
		mse_pan.setLayout(new BorderLayout(5,5));
		mse_pan.add(lbl_Mse,BorderLayout.CENTER);
		constraint.gridx = 0;
		constraint.gridy = 1;
		gridbag.setConstraints(mse_pan,constraint);
		add(mse_pan);
		
		// comments
  		ta_comment = new JTextArea();
		ta_comment.setEditable(false);
  	  	JScrollPane areaScrollPane = Handler.instance().
		createScrolledComponent(300, 80, ta_comment,"Comments");
		constraint.gridx = 1;
		constraint.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(areaScrollPane,constraint);
		add(areaScrollPane);
		
		// add listeners to the filmstack panel
		m_flmPanel.addListener(m_action);
  	}
  	
  	public void setData(Cache.ResultsSet rs){
  		FilmStack fs = rs.getFilmstack();
  		m_flmPanel.setCachedFilmstack(fs);
  		m_prmPanel.setData(fs);
  		// The label shows sqrt(chi) formatted by trimDoubleToString with argument 3; for example,
  		// a chi of 0.0144 gives 0.12 before formatting.
  		lbl_Mse.setText(UtilsLeo.trimDoubleToString(Math.sqrt(rs.getChi()),3));
  	}
  	
  	/*********************************** Layer Action Manager *************************************/
  	class LayerAction implements ActionListener{
		public void actionPerformed(ActionEvent e){
			JButton src=(JButton)e.getSource();
			// Buttons are told apart by their text: one starting with "Substrate" opens the
			// substrate's material, and any other is matched against the layers.
			if(src.getText().startsWith("Substrate")){ //substrate was clicked
				// MATERIAL DIALOG
				MaterialCreator mtrCrt=new MaterialCreator(UtilsLeo.getFrame(),true);
				mtrCrt.setMaterial(m_flmPanel.getFilmstack().getSubstrate());
				// Both creators are modal, so setVisible(true) blocks until the user closes them.
				mtrCrt.setVisible(true);
			} else {
				int index = m_flmPanel.matchLayer(src);
				// Only a positive index opens a dialog, and the layer fetched is index-1:
				// matchLayer returning 1 shows getLayer(0), while zero or below does nothing.
				if (index>0){
					// LAYER DIALOG
					LayerCreator lCrt=new LayerCreator(UtilsLeo.getFrame(),true);
					lCrt.setLayer(m_flmPanel.getFilmstack().getLayer(index-1));
					lCrt.setVisible(true);
				}
			}
		}
  	}
  	
  	/****************************************************************************************/
  	/*                           TEST MAIN ROUTINE                                          */
  	/****************************************************************************************/ 
  	public static void main(String[] args) {

		// Test routine that loads a user profile before reading a stored filmstack from DbManager,
		// then fills the panels directly because no ResultsSet is built; the MSE text is a fixed
		// sample.
		Handler.instance().configureLog();
		Handler.instance().setLookFeel();
		ConfigurationManager.instance().loadUserProfile("Administrator");

		JDialog dlg = new JDialog(UtilsLeo.getFrame(),true);
		JPanel pan = (JPanel)dlg.getContentPane();
		pan.setLayout(new BorderLayout());
		
		CachedCalculationsPanel ccp = new CachedCalculationsPanel();
		dlg.getContentPane().add(ccp);
		//test values
		FilmStack fs = (FilmStack)DbManager.instance().getItem("Filmstack","nit1100");
		ccp.m_flmPanel.setCachedFilmstack(fs);
        ccp.m_prmPanel.setData(fs);
        ccp.lbl_Mse.setText("1.2345");

		dlg.pack();
		UtilsLeo.centerDialog(dlg);
		dlg.setVisible(true);
	}
}
