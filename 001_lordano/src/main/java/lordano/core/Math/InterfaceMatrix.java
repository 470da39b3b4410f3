package lordano.core.Math;

import VisualNumerics.math.Complex;
import VisualNumerics.math.ComplexMatrix;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Handler;

/** Interface Matricies. the matricies repeat elements (diagonal within two 2x2 matricies),
 *  zeros, and ones => matrix multiplication uses less steps
 * @see CLMatrix4x4
 */
public class InterfaceMatrix {

  private static Category logger = Category.getInstance("lordano.core.Math.InterfaceMatrix");

  private Complex[][] ambientMatrix;
  private Complex[][] substrateMatrix;
  private Complex zero = new Complex(0.0, 0.0);
  private Complex identity = new Complex(1.0, 0.0);
  private double lastAngle;

  private OptCnst ambientCnst;
  private OptCnst substrateCnst;

  /**
   * These are cached from the last angle; resetState sets them to normal incidence (sin^2 = 0, sec
   * = 1).
   */
  double sinSquared;
  double secTheta;
  /**
   * Constructor
   */
  public InterfaceMatrix() {
    ambientMatrix = new Complex[4][4];
    substrateMatrix = new Complex[4][4];
    resetState();
  }

  /**
   * Constructor
   * @param theta double incidence angle (deg)
   */
  public InterfaceMatrix(double theta) {
    this();
    updateAngle(new Angle(Angle.DEG, theta));
  }


  // Methods

  /**
   * Reset the state
   */
  private void resetState() {
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        // Every cell gets its own zero object. The build methods fill only some cells, and the
        // rest must stay zero.
        ambientMatrix[i][j] = new Complex(zero);
        substrateMatrix[i][j] = new Complex(zero);
      }
    }
    lastAngle = 0.0;
    sinSquared = 0.0;
    secTheta = 1.0;
    ambientCnst = null;
    substrateCnst = null;
  }


  /**
   * Update current angle - to avoid additional recalculations
   * @param theta Angle
   * @return boolean yes - if the angle changed since last calc, no - otherwise
   */
  private boolean updateAngle(Angle theta) {
    double currAngle = theta.getValue(Angle.DEG);
    // The comparison uses degrees, while the trigonometry uses radians, which Math.cos and
    // Math.sin read as radians. lastAngle starts at 0.0, so a first angle of 0 reports no change;
    // the reset values already match that angle.
    if (currAngle == lastAngle) {
      return false;
    }
    lastAngle = currAngle;
    // At 60 degrees, secTheta = 2 and sinSquared = 0.75.
    secTheta = 1.0 / Math.cos(theta.getValue(Angle.RAD));
    sinSquared = Math.sin(theta.getValue(Angle.RAD));
    sinSquared *= sinSquared;
    return true;
  }

  /**
   * Update current conditions
   * @param theta Angle
   * @param ambient OptCnst
   * @param substrate OptCnst
   */
  public void setPoint(Angle theta, OptCnst ambient, OptCnst substrate) {
    // bitwise or; both expressions must be evaluated.
    if (updateAngle(theta) | setOC(ambient, substrate)) {
      // Both builds need ambientCnst and substrateCnst already set by setOC; the substrate build
      // also reads the ambient constant.
      buildAmbientMatrix();
      buildSubstrateMatrix();
    }
  }

  /**
   * Set the optical constants, and return if there was any change
   * @param ambient OptCnst
   * @param substrate OptCnst
   * @return boolean yes - if there was a change
   */
  public boolean setOC(OptCnst ambient, OptCnst substrate) {
    boolean ret_val = false;
    // References are stored, so a later change inside the same OptCnst object compares equal to
    // itself and is not seen as a change.
    if (ambientCnst == null || !ambientCnst.equals(ambient)) {
      ambientCnst = ambient;
      ret_val = true;
    }
    if (substrateCnst == null || !substrateCnst.equals(substrate)) {
      substrateCnst = substrate;
      ret_val = true;
    }
    return ret_val;
  }
  /**
   * Build the ambient matrix from the ambient refractive index and
   * the incidence angle; many elements are zeros.
   */
  private void buildAmbientMatrix() {
    Complex ambientN = Complex.SQRT(ambientCnst.getValue(OptCnst.DC_O));

    //variable for shortening the matrix
    Complex Eps_Na = Complex.divide(identity , ambientN);
    // Only eight cells are written; the rest keep the zeros from resetState. With N = 1 at 60
    // degrees: [2][0] = 2, [3][0] = -2, [0][2] = -2, [1][2] = 2, and [2][3] = [3][3] = 1.
    ambientMatrix[0][1] = new Complex(identity);
    ambientMatrix[1][1] = new Complex(identity);
    //Rp equal amplitudes and equal signs
    ambientMatrix[2][3] = new Complex(Eps_Na);
    ambientMatrix[3][3] = new Complex(Eps_Na);
    ambientMatrix[2][0] = new Complex(secTheta, 0.0);
    ambientMatrix[3][0] = new Complex(-1.0 * secTheta, 0.0 );
    ambientMatrix[0][2] = Complex.multiply(ambientMatrix[3][0], Eps_Na);
    ambientMatrix[1][2] = Complex.multiply(secTheta , Eps_Na);
  }

  /**
   * Build the substrate matrix from the substrate refractive index and
   * the incidence angle.
   */
  private void buildSubstrateMatrix() {
    // 1 - (ambient / substrate) * sin^2(theta)
    Complex sqTheta = Complex.divide(ambientCnst.getValue(OptCnst.DC_O), substrateCnst.getValue(OptCnst.DC_O));
    // Worked value: a ratio of 0.25 at 30 degrees (sin^2 = 0.25) gives 1 - 0.0625 = 0.9375.
    sqTheta.multiply(sinSquared);
    // These calls change sqTheta in place: (x - 1) * -1 = 1 - x.
    sqTheta.subtract(1.0).multiply(-1.0);

    sqTheta = Complex.sqrt(sqTheta);

    Complex substrateN = Complex.SQRT(substrateCnst.getValue(OptCnst.DC_O));
    Complex nCosThetaMid = Complex.multiply(substrateN, sqTheta);

    //Build the matrix
    //Rs equal signs and equal amplitudes:
    substrateMatrix[1][0] = new Complex(identity);
    substrateMatrix[1][1] = new Complex(identity);
    //Rp equal amplitudes and opposite signs:
    substrateMatrix[2][0] = Complex.multiply(nCosThetaMid , -1.0);
    substrateMatrix[2][1] = new Complex(nCosThetaMid);

    substrateMatrix[3][2] = new Complex(substrateN);
    substrateMatrix[3][3] = new Complex(substrateN);
    substrateMatrix[0][2] = new Complex(sqTheta);
    substrateMatrix[0][3] = Complex.multiply(sqTheta, -1.0);
  }

  /**
   * Returns The values in the first matrix.
   * @return Complex[][]
   */
  public Complex[][] getAmbientMatrix() {
    // The live arrays are returned. Later setPoint calls overwrite their cells, so a held
    // reference sees the new values.
    return ambientMatrix;
  }

  /**
   * Returns The values in the substrate matrix.
   * @return Complex[][]
   */
  public Complex[][] getSubstrateMatrix() {
    return substrateMatrix;
  }

  /**
   * Test
   * @param args String[]
   */

  public static void main(String[] args) {
    Handler.instance().configureLog();
    // Test with two surfaces: 70 degrees; bare silicon substrate (N=3.87587+i0.01858)
    logger.info("Checking results for Si substrate: 3.87587+i0.01858");
    OptCnst siConstant = new OptCnst();
    siConstant.setValue(OptCnst.RI_O, 3.87587, 0.01858);
    OptCnst airConstant = new OptCnst();
    airConstant.setValue(OptCnst.RI_O, 1.0, 0.0);
    logger.info("Check for 70 deg: Rp->2.39; Rs->69.43");

    double theta = 70;
    InterfaceMatrix incidenceAngleMatrix = new InterfaceMatrix(theta);
    incidenceAngleMatrix.setPoint(new Angle(Angle.DEG, theta), airConstant, siConstant);

    Complex[][] ambientMatrix = incidenceAngleMatrix.getAmbientMatrix();
    Complex[][] substrateMatrix = incidenceAngleMatrix.getSubstrateMatrix();

    Complex[][] result = ComplexMatrix.multiply(1, ambientMatrix,substrateMatrix);
    //create rho = rp/rs

    Complex rp = Complex.divide(result[3][2] ,  result[2][2]);
    // rp comes from [3][2]/[2][2] and rs from [1][0]/[0][0]; reflectance in percent is 100*|r|^2.
    Complex rs = Complex.divide(result[1][0] , result[0][0]);

    logger.info("rp= "+rp.re+" i"+rp.im+"   rs= "+rs.re+"  i"+rs.im);
    double rpsq = rp.re * rp.re + rp.im * rp.im;
    double rssq = rs.re * rs.re + rs.im * rs.im;
    logger.info("Rp= " + 100.0 * rpsq);
    logger.info("Rs= " + 100.0 * rssq);

    logger.info("Now add 100A SiO2 and recalculate: ");
    int substrateIndex = 10;
    CLMatrix4x4 m = new CLMatrix4x4(substrateIndex);
    OptCnst SiO2Cnst = new OptCnst();
    SiO2Cnst.setValue(OptCnst.RI_O, 1.457, 0.0);
    //set filmStack thickness per layer
     Thickness t = new Thickness(Thickness.ANGSTROM, 100.0);
    Wavelength wavelength = new Wavelength(Wavelength.NM, 635.79);
    m.setPointValues(new Angle(Angle.DEG,theta), airConstant);
    Complex[][] tp_matrix = m.getTpMatrix(wavelength,t,SiO2Cnst);
    //multiply the layer matrix by the substrate matrix, then the ambient by the product:
    result = ComplexMatrix.multiply(1, ambientMatrix,
        ComplexMatrix.multiply(1, tp_matrix, substrateMatrix));

    logger.info("T32= "+result[3][2]+" T22= "+result[2][2]);
    rp = Complex.divide(result[3][2] , result[2][2]);
    rs = Complex.divide(result[1][0] , result[0][0]);
    logger.info("Rp= "+rp.re+" i"+rp.im);//Rp should be 2.83
    logger.info("Rs= "+rs.re+ " i"+rs.im);//Rs should be 69.17
    rpsq = rp.re * rp.re + rp.im * rp.im;
    rssq = rs.re * rs.re + rs.im * rs.im;
    logger.info("Target Rp= 2.83; Rs= 69.17");
    logger.info("Rp= " + 100.0 * rpsq);
    logger.info("Rs= " + 100.0 * rssq);
    Complex p = Complex.divide(rp , rs);
    double psi = Math.toDegrees(Math.atan(Complex.abs(p)));
    // psi = atan|rp/rs|, and taking the absolute imaginary part keeps delta within 0..180 degrees.
    double delta = Math.toDegrees(Math.atan2(Math.abs(p.im), p.re));
    logger.info("Delta= "+delta+"  Psi= "+psi);
  }
}
