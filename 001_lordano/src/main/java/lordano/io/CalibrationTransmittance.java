/*
 * Builds a transmittance calibration table from a recipe document and one measured spectrum,
 * reusing the parent's storage, dark-current and correction code. setCalibration reads the pixel
 * group, integration time and an evenly spaced wavelength grid. It maps each grid wavelength to a
 * pixel of the ascending pixelWl array and stores one point per grid wavelength with that pixel's
 * count and a reference transmittance.
 */
package lordano.io;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;

import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;

public class CalibrationTransmittance extends CalibrationReflectance 
{
  private static Category logger = Category.getInstance("lordano.io.CalibrationReflectance");


/**
 * Passing TRANSMITTANCE makes load and save use the calibration.trm path.
 */
public CalibrationTransmittance( boolean load)
{ super(load, TRANSMITTANCE);
}

public boolean setCalibration( Document doc, float[] values, double[] pixelWl)
{
 m_data=new ArrayList();
String  stackName=null;

Element e_stack= doc.getRootElement().getChild("filmstack");

 // The filmstack element is optional; without it no reference generator is built.
 if(e_stack!=null) 
   stackName= e_stack.getChildTextTrim("name"); 


 int resolution=1;
 String  sres= doc.getRootElement().getChild("measurement").getChild("mes_conditions").getChildTextTrim("pixel_group"); 
 // Unlike the parent, an unparsable pixel_group fails the calibration rather than keeping 1.
 try{resolution=Integer.parseInt(sres);}catch(NumberFormatException ne){logger.error("Problem parsing number of pixels in the XML recipe",ne);return false;}

 int integrationTimeMsec=0; // zero means "not defined"
 String tInt= doc.getRootElement().getChild("measurement").getChild("mes_conditions").getChildTextTrim("integration_time"); 

  if(tInt!=null && UtilsLeo.isIntegerString(tInt))
   {try{integrationTimeMsec=Integer.parseInt(tInt);} catch(NumberFormatException ne){}
    logger.info("Calibration Integration time= "+integrationTimeMsec);
   }
  else {logger.error("Integration time is not defined correctly = "+tInt);
          return false;
       }

Element variable=null;
variable= doc.getRootElement().getChild("measurement").getChild("spec").getChild("variable");
double wl_min=UtilsLeo.stringToDouble(variable.getChildTextTrim("min"));
double wl_max=UtilsLeo.stringToDouble(variable.getChildTextTrim("max")); 
int npoints=(int)UtilsLeo.stringToDouble(variable.getChildTextTrim("points")); 
// Grid step: min 400, max 800 and points 5 give 100, so the wavelengths run 400, 500 up to 800.
double dwl=(wl_max-wl_min)/(npoints-1);
double wl_nm;
double transmittance;
int index;
ReflectanceCalibPt pt;
// Kept so setDarkCurrent reads dark values from the same pixels in grid order.
pixelIndices=new  int[npoints];


ReferenceGenerator ref=null;

if(stackName!=null)
{
  try{ref=new ReferenceGenerator(stackName);}
  catch(LordaNoException e){ logger.error("Problem creating  ReferenceGenerator",e);return false;}    
}

// Reference used for every point when no film stack is named.
transmittance=100;
for(int i=0;i<npoints;i++)
{
 wl_nm=wl_min+dwl*i;
//find index of closest wl in wlArray
 index=Arrays.binarySearch(pixelWl,wl_nm);
 // For example, pixelWl {400.2, 400.7} and wl 400.5 give -2 from binarySearch, so index 1.
 if(index<0) index=-(index+1); // insertion point when there is no exact match
 if(index>=pixelWl.length) index=pixelWl.length-1; // beyond the last pixel: use the last one
 pixelIndices[i]=index;
 if(ref!=null) transmittance=ref.transmittanceAt(wl_nm);
 pt=new ReflectanceCalibPt(wl_nm, values[index], transmittance);
 pt.setParameter(CalibrationPt.INTEGRATION_TIME, integrationTimeMsec);
 pt.setParameter(CalibrationPt.RESOLUTION, resolution);
 m_data.add(pt);
 }

return true;

}

}
