/*
 * Builds the plot data once in the constructor from a list of calibration points. The signature
 * picks the Y source, the Y label and the Y digit count, and the unit stays fixed at nm.
 */
package lordano.utils.table;

import java.util.List;

import lordano.core.Ellipsometry.Wavelength;
import lordano.io.CalibrationPt;
import lordano.utils.UtilsLeo;

/**
 * Plot data of a calibration table (CalibrationPt objects): X is the wavelength in nm, Y the
 * measured counts when the signature is "Counts", otherwise the calibration coefficient.
 */
public class CalibrationSpecDataModel extends AbstractSpecDataModel {
  private String m_signature;
  private boolean m_counts;

  public CalibrationSpecDataModel(List calibrationPoints, String signature) {
    m_signature = signature;
    // Case is ignored, so "counts" also selects the measured counts.
    m_counts = "Counts".equalsIgnoreCase(signature);
    m_unit = Wavelength.NM;
    // An empty list gives empty arrays and a size of zero.
    int size = calibrationPoints.size();
    m_dataX = new Double[size];
    m_dataY = new Double[size];
    for (int i = 0; i < size; i++) {
      CalibrationPt pt = (CalibrationPt) calibrationPoints.get(i);
      m_dataX[i] = new Double(pt.getValue(CalibrationPt.VARIABLE_VALUE));
      m_dataY[i] = new Double(m_counts ? pt.getCount(CalibrationPt.MES_COUNT)
                              : pt.getValue(CalibrationPt.CORR_COEFF));
    }
  }

  public String getDisplayXName() {
    return "Wavelength[nm]";
  }

  public String getDisplayYName() {
    return m_counts ? "Counts" : m_signature + " coefficient";
  }

  public String getDisplayXValue(int index) {
    return UtilsLeo.trimDoubleToString(m_dataX[index].doubleValue(), getSignDigits("x"));
  }

  public String getDisplayYValue(int index) {
    return UtilsLeo.trimDoubleToString(m_dataY[index].doubleValue(), getSignDigits("y"));
  }

  public String getParamName() {
    return m_signature;
  }

  public String getSeriesId() {
    // Spec type 9 selects "_cal", so a spec named "A" gets the id "A_cal".
    return getSpecName() + PostFix[getSpecType()];
  }

  public String getXName() {
    return "Wavelength";
  }

  public String getShortSignature() {
    // Example: the signature "Counts" gives "Counts(Wavelength)_cal".
    return m_signature + "(Wavelength)" + PostFix[getSpecType()];
  }

  public int getSignDigits(String axis) {
    // X uses 1; Y uses 0 for counts and 4 for coefficients.
    return axis.equalsIgnoreCase("x") ? 1 : (m_counts ? 0 : 4);
  }

  public int getSpecType() {
    return 9;
  }

  public boolean isSensitivity() {
    return false;
  }

  /** The calibration grid is in nm only. */
  public void setUnit(int unit) {
  }
}
