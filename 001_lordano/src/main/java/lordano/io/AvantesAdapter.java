/*
 * Drives an Avantes spectrometer through the AVS_ calls inherited from AvantesLib and presents it
 * as an AdapterIO. Construction sets a default integration time and averaging, detects the device,
 * shows its details or a failure message in a popup, and prepares channel 0; failure at either
 * stage throws LordaNoException. setMesConditions replaces the integration time, averages and
 * smoothing from an XML element. measure uses the first two to start a scan, waits, polls until
 * the scan is ready and copies the scope data into a float array.
 */
package lordano.io;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;

public class AvantesAdapter 
extends AvantesLib
implements AdapterIO {

    private static Category LOG = Category.getInstance("lordano.io.AvantesAdapter");

    /**
     * Only index 0 is ever read, holding the last smoothing value sent by setMesConditions.
     */
    private short[] pixelRange;
    private short[] measurementParams;

    private static long scopeTimeout = 10000; //millisecond

    /**
     * LordaNoException is thrown from initialize() without a throws clause, so it is unchecked.
     * Construction fails when no device is found or preparation fails.
     */
    public AvantesAdapter() throws LordaNoException {
        initialize();
        LOG.info("AvantesAdapter is created");
    }

    /** Sets configuration parameters and checks if device properly responds */
    private void initialize() {
	//measurement parameters; initial values
	//[0] = integration time, [1] = number of averages
	measurementParams = new short[2];
	// With these defaults measure sleeps 20 * 1 = 20 ms before it starts polling.
	measurementParams[0] = 20;
	measurementParams[1] = 1;
	pixelRange  = new short[2];
	pixelRange[0] = 0;
        pixelRange[1] = 1;
        // detectSpectrometer throws when no device answers, so prepareMeasurement only runs once a
        // device has been found.
        detectSpectrometer();
        if (! prepareMeasurement( (byte)0)) {
            throw new LordaNoException("Avantes Adapter", "Problem preparing the measurement",
                                      "");
        }
    }


    private void detectSpectrometer() {
        int err = 0;
        String[]messages = null;
        // A negative result means no device; 0 is reported as USB and a positive n as serial port
        // n, so 3 gives COM3.
        if ( (err = AVS_Default_Init()) >=0 ) {
            //get ComPort
            String port = "USB";
	    if (err > 0) port = "COM"+String.valueOf(err);
            short[] numPxlArr = new short[1];
            numPxlArr[0] = 0;
            LOG.info("calling AVS_GetNumPixels)");
            AVS_GetNumPixels(numPxlArr);

            // detect detector type
            char[] detName = new char[20];
            byte[] detTypeArr = new byte[1];
            AVS_GetDetectorType(detTypeArr, detName);
            byte[] serialArr = new byte[AVS_SERIAL_LEN];
            AVS_GetSerialNumber(serialArr);
            String serial = new String(serialArr);
            messages = new String[4];
            messages[0] = "Avantes spectrometer found at port: "+port;
            messages[1] = "Detector type: "+detTypeArr[0]+" Name: "+
                UtilsLeo.cleanCharArray(detName);
	    messages[2] = "Number Pixels= "+ String.valueOf(numPxlArr[0]);
            messages[3] = "Serial Number "+UtilsLeo.cleanCharArray(serial.toCharArray());

            // The detected details are shown to the user as an info popup before the measurement
            // is prepared.
            Handler.instance().popMessage(messages,
                                          "Spectrometer found",
                                          "info");
        }
        else {
            messages = new String[4];
            messages[0] = "Avantes Spectrometer is not found";
            messages[1] = "Please make sure that it is properly connected to communication port";
            messages[2] = "If you are using USB port - it should be a hub to power spectrometer";
            messages[3] = "Return code= "+String.valueOf(err);

            Handler.instance().popMessage(messages,
                                          "No Hardware found",
                                          "wanring");
            // Thrown after the warning popup, so the constructor fails and AdaptersFactory logs
            // the failure and returns null.
            throw new LordaNoException("Hardware not found","Problem code= "+String.valueOf(err), "");
        }
    }

    /** The library addresses one spectrometer (0); its channels are the device ids. */
    public void initSpecChannel(int spectroNum, int channelNum) throws IOException {
        byte[] numChannels = new byte[1];
        int err = AVS_GetNumChannels(numChannels);
        // Example: with AVS_GetNumChannels reporting 2, only spectrometer 0 with channel 0 or 1
        // passes; if the channel count cannot be read, every channel is rejected.
        if (err != SUCCESS || spectroNum != 0 || channelNum < 0 || channelNum >= numChannels[0]) {
            throw new IOException("No channel "+channelNum+" on spectrometer "+spectroNum+
                                  ", return code= "+err);
        }
        if (! prepareMeasurement( (byte)channelNum)) {
            throw new IOException("Problem preparing the measurement on channel "+channelNum);
        }
    }

    public void initSpecChannel(String spectroSN, int channelNum) throws IOException {
        // The device serial is read again on each call and compared with the requested one; a
        // match forwards to spectrometer 0.
        if (! getSerialNumber().equals(spectroSN)) {
            throw new IOException("Spectrometer "+spectroSN+" is not connected");
        }
        initSpecChannel(0, channelNum);
    }

    /** Channel name to the serial numbers of the spectrometers on it. */
    public Map getSpectrometersAndChannels() {
        Map channels = new LinkedHashMap();
        byte[] numChannels = new byte[1];
        if (AVS_GetNumChannels(numChannels) == SUCCESS) {
            for (int i = 0; i < numChannels[0]; i++) {
                // Every channel maps to a one-element array holding the same device serial;
                // LinkedHashMap keeps the keys in channel order.
                channels.put("Channel "+i, new String[] {getSerialNumber()});
            }
        }
        return channels;
    }

    private String getSerialNumber() {
        byte[] serialArr = new byte[AVS_SERIAL_LEN];
        AVS_GetSerialNumber(serialArr);
        return UtilsLeo.cleanCharArray(new String(serialArr).toCharArray());
    }

    public boolean isInteractive() {return false;}

    public boolean closeSpectrometer() {
        boolean closed = true;
        try {
            AVS_Done();
        }
        catch (Throwable th) {
            // A failed close is only logged and reported as false.
            LOG.error("Problem closing spectrometer connection");
            closed = false;
        }
        return closed;
    }

    /** Called before starting Measurement
     * @param channel = channel number selected in channel selector.
     * return true if preparation is successfull */
    protected boolean prepareMeasurement(byte channel) {
	boolean prepared = true;
        LOG.info("Setting measurement conditions");
        int err = 0;
	try {
            short[] startArr = new short[1];
            short[] endArr = new short[1];
            if ( (err = AVS_GetStartStopPixel(channel,
                                              startArr,
                                              endArr)) == SUCCESS) {
                LOG.info("start pixel= "+startArr[0]+
                         " end pixel= "+endArr[0]);
                int count = 0;
                // Makes at most 21 attempts: the first call plus one retry for each count from 0
                // to 19, each retry preceded by a 1 s pause, so about 20 s in all.
                // DEVICE_NOT_FOUND reinitializes the library before the next attempt.
                while ( (err =
                         AVS_SetPixelSelection(channel,
                                               startArr[0],
                                               endArr[0])) != SUCCESS &&
                        count < 20) {
                    LOG.info("set selection, return= "+err);
                    if (err == DEVICE_NOT_FOUND) AVS_Init(0);
                    count++;
                    Thread.currentThread().sleep(1000);
                }
                //Auto dark correction: enable with 100 clock cycles off time.
                AVS_CorrectDynamicDark(true, (short)100);
	    }

	}
	catch(Exception ex) {
	    LOG.error("Problem prepare measurement", ex);
	}
        // err holds either the last selection result or the start/stop pixel error when that call
        // failed, so either failure gives false.
        if (err != SUCCESS) prepared = false;

	return prepared;
    }

    /** Sets pixel range */
    protected void setPixelRange(short min, short max) {
        LOG.info("Setting pixel range");
	int err = 0;
	// This call always targets channel 0, and its return code is only logged.
	err =
	    AVS_SetPixelSelection((byte)0, min, max);
        LOG.info("Pixel selection ; return= "+err);
    }

    /** Number of pixels, serial number and wavelength coefficients (float[]); null for others. */
    public Object getProperties(String property) {
        if (PROPERTY_NUM_PIXELS.equals(property)) {
            short[] numPxlArr = new short[1];
            return AVS_GetNumPixels(numPxlArr) == SUCCESS ? Short.valueOf(numPxlArr[0]) : null;
        }
        if (PROPERTY_SERIAL_NUMBER.equals(property))
            return getSerialNumber();
        if (PROPERTY_COEFFICIENTS.equals(property)) {
            float[] coefs = new float[NR_FIT_COEF];
            // The coefficients come from channel 0, whichever channel was prepared.
            return AVS_GetWLCoef((byte)0, coefs) == SUCCESS ? coefs : null;
        }
        return null;
    }

    public float[] measure (int numMeasurements) {
	LOG.info("Measurement  entered");
        // numMeasurements is the length of both buffers and so the number of values copied; main
        // passes 1619.
        double[] scopeDataArr = new double[numMeasurements];
	float[] data = new float[numMeasurements];
        int channel = 0;
	// Example: integration time 20 with 1 average gives a 20 ms wait, and 100 with 10 averages
	// gives 1000 ms.
	long tmToScan =  (long)(this.measurementParams[0]) *
	    (long)(this.measurementParams[1]);
	if (AVS_Measure(this.measurementParams[0], this.measurementParams[1]) == SUCCESS) {
	    LOG.info("Measurement started");
	    try {
		//wait before polling
		Thread.currentThread().sleep(tmToScan);
		int resp = 0;
                // AVS_PollScan returns 0 while the scan is not ready; it is checked every 100 ms
                // until it returns anything else.
                while ( (resp = AVS_PollScan()) == 0) {

		    Thread.currentThread().sleep(100);
		}
		//measurement is done
                boolean measuring = true;
                int count = 0;
                long startTime = System.currentTimeMillis();
                long end = 0;
                // Reading the data is retried every 1 s until scopeTimeout (10 s) has passed since
                // the first attempt; on timeout the returned array keeps its initial zeros.
                while(measuring) {
                    int errFlag = 0;
		    if ( (errFlag = AVS_GetScopeData( (byte)channel,
                                                      scopeDataArr)) == SUCCESS)  {
			//response is double array
			for (int i = 0; i < scopeDataArr.length; i++) {
			    LOG.info(i+" , data= "+ scopeDataArr[i]);
                            data[i] = (float)scopeDataArr[i];
                        }
                            measuring = false;
		    }
		    else {
			LOG.info("Scope Data problem need to try again, return = "+
				 errFlag);
			 end = System.currentTimeMillis();
                         if (end - startTime < scopeTimeout) {
                             Thread.currentThread().sleep(1000);
                         }
                         else {
                             measuring = false;
                             LOG.warn("Problem getting scope data-need to stop");
                         }
                    }
                }
	    }
	    catch (Exception ex) {
		LOG.error("Problem with polling thread");
	    }
	}

	return data;
    }

    public float[][] measureChannels() {
        // Always returns null.
        return null;
    }

    /**
     * A missing child makes getChildTextTrim return null, and Short.parseShort then throws
     * NumberFormatException, as it also does for values outside the short range; the method
     * returns false, and fields parsed before the failing one keep their new values.
     */
    public boolean setMesConditions(Element conditions) {
        boolean success = true;
        try {
            String integTime =
                conditions.getChildTextTrim("integration_time");
            measurementParams[0] = Short.parseShort(integTime);
            String averages = conditions.getChildTextTrim("number_averages");
            measurementParams[1] = Short.parseShort(averages);
            short smooth = Short.parseShort(
                conditions.getChildTextTrim("boxcar_pixel_average"));
            // AVS_SetSmoothing is called only when the smoothing value changes; since
            // pixelRange[0] starts at 0, a first request for 0 sends nothing.
            if (pixelRange[0] != smooth) {
                pixelRange[0] = smooth;
                AVS_SetSmoothing((byte)0, pixelRange[0], (byte)0);
            }
        }
        catch (NumberFormatException ex) {
            LOG.error("Problem setting measurement conditions", ex);
            success = false;
        }
        return success;
    }

    public void setProperties(String property, Object value) {
    }

    /**
    * Test entry point.
    * @param args not used */
    public static void main(String[] args) {
        // Test run that needs a connected device, because the constructor throws otherwise; it
        // logs the wavelength coefficients, measures three times with 1619 values and then shuts
        // the library down.
        Handler.instance().configureLog();
        Handler.instance().setLookFeel();

        LOG.info("Started Avantes Adapter");

        AvantesAdapter adapter =new AvantesAdapter();
        LOG.info("getting coefficients");
        float[] coefs = new float[NR_FIT_COEF];
        adapter.AVS_GetWLCoef((byte)0, coefs);
        for (int i = 0; i < NR_FIT_COEF; i++) {
            LOG.info("coef[ "+i+"]= "+coefs[i]);
        }

        for (int i = 0; i < 3; i++) {
            LOG.info("Measuring = "+i);
            LOG.info("Now measuring");
            adapter.measure(1619);
        }

        adapter.AVS_Done();

    }
}
