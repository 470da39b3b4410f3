/*
 * Panel of three mutually exclusive radio buttons that choose the calculation mode:
 * Marquardt-Levenberg fitting, an FFT estimate only, or an FFT estimate followed by fitting.
 * ActionChange copies each clicked button's action command into m_type, and isML_Fit, isFFT and
 * isFFT_ML compare against it.
 */
package lordano.ui.dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import lordano.utils.Constants;

public class CalcOptionsPanel extends JPanel {
	
	public static final String CALCULATION_CONDITIONS_EVENT = "Calc_condition_change";
	
	public static final String ML_FITTING = "marq";
	public static final String FFT = "fft";
	public static final String FFT_ML = "fft_ml";
	
	
	private ActionChange m_action;
	private String m_type;
	
	public CalcOptionsPanel() {
		super(true);
		initComponents();
	}
	
	private void initComponents() {
		m_action = new ActionChange();
		// Set by hand to match the preselected button, since setSelected fires no action event.
		m_type = ML_FITTING;
		
		setBorder(Constants.getBorder(2, ""));

      GridBagLayout layout = new GridBagLayout();
      setLayout(layout);
      GridBagConstraints gbc = new GridBagConstraints();
	
      gbc.anchor = gbc.WEST;
      gbc.fill = gbc.HORIZONTAL;
      gbc.insets = new Insets(5,5,5,5);
		
      // first row
      gbc.gridx=0; gbc.gridy=0;
      // Lets the button column take up any extra horizontal space.
      gbc.weightx=1;
      
      JPanel butPan=new JPanel();
      butPan.setLayout(new GridLayout(3,1,5,5));
      // The group keeps only one mode selected at a time.
      ButtonGroup bg=new ButtonGroup();
      JRadioButton ml=new JRadioButton("Marquardt-Levenberg fitting");
      ml.setActionCommand(ML_FITTING);
      ml.setSelected(true);
      ml.addActionListener(m_action);
      butPan.add(ml);
      bg.add(ml);
      
      JRadioButton fft=new JRadioButton("FFT estimate - no curve fitting");
      fft.setActionCommand(FFT);
      fft.addActionListener(m_action);
      butPan.add(fft);
      bg.add(fft);
      
      JRadioButton fft_ml=new JRadioButton("FFT estimate and ML curve fitting");
      fft_ml.setActionCommand(FFT_ML);
      fft_ml.addActionListener(m_action);
      butPan.add(fft_ml);
      bg.add(fft_ml);
      
      layout.setConstraints(butPan, gbc);
      add(butPan);
      
      
	}

	public boolean isML_Fit() {
		return m_type.equals(ML_FITTING);
	}
	
	public boolean isFFT() {
		return m_type.equals(FFT);
	}	
	
	public boolean isFFT_ML() {
		return m_type.equals(FFT_ML);
	}
	
	class ActionChange implements ActionListener {
		public void actionPerformed(ActionEvent evt){
			// Stores the clicked button's command, which is one of the three mode constants.
			m_type = evt.getActionCommand();
		}		
	}
	
	
}
