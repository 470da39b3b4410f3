package lordano.utils.parse;

import java.util.Vector;

/**
 *  Interface for parsing mes files.
 */
public interface ParseMesFile {
	/**
	*	Parses mes file and returns array of mesurements.
	*	The first level of vector is per ROI.
	*	The second level of vector is an array of mes.
	**/
    Vector parseMesFile();
}
