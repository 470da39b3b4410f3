/*
 * Holds one ellipsometric angle in reduced form: cos Δ or tan Ψ in m_cosTan, with m_unit saying
 * which. bidrant records whether Δ was above 180°, because cos Δ alone cannot tell the two halves
 * apart. Constructors and setters convert from Δ/Ψ angles, or from a complex ratio whose phase
 * gives Δ and whose modulus gives tan Ψ. getValue2 converts back to radians or degrees, applying
 * the Delta and Psi conventions in TFProperties. Static getSDigit fills the per-type digit caches
 * from configuration on demand once resetSDigits has marked them -1.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;
import java.util.Arrays;

import org.jdom.Element;

import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

public class ElliAngle
    implements ElliParameter, Serializable, Cloneable
{
    static final long serialVersionUID = 6335546460413054940L;

    /**
     * Both unit codes and indices into Label and the digit caches; setValue, setDPValue and the
     * complex constructor store only CosDelta or TanPsi.
     */
    public final static int Delta = 0;
    public final static int Psi = 1;
    public final static int CosDelta = 2;
    public final static int TanPsi = 3;
    public final static String[] Label=
     {"Delta" , "Psi" , "CosDelta" , "TanPsi"};

    public  final static String[] Label_UNICODE=
    {
        // Delta = \u0394
        "\u0394",
        // Psi = \u03a8
        "\u03a8",
        // Cos Delta  = Cos\u0394
        "Cos\u0394",
        // Tan Psi =Tan\u03a8
        "Tan\u03a8"
    };

    public final static int REFLECTANCE = 0;
    public final static int TRANSMITTANCE = 1;

    /**
     * Passing this to getValue2 returns the stored value unconverted.
     */
    public final static int COS_TAN = 100;

    protected double m_cosTan;
    /**
     * 1 means Δ in [0°,180°], 2 means Δ above 180° folded back by the cos form.
     */
    protected int bidrant = 1; //1: Delta between 0 and 180
                            //2: Delta between 180 and 360;

    protected int m_unit;
    protected int m_type =  REFLECTANCE;

    /**
     * The initial zeros fail the -1 check in getSDigit and are returned as they are until
     * resetSDigits runs.
     */
    static int[] reflectanceSigDigits={ 0, 0, 0, 0 };
    static int[] transmittanceSigDigits={ 0, 0, 0, 0 };


    public ElliAngle()
    {
        // cos Δ = 1.0, i.e. Δ = 0.
        this(CosDelta, 1.0);
    }


    public ElliAngle(int unit, double value)
    {
      setValue(unit, value);
    }



    public ElliAngle(int unit, Angle ang)
    {
      setDPValue(unit, ang);
    }

    public ElliAngle(int unit, Complex num, Complex den)
    {
        // For Delta/CosDelta the phase is folded into [0,π] and bidrant is set to 2 when it lay
        // above π. Example: phase 270° becomes -(270-360) = 90°, cos = 0, bidrant 2. Otherwise the
        // modulus is stored as tan Ψ.
        Complex ang=Complex.divide(num,den);

        if ((unit == Delta) || (unit == CosDelta))
        {
          double delt = Math.atan2(ang.im, ang.re);
          // atan2 returns a value in (-π, π]; this shifts it into [0, 2π).
          if (delt < 0.0)
            delt += 2 * Math.PI;
          if (delt > Math.PI)
          {
            bidrant = 2;

            delt = (delt - 2 * Math.PI)*(-1.);
          }
          else
            bidrant = 1;

          m_cosTan = Math.cos(delt);

          m_unit = CosDelta;

        } else {
          m_cosTan = Complex.abs(ang);
          m_unit = TanPsi;
        }


    }



    public static double calcElliAngle(int unit, Complex num, Complex den)
    {
        // Same folding as the complex constructor, but without keeping the half. Example for Psi:
        // |ratio| = 2 gives atan 63.43°, which is above 45°, so under "half" it becomes 26.57°.
        Complex ang=Complex.divide(num,den);
        double rt=0.0;
        if ((unit == Delta) || (unit == CosDelta))
        {
            double delt = Math.atan2(ang.im, ang.re);
            if (delt < 0.0)
                delt += 2 * Math.PI;
            if (delt > Math.PI)
            {
                delt = (delt - 2 * Math.PI)*(-1.);
            }

            if (unit == CosDelta)
                delt = Math.cos(delt);
            rt =delt;
        } else {
            double psi = Complex.abs(ang);
            if (unit == Psi)
            {
                psi = Math.atan(psi);
                if (psi > (Math.PI/4.))
                    if (TFProperties.Psi_Convention.equals("half"))
                        psi = Math.PI/2.-psi;
            }
            rt =psi;
        }
        // radians per degree
        if (unit == Delta || unit == Psi) rt = rt/0.017453292519943295;
        return rt;
    }

    public ElliAngle(ElliAngle e)
    {
        // m_type is not copied, so the copy keeps REFLECTANCE.
        m_cosTan = e.m_cosTan;
        m_unit = e.m_unit;
        bidrant = e.bidrant;
    }

    public void setType(int type)
    {
      m_type =  type;
    }

    public int getType()
    {
      return m_type;
    }

    public void setValue(int unit, double value)
    {
          // Only the stored forms are accepted; raw angles go through setDPValue.
          if (unit != CosDelta && unit != TanPsi)
              throw new IllegalArgumentException ("ElliAngle::Unknown "
                                                  +" unit (qualified units ="  +CosDelta+","+TanPsi+"): " + unit);

          m_unit = unit;
          m_cosTan = value;
    }

    public void setDPValue(int unit, Angle ang)
    {
      if (unit == Delta)
      {
        // value 0 is radians, value 1 is degrees
        m_cosTan = Math.cos(ang.getValue(Angle.RAD));

        // cos(200°) equals cos(160°), so bidrant keeps the half: 200° gives bidrant 2.
        if (ang.getValue(Angle.DEG) > 180.0)
            bidrant = 2;
        else
            bidrant = 1;
        m_unit = CosDelta;
      }
      else if (unit == Psi)
      {
        double psi =  ang.getValue(Angle.RAD);
        // Ψ is mapped into [0, π/2): negatives turn positive, values above π/2 become π minus Ψ
        // (100° gives 80°), and exactly π/2 moves down 0.01 rad, where tan would diverge.
        if (psi < 0.0) psi *= -1.0 ;
        if (psi > Math.PI/2.) psi = (psi -Math.PI)*(-1.);
        if (psi == Math.PI/2.) psi = psi-0.01;



        m_cosTan = Math.tan(psi);
        m_unit = TanPsi;

      } else
        throw new IllegalArgumentException ("ElliAngle::Unknown "
                                            +" unit (qualified units ="  +Delta+","+Psi+"): " + unit);

    }



    public double getValue()
    {
      return m_cosTan;
    }

    public double getValue2()
    {
        return getValue2(Angle.DEG);
    }


/*
    Return value depending on CosDelta or TanPsi

    */
    public double getValue2(int rad)
    {
        if (rad == COS_TAN) return getValue();
        double v = 0.0;
        if (m_unit == CosDelta)
        {
            // acos lies in [0,π]; only the "full" convention with bidrant 2 mirrors it to 2π - v,
            // otherwise Δ is reported folded.
            v =  Math.acos(m_cosTan);
            if (bidrant == 2) //Delta between PI and 2*PI
                if (TFProperties.Delta_Convention.equals("full"))
                    v= 2 * Math.PI-v;
        }
        else
            if ( m_unit == TanPsi)
            {
            v = Math.atan(m_cosTan);
            // Under "half", Ψ above 45° is reflected to 90° - Ψ.
            if (v > Math.PI/4.)
                if (TFProperties.Psi_Convention.equals("half"))
                    v = Math.PI/2.-v;
        }
        // radians per degree
        if (rad == Angle.DEG) v = v/0.017453292519943295;
        return v;
    }


    public Angle getDPValue()
  {
    Angle ang = new Angle();

    // value 0 is radians
    ang.setValue(Angle.RAD,getValue2(Angle.RAD));

    return ang;
  }

  public int getUnit()
  {
    return m_unit;
  }

  public boolean isAbsolute()
  {
    return true;
  }

  public void setAbsolute()
  {}

  public int getSignDigit(int i)
  {
        // m_type picks the reflectance or transmittance digits.
        return getSDigit(i,m_type);
  }


  public static  void resetSDigits(){
      // -1 marks an entry as not loaded, so the next getSDigit call reads it from configuration.
      reflectanceSigDigits = new int[Label.length];
      Arrays.fill(reflectanceSigDigits,-1);
      transmittanceSigDigits = new int[Label.length];
      Arrays.fill(transmittanceSigDigits,-1);

  }
  public static  int getSDigit(int i, int type){
      int sd=0;

      // Each case accepts both the ElliAngle code and the matching ElliDerivConstants code. Any
      // type other than REFLECTANCE reads the transmittance cache, but only TRANSMITTANCE loads
      // it.
      switch (i)
      {
          case Delta   :
              case ElliDerivConstants.Delta :
                  if (type == REFLECTANCE  && reflectanceSigDigits[0]== -1) reflectanceSigDigits[0] = TFPropMgr.instance().getConfig(null).getSignificantDigits(TFProperties.DEFAULT_DELTA_DIGITS);
                      else if (type == TRANSMITTANCE  && transmittanceSigDigits[0]== -1) transmittanceSigDigits[0] = TFPropMgr.instance().getConfig(null).getSignificantDigits(TFProperties.DEFAULT_DELTA_T_DIGITS);
                  sd=(type ==REFLECTANCE)?reflectanceSigDigits[0]: transmittanceSigDigits[0];
                  break;
          case Psi    :
              case ElliDerivConstants.Psi :
                  if (type == REFLECTANCE  && reflectanceSigDigits[1]== -1) reflectanceSigDigits[1] = TFPropMgr.instance().getConfig(null).getSignificantDigits(TFProperties.DEFAULT_PSI_DIGITS);
                      else if (type == TRANSMITTANCE  && transmittanceSigDigits[1]== -1) transmittanceSigDigits[1] = TFPropMgr.instance().getConfig(null).getSignificantDigits(TFProperties.DEFAULT_PSI_T_DIGITS);
                  sd=(type ==REFLECTANCE) ?reflectanceSigDigits[1]: transmittanceSigDigits[1];
                  break;
          case CosDelta :
              case ElliDerivConstants.Cos :
                  if (type == REFLECTANCE  && reflectanceSigDigits[2]== -1) reflectanceSigDigits[2] = TFPropMgr.instance().getConfig(null).getSignificantDigits(TFProperties.DEFAULT_COSDELTA_DIGITS);
                      else if (type == TRANSMITTANCE  && transmittanceSigDigits[2]== -1) transmittanceSigDigits[2] = TFPropMgr.instance().getConfig(null).getSignificantDigits(TFProperties.DEFAULT_COSDELTA_T_DIGITS);
                  sd=(type ==REFLECTANCE) ?reflectanceSigDigits[2]: transmittanceSigDigits[2];
                  break;
          case TanPsi    :
              case ElliDerivConstants.Tan :
                  if (type == REFLECTANCE  && reflectanceSigDigits[3]== -1) reflectanceSigDigits[3] = TFPropMgr.instance().getConfig(null).getSignificantDigits(TFProperties.DEFAULT_TANPSI_DIGITS);
                      else if (type == TRANSMITTANCE  && transmittanceSigDigits[3]== -1) transmittanceSigDigits[3] = TFPropMgr.instance().getConfig(null).getSignificantDigits(TFProperties.DEFAULT_TANPSI_T_DIGITS);
                  sd=(type ==REFLECTANCE) ?reflectanceSigDigits[3]: transmittanceSigDigits[3];
                  break;

          default :
              // Further codes map onto the reflectance digits of the base angles.
              if (i == ElliDerivConstants.Delta_T) sd=getSDigit(Delta, REFLECTANCE);
              else if (i == ElliDerivConstants.Psi_T) sd=getSDigit(Psi, REFLECTANCE);
              else if (i == ElliDerivConstants.Cos_T) sd=getSDigit(CosDelta, REFLECTANCE);
              else if (i == ElliDerivConstants.Tan_T) sd=getSDigit(TanPsi, REFLECTANCE);
              else sd=4;
      }//end switch
      return sd;

  }



  public boolean equals(ElliAngle value)
  {
      boolean rs = false;

      // Exact double comparison, and the half (bidrant) must match too.
      if ((m_cosTan == value.m_cosTan ) && (m_unit == value.m_unit)&& ( bidrant ==value.bidrant))
          rs = true;

      return rs;
  }


  public boolean lessThanEqual(ElliAngle value)
  {
      boolean rs = false;

      // Different units always give false.
      if (m_unit == value.m_unit)
          rs = m_cosTan <= value.m_cosTan;

      return rs;
  }


  public boolean lessThanEqualAbsolute(ElliAngle value)
  {
      boolean rs = false;

      if (m_unit == value.m_unit)
          rs = (Math.abs(m_cosTan) <= Math.abs(value.m_cosTan));

      return rs;
  }

  public boolean lessThanEqual(ElliParameter value)
  {
      boolean rs = false;

      // Unlike the ElliAngle overload, this compares values converted to degrees by getValue2.
      if (m_unit == value.getUnit())
          rs = (getValue2() <= value.getValue2());

      return rs;
  }


  public boolean lessThanEqualAbsolute(ElliParameter value)
  {
      boolean rs = false;

      if (m_unit == value.getUnit())
          rs = Math.abs(getValue2()) <= Math.abs(value.getValue2());

      return rs;
  }


  public String toString()
  {
    // Label is indexed by m_unit, so the raw stored value is printed, e.g. "0.5 CosDelta".
    String str =  new String( getValue() + " " + Label[m_unit]) ;

    return str;
  }

  public Object clone()
  {
      ElliAngle copy = null;

      try
      {
          // The fields are all primitives, so the field copy from super.clone is complete; the
          // exception cannot occur because the class implements Cloneable.
          copy = (ElliAngle)super.clone();
      }
      catch (CloneNotSupportedException ex)
      {}

      return copy;
  }

    public Element exportXML()
    {
        // Create a new element for this object.
        Element p = new Element("ElliParameter");

        // Record the parameter type.
        p.addContent( new Element("parameter_type").setText("ElliAngle") );

        // Export all the information for a parameter.
        p.addContent( new Element("value").setText(String.valueOf(m_cosTan)) );
        // unit and bidrant are written so importXML can restore them; m_type is not exported.
        p.addContent( new Element("unit").setText(String.valueOf(m_unit)) );
        p.addContent( new Element("bidrant").setText(String.valueOf(bidrant)) );

        // Return the XML for this object.
        return p;
    }

    public boolean importXML(Element p)
    {
        boolean bDone = true;

        // Import the parameter information.
        try
        {
            // A parse failure returns false, and fields assigned before it keep their new values.
            m_cosTan = UtilsLeo.stringToDouble( p.getChildTextTrim("value"));
            m_unit = Integer.parseInt(p.getChildTextTrim("unit"));
            bidrant = Integer.parseInt(p.getChildTextTrim("bidrant"));
        }
        catch (Exception e)
        {
            bDone = false;
        }

        return bDone;
    }

}
