package lordano.utils.parse;

import lordano.utils.LordaNoException;

/**
 * Thrown when the content of a data file does not follow its format: msg says what went wrong,
 * info where.
 */
public class FileParsingException extends LordaNoException {
    public FileParsingException(String msg, String info) {
        super("LordaNo_file_parse", msg, info);
    }
}
