/*
 * Runs the hardware-configuration controller against the native library under AvantesLib.PATH, and
 * is skipped when AS161.dll is absent there. It copies the project's work/init/Hardware.xml into a
 * fresh work folder and loads it. It then lists the Channel 0 device, checks the element built for
 * it and creates a configuration from it. Next it edits min_time through SpectrometerTableModel
 * and saves. Reloading from disk must show both the edit and the new configuration. user.dir is
 * restored once, after the class.
 */
package lordano.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Test;

import lordano.io.AvantesLib;
import lordano.utils.Handler;
import lordano.utils.config.WorkFolder;
import lordano.utils.table.SpectrometerTableModel;

/**
 * Configure Hardware on the native stand-in (stubs/build-native.sh library): the connected
 * spectrometer is listed and opened, a configuration is created from it with its number of pixels,
 * serial number and wavelength coefficients, and a value edited in the
 * settings table is saved to init/Hardware.xml.
 */
public class HdwConfigCntlTest {

    /**
     * Static so AfterClass can restore it; it stays null if the test is skipped before the work
     * folder is entered.
     */
    private static String userDir;

    @AfterClass
    public static void restore() {
        if (userDir != null)
            System.setProperty("user.dir", userDir);
    }

    @Test
    public void connectedSpectrometerMakesAConfigurationAndEditsAreSaved() throws Exception {
        Assume.assumeTrue("native stand-in not built: stubs/build-native.sh " + AvantesLib.PATH,
                          new File(AvantesLib.PATH, "AS161.dll").exists());
        Handler.instance().setHeadlessMode(true);
        userDir = WorkFolder.enter();
        new File(WorkFolder.get(), "init").mkdir();
        // userDir is the original directory, so the template comes from the project;
        // REPLACE_EXISTING lets reruns overwrite the copy.
        Files.copy(new File(userDir, "work/init/Hardware.xml").toPath(),
                   new File(WorkFolder.get(), "init/Hardware.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        HdwConfigCntl cntl = HdwConfigCntl.getInstance();
        assertTrue(cntl.loadProperties());

        // The result maps channel names to arrays of device serial numbers.
        String[] devices = (String[]) cntl.getAvailableHardware("test").get("Channel 0");
        assertEquals("SIM0000001", devices[0]);
        Element hardware = cntl.getSelectedHardware("Channel 0", devices[0]);
        assertNotNull(hardware);
        assertEquals("2048", hardware.getChildTextTrim("num_pixels"));
        assertEquals("SIM0000001", hardware.getChildTextTrim("SerialNumber"));
        // Five coefficients, of which the last two are zero.
        assertEquals("[190.2, 0.3815, -2.15E-5, 0.0, 0.0]", String.valueOf(
                cntl.getChildrenContentList(hardware, "wavelength_calibration", "coefficient")));
        // Named "Copy" under reflectometers; after the reload it is found by name and its adapter
        // is checked.
        assertNotNull(cntl.createNewConfiguration("reflectometers", "Copy", hardware));

        SpectrometerTableModel model = new SpectrometerTableModel();
        model.setHardwareData(hardware);
        // The existing "Simulated" configuration is the one the edit below changes.
        model.setConfigData(cntl.getNamedElement(null, "Simulated"));
        for (int r = 0; r < model.getRowCount(); r++) {
            // Column 0 holds the setting name and column 2 its value; min_time is set to 5.
            if (model.getValueAt(r, 0).equals("min_time"))
                model.setValueAt("5", r, 2);
            if (model.getValueAt(r, 0).equals("wavelength_calibration")) {
                // Coefficients are shown as one joined string with the zero terms dropped, and the
                // cell is read-only.
                assertEquals("190.2, 0.3815, -2.15E-5", model.getValueAt(r, 2));
                assertFalse(model.isCellEditable(r, 2));
            }
        }
        assertTrue(cntl.saveXMLData(null));

        // Reloading checks the saved file rather than the in-memory elements.
        assertTrue(cntl.loadProperties());
        assertEquals("5", cntl.getNamedElement(null, "Simulated").getChildTextTrim("min_time"));
        assertEquals("lordano.io.AvantesAdapter", cntl.getNamedElement(null, "Copy").getChildTextTrim("adapter"));
    }
}
