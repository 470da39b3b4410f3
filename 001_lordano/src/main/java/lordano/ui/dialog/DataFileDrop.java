/*
 * Contract for handling a single File passed to processFile.
 */
package lordano.ui.dialog;

import java.io.File;

public interface DataFileDrop {
	abstract void processFile(File file);
}
