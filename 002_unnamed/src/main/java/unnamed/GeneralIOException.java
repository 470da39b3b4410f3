/*
 * Checked IOException subtype, raised with or without a detail message.
 */
package unnamed;

import java.io.IOException;

public class GeneralIOException extends IOException {

    public GeneralIOException() {
        super();
    }

    public GeneralIOException(String message) {
        super(message);
    }
}
