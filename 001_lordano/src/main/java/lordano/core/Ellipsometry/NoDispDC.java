/*
 * Holds a material whose dielectric constant is the same at every wavelength, kept as two
 * Parameters e1 and e2 in the physics (DC_P) convention. calOC turns their current values into an
 * OptCnst. The parameter methods expose the same two objects as index 0 and 1, so a change made
 * through a returned Parameter shows up in the next calOC.
 */
package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import lordano.core.Math.Parameter;

/**
Class to support the no dispersion DC optical constants
*/
public class NoDispDC extends Material implements NoDispInter {

  static final long serialVersionUID = 9058105963052512371L;

  private Parameter m_e1, m_e2;

  public NoDispDC()
  {
    this(1.0, 0.0);
  }

  public NoDispDC(double e1, double e2)
  {
    m_e1 = new Parameter("e1", e1);
    m_e1.setUnit(OptCnst.DC_P);
    // The sign is forced only here; setK and changeParameter store values as given. For example,
    // NoDispDC(3.0, 0.5) holds e2 = -0.5.
    m_e2 = new Parameter("e2", -Math.abs(e2)); // make e2 negative
    m_e2.setUnit(OptCnst.DC_P);
  }

  public String getMaterialType()
  { return "No Dispersion DC"; }

  /**
   Returns the e1 dielectric constant parameter
   @return the e1 parameter
  */
  public Parameter getE1()
  { return m_e1; }
  public Parameter getE2()
  { return m_e2; }
  /**
   * The n and k accessors hand back the e1 and e2 Parameters themselves, so NoDispInter callers
   * edit the dielectric terms, not an index of refraction.
   */
  public Parameter getN()
  { return m_e1; }
  public Parameter getK()
  { return m_e2; }

  public Object clone() throws CloneNotSupportedException
  {
    // The Parameters are cloned so that editing the copy leaves this material unchanged.
    NoDispDC nddc = (NoDispDC) super.clone();
    nddc.m_e1 = (Parameter)m_e1.clone();
    nddc.m_e2 = (Parameter)m_e2.clone();
    return nddc;
  }

   public OptCnst calOC(Wavelength w)
   {  // ignore wavelength argument
     // With e1 = 3.0 and e2 = -0.5 this stores re 3.0 and im -0.5 unchanged, since DC_P is the
     // form OptCnst keeps internally.
     return new OptCnst(OptCnst.DC_P, m_e1.getValue(), m_e2.getValue());
   }

   public void setN(double n)
   {
     m_e1.setValue(n);
   }

   public void setK(double k)
   {
     m_e2.setValue(k);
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
      v.addElement(m_e1);
      v.addElement(m_e2);
      return v.elements();
   }

   public int getNumParameters()
   {  return 2;  }

   public boolean changeParameter(Parameter param, int pnum)
   {
      boolean changed = true;
      if (pnum < getNumParameters())
        if (pnum == 0)
          m_e1 = param;
        else if (pnum == 1)
          m_e2 = param;
      return changed;
   }

   public Parameter getParameter(int pnum, int parameterType)
   {
      Parameter parm = null;
      if (pnum < getNumParameters())
        if (pnum == 0)
          parm = m_e1;
        else if (pnum == 1)
          parm = m_e2;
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
      if (m_e1.isCalculate() || m_e2.isCalculate())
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
     if (m_e1.isCalculate())
       pArray.add(m_e1);
     if (m_e2.isCalculate())
       pArray.add(m_e2);
     return pArray;
   }
}
