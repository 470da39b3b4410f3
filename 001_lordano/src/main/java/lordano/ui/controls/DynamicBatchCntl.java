/*
 * Singleton controller for a batch of repeated measurements. It submits recipes through a
 * MeasurementRequestRunner on the thread pool and receives each measurement in receiveData(). Each
 * measurement is handed to a headless DirectCalculationRunner together with a
 * DynamicCalculationMonitor for that sensor position and sequence number. updateData() and
 * updateCalculationError() feed results into the live statistics, the run panel log and an
 * optional save reference, and hasNextRequest() combines the recipe and acquisition strategies to
 * decide whether each received message triggers another request. The run panel, film stack,
 * recipes and strategies must be configured before startMeasurement(); counters, startTime and the
 * film stack are shared between the receive path and these callbacks.
 */
package lordano.ui.controls;

import java.io.File;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.DynamicStatistics;
import lordano.core.Math.Parameter;
import lordano.core.Math.ParameterStatistics;
import lordano.io.DataReceptor;
import lordano.io.DynamicCalculationMonitor;
import lordano.io.MeasurementPt;
import lordano.io.PositionSensorFactory;
import lordano.io.ReferenceHandler;
import lordano.io.TCPByteMessage;
import lordano.ui.dialog.DynamicBatchRunPanel;
import lordano.utils.ElliSpectrumHelper;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.ThreadPool;
import lordano.utils.UtilsLeo;

/**
 * The acquisition strategies are defined by the *_STRATEGY constants. Interpolation strategies are defined
 * by INTERPOLATION_STRATEGIES array
 */
public class DynamicBatchCntl implements DataReceptor
{
    private static Category logger = Category.getInstance(DynamicBatchCntl.class.getName());

    /**
     * Created lazily by getInstance() and kept for the life of the class, so settings persist from
     * one run to the next.
     */
    private static DynamicBatchCntl instance;
    //interpolation of the main filmstack data
    public static final String INTERPOLATION_STRATEGIES[] =
    { "TWO-POINTS", "FIVE-POINTS" };
    //acquisition strategies
    public final static int NUMBER_POINT_STRATEGY = 0;
    /**
     * Each request first waits acquisitionValue seconds inside hasNextRequest().
     */
    public final static int TIME_INTERVAL_STRATEGY = 1;
    public final static int SEQUENTIAL_STRATEGY = 2;
    //interpolation of the main filmstack data
    public static final int INTERPOL_TWO_POINTS = 0;
    /**
     * Index into INTERPOLATION_STRATEGIES; passed to the load reference handler when the film
     * stack is adjusted for a position.
     */
    public static final int INTERPOL_FIVE_POINTS = 1;
    //recipe strategy
    public final static int SINGLE_RECIPE = 0;
    /**
     * Recipes are taken from recipesList in order, indexed by sequenceCount, until the list is
     * used up.
     */
    public final static int MULTIPLE_RECIPE = 1;
    /**
     * The same object is passed to every calculation runner and is changed in place by the load
     * reference for each sensor position, so calculations already queued see later changes.
     */
    private FilmStack filmStack;
    private String mesRecipe;
    //saved file for calculation results  
    private File resultsSaveFile;
    private boolean remote;
    private String name;
    /**
     * Computed in setFilmstack() from the displayed parameters; it is not recomputed if the stack
     * changes later.
     */
    private int numDisplayedParam;
    //reference file to be used during measurements
    private ReferenceHandler loadReferenceHandler;
    /**
     * Created by setResultsSaveFile(); updateData() adds each successful point, and
     * saveReferenceData() writes the collected points.
     */
    private ReferenceHandler saveReferenceHandler;
    private DynamicBatchRunPanel runPanel;
    /**
     * Count of measurement messages received since initialize(). It doubles as the recipesList
     * index for MULTIPLE_RECIPE and as the limit checked by NUMBER_POINT_STRATEGY.
     */
    private int sequenceCount;
    /**
     * Counts both measurement errors and failed calculations; it is reset only by initialize().
     */
    private int failedCount;
    private DynamicStatistics statistics;
    /**
     * Non-null while a run is active: startMeasurement() and continueMeasurement() refuse to start
     * while it is set, and stopMeasurementsRequests() clears it.
     */
    private MeasurementRequestRunner requestRunner;
    /**
     * Copied onto every received TCPByteMessage before its content is read.
     */
    private double fixedParameter;
    /**
     * Set only by startMeasurement(), so after continueMeasurement() the elapsed times keep
     * counting from the original start.
     */
    private long startTime;
    private int interpolStrategy = INTERPOL_TWO_POINTS; //default of two points
    //0 = same recipe will be repeated the number of times specified by acquisitionValue
    //1 = each request waits the time interval (secs) defined by acquisitionValue
    //2 = requests are run with no acquisitionValue limit
    private int acquisitionStrategy = SEQUENTIAL_STRATEGY; //default strategy
    /**
     * Interpreted per strategy: a maximum number of received messages, a wait in seconds, or
     * ignored for SEQUENTIAL_STRATEGY.
     */
    private int acquisitionValue; //num points or time intervals depending on the strategy
    //single = mesRecipe is repeated as necessary during the run
    //multiple = the recipes of recipesList are run one after another
    private int recipeStrategy;
    /**
     * Must contain at least sequenceCount + 1 entries for another MULTIPLE_RECIPE request to be
     * made.
     */
    private String[] recipesList;

    /**
     * Private so that instances are obtained only through getInstance().
     */
    private DynamicBatchCntl()
    {
        initialize();
    }

    /**
     * Resets the counters and the statistics for a fresh run and switches the position sensor
     * adapter to simulation mode with an argument of 100. Called by the constructor and by each
     * startMeasurement().
     */
    private void initialize()
    {
        sequenceCount = 0;
        failedCount = 0;
        statistics = new DynamicStatistics();
        PositionSensorFactory.getAdapter().setSimulationMode(true, 100);
    }

    /**
     * Creation is synchronized on the class, so concurrent first calls build only one instance.
     */
    public static DynamicBatchCntl getInstance()
    {
        synchronized (DynamicBatchCntl.class)
        {
            if (instance == null)
            {
                instance = new DynamicBatchCntl();
            }
        }
        return instance;
    }

    /**
     * @param strategy
     *            SINGLE_RECIPE or MULTIPLE_RECIPE
     */
    public void setRecipeStrategy(int strategy)
    {
        recipeStrategy = strategy;
    }

    public int getRecipeStrategy()
    {
        return recipeStrategy;
    }

    /**
     * @param strArray
     *            recipes used by the MULTIPLE_RECIPE strategy
     */
    public void setRecipesList(String[] strArray)
    {
        recipesList = strArray;
    }

    public void setInterpolStrategy(int interpolStrategy)
    {
        this.interpolStrategy = interpolStrategy;
    }

    public void setAcqusitionStrategy(int strategy)
    {
        acquisitionStrategy = strategy;
    }

    public void setAcqusitionStrategyValue(int value)
    {
        acquisitionValue = value;
    }

    public void setReferenceGuiPanel(DynamicBatchRunPanel panel)
    {
        runPanel = panel;
    }

    /**
     * Requires setReferenceGuiPanel() first; with no panel every log and status update throws
     * NullPointerException.
     */
    private void logMessage(String message)
    {
        runPanel.updateLog(message);
    }

    /**
     * For printing purposes formats the parameters into a sting buffer
     * 
     * @param parameters
     *            calculated parameters
     * @param gof
     *            gof
     * @return formatted mesage for logging of the parameters
     */
    private String formatParameters(Parameter[] parameters, double gof)
    {
        StringBuffer message = null;
        if (parameters != null)
        {
            message = new StringBuffer();
            for (int i = 0; i < parameters.length; i++)
            {
                //we need to print out only displayed parameters
                if (parameters[i].isDisplayed() == true)
                {
                    message.append(parameters[i].getName() + " : ");
                    message.append(parameters[i].getDisplayValue() + "+-" + parameters[i].getDisplayCI() + "\n");
                }
            }
            message.append("Gof= " + gof + "\n\n");
        }
        return message == null ? "" : message.toString();
    }

    /**
     * Here we update dynamic data: gui and other subscribers
     * 
     * @param parameters
     * @param gof
     * @param sensorPosition
     * @param sequenceNumber
     */
    public synchronized void updateData(Parameter[] parameters, double gof, int sensorPosition, int sequenceNumber)
    {
        double timeInSeconds;
        String formattedPosition;
        Parameter[] displayParameters = null;
        if (parameters != null && parameters instanceof Parameter[] == true)
        {
            for (int i = 0; i < parameters.length; i++)
            {
                if (parameters[i].isDisplayed() == true)
                {
                    // ArrayUtils.add builds a new array each time, starting from null, so if no
                    // parameter is displayed displayParameters stays null.
                    displayParameters = (Parameter[]) ArrayUtils.add(displayParameters, parameters[i]);
                }
            }
            formattedPosition = formatPosition(sensorPosition);
            statistics.addParameters(displayParameters);
            ParameterStatistics[] liveStatistics = statistics.getStatistics();
            //update the table and positions
            runPanel.updateTableChart(liveStatistics, displayParameters, sequenceNumber, formattedPosition);
            // Elapsed time is measured from startTime in milliseconds; for example 12345 ms is
            // logged as 12.345 seconds.
            timeInSeconds = (System.currentTimeMillis() - startTime) / 1000.0;
            logMessage("Calculation " + " Pos: " + sensorPosition + " Sequence: " + sequenceNumber + "\n");
            logMessage("Time(s):" + UtilsLeo.trimDoubleToString(timeInSeconds, 3)
                    + "\n");
            logMessage(formatParameters(displayParameters, gof));
            runPanel.updateStatus(sequenceCount, failedCount);
            runPanel.updateTableChart(liveStatistics, displayParameters, sequenceNumber, formattedPosition);
            //update the reference
            if (this.saveReferenceHandler != null)
            {
                System.out.println("Add point to a reference");
                // The point is stored with the full parameter array and the raw sensor position,
                // not the formatted one.
                saveReferenceHandler.addPoint(new MeasurementPt(parameters, sensorPosition, 0));
            }
        }
        else
        {
            updateCalculationError("No calculated parameters found", sensorPosition, sequenceNumber);
        }
    }

    /**
     * Counts one failure, logs the position, sequence, elapsed time and message, and passes null
     * statistics and parameters so that the panel shows an empty row for this sequence.
     */
    public void updateCalculationError(String messadge, int sensorPosition, int sequenceNumber)
    {
        String formattedPosition;
        failedCount++;
        logMessage("Calculation->failed" + " Pos: " + sensorPosition + " Sequence: " + sequenceNumber + "\n");
        double timeInSeconds = (System.currentTimeMillis() - startTime) / 1000.0;
        logMessage(UtilsLeo.trimDoubleToString(timeInSeconds, 3) + " > ");
        logMessage(messadge);
        formattedPosition = formatPosition(sensorPosition);
        runPanel.updateStatus(sequenceCount, failedCount);
        runPanel.updateTableChart(null, null, sequenceNumber, formattedPosition);
    }

    /**
     * @param fixedDefaultParameter
     */
    public void setFixedParameter(double fixedDefaultParameter)
    {
        this.fixedParameter = fixedDefaultParameter;
    }

    /**
     * The stack must not be null, because the displayed parameter count is read from it
     * immediately.
     */
    public void setFilmstack(FilmStack filmstack)
    {
        filmStack = filmstack;
        numDisplayedParam = filmStack.getDisplayedParameters().size();
    }

    public FilmStack getFilmstack()
    {
        return filmStack;
    }

    public int getNumDisplayedParam()
    {
        return numDisplayedParam;
    }

    public void setMesRecipe(String mesRecipe)
    {
        this.mesRecipe = mesRecipe;
    }

    public String getMesRecipe()
    {
        return mesRecipe;
    }

    public void setRemote(boolean remoteEnabled)
    {
        remote = remoteEnabled;
    }

    public boolean isRemote()
    {
        return remote;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        // Defaults to the results file name, or a single space when there is no file; the default
        // is stored, so later changes of the file do not alter it.
        if (StringUtils.isBlank(name))
        {
            name = resultsSaveFile != null ? resultsSaveFile.getName() : " ";
        }
        return name;
    }

    /**
     * Returns false only when the file exists but ReferenceHandler rejects it. A missing file
     * returns true and keeps any handler that was loaded earlier.
     */
    public boolean setLoadReferencePath(final String referencePath)
    {
        File referenceFile;
        boolean result = true;
        referenceFile = new File(referencePath);
        if (referenceFile.exists())
        {
            try
            {
                loadReferenceHandler = new ReferenceHandler(0, referenceFile);
            }
            catch (LordaNoException exception)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * For an existing file the user is asked first, and only the "Overwrite file" choice, option
     * 1, creates the save handler. On cancel the method returns false, but resultsSaveFile has
     * already been replaced and any earlier save handler stays.
     */
    public boolean setResultsSaveFile(final File file)
    {
        int option;
        boolean result = true;
        String[] availableOptions, message;
        resultsSaveFile = file;
        if (resultsSaveFile.exists())
        {
            message = new String[3];
            message[0] = "Specified file for saving results of the measurement:";
            message[1] = file.getPath();
            message[2] = "Already exists. Do you want to overwrite it?";

            availableOptions = new String[2];
            availableOptions[0] = "Cancel";
            availableOptions[1] = "Overwrite file";

            option =
                    Handler.instance().popOptionDialog(message, "Overwriting the file",
                            "warning", availableOptions, availableOptions[0]);
            if (option == 1)
            {
                result = true;
                saveReferenceHandler = new ReferenceHandler(1, resultsSaveFile);
            }
            else
            {
                result = false;
                logger.info("Reference file was not created");
            }
        }
        else
        {
            saveReferenceHandler = new ReferenceHandler(1, resultsSaveFile);
            logger.info("Reference file was created");
        }
        return result;
    }

    /**
     * Called when the run stops and whenever receiveData() finds no further request, so the same
     * data may be written more than once.
     */
    private void saveReferenceData()
    {
        if (saveReferenceHandler != null)
        {
            System.out.println("Saving reference data");
            saveReferenceHandler.saveData();
        }
    }

    /**
     * Writes the save reference first, then stops the runner. While its sent count differs from
     * sequenceCount it sleeps; because each sleep equals the 2000 ms limit, at most one sleep
     * happens. It then pauses a further 10 s before leaving headless mode.
     */
    public void stopMeasurementsRequests()
    {
        saveReferenceData();
        if (requestRunner != null)
        {
            requestRunner.stop();
            long time = System.currentTimeMillis();
            //means that we have the request but it is pending from previous one
            while (requestRunner.sentCount != sequenceCount && (System.currentTimeMillis() - time) < 2000)
            {
                try
                {
                    Thread.sleep(2000);
                }
                catch (Throwable th)
                {
                    logger.warn("Problem during stopping the thread");
                }
            }
            requestRunner = null;
        }
        try
        {
            Thread.sleep(10000);
        }
        catch (Throwable th)
        {

        }
        Handler.instance().setHeadlessMode(false);
    }

    /**
     * Resumes without initialize(): counters, statistics and startTime carry over, so
     * MULTIPLE_RECIPE continues at recipesList[sequenceCount]. Returns false if a runner already
     * exists, if no recipe remains, or on any failure.
     */
    public boolean continueMeasurement()
    {
        boolean started = true;
        try
        {
            if (requestRunner == null)
            {
                Handler.instance().setHeadlessMode(true);
                requestRunner = new MeasurementRequestRunner();
                if (hasNextRequest())
                {
                    requestRunner.submitRequest(getCurrentRecipe());
                    ThreadPool.instance().addRequest(requestRunner);
                }
                else
                {
                    logger.error("No measurement recipes are available to execute");
                    started = false;
                }
            }
            else
            {
                started = false;
            }
        }
        catch (Throwable th)
        {
            started = false;
            logger.error("Problem restarting measurements", th);
        }
        return started;
    }

    /**
     * With TIME_INTERVAL_STRATEGY, hasNextRequest() sleeps first, so this call blocks for
     * acquisitionValue seconds before the first request, and startTime is taken only after that
     * request is queued.
     */
    public boolean startMeasurement()
    {
        boolean started = true;
        try
        {
            if (requestRunner == null)
            {
                initialize();
                Handler.instance().setHeadlessMode(true);
                requestRunner = new MeasurementRequestRunner();
                if (hasNextRequest())
                {
                    requestRunner.submitRequest(getCurrentRecipe());
                    ThreadPool.instance().addRequest(requestRunner);
                    startTime = System.currentTimeMillis();
                }
                else
                {
                    logger.error("No measurement recipes are available to execute");
                    started = false;
                }
            }
            else
            {
                started = false;
            }
        }
        catch (Throwable th)
        {
            started = false;
            logger.error("Problem starting measurement request process", th);
        }
        return started;
    }

    //converts the sensor position into the display position; falls back to the raw value
    private String formatPosition(int sensorPos)
    {
        double position;
        String positionStr = String.valueOf(sensorPos);
        try
        {
            position = PositionSensorFactory.getAdapter().readDisplayPosition(sensorPos);
            positionStr =
                    UtilsLeo.trimDoubleToString(position,
                            2);
        }
        catch (Exception e)
        {
            logger.warn("Problme converting sensor position", e);
        }
        return positionStr;
    }

    /**
     * Returns -1 when the sensor cannot be read; that value then flows into the reference update
     * and the calculation monitor.
     */
    private int readPosition()
    {
        int position = -1;
        try
        {
            position = PositionSensorFactory.getAdapter().readPosition();
        }
        catch (Throwable th)
        {
            logger.error("Problem reading position sensor", th);
        }
        return position;
    }

    /**
     * Reads the sensor position and, if reference data is loaded, updates the filmstack for that position
     * 
     * @return the sensor position
     */
    private int readAndUpdateFilmstack()
    {
        int position = readPosition();
        if (loadReferenceHandler != null)
        {
            loadReferenceHandler.updateFilmstack(filmStack, position, 0, interpolStrategy);
        }
        return position;
    }

    /**
     * SINGLE_RECIPE always qualifies, and MULTIPLE_RECIPE qualifies while sequenceCount <
     * recipesList.length. NUMBER_POINT_STRATEGY then stops once sequenceCount reaches
     * acquisitionValue; for example 3 recipes with a limit of 5 stop after 3 messages.
     * TIME_INTERVAL_STRATEGY sleeps on the calling thread and still answers true.
     */
    private boolean hasNextRequest()
    {
        boolean hasNext = false;
        if (recipeStrategy == SINGLE_RECIPE
                || (recipeStrategy == MULTIPLE_RECIPE && recipesList != null && recipesList.length > sequenceCount))
        {
            hasNext = true;
            //here we check additionally the acquisition strategy:
            if (acquisitionStrategy != SEQUENTIAL_STRATEGY)
            {
                if (acquisitionStrategy == NUMBER_POINT_STRATEGY && sequenceCount >= acquisitionValue)
                {
                    hasNext = false;
                }
                else if (acquisitionStrategy == TIME_INTERVAL_STRATEGY)
                {
                    try
                    {
                        // The product is computed as an int, so values above 2147483 seconds wrap
                        // around.
                        Thread.sleep(acquisitionValue * 1000); //seconds converted to milliseconds
                    }
                    catch (Throwable th)
                    {
                        logger.error("Problem with acquisition strategy: hasNextRequest()", th);
                    }
                }
            }
        }
        return hasNext;
    }

    private String getCurrentRecipe()
    {
        String recipe = mesRecipe;
        if (recipeStrategy == MULTIPLE_RECIPE)
        {
            // Safe only after hasNextRequest() has confirmed the bound; after two received
            // messages, for example, the third recipe at index 2 is used.
            recipe = recipesList[sequenceCount];
        }
        return recipe;
    }

    /**
     * Takes care of processing of the data coming from the measurements (or simulation) It adds measurement data to the calculation thread pool Then adds next request if necessary
     */
    public void receiveData(Object object, String additionalID)
    {

        if (object instanceof TCPByteMessage)
        {
            // Incremented first, so the monitor gets a 1-based sequence number and the next
            // MULTIPLE_RECIPE request takes the following recipe.
            sequenceCount++;
            ((TCPByteMessage) object).setFixedParameter(fixedParameter);
            Object message = ((TCPByteMessage) object).getMessageContent();
            if (StringUtils.isBlank(((TCPByteMessage) object).getErrorText()))
            {
                // Without error text the content is expected to be an ElliPt[]; any other type
                // throws ClassCastException here.
                ElliPt[] spectra = (ElliPt[]) message;
                //here we change the filmstack based on the reference
                int sensorPosition = readAndUpdateFilmstack();
                //we need place measurement data in a correct structure - ElliSpectrum[]
                ElliSpectrumHelper spectrumCollector = new ElliSpectrumHelper(spectra);
                ElliSpectrum filmstackSpectra[] = spectrumCollector.collectSpectrum();
                // When no spectrum can be collected, no calculation runs and nothing is counted as
                // failed, but the next request is still decided below.
                if (filmstackSpectra != null && filmstackSpectra.length > 0)
                {
                    // "MeasData" plus the time ID becomes attribute 6, which
                    // DirectCalculationRunner uses as the cache key and as the identifier in TCP
                    // result text.
                    String data =
                            new StringBuffer().append("MeasData").append(
                                    ((TCPByteMessage) object).getTimeID()).toString();
                    filmstackSpectra[0].getAttributes().setValue(data, 6);
                    // Headless runner: no companion, results saved through writeDataFile(), and
                    // the cache record removed afterwards.
                    DirectCalculationRunner calculationRunner = new DirectCalculationRunner(null, true, false);
                    calculationRunner.setData(this.filmStack, filmstackSpectra);
                    calculationRunner.setExternalMonitor(new DynamicCalculationMonitor(sensorPosition, sequenceCount));
                    ThreadPool.instance().addRequest(calculationRunner);
                }
            }
            else
            {
                String errorMessage = ((TCPByteMessage) object).getErrorText();
                logger.error(new StringBuffer().append("Measurement request Error: ").append(errorMessage).toString());
                failedCount++;
                runPanel.updateStatus(sequenceCount, failedCount);
                String pos = formatPosition(readPosition());
                double timeInSeconds = (System.currentTimeMillis() - startTime) / 1000.0;
                runPanel.updateLog(UtilsLeo.trimDoubleToString(timeInSeconds,
                        3)
                        + " > ");
                runPanel.updateLog(new StringBuffer().append("Measurement->failed").append(" Pos: ").append(pos)
                        .append(" Sequence: ").append(sequenceCount).append("\n").toString());
                runPanel.updateLog(new StringBuffer().append("Message -> ").append(
                        ((TCPByteMessage) object).getErrorText()).append("\n\n").toString());
            }
            // The next request is submitted from this callback's thread, so a
            // TIME_INTERVAL_STRATEGY wait blocks it. When the run has been stopped or no request
            // remains, the save reference is written instead.
            if (requestRunner != null && hasNextRequest())
            {
                requestRunner.submitRequest(getCurrentRecipe());
            }
            else
            {
                saveReferenceData(); // terminate the saving part of it
            }
        }
    }

}
