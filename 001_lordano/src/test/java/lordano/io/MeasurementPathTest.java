package lordano.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Store.DbManager;
import lordano.core.Store.ObjectStore;
import lordano.utils.Handler;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.WorkFolder;
import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.procimg.ProcessImageReflUnaxis;

/**
 * Calibration against a reference sample and a measurement with the spectrometer, through
 * MeasManager and AvantesAdapter on the native stand-in (stubs/build-native.sh library). Without
 * a light_level file the stand-in sees the full lamp, so the measured reflectance is the
 * reference's, also when the integration time is adjusted between calibration and measurement.
 * The tests share MeasManager's calibration; in name order the first starts with none.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MeasurementPathTest {

    private static String userDir;

    private static final String RECIPE =
        "<recipe><attributes><calibration>true</calibration>"
        + "<advanced_calibration>first_step</advanced_calibration></attributes>"
        + "<filmstack><name>silicon_ref</name></filmstack>"
        + "<measurement><spec><measurement_param>Reflectance</measurement_param>"
        + "<variable><type>Wavelength</type><min>400</min><max>800</max><points>21</points></variable>"
        + "<fixed_variable><type>Angle</type><value>0</value></fixed_variable></spec>"
        + "<mes_conditions><integration_time>20</integration_time><max_integration_time>200</max_integration_time>"
        + "<number_averages>16</number_averages><boxcar_pixel_average>2</boxcar_pixel_average>"
        + "<pixel_group>1</pixel_group><variable_integration>VARIABLE</variable_integration>"
        + "<repeat_measurement>1</repeat_measurement></mes_conditions></measurement></recipe>";

    private static final String HARDWARE =
        "<hardware><connected>Simulated</connected><reflectometers><instrument><name>Simulated</name>"
        + "<adapter>lordano.io.AvantesAdapter</adapter><num_pixels>2048</num_pixels>"
        + "<max_intensity>16383</max_intensity><min_time>3</min_time><wavelength_calibration>"
        + "<coefficient>190.2</coefficient><coefficient>0.3815</coefficient><coefficient>-2.15E-5</coefficient>"
        + "</wavelength_calibration></instrument></reflectometers><ellipsometers/></hardware>";

    @BeforeClass
    public static void workFolder() throws Exception {
        // AvantesLib loads the libraries from the library folder of the working directory
        Assume.assumeTrue("native stand-in not built: stubs/build-native.sh " + AvantesLib.PATH,
                          new File(AvantesLib.PATH, "AS161.dll").exists());
        File lib = new File(AvantesLib.PATH);
        Handler.instance().setHeadlessMode(true);
        userDir = WorkFolder.enter();
        assertTrue(ConfigurationManager.instance().loadUserProfile("Administrator"));
        File init = new File(WorkFolder.get(), "init");
        init.mkdir();
        try (FileWriter w = new FileWriter(new File(init, "Hardware.xml"))) {
            w.write(HARDWARE);
        }
        DbManager.instance().closeStores();
        File db = new File(ObjectStore.defaultDir + "flm.db");
        ObjectStore store = new ObjectStore(db.getPath(), !db.exists(), ObjectStore.defaultDir + "flm.idx");
        FilmStack fs = silicon();
        fs.setName("silicon_ref");
        assertEquals(0, store.write("silicon_ref", fs, null));
        assertEquals(0, store.commit());
        assertEquals(0, store.close());
        assertTrue(lib.isDirectory());
    }

    @AfterClass
    public static void restore() {
        if (userDir == null)
            return;
        DbManager.instance().closeStores();
        System.setProperty("user.dir", userDir);
    }

    private static FilmStack silicon() {
        Tabular v = new Tabular();
        v.setName("void");
        v.initDefaultMaterial(new OptCnst(OptCnst.RI_O, 1.0, 0.0));
        Tabular si = new Tabular();
        si.setName("Si");
        si.initDefaultMaterial(new OptCnst(OptCnst.RI_O, 3.875, 0.018));
        return new FilmStack(v, si);
    }

    private static Document recipe(boolean variableIntegration) throws Exception {
        return new SAXBuilder(false).build(new StringReader(RECIPE.replace("VARIABLE", String.valueOf(variableIntegration))));
    }

    /** The recipe above for another quantity, calibration step and number of points. */
    private static Document recipe(String param, String step, int points, boolean variableIntegration) throws Exception {
        return new SAXBuilder(false).build(new StringReader(RECIPE.replace("VARIABLE", String.valueOf(variableIntegration))
            .replace("Reflectance", param).replace("first_step", step).replace(">21<", ">" + points + "<")));
    }

    /** The stand-in reads light_level in the folder the JVM runs in (the tests move only user.dir). */
    private static void light(String level) throws Exception {
        Files.write(new File("light_level").toPath(), level.getBytes());
    }

    /** The Modbus receptor passes a finished calculation to its listeners as it does a finished measurement. */
    @Test
    public void calculationDoneReachesTheReceptorsListeners() {
        ModbusCoupler.getReference().setProcessImage(new ProcessImageReflUnaxis());
        ModbusMeasurementReceptor receptor = new ModbusMeasurementReceptor();
        List<String> events = new ArrayList<String>();
        receptor.addPropertyChangeListener(evt -> events.add(evt.getPropertyName() + " " + evt.getNewValue()));
        receptor.actionCompleted(1, MeasurementInterface.ACTION_TYPE_MEASUREMENT);
        receptor.actionCompleted(2, MeasurementInterface.ACTION_TYPE_CALCULATION);
        assertEquals(Arrays.asList("measurement_done 1", "calculation_done 2"), events);
    }

    @Test
    public void halfTheLightIsHalfTheReflectanceBetweenCalibrationPoints() throws Exception {
        MeasManager mm = MeasManager.instance();
        Element sample = recipe("Reflectance", "first_step", 161, true).getRootElement().getChild("measurement");
        // measured before any calibration: aborted, then nothing to correct with
        assertNull(mm.measureSpectrum(sample));
        mm.measureSpectrum(sample);
        try {
            assertTrue(mm.doCalibration(recipe("Reflectance", "first_step", 21, false))); // the reference in the light
            light("0");
            assertTrue(mm.doCalibration(recipe("Reflectance", "second_step", 21, false))); // the dark step
            light("0.5");
            List data = mm.measureSpectrum(sample).getData();
            assertEquals(161, data.size()); // every 2.5 nm, four between calibration points
            FilmStack.Results res = new FilmStack.Results();
            for (int i = 0; i < data.size(); i++) {
                ElliPt pt = (ElliPt)data.get(i);
                double nm = pt.getWavelength().getValue(Wavelength.NM);
                silicon().evaluate(res, new Wavelength(Wavelength.NM, nm), new Angle(Angle.DEG, 0.0));
                assertEquals("at " + nm + " nm", 0.5, pt.getValue() / res.getReflectance_p(), 0.05);
            }
            // a transmittance calibration does not correct a Reflectance recipe (no reflectance
            // calibration was saved here)
            assertTrue(mm.doCalibration(recipe("Transmittance", "first_step", 21, false)));
            assertNull(mm.measureSpectrum(sample));
        } finally {
            new File("light_level").delete();
        }
    }

    @Test
    public void measuredReflectanceIsTheCalibrationReference() throws Exception {
        MeasManager mm = MeasManager.instance();
        assertNotNull(mm);
        assertTrue(mm.getAdapter() instanceof AvantesAdapter);
        assertTrue(mm.doCalibration(recipe(false)));

        Document recipe = recipe(true);
        ElliSpectrum spectrum = mm.measureSpectrum(recipe.getRootElement().getChild("measurement"));
        assertNotNull(spectrum);
        // the integration time was raised from 20 ms to bring the peak near full scale
        int time = Integer.parseInt(recipe.getRootElement().getChild("measurement")
                .getChild("mes_conditions").getChildTextTrim("integration_time"));
        assertTrue("integration time " + time, time > 20);

        FilmStack.Results res = new FilmStack.Results();
        List data = spectrum.getData();
        assertEquals(21, data.size());
        double sum = 0;
        for (int i = 0; i < data.size(); i++) {
            ElliPt pt = (ElliPt)data.get(i);
            double nm = pt.getWavelength().getValue(Wavelength.NM);
            silicon().evaluate(res, new Wavelength(Wavelength.NM, nm), new Angle(Angle.DEG, 0.0));
            // both in percent; single points carry the detector noise (a few percent in the blue)
            double ratio = pt.getValue() / res.getReflectance_p();
            assertEquals("at " + nm + " nm", 1.0, ratio, 0.06);
            sum += ratio;
        }
        assertEquals(1.0, sum / data.size(), 0.015);
    }

    @Test
    public void recipeBeyondTheLastPixelIsCalibratedAndMeasured() throws Exception {
        MeasManager mm = MeasManager.instance();
        // the last pixel sits at 881 nm, so the recipe's 900 nm lies beyond it
        String beyond = RECIPE.replace("<max>800</max>", "<max>900</max>").replace("VARIABLE", "false");
        // a reflectance calibration held from an earlier test would be kept (the headless question declines)
        assertTrue(mm.doCalibration(recipe("Transmittance", "first_step", 21, false)));
        assertTrue(mm.doCalibration(new SAXBuilder(false).build(new StringReader(beyond))));
        ElliSpectrum spectrum = mm.measureSpectrum(new SAXBuilder(false).build(new StringReader(beyond))
            .getRootElement().getChild("measurement"));
        List data = spectrum.getData();
        assertEquals(21, data.size());
        ElliPt last = (ElliPt)data.get(20);
        assertEquals(900.0, last.getWavelength().getValue(1), 1e-6);
        FilmStack.Results res = new FilmStack.Results();
        silicon().evaluate(res, new Wavelength(Wavelength.NM, 900.0), new Angle(Angle.DEG, 0.0));
        assertEquals(1.0, last.getValue() / res.getReflectance_p(), 0.06);
    }

    @Test
    public void transmittanceIsInPercentAndRepeatedReadingsKeepTheirScatter() throws Exception {
        MeasManager mm = MeasManager.instance();
        // without a filmstack the transmittance reference is 100 %
        String open = RECIPE.replace("<filmstack><name>silicon_ref</name></filmstack>", "")
            .replace("Reflectance", "Transmittance").replace("VARIABLE", "false");
        try {
            assertTrue(mm.doCalibration(new SAXBuilder(false).build(new StringReader(open))));
            light("0");
            assertTrue(mm.doCalibration(new SAXBuilder(false).build(new StringReader(open.replace("first_step", "second_step")))));
            light("0.5");
            Element sample = new SAXBuilder(false).build(new StringReader(open.replace(
                "<repeat_measurement>1<", "<repeat_measurement>4<"))).getRootElement().getChild("measurement");
            List data = mm.measureSpectrum(sample).getData();
            assertEquals(21, data.size());
            for (int i = 0; i < data.size(); i++) {
                ElliPt pt = (ElliPt)data.get(i);
                String at = "at " + pt.getWavelength().getValue(Wavelength.NM) + " nm";
                assertEquals(at, 50.0, pt.getValue(), 5.0);
                // the readings' own scatter, in percent as the values
                assertTrue(at + ": sd " + pt.getSD(), pt.getSD() > 0.0 && pt.getSD() < 5.0);
            }
        } finally {
            new File("light_level").delete();
        }
    }
}
