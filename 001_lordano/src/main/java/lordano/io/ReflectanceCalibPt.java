package lordano.io;

import java.io.Serializable;

/**
 * One point of a reflectance (or transmittance) calibration: the wavelength, the counts measured
 * on the reference sample, its dark count and the reference's known reflectance. Ordered by
 * wavelength, so a calibration table can be searched with TableSearch.
 */
public class ReflectanceCalibPt implements CalibrationPt, Comparable, Cloneable, Serializable {
    static final long serialVersionUID = 1L;

    double wl_nm;
    float p_count;
    double r_fraction;
    float darkCount;
    int integrationTime;
    int resolution = 1;

    public ReflectanceCalibPt(double wl_nm, float p_count, double r_fraction) {
        this.wl_nm = wl_nm;
        this.p_count = p_count;
        this.r_fraction = r_fraction;
    }

    public void setDarkCount(float p_darkCount) {
        darkCount = p_darkCount;
    }

    public double getValue(int option) {
        switch (option) {
            case DARK_COUNT: return darkCount;
            case MES_COUNT: return p_count;
            case VARIABLE_VALUE: return wl_nm;
            case REFERENCE_VALUE: return r_fraction;
            case CORR_COEFF: return p_count == darkCount ? 0 : r_fraction / (p_count - darkCount);
            case INTEGRATION_TIME: return integrationTime;
            case RESOLUTION: return resolution;
        }
        return 0;
    }

    public float getCount(int option) {
        if (option == DARK_COUNT)
            return darkCount;
        if (option == MES_COUNT)
            return p_count;
        return 0;
    }

    /**
     * Reflectance of a sample that gave pixelCount: the reference reflectance times the ratio of
     * the dark-corrected counts. integrationTime is the sample's integration time; when it and the
     * calibration's are known, the sample counts are scaled to the calibration's time.
     */
    public double getCorrectedMeasurement(float pixelCount, int integrationTime) {
        double reference = p_count - darkCount;
        if (reference == 0)
            return 0;
        double signal = pixelCount - darkCount;
        if (integrationTime > 0 && this.integrationTime > 0)
            signal *= (double)this.integrationTime / integrationTime;
        return r_fraction * signal / reference;
    }

    public void setParameter(int key, int value) {
        if (key == INTEGRATION_TIME)
            integrationTime = value;
        else if (key == RESOLUTION)
            resolution = value;
    }

    public boolean equalsWl(double wl) {
        return Math.abs(wl_nm - wl) < 1e-6;
    }

    public int compareTo(Object o) {
        return Double.compare(wl_nm, ((ReflectanceCalibPt)o).wl_nm);
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
