package lordano.io;

import java.io.ByteArrayInputStream;

/**
 * Subclass to {@link java.io.ByteArrayInputStream} providing easy way to update
 * the position of reading from the stream.
 */

public class TFCByteArrayInputStream extends ByteArrayInputStream{

    /**
    * Creates a new instance of TFCByteArrayInputStream
    */
    public TFCByteArrayInputStream(byte[] buf) {
        super(buf);
    }
    public TFCByteArrayInputStream(byte[] buf, int byteOffset, int byteCount) {
        super(buf, byteOffset, byteCount);
    }

    public synchronized boolean resetPosition(int pos) {
        boolean result =  false;
        // Only positions below the full buffer length are accepted. For a 10-byte buffer, 0 to 9
        // succeed and 10 is rejected. The offset and count passed to the constructor are not taken
        // into account.
        if (getLength() > pos) {
            this.pos = pos;
            result = true;
        }
        return result;
    }

    public int getLength() {
        // This is the length of the whole backing array, not the readable count.
        return (buf == null) ? 0 : buf.length;
    }
}
