/*
 * Reads data either from a file or from a line-numbered reader with a given encoding, failing with
 * FileReadException.
 */
package lordano.utils.parse;

import java.io.File;
import java.io.LineNumberReader;

public interface DataFileParser {
	public Object readData(File file) throws FileReadException;

	public Object readData(LineNumberReader in, String encoding) throws FileReadException;
}
