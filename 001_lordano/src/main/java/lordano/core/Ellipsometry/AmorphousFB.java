package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * <p>
 * Title: IN-SITU Project
 * </p>
 * 
 * <p>
 * Description: Amorphous material model describing the absorptive region
 * while keeping the transparent region. Parameters:
 * <li>Eg -- Transition edge
 * <li>&#1013;<sub>&#8734;</sub> -- E-infinity
 * <li>A, B, C -- coefficients of the model
 * </p>
 */
public class AmorphousFB
    extends ParamMaterialBase implements Cloneable, Serializable {

  private static Category log= Category.getInstance(AmorphousFB.class.getName());

  static final long serialVersionUID= -7113672111735135970L;

  private static String materialType= "AmorphousFB";

  // image for this material
  public static ImageIcon formulaImage=
      Handler.instance().getImage("AmorphousFB.gif");

  /*
   * Constant for each parameter
   */

  /* Eg: transition energy*/
  public static final int EG= 0;

  /* Einf: E-infinity */
  public static final int EINF= 1;

  /* coefficient A */
  public static final int A= 2;

  /* coefficient B */
  public static final int B= 3;

  /* coefficient C of AmorphousFB */
  public static final int C= 4;

  /**
   * The position of each name must match the index constants EG through C, which getParameter and
   * changeParameter switch on.
   */
  public static final String[] ParameterNames= {"Eg", "Einf", "A", "B", "C"};

  // the default parameters
  private static double defaultEg= 1.4;
  private static double defaultEinf= 2.0;
  private static double defaultA= 0.2;
  private static double defaultB= 6.5;
  private static double defaultC= 12.0;

  // parameters
  protected Parameter m_eg;
  protected Parameter m_einf;
  protected Parameter m_a;
  protected Parameter m_b;
  protected Parameter m_c;

  /**
   * Constructor using the default parameter values
   */
  public AmorphousFB() {
    this(defaultEg, defaultEinf, defaultA, defaultB, defaultC);
  }

  /**
   * Constructor
   * 
   * @param eg
   *          Eg
   * @param einf
   *          Einf
   * @param aCoef
   *          for parameter <code>A</code>
   * @param bCoef
   *          for parameter <code>B</code>
   * @param cCoef
   *          for parameter <code>C</code>
   */
  public AmorphousFB(double eg, double einf, double aCoef, double bCoef, double cCoef) {
    // eg
    m_eg= new Parameter(AmorphousFB.ParameterNames[AmorphousFB.EG], eg);
    // B keeps four significant digits. The other parameters keep three.
    m_eg.setSignDigit(3);
    // epsilon
    m_einf= new Parameter(AmorphousFB.ParameterNames[AmorphousFB.EINF], einf);
    m_einf.setSignDigit(3);
    // a
    m_a= new Parameter(AmorphousFB.ParameterNames[AmorphousFB.A], aCoef);
    m_a.setSignDigit(3);
    // b
    m_b= new Parameter(AmorphousFB.ParameterNames[AmorphousFB.B], bCoef);
    m_b.setSignDigit(4);
    // c
    m_c= new Parameter(AmorphousFB.ParameterNames[AmorphousFB.C], cCoef);
    m_c.setSignDigit(3);
  }

  public ImageIcon getFormulaImage() {
    return formulaImage;
  }

  public String getMaterialType() {
    return materialType;
  }

  /**
   * Return the parameter specified with parameter index.
   * 
   * @param idx
   *          the index of a parameter
   * @return the Parameter instance
   */
  public Parameter getParameter(int idx, int sublayer) {
    // An index outside EG..C returns null, and getDisplayValue dereferences it without a check.
    Parameter retValue= null;
    switch (idx) {
      case EG:
        retValue= m_eg;
      break;
      case EINF:
        retValue= m_einf;
      break;
      case A:
        retValue= m_a;
      break;
      case B:
        retValue= m_b;
      break;
      case C:
        retValue= m_c;
      break;

      default:
    }
    return retValue;
  }

  /**
   * Returns the display value for the parameter.
   * 
   * @param idx
   *          index of a parameter
   * @return String that displays in the parameters table
   */
  public String getDisplayValue(int idx, int sublayer) {
    return getParameter(idx, 0).getDisplayValue();
  }

  /**
   * for displaying purpose
   */
  public String getParameterName(int idx, int sublayer) {
    // The index is not range-checked. A value outside 0..4 throws ArrayIndexOutOfBoundsException.
    return ParameterNames[idx];
  }

  protected Collection getAllParameters() {
    // five parameters
    List all= new ArrayList(5);
    all.add(m_eg);
    all.add(m_einf);
    all.add(m_a);
    all.add(m_b);
    all.add(m_c);

    // add the optical constants' value
    super.appendDisplayedOC(all);

    return all;
  }

  public Enumeration parameters() {
    return Collections.enumeration(getAllParameters());
  }

  public int getNumParameters() {
    return ParameterNames.length;
  }

  public boolean changeParameter(Parameter param, int idx) {
    // The result is true for every index. An index outside 0..4 leaves every parameter unchanged.
    boolean bError= true;
    if (idx < getNumParameters()) {
      switch (idx) {
        case EG:
          m_eg= param;
        break;
        case EINF:
          m_einf= param;
        break;
        case A:
          m_a= param;
        break;
        case B:
          m_b= param;
        break;
        case C:
          m_c= param;
        break;

        default:
      }
    }
    return bError;
  }

  /**
   * An unknown index is ignored silently.
   */
  public void setParameter(int idx, double value, int sublayer) {
    Parameter p= getParameter(idx, sublayer);
    if (p != null) {
      p.setValue(value);
    }
  }

  /**
   * The model gives a non-zero k above Eg, so the material is never treated as dielectric.
   */
  public boolean isDielectric() {
    return false;
  }

  public boolean hasCalcParameters() {
    boolean retValue= false;

    if (m_eg.isCalculate()) {
      retValue= true;
    }
    else if (m_einf.isCalculate()) {
      retValue= true;
    }
    else if (m_a.isCalculate()) {
      retValue= true;
    }
    else if (m_b.isCalculate()) {
      retValue= true;
    }
    else if (m_c.isCalculate()) {
      retValue= true;
    }

    return retValue;
  }

  /**
   * The order is always Eg, Einf, A, B, C, whatever order the flags were set in.
   */
  public ArrayList getCalcParameters() {
    ArrayList retValue= new ArrayList();

    if (m_eg.isCalculate()) {
      retValue.add(m_eg);
    }
    if (m_einf.isCalculate()) {
      retValue.add(m_einf);
    }
    if (m_a.isCalculate()) {
      retValue.add(m_a);
    }
    if (m_b.isCalculate()) {
      retValue.add(m_b);
    }
    if (m_c.isCalculate()) {
      retValue.add(m_c);
    }

    return retValue;
  }

  public double[] getAggregateError(String[] calculateParams,
      double[] calculateParamsError, Wavelength wlRange, int angleId) {
    double[] propagatedErr= {0, 0};
    // With no parameter flagged for calculation, the error is zero and no optical constants are
    // computed.
    if (!hasCalcParameters()) {
      return propagatedErr;
    }

    int numCalcParams= calculateParams.length;
    // This can be null when calOC fails, and it is passed on unchanged.
    OptCnst optCnst= calOC(wlRange);
    for (int i= 0; i < numCalcParams; i++) {
      if (calculateParams[i].equals(m_eg.getName())) {
        super.getPropagatedError(propagatedErr, m_eg,
            calculateParamsError[i], angleId, wlRange, optCnst);
      }
      else if (calculateParams[i].equals(m_einf.getName())) {
        super.getPropagatedError(propagatedErr, m_einf,
            calculateParamsError[i], angleId, wlRange, optCnst);
      }
      else if (calculateParams[i].equals(m_a.getName())) {
        super.getPropagatedError(propagatedErr, m_a,
            calculateParamsError[i], angleId, wlRange, optCnst);
      }
      else if (calculateParams[i].equals(m_b.getName())) {
        super.getPropagatedError(propagatedErr, m_b,
            calculateParamsError[i], angleId, wlRange, optCnst);
      }
      else if (calculateParams[i].equals(m_c.getName())) {
        super.getPropagatedError(propagatedErr, m_c,
            calculateParamsError[i], angleId, wlRange, optCnst);
      }
    }

    return propagatedErr;
  }

  /**
   * Exports material information in SEPARATOR separated pairs to string buffer
   * 
   * @param out
   *          StringBuffer where the material is written to
   */
  public void exportText(StringBuffer out) {
    // call super class first
    super.exportText(out);

    // material type
    out.append("material_type");
    // Each key=value pair ends with SEPARATOR, the last one included. The keys are the parameter
    // names that importText reads back.
    out.append('='); // assign
    out.append(getMaterialType());
    out.append(Constants.SEPARATOR);

    // Eg
    out.append(m_eg.getName());
    out.append('='); // assign
    out.append(m_eg.getDisplayValue());
    out.append(Constants.SEPARATOR);

    // Einf
    out.append(m_einf.getName());
    out.append('='); // assign
    out.append(m_einf.getDisplayValue());
    out.append(Constants.SEPARATOR);

    // A
    out.append(m_a.getName());
    out.append('='); // assign
    out.append(m_a.getDisplayValue());
    out.append(Constants.SEPARATOR);

    // B
    out.append(m_b.getName());
    out.append('='); // assign
    out.append(m_b.getDisplayValue());
    out.append(Constants.SEPARATOR);

    // C
    out.append(m_c.getName());
    out.append('='); // assign
    out.append(m_c.getDisplayValue());
    out.append(Constants.SEPARATOR);
  }

  public boolean importText(Properties props) {
    boolean bImported= true;
    try {
      // The base class is imported first. If a later parameter fails, the ones already set keep
      // their new values and the method returns false.
      super.importText(props);
      // Eg
      m_eg.setValue(UtilsLeo.stringToDouble(props.getProperty(m_eg.getName())));

      // epsilon
      m_einf.setValue(UtilsLeo.stringToDouble(props.getProperty(m_einf
          .getName())));

      // a
      m_a.setValue(UtilsLeo.stringToDouble(props.getProperty(m_a.getName())));

      // b
      m_b.setValue(UtilsLeo.stringToDouble(props.getProperty(m_b.getName())));

      // c
      m_c.setValue(UtilsLeo.stringToDouble(props.getProperty(m_c.getName())));
    }
    catch (Exception ex) {
      bImported= false;
      log.error("Problem import text data for AmorphousFB material", ex);
    }
    return bImported;
  }

  /**
   * Exports the data of this material
   * 
   * @return The XML element representing this material
   */
  public Element exportXML() {
    // The base element comes first, followed by the five parameters in a fixed order. importXML
    // matches them by name, so the order is not needed on import.
    Element out= super.exportXML();
    
    //Eg
    out.addContent(m_eg.exportXML());
    //E-inf
    out.addContent(m_einf.exportXML());
    //A
    out.addContent(m_a.exportXML());
    //B
    out.addContent(m_b.exportXML());
    //C
    out.addContent(m_c.exportXML());
    
    return out;
  }
  
  /**
   * Imports one material's data.
   * 
   * @param in
   *        Element containing the exported information of one material
   * @return True if succeeds, otherwise false
   */
  public boolean importXML(Element in) {

    boolean iReturn= super.importXML(in);

    try {
      /* The parameter elements of the material.*/
      List par= in.getChildren("parameter");
      // Without parameter children this returns false, even if the base import succeeded.
      if (par == null || par.isEmpty()) {
        return false;
      }

      /* Get the value of each parameters.*/
      for (Iterator i= par.iterator(); i.hasNext(); ) {
        // Children whose name matches no parameter are skipped. Parameters with no child keep
        // their current values.
        Element item= (Element) i.next();
        /* Eg*/
        if (m_eg.getName().equals(item.getChildTextTrim("name"))) {
          m_eg.importXML(item);
        }
        /* Einf*/
        else if (m_einf.getName().equals(item.getChildTextTrim("name"))) {
         m_einf.importXML(item);
        }
        /* A*/
        else if (m_a.getName().equals(item.getChildTextTrim("name"))) {
          m_a.importXML(item);
        }
        /* B*/
        else if (m_b.getName().equals(item.getChildTextTrim("name"))) {
          m_b.importXML(item);
        }
        /* C*/
        else if (m_c.getName().equals(item.getChildTextTrim("name"))) {
          m_c.importXML(item);
        }
      }

    }
    catch (Exception ex) {
      iReturn= false;
      log.error("Problem importing...", ex);
    }

    return iReturn;
  }

  /**
   * Actual calculation of the Opt. Constants
   * @param eg transition energy
   * @param einf E-infinity
   * @param a coefficient A
   * @param b coefficient B
   * @param c coefficient C
   * @param wl wavelength value
   * @return the Opt. Contants 
   */
  protected OptCnst calcFB(double eg, double einf, double a, double b,
      double c, double wl) {
    double n= -1;
    double k= -1;
    // k9 = 4C − B² must be positive, or k9_sqrt and therefore n become NaN. When it is positive,
    // k13 = E² − BE + C has no real root, so it never divides by zero. With the defaults, 48 −
    // 42.25 = 5.75, and k9_sqrt ≈ 1.199.
    double nc2= b * b;
    
    double k0= eg * eg;
    double k9= 4 * c - nc2;
    double k9_sqrt= Math.sqrt(k9) / 2;
    double k10= k0 + c;
    double k11= (b * k10) / 2 - 2 * eg * c;
    double k12= eg * b + c - k0 - nc2 / 2;
    double k13= wl * wl - wl * b + c;
    double k_n1= (a * k11) / k9_sqrt;
    double k_n2= (a * k12) / k9_sqrt;
    // Einf enters through its square root. The second term is a rational function of wl over k13.
    n= Math.sqrt(einf) + (k_n2 * wl + k_n1) / k13;
    k= 0;
    // k is zero at and below eg. With the defaults at wl = 2: k13 = 4 − 13 + 12 = 3, so k =
    // 0.2·0.36/3 = 0.024.
    if (wl > eg) {
      k= (a * (wl - eg) * (wl - eg)) / k13;
    }
    return new OptCnst(OptCnst.RI_O, n, k);
  }
  
  /**
   * Calculates the Opt. Constants for given wavelength at current material.
   * 
   * @param wl Wavelength
   * @return OptCnst
   */
  public OptCnst calOC(Wavelength wl){
    OptCnst retValue= null;
    try {
      // Absolute values keep √einf real and every coefficient non-negative. They do not ensure 4C
      // > B².
      double eg= Math.abs(m_eg.getValue());
      double einf= Math.abs(m_einf.getValue());
      double bCoef= Math.abs(m_b.getValue());
      double cCoef= Math.abs(m_c.getValue());
      double aCoef= Math.abs(m_a.getValue());
      double energy = wl.getValue(Wavelength.EV);
      retValue= calcFB(eg, einf, aCoef, bCoef, cCoef, energy);
    }
    catch (Throwable t) {
      log.error("Problem calculating Opt. constant of AmorphousFB material", t);
    }
    return retValue;
  }
  
  /**
   * Clone this material.
   * 
   * @return the object representing the clone of this material
   */
  public Object clone() throws CloneNotSupportedException {
    // The parameters are cloned one by one, so editing the clone's values does not change this
    // material.
    AmorphousFB retValue= (AmorphousFB) super.clone();
    retValue.m_eg= (Parameter) m_eg.clone();
    retValue.m_einf= (Parameter) m_einf.clone();
    retValue.m_b= (Parameter) m_b.clone();
    retValue.m_a= (Parameter) m_a.clone();
    retValue.m_c= (Parameter) m_c.clone();
    return retValue;
  }

  public static void main(String[] args) {
    Handler.instance().configureLog();
    double wl= 5.5;
    Wavelength wave= new Wavelength(Wavelength.EV, wl);
    AmorphousFB material= new AmorphousFB();
    material.calOC(wave);
  }

}
