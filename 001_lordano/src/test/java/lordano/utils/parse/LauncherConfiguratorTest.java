/*
 * Runs LauncherConfigurator.updateClasspath on a temporary launcher file by pointing its static
 * config and backup paths at it. The new jar must be appended to the existing class path entry
 * after a ';', with every other line kept, and the backup must hold the file as it was before.
 */
package lordano.utils.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The launcher file gets the class path of a loaded plug-in, as PluginLoader adds it. */
public class LauncherConfiguratorTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void classPathIsAddedAndTheRestOfTheFileKept() throws Exception {
    String n = System.getProperty("line.separator");
    // The header line holds a non-ASCII letter, and the writes and reads here use the default
    // charset, so the assertions expect that line back unchanged.
    String text = "# Réglages du lanceur" + n + "lax.class.path=lib/a.jar" + n
        + "lax.nl.current.vm=jre/bin/java" + n;
    File lax = dir.newFile("TFCompanion.lax");
    Files.write(lax.toPath(), text.getBytes(Charset.defaultCharset()));
    // The paths are static and shared, so they are saved here and restored in finally; otherwise
    // later tests would point at this temporary file.
    String config = LauncherConfigurator.configPath;
    String backup = LauncherConfigurator.backupPath;
    LauncherConfigurator.configPath = lax.getPath();
    LauncherConfigurator.backupPath = lax.getPath() + ".org";
    try {
      assertTrue(new LauncherConfigurator(true).updateClasspath(new String[] {"lib/b.jar"}));
    } finally {
      LauncherConfigurator.configPath = config;
      LauncherConfigurator.backupPath = backup;
    }
    assertEquals(text.replace("lib/a.jar", "lib/a.jar;lib/b.jar"),
        new String(Files.readAllBytes(lax.toPath()), Charset.defaultCharset()));
    assertEquals(text, new String(Files.readAllBytes(new File(lax.getPath() + ".org").toPath()),
        Charset.defaultCharset()));
  }
}
