/*
 * Collects the stop conditions, population rules and natural-selector choice for a genetic fit,
 * and writes them into a shared JGAP Configuration. initLayout builds two areas. The left area
 * pairs labels with value fields and has the population radio buttons. The right area has the
 * selector combo and a Marquardt-Levenberg box. Text values reach the configuration only when
 * processSetting runs: it checks each field in turn, flags the field's border, and writes each
 * accepted value. A change of selector in the combo takes effect at once through ButtonAction,
 * which replaces the configuration's selectors.
 */
package lordano.core.Math.Genetic;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.jgap.Configuration;
import org.jgap.NaturalSelector;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;

//------------------------------------------------------
public class GeneticConditionsPanel extends JPanel
//------------------------------------------------------
{
	/**
	 * Created in initLayout and read only by processSetting, so each holds whatever text the user
	 * left there.
	 */
	JTextField tf_minGen        ;
	JTextField tf_maxGen        ;
	JTextField tf_thresF        ;
	JTextField tf_minPop        ;
	JTextField tf_maxCycle      ;
	/**
	 * Only the constant-population button is kept; since it shares a ButtonGroup with the
	 * min-population button, its selected state alone tells which rule applies.
	 */
	JRadioButton rb_constPop    ;

	/**
	 * processSetting casts this to GenConfiguration for the evolution, threshold and cycle
	 * setters, so any other Configuration subclass fails there with a ClassCastException.
	 */
	Configuration m_conf;

	/**
	 * The combo index is passed straight to NaturalSelectorFactory, so the order of these entries
	 * decides which selector each index builds.
	 */
	String[] NATURAL_SELECTORS = new String[]{
		"Best Fit"                ,
		"Weighted Roullette"      ,
		"Tournament"              ,
		"Threshold"
	};

	JPanel m_rightPanel        ;

	/**
	 * One listener serves the check boxes, the combo and the button, and tells them apart by
	 * action command.
	 */
	ButtonAction m_action;
	//------------------------------------------------------
	public GeneticConditionsPanel(Configuration conf)
	//------------------------------------------------------
	{
		// JPanel(true) asks for a double-buffered panel.
		super(true);
		m_conf = conf;

		initLayout();
	}
	//------------------------------------------------------
	public boolean processSetting()
	//------------------------------------------------------
	{
		// Starts with two header lines; every rejected field appends one line, and the array is
		// shown only when at least one field failed.
		String[] invinput = new String[]{
		"Some input values in Genetic conditions panel are invalid",
		"Please correct these values and try again"};

		// Stays true only if all five text fields pass. A failed check does not stop the later
		// ones, so every bad field is flagged and listed in one message.
		boolean validinput = true;

		Handler handler = Handler.instance();
		// -- minGen
		//---------
		String txt = tf_minGen.getText().trim();
		// Blank text fails before the range check; an accepted value is parsed as a double and
		// cast to int.
		if(!StringUtils.isBlank(txt) && UtilsLeo.isValidIntegerString(txt, 0, Integer.MAX_VALUE))
		{
			// The flag given to setSpecialBorder matches the check result, so the border marks
			// valid and invalid fields differently.
			handler.setSpecialBorder(tf_minGen, true);
			((GenConfiguration)m_conf).setMinEvolutions( (int)UtilsLeo.stringToDouble(txt) );
		}
		else
		{
			handler.setSpecialBorder(tf_minGen, false);
			// ArrayUtils.add returns a new, longer array rather than changing the old one, hence
			// the reassignment.
			invinput = (String[])ArrayUtils.add( invinput, txt + " is not a valid number for Minimum Evolutions"); 
			validinput = false;
		}
		// -- maxGen
		//---------
		txt = tf_maxGen.getText().trim();
		if(!StringUtils.isBlank(txt) && UtilsLeo.isValidIntegerString(txt, 0, Integer.MAX_VALUE))
		{
			handler.setSpecialBorder(tf_maxGen, true);
			((GenConfiguration)m_conf).setMaxEvolutions( (int)UtilsLeo.stringToDouble(txt) );
		}
		else
		{
			handler.setSpecialBorder(tf_maxGen, false);
			invinput = (String[])ArrayUtils.add( invinput, txt + " is not a valid number for  Maximum Evolutions"); 
			validinput = false;
		}
		// -- thesF
		//---------
		txt = tf_thresF.getText().trim();
		// Any non-negative double is accepted as the threshold.
		if(!StringUtils.isBlank(txt) && UtilsLeo.isValidDoubleString(txt, 0, Double.MAX_VALUE))
		{
			handler.setSpecialBorder(tf_thresF, true);
			((GenConfiguration)m_conf).setThreholdFitness( UtilsLeo.stringToDouble(txt) );
		}
		else
		{
			handler.setSpecialBorder(tf_thresF, false);
			invinput = (String[])ArrayUtils.add( invinput, txt + " is not a valid number for  Threshold fitness"); 
			validinput = false;
		}
		// -- minPop
		//---------
		txt = tf_minPop.getText().trim();
		// Checked as a double from 0 to 100, then truncated by the int cast, so "12.7" is stored
		// as 12.
		if(!StringUtils.isBlank(txt) && UtilsLeo.isValidDoubleString(txt, 0, 100))
		{
			handler.setSpecialBorder(tf_minPop, true);
			// setMinimumPopSizePercent belongs to the base Configuration, so no cast is needed
			// here.
			m_conf.setMinimumPopSizePercent( (int)UtilsLeo.stringToDouble(txt) );
		}
		else
		{
			handler.setSpecialBorder(tf_minPop, false);
			invinput = (String[])ArrayUtils.add( invinput, txt + " is not a valid number for Min. population %"); 
			validinput = false;
		}
		// Written on every call, whatever the text fields contain, since a radio state needs no
		// check.
		m_conf.setKeepPopulationSizeConstant(rb_constPop.isSelected());
		// -- maxCycle
		//------------
		txt = tf_maxCycle.getText().trim();
		// Unlike the evolution counts, the lower bound here is 1, so "0" is rejected.
		if(!StringUtils.isBlank(txt) && UtilsLeo.isValidIntegerString(txt, 1, Integer.MAX_VALUE))
		{
			handler.setSpecialBorder(tf_maxCycle, true);
			((GenConfiguration)m_conf).setMaxCycles( (int)UtilsLeo.stringToDouble(txt) );
		}
		else
		{
			handler.setSpecialBorder(tf_maxCycle, false);
			invinput = (String[])ArrayUtils.add( invinput, txt + " is not a valid number for the max number of Cycles");
			validinput = false;
		}

		// Fields that passed have already been written to the configuration even when this returns
		// false.
		if(!validinput)
			handler.popMessage(invinput, "Problems with input values", "error");

		return validinput;
	}
	//------------------------------------------------------
	private void initLayout()
	//------------------------------------------------------
	{
		// Outer grid with the left part in column 0 and the right panel in column 1.
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);

		setBorder(Constants.getBorder(2, ""));

		m_action = new ButtonAction();

		// Reused for both outer children; only gridx and gridheight change before the right panel
		// is added.
		GridBagConstraints cgbl = new GridBagConstraints();
		cgbl.gridheight = 1;
		cgbl.gridwidth  = 1;
		cgbl.gridx      = 0;
		cgbl.gridy      = 0;
		cgbl.anchor     = GridBagConstraints.CENTER;
		cgbl.insets     = new Insets(5,5,5,5);
		cgbl.fill       = GridBagConstraints.BOTH;
		cgbl.weighty    = 1;
		cgbl.weightx    = 1;

		// :-- left part
		//-----------------------------
		GridBagLayout gbll = new GridBagLayout();
		// This constraints object is changed in place for every label and field of the left part,
		// and later of the right panel, so each assignment carries over until overwritten.
		GridBagConstraints cgbll = new GridBagConstraints();
		cgbll.gridheight = 1;
		cgbll.gridwidth  = 1;
		cgbll.gridx      = 0;
		cgbll.gridy      = 0;
		cgbll.anchor     = GridBagConstraints.CENTER;
		cgbll.insets     = new Insets(5,5,5,5);

		JPanel leftpart = new JPanel();
		leftpart.setLayout(gbll);
		gbl.setConstraints(leftpart, cgbl);
		    add(leftpart);
		// --- Minumum Genetation

		JLabel lbl;

		lbl = new JLabel("Min. Generations :");
		gbll.setConstraints(lbl, cgbll);
		    leftpart.add(lbl);
		// --- Maximum Genetation
		cgbll.gridy++;

		lbl = new JLabel("Max. Generations :");
		gbll.setConstraints(lbl, cgbll);
		    leftpart.add(lbl);
		// Keep the fittest ?
		cgbll.gridy++;

		lbl = new JLabel("Keep the Fittest :");
		gbll.setConstraints(lbl, cgbll);
		    leftpart.add(lbl);
		// Threshold fitness value
		cgbll.gridy++;

		lbl = new JLabel("Threshold Fittness :");
		gbll.setConstraints(lbl, cgbll);
		    leftpart.add(lbl);
		// -- minimum population size
		cgbll.gridy++;
		// The population box spans rows 4 and 5, so the min-population field placed at row 5 sits
		// beside its lower half.
		cgbll.gridheight = 2;

		ButtonGroup bg = new ButtonGroup();
		JRadioButton constPopButton = new JRadioButton("Maintain Const. Population ");
		JRadioButton minPopButton = new JRadioButton("Min. Allowed Population,% :");
		rb_constPop = constPopButton;
		bg.add(constPopButton);
		bg.add(minPopButton);
		// Selecting the min-population button makes keep-constant false by default.
		minPopButton.setSelected(true);

		JPanel popconds = new JPanel();
		popconds.setLayout(new GridLayout(2,1,5,5));
		popconds.add(constPopButton);
		popconds.add(minPopButton);

		popconds.setBorder(Constants.getBorder(1, "Population conditions"));

		gbll.setConstraints(popconds, cgbll);
		    leftpart.add(popconds);


		// --- value column of the left part

		// one tooltip array, refilled for each component
		String[] tips = new String[1];

		// Back to one row after the two-row population box; the value column is x = 1.
		cgbll.gridheight = 1;
		cgbll.gridy      = 0;
		cgbll.gridx      = 1;
		tips[0] = "Minimum number of the evolution generations";
		// The default texts "50", "50", "1" and "10" are what processSetting reads if the user
		// changes nothing.
		tf_minGen = Handler.instance().createTextField("50", 120, 25, tips);
		gbll.setConstraints(tf_minGen, cgbll);
		    leftpart.add(tf_minGen);

		cgbll.gridx      = 1;
		cgbll.gridy      = 1;
		tips[0] = "Maximum number of the evolution generations";
		tf_maxGen = Handler.instance().createTextField("50", 120, 25, tips);
		gbll.setConstraints(tf_maxGen, cgbll);
		    leftpart.add(tf_maxGen);

		cgbll.gridx      = 1;
		cgbll.gridy      = 2;
		JCheckBox  keeptheBest = new JCheckBox();
		keeptheBest.setSelected(true);
		keeptheBest.addActionListener(m_action);
		keeptheBest.setActionCommand("keepfit");
		gbll.setConstraints(keeptheBest, cgbll);
		    leftpart.add(keeptheBest);

		cgbll.gridx      = 1;
		cgbll.gridy      = 3;
		tips[0] = "Threshold of acceptable fittness value, used as one of caluclation stop conditions";
		tf_thresF = Handler.instance().createTextField("1", 120, 25, tips);
		gbll.setConstraints(tf_thresF, cgbll);
		    leftpart.add(tf_thresF);
		// -- minimum population size
		cgbll.gridx      = 1;
		// Row 4 is skipped, which aligns this field with the min-population radio button.
		cgbll.gridy      = 5;
		tips[0] = "Garanteed evolution population as a % of original population";
		tf_minPop = Handler.instance().createTextField("10", 120, 25, tips);
		gbll.setConstraints(tf_minPop, cgbll);
		    leftpart.add(tf_minPop);

		//==========================================
		// :-- right part :=
		//------------------------------------------

		m_rightPanel = new JPanel();
		GridBagLayout gbl_ = new GridBagLayout();
		m_rightPanel.setLayout(gbl_);

		// The right panel sits in column 1 and spans six rows.
		cgbl.gridx = 1;
		cgbl.gridheight = 6;

		gbl.setConstraints(m_rightPanel, cgbl);
		    add(m_rightPanel);

		//==========================================
		cgbll.weightx = 0;
		// cgbll still has the left part's insets; weightx is cleared and position reset before the
		// right panel's first row.
		cgbll.gridx = 0;
		cgbll.gridy = 0;
		cgbll.gridheight = 1;
		cgbll.anchor     = GridBagConstraints.CENTER;
		JLabel ns = new JLabel("Natural Selector: ");
		gbl_.setConstraints(ns, cgbll);
		    m_rightPanel.add(ns);

		// gridy is set to 0 and then incremented before placement, so the combo lands in row 1
		// under its label.
		cgbll.gridy = 0;
		tips[0] = "Natural selector type to use after mutations";
		JComboBox nsComp = Handler.instance().createComboBox(200, 25, tips);
		nsComp.addActionListener(m_action);
		nsComp.setActionCommand("selector");
		nsComp.setModel( new DefaultComboBoxModel(NATURAL_SELECTORS) );
		cgbll.gridy += 1;
		gbl_.setConstraints(nsComp, cgbll);
		    m_rightPanel.add(nsComp);

		// Marquardt Levenberg data

		JPanel mlpanel = new JPanel();
		// Rows 2 and 3 of the right panel; weighty and vertical fill let this box take the spare
		// height.
		mlpanel.setBorder(Constants.getBorder(1, "Marquardt-Levenberg Fit"));

		cgbll.gridy += 1;
		cgbll.gridheight = 2;
		cgbll.gridx = 0;
		cgbll.weighty = 1;
		cgbll.fill = GridBagConstraints.VERTICAL;
		gbl_.setConstraints(mlpanel, cgbll);
		    m_rightPanel.add(mlpanel);
		//-------------------------------------------

		gbl_ = new GridBagLayout();
		mlpanel.setLayout(gbl_);

		// A fresh object, so the inner box does not inherit the vertical fill and weighty set for
		// mlpanel.
		cgbll = new GridBagConstraints();
		cgbll.gridheight = 1;
		// The check box spans both columns of the inner grid.
		cgbll.gridwidth  = 2;
		cgbll.gridx      = 0;
		cgbll.gridy      = 0;
		cgbll.insets     = new Insets(5,5,5,5);
		cgbll.anchor     = GridBagConstraints.WEST;
		cgbll.weightx    = 1;

		JCheckBox useMarquardt = new JCheckBox("Use Marquardt");
		useMarquardt.addActionListener(m_action);
		useMarquardt.setActionCommand("use_ml");
		gbl_.setConstraints(useMarquardt, cgbll);
		mlpanel.add(useMarquardt);

		cgbll.gridwidth = 1;

		cgbll.gridy++;
		cgbll.anchor     = GridBagConstraints.CENTER;
		cgbll.weightx = 0;
		lbl = new JLabel("Max. Number of Cycles: ");
		gbl_.setConstraints(lbl, cgbll);
			mlpanel.add(lbl);

		cgbll.gridy = 1;
		cgbll.gridx = 1;
		tips[0] = "Maximum number of times M-L is used ";
		tf_maxCycle = Handler.instance().createTextField("10", 100, 25, tips);
		gbl_.setConstraints(tf_maxCycle, cgbll);
			mlpanel.add(tf_maxCycle);

		cgbll.gridy = 2;
		cgbll.gridx = 0;
		// The conditions button also spans both columns, on row 2.
		cgbll.gridwidth = 2;

		tips[0] = "Set M-L minimization conditions";
		JButton setconds = Handler.instance().createButton("Set ML conditions", null, 200, 25, tips);
		setconds.setActionCommand("ml_conditions");
		setconds.addActionListener(m_action);
		gbl_.setConstraints(setconds, cgbll);
			mlpanel.add(setconds);
	}

	//-------------------------------------
	class ButtonAction implements ActionListener
	//-------------------------------------
	{
		ButtonAction() {}

		/**
		 * Only the "selector" command changes anything here; it rebuilds the selector from the
		 * combo index.
		 */
		public void actionPerformed(ActionEvent e)
		{
			JComboBox cb;
			String cmd = e.getActionCommand();
			try
			{
			if(cmd.equals("selector"))
			{
				cb = (JComboBox)e.getSource();
				int ns = cb.getSelectedIndex();

				// Built before the list is cleared, so if the factory throws, the configuration
				// keeps its previous selectors.
				NaturalSelector sel = NaturalSelectorFactory.getNaturalSelector(ns, m_conf);
				// Clearing and then adding leaves exactly one selector in the list passed false,
				// the one applied after the genetic operators.
				m_conf.getNaturalSelectors(false).clear();
				m_conf.addNaturalSelector(sel, false);
			}
			}
			catch (LordaNoException lex)
			{
				Handler.instance().popMessage(lex.getMessageDescription(), "Natural selector", "error");
			}
			catch (Exception mexc)
			{
				// String.valueOf turns a null exception message into the text "null" instead of
				// failing.
				Handler.instance().popMessage(new String[]{"The natural selector could not be changed",
					String.valueOf(mexc.getMessage())}, "Natural selector", "error");
			}
		}
	}

	//---------------------------------------
	public static void main( String[] args )
	{
		// Standalone preview: shows the panel, with no configuration, in a modal dialog that
		// blocks until it is closed.
		JDialog dialog = new JDialog(UtilsLeo.getFrame(), true);
		GeneticConditionsPanel panel = new GeneticConditionsPanel(null);
		dialog.getContentPane().add(panel);
		dialog.pack();
		UtilsLeo.centerDialog(dialog);
		dialog.setVisible(true);		
	}

}//  class GeneticConditionsPanel
