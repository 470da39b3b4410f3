package lordano.io;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Iterator;
import java.util.List;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.procimg.ProcessImageInsituReflectometer;
import net.wimpi.modbus.procimg.ProcessImageReflUnaxis;
import net.wimpi.modbus.util.ModbusUtil;

import lordano.core.Math.Parameter;

/**
 * This is class to receive and distribute measurement events.
 * The Modbus data registers are accessed here.
 * This class receives some events when the measurement is completed
 * and forwards it to the main application
 */

public class ModbusMeasurementReceptor implements MeasurementInterface{
    ProcessImageInsituReflectometer processImage;

    //fields
    private int calcCount;
    /**
     * This is the channel count for the round robin in addCalculatedParameters. It stays at 1
     * until setNumberChannels is called.
     */
    private int numberChannels = 1;
    private PropertyChangeSupport propertySupport;
    private int channel = 1;

    /**
     * Creates a new instance
     */
    public ModbusMeasurementReceptor() {
        // Constructing this requires the coupler to already hold a
        // ProcessImageInsituReflectometer, or the cast fails. ModbusServerHandler installs one in
        // initProcessImage before it calls initMeasurement.
        processImage = (ProcessImageInsituReflectometer)ModbusCoupler.getReference().getProcessImage();
        calcCount = 0;
    }
    
    public void setNumberChannels(int ch) {
        this.numberChannels = ch;
    }


    public void setSystemStatus(byte status) {
        processImage.addReadRegisters(ProcessImageInsituReflectometer.STATUS_REGISTER, new Byte(status));
    }
    public void setSystemWarningStatus(byte status) {
        processImage.addReadRegisters(12, new Byte(status));
    }
    public void setSystemExceptionStatus(byte status) {
        processImage.addReadRegisters(13, new Byte(status));
        // An exception also sets status 2, the same status that is set after the last channel's
        // results are written.
        processImage.setStatus((byte) 2);
    }

    /**
     * Set measurement results
     * @param kind result name; "_error" suffix, "Thickness" or "gof" select the register
     * @param value result value
     * @param channel measurement channel (1-up)
     */
    public void addMeasurementResults(String kind, double value, int channel) {
        // Results are written only when the shared image is a ProcessImageReflUnaxis; any other
        // image type ignores them.
        if (processImage instanceof ProcessImageReflUnaxis) {
            // "_error" is tested before "Thickness", so "1_Thickness_error" goes to the error
            // register, not to the thickness one. Each error result overwrites 102/103, so after a
            // full parameter list the register holds the last parameter's confidence limit.
            if (kind.endsWith("_error")) {
                // Any channel other than 1, including 3 or more, goes to the channel-2 registers.
                if (channel == 1)
                    processImage.addReadRegisters(102, ProcessImageInsituReflectometer.getScientificBytes(value));
                else
                    processImage.addReadRegisters(103, ProcessImageInsituReflectometer.getScientificBytes(value));
            } else if (kind.indexOf("Thickness") != -1) {
                // The cast truncates toward zero, so 12.7 becomes 12. Values beyond the int range
                // saturate at Integer.MAX_VALUE or MIN_VALUE.
                int thickness = (int)value;
                if (channel == 1)
                    processImage.addReadRegisters(14, new Integer(thickness));
                else
                    processImage.addReadRegisters(16, new Integer(thickness));
            } else if (kind.indexOf("gof") != -1) {
                if (channel == 1)
                    processImage.addReadRegisters(15, ProcessImageInsituReflectometer.getScientificBytes(value));
                else
                    processImage.addReadRegisters(17, ProcessImageInsituReflectometer.getScientificBytes(value));
            }
        }
    }
    /**
     * Sets calculation results for the measurement channel (1-up);
     * a channel of 0 or less takes the next channel in turn.
     * @param calcPars calculated parameters
     * @param gof goodness of fit
     * @param channel measurement channel (1-up)
     */
    public synchronized void addCalculatedParameters(List calcPars, double gof, int channel) {
        // A null or empty list writes nothing, does not advance the round-robin counter and does
        // not set the status.
        if (calcPars == null || calcPars.isEmpty())
            return;
        int ch = channel;
        // With two channels, successive calls with channel 0 give ch = 1, 2, 1, 2. The counter
        // wraps back to 0 once it reaches numberChannels.
        if (ch <= 0) {
            calcCount++;
            ch = calcCount;
            if (calcCount == numberChannels) {
                calcCount = 0;
            }
        }
        // Each parameter writes its value first and then its confidence limit. The goodness of fit
        // is written after the whole list.
        for (Iterator iter = calcPars.iterator(); iter.hasNext(); ) {
            Parameter par = (Parameter)iter.next();
            addMeasurementResults(par.getName(), par.getValue(), ch);
            addMeasurementResults(par.getName() + "_error", par.getConfLimit(), ch);
        }
        addMeasurementResults("gof", gof, ch);
        // Status 2 is set only once the last channel has its results.
        if (ch == numberChannels)
            processImage.setStatus((byte) 2);
    }

    /**
     * Sets diagnostics event (of given kind) for given channel
     * @param kind one of general diagnostic kinds (100 or 110)
     * @param value value of the register
     * @param channel measurement channel (1-up)
     */
    public void addDiagnostics(int kind, double value, int channel) {
        // A channel of 0 or less falls back to the channel last given to setChannel.
        int ch = channel;
        if (ch <= 0) {
            ch = this.channel;
        }
        // Other kinds, and channels other than 1 and 2, are ignored.
        switch (kind) {
            case INTEGRATION_TIME_ACTUAL :
                if (ch == 1) {
                    processImage.addReadRegisters(18, new Integer((int)value));
                } else if (ch == 2) {
                    processImage.addReadRegisters(20, new Integer((int)value));
                }
                break;
            case SIGNAL_LEVEL_ACTUAL :
                if (ch == 1) {
                    processImage.addReadRegisters(19, new Integer((int)value));
                } else if (ch == 2) {
                    processImage.addReadRegisters(21, new Integer((int)value));
                }
                break;
        }
    }

    /**
     * Flag the completion of given action
     * @param channel measurement channel (1-up)
     * @param action - 0 for measurement, 1 for calculation
     */
    public void actionCompleted(int channel, int action) {
        // The old value is always 0. If ch also resolves to 0, PropertyChangeSupport sees no
        // change and fires nothing.
        int ch = channel;
        if (ch <= 0)
            ch = this.channel;
        // Action values other than 0 and 1 do nothing.
        if (action == ACTION_TYPE_MEASUREMENT) {
            this.firePropertyChange("measurement_done", 0, ch);
        } else if (action == ACTION_TYPE_CALCULATION) {
            this.firePropertyChange("calculation_done", 0, ch);
        }
    }

    public void setChannel(int ch) {
        this.channel = ch;
    }

    public int getChannel() {
        return this.channel;
    }

    //PROPERTY SUPPORT
    protected void firePropertyChange(String property, int oldVal, int newVal) {
        // No event is delivered until a listener has been added.
        if (propertySupport == null)
            return;
        propertySupport.firePropertyChange(property, oldVal, newVal);
    }
    /**
     * Unregister a property change listener from the object.
     */
    public synchronized void removePropertyChangeListener
            (PropertyChangeListener listener) {
        if (listener == null)
            return;
        if (propertySupport == null)
            return;
        propertySupport.removePropertyChangeListener(listener);
    }
    /**
     * Register a property change listener with the object.
     */
    public synchronized void addPropertyChangeListener
            (PropertyChangeListener listener) {
        if (listener == null)
            return;
        if (propertySupport == null) {
            // The support object is created lazily, on the first non-null listener.
            propertySupport = new PropertyChangeSupport(this);
        }
        // Listeners receive both "measurement_done" and "calculation_done".
        propertySupport.addPropertyChangeListener(listener);
    }
    //END PROPERTY SUPPORT
}
