package lordano.pse;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.parse.ParseXMLUtility;

/**
 * Edits a pse recipes xml file: replaces the spec nodes of all spec definitions with a spec
 * taken from another file and renames the FBE/FBER name ids to MASE/MASER.
 * The usage can be found in main() method.
 */
public class PseXMLManipulator {
    private static Category logger = Category.getInstance("lordano.pse.PseXMLManipulator");

    ParseXMLUtility xmlUtility;

    public PseXMLManipulator(String xmlPath) {
        xmlUtility = new ParseXMLUtility(xmlPath);

        // A load failure is only logged and the constructor still completes.
        try {
            xmlUtility.loadProperties(null);
        } catch (Exception exp) {
            logger.error("Problem loading xml...", exp);
        }
    }

    /**
     * Removes from every recipe's spec definition the spec nodes whose measurement type is listed.
     *
     * @param specCode
     *            only 120 is handled
     * @param sdList
     *            the measurement types whose spec nodes are removed
     * @return false if removing failed
     */
    protected boolean removeSpec(int specCode, String[] sdList) {
        boolean returnValue = true;

        try {
            // Any other code leaves the recipes untouched and still returns true.
            if (specCode == PseProperties.SPEC_DEFINITION) {
                /* == SpecDefinition == */
                List<Element> recipeList;
                recipeList = xmlUtility.getDocument().getRootElement().getChild(
                        "pse_recipes").getChildren("recipe");

                Element child;
                List<Element> specList = null;

                // Every recipe must have a spec_definition; a missing one throws, which is caught
                // below and reported as false.
                for (Element recipe : recipeList) {
                    child = recipe.getChild("spec_definition");
                    specList = child.getChildren("spec");

                    Element spec;
                    Element measurement;

                    // getChildren returns a live list, so removing a spec shrinks it; walking from
                    // the end keeps the remaining indices valid.
                    for (int i = specList.size() - 1; i >= 0; i--) {
                        spec = specList.get(i);
                        // Only the first measurement of each spec decides whether the spec is
                        // removed.
                        measurement = spec.getChild("measurement");
                        if (UtilsLeo.matchString(sdList,
                                    measurement.getChildTextTrim("type"))) {
                            child.removeContent(spec);
                        }

                    }
                }
            }
        } catch (Exception exp) {
            returnValue = false;
            logger.error("Problem removing spec..", exp);
        }

        return returnValue;
    }

    
    /**
     * Adds a separate copy of the spec to every recipe, since a JDOM element can have only one
     * parent.
     */
    protected void addSpec(Element elem) {
        Element child;
        List<Element> recipeList = xmlUtility.getDocument().getRootElement().getChild(
                "pse_recipes").getChildren("recipe");

        for (Element recipe : recipeList) {
            child = recipe.getChild("spec_definition");

            child.addContent((Element) elem.clone());
        }
    }

    
    /**
     * Replaces only the first occurrence of transformation in the recipe name and in the names of
     * its three components. StringUtils.contains is false for a null name, which leaves that name
     * unchanged.
     */
    protected void changeNamesID(String transformation, String newNameID) {
        List<Element> recipeList;

        recipeList = xmlUtility.getDocument().getRootElement().getChild("pse_recipes")
                          .getChildren("recipe");

        for (Element recipe : recipeList) {
            String tag;
            tag = recipe.getChildTextTrim("name");

            // first part, change what's needed in <pse_recipes>/<recipe>/name
            if (StringUtils.contains(tag, transformation)) {
                String update = StringUtils.replaceOnce(tag, transformation, newNameID);

                recipe.getChild("name").setText(update);
            }

            // take care of <pse_recipes>/<recipe>/spec_definition/name
            tag = recipe.getChild("spec_definition").getChildTextTrim("name");
            if (StringUtils.contains(tag, transformation)) {
                String update = StringUtils.replaceOnce(tag, transformation, newNameID);
                recipe.getChild("spec_definition").getChild("name").setText(update);
            }

            // take care of <pse_recipe>/<recipe>/parameters_conditions/name
            tag = recipe.getChild("parameters_conditions").getChildTextTrim("name");
            if (StringUtils.contains(tag, transformation)) {
                String update = StringUtils.replaceOnce(tag, transformation, newNameID);
                recipe.getChild("parameters_conditions").getChild("name").setText(update);
            }

            // take care of <pse_recipe>/<calculation_conditions>/name
            tag = recipe.getChild("calculation_conditions").getChildTextTrim("name");
            if (StringUtils.contains(tag, transformation)) {
                String update = StringUtils.replaceOnce(tag, transformation, newNameID);
                recipe.getChild("calculation_conditions").getChild("name").setText(update);
            }
        }
    }

    /**
     * Takes the first spec of the input file, replaces the listed spec nodes of the loaded recipes with it,
     * renames the name ids and saves the result.
     *
     * @param inputPath
     *            file the spec is read from
     * @param spec_list
     *            measurement types whose spec nodes are replaced
     * @param outputPath
     *            file the edited recipes are saved to
     * @return true if the recipes were edited and saved
     */
    public boolean changeSpecDefinition(String inputPath, String[] spec_list, String outputPath,
        String old_id_name, String new_id_name) {
        boolean ok = true;
        ParseXMLUtility inputXML = new ParseXMLUtility(inputPath);
        Element spec = null;

        try {
            inputXML.loadProperties(null);
            // Only the first spec of the first recipe in the input is used; detach removes it from
            // the input document.
            spec = inputXML.getDocument().getRootElement().getChild("pse_recipes")
                           .getChild("recipe").getChild("spec_definition")
                           .getChild("spec").detach();
        } catch (Exception exp) {
            logger.error("Problem reading the source file...", exp);
            ok = false;
        }

        boolean isFineToChangeOutput = false;

        try {
            if (ok && (spec != null)) {
                // Old specs are removed before the new one is added, so the new spec is never
                // removed itself, even if its type is listed.
                isFineToChangeOutput = removeSpec(PseProperties.SPEC_DEFINITION, spec_list);

                if (isFineToChangeOutput) {
                    addSpec(spec);
                    // FBER is replaced before FBE. With replaceOnce, running FBE first on
                    // "FBER_FBE" would hit the match inside "FBER" and leave the trailing "FBE"
                    // unchanged.
                    changeNamesID("FBER", "MASER");
                    changeNamesID("FBE", "MASE");
                    xmlUtility.saveProperties(outputPath);
                }
            }
        } catch (Exception exp) {
            isFineToChangeOutput = false;
            logger.error("Problem editing XMl recipe...", exp);
        }

        return isFineToChangeOutput;
    }

    
    public static void main(String[] args) {
        Handler.instance().configureLog();
        PseXMLManipulator manipulator;
        // The relative input names resolve against the working directory; the output goes to its
        // init folder.
        manipulator = new PseXMLManipulator("Alpha1264.xml");

        String target;
        target = System.getProperty("user.dir") + File.separator + "init" + File.separator +
            "Alpha1264MASE.xml";

        if (manipulator.changeSpecDefinition("sexy_pse.xml",
                    new String[] { ElliDerivConstants.DELTA_LBL, ElliDerivConstants.PSI_LBL }, target,
                    null, null)) {
            logger.info("completed successfully");
        } else {
            logger.info("completed with error");
        }
    }
}
