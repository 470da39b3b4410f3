/*
 * Computes refractive index n and extinction k from photon energy in eV. It uses six parameters:
 * gap Eg, energies E0 and Ed, broadening GG, and linear and quadratic absorption A and B that
 * apply only above the gap. m_param is filled in ParameterNames order and is the state shared by
 * calOC, the fitting helpers and getAggregateError. getAggregateError evaluates calOC once and
 * passes each named parameter to the base class for error propagation.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;

import lordano.core.Math.Parameter;
import lordano.utils.Handler;

/**
 * <p>
 * Title: IN-SITU Project
 * </p>
 * 
 * <p>
 * Description: This material type uses Opt. Constants calculation model as
 * described by Afromovitz
 * </p>
 */
public class Afromovitz extends ParamMaterialBase implements Cloneable
{
	private static Category log = Category.getInstance
        ("lordano.core.Ellipsometry.Afromovitz");
	
	private static ImageIcon formulaImage =
        Handler.instance().getImage("Afromovitz.gif");
	
    private static String materialType = "Afromovitz";
	
	// array of formatted parameter strings used for GUI display 
	public static String[] DisplayParameterNames = {
		"Eg", "E0", "Ed", "\u0393", "A", "B"};
	// array of internal parameter names
	public static String[] ParameterNames = {
		"Eg", "E0","Ed", "GG", "A", "B"};

	/**
	 * Defaults for Eg, E0, Ed, GG, A and B; with A and B zero, no extra absorption is added above
	 * the gap.
	 */
	private static final double[] defaultValues = {1.35, 3.39,29., 0.001,0.,0.};
	
	// parameters array
	Parameter[] m_param = new Parameter[ParameterNames.length];
	
	
	public Afromovitz() {
		this(defaultValues);
	}
	
	public Afromovitz(double[] param) {
		// Entries missing from a shorter array become 0, and extra entries are ignored.
		for (int i = 0; i < m_param.length; i++) {
			m_param[i] = new Parameter(ParameterNames[i]);
			m_param[i].setValue((param.length > i) ? param[i] : 0);
		}

	}

	// mainly used for GUI display
	public String getParameterName(int p, int order) {
		String param = "";
		// Returns an empty string for indices past the display name list.
		if (p < DisplayParameterNames.length)
		   param = DisplayParameterNames[p];
		return param;
	}

	@Override
	public double[] getAggregateError(String[] errors,
			double[] initial, Wavelength wl, int unit) {
		
	    // errors and initial are parallel arrays; names that match no parameter are skipped, and
	    // only the first match is used.
	    int len = errors.length;
		//aquire optic constants
		OptCnst optCnst = calOC(wl);

		double[] errRet = new double[] {
				0, 0 };
		for (int i = 0; i < len; i++) {
		
			for (int j = 0; j < m_param.length; j++) {
				
				if (errors[i].equals(m_param[j].getName())) {
					super.getPropagatedError(errRet, m_param[j],
							initial[i], unit, wl, optCnst);
					break;

				}
			}

		}
		return errRet;

	}

	public ImageIcon getFormulaImage() {
		return formulaImage;
	}

	public String getDisplayValue(int p, int order)
	{
		Parameter param = getParameter(p, 0);
		return param.getDisplayValue();
	}

	public String getMaterialType() {
		return materialType;
	}

	public OptCnst calOC(Wavelength wl)
	{		
		OptCnst optcnst = null;
		
		// Energy is always taken in eV here, so every energy parameter is in eV; 800 nm gives
		// about 1.55 eV.
		double EV = wl.getValue(Wavelength.EV);
		double Eg = m_param[0].getValue();
	    double E0 = m_param[1].getValue();
	    double Ed = m_param[2].getValue();
	    double GG = m_param[3].getValue();
	    // X = (E + i*GG)^2; a nonzero GG keeps Eg^2 - X from being zero at E = Eg, where it equals
	    // GG^2 - 2i*Eg*GG.
	    Complex hibarG = new Complex(EV, GG);
		Complex X=hibarG.multiply(hibarG);
		Complex X2=Complex.multiply(X, X);
		// With defaults, DiffE2 = 3.39^2 - 1.35^2, about 9.67.
		double DiffE2=E0*E0-Eg*Eg;
	
		// raw = 1 + Ed/E0 + X*Ed/E0^3 + Ed/(2*E0^3*DiffE2)*X^2*log(...); with defaults the
		// constant part is 1 + 29/3.39, about 9.55.
		Complex raw=new Complex(1.0+Ed/E0, 0.0);
		raw.add(Complex.multiply(X, Ed/(E0*E0*E0)));
		
		// log((2*E0^2 - Eg^2 - X)/(Eg^2 - X)) term
		raw.add(Complex.multiply(Ed/(2.0*E0*E0*E0*DiffE2), X2)
				.multiply(Complex.log(Complex.subtract(DiffE2+E0*E0, X)
				.divide(Complex.subtract(Eg*Eg, X)))));
		
		// n comes from the square root of the conjugate, and k comes from the square root of raw
		// itself.
		double n=Complex.sqrt(Complex.conjugate(raw)).re;
		
		double k;
		
		// At 800 nm (about 1.55 eV) with Eg = 1.35 the above-gap branch runs and adds about A*0.2
		// + B*0.04, which is zero with the defaults.
		if (EV < Eg) {
			k = Complex.sqrt(raw).im;
		} else {
			// above the gap add linear and quadratic absorption terms
			k = Complex.sqrt(raw).im + m_param[4].getValue() * (EV-Eg) + m_param[5].getValue()*(EV-Eg)*(EV-Eg);  
		}
		
		optcnst  = new OptCnst(OptCnst.RI_O, n, k);
		
		return optcnst;		
	}
	
	protected Collection getAllParameters()
	{
		// Own six parameters come first, followed by the displayed optical constants appended by
		// the base class.
		ArrayList parameters = new ArrayList(m_param.length);
		
		for(int i = 0;i < m_param.length;i++)		
			parameters.add(m_param[i]);
		
		super.appendDisplayedOC(parameters);
		
		return parameters;
	}
	
	public Enumeration parameters() {
		return Collections.enumeration(getAllParameters());
	}

	public int getNumParameters() {
		return m_param.length;
	}

	public boolean changeParameter(Parameter param, int index) {
		boolean ret = false;
		if (index >= 0 && index < m_param.length) {
			// Stores the given object by reference, so later changes to param are seen by this
			// material.
			m_param[index] = param;
			ret = true;
		}
		return ret;
	}

	public Parameter getParameter(int p, int type) {
		Parameter param = null;
		// Both bounds are checked and other indices give null; type is ignored.
		if (p >= 0 && p < m_param.length) {
			param = m_param[p];
			
		}
		return param;

	}
	
	public boolean hasCalcParameters() {
		
		boolean ret = false;
		for (int i = 0; i < m_param.length; i++)
		{
			if (m_param[i].isCalculate())
			{
				ret = true; 
				break;
			}
		}
		return ret;
	}

	public ArrayList getCalcParameters() {
		ArrayList params = new ArrayList();
		
		for (int i = 0; i < m_param.length; i++)
		{
			if (m_param[i].isCalculate())
				params.add(m_param[i]);
		}
			
		return params;
	}
	
	/**
	 * Logs n and k at 800, 600 and 271.6 nm with the default parameters.
	 */
	public static void main(String[] args) {
		
		Handler.instance().configureLog();
		Wavelength wl = new Wavelength(Wavelength.NM, 800.0);
		Afromovitz mat = new Afromovitz();
		
		OptCnst optcnst = mat.calOC(wl);
		
		log.info("wl = 800nm: n= "+optcnst.getValue1(OptCnst.RI_O)+"; k= "+optcnst.getValue2(OptCnst.RI_O));
	    optcnst = mat.calOC(new Wavelength(Wavelength.NM, 600.0));
	    
	    
	    log.info("wl = 600nm: n= "+optcnst.getValue1(OptCnst.RI_O)+"; k= "+optcnst.getValue2(OptCnst.RI_O));
	    
	    optcnst = mat.calOC(new Wavelength(Wavelength.NM, 271.6));
	    log.info("wl = 271.6nm: n= "+optcnst.getValue1(OptCnst.RI_O)+"; k= "+optcnst.getValue2(OptCnst.RI_O));
	    
		
		
	}



}
