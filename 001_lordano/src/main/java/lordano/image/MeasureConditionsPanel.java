/*
 * A wizard page that collects the measurement conditions for one ellipsometry data file: the
 * measured parameter, the wavelength in nm, the angle of incidence in degrees and a data name. The
 * constructor stores the file name and builds the layout from it, and setFileName later refreshes
 * the prompt and the name field. performAction checks wavelength, then angle, then name, and stops
 * at the first failure. The validators share errorMessage, which getMessage reports. Once
 * validation passes, getAttributes turns the field texts into an ImageDataAttributes.
 */
package lordano.image;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.WizardPageInt;

/**
 * The class shows custom panel for entering the measurement
 * conditions of an ellipsometry data file.
 * 
 */
public class MeasureConditionsPanel extends JPanel implements WizardPageInt
{
	private JComboBox cb_parameter ;
	private JLabel textLabel ;
	private JTextField tf_aoi, tf_wl, tf_name ;

	/**
	 * Written by each validator in turn, so it describes the last check run; it stays null until
	 * performAction is first called.
	 */
	private String errorMessage;
	private String m_fileName;

	/**
	 * m_fileName is assigned before initLayout because both the prompt label and the initial text
	 * of tf_name read it.
	 */
	MeasureConditionsPanel(final String fileName)
	{
		super(true);
		m_fileName = fileName;

		initLayout();
	}

	/**
	 * Needs the components built by initLayout; validate() re-lays out the panel after the label
	 * text changes size.
	 */
	public void setFileName(final String fileName)
	{
		textLabel.setText(MessageFormat.format("<html><b> Please input measurement conditions for specified file</b><br>{0} <br>This information will be  required for calculations<br>You will be able to review and change this information if needed</html>", new Object[]{ fileName }));
		tf_name.setText(fileName);
		validate();
	}

	private void initLayout()
	{
		// anchor setting - center
		GridBagLayout gb = new GridBagLayout();
		this.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		this.setLayout(gb);

		// condition panel to be added
		GridBagConstraints gbc = new GridBagConstraints(
			0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0);
		textLabel = new JLabel();
		textLabel.setPreferredSize(new Dimension(200, 150));
		textLabel.setText(MessageFormat.format("<html><b> Please input measurement conditions for specified file</b><br>{0} <br>This information will be  required for calculations<br>You will be able to review and change this information if needed</html>", new Object[]{ m_fileName }));
		gb.setConstraints(textLabel, gbc);
		add(textLabel);

		// Moves the conditions panel to the row below the prompt label, reusing the same
		// constraints object.
		gbc.gridy++ ;
		JPanel measureConditionsPanel = createConditionsPanel();
		gb.setConstraints(measureConditionsPanel, gbc);
		this.add(measureConditionsPanel);
	}

	private JPanel createConditionsPanel()
	{
		JPanel p = new JPanel();
		p.setBorder(Constants.getTitledBorder("Measurement Conditions", Constants.lf_control_font));

		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0);
		p.setLayout(gb);

		JLabel label = new JLabel("Measured Parameter:");
		gb.setConstraints(label, gbc);
		p.add(label);

		gbc.gridx = 1 ;
		cb_parameter = Handler.instance().createComboBox(120, 20, new String[] { "Select the type of measured parameter" });
		// The new model replaces whatever items the combo box was created with, and preselects
		// DELTA_LBL so getAttributes reads a selection even if the user never picks one.
		DefaultComboBoxModel dm = new DefaultComboBoxModel(ElliDerivConstants.ALL_PARAMETERS);
		dm.setSelectedItem(ElliDerivConstants.DELTA_LBL );
		cb_parameter.setModel(dm);
		gb.setConstraints(cb_parameter, gbc );
		p.add(cb_parameter);

		// Grid rows are 0 parameter, 1 wavelength, 2 angle, 3 name, with labels in column 0 and
		// inputs in column 1.
		gbc.gridx = 0 ;
		gbc.gridy = 1 ;
		label = new JLabel("Wavelength, nm");
		gb.setConstraints(label, gbc );
		p.add(label);

		gbc.gridx = 0 ;
		gbc.gridy = 2 ;
		label = new JLabel("Angle, deg");
		gb.setConstraints(label, gbc );
		p.add(label);

		gbc.gridx = 1 ;
		gbc.gridy = 1 ;
		tf_wl = Handler.instance().createTextField("", 100, 20, new String[] { "Enter measurement wavelength in nm" });
		gb.setConstraints(tf_wl, gbc) ;
		p.add(tf_wl);

		gbc.gridx = 1 ;
		gbc.gridy = 2 ;
		tf_aoi = Handler.instance().createTextField("", 100, 20, new String[] { "Enter measurement angle-of-incidence in deg" });
		gb.setConstraints(tf_aoi, gbc) ;
		p.add(tf_aoi);

		gbc.gridx = 0 ;
		gbc.gridy = 3 ;
		label = new JLabel("Data name");
		gb.setConstraints(label, gbc );
		p.add(label);

		gbc.gridx = 1 ;
		gbc.gridy = 3 ;
		tf_name = Handler.instance().createTextField(m_fileName, 100, 20, new String[] { "The name of the data map", "This name should be unique - duplicates are not allowed" });
		gb.setConstraints(tf_name, gbc) ;
		p.add(tf_name);

		return p ;
	}
	
	private boolean validateAoi()
	{
		boolean test = true ;
		String s = tf_aoi.getText().trim() ;

		// Empty or non-numeric text fails before parsing, so stringToDouble only receives text
		// isDoubleString accepted.
		if (StringUtils.isEmpty(s) || !UtilsLeo.isDoubleString(s))
			test = false;
		else
		{
			double aoi = UtilsLeo.stringToDouble(s);
			// Bounds are inclusive: "90" and "0" pass, "90.5" and "-1" fail.
			if (aoi < 0. || aoi > 90.)
				test = false;
		}		

		// The field's border is set from the result whether it passed or failed.
		Handler.instance().setSpecialBorder(tf_aoi, test);
		if( !test ) errorMessage = "AOI value is invalid";
		else errorMessage = "";
		return test ;
	}
	
	private boolean validateWavelength()
	{
		boolean test = true ;
		String s = tf_wl.getText().trim() ;

		if (StringUtils.isEmpty(s) || !UtilsLeo.isDoubleString(s))
			test = false;
		else
		{
			double wl = UtilsLeo.stringToDouble(s);
			// Only negatives are rejected, so a wavelength of 0 passes.
			if (wl < 0.)
				test = false;
		}
		
		Handler.instance().setSpecialBorder(tf_wl, test);
		
		if( !test ) errorMessage = "Wavelength value is invalid";
		else errorMessage = "";
		return test ;
	}
	
	private boolean validateName()
	{
		boolean test = true ;
		// Unlike the numeric fields the text is not trimmed, so a name made only of spaces passes.
		String s = tf_name.getText() ;

		if (s == null || StringUtils.isEmpty(s) )
		{
			test = false;
			errorMessage =  "Name is invalid -please correct";
		}
		
		Handler.instance().setSpecialBorder(tf_name, test);
		
		return test ;
	}
	
	public boolean performAction()
	{
		boolean test = true ;
		// Each later check runs only if the earlier ones passed, so getMessage names the first
		// invalid field.
		test = validateWavelength() ;
		
		if( test )
		{
			test = validateAoi() ;
			
			if( test )
			{
				test = validateName() ;
			}
		}

		return test;
	}
	
	public String getMessage()
	{
		return errorMessage ;
	}

	/**
	 * Nothing is validated here; the numbers are parsed from untrimmed text, so the result is
	 * meaningful only after performAction has returned true.
	 */
	public ImageDataAttributes getAttributes()
	{
		ImageDataAttributes attr = new ImageDataAttributes();
		attr.setParamName((String) cb_parameter.getSelectedItem() );
		attr.setAngle(new Angle(Angle.DEG, UtilsLeo.stringToDouble(tf_aoi.getText())));
		attr.setWavelength(new Wavelength(Wavelength.NM, UtilsLeo.stringToDouble(tf_wl.getText())));
		attr.setName(tf_name.getText() );
		return attr;
	}

}
