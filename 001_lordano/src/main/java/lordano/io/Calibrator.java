/*
 * Contract for a spectral calibration: setCalibration builds the table from a recipe and measured
 * counts, setDarkCurrent adds dark counts, and getCorrectedData applies the table.
 */
package lordano.io;

import java.util.List;

import org.jdom.Document;

public interface Calibrator
{
boolean hasCalibration();
boolean saveCalibration();
boolean loadCalibration();
boolean setCalibration( Document doc, float[] values, double[] pixelWl); // values of measured intensitities
List getCalibrationData(); 
double[] getCorrectedData( double[] waveLengths, float[] values, int integrationTime);
boolean setDarkCurrent( Document doc, float[] darkValues); // values of measured dark intensities

}
