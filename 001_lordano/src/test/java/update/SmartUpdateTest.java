/*
 * Runs SmartUpdate against an UpdateServer over a temporary folder, reached through UpdateSettings
 * on loopback. publish writes a serialized VersionId and a small update archive at the paths of
 * the version URL and the configured web URL, so the server can answer both; updater builds a
 * fresh SmartUpdate for each test. The tests check which URLs the server saw, the log message when
 * versions match, and how parseUpdaterAction and parseLax add a class-path entry to a launcher
 * file. setUp and tearDown give each test its own server and folder and clear the proxy properties
 * afterwards.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.Version;
import lordano.utils.VersionId;
import updateserver.UpdateServer;

/**
 * The updater against the update server replacement on loopback, reached as the proxy of the
 * UpdateSettings. Runs headless: dialogs are answered as closed.
 */
public class SmartUpdateTest {

  /**
   * The path of this URL places the version file under serverDir, and the whole URL is what the
   * server records as its first request.
   */
  private static final String VERSION_URL = "http://www.acme.example/html/download/update/VersionId";
  private File tmp;
  private File serverDir;
  private UpdateServer server;
  private String webUrl;

  @Before
  public void setUp() throws Exception {
    tmp = Files.createTempDirectory("smartupdate").toFile();
    serverDir = new File(tmp, "server");
    // Port 0 lets the server pick a free port, which updater reads back through getPort.
    server = new UpdateServer(serverDir, 0);
    server.start();
    // The "web" entry of the application configuration is the archive URL the updater requests
    // after the version.
    webUrl = Handler.instance().getApplicationConfig().getProperty("web");
  }

  @After
  public void tearDown() {
    server.stop();
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    delete(tmp);
  }

  private static void delete(File f) {
    File[] files = f.listFiles();
    for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
    f.delete();
  }

  /** Serves a VersionId built the given number of years after this build, and the archive. */
  private File publish(int yearsLater) throws Exception {
    // The URL path is appended to serverDir, so the server's file tree mirrors the requested
    // paths.
    File vid = new File(serverDir, new URL(VERSION_URL).getPath());
    vid.getParentFile().mkdirs();
    VersionId id = new VersionId();
    // yearsLater 1 publishes a newer build; 0 gives the same year as this build, which
    // equalVersionReportsNoUpdate relies on.
    id.setYear(Version.Year + yearsLater);
    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(vid));
    out.writeObject(id);
    out.close();
    File zip = new File(serverDir, new URL(webUrl).getPath());
    zip.getParentFile().mkdirs();
    ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip));
    zout.putNextEntry(new ZipEntry("TFC_update.xml"));
    zout.write("<update><action><classpath><add> new.jar </add></classpath></action></update>"
        .getBytes(StandardCharsets.UTF_8));
    // The archive holds an empty library/new.jar while the XML names new.jar; the launcher line
    // expected below carries library/new.jar.
    zout.putNextEntry(new ZipEntry("library/new.jar"));
    zout.close();
    return zip;
  }

  private SmartUpdate updater() {
    UpdateSettings settings = new UpdateSettings();
    settings.setHost("127.0.0.1");
    settings.setPort(server.getPort());
    SmartUpdate updater = new SmartUpdate(false);
    updater.setSettings(settings);
    return updater;
  }

  @Test
  public void newerUpdateIsFoundDownloadedAndItsClassPathApplied() throws Exception {
    File zip = publish(1);
    SmartUpdate updater = updater();
    // as main: the server's version against this build, then readUpdate downloads
    assertTrue(updater.getVersionId().getBuildDate().after(Version.getBuildDate()));
    try {
      updater.readUpdate();
    } catch (LordaNoException headless) {
      // headless the download stops at its progress dialog, after the archive was requested
    }
    // Exactly two requests in this order: first the version, then the archive.
    assertEquals(Arrays.asList(VERSION_URL, webUrl), server.getRequests());

    // installing update.zip: the class-path action of its TFC_update.xml goes into the launcher
    File install = new File(tmp, "install");
    install.mkdirs();
    Files.copy(zip.toPath(), new File(install, "update.zip").toPath());
    File lax = new File(install, "TFCompanion.lax");
    Files.write(lax.toPath(), "# launcher\nlax.class.path=lax.jar\nlax.main.class=Main\n".getBytes());
    String userDir = System.getProperty("user.dir");
    System.setProperty("user.dir", install.getPath());
    try {
      String classPath = new parseUpdaterAction("TFC_update.xml").getClasspathAddAction();
      // The ADD is applied twice and both calls return true, yet the expected file holds the entry
      // once, so a repeated ADD must not duplicate it.
      assertTrue(new parseLax().processAction(parseLax.ADD, "lax.class.path=", classPath));
      assertTrue(new parseLax().processAction(parseLax.ADD, "lax.class.path=", classPath));
    } finally {
      System.setProperty("user.dir", userDir);
    }
    // Other lines and their order stay as they were; the new entry is joined to the old one with
    // ";".
    assertEquals("# launcher\nlax.class.path=lax.jar;library/new.jar\nlax.main.class=Main\n",
        new String(Files.readAllBytes(lax.toPath())));
  }

  @Test
  public void equalVersionReportsNoUpdate() throws Exception {
    publish(0);
    StringWriter log = new StringWriter();
    WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
    Logger.getRootLogger().addAppender(appender);
    try {
      // With equal versions the server sees only the version request, and the updater logs that no
      // new build is available.
      updater().processUpdate();
    } finally {
      Logger.getRootLogger().removeAppender(appender);
    }
    assertTrue(log.toString().contains("No new build is available"));
    assertEquals(Collections.singletonList(VERSION_URL), server.getRequests());
  }

  @Test
  public void launcherWithoutTheKeyIsLeftAlone() throws Exception {
    File lax = new File(tmp, "TFCompanion.lax");
    Files.write(lax.toPath(), "lax.main.class=Main\n".getBytes());
    String userDir = System.getProperty("user.dir");
    System.setProperty("user.dir", tmp.getPath());
    try {
      // Without a lax.class.path= line the action returns false and the file stays byte for byte
      // the same.
      assertFalse(new parseLax().processAction(parseLax.ADD, "lax.class.path=", ";library/new.jar"));
    } finally {
      System.setProperty("user.dir", userDir);
    }
    assertEquals("lax.main.class=Main\n", new String(Files.readAllBytes(lax.toPath())));
  }
}
