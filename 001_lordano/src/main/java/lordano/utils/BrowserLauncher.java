package lordano.utils;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;

import org.apache.log4j.Category;

/**
 * Opens the URL set by setURL in the desktop browser; run it in its own thread. In headless mode
 * the URL is only logged.
 */
public class BrowserLauncher implements Runnable {
  private static Category logger = Category.getInstance(BrowserLauncher.class.getName());

  public static final String purchaseURL = "http://www.vendor.example/html/purchase.html";

  private static String s_url;

  public static synchronized void setURL(String url) {
    s_url = url;
  }

  public void run() {
    String url;
    synchronized (BrowserLauncher.class) {
      url = s_url;
    }
    if (url == null) return;
    if (GraphicsEnvironment.isHeadless() || Handler.instance().isHeadlessMode()
        || !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      logger.info("No browser available, URL: " + url);
      return;
    }
    try {
      Desktop.getDesktop().browse(new URI(url));
    } catch (Exception e) {
      logger.error("Problem opening browser for " + url, e);
    }
  }
}
