package lordano.io;

import lordano.utils.UtilsLeo;

/**
 * Class to control acquiring of the position sensor adapter.
 */
public class PositionSensorFactory {
    //fields
    private static CommPortPositionAdapter adapter;
    private static String adapterClass = "tcp.horiba.AD4PositionSensor";
    /**
     * Creates a new instance of PositionSensorFactory
     */
    public PositionSensorFactory() {
    }
    
    /**
     * The adapter is built from the class name on the first call and then shared by every caller.
     */
    public static CommPortPositionAdapter getAdapter() {
        //the adapter is created once from its class name
        if (adapter == null) {
            adapter = (CommPortPositionAdapter)UtilsLeo.getInstanceFull(adapterClass);
        }
        return adapter;
    }
}
