/*
 * Reads recipe definitions from an XML file through a ParseXMLUtility and pushes the parsed
 * settings into the shared PseWizardCntl singleton. The constructor loads the file only if the
 * default path under the working directory's init folder exists; otherwise a caller can load one
 * later through loadProperties. getNames lists recipe names, or for each recipe the name of one of
 * its three sections. getRecipeObject finds a recipe by name and dispatches to spec-definition,
 * parameter-condition or calculation-condition parsing, with RECIPE running all three. Parsing
 * writes into the controller's filmstack, result conditions, calc conditions and random generator,
 * and reports many malformed recipes through Handler pop-up messages and the log.
 */
package lordano.pse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.core.Store.DbManager;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ExcpConfigIOError;
import lordano.utils.parse.ParseXMLUtility;

/**
 *	PseProperties manage all logical staff in designing a Recipe
 * It is initialized with the pse.xml file in XML format
 *
 */
public class PseProperties {
	private static Category logger = Category.getInstance("lordano.pse.PseProperties");
	/**
	 * Selector codes accepted by getNames only; passing any other value, including the 110-140
	 * codes, falls to the default branch and getNames returns null.
	 */
	public static final int RECIPE_NAMES = 10;
	public static final int SPEC_DEFINITION_NAMES = 20;
	public static final int PARAMETER_CONDITION_NAMES = 30;
	public static final int CALCULATION_CONDITION_NAMES =40;

	/**
	 * Selector codes accepted by getRecipeObject only; RECIPE expands into the other three, and an
	 * unknown code does nothing after the recipe lookup.
	 */
	public static final int RECIPE =110;
	public static final int SPEC_DEFINITION =120;
	public static final int PARAMETER_CONDITION =130;
	public static final int CALCULATION_CONDITION = 140;


	/**
	 * Holds the loaded document; it is shared with child parsers through getXMLParser, so they
	 * read the same parsed content.
	 */
	private ParseXMLUtility xmlParser;
	/**
	 * The constructor only checks this path for existence; the load itself is
	 * loadProperties(null), so the path string is never handed to the parser.
	 */
	private String pseFilePath = System.getProperty("user.dir") + File.separator +
						"init" + File.separator + "pse.xml";

/**
 * XML file should contain <recipe> </recipe> block.
 * Inside this block the following block should be found
 * <spec_definition> </spec_definition>  - describes the specification expression
 * 		Inside this block <spec> blocks should follow
 * <parameters_conditions> </parameters_conditions> - describes the parameters setting
 * 		Inside this bock several blocks should follow:
 *			<filmstack> </filmstack>
 *			<variable> </variable>
 *			<calc_parameter> </calc_parameter>
 *			<aggregate_parameter> </aggregate_parameter>
 * <calculation_conditions> </calculation_conditions>
 *
 */
	public PseProperties() {
		// The parser is created before the existence check, so getXMLParser returns an object even
		// when no file was loaded.
		xmlParser = new ParseXMLUtility("pse.xml");
		File pFile = new File(pseFilePath);
		if (pFile.exists()) {
			loadProperties(null);
		}
	}

	/**
	 * pse.xml file will be parsed
	 *
	 */
	public boolean loadProperties(String path) {
		// Only ExcpConfigIOError is turned into a false result and logged; any other exception
		// from the parser propagates to the caller.
		boolean result = true;
		try {
			xmlParser.loadProperties(path);
		}
		catch (ExcpConfigIOError ex) {
			logger.error("Error reading pse.xml", ex);
			result = false;
		}
		return result;
	}

/**
 * Returns xml parser loaded with Recipe properties
 * can be used for child parsers
 *
 */
	public ParseXMLUtility getXMLParser() {
		return xmlParser;
	}
/**
 * returns a names of recipes, spec_definition, param_condition, calc_condition
 */
	public String[] getNames(int findWhat) {
		// Stays null for an unknown selector, which the final check turns into a null result.
		List nameList = null;
		switch (findWhat) {
		case RECIPE_NAMES:	// returns recipes names
			// Recipe names are the text of the name child of each recipe element under
			// pse_recipes.
			nameList = xmlParser.getChildrenContentList("pse_recipes", "recipe","name");
			break;
		case SPEC_DEFINITION_NAMES: // returns spec definition names
			// Section names are gathered by walking this recipe-name array, so index i in both
			// arrays refers to the same recipe; main relies on that pairing.
			String[] recipeNames = getNames(RECIPE_NAMES);
			if (recipeNames == null) {
				return null;
			}
			nameList = new ArrayList(recipeNames.length);
			Object specDefName = null;
			for (int i = 0; i < recipeNames.length; i++) {
				Element recipeEl = xmlParser.getNamedElement("pse_recipes","recipe", "name", recipeNames[i]);
				// Only the first match of the parent:child path is taken, so a recipe listing
				// several spec_definition names contributes just one.
				specDefName = xmlParser.getNamedChildContent(recipeEl, "spec_definition:name").get(0);
				nameList.add(specDefName);
			}
			break;
		case PARAMETER_CONDITION_NAMES: // returns parameter conditions names
			recipeNames = getNames(RECIPE_NAMES);
			if (recipeNames == null) {
				return null;
			}
			nameList = new ArrayList(recipeNames.length);
			Object paramName = null;
			for (int i = 0; i < recipeNames.length; i++) {
				Element recipeEl = xmlParser.getNamedElement("pse_recipes","recipe", "name", recipeNames[i]);
				// Same pattern as the spec-definition case, reading the parameters_conditions name
				// of each recipe in order.
				paramName = xmlParser.getNamedChildContent(recipeEl, "parameters_conditions:name").get(0);
				nameList.add(paramName);
			}
			break;
		case CALCULATION_CONDITION_NAMES: // returns calculation conditions names
			recipeNames = getNames(RECIPE_NAMES);
			if (recipeNames == null) {
				return null;
			}
			nameList = new ArrayList(recipeNames.length);
			Object calcCondName = null;
			for (int i = 0; i < recipeNames.length; i++) {
				Element recipeEl = xmlParser.getNamedElement("pse_recipes","recipe", "name", recipeNames[i]);
				// Same pattern again, for the calculation_conditions name of each recipe.
				calcCondName = xmlParser.getNamedChildContent(recipeEl, "calculation_conditions:name").get(0);
				nameList.add(calcCondName);
			}
			break;

		default:
		}
		// Both an empty list and an unknown selector come back as null, never as an empty array,
		// so callers must check for null.
		if (nameList == null || nameList.isEmpty()) {
			return null;
		}
		// The cast to String[] succeeds only if every collected entry is a String.
		String[] result = (String[])nameList.toArray(new String[nameList.size()]);
		return result;
	}

/**
 * getRecipeObject loads particular recipe Object (spec_definition, param_conditions, ...)
 * from recipe specified by given name into the wizard controller
 */
	@SuppressWarnings("unchecked")
	public void getRecipeObject(String recipeObjectName, int recipeObject) {
		Element recipeEl = xmlParser.getNamedElement("pse_recipes","recipe", "name", recipeObjectName);
		if (recipeEl == null) {
			logger.error("Recipe : " + recipeObjectName + " was not found in pse.xml file");
			return;
		}
		logger.debug("Object index= " + recipeObject);
		switch (recipeObject) {
		case RECIPE: // loads all recipe Objects
			// The three sections load in this fixed order, each with its own lookup; an early
			// return inside one section does not stop the next one from loading.
			getRecipeObject(recipeObjectName, SPEC_DEFINITION);
			getRecipeObject(recipeObjectName, PARAMETER_CONDITION);
			getRecipeObject(recipeObjectName, CALCULATION_CONDITION);
			break;
		case SPEC_DEFINITION: // loads spec definition
			logger.info("Getting spec definition....");
			Element defElem = recipeEl.getChild("spec_definition");
			if (defElem == null) {
				logger.debug("def_element was not found");
				return;
			}
			// Each spec child is parsed and added to the controller independently, in document
			// order.
			java.util.List variableList = defElem.getChildren("spec");
			int listSize = variableList.size();
			for (int i = 0; i < listSize; i++) {
				loadSpecDefinition((Element)variableList.get(i));
			}
			break;
		case PARAMETER_CONDITION:
			Element parElem = recipeEl.getChild("parameters_conditions");
			if (parElem == null) {
				logger.debug("parameters_conditions element was not found");
				String[] msg = new String[3];
				msg[0] = "Parameter_conditions element was NOT found";
				msg[1] = "In the " + recipeObjectName + " Recipe defined in pse.xml";
				msg[2] = "Please correct the file and try again";
				// Returns before touching the controller, so no parameter settings from this
				// recipe are applied.
				Handler.instance().popMessage(msg,"Parameter_Conditions was NOT found", "error");
				return;
			}
			// parsing filmstach
			String filmstackName = parElem.getChild("filmstack").getText();
			// The filmstack is fetched by name from the database's Filmstack items, and its
			// contents are copied into the controller's own stack; every later step flags and
			// reads that controller stack, not the stored one.
			FilmStack filmstack = (FilmStack)DbManager.instance().getItem("Filmstack",
							filmstackName);
			if (filmstack == null) {
				String[] msg = new String [3];
				msg[0] = "Filmstack: " + filmstackName +" was NOT found";
				msg[1] = "Please correct pse.xml file or ";
				msg[2] = "Create and save corresponding filmstack";
				Handler.instance().popMessage(msg, "Filmstack was NOT found", "error");
				return;
			}
			FilmStack stack = PseWizardCntl.instance().getFilmstack();
			stack.copyFilmstack(filmstack);
			// parsing the variables
			java.util.List varList = parElem.getChildren("variable");
			// Returns from here on happen after the copy, so the controller stack is already
			// replaced even when the recipe is rejected.
			if (varList == null || varList.isEmpty()) {
				String[] msg = new String[2];
				msg[0] = "No variables are defined in selected Recipe";
				msg[1] = "Please correct pse.xml and try again";
				Handler.instance().popMessage(msg, "Variable NOT defined", "error");
				return;
			}
			addVariables(varList, stack);
			// parsing absolute value box.Default value is false
			Element absElem = parElem.getChild("absolute");
			if (absElem == null) {
				PseWizardCntl.instance().getResultConditions().setAbsolute(false);
			}
			else {
				// Boolean parsing gives true only for the text "true" in any letter case; any
				// other text, such as "yes", gives false.
				PseWizardCntl.instance().getResultConditions().setAbsolute(
											new Boolean(absElem.getText()).booleanValue());
			}
			// parsing calculated parameters
			java.util.List paramList = parElem.getChildren("calc_parameter");
			if (paramList == null || paramList.isEmpty()) {
				String[] msg = new String[2];
				msg[0] = "No Calculated Parameters are defined in selected Recipe";
				msg[1] = "Please correct pse.xml and try again";
				Handler.instance().popMessage(msg, "Parameters NOT defined", "error");
				return;
			}
			// Aggregate mode is off unless an aggregate element is present with the text true.
			boolean isAggregate=false;
			Element aggrElem = parElem.getChild("aggregate");
			if (aggrElem != null) {
				isAggregate = new Boolean(aggrElem.getText()).booleanValue();
			}
			// Calculated parameters are flagged on the stack before any aggregate is parsed, since
			// aggregate parsing reads filmstack.getCalcParameters().
			addCalcParameters(paramList, stack, isAggregate);
			// In plain mode the aggregate flag is written explicitly as false and parsing of this
			// section ends.
			if (isAggregate == false) {
				PseWizardCntl.instance().getResultConditions().setAggregate(false);
				break; // no more parsing needed
			}
			// parsing aggregated parameter
			java.util.List aggrList = parElem.getChildren("aggregate_parameter");
			if (aggrList == null || aggrList.isEmpty()) {
				String[] msg = new String[2];
				msg[0] = "No Aggregated Parameters are defined in selected Recipe";
				msg[1] = "Please correct pse.xml and try again";
				Handler.instance().popMessage(msg, "Parameters NOT defined", "error");
				return;
			}
			// The aggregate flag becomes true only once at least one aggregate_parameter element
			// exists.
			PseWizardCntl.instance().getResultConditions().setAggregate(true);
			addAggregateParameters(aggrList, stack);
			break;
		case CALCULATION_CONDITION:
			logger.info("reading calculation condition");
			Element calcElem = recipeEl.getChild("calculation_conditions");
			if (calcElem == null) {
				logger.info("calculation_conditions element was not found");
				String[] msg = new String[3];
				msg[0] = "Calculation_conditions element was NOT found";
				msg[1] = "In the " + recipeObjectName + " Recipe defined in pse.xml";
				msg[2] = "Please correct the file and try again";
				Handler.instance().popMessage(msg, "Calculation_conditions was NOT found", "error");
				return;
			}
			// trials, estimate_type and confidence_level are read as raw text before any parsing.
			String trialsValue = calcElem.getChild("trials").getText();
			String estimation= calcElem.getChild("estimate_type").getText();
			String confidenceIndex = calcElem.getChild("confidence_level").getText();
			CalcConditions conditions = PseWizardCntl.instance().getCalcConditions();
			// Fallbacks used when parsing fails: for example trials text "abc" is logged and 10 is
			// kept, and a bad confidence level leaves index at 0.
			int trials=10;
			int index = 0;
			try {
				trials = Integer.parseInt(trialsValue);
			}
			catch (Exception ex) {
				logger.error("Problem parsing Number of trials in " + recipeObjectName + " recipe", ex);
			}
			try {
				index = Integer.parseInt(confidenceIndex);
			}
			catch (Exception ex) {
				logger.error("Problem parsing Confidence_level in " + recipeObjectName + " recipe", ex);
			}
			conditions.setTrials(trials);
			conditions.setConfidenceIndex(index);
			// parsing Estimation
			if (estimation.equals("conservative")) {
				conditions.setEstimateType(10);
			}
			else if (estimation.equals("monte-carlo")) {
				conditions.setEstimateType(30);
			}
			else {
				conditions.setEstimateType(20);
			}
			break;
		default:
		}
	}

	private void addVariables(java.util.List varList, FilmStack filmstack) {
		// Each variable element is parsed against the stack and appended to the result conditions
		// in document order.
		ResultsConditions resultsConditions = PseWizardCntl.instance().getResultConditions();
		int varCount = varList.size();
		for (int i = 0; i < varCount; i++) {
			Variable var = parseVariable((Element)varList.get(i), filmstack);
			resultsConditions.addVariable(var);
		}
	}

	private Variable parseVariable(Element elem, FilmStack filmstack) {
		// All five children are read as text before any number conversion.
		String varName = elem.getChild("name").getText();
		String varMin = elem.getChild("min").getText();
		String varMax = elem.getChild("max").getText();
		String varStep = elem.getChild("points").getText();
		String varUnit = elem.getChild("unit").getText();
		double min = 0;
		double max = 0;
		int numPoints = 0;
		int unit=0;
		// One try covers all four conversions, so a failure keeps the values parsed so far and
		// zeros the rest; for example, with a bad points value, min and max are set while
		// numPoints and unit both stay 0.
		try {
			min = UtilsLeo.stringToDouble(varMin);
			max = UtilsLeo.stringToDouble(varMax);
			numPoints = Integer.parseInt(varStep);
			unit = Integer.parseInt(varUnit);
		}
		catch (NumberFormatException ex) {
			logger.error("Problem parsing variable in Parameter_conditions block of pse.xml", ex);
		}
		Variable var = new Variable(varName);
		var.setMinValue(min, unit);
		var.setMaxValue(max, unit);
		var.numPoints = numPoints;
		// The stack parameter with the same name as the variable is marked displayed.
		Parameter param = filmstack.getParameterByName(varName, true);
		param.setDisplayed(true);
		return var;
	}

	/*
	 * addCalcParameters parses Calculated parameters
	 */
	private void addCalcParameters(java.util.List paramList, FilmStack filmstack, boolean isAggregate) {
		int paramNum  = paramList.size();
		// The array is parallel to paramList, so params[i] pairs with the spec of the i-th
		// calc_parameter element.
		Parameter[] params = new Parameter[paramNum];
		filmstack.reset();
		for (int i = 0; i < paramNum; i++) {
			params[i] = parseCalcParameter((Element)paramList.get(i), filmstack, isAggregate);
		}
		// In aggregate mode, parameters are only flagged for calculation; result entries come from
		// the aggregate parameters instead. The spec goes to the result conditions only: a
		// constraint on the parameter would bound its trial fits.
		if (isAggregate == false) {
			ResultsConditions resultsConditions = PseWizardCntl.instance().getResultConditions();
			for (int i = 0; i < params.length; i++) {
				// params[i] is whatever parseCalcParameter returned, including null for a name the
				// stack does not know.
				String specText = ((Element)paramList.get(i)).getChild("spec").getText();
				resultsConditions.addCalcParameter(params[i], UtilsLeo.stringToDouble(specText));
			}
		}
	}

	private Parameter parseCalcParameter(Element elem, FilmStack filmstack, boolean isAggregate) {
		String paramName = elem.getChild("name").getText();
		// The parameter is flagged for calculation only when the stack finds it; the result, null
		// or not, is returned unchanged.
		Parameter param = filmstack.getParameterByName(paramName, true);
		logger.debug("Parameter name= " + paramName);
		if (param != null) {
			logger.debug("Parameter name= " + paramName + " is found");
			param.setCalculate(true);
		}
		return param;
	}

	private void addAggregateParameters(java.util.List aggrList, FilmStack filmstack) {
		// The names array is built in the same order as calcParams, so an index from searchString
		// maps straight back to the parameter.
		ArrayList calcParams = filmstack.getCalcParameters();
		int aggrNum = aggrList.size();
		String[] parNames = getParameterNames(calcParams);
		for (int i = 0; i < aggrNum; i++) {
			parseAggregateParameter((Element)aggrList.get(i), calcParams, parNames, filmstack);
		}
	}

	private void parseAggregateParameter(Element elem, ArrayList calcParams, String[] parNames, FilmStack filmstack) {
		// Three forms are handled: a single name of a calculated parameter, a layer_N@wavelength
		// or layer_K@wavelength optical constant, or a comma list whose parameter values are
		// summed.
		String aggrName = elem.getChild("name").getText();
		String specText = elem.getChild("spec").getText();
		String aggrParnames = elem.getChild("aggregated_names").getText();
		double spec = UtilsLeo.stringToDouble(specText);
		// Tokens are split on commas without trimming, so "t1, t2" yields "t1" and " t2".
		StringTokenizer st = new StringTokenizer(aggrParnames, ",");
		String[] aggrNames = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			aggrNames[i++] = st.nextToken();
		}
		double aggrValue = 0;
		// With one token and no '@', the search uses the element's name, not the token; if that
		// name is not a calculated parameter the value stays 0.
		if ((i == 1) && (aggrName.indexOf("@") == -1)) { // single calculated parameter
			int index = UtilsLeo.searchString(parNames, aggrName);
			if (index != -1) {
				Parameter param = (Parameter)calcParams.get(index);
				aggrValue = param.getValue();
			}
		}
		else { // parsing mat data
			Wavelength wavelength;
			OptCnst oc = null;
			// Inside this branch, '@' selects the optical-constant path; several tokens without
			// '@' go to the sum path.
			if (aggrName.indexOf("@") != -1) {
				// For example "2_N@6328" reads 6328 as a wavelength in angstroms.
				double wlValue = UtilsLeo.stringToDouble(aggrName.substring(aggrName.indexOf("@") + 1));
				wavelength = new Wavelength(Wavelength.ANGSTROM, wlValue);
				// The text before the first '_' selects the medium: substrate or ambient in any
				// case, otherwise a layer number.
				String layerNum = aggrName.substring(0, aggrName.indexOf("_"));
				if (layerNum.equalsIgnoreCase("substrate")) {
					oc = filmstack.getSubstrate().calOC(wavelength);
				}
				else if (layerNum.equalsIgnoreCase("ambient")) {
					oc = filmstack.getAmbient().calOC(wavelength);
				}
				else {
					int layerNumber = 0;
					try {
						// Layer numbers in the file start at 1, so "2" addresses the stack's layer
						// index 1.
						layerNumber = Integer.parseInt(layerNum) -1;
						oc = filmstack.getLayer(layerNumber).getMaterial().calOC(wavelength);
					}
					catch(NumberFormatException ex) {
						logger.error("Problem parsing layer num: " + layerNum, ex);
					}
				}
				// The whole name is checked for an uppercase 'N'. If one is found, getValue1(RI_O) is
				// used; otherwise getValue2(RI_O).
				if (oc == null) {
					// aggrValue stays 0, as for a single name that is not found
				}
				else if (aggrName.indexOf("N") != -1) {// TODO n or N in names
					// Continuing the example, "2_N@6328" contains 'N', so getValue1(RI_O) of layer
					// index 1 at that wavelength is stored.
					aggrValue = oc.getValue1(OptCnst.RI_O);
					logger.debug("Nominal N@" + wlValue + "= " + aggrValue);
				}
				else {
					aggrValue = oc.getValue2(OptCnst.RI_O);
					logger.debug("Nominal K@" + wlValue + "= " + aggrValue);
				}
			}
			else {
				int namesNum = aggrNames.length;
				// Each name found on the stack adds its value and unknown names add nothing; for
				// example "t1,t2" with values 100 and 50 gives 150.
				for (int j = 0; j < namesNum; j++) {
					Parameter param = filmstack.getParameterByName(aggrNames[j], true);
					if (param != null) {
						aggrValue += param.getValue();
					}
					System.out.println("AggrName= " + aggrNames[j]);
				}
			}
		}

		// storing aggregated parameters to pse result condition
		ResultsConditions resultsConditions = PseWizardCntl.instance().getResultConditions();
		logger.debug("result conditions Stored value= " + aggrValue);
		// Stores the name, the token list, the nominal value computed above and the spec read from
		// the element.
		resultsConditions.addAggregateCalcParameter(aggrName, aggrNames, aggrValue, spec);
	}

	private String[] getParameterNames(ArrayList parList) {
		// Names are taken in list order, keeping each index aligned with the parameter list.
		int parNum = parList.size();
		String[] names = new String[parNum];
		for (int i = 0; i < parNum; i++) {
			Parameter param = (Parameter) parList.get(i);
			names[i] = param.getName();
		}
		return names;
	}


	/*****************************************
	 **** Spectral Specification Definition
	 *****************************************/

	/*
	 * <spec>   parsing spec
	 *	<variable>
	 *		<type>	</type>
	 *		<min>	</min>
	 *	</variable>
	 *   	<fixed_variable>
	 *		<type>	</type>
	 *		<value>	</value>
	 *	</fixed_variable>
	 *	<measurement>
	 *		<type>	</type>
	 *		<repeatability>
	 *			<min> </min>
	 *			<max> </max>
	 *			<value> </value>
	 *		</repeatability>      // default=1
	 *		<value_dependent_error>
	 *			<min> </min>
	 *			<max> </max>
	 *			<type></type>
	 *			<value></value>
	 *		</value_dependent_error>
	 *		<weight>
	 *			<min> </min>
	 *			<max> </max>
	 *			<value> </value>
	 *		</weight>  // default=1
	 *	</measurement>
	 *	<noise_signature />
	 * </spec>
	 */
	private void loadSpecDefinition(Element varElem) {
		// The swept x variable comes from the first match of each variable child path.
		String xName = (String)xmlParser.getNamedChildContent(varElem, "variable:type").get(0);
		String xMinStr = (String)xmlParser.getNamedChildContent(varElem, "variable:min").get(0);
		String xMaxStr = (String)xmlParser.getNamedChildContent(varElem, "variable:max").get(0);
		String xNumPoints = (String)xmlParser.getNamedChildContent(varElem, "variable:points").get(0);
		String xUnitStr = (String)xmlParser.getNamedChildContent(varElem, "variable:unit").get(0);
		Variable xVar = new Variable(xName);
		// If any x value fails to parse, the whole spec is skipped and nothing is added to the
		// controller.
		try {
			int xUnit = Integer.parseInt(xUnitStr);
			xVar.setMinValue(UtilsLeo.stringToDouble(xMinStr), xUnit);
			xVar.setMaxValue(UtilsLeo.stringToDouble(xMaxStr), xUnit);
			xVar.numPoints = Integer.parseInt(xNumPoints);
		}
		catch (NumberFormatException ex){
			logger.error("Problem parsing variable in spec_definition block of pse.xml", ex);
			return;
		}

		String yName = (String)xmlParser.getNamedChildContent(varElem, "fixed_variable:type").get(0);
		String yValueStr = (String)xmlParser.getNamedChildContent(varElem, "fixed_variable:value").get(0);
		String yUnitStr = (String)xmlParser.getNamedChildContent(varElem, "fixed_variable:unit").get(0);
		Variable yVar = new Variable(yName);
		try {
			int yUnit = Integer.parseInt(yUnitStr);
			// The fixed variable keeps its single value as its minimum value.
			yVar.setMinValue(UtilsLeo.stringToDouble(yValueStr), yUnit);
		}
		catch (NumberFormatException ex){
			logger.error("Problem parsing fixed_variable in spec_definition block of pse.xml", ex);
			return;
		}

		// Measurement types come out in document order, the same order as the measurement elements
		// read next, so measTypeList[i] is paired with the i-th element.
		List measElemList = xmlParser.getNamedChildContent(varElem, "measurement:type");
		String[] measTypeList = new String[measElemList.size()];
		measElemList.toArray(measTypeList);
		java.util.List measList = varElem.getChildren("measurement");
		int measNum = measList.size();
		// Keyed by measurement type, so a repeated type keeps only the later repeatability in the
		// map while measTypeList still lists both.
		HashMap map = new HashMap(measNum);
		for (int i = 0; i < measNum; i++) {
			Repeatability rep = parseRepeatability(xVar, (Element)measList.get(i));
			map.put(measTypeList[i], rep);
		}
		// The noise generator is sized by the number of points of the x variable.
		parseNoiseSignature(varElem, xVar.numPoints);
		PseWizardCntl.instance().addSpecToDefinition(xVar, yVar, measTypeList, map);
	}

	private double[] parseSpectralDependence(Variable var, Element parent, String repType) {
		int numPoints = var.numPoints;
		// Every point defaults to 1, which is the result when no element of repType exists.
		double[] repValues = new double[numPoints];
		for (int i = 0; i < numPoints; i++) {
			repValues[i] = 1;
		}
		List repetList = parent.getChildren(repType);
		if(repetList.isEmpty()) {
			return repValues;
		}
		double minV = 0;
		double maxV = 0;
		double val = 0;
		// Each element overrides the points whose x lies inside its inclusive min-max range, and
		// later elements win on overlap; for x points 400, 500 and 600, an element with min 450,
		// max 600 and value 2 gives 1, 2, 2.
		for (Iterator iterator = repetList.iterator(); iterator.hasNext();) {
			Element element = (Element) iterator.next();
			String minStr = element.getChild("min").getText();
			String maxStr = element.getChild("max").getText();
			String valStr = element.getChild("value").getText();
			try {
				minV = UtilsLeo.stringToDouble(minStr);
				maxV = UtilsLeo.stringToDouble(maxStr);
				val = UtilsLeo.stringToDouble(valStr);
			}
			catch (NumberFormatException ex) {
				// After a parse failure the loop goes on with the min, max and value left from the
				// previous element, or 0 for the first one.
				logger.error("Problem parsing data", ex);
			}
			double xVal = 0;
			for (int i = 0; i < numPoints; i++) {
				xVal = var.getValue(i);
				if (xVal >= minV && xVal <= maxV) {
					repValues[i] = val;
				}
			}
		}
		return repValues;
	}

	private Repeatability parseRepeatability(Variable var, Element element) {
		// The order of steps is: repeatability vector, then value-dependent error ranges, then the
		// weight vector, which uses the same default of 1.
		Repeatability rep = new PolynomRepeatability();
		double[] vec = parseSpectralDependence(var, element, "repeatability");
		rep.addSpectralDependence(vec);
		parseValueDependentError(element, rep);
		vec = parseSpectralDependence(var, element, "weight");
		rep.addWeights(vec);
		return rep;
	}

	/*
	 *   <value_dependent_error>
	 *	<min> </min>
	 *	<max> </max>
	 *	<type> </type>
	 *	<value> </value>
	 *</value_dependent_error>
	 *<weight>
	 *	<min> </min>
	 *	<max> </max>
	 *	<value> </value>
	 *</weight>
	 */
	@SuppressWarnings("unchecked")
	private void parseValueDependentError(Element parent, Repeatability rep) {
		List repList = parent.getChildren("value_dependent_error");
		if(repList ==null || repList.isEmpty()) {
			return;
		}
		double minV = 0;
		double maxV = 0;
		double[] valVec = null;
		for (Iterator iterator = repList.iterator(); iterator.hasNext();) {
			Element element = (Element) iterator.next();
			String minStr = element.getChild("min").getText();
			String maxStr = element.getChild("max").getText();
			String valStr = element.getChild("value").getText();
			Element abs = element.getChild("type");
			try {
				minV = UtilsLeo.stringToDouble(minStr);
				maxV = UtilsLeo.stringToDouble(maxStr);
				// Text without a comma is a single value; text with commas becomes a vector, for
				// example "0.1,0.2" gives two entries.
				if (valStr.indexOf(",") == -1) { // singleValue parsing
					valVec = new double[1];
					valVec[0] = UtilsLeo.stringToDouble(valStr);
				}
				else { // vector of values parsing
					StringTokenizer st = new StringTokenizer(valStr, ",");
					int valNum = st.countTokens();
					// Only possible when the text holds nothing but commas, such as ",,"; the
					// method then returns without adding an entry or running the range check.
					if ( valNum == 0) {
						return;
					}
					valVec = new double[valNum];
					for (int i = 0; i < valNum; i++) {
						valVec[i] = UtilsLeo.stringToDouble(st.nextToken());
					}
				}
			}
			catch (NumberFormatException ex) {
				logger.error("Problem parsing value dependent error", ex);
				// A parse failure ends the whole method: entries added by earlier elements stay,
				// and the range check is skipped.
				return;
			}
			if(abs != null) {
				// Only a type of "absolute", in any case, selects the ABSOLUTE variant; a missing
				// type or any other text uses the default overload.
				if (abs.getText().equalsIgnoreCase("absolute")) {
					rep.addRepeatability(minV, maxV, valVec, Repeatability.ABSOLUTE);
				}
				else {
					rep.addRepeatability(minV, maxV, valVec);
				}

			}
			else {
				rep.addRepeatability(minV, maxV, valVec);
			}
		} // end iteration

		StringBuffer sb = new StringBuffer();
		// The consistency check writes its description of the problem into sb; the entries stay in
		// rep and the user is only warned.
		boolean reply = rep.isRangeConsistent(sb);
		if(!reply) {
			String[] msg ={"Ranges inconsistency in the definition of", "Value dependent repeatability",
								"Please correct XML file and try again", "Following is the problem: " + sb.toString()};
			Handler.instance().popMessage(msg, "Inconsistent Ranges", "error");
		}
	}

	private void parseNoiseSignature(Element parent, int dataLength) {
		RandomGenCreator gen = PseWizardCntl.instance().getGenerator();
		Element noiseEl = parent.getChild("noise_signature");
		// A missing noise_signature element, or an unknown noise_type, both fall back to NORMAL.
		if (noiseEl == null) {
			gen.setRandomType(RandomGenCreator.NORMAL);
			logger.warn("noise element is not found, noise type is set to Normal");
		}
		else {
			String noiseType = noiseEl.getChild("noise_type").getText();
			// The noise type is the index of its label in RandomGenCreator.Label.
			int noiseIndex = UtilsLeo.searchString(RandomGenCreator.Label, noiseType);
			if (noiseIndex == -1) {
				gen.setRandomType(RandomGenCreator.NORMAL);
				logger.warn("noise type " + noiseType + " is not found, noise type is set to Normal");
			}
			else {
				gen.setRandomType(noiseIndex);
				// Only the correlated type reads more settings: the random component, a cutoff for
				// the Cauchy component, the correlation coefficient and the point count.
				if (noiseIndex == RandomGenCreator.CORRELATED) {
					logger.debug("Noise type is correlated");
					String mixType = noiseEl.getChild("random_component").getText();
					// The random component is looked up in RandomLabel; an unknown label sets the
					// mix to NORMAL.
					int mixIndex = UtilsLeo.searchString(RandomGenCreator.RandomLabel, mixType);
					if (mixIndex == -1) {
						gen.setMixType(RandomGenCreator.NORMAL);// default value
					}
					else {
						gen.setMixType(mixIndex);
					}
					if (mixIndex == RandomGenCreator.CAUCHY) {
						String cutOfStr = noiseEl.getChild("cutof").getText();
						double cutOf = UtilsLeo.stringToDouble(cutOfStr);
						gen.setCauchyCutOf(cutOf);
					}
					String corrStr = noiseEl.getChild("correlation_coeff").getText();
					double correlation = UtilsLeo.stringToDouble(corrStr);
					gen.setCorrelation(correlation);
					// The point count is the x variable's number of points passed in by
					// loadSpecDefinition.
					gen.setPoints(dataLength);
				}
			}
		}
	}

	/**
	 * Loads the default file, logs recipe and spec-definition names side by side, then parses the
	 * spec definition of the recipe named Test.
	 */
	public static void main(String[] args) {
		Handler.instance().configureLog();
		PseProperties pseProps = new PseProperties();
		logger.info("getting recipe names");
		String[] recipeNames = pseProps.getNames(RECIPE_NAMES);
		logger.info("recipe names are done");
		logger.info("getting spec_definition  names");
		String[] specDefNames = pseProps.getNames(SPEC_DEFINITION_NAMES);
		// The loop indexes specDefNames with recipe indices, relying on getNames producing one
		// spec-definition name per recipe in the same order.
		for (int i = 0; i < recipeNames.length; i++) {
			logger.info("Recipe_name= " + recipeNames[i]);
			logger.info("Spec_definition_name= " + specDefNames[i]);
		}
		pseProps.getRecipeObject("Test", SPEC_DEFINITION);
  }
}
