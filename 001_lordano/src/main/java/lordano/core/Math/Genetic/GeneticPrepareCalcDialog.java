/*
 * Modal dialog that sets up and runs a genetic fit of a film stack's calc parameters against the
 * main window's measured spectra. The dialog shows a Start/Stop/Reset column on the left, with the
 * conditions panel and the parameter grid table to its right. Start validates the conditions,
 * checks for data and queues evolve on the ThreadPool. evolve builds the fitness function, the
 * sample chromosome and a grid initial population, evolves until its conditions are met, then
 * posts the fittest stack to the Swing thread. Stop sets a volatile flag read between generations;
 * Reset copies back the parameter snapshots taken when the table model was built.
 */
package lordano.core.Math.Genetic;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jgap.Configuration;
import org.jgap.Genotype;
import org.jgap.InvalidConfigurationException;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.ui.dialog.GeneticGridTablePanel;
import lordano.ui.dialog.TFCompanion;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.ThreadPool;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.table.GeneticGridTableModel;

//-------------------------------------------------------------
public class GeneticPrepareCalcDialog extends JDialog
//-------------------------------------------------------------
{
	FilmStack     m_flm;
	/**
	 * Shared with the conditions panel, which writes into it, and cast to GenConfiguration by
	 * evolve.
	 */
	Configuration m_conf;
	/** the main window: its measured data are fitted and it shows the best filmstack */
	TFCompanion   m_companion;
	/** copies of the calc parameters as the dialog opened, for Reset */
	ArrayList     m_start = new ArrayList();
	/** set by Stop; the run ends after the current generation */
	volatile boolean m_stop;

	/** grid points per calculated parameter, from its Min to its Max */
	static final int GRID_POINTS = 11;

	GeneticConditionsPanel m_condPanel ;
	GeneticGridTablePanel m_gridPanel;
	ButtonAction  m_action;
	ButtonPanel   m_leftPanel;

	//-------------------------------------------------------------
	public GeneticPrepareCalcDialog(TFCompanion companion, FilmStack flm, Configuration conf)
	//-------------------------------------------------------------
	{		
		// Modal dialog owned by the frame from UtilsLeo.
		super(UtilsLeo.getFrame(), true);

		m_companion = companion;
		m_flm = flm;
		m_conf = conf;
		
		initLayout();
	}
	//-------------------------------------------------------------
	private void initLayout()
	//-------------------------------------------------------------
	{
		setTitle("Genetic Prepare Calculation Dialog");

		m_action = new ButtonAction();

        JPanel content = new JPanel();
        getContentPane().add(content);

        GridBagLayout gbl = new GridBagLayout();
        content.setLayout(gbl);
        
        GridBagConstraints cgbl = new GridBagConstraints();
		// The button column spans two rows, so it sits beside both the conditions panel and the
		// grid table.
		cgbl.gridheight = 2;
		cgbl.gridwidth  = 1;
		cgbl.weighty    = 1;
		cgbl.fill = GridBagConstraints.VERTICAL;
		cgbl.insets = new Insets(5,5,5,5); 
        // left part
        m_leftPanel  = new ButtonPanel();
        
		gbl.setConstraints(m_leftPanel, cgbl);
			content.add(m_leftPanel);
        
        //------------------------------------------
        // ** central part **

		m_condPanel = new GeneticConditionsPanel(m_conf);

		cgbl.gridx      = 1;
		cgbl.weightx    = 1;
		
		cgbl.gridheight = 1;
		cgbl.gridwidth  = 2;
		cgbl.gridx      = 1;
		cgbl.fill       = GridBagConstraints.BOTH;

		// Conditions panel at column 1, row 0, two columns wide and filling both ways.
		gbl.setConstraints(m_condPanel,cgbl);
			content.add(m_condPanel);
        
		//-------------------------------
		
		m_gridPanel = new GeneticGridTablePanel(createTableModel());
		
		// The grid table goes below, keeping the width, weight and fill set for the conditions
		// panel.
		cgbl.gridx = 1;
		cgbl.gridy = 1;
		
		gbl.setConstraints(m_gridPanel, cgbl);
			content.add(m_gridPanel);
	}
	//-------------------------------------------------------------
	private GeneticGridTableModel createTableModel()
	//-------------------------------------------------------------
	{
		// Snapshots are taken once, at build time, in the same order as the calc parameter list,
		// which is what Reset relies on.
		ArrayList params = m_flm.getCalcParameters();
		GeneticGridTableModel model = new GeneticGridTableModel();
		model.setData(params);
		for(int i=0; i<params.size(); ++i)
		{
			// A new Parameter made from the name, then filled by copyFrom, so later edits to the
			// live parameter do not reach the snapshot.
			Parameter start = new Parameter(((Parameter)params.get(i)).getName());
			start.copyFrom((Parameter)params.get(i));
			m_start.add(start);
		}
		
		return model;
	}
	//-------------------------------------------------------------
	class ButtonPanel extends JPanel
	//-------------------------------------------------------------
	{
		ButtonPanel()
		{
			initLayout();
		}
		//-------------------------------------------------------------
		private void initLayout()
		//-------------------------------------------------------------
		{
			setBorder(Constants.getBorder(2, ""));

			GridBagLayout gbl = new GridBagLayout();
	        setLayout(gbl);

	        GridBagConstraints cgbl = new GridBagConstraints();
			cgbl.gridheight = 1;
			cgbl.gridwidth  = 1;
			cgbl.gridx = 0;
			cgbl.gridy = 0;
			cgbl.anchor = GridBagConstraints.NORTH;
			cgbl.weighty    = 1;
			cgbl.insets = new Insets(5,5,5,5); 

			JPanel buttons = new JPanel();
			// Three rows, one per button.
			buttons.setLayout(new GridLayout(3, 1, 5, 5));

	        gbl.setConstraints(buttons, cgbl);
				add(buttons);

			// one tooltip array, refilled for each button
			String[] tips = new String[1];

	        JButton b;
			tips[0] = "Generate population and start Calculation";
			b = Handler.instance().createButton("Start", null, 120, 25, tips);
			b.addActionListener(m_action);
			b.setActionCommand("Start");
				buttons.add(b);

			tips[0] = "Stop calculation";
			b = Handler.instance().createButton("Stop", null, 120, 25, tips);
			b.addActionListener(m_action);
			b.setActionCommand("Stop");
				buttons.add(b);

			tips[0] = "Remove all the intermediate results";
			b = Handler.instance().createButton("Reset", null, 120, 25, tips);
			b.addActionListener(m_action);
			b.setActionCommand("Reset");
				buttons.add(b);

			// The strut in row 1 keeps the column at least 100 pixels tall, while the buttons stay
			// anchored to the top.
			Component c = Box.createVerticalStrut(100);
			cgbl.gridy = 1;
			cgbl.fill = GridBagConstraints.VERTICAL;
			gbl.setConstraints(c, cgbl);
				add(c);
		}
	}
	
	
	//-------------------------------------------------------------
	public void setVisible(boolean visible)
	//-------------------------------------------------------------
	{
		if(visible)
		{
			UtilsLeo.centerDialog(this);
			pack();
			// Centering after pack uses the dialog's final size.
			UtilsLeo.centerDialog(this);
		}
		
		super.setVisible(visible);
	}
	
	
	//----------------------------------------------
	class ButtonAction implements ActionListener
	//----------------------------------------------
	{
		ButtonAction() {}

		public void actionPerformed(ActionEvent e)
		{
			String cmd = e.getActionCommand();
			if(cmd.equals("Start"))
			{
				// Cleared before the run is queued so that an earlier Stop does not end the new
				// run at once.
				m_stop = false;
				// processSetting writes the configuration first; the data check runs only if the
				// settings are valid, and evolve then runs on a pool thread, off the Swing thread.
				if(m_condPanel.processSetting() && m_companion.hasData(m_companion.getMeasTableModel().getSpectra()))
					ThreadPool.instance().addRequest(new Runnable() {
						public void run() { evolve(); }
					});
			}
			else if(cmd.equals("Stop"))
				m_stop = true;
			else if(cmd.equals("Reset"))
			{
				// Restores by index, so the calc parameter list must have the same length and
				// order as when the snapshots were taken.
				ArrayList params = m_flm.getCalcParameters();
				for(int i=0; i<params.size(); ++i)
					((Parameter)params.get(i)).copyFrom((Parameter)m_start.get(i));
				// Repaints so the table shows the restored values.
				m_gridPanel.repaint();
			}
		}
	}

	//-------------------------------------------------------------
	/**
	 * Evolves a grid population of the calc parameters against the main window's measured data
	 * until the conditions are met or Stop is pressed, then hands the fittest filmstack and its
	 * MSE to the main window.
	 */
	void evolve()
	//-------------------------------------------------------------
	{
		try
		{
			GenConfiguration conf = (GenConfiguration)m_conf;
			// The fitness function is rebuilt from the current measured spectra on every run.
			conf.setFitnessFunction(new GeneticFitFunction(
				ElliSpectrum.convertSpecToData(m_companion.getMeasTableModel().getSpectra())));
			conf.setSampleChromosome(new FlmChromosome(conf, m_flm));
			ArrayList params = m_flm.getCalcParameters();
			// One generator per calc parameter, each with GRID_POINTS points.
			ParameterPopulationGenerator[] grid = new ParameterPopulationGenerator[params.size()];
			for(int i=0; i<grid.length; ++i)
			{
				grid[i] = new ParameterPopulationGenerator((Parameter)params.get(i));
				grid[i].setNumPoints(GRID_POINTS);
			}
			Genotype genotype = new Genotype(conf, new PopulationGenerator(conf, grid).generateInitialPopulation());
			// Taken from the initial population so that a result exists even if the loop runs zero
			// times.
			FlmChromosome best = (FlmChromosome)genotype.getFittestChromosome();
			// Runs at most max generations; before min it ignores the threshold, after that it
			// stops once the best fitness is at or below it. With min 10, max 100 and threshold 1,
			// a best of 0.8 at generation 12 ends the run there.
			for(int i=0; i<conf.getMaxEvolutions() && !m_stop
					&& (i<conf.getMinEvolutions() || best.getFitnessValue() > conf.getThreholdFitness()); ++i)
			{
				genotype.evolve();
				best = (FlmChromosome)genotype.getFittestChromosome();
			}
			final FlmChromosome fittest = best;
			// Results reach the companion's components through invokeLater, on the Swing event
			// thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					m_companion.updateCalculatedFilmstack((FilmStack)fittest.getApplicationData());
					// Shows the square root of the mean weighted squared residual, so a fitness of
					// 0.04 is shown as 0.2.
					m_companion.getMseLabel().setText("MSE= " + UtilsLeo.trimDoubleToString(Math.sqrt(fittest.getFitnessValue()), 3));
				}
			});
		}
		catch(LordaNoException ex)
		{
			// Application errors appear as warnings; JGAP configuration errors appear as errors
			// with the exception text.
			Handler.instance().popMessage(ex.getMessageDescription(), "Genetic calculation", "warning");
		}
		catch(InvalidConfigurationException ex)
		{
			Handler.instance().popMessage(new String[]{"Genetic configuration problem:", ex.getMessage()},
				"Genetic calculation", "error");
		}
	}

	//-------------------------------------------------------------
	public static void main( String[] args )
	//-------------------------------------------------------------
	{
		// Standalone run: loads a user profile and a stored film stack, marks its first-layer
		// thickness for calculation, and opens the dialog without a companion window.
		Handler.instance().setLookFeel();
		Handler.instance().setRegisted(true);
		
		ConfigurationManager.instance().loadUserProfile("Administrator");

		FilmStack flm = (FilmStack)DbManager.instance().getItem("Filmstack", "oxide2000");
		Parameter par = flm.getParameterByName("1_Thickness", true);
		if(par != null)
			par.setCalculate(true);
		
		GenConfiguration conf = new GenConfiguration();
		
		new GeneticPrepareCalcDialog(null, flm, conf).setVisible(true);
	}
}
