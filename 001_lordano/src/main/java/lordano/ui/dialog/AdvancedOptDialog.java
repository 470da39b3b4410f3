/*
 * Edits the numeric settings of a MarqControl object in a modal Swing dialog. The dialog has a
 * left column of OK, Cancel and Help buttons and a right area with two titled groups of four text
 * fields each. setMarqCntl must be called before the dialog is shown, since it stores the object
 * and copies its values into the fields through updateFields. OK runs onOk, which first parses the
 * fields into a clone to validate them; only if that succeeds does it parse them again into the
 * stored object and hide the dialog. Cancel closes without writing, and ButtonAction routes both
 * buttons by action command while Help is wired to the help broker.
 */
package lordano.ui.dialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Category;

import lordano.core.Math.MarqControl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;

// this class is used to set the parameters necessary for the Marquardt algorithm
public class AdvancedOptDialog extends JDialog 
{
	//static members
	protected static final String CANCEL_TITLE = "Cancel";
	protected static final String OK_TITLE = "OK";

	/**
	 * Log4j category shared by all instances; it records help setup failures and parse errors
	 * raised on OK.
	 */
	static protected Category m_cat = Category.getInstance(AdvancedOptDialog.class.getName());

	//formatting members
	private Color button_clr  = Handler.instance().getButtonBackground(); 
	private Font button_fnt  = Constants.buttons_font;
	private String icons_dir  = Constants.icons_directory;
	private Font title_fnt = Constants.title_font;
	private Font list_fnt  = Constants.list_font;

	//action manager
	private ButtonAction action_ = new ButtonAction();

	//members
	RightPanel m_rightPanel; //panel with the Marquardt parameters and stop conditions
	LeftPanel m_leftPanel; //toolbar with the buttons
	/**
	 * The object being edited, kept by reference, so a successful OK writes straight into the
	 * caller's instance. It stays null until setMarqCntl is called, and updateFields, readFields
	 * and onOk all dereference it.
	 */
	private MarqControl m_marqCntl;

	public AdvancedOptDialog(Frame frame, boolean modal) 
	{
		super(frame,modal);
		// Field initializers have already run at this point, so action_ and the button colour and
		// font exist when prepareButton uses them during layout.
		buildLayout();
	}

	private void setupHelp()
	{
	  try
	  {
		// Needs m_leftPanel and its Help button to exist, which is why buildLayout calls this only
		// after creating the panels; any failure is just logged and the dialog works without help.
		TFPropMgr.instance().getHelpBroker().enableHelpOnButton(m_leftPanel.btn_Help, "AdvancedControl_help", null);
	  }
	  catch (Exception ex)
	  {
		m_cat.error("Cannot find helpSet",ex);
	  }
	}

	private void buildLayout() {
		// main
		m_leftPanel = new LeftPanel();
		m_rightPanel = new RightPanel();
		GridBagLayout gridbag = new GridBagLayout();
		getContentPane().setLayout(gridbag);
		// Left button column goes in cell (0,0), stretched only vertically; with all weights zero,
		// neither cell receives extra space when the dialog grows.
		GridBagConstraints constraint = new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.CENTER,
	                                                         GridBagConstraints.VERTICAL,new Insets(0,5,5,5),0,0);
		gridbag.setConstraints(m_leftPanel,constraint);
		getContentPane().add(m_leftPanel);

		// The same constraints object is reused: the right panel takes column 1 and the rest of
		// the row and column, filling its cell both ways.
		constraint.gridx=1;
		constraint.gridwidth = GridBagConstraints.REMAINDER;
		constraint.gridheight = GridBagConstraints.REMAINDER;
		constraint.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(m_rightPanel,constraint);
		getContentPane().add(m_rightPanel);

		setTitle("Advanced Minimization Controls");
		
		// Setup actions
		setupHelp();
		
		// Sizes the dialog once both panels and all their fields exist.
		pack();
	}
	
	//getters/setters
	public void setMarqCntl(MarqControl cntl){
		// A null argument installs a default-constructed MarqControl, which is how main gets
		// default values into the fields.
		if(cntl==null)
			cntl=new MarqControl();
		m_marqCntl=cntl;
		// Refreshes the text fields so they show the object just stored.
		updateFields();
	}
	
	public MarqControl getMarqCntl(){
		return m_marqCntl;
	}
	
	/**
	 * Copies every stored setting into its text field.
	 */
	private void updateFields() {
		m_rightPanel.tf_startAlpha.setText(String.valueOf(m_marqCntl.getLambdaStart()));
		m_rightPanel.tf_maxAlpha.setText(String.valueOf(m_marqCntl.getLambdaMax()));
		m_rightPanel.tf_scale.setText(String.valueOf(m_marqCntl.getLambdaScale()));
		m_rightPanel.tf_forwardToCenter.setText(String.valueOf(m_marqCntl.getForwardToCentral()));

		m_rightPanel.tf_maxIter.setText(String.valueOf(m_marqCntl.getMaxFuncCalls()));
		m_rightPanel.tf_numDigit.setText(String.valueOf(m_marqCntl.getConvNSig()));
		// The gradient and residual-sum thresholds go through UtilsLeo with argument 2, while the
		// other six values use String.valueOf.
		m_rightPanel.tf_gradient.setText(UtilsLeo.trimSmallDoubleToString(m_marqCntl.getConvGrad(),2));
		m_rightPanel.tf_resSum.setText(UtilsLeo.trimSmallDoubleToString(m_marqCntl.getConvSumSq(),2));
   	}
	
	/**
	 * Parses each field in turn and writes it into whatever object m_marqCntl refers to at that
	 * moment; onOk relies on this by pointing it at a clone first. A NumberFormatException stops
	 * at the failing field, leaving the earlier setters already applied to that object.
	 */
	private void readFields() throws NumberFormatException {
		m_marqCntl.setLambdaStart(UtilsLeo.stringToDouble(m_rightPanel.tf_startAlpha.getText()));
		m_marqCntl.setLambdaMax(UtilsLeo.stringToDouble(m_rightPanel.tf_maxAlpha.getText()));
		m_marqCntl.setLambdaScale(UtilsLeo.stringToDouble(m_rightPanel.tf_scale.getText()));
		m_marqCntl.setForwardToCentral(UtilsLeo.stringToDouble(m_rightPanel.tf_forwardToCenter.getText()));

		// Max iterations and significant digits go through Integer.parseInt, so text such as
		// "100.0" or an empty field throws NumberFormatException.
		m_marqCntl.setMaxFuncCalls(Integer.parseInt(m_rightPanel.tf_maxIter.getText()));
		m_marqCntl.SetConvNSig(Integer.parseInt(m_rightPanel.tf_numDigit.getText()));
		m_marqCntl.SetConvGrad(UtilsLeo.stringToDouble(m_rightPanel.tf_gradient.getText()));
		m_marqCntl.SetConvSumSq(UtilsLeo.stringToDouble(m_rightPanel.tf_resSum.getText()));
	}
	// creates and formats a button
	protected JButton prepareButton(String title,int szw,int szh,String icon)
	{
		JButton button = new JButton();
		button.setText(title);
		button.setBackground(button_clr); //select the colour
		button.setFont(button_fnt); //selects the font
		button.setIcon(Handler.instance().getImage(icon)); //sets the icon for the button
		// Preferred, minimum and maximum sizes are identical so the layout keeps every button at
		// exactly szw by szh pixels.
		button.setPreferredSize(new Dimension(szw, szh)); //sets the size
		button.setMinimumSize(new Dimension(szw, szh)); //sets the size
		button.setMaximumSize(new Dimension(szw, szh)); //sets the size
		button.addActionListener(action_);
		// The action command equals the title, which is what ButtonAction compares against
		// CANCEL_TITLE and OK_TITLE.
		button.setActionCommand(title);
		return button;
	}

	/**
	 * Cancel reverts nothing. A failed OK attempt has written nothing into m_marqCntl.
	 */
	void closeDialog() {
		// Hides and releases the window; no field values are read on this path.
		setVisible(false);
		dispose();
	}
	
	void onOk(){
		// check fields only: they are read into a copy first, so the caller's object is written
		// only once every value parses and the lambdas are consistent
		MarqControl cntl = m_marqCntl;
		try {
			// Points m_marqCntl at a clone so the validation pass writes only into the copy; the
			// finally block restores the original reference on every exit, including both early
			// returns.
			m_marqCntl = (MarqControl) cntl.clone();
			readFields();
			// The consistency check runs on the fully parsed clone; on failure a message box is
			// shown and the dialog stays open for correction.
			if(!m_marqCntl.checkConsistency()){
				String [] msg = new String[2];
				msg[0]="Lambda values: start and Max";
				msg[1]="Are inconsistent. Please correct the values";
				Handler.instance().popMessage(msg,"Inconsistent values","error");
				return;
			}
		}
		catch (NumberFormatException | CloneNotSupportedException nfe) {
			// Parse and clone errors are only logged, with no message box, and the dialog stays
			// open; the partly filled clone is dropped when finally restores the reference.
			m_cat.error("Problem parsing input ",nfe);	
			return;
		}
		finally {
			m_marqCntl = cntl;
		}
		// Second parse, now into the caller's object; it repeats a pass that just succeeded on the
		// same text.
		readFields();
		
		// Only hides, without dispose, so a modal caller returns from setVisible(true) and can
		// read the updated values through getMarqCntl.
		setVisible(false);
	}
	
	public static void main(String[] args) {

	   	// Launcher that sets up logging and look and feel, then shows the dialog with default
	   	// settings.
	   	Handler.instance().configureLog();
		Handler.instance().setLookFeel();

		AdvancedOptDialog dlg = new AdvancedOptDialog(UtilsLeo.getFrame(),true);
		dlg.setMarqCntl(null); //to set the default values
		UtilsLeo.centerDialog(dlg);
		dlg.setVisible(true);
	}

	/********************* Button Action Manager **************************/

  	class ButtonAction implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// action_ is attached only by prepareButton, which always builds a JButton, so the
			// cast holds and the command is the button title; any other command is ignored.
			String command = ((JButton) e.getSource()).getActionCommand();
			if (command.equals(CANCEL_TITLE)) {
				closeDialog();
			} else if (command.equals(OK_TITLE)) {
				onOk();
			}
		}
	}

  	class LeftPanel extends JPanel {
  		JButton btn_OK; //OK Button
  		JButton btn_Cancel; //Cancel Button
		JButton btn_Help;  //Help Button
		
		LeftPanel(){
			// super(true) requests a double-buffered panel.
			super(true);
			buildLayout();
  		}
		
		private void buildLayout(){
			setBorder(Constants.getBorder(2,""));
			// OK Button
			btn_OK =  prepareButton(OK_TITLE,120,26,"cache.gif");
			GridBagLayout gridbag = new GridBagLayout();
			setLayout(gridbag);
			// Buttons stack in column 0 anchored to the top; weighty 1 carries over to every later
			// row because the constraints object is reused.
			GridBagConstraints constraint = new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.NORTH,
		                                                         GridBagConstraints.NONE,new Insets(10,10,5,10),0,0);
			constraint.weighty=1;
			gridbag.setConstraints(btn_OK,constraint);
			add(btn_OK);
	      	
			// Cancel Button
			btn_Cancel =  prepareButton(CANCEL_TITLE,120,26,"Cancel_.gif");
			constraint.gridy = 1;
			constraint.insets = new Insets(5,10,5,10);
			gridbag.setConstraints(btn_Cancel,constraint);
			add(btn_Cancel);
			
			// Help Button, handled by the help broker instead of the action manager
			btn_Help = prepareButton("Help",120,26,"QuestionDialog.gif");
			// prepareButton attaches action_ to every button it makes, so it is detached here;
			// Help clicks are handled only through the help broker set up in setupHelp.
			btn_Help.removeActionListener(action_);
			constraint.gridy = 2;
			constraint.insets = new Insets(5,10,10,10);
			gridbag.setConstraints(btn_Help,constraint);
			add(btn_Help);
			
			constraint.gridy = 3;
			// A 100-pixel vertical strut in row 3 gives the column a minimum height below the
			// buttons.
			Component vstrut = Box.createVerticalStrut(100);
			gridbag.setConstraints(vstrut,constraint);
			add(vstrut);
			
			// JPanel has no pack method, so this resolves to the enclosing dialog's pack; the
			// dialog packs again once both panels are added.
			pack();
 	 	}
  	}

	/**
	 * Two titled subpanels side by side, each a two-column grid of fixed-size label and text field
	 * pairs in rows 0 to 3; the fields are package-visible so the dialog reads and writes them
	 * directly.
	 */
	class RightPanel extends JPanel {
  		JTextField tf_startAlpha; 
  		JTextField tf_scale; 
  		JTextField tf_maxAlpha; 
  		JTextField tf_forwardToCenter;
  		JTextField tf_maxIter; //maximum number of iterations
		JTextField tf_numDigit; // number of significant digits for convergence
		JTextField tf_gradient; // minimum gradient
		JTextField tf_resSum; // sum of residuals for convergence

  		JPanel bp_marqParam;
		JPanel bp_stopCond;

  		public RightPanel() {
  			super(true);
  			buildLayout();
  		}
  		
  		private void buildLayout(){
			setBorder(Constants.getBorder(2,""));
  		
  			GridBagLayout gridbag = new GridBagLayout();
  			setLayout(gridbag);
  			
  			//
  			// marquardt param subpanel
  			//
  			bp_marqParam = new JPanel();
	  	  	GridBagLayout g_bag = new GridBagLayout();
			bp_marqParam.setLayout(g_bag);
	  	  	bp_marqParam.setBorder(Constants.getBorder(1,"Marquardt Param"));

			//start lambda
			GridBagConstraints constraint = new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.CENTER,
		                                                           GridBagConstraints.NONE,new Insets(10,10,5,5),0,0);
	    	// One constraints object serves every cell: each label and field pair only updates
	    	// gridx, gridy and insets, with fill NONE so the fixed sizes hold.
	    	JLabel lbl = createLabel("Start Lambda",120,20);
	    	g_bag.setConstraints(lbl,constraint);
	    	bp_marqParam.add(lbl);
			
	    	tf_startAlpha = createTextField(100,26);
	    	constraint.gridx=1;
	    	constraint.insets = new Insets(10,5,5,10);
	    	g_bag.setConstraints(tf_startAlpha,constraint);
	    	bp_marqParam.add(tf_startAlpha);
			
			//lambda scale
	    	lbl = createLabel("Lambda Scale",120,20);
	    	constraint.gridx=0;
	    	constraint.gridy=1;
	    	constraint.insets = new Insets(5,10,5,5);
	    	g_bag.setConstraints(lbl,constraint);
	    	bp_marqParam.add(lbl);
			
	    	tf_scale = createTextField(100,26);
	    	constraint.gridx=1;
	    	constraint.gridy=1;
	    	constraint.insets = new Insets(5,5,5,10);
	    	g_bag.setConstraints(tf_scale,constraint);
	    	bp_marqParam.add(tf_scale);
			
			//max lambda
 	    	lbl = createLabel("Max Lambda ",120,20);
 	    	constraint.gridx=0;
 	    	constraint.gridy=2;
 	    	constraint.insets = new Insets(5,10,5,5);
 	    	g_bag.setConstraints(lbl,constraint);
 	    	bp_marqParam.add(lbl);
			
 	    	tf_maxAlpha = createTextField(100,26);
 	    	constraint.gridx=1;
 	    	constraint.gridy=2;
 	    	constraint.insets = new Insets(5,5,5,10);
 	    	g_bag.setConstraints(tf_maxAlpha,constraint);
 	    	bp_marqParam.add(tf_maxAlpha);

			//forwardToCentral
 	    	lbl = createLabel("ForwardToCenter",120,20);
 	    	constraint.gridx=0;
 	    	constraint.gridy=3;
 	    	constraint.insets = new Insets(5,10,5,5);
 	    	g_bag.setConstraints(lbl,constraint);
 	    	bp_marqParam.add(lbl);

 	    	tf_forwardToCenter = createTextField(100,26);
 	    	constraint.gridx=1;
 	    	constraint.gridy=3;
 	    	constraint.insets = new Insets(5,5,5,10);
 	    	g_bag.setConstraints(tf_forwardToCenter,constraint);
 	    	bp_marqParam.add(tf_forwardToCenter);
			
 	    	//
 	    	// stop conditions subpanel
 	    	//
 	    	bp_stopCond = new JPanel();
  	  	  	// A fresh layout for the second subpanel, so its rows start again at gridy 0.
  	  	  	g_bag = new GridBagLayout();
  			bp_stopCond.setLayout(g_bag);
  	  	  	bp_stopCond.setBorder(Constants.getBorder(1,"Stop Conditions"));

 			//max iterations
	    	lbl = createLabel("Max. Iterations ",120,20);
	    	constraint.gridx=0;
	    	constraint.gridy=0;
	    	constraint.insets = new Insets(10,10,5,5);
	    	g_bag.setConstraints(lbl,constraint);
	    	bp_stopCond.add(lbl);
			
	    	tf_maxIter = createTextField(100,26);
	    	constraint.gridx=1;
	    	constraint.gridy=0;
	    	constraint.insets = new Insets(10,5,5,10);
	    	g_bag.setConstraints(tf_maxIter,constraint);
	    	bp_stopCond.add(tf_maxIter);
			
	    	lbl = createLabel("Num. Digits ",120,20);
	    	constraint.gridx=0;
	    	constraint.gridy=1;
	    	constraint.insets = new Insets(5,10,5,5);
	    	g_bag.setConstraints(lbl,constraint);
	    	bp_stopCond.add(lbl);
			
	    	tf_numDigit = createTextField(100,26);
	    	constraint.gridx=1;
	    	constraint.gridy=1;
	    	constraint.insets = new Insets(5,5,5,10);
	    	g_bag.setConstraints(tf_numDigit,constraint);
	    	bp_stopCond.add(tf_numDigit);

			lbl = createLabel("Gradient",120,20);
			constraint.gridx=0;
			constraint.gridy=2;
			constraint.insets = new Insets(5,10,5,5);
			g_bag.setConstraints(lbl,constraint);
			bp_stopCond.add(lbl);
			
			tf_gradient = createTextField(100,26);
			constraint.gridx=1;
			constraint.gridy=2;
			constraint.insets = new Insets(5,5,5,10);
			g_bag.setConstraints(tf_gradient,constraint);
			bp_stopCond.add(tf_gradient);

			lbl = createLabel("Residual Sum",120,20);
			constraint.gridx=0;
			constraint.gridy=3;
			constraint.insets = new Insets(5,10,5,5);
			g_bag.setConstraints(lbl,constraint);
			bp_stopCond.add(lbl);
			
			tf_resSum = createTextField(100,26);
			constraint.gridx=1;
			constraint.gridy=3;
			constraint.insets = new Insets(5,5,5,10);
			g_bag.setConstraints(tf_resSum,constraint);
			bp_stopCond.add(tf_resSum);
			
			// marq panel added
			constraint.gridx=0;
			constraint.gridy=0;
			constraint.insets = new Insets(10,10,10,5);
			// Only the two subpanels fill their cells; they sit in row 0, columns 0 and 1, of the
			// right panel.
			constraint.fill=GridBagConstraints.BOTH;
			gridbag.setConstraints(bp_marqParam,constraint);
			add(bp_marqParam);
			
			// stop cond panel added
			constraint.gridx=1;
			constraint.insets = new Insets(10,5,10,10);
			gridbag.setConstraints(bp_stopCond,constraint);
			add(bp_stopCond);
			
			pack();
  		}
  		
		/**
		 * Fixes preferred, minimum and maximum sizes to w by h so GridBagLayout neither shrinks
		 * nor stretches the field.
		 */
		private JTextField createTextField(int w,int h){
			JTextField rval = new JTextField();
			rval.setMinimumSize(new Dimension(w,h));
			rval.setMaximumSize(new Dimension(w,h));
			rval.setPreferredSize(new Dimension(w,h));
			return rval;
		}
		
		private JLabel createLabel(String name,int w,int h){
			JLabel rval = new JLabel();
			rval.setText(name);
			rval.setMinimumSize(new Dimension(w,h));
			rval.setMaximumSize(new Dimension(w,h));
			rval.setPreferredSize(new Dimension(w,h));
			return rval;
		}
  	}
}
