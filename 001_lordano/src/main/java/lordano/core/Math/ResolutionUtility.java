/*
 * Averages optical results from a FilmStack.Results array into single ellipsometric parameters
 * such as reflectance, transmittance, cos Delta, tan Psi, X/Y, phases, alpha/beta and the RCE
 * coefficients. Each sample is either counted equally or given a Gaussian weight by its position
 * in the array, depending on the mode taken from the "Wavelength" resolution. Every averaged value
 * is cached in a field the first time it is requested and reused until setData swaps the data and
 * clears the caches. The private helper applyWeight and the shared weightSum field give each pass
 * its denominator.
 */
package lordano.core.Math;

import VisualNumerics.math.Complex;

import java.util.HashMap;

import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliParameter;
import lordano.core.Ellipsometry.ElliSystemConfig;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.GenericElliParameter;
import lordano.core.Ellipsometry.PhaseRT;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Transmittance;
import lordano.core.Ellipsometry.XY_Parameter;
import lordano.utils.ResolutionMes;

/**
 * Callers request a value through getValue. computeParameter runs one weighted pass over results,
 * and applyWeight supplies both the weighted value and the running weight total that the pass
 * divides by at the end.
 */
public class ResolutionUtility {

    // cache of already calculated values
    ElliAngle rsCosDelta,  tsCosDelta,  rsTanPsi,  tsTanPsi;
    /**
     * Each cache field stays null until its case in computeParameter fills it. A cached value is
     * returned as is on later calls, so a change to results only takes effect through setData.
     */
    PhaseRT rpPhase, rsPhase, tpPhase, tsPhase;
    Reflectance reflectanceAverage, reflectanceMean, reflectanceP, reflectanceS;
    Transmittance transmittanceMean, transmittanceAverage, transmittanceP, transmittanceS;
    XY_Parameter rpXyReal, rpXyImag, tpXyReal, tpXyImag;
    /**
     * rpAlphaBeta and tpAlphaBeta hold {alpha, beta}, and rceIso holds {A2, B2, A4, B4}. One
     * averaging pass fills all entries of an array at once.
     */
    GenericElliParameter rpAlphaBeta[], rceIso[], tpAlphaBeta[], tsAlphaBeta[];

    /**
     * This must be set through setSystemConfig before Alpha, Beta, AlphaT, BetaT, A2, B2, A4 or B4
     * is requested. Those cases dereference it, so a null config throws NullPointerException.
     */
    ElliSystemConfig systemConfig; // for Alpha-Beta-Converter and RCE-Iso

    /**
     * Each element is one sample. In wavelength averaging mode its index decides its Gaussian
     * weight, so the array order matters.
     */
    FilmStack.Results[] results; // array of all calculated values

    /**
     * exp(x * ln 0.5) equals 0.5^x, so applyWeight's factor is 0.5 raised to the squared
     * normalized distance from the array centre.
     */
    private static final double logHalf = Math.log(.5);
    /**
     * Every pass resets this to zero before accumulating and divides by it at the end. Exactly one
     * applyWeight call per sample passes true, so the total grows by one weight per sample and not
     * by one per accumulated quantity.
     */
    private double weightSum; // needed for the statistics
    private int mode; // 0 -> no wavelength averaging, 1 -> wavelength averaging

    /** Creates a new instance of ResolutionUtility */
    public ResolutionUtility(FilmStack.Results[] results) {
        // mode is 0 here, so every sample counts equally. systemConfig stays null until
        // setSystemConfig is called.
        this.results = results;
        mode = 0;
        weightSum = 0;
    }

    /**
     * Setting a new config does not clear the caches. Alpha/beta or RCE values that were already
     * averaged with the old config are still returned.
     */
    public void setSystemConfig(ElliSystemConfig config) {
        this.systemConfig = config;
    }

    /**
     * Only the active "Wavelength" entry can switch the mode. Without it, or when it is inactive,
     * mode stays 0 and plain averages are used.
     */
    public ResolutionUtility(FilmStack.Results[] results, HashMap resolutions) {
        setData(results);

        mode = 0;
        weightSum = 0;

        // The map entry is cast to ResolutionMes, so a value of any other type under this key
        // throws ClassCastException.
        ResolutionMes res = (ResolutionMes) resolutions.get("Wavelength");
        if (res != null && res.isActive()) {
            // The int cast truncates toward zero. For example, 1.9 gives mode 1 and 0.9 gives mode
            // 0.
            mode = (int) res.getValue(4);
        } else {
            res = (ResolutionMes) resolutions.get("Angle");
        }
    }

    /**
     * Use this whenever the results change. Replacing the array without resetFields would leave
     * every cached value describing the old data.
     */
    public void setData(FilmStack.Results[] results) {
        this.results = results;
        resetFields(); // reset all cached fields
    }

    /**
     * Setting every cache to null makes the next request for each parameter recompute it from the
     * current results.
     */
    private void resetFields() {
        // reset
        rsCosDelta = null;
        tsCosDelta = null;
        rsTanPsi = null;
        tsTanPsi = null;
        rpPhase = null;
        rsPhase = null;
        tpPhase = null;
        tsPhase = null;
        reflectanceAverage = null;
        reflectanceMean = null;
        reflectanceP = null;
        reflectanceS = null;
        transmittanceMean = null;
        transmittanceAverage = null;
        transmittanceP = null;
        transmittanceS = null;
        rpXyReal = null;
        rpXyImag = null;
        tpXyReal = null;
        tpXyImag = null;
        rpAlphaBeta = null;
        tpAlphaBeta = null;
        rceIso = null;
        tsAlphaBeta = null;
    }

    /**
     * get single result data
     */
    public ElliParameter getValue(int parameter) {
        // Results are cached, so repeated calls for the same parameter after one pass return the
        // same object and skip the loop.
        return computeParameter(parameter);
    }

    /**
     * computes parameter
     */
    private ElliParameter computeParameter(int parameter) {
        // The returned value stays null for a parameter constant that no case matches.
        ElliParameter parameterReturn = null;
        double wavelengthStep = 0;
        if (mode == 1) {
            // The step maps indices 0..n-1 onto -1..1 for applyWeight. For example, n = 5 gives a
            // step of 0.5 and positions -1, -0.5, 0, 0.5, 1.
            wavelengthStep = 2.0 / (results.length - 1);
        }
        // One accumulator serves whichever single-valued case runs. It starts at zero on every
        // call, so nested calls such as Beta to Alpha do not share a running sum.
        double sum = 0;

        switch (parameter) {
            // One loop fills several caches at once: s and p reflectance, cos Delta, tan Psi, X, Y
            // and both phases, all from rho = rp/rs. It rebuilds them on every request without
            // checking whether they are already cached.
            case ElliDerivConstants.ELLIPSOMETRY: {
                // run through all numerator and denominator values
                int arrayLength = results.length;
                double rpNumerator = 0;
                double rsNumerator = 0;
                double cosDeltaNumerator = 0;
                double tanPsiNumerator = 0;
                double xyRealNumerator = 0;
                double xyImagNumerator = 0;
                double rpPhaseNumerator = 0;
                double rsPhaseNumerator = 0;
                double tanCosNumerator = 0;
                double tanSinNumerator = 0;
                double tmpRpPhaseNumerator = 0;
                double tmpRsPhaseNumerator = 0;
                // The cos Delta accumulation below is the only one that passes true. That single
                // weight total then serves as the denominator for every quantity averaged in this
                // loop.
                weightSum = 0;

                for (int i = 0; i < arrayLength; i++) {
                    Complex rp = results[i].getrp();
                    Complex rs = results[i].getrs();
                    Complex rsRpRatio = Complex.divide(rp, rs);
                    // tan Psi is the modulus of rho. For rp = 0.4 and rs = 0.8 it is 0.5.
                    double tanPsi = Complex.abs(rsRpRatio);
                    // cos Delta is Re(rho)/|rho|. A zero modulus gives 0 instead of dividing by
                    // zero.
                    double cosDelta = (tanPsi != 0) ? (rsRpRatio.re / tanPsi) : 0;

                    cosDeltaNumerator += applyWeight(cosDelta, wavelengthStep, i, true);
                    tanPsiNumerator += applyWeight(tanPsi, wavelengthStep, i, false);
                    // 2 Re(rho)/(1 + |rho|^2) equals sin 2Psi cos Delta. For rho = 1 this gives X
                    // = 1, and for rho = i it gives X = 0 and Y = 1.
                    xyRealNumerator += applyWeight(2 * rsRpRatio.re / (1 + tanPsi * tanPsi), wavelengthStep, i, false);
                    xyImagNumerator += applyWeight(2 * rsRpRatio.im / (1 + tanPsi * tanPsi), wavelengthStep, i, false);
                    // Squared moduli are averaged, so the reflectances built below are
                    // root-mean-square amplitudes rather than mean amplitudes.
                    rpNumerator += applyWeight(rp.re * rp.re + rp.im * rp.im, wavelengthStep, i, false);
                    rsNumerator += applyWeight(rs.re * rs.re + rs.im * rs.im, wavelengthStep, i, false);

                    tmpRpPhaseNumerator = Math.atan2(rp.im, rp.re);
                    // Non-positive phases get 2 pi added before weighting. In mode 0 the summed phases
                    // therefore lie in (0, 2 pi], and an exact phase of 0 counts as 2 pi.
                    rpPhaseNumerator += applyWeight((tmpRpPhaseNumerator > 0) ? tmpRpPhaseNumerator : tmpRpPhaseNumerator + 2 * Math.PI, wavelengthStep, i, false);
                    tmpRsPhaseNumerator = Math.atan2(rs.im, rs.re);
                    rsPhaseNumerator += applyWeight((tmpRsPhaseNumerator > 0) ? tmpRsPhaseNumerator : tmpRsPhaseNumerator + 2 * Math.PI, wavelengthStep, i, false);

                    // expr1 equals sin 2Psi by the identity 2 tan/(1 + tan^2), and expr2 repeats
                    // the cos Delta calculation so that the products below need no extra call.
                    double expr1 = 2 * tanPsi / (1 + tanPsi * tanPsi);
                    double expr2 = (tanPsi != 0) ? (rsRpRatio.re / tanPsi) : 0;
                    tanCosNumerator += applyWeight(expr1 * expr2, wavelengthStep, i, false);
                    // The square root of 1 - cos^2 Delta is never negative, so this term is
                    // non-negative whenever expr1 is.
                    tanSinNumerator += applyWeight(expr1 * Math.sqrt(1 - expr2 * expr2), wavelengthStep, i, false);

                }

                // devide by the denominator
                double cosDelta = cosDeltaNumerator / weightSum;
                // In mode 0 each quotient here is the arithmetic mean over all samples. In mode 1
                // it is the Gaussian-weighted mean.
                double tanPsi = tanPsiNumerator / weightSum;
                double xyReal = xyRealNumerator / weightSum;
                double xyImag = xyImagNumerator / weightSum;
                double rp = rpNumerator / weightSum;
                double rs = rsNumerator / weightSum;
                double rpPhase = rpPhaseNumerator / weightSum;
                double rsPhase = rsPhaseNumerator / weightSum;

                double tanCos = tanCosNumerator / weightSum; // Re{rpDervRatio}
                double tanSin = tanSinNumerator / weightSum; // Im{rpDervRatio}

                // make new elli parameter
                reflectanceS = new Reflectance(Reflectance.S, Math.sqrt(rs));
                // Both reflectances store the square root of the mean squared modulus. For |rp|
                // values 0.3 and 0.5 in mode 0 the mean square is 0.17, so the stored value is
                // about 0.412.
                reflectanceP = new Reflectance(Reflectance.P, Math.sqrt(rp));

                rsCosDelta = new ElliAngle(ElliAngle.CosDelta, cosDelta);
                rsTanPsi = new ElliAngle(ElliAngle.TanPsi, tanPsi);
                rpXyReal = new XY_Parameter(xyReal, XY_Parameter.X);
                rpXyImag = new XY_Parameter(xyImag, XY_Parameter.Y);

                // The averaged phases are in radians and are converted to degrees. Slot 0 holds rp
                // and slot 1 holds rs, matching the PHASE_RP and PHASE_RS cases.
                this.rpPhase = new PhaseRT();
                this.rpPhase.setValue(0, Math.toDegrees(rpPhase));

                this.rsPhase = new PhaseRT();
                this.rsPhase.setValue(1, Math.toDegrees(rsPhase));

                break;
            }
            // Averages the mean of the p and s values for each sample and stores its square root.
            // For p = 0.36 and s = 0.64 a single sample gives 0.5 before the root and about 0.707
            // after it.
            case ElliDerivConstants.REFLECTANCE:
                if (reflectanceMean == null) {
                    int arrayLength = results.length;
                    weightSum = 0;
                    for (int i = 0; i < arrayLength; i++) {
                        sum += applyWeight((results[i].getReflectance_p() + results[i].getReflectance_s()) / 2, wavelengthStep, i, true);
                    }
                    double value = sum / weightSum;
                    reflectanceMean = new Reflectance(Reflectance.NORMAL, Math.sqrt(value));
                }
                parameterReturn = reflectanceMean;
                break;
            case ElliDerivConstants.TRANSMISSION:
                if (transmittanceAverage == null) {
                    int arrayLength = results.length;
                    weightSum = 0;
                    for (int i = 0; i < arrayLength; i++) {
                        sum += applyWeight((results[i].getTransmittance_s() + results[i].getTransmittance_p()) / 2, wavelengthStep, i, true);
                    }
                    // The averaged transmittance is divided by 100 before the square root and
                    // tagged as PERCENT. For example, a mean of 64 becomes 0.64 and is stored as
                    // 0.8.
                    double value = sum / weightSum / 100;
                    transmittanceAverage = new Transmittance(Transmittance.NORMAL, Math.sqrt(value), Transmittance.PERCENT);
                }
                parameterReturn = transmittanceAverage;
                break;
            // Averages |rp|^2 over all samples and stores its square root. A value already cached
            // by the ELLIPSOMETRY pass is returned without looping.
            case ElliDerivConstants.Rp:
                if (reflectanceP == null) {
                    int arrayLength = results.length;
                    weightSum = 0;
                    for (int i = 0; i < arrayLength; i++) {
                        Complex rp = results[i].getrp();
                        double rp_squared = rp.re * rp.re + rp.im * rp.im;
                        sum += applyWeight(rp_squared, wavelengthStep, i, true);
                    }
                    double value = sum / weightSum;
                    reflectanceP = new Reflectance(Reflectance.P, Math.sqrt(value));
                }
                parameterReturn = reflectanceP;
                break;
            case ElliDerivConstants.Rs:
                if (reflectanceS == null) {
                    int arrayLength = results.length;
                    weightSum = 0;
                    for (int i = 0; i < arrayLength; i++) {
                        Complex rs = results[i].getrs();
                        double rs_squared = rs.re * rs.re + rs.im * rs.im;
                        sum += applyWeight(rs_squared, wavelengthStep, i, true);
                    }
                    double value = sum / weightSum;
                    reflectanceS = new Reflectance(Reflectance.S, Math.sqrt(value));
                }
                parameterReturn = reflectanceS;
                break;
            // Averages Re(rp/rs)/|rp/rs| per sample. The cosines themselves are averaged, not the
            // Delta angles.
            case ElliDerivConstants.Delta:
                if (rsCosDelta == null) {
                    weightSum = 0;
                    int arrayLength = results.length;
                    double cosDelta = 0;
                    double tanPsi = 0;
                    Complex rpDivrs;
                    double arg;
                    for (int i = 0; i < arrayLength; i++) {
                        rpDivrs = Complex.divide(results[i].getrp(), results[i].getrs());
                        arg = Complex.abs(rpDivrs);

                        // A zero modulus maps to 0, the same convention as the ELLIPSOMETRY pass.
                        arg = (arg != 0) ? (rpDivrs.re / arg) : 0;

                        cosDelta += applyWeight(arg, wavelengthStep, i, true);
                    }

                    cosDelta /= weightSum;
                    rsCosDelta = new ElliAngle(ElliAngle.CosDelta, cosDelta);
                }
                parameterReturn = rsCosDelta;
                break;
            // Averages |rp/rs| directly, so the cached value is a mean tan Psi and not the tangent
            // of a mean Psi.
            case ElliDerivConstants.Psi:
                if (rsTanPsi == null) {
                    weightSum = 0;
                    int arrayLength = results.length;
                    double cosDelta = 0;
                    double tanPsi = 0;
                    Complex rpDivrs;
                    for (int i = 0; i < arrayLength; i++) {
                        rpDivrs = Complex.divide(results[i].getrp(), results[i].getrs());
                        tanPsi += applyWeight(Complex.abs(rpDivrs), wavelengthStep, i, true);
                    }

                    tanPsi /= weightSum;
                    rsTanPsi = new ElliAngle(ElliAngle.TanPsi, tanPsi);
                }
                parameterReturn = rsTanPsi;
                break;
            // Same scaling as TRANSMISSION but only for the p component, so the mean is divided by
            // 100 before the square root.
            case ElliDerivConstants.Tp:
                if (transmittanceP == null) {
                    int arrayLength = results.length;
                    weightSum = 0;
                    for (int i = 0; i < arrayLength; i++) {
                        sum += applyWeight(results[i].getTransmittance_p(), wavelengthStep, i, true);
                    }
                    double value = sum / weightSum / 100;
                    transmittanceP = new Transmittance(Transmittance.P, Math.sqrt(value), Transmittance.PERCENT);
                }
                parameterReturn = transmittanceP;
                break;
            case ElliDerivConstants.Ts:
                if (transmittanceS == null) {
                    int arrayLength = results.length;
                    weightSum = 0;
                    for (int i = 0; i < arrayLength; i++) {
                        sum += applyWeight(results[i].getTransmittance_s(), wavelengthStep, i, true);
                    }
                    double value = sum / weightSum / 100;
                    transmittanceS = new Transmittance(Transmittance.S, Math.sqrt(value), Transmittance.PERCENT);
                }
                parameterReturn = transmittanceS;
                break;
            // Averages 2 Re(rho)/(1 + |rho|^2) for rho = rp/rs. Here tanPsi is overwritten on each
            // sample and serves only that sample's denominator.
            case ElliDerivConstants.X:
                if (rpXyReal == null) {
                    weightSum = 0;
                    int arrayLength = results.length;
                    double cosDelta = 0;
                    double tanPsi = 0;
                    Complex rpDivrs;
                    for (int i = 0; i < arrayLength; i++) {
                        rpDivrs = Complex.divide(results[i].getrp(), results[i].getrs());
                        tanPsi = Complex.abs(rpDivrs);
                        sum += applyWeight(2 * rpDivrs.re / (1 + tanPsi * tanPsi), wavelengthStep, i, true);
                    }

                    sum /= weightSum;
                    rpXyReal = new XY_Parameter(sum, XY_Parameter.X);
                }
                parameterReturn = rpXyReal;
                break;
            // The imaginary counterpart of the X case, 2 Im(rho)/(1 + |rho|^2), which equals sin
            // 2Psi sin Delta.
            case ElliDerivConstants.Y:
                if (rpXyImag == null) {
                    weightSum = 0;
                    int arrayLength = results.length;
                    double cosDelta = 0;
                    double tanPsi = 0;
                    Complex rpDivrs;
                    for (int i = 0; i < arrayLength; i++) {
                        rpDivrs = Complex.divide(results[i].getrp(), results[i].getrs());
                        tanPsi = Complex.abs(rpDivrs);
                        sum += applyWeight(2 * rpDivrs.im / (1 + tanPsi * tanPsi), wavelengthStep, i, true);
                    }

                    sum /= weightSum;
                    rpXyImag = new XY_Parameter(sum, XY_Parameter.Y);
                }
                parameterReturn = rpXyImag;
                break;
            // Computes the same average as REFLECTANCE but caches it in its own field, so each
            // constant triggers its own pass the first time it is requested.
            case ElliDerivConstants.NORMAL_REFLECTANCE:
                if (reflectanceAverage == null) {
                    int arrayLength = results.length;
                    weightSum = 0;
                    for (int i = 0; i < arrayLength; i++) {
                        sum += applyWeight((results[i].getReflectance_p() + results[i].getReflectance_s()) / 2, wavelengthStep, i, true);
                    }
                    double value = sum / weightSum;
                    reflectanceAverage = new Reflectance(Reflectance.NORMAL, Math.sqrt(value));
                }
                parameterReturn = reflectanceAverage;
                break;
            // Same formula as TRANSMISSION with a separate cache field.
            case ElliDerivConstants.NORMAL_TRANSMITTANCE:
                if (transmittanceMean == null) {
                    int arrayLength = results.length;
                    weightSum = 0;
                    for (int i = 0; i < arrayLength; i++) {
                        sum += applyWeight((results[i].getTransmittance_s() + results[i].getTransmittance_p()) / 2, wavelengthStep, i, true);
                    }
                    double value = sum / weightSum / 100;
                    transmittanceMean = new Transmittance(Transmittance.NORMAL, Math.sqrt(value), Transmittance.PERCENT);
                }
                parameterReturn = transmittanceMean;
                break;
            // atan2 phases are averaged as returned, in (-pi, pi], with no 2 pi shift. This result
            // can therefore differ from the ELLIPSOMETRY pass whenever phases fall at or below
            // zero.
            case ElliDerivConstants.PHASE_RP:
                if (rpPhase == null) {
                    weightSum = 0;
                    int arrayLength = results.length;
                    for (int i = 0; i < arrayLength; i++) {
                        Complex rp = results[i].getrp();
                        sum += applyWeight(Math.atan2(rp.im, rp.re), wavelengthStep, i, true);
                    }

                    sum /= weightSum;
                    rpPhase = new PhaseRT();
                    // Slot indices used in this class are 0 for rp, 1 for rs, 2 for tp and 3 for
                    // ts.
                    rpPhase.setValue(0, Math.toDegrees(sum));
                }
                parameterReturn = rpPhase;
                break;
            case ElliDerivConstants.PHASE_RS:
                if (rsPhase == null) {
                    weightSum = 0;
                    int arrayLength = results.length;
                    for (int i = 0; i < arrayLength; i++) {
                        Complex rs = results[i].getrs();
                        sum += applyWeight(Math.atan2(rs.im, rs.re), wavelengthStep, i, true);
                    }

                    sum /= weightSum;
                    rsPhase = new PhaseRT();
                    rsPhase.setValue(1, Math.toDegrees(sum));
                }
                parameterReturn = rsPhase;
                break;
            // Same averaging as PHASE_RP, applied to the complex tp of each sample.
            case ElliDerivConstants.PHASE_TP:
                if (tpPhase == null) {
                    weightSum = 0;
                    int arrayLength = results.length;
                    for (int i = 0; i < arrayLength; i++) {
                        Complex tp = results[i].gettp();
                        sum += applyWeight(Math.atan2(tp.im, tp.re), wavelengthStep, i, true);
                    }

                    sum /= weightSum;
                    tpPhase = new PhaseRT();
                    tpPhase.setValue(2, Math.toDegrees(sum));
                }
                parameterReturn = tpPhase;
                break;
            case ElliDerivConstants.PHASE_TS:
                if (tsPhase == null) {
                    weightSum = 0;
                    int arrayLength = results.length;
                    for (int i = 0; i < arrayLength; i++) {
                        Complex ts = results[i].getts();
                        sum += applyWeight(Math.atan2(ts.im, ts.re), wavelengthStep, i, true);
                    }

                    sum /= weightSum;
                    tsPhase = new PhaseRT();
                    tsPhase.setValue(3, Math.toDegrees(sum));
                }
                parameterReturn = tsPhase;
                break;
            // Transmission analogue of Delta using tp/ts. It is marked TRANSMITTANCE so that it
            // can be told apart from the reflection cos Delta.
            case ElliDerivConstants.Delta_T:
                if (tsCosDelta == null) {
                    weightSum = 0;
                    int arrayLength = results.length;
                    double cosDelta = 0, tanPsi = 0;
                    Complex tpDivts;
                    for (int i = 0; i < arrayLength; i++) {
                        tpDivts = Complex.divide(results[i].gettp(), results[i].getts());
                        tanPsi = Complex.abs(tpDivts);

                        cosDelta += applyWeight((tanPsi != 0) ? (tpDivts.re / tanPsi) : 0, wavelengthStep, i, true);
                    }

                    cosDelta /= weightSum;
                    tsCosDelta = new ElliAngle(ElliAngle.CosDelta, cosDelta);
                    // The type is set after construction, so the value itself is built exactly as
                    // in the reflection case.
                    tsCosDelta.setType(ElliAngle.TRANSMITTANCE);
                }
                parameterReturn = tsCosDelta;
                break;
            case ElliDerivConstants.Psi_T:
                if (tsTanPsi == null) {
                    weightSum = 0;
                    int arrayLength = results.length;
                    double tanPsi = 0;
                    Complex tpDivts;
                    for (int i = 0; i < arrayLength; i++) {
                        tpDivts = Complex.divide(results[i].gettp(), results[i].getts());
                        tanPsi += applyWeight(Complex.abs(tpDivts), wavelengthStep, i, true);
                    }
                    tanPsi /= weightSum;
                    tsTanPsi = new ElliAngle(ElliAngle.TanPsi, tanPsi);
                    tsTanPsi.setType(ElliAngle.TRANSMITTANCE);
                }
                parameterReturn = tsTanPsi;
                break;
            // Transmission analogue of the ELLIPSOMETRY pass with rho = tp/ts. It refills the
            // transmittance, angle, X/Y and phase caches on every request.
            case ElliDerivConstants.T_ELLIPSOMETRY: {
                // run through all tp/ts numerator and denominator values
                int arrayLength = results.length;
                double tpNumerator = 0;
                double tsNumerator = 0;
                double cosDeltaNumerator = 0;
                double tanPsiNumerator = 0;
                double xyRealNumerator = 0;
                double xyImagNumerator = 0;
                double tpPhaseNumerator = 0;
                double tsPhaseNumerator = 0;
                double tanCosNumerator = 0;
                double tanSinNumerator = 0;
                double tmpTpPhaseNumerator = 0;
                double tmpTsPhaseNumerator = 0;
                // As in the reflection pass, only the cos Delta accumulation updates weightSum, so
                // all quantities below share one denominator.
                weightSum = 0;

                for (int i = 0; i < arrayLength; i++) {
                    Complex tp = results[i].gettp();
                    Complex ts = results[i].getts();
                    // A zero modulus of the ratio makes cos Delta 0, following the same guard used
                    // for rp/rs.
                    Complex tpTsRatio = Complex.divide(tp, ts);
                    double tanPsi = Complex.abs(tpTsRatio);
                    double cosDelta = (tanPsi != 0) ? (tpTsRatio.re / tanPsi) : 0;

                    cosDeltaNumerator += applyWeight(cosDelta, wavelengthStep, i, true);
                    tanPsiNumerator += applyWeight(tanPsi, wavelengthStep, i, false);
                    xyRealNumerator += applyWeight(2 * tpTsRatio.re / (1 + tanPsi * tanPsi), wavelengthStep, i, false);
                    xyImagNumerator += applyWeight(2 * tpTsRatio.im / (1 + tanPsi * tanPsi), wavelengthStep, i, false);
                    tpNumerator += applyWeight(tp.re * tp.re + tp.im * tp.im, wavelengthStep, i, false);
                    tsNumerator += applyWeight(ts.re * ts.re + ts.im * ts.im, wavelengthStep, i, false);

                    tmpTpPhaseNumerator = Math.atan2(tp.im, tp.re);
                    // Non-positive phases are shifted by 2 pi here too, so tp and ts phases are
                    // averaged in (0, 2 pi] in mode 0.
                    tpPhaseNumerator += applyWeight((tmpTpPhaseNumerator > 0) ? tmpTpPhaseNumerator : tmpTpPhaseNumerator + 2 * Math.PI, wavelengthStep, i, false);
                    tmpTsPhaseNumerator = Math.atan2(ts.im, ts.re);
                    tsPhaseNumerator += applyWeight((tmpTsPhaseNumerator > 0) ? tmpTsPhaseNumerator : tmpTsPhaseNumerator + 2 * Math.PI, wavelengthStep, i, false);

                    double expr1 = 2 * tanPsi / (1 + tanPsi * tanPsi);
                    double expr2 = (tanPsi != 0) ? (tpTsRatio.re / tanPsi) : 0;
                    tanCosNumerator += applyWeight(expr1 * expr2, wavelengthStep, i, false);
                    tanSinNumerator += applyWeight(expr1 * Math.sqrt(1 - expr2 * expr2), wavelengthStep, i, false);

                }

                // devide by the denominator
                double cosDelta = cosDeltaNumerator / weightSum;
                double tanPsi = tanPsiNumerator / weightSum;
                double xyReal = xyRealNumerator / weightSum;
                double xyImag = xyImagNumerator / weightSum;
                double tp = tpNumerator / weightSum;
                double ts = tsNumerator / weightSum;
                double tpPhase = tpPhaseNumerator / weightSum;
                double tsPhase = tsPhaseNumerator / weightSum;

                double tanCos = tanCosNumerator / weightSum;
                double tanSin = tanSinNumerator / weightSum;

                // make new elli parameter
                transmittanceS = new Transmittance(Transmittance.S, Math.sqrt(ts), Transmittance.PERCENT);
                // Here the transmittances are square roots of the mean |t|^2 without the division
                // by 100 used in the Tp and Ts cases, although both are tagged PERCENT.
                transmittanceP = new Transmittance(Transmittance.P, Math.sqrt(tp), Transmittance.PERCENT);

                tsCosDelta = new ElliAngle(ElliAngle.CosDelta, cosDelta);
                tsCosDelta.setType(ElliAngle.TRANSMITTANCE);
                tsTanPsi = new ElliAngle(ElliAngle.TanPsi, tanPsi);
                tsTanPsi.setType(ElliAngle.TRANSMITTANCE);
                tpXyReal = new XY_Parameter(xyReal, XY_Parameter.X);
                tpXyImag = new XY_Parameter(xyImag, XY_Parameter.Y);
                // Type 1 marks the X/Y pair as derived from transmission coefficients. The X_T and
                // Y_T cases set the same type.
                tpXyReal.setType(1);
                tpXyImag.setType(1);

                this.tpPhase = new PhaseRT();
                this.tpPhase.setValue(2, Math.toDegrees(tpPhase));

                this.tsPhase = new PhaseRT();
                this.tsPhase.setValue(3, Math.toDegrees(tsPhase));

                break;
            }
            // Averages 2 Re(tp/ts)/(1 + |tp/ts|^2) and caches it in the same field that the
            // T_ELLIPSOMETRY pass fills.
            case ElliDerivConstants.X_T:
                if (tpXyReal == null) {
                    weightSum = 0;
                    int arrayLength = results.length;
                    double cosDelta = 0;
                    double tanPsi = 0;
                    Complex tpDivts;
                    for (int i = 0; i < arrayLength; i++) {
                        tpDivts = Complex.divide(results[i].gettp(), results[i].getts());
                        tanPsi = Complex.abs(tpDivts);
                        sum += applyWeight(2 * tpDivts.re / (1 + tanPsi * tanPsi), wavelengthStep, i, true);
                    }

                    sum /= weightSum;
                    tpXyReal = new XY_Parameter(sum, XY_Parameter.X);
                    tpXyReal.setType(1);
                }
                parameterReturn = tpXyReal;
                break;
            case ElliDerivConstants.Y_T:
                if (tpXyImag == null) {
                    weightSum = 0;
                    int arrayLength = results.length;
                    double cosDelta = 0;
                    double tanPsi = 0;
                    Complex tpDivts;
                    for (int i = 0; i < arrayLength; i++) {
                        tpDivts = Complex.divide(results[i].gettp(), results[i].getts());
                        tanPsi = Complex.abs(tpDivts);
                        sum += applyWeight(2 * tpDivts.im / (1 + tanPsi * tanPsi), wavelengthStep, i, true);
                    }

                    sum /= weightSum;
                    tpXyImag = new XY_Parameter(sum, XY_Parameter.Y);
                    tpXyImag.setType(1);
                }
                parameterReturn = tpXyImag;
                break;
            // Averages alpha and beta in one pass and caches both. Beta is therefore available
            // without another loop once alpha has been computed.
            case ElliDerivConstants.Alpha:

                if (rpAlphaBeta == null) {
                    int arrayLength = results.length;
                    double[] rpAlphaBetaIso = new double[2];
                    weightSum = 0;
                    // angle between plane of incidence and p wave vector in the
                    // z-plane
                    double delta_z;
                    // A rotating-analyzer setup takes the polarizer azimuth as the reference
                    // angle. Any other configuration type takes the analyzer azimuth.
                    if (systemConfig.getType() == ElliSystemConfig.ROTATING_ANALYZER) {
                        delta_z = systemConfig.getPolarizer();
                    } else {
                        delta_z = systemConfig.getAnalyzer();
                    }

                    for (int i = 0; i < arrayLength; i++) {
                        // Only the first two entries of the converted array are used: index 0 as
                        // alpha and index 1 as beta.
                        double[] sample = ElliConverter.toAlphaBetaIso(results[i].getrp(), results[i].getrs(), delta_z);
                        // Alpha alone updates the weight total, so both sums are divided by the
                        // same per-sample weights.
                        rpAlphaBetaIso[0] += applyWeight(sample[0], wavelengthStep, i, true);
                        rpAlphaBetaIso[1] += applyWeight(sample[1], wavelengthStep, i, false);
                    }
                    rpAlphaBetaIso[0] /= weightSum;
                    rpAlphaBetaIso[1] /= weightSum;

                    rpAlphaBeta = new GenericElliParameter[2];
                    rpAlphaBeta[0] = new GenericElliParameter(ElliDerivConstants.Alpha, rpAlphaBetaIso[0]);
                    rpAlphaBeta[1] = new GenericElliParameter(ElliDerivConstants.Beta, rpAlphaBetaIso[1]);

                }
                parameterReturn = rpAlphaBeta[0];
                break;
            // The recursive call fills rpAlphaBeta if it is still null. Index 1 is then read from
            // the cached pair.
            case ElliDerivConstants.Beta:
                computeParameter(ElliDerivConstants.Alpha);
                parameterReturn = rpAlphaBeta[1];
                break;
            // Same procedure as Alpha, using tp and ts instead of rp and rs.
            case ElliDerivConstants.AlphaT:

                if (tpAlphaBeta == null) {
                    int arrayLength = results.length;
                    double[] tpAlphaBetaIso = new double[2];
                    weightSum = 0;
                    // angle beetween plane of incidence and p wave vector in the
                    // z-plane
                    double delta_z;
                    if (systemConfig.getType() == ElliSystemConfig.ROTATING_ANALYZER) {
                        delta_z = systemConfig.getPolarizer();
                    } else {
                        delta_z = systemConfig.getAnalyzer();
                    }

                    for (int i = 0; i < arrayLength; i++) {
                        double[] sample = ElliConverter.toAlphaBetaIso(results[i].gettp(), results[i].getts(), delta_z);
                        tpAlphaBetaIso[0] += applyWeight(sample[0], wavelengthStep, i, true);
                        tpAlphaBetaIso[1] += applyWeight(sample[1], wavelengthStep, i, false);
                    }
                    tpAlphaBetaIso[0] /= weightSum;
                    tpAlphaBetaIso[1] /= weightSum;

                    tpAlphaBeta = new GenericElliParameter[2];
                    tpAlphaBeta[0] = new GenericElliParameter(ElliDerivConstants.AlphaT, tpAlphaBetaIso[0]);
                    tpAlphaBeta[1] = new GenericElliParameter(ElliDerivConstants.BetaT, tpAlphaBetaIso[1]);

                }
                parameterReturn = tpAlphaBeta[0];
                break;
            case ElliDerivConstants.BetaT:
                computeParameter(ElliDerivConstants.AlphaT);
                parameterReturn = tpAlphaBeta[1];
                break;
            // Each sample is converted with the analyzer and polarizer azimuths and with the
            // retardation evaluated at that sample's own wavelength. The four coefficients are
            // then averaged together.
            case ElliDerivConstants.A2:

                if (rceIso == null) {
                    int arrayLength = results.length;
                    double[] rceIsoArray = new double[4];
                    weightSum = 0;
                    for (int i = 0; i < arrayLength; i++) {
                        double[] sample = ElliConverter.toRCEIso(results[i].getrp(), results[i].getrs(),
                                systemConfig.getAnalyzer(), systemConfig.getPolarizer(), systemConfig.getRetarder().getRetardation(results[i].getWavelength()));
                        for (int k = 0; k < 4; k++) {
                            // The condition k == 0 updates the weight total only once per sample,
                            // even though four coefficients are accumulated.
                            rceIsoArray[k] += applyWeight(sample[k], wavelengthStep, i, k == 0);
                        }
                    }
                    // All four averages divide by the same weight total built from the A2 updates.
                    rceIsoArray[0] /= weightSum;
                    rceIsoArray[1] /= weightSum;
                    rceIsoArray[2] /= weightSum;
                    rceIsoArray[3] /= weightSum;

                    rceIso = new GenericElliParameter[4];
                    rceIso[0] = new GenericElliParameter(ElliDerivConstants.A2, rceIsoArray[0]);
                    rceIso[1] = new GenericElliParameter(ElliDerivConstants.B2, rceIsoArray[1]);
                    rceIso[2] = new GenericElliParameter(ElliDerivConstants.A4, rceIsoArray[2]);
                    rceIso[3] = new GenericElliParameter(ElliDerivConstants.B4, rceIsoArray[3]);
                }

                parameterReturn = rceIso[0];
                break;
            // B2, A4 and B4 each delegate to A2, which fills the whole rceIso array on first use,
            // and then read their own slot.
            case ElliDerivConstants.B2:
                computeParameter(ElliDerivConstants.A2);
                parameterReturn = rceIso[1];
                break;
            case ElliDerivConstants.A4:
                computeParameter(ElliDerivConstants.A2);
                parameterReturn = rceIso[2];
                break;
            case ElliDerivConstants.B4:
                computeParameter(ElliDerivConstants.A2);
                parameterReturn = rceIso[3];
                break;
        }
        // Cached objects are returned directly, so a caller that changes the returned parameter
        // also changes what later calls return.
        return parameterReturn;
    }

    /**
     * applies a gaussian distribution to the given value.If mode is
     * set to No wavelength averaging the value is returned.
     * index has to be ranged from 0 to size of ChartData-1
     */
    private double applyWeight(double value, double step, int index, boolean updateWeightSum) {
        // Mode 0 leaves the value unweighted and counts one per sample. The final division is then
        // a plain mean; with an empty results array it is 0/0, which is NaN.
        if (mode == 0) {
            if (updateWeightSum) {
                weightSum++;
            }
            return value;
        }

        // help is the normalized position of the sample, running from -1 at the first index to +1
        // at the last.
        double help = -1 + step * index;
        // The weight is 0.5^(help^2), so it is 1 at the centre and 0.5 at both ends. For five
        // samples the weights are 0.5, 0.841, 1, 0.841 and 0.5, with a sum of about 3.682.
        double weightingFactor = Math.exp(help * help * logHalf);

        // The caller decides whether this sample's weight joins the denominator, so several
        // quantities can be accumulated from one sample without counting its weight more than
        // once.
        if (updateWeightSum) {
            weightSum += weightingFactor;
        }

        return value * weightingFactor;
    }
}
