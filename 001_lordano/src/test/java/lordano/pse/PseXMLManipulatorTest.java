/*
 * Writes recipe XML files with PseXMLBuilder into a temporary init folder and checks what ends up
 * on disk. writeRecipe builds a spec of one quantity over five wavelengths at 70 degrees, plus a
 * three-point thickness sweep with a calculated thickness, and saves it as a fresh file. One test
 * parses the saved measurement element to see how repeatability and weight ranges are stored. The
 * others pass two such files to PseXMLManipulator.changeSpecDefinition, which writes the target
 * recipe with the source's spec to an output path and reports the outcome as a boolean. Each test
 * points user.dir at the temporary folder and restores it in finally.
 */
package lordano.pse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

import cern.jet.random.Normal;
import cern.jet.random.engine.MersenneTwister;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;

/** The spec of one recipe file replaces the Delta/Psi specs of another, written by PseXMLBuilder. */
public class PseXMLManipulatorTest {

    /** writes init/fileName with one recipe measuring quantity over 400-800 nm at 70 degrees */
    private static void writeRecipe(String fileName, String recipe, int quantity) {
        // 0.1 at the first three of the five wavelengths and 0.2 at the last two; this compacts to
        // two ranges, which replacesSpecsAndRenamesIds counts.
        PolynomRepeatability rep = new PolynomRepeatability();
        rep.addSpectralDependence(new double[] {0.1, 0.1, 0.1, 0.2, 0.2});
        writeRecipe(fileName, recipe, quantity, rep);
    }

    private static void writeRecipe(String fileName, String recipe, int quantity, PolynomRepeatability rep) {
        Variable wl = new Variable("Wavelength");
        wl.setMinValue(400.0, Wavelength.NM);
        wl.setMaxValue(800.0, Wavelength.NM);
        // Five points over 400-800 nm is a 100 nm step, matching the five values in each
        // repeatability and weight array.
        wl.numPoints = 5;
        Variable aoi = new Variable("Angle");
        // Only a minimum is set for the angle; the maximum keeps its constructed value.
        aoi.setMinValue(70.0, Angle.DEG);
        SpecDefinition sd = new SpecDefinition();
        // The normal generator is seeded with 1, so any values drawn from it repeat from run to
        // run.
        sd.addSpec(wl, aoi, new int[] {quantity}, new Repeatability[] {rep},
                new Normal(0.0, 1.0, new MersenneTwister(1)));
        ResultsConditions rc = new ResultsConditions();
        Variable d = new Variable("1_Thickness");
        d.setMinValue(900.0, 0);
        d.setMaxValue(1100.0, 0);
        // The sweep runs 900, 1000 and 1100 A.
        d.numPoints = 3;
        rc.addVariable(d);
        // 0.5 is the constraint paired with the calculated thickness, in the same argument
        // position as the 5 A spec used by PseEstimationTest.
        rc.addCalcParameter(new Parameter("1_Thickness", 1000.0), 0.5);
        PseXMLBuilder builder = new PseXMLBuilder(fileName, recipe);
        builder.setFreshFile(true);
        // A fresh file, so each call replaces fileName rather than appending a second recipe.
        builder.saveXML(4, sd, rc, "oxide", new CalcConditions());
    }

    @Test
    public void savedRangesKeepLastRepeatabilityAndOwnWeights() throws Exception {
        String userDir = System.getProperty("user.dir");
        File work = Files.createTempDirectory("psexml").toFile();
        new File(work, "init").mkdir();
        System.setProperty("user.dir", work.getPath());
        try {
            PolynomRepeatability rep = new PolynomRepeatability();
            // Four points at 0.1 and the last at 0.2; the expected layout is the 0.1 range
            // followed by a final element holding 0.2.
            rep.addSpectralDependence(new double[] {0.1, 0.1, 0.1, 0.1, 0.2});
            // Two distinct weight values, so exactly two weight elements are expected, in order
            // 1.0 then 2.0.
            rep.addWeights(new double[] {1.0, 1.0, 2.0, 2.0, 2.0});
            writeRecipe("ranges.xml", "R", ElliPt.DELTA, rep);

            // getChild returns the first match at each level, so only the first recipe and its
            // first spec are inspected.
            Element meas = new SAXBuilder().build(new File(work, "init/ranges.xml")).getRootElement()
                    .getChild("pse_recipes").getChild("recipe").getChild("spec_definition").getChild("spec")
                    .getChild("measurement");
            // the last point's own value 0.2 is stored after the 0.1 range
            List reps = meas.getChildren("repeatability");
            assertEquals("0.2", ((Element) reps.get(reps.size() - 1)).getChildText("value"));
            // the closed 400-600 weight range keeps its own weight 1.0
            List weights = meas.getChildren("weight");
            assertEquals(2, weights.size());
            assertEquals("1.0", ((Element) weights.get(0)).getChildText("value"));
            assertEquals("2.0", ((Element) weights.get(1)).getChildText("value"));
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    @Test
    public void replacesSpecsAndRenamesIds() throws Exception {
        String userDir = System.getProperty("user.dir");
        File work = Files.createTempDirectory("psexml").toFile();
        new File(work, "init").mkdir();
        System.setProperty("user.dir", work.getPath());
        try {
            // The target holds a Delta spec and the source a TanPsi spec, so the measurement type
            // read afterwards shows which spec was kept.
            writeRecipe("recipes.xml", "FBER_FBE", ElliPt.DELTA);
            writeRecipe("source.xml", "S", ElliPt.TAN_PSI);
            File out = new File(work, "edited.xml");
            // The recipe files are named relative to init; the output is an absolute path outside
            // it.
            PseXMLManipulator m = new PseXMLManipulator("recipes.xml");
            assertTrue(m.changeSpecDefinition("source.xml", new String[] {"Delta", "Psi"}, out.getPath(),
                    null, null));

            Element recipe = new SAXBuilder().build(out).getRootElement().getChild("pse_recipes")
                    .getChild("recipe");
            // Both the recipe name and its spec_definition name are rewritten, the latter as the
            // recipe name followed by _spec_definition.
            assertEquals("MASER_MASE", recipe.getChildText("name"));
            assertEquals("MASER_MASE_spec_definition", recipe.getChild("spec_definition").getChildText("name"));
            List specs = recipe.getChild("spec_definition").getChildren("spec");
            // A single spec remains: the source's spec replaces the target's instead of being
            // added beside it.
            assertEquals(1, specs.size());
            Element meas = ((Element) specs.get(0)).getChild("measurement");
            assertEquals("TanPsi", meas.getChildText("type"));
            // the compacted repeatability ranges of the source spec come along
            assertEquals(2, meas.getChildren("repeatability").size());
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    @Test
    public void editedRecipeThatCannotBeWrittenIsReportedAsFailed() throws Exception {
        String userDir = System.getProperty("user.dir");
        File work = Files.createTempDirectory("psexml").toFile();
        new File(work, "init").mkdir();
        System.setProperty("user.dir", work.getPath());
        try {
            writeRecipe("recipes.xml", "R", ElliPt.DELTA);
            writeRecipe("source.xml", "S", ElliPt.TAN_PSI);
            // The folder "missing" is never created, so the write fails and changeSpecDefinition
            // must return false rather than throw.
            File out = new File(work, "missing/edited.xml");
            assertFalse(new PseXMLManipulator("recipes.xml").changeSpecDefinition("source.xml",
                    new String[] {"Delta", "Psi"}, out.getPath(), null, null));
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }
}
