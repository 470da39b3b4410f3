/*
 * Contract for one calibration point, whose counts, values and parameters are read or set by
 * integer keys.
 */
package lordano.io;

public interface CalibrationPt
{
 

/**
 * Keys for getValue, getCount and setParameter; the calibrators set INTEGRATION_TIME and
 * RESOLUTION.
 */
public final static int DARK_COUNT=0;
public final static int MES_COUNT=1;
public final static int VARIABLE_VALUE=2;
public final static int REFERENCE_VALUE=3;
public final static int CORR_COEFF=4;
public final static int INTEGRATION_TIME=5;
public final static int RESOLUTION=6;


void setDarkCount(float p_darkCount);
double getValue(int option);
float getCount(int option);
double getCorrectedMeasurement( float pixelCount, int integrationTime);
void setParameter(int key, int value);

}
