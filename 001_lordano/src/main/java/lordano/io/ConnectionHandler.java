package lordano.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Category;

/**
 * Serves one connection accepted by DataSourceServer. On the data port it reads transmissions,
 * each made of three text lines (UTF-8) - the data name, the command string (may be empty) and
 * the number of data bytes - followed by that many bytes of measurement data; every transmission
 * is queued and announced with DATA_RECEIVED. On the results port it writes every queued result
 * as one line. The connection ends when the client closes it.
 */
public class ConnectionHandler extends Thread {
    static Category log = Category.getInstance(ConnectionHandler.class.getName());

    /** milliseconds between two looks at the results queue */
    static int POLL_TIME = 200;
    private Socket socket;

    public ConnectionHandler(Socket socket) {
        super("DataServer connection " + socket.getRemoteSocketAddress());
        this.socket = socket;
        setDaemon(true);
    }

    public void run() {
        DataSourceServer server = DataSourceServer.instance();
        try {
            if (server.readerSocket != null && socket.getLocalPort() == server.readerSocket.getLocalPort())
                readData(server);
            else
                sendResults(server);
        } catch (EOFException e) {
            log.info("Connection closed by the client");
        } catch (IOException e) {
            log.error("Problem on the data server connection", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                log.error("Problem closing the connection", e);
            }
        }
    }

    private void readData(DataSourceServer server) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        String name;
        while ((name = readLine(in)) != null) {
            String command = readLine(in);
            String length = readLine(in);
            if (command == null || length == null)
                throw new EOFException("Transmission ends in its header");
            int size;
            try {
                size = Integer.parseInt(length.trim());
                if (size < 0)
                    throw new NumberFormatException();
            } catch (NumberFormatException e) {
                server.addResults(ResultsMessageCreator.createErrorDataString(name, 1, "Invalid data length: " + length));
                return;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int left = size; left > 0; ) {
                int n = in.read(chunk, 0, Math.min(chunk.length, left));
                if (n == -1)
                    throw new EOFException("Transmission ends in its data");
                buffer.write(chunk, 0, n);
                left -= n;
            }
            byte[] data = buffer.toByteArray();
            server.dataQueue.add(new TransmissionData(name.trim(), command.trim(), data));
            log.info("Received " + name + " (" + size + " bytes)");
            server.firePropertyChange(DataSourceServer.DATA_PROPERTY, false, true);
        }
    }

    /** A line ended by LF (a CR before it is dropped); null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            line.write(c);
        if (c == -1 && line.size() == 0)
            return null;
        String s = line.toString("UTF-8");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private void sendResults(DataSourceServer server) throws IOException {
        socket.setSoTimeout(POLL_TIME);
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        while (true) {
            String result;
            while ((result = server.getResults()) != null) {
                out.write((result + "\n").getBytes("UTF-8"));
                out.flush();
            }
            try {
                // Anything the client sends here is ignored; the end of its stream ends the loop.
                if (in.read() == -1)
                    return;
            } catch (SocketTimeoutException e) {
                // nothing from the client: look at the queue again
            }
        }
    }
}
