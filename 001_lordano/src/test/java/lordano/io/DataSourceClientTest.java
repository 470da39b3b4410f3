/*
 * Plays a measurement server on a loopback socket against the DataSourceClient singleton. It
 * checks each request frame's length and type and answers with Reply frames, each a length
 * followed by a type and a body. The replies must come back through ClientDataHandler's receptor
 * as TCPByteMessage objects, received on another thread and collected in a blocking queue. One
 * test checks that the client ends when the server closes, and another lists the image folder set
 * in the cache.
 */
package lordano.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.Wavelength;
import lordano.ui.controls.TFCDataSource;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;

/**
 * The client asks a measurement server on loopback (played by the test) for its routines and an
 * acquisition, as the dynamic batch does through ClientDataHandler, and hands the replies on.
 */
public class DataSourceClientTest {

    @Test(timeout = 30000)
    public void routineListAndAcquisitionReachTheReceptor() throws Exception {
        // The receptor is called off the test thread, so a blocking queue passes the messages
        // over. poll then waits at most 10 s and returns null if nothing arrives.
        final BlockingQueue<TCPByteMessage> received = new LinkedBlockingQueue<TCPByteMessage>();
        ClientDataHandler handler = ClientDataHandler.getInstance();
        handler.setReceptor(new DataReceptor() {
            public void receiveData(Object message, String messageName) {
                received.add((TCPByteMessage) message);
            }
        });
        DataSourceClient client = DataSourceClient.instance();
        // Port 0 takes any free port, with a backlog of one connection on the loopback address
        // only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            client.setHost("localhost");
            client.setPort(server.getLocalPort());
            assertTrue(client.startClient());
            // accept is called only after startClient, and the backlog of one holds the client's
            // connection until then.
            Socket s = server.accept();
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());

            handler.sendClientRequest(DataSourceClient.TARGET_MAIN, null);
            // The frame length of 4 covers only the type int, so a routine list request carries no
            // body when given null.
            assertEquals(4, in.readInt());
            assertEquals(TCPMessageCreator.ROUTINE_LIST_MSG, in.readInt());
            Reply body = new Reply(TCPMessageCreator.ROUTINE_LIST_MSG);
            body.writeInt(2);
            body.writeUTF("Oxide");
            body.writeUTF("Nitride");
            body.sendTo(out);
            TCPByteMessage list = received.poll(10, TimeUnit.SECONDS);
            assertEquals("Receive routine list", list.getMessageName());
            assertArrayEquals(new String[] {"Oxide", "Nitride"}, (String[]) list.getMessageContent());

            handler.sendClientRequest(DataSourceClient.TARGET_BATCH, "Nitride");
            // The length is skipped because it depends on the routine name: 4 for the type plus 2
            // + 7 for writeUTF("Nitride") gives 13.
            in.readInt();
            assertEquals(TCPMessageCreator.ACQUISITION_MSG, in.readInt());
            assertEquals("Nitride", in.readUTF());
            body = new Reply(TCPMessageCreator.ACQUISITION_MSG);
            body.writeLong(1234L);
            // An empty error text marks a good acquisition. Six doubles follow for the two points,
            // each read as wavelength, Psi, Delta: (500, 30, 100) and (600, 35, 120).
            body.writeUTF("");
            body.writeInt(2);
            for (double v : new double[] {500, 30, 100, 600, 35, 120})
                body.writeDouble(v);
            body.sendTo(out);
            // a failed acquisition carries its error text and no points
            body = new Reply(TCPMessageCreator.ACQUISITION_MSG);
            body.writeLong(1235L);
            body.writeUTF("Lamp is off");
            body.writeInt(0);
            body.sendTo(out);

            TCPByteMessage data = received.poll(10, TimeUnit.SECONDS);
            // The reply holds no angle. The 65 set here is the angle that pts[3] reports below.
            data.setFixedParameter(65.0);
            assertEquals(1234L, data.getTimeID());
            ElliPt[] pts = (ElliPt[]) data.getMessageContent();
            // Each wavelength yields a Psi point and a Delta point, so two wavelengths give four
            // points, and pts[2] and pts[3] belong to 600 nm.
            assertEquals(4, pts.length);
            assertEquals(ElliPt.PSI, pts[2].getUnit());
            assertEquals(35, pts[2].getValue(), 0);
            assertEquals(ElliPt.DELTA, pts[3].getUnit());
            assertEquals(120, pts[3].getValue(), 0);
            assertEquals(600, pts[3].getWavelength().getValue(Wavelength.NM), 1e-9);
            assertEquals(65, pts[3].getAngle().getValue(Angle.DEG), 1e-9);

            TCPByteMessage failed = received.poll(10, TimeUnit.SECONDS);
            assertEquals("Lamp is off", failed.getErrorText());
            assertNull(failed.getMessageContent());
        } finally {
            // The client is a singleton, so it is stopped even when an assertion fails, and the
            // next test starts a fresh connection.
            client.stopClient();
            server.close();
        }
    }

    @Test(timeout = 30000)
    public void serverClosingTheConnectionEndsTheClient() throws Exception {
        DataSourceClient client = DataSourceClient.instance();
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            client.setHost("localhost");
            client.setPort(server.getLocalPort());
            assertTrue(client.startClient());
            // The server closes the connection as soon as it is accepted. The client is then given
            // up to 100 × 100 ms = 10 s to notice and stop.
            server.accept().close();
            for (int i = 0; i < 100 && client.isAlive(); i++)
                Thread.sleep(100);
            assertFalse(client.isAlive());
        } finally {
            client.stopClient();
            server.close();
        }
    }

    @Rule
    public TemporaryFolder images = new TemporaryFolder();

    @Test
    public void imageListingWithoutSelectionReadsTheSavedImageDirectory() throws Exception {
        new File(images.getRoot(), "wafer.tif").createNewFile();
        Cache cache = CacheMgr.instance().getCurrentCache();
        // The current cache is shared, so the image folder record that points at the temporary
        // folder is removed in the finally block.
        cache.addCacheRecord(Cache.DIRECTORY, Cache.IMAGE_DIR, images.getRoot().getPath());
        try {
            assertArrayEquals(new String[] {"wafer.tif"},
                              new TFCDataSource(TFCDataSource.IMAGE_MEASUREMENT).listRecords(true));
        } finally {
            cache.removeRecord(Cache.DIRECTORY, Cache.IMAGE_DIR);
        }
    }

    /** a reply of the measurement server: its type and body, sent after their length */
    static class Reply extends DataOutputStream {
        /**
         * The type is written first, so size() counts it along with the body.
         */
        Reply(int type) throws IOException {
            super(new ByteArrayOutputStream());
            writeInt(type);
        }

        void sendTo(DataOutputStream socketOut) throws IOException {
            // size() is the count of bytes written to the buffer. For the routine list it is 4 + 4
            // + (2 + 5) + (2 + 7) = 24, sent ahead of those 24 bytes.
            socketOut.writeInt(size());
            ((ByteArrayOutputStream) out).writeTo(socketOut);
            socketOut.flush();
        }
    }
}
