package lordano.image;

import java.io.Serializable;

import lordano.utils.Handler;

/** This class represents image calibration parameters.
 * The parameters are used to correct image data
 * by removing error due to AOI variation across image.
 */
public class AOICalibration implements Serializable {
    /**
     * Angle of incidence.
     */
    private double m_aoiNominal;
     /**
     * Linear fit coefficients.
     */
    private double[] m_coeff;
    /**
     * Angle of incidence variation center offset.
     */
    private double m_aoiOffset;
    /**
     * Corrected flag.
     */
    private boolean isCorrected;
    /**
     * Angle at the center of the image.
     */
    private transient double aoiAngle;
    /**
     * @param corrected_ corrected flag.
     * @param aoiOffset_ AOI offset.
     * @param params_ fit parameters
     * @param angleDeg_ target angle
     */
    public AOICalibration(final boolean corrected_,
            final double aoiOffset_, final double[] params_, final double angleDeg_) {
        isCorrected = corrected_;
        m_aoiOffset = aoiOffset_;
        // The array is kept by reference, so setTargetImage overwrites index 0 of the caller's
        // array in place.
        m_coeff = params_;
        m_aoiNominal = angleDeg_;
    }
    /**
     * Getter for corrected data flag.
     * @return boolean value
     */
    public boolean isCorrectedData() {
        return isCorrected;
    }
    /**
     * Set image to be used as target for calibration.
     * @param eigen ImagePlusEigen
     * @return boolean true in sucess
     */
    public boolean setTargetImage(final ImagePlusEigen eigen) {
        boolean ready = true;
        if (eigen.getAttributes() == null || eigen.getAttributes().getAngle() == null) {
            ready = false;
            // Without an angle, the method warns and returns false, and the coefficients stay
            // unchanged.
            Handler.instance().popMessage(new String[]{"Angle of incidence data for selected image is missing",
            "AOI correction cannot be applied"}, "AOI is unknown", "warning");

        }
        if (ready) {
            // AOI of the image shifted by the calibration offset
            aoiAngle = eigen.getAttributes().getAngle().getValue(1)+m_aoiOffset;

            // shift the fit intercept so the image center matches this angle
            int width = eigen.getWidth();
            int height = eigen.getHeight();
            if (isCorrected) {
                // A corrected image is fitted along x, so the line passes through aoiAngle at half
                // the width; otherwise along y at half the height. Example: slope 0.01, width 400,
                // aoiAngle 60 gives intercept 60 - 0.01 * 200 = 58.
                m_coeff[0] = aoiAngle - m_coeff[1] * width / 2;
            } else {
                m_coeff[0] = aoiAngle - m_coeff[1] * height / 2;
            }
        }
        return ready;
    }


    /** Compute correction angle at specified coordinate.
     *  based on linear fit result.
     * @param x int
     * @param y int
     * @return angle value
     */
    public double getCorrectedAngle(final int x, final int y) {
        // Until setTargetImage succeeds, m_coeff[0] holds the intercept the calibration was built
        // with.
        double angle = m_coeff[0];
        if (isCorrected) {
            angle += m_coeff[1] * x;
        } else {
            angle += m_coeff[1] * y;
        }
        return angle;

    }
}
