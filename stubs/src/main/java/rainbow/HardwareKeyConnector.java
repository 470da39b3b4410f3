// Stand-in for the Rainbow Sentinel SuperPro hardware licence key connector (not served by any
// registry): there is no key to talk to, so nothing is read, every write and initialisation fails
// and no key data is ever returned.
package rainbow;

public class HardwareKeyConnector {

    /** Error code returned for every operation: no hardware key present. */
    public static final int NO_KEY = -1;

    /** Returns null: no key, so no data. */
    public int[] readData(int cell) {
        return null;
    }

    public int writeData(int cell, String data, String[] passwords) {
        return NO_KEY;
    }

    public int initSpecificData(int cell) {
        return NO_KEY;
    }

    /** There is never key data to decode. */
    public String decodeIntArray(int[] data) {
        throw new IllegalStateException("No hardware key present");
    }
}
