package lordano.io;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

import lordano.core.Math.Parameter;
import lordano.ui.controls.DynamicBatchCntl;

/**
 * A class for monitoring calculations during dynamic mode. Calculation failures
 * are marked in the dynamic batch controller without interrupting the process,
 * and calculated parameters are passed on to the controller.
 */
public class DynamicCalculationMonitor implements MeasurementInterface
{
	public static final String CALCULATION_FAILED_ACTION = "calc_failed";
	private PropertyChangeSupport changeSupport;
	/**
	 * Fixed at construction. Every update is reported to DynamicBatchCntl under this batch/sample
	 * pair.
	 */
	private int batchNumber,  sampleNumber;
	
	public DynamicCalculationMonitor(int batchNumber, int sampleNumber)
	{
		this.batchNumber = batchNumber;
		this.sampleNumber = sampleNumber;
	}
	/**
	 * Status and warning codes are ignored in dynamic mode. Only exceptions reach the screen.
	 */
	public void setSystemStatus(byte systemStatus)
	{
	}

	/**
	 * only supports system exceptions during dynamic mode. All we do is update
	 * the screen to indicate an error
	 */
	public void setSystemExceptionStatus(byte exceptionStatus)
	{
		//mark the error on screen: process is not interrupted
		DynamicBatchCntl.getInstance().updateCalculationError("*************************",batchNumber, sampleNumber);
	}

	public void setSystemWarningStatus(byte warningStatus)
	{
	}

	public void setNumberChannels(int channels)
	{
	}

	public void addMeasurementResults(String name, double value, int index)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void addCalculatedParameters(List list, double mse, int numChannels)
	{
		// params stays null for a null or empty list, so updateData receives null rather than a
		// zero-length array.
		Parameter[] params = null;
		if (list != null && !list.isEmpty())
		{
			params = new Parameter[list.size()];
			list.toArray(params);
		}
		DynamicBatchCntl.getInstance().updateData(params,mse,batchNumber, sampleNumber);
	}

	public void setChannel(int i)
	{
	}

	public int getChannel()
	{
		// Always 0, which the interface defines as a wavelength dependent channel.
		return 0;
	}

	public void addDiagnostics(int diagnosticType, double value, int channel)
	{
		
	}

	public void actionCompleted(int channel, int actionType)
	{
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener
	 listener)
	{

		if (listener != null)
		{
			if (changeSupport != null)
			{
				changeSupport.removePropertyChangeListener(CALCULATION_FAILED_ACTION, listener);
			}
			return;
		}
	}

	public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
	{

		if (listener == null)
			return;
		if (changeSupport == null)
			changeSupport = new PropertyChangeSupport(this);
		// Listeners only receive CALCULATION_FAILED_ACTION events. A null listener is ignored.
		changeSupport.addPropertyChangeListener(CALCULATION_FAILED_ACTION, listener);
	}

	protected void firePropertyChange(String propertyName, int oldValue, int newValue)
	{
		if (changeSupport == null)
			return;
		// PropertyChangeSupport does not fire when oldValue equals newValue.
		changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

}
