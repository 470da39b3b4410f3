package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;
import java.util.Arrays;

import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
The Optical Constants class
*/
public final class OptCnst extends Complex implements ParameterInter, Cloneable, Serializable  {


  static final long serialVersionUID = -7436472974398909817L;

  // index for the arrays
  public final static int DC_P = 0; // dielectric constant, physics convention
  public final static int DC_O = 1; // dielectric constant, optic convention
  public final static int RI_P = 2; // index of refraction, physics convention
  public final static int RI_O = 3; // index of refraction, optic convention
  public final static int RI_A = 4; // index of refraction with absorption

  /**
   * These are label slots for Label, numerically equal to the format constants.
   */
  public final static int DC_1 = 0;
  public final static int DC_2 = 1;
  public final static int N = 2;
  public final static int K = 3;
  public final static int ALPHA = 4;


  /**
   * Slots are indexed by the format constants, and -1 means not read yet. DC_P and DC_O hold the
   * eps real and imaginary digits, RI_P holds n, RI_O holds k and RI_A holds alpha.
   */
  private static int[] signDigitCache = {-1, -1, -1, -1, -1};

// optical constants descriptions
  public final static String[] Convention =
  {
      "Dielectric Constant physics",
      "Dielectric Constant optic",
      "Index of Refraction physics",
      "Index of Refraction optic",
  };

  public final static String[] Label =
  {
    "\u03B51", "\u03B52", "n", "k", "\u03B1"
  };

  public final static String[] Label_Combo_Unit =
  {
    "\u03B51, -\u03B52", "\u03B51, \u03B52", "n, -k", "n, k", "n, \u03B1",
  };

  public final static String[] Label_Descriptor =
  {
    "eps1", "eps2", "n", "k", "alpha"
  };

  public final static String[] Label_Descriptor_Combo =
  {
    "eps1,-eps2", "eps1,eps2", "n,-k", "n,k", "alpha"
  };



   /**
     A static method to parse a string representation of wavelength located after the @
     sign.  If the wavelength is not present a null is returned.
   */
   public static Wavelength getWavelength(String name)
   {
      Wavelength wd = null;
      if (name.indexOf('@') != -1)
      { // found wavelength
        double w = UtilsLeo.stringToDouble(name.substring(name.indexOf('@')+1));
        wd = new Wavelength(Wavelength.ANGSTROM, w);
      }
      return wd;
   }

   public OptCnst()
   {
      // The default is eps = 1 + 0i, that is n = 1 and k = 0.
      setValue(DC_P, 1.0, 0.0);
   }

   public OptCnst(int type, double r, double i)
   {
      setValue(type, r,i);
   }

   public OptCnst(int type, Complex c)
   {
      setValue(type, c.re, c.im);
   }

   public OptCnst(OptCnst oc)
   {
      super(oc);
   }

   /**
     returns the label for the constants type and unit i.e. RI_O with unit RI_P
     is n
   */
   public final static String getLabel(int type, int unit)
   {
     // A unit of RI_P selects the real-part label. Any other unit selects the imaginary label,
     // with a leading "-" for the physics conventions. Unknown types fall back to n and k.
     String l = "";
     switch (type)
     {
      case DC_P:
       if (unit == OptCnst.RI_P)
         l = Label[0]; // e1
       else
         l = "-"+Label[1];
       break;
     case DC_O:
       if (unit == OptCnst.RI_P)
         l = Label[0]; // e1
       else
         l = Label[1];
       break;
     case RI_P:
       if (unit == OptCnst.RI_P)
         l = Label[2]; // n
       else
         l = "-"+Label[3];
       break;
     case RI_O:
       if (unit == OptCnst.RI_P)
         l = Label[2]; // n
       else
         l = Label[3];
       break;
     case RI_A:
       if (unit == OptCnst.RI_P)
         l = Label[2]; // n
       else
         l = Label[4];
       break;
     default :
       if (unit == OptCnst.RI_P)
         l = Label[2]; // n
       else
         l = Label[3];
     }
     return l;
   }

   /**
     returns the list of labels for OptCnsts
     @return String[] the array of labels
   */
   public String[] getLabels()
   { return Label; }

  public int getDefaultUnit()
  {
    TFPropMgr tfp = TFPropMgr.instance();
    TFProperties tfpp = tfp.getConfig(null);
    int r = 0;
    try
    {
      // If the property does not parse as an int, the default unit stays 0 (DC_P).
      r = Integer.parseInt(tfpp.getProperty(TFProperties.OPTICAL_CONSTANTS_UNIT, false).getValue());
    }
    catch (NumberFormatException ex)
    {
    }
    return r;
  }

  /**
   * The value is always stored as the DC_P dielectric constant. For example, RI_O n = 2, k = 0.1
   * gives re = 4 - 0.01 = 3.99 and im = -0.4. RI_P gives +0.4, and DC_O flips the sign of i. RI_A
   * is rejected.
   */
  public void setValue(int type, double r, double i)
  {
    switch (type)
    {
    case DC_P:
      re = r;
      im = i;
      break;
    case DC_O:
      re = r;
      im = -i;
      break;
    case RI_P:
      re = r*r - i*i;
      im = 2*r*i;
      break;
    case RI_O:
      re = r*r - i*i;
      im = -2*r*i;
      break;
    default:
      throw new IllegalArgumentException("Unknown OptCnst format: "+ type);
    }
  }

  /**
  * Set the value type to v.  Imaginary part = 0
  */
  public void setValue(int type, double v)
  {
    setValue(type, v, 0.0);
  }

   /**
    The absorbion coeficent , i.e. 4*pi*k/wavelength
   */
   public double getAbsorption(Wavelength w)
   {
      return 4*Math.PI*getValue2(RI_O)*w.getValue1(Wavelength.INV_CM);
   }

   /**
    Return the absorption term displayed for the wavelength w.
   */
   public String getDisplayAbsorption(Wavelength w)
   {
       return UtilsLeo.trimDoubleToString(getAbsorption(w), getSignDigit(RI_A, "k"));
   }

  /**
  * Sets the optical constants.
  * @param type The type of optical constant to be set
  * @param value A complex number...
  */
  public void setValue(int type, Complex value)
  {
    setValue(type, value.re, value.im);
  }

  /**
  * Returns the real part of an optical constant
  * @param type The type of optical constant
  */
  public double getValue1(int type)
  {
    return getValue(type).re;
  }

  /**
  * Returns the imaginary part of the an optical constant
  * @param type The type of optical constant
  */
  public double getValue2(int type)
  {
    return getValue(type).im;
  }

  /**
  * Returns the real part of the given optical constant as a trimmed string.
  * For example if getValue1(N) returns 2.345678 and the signiface digets is 3
  * the return is "2.35". Note if getValue1(N) is 2.3 return is 2.3" note without
  * the 0.
  * @param type The type of optical constant
  */
  public String getDisplayValue1(int type)
  {
    return UtilsLeo.trimDoubleToString(getValue1(type), getSignDigit(type, "n"));
  }

  /**
   * Returns the imaginary part of the given optical constant as a trimmed string
   * of the Complex number.
   * @param type The type of optical constant
   */
  public String getDisplayValue2(int type)
  {
    return UtilsLeo.trimDoubleToString(getValue2(type), getSignDigit(type, "k"));
  }

  /**
  * Returns a complex number for the given optical constant
  * @param type The type of optical constant
  */
  public Complex getValue(int type)
  {
    // Conversions work on a copy, so this object is never altered. With the principal square root,
    // stored 3.99 - 0.4i gives RI_P 2 - 0.1i. RI_O conjugates first and gives 2 + 0.1i.
    Complex r = new Complex(this);
    switch(type)
    {
    case DC_P :
      break;
    case DC_O:
      r = Complex.conjugate(r);
      break;
    case RI_P:
      r = Complex.sqrt(r);
      break;
    case RI_O:
      r = Complex.sqrt(Complex.conjugate(r));
      break;
    case RI_A:
      // RI_A returns the same value as RI_O; alpha is computed only by getAbsorption.
      r = getValue(RI_O);
      break;
    default:
      throw new IllegalArgumentException("Unknown OptCnst format: "+ type);
    }
    return r;
  }

  /**
  * Returns the optical constant's label.
  * @param type The type of optical constant
  */
  public String getLabel(int type)
  {
    // type is a label slot (DC_1 to ALPHA), so it must be in the range 0 to 4.
    return Label[type];
  }

  /**
   * Reutrn the optical type which matches the name desciptor, -1 if no match
  */
  public int getLabelDescriptorMatch(String name)
  {
    return UtilsLeo.containString(Label_Descriptor, name);
  }

  public String getLabelDescriptor(int type)
  {
    return Label_Descriptor[type];
  }


  /**
   * Normalize these optical constants with the complex value b.
   * Returns the normalized s and p terms.
   */
  public Normalized normalize(Complex b)
  {
     return new Normalized(this, b);
  }

  /**
     Create a Parameter instance for the N value.
  */
  public Parameter createParameter()
  {
     double n = getValue(RI_O).re;
     Parameter p = new Parameter("N", n);
     p.setSignDigit(getSignDigit(RI_O, "n"));
     p.setValue2(getValue2(RI_O));
     p.setUnit(RI_O);
     // The limits are +/-10% of n, so n = 2 gives [1.8, 2.2]. n = 0 gives [0, 0].
     p.setConstraintMin(n - .1*n);
     p.setConstraintMax(n + .1*n);
     return p;
  }

  /**
     Create a Parmaeter instance for the K value
  */
  public Parameter createParameter2()
  {
     // K equals RI_O, so this is k in the optic convention. For example, k = 0.1 gives limits
     // [0.09, 0.11].
     double k = getValue(K).im;
     Parameter p = new Parameter("K", k);
     p.setSignDigit(getSignDigit(K, "k"));
     p.setValue2(getValue1(K));
     p.setUnit(K);
     p.setConstraintMin(k - .1*k);
     p.setConstraintMax(k + .1*k);
     return p;
  }

  /**
    * Check to see if CIs are both the same
    * @param oc1 Optical constant to test against
    * returns true if the match else return false
    */
   public boolean equals(final OptCnst oc1)
   {
      return super.equals(oc1);
   }

   /**
    * Check to see if each of the CI for the calling object is less than or equal
    * to the CI of the passed object.
    * @param pi the object to compare against
    * @return true if all CI less than or equal else if any one greater retrun false
   */
   public boolean lessThanEqual(ParameterInter pi)
   {
      boolean b = false;
      // Both stored DC_P parts must satisfy the test. pi must be an OptCnst, or the cast throws
      // ClassCastException.
      if (re <= ((OptCnst)pi).re && im <= ((OptCnst)pi).im)
        b = true;
      return b;
   }

   /**
   * Check to see if each of the CI for the calling object is less than to the CI of
   * the passed object.
   * @param pi the object to compare against
   * @return true if all CI less than  else if any one greater retrun false
   */
   public boolean lessThan(ParameterInter pi)
   {
     boolean b = false;
     if (re < ((OptCnst)pi).re && im < ((OptCnst)pi).im)
       b = true;
     return b;
   }

   /**
   * Outputs the Optical Constant in the form requested.
   * @param type The optical constant type.
   */
   public  String toString(int type)
   {
      return getValue(type).toString();
   }

   /**
    * Outputs the Optical Constant to a String in the optic dielectric constant format.
   */
   public String toString()
   {
      return toString(DC_O);
   }

   public static Complex snell(OptCnst ocar, Angle a)
   {
      // Returns eps * sin^2(angle). Math.sin takes radians, hence getValue(Angle.RAD); 30
      // degrees gives a factor of 0.25.
      double t = Math.sin(a.getValue(Angle.RAD));
      return Complex.multiply(ocar, t*t);
   }

   /**
     Return the labels ex. {e1, n} based on the string name ex n or k
    */
   public static String[] getUnits(String name)
   {
      // "n" gives {eps1, n} and "k" gives {eps2, k}, since Label[DC_O] is eps2. Any other name
      // throws.
      String[] s = new String[2];
      if (name.equalsIgnoreCase("n"))
      {
          s[0] = Label[DC_P];
          s[1] = Label[N];
      }
      else if (name.equalsIgnoreCase("k"))
      {
          s[0] = Label[DC_O];
          s[1] = Label[K];
      }
      else
        throw new IllegalArgumentException("Optical Constant Name Unknown:: "+name);
      return s;
   }

   /**
   *  returns the number of significate digits to display
   *  @param type The type of optical constants
   */
   public int getSDigit(int type)
   {
      return getSignDigit(type);
   }

   /**
     Clears the cached significant digits so they are read again from the configuration.
   */
   public static void resetSDigits()
   {
      // The array is rebuilt with Label.length (5) slots, the same size as the initial array.
      signDigitCache = new int[Label.length];
      Arrays.fill(signDigitCache, -1);
   }

   /**
     Compute the number of sign digits for the current opt cnst and return it.
    @param type the optical constant
    @return the number of significate digits
   */
   public static int getSignDigit(int type)
   {
      // The one-argument form always uses the imaginary-part ("k") digits.
      return getSignDigit(type, "k");
   }

   /**
     Compute the number of sign digits for the current opt cnst and additional absorption
    descriptor name and return it.
    @param type the optical constant
    @param p the descriptor label which determine values other than the constant itself
    @return the number of significate digits
   */
   public static int getSignDigit(int type, String p)
   {
      // p equal to "n" selects the real-part setting; anything else selects the imaginary one.
      // Each slot is read from the configuration once and kept until resetSDigits. RI_A with "n"
      // shares the RI_P slot.
      int t= -1;
      switch (type)
      {
       case DC_P:
       case DC_O:
         if (p.equalsIgnoreCase("n"))
         {
           if (signDigitCache[DC_P] == -1)
             signDigitCache[DC_P] = TFPropMgr.instance().getConfig(null).getSignificantDigits(TFProperties.DEFAULT_OPTCONST_DIGITS_EPS1);
           t = signDigitCache[DC_P];
         }
         else
         {
         if (signDigitCache[DC_O] == -1)
           signDigitCache[DC_O] = TFPropMgr.instance().getConfig(null).getSignificantDigits(TFProperties.DEFAULT_OPTCONST_DIGITS_EPS2);
           t = signDigitCache[DC_O];
         }
         break;
      case RI_P:
      case RI_O:
        if (p.equalsIgnoreCase("n"))
        {
          if (signDigitCache[RI_P] == -1)
            signDigitCache[RI_P] = TFPropMgr.instance().getConfig(null).getSignificantDigits(TFProperties.DEFAULT_OPTCONST_DIGITS_N);
           t = signDigitCache[RI_P];
         }
         else
         {
          if (signDigitCache[RI_O] == -1)
            signDigitCache[RI_O] = TFPropMgr.instance().getConfig(null).getSignificantDigits(TFProperties.DEFAULT_OPTCONST_DIGITS_K);
           t = signDigitCache[RI_O];
         }
         break;
      case RI_A:
        if (p.equalsIgnoreCase("n"))
        {
          if (signDigitCache[RI_P] == -1)
            signDigitCache[RI_P] = TFPropMgr.instance().getConfig(null).getSignificantDigits(TFProperties.DEFAULT_OPTCONST_DIGITS_N);
           t = signDigitCache[RI_P];
         }
         else
         {
          if (signDigitCache[RI_A] == -1)
            signDigitCache[RI_A] = TFPropMgr.instance().getConfig(null).getSignificantDigits(TFProperties.DEFAULT_OPTCONST_DIGITS_ALPHA);
           t = signDigitCache[RI_A];
         }
         break;
       default: throw new IllegalArgumentException("Unknown Optical Constant unit: "+type);
      }
      return t;
   }

   /**
     Returns how much the value in the given format changes in magnitude when the
     stored constant is shifted by chage; CI 2 selects the real part, else the imaginary.
   */
   public double convertCI(double chage, int format, int CI)
   {
      double x1, x2;
      // CI 2 is the N slot and selects the real part. For example, stored 3.99 - 0.4i with format
      // RI_O and chage 0.01 moves n from about 2.0 to 2.0025, returning about 0.0025. The stored
      // part is always restored, because the only throwing call comes before the change.
      if (CI == N)
      { // real
        x2 = Math.abs(getValue1(format));
        double saved = re;
        re += chage;
        x1 = x2 - Math.abs(getValue1(format));
        re = saved;
      }
      else
      { // imaginary
        x2 = Math.abs(getValue2(format));
        double saved = im;
        im += chage;
        x1 = x2 - Math.abs(getValue2(format));
        im = saved;
      }
      return Math.abs(x1);
   }

   /**
    * Clones the complex number
    */
   public Object clone()
   {
      return super.clone();
   }

   public ParameterInter copy()
   {
     ParameterInter oc = null;
     try
     {
       // Returns null if cloning fails.
       oc = (ParameterInter) clone();
     }
     catch (Exception e)
     {
     }
     return oc;
   }

    public Element exportXML()
    {
       // Writes the stored DC_P parts directly, with no format conversion.
       Element oc = new Element("OC");
       oc.addContent(new Element("re").setText(String.valueOf(re)));
       oc.addContent(new Element("im").setText(String.valueOf(im)));
       return oc;
   }

   public boolean importXML(Element element)
   {
       boolean ok = true;
       try
       {
           // This expects the parent of the element that exportXML produced. A missing OC child is
           // caught and returns false before re or im is changed.
           element = element.getChild("OC");
           re = UtilsLeo.stringToDouble(element.getChildTextTrim("re"));
           im = UtilsLeo.stringToDouble(element.getChildTextTrim("im"));
       }
       catch (Exception ex)
       {
         ok = false;
       }
       return ok;
   }



   public final static class Normalized
   {
       public Complex m_s, m_p;

       public Normalized(OptCnst a, Complex b)
       {
           set(a, b);
       }

       public void set(OptCnst a, Complex b)
       {
          // m_s = sqrt(a - b) and m_p = m_s / a, so a must be nonzero.
          m_s = Complex.sqrt(Complex.subtract(a, b));
          if (Math.abs(m_s.re) < 1e-14)
              m_s.multiply(-1.0);

          m_p = Complex.divide(m_s, a);
       }
   }


}
