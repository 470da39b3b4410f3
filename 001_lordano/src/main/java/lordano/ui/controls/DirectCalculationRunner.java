/*
 * Runs an optional FFT thickness estimate, then a Marquardt non-linear fit of a film stack against
 * measured ellipsometry spectra, either called directly or handed to a thread pool as a Runnable.
 * Input comes from setData(), but when a TFCompanion is present run() re-reads the spectra and
 * film stack from it before each stage, so the companion's data wins. The fit result is stored in
 * the current cache under the String at attribute index 6 of the first spectrum. It is then shown,
 * passed to an external monitor, exported or queued as text for the TCP data server, and removed
 * from the cache unless keepRecord is set. Failures are logged and reported through Handler
 * messages rather than thrown to the caller.
 */
package lordano.ui.controls;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.FilmstackUtils;
import lordano.core.Math.Marquardt;
import lordano.io.DataSourceServer;
import lordano.io.MeasurementInterface;
import lordano.io.ResultsMessageCreator;
import lordano.ui.dialog.CalcOptionsPanel;
import lordano.ui.dialog.TFCompanion;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.SimulationChartableModel2D;
import lordano.utils.chart.Spectra2DChart;
import lordano.utils.chart.SpectraChartDataModel2D;
import lordano.utils.parse.CalculationDataFileWriter;
import lordano.utils.table.AbstractSpecDataModel;
import lordano.utils.table.SpectraDataModel;
import lordano.utils.table.SpectraDataProcessModel;

/**
 * Calculation runner which can be started directly or run as a thread.
 * Results are added to the cache and optionally kept there and exported.
 */
public class DirectCalculationRunner implements Runnable
{
    private static Category logger = Category.getInstance(DirectCalculationRunner.class);
    /**
     * When true, run() exports after fitting: through companion.exportResults() if there is a
     * companion, otherwise through writeDataFile(), which reads the cache record.
     */
    private boolean saveResults;
    private TFCompanion companion;
    private FilmStack filmStack;
    private ElliSpectrum spectra[];
    /**
     * When false, run() removes the cache record as its last step, after any export has already
     * read it.
     */
    private boolean keepRecord;
    /**
     * Optional receiver of the fitted parameters and of a failure status; left null unless
     * setExternalMonitor() is called before run().
     */
    MeasurementInterface externalMonitor;
    /**
     * Enables queuing of text on DataSourceServer. Error text is queued by the exception handlers
     * regardless of saveResults, but the success text is queued only when saveResults is also
     * true.
     */
    private boolean tcpServerRequest;

    /**
     * 
     * 
     * @param companion
     *            - for headless mode can be null
     * @param saveResults
     *            - if true results are automatically saved to a default file
     * @param keepRecord
     *            - if false the results record is removed from the cache after the calculation
     */
    public DirectCalculationRunner(TFCompanion companion, boolean saveResults, boolean keepRecord)
    {
        this.saveResults = saveResults;
        this.companion = companion;
        this.keepRecord = keepRecord;
    }

    /**
     * Must be set before run() to have any effect, since it is read only while run() reports
     * results or errors.
     */
    public void setTCPServerRequest(boolean tcpServerRequest)
    {
        this.tcpServerRequest = tcpServerRequest;
    }

    /**
     * Lets the user pick a chart and then a series, showing a dialog only when there is more than
     * one to choose from. It processes that series with the calculation material and, where
     * possible, its measured wavelengths, then assigns FFT thicknesses into filmStack. Returns
     * false when no material has a calculation layer, when processing yields null, or when
     * assignThicknessesFFT() fails. An empty chart or series list throws
     * ArrayIndexOutOfBoundsException, which run() catches and logs as an FFT problem.
     */
    private boolean runFFTCalculation()
    {
        AbstractSpecDataModel tempdataSeries;
        Object fftArgs[] = null;
        boolean wavelengthsExtracted = false;
        SpectraDataProcessModel processData = null;
        boolean succeded = false;
        FilmstackUtils fUtils = new FilmstackUtils(filmStack);
        Material calcMaterial = fUtils.getMaterialWithCalcLayerT();
        // Without a material carrying a calculation layer nothing is processed and the method
        // returns false, which makes run() stop before fitting.
        if (calcMaterial != null)
        {
            String[] seriesNames = null;
            String chartSelection = null;
            Spectra2DChart chart = null;
            SimulationChartableModel2D plotdata = null;
            String[] availableNames = CompareDataCntl.instance().getChartNames();
            // The first chart is the default choice; the selection dialog is only shown for two or
            // more charts.
            chartSelection = availableNames[0];
            if (availableNames.length > 1)
            {
                chartSelection = Handler.instance().popInputSelectDialog(new String[]
                { "Please select the measured data you would like to use" }, "Please select the data", availableNames,
                        availableNames[0]);
            }
            chart = CompareDataCntl.instance().getChart(chartSelection);
            seriesNames = chart.getSeriesNames(20);
            String selectedSeries = seriesNames[0];
            if (seriesNames.length > 1)
            {
                selectedSeries = Handler.instance().popInputSelectDialog(new String[]
                { "Please select the data you would like to use" }, "Please select the data", seriesNames,
                        seriesNames[0]);
            }
            plotdata = chart.getSeries(selectedSeries);
            // Only a chart series backed by a SpectraDataModel can supply measured wavelengths;
            // any other series falls through to processing without them.
            if (plotdata instanceof SpectraChartDataModel2D)
            {
                // we need to check if measured wavelengths should be used
                tempdataSeries = ((SpectraChartDataModel2D) plotdata).getModel();
                if (tempdataSeries instanceof SpectraDataModel)
                {
                    // we will check that this is measured data and that has actually multiple wavelengths
                    ArrayList wavelengthsTemp = ((SpectraDataModel) tempdataSeries).getAllWavelengths();
                    // At least two wavelengths are required, so a single measured wavelength is
                    // treated the same as none.
                    if (!wavelengthsTemp.isEmpty() && wavelengthsTemp.size() > 1)
                    {
                        // The argument array carries the calculation material at index 0 and the
                        // wavelength array at index 1.
                        fftArgs = new Object[2];
                        Wavelength[] fftWavelengths = new Wavelength[wavelengthsTemp.size()];
                        wavelengthsTemp.toArray(fftWavelengths);
                        fftArgs[0] = calcMaterial;
                        fftArgs[1] = fftWavelengths;
                        processData = CompareDataCntl.instance().processPlotData(new String[]
                        { selectedSeries }, chart, 14, fftArgs);
                        wavelengthsExtracted = true;
                    }
                }
            }
            if (wavelengthsExtracted == false)
            { // if we could not use wavelengths we process the data without them
                processData = CompareDataCntl.instance().processPlotData(new String[]
                { selectedSeries }, chart, 14, null);
            }
            // A null processing result leaves succeded false, so run() returns without the
            // non-linear fit.
            if (processData != null)
            {
                succeded = fUtils.assignThicknessesFFT(processData);
            }
        }
        return succeded;
    }

    /**
     * Used in headless mode, as DynamicBatchCntl does; with a companion, run() overwrites both
     * fields before each stage.
     */
    public void setData(FilmStack filmstack, ElliSpectrum spectra[])
    {
        this.filmStack = filmstack;
        this.spectra = spectra;
    }

    public void setExternalMonitor(MeasurementInterface monitor)
    {
        externalMonitor = monitor;
    }

    /**
     * The FFT stage runs only with a companion whose options request FFT or FFT_ML. With plain
     * FFT, run() ends after pushing the FFT film stack back to the companion; with FFT_ML it
     * continues to the fit. The second try performs the fit, caches and reports the result, and
     * its finally block restores the cursor on every exit, including exceptions.
     */
    public void run()
    {
        /**
         * First let's check if we have FFT calculations requested
         */
        try
        {
            // The companion's current measurement table and film stack replace anything given
            // through setData().
            if (companion != null)
            {
                spectra = companion.getMeasTableModel().getSpectra();
                filmStack = companion.getFilmstack();
            }
            if (companion != null)
            {
                CalcOptionsPanel calcOptionsPanel = companion.getCalcOptions();
                if (calcOptionsPanel.isFFT() || calcOptionsPanel.isFFT_ML())
                {
                    if (!runFFTCalculation())
                    {
                        return; //in case of FFT failure we do not execute non-linear fitting as well
                    }
                    //we need to update filmstack if there was FFT calculation
                    companion.updateCalculatedFilmstack(filmStack);
                    if (calcOptionsPanel.isFFT())
                    {
                        return; //we won't proceed further with nonlinear fitting calculation
                    }
                }
            }
        }
        catch (Exception e)
        {
            // An exception anywhere in the FFT step is logged and, as with a false return from
            // runFFTCalculation(), ends run() without fitting.
            logger.error("Problem with FFT calculation: calculation runner", e);
            return;
        }
        try
        {
            // Re-read from the companion, so the fit starts from whatever stack it holds after the
            // FFT update.
            if (companion != null)
            {
                spectra = companion.getMeasTableModel().getSpectra();
                filmStack = companion.getFilmstack();
            }
            OptimizationCntl oCntl = new OptimizationCntl(filmStack, spectra);
            oCntl.checkOrderSearch();
            oCntl.setPlotNone(true);
            if (companion != null)
            {
                companion.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
            // The returned Marquardt object supplies the correlation, confidence limits,
            // chi-square, error code and convergence text used below.
            Marquardt fit = oCntl.optimize();
            //updating parameters to gui
            if (companion != null)
            {
                companion.updateCalculatedFilmstack(oCntl.getFilmstack());
            }
            String seqNumber = (String) spectra[0].getAttributes().getValue(6);
            /* the sequence number of the spectra is used as the cache index */
            Cache cache = CacheMgr.instance().getCurrentCache();
            // The set is final so the anonymous Runnable below can capture it for the chart
            // update.
            final Cache.ResultsSet set = new Cache.ResultsSet(oCntl.getAdjustedMeasData(), oCntl.getBestFit(),
                    oCntl.getFilmstack(), fit.correlation(), fit.confLimits(), fit.chiSq());
            Vector paramsCalculated = oCntl.getParameters();
            set.setParameters(paramsCalculated);
            // Stored before exporting so that writeDataFile() can find the record under the same
            // key.
            cache.addCacheRecord(Cache.CALCULATION, seqNumber, set);
            if (companion != null)
            {
                // Chart changes are posted to the Swing event thread because run() may be
                // executing on a pool thread; they happen after the remaining reporting code in
                // this method has been queued.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        CompareDataCntl.instance().setMainWindowVersion(true);
                        CompareDataCntl.instance().clearChartsData();
                        CompareDataCntl.instance().setMesPanel(companion.getMeasurementPanel());
                        companion.getMeasurementPanel().removeAllCharts();
                        CompareDataCntl.instance().addCompareSpectra(set, "", 1);
                    }
                });
            }
            if (externalMonitor != null)
            {
                //pass the calculated parameters to the external monitor
                externalMonitor.addCalculatedParameters(paramsCalculated, fit.chi(), -1);
            }
            String message[] = null;
            // An error code of 0 reports success together with the convergence type; any other
            // code reports a stop, using generic advice when no error messages were collected.
            if (fit.error() == 0)
            {
                message = new String[3];
                message[0] = "Calculation completed";
                message[1] = fit.getConvergenceType();
                message[2] = "Please review the results";
                Handler.instance().popMessage(message, "Calculation completed", "info");
            }
            else
            {
                ArrayList errors = fit.getErrorMessage();
                if (errors == null || errors.isEmpty())
                {
                    message = new String[4];
                    message[0] = "Calculation stopped";
                    message[1] = "Because one of the calculation criteria was reached";
                    message[2] = "Please review the results - you may need to repeat calculation";
                    message[3] = "You can use Calculation dialog for full control of conditions";
                }
                else
                {
                    // The message is the header, each collected error and two advice lines; for
                    // example two errors give five lines, with the advice at indexes 3 and 4.
                    message = new String[3 + errors.size()];
                    message[0] = "Calculation stopped";
                    //add all of the errors from the "collector" object
                    String[] errorMessage = new String[errors.size()];
                    errors.toArray(errorMessage);
                    System.arraycopy(errorMessage, 0, message, 1, errorMessage.length);
                    message[message.length - 2] = "Please review the results and repeat calculation as necessary";
                    message[message.length - 1] = "You can use Calculation dialog for full control of conditions";
                }
                Handler.instance().popMessage(message, "Calculation stopped", "info");
            }
            // A negative chi leaves the MSE label unchanged; otherwise the MSE shown is the square
            // root of chi, so a chi of 0.0004 displays about 0.02.
            if (set != null && set.getChi() >= 0)
            {
                if (companion != null)
                {
                    companion.getMseLabel().setText(
                            "MSE= " + UtilsLeo.trimDoubleToString(Math.sqrt(set.getChi()), 3));
                }
            }
            if (saveResults == true)
            {
                // Export failures are caught here, so the TCP result text and the cache cleanup
                // below still run afterwards.
                try
                {
                    if (companion != null)
                    {
                        companion.exportResults();
                    }
                    else
                    {
                        writeDataFile(spectra);
                    }
                }
                catch (Throwable th)
                {
                    logger.error("Problem saving data to file", th);
                    message = new String[2];
                    message[0] = "Problem saving data to a text file";
                    message[1] = th.getMessage();
                    if (tcpServerRequest == true)
                    {
                        String errorText =
                                ResultsMessageCreator.createErrorDataString((String) spectra[0].getAttributes().getValue(
                                        6), 6, message[0]
                                        + ":" + message[1]);
                        DataSourceServer.instance().addResults(errorText);
                    }
                }
                //here we create a text message sent to TCP client/receiver of the data and add it to DataSourceServer
                if (tcpServerRequest == true)
                {
                    // The queued text carries the cache key, the fitted stack, the parameters and
                    // the MSE trimmed to three decimals, and is queued even if exporting failed.
                    double mse = Math.sqrt(set.getChi());
                    String data =
                            ResultsMessageCreator.createDataString((String) spectra[0].getAttributes().getValue(
                                    6), set.getFilmstack(), set.getParameters(),
                                    UtilsLeo.trimDoubleToString(mse, 3));
                    logger.info("Following results are added the queue:");
                    logger.info(data);
                    DataSourceServer.instance().addResults(data);
                }
            }
            //it we do not keep record in cache we need to remove it!
            if (this.keepRecord == false)
            {
                cache.removeRecord(Cache.CALCULATION, (String) spectra[0].getAttributes().getValue(
                        6));
            }
        }
        catch (LordaNoException ce)
        {
            // Application exceptions show their id, info and message. The external monitor gets
            // status 6 and an actionCompleted(-1, 1) call, while the generic handler below only
            // sets the status.
            logger.error("Exception during Calculation", ce);
            String message[] = new String[4];
            message[0] = "Calculation was aborted with following problem:";
            message[1] = ce.getId();
            message[2] = ce.getInfo();
            message[3] = ce.getMsg();
            Handler.instance().popMessage(message, "Calculation exception", "error");
            if (externalMonitor != null)
            {
                externalMonitor.setSystemExceptionStatus((byte) 6);
                externalMonitor.actionCompleted(-1, 1);
            }
            if (tcpServerRequest == true)
            {
                String errorText =
                        ResultsMessageCreator.createErrorDataString(
                                (String) spectra[0].getAttributes().getValue(6),
                                4, message[0] + message[1] + ":" + message[2] + ":"
                                        + message[3]);
                DataSourceServer.instance().addResults(errorText);
            }
        }
        catch (Throwable th)
        {
            // Any other failure, including one thrown while reading attribute index 6, ends here
            // with the throwable's message shown to the user.
            logger.error("Exception during Calculation", th);
            String message[] = new String[2];
            message[0] = "Calculation was aborted with a following problem:";
            message[1] = th.getMessage();
            Handler.instance().popMessage(message, "Calculation exception", "error");
            if (externalMonitor != null)
            {
                externalMonitor.setSystemExceptionStatus((byte) 6);
            }
            if (tcpServerRequest == true)
            { //let's report about error again
                String errorText =
                        ResultsMessageCreator.createErrorDataString((String) spectra[0].getAttributes().getValue(
                                6), 4, message[0] + ":"
                                + message[1]);
                DataSourceServer.instance().addResults(errorText);
            }
        }
        finally
        {
            if (companion != null)
            {
                companion.setCursor(Cursor.getDefaultCursor());
            }
        }
    }

    /**
     * Headless export path: it fetches the record that run() stored under the first spectrum's key
     * and writes it with CalculationDataFileWriter, reporting the outcome through Handler. It
     * relies on the record still being in the cache, which run() ensures by calling it before the
     * optional removal.
     */
    private void writeDataFile(ElliSpectrum spectra[])
    {
        Cache cache = CacheMgr.instance().getCurrentCache();
        final Cache.ResultsSet set =
                (Cache.ResultsSet) cache.getRecord(Cache.CALCULATION, (String) spectra[0].getAttributes().getValue(
                        6));
        CalculationDataFileWriter cOut = new CalculationDataFileWriter(set);
        boolean written = cOut.writeData();
        String msg[] = new String[1];
        if (written == true)
        {
            msg[0] = "All Calculation data is saved successfully";
            Handler.instance().popMessage(msg, "Data Saved", "info");
        }
        else
        {
            msg[0] = "There was a problem saving data- check the log";
            Handler.instance().popMessage(msg, "Data NOT Saved", "warning");
            logger.warn("Calculation data was not saved");
        }
    }

}
