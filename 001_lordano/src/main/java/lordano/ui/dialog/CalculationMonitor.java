/*
 * Shows a non-modal progress dialog for a long calculation and refreshes its counters from a
 * polling loop. A worker reports call counts, iterations and chi-square text through updateState,
 * and run, which loops until told to stop and so suits its own thread, copies those fields into
 * the labels every sleepMillis milliseconds. stopMonitor clears running, after which run hides and
 * disposes the dialog. The dialog is built in the constructor, so run can start right after
 * construction.
 */
package lordano.ui.dialog;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.apache.log4j.Category;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * pop up dialog that provides information about a long running calculation
 */
public class CalculationMonitor implements Runnable {

    private static Category logger =
            Category.getInstance(CalculationMonitor.class.getName());

    JDialog dialog;

    JLabel chiSqLabel;
    JLabel functionCallsLabel;
    JLabel iterationsLabel;
    JLabel statusLabel;
    JProgressBar progressBar;

    String chiSq;
    JButton stopButton;
    /**
     * Volatile so a stopMonitor call from another thread is seen by the run loop; once false it is
     * never reset, so a second run call would close the dialog at once.
     */
    volatile boolean running = true;
    int functionCalls;
    int iterations;
    /**
     * Refresh period; the dialog closes up to about this long after stopMonitor, since the loop
     * checks running only between sleeps.
     */
    int sleepMillis = 300;

    public CalculationMonitor() {
        buildDialog();
    }

    /**
     * Only stores values; they appear on the next poll, so updates faster than every 300 ms show
     * just the latest, and a null chiSq is shown as "ChiSq: null".
     */
    public void updateState(int functionCalls, int iterations, String chiSq) {
        this.functionCalls = functionCalls;
        this.iterations = iterations;
        this.chiSq = chiSq;
    }

    private void buildDialog() {
        dialog = new JDialog(UtilsLeo.getFrame(), false);
        dialog.setTitle("Calculation Progress");
        JPanel contentPane = (JPanel) dialog.getContentPane();
        contentPane.setBorder(Constants.getBorder(2, ""));

        // Six rows, one per component, filled in the add order below.
        GridLayout gl = new GridLayout(6, 1);
        gl.setVgap(10);
        contentPane.setLayout(gl);

        functionCallsLabel = new JLabel();
        functionCallsLabel.setPreferredSize(new Dimension(250, 20));

        iterationsLabel = new JLabel();
        iterationsLabel.setPreferredSize(new Dimension(200, 20));

        chiSqLabel = new JLabel();
        chiSqLabel.setPreferredSize(new Dimension(250, 20));

        statusLabel = new JLabel("Calculation in progress");
        statusLabel.setPreferredSize(new Dimension(200, 20));

        progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
        progressBar.setPreferredSize(new Dimension(200, 10));

        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setString("");
        // Indeterminate because no total is known; the empty string hides the percentage text.
        progressBar.setIndeterminate(true);

        stopButton = Handler.instance().createButton("Stop calculation", "Cancel_.gif",
                100, 25, new String[]{"Stops calculation"}
        );
        // This built-in listener only changes the status text and leaves running untouched.
        stopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                statusLabel.setText("Stopping calculations.. please wait");
            }
        });

        //Add elements
        contentPane.add(functionCallsLabel);
        contentPane.add(iterationsLabel);
        contentPane.add(chiSqLabel);
        contentPane.add(statusLabel);
        contentPane.add(progressBar);
        contentPane.add(stopButton);

        dialog.pack();
        UtilsLeo.centerDialog(dialog);
    }

    /**
     * Stop keeps the dialog open; it closes only when stopMonitor is called.
     */
    public void addListener(ActionListener listener) {
        stopButton.addActionListener(listener);
    }

    public void run() {
        dialog.setVisible(true);
        dialog.toFront();


        while (running) {
            functionCallsLabel.setText(
                    new StringBuffer().append("Function Calls: ")
                            .append(String.valueOf(functionCalls)).toString()
            );

            iterationsLabel.setText(
                    new StringBuffer().append("Iterations: ")
                            .append(String.valueOf(iterations)).toString()
            );

            chiSqLabel.setText(
                    new StringBuffer().append("ChiSq: ")
                            .append(chiSq).toString()
            );

            try {
                Thread.sleep(sleepMillis);
            }
            catch (InterruptedException e) {
                // Interruption is logged and the loop goes on; only running ends it.
                logger.error("Thread interrupted-this should not happen", e);
            }


        }
        dialog.setVisible(false);
        dialog.dispose();
    }

    public void stopMonitor() {
        running = false;

    }

}
