package net.wimpi.modbus.procimg;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import net.wimpi.modbus.util.Observable;
import net.wimpi.modbus.util.Observer;

/**
 * Register layout of the two-channel in-situ reflectometer. The PLC writes the recipe names,
 * start thicknesses and integration times (0 keeps the recipe's), the data name and the direct
 * fit flag, then a non-zero value into the command register; that fires DATA_RECEIVED. It polls
 * the system status (1 busy, 2 results ready) and reads the results.
 *
 * <pre>
 * holding (write)  address words              input (read)   address words
 *   command           0      1                  10 version      0     16
 *   1 recipe ch1      1     16                  11 status      16      1
 *   2 thickness ch1  17      2 (Integer)        12 warning     17      1
 *   3 int. time ch1  19      1 (Short, ms)      13 exception   18      1
 *   4 recipe ch2     20     16                  14 thickness 1 19      2 (Integer)
 *   5 thickness ch2  36      2                  15 gof 1       21      2 (scientific)
 *   6 int. time ch2  38      1                  16 thickness 2 23      2
 *   100 data name    39     16                  17 gof 2       25      2
 *   101 direct fit   55      1 (0/1)            18..21 diagnostics 27.. 2 each (Integer)
 *                                               102, 103 errors 35, 37 2 each (scientific)
 * </pre>
 */
public class ProcessImageReflUnaxis extends ProcessImageInsituReflectometer {

    public static final int COMMAND_ADDRESS = 0;
    private PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);

    public ProcessImageReflUnaxis() {
        super(39, 56);
        defineWrite(1, 1, 16, String.class);
        defineWrite(2, 17, 2, Integer.class);
        defineWrite(3, 19, 1, Short.class);
        defineWrite(4, 20, 16, String.class);
        defineWrite(5, 36, 2, Integer.class);
        defineWrite(6, 38, 1, Short.class);
        defineWrite(100, 39, 16, String.class);
        defineWrite(101, 55, 1, Boolean.class);
        defineRead(10, 0, 16);
        defineRead(11, 16, 1);
        defineRead(12, 17, 1);
        defineRead(13, 18, 1);
        defineRead(14, 19, 2);
        defineRead(15, 21, 2);
        defineRead(16, 23, 2);
        defineRead(17, 25, 2);
        for (int i = 0; i < 4; i++)
            defineRead(18 + i, 27 + 2 * i, 2);
        defineRead(102, 35, 2);
        defineRead(103, 37, 2);

        final ObservableRegister command = new ObservableRegister();
        command.setValue(0);
        command.addObserver(new Observer() {
            public void update(Observable o, Object arg) {
                int value = command.getValue();
                if (value != 0)
                    propertySupport.firePropertyChange("DATA_RECEIVED", 0, value);
            }
        });
        setRegister(COMMAND_ADDRESS, command);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertySupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertySupport.removePropertyChangeListener(listener);
    }
}
