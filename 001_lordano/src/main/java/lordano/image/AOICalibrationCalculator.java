/*
 * Builds an AOICalibration from an image whose pixels hold angle-of-incidence values. Calls must
 * go in order: setImageSource stores the image and settles the nominal angle and the corrected
 * flag, asking the user when they are missing; getInterpolationFit samples the centre row or
 * column, seeds a straight line from its end points, refines it with Marquardt and plots it;
 * getCalibration then packages the result. The corrected flag selects the horizontal (centre row)
 * or vertical (centre column) path in every method, and aoi, centerOffset and the coefficient
 * arrays are state shared between these calls.
 */
package lordano.image;

import ij.ImagePlus;
import ij.gui.Plot;
import ij.process.ImageProcessor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Math.Approximation;
import lordano.core.Math.ApproximationFitFunc;
import lordano.core.Math.Marquardt;
import lordano.core.Math.Parameter;
import lordano.core.Math.PolynomApproximation;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * This calculator performs  AOI variation corrections.
 */
public class AOICalibrationCalculator {
      /**
     * log4j access.
     */
    private static Category log = Category.getInstance("lordano.image.AOI_Image_Calibration");

    /**
     * linear fit coeffs.
     */
    private double[] verticalCoeff;
    /**
     * linear fit coeffs.
     */
    private double[] horizontalCoeff;

    /**
     * Angle of incidence.
     */
    private double aoi;
    /**
     * Angle variation center offset.
     */
    private double centerOffset;
    /**
     * mode status correction flag.
     */
    private boolean corrected = true;

    /**
     * source image for calibration data calculations.
     */
    private ImagePlusEigen source;

    /**
     * Input image for AOI measuments as a source for calibration data mesurement.
     * @param source_ ImagePlusEigen
     * @return boolean
     */
     public boolean setImageSource(final ImagePlusEigen source_) {
        // The source is replaced before any check, so it stays set even when the user later
        // cancels.
        source = source_;
        String status = (String) source.getProperty(ImagePlusEigen.IMAGE_CORRECTION_STATUS);
        // Only the distorted status clears the flag; corrected is never set back to true here, so
        // it keeps its earlier value, initially true.
        if (status != null) {
            if (status.equals(ImagePlusEigen.AOI_DISTORTED_IMAGE)) {
                corrected = false;
            }
        }
        // first check if the image has AOI data in it
        if (!source.isDataType(ImagePlusEigen.CALCULATION_DATA)
                || (source.getProperty(ImagePlusEigen.CALC_PARAMETER_NAME) == null)
                || ((String) source.getProperty(ImagePlusEigen.CALC_PARAMETER_NAME)).indexOf("Angle") == -1
                ) {
            // Min and max are shown so the user can judge whether the pixel values look like
            // angles.
            double container[] = new double[]{source.getProcessor().getMin(), source.getProcessor().getMax()};
            String[] mess = new String[]{"Information about the parameter and/or the origin of the data is missing",
                "Note: This can happen if you have imported previously calculated data",
                "Min -Max values in the image: " + UtilsLeo.trimDoubleToString(container[0], 2) + " - "
                + UtilsLeo.trimDoubleToString(container[1], 2),
                "Are you sure this is AOI data that you would like to use for correction?"

            };
            String[] options = new String[]{"Proceed", "Cancel"};
            int option = Handler.instance().popOptionDialog(
                    mess,
            "Calibration Confirmation",
            "warning", options, options[0]);
            // Index 1 is "Cancel" in options; returning false leaves aoi unchanged, while any
            // other result proceeds.
            if (option == 1) {
                return false;
            }
        }

        // if angle is not explicitely present
        // we have to  ask the user for it
        if (source.getAttributes() == null
                || source.getAttributes().getAngle() == null) {
            boolean done = false;
            InputPanel ip = new InputPanel();
            // The modal dialog repeats until validateInput succeeds, so the loop only ends on
            // valid input; validateInput also sets aoi and corrected as a side effect.
            while (!done) {
                JOptionPane.showMessageDialog(UtilsLeo.getFrame(), ip);
                done = ip.validateInput();
                if (!done) {
                    ip.resetBorder();
                    String[] mess = new String[]{"Angle of incidence value should be in 0-90 deg. range",
                        "Please check that you input a correct value"};
                    Handler.instance().popMessage(mess, "Invalid input", "warning");
                }
            }
        } else {
            setAngle(source.getAttributes().getAngle().getValue(1));
        }
        return true;
    }

    /**
     * Angle value setter.
     * @param aoi_ double in deg.
     */
    private void setAngle(final double aoi_) {
        aoi = aoi_;
    }



    /**
     * find linear fit on the selected cross-section of the image.
     * @return boolean true if success
     */
    public boolean getInterpolationFit() {
        boolean go = true;
        ImageProcessor ip = source.getProcessor();
        int w = ip.getWidth();
        int h = ip.getHeight();

        double[] sglval = null;
        double[] sgldist = null;
        final Approximation fitPolyn;
        // select horizontal or vertical cross-sections
        if (!corrected) {
            // vertical
            int xdim = w / 2;
            // Samples the column at x = w / 2 (column 2 when w is 5), with the row index as
            // distance.
            sglval = new double[h];
            sgldist = new double[h];
            for (int y = 0; y < h; y++) {
                sglval[y] = ip.getPixelValue(xdim, y);
                sgldist[y] = y;
            }
            // coefficients
            verticalCoeff = new double[2];
            verticalCoeff[0] = sglval[0];
            // Starting slope from the end points, divided by h: first 60, last 62 and h = 100 give
            // 0.02 per pixel.
            verticalCoeff[1] = (sglval[h - 1] - sglval[0]) / h;
            fitPolyn = new PolynomApproximation(verticalCoeff);
            // offset of the estimated center angle from the nominal angle
            centerOffset = verticalCoeff[0] + verticalCoeff[1] * sgldist[h / 2] - aoi;
        } else {
            // horizontal
            int ydim = h / 2;
            // Same sampling along the row at y = h / 2, with the column index as distance.
            sglval = new double[w];
            sgldist = new double[w];
            for (int x = 0; x < w; x++) {
                sglval[x] = ip.getPixelValue(x, ydim);
                sgldist[x] = x;
            }
            // coefficients
            horizontalCoeff = new double[2];
            horizontalCoeff[0] = sglval[0];
            horizontalCoeff[1] = (sglval[w - 1] - sglval[0]) / w;
            fitPolyn = new PolynomApproximation(horizontalCoeff);
            // offset of the estimated center angle from the nominal angle
            centerOffset = horizontalCoeff[0] + horizontalCoeff[1] * sgldist[w / 2] - aoi;
        }
        // The end-point line is only a starting guess for Marquardt, which adjusts the parameters
        // of fitPolyn.
        final ApproximationFitFunc fit = new ApproximationFitFunc(fitPolyn, sgldist, sglval);
        Marquardt marquardt = new Marquardt();
        try {
            marquardt.fitTo(fit);
            // The fitted values are read back from the parameter list and copied into the
            // coefficient array, so the array holds the fit whether or not the approximation
            // shares it.
            List lparams = fitPolyn.listParameters();
            if (!corrected) {
                verticalCoeff[0] = ((Parameter) lparams.get(0)).getValue();
                verticalCoeff[1] = ((Parameter) lparams.get(1)).getValue();
                // The offset is recomputed from the fitted line; AOICalibration adds it to the
                // target image's angle.
                centerOffset = verticalCoeff[0] + verticalCoeff[1] * sgldist[h / 2] - aoi;

            } else {
                horizontalCoeff[0] = ((Parameter) lparams.get(0)).getValue();
                horizontalCoeff[1] = ((Parameter) lparams.get(1)).getValue();
                centerOffset = horizontalCoeff[0] + horizontalCoeff[1] * sgldist[w / 2] - aoi;

            }
            plotFit(sgldist, sglval);
        } catch (Exception e) {
            go = false;
            log.error("Problem with linear fit of AOI variation  across image", e);
        }
        return go;
    }

    /**
     * Shows a plot of the data with the calibration fit.
     * @param x double[] abscissa
     * @param y double[] ordinata
     */
   private  void plotFit(final double[] x, final double[] y) {
        // Plots the sampled angles against pixel position; the fitted line is overlaid below.
        Plot plot = new Plot("AOI tilt fit", "Distance, pixels", "AOI,deg", x, y);
        double[] sglval = null;
        sglval = new double[y.length];
        String fitLabel;
        // select horizontal or vertical cross-sections
        if (!corrected) {
            // Evaluates the fitted line at each sample position so it lines up point for point
            // with the data.
            for (int i = 0; i < sglval.length; i++) {
                sglval[i] = verticalCoeff[0] + verticalCoeff[1] * x[i];

            }

            fitLabel = "Linear Fit(Center Vertical line): Y= "
                    + UtilsLeo.trimDoubleToString(verticalCoeff[0], 2) + " + "
                    + UtilsLeo.trimDoubleToString(verticalCoeff[1], 4) + " * "
                    + " X ";
            // Drawn as a line so the fit stands apart from the data points.
            plot.addPoints(x, sglval, Plot.LINE);
            plot.addLabel(0.1, 0.1, fitLabel);
        } else {
            for (int i = 0; i < sglval.length; i++) {
                sglval[i] = horizontalCoeff[0] + horizontalCoeff[1] * x[i];

            }

            fitLabel = "Linear Fit(Center Horizontal line): Y= "
                    + UtilsLeo.trimDoubleToString(horizontalCoeff[0], 2) + " + "
                    + UtilsLeo.trimDoubleToString(horizontalCoeff[1], 4) + " * "
                    + " X ";
            plot.addPoints(x, sglval, Plot.LINE);
            plot.addLabel(0.1, 0.1, fitLabel);
        }



        // The plot is rendered to a processor and opened in its own image window.
        new ImagePlus("AOI Calibration fit ", plot.getProcessor()).show();

    }

    /**
     * @return AOICalibration
     */
    public AOICalibration getCalibration() {
        AOICalibration result = null;
        // The coefficient array itself is passed on; AOICalibration.setTargetImage writes element
        // 0, so it also changes this calculator's intercept.
        if (corrected) {
            result = new AOICalibration(corrected, centerOffset, horizontalCoeff,aoi);

        } else {
            result = new AOICalibration(corrected, centerOffset, verticalCoeff,aoi);
        }
        return result;
    }


    /**
     * local panel for input of angle from the user.
     */
    class InputPanel extends JPanel {
        /**
         * For correction status.
         */
        private DefaultComboBoxModel model;
        private JTextField tf_aoi;
        InputPanel() {
            // Creates the panel double-buffered.
            super(true);
            layoutComponents();
        }

        private void layoutComponents() {


            setBorder(Constants.getBorder(2, ""));
            GridBagLayout gridBaglayout = new GridBagLayout();
            setLayout(gridBaglayout);
            GridBagConstraints gc = new GridBagConstraints();

            // The hint label takes a 2 by 2 block at the top; the rows below start at gridy 2.
            gc.gridheight = 2;
            gc.gridwidth = 2;
            gc.insets = new Insets(5, 5, 5, 5);
            gc.gridx = 0;
            gc.gridy = 0;
            gc.anchor = GridBagConstraints.CENTER;
            gc.fill = GridBagConstraints.NONE;

            JLabel hint = new JLabel(Handler.instance().assembleHtml(
                    new String[]{
                        "Some parameters necessary to set a calibration image are missing",
                        "This may happen in case when previously calculated calibration image data is imported",
                        "The two missing parameters are: nominal Angle of incidence and AOI distortion corrected status",
                        "Nominal Angle of incidence is the Angle of the original measured"
                        + " data used for calculation",
                        "The distortion correction status is related to the fact that resolution"
                        + " in X and Y is different unless AOI=0",
                        "Uncorrected image  is elongated in the X direction",
                        "If this is a Nanofilm data it is already "
                        + " automatically corrected for distortion",
                        "Beaglehole data is not automatically corrected, but can be explesitely corrected in this software",
                        "By using 'Angle distortion correction' option in the image popup menu"
                    }));

            gridBaglayout.setConstraints(hint, gc);
            add(hint);
            // Each label and field after the hint takes a single cell, labels in column 0 and
            // inputs in column 1.
            gc.gridheight = 1;
            gc.gridwidth = 1;
            gc.gridx = 0;
            gc.gridy = 2;


            JLabel angleLabel = new JLabel("Nominal Angle: ");
            gridBaglayout.setConstraints(angleLabel, gc);
            add(angleLabel);

            tf_aoi = Handler.instance().createTextField("", 100, 25,
                    new String[]{"Nominal AOI value"});
            gc.gridy = 2;
            gc.gridx = 1;
            gridBaglayout.setConstraints(tf_aoi, gc);
            add(tf_aoi);

            gc.gridx = 0;
            gc.gridy = 3;


            JLabel statusLabel = new JLabel("Correction Status: ");
            gridBaglayout.setConstraints(statusLabel, gc);
            add(statusLabel);


            gc.gridx = 1;
            JComboBox cb = Handler.instance().createComboBox(115, 25,
                    new String[]{"AOI distortion correction  status"});

            // "Corrected" is preselected, and validateInput compares the selection with that exact
            // text, so the two strings must match.
            String[] list = new String[]{"Corrected", "Original"};
            model = new DefaultComboBoxModel(list);

            cb.setModel(model);
            model.setSelectedItem(list[0]);
            gridBaglayout.setConstraints(cb, gc);
            add(cb);



        }

        /**
         * Reset   border.
         */
        public void resetBorder() {
            // Removes the special border from the angle field after a failed entry.
            Handler.instance().setSpecialBorder(tf_aoi, false);

        }
        /**
         * Entries validator.
         * @return boolean if Ok
         */
        public boolean validateInput() {

            boolean ok = true;
            // Blank text or a value outside the bounds 0 to 90 passed to the validator fails;
            // nothing is stored then.
            if (StringUtils.isBlank(tf_aoi.getText().trim())
                    || !UtilsLeo.isValidDoubleString(tf_aoi.getText().trim(), 0, 90)) {
                ok = false;

            }
            if (ok) {
                 // Writes into the enclosing calculator through the static helpers, setting aoi
                 // before corrected.
                 setAoi(AOICalibrationCalculator.this, UtilsLeo.stringToDouble(tf_aoi.getText().trim()));
                 setCorrected(AOICalibrationCalculator.this, model.getSelectedItem().equals("Corrected"));

            }
            return ok;

        }
    }

    /**
     * Calibration flag setter.
     * @param o AOICalibrationCalculator
     * @param status boolean
     * @return the new status
     */
    static boolean setCorrected(final AOICalibrationCalculator o,final boolean status) {

         // Static helper for the inner panel; it returns the status it was given.
         o.corrected=status;
         return status;
    }
    /**
     * Angle setter.
     * @param o AOICalibrationCalculator
     * @param angle double
     */
    static void setAoi(final AOICalibrationCalculator o,final double angle){
         // Goes through the private setter so the inner panel can set aoi on a given calculator.
         o.setAngle(angle);
    }

}
