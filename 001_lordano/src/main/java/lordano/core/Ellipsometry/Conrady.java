/*
 * Models a material whose refractive index follows n = A + B/λ + C/λ^3.5 with zero extinction,
 * built on ParamMaterialBase. The three coefficients are Parameter objects. calcIndex evaluates
 * the formula at a wavelength converted to the material's current unit, and calOC wraps the result
 * as optical constants. Parameters can be reached by index (A, B, C), by name for error
 * propagation, or through their calculate flags for fitting. Text and XML export and import first
 * let the superclass handle its part, then write or read the three coefficients.
 */
package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class Conrady
  extends ParamMaterialBase
  implements Cloneable
{
  private  static Category logger = Category.getInstance("lordano.core.Ellipsometry.Conrady");
  /**
   * Loaded once when the class initializes and shared by every instance through getFormulaImage.
   */
  private static ImageIcon formulaImage = Handler.instance().getImage("Conrady.gif");
  static final long serialVersionUID = 6059974783093788697L;

  /**
   * Indices used by getParameter and changeParameter and into ParameterNames, so they must stay
   * 0..2.
   */
  public final static int A = 0;
  public final static int B = 1;
  public final static int C = 2;



  public static String[] ParameterNames = new String[]
     {
         "A", "B", "C"
     };



  /**
   * Replaced whole by changeParameter and deep-copied by clone.
   */
  protected Parameter m_a, m_b, m_c;

  public Conrady()
  {
    // With B = C = 0 the index is 1.0 at every wavelength.
    this(Wavelength.MICRON,1.0,0,0);
  }

  public  Conrady(int unit, double a, double b, double c)
  {
    // For the five known units, setUnit at the end overwrites the digits set here for A and B; C
    // keeps 4 because setUnit never changes it.
    m_a = new Parameter(ParameterNames[A],a);
    m_a.setSignDigit(3);
    m_b = new Parameter(ParameterNames[B],b);
    m_b.setSignDigit(4);
    m_c = new Parameter(ParameterNames[C],c);
    m_c.setSignDigit(4);

    // Called last because it changes digits on m_a and m_b, which must already exist.
    setUnit(unit);
  }

  public void setUnit(int unit)
  {
    // Significant digits of A and B depend on the wavelength unit.
    switch(unit)
    {
      case Wavelength.ANGSTROM :
          m_a.setSignDigit(1);
          m_b.setSignDigit(1);
        break;

      case Wavelength.NM :
          m_a.setSignDigit(2);
          m_b.setSignDigit(3);
        break;

      case Wavelength.MICRON :
          m_a.setSignDigit(4);
          m_b.setSignDigit(5);
        break;

      case Wavelength.EV :
          m_a.setSignDigit(3);
          m_b.setSignDigit(2);
        break;

      case Wavelength.INV_CM :
          m_a.setSignDigit(1);
          m_b.setSignDigit(1);
        break;

    }
    // For a unit code outside the switch, the digits of A and B stay as they were and the unit is
    // still passed on; calcIndex later reads it back through getUnit.
    super.setUnit(unit);
  }



  /**
   * Adds each named parameter's contribution into PsiError, which getPropagatedError updates in
   * place. PName and PError pair up by index, so PError must be at least as long as PName. Names
   * other than A, B or C are skipped.
   */
  public double[] getAggregateError(String[] PName, double[] PError, Wavelength lambda, int Unit)
  {
      int i,lpar;
      lpar= PName.length;
    double[] PsiError = {0,0};  /* propagated error */

    // Computed once at lambda and shared by every propagation call in the loop.
    OptCnst oc = calOC(lambda);

    for(i=0;i<lpar;i++)
    {
            if ( PName[i].equals(m_a.getName()) )
                super.getPropagatedError(PsiError ,m_a ,PError[i], Unit, lambda , oc );
            else
            if ( PName[i].equals(m_b.getName()) )
                super.getPropagatedError(PsiError ,m_b ,PError[i], Unit, lambda , oc );
            else
            if ( PName[i].equals(m_c.getName()) )
                super.getPropagatedError(PsiError ,m_c ,PError[i], Unit, lambda , oc );


    }
    return PsiError;
  }



  /*
  ========================================================================
  Return the i-th parameter's name.
  ========================================================================
   */
    public String getParameterName(int i,int index){
    // For i outside 0..2 the result is the empty string; index is not used.
    String pname = "";
    if (i >= 0 && i < ParameterNames.length)
        pname = ParameterNames[i];
    return pname;
    }


    public Parameter getParameter(int which, int i)
    {
        // Stays null when which is outside 0..2; the second argument is not used.
        Parameter rt = null;
        switch(which)
        {
      case A: rt = m_a; break;
      case B: rt = m_b; break;
      case C: rt = m_c; break;
        }
        return rt;
    }

  public String getDisplayValue(int i,int id) {
    // i must be 0..2, because getParameter returns null otherwise.
    Parameter p=getParameter(i,0);
    return p.getDisplayValue();
  }

  public ImageIcon getFormulaImage() {
    return formulaImage;
  }


  public String getMaterialType()
  {
    return "Conrady";
  }

private double calcIndex(Wavelength lambda)
  {
        double result = 0;
        // The coefficients depend on the unit, so the wavelength is expressed in the unit they
        // were set for. Example: A=1.5, B=0.01, C=0 at λ=0.5 gives n = 1.5 + 0.01/0.5 = 1.52.
        double l = lambda.getValue(getUnit());

        result = m_a.getValue() + m_b.getValue() / l+ m_c.getValue() / Math.pow(l, 3.5);
    return result;
  }


  public OptCnst calOC(Wavelength lambda)
  {
    double n = calcIndex(lambda);
    // Extinction is fixed at zero, matching isDielectric.
    double k = 0;

    return new OptCnst(OptCnst.RI_O, n, k);
  }

  protected Collection getAllParameters()
  {
    // appendDisplayedOC may add entries after A, B, C, so the list can grow past its initial
    // capacity of three.
    ArrayList l = new ArrayList(3);

    l.add(m_a);
    l.add(m_b);
    l.add(m_c);
    super.appendDisplayedOC(l);

    return l;
  }


    /*
  ========================================================================
  Return an enumeration listing all the parameters associated with a Conrady
  object.
  ========================================================================
   */
  public java.util.Enumeration parameters()
  {
      // Includes anything the superclass appended, so it can hold more entries than
      // getNumParameters reports.
      return Collections.enumeration(getAllParameters());
  }


  /*
  ========================================================================
  Return the number of parameters associated with a Conrady material.
  ========================================================================
   */
  public int getNumParameters()
  {
      // Counts only A, B and C.
      return ParameterNames.length;
  }




    /*
  ========================================================================
  Change the i-th parameter for a Conrady material.
  ========================================================================
   */
  public boolean changeParameter( Parameter p, int i )
  {
      // Returns true in every case. A negative or too-large i matches no case and leaves the
      // fields unchanged.
      boolean bDone = true;

      // Replace the parameter with the new one.
      if ( i < getNumParameters() )
          switch (i)
          {
              case A :
                  m_a = p;
                  break;
              case B :
                  m_b = p;
                  break;
              case C :
                  m_c = p;
                  break;
          }

      return bDone;
  }



  /*
  ========================================================================
  A Conrady material is always treated as a dielectric.
  ========================================================================
   */
  public boolean isDielectric()
  {
      return true;
  }


  /*
  ========================================================================
  Are there any fitted or calculated parameters for a Conrady material?
  ========================================================================
   */
  public boolean hasCalcParameters()
  {
    return m_a.isCalculate() ||  m_b.isCalculate() ||  m_c.isCalculate();
  }





    /*
  ========================================================================
  Return an array list with all the fit or calc parameters for a Conrady
  object.
  ========================================================================
   */
  public java.util.ArrayList getCalcParameters()
  {
      // Get all the fit parameters for this layer.
      java.util.ArrayList fitp = new java.util.ArrayList();

      // Flagged parameters are added in the order A, B, C.
      if ( m_a.isCalculate() )
          fitp.add( m_a );
      if ( m_b.isCalculate() )
          fitp.add( m_b );
      if ( m_c.isCalculate() )
          fitp.add( m_c );

      return fitp;

  }

  /*
  ========================================================================
  Clone a Conrady object, including copies of its parameters.
  ========================================================================
   */
  public Object clone() throws CloneNotSupportedException
  {
    // super.clone copies the references; cloning each Parameter keeps edits to the copy from
    // reaching the original.
    Conrady cr = (Conrady)super.clone();
    cr.m_a = (Parameter)m_a.clone();
    cr.m_b = (Parameter)m_b.clone();
    cr.m_c = (Parameter)m_c.clone();
    return cr;
  }



   /*
  ========================================================================
  Append all the material's parameters to a text export buffer.
  ========================================================================
   */
  public void exportText( StringBuffer anExport )
  {
    // After the superclass fields come name=value pairs, each followed by Constants.SEPARATOR;
    // importText reads them back by the same stripped names.
    super.exportText(anExport);

        // Put all the parameters in the output.
    anExport.append(m_a.getStrippedName());
    anExport.append('=');
    anExport.append(m_a.getDisplayValue());
    anExport.append(Constants.SEPARATOR);

    anExport.append(m_b.getStrippedName());

    anExport.append('=');
    anExport.append(m_b.getDisplayValue());
    anExport.append(Constants.SEPARATOR);

    anExport.append(m_c.getStrippedName());
    anExport.append('=');
    anExport.append(m_c.getDisplayValue());
    anExport.append(Constants.SEPARATOR);
  }

  /*
  ========================================================================
  Import all the parameters that control a Conrady material.
  ========================================================================
  */
 public boolean importText(java.util.Properties ht)
 {
   boolean rc=true;

   try
   {
    super.importText(ht);
    // An exception here or in the superclass import makes the method return false, and parameters
    // set before the failure keep their new values.
    m_a.setValue(UtilsLeo.stringToDouble(ht.getProperty(m_a.getStrippedName())));
    m_b.setValue(UtilsLeo.stringToDouble(ht.getProperty(m_b.getStrippedName())));
    m_c.setValue(UtilsLeo.stringToDouble(ht.getProperty(m_c.getStrippedName())));
   }
   catch (Exception e)
   {
    rc=false;
    logger.error("Problem import text data for Cauchy material",e);
   }

   return rc;
 }

 /*
 ========================================================================
 Export this object as an XML document.
 ========================================================================
  */
  public Element exportXML()
  {
      // Get the XML element for the material and then add this objects
      // attributes / parameters to it.
      Element element = super.exportXML();

      // importXML matches these children back by parameter name.
      element.addContent( m_a.exportXML() );
      element.addContent( m_b.exportXML() );
      element.addContent( m_c.exportXML() );

      // Return the XML for this object.
      return element;
  }


   public boolean importXML(Element element)
  {
      // Import the information set by the superclass.
      boolean bDone = super.importXML(element);

      // Make sure we can get some parameters.
      java.util.List parameters = element.getChildren("parameter");
      if ( (parameters != null) && !parameters.isEmpty() )
      {
          try
          {
              // Each "parameter" child is matched by its trimmed text against the three names;
              // children that match none are ignored.
              java.util.Iterator itor = parameters.iterator();
              String sName;
              Element eparm = null;
              while (itor.hasNext())
              {

                  eparm =  (Element)itor.next();
                  sName = eparm.getTextTrim();

                  if ( sName.equals(m_a.getName()) )
                      m_a.importXML(eparm);
                  else if ( sName.equals(m_b.getName()) )
                      m_b.importXML(eparm);
                  else if ( sName.equals(m_c.getName()) )
                      m_c.importXML(eparm);
              }
          }
          catch (Exception e)
          {
              // The result becomes false even when the superclass import succeeded, and parameters
              // imported before the exception stay changed.
              bDone = false;
              logger.error("Problem importing...",e);
          }
      }

      return bDone;
  }



}
