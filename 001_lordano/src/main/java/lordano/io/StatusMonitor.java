package lordano.io;

import org.apache.log4j.Category;

/**
 * Follows a running measurement: MeasManager sets the flags and texts, and the monitor thread
 * logs every change while a measurement or a signal adjustment is in progress.
 */
public class StatusMonitor implements Runnable {
    private static Category logger = Category.getInstance(StatusMonitor.class.getName());

    /** milliseconds between two looks */
    static int POLL_TIME = 250;

    /** a measurement is running */
    public volatile boolean measuring;
    /** the signal (integration time) is being adjusted */
    public volatile boolean adjusting;
    /** integration time in ms */
    public volatile int integrationTime;
    /** signal level text */
    public volatile String signalLevel;
    /** what is being done */
    public volatile String state;

    public void run() {
        String last = null;
        do {
            String now = report();
            if (!now.equals(last))
                logger.info(now);
            last = now;
            try {
                Thread.sleep(POLL_TIME);
            } catch (InterruptedException ex) {
                return;
            }
        } while (measuring || adjusting);
        logger.info(report());
    }

    private String report() {
        StringBuffer sb = new StringBuffer();
        sb.append(state == null ? "Idle" : state);
        if (integrationTime > 0)
            sb.append("; integration time= ").append(integrationTime).append(" ms");
        if (signalLevel != null)
            sb.append("; ").append(signalLevel);
        return sb.toString();
    }
}
