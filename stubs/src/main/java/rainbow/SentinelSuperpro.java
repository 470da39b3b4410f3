// Stand-in for the Rainbow Sentinel SuperPro hardware licence key library (not served by any
// registry): the native key library is never present here, so the program sees no key.
package rainbow;

public class SentinelSuperpro {

    public static boolean hasLibrary() {
        return false;
    }
}
