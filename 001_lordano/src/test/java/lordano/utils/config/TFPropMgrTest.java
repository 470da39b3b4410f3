/*
 * Checks that TFPropMgr reads settings files and supplies built-in values when a file is absent.
 * One test reloads a temporary file after a value is saved and checks that the reloaded object
 * becomes the current configuration. The other checks that the shipped settings preload a material
 * that exists in the shipped material folder.
 */
package lordano.utils.config;

import static org.junit.Assert.*;

import java.io.File;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TFPropMgrTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void savedPropertyIsReadBack() {
        // A fresh temporary folder per test, so settings.xml does not exist at the start.
        String path = new File(dir.getRoot(), "settings.xml").getPath();
        TFPropMgr mgr = TFPropMgr.instance();
        // no file yet: the built-in value
        TFProperties props = mgr.getReloadConfig(path);
        // With no file yet, the built-in maximum wavelength is 800.
        assertEquals("800", props.getProperty(TFProperties.MAX_WAVELENGTH, false).getValue());

        // Adds unit/max_wavelength = 950 and saves it. Reloading from the same path shows the
        // value was written there.
        props.addElement(null, new Element("unit").addContent(new Element("max_wavelength").setText("950")));
        props.saveProperties(null);

        TFProperties reloaded = mgr.getReloadConfig(path);
        // Reloading builds a new object, and getConfig(null) then returns that reloaded one.
        assertNotSame(props, reloaded);
        assertSame(reloaded, mgr.getConfig(null));
        ConfigVariable max = reloaded.getProperty(TFProperties.MAX_WAVELENGTH, false);
        assertEquals("950", max.getValue());
        // A value read from the file is not flagged as the default.
        assertFalse(max.isDefault());
    }

    @Test
    public void shippedSettingsPreloadSiliconFromMaterialFolder() {
        TFProperties props = TFPropMgr.instance().getReloadConfig("work/init/TFProperties.xml");
        assertEquals("material", props.getProperty(TFProperties.PRELOAD_SOURCE, false).getValue());
        String name = props.getProperty(TFProperties.PRELOAD_NAME, false).getValue();
        // The preload name must be a file in work/material, as must Void.mat.
        assertTrue(new File("work/material", name).isFile());
        assertTrue(new File("work/material", "Void.mat").isFile());
    }
}
