/*
 * Runs a Marquardt fit of the given fit function, normally on its own thread through run, and
 * records the status or a failure message for later polling. When afterIteration is set before
 * run, the solver registers itself as observer. On each notification it logs the parameters with
 * confidence limits and posts a cloned copy of the best-fit points to the event queue. On the
 * first notification it also starts a PlotManager thread over those points and the stored spectra.
 * In that mode setQueue and setSpectra have to be called before run.
 */
package lordano.core.Math;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.utils.EventQueue;
import lordano.utils.PlotManager;
import lordano.utils.LordaNoException;

public class ElliSolver
    implements Runnable, Observer
{

    private static Category log;
    private MarqControl control;
    private MarqFitFunc fitFunc;
    private Marquardt marquardt;
    private int errStatus;
    private boolean afterIteration;
    private int iteration;
    private ElliSpectrum spectra[];
    private Runnable plotTask;
    private Thread plotThread;
    private EventQueue queue;
    private boolean successful;
    private String errorMessage;

    /**
     * iteration starts at 1 so the first notification logs "iteration= 1". errStatus stays 0 and
     * successful stays true until run changes them.
     */
    public ElliSolver(MarqControl marqControl, MarqFitFunc marqFitFunc)
    {
        errStatus = 0;
        afterIteration = false;
        iteration = 1;
        queue = null;
        control = marqControl;
        fitFunc = marqFitFunc;
        successful = true;
    }

    public int getErrStatus()
    {
        return errStatus;
    }

    public Marquardt getMarquardt()
    {
        return marquardt;
    }

    public boolean isSuccessful()
    {
        return successful;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setAfterIteration(boolean afterIteration)
    {
        this.afterIteration = afterIteration;
    }

    public void setQueue(EventQueue eventQueue)
    {
        queue = eventQueue;
    }

    public void setSpectra(ElliSpectrum spectrums[])
    {
        // Copies the array but not the spectra, so later reassignments in the caller's array do
        // not reach the solver.
        int i = spectrums.length;
        spectra = new ElliSpectrum[i];
        for(int j = 0; j < i; j++)
            spectra[j] = spectrums[j];

    }

    public void run()
    {
        // A new Marquardt is created on each run, so getMarquardt returns null until run starts.
        marquardt = new Marquardt();
        marquardt.setMarqCtrl(control);
        if(afterIteration)
            marquardt.setObserver(this);
        try
        {
            errStatus = marquardt.fitTo(fitFunc);
        }
        catch(LordaNoException lordaNoException)
        {
            log.error((new StringBuilder()).append("Exception in calculation: ").append(lordaNoException.getId()).toString(), lordaNoException);
            successful = false;
            errorMessage = (new StringBuilder()).append("Exception in calculation: ").append(lordaNoException.getId()).toString();
        }
        catch(Exception exception)
        {
            log.error("Exception in calculation", exception);
            successful = false;
            errorMessage = (new StringBuilder()).append("Exception in calculation: ").append(exception.getMessage()).toString();
        }
    }

    public void update(Observable observable, Object arg)
    {
        log.info((new StringBuilder()).append("Observable::It is working...iteration= ").append(iteration).toString());
        // Reads from the marquardt created in run, so this only works once run has started.
        int i = marquardt.numParam();
        double params[] = marquardt.param();
        double limits[] = marquardt.confLimits();
        log.info("Parameters: ");
        for(int j = 0; j < i; j++)
            log.info((new StringBuilder()).append("P").append(j + 1).append(" ").append(params[j]).append(" +/- ").append(limits[j]).toString());

        iteration++;
        // The posted list and the plotter receive cloned points rather than the list the fit
        // function returns.
        List points = clonePoints(fitFunc.getBestFit());
        try
        {
            queue.postEvent(points);
        }
        catch(InterruptedException interruptedException)
        {
            log.error(interruptedException);
        }
        // The first notification starts the plot thread at maximum priority and pauses this thread
        // for one second. Later notifications lower a still-running plot thread to normal
        // priority.
        if(plotTask == null)
        {
            plotTask = new PlotManager(points, spectra);
            ((PlotManager)plotTask).setQueue(queue);
            plotThread = new Thread(plotTask);
            plotThread.setPriority(Thread.MAX_PRIORITY);
            plotThread.start();
            try
            {
                Thread.currentThread();
                Thread.sleep(1000L);
            }
            catch(InterruptedException interruptedException) { }
        } else
        if(plotThread.isAlive())
            plotThread.setPriority(Thread.NORM_PRIORITY);
    }

    private List clonePoints(List points)
    {
        int i = points.size();
        Vector copies = new Vector(i);
        ElliPt spt = null;
        for(int j = 0; j < i; j++)
        {
            try
            {
                spt = (ElliPt)((ElliPt)points.get(j)).clone();
            }
            catch(CloneNotSupportedException cloneNotSupportedException) { }
            copies.add(spt);
        }

        return copies;
    }

    static 
    {
        log = Category.getInstance(lordano.core.Math.ElliSolver.class.getName());
    }
}
