/*
 * Simulates noisy ellipsometry spectra and estimates, point by point, how precisely a film stack's
 * calculated parameters can be fitted. addSpec and removeSpec keep parallel per-spectrum lists in
 * step: variables, fixed variables, names, parameter lists, random generators and the error tables
 * from setErrors. estimateErrors and estimateMaxErrors first check the parameters and rebuild
 * every spectrum. At each point they pool all spectra's synthetic points with random errors added
 * and fit them with Marquardt, storing the confidence limits in a new ErrorSpectrum.
 * estimateMaxErrors repeats the noisy fit, keeps the maximum and average limit, and then derives
 * errors for '@' aggregate parameters.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.Statistics;

import cern.jet.random.AbstractDistribution;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

import lordano.core.Math.MarqControl;
import lordano.core.Math.Marquardt;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.core.Math.VariableUtil;
import lordano.pse.MixedError;
import lordano.pse.RandomGenCreator;
import lordano.pse.SyntheticPoint;
import lordano.utils.Handler;
import lordano.utils.ParameterCheck;
import lordano.utils.Sorter;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;
import lordano.utils.myVector;

/**
 * Relies on the superclass for m_flm (the film stack whose parameters are fitted), flmV (one
 * FilmStack per point) and spectraCreator.
 */
public class SpecGeneratorMgr extends SpecGenerator {
	/**
	 * One entry per spectrum; each entry is indexed by point, and each point holds one or two
	 * ElliSpectrum objects, as convertMeasData reads them.
	 */
	private myVector measSpectra;

	/**
	 * variables, fixedVariables, specNames and paramLists share indices with randomGens and
	 * errors, so entry i of each describes spectrum i.
	 */
	private myVector variables;
	private myVector fixedVariables;
	private myVector specNames;
	private myVector paramLists;
	/**
	 * The initial variable given to the estimate methods; createSpectra passes this field, not the
	 * per-spectrum variable, to spectraCreator.
	 */
	private Variable variable;
	//
	// List of random Distribution generators for each spectrum.
	//
	private myVector randomGens;
	/**
	 * Reused for every point: cleared and refilled by convertMeasData with the noisy points of all
	 * spectra at one index.
	 */
	private java.util.Vector syntheticPoints;
	private java.util.Vector fitPoints;

	private Vector calculatedParams;
	private MarqControl marqControl;
	private myVector errors;
	private ErrorSpectrum errorSpectrum;
	/**
	 * Confidence level index handed to MarqControl.setConfLevel before each estimation.
	 */
	private int confIndex;
	private int randomType = 0;
	private int repeatCount = 0;
	/**
	 * Its order fixes the column index of each calculated parameter in confLimits and in
	 * errorSpectrum.
	 */
	private Parameter[] calcParamArray;
	/**
	 * Displayed, non-calculated parameters whose name contains '@'; their errors go to columns
	 * after the calculated parameters.
	 */
	private Parameter[] atParams;
	/**
	 * Distribution applied by applySpecialErrors; setting it to null makes selectRandom build a
	 * fresh one for the current settings.
	 */
	private cern.jet.random.AbstractDistribution randomDist = null;
	private lordano.pse.RandomGenCreator randomGenCreator;
	private Wavelength[] wavelengths;

	private Category logger = Category
			.getInstance("lordano.utils.SpecGenerator");

	public SpecGeneratorMgr(FilmStack flm) {

		super(flm);

		measSpectra = new myVector(5);
		variables = new myVector(5);
		fixedVariables = new myVector(5);
		specNames = new myVector(5);
		paramLists = new myVector(5);
		randomGens = new myVector(5);
		confIndex = 0;
		randomDist = null;
		randomGenCreator = new RandomGenCreator();
	}

	public void setConfIndex(int index) {
		confIndex = index;
	}

	public int getConfIndex() {
		return confIndex;
	}

	public void setRandomType(int type) {
		randomType = type;
		// Generators already stored in randomGens keep the type they were created with; only the
		// cached shared distribution is dropped.
		randomDist = null;
	}

	public int getRandomType() {
		return randomType;
	}
	
	public void setCauchyCutOf(double d) {
		randomGenCreator.setCauchyCutOf(d);
		randomDist = null;
	}

	public double getCauchyCutOf() {
		return randomGenCreator.getCauchyCutOf();
	}
	
	public void setMixType(int mType) {
		randomGenCreator.setMixType(mType);
		randomDist = null;
	}

	public int getMixType() {
		return randomGenCreator.getMixType();
	}

	public RandomGenCreator getGeneratorCreator() {
		return randomGenCreator;
	}

	/**
	 * wavelengths is filled only by buildWavelengths during validation.
	 */
	public List getWavelengthsList() {
		return (VariableUtil.cleanParametersArray(wavelengths));
	}

	public ErrorSpectrum getErrSpectrum() {
		return errorSpectrum;
	}

	public void setErrors(myVector errVector) {
		errors = errVector;
	}

	/**
	 * Snapshots the current swept and fixed variables by cloning, so later edits to them do not
	 * alter this spectrum. Example: a fixed variable named "Angle" gives a name starting
	 * "Spec@Angle" followed by its trimmed minimum value. If a clone throws, the exception is
	 * swallowed and plain "Spec" is returned.
	 */
	public String addSpec() {
		String spc = "Spec";
		try {
			variables.addElement(getVariable().clone());
			Variable fixVariable = (Variable) getFixedVar().clone();
			fixedVariables.addElement(fixVariable);
			spc = "Spec@" + fixVariable.getName()
					+ UtilsLeo.trimDoubleToString(fixVariable.getMinValue(), 1);
			specNames.addElement(spc);
			paramLists.addElement(getParametersList());
			addRandomToSpec();
		} catch (CloneNotSupportedException e) {
		}
		return spc;
	}

	/**
	 * Returns null for an index at or past the end; a negative index is not checked here.
	 */
	public Variable getIndexedVariable(int index) {
		if (index >= variables.size())
			return null;
		return (Variable) variables.elementAt(index);
	}

	public Variable getIndexedFixedVariable(int index) {
		if (index >= fixedVariables.size())
			return null;
		return (Variable) fixedVariables.elementAt(index);
	}

	public Vector getParamList(int index) {
		return (Vector) paramLists.elementAt(index);
	}

	/**
	 * Removes entry index from every parallel list so they stay aligned; errors must already be
	 * set, and measSpectra is guarded because it only holds entries after an estimation.
	 */
	public void removeSpec(int index) {
		variables.removeElementAt(index);
		fixedVariables.removeElementAt(index);
		specNames.removeElementAt(index);
		paramLists.removeElementAt(index);
		if (measSpectra.size() > index)
			measSpectra.removeElementAt(index);
		randomGens.removeElementAt(index);
		errors.removeElementAt(index);
	}

	private void createSpectra() {
		myVector spectra = spectraCreator(variable);
		measSpectra.addElement(spectra);
	}

	/**
	 * Loads each spectrum's settings into the superclass and then simulates it, so measSpectra
	 * ends in the same order as variables.
	 */
	private void generateSpectra() {
		int numSpec = variables.size();

		for (int pos = 0; pos < numSpec; pos++) {
			setVariable((Variable) variables.elementAt(pos));
			setFixedVariable((Variable) fixedVariables.elementAt(pos));
			setParamList((Vector) paramLists.elementAt(pos));
			createSpectra();
		}
	}

	/**
	 * The generator is sized to the current variable's point count and uses the random type set at
	 * this moment.
	 */
	public void addRandomToSpec() {
		// Just add a random Number Generator to this spectrum. The generators
		// will be used to
		// generate a "new Point"

		randomGenCreator.setPoints(getVariable().numPoints);
		randomGens.addElement(randomGenCreator.getRandGenerator(randomType));
	} // addRandomToSpec

	/**
	 * Picks the stored generator of spectrum index for the next errors; a MIXED generator gets
	 * startTrial(true) before use.
	 */
	public void getRandom(int index) {
		randomDist = (AbstractDistribution) randomGens.elementAt(index);
		if (randomType == RandomGenCreator.MIXED)
			((MixedError) randomDist).startTrial(true);
	}

	/**
	 * Builds one shared generator lazily instead of reading randomGens.
	 */
	public void selectRandom(int index) {
		if (randomDist == null)
			randomDist = randomGenCreator.getRandGenerator(randomType);
		if (randomType == RandomGenCreator.MIXED)
			((MixedError) randomDist).startTrial(true);
	}

	/**
	 * For point index, each spectrum contributes the synthetic data of its first ElliSpectrum and,
	 * if present, its second, in that order. Errors are added with that spectrum's generator and
	 * error table, and the points are appended to syntheticPoints. Each call draws new random
	 * errors, which estimateMaxErrors needs for its repeated runs.
	 */
	public void convertMeasData(int index) {
		ElliSpectrum sp;
		int numSpec = measSpectra.size();
		myVector v2;

		java.util.Vector pv = new java.util.Vector(50);
		if (syntheticPoints == null)
			syntheticPoints = new java.util.Vector(numSpec);
		else
			syntheticPoints.removeAllElements();

		for (int pos = 0; pos < numSpec; pos++) {
			v2 = (myVector) measSpectra.elementAt(pos);
			v2 = (myVector) v2.elementAt(index);
			sp = (ElliSpectrum) v2.elementAt(0);
			pv = sp.getSyntheticData();
			applySpecialErrors(pos, pv);
			int count = pv.size();
			for (int i = 0; i < count; i++)
				syntheticPoints.addElement(pv.elementAt(i));
			if (v2.size() == 2) {
				sp = (ElliSpectrum) v2.elementAt(1);
				pv = sp.getSyntheticData();
				count = pv.size();
				applySpecialErrors(pos, pv);
				for (int i = 0; i < count; i++)
					syntheticPoints.addElement(pv.elementAt(i));
			}
		}
	} // convertMeasData

	/**
	 * Builds independent ElliPt copies of the current synthetic points, replacing any earlier
	 * fitPoints.
	 */
	private void copyFitPoints() {
		ElliPt source, destination;

		int spSize = syntheticPoints.size();
		fitPoints = new java.util.Vector(spSize);
		for (int i = 0; i < spSize; i++) {
			source = (ElliPt) syntheticPoints.elementAt(i);
			destination = new ElliPt(source);
			fitPoints.addElement(destination);
		}
	}

	/**
	 * Keeps the calculate-flagged parameters in m_flm order; validateParameters reads the stored
	 * calculatedParams afterwards.
	 */
	public java.util.Vector createParameters() {
		calculatedParams = new Vector();
		Parameter param;
		Enumeration e = m_flm.parameters();
		while (e.hasMoreElements()) {
			param = (Parameter) e.nextElement();
			if (param.isCalculate())
				calculatedParams.addElement(param);
		}
		return calculatedParams;
	}

	/**
	 * Adds a unit-specific error to each point. Defaults are 1.0 for normal reflectance, Rp and
	 * Rs, and 0.1 for Delta and Psi; a string value in the spectrum's error table overrides them.
	 * Example: a table holding "Delta" -> "0.5" gives Delta points 0.5 while Psi points keep 0.1.
	 * Points of any other unit get no error.
	 */
	private void applySpecialErrors(int index, java.util.Vector dataPoints) {
		SyntheticPoint sPt;
		int count;
		String seV;
		double rs_se = 1.0;
		double rp_se = 1.0;
		double normal_se = 1.0;
		double delta_se = .1;
		double psi_se = .1;

		count = dataPoints.size();
		// Selects spectrum index's generator before any error is drawn.
		getRandom(index);

		// errors must hold a Hashtable for every spectrum index, keyed by unit label with String
		// values.
		Hashtable errorHT = (Hashtable) errors.elementAt(index);

		for (int i = 0; i < count; i++) {
			// Each unit has its own special error, taken from the
			// error table when present.
			sPt = (SyntheticPoint) dataPoints.elementAt(i);
			switch (sPt.getUnit()) {
			case ElliPt.NORMAL_REFLECTANCE:
				seV = null;

				seV = (String) errorHT.get("Normal Reflectance");
				if (null != seV)
					normal_se = UtilsLeo.stringToDouble(seV);
				sPt.addSpecialError(randomDist, normal_se);
				break;

			case ElliPt.RP:
				seV = null;

				seV = (String) errorHT.get("Rp");
				if (null != seV)
					rp_se = UtilsLeo.stringToDouble(seV);

				sPt.addSpecialError(randomDist, rp_se);
				break;

			case ElliPt.RS:
				seV = null;

				seV = (String) errorHT.get("Rs");
				if (null != seV)
					rs_se = UtilsLeo.stringToDouble(seV);
				sPt.addSpecialError(randomDist, rs_se);
				break;

			case ElliPt.DELTA:
				seV = null;
				seV = (String) errorHT.get("Delta");
				if (null != seV)
					delta_se = UtilsLeo.stringToDouble(seV);
				sPt.addSpecialError(randomDist, delta_se);
				break;

			case ElliPt.PSI:
				seV = null;
				seV = (String) errorHT.get("Psi");
				if (null != seV)
					psi_se = UtilsLeo.stringToDouble(seV);
				sPt.addSpecialError(randomDist, psi_se);
				break;

			} // switch
		} // for
	} 

	@SuppressWarnings("unchecked")
	//
	// This method removes any none calculated parameters. It will leave only those parameters
	// calculated and stores them in an array. The index of this array will be used to find the
	// calculated parameter value in the concerning Confidence Limits vectors. (double values returned
	// from Marquardt).
	private void collectParameters() {

		Parameter param;
		Enumeration e;
		// Both arrays are rebuilt from null with ArrayUtils.add; if no parameter is flagged
		// calculate, calcParamArray stays null.
		calcParamArray = null;
		atParams = null;
		e = m_flm.parameters();
		while (e.hasMoreElements()) {
			param = (Parameter) e.nextElement();
			if (param.isCalculate()) {
				errorSpectrum.addNominalValue(param.getName(), param.getValue());
				calcParamArray = (Parameter[]) ArrayUtils.add(calcParamArray,
						param);
			} else if (param.isDisplayed()) {
				// A '@' in the name marks an aggregate parameter.
				if ((param.getName().indexOf('@')) != -1) { // if it is aggregate
															// parameter store
															// it for later use
					atParams = (Parameter[]) ArrayUtils.add(atParams, param);
				}
			}
		}
		// Aggregate nominal values are added after all calculated ones, in atParams order.
		if ((atParams != null) && (atParams.length != 0)) {
			for (int i = 0; i < atParams.length; i++)
				errorSpectrum.addNominalValue(atParams[i].getName(), atParams[i]
						.getValue());
		}

	}

	/**
	 * Fits each point repeat times, drawing fresh noise for every run after the first, and records
	 * the largest and average confidence limit per parameter. Example: repeat 3 with limits 0.2,
	 * 0.5 and 0.3 for parameter 0 stores 0.5 as its error and about 0.333 as its average. repeat
	 * must be at least 1.
	 */
	public void estimateMaxErrors(Variable initial, int repeat)
			throws LordaNoException {
		double[][] confLimits;
		FilmStack flmStck;

		repeatCount = repeat;
		variable = initial;
		errorSpectrum = new ErrorSpectrum(initial);
		if (!measSpectra.isEmpty())
			measSpectra.removeAllElements();

		// Returns quietly when the user declines the warning; errorSpectrum has already been
		// replaced by an empty one.
		if (!validateParameters())
			return;
		logger.debug("generating Meas Spectra");

		generateSpectra();
		// calculate the length of each spectrum
		int spectumLength = ((myVector) measSpectra.elementAt(0)).size();

		marqControl = new MarqControl();
		marqControl.setConfLevel(confIndex);
		// get a collection of parameters labeled as calculate //
		collectParameters();
		// create two dimensional Array to keep the result of each run //
		confLimits = new double[repeat][calcParamArray.length];

		// for each wavelength calculate the max error
		for (int point = 0; point < spectumLength; point++) {
			logger.debug("Calculating point# " + point);
			// Run 0 uses the data prepared here; later runs call convertMeasData again to draw new
			// errors.
			convertMeasData(point); // prepares measSpectra Data for calculation
			copyFitPoints();
			flmStck = (FilmStack) flmV.elementAt(point);
			for (int runs = 0; runs < repeat; runs++) {
				// repeat the process to find the appropriate error
				if (runs != 0)
					convertMeasData(point);
				ElliFitFunc func = new ElliFitFunc(flmStck, syntheticPoints);
				Marquardt marquardt = new Marquardt();
				marquardt.setMarqCtrl(marqControl);
				marquardt.calcErrors(func);
				double[] limits = marquardt.confLimits();
				// Only numParam columns are filled per run; columns up to calcParamArray.length
				// are still read by recordConfidenceStats.
				int numParam = marquardt.numParam();

				func.getParameterNames();
				for (int q = 0; q < numParam; q++) {
					confLimits[runs][q] = limits[q];
					logger.debug("Parameter# " + q + " = " + limits[q]);
				}// for q
			} // for runs
			// calculate statistics for each calculated parameter
			recordConfidenceStats(confLimits, repeat, calcParamArray.length);
		}
		if (null != atParams)
			addAggregateErrors();

	}

	/**
	 * Collects the calcParamArray positions whose name, up to the first '_', equals strMat.
	 * Example: "2_a" and "2_b" both match "2". Returns null when nothing matches; a name without
	 * '_' makes substring throw.
	 */
	private int[] findParamIndices(String strMat) {
		int[] indx = null;
		for (int i = 0; i < calcParamArray.length; i++) {
			String name = calcParamArray[i].getName();
			String temp = name.substring(0,(name.indexOf('_')));
			if (temp.equals( strMat)) {
				indx = ArrayUtils.add(indx, i);
			}
		}
		return indx;
	}

	private String[] selectParamNames(int[] indx) {
		String[] paramNames = new String[indx.length];
		for (int i = 0; i < indx.length; i++) {
			paramNames[i] = calcParamArray[indx[i]].getName();
		}
		return paramNames;
	}

	/**
	 * Turns per-parameter errors into an error for each aggregate parameter. The name prefix
	 * before '_' selects the substrate, the ambient or a 1-based layer number, so prefix "2" means
	 * getLayer(1). Only ParamMaterialBase materials are handled. For every ErrorSpectrum column,
	 * the absolute maximum and average errors of that material's calculated parameters are passed
	 * to getAggregateError at the wavelength parsed from the name.
	 */
	private void addAggregateErrors() {
		if (null == atParams) {
			return;
		}
		int count = atParams.length;
		Material m = null;
		for (int i = 0; i < count; i++) {
			String param = atParams[i].getName();
			String materialName = param.substring(0, param.indexOf('_'));
			if (materialName.equalsIgnoreCase("substrate"))
				m = m_flm.getSubstrate();
			else if (materialName.equalsIgnoreCase("ambient"))
				m = m_flm.getAmbient();
			else {
				int indx = (int) UtilsLeo.stringToDouble(materialName);
				m = m_flm.getLayer(indx - 1).getMaterial();
			}

			if (m instanceof ParamMaterialBase) {
				int[] indx = findParamIndices(materialName);
				if (null != indx) {
					String paramNames[] = selectParamNames(indx);
					int aggVarNum = 3;
					Wavelength wl = OptCnst.getWavelength(param);
					int segments = errorSpectrum.getNumColumns();
					int nK = 0;
					// Names containing "K@" take element 1 of the aggregate result; all others
					// take element 0.
					if (param.indexOf("K@") != -1)
						nK = 1;
					for (int j = 0; j < segments; j++) {
						double x[] = errorSpectrum.getErrorArray(j, indx,
								ErrorSpectrum.Absolute);
						double[] aggParams = ((ParamMaterialBase) m)
								.getAggregateError(paramNames, x, wl, aggVarNum);
						// Column calcParamArray.length + i places aggregate errors after the
						// calculated parameters, in atParams order.
						errorSpectrum.addError(aggParams[nK], calcParamArray.length
								+ i);
						x = errorSpectrum.getAvgErrorArray(j, indx,
								ErrorSpectrum.Absolute);
						aggParams = ((ParamMaterialBase) m).getAggregateError(
								paramNames, x, wl, aggVarNum);
						errorSpectrum.addAvgError(aggParams[nK], calcParamArray.length
								+ i);
					}
				}
			}
		}
	}

	/**
	 * Transposes the runs-by-parameters table so each row holds one parameter's limits across
	 * runs. Maximum and average are stored in errorSpectrum; minimum and standard deviation are
	 * only logged.
	 */
	private void recordConfidenceStats(double[][] confLimits, int totalRuns,
			int numParams) {

		double max, min, sd, avg;
		double[][] signifCoff;
		signifCoff = DoubleMatrix.transpose(confLimits);
		for (int j = 0; j < numParams; j++) {

			max = Statistics.maximum(signifCoff[j]);
			min = Statistics.minimum(signifCoff[j]);
			sd = Statistics.standardDeviation(signifCoff[j]);
			avg = Statistics.average(signifCoff[j]);
			logger.debug("Max value of the parameter # " + j + "= " + max);
			logger.debug("Min value of the parameter # " + j + "= " + min);
			logger.debug("SD value of the parameter # " + j + "= " + sd);
			logger.debug("Average value of the parameter # " + j + "= " + avg);
			errorSpectrum.addError(max, j);
			errorSpectrum.addAvgError(avg, j);
		}
	}

	/**
	 * Single-fit counterpart of estimateMaxErrors: each point is fitted once with noisy data and
	 * its confidence limits are stored by parameter index. No average errors and no aggregate
	 * errors are recorded.
	 */
	public void estimateErrors(Variable initial) throws LordaNoException {
		double[] confLimits;
		FilmStack flmStck;
		variable = initial;
		errorSpectrum = new ErrorSpectrum(initial);
		if (!measSpectra.isEmpty())
			measSpectra.removeAllElements();

		if (!validateParameters())
			return;

		logger.debug("generating Meas Spectra");

		generateSpectra();
		// calculate the length of each spectrum //
		int spectumLength = ((myVector) measSpectra.elementAt(0)).size();

		marqControl = new MarqControl();
		marqControl.setConfLevel(confIndex);
		// get a collection of parameters labeled as calculate //
		collectParameters();
		
		// for each point fit once and record the confidence limits
		for (int point = 0; point < spectumLength; point++) {
			logger.debug("Calculating point# " + point);
			convertMeasData(point); // prepares measSpectra Data for calculation
			copyFitPoints();
			flmStck = (FilmStack) flmV.elementAt(point);
			ElliFitFunc func = new ElliFitFunc(flmStck, syntheticPoints);
			func.stopIteration();
			Marquardt marquardt = new Marquardt();
			marquardt.setMarqCtrl(marqControl);
			marquardt.fitTo(func);
			marquardt.param();
			confLimits = marquardt.confLimits();
			int numParam = marquardt.numParam();
			for (int i = 0; i < numParam; i++) {
				errorSpectrum.addError(confLimits[i], i);
			}
			logger.info("Calculation of point# " + point + " is done");
		} // for - spectrumLength
	}

	/**
	 * Every spectrum whose swept variable is Wavelength contributes numPoints evenly spaced values
	 * from min to max inclusive. Example: 400 to 700 with 4 points gives an increment of 100, so
	 * 400, 500, 600 and 700. Each fixed Wavelength variable adds its minimum value. The result is
	 * sorted, and duplicates are kept.
	 */
	private Wavelength[] buildWavelengths() {
		Variable vr;
		int type;
		int segments;
		double start;
		double increment;
		myVector wls = new myVector(10);

		// first build all wavelengths available in this run
		int numSpec = variables.size();
		for (int pos = 0; pos < numSpec; pos++) {
			vr = (Variable) variables.elementAt(pos);
			if (vr.getName().equalsIgnoreCase("Wavelength")) {
				type = vr.getUnit();
				segments = vr.numPoints;
				start = vr.getMinValue();
				increment = (vr.getMaxValue() - start) / (segments - 1);
				for (int i = 0; i < segments; i++)
					wls.addElement(new Wavelength(type, start + i * increment));
			}
		}
		numSpec = fixedVariables.size();
		for (int pos = 0; pos < numSpec; pos++) {
			vr = (Variable) fixedVariables.elementAt(pos);
			if (vr.getName().equalsIgnoreCase("Wavelength")) {
				wls
						.addElement(new Wavelength(vr.getUnit(), vr
								.getMinValue()));
			}
		}
		// convert the vector to a sorted array
		wavelengths = new Wavelength[wls.size()];
		wls.copyInto(wavelengths);
		Sorter.sort(wavelengths, 0, wavelengths.length - 1);
		return wavelengths;

	}

	/**
	 * Also refreshes calculatedParams and wavelengths as side effects. ParameterCheck runs only
	 * when a calculated parameter name starts with "OptCnst". The method returns false only if the
	 * check reports parameters and the user answers No in the dialog.
	 */
	private boolean validateParameters() {
		boolean cont = true;
		createParameters();
		buildWavelengths();
		boolean domainValid = false;
		for (int i = 0; i < calculatedParams.size(); i++) {
			String name = ((Parameter) calculatedParams.get(i)).getName();
			if (name.startsWith("OptCnst")) {
				domainValid = true;
				break;
			}
		}
		if (!domainValid) {
			return true;
		}

		ParameterCheck pc = new ParameterCheck(calculatedParams, wavelengths, m_flm);
		Vector v = pc.checkParamConsistency();
		String warning = "";
		if (null != v) { // a warning is needed
			// build String
			for (int i = 0; i < v.size(); i++)
				warning += ((Parameter) v.elementAt(i)).getName() + ",";
			String[] messages = { "You have Selected Calculation of the ",
					"Following Parameters " + warning,
					"No Simulated Data is Available at These Wavelengths",
					"Optical Constant Corresponding to the Closest Measured ",
					"Will be Selected and Calculated",
					"Do you Want to Proceed?" };
			int n = Handler.instance().popConfirmDialog(messages,
					"Invalid Calculation Parameters", "YES_NO",
					JOptionPane.ERROR_MESSAGE);
			if (n == JOptionPane.NO_OPTION)
				cont = false;
		}
		return cont;
	}
}
