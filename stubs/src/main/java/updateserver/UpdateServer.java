// Stand-in for the vendor's update web server (not reachable from here): serves the files of a local
// folder, e.g. html/download/update/VersionId and html/download/update/update.zip, bound to loopback only.
// The updater reaches it as its HTTP proxy, so a request carries the full URL; only its path is used.
package updateserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

  private final File root;
  private final HttpServer server;
  private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

  /** Port 0 takes a free port. */
  public UpdateServer(File root, int port) throws IOException {
    this.root = root.getCanonicalFile();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** The request targets as received, e.g. "http://www.acme.example/html/download/update/VersionId". */
  public List<String> getRequests() {
    return requests;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      URI uri = exchange.getRequestURI();
      requests.add(uri.toString());
      System.out.println("UpdateServer: " + exchange.getRequestMethod() + " " + uri);
      File f = new File(root, uri.getPath() == null ? "" : uri.getPath()).getCanonicalFile();
      if (!"GET".equals(exchange.getRequestMethod()) || !f.toPath().startsWith(root.toPath()) || !f.isFile()) {
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
        return;
      }
      exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
      exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, f.length());
      OutputStream out = exchange.getResponseBody();
      Files.copy(f.toPath(), out);
      out.close();
    } finally {
      exchange.close();
    }
  }

  /** UpdateServer folder [port] */
  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.err.println("usage: java updateserver.UpdateServer folder [port]");
      System.exit(1);
    }
    UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
    server.start();
    System.out.println("UpdateServer serving " + server.root + " on "
        + server.server.getAddress().getAddress().getHostAddress() + ":" + server.getPort());
  }
}
