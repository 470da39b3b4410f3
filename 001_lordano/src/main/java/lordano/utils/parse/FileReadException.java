package lordano.utils.parse;

import lordano.utils.LordaNoException;

/**
 * Thrown when a data file cannot be read: msg says what went wrong, info where.
 */
public class FileReadException extends LordaNoException {
    public FileReadException(String msg, String info) {
        super("LordaNo_file_read", msg, info);
    }
}
