/*
 * Runs the PSE thickness-error estimate end to end through the shared PseWizardCntl singleton.
 * prepare clears the controller and builds a one-layer oxide stack with its thickness flagged for
 * calculation. It adds a thickness sweep with a 5 A constraint and a Delta/Psi spectrum with a
 * flat repeatability, validates the setup and returns an ErrorCalculation that has not run yet.
 * The tests run it and read the per-point estimates and split metrics, the batch CSV files written
 * from the table models, and a recipe reloaded from XML and the filmstack store. Tests that write
 * files point user.dir at a temporary or work folder and restore it in finally.
 */
package lordano.pse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.NoDispRI;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.core.Store.DbManager;
import lordano.core.Store.ObjectStore;
import lordano.utils.Handler;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.WorkFolder;
import lordano.utils.parse.PseDataParser;

/**
 * PSE runs as the wizard drives them: 1000 A of oxide on silicon, Delta and Psi from 400 to
 * 800 nm at 70 degrees with normal noise, the oxide thickness refitted (monte-carlo estimate).
 */
public class PseEstimationTest {

    /** sets up the controller for a run with the given Delta/Psi error and thickness points */
    static PseWizardCntl.ErrorCalculation prepare(double error, int points) {
        // instance returns one shared controller, so clearAll must run first to drop the stack,
        // variables and specs an earlier test left behind.
        PseWizardCntl c = PseWizardCntl.instance();
        c.clearAll();
        // Ambient index 1.0 and substrate 3.875+0.018i; the only layer added is the 1000 A film of
        // index 1.46, so layer 0 below is that film.
        FilmStack fs = new FilmStack(new NoDispRI(1.0, 0.0), new NoDispRI(3.875, 0.018));
        fs.addLayer(new Homogen(new NoDispRI(1.46, 0.0), 1000.0));
        c.setFilmstack(fs);
        Parameter d = c.getFilmstack().getLayer(0).getThicknessParam();
        // The thickness is flagged before getCalcNames is read, and the first entry of that list
        // is used as its variable name.
        d.setCalculate(true);
        String name = (String) c.getFilmstack().getCalcNames().get(0);
        Variable var = new Variable(name);
        var.setMinValue(1000.0, 0);
        var.setMaxValue(1100.0, 0);
        // With 1 point the sweep has a single thickness; with 2 it covers 1000 and 1100, which the
        // batch test reads back as row 1.
        var.numPoints = points;
        c.getResultConditions().addVariable(var);
        c.getResultConditions().setAbsolute(true);
        // 5.0 is the thickness specification that the split metric is judged against; at low noise
        // every point must meet it.
        c.getResultConditions().addCalcParameter(d, 5.0);
        c.getCalcConditions().setEstimateType(30);
        // The number of noisy trial fits that go into each estimate.
        c.getCalcConditions().setTrials(20);

        Variable wl = new Variable("Wavelength");
        wl.setMinValue(400.0, Wavelength.NM);
        wl.setMaxValue(800.0, Wavelength.NM);
        // 21 wavelengths over 400-800 nm gives a 20 nm step, and each error array below is sized
        // from this count.
        wl.numPoints = 21;
        Variable aoi = new Variable("Angle");
        aoi.setMinValue(70.0, Angle.DEG);
        // Min and max are equal, so the spectrum has a single 70 degree angle.
        aoi.setMaxValue(70.0, Angle.DEG);
        HashMap errors = new HashMap();
        // A raw map keyed by quantity name, with each quantity given its own repeatability of one
        // constant value, e.g. 0.01 at all 21 wavelengths in the low-noise run.
        for (String q : new String[] {"Delta", "Psi"}) {
            PolynomRepeatability rep = new PolynomRepeatability();
            double[] sd = new double[wl.numPoints];
            java.util.Arrays.fill(sd, error);
            rep.addSpectralDependence(sd);
            errors.put(q, rep);
        }
        c.addSpecToDefinition(wl, aoi, new String[] {"Delta", "Psi"}, errors);
        // Validation has to pass before prepareCalculations; the StringBuffer of messages is
        // discarded.
        assertTrue(c.validateBeforeCalculation(new StringBuffer()));
        return c.prepareCalculations();
    }

    @Test
    public void thicknessSpreadGrowsWithNoise() {
        // low is run before high is prepared, since each prepare call clears and refills the same
        // controller.
        PseWizardCntl.ErrorCalculation low = prepare(0.01, 1);
        low.run();
        PseWizardCntl.ErrorCalculation high = prepare(0.5, 1);
        high.run();
        assertTrue(low.getResults().isCompleted());
        double small = low.getResults().getEstimate(0, 0);
        double large = high.getResults().getEstimate(0, 0);
        assertTrue("spread " + small, small > 0.0);
        // A 50-fold larger Delta/Psi error (0.01 to 0.5) must give at least a tenfold larger
        // thickness spread at point 0.
        assertTrue(small + " vs " + large, large > 10 * small);
        // the small spread meets the 5 A specification at every point
        assertEquals(100.0, low.getSplitMetrics()[0], 0.0);
    }

    @Test
    public void batchWritesMetricsAndResults() throws Exception {
        String userDir = System.getProperty("user.dir");
        File work = Files.createTempDirectory("pse").toFile();
        // With user.dir redirected, the writer and saveBatchResult put their files under
        // simulation/batch in the temporary folder.
        System.setProperty("user.dir", work.getPath());
        try {
            PseWizardCntl c = PseWizardCntl.instance();
            PseWizardCntl.ErrorCalculation calc = prepare(0.05, 2);
            calc.run();
            // as the calculation page and the batch runner do
            CalcResultTableModel results = new CalcResultTableModel(calc.getResults());
            // currentUpdate fills rows from the completed results; with two thickness points the
            // last row index is 1.
            results.currentUpdate();
            assertEquals(1, results.getLastUpdatedRow());
            MetricResultsTableModel metrics = new MetricResultsTableModel();
            metrics.setData(calc.getSplitMetrics());
            c.setMetricsTableModel(metrics);
            // saveBatchResult is called only after both models are set on the controller, and the
            // writer is handed the metrics model back from it.
            c.setResultsTableModel(results);
            BatchMetricsWriter writer = new BatchMetricsWriter();
            writer.appendToFile("R1", c.getMetricsTableModel());
            writer.closeFile();
            assertTrue(c.saveBatchResult("R1"));

            String text = new String(Files.readAllBytes(
                    new File(work, "simulation/batch/BatchMetrics.csv").toPath()));
            assertTrue(text, text.startsWith("Recipe: R1"));
            assertTrue(text, text.contains("Global,100.00"));
            // the analyzer reads the batch results back
            PseDataContainer data = new PseDataParser(new File(work, "simulation/batch/R1_batch.csv")).parseData();
            assertEquals(2, data.getData().length);
            // Row 1, variable 0 is the second sweep point, the 1100 A maximum.
            assertEquals(1100.0, data.getVarValues()[1][0], 1e-9);
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    @Test
    public void recipeSpecDoesNotBoundTheTrialFits() throws Exception {
        Handler.instance().setHeadlessMode(true);
        // enter returns the previous user.dir, which is restored in finally.
        String userDir = WorkFolder.enter();
        try {
            assertTrue(ConfigurationManager.instance().loadUserProfile("Administrator"));
            // the wizard's Save Recipe writes the run as a recipe of init/pse.xml (spec 5 A)
            PseWizardCntl c = PseWizardCntl.instance();
            prepare(0.05, 2);
            c.getFilmstack().setName("pse oxide");
            new File(WorkFolder.get(), "init").mkdir();
            PseXMLBuilder builder = new PseXMLBuilder("pse.xml", "R");
            // The first save starts pse.xml anew; the second, with a fresh file off, appends R2,
            // so the names list R then R2 in that order.
            builder.setFreshFile(true);
            builder.saveXML(4, c.getDefinition(), c.getResultConditions(), "pse oxide", c.getCalcConditions());
            // a second recipe, added rather than overwriting (the question answered Cancel), is listed too
            builder.setFreshFile(false);
            builder.setRecipeName("R2");
            builder.saveXML(4, c.getDefinition(), c.getResultConditions(), "pse oxide", c.getCalcConditions());
            assertArrayEquals(new String[] {"R", "R2"}, new PseProperties().getNames(PseProperties.RECIPE_NAMES));
            // its filmstack in the store, written as a registered copy's DbManager does
            DbManager dbm = DbManager.instance();
            // The store is created only when it is absent, so a rerun in the same work folder does
            // not fail on createDB.
            if (!dbm.isStoreExist(DbManager.FILMSTACK, null))
                assertTrue(dbm.createDB(DbManager.FILMSTACK, null));
            ObjectStore store = new ObjectStore(ObjectStore.defaultDir + "flm.db", false,
                    ObjectStore.defaultDir + "flm.idx");
            // Stored under the same name given to the stack and passed to the recipe; each store
            // call returns 0 on success.
            assertEquals(0, store.write("pse oxide", c.getFilmstack(), ""));
            assertEquals(0, store.commit());
            assertEquals(0, store.close());
            dbm.closeStores();

            // as PSE Batch runs a recipe
            c.clearAll();
            // The return value is ignored; the constraint assertion that follows shows the recipe
            // was applied to the shared controller.
            new PseProperties().getRecipeObject("R", PseProperties.RECIPE);
            assertEquals(5.0, c.getResultConditions().getConstraintValue("1_Thickness"), 0.0);
            PseWizardCntl.ErrorCalculation calc = c.prepareCalculations();
            calc.run();
            // Both thickness points must yield a positive estimate.
            for (int p = 0; p < 2; p++)
                assertTrue("estimate " + calc.getResults().getEstimate(p, 0), calc.getResults().getEstimate(p, 0) > 0.0);
        } finally {
            DbManager.instance().closeStores();
            System.setProperty("user.dir", userDir);
        }
    }
}
