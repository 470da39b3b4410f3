/*
 * Declares the operations the program uses on a spectrometer adapter: setting measurement
 * conditions from an XML element, measuring, reading and writing named properties, selecting a
 * spectrometer channel, listing spectrometers and channels, and closing the connection.
 * AdaptersFactory creates implementations by class name and caches them.
 */
package lordano.io;

import java.io.IOException;
import java.util.Map;

import org.jdom.Element;

public interface AdapterIO {

    /**
     * Keys for setProperties/getProperties.
     */
    public static String WL_CALIBRATION_TAG = "wavelength_calibration";
    /**
     * AvantesAdapter answers only PROPERTY_NUM_PIXELS, PROPERTY_SERIAL_NUMBER and
     * PROPERTY_COEFFICIENTS, and returns null for every other key.
     */
    public static String PROPERTY_COEFFICIENTS = "coefficient";
    public static String PROPERTY_NUM_DARK_PIXELS = "dark_pixels";
    public static String PROPERTY_NUM_PIXELS = "num_pixels";
    public static String PROPERTY_MAX_INTENSITY =  "max_intensity";
    public static String PROPERTY_TIME_MINIMUM = "min_time";
    public static String PROPERTY_TIME_MAXIMUM = "max_time";

    public static String PROPERTY_FIRMWARE_VERSION = "firmware";
    public static String PROPERTY_SERIAL_NUMBER = "SerialNumber";
    public static String PROPERTY_ACTUAL_INTEGRATION_TIME = "actual_integration_time";

    public static String PROPERTY_MIN_VARIABLE = "min_variable";
    public static String PROPERTY_MAX_VARIABLE = "max_variable";
    public static String PROPERTY_VARIABLE = "variable";

    public abstract boolean setMesConditions(Element element);
    public abstract float[] measure(int numMeasurements);
    public abstract float[][] measureChannels();
    public abstract void setProperties(String property, Object value);
    public abstract Object getProperties(String property);
    public abstract void initSpecChannel(int spectroNum, int channelNum) throws IOException;
    public abstract void initSpecChannel(String spectroSN, int channelNum) throws IOException;
    public abstract Map getSpectrometersAndChannels();
    public abstract boolean isInteractive();
    public abstract boolean closeSpectrometer();

}
