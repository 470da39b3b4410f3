/*
 * Drives spectrometer measurement and calibration from XML recipe elements through one shared
 * manager. On creation the manager parses a hardware descriptor from the init folder under the
 * working directory. The inner loader then finds the connected instrument in it and gets an
 * adapter for it from a factory. For a measurement, the manager picks a calibration object by
 * measurement type and either tunes integration time until the peak signal is 85–98% of the ADC
 * maximum or only checks the level. It then reads pixel data, maps requested wavelengths to pixels
 * through a polynomial, and stores the corrected values in a spectrum. Optional status and
 * external monitors, set beforehand, receive progress; wavelengths and coefficients are computed
 * on first use and cached.
 */
package lordano.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;

/**
 * Instances come only from instance(); the static accessors near the end give the inner loader
 * access to this manager's document, hardware element and adapter fields.
 */
public class MeasManager{

    /**
     * Shared with the inner loader through getLogger().
     */
    private static Category logger = Category.getInstance("lordano.io.MeasManager"); 
    /**
     * Holds the shared manager, but instance() stores a new manager here only once it has an
     * adapter.
     */
    private static MeasManager instance; 
    
    /**
     * Bare file name; both loading and saving resolve it against the working directory's init
     * folder.
     */
    private static String hardwareFileName = "Hardware.xml";
    
    /**
     * Parsed descriptor; selectModel edits its connected element and saveHardwareFile writes the
     * whole tree back to disk.
     */
    private Document hardwareDocument;
    
    /**
     * Assigned by the inner loader through setAdapter; stays null when no instrument was matched
     * or the factory returned nothing.
     */
    private AdapterIO adapter;
    /**
     * Set through setHardwareElement once an instrument is matched; readPixelCount reads
     * num_pixels from it.
     */
    private Element spectrometerElement;
    

    /**
     * One wavelength per pixel, computed once from the coefficients; measureSpectrum
     * binary-searches it, so it must ascend with pixel index.
     */
    private double [] wavelengths;
    /**
     * Polynomial terms in pixel index: entry k multiplies index to the power k, and only the first
     * five entries are used.
     */
    private float [] coefficients;

    private int retryCount = 0;
    /**
     * Fallback when the descriptor has no wavelength_calibration or a coefficient fails to parse;
     * pixel 1000 gives 188.46819 + 382.27454 - 22.0 = 548.74273.
     */
    private static float[] defaultCoefficients = {188.46819f, 0.38227454f,-0.000022000000f}; //default polynomial coefficients list
    /**
     * Default used until num_pixels is read; it sets both the wavelength table length and the
     * number of values requested from the adapter.
     */
    private int pixelCount = 2048;

    /**
     * Replaced each time loadAdapter runs; its hardwareElement supplies max_intensity and min_time
     * for the signal checks.
     */
    AdapterLoader adapterLoader;
    /**
     * Optional; every use below checks for null and writes its public fields directly.
     */
    StatusMonitor statusMonitor;
    MeasurementInterface externalMonitor;
    /**
     * Replaced by selectCalibration when the measurement type changes or a recalibration is
     * confirmed; measurement and calibration both go through it.
     */
    private Calibrator calibration;

    /**
     * Lock object for instance(), filled with this class's Class object on first use.
     */
    static Class monitorClass;
    
    
    /**
     * Any failure while loading the descriptor or the adapter clears the shared field and shows an
     * error dialog. The object is still returned, and instance() decides from its adapter whether
     * to keep it.
     */
    private MeasManager(){

        if(!loadHardwareFile()){
            instance = null;  
            Handler.instance().popMessage(new String[] {"Problem connecting to spectrometer or parsing XML resource file",
                                                        "Please check log for details", "Measurement can not be performed"},
                                            "Problem loading xml file", "error");

        }        
        

    }
    
    /**
     * Returns false when the file is missing, fails to parse or read, or when no adapter can be
     * connected. A missing file ends the method before parsing, so hardwareDocument stays null.
     */
    private boolean loadHardwareFile(){
 
        boolean result = true; 

        // Resolves to the working directory, then the init folder, then the file name, joined with
        // the platform separator.
        String hardwareFileFullPath = new StringBuffer().append(System.getProperty("user.dir")).append(File.separator).append("init").
                                                    append(File.separator).append(hardwareFileName). toString();


        File hardwareFile = new File(hardwareFileFullPath);
        if(!hardwareFile.exists()){

            Handler.instance().popMessage(new String[] {"XML resource file is not found",
                "File " + hardwareFileName +" should be located",
                "In the /init directory of your installation",
                "Please fix this problem and try again"}, "Problem locating XML file", "error");

            return false;    


        }


        try{

            // A false argument makes the builder non-validating.
            SAXBuilder builder = new SAXBuilder(false);
            //external entities are not resolved
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            MeasManager.logger.info("builder is created"); 

            InputStream in = new FileInputStream(hardwareFile); 
            // The finally block closes the stream even when build throws; the exception still
            // reaches the catch blocks below.
            try{
                hardwareDocument = builder.build(in);
            } finally {
                in.close(); 
            }


            logger.info("Hardware file is loaded");
        } catch(JDOMException e){

            // Parse errors are logged and shown to the user with the parser's message, while I/O
            // errors below are only logged.
            logger.error("Problem building " + hardwareFileName + " file", e);  
            Handler.instance().popMessage(new String[] {"Problem parsing XML document " + hardwareFileName,
                                                        e.getMessage(), "Please correct the problem and try again"}, 
                                                        "Problem parsing xml", "error"); 
            return false; 

        } catch(IOException ioe){

            logger.error("Problem loading " + hardwareFileName +" file", ioe); 
            return false;  

        } 

        // Runs only after a successful parse, because the inner loader reads hardwareDocument.
        if(!loadAdapter()){
            result = false; 
        }
        
        
        return result;
        
    } 


    
    /**
     * Creates a new loader on every call, which replaces the previous one. The result of
     * connectHardware can come from several rounds of user dialogs.
     */
    private boolean loadAdapter(){
        
        adapterLoader = new AdapterLoader(); 
        return adapterLoader.connectHardware();
         
    }
    
    
    /**
     * Uses a double check around a lock on this class's Class object. A manager without an adapter
     * is returned to the caller but not stored, so the next call builds a new one and reads the
     * descriptor again.
     */
    public static MeasManager instance(){
        if(instance == null){
            synchronized(monitorClass == null ? (monitorClass = loadClass("lordano.io.MeasManager")) : monitorClass){
                if(instance == null){
                    MeasManager manager = new MeasManager();
                    if(manager.adapter == null) return manager;
                    instance = manager;    
                }
            }
        } 
        return instance; 
        
    }
    
    /**
     * Optional; measurement and calibration work without it, because every access below checks for
     * null.
     */
    public void setStatusMonitor(StatusMonitor sm){
        
        statusMonitor = sm;
        
        
    } 
    
    /**
     * Optional receiver of status, warning, exception and diagnostic codes; all uses below check
     * for null.
     */
    public void setExternalMonitor(MeasurementInterface i){
        
        externalMonitor = i;
        
    } 
    
    /**
     * Null when no instrument was connected.
     */
    public AdapterIO getAdapter(){
        return adapter; 
    } 
    
   
    
    /**
     * Returns null only when selectCalibration refuses, for example when no saved calibration
     * exists. A cancelled integration adjustment returns the empty spectrum. Otherwise the method
     * reads all pixels and samples them at the requested wavelength grid. Each repeat is
     * corrected, and any exception during parsing or measuring is logged while the possibly empty
     * spectrum is still returned.
     */
    public ElliSpectrum measureSpectrum(Element elMeasurement){
        // Created first so the cancel path can still return a spectrum, which then has no data.
        ElliSpectrum spectrum = new ElliSpectrum();
        // Makes sure the wavelength table exists before the binary search below.
        ensureInitialized(); 
        Element elSpec = elMeasurement.getChild("spec");
        // A checkOnly value of false builds a calibration object for measuring and aborts if it
        // holds no data; a type that matches neither group leaves the current calibration
        // unchanged.
        if(!selectCalibration(elSpec.getChildTextTrim("measurement_param"), false)){
            return null; 
        } 
        Element elMesConditions = elMeasurement.getChild("mes_conditions");
        
        //check if variable_integration
        if(elMesConditions.getChildTextTrim("variable_integration").equals("true")){ //adjust time
            
            
                // On success the tuned time has been written into the integration_time element of
                // elMesConditions, so the measurement and the tau parse below use it.
                if(!adjustIntegrationTime(elMesConditions)){
           
                    String message []  = {"There was a problem adjusting integration time", 
                                          "Measurement results may NOT be sufficiently accurate",
                                          "Do you want to proceed with measurement anyway ?"};
                    String [] options = {"Continue", "Cancel"};                      

                    // Option 0 is Continue; any other result, Cancel included, stops here and
                    // returns the empty spectrum.
                    if(!(Handler.instance().popOptionDialog(message, "Signal level problem", "warning", options, options[1])
                         == 0)){ //yes -continue; no - break & cancel; 

        
                        if(statusMonitor != null){
                            statusMonitor.measuring = false; 
                            statusMonitor.adjusting = false;
                        }    
                        if(externalMonitor != null){
                            externalMonitor.setSystemWarningStatus(MeasurementInterface.LOW_SIGNAL_WARNING);
                            externalMonitor.setSystemExceptionStatus(MeasurementInterface.DATA_ACQUISITION_EXCEPTION);
                        }    

                        return spectrum; 
                    }    

                }                
            
            
        } else {//check signal level 

            // Reports warnings and diagnostics only; the measurement goes ahead whatever this
            // returns.
            checkSignalLevel(elMesConditions);


        } 
        if(statusMonitor != null){
            statusMonitor.adjusting = false;
            statusMonitor.measuring = true;
            statusMonitor.state = "Measuring data";
        }    
        if(externalMonitor != null) externalMonitor.setSystemStatus(MeasurementInterface.SYSTEM_MEASURING);
         

    
        // Pushes the conditions to the adapter and reads pixelCount values indexed by pixel.
        float [] data = measureWithConditions(elMesConditions);
        Element elVariable = elSpec.getChild("variable");
        String time = elMesConditions.getChildTextTrim("integration_time");
        String pixelGr = elMesConditions.getChildTextTrim("pixel_group");
        
        try{

            // Parsed after any adjustment, so tau is the integration time the data was taken with.
            int tau = Integer.parseInt(time);
            int pixels = Integer.parseInt(pixelGr); 

            double varMin = UtilsLeo.stringToDouble(elVariable.getChildTextTrim("min"));
            double varMax = UtilsLeo.stringToDouble(elVariable.getChildTextTrim("max"));
            // The points value is parsed as a double and then truncated to an int.
            int varPoints = (int) UtilsLeo.stringToDouble(elVariable.getChildTextTrim("points"));
            double [] waveVar = new double[varPoints];
            float [] dataVar = new float[varPoints];
            // With min 400, max 800 and 5 points the step is 100, giving 400, 500, 600, 700 and
            // 800.
            double varInterval = (varMax - varMin)/(varPoints - 1);
            // Keeps the pixel index of each grid point so the repeat measurements can reuse the
            // mapping without searching again.
            int [] indexes = new int[varPoints];
            int index = 0; 
            for(int i=0; i< waveVar.length; i++){

                waveVar[i] = varMin + varInterval * i;
                // Arrays.binarySearch needs wavelengths in ascending order. When the requested
                // wavelength falls between pixels, the insertion point is used, i.e. the first
                // pixel above it. If pixels 10 and 11 sit at 500.1 and 500.5, a request for 500.3
                // returns -12 and maps to pixel 11. Beyond the last pixel the last one is used.
                index = Arrays.binarySearch(wavelengths, waveVar[i]);
                index = index < 0 ? -(index+1) : index;
                if(index >= wavelengths.length) index = wavelengths.length - 1;
                indexes[i] = index;
                // Takes the raw value at the chosen pixel as it is, with no interpolation between
                // neighbours.
                dataVar[i] = data[index]; 

            }
        

            // Corrects the sampled values through the current calibration, using the integration
            // time.
            double reference[] = calibration.getCorrectedData(waveVar, dataVar, tau);
            //save data to spectrum
            int numMeasure = Integer.parseInt(elMeasurement.getChild("mes_conditions").getChildTextTrim("repeat_measurement"));
         
            // A single measurement is stored as a plain array; more than one is stored as a matrix
            // with one row per run.
            if(numMeasure == 1){
                
                spectrum.setMeasurementToSpec(waveVar, reference, elMeasurement.getChild("spec"));

            } else{
                
                // Row 0 holds the reference already measured above, and rows 1 to numMeasure-1 are
                // filled in the loop.
                double [][]repeatData = new double[numMeasure][varPoints];  
                repeatData[0] = new double[varPoints];
                System.arraycopy(reference, 0, repeatData[0], 0, varPoints);
                // Each pass calls measure(), which reuses the conditions last pushed to the
                // adapter. The status counts from 1, so i=1 shows "Measuring data 2".
                for(int i=1; i<numMeasure; i++){ //perform remaining measurements  
                    
                    if(statusMonitor != null){
                        statusMonitor.state = "Measuring data " + String.valueOf(i + 1);
                    } 
                    data = measure();
                    for(int k=0; k<varPoints; k++){
                                    
                        // Samples the new data at the same pixels found in the first pass.
                        dataVar[k] = data[indexes[k]];
                    } 
                    // Copies the corrected values into row i; dataVar itself is reused from pass
                    // to pass.
                    System.arraycopy(calibration.getCorrectedData(waveVar, dataVar, tau), 0, repeatData[i], 0,varPoints);  
                    
                }     
                spectrum.setRepeatMeasurementToSpec(waveVar, repeatData, elMeasurement.getChild("spec"));
                
            } 

        } catch(Exception ex){
    
            // Catches number format errors, measurement failures and any other exception from the
            // block above.
            if(statusMonitor != null) statusMonitor.measuring = false; 
            logger.error("Problem measuring or converting the data", ex); 
            if(externalMonitor != null) externalMonitor.setSystemExceptionStatus(MeasurementInterface.DATA_ACQUISITION_EXCEPTION);
        }
        
        // Reached after both success and a caught exception, so the status always ends as
        // completed.
        if(statusMonitor != null){
            statusMonitor.measuring = false;       
            statusMonitor.state = "Measurement completed";
        } 
        
        
        return spectrum;
        
        
        
    } 
    
    
    /**
     * Measures once at the recipe's fixed integration time and compares the peak with the
     * descriptor's max_intensity. It raises a high-signal warning above 98% and reports the time
     * and a ratio as diagnostics. Returns false only when a number fails to parse, and in that
     * case it does not measure.
     */
    private boolean checkSignalLevel(Element condition){

        boolean ret_val = true;

        // Read from the matched instrument element, so a connected instrument is required.
        String strMaxSignal = adapterLoader.hardwareElement.getChildTextTrim("max_intensity");

        String integrationTime = condition.getChildTextTrim("integration_time"); 


        // Passes the raw integration_time text to the log.
        logger.info(integrationTime); 
        int maxSignal = 0;
        int integrT = 0; 




        try{

            maxSignal = (int) Double.parseDouble(strMaxSignal);

            logger.info("ADC maximum= " + maxSignal);

            // Parsed as a double and truncated, so a value of "12.7" becomes 12.
            integrT = (int) Double.parseDouble(integrationTime); 


        } catch(NumberFormatException ne){
            logger.error("Problem parsing max signal", ne); 	

            ret_val = false;

        } 

        if(ret_val){

            float [] refData = measureWithConditions(condition);

            // Starts the peak search from the first element, so the data must not be empty.
            float maxData = refData[0]; 

            for(int i=0; i<refData.length; i++){
                maxData = maxData < refData[i] ? refData[i] : maxData;  
            } 
            // With a maximum of 4096 the warning threshold is 4014.08.
            if(maxData > 0.98f * maxSignal){
                if(externalMonitor != null) externalMonitor.setSystemWarningStatus(MeasurementInterface.HIGH_SIGNAL_WARNING); 	
            }   

            // A zero peak reports 1.0 instead of dividing by zero; otherwise the ADC maximum is
            // divided by the peak, so 4096 over 3500 gives 1.1703, reported as 117.03.
            double ratio = maxData == 0f ? 1.0 : (double) maxSignal/maxData; 

            if(externalMonitor != null){

                externalMonitor.addDiagnostics(MeasurementInterface.INTEGRATION_TIME_ACTUAL, integrT, -1);
                externalMonitor.addDiagnostics(MeasurementInterface.SIGNAL_LEVEL_ACTUAL, ratio * 100.0, -1);
            } 	  


        }	




        return ret_val; 


    } 
    
    /**
     * Tunes integration_time in place until the peak is between 85% and 98% of the ADC maximum.
     * While tuning it uses single-shot readings, then restores number_averages. Returns false when
     * the maximum cannot be obtained, when the recipe times are invalid, when the signal is
     * saturated at the minimum time, or when it stays below 20% at the maximum time.
     */
    private boolean adjustIntegrationTime(Element condition){
        
        
        boolean ret_val = true;
        
        if(statusMonitor != null){
            statusMonitor.adjusting = true;
            statusMonitor.state = "Adjusting signal... preparing data"; 
        } 
        
        String strMaxSignal = adapterLoader.hardwareElement.getChildTextTrim("max_intensity");
        
        String minimumTime = adapterLoader.hardwareElement.getChildTextTrim("min_time"); //min_time
        // Default minimum time, kept when min_time fails to parse; that parse error is ignored.
        int minTime = 3; //default min time 
        int maxSignal = 0;
        
        try{
            minTime = (int) Double.parseDouble(minimumTime);

        } catch(NumberFormatException ne){ 

        }    
        
        
        try{
            
            maxSignal = (int) Double.parseDouble(strMaxSignal);
            
            logger.info("ADC maximum= " + maxSignal);
            

        } catch(NumberFormatException ne){
            logger.error("Problem parsing max signal", ne); 	

            ret_val = false;
            
            // Asks the user for the ADC full-scale value, for example 4096 for a 12-bit converter;
            // a valid entry restores ret_val to true.
            String inputMax = Handler.instance().popInputDialog(new String[] {"Problem parsing hardware descriptor file", 
                    "Cannot determine maximum allowable signal", "Please check input number manually, e.g. 4096 for 12 bit ADC, etc."},
                "Input Maximum signal", "info");
            
            try{
                maxSignal = (int) Double.parseDouble(inputMax);
                ret_val = true;
            } catch(NumberFormatException e){
                logger.error("Problem with the input data", e); 	
                ret_val = false;
                Handler.instance().popMessage(
                        new String[] {"There was a problem with the input data", inputMax + " is not a valid integer",
                                        "intensity adjustment is aborted"}, "Problem with input", "warning");
            } 
            
            
        } 

        // Skipped when no maximum could be obtained; number_averages then stays untouched.
        if(ret_val){

            logger.info("Getting integration time, etc."); 
            String integrationTime = condition.getChildTextTrim("integration_time"); 
            logger.info(integrationTime);
            String max_integration_time = condition.getChildTextTrim("max_integration_time");
            logger.info(max_integration_time); 
            String number_average = condition.getChildTextTrim("number_averages"); 
            logger.info(number_average);
            Element elNumAvgList = condition.getChild("number_averages");
            
            
            // Forces single readings during tuning. The original text, saved in number_average, is
            // put back on the abort path and after the loop.
            elNumAvgList.setText("1"); 
            
            int integrT = 0; 
            int maxIntegrT = 0;
            
            try{
                
                // Both times are parsed as doubles and truncated; a failure of either aborts the
                // tuning before any measurement.
                integrT = (int) Double.parseDouble(integrationTime); 
                maxIntegrT = (int) Double.parseDouble(max_integration_time); 
            } catch(NumberFormatException ne){
                Handler.instance().popMessage(
                    new String[] {"Problem with the measurement recipe data", "Integration time or/and maximum integration are invalid",
                    "Can NOT adjust the signal... aborting"}, "Aborting signal adjustment..", "warning");
                elNumAvgList.setText(number_average);
                if(statusMonitor!=null) statusMonitor.adjusting = false;  
                return false;    
            }    
            
            
            
            
            if(statusMonitor != null){
                statusMonitor.integrationTime = integrT;	       
            }    
            
            
            // Starts outside the target window so that the loop body runs at least once.
            float ratio = 0.2f; 
            String ratioPercent = "Signal level:  %"; float maxSignalValue;
            boolean firstCheck = true; 
            
            logger.info("Preparing to measure"); 
            
            // Repeats until the ratio is in [0.85, 0.98], or until firstCheck is cleared at a time
            // limit.
            while((ratio >0.98f || ratio < 0.85f) && firstCheck) {

                if(statusMonitor != null){

                    statusMonitor.state = "Adjusting signal... measuring"; 
                    logger.info(statusMonitor.state); 

                }	
                
                // Each pass measures with the integration time written into the conditions by the
                // previous pass.
                float [] refData = measureWithConditions(condition);
                
                int wavelengthCount = refData.length; 
                
                maxSignalValue = refData[0]; 
                
                for(int i=1; i<wavelengthCount; i++){
                    
                    maxSignalValue = refData[i] > maxSignalValue ? refData[i] : maxSignalValue; 
                    
                    
                    
                } 
                
                logger.info("max signal= " + maxSignalValue); 
                
                // This is peak over maximum, the inverse of the ratio in checkSignalLevel; a peak
                // of 2000 with a maximum of 4096 gives 0.488.
                ratio = maxSignalValue/maxSignal; 	
                
                ratioPercent = "Signal level: " + String.valueOf(ratio * 100 ) +" %";
                if(statusMonitor != null){

                    statusMonitor.signalLevel = ratioPercent;
                    logger.info(statusMonitor.signalLevel); 
                    

                } 
                if(ratio < 0.85){ //increase integration time
                    
                    // Already at the maximum time, the loop stops. A ratio of at least 0.2 is
                    // accepted with ret_val true; below 0.2 it warns and fails.
                    if(integrT >= maxIntegrT){
                        
                        String [] message;
                        ret_val = true; //to keep measurement running
                        
                        if(ratio < 0.2){
                            ret_val = false;
                            message = new String[] {ratioPercent, "At maximum integration time: " + integrT + " ms", 
                                                          "Current measurement may be NOT sufficiently accurate", 
                                                          "You may want to increase light intensity or increase maximum integration time",
                                                          "(in current recipe) and repeat the measurement another time",
                                                          "Please notice that intensity change may require recalibration"};
                            
                            Handler.instance().popMessage(message, "Low intensity", "warning");
                            
                            if(externalMonitor != null) externalMonitor.setSystemWarningStatus(MeasurementInterface.LOW_SIGNAL_WARNING);
                        }     
                        firstCheck = false;
                        
                        
                            
                        
                        
                        
                    } else { //increase integration time
                        
                        // Scales the time to aim at 95% of full scale: 100 ms at 0.488 becomes
                        // (int)(100 × 0.95 / 0.488) = 194, capped at the maximum.
                        integrT = (int) (integrT * 0.95f/ratio);
                        if(integrT > maxIntegrT){
                            integrT = maxIntegrT;
                        }

                    } 
                } else if(ratio > 0.98f){ //decrease integration time
                    
                    // Halves the time, not scales it, with a floor at minTime: 5 ms halves to 2
                    // and is raised to 3 when minTime is 3.
                    if(integrT > minTime){
                        
                        integrT /= 2; 
                        if(integrT <= minTime) {
                            integrT = minTime;
                        }    
                            
                    } else { 
                        // Still saturated at or below the minimum time, so the method gives up and
                        // fails.
                        firstCheck = false; //to exit while loop, signal is too high
                        ret_val = false; 
                        String [] message = new String[] {ratioPercent + "... detector saturated",  "For minimum integration time= "
                                                          + integrT + " msec", "You may want to reduce light intensity and ", 
                                                           "Repeat measurement another time", 
                                                           "Please notice that intensity change may require recalibration"};
                                
                        Handler.instance().popMessage(message, "Detector saturated", "warning"); 
                        
                        if(externalMonitor != null) externalMonitor.setSystemWarningStatus(MeasurementInterface.HIGH_SIGNAL_WARNING);
                    }
                    
                    
                }	
                
                
                // Writes the new time back into the recipe element so the next pass, and the
                // caller after return, read the tuned value.
                condition.getChild("integration_time").setText(String.valueOf(integrT));

                if(statusMonitor != null) statusMonitor.integrationTime = integrT; 


            } 


            

            logger.info("while loop completed" + "ret_v= " + String.valueOf(ret_val)); 

            logger.info(new StringBuffer().append("Integration time = ").append(integrT).append(" signal level= ").
            append(ratioPercent).toString()); 	

            // Reports the final time and the last ratio as a percentage.
            if(externalMonitor != null){

                externalMonitor.addDiagnostics(MeasurementInterface.INTEGRATION_TIME_ACTUAL, integrT, -1);
                externalMonitor.addDiagnostics(MeasurementInterface.SIGNAL_LEVEL_ACTUAL, ratio * 100.0, -1); //ratio 

            } 	  

            
            // Restores the recipe's averaging count after tuning.
            elNumAvgList.setText(number_average); 
            
            
            
            

        }	
        // Cleared for both the success and the failure paths that reach here.
        if(statusMonitor != null){
            
            statusMonitor.adjusting = false;
        } 
            
        return ret_val;
    }    
    
    
    
    /**
     * The reflectance group matches Reflectance, Rp and Rs in any case; the transmittance group
     * matches the ElliDerivConstants labels. When checkOnly is true and calibration data of the
     * same type exists, the user chooses between a fresh object and false. Otherwise a type change
     * builds a new object, and when measuring, an object without data makes the method fail.
     */
    private boolean selectCalibration(String mType, boolean checkOnly){

        boolean ret_val = false; 

        // The result starts as true and turns false only on Cancel or on missing data during a
        // measurement.
        ret_val = true;

        if(mType.equalsIgnoreCase("Reflectance") || mType.equalsIgnoreCase("Rp") || mType.equalsIgnoreCase("Rs")){

            // Compares the exact class, so only a plain CalibrationReflectance counts as the same
            // type here.
            if(calibration != null && calibration.getClass() == CalibrationReflectance.class){

                // When measuring, an existing calibration of the matching type is kept as it is,
                // with no dialog.
                if(checkOnly && calibration.hasCalibration()){
                    String [] message = new String[]{"Existing reflectnace calibration data found", "Do you want to repeat calibration anyway"};
                    String [] options = {"Calibrate", "Cancel"};


                    // Option 0 is Calibrate and replaces the object with a fresh one; any other
                    // choice keeps the old one and returns false.
                    if(Handler.instance().popOptionDialog(message, "Calibration", 
                                                           "warning", options, options[0]) == 0){
                        calibration = new CalibrationReflectance(false);
                    } else ret_val = false;



                }


            } else {

                // The constructor flag is true when building for a measurement and false when
                // preparing a calibration run.
                if(!checkOnly) calibration = new CalibrationReflectance(true);
                else calibration = new CalibrationReflectance(false); 
                // Only a measurement aborts on missing data; a calibration run goes on with the
                // new, empty object.
                if(!checkOnly && !calibration.hasCalibration()){
                    ret_val = false; 


                    Handler.instance().popMessage(new String[]{"No Reflectance Calibration data found available", 
                    "Please do the calibration and repeat the measurement", "Measurement is aborted"}, 
                    "NO calibration found","warning"); 

                    
                    
                } 	


            } 

        } 

        if(mType.equals(ElliDerivConstants.T_LBL) || mType.equals(ElliDerivConstants.TP_LBL) || mType.equalsIgnoreCase(ElliDerivConstants.TS_LBL)){

            // Uses instanceof, so subclasses of CalibrationTransmittance also count as the same
            // type.
            if(calibration != null && calibration instanceof CalibrationTransmittance){

                if(checkOnly && calibration.hasCalibration()){
                    String [] message = new String[]{"Existing transmittance calibration data found", "Do you want to repeat calibration anyway"};
                    String [] options = {"Calibrate", "Cancel"};


                    if(Handler.instance().popOptionDialog(message, "Calibration", 
                                                           "warning", options, options[0]) == 0){
                        calibration = new CalibrationTransmittance(false);
                    } else ret_val = false;



                }


            } else {

                // Builds with true for a measurement and false for a calibration, as in the
                // reflectance branch.
                if(!checkOnly) calibration = new CalibrationTransmittance(true);
                else calibration = new CalibrationTransmittance(false); 
                if(!checkOnly && !calibration.hasCalibration()){
                    ret_val = false; 

                    Handler.instance().popMessage(new String[]{"No transmittance Calibration data found available", 
                    "Please do the calibration and repeat the measurement", "Measurement is aborted"}, "NO calibration found","warning"); 

                }




            } 

        } 			




            return ret_val;

        }
    
    
    /**
     * Second calibration step: the user blocks the light, the dark signal is measured and passed
     * to the calibration with the recipe. Success means the calibration then reports non-empty
     * data. The user may then save it, and whether the save works does not change the returned
     * value.
     */
    private boolean runDarkCurrentCalibration(Element elMesConditions, Document recipe){
        
        boolean ret_v = false;
        
        float [] reference = null; 
        
        List data = null;
        
        // The dark measurement follows this message; its text asks the user to close it only once
        // the detector is covered.
        Handler.instance().popMessage(new String[]{"First step of the calibration is completed", "Please block the light coming to detector",
        "Close this dialog only after instrument is ready", "For dark current measurement"}, "Dark Current measurement", "info");
        
        if(elMesConditions == null){
            
            // The conditions come from the recipe document. When referenceCalibration ran on the
            // same document, this element still carries the integration time tuned there.
            elMesConditions = getMeasurementConditions(recipe);
        } 
        reference = measureWithConditions(elMesConditions); //measure dark current

        logger.info("Dard current measuremnt"); 
        // Further data is requested from the calibration only when it accepts the dark current.
        boolean darkCurrentSet = calibration.setDarkCurrent(recipe, reference);
        logger.info("Dard current set"); 
        if(darkCurrentSet){

            data = calibration.getCalibrationData();
            logger.info("calibration data recieved"); 
            if(data == null) logger.info("NO calibration data");
            else if(data.isEmpty()) logger.info("Empty calibration data"); 

        }	 


        // Success requires calibration data that is neither null nor empty; the log lines above
        // tell the two failure cases apart.
        if(data !=null && !data.isEmpty()){
            
            ret_v = true;

            String [] message = new String[] {"Calibration is completed", "Do you want to save it to file?", "If you choose NOT to save data-",
            "It will NOT not available next time you start application"};
            String [] options = {"Save", "Cancel"};


            // Option 0 is Save; a failed save shows no message here.
            if(Handler.instance().popOptionDialog(message, "Saving Calibration", "info", options, options[0]) == 0){
                if(calibration.saveCalibration()){

                    Handler.instance().popMessage(new String [] {"Calibration is saved successfully"}, "Calibration saved", "info");

                }


            } 




        } 
        
        return ret_v;
        
        
    } 
    
    /**
     * Returns true when the user cancels recalibration of existing data. As a side effect it can
     * replace the calibration object to match the recipe's measurement type.
     */
    private boolean isRecalibrationDeclined(Document recipe){
        
        boolean ret_val = false; 
        // Reads the text of measurement_param at measurement/spec under the recipe root.
        String measType = recipe.getRootElement().getChild("measurement").getChild("spec").getChildTextTrim("measurement_param"); 
        
        if(!selectCalibration(measType, true)){
            ret_val = true;
            
        }    
        
        return ret_val; 
        
    } 
    
    /**
     * Returns the live element, so changes such as the tuned integration time are written into the
     * recipe document.
     */
    private Element getMeasurementConditions(Document recipe){
        
        return recipe.getRootElement().getChild("measurement").getChild("mes_conditions");
        
        
    } 

    /**
     * First calibration step: after an info message and a recalibration check, it adjusts or
     * checks the signal as measureSpectrum does. It then measures all pixels and passes them to
     * the calibration with the full wavelength table. Its result is the return value of
     * setCalibration.
     */
    public boolean referenceCalibration(Document recipe){
        
        boolean retv = false; 
        
        
        Handler.instance().popMessage(new String[]{"You have selected a calibration recipe", "Please place a calibration check sample",
        "On the measurement table before proceeding", "The check sample must match the filmstack defined in the recipe", 
        "You will be guided through the calibration process"}, "Calibration info", "info");
        
            
        ensureInitialized(); 
        // Stops before any measurement when the user chose to keep the existing calibration.
        if(isRecalibrationDeclined(recipe)) return retv; 

        Element elMesConditions = getMeasurementConditions(recipe); 
        

        //check if variable_integration
        if(elMesConditions.getChildTextTrim("variable_integration").equals("true")){




            // Tuning writes the chosen time into the recipe, so the dark step that follows can
            // reuse it.
            if(!adjustIntegrationTime(elMesConditions)){


                String message []  = {"There was a problem adjusting integration time", 
                                      "Measurement results may NOT be sufficiently accurate",
                                      "Do you want to proceed with measurement anyway ?"};
                String [] options = {"Continue", "Cancel"};                      

                // Here the default button is Continue, while measureSpectrum defaults to Cancel;
                // any result other than 0 stops the calibration.
                if(Handler.instance().popOptionDialog(message, "Signal level problem", "warning", options, options[0])
                     != 0){ //yes -continue; no - break & cancel; 


                    if(statusMonitor != null){
                        statusMonitor.measuring = false; 
                        statusMonitor.adjusting = false;
                    }    
                    if(externalMonitor != null){
                        externalMonitor.setSystemWarningStatus(MeasurementInterface.LOW_SIGNAL_WARNING);
                        externalMonitor.setSystemExceptionStatus(MeasurementInterface.DATA_ACQUISITION_EXCEPTION);
                    }    

                    return retv; 
                }    

            }  




            } else {//check signal level 

                // The result is not checked; it only sets warnings and diagnostics.
                checkSignalLevel(elMesConditions);


        } 
        
        if(statusMonitor != null){
            
            statusMonitor.measuring = true;
            statusMonitor.state = "Measuring data";
        }    
        if(externalMonitor != null) externalMonitor.setSystemStatus(MeasurementInterface.SYSTEM_MEASURING);
        
        // Uses the full pixel array, unlike measureSpectrum, which samples at a requested grid.
        float [] reference = measureWithConditions(elMesConditions);
        
        
        if(wavelengths == null) computeWavelengths();
        
        
        return calibration.setCalibration(recipe, reference, wavelengths);
        
    } 	
        
    
    /**
     * The text of attributes/advanced_calibration selects the steps. A missing element or
     * "standard" runs the reference step and then, only if it succeeded, the dark step.
     * "first_step" runs only the reference step, and "second_step" runs only the dark step and
     * needs a calibration object from before. Any other value returns false.
     */
    public boolean doCalibration(Document recipe){
        
        boolean retv = false;
        
        Element advanced_calibration = recipe.getRootElement().getChild("attributes").getChild("advanced_calibration");
        if(advanced_calibration == null || advanced_calibration.getTextTrim().equals("standard")){
            
            retv = referenceCalibration(recipe);
            if(retv) retv = runDarkCurrentCalibration(null, recipe);
            
        } else if(advanced_calibration.getTextTrim().equals("first_step")){
            
            retv = referenceCalibration(recipe); 
            
        } else if(advanced_calibration.getTextTrim().equals("second_step")){
            
            if(calibration != null) retv = runDarkCurrentCalibration(null, recipe);
            
        } 	
            
        // Cleared whatever the branch or result.
        if(statusMonitor!=null) statusMonitor.measuring = false;
            
        return retv;
        
        
        
    } 
        
        
    
    
    
    
        
    
    /**
     * Sets the adapter's conditions before reading; measure() later relies on the conditions set
     * here.
     */
    private float [] measureWithConditions(Element mesConditions){

        adapter.setMesConditions(mesConditions);
        return adapter.measure(pixelCount);
    } 	

    /**
     * Reads with the conditions from the last measureWithConditions call, or whatever the adapter
     * holds if none was made.
     */
    public float [] measure(){

        return  adapter.measure(pixelCount);


    } 	
    
    public void setCalibrationCoeff(Element calElement){
        if(wavelengths == null) computeWavelengths();
    } 
    
    /**
     * Returns the cached array itself, so callers share the same table used for sampling.
     */
    public double [] getWavelengths(){
        ensureInitialized();
        return wavelengths; 
        
    } 
    
    /**
     * Loads the coefficients before the wavelengths, since the wavelengths are derived from them;
     * the returned value is always true.
     */
    private boolean ensureInitialized(){
        boolean result = true; 
        if(coefficients == null) loadCoefficients(); //loading calibration coefficients
        if(wavelengths == null) computeWavelengths(); 
        
        return result; 
        
    }
    
    /**
     * Looks up the connected instrument among reflectometers and then ellipsometers, and reads its
     * coefficient elements in document order. When wavelength_calibration is absent or a value
     * fails to parse, it copies the defaults and returns false. It does nothing once coefficients
     * exist.
     */
    private boolean loadCoefficients(){

        boolean result = true;
        if(coefficients == null){

            try{

                String connected = hardwareDocument.getRootElement().getChildTextTrim("connected");
                Element element = adapterLoader.findInstrument(connected, "reflectometers");
                // Falls back to the ellipsometer list when the name is not among the
                // reflectometers.
                if(element == null) element = adapterLoader.findInstrument(connected, "ellipsometers");
                Element polynomial_calibrations = element.getChild("wavelength_calibration");
                if(polynomial_calibrations != null){

                    List calibrations = polynomial_calibrations.getChildren("coefficient");

                    int size = calibrations.size();
                    // The count follows the number of coefficient elements; with none at all every
                    // wavelength stays 0.0.
                    coefficients = new float[size];

                    for(int i=0; i<size; i++){
                        
                        coefficients[i] = UtilsLeo.stringToFloat(((Element)calibrations.get(i)).getTextTrim()); 
                        
                    } 

                } else {

                    logger.error("Problem loading calibration coefficients- using defaults");
                    result = false; 
                    int numDefaultCoeff = defaultCoefficients.length;
                    coefficients = new float[numDefaultCoeff];
                    // Copies the defaults so later changes to coefficients cannot alter the shared
                    // array.
                    System.arraycopy(defaultCoefficients, 0, coefficients, 0, numDefaultCoeff); 

                } 

            } catch(NumberFormatException ne){

                logger.error("Problem loading calibration coefficients- using defaults", ne);
                result = false;
                int numDefaultCoeff = defaultCoefficients.length;
                coefficients = new float[numDefaultCoeff];
                System.arraycopy(defaultCoefficients, 0, coefficients, 0, numDefaultCoeff);

            } 
        } 

        return result; 
    }

    /**
     * Keeps the previous value, 2048 at first, when no spectrometer element is set or num_pixels
     * fails to parse.
     */
    private void readPixelCount(){

        if(spectrometerElement !=null){

            try{
                
                pixelCount = Integer.parseInt(spectrometerElement.getChildTextTrim("num_pixels"));
                
            } catch(NumberFormatException exc){
                
                logger.error("Problem parsing pixel number", exc); 
                
                
            } 

        } 

    }
    
    /**
     * Evaluates c0 + c1·i + c2·i² + c3·i³ + c4·i⁴ for every pixel index i, ignoring coefficients
     * beyond the fifth. Each product starts with the float coefficient, so the powers are computed
     * in float arithmetic rather than int.
     */
    private void computeWavelengths(){

        readPixelCount(); 
        // The array is sized from the pixel count read just above.
        wavelengths = new double[pixelCount];

        // Returns at once when the coefficients were already loaded.
        loadCoefficients(); 

        int numCoeff = coefficients.length;

        for(int i=0; i< pixelCount; i++){

            for(int k=0; k<numCoeff; k++){

                switch(k){

                    case 0: 
                        // Case 0 assigns rather than adds, which resets the entry. This relies on
                        // k running upward from 0 and on at least one coefficient being present.
                        wavelengths[i] = coefficients[0];
                        break;
                    case 1:
                        wavelengths[i] += coefficients[1] * i;
                        break;
                    case 2:
                        wavelengths[i] += coefficients[2] * i * i;
                        break;
                    case 3:
                        wavelengths[i] += coefficients[3] * i * i * i;
                        break;
                    case 4:
                        wavelengths[i] += coefficients[4] * i * i * i * i;
                        break;


                } 


            } 



        } 	


    } 
    
    
    /**
     * Configures logging, loads the Admin_hw profile and starts a status monitor thread with
     * adjusting set; no manager is created here.
     */
    public static void main(String[] args){

        Handler.instance().configureLog(); 

        ConfigurationManager.instance().loadUserProfile("Admin_hw"); 
        StatusMonitor monitor = new StatusMonitor();
        
        Thread th_monitor = new Thread(monitor);
        th_monitor.setName("monitor");
        monitor.adjusting = true; 
        th_monitor.start();

    } 



    
    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError so that callers need no
     * checked-exception handling.
     */
    static Class loadClass(String className){
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
            
        }
        
    }
    
    /**
     * Static accessors that take the manager explicitly; the inner loader reads the document
     * through them and sets the hardware element and adapter through them.
     */
    static Document getDocument(MeasManager manager){
        return manager.hardwareDocument;
    }
    
    static Category getLogger(){
        return logger;
    }
    
    /**
     * Returns its argument so the call can be used inline.
     */
    static Element setHardwareElement(MeasManager manager, Element element){
        manager.spectrometerElement = element;
        return element;
    }
    
    static String getHardwareFileName(){
        return hardwareFileName;
    }
    
    /**
     * Returns the adapter it stored, which may be null.
     */
    static AdapterIO setAdapter(MeasManager manager, AdapterIO adapterio){
        manager.adapter = adapterio;
        return adapterio;
    }
    
    static AdapterIO adapterOf(MeasManager manager){
        return manager.adapter;
    }



    //classes
    
    //*********************************************************
    //AdapterLoader
    //**********************************************************
    
    class AdapterLoader{
        
        /**
         * Matched instrument element, cleared at the start of each attempt; the signal checks read
         * max_intensity and min_time from it.
         */
        Element hardwareElement;
        
        AdapterLoader(){

        }
        
        /**
         * Reads the connected name and searches the instrument category chosen by capability type.
         * Type 0 searches reflectometers, type 1 ellipsometers, and type 2 reflectometers first,
         * then ellipsometers. A match creates the adapter. A missing name, an empty name or no
         * match asks the user to pick a model, then retries by recursion; declining returns false.
         */
        boolean connectHardware(){
            
            boolean result = true;
            
            Element connected = MeasManager.getDocument(MeasManager.this).getRootElement().getChild("connected");
            String connected_instrument = null, errormessage = null;
            
            int capability_type = ConfigurationManager.instance().getCapabilityType();
            MeasManager.getLogger().info("capability_type= " + capability_type);
            if(connected != null){
                
                connected_instrument = connected.getTextTrim();
                if(!connected_instrument.equals("")){
                    
                    // Clears any element from a previous attempt so a failed search leaves null.
                    hardwareElement = null;
                    
                    // Capability values other than 0, 1 and 2 search nothing and lead to the
                    // selection prompt.
                    if(capability_type == 0){ 
                            
                        hardwareElement = findInstrument(connected_instrument, "reflectometers");
                        MeasManager.getLogger().info("Connected element= " + hardwareElement);
                    } else 
                        if(capability_type == 1){
                            
                        hardwareElement = findInstrument(connected_instrument, "ellipsometers");
                        
                    } else
                        if(capability_type == 2){
                            hardwareElement = findInstrument(connected_instrument, "reflectometers");
                            if(hardwareElement == null) hardwareElement = findInstrument(connected_instrument, "ellipsometers");
                        }    
                        
                        
                        
                    if(hardwareElement != null){
                        
                        // The element is stored on the manager even when the factory returns no
                        // adapter.
                        result = createAdapter(hardwareElement);
                        MeasManager.setHardwareElement(MeasManager.this,hardwareElement);
                    } else {
                        // This true is replaced below by the outcome of the dialog.
                        result = true;
                        errormessage = "Connected hardware is not defined";
                    } 

                } else {
                    result = true;
                    errormessage = "Connected hardware is not defined";
                } 
            } else {
                
                result = true;
                errormessage = "Connected hardware is not defined";
            } 
            if(errormessage != null){
                
                
                // Yes rewrites the connected name through selectModel, then runs the whole search
                // again.
                if(Handler.instance().popConfirmDialog(new String[] {"Problem selecting hardware:",  
                                                                     errormessage, "Would you like to select hardware?"}, "Hardware selection",
                                                        "YES_NO", JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION){
                    
                    selectModel(capability_type);
                    result = connectHardware();    
                } else result = false;                                                         
                
                
                
            } 
            
            return result;


        }
        
        
    
        /**
         * Lists model names for the capability type, reflectometers before ellipsometers for type
         * 2, and lets the user pick one. The pick is written into the connected element, which is
         * created if missing, and saved to disk. The first name is the default, so at least one
         * instrument must be listed.
         */
        String selectModel(int capability_type){

            String [] modelsList = null;
            String result = null;   

            if(capability_type == 0){ 

                modelsList = listInstruments("reflectometers");

            } else 
                if(capability_type == 1){
                modelsList = listInstruments("ellipsometers");
            } else
                if(capability_type == 2){
                String [] modelsList1 = listInstruments("reflectometers");
                String [] modelsList2 = listInstruments("ellipsometers");

                // Either list can be null when its category has no instruments, so each
                // combination is handled on its own.
                if(modelsList1 != null && modelsList2 != null){
                    modelsList = new String[modelsList1.length + modelsList2.length];
                    System.arraycopy(modelsList1, 0, modelsList, 0, modelsList1.length); 
                    System.arraycopy(modelsList2, 0, modelsList, modelsList1.length, modelsList2.length);

                } else if(modelsList1 !=null){
                    modelsList = new String[modelsList1.length];
                    System.arraycopy(modelsList1, 0, modelsList, 0, modelsList1.length);
                } else if(modelsList2 != null){
                    modelsList = new String[modelsList2.length];
                    System.arraycopy(modelsList2, 0, modelsList, 0, modelsList2.length);
                }  

            } 	 

            String message[] = {"Please select hardware model from the following list", "Selected model should match the hardware that is currently",
                                "Connected to the computer and used for measurement", 
                                "Your selection will be saved in the " + MeasManager.getHardwareFileName(),
                                "And used for all the measurements"};

            result = Handler.instance().popInputSelectDialog(message, "Hardware selection", modelsList, modelsList[0]);

            
            
            //update Hardware.xml
            Element connected = MeasManager.getDocument(MeasManager.this).getRootElement().getChild("connected");
            if(connected == null){

               Element connected_new = new Element("connected").setText(result);
               MeasManager.getDocument(MeasManager.this).getRootElement().addContent(connected_new); 

            } else {

                connected.setText(result); 

            } 
            // Saves the whole document, this change included, and shows whether that worked.
            if(saveHardwareFile()){
                Handler.instance().popMessage(new String [] {"Selected model - " + result + " is saved successfully",
                                                             "To hardware configuration  file "+ MeasManager.getHardwareFileName(),
                                                             "It will be used by default in all future measurements"}, "Saved successfully", 
                                                             "info");
            } else {
                Handler.instance().popMessage(new String [] {"There was a problem saving updated configuration",
                                                              "Please check log for details", null}, "Problem saving", "warning"); 


            } 



            return result; 



        } 

        /**
         * Overwrites the descriptor at the same working-directory path it was loaded from, with
         * two-space indentation and normalised text; returns false on any I/O error.
         */
        boolean saveHardwareFile(){

            
            
            boolean result = true;

            String hardwareFileFullPath = new StringBuffer().append(System.getProperty("user.dir")).append(File.separator).append("init").
                                                    append(File.separator).append(MeasManager.getHardwareFileName()). toString();


            File hardwareFile = new File(hardwareFileFullPath);

            FileOutputStream outputFileStream;

            try{

                XMLOutputter outputter = new XMLOutputter("  ", true); 
                outputter.setTextNormalize(true); 

                // FileNotFoundException extends IOException, so the more specific catch is listed
                // first.
                outputFileStream = new FileOutputStream(hardwareFile);
                try{
                    outputter.output(MeasManager.getDocument(MeasManager.this), outputFileStream);
                } finally {
                    // Closed in finally, so the stream is released even when output throws.
                    outputFileStream.close();
                }
            } catch(FileNotFoundException ffe){

                MeasManager.getLogger().error("File location does not exist- this should never happen", ffe); 	
                result = false;
            } catch(IOException ioe){

                MeasManager.getLogger().error("Problem saving updated " + MeasManager.getHardwareFileName() +" file", ioe);
                result = false; 	
            } 

            return result;
        } 

        /**
         * The factory chooses the adapter from the instrument element; a null result makes this
         * return false.
         */
        boolean createAdapter(Element connectedElement){

            boolean result = true;
            MeasManager.setAdapter(MeasManager.this,AdaptersFactory.getFactory().getAdapter(connectedElement));
            if(MeasManager.adapterOf(MeasManager.this) == null) result = false;


            return result;

        }
        
        /**
         * Collects the name text of each instrument in the category, in document order; returns
         * null when the category has no instruments.
         */
        String [] listInstruments(String instruments){

            String [] modelsList = null;
            
            List instrs = MeasManager.getDocument(MeasManager.this).getRootElement().getChild(instruments).getChildren("instrument");
            
            if(instrs != null && !instrs.isEmpty()){

                modelsList = new String[instrs.size()];
                for(int i=0; i<modelsList.length; i++){
                    
                    modelsList[i] = ((Element) instrs.get(i)).getChildTextTrim("name");
                    
                } 
            } 

            return modelsList; 

            
        } 

        /**
         * Returns the first instrument whose trimmed name equals instr_name exactly, with case
         * counted; returns null when none matches.
         */
        Element findInstrument(String instr_name, String instr_type){

            Element result = null;
            
            List instruments = MeasManager.getDocument(MeasManager.this).getRootElement().getChild(instr_type).getChildren("instrument");
            
            if(instruments != null && !instruments.isEmpty()){//if connected is in instruments list

                Iterator it = instruments.iterator(); 
                Element el; 

                while(it.hasNext()){

                    el = (Element) it.next();

                    if(el.getChildTextTrim("name").equals(instr_name)){



                        result = el; 
                        break;
                    } 
                } 


            } 	

            return result; 




        } 
        
 
        
    } 


}
