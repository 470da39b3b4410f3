/*
 * Derives a new spectrum from one or two source spectra: a difference, an average, first to third
 * derivatives, window smoothing, an FFT, a power spectrum or a dispersion-rescaled thickness
 * spectrum. The constructor stores clones of the sources and the type code, but nothing is
 * computed until setProcessCondition is called. That call trims two-source inputs to their common
 * x range, then fills the inherited m_dataX/m_dataY and sets the y label. The display, axis-name
 * and peak-search methods all read those computed arrays, and setUnit reruns the whole pipeline
 * after changing the sources' unit.
 */
package lordano.utils.table;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.FFT_NR;
import lordano.core.Math.FFT_TC;
import lordano.core.Math.FFT_helper;
import lordano.core.Math.FilterWindow;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;

public class SpectraDataProcessModel extends AbstractSpecDataModel
    implements Cloneable,
               Serializable {
  static private Category logger =
      Category.getInstance(
      "lordano.utils.table.SpectraDataProcessModel");

  /**
   * Works on its own clones of the inputs, because alignSpectralRanges later trims them in place
   * with setEndPoint.
   */
  private AbstractSpecDataModel m_model_1;
  /**
   * Null for single-source types; it is only needed by types 4 and 5.
   */
  private AbstractSpecDataModel m_model_2;

  private String m_labelY;
  private Element m_xmlCond;
  private Object[] m_procInfo;
  private boolean isInverse;

  /**
   * Selects the operation in setProcessCondition and indexes PostFix in getSeriesId and
   * getShortSignature.
   */
  private int m_type;

  public SpectraDataProcessModel(AbstractSpecDataModel abstractSpecDataModel_1,
                                 AbstractSpecDataModel abstractSpecDataModel_2,
                                 int type) {
    m_model_1 = (AbstractSpecDataModel) abstractSpecDataModel_1.clone();
    if (abstractSpecDataModel_2 != null) {
      m_model_2 =
          (AbstractSpecDataModel) abstractSpecDataModel_2.clone();
    }
    m_type = type;

    // The name joins the source series ids, e.g. "A" and "B" give "A-B".
    String name = m_model_1.getSeriesId();
    if (m_model_2 != null) {
      name = name + "-" + m_model_2.getSeriesId();
    }
    this.setSpecName(name);
  }

  /**
   * An Element is kept as the XML condition and any other value is cast to Object[], so other
   * types throw ClassCastException. A field set by an earlier call is not cleared when the next
   * call fills the other one.
   */
  public void setProcessCondition(Object cond) throws LordaNoException {
    //process type
    if (cond instanceof Element) {
      m_xmlCond = (Element) cond;
    }
    else {
      m_procInfo = (Object[]) cond;
    }

    // Trimming must come first, because subtraction and averaging walk m_model_1 index by index
    // and look up matching x values in m_model_2.
    if (m_model_2 != null) {
      alignSpectralRanges();
    }

    switch (m_type) {
      case 6:
        computeDerivative(true);
        break;
      // Higher orders rerun the derivative on the previous pass's output: only the first pass
      // reads the source and allocates the arrays.
      case 7:
        computeDerivative(true);
        computeDerivative(false);
        break;
      case 8:
        computeDerivative(true);
        computeDerivative(false);
        computeDerivative(false);
        break;
      case 5:
        averageSpectra();
        break;
      case 4:
        subtractSpectra();
        break;
      case 10:
        processSmoothWindow(m_xmlCond);
        break;
      case 12:
        processFFTTransform();
        isInverse = true;
        break;
      case 13:
        processFFTPowerSpectrum();
        isInverse = true;
        break;
      // With Object[] info (material and wavelengths) a thickness spectrum is built; without it
      // this falls back to a plain power spectrum.
      case 14:
        if (m_procInfo == null) {
          processFFTPowerSpectrum();
          isInverse = true;
        }
        else {
          processDispersionSpectrum();
        }
        break;
      default:
        throw new
            LordaNoException(
            "Processing type problem",
            "type= " + String.valueOf(m_type) + " is not valid",
            "Internal problem");
    }

    // The label uses getParamName, so the type suffix is included, e.g. "F[n_Thickness_PSD]" for
    // type 14.
    m_labelY = "F[" + getParamName() + "]";

    if (m_type == 12 ||
        m_type == 13) {
      m_labelY = "Normalized value, a.u.";
    }

  }

  /**
   * m_procInfo[0] must be a Material and m_procInfo[1] a Wavelength[], and the y data are rescaled
   * through the material's dispersion before the transform.
   */
  private void processDispersionSpectrum() {
    double[] rescaledY =
        new double[m_model_1.getSize()];
    FFT_helper fft_help = new FFT_helper();
    fft_help.setMaterial((Material) m_procInfo[0]);
    double spacing = fft_help.rescaleDataWithDispersion(
        rescaledY,
        ( (Wavelength[]) m_procInfo[1]),
        UtilsLeo.unWrapDouble(m_model_1.getYarray()),
        m_model_1.getUnit());
    FFT_NR mmFFT = new FFT_NR(rescaledY);
    mmFFT.setWindow(FilterWindow.SQUARE);
    // The absolute value keeps the sampling step positive even when the rescale reports a negative
    // spacing.
    mmFFT.setSamplingDelta(Math.abs(spacing));

    // result[0] holds the frequency axis and result[1] the power values, and they are copied in
    // pairs below.
    double[][] result = mmFFT.powerSpectrum();
    fft_help.normalize(result[1]);

    this.computeMaterialValues();

    // keep only the first half of the symmetric spectrum
    double[] cutFiltY;
    double[] cutFiltX;

    // Odd lengths round up, so 9 points keep 5 and 8 points keep 4.
    if (!UtilsLeo.even(result[1].length)) {
      cutFiltY = new double[ (result[1].length + 1) / 2];
      cutFiltX = new double[ (result[1].length + 1) / 2];
    }
    else {
      cutFiltY = new double[result[1].length / 2];
      cutFiltX = new double[result[1].length / 2];
    }

    System.arraycopy(result[1], 0, cutFiltY, 0, cutFiltY.length);
    System.arraycopy(result[0], 0, cutFiltX, 0, cutFiltX.length);

    m_dataY = UtilsLeo.wrapDouble(cutFiltY);
    m_dataX = UtilsLeo.wrapDouble(cutFiltX);

    // The unit is copied from the source because this path does not go through a unit-aware x axis
    // of its own.
    m_unit = m_model_1.getUnit();
  }

  /**
   * computeMaterialValues
   *
   * @return double[]
   */
  private double[] computeMaterialValues() {
    // Returns the refractive index (the OptCnst.RI_O value) of the material at each wavelength, in
    // wavelength order.
    Wavelength[] waves = ( (Wavelength[]) m_procInfo[1]);
    Material mat = (Material) m_procInfo[0];
    double[] ret = new double[waves.length];
    for (int i = 0; i < waves.length; i++) {
      ret[i] = mat.getOC(waves[i]).getValue1(OptCnst.RI_O);
    }

    return ret;
  }

  /**
   * PSD
   */
  private void processFFTPowerSpectrum() {
    // Unlike the dispersion path, this rescales y against the source's own x values.
    double[] rescaledY =
        new double[m_model_1.getSize()];
    FFT_helper fft_help = new FFT_helper();
    double spacing = fft_help.rescaleDataForFFT(
        rescaledY, UtilsLeo.unWrapDouble(m_model_1.getXarray()),
        UtilsLeo.unWrapDouble(m_model_1.getYarray()));
    FFT_NR mmFFT = new FFT_NR(rescaledY);
    mmFFT.setWindow(FilterWindow.SQUARE);
    mmFFT.setSamplingDelta(Math.abs(spacing));

    double[][] result = mmFFT.powerSpectrum();
    fft_help.normalize(result[1]);

    // keep only the first half of the symmetric spectrum
    double[] cutFiltY;
    double[] cutFiltX;

    if (!UtilsLeo.even(result[1].length)) {
      cutFiltY = new double[ (result[1].length + 1) / 2];
      cutFiltX = new double[ (result[1].length + 1) / 2];
    }
    else {
      cutFiltY = new double[result[1].length / 2];
      cutFiltX = new double[result[1].length / 2];
    }

    System.arraycopy(result[1], 0, cutFiltY, 0, cutFiltY.length);
    System.arraycopy(result[0], 0, cutFiltX, 0, cutFiltX.length);

    m_dataY = UtilsLeo.wrapDouble(cutFiltY);
    m_dataX = UtilsLeo.wrapDouble(cutFiltX);
  }

  /**
   * processFFTTransform
   */
  private void processFFTTransform() {
    // Unlike the power spectrum, the full transform output is kept, with no halving, and x comes
    // from getFrequencyPoints for the same spacing.
    FFT_TC fftTrn = new FFT_TC(m_model_1.getXarray().length);
    double[] rescaledY = new double[m_model_1.getSize()];
    FFT_helper fft_help = new FFT_helper();
    double spacing = fft_help.rescaleDataForFFT(
            rescaledY, UtilsLeo.unWrapDouble(m_model_1.getXarray()),
        UtilsLeo.unWrapDouble(m_model_1.getYarray()));
    double[] out = fftTrn.forward(rescaledY);
    fft_help.normalize(out);
    m_dataY = UtilsLeo.wrapDouble(out);
    m_dataX = UtilsLeo.wrapDouble(fftTrn.getFrequencyPoints(Math.abs(spacing)));
  }

  /**
   * This is set only to true and never reset, so once a frequency-type result is computed it stays
   * true for this object.
   */
  public boolean isInverseUnit() {
    return this.isInverse;
  }

  /**
   * LordaNoException is thrown here without a throws clause, so it must be unchecked. Example:
   * ranges [300,800] and [400,900] move model 1's start to 400 and model 2's end to 800, leaving
   * both on [400,800].
   */
  private void alignSpectralRanges() {
    double[] rang_1 = m_model_1.getXRange();
    double[] rang_2 = m_model_2.getXRange();

    // Disjoint ranges, e.g. [300,400] and [500,600], cannot be combined.
    if (rang_1[0] > rang_2[1]
        || rang_2[0] > rang_1[1]) {
      throw
          new LordaNoException("Spectral Range Scaling Problem",
                              "Spectral Ranges do not overlap",
                              "Can not process selected spectra");
    }
    else {
      if (rang_1[0] < rang_2[0]) {
        m_model_1.setEndPoint(rang_2[0], true);
      }
      else if (rang_1[0] > rang_2[0]) {
        m_model_2.setEndPoint(rang_1[0], true);
      }

      if (rang_1[1] < rang_2[1]) {
        m_model_2.setEndPoint(rang_1[1], false);
      }
      else if (rang_1[1] > rang_2[1]) {
        m_model_1.setEndPoint(rang_2[1], false);
      }
    }
  }

  /**
   * The output x axis is model 1's. When model 2 has the same x at the same index, that index is
   * used directly, and otherwise getYIndex(x) finds the point to subtract.
   */
  private void subtractSpectra() {
    int nsize = m_model_1.getSize();
    m_dataX = new Double[nsize];
    m_dataY = new Double[nsize];

    for (int begin = 0; begin < nsize; begin++) {
      double x = m_model_1.getXValueAt(begin);
      double y = m_model_1.getYValueAt(begin);
      m_dataX[begin] = new Double(x);
      if (x == m_model_2.getXValueAt(begin).doubleValue()) {
        m_dataY[begin] = new Double(y -
            m_model_2.getYValueAt(begin).doubleValue());
      }
      else {
        int index = m_model_2.getYIndex(x);
        m_dataY[begin] = new Double(y -
            m_model_2.getYValueAt(index).doubleValue());
      }
    }
  }

  /**
   * Uses the same index matching as subtractSpectra, but stores the mean of the two y values
   * instead of the difference.
   */
  private void averageSpectra() {
    int nsize = m_model_1.getSize();
    m_dataX = new Double[nsize];
    m_dataY = new Double[nsize];
    for (int begin = 0; begin < nsize; begin++) {
      double x = m_model_1.getXValueAt(begin);
      double y = m_model_1.getYValueAt(begin);
      m_dataX[begin] = new Double(x);
      if (x == m_model_2.getXValueAt(begin).doubleValue()) {
        m_dataY[begin] = new Double( (y +
                                      m_model_2.getYValueAt(begin).doubleValue()) /
                                    2.);
      }
      else {
        int index = m_model_2.getYIndex(x);
        m_dataY[begin] = new Double( (y +
                                      m_model_2.getYValueAt(index).doubleValue()) /
                                    2.);
      }
    }
  }

  /**
   * m_dataX must already be allocated with model 1's size.
   */
  private void copyXValues() {
    int nsize = m_model_1.getSize();

    for (int begin = 0; begin < nsize; begin++) {
      m_dataX[begin] = m_model_1.getXValueAt(begin);
    }
  }

  /**
   * Uses forward differences at the first point, backward at the last and central ones elsewhere.
   * Example: x [0,1,2] and y [0,1,4] give 1, (4-0)/2 = 2 and 3. At least two points are needed.
   */
  private void computeDerivative(boolean firstStage) {
    int nsize = m_model_1.getSize();
    boolean center = true;

    Double[] derivY = new Double[nsize];

    if (firstStage) {
      m_dataX = new Double[nsize];
      this.copyXValues();
      m_dataY = new Double[nsize];
    }

    for (int begin = 0; begin < nsize; begin++) {
      double x1, x_2, y1, y_2;

      if (begin == 0) {
        center = false;
        if (firstStage) {
          x1 = m_model_1.getXValueAt(begin);
          x_2 = m_model_1.getXValueAt(begin + 1);
          y1 = m_model_1.getYValueAt(begin);
          y_2 = m_model_1.getYValueAt(begin + 1);
        }
        else {
          // Later passes read through this model's own accessors, so they differentiate the
          // previous pass's result instead of the source.
          x1 = getXValueAt(begin);
          x_2 = getXValueAt(begin + 1);
          y1 = getYValueAt(begin);
          y_2 = getYValueAt(begin + 1);
        }
      }
      else if (begin == nsize - 1) {
        center = false;
        if (firstStage) {
          x1 = m_model_1.getXValueAt(begin - 1);
          x_2 = m_model_1.getXValueAt(begin);
          y1 = m_model_1.getYValueAt(begin - 1);
          y_2 = m_model_1.getYValueAt(begin);
        }
        else {
          x1 = getXValueAt(begin - 1);
          x_2 = getXValueAt(begin);
          y1 = getYValueAt(begin - 1);
          y_2 = getYValueAt(begin);
        }
      }
      else {
        center = true;
        if (firstStage) {
          x1 = m_model_1.getXValueAt(begin - 1);
          x_2 = m_model_1.getXValueAt(begin + 1);
          y1 = m_model_1.getYValueAt(begin - 1);
          y_2 = m_model_1.getYValueAt(begin + 1);
        }
        else {
          x1 = getXValueAt(begin - 1);
          x_2 = getXValueAt(begin + 1);
          y1 = getYValueAt(begin - 1);
          y_2 = getYValueAt(begin + 1);
        }
      }

      // Results go into a separate buffer and are copied in after the loop, so a central
      // difference never reads a neighbour that has already been replaced.
      derivY[begin] = new Double( (y_2 - y1) / (x_2 - x1));

    }
    System.arraycopy(derivY, 0, m_dataY, 0, derivY.length);
  }

  /**
   * Returns smoothed values for source indices indexStart..indexEnd, and the endpoints are kept at
   * their raw values. steps is half the window: a 5-point window gives steps 2, so an interior
   * point averages y[i-2..i+2] weighted and divided by the total weight.
   */
  private double[] smoothData(FilterWindow window, int indexStart,
                              int indexEnd) {
    //smooth
    double[] smoothArray = new double[indexEnd - indexStart + 1];
    int nPoints = window.getNumPoints();
    int nt = m_model_1.getSize();

    double sum = 0;
    int iLimit = 0;

//first point
    int steps = nPoints / 2;
    smoothArray[0] = m_model_1.getYValueAt(indexStart);

    for (int i = indexStart + 1; i <= indexEnd; i++) {
      // Near the end of the data only a partial window fits. With nt=10, nPoints=5 and i=8,
      // iLimit=4, so y[6..9] is used and normalised by the sum of the first four weights.
      if ( (nt - i) <= steps || i < steps) {

        iLimit = 0;
        if (i < steps) {
          // Points before a full half-window cannot be averaged, so they are marked here and
          // interpolated after the loop.
          smoothArray[i - indexStart] = Double.NEGATIVE_INFINITY;
          continue;
        }
        else {
          iLimit = steps + (nt - i);
          if (iLimit > nPoints) {
            iLimit = nPoints;
          }
        }

        sum = 0;
        for (int j = 0; j < iLimit; j++) {
          sum += window.getWeight(j) *
              m_model_1.getYValueAt(i - steps + j);
        }
        sum /= window.getPartialSum(0, iLimit - 1);

      }
      else {
        sum = 0;
        for (int j = -steps; j < nPoints - steps; j++) {
          sum += window.getWeight(j + steps) *
              m_model_1.getYValueAt(i + j);
        }
        sum /= window.getSum();
      }

      smoothArray[i - indexStart] = sum;
    }

//evaluate Y for first point
    double deltaX = m_model_1.getXValueAt(steps + indexStart) -
        m_model_1.getXValueAt(indexStart);
    double deltaY = smoothArray[steps] - smoothArray[0];
    for (int i = indexStart + 1; i < steps; i++) {
      if (smoothArray[i - indexStart] != Double.NEGATIVE_INFINITY) {
        continue;
      }

      double localX = m_model_1.getXValueAt(i) -
          m_model_1.getXValueAt(indexStart);
      smoothArray[i - indexStart] = smoothArray[0] +
          deltaY * (localX / deltaX);
    }

//last point
    smoothArray[indexEnd - indexStart] = m_model_1.getYValueAt(indexEnd);

    return smoothArray;
  }

  /**
   * Smoothing always reads the untouched source in m_model_1, then writes the smoothed run over
   * indices indexStart..indexEnd of the result, leaving other points as they are.
   */
  public void processSmoothWindow(Element element) {
    FilterWindow window = new FilterWindow(element);
    double[] xRange = this.readSmoothRange(element);

    int indexStart = m_model_1.getIndex(xRange[0]);
    int indexEnd = m_model_1.getIndex(xRange[1]);

//ensure that m_dataY and m_dataX is set
    if (m_dataY == null || m_dataX == null) {
      if (indexStart < 0 && indexEnd > m_model_1.getSize() - 1) {
        return;
      }

      // On the first run the result starts from the source arrays, so points outside the range
      // keep their raw values.
      m_dataX = m_model_1.getXarray();
      m_dataY = m_model_1.getYarray();
      Double[] output = UtilsLeo.wrapDouble(smoothData(window, indexStart, indexEnd));

      System.arraycopy(output, 0, m_dataY, indexStart, output.length);
    }
    else {
      Double[] output = UtilsLeo.wrapDouble(smoothData(window, indexStart, indexEnd));

      if (indexStart < 0 && indexEnd > m_dataX.length - 1) {
        return;
      }

      System.arraycopy(output, 0, m_dataY, indexStart, output.length);
    }
  }

  /**
   * Defaults to the source's first and last x. A "start" value is accepted only within [first,
   * last). An "end" value is accepted only if it is numeric and lies strictly between the chosen
   * start and the last x.
   */
  private double[] readSmoothRange(Element element) {
    double[] retRange = new double[2];
    retRange[0] = m_model_1.getXarray()[0];
    retRange[1] = m_model_1.getXarray()[m_model_1.getSize() - 1];

    try {
      double x1 = UtilsLeo.stringToDouble(element.getChildTextTrim("start"));
      if (x1 >= retRange[0] && x1 < retRange[1]) {
        retRange[0] = x1;
      }
      String prop = element.getChildTextTrim("end");

      if (UtilsLeo.isDoubleString(prop)) {
        double x2 = UtilsLeo.stringToDouble(prop);
        if (x2 > retRange[0] && x2 < retRange[1]) {
          retRange[1] = x2;
        }
      }
    }
    catch (Exception ex1) {}
    return retRange;
  }

  public String getDisplayYName() {
    return m_labelY;
  }

  /**
   * For types 12 and 13 the unit text after the first '[' is inverted, e.g. "Wavelength [nm]"
   * becomes "FFT frequency [ 1/nm]". Type 14 gives "Thickness [ nm]". With no '[', pos is -1 and
   * the whole name is appended.
   */
  public String getDisplayXName() {
    String xName = m_model_1.getDisplayXName();

    if (m_type == 13 ||
        m_type == 12) {
      int pos = xName.indexOf('[');
      xName = "FFT frequency [ 1/" + xName.substring(pos + 1);
    }
    else if (m_type == 14) {
      int pos = xName.indexOf('[');
      xName = "Thickness [ " + xName.substring(pos + 1);
    }

    return xName;
  }

  /**
   * Formatting precision comes from the source model for the x axis of every type.
   */
  public String getDisplayXValue(int row) {
    int signDigits = this.m_model_1.getSignDigits("x");
    String valStr = UtilsLeo.trimDoubleToString(m_dataX[row],
                                                signDigits);
    return valStr;
  }

  public String getDisplayYValue(int row) {
    int signDigits = this.m_model_1.getSignDigits("y");
    String valStr = UtilsLeo.trimDoubleToString(m_dataY[row],
                                                signDigits);
    return valStr;
  }

  public String getParamName() {
    String param = m_model_1.getParamName();
    if (this.m_type == 12) {
      param += "_FFT";
    }
    else if (this.m_type == 13) {
      param += "_PSD";
    }
    else if (this.m_type == 14) {
      param += "_Thickness_PSD";
    }
    return param;
  }

  public int getSpecType() {
    return this.m_type;
  }

  /**
   * PostFix is indexed by the type code, so each type used must have an entry there.
   */
  public String getSeriesId() {
    return this.getSpecName() + AbstractSpecDataModel.PostFix[m_type];
  }

  /**
   * getXName
   *
   * @return String
   */
  public String getXName() {
    return this.m_model_1.getXName();
  }

  /**
   * Reruns the whole pipeline with m_xmlCond. When that is null, m_procInfo is passed instead,
   * so type 14 keeps its material and wavelength info.
   */
  public void setUnit(int unit) {
    if (m_model_1 != null) {
      this.m_model_1.setUnit(unit);
    }
    if (this.m_model_2 != null) {
      this.m_model_2.setUnit(unit);
    }

    this.setProcessCondition(m_xmlCond != null ? (Object) m_xmlCond : m_procInfo);
  }

  /**
   * getSignDigits
   *
   * @param axis String
   * @return int
   */
  public int getSignDigits(String axis) {
    // Derivative types get one extra y digit, since differences of close values need more
    // precision to show.
    int ret = m_model_1.getSignDigits(axis);
    if (axis.equals("y") &&
        (m_type == 6 ||
         m_type == 7 ||
         m_type == 8)) {
      ret++;
    }
    return ret;
  }

  /**
   * Returns the index of the largest y strictly below ceilVal, or 0 if none is found. Example: y
   * [1,5,3,4] with no ceiling gives 1, and with ceiling 5 gives 3.
   */
  private int findMaxIndexBelow(double ceilVal) {
    double curMax =
        (m_dataY[0] < ceilVal) ?
        m_dataY[0] :
        0;
    int index = 0;
    for (int i = 0; i < m_dataY.length; i++) {
      if (m_dataY[i] < ceilVal && m_dataY[i] > curMax) {
        curMax = m_dataY[i];
        index = i;
      }
    }
    return index;
  }

  /**
   * getMaximumIndices
   *
   * @param maxNumber int
   * @return int[]
   */
  public int[] getMaximumIndices(int maxNumber) {
    // maxNumber must be at least 1. Each next peak is the largest value below the previous one.
    int[] maxIndex = new int[maxNumber];
    maxIndex[0] = findMaxIndexBelow(Double.MAX_VALUE);
    if (maxNumber > 1) {
      for (int i = 1; i < maxNumber; i++) {
        maxIndex[i] = findMaxIndexBelow(m_dataY[maxIndex[i -
                                        1]].doubleValue());
        double ceil = m_dataY[maxIndex[i]].doubleValue();
        // A value right next to the previous peak belongs to the same hump, so the search keeps
        // lowering the ceiling. For y [1,5,4,3,0] and two peaks, index 2 (4) is skipped for index
        // 3 (3). The loop stops when no lower value is found.
        while (Math.abs(maxIndex[i - 1] - maxIndex[i]) == 1) {
          maxIndex[i] = findMaxIndexBelow(ceil);
          if (m_dataY[maxIndex[i]].doubleValue() >= ceil) {
            break;
          }
          ceil = m_dataY[maxIndex[i]].doubleValue();
        }
      }
    }
    // Sorting orders the result by position, not by height.
    Arrays.sort(maxIndex);
    return maxIndex;

  }

  /**
   * clone
   *
   * @return Object
   */
  public Object clone() {
    // super.clone copies the references to the source models, so they are cloned again to keep
    // later trimming of the copy from reaching this object's sources.
    SpectraDataProcessModel newModel = (SpectraDataProcessModel) super.
        clone();
    newModel.m_model_1 = (AbstractSpecDataModel) this.m_model_1.clone();
    if (this.m_model_2 != null) {
      newModel.m_model_2 = (AbstractSpecDataModel) this.m_model_2.clone();
    }
    return newModel;
  }

  public boolean isSensitivity() {
    return this.m_model_1.isSensitivity();
  }

  public String getShortSignature() {
    return this.m_model_1.getShortSignature() + "_" +
        PostFix[m_type];
  }
}
