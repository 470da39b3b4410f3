/*
 * Runs DynamicBatchCntl against a MeasurementServer on a free loopback port and checks the run log
 * and the saved reference file, then tests MeasurementRequestRunner's stop on its own. The first
 * test connects the shared DataSourceClient and gives the controller a 400 A oxide stack with a
 * fitted thickness, a three-point acquisition strategy and a reference file. It then polls the log
 * until the third sequence's fit appears. spectrum writes the data files the server serves, one
 * line of Psi and Delta at 70 degrees for each wavelength. The shared client, controller and
 * server are stopped explicitly before the assertions.
 */
package lordano.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JTextArea;

import org.junit.Test;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.ThicknessFitTest;
import lordano.io.DataSourceClient;
import lordano.io.MeasurementPt;
import lordano.ui.dialog.Components;
import lordano.ui.dialog.DynamicBatchRunPanel;
import lordano.utils.config.WorkFolder;
import measserver.MeasurementServer;

/**
 * The dynamic batch against the measurement server stand-in on loopback: each acquisition the
 * client requests is answered in turn with the measured spectra of 450, 530 and 610 A of oxide on
 * silicon, which the batch fits from 400 A, logs and saves, each fit its own point, in the reference.
 */
public class DynamicBatchCntlTest {

    @Test
    public void fitsEachMeasurementTheServerSendsAndSavesEachFitInTheReference() throws Exception {
        String userDir = WorkFolder.enter();
        // Port 0 lets the server choose a free port, which getPort reports to the client.
        MeasurementServer server = new MeasurementServer(0, spectrum(450), spectrum(530), spectrum(610));
        server.start();
        DataSourceClient.instance().setHost("127.0.0.1");
        DataSourceClient.instance().setPort(server.getPort());
        // The client must be running before startMeasurement sends requests through it.
        assertTrue(DataSourceClient.instance().startClient());

        DynamicBatchCntl cntl = DynamicBatchCntl.getInstance();
        FilmStack fs = ThicknessFitTest.oxideOnSilicon(400);
        fs.getLayer(0).getThicknessParam().setCalculate(true);
        fs.getLayer(0).getThicknessParam().setDisplayed(true);
        cntl.setFilmstack(fs);
        // The panel creates the text area the run is logged to; the predicate accepts any
        // JTextArea, so the first one found is used.
        JTextArea log = Components.find(new DynamicBatchRunPanel(), JTextArea.class, a -> true);
        cntl.setMesRecipe("oxide line");
        cntl.setFixedParameter(70);
        cntl.setAcqusitionStrategy(DynamicBatchCntl.NUMBER_POINT_STRATEGY);
        // Three points, matching the three spectra given to the server.
        cntl.setAcqusitionStrategyValue(3);
        File reference = new File(WorkFolder.get(), "reference.dat");
        assertTrue(cntl.setResultsSaveFile(reference));
        assertTrue(cntl.startMeasurement());
        // Polls up to 300 times every 100 ms, about 30 s, until sequence 3 is followed by a Gof
        // line; (?s) lets .* match across newlines.
        for (int i = 0; i < 300 && !log.getText().matches("(?s).*Sequence: 3\n.*Gof.*"); i++)
            Thread.sleep(100);
        // Stopped in this order (requests, client, server) before user.dir is restored.
        cntl.stopMeasurementsRequests();
        DataSourceClient.instance().stopClient();
        server.stop();
        System.setProperty("user.dir", userDir);
        assertTrue(log.getText(), log.getText().contains("Sequence: 1\nTime"));
        // Sequence 3 must fit to 610 A, the third spectrum served, so the sequences follow the
        // order the server answers in.
        assertTrue(log.getText(), log.getText().matches("(?s).*Sequence: 3\n.*Thickness : 610\\+-.*"));

        // The reference file holds a Java-serialized List of MeasurementPt.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(reference));
        List points = (List) in.readObject();
        in.close();
        // TreeSets sort and drop duplicates, so three distinct values in each set show every fit
        // was saved as its own point.
        Set thicknesses = new TreeSet(), positions = new TreeSet();
        for (Object pt : points) {
            thicknesses.add(((MeasurementPt) pt).getCalcParameters()[0].getDisplayValue());
            positions.add(((MeasurementPt) pt).getX());
        }
        assertEquals("[450, 530, 610]", thicknesses.toString());
        assertEquals("each point at its own sensor position", "[0, 1, 2]", positions.toString());
    }

    @Test
    public void requestRunnerEndsOnStopWithoutSendingAgain() throws Exception {
        // the send is only counted here, so no request reaches the shared client's queue
        MeasurementRequestRunner runner = new MeasurementRequestRunner() {
            // Counts the send instead of queuing a request, and reports it as sent; sentCount
            // belongs to the runner.
            boolean sendRequest() {
                sentCount++;
                return true;
            }
        };
        runner.submitRequest("oxide line");
        Thread t = new Thread(runner);
        t.setDaemon(true);
        // A daemon thread, so a runner that never stops cannot keep the JVM alive.
        t.start();
        // Waits up to 5 s for the first send.
        for (int i = 0; i < 50 && runner.sentCount == 0; i++)
            Thread.sleep(100);
        assertEquals(1, runner.sentCount);
        // stopped while no request is pending: the polling thread ends
        runner.stop();
        // Waits up to 3 s; a thread still alive after that fails the test.
        t.join(3000);
        assertFalse("runner thread still polling after stop", t.isAlive());
        // Still 1: no request was sent after stop.
        assertEquals(1, runner.sentCount);
    }

    /** The measured spectrum of thicknessA of oxide on silicon, in a data file of the work folder. */
    private static File spectrum(double thicknessA) throws Exception {
        // The file is named by the whole-number thickness, e.g. oxide450.txt for 450 A.
        File data = new File(WorkFolder.get(), "oxide" + (int) thicknessA + ".txt");
        PrintWriter w = new PrintWriter(data);
        FilmStack.Results res = new FilmStack.Results();
        // 400 to 800 nm inclusive in 20 nm steps, giving 21 lines.
        for (double nm = 400; nm <= 800; nm += 20) {
            ThicknessFitTest.oxideOnSilicon(thicknessA).evaluate(res, new Wavelength(Wavelength.NM, nm), new Angle(Angle.DEG, 70));
            // Psi is written before Delta on each line.
            w.println(nm + " " + new ElliAngle(ElliAngle.Psi, res.getrp(), res.getrs()).getValue2(1) + " "
                    + new ElliAngle(ElliAngle.Delta, res.getrp(), res.getrs()).getValue2(1));
        }
        w.close();
        return data;
    }
}
