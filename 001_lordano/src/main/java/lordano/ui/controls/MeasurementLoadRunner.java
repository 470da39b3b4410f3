/*
 * Loads measurement data on a worker thread from a file or a stream, then hands it to the UI. run
 * parses it with FileReaderUtil, names the result and may reset standard deviations; if it got
 * that far, it applies cached template limits. For spectrum arrays it then asks whether to append
 * to or replace the spectra already in the table, and pushes them to the Swing components on the
 * event dispatch thread; a Vector result opens a batch dialog instead. Read failures set the error
 * flag, show a message and, in headless mode, post an error result. Callers read
 * getMeasurementData and hasError after run returns.
 */
package lordano.ui.controls;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.Wavelength;
import lordano.io.DataSourceServer;
import lordano.io.ResultsMessageCreator;
import lordano.ui.dialog.BatchPrepareDialog;
import lordano.ui.dialog.MeasTablePanel;
import lordano.ui.dialog.MiniProgressPanel;
import lordano.ui.dialog.SpectraParametersCalcPanel;
import lordano.ui.dialog.TFCompanion;
import lordano.ui.dialog.WaferIDPanel;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;
import lordano.utils.parse.FileReadException;
import lordano.utils.parse.FileReaderUtil;
import lordano.utils.table.MeasSpectraTableModel;

/**
 * <p>Description: wrapper for the measurement load code</p>
 */
public class MeasurementLoadRunner implements Runnable {

  private static Category logger = Category.getInstance(
      MeasurementLoadRunner.class.getName());

  private File file;
  private MiniProgressPanel progressPanel;
  /**
   * Selects the parser: -1, set by the stream constructor, means let the reader detect the format;
   * any other value is passed to FileReaderUtil together with the file.
   */
  private int fileTypeIndex;
  private String dataName;
  private InputStream inputStream;
  private TFCompanion companion;
  /**
   * Parsed result, an ElliSpectrum array or a Vector; it is replaced by the merged array when the
   * user chooses to add data.
   */
  private Object measurementData;
  /**
   * Set only in the FileReadException handler of run; problems during the later GUI update are
   * logged and leave it false.
   */
  private boolean errorFlag;

  /**
   * Constructor
   * @param progressPanel used for keeping track of progress
   * @param file data file
   * @param fileTypeIndex one of the integer constants defined in <code>FileReaderUtil</code>
   * used in order to select appropriate parser
   */
  public MeasurementLoadRunner(TFCompanion companion,
                               MiniProgressPanel progressPanel, File file,
                               int fileTypeIndex) {
    this.file = file;
    this.fileTypeIndex = fileTypeIndex;
    this.progressPanel = progressPanel;
    // dataName starts as the bare file name; run may append a suffix reported by the reader.
    dataName = file.getName();
    this.companion = companion;
  }
  /**
   * Constructor
   * @param progressPanel used for keeping track of progress
   * @param inputStream data stream
   * @param dataName string that identifies the data
   */
  public MeasurementLoadRunner(TFCompanion companion,
                               MiniProgressPanel progressPanel,
                               InputStream inputStream, String dataName) {
    this.progressPanel = progressPanel;
    // With -1 and no file, run reads from the stream with format detection.
    fileTypeIndex = -1;
    this.dataName = dataName;
    this.inputStream = inputStream;
    this.companion = companion;
  }

  /**
   * getter
   * @return measurement data
   */
  public Object getMeasurementData() {
    return measurementData;
  }

  /**
   * get error flag
   * @return error flag
   */
  public boolean hasError() {
    return errorFlag;
  }

  /**
   * Trims each spectrum to a range stored in the current cache templates, with nm bounds for
   * wavelength spectra and degree bounds for angle spectra. If no range is cached the spectrum is
   * left as it is. When the reminder flag is true the user chooses per spectrum: Apply (0) and
   * Don't show again (1) both trim, and 1 also stores false so later spectra and later loads trim
   * without asking. Skip or any other result leaves the spectrum unchanged.
   */
  private void applyTemplateLimits(Object measurementData) {
    // Slot 0 is a fixed heading; slot 1 is rewritten for each spectrum before its dialog.
    String[] txtMessage = new String[2];
    txtMessage[0] =
        "You have selected to apply following template to the measured data";

    if (measurementData instanceof ElliSpectrum[]){
        for (int i = 0; i < ((ElliSpectrum[])measurementData).length; i++){
          if (((ElliSpectrum[]) measurementData)[i].m_type.equals("Wavelength")){
            double[] limits = null;
              // limits[0] and limits[1] are passed as min and max, so a cached {400, 800} trims a
              // wavelength spectrum to 400 to 800 nm.
              if ((limits = (double[])CacheMgr.instance().getCurrentCache().getRecord(Cache.TEMPLATES,
              "meas_wavelength_range")) != null) {

                Boolean reminder = (Boolean) CacheMgr.instance().getCurrentCache().getRecord(
                    Cache.REMINDERS, "meas_template_reminder");

                if (reminder != null && reminder.booleanValue()) {

                  txtMessage[1] = "Limit wavelength range to: [ "
                            + UtilsLeo.trimDoubleToString(limits[0], 2) + ","
                            + UtilsLeo.trimDoubleToString(limits[1], 2)
                            + "] nm";

                  String[] options = new String[] {
                      "Apply",
                      "Don't show again",
                      "Skip"
                  };

                  int appChoice = Handler.instance().popOptionDialog(txtMessage,
                      "Template application reminder", "warning", options, options[0]);

                  if (appChoice == 0 || appChoice == 1 ){
                    ((ElliSpectrum[])measurementData)[i].limitVarMinMax(
                        new Wavelength(Wavelength.NM, limits[0]), new Wavelength(Wavelength.NM, limits[1]));
                    if (appChoice == 1){
                      CacheMgr.instance().getCurrentCache().addCacheRecord(
                          Cache.REMINDERS, "meas_template_reminder", new Boolean(false) );
                    }
                  }

                } else {
                  ((ElliSpectrum[])measurementData)[i].limitVarMinMax(
                      new Wavelength(Wavelength.NM, limits[0]), new Wavelength(Wavelength.NM, limits[1]));
                }
              }
          } else if (((ElliSpectrum[]) measurementData)[i].m_type.equals("Angle")){
              double[] limits = null;
                if ((limits = (double[])CacheMgr.instance().getCurrentCache().getRecord(Cache.TEMPLATES,
                                "meas_angle_range")) != null) {

                  Boolean reminder = (Boolean) CacheMgr.instance().getCurrentCache().getRecord(
                      Cache.REMINDERS, "meas_template_reminder");

                  if (reminder != null && reminder.booleanValue()) {

                    txtMessage[1] = "Limit wavelength range to: [ "
                              + UtilsLeo.trimDoubleToString(limits[0], 2) + ","
                              + UtilsLeo.trimDoubleToString(limits[1], 2)
                              + "] nm";

                    String[] options = new String[] {
                        "Apply",
                        "Don't show again",
                        "Skip"
                    };

                    int appChoice = Handler.instance().popOptionDialog(txtMessage,
                        "Template application reminder", "warning", options, options[0]);

                    if (appChoice == 0 || appChoice == 1 ){
                      ((ElliSpectrum[])measurementData)[i].limitVarMinMax(
                          new Angle(Angle.DEG, limits[0]), new Angle(Angle.DEG, limits[1]));
                      if (appChoice == 1){
                        CacheMgr.instance().getCurrentCache().addCacheRecord(
                            Cache.REMINDERS, "meas_template_reminder", new Boolean(false) );
                      }
                    }

                  } else {
                    ((ElliSpectrum[])measurementData)[i].limitVarMinMax(
                        new Angle(Angle.DEG, limits[0]), new Angle(Angle.DEG, limits[1]));
                  }
                }
          }
        }
    }
  }

  /**
   * Stores dataName in attribute slot 6 of the first spectrum; Vector results are left unnamed. A
   * null result or an empty array fails inside the try and is turned into a FileReadException, so
   * run takes its error path when the reader returns nothing.
   */
  private void setSpectrumName() throws FileReadException {
    ElliSpectrum spectrum = null;
    try {
      if (measurementData instanceof ElliSpectrum[]) {
        spectrum = ((ElliSpectrum[]) measurementData)[0];
      } else if (measurementData instanceof Vector) {
        return;
      }
      spectrum.getAttributes().setValue(this.dataName, 6);
    }
    catch (Throwable e) {
      logger.error("Problem setting name of the spectrum", e);
      throw new FileReadException("Data was not read properly: cannot set the name", "Reading data: setName()");
    }
  }

  private void updateSpectraSd(Object measurementData){
    // Acts only when the MES_UPDATE_ERROR configuration property parses as true.
    boolean convertSdWithAoi = Boolean.valueOf(TFPropMgr.instance().getConfig(null).getProperty(TFProperties.MES_UPDATE_ERROR,false).getValue()).booleanValue();
    if (convertSdWithAoi && measurementData instanceof ElliSpectrum[]) {
      for (int i = 0; i < ((ElliSpectrum[])measurementData).length; i++){
        // Only spectra whose first SD value at index 0 is exactly 1 are recomputed by
        // updateDefaultSD.
        if (((ElliSpectrum[])measurementData)[i].getSD(0)[0] == 1){
          ((ElliSpectrum[])measurementData)[i].updateDefaultSD();
        }
      }
    }
  }

  /**
   * Parsing, naming and the SD update share one try, so a FileReadException from any of them ends
   * the run with a message; template limits and the GUI update follow only when that try finishes
   * normally.
   */
  public void run() {
    boolean canContinue = true;
    FileReaderUtil fru = new FileReaderUtil();
    try {
      if(progressPanel != null)
        progressPanel.updateQuick("Reading data", 1);

      // A negative index means format detection, reading from the file when one was given,
      // otherwise from the stream.
      if(fileTypeIndex<0){
        measurementData = file != null ? fru.readMeasurement(file) : fru.
            readMeasurement(this.inputStream);
      }else{
        measurementData = fru.readMeasurement(file, fileTypeIndex);
      }
      // A null result skips the GUI update, though setSpectrumName below throws first in this case
      // and sends control to the error handler.
      if (measurementData == null){
        canContinue = false;
      }

      if(progressPanel != null)
        progressPanel.updateQuick("Data read successfully", 1);

      // Add appendix to the data name (add session name if it exists)
      String appendix = fru.getLastNameAppendix();

      if (appendix != null) {
        // The appendix is added before naming, so both the spectrum attribute and the window title
        // carry it.
        dataName += appendix;
      }
      setSpectrumName();
      // SD update failures are only logged, so the loaded data is still used.
      try {
        updateSpectraSd(measurementData);
      }
      catch (Throwable exc) {
        logger.error("Problem updating sd in a spectrum", exc);
      }

    }
    catch (FileReadException e) {
        errorFlag = true;
        String msgs[] = new String[4];
        msgs[0] = "Following Problem with Reading  " + e.getInfo() + " " + dataName;
        msgs[1] = e.getMsg();
        msgs[2] = "Cannot Read the File, Please Check that file format is";
        // Indexes 0 and -1 both get the generic "Supported" wording; only positive indexes name a
        // concrete file type.
        if (fileTypeIndex > 0)
            msgs[3] = FileReaderUtil.FileType[fileTypeIndex] + " Type Measurement File ";
        else
            msgs[3] = "Supported";
        Handler.instance().popMessage(msgs,  "Measurement File Error",
                                      "error");

      String path = file != null ? file.getPath() : dataName;
      logger.error( "Problem reading mes file: " + path +" : " + e.getMsg(), e );
      if(progressPanel != null)
        progressPanel.reset();
      // return status message to the client if in headless mode
      if (Handler.instance().isHeadlessMode()){
          DataSourceServer.instance().removeData(0);
          DataSourceServer.instance().addResults( ResultsMessageCreator.createErrorDataString(dataName,
              2, "Problem reading data : " + path + " : " + e.getMsg()) );
      }
      return;
    }
    // Runs on the worker thread before the load dialog, so template prompts come first.
    applyTemplateLimits( measurementData );
    if (canContinue && companion != null) {
      MeasSpectraTableModel measTableModel = companion.getMeasTableModel();
      SpectraParametersCalcPanel fixedCalcParametersPanel = companion.getFixedCalcParametersPanel();
      MeasTablePanel measurementPanel = companion.getMeasurementPanel();
      WaferIDPanel waferIdPanel = companion.getWaferIdPanel();
      if (measurementData instanceof ElliSpectrum[]) {

        if (progressPanel != null)
          progressPanel.updateQuick("Setting and rendering data", 2);

        // Asks only when the table already holds spectra; choice 1 (Add Data) concatenates, and
        // any other result, including closing the dialog, replaces.
        if (measTableModel.getSpectra() != null) {
          String[] reminderMsg = new String[3];
          reminderMsg[0] = "There is already measured data loaded:";
          reminderMsg[1] = "Would you like to add to existing data";
          reminderMsg[2] = "Overwrite with the new data";

          String[] options = new String[] {
              "New Data",
              "Add Data"
          };

          int appChoice = Handler.instance().popOptionDialog(reminderMsg,
              "Data loading option", "info", options, options[0]);

          if (appChoice == 1) {
            ElliSpectrum[] oldSpectra = measTableModel.getSpectra();
            // Old spectra keep their indexes and new ones follow: 3 loaded plus 2 read gives 5,
            // with the new spectra at 3 and 4.
            ElliSpectrum[] newSpectra = new ElliSpectrum[oldSpectra.length +
                ( (ElliSpectrum[]) measurementData).length];

            System.arraycopy(oldSpectra, 0, newSpectra, 0, oldSpectra.length);
            System.arraycopy( (ElliSpectrum[]) measurementData, 0, newSpectra,
                             oldSpectra.length,
                             ( (ElliSpectrum[]) measurementData).length);

            ElliSpectrum[] data = new ElliSpectrum[newSpectra.length];
            System.arraycopy(newSpectra, 0, data, 0, newSpectra.length);
            measurementData = data;
          }
        }

        // to avoid mistakes in spectrum setting
        // run calls to gui within the event dispatching thread
        try {
          // Final copies let the anonymous Runnable use the local panels; measurementData is a
          // field and is read directly.
          final MeasSpectraTableModel measTableModel1 = measTableModel;
          final WaferIDPanel w = waferIdPanel;
          final MeasTablePanel m = measurementPanel;
          // invokeAndWait blocks this worker until the table, title and compare charts are
          // updated, so the progress message and setParameters below run only after the GUI work
          // has finished.
          SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
              try {
                measTableModel1.setSpectra( (ElliSpectrum[]) measurementData);
                // After Add Data, element 0 is the first previously loaded spectrum, so it is the
                // one that receives the new name here.
                String name = dataName;
                // set name of the spectra: to retrieve it later
                ( (ElliSpectrum[]) measurementData)[0].getAttributes().
                    setValue(name, 6);
                // Only the title gets the file type suffix; the attribute keeps the plain name.
                if (fileTypeIndex > 0)
                    name += "(" + FileReaderUtil.FileType[fileTypeIndex] + ")";

                w.setXMLProperties( ( (ElliSpectrum[]) measurementData)[0].getAttributes().exportXML());
                m.updateTitle(name);

                CompareDataCntl.instance().setMainWindowVersion(true);
                CompareDataCntl.instance().setMesPanel(m);
                // Existing charts are cleared before the spectra are registered with
                // CompareDataCntl.
                m.removeAllCharts();

                CompareDataCntl.instance().addCompareSpectra(measurementData, dataName, 2 );
              }
              catch (Exception eqe) {
                  logger.error("Problem updating GUI with the measured data", eqe);
              }
            }
          });
        }
        catch (Exception eq) {
            // An exception from invokeAndWait, including interruption, is logged and loading
            // continues with the progress update.
            logger.error("Problem in the Gui update thread", eq);
        }
        if (progressPanel != null)
          progressPanel.updateQuick("Data loaded... completed", 2);

        if (fixedCalcParametersPanel != null)
          fixedCalcParametersPanel.setParameters(( (ElliSpectrum[]) measurementData));
      }
      else if (measurementData instanceof Vector) {
        BatchPrepareDialog batchPrepDlg = new BatchPrepareDialog();
        // Batch data goes to a new dialog labelled with the file name instead of to the table.
        batchPrepDlg.addMeasurementData( (Vector) measurementData, file.getName());
        batchPrepDlg.setVisible(true);
      }
      // Runs after either branch whenever a companion exists and data was read.
      fru.checkConvention();
    }
    // Reached on success and on null data; the error handler resets the panel itself before
    // returning.
    if(progressPanel != null)
      progressPanel.reset();
  }

}
