// Stand-in for the instrument's measurement server (the host that runs the acquisition routines, not reachable
// from here), which the dynamic batch reaches through lordano.io.DataSourceClient. It listens on loopback and reads
// the requests of tcp.horiba.HoribaMessageCreator; it answers them as tcp.horiba.HoribaMessageReader reads them.
// Each message: int byte count, int type, body (big-endian, strings as DataOutputStream.writeUTF writes them).
// Type 0, routine list: answered with the names of its data files. Type 1, acquisition of a routine: answered with
// long time ID, error text ("" on success), int count and count x (wavelength nm, Psi, Delta degrees) as doubles,
// read from the data file of that name, or else from the next data file in turn. A data file holds a measured
// spectrum in plain columns "wavelength psi delta"; lines that do not start with a number are skipped.
package measserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MeasurementServer implements Runnable {

  private final ServerSocket server;
  private final File[] files;
  private int next;

  /** Port 0 takes a free port. */
  public MeasurementServer(int port, File... files) throws IOException {
    this.files = files;
    server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** Serves in a background thread until stop. */
  public void start() {
    Thread t = new Thread(this, "MeasurementServer");
    t.setDaemon(true);
    t.start();
  }

  public void stop() throws IOException {
    server.close();
  }

  /** Serves one client after another until the server socket is closed. */
  public void run() {
    while (!server.isClosed()) {
      try (Socket s = server.accept()) {
        serve(new DataInputStream(new BufferedInputStream(s.getInputStream())),
            new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
      } catch (IOException e) {
        System.out.println("MeasurementServer: " + e);
      }
    }
  }

  private void serve(DataInputStream in, DataOutputStream out) throws IOException {
    while (true) {
      byte[] msg;
      try {
        msg = new byte[in.readInt()];
        in.readFully(msg);
      } catch (EOFException e) {
        return; // the client closed the connection
      }
      DataInputStream m = new DataInputStream(new ByteArrayInputStream(msg));
      int type = m.readInt();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      DataOutputStream w = new DataOutputStream(body);
      w.writeInt(type);
      if (type == 0) {
        System.out.println("MeasurementServer: routine list");
        w.writeInt(files.length);
        for (File f : files)
          w.writeUTF(f.getName());
      } else if (type == 1) {
        String routine = m.readUTF();
        File f = null;
        for (File g : files)
          if (g.getName().equals(routine))
            f = g;
        if (f == null)
          f = files[next++ % files.length];
        System.out.println("MeasurementServer: acquisition of "
            + (routine.length() > 40 ? routine.substring(0, 40) + "..." : routine) + ", answered with " + f);
        w.writeLong(System.currentTimeMillis());
        try {
          List<double[]> points = read(f);
          w.writeUTF("");
          w.writeInt(points.size());
          for (double[] p : points)
            for (double d : p)
              w.writeDouble(d);
        } catch (IOException | RuntimeException e) {
          w.writeUTF("Cannot read " + f + ": " + e);
          w.writeInt(0);
        }
      } else {
        continue; // HoribaMessageCreator makes no other type
      }
      out.writeInt(body.size());
      body.writeTo(out);
      out.flush();
    }
  }

  /** wavelength, Psi, Delta of each line that starts with a number */
  private static List<double[]> read(File f) throws IOException {
    List<double[]> points = new ArrayList<double[]>();
    for (String line : Files.readAllLines(f.toPath())) {
      String[] col = line.trim().split("[\\s,;]+");
      if (col[0].matches("[-+]?\\.?\\d.*"))
        points.add(new double[] {Double.parseDouble(col[0]), Double.parseDouble(col[1]), Double.parseDouble(col[2])});
    }
    return points;
  }

  /** MeasurementServer port file... */
  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      System.err.println("usage: java measserver.MeasurementServer port spectrum-file...");
      System.exit(1);
    }
    File[] files = Arrays.stream(args).skip(1).map(File::new).toArray(File[]::new);
    MeasurementServer server = new MeasurementServer(Integer.parseInt(args[0]), files);
    System.out.println("MeasurementServer on " + server.server.getInetAddress().getHostAddress() + ":" + server.getPort()
        + " serving " + files.length + " spectra");
    server.run();
  }
}
