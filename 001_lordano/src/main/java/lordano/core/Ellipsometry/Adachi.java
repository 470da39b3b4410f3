/*
 * Computes a complex dielectric value from photon energy using ten fitted parameters. It sums an
 * E0/E0+Delta0 critical point term, a three-level exciton series, an E1 logarithmic term and the
 * constant Eps. The Parameter array m_param is the shared state: the constructor fills it in
 * ParameterNames order, and calOC reads its entries through index constants such as E0 or B1. The
 * fitting, display, text, XML and clone methods read or replace entries of that same array.
 * getAggregateError evaluates calOC once and passes each named parameter to the base class for
 * error propagation. Import matches entries by name, so stored names must equal ParameterNames.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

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
 * Adachi empirical critical point broadening dielectric function model
 * implementation.  Ten parameters E0, Delta0, Gamma0, A0, G0, Ax, E1, Gamma1,
 * B1, Eps are varied to fit the experimental data.
 */

public class Adachi extends ParamMaterialBase
    implements Cloneable {
  private static Category logger = Category.getInstance(
      "lordano.core.Ellipsometry.Adachi");
  
  static final long serialVersionUID = -7266657965801083814L;

  private static ImageIcon formulaImage = Handler.instance().getImage(
      "Adachi.gif");

  // array of formatted parameter strings used for GUI display
  public static String[] DisplayParameterNames = {
      "E\u2080", "\u0394\u2080", "\u0393\u2080", "A\u2080",
      "G\u2080", "Ax", "E\u2081", "\u0393\u2081", "B\u2081"
      , "\u03b5 \u221e"};

  public static final int E0 = 0;
  public static final int Delta0 = 1;
  public static final int GG0 = 2;
  public static final int A0 = 3;
  public static final int G0 = 4;
  public static final int Ax = 5;

  public static final int E1 = 6;
  public static final int GG1 = 7;
  public static final int B1 = 8;
  public static final int EPS = 9;

  private Parameter[] m_param;

  /**
   * Default values in ParameterNames order; E0 is 1.0, so calOC keeps the imaginary part for any
   * energy above 1.0.
   */
  private static final double[] defaults = {
      1., 0.2, 1.3, 1.4, 1.5, 1.1, 1.2, 1.3, 2.1, 2.2};

  /**
   * Internal names in the same order as the index constants; they name each Parameter and are the
   * keys used by getAggregateError, importText and importXML.
   */
  public static String[] ParameterNames = {"E0", "Delta0", "Gamma0", "A0",
      "G0", "Ax", "E1", "Gamma1", "B1", "Eps"};

  public Adachi() {
    this(defaults);
  }

  public Adachi(double[] param) {
	
    // The array must hold exactly one value per name (ten); otherwise only an error is logged and
    // m_param stays null.
    if (param == null || param.length != ParameterNames.length) {
      logger.error("Problem initializing - data length is incorrect");
    }
    else {
      m_param = new Parameter[param.length];
      int index = 0;
      for (int i = 0; i < param.length; i++) {
        m_param[index] = new Parameter(ParameterNames[i]);
        m_param[index].setValue(param[i]);
        m_param[index].setSignDigit(4);
        index++;
      }
      super.setUnit(3);

    }
  }

  /**
   * errors and errVal are parallel, so errVal[i] is the uncertainty for the parameter named
   * errors[i]; names that match no parameter are skipped, only the first match is used, and the
   * two-element errRet is handed to the base class with each match and then returned.
   */
  public double[] getAggregateError(String[] errors,
                                    double[] errVal,
                                    Wavelength wl, int unit) {
    int len = errors.length;
    // Computed once before the loop so every parameter's propagation uses the same optical
    // constants.
    OptCnst optCnst = calOC(wl);

    double[] errRet = new double[] {
        0, 0};

    for (int i = 0; i < len; i++) {

      for (int j = 0; j < m_param.length; j++) {

        if (errors[i].equals(m_param[j].getName())) {
          super.getPropagatedError(errRet,
                                   m_param[j], errVal[i], unit, wl, optCnst);
          break;

        }

      }

    }

    return errRet;
  }

  public ImageIcon getFormulaImage() {
    return formulaImage;
  }

  public String getMaterialType() {
    return "Adachi";
  }

  /**
   * calOC calls this with z1 = b1/E0 and z2 = b1/(E0+Delta0); x is zero only when hw equals E0 and
   * Gamma0 is zero.
   */
  private Complex computeTerm(Complex x) {
    Complex term0 = null;

    // (2 - sqrt(1 + x) - sqrt(1 - x)) / x^2
    term0 = Complex.subtract(2.0, Complex.SQRT(Complex.add(x, 1.0)));
    term0.subtract(Complex.sqrt(Complex.subtract(1., x)));
    term0.divide(x.multiply(x));

    return term0;
  }

  public OptCnst calOC(Wavelength wl) {

    OptCnst optCnst = null;

    // Photon energy in the unit set by the constructor, so all energy parameters must be given in
    // that same unit.
    double hw = wl.getValue(getUnit());
    // E1 term: x3 = ((hw + i*Gamma1)/E1)^2, and complexTmp2 is built as -B1*ln(1 - x3)/x3.
    Complex x1 = new Complex(hw, m_param[Adachi.GG1].getValue());
    Complex x2 = x1.divide(m_param[Adachi.E1].getValue());
    Complex x3 = x2.multiply(x2);
    Complex x4 = Complex.subtract(1., x3);

    Complex complexTmp2 = Complex.log(x4).multiply(m_param[Adachi.B1].getValue()).
        divide(x3);
    complexTmp2.multiply( -1.);

    Complex b1;

    double a0 = m_param[Adachi.E0].getValue();
    // b1 = E0 - hw - i*Gamma0, the complex detuning shared by the exciton and E0 terms.
    b1 = Complex.subtract(a0, new Complex(hw, m_param[Adachi.GG0].getValue()));

    Complex arx = Complex.multiply(Constants.re_unit, m_param[Adachi.Ax].
                                   getValue());
    // Exciton series for n = 1, 2, 3: each term is arx/(n^3*(b1 - G0/n^2)), which gives the
    // factors 1, 8 and 27 and the offsets G0, G0/4 and G0/9.
    Complex complexTmp3 = Complex.divide(arx,
                                         Complex.
                                         subtract(b1, m_param[Adachi.G0].
                                                  getValue())
        );
    complexTmp3.add(Complex.divide(arx,
                                   Complex.subtract(b1,
        m_param[Adachi.G0].getValue() / 4.).multiply(8.))
                    );
    complexTmp3.add(Complex.divide(arx,
                                   Complex.subtract(b1,
        m_param[Adachi.G0].getValue() / 9.).multiply(27.))
                    );

    // Reduced values for the E0 edge and the E0+Delta0 edge; with defaults E0 = 1.0 and Delta0 =
    // 0.2 the second divisor is 1.2.
    Complex z1 = Complex.divide(b1, m_param[Adachi.E0].getValue());
    Complex z2 = Complex.divide(b1,
    		m_param[Adachi.E0].getValue() + m_param[Adachi.Delta0].getValue());

    double exponent = 1.5;
    // E0 term: A0*(f(z1)/E0^1.5 + f(z2)/(2*(E0+Delta0)^1.5)), with f from computeTerm.
    Complex constant1 = Complex.divide(computeTerm(z1),
                                       Math.pow(m_param[Adachi.E0].getValue(),
        exponent));
    constant1.add(Complex.divide(computeTerm(z2),
                                 2.*Math.pow(m_param[Adachi.E0].getValue() +
                                             m_param[Adachi.Delta0].
                                             getValue(), exponent)));

    constant1.multiply(m_param[Adachi.A0].getValue());

    // Sum of the E0, exciton and E1 terms plus the constant Eps.
    Complex q = constant1.add(complexTmp3).add(complexTmp2).add(m_param[
        Adachi.EPS].getValue());

    // At or below E0 only the real part is kept and the imaginary part is set to zero; with E0 =
    // 1.0, hw = 0.8 gives q.re + 0i.
    if (hw > m_param[Adachi.E0].getValue()) {
      optCnst = new OptCnst(OptCnst.DC_O, q);
    }
    else {
      optCnst = new OptCnst(OptCnst.DC_O, q.re, 0.);
    }

    return optCnst;

  }

  /**
   * order is ignored, and indices past the end give null.
   */
  public Parameter getParameter(int p, int order) {

    Parameter param = null;

    if (p < m_param.length) {
      param = m_param[p];
    }

    return param;
  }

  public String getDisplayValue(int p, int order) {
    Parameter param = getParameter(p, 0);
    return param.getDisplayValue();
  }

  public String getParameterName(int p, int order) {
    String param = "";
    // Returns an empty string for indices past the display name list.
    if (p < DisplayParameterNames.length) {
      param = DisplayParameterNames[p];
    }
    return param;
  }

  /**
   * Own ten parameters come first, followed by whatever displayed optical constants the base class
   * appends.
   */
  protected Collection getAllParameters() {
    ArrayList parameters = new ArrayList(m_param.length );
    for (int i = 0; i < m_param.length; i++) {
      parameters.add(m_param[i]);
    }

    super.appendDisplayedOC(parameters);

    return parameters;
  }

  public Enumeration parameters() {

    Enumeration params = Collections.enumeration(getAllParameters());
    return params;

  }

  public int getNumParameters() {
    // The count comes from the name list.
    return ParameterNames.length;
  }

  public boolean changeParameter(Parameter param, int index) {
    boolean ret = false;
    if (index >= 0 && index < m_param.length) {
      // Stores the given object by reference, so later changes to param are seen by this material.
      m_param[index] = param;
      ret = true;
    }
    return ret;
  }

  public boolean hasCalcParameters() {

    boolean ret = false;
    for (int i = 0; i < m_param.length; i++) {
      // Returns true as soon as any parameter is flagged for calculation.
      if (m_param[i].isCalculate()) {
        ret = true;
        break;
      }
    }
    return ret;
  }

  public ArrayList getCalcParameters() {
    ArrayList params = new ArrayList();

    for (int i = 0; i < m_param.length; i++) {
      if (m_param[i].isCalculate()) {
        params.add(m_param[i]);
      }
    }
    return params;

  }

  public boolean isDielectric() {
    return false;
  }

  // writing and reading  material to/from file

  public void exportText(StringBuffer sb) {

    super.exportText(sb); // write parent's data first

    // write data
    for (int i = 0; i < m_param.length; i++) {

      // Each entry is written as strippedName=displayValue followed by the separator.
      sb.append(m_param[i].getStrippedName());
      sb.append('=');
      sb.append(m_param[i].getDisplayValue());
      sb.append(Constants.SEPARATOR);

    }

  }

  public boolean importText(Properties prop) {

    boolean ret = true;

    try {
      super.importText(prop); // read material parameters

      // Each value is looked up by its stripped name; an exception stops the loop and returns
      // false, and parameters set before it keep their new values.
      for (int i = 0; i < m_param.length; i++) {

        // convert string into number
        double v = UtilsLeo.stringToDouble(prop.getProperty(m_param[i].
            getStrippedName()));

        m_param[i].setValue(v);

      }

    }
    catch (Exception ex) {
      ret = false;
      logger.error("Problem import text data for SchottBriot material", ex);
    }

    return ret;
  }

  // XML export/import

  public Element exportXML() {

    Element ret = super.exportXML();

    for (int i = 0; i < m_param.length; i++) {

      // Each parameter adds its own child element to the base element.
      ret.addContent(m_param[i].exportXML());

    }

    return ret;

  }

  public boolean importXML(Element root) {

    boolean ret = super.importXML(root);

    // parameters part
    List parameters = root.getChildren("parameter");
    if (parameters != null && !parameters.isEmpty()) {
      try {

        Parameter param = null;
        Iterator iter = parameters.iterator();
        while (iter.hasNext()) {
          Element el = (Element) iter.next();
          String elName = el.getTextTrim();

          for (int i = 0; i < m_param.length; i++) {
            if (elName.equals(m_param[i].getName())) {
              m_param[i].importXML(el);
              break;
            }

          }

        }

      }
      catch (Exception ex) {
        logger.error("Problem importing...", ex);
        // An exception in any parameter import makes the result false, while earlier matches stay
        // imported.
        ret = false;

      }

    }

    return ret;

  }

  public Object clone() throws CloneNotSupportedException {

    // Parameter objects are cloned one by one so a copy can be fitted without changing the source
    // material.
    Adachi material = (Adachi) super.clone();

    if (m_param != null && m_param.length > 0) {
      material.m_param = new Parameter[m_param.length];

      for (int i = 0; i < m_param.length; i++) {
        material.m_param[i] = (Parameter) m_param[i].clone();
      }

    }

    return material;
  }

  /**
   * Prints n and k at 632.8, 400 and 1000 nm with the default parameters.
   */
  public static void main(String[] args) {
    Handler.instance().configureLog();
    Adachi oc = new Adachi();
    OptCnst ocst = oc.calOC(new Wavelength(Wavelength.NM, 632.8));
    System.out.println("Wavelenght 632.8: n= " + ocst.getValue1(OptCnst.RI_O) + "; k= " + ocst.getValue2(OptCnst.RI_O));

    ocst = oc.calOC(new Wavelength(Wavelength.NM, 400.));
    System.out.println("Wavelenght 400.0: n= " + ocst.getValue1(OptCnst.RI_O) + "; k= " + ocst.getValue2(OptCnst.RI_O));

    ocst = oc.calOC(new Wavelength(Wavelength.NM, 1000.));
    System.out.println("Wavelenght 1000.0: n= " + ocst.getValue1(OptCnst.RI_O) + "; k= " + ocst.getValue2(OptCnst.RI_O));

  }

}
