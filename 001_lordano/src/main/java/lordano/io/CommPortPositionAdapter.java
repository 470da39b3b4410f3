/*
 * Declares the operations an implementation must offer for a port-connected position sensor: port
 * naming, connection and closing, baud-rate choice, sensor setup, position reads and writes, a
 * simulation switch, and a conversion coefficient.
 */
package lordano.io;

/**
 * A adapter for the class to simulate a motor position.
 *
 */
public interface CommPortPositionAdapter {
    
    String[] getAvailableBaudRates();
    byte[] getBaudRateCodes();
    void setSimulationMode(boolean simulate, int angleSteps);
    boolean isPortConnected();
    boolean setPortName(String portName);
    String getPortName();
    int readPosition();
    double readDisplayPosition(int angularResolution);
    boolean initSensor(int type, int angularResolution);
    void setPosition(int value);
    /**
     * Takes a single byte, the same element type that getBaudRateCodes returns, while
     * getAvailableBaudRates returns strings.
     */
    boolean setBaudRate(byte value); 
    boolean closePort();
    String[] getTypes();    
    void setConversionCoefficient(double value);
    double getConversionCoefficient();
}
