package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;

import lordano.core.Math.Parameter;
import lordano.utils.Handler;

/**
 * <p>
 * Title: IN-SITU Project
 * </p>
 * 
 * <p>
 * Description: This material type uses Opt. Constants calculation model as
 * described by Afromovitz
 * </p>
 */
public class Afromovitz
    extends ParamMaterialBase implements Cloneable {

  private static Category log= Category.getInstance(Afromovitz.class.getName());

  // image for this material
  private static ImageIcon formulaImage=
      Handler.instance().getImage("Afromovitz.gif");

  private static String materialType="Afromovitz";

  public static String[] DisplayParameterNames=
      {
        "Eg", "E0", "Ed", "Γ", "A", "B"
  };

  public static String[] ParameterNames=
      {
        "Eg", "E0", "Ed", "GG", "A", "B"
  };

  /**
   * The defaults are in the same order as ParameterNames: Eg, E0, Ed, GG, A, B.
   */
  final private static double[] defaultValues= {1.35, 3.39, 29., 0.001, 0., 0.};

  Parameter[] m_param= new Parameter[ParameterNames.length];

  public Afromovitz() {
    this(defaultValues);
  }

  /**
   * An array shorter than ParameterNames sets the remaining parameters to 0. Entries beyond the
   * sixth are ignored.
   */
  public Afromovitz(double[] initialValues) {
    for (int i= 0; i < m_param.length; i++) {
      m_param[i]= new Parameter(ParameterNames[i]);
      m_param[i].setValue(initialValues.length > i ? initialValues[i] : 0.);
    }
  }

  /**
   * for displaying purpose
   */
  public String getParameterName(int parameterIdx, int sublayer) {
    String retValue= "";
    // An index past the last display name gives an empty string instead of a name.
    if (parameterIdx < DisplayParameterNames.length) {
      retValue= DisplayParameterNames[parameterIdx];
    }
    return retValue;
  }

  @Override
  public double[] getAggregateError(String[] calculateParams,
      double[] calculateParamsError, Wavelength wlRange, int angleId) {
    int numCalcParams= calculateParams.length;
    // The optical constants are computed once and shared by every parameter whose error is
    // propagated below.
    OptCnst optCnst= calOC(wlRange);
    double[] aggError= {0., 0.};
    for (int i= 0; i < numCalcParams; i++) {
      for (int j= 0; j < m_param.length; j++) {
        // A requested name that matches no parameter adds nothing to the error.
        // calculateParamsError must be at least as long as calculateParams.
        if (calculateParams[i].equals(m_param[j].getName())) {
          super.getPropagatedError(aggError, m_param[j],
              calculateParamsError[i], angleId, wlRange, optCnst);
          break;
        }
      }
    }
    return aggError;
  }

  public ImageIcon getFormulaImage() {
    return formulaImage;
  }

  /**
   * The sublayer is ignored, and the index must be valid, because getParameter returns null
   * otherwise.
   */
  public String getDisplayValue(int idx, int sublayer) {
    return getParameter(idx, 0).getDisplayValue();
  }

  public String getMaterialType() {
    return materialType;
  }

  /**
   * The major function of this material. It calculates the Optical Constant of
   * this material at certain wavelength range.
   * 
   * @param wl
   *          Wavelength
   * @return OptCnst
   */
  public OptCnst calOC(Wavelength wl) {
    OptCnst ocData= null;

    // get the parameters
    int opters= 3;
    double wavelength= wl.getValue(opters);
    // The local names are offset from ParameterNames. Index 0 ("Eg") is read as E0 and index 1
    // ("E0") as E1. Eg below holds the same value as E0.
    double E0= m_param[0].getValue();
    double E1= m_param[1].getValue();
    double Ed= m_param[2].getValue();
    double Gamma= m_param[3].getValue();
    double A= m_param[4].getValue();
    double B= m_param[5].getValue();

    // calculate the value
    double RomE= wavelength;
    double Eg= E0;
    Complex ocComplex2= new Complex(RomE, Gamma);
    // With the defaults, 3.39² − 1.35² = 9.6696. This becomes zero when the first two parameters
    // are equal, and it divides the term below.
    double xi= (E1 * E1) - (E0 * E0);
    // This is (E + iΓ)⁴.
    Complex a=
        (Complex.multiply(ocComplex2, ocComplex2)).multiply
        (Complex.multiply(ocComplex2, ocComplex2));

    // With the defaults, 1 + 29/3.39 ≈ 9.554.
    Complex epsilon= new Complex(1 + Ed / E1, 0);

    // The additional term
    epsilon.add(Complex.multiply(ocComplex2, Ed / (E1 * E1 * E1)));

    epsilon.add(Complex.multiply(Ed / (2 * E1 * E1 * E1 * xi), a).multiply
        (Complex.log(Complex.subtract((xi + (E1 * E1)),
            Complex.multiply(ocComplex2, ocComplex2)).divide
            (Complex.subtract((Eg * Eg),
                Complex.multiply(ocComplex2, ocComplex2)))))
        );

    double nValue= (Complex.sqrt(Complex.conjugate(epsilon))).re;
    double kValue= 0.;
    // Below Eg, k is the imaginary part of the root alone. At or above Eg, the polynomial in (E −
    // Eg) is added. For example, E − Eg = 0.5, A = 1 and B = 2 add 0.5 + 0.5 = 1.0. With the
    // defaults A = B = 0, nothing is added.
    if (wavelength < Eg) {
      kValue= Complex.sqrt(epsilon).im;
    }
    else { // absorption band
      kValue= (Complex.sqrt(epsilon)).im + A * (wavelength - Eg)
          + B * (wavelength - Eg) * (wavelength - Eg);
    }

    ocData= new OptCnst(opters, nValue, kValue);

    return ocData;
  }

  /**
   * The displayed optical constants are appended after the model parameters, so this list is
   * longer than getNumParameters().
   */
  protected Collection getAllParameters() {
    ArrayList all= new ArrayList(m_param.length);
    for (int i= 0; i < m_param.length; i++) {
      all.add(m_param[i]);
    }

    // add the optical constants' value
    super.appendDisplayedOC(all);

    return all;
  }

  public Enumeration parameters() {
    return Collections.enumeration(getAllParameters());
  }

  public int getNumParameters() {
    return m_param.length;
  }

  /**
   * The given instance replaces the stored one. An index outside the array changes nothing and
   * returns false.
   */
  public boolean changeParameter(Parameter p, int idx) {
    boolean retValue= false;
    if (idx >= 0 && idx < m_param.length) {
      m_param[idx]= p;
      retValue= true;
    }
    return retValue;
  }

  public Parameter getParameter(int idx, int sublayer) {
    Parameter retValue= null;

    if (idx >= 0 && idx < m_param.length) {
      retValue= m_param[idx];
    }

    return retValue;
  }

  /**
   * Whether has any parameters being selected for computation.
   * 
   * @return True if has, otherwise, False
   */
  public boolean hasCalcParameters() {
    boolean retValue= false;

    for (int i= 0; i < m_param.length; i++) {
      if (m_param[i].isCalculate()) {
        retValue= true;
        break;
      }
    }

    return retValue;
  }

  public ArrayList getCalcParameters() {
    ArrayList retValue= new ArrayList();

    for (int i= 0; i < m_param.length; i++) {
      if (m_param[i].isCalculate()) {
        retValue.add(m_param[i]);
      }
    }

    return retValue;
  }

  public static void main(String[] args) {
    Handler.instance().configureLog();
    Wavelength wl= new Wavelength(1, 800.0);

    Afromovitz mat= new Afromovitz();

    OptCnst oc= mat.calOC(wl);
    log.info("wl = 800nm: n= " + oc.getValue1(3) + "; k= " + oc.getValue2(3));
    oc= mat.calOC(new Wavelength(1, 600.0));
    log.info("wl = 600nm: n= " + oc.getValue1(3) + "; k= " + oc.getValue2(3));

    oc= mat.calOC(new Wavelength(1, 271.6));
    log.info(
        "wl = 271.6nm: n= " + oc.getValue1(3) + "; k= " + oc.getValue2(3));
  }
}
