package lordano.io;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * This interface defines the methods needed for communication between hardware
 * measurement interfaces and the calculation + application software. Since these
 * hardware modules may also be remote, the interface provides capability for a
 * remote implementation.
 * The implementing classes must supply the hardware interface to be used for a certain
 * application and regularly send status / results to the calculation and display interface
 */


public interface MeasurementInterface
{
	//system status constants
	public final byte SYSTEM_READY = 0;
	/**
	 * Interface fields are implicitly static final. They are bytes so they can be passed straight
	 * to setSystemStatus.
	 */
	public final byte SYSTEM_MEASURING = 1;
	public final byte SYSTEM_CALCULATING = 2;
	public final byte SYSTEM_EXCEPTION_STATE = 3;
	public final byte SYSTEM_BUSY = 4;

	//warning status definition
	public final byte NO_WARNING = 0;
	public final byte LOW_SIGNAL_WARNING = 1;
	public final byte HIGH_SIGNAL_WARNING = 2;
	public final byte LOW_MEMORY_WARNING = 3;

	//exception status numbers
	public final byte NO_EXCEPTION = 0;
	/**
	 * Exception codes start at 5, so they do not collide with the status codes 0-4. NO_EXCEPTION
	 * shares the value 0 with SYSTEM_READY and NO_WARNING.
	 */
	public final byte DATA_ACQUISITION_EXCEPTION = 5;
	public final byte CALCULATION_EXCEPTION = 6;
	public final byte SYSTEM_PROBLEM_EXCEPTION = 7;

	//used for diagnostics
	public final int INTEGRATION_TIME_ACTUAL = 100;
	/**
	 * Values for the diagnosticType argument of addDiagnostics.
	 */
	public final int SIGNAL_LEVEL_ACTUAL = 110;

	//property change notifications for achieving asynchronous UI responsiveness
	//when the implementing class is setup as a bean
	String MEASUREMENT_COMPLETED = "measurement_done";
	/**
	 * Property names that are fired to listeners registered through addPropertyChangeListener.
	 */
	String CALCULATION_COMPLETED = "calculation_done";
	/**
	 * Values for the action argument of actionCompleted.
	 */
	public final int ACTION_TYPE_MEASUREMENT = 0;
	public final int ACTION_TYPE_CALCULATION = 1;

	//interface methods

	//any updates in the state of the calculation/display interface should
	//result in these methods being invoked (e.g. warnings and exceptions)

	/**
	 * set system hardware status
	 * @param hardwareStatus byte hardware status code
	 */
	void setSystemStatus(byte hardwareStatus);

	/**
	 * let the calculation/display interface know that there is a warning
	 *
	 * @param warningCode byte the warning code
	 */
	void setSystemWarningStatus(byte warningCode);

	/**
	 * let the calculation/display interface know that there is an exception
	 * @param exceptionCode byte the exception code
	 */
	void setSystemExceptionStatus(byte exceptionCode);

	/**
	 * let the calculating/display interface know about how many channels
	 * we are dealing with: may be spectroscopic or a simple channel number for
	 * angle scans: describes the number of columns in the final matrix of results
	 *
	 * @param channels int number of channels
	 */
	void setNumberChannels(int channels);

	/**
	 * add any measurement results that need to be directly shown (maybe real time)
	 * by the calculation/display interface: used for measurement diagnostics such as
	 * reference power and signal level
	 * @param name String name of result
	 * @param value double value
	 */
	void addMeasurementResults(String name, double value, int channel);

	/**
	 * Add calculated results for a single function of wavelength.
	 *
	 * @param calculatedResults List List of Parameter instances
	 * @param mse double calculation mse
	 */
	void addCalculatedParameters(List calculatedResults, double mse, int channels);

	/**
	 * Add diagnostic data: this can be integration times, signal levels, etc.
	 * @param diagnosticType int
	 * @param value double
	 */
	void addDiagnostics(int diagnosticType, double value, int channel);

	/**
	 * to be called when a measurement or calculation is complete and the
	 * results can be collected
	 *
	 * @param action int the action type
	 */
	void actionCompleted(int channel, int action);

	/**
	 * set the channel for integration time and signal level diagnostics
	 * @param channel int
	 */
	void setChannel(int channel);

	/**
	 * Return 0 if the measurement object is configured as a wavelength dependent
	 * channel, otherwise return the channel ID that is configured for spectra
	 * based measurement
	 */

	int getChannel();

	/**
	 * initialize the Measurement object to allow asynchronous UI calls
	 * @param listener PropertyChangeListener
	 */
	void addPropertyChangeListener(PropertyChangeListener listener);
}
