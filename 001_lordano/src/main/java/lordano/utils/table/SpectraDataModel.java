/*
 * Turns one ElliSpectrum into parallel X and Y arrays of Double for display, copying only the
 * selected points. X comes from each point's variable in the current unit; Y comes either from a
 * parameter chosen by its type code or, in sensitivity mode, from the absolute value of a
 * derivative entry. Filling Y also sets the Y label and the digit count used to format Y values.
 * Display names and series ids are built from the parameter labels, the spectrum's fixed variable
 * value and the project name. main builds a small reflectance spectrum and logs the model after
 * inserting a point and moving both end points.
 */
package lordano.utils.table;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.BaseReflTrans;
import lordano.core.Ellipsometry.Deriv;
import lordano.core.Ellipsometry.DerivElliVariable;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliParameter;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.PhaseRT;
import lordano.core.Ellipsometry.Polarization;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Ellipsometry.XY_Parameter;
import lordano.core.Math.VariableUtil;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class SpectraDataModel extends AbstractSpecDataModel implements Cloneable, Serializable {
    private static Category logger =
	Category.getInstance(SpectraDataModel.class.getName());

    private ElliSpectrum m_spectrum;
    private String m_labelY;
    /**
     * The project name passed to the constructor, appended to every series id.
     */
    private String m_posfixName;
    private String m_sensParam;
    private String m_sensUnit;
    private String m_srcParam;
    /**
     * Set once the Y digit count has been chosen, so later points and later refills keep the first
     * choice; only initialize clears it.
     */
    private boolean isUpdated;
    private boolean m_isSensitivity;
    /**
     * An integer type code from ElliDerivConstants.convertType, used to index the label arrays.
     */
    private int m_paramTypeName;
    /**
     * Digits for formatting X values, while m_signDigitValue formats Y values.
     */
    private int m_signDigit;
    private int m_signDigitValue;
    private int m_specType;

    public SpectraDataModel(ElliSpectrum spectrum, String paramName,
			    int unit, int signDigit, boolean isSensitivity,
			    int specType, String projectName)  {
	super();
	m_posfixName = projectName;
	initialize(spectrum, paramName, unit, signDigit, isSensitivity,
		   specType);
    }

    /**
     * On an unknown parameter name this logs and returns before updateData, so the unit, digits
     * and data arrays stay unset; the constructor does not check the result.
     */
    private boolean initialize(ElliSpectrum spectrum,
			       String paramName, int unit, int signDigit,
			       boolean isSensitivity, int specType) {

	isUpdated = false;

	m_spectrum = spectrum;
	m_specType = specType;
	m_paramTypeName = ElliDerivConstants.convertType(paramName);
	if(m_paramTypeName == -1) {
	    logger.error("Illegal parameter name: " + paramName);
	    return false;
	}   
	m_unit = unit;
	m_signDigit = signDigit;
	m_isSensitivity = isSensitivity;

	updateData();
	return true;
    }

    /**
     * Both arrays are sized by the selected count, and each fill method writes selected points in
     * order through its own jj index.
     */
    public void updateData() {
	int size = m_spectrum.getSelectedSize();
	m_dataX = new Double[size];
	m_dataY = new Double[size];
	fillXData();
	if(!m_isSensitivity)
	    fillYData();
	else
	    fillSensitivityData();	
    }

    public boolean isDataSelected() {
	return m_spectrum.isSelectedSpectrum();
    }

    public boolean isSensitivity() {
	return m_isSensitivity;
    }

    /**
     * Has the form "<param>(<variable type>)_sens=<true|false>".
     */
    public String getShortSignature() {
	StringBuffer sb = new StringBuffer();
        sb.append(getParamName()).append("(");
        sb.append(m_spectrum.m_type).append(")");
	sb.append("_sens=").append(String.valueOf(m_isSensitivity));
	
	return sb.toString();
    }

    public boolean isConsistent(AbstractSpecDataModel sdm) {
	boolean consistent = false;
	// Besides the base checks, both models must be sensitivity models or both must not.
	if(super.isConsistent(sdm) && isSensitivity() == sdm.isSensitivity())
	    consistent = true;
	
	return consistent;
    }

    public int getSpecType() {
	return m_specType;
    }

    public String getDisplayXValue(int index) {
	Double val = getXValueAt(index);
	String value = null;
	if(val != null)
	    value = UtilsLeo.trimDoubleToString(val, m_signDigit);
	return value;
    }

    public String getDisplayYValue(int index) {
	Double val = getYValueAt(index);
	String value = null;
	if(val != null)
	    value = UtilsLeo.trimDoubleToString(val, m_signDigitValue);
	return value;
    }

    public int getSignDigits(String axis) {
	int val = 0;
	// "x" in any case selects the X digits; any other axis string gives the Y digits.
	if(axis.equalsIgnoreCase("x"))
	    val = m_signDigit;
	else
	    val = m_signDigitValue;

	return val;
    }

    public String getParamName() {
	String val = null;
	if(m_isSensitivity)
	    val = m_sensParam;
	else
	    val = ElliDerivConstants.Label[m_paramTypeName];
	return val;
    }

    public String getSeriesId() {
	String name = null;

	ParameterInter varInt = m_spectrum.getFixedVarValue();

	// The fixed variable's value is formatted with one digit in its default unit and becomes part
	// of the id.
	String valStr =
	    UtilsLeo.trimDoubleToString(varInt.getValue1(varInt.getDefaultUnit()), 1);
	// Sensitivity ids read "∂<short label>/d<sensParam>@<value>_<project>", since m_srcParam
	// already starts with ∂; other ids read "<short label>@<value>_<project>" followed by the
	// postfix for the spectrum type.
	if(m_isSensitivity)
	    name = m_srcParam +
		"/d" + m_sensParam + "@" + valStr + "_" + m_posfixName;
	else
	    name = ElliDerivConstants.Short_Label[m_paramTypeName] +
		"@" + valStr + "_" + m_posfixName +
		AbstractSpecDataModel.PostFix[m_specType];
	
	return name;
    }

    public String  getDisplayYName() {
	return m_labelY;
    }

    public String getDisplayXName() {
	// Element 1 of the checked variable name is shown with its unit label, as "name[unit]".
	String pname = VariableUtil.checkVariableName(m_spectrum.m_type)[1];
	logger.debug("Variable name=" + pname + "unit= " + m_unit);
	String label = UtilsLeo.getUnitLabel(pname, m_unit);
	
	return pname + "[" + label + "]";
    }
   
    public String getXName() {
	return m_spectrum.m_type;
    }

    public void setUnit(int unit) {
	// Only X is refilled, because the Y fill methods do not read m_unit; setting the same unit
	// again does nothing.
	if(m_unit == unit) return;
	m_unit = unit;
	fillXData();	
    }

    public ArrayList getAllWavelengths()  {
	return m_spectrum.getAllWavelengths();
    }

    private void fillXData() {
	int size = m_spectrum.getSize();
	int jj=0;

	for(int i=0; i<size; i++) {
	    if(m_spectrum.isSelected(i)) {
		// For optical constant spectra, a type ending in "N" plots value 1 and any other type
		// plots value 2; all other variables plot value 1 in m_unit.
		if(m_spectrum.m_type.startsWith("OptCnst")) {
		    if(m_spectrum.m_type.endsWith("N"))
			m_dataX[jj] = new Double(((OptCnst)m_spectrum.getVarObject(i)).getValue1(m_unit));
		    else
			m_dataX[jj] = new Double(((OptCnst)m_spectrum.getVarObject(i)).getValue2(m_unit));
		}
		else
		    m_dataX[jj] = new Double(m_spectrum.getVarObject(i).getValue1(m_unit));
		
		jj++;
	    }
	}    
    }
    
    private void fillYData() {
	int size = m_spectrum.getSize();
	int jj=0;
	for(int i=0; i<size;i++) {
	    if(m_spectrum.isSelected(i)) {
		// Polarization and RTA coefficients are plotted in percent, and the other groups use
		// getValue2 as given; each group also fixes the Y digit count from the first selected
		// point.
		if(m_paramTypeName == ElliDerivConstants.POLARIZATION) {
		    
		    Polarization pol =
			(Polarization)((ElliVariable)m_spectrum.getValueObject(i)).getValue(ElliDerivConstants.POLARIZATION);
		    m_dataY[jj] = new Double(pol.getValue2(Polarization.PERCENT));
		    if(!isUpdated) {
			m_signDigitValue=3;
			isUpdated=true;
		    }
		}
		else if(ElliDerivConstants.parameterOfType(m_paramTypeName, ElliDerivConstants.RTA_COEFFICIENTS)) {
		    ElliParameter p =
			((ElliVariable)m_spectrum.getValueObject(i)).getValue(m_paramTypeName);
		    m_dataY[jj] = new Double(p.getValue2(BaseReflTrans.PERCENT));
		    if(!isUpdated) {
			m_signDigitValue= p.getSignDigit(BaseReflTrans.PERCENT);
			isUpdated=true;
		    }
		}
		else if(ElliDerivConstants.parameterOfType(m_paramTypeName, ElliDerivConstants.ELLI_ANGLE)) {

		    m_dataY[jj] = new Double(((ElliVariable)m_spectrum.getValueObject(i)).getValue(m_paramTypeName).getValue2());
		    if(!isUpdated) {
			m_signDigitValue= ElliAngle.getSDigit(ElliAngle.Delta, ElliAngle.REFLECTANCE);
			isUpdated=true;
		    }
		}
		else if(ElliDerivConstants.parameterOfType(m_paramTypeName, ElliDerivConstants.ELLI_ANGLE_TRIG)) {

		    m_dataY[jj] = new Double(((ElliVariable)m_spectrum.getValueObject(i)).getValue(m_paramTypeName).getValue2(ElliAngle.COS_TAN));
		    if(!isUpdated) {
			m_signDigitValue= ElliAngle.getSDigit(ElliAngle.CosDelta, ElliAngle.REFLECTANCE);
			isUpdated=true;
		    }
		}
		else if(ElliDerivConstants.parameterOfType(m_paramTypeName, ElliDerivConstants.XY_TYPE)) {

		    m_dataY[jj] = new Double(((ElliVariable)m_spectrum.getValueObject(i)).getValue(m_paramTypeName).getValue2());
		    if(!isUpdated) {
			m_signDigitValue= XY_Parameter.getSDigit(0, 0);
			isUpdated=true;
		    }
		}
		else if(ElliDerivConstants.parameterOfType(m_paramTypeName, ElliDerivConstants.PHASE_ANGLE)) {

		    m_dataY[jj] = new Double(((ElliVariable)m_spectrum.getValueObject(i)).getValue(m_paramTypeName).getValue2());
		    if(!isUpdated) {
			m_signDigitValue= PhaseRT.getSDigit(1);
			isUpdated=true;
		    }
		}
		else if(ElliDerivConstants.parameterOfType(m_paramTypeName, ElliDerivConstants.RAE_RCE)) {

		    m_dataY[jj] = new Double(((ElliVariable)m_spectrum.getValueObject(i)).getValue(m_paramTypeName).getValue2());
		    if(!isUpdated) {
			m_signDigitValue= 4;
			isUpdated=true;
		    }
		}
		// A type in none of the groups leaves this Y slot null, yet jj still advances so X and Y
		// stay aligned.
		jj++;
	    }
	}	
	// The label is set even when no point is selected.
	m_labelY = ElliDerivConstants.Display_Label[m_paramTypeName];
    }

    private void fillSensitivityData() {
	int size = m_spectrum.getSize();
	int jj = 0;
	DerivElliVariable sens_par = null;

	for(int i = 0; i < size; i++) {
	    if(m_spectrum.isSelected(i)) {
		// Each point's derivative entry is looked up by the full label of this parameter type, and
		// its absolute value is plotted.
		sens_par = (DerivElliVariable)((Deriv)m_spectrum.getValueObject(i)).getDerivHash().get(ElliDerivConstants.Label[m_paramTypeName]);
		m_srcParam = "\u2202" + ElliDerivConstants.Short_Label[m_paramTypeName];
		m_dataY[jj] = new Double(Math.abs(sens_par.getValue(-1, -1)));
		jj++;
	    }
	}
	// sens_par is the last selected point's entry. With no point selected it is null, and the
	// labels are left as they are.
	if(sens_par == null) return;
	m_signDigitValue = sens_par.getSignDigit();
	m_sensParam = sens_par.getNameParam();
	m_labelY = m_srcParam + "/"
	    + "\u2202" + "(" + m_sensParam + ")"+
	    " [" + sens_par.getLabel() + "]";
	// The unit suffix is the label text from its first ':' onward; a label without ':' makes
	// substring(-1) throw.
	m_sensUnit = sens_par.getLabel().substring(sens_par.getLabel().indexOf(":"));
    }

    public Object clone() {
	SpectraDataModel ret = null;
	try {
	    // The spectrum is cloned separately, so the copy holds its own spectrum object; if cloning
	    // is not supported, the error is logged and null is returned.
	    ret = (SpectraDataModel)super.clone();
	    ret.m_spectrum = (ElliSpectrum)m_spectrum.clone();
	} catch(CloneNotSupportedException ex) {
	    logger.error("Problem creating clone", ex);
	}
	return ret;
    }

    //========================================================
    // MAIN
    public static void main(String[] args) {
	Handler.instance().configureLog();
	logger.info("Starting test: Creating spectra");
	// Five points from 100 to 500 nm carry normal-incidence reflectance amplitudes of sqrt(0.1) to
	// sqrt(0.5).
	ElliSpectrum s = new ElliSpectrum();
	s.m_type = "Wavelength";
	
	s.addPoint(new Wavelength(Wavelength.NM, 100.),
		   new ElliVariable(new Reflectance(Reflectance.NORMAL, Math.sqrt(0.1))));
	s.addPoint(new Wavelength(Wavelength.NM, 200.),
		   new ElliVariable(new Reflectance(Reflectance.NORMAL, Math.sqrt(0.2))));
	s.addPoint(new Wavelength(Wavelength.NM, 300.),
		   new ElliVariable(new Reflectance(Reflectance.NORMAL,  Math.sqrt(0.3))));
	s.addPoint(new Wavelength(Wavelength.NM, 400.),
		   new ElliVariable(new Reflectance(Reflectance.NORMAL, Math.sqrt(0.4))));
	s.addPoint(new Wavelength(Wavelength.NM, 500.),
		   new ElliVariable(new Reflectance(Reflectance.NORMAL, Math.sqrt(0.5))));
	
	// Arguments: unit code 1, 2 X digits, not sensitivity, spectrum type 0 and project name
	// "test".
	SpectraDataModel sdata = new
	    SpectraDataModel(s, "Reflectance",
			     1, 2,
			     false, 0, "test");

        logger.info("Checking content of the model");
	// Each loop below logs the X and Y display strings for every point after one change to the
	// model.
	sdata.insertPointAt(1, 150., 15.);

        int index = sdata.getYIndex(180.);
	logger.info("index= " + index);
	
	int size = sdata.getSize();
	for(int i=0; i< size; i++) {
	    logger.info("X (" + sdata.getDisplayXName() + ") = " + sdata.getDisplayXValue(i));
	    logger.info("X (" + sdata.getParamName() + ") = " + sdata.getDisplayYValue(i));
	}
	logger.info("set max x=450");
	sdata.setEndPoint(450., false);
	size = sdata.getSize();
	for(int i=0; i< size; i++) {
	    logger.info("X (" + sdata.getDisplayXName() + ") = " + sdata.getDisplayXValue(i));
	    logger.info("X (" + sdata.getParamName() + ") = " + sdata.getDisplayYValue(i));
	}	
	sdata.setEndPoint(120., true);
	logger.info("set min x=120");
	size = sdata.getSize();
	for(int i=0; i< size; i++) {
	    logger.info("X (" + sdata.getDisplayXName() + ") = " + sdata.getDisplayXValue(i));
	    logger.info("X (" + sdata.getParamName() + ") = " + sdata.getDisplayYValue(i));
	}
	
    }

} // SpectraDataModel
