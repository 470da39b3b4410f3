/*
 * Turns in-memory pse calculation settings (a spec definition, results conditions with a film
 * stack string, and calculation conditions) into JDOM elements and writes them to a recipes xml
 * file through ParseXMLUtility. Each create method puts a new top element in a field, and the
 * inner creator classes then append children directly to that field, so a create method must
 * assign its field before its creator's build runs. saveXML either starts a new document holding
 * one recipe, or reloads the file and asks the user through a selection dialog which recipe or
 * recipe component to overwrite; a whole recipe can also be appended. Success or failure of the
 * write is reported through Handler message popups.
 */
package lordano.pse;

import cern.jet.random.AbstractDistribution;
import cern.jet.random.BreitWigner;
import cern.jet.random.Normal;
import cern.jet.random.Uniform;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Math.Variable;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ExcpConfigIOError;
import lordano.utils.parse.ParseXMLUtility;

/**
 * Description: Creates xml configuration file using Jdom API. Does xml i/o of all components needed to make a 
 * 				pse calculation.
 */
public class PseXMLBuilder {
    /**
     * Current spec_definition element. createSpecDefinition replaces it, and SpecDefinitionCreator
     * appends its spec children to this field rather than to a local.
     */
    private Element specDefinitionElement;
    /**
     * Current parameters_conditions element. createResultConditions replaces it, and
     * ResultCondCreator appends its children to it.
     */
    private Element parametersConditionsElement;
    /**
     * Current calculation_conditions element, built entirely inside createCalcConditions.
     */
    private Element calculationConditionsElement;

    /**
     * Prefix for every name written: the recipe name element, and the component names ending in
     * _spec_definition, _parameters_conditions and _calculation_conditions. It must be set before
     * the create methods run.
     */
    private String recipeName;

    /**
     * Reads and writes the xml file. The no-argument constructor leaves it null, so setParser must
     * be called before saveXML or saveSpecDefinitionTest.
     */
    private ParseXMLUtility parseUtility;
    /**
     * if this flag set to false, assume the xml file exists
     */
    private boolean freshFile = false;

    /**
     * Binds the builder to the file at path. Nothing is read here; saveXML refreshes the content
     * itself when appending.
     */
    public PseXMLBuilder(String path, String name) {
        parseUtility = new ParseXMLUtility(path);
        this.recipeName = name;
        freshFile = false;
    }

    public PseXMLBuilder() {
        freshFile = false;
        recipeName = "";
    }

    /**
     * True makes the next saveXML build a new document holding only the new whole recipe, whatever
     * whatToSave is.
     */
    public void setFreshFile(boolean fresh) {
        freshFile = fresh;
    }

    public void setRecipeName(String name) {
        recipeName = name;
    }

    /**
     * Children are added in the order name, spec_definition, parameters_conditions,
     * calculation_conditions. When no spectra are defined, this returns null after the error popup
     * from createSpecDefinition, and the other two components are never built.
     */
    public Element createRecipe(SpecDefinition sd, ResultsConditions rc, String fileStack,
        CalcConditions cc) {
        Element recipe = new Element("recipe");
        recipe.addContent(new Element("name").setText(recipeName));
        Element spec = createSpecDefinition(sd);
        if (spec == null) {
            return null;
        }
        recipe.addContent(spec);
        recipe.addContent(createResultConditions(rc, fileStack));
        recipe.addContent(createCalcConditions(cc));
        return recipe;
    }

    public void setParser(ParseXMLUtility parser) {
        parseUtility = parser;
    }

    /**
     * SpecDefinition, ResultsConditions, film stack, CalcConditions are saved in
     * the xml file.
     * whatToSave: 1 spec definition, 2 parameters conditions, 3 calculation conditions, 4 whole recipe.
     */
    public void saveXML(int whatToSave, SpecDefinition sd, ResultsConditions rc, String fileStack,
        CalcConditions cc) {
        // A fresh file always receives a whole recipe under root pse_configuration inside a single
        // pse_recipes wrapper, even when whatToSave asks for one component.
        if (freshFile) {
            Element recipe = createRecipe(sd, rc, fileStack, cc);
            if (recipe == null) {
                return;
            }
            /* This is the first recipe added. Create an empty doc and add "pse_recipes" to it */
            parseUtility.createEmptyDoc("pse_configuration", "comment");
            Element wrapper = new Element("pse_recipes");
            wrapper.addContent(recipe);
            parseUtility.addElement(null, wrapper);
        } else {
            /* When user selects to append new recipe to the current xml file */
            parseUtility.refreshProp(null);
            // The names gathered below come from these recipes in file order, one per recipe, so
            // the names array and the recipe list share indices.
            Element wrapper = parseUtility.getContentElement("pse_recipes");
            List recipes = wrapper.getChildren("recipe");

            String[] names = new String[recipes.size()];
            int n = 0;
            Element childToAdd = null;

            /* find the list of names for selected */
            String[] question = { //this is not an error
                "<html>Please select the <b> element </b></html>",
                "<html>You would like to <<b>overwrite</b></html>"};
            // Cases 1 to 3 collect component names and case 4 collects recipe names, and each case
            // builds the replacement element. Any other whatToSave leaves childToAdd null, so
            // nothing is saved.
            switch (whatToSave) {
                case 2: {
                    for (Iterator i = recipes.iterator(); i.hasNext(); ++n) {
                        names[n] = ((Element) i.next()).getChild("parameters_conditions")
                                                       .getChild("name").getText();
                    }
                    childToAdd = createResultConditions(rc, fileStack);
                    break;
                }
                case 3: {
                    for (Iterator i = recipes.iterator(); i.hasNext(); ++n) {
                        names[n] = ((Element) i.next()).getChild("calculation_conditions").getChild("name")
                                                       .getText();
                    }
                    childToAdd = createCalcConditions(cc);
                    break;
                }
                case 1: {
                    for (Iterator i = recipes.iterator(); i.hasNext(); ++n) {
                        names[n] = ((Element) i.next()).getChild("spec_definition").getChild("name")
                                                       .getText();
                    }
                    childToAdd = createSpecDefinition(sd);
                    break;
                }
                case 4: {
                    for (Iterator i = recipes.iterator(); i.hasNext(); ++n) {
                        names[n] = ((Element) i.next()).getChild("name").getText();
                    }
                    childToAdd = createRecipe(sd, rc, fileStack, cc);
                    // For a whole recipe, Cancel means append as new, so the dialog text changes
                    // to say so.
                    question = new String[] {
                            "<html>Please select the <b> element to overwite</b></html>",
                            "<html>Or select <b>Cancel</b> to <b>add a recipe</b></html>"
                        };
                    break;
                }
                default:
                    break;
            }

            // Null here means either an unknown whatToSave or no spectra defined; in both cases
            // the file is left untouched.
            if (childToAdd == null) {
                return;
            }

            //prompt a dialog for users to select a name
            String title = "Saving Recipe";
            // The first collected name is preselected, so this path needs at least one recipe in
            // the file.
            String choose = Handler.instance().popInputSelectDialog(question, title, names, names[0]);

            if (choose == null) {
                // Only a whole recipe can be appended on cancel. A lone component has no recipe to
                // go into, so cancelling drops it.
                if (whatToSave == 4) {
                    //if user wants to save the recipe as new, append the recipe to the list of existing ones
                    parseUtility.addElement("pse_recipes", childToAdd);
                } else {
                    //user selects cancel or close. don't save to file and exit
                    return;
                }
            } else {
                //user overwrite the existing recipe or one of its component with new one.
                childToAdd.getChild("name").setText(choose);

                /* a single component (1 to 3) is to be overwritten inside its recipe */
                if (whatToSave != 4) {
                    // The chosen name is the recipe name, "_" and the tag of the child to replace.
                    // For example, "R1_calculation_conditions" gives recipe "R1" and child
                    // "calculation_conditions". The new child was renamed to the chosen name
                    // above, so the replacement keeps that name.
                    String recipeName = choose.substring(0,
                            choose.length() - childToAdd.getName().length() - 1);
                    // Only the first recipe with that name is changed. If none matches, nothing is
                    // replaced but the file is still saved below. The old child is removed and the
                    // new one appended, so the replaced component ends up last among that recipe's
                    // children.
                    for (Iterator i = recipes.iterator(); i.hasNext();) {
                        Element child = (Element) i.next();

                        if (child.getChild("name").getText().equals(recipeName)) {
                            String childName = childToAdd.getName();
                            child.removeContent(child.getChild(childName));
                            child.addContent(childToAdd);
                            break;
                        }
                    }
                } else {
                    //new recipe with the same name had been added, and is to be saved using existing name
                    //overwrite old one with new recipe
                    wrapper = parseUtility.getContentElement("pse_recipes");
                    // The old recipe named choose is removed, and the new one, already renamed to
                    // choose, is appended at the end of pse_recipes, so its position in the file
                    // changes.
                    parseUtility.removeNamedElement(wrapper, "recipe", "name", choose);
                    wrapper.addContent(childToAdd);
                }
            }
        }

        // Reached after the fresh-file branch, an append or an overwrite; each writes the whole
        // document. On an I/O error only the failure popup is shown, and its third message line
        // stays null.
        try {
            parseUtility.saveProperties(null);
        } catch (ExcpConfigIOError e) {
            String[] msg = new String[3];
            msg[0] = "Saving data FAILED for following reason:";
            msg[1] = e.getInfo();
            Handler.instance().popMessage(msg, "Saving FAILED", "error");
            return;
        }

        String[] message = new String[1];
        message[0] = "<html><b>Results Saved Successfully</html></b>";
        Handler.instance().popMessage(message, "Results saved", "info");
    }

    /**
     * Returns null after an error popup when the definition holds no spectra. Otherwise it
     * replaces the shared field and lets SpecDefinitionCreator append one spec element per spec
     * set.
     */
    public Element createSpecDefinition(SpecDefinition specD) {
        if (specD.isEmpty()) {
            String[] msg = new String[3];
            msg[0] = "NO spectra are found";
            msg[1] = "After you define and add spectra";
            msg[2] = "Please try again";
            Handler.instance().popMessage(msg, "No Spectra defined", "error");
            return null;
        }

        specDefinitionElement = new Element("spec_definition");
        specDefinitionElement.addContent(new Element("name").setText(recipeName + "_spec_definition"));

        // build returns the same shared field, so its return value is not needed here.
        SpecDefinitionCreator maker = new SpecDefinitionCreator(specD);
        maker.build();
        return specDefinitionElement;
    }

    /**
     * Name and filmstack are written first; ResultCondCreator then appends variables, flags and
     * parameters to the shared field.
     */
    public Element createResultConditions(ResultsConditions rc, String fileStack) {
        parametersConditionsElement = new Element("parameters_conditions");
        parametersConditionsElement.addContent(new Element("name").setText(recipeName +
                "_parameters_conditions"));
        parametersConditionsElement.addContent(new Element("filmstack").setText(fileStack));

        ResultCondCreator maker = new ResultCondCreator(rc);
        maker.build();
        return parametersConditionsElement;
    }

    public Element createCalcConditions(CalcConditions cc) {
        calculationConditionsElement = new Element("calculation_conditions");
        calculationConditionsElement.addContent(new Element("name")
                                                      .setText(recipeName +
                "_calculation_conditions"));
        calculationConditionsElement.addContent(new Element("trials")
                                                      .setText(String.valueOf(cc.getTrials())));
        // Estimate types map to labels by type / 10 - 1: 10 selects label 0 and 20 selects label
        // 1. Integer division maps 25 to the same label as 20, and a type below 10 gives index -1.
        calculationConditionsElement.addContent(new Element("estimate_type")
                                                      .setText(CalcConditions.EstTypeLabel[cc.getEstimateType() / 10 -
            1]));
        // The element named confidence_level holds the value returned by getConfidenceIndex.
        calculationConditionsElement.addContent(new Element("confidence_level")
                                                      .setText(String.valueOf(cc.getConfidenceIndex())));

        return calculationConditionsElement;
    }

    /**
     * Test method
     */
    public void saveSpecDefinitionTest() {
        // Writes only the last spec definition built by createSpecDefinition, as the single child
        // of a new document rooted at recipe. Without a prior call the element is null.
        parseUtility.createEmptyDoc("recipe", "comment");
        parseUtility.addElement(null, specDefinitionElement);
        parseUtility.saveProperties(null);
    }

    /**
     * Fills the outer specDefinitionElement, so it must be built after createSpecDefinition has
     * replaced that field.
     */
    class SpecDefinitionCreator {
        private SpecDefinition specD;

        public SpecDefinitionCreator(SpecDefinition specDefinition) {
            specD = specDefinition;
        }

        public Element build() {
            // One spec element is written per name, in the iteration order of getNamesSet.
            for (Iterator i = specD.getNamesSet().iterator(); i.hasNext();) {
                String name = (String) i.next();
                SpecDefinition.SpecSet specSet = specD.getSpecSet(name);
                specDefinitionElement.addContent(buildSpec(specSet));
            }

            return specDefinitionElement;
        }

        /**
         * build specnodes
         */
        private Element buildSpec(SpecDefinition.SpecSet specSet) {
            // Spec children come in the order variable, fixed_variable, one measurement per
            // measurement type, then noise_signature.
            Element specNode = new Element("spec");
            Variable scaleVar = specSet.getVariable();
            Element varNode = new Element("variable");
            varNode.addContent(new Element("type").addContent(scaleVar.getName()));
            varNode.addContent(new Element("min").addContent(scaleVar.getMinSignValue()));
            varNode.addContent(new Element("max").addContent(scaleVar.getMaxSignValue()));
            varNode.addContent(new Element("points")
                                     .addContent(String.valueOf(scaleVar.numPoints)));
            varNode.addContent(new Element("unit")
                                     .addContent(String.valueOf(scaleVar.getUnit())));
            specNode.addContent(varNode);

            // The fixed variable stores its sign-formatted minimum as its single value.
            Variable ftVar = specSet.getFixedVariable();
            Element ftNode = new Element("fixed_variable");
            ftNode.addContent(new Element("type").addContent(ftVar.getName()));
            ftNode.addContent(new Element("value").addContent(ftVar.getMinSignValue()));
            ftNode.addContent(new Element("unit").addContent(String.valueOf(ftVar.getUnit())));

            specNode.addContent(ftNode);

            // Position i in this list matches position i in the SD vector, and buildMeasurement
            // reads the vector with i, not with the type code.
            int[] types = specSet.getMeasList();

            /* build measurements structure of a spec */
            for (int i = 0; i < types.length; i++) {
                Element measurementNode = buildMeasurement(specSet, types[i], i);
                specNode.addContent(measurementNode);
            }

            /* noise vector */
            addNoiseSignature(specNode, specSet);

            return specNode;
        }

        /**
         * @param index is the index of the sd vector; not the same as trypes[i]. reading a repeatability vector
         * using the index sequentially.
         */
        private Element buildMeasurement(SpecDefinition.SpecSet specSet, int type, int index) {
            Element mNode = new Element("measurement");
            mNode.addContent(new Element("type").addContent(ElliPt.Label[type]));

            Repeatability repeatVector = specSet.getSDVector()[index];
            double[] repeatError = repeatVector.getSpectralDependence();
            Variable scale = specSet.getVariable();

            /*
             * Compact and store sequence of repeatable values in range of same spectral
             * dependence for compactness and sense. If the for loop did break at i == length-1
             * then the final data point is the same value as the one before, so at the end of
             * the for loop need to store the new range <value> in case of i == length-1
             */
            double currentVal = repeatError[0];
            int len = repeatError.length;
            // The first range's min uses the scale's sign-formatted minimum; later bounds use
            // trimDoubleToString at the scale's significant digits.
            Element rangeNode = new Element("repeatability");
            rangeNode.addContent(new Element("min").addContent(scale.getMinSignValue()));

            /* Handle case where only 1 value for entire spectral range is needed */
            if (len == 1) {
                // A single value is written as one range whose min and max are both the scale
                // minimum.
                rangeNode.addContent(new Element("max").addContent(scale.getMinSignValue()));
                rangeNode.addContent(new Element("value").addContent(String.valueOf(currentVal)));
                mNode.addContent(rangeNode);
                return mNode;
            }

            // Runs of equal values become repeatability ranges whose max is the scale point where
            // the next value begins, so neighbouring ranges share that point. Example: values
            // a,a,b,b at points x0..x3. At i=2 the loop closes [x0,x2]=a and opens a range at x2
            // with b; at i=3, the last point, it closes [x2,x3]=b. With a,a,a,c instead, i=3
            // closes [x0,x3]=a and then writes a one-point range [x3,x3]=c.
            for (int i = 1; i < len; i++) {
                if (i == len - 1 || repeatError[i] != currentVal) {
                    rangeNode.addContent(new Element("max")
                                               .addContent(UtilsLeo.trimDoubleToString(scale.getValue(i),
                            scale.getSignDigit())));
                    rangeNode.addContent(new Element("value").addContent(String.valueOf(currentVal)));
                    mNode.addContent(rangeNode);

                    /* store its own property in a new range node if not the last value which equals previous */
                    if (i != len - 1 || repeatError[i] != currentVal) {
                        rangeNode = new Element("repeatability");
                        rangeNode.addContent(new Element("min")
                                                   .addContent(UtilsLeo.trimDoubleToString(scale.getValue(
                                        i), scale.getSignDigit())));
                        // currentVal changes only after the old range has been closed, so the
                        // closed range keeps the old value.
                        currentVal = repeatError[i];
                        if (i == len - 1) {
                            rangeNode.addContent(new Element("max")
                                                       .addContent(UtilsLeo.trimDoubleToString(scale.getValue(i),
                                    scale.getSignDigit())));
                            rangeNode.addContent(new Element("value").addContent(String.valueOf(currentVal)));
                            mNode.addContent(rangeNode);
                        }
                    }
                }
            }

            /* Write down the ranges of the same section */
            if (!repeatVector.getRangesArray().isEmpty()) {
                // addRanges casts to PolynomRepeatability, so a repeatability that has ranges must
                // be of that type.
                addRanges(repeatVector, mNode);
            }
            /* Write down the weights */
            addWeights(repeatVector, mNode, scale);

            return mNode;
        }

        /**
         * write down all the range dependence
         */
        private void addRanges(Repeatability repeat, Element mNode) {
            // The count comes from getNumRanges while each label comes from getRangesArray, so
            // both must describe the same ranges. Min, max and coefficient are read as strings
            // through getRangeString.
            int size = ((PolynomRepeatability) repeat).getNumRanges();
            Element rangeNode;

            for (int i = 0; i < size; ++i) {
                rangeNode = new Element("value_dependent_error");
                rangeNode.addContent(new Element("min").setText(repeat.getRangeString(i, "min")));
                rangeNode.addContent(new Element("max").setText(repeat.getRangeString(i, "max")));
                rangeNode.addContent(new Element("value").setText(repeat.getRangeString(i, "coeff")));
                rangeNode.addContent(new Element("type")
                                           .setText(((PolynomRepeatability.Range) repeat.getRangesArray()
                                                                                        .get(i)).getLabel()));
                mNode.addContent(rangeNode);
            }
        }

        /**
         * Compresses the per-point weights into weight ranges the same way buildMeasurement
         * compresses repeatability values, but loops over scale.numPoints instead of a vector
         * length.
         */
        private void addWeights(Repeatability s, Element mNode, Variable scale) {
            double currentW = s.getWeight(0);
            Element value = new Element("weight");
            value.addContent(new Element("min").setText(scale.getMinSignValue()));

            for (int i = 1; i < scale.numPoints; ++i) {
                if (i == scale.numPoints - 1 || currentW != s.getWeight(i)) {
                    value.addContent(new Element("max")
                                           .setText(UtilsLeo.trimDoubleToString(scale.getValue(i),
                            scale.getSignDigit())));
                    value.addContent(new Element("value").setText(String.valueOf(currentW)));
                    mNode.addContent(value);

                    /* store its own property if not the last value which equals previous value */
                    if (i != scale.numPoints - 1 || currentW != s.getWeight(i)) {
                        // Unlike buildMeasurement, currentW moves to the new weight before the
                        // range is opened; the output is the same, because min does not depend on
                        // it.
                        currentW = s.getWeight(i);
                        value = new Element("weight");
                        value.addContent(new Element("min")
                                               .setText(UtilsLeo.trimDoubleToString(scale.getValue(
                                    i), scale.getSignDigit())));
                        if (i == scale.numPoints - 1) {
                            value.addContent(new Element("max")
                                                   .setText(UtilsLeo.trimDoubleToString(scale.getValue(i),
                                    scale.getSignDigit())));
                            value.addContent(new Element("value").setText(String.valueOf(currentW)));
                            mNode.addContent(value);
                        }
                    }
                }
            }
        }

        /**
         * @param mNode is the element "spec".
         */
        private void addNoiseSignature(Element mNode, SpecDefinition.SpecSet s) {
            // Only the distribution's class and, for some types, its parameters are written. A
            // distribution matching none of the four branches gives a noise_signature with no
            // children.
            AbstractDistribution dist = s.getDistribution();

            Element randNode = new Element("noise_signature");

            if (dist instanceof Normal) {
                randNode.addContent(new Element("noise_type").setText("Normal"));
            } else if (dist instanceof Uniform) {
                randNode.addContent(new Element("noise_type").setText("Uniform"));
            } else if (dist instanceof CorrelatedError) {
                // Correlated noise also records its random component type and its correlation
                // coefficient.
                randNode.addContent(new Element("noise_type").setText("CorrelatedNoise"));
                randNode.addContent(new Element("random_component")
                                          .setText(((CorrelatedError) dist).getRandomType()));
                randNode.addContent(new Element("correlation_coeff")
                                          .setText(String.valueOf(
                        ((CorrelatedError) dist).getCorrelation())));
            } else if (dist instanceof BreitWigner) {
                randNode.addContent(new Element("noise_type").setText("Cauchy"));

                // The cut-off is parsed from toString as the text after the second comma up to the
                // first closing parenthesis. For a string ending in (0.0,1.0,5.0) this yields 5.0.
                String distribution = dist.toString();
                distribution = distribution.substring(distribution.indexOf(",") + 1);
                distribution = distribution.substring(distribution.indexOf(",") + 1,
                        distribution.indexOf(")"));
                randNode.addContent(new Element("cutof").setText(distribution));
            }

            mNode.addContent(randNode);
        }
    }

    /**
     * Fills the outer parametersConditionsElement, so it must be built after
     * createResultConditions has replaced that field.
     */
    class ResultCondCreator {
        private ResultsConditions rc;

        public ResultCondCreator(ResultsConditions resultsCond) {
            rc = resultsCond;
        }

        /**
         * After name and filmstack, children come in the order variables, absolute, aggregate,
         * aggregate_parameter nodes when aggregating, then calc_parameter nodes. Both parameter
         * loops walk getCalcParamNames, so in aggregate mode each name appears twice, once of each
         * kind.
         */
        public Element build() {
            addVariables();
            parametersConditionsElement.addContent(new Element("absolute")
                                                         .setText(String.valueOf(rc.isAbsolute())));

            if (rc.isAggregate()) {
                parametersConditionsElement.addContent(new Element("aggregate").setText("true"));
                addAggregateParameters();
            } else {
                parametersConditionsElement.addContent(new Element("aggregate").setText("false"));
            }

            addCalcParameters();
            return parametersConditionsElement;
        }

        private void addVariables() {
            Variable[] vars = rc.getVariables();
            int num = vars.length;
            Element varNode;

            for (int i = 0; i < num; ++i) {
                varNode = new Element("variable");
                varNode.addContent(new Element("name").setText(String.valueOf(vars[i].getName())));
                // Min and max are written raw through String.valueOf, unlike the sign-formatted
                // bounds of spec variables.
                varNode.addContent(new Element("min").setText(String.valueOf(vars[i].getMinValue())));
                varNode.addContent(new Element("max").setText(String.valueOf(vars[i].getMaxValue())));
                varNode.addContent(new Element("points")
                                         .setText(String.valueOf(vars[i].numPoints)));
                varNode.addContent(new Element("unit")
                                         .setText(String.valueOf(vars[i].getUnit())));
                parametersConditionsElement.addContent(varNode);
            }
        }

        private void addAggregateParameters() {
            for (Iterator i = rc.getCalcParamNames().iterator(); i.hasNext();) {
                Element aggrNode = new Element("aggregate_parameter");
                String name = (String) i.next();
                aggrNode.addContent(new Element("name").setText(name));
                aggrNode.addContent(new Element("spec").setText(String.valueOf(rc.getConstraintValue(
                            name))));

                // The aggregated names are flattened into one comma-separated text.
                String[] names = rc.getAggregatedNames(name);
                aggrNode.addContent(new Element("aggregated_names").setText(joinNames(names)));
                parametersConditionsElement.addContent(aggrNode);
            }
        }

        /**
         * Joins with commas and no spaces: {"a","b"} gives "a,b", and an empty array gives an
         * empty string.
         */
        private String joinNames(String[] names) {
            StringBuffer buf = new StringBuffer();

            for (int i = 0; i < names.length; ++i) {
                if (i != 0)
                    buf.append(",");

                buf.append(names[i]);
            }

            return buf.toString();
        }

        private void addCalcParameters() {
            for (Iterator i = rc.getCalcParamNames().iterator(); i.hasNext();) {
                Element calcParamNode = new Element("calc_parameter");
                String name = (String) i.next();
                calcParamNode.addContent(new Element("name").setText(name));
                // PseProperties reads the spec of each calc parameter of a direct recipe
                calcParamNode.addContent(new Element("spec").setText(String.valueOf(rc.getConstraintValue(name))));
                parametersConditionsElement.addContent(calcParamNode);
            }
        }
    }
}
