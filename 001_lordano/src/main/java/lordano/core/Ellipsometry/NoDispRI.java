/*
 * Holds a material whose complex index of refraction is the same at every wavelength, as
 * Parameters n and k. Each Parameter carries the other component as its value2. Both share a unit
 * that calOC passes to OptCnst as the convention, so one setUnit call changes how both values are
 * read.
 */
package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import lordano.core.Math.Parameter;

/**
Class to support the no dispersion index of refraction
*/
public class NoDispRI extends Material implements NoDispInter {

  static final long serialVersionUID = -8554285594212167587L;

  private Parameter m_n, m_k;

  public NoDispRI()
  {
    this(1.0, 0.0);
  }

  public NoDispRI(double n, double k)
  {
    m_n = new Parameter("n", n);
    m_n.setValue2(-Math.abs(k));
    m_n.setVariableType("OptCnst");

    // k is stored as -|k| and mirrored in m_n's value2; later setK calls change neither its sign
    // nor that value2.
    m_k = new Parameter("k", -Math.abs(k));
    m_k.setValue2(n);
    m_k.setVariableType("OptCnst");

    m_k.setUnit(OptCnst.RI_P);
    m_n.setUnit(OptCnst.RI_P);
  }

  public NoDispRI(OptCnst oc)
  {
    // Reads the RI_P parts of oc, whose imaginary part the other constructor then makes
    // non-positive.
    this(oc.getValue1(OptCnst.RI_P), oc.getValue2(OptCnst.RI_P));
  }


  public String getMaterialType()
  { return "No Dispersion RI"; }
  /**
   Returns the index of refraction parameter
   @return the index of refraction
  */
  public Parameter getN()
  { return m_n; }
  public Parameter getK()
  { return m_k; }

  public void setUnit(int unit)
  {
     m_n.setUnit(unit);
     m_k.setUnit(unit);
  }
  public int getUnit()
  {
     // Only m_n's unit is read, here and in calOC; setUnit keeps the two units in step.
     return m_n.getUnit();
  }

  public Object clone() throws CloneNotSupportedException
  {
    NoDispRI copy = (NoDispRI) super.clone();
    copy.m_n = (Parameter)m_n.clone();
    copy.m_k = (Parameter)m_k.clone();
    return copy;
  }

   public OptCnst calOC(Wavelength w)
   {  // ignore wavelength argument
     // For unit RI_P with n = 2 and k = -0.1, OptCnst stores re = 4 - 0.01 = 3.99 and im =
     // 2*2*(-0.1) = -0.4. A unit outside DC_P to RI_O makes OptCnst throw
     // IllegalArgumentException.
     return new OptCnst(m_n.getUnit(), m_n.getValue(), m_k.getValue());
   }

   public void setN(double n)
   {
     m_n.setValue(n);
   }

   public void setK(double k)
   {
     m_k.setValue(k);
   }

   public Wavelength getMinWavelength()
   {
     return new Wavelength(Wavelength.ANGSTROM, Double.MIN_VALUE);
   }

   public Wavelength getMaxWavelength()
   {
     return new Wavelength(Wavelength.ANGSTROM, Double.MAX_VALUE);
   }


   public Enumeration parameters()
   {
      Vector v = new Vector(2);
      v.addElement(m_n);
      v.addElement(m_k);
      return v.elements();
   }

   public int getNumParameters()
   {  return 2;  }

   public boolean changeParameter(Parameter param, int pnum)
   {
       boolean changed = true;
       if (pnum < getNumParameters())
         if (pnum == 0)
           m_n = param;
         else if (pnum == 1)
           m_k = param;
       return changed;
   }

   public Parameter getParameter(int pnum, int parameterType)
   {
       Parameter parm = null;
       // parameterType is not used; an index other than 0 or 1 gives null.
       if (pnum < getNumParameters())
         if (pnum == 0)
           parm = m_n;
         else if (pnum == 1)
           parm = m_k;
       return parm;
   }

   /**
      Does this material have can calulated parameters i.e. varried by another
    parameter
      @return true if has can be calculated parameters
   */
   public boolean hasCalcParameters()
   {
      boolean r;
      if (m_n.isCalculate() || m_k.isCalculate())
        r = true;
      else
        r = false;
      return r;
   }

  /**
     Returns a list of the Parameters which can be calculated.
  */
  public ArrayList getCalcParameters()
  {
     ArrayList pArray = new ArrayList();
     if (m_n.isCalculate())
       pArray.add(m_n);
     if (m_k.isCalculate())
       pArray.add(m_k);
     return pArray;
  }

  public boolean equals(Material m)
  {
      boolean r = super.equals(m);
      if (r)
      { // only if the base comparison matches check parameters
        // The Parameters are compared by reference with ==, and m is cast to NoDispRI once the
        // base comparison passes.
        r = ((m_k == ((NoDispRI)m).m_k) && (m_n == ((NoDispRI)m).m_n));
      }
      return r;
  }
}
