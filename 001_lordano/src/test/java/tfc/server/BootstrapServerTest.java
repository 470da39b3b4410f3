/*
 * Runs the server program in a JVM of its own and checks it end to end over loopback. The class
 * setup builds a temporary working folder with copied user files, the shipped init settings and a
 * film stack database written through ObjectStore. Each test then launches the server there with
 * start, reaches it with connect, and stops it in a finally block. The fit tests send a measured
 * file made from a 500 A oxide stack on the data port and read one answer line on the next port;
 * the Modbus test triggers a measurement and polls input registers; the last checks that a failed
 * login ends the process.
 */
package tfc.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Store.ObjectStore;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.WorkFolder;
import lordano.core.Math.ThicknessFitTest;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.net.TCPMasterConnection;
import net.wimpi.modbus.procimg.SimpleRegister;

/**
 * Starts the server program as its user does, java tfc.server.BootstrapServer user password port
 * [modbus], in a working folder of its own (db with the shipped users and a filmstack "oxide",
 * init with the shipped settings), and talks to it over loopback.
 */
public class BootstrapServerTest {

    /**
     * Shared by all tests: start uses it as the server's working directory and for server.log, and
     * removeWorkFolder deletes it after the last test.
     */
    private static File work;

    @BeforeClass
    public static void workFolder() throws Exception {
        work = Files.createTempDirectory("server").toFile();
        File db = new File(work, "db");
        File init = new File(work, "init");
        db.mkdir();
        init.mkdir();
        // Only the user files are copied; the film stack database is created fresh below so it
        // holds just the "oxide" record.
        for (String name : new String[] {"users.db", "users.idx"})
            Files.copy(new File("work/db", name).toPath(), new File(db, name).toPath());
        for (File f : new File("work/init").listFiles())
            Files.copy(f.toPath(), new File(init, f.getName()).toPath());
        // the owner of the record is the logged-in user; the store classes fix their folders when
        // they load, so they load in the shared working folder
        String userDir = WorkFolder.enter();
        try {
            // Setup fails here if the Administrator profile cannot be loaded from the copied user
            // files.
            assertTrue(ConfigurationManager.instance().loadUserProfile("Administrator"));
            ObjectStore store = new ObjectStore(db + "/flm.db", true, db + "/flm.idx");
            FilmStack fs = ThicknessFitTest.namedOxideOnSilicon(400.0);
            fs.setName("oxide");
            // write, commit and close each report 0 on success; the commit comes before close so
            // the record is in flm.db and flm.idx before any server opens them.
            assertEquals(0, store.write("oxide", fs, null));
            assertEquals(0, store.commit());
            assertEquals(0, store.close());
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    @AfterClass
    public static void removeWorkFolder() {
        delete(work);
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        // listFiles gives null for a plain file, which ends the recursion; children go first
        // because a directory must be empty before File.delete removes it.
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        f.delete();
    }



    /** Delta and Psi of the stack at 70 degrees from 400 to 800 nm as a measured data file. */
    static String measuredFile(FilmStack fs) {
        // Four header lines, then one row per wavelength with wavelength, angle, Delta and Psi
        // separated by spaces.
        StringBuilder sb = new StringBuilder("TFC_DATA\n#Comment: sent to the server\nWavelength:Angle:Delta:Psi\nnm\n");
        Angle aoi = new Angle(Angle.DEG, 70.0);
        FilmStack.Results res = new FilmStack.Results();
        // Steps of 20 from 400 add up exactly in double, so 800 is reached and the file has 21
        // rows.
        for (double nm = 400.0; nm <= 800.0; nm += 20.0) {
            fs.evaluate(res, new Wavelength(Wavelength.NM, nm), aoi);
            sb.append(nm).append("   70   ")
              .append(new ElliAngle(ElliAngle.Delta, res.getrp(), res.getrs()).getValue2(1)).append("   ")
              .append(new ElliAngle(ElliAngle.Psi, res.getrp(), res.getrs()).getValue2(1)).append('\n');
        }
        return sb.toString();
    }

    /** A port p with p + 1 free too (the data server takes both). */
    private static int freePorts() throws Exception {
        for (int i = 0; i < 20; i++) {
            int p;
            // Port 0 lets the system pick a free port p; the socket closes at once so p is free
            // again, then p + 1 is probed by binding it.
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                p = s.getLocalPort();
            }
            // The probe socket is closed by try-with-resources before returning, so p + 1 is free
            // for the server; if binding fails, up to 20 fresh ports are tried.
            try (ServerSocket s = new ServerSocket(p + 1, 1, InetAddress.getLoopbackAddress())) {
                return p;
            } catch (Exception e) {
                // taken: try another
            }
        }
        throw new IllegalStateException("no free ports");
    }

    private static Process start(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // The child runs on the same Java installation as the tests.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-Djava.awt.headless=true");
        // Exports the JDK's internal com.sun.crypto.provider package to class-path code in the
        // child JVM.
        cmd.add("--add-exports");
        cmd.add("java.base/com.sun.crypto.provider=ALL-UNNAMED");
        cmd.add("-cp");
        // under Maven the JVM may run from a manifest-only jar; surefire names the class path
        cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        cmd.add(BootstrapServer.class.getName());
        for (String a : args)
            cmd.add(a);
        // Output and errors go to server.log in the working folder, which wrongPasswordIsRefused
        // reads; writing to a file also means the child cannot block on an unread pipe.
        return new ProcessBuilder(cmd).directory(work).redirectErrorStream(true)
                .redirectOutput(new File(work, "server.log")).start();
    }

    private static void stop(Process server) throws Exception {
        // Waits up to 20 seconds for the process to end; whether it did is not checked.
        server.destroy();
        server.waitFor(20, TimeUnit.SECONDS);
    }

    private static Socket connect(InetAddress host, int port) throws Exception {
        // Retries every 200 ms while the connection is refused and rethrows on attempt index 150,
        // so 151 attempts and 150 pauses give the new JVM about 30 seconds to start listening.
        for (int i = 0; ; i++) {
            try {
                return new Socket(host, port);
            } catch (java.net.ConnectException e) {
                if (i == 150)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    /**
     * The answer is a line of key=value fields separated by ";": with key "MSE", a field
     * "MSE=0.002" yields "0.002". A missing key gives null, which makes Double.parseDouble throw
     * and the test fail.
     */
    private static String field(String message, String key) {
        for (String f : message.split(";"))
            if (f.startsWith(key + "="))
                return f.substring(key.length() + 1);
        return null;
    }

    /** Sends the spectrum of 500 A oxide as job name, fitting calc of filmstack, to a new server; returns the answer line. */
    private static String fit(String name, String filmstack, String calc) throws Exception {
        // Each call starts its own server on fresh ports, so the tests share no server state.
        int port = freePorts();
        Process server = start("Administrator", "admin", String.valueOf(port));
        // Both the data port p and the result port p + 1 are connected before anything is sent.
        try (Socket data = connect(InetAddress.getLoopbackAddress(), port);
             Socket results = connect(InetAddress.getLoopbackAddress(), port + 1)) {
            byte[] body = measuredFile(ThicknessFitTest.namedOxideOnSilicon(500.0)).getBytes("UTF-8");
            OutputStream out = data.getOutputStream();
            // Header: the job name line, an option line with filmstack, calc and the flags
            // calculate and log, then the body length in UTF-8 bytes rather than characters, then
            // the body itself.
            out.write((name + "\nfilmstack=" + filmstack + ";calc=" + calc + ";calculate;log\n" + body.length + "\n").getBytes("UTF-8"));
            out.write(body);
            out.flush();
            // The fit gets up to 60 seconds; readLine returns the first answer line, or null if
            // the server closes the socket without one.
            results.setSoTimeout(60000);
            return new BufferedReader(new InputStreamReader(results.getInputStream(), "UTF-8")).readLine();
        } finally {
            stop(server);
        }
    }

    @Test
    public void dataServerFitsTheSentSpectrum() throws Exception {
        String answer = fit("run7", "oxide", "1_Thickness");
        assertTrue(answer, answer.startsWith("RESULT;name=run7;filmstack=oxide;"));
        // The stored stack is 400 A but the sent spectrum comes from 500 A, so the fit must move
        // the thickness to 500 within 0.1.
        assertEquals(500.0, Double.parseDouble(field(answer, "1_Thickness")), 0.1);
        assertTrue(answer, Double.parseDouble(field(answer, "MSE")) < 0.01);
    }

    @Test
    public void unknownParameterIsAnsweredWithAnError() throws Exception {
        // A parameter name the stack lacks is answered with code 10 and a message naming it, not
        // with a result.
        assertEquals("ERROR;name=run8;code=10;message=Filmstack has no parameter 9_Thickness", fit("run8", "oxide", "9_Thickness"));
    }

    @Test
    public void unknownFilmstackIsAnsweredWithAnError() throws Exception {
        assertEquals("ERROR;name=run9;code=10;message=Filmstack nitride is not in the database", fit("run9", "nitride", "1_Thickness"));
    }

    /**
     * The PLC triggers a measurement with no recipe: the handler answers through the process
     * image with the version, exception status 5 (problem during measurement) and status 2.
     */
    @Test
    public void modbusServerAnswersThroughTheProcessImage() throws Exception {
        // jamod's listener binds the address of the local host name
        InetAddress host = InetAddress.getLocalHost();
        // The test is skipped rather than failed when the local host name does not resolve to
        // loopback.
        Assume.assumeTrue("local host is not a loopback address", host.isLoopbackAddress());
        int port = freePorts();
        Process server = start("Administrator", "admin", String.valueOf(port), "modbus");
        TCPMasterConnection con = new TCPMasterConnection(host);
        con.setPort(port);
        try {
            // A plain socket connect first waits until the server listens, since jamod's connect
            // is tried only once.
            connect(host, port).close();
            con.connect();
            ModbusTCPTransaction trans = new ModbusTCPTransaction(con);
            // Writing 1 to register 0 of unit 15 is the measurement trigger.
            WriteSingleRegisterRequest trigger = new WriteSingleRegisterRequest(0, new SimpleRegister(1));
            trigger.setUnitID(15);
            trans.setRequest(trigger);
            trans.execute();
            int[] regs = null;
            // Reads the 19 input registers from address 0 up to 100 times, 100 ms apart, until
            // register 16 holds 2.
            for (int i = 0; i < 100; i++) {
                ReadInputRegistersRequest read = new ReadInputRegistersRequest(0, 19);
                read.setUnitID(15);
                trans.setRequest(read);
                trans.execute();
                ReadInputRegistersResponse resp = (ReadInputRegistersResponse)trans.getResponse();
                regs = new int[19];
                for (int r = 0; r < 19; r++)
                    regs[r] = resp.getRegisterValue(r);
                if (regs[16] == 2)
                    break;
                Thread.sleep(100);
            }
            assertEquals(2, regs[16]);
            assertEquals(5, regs[18]);
            StringBuilder version = new StringBuilder();
            // Registers 0 to 15 each carry two characters, high byte first, and the first zero
            // register ends the text; 0x3132 adds "12".
            for (int r = 0; r < 16 && regs[r] != 0; r++)
                version.append((char)(regs[r] >> 8)).append((char)(regs[r] & 0xFF));
            assertTrue(version.toString(), version.toString().trim().contains("-"));
        } finally {
            con.close();
            stop(server);
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // With a wrong password the process must end on its own within 60 seconds with exit status
        // 1, and its log must hold the refusal message.
        Process server = start("Administrator", "wrong", "0");
        try {
            assertTrue(server.waitFor(60, TimeUnit.SECONDS));
            assertEquals(1, server.exitValue());
            String log = new String(Files.readAllBytes(new File(work, "server.log").toPath()), "UTF-8");
            assertTrue(log, log.contains("user name and/or password do not match"));
        } finally {
            stop(server);
        }
    }
}
