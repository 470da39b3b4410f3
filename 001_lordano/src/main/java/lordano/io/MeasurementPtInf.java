package lordano.io;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;

/**
 * An interface that acts as a common wrapper for a simple matrix entry object
 * and a production mode Calc Object
 *
 */

public interface MeasurementPtInf extends Comparable
{

	/**
	 * Extends the raw Comparable, so implementations provide compareTo(Object).
	 */
	void setFilmstack(FilmStack filmstack);
	int getX();
	int getY();
	Parameter[] getCalcParameters();
	void setResolution(int resolution);
	int getResolution();
	String getFilmstackDesc();
}
