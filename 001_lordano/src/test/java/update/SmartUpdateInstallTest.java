/*
 * Checks SmartUpdate's installing and downloading against local files and a loopback HTTP server,
 * both in headless mode. The first test builds an update.zip whose stored jar has one corrupted
 * byte, points SmartUpdate's static userDir field and the user.dir property at a temporary folder,
 * and expects readUpdate to throw with the launcher file left unchanged. The second serves a newer
 * VersionId and then an archive sent in two parts without a content length, and expects the
 * downloaded update.zip to match byte for byte.
 */
package update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.Version;
import lordano.utils.VersionId;

/**
 * Installing a local update.zip. The installer shows its progress dialog, so this needs a display,
 * and it works in user.dir, so it runs in a JVM of its own.
 */
public class SmartUpdateInstallTest {

  @Test
  public void damagedArchiveIsNotReportedAsInstalled() throws Exception {
    Handler.instance().setHeadlessMode(true);
    File install = Files.createTempDirectory("install").toFile();
    byte[] jar = "jar content".getBytes(StandardCharsets.UTF_8);
    File zip = new File(install, "update.zip");
    ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip));
    zout.putNextEntry(new ZipEntry("TFC_update.xml"));
    zout.write("<update><action><classpath><add> new.jar </add></classpath></action></update>"
        .getBytes(StandardCharsets.UTF_8));
    ZipEntry stored = new ZipEntry("new.jar");
    // A STORED entry keeps its bytes uncompressed in the archive, so the text can be found and
    // changed below; such an entry needs its size and CRC set before putNextEntry.
    stored.setMethod(ZipEntry.STORED);
    stored.setSize(jar.length);
    CRC32 crc = new CRC32();
    crc.update(jar);
    stored.setCrc(crc.getValue());
    zout.putNextEntry(stored);
    zout.write(jar);
    zout.close();
    // one byte of the stored jar is damaged, so its checksum no longer matches
    byte[] bytes = Files.readAllBytes(zip.toPath());
    // ISO-8859-1 maps each byte to exactly one char, so the string index equals the byte offset;
    // changing 'j' to 'J' there breaks the stored CRC.
    int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("jar content");
    bytes[at] = 'J';
    Files.write(zip.toPath(), bytes);
    File lax = new File(install, "TFCompanion.lax");
    // The launcher file holds one class path line; it is compared at the end to show the failed
    // install left it alone.
    Files.write(lax.toPath(), "lax.class.path=lax.jar\n".getBytes());

    // The private static userDir is read and set by reflection, and restored in the finally block
    // so later tests see its first value.
    Field dir = SmartUpdate.class.getDeclaredField("userDir");
    dir.setAccessible(true);
    Object oldDir = dir.get(null);
    String userDir = System.getProperty("user.dir");
    dir.set(null, install.getPath());
    System.setProperty("user.dir", install.getPath());
    try {
      new SmartUpdate(true).readUpdate();
      fail("a damaged update.zip must not install");
    } catch (LordaNoException expected) {
      // the class path of a failed update stays out of the launcher
    } finally {
      dir.set(null, oldDir);
      System.setProperty("user.dir", userDir);
    }
    assertEquals("lax.class.path=lax.jar\n", new String(Files.readAllBytes(lax.toPath())));
  }

  @Test
  public void downloadWithoutLengthIsReadToItsEnd() throws Exception {
    Handler.instance().setHeadlessMode(true);
    // 100000 bytes whose values cycle through 0 to 255 as the cast wraps, so a lost or repeated
    // part changes the content.
    byte[] body = new byte[100000];
    for (int i = 0; i < body.length; i++) body[i] = (byte) i;
    VersionId newer = new VersionId();
    newer.setYear(Version.Year + 1);
    // the update server as the proxy: a newer version, then the archive in two parts with no length
    HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    proxy.createContext("/", exchange -> {
      // A length of 0 makes HttpServer send the body chunked, with no Content-Length header.
      exchange.sendResponseHeaders(200, 0);
      OutputStream out = exchange.getResponseBody();
      // A path ending in VersionId gets a serialized VersionId one year newer than this build; any
      // other path gets the archive.
      if (exchange.getRequestURI().getPath().endsWith("VersionId")) {
        new ObjectOutputStream(out).writeObject(newer);
      } else {
        out.write(body, 0, 10000);
        out.flush();
        // The pause between the parts means the client reads only the first part before the rest
        // arrives.
        try { Thread.sleep(500); } catch (InterruptedException e) { }
        out.write(body, 10000, body.length - 10000);
      }
      out.close();
    });
    proxy.start();
    UpdateSettings settings = new UpdateSettings();
    settings.setHost("127.0.0.1");
    settings.setPort(proxy.getAddress().getPort());
    SmartUpdate updater = new SmartUpdate(false);
    updater.setSettings(settings);
    // update.zip is resolved against the working directory and deleted in the finally block.
    File zip = new File("update.zip");
    try {
      assertTrue(updater.readUpdate() && updater.isCompleted()); // as main checks it
      assertArrayEquals(body, Files.readAllBytes(zip.toPath()));
    } finally {
      proxy.stop(0);
      zip.delete();
      // The proxy properties are cleared in case the updater set them, so later code in this JVM
      // does not use the stopped server.
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
    }
  }
}
