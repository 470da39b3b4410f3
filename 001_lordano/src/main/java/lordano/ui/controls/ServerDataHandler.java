/*
 * Receives measurement data pushed to the DataSourceServer singleton and runs the command string
 * that comes with it. The constructor registers a property-change listener. When data arrives for
 * the main destination with the load action, the listener runs a ProcessorRunner on the thread
 * pool and waits for it. With a companion, the runner goes through the synchronized
 * handleTransmission; without one, it uses its own process method. Both paths load the payload
 * with a MeasurementLoadRunner and then parse the commands against a filmstack. The commands can
 * start direct calculations, clear the cache or request a memory report, and the results are
 * posted back to the server.
 */
package lordano.ui.controls;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.io.DataSourceServer;
import lordano.io.RemoteCommandParser;
import lordano.io.ResultsMessageCreator;
import lordano.io.TransmissionData;
import lordano.ui.dialog.TFCompanion;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.ThreadPool;

/**
 * ServerDataHandler.java (class)
 * All objects/methods that involve handling Data Server transmission reside here.
 */
public class ServerDataHandler
{
  /**
   * One logger is shared by all instances; getLogger exposes it to the rest of the package.
   */
  private static Category logger = Category.getInstance ("lordano.ui.controls.ServerDataHandler");
  TFCompanion companion;

  /**
   * The listener is wired during construction, so creating a handler is enough to receive server
   * events. A null companion selects the headless path in ProcessorRunner.run.
   */
  public ServerDataHandler (TFCompanion iTfCompanion)
  {
    companion = iTfCompanion;
    registerDataListener ();
  }

  static Category getLogger ()
  {
    return logger;
  }

  /**
   * ProcessorRunner calls this entry point, and it routes to handleTransmission, whose lock on the
   * handler instance serialises transmissions handled with a companion.
   */
  static void processData (ServerDataHandler handler)
  {
    handler.handleTransmission ();
  }

  /**
   * Loads the transmitted measurement data and executes the commands
   * attached to it, updating the companion's filmstack when present.
   */
  private synchronized void handleTransmission ()
  {
    // These are declared outside the try block so that the catch block can report the failing data
    // name and check the parser's logging flag.
    String data_name = null;
    RemoteCommandParser parser = null;
    // When the server holds no current transmission the method returns without doing anything. Any
    // other object than TransmissionData fails the casts below and ends in the Throwable handler.
    Object host = DataSourceServer.instance ().getData ();
    if (host != null) {
      try {
        data_name = ((TransmissionData)host).getName ();
        String command_str = ((TransmissionData)host).getCommand ();
        ByteArrayInputStream is = new ByteArrayInputStream (((TransmissionData)host).getData ());
        Object local_transfer = null;
        final MeasurementLoadRunner loadRunner;
        if (companion != null)
          loadRunner = new MeasurementLoadRunner (companion, companion.getProgress (), is, data_name);
        else
          loadRunner = new MeasurementLoadRunner (companion, null, is, data_name);
        // Waiting for the load to finish keeps hasError and getMeasurementData valid for the steps
        // below.
        ThreadPool.instance ().addRequestAndWait (loadRunner);

        // Commands are skipped when the string is null, empty or whitespace only, or when the load
        // reported an error.
        if (StringUtils.isNotBlank (command_str) && !loadRunner.hasError ())
        {
          FilmStack filmstack = null;
          if (companion != null)
            filmstack = companion.getFilmstack ();
          // The parser starts from the companion's filmstack, or from null without a companion,
          // and yields the filmstack that the command describes.
          parser = new RemoteCommandParser (filmstack, data_name);
          if (command_str != null && parser.parseCommandString (command_str))
          {
            FilmStack cmd_filmstack = parser.getFilmstack ();
            // The companion's filmstack is replaced before any calculation starts, so the user
            // interface shows the stack being calculated.
            if (companion != null)
              companion.setFilmstack (cmd_filmstack);
            if (parser.isStartCalculation ())
            {
              Object meas = loadRunner.getMeasurementData ();
              // This path takes the measurement data as one spectrum array or a Collection of arrays,
              // one calculation per set; any other type ends in the catch below. The sets of a
              // Collection are not in the companion's table, so they run without the companion.
              Object [] sets = (meas instanceof Collection) ? ((Collection)meas).toArray () : new Object [] {meas};
              for (Object mes : sets)
              {
                DirectCalculationRunner directRunner = new DirectCalculationRunner ((meas instanceof Collection) ? null : companion, parser.isLogged (), parser.isCached ());
                directRunner.setTCPServerRequest (true);
                directRunner.setData (cmd_filmstack, (ElliSpectrum [])mes);
                // Each calculation is waited for, so sets run one after another and any cache
                // clearing below happens only after all of them.
                ThreadPool.instance ().addRequestAndWait (directRunner);
              }
            }
            if (parser.isCacheClear ())
            {
              CacheMgr.instance ().getCurrentCache ().clearCache (1);
              Runtime.getRuntime ().gc ();
              DataSourceServer.instance ().addResults (ResultsMessageCreator.createInfoMessage ("Cache is cleared"));
            }
            if (parser.isMemoryRequest ())
            {
              DataSourceServer.instance ().addResults (ResultsMessageCreator.createMemoryMessage ());
            }
          }
        }
      }
      catch (Throwable e) {
        // Catching Throwable keeps every failure, casts included, inside this method. An error
        // result is posted only when a parser exists and asked for logging, so failures before
        // parsing are only logged.
        logger.error ("Problem processing transmitted data", e);
        if (parser != null && parser.isLogged ())
        {
          DataSourceServer.instance ().addResults (ResultsMessageCreator.createErrorDataString (data_name, 10, e.getMessage ()));
        }
      }
    }
  }

  /**
   * Registers a listener that processes the data from the server.
   * Depending on the action given to the server, the received data is
   * either loaded and processed or only announced as a notification.
   */
  private void registerDataListener ()
  {
    // The listener is added only when the server does not already report a registration, which
    // keeps a second handler from processing the same events twice.
    if (!DataSourceServer.instance ().isTFCRegistered ())
    {
      DataSourceServer.instance ().addPropertyChangeListener (new PropertyChangeListener ()
      {
        public void propertyChange (PropertyChangeEvent evt)
        {
          // Events are ignored unless the server's destination is main and the property is
          // DATA_RECEIVED; the action then chooses between loading and notifying.
          if (DataSourceServer.instance ().getDestination ().equals (DataSourceServer.DESTINATION_OPTION_MAIN))
          {
            if (evt.getPropertyName ().equals ("DATA_RECEIVED"))
            {
              if (DataSourceServer.instance ().getAction ().equals (DataSourceServer.ACTION_OPTION_LOAD))
              {
                try
                {
                  // The listener waits for processing to finish, so the thread that fires the
                  // event is held until the data has been handled.
                  if (companion != null)
                  {
                    ThreadPool.instance().addRequestAndWait(new ProcessorRunner());
                  }
                  else
                  {
                    ThreadPool.instance().addRequestAndWait(new ProcessorRunner());
                  }
                }
                catch (Exception exc)
                {
                  logger.error("Exception in the processing thread", exc);
                }
              }
              else if (DataSourceServer.instance().getAction().equals(DataSourceServer.ACTION_OPTION_NOTIFY))
              {
                // The notify action loads nothing. It only announces the last received name, as a
                // toaster when there is a companion and as a log line otherwise.
                if (companion != null)
                {
                  Handler.instance().showToaster("Received: " + DataSourceServer.instance().peekLastName());
                }
                else
                {
                  logger.info("Received data: " + DataSourceServer.instance().peekLastName());
                }
              }
            }
          }
        }
      }
      );
    }
  }

  /*
   * Processing thread for received data; without a companion the data is
   * processed here and every measurement set gets its own calculation.
   */
  class ProcessorRunner implements Runnable
  {
    /**
     * With a companion, the work goes through the synchronized handleTransmission. Without one,
     * process runs here without that lock.
     */
    public void run()
    {
      if (companion != null)
      {
        processData(ServerDataHandler.this);
      }
      else
      {
        process();
      }
    }

    /**
     * Uses addRequest without waiting, so the sets of a collection are queued and may run while
     * process continues. No companion is given, and the filmstack comes from the parser.
     */
    private void handleSpectra(RemoteCommandParser parser, ElliSpectrum[] mes)
    {
      DirectCalculationRunner directRunner = new DirectCalculationRunner(null, parser.isLogged(), parser.isCached());
      directRunner.setTCPServerRequest(true);
      directRunner.setData(parser.getFilmstack(), mes);
      ThreadPool.instance().addRequest(directRunner);
    }

    /**
     * Unlike handleTransmission, the loader gets no companion or progress, and the commands run
     * whatever the load result. Measurement data is used only as one ElliSpectrum array or as a
     * Collection of arrays; any other type starts no calculation.
     */
    private void process()
    {
      String data_name = null;
      RemoteCommandParser parser = null;
      Object host = DataSourceServer.instance().getData();
      if (host != null)
      {
        try
        {
          data_name = ((TransmissionData) host).getName();
          String command_str = ((TransmissionData) host).getCommand();
          ByteArrayInputStream is = new ByteArrayInputStream(((TransmissionData) host).getData());
          final MeasurementLoadRunner loadRunner;
          loadRunner = new MeasurementLoadRunner(null, null, is, data_name);
          ThreadPool.instance().addRequestAndWait(loadRunner);

          if (StringUtils.isNotBlank(command_str))
          {
            FilmStack filmstack = null;
            if (companion != null)
              filmstack = companion.getFilmstack();
            parser = new RemoteCommandParser(filmstack, data_name);
            if (command_str != null && parser.parseCommandString(command_str))
            {
              FilmStack cmd_filmstack = parser.getFilmstack();
              if (parser.isStartCalculation())
              {
                Object meas = loadRunner.getMeasurementData();
                if (meas instanceof ElliSpectrum[])
                {
                  handleSpectra(parser, (ElliSpectrum[]) meas);
                }
                else if (meas instanceof Collection)
                {
                  for (ElliSpectrum[] mes : (Collection<ElliSpectrum[]>) meas)
                  {
                    handleSpectra(parser, mes);
                  }
                }
              }
              if (parser.isCacheClear())
              {
                // The cache is cleared, a collection is then requested, and an info message is
                // posted so the remote side learns the clear was done.
                CacheMgr.instance().getCurrentCache().clearCache(Cache.CALCULATION);
                Runtime.getRuntime().gc();
                DataSourceServer.instance().addResults(ResultsMessageCreator.createInfoMessage("Cache is cleared"));
              }
              if (parser.isMemoryRequest())
              {
                DataSourceServer.instance().addResults(ResultsMessageCreator.createMemoryMessage());
              }
            }
          }
        }
        catch (Throwable e)
        {
          logger.error("Problem processing transmitted data", e);
          // Reporting follows the same rule as in handleTransmission: an error result goes back
          // only when a parser exists and logging was requested.
          if (parser != null && parser.isLogged())
          {
            DataSourceServer.instance().addResults(ResultsMessageCreator.createErrorDataString(data_name, 10, e.getMessage()));
          }
        }
      }
    }
  }
}
