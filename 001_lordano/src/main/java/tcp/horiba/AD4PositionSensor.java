// Stand-in for the AD4 angle/position sensor on a serial port (a device; no serial port here).
// In simulation mode it steps through the positions 0 .. angleSteps-1, one step per reading;
// without simulation no sensor can be initialized and reading fails.
package tcp.horiba;

import lordano.io.CommPortPositionAdapter;

public class AD4PositionSensor implements CommPortPositionAdapter {

    private static final String[] BAUD_RATES = {"9600", "19200", "38400", "57600", "115200"};
    private static final byte[] BAUD_CODES = {0, 1, 2, 3, 4};

    private boolean simulate;
    private int angleSteps = 1;
    private int position;
    private boolean connected;
    private String portName;
    private double coefficient = 1.0;

    public String[] getAvailableBaudRates() {
        return BAUD_RATES.clone();
    }

    public byte[] getBaudRateCodes() {
        return BAUD_CODES.clone();
    }

    public void setSimulationMode(boolean simulate, int angleSteps) {
        this.simulate = simulate;
        this.angleSteps = Math.max(angleSteps, 1);
        position %= this.angleSteps;
    }

    public boolean isPortConnected() {
        return connected;
    }

    public boolean setPortName(String portName) {
        if (portName == null || portName.trim().length() == 0)
            return false;
        this.portName = portName.trim();
        return true;
    }

    public String getPortName() {
        return portName;
    }

    public int readPosition() {
        if (!simulate && !connected)
            throw new IllegalStateException("The position sensor is not connected");
        int pos = position;
        position = (position + 1) % angleSteps;
        return pos;
    }

    /** the display position of the given sensor position */
    public double readDisplayPosition(int sensorPosition) {
        return sensorPosition * coefficient;
    }

    /** only the simulation can be initialized */
    public boolean initSensor(int type, int angularResolution) {
        connected = simulate && type >= 0 && type < getTypes().length;
        if (connected)
            setSimulationMode(true, angularResolution);
        return connected;
    }

    public void setPosition(int value) {
        position = ((value % angleSteps) + angleSteps) % angleSteps;
    }

    public boolean setBaudRate(byte value) {
        for (int i = 0; i < BAUD_CODES.length; i++)
            if (BAUD_CODES[i] == value)
                return true;
        return false;
    }

    public boolean closePort() {
        connected = false;
        return true;
    }

    public String[] getTypes() {
        return new String[] {"AD4"};
    }

    public void setConversionCoefficient(double value) {
        coefficient = value;
    }

    public double getConversionCoefficient() {
        return coefficient;
    }
}
