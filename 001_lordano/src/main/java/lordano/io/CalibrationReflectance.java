package lordano.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Store.DbManager;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.TableSearch;
import lordano.utils.UtilsLeo;

/**
 * Calibration table of ReflectanceCalibPt objects, one per wavelength on the recipe's even grid,
 * in ascending wavelength order. mode only selects which file is saved or loaded.
 */
public class CalibrationReflectance implements Calibrator
{
  private static Category logger = Category.getInstance("lordano.io.CalibrationReflectance");

protected static  String pathR=System.getProperty("user.dir")+File.separator+"db"+File.separator+"calibration.rfl";
protected static  String pathT=System.getProperty("user.dir")+File.separator+"db"+File.separator+"calibration.trm";
protected ArrayList m_data; //array of CalibrationPt (or ReflectanceCalibPt) objects
TableSearch tableSearch;
int defaultCount=25;
/**
 * Pixel index used for each entry of m_data, in the same order. setDarkCurrent relies on
 * setCalibration having filled it.
 */
int[] pixelIndices;
private int mode; public static final  int REFLECTANCE=0;public static final  int TRANSMITTANCE=1;

 class ReferenceGenerator  //generates refference values from the filmstack
  {
    FilmStack filmStack; 

    /**
     * Shows a popup and throws if the named filmstack is not in the database.
     */
    ReferenceGenerator(String stackName) throws LordaNoException
    { 
     if( !loadFilmStack(stackName)) 
        {
          Handler.instance().popMessage(new String[]{"There is a problem with selected calibration recipe:","Reference sample filmstack- "+stackName+" - is not in the database",
                                                     "Please check the recipe and correct the filmstack name","Please repeat calibration after correction"},
                                                     "Problem locating a filmstack record","error");
          throw new LordaNoException("Reference Generator","Reference Filmstack was not found","Calibration aborted");
        }
   }

    private boolean loadFilmStack( String p_name)
     {
      boolean ret=true;
      Object it=DbManager.instance().getItem("Filmstack",p_name);
       if(it!=null) filmStack=(FilmStack)it;
       else ret=false;
      return ret;
     }

  /**
   * Evaluated at normal incidence (0 degrees), p-polarised result.
   */
  double reflectanceAt(double wl_nm)
    { FilmStack.Results results=new FilmStack.Results();
      filmStack.evaluate(results, new Wavelength(Wavelength.NM, wl_nm),new Angle(Angle.DEG, 0.0) );
      return results.getReflectance_p();
    }

   double transmittanceAt(double wl_nm)
    { FilmStack.Results results=new FilmStack.Results();
      filmStack.evaluate(results, new Wavelength(Wavelength.NM, wl_nm),new Angle(Angle.DEG, 0.0) );
      return results.getTransmittance_p();
    }

}


public CalibrationReflectance( boolean load)
{ mode=REFLECTANCE;
  if(load)loadCalibration();
}

public CalibrationReflectance( boolean load, int mode )
{ this.mode=mode;
  if(load)loadCalibration(); 
}

public boolean hasCalibration()
{
 return (m_data!=null && !m_data.isEmpty());
}


/**
 * Writes the whole list with Java serialization, so only compatible class definitions can read it
 * back. Returns false only when m_data is null; an empty list is still written.
 */
public boolean saveCalibration()
{
boolean ret=true;
if(m_data==null) {Handler.instance().popMessage(new String[]{"There is NO calibration data to save","Please do calibration first","And try again"},"No calibration data","warning");return false;}
 File file;

 if(mode==REFLECTANCE) file=new File(pathR);
 else  file=new File(pathT);
 try
 {
  FileOutputStream fout=new FileOutputStream(file);
  try{
  ObjectOutputStream fst=new ObjectOutputStream(fout);
  fst.writeObject(m_data);
  fst.flush();
  }
  finally{ fout.close(); }
 }
 catch(FileNotFoundException e)
 {
   logger.error("Problem saving calibration",e);
  ret=false;
 }
 catch(IOException e)
 {  
   logger.error("Problem saving calibration",e);
  ret=false;
 }

 return ret;
}

public boolean loadCalibration()
{
boolean ret=true;
File file;
if(mode==REFLECTANCE) file=new File(pathR);
else  file= new File(pathT);
// A missing file gives a popup and false, and m_data is left unchanged.
if(!file.exists()){ Handler.instance().popMessage(new String[]{"Unable to load","No calibration file found",null},"No File found", "warning"); return false;}
try
{
 FileInputStream fin=new FileInputStream(file);
 try{
 ObjectInputStream ois=new ObjectInputStream(fin);
 m_data= (ArrayList)ois.readObject();
 }
 finally{ fin.close(); }
}
catch(FileNotFoundException e)
 {
  logger.error("Calibration file is not found- cannot load",e);
  ret=false;
 }
catch(IOException e)
 {  
   logger.error("Problem loading calibration",e);
  ret=false;
 }
 catch(ClassNotFoundException ce)
   { logger.error("Class loading problem- this should never happen",ce);
     ret=false;
   }

return ret;
}

public boolean setCalibration( Document doc, float[] values, double[] pixelWl)
{
 // Reset before any check, so an early false return leaves an empty table and hasCalibration()
 // false.
 m_data=new ArrayList();

 String stackName=doc.getRootElement().getChild("filmstack").getChildTextTrim("name"); 
 ReferenceGenerator ref;
 try{ref=new ReferenceGenerator(stackName);}
 catch(LordaNoException e){ logger.error("Problem creating  ReferenceGenerator",e);return false;}    

 int resolution=1;
 String  sres= doc.getRootElement().getChild("measurement").getChild("mes_conditions").getChildTextTrim("pixel_group"); 
 // A non-numeric pixel_group keeps the default of 1.
 try{resolution=Integer.parseInt(sres);}catch(NumberFormatException ne){}

 int integrationTimeMsec=0; // zero means "not defined"
 String tInt= doc.getRootElement().getChild("measurement").getChild("mes_conditions").getChildTextTrim("integration_time"); 
  if(tInt!=null && UtilsLeo.isIntegerString(tInt))
   {try{integrationTimeMsec=Integer.parseInt(tInt);} catch(NumberFormatException ne){}
    logger.info("Calibration Integration time= "+integrationTimeMsec);
   }
  else {logger.info("Integration time is not defined correctly = "+tInt);
          return false;
       }
Element variable=null;
variable= doc.getRootElement().getChild("measurement").getChild("spec").getChild("variable");
double wl_min=UtilsLeo.stringToDouble(variable.getChildTextTrim("min"));
double wl_max=UtilsLeo.stringToDouble(variable.getChildTextTrim("max")); 
int npoints=(int)UtilsLeo.stringToDouble(variable.getChildTextTrim("points")); 
// points must be at least 2. For example, min 400, max 800, points 5 gives dwl 100 and the grid
// 400, 500, 600, 700, 800.
double dwl=(wl_max-wl_min)/(npoints-1);
double wl_nm;
double rVal;
int index;
ReflectanceCalibPt pt;
pixelIndices=new  int[npoints];

for(int i=0;i<npoints;i++)
{
 wl_nm=wl_min+dwl*i;
//find index of closest wl in wlArray
 index=Arrays.binarySearch(pixelWl,wl_nm);
 if(index<0) index=-(index+1); // insertion point when there is no exact match
 if(index>=pixelWl.length) index=pixelWl.length-1; // beyond the last pixel: use the last one
 pixelIndices[i]=index;
 rVal=ref.reflectanceAt(wl_nm);
  pt=new ReflectanceCalibPt(wl_nm, values[index], rVal);
   pt.setParameter(CalibrationPt.INTEGRATION_TIME, integrationTimeMsec);
   pt.setParameter(CalibrationPt.RESOLUTION, resolution);
   m_data.add(pt);
 }

return true;

}

/**
 * Assigns dark counts to m_data entries in order via pixelIndices, so it must follow
 * setCalibration on the same pixel layout.
 */
public boolean setDarkCurrent( Document doc, float[] values)
{
 int averaging=1;
 String  sres= doc.getRootElement().getChild("measurement").getChild("mes_conditions").getChildTextTrim("pixel_group"); 
 try{averaging=Integer.parseInt(sres);}catch(NumberFormatException ne){} //=1 is the default
 int npoints=pixelIndices.length;
 int index;
 Iterator it=m_data.iterator();
 for(int i=0;i<npoints;i++)
 {
 index=pixelIndices[i];
  ReflectanceCalibPt rpt=(ReflectanceCalibPt)it.next();
  rpt.setDarkCount( values[index]);
 }
 return true;
}

public List getCalibrationData()
{
 return m_data;
}

/**
 * TableSearch is built at each call on the m_data present then, so a new calibration is searched
 * anew. waveLengths and values must be the same, non-zero length.
 */
public double[] getCorrectedData( double[] waveLengths, float[] values, int integrationTime)
{
  tableSearch=new TableSearch(m_data);
  int nel=waveLengths.length;
  double[] result=new double[nel]; 
  // A single probe point is reused and overwritten for every element.
  ReflectanceCalibPt pt=new ReflectanceCalibPt(waveLengths[0],values[0],0);
  int ret;
  for(int i=0;i<nel;i++)
  { 
   pt.p_count=values[i];
   pt.wl_nm=waveLengths[i];
   ret=tableSearch.search(pt);
   result[i]=correctedValue( ret, values[i], waveLengths[i], pt, integrationTime);
  } 
  return result;
}

/**
   returns corrected reflectance or transmittance value from the base calibration table
   if wl_nm is 
    - outside(to the left from the beginning)-returns the value from the element of the table
      with the index 0;
    - inside the range- linear interpolation is used to find value
    - outside(to the rigth from the end)- the value from the last element is returned
    IMPORTANT - the base table is of the ReflectanceCalibPt objects and it should be sorted 
    in wl_nm order - i.e. the same order as the result of the search- this is a design assumption
    "Index" is an index found via TableSearch(either inaccurate or accurate)
 */
private double correctedValue( int index, float p_count, double wl_nm, ReflectanceCalibPt pt, int integrationTime )
{
// Interpolation example: entries at 500 nm (r 0.4) and 510 nm (r 0.5), wl 503 gives 0.4 + 0.1*3/10
// = 0.43; the reference count and the dark count are interpolated the same way.
double ret=0L; 
 ReflectanceCalibPt hpt=null;
 if(index<0)
  {
    hpt=(ReflectanceCalibPt)m_data.get(0);
    ret=hpt.getCorrectedMeasurement(p_count,integrationTime);
  }
 else 
 {
  hpt=(ReflectanceCalibPt)m_data.get(index);
  // Works on copies of the table entries.
  hpt=(ReflectanceCalibPt)hpt.clone();
  if(hpt.equalsWl(wl_nm) || (index+1)==m_data.size()) //accurate search result or the last data point
   ret=hpt.getCorrectedMeasurement(p_count,integrationTime);
  else 
   {
   ReflectanceCalibPt hpt_next=(ReflectanceCalibPt) ((ReflectanceCalibPt)m_data.get(index+1)).clone();
   double delta_wl=hpt_next.wl_nm-hpt.wl_nm;
   pt.r_fraction=hpt.r_fraction+(hpt_next.r_fraction-hpt.r_fraction)*(wl_nm-hpt.wl_nm)/delta_wl;
   // r_fraction, the reference count and the dark count are interpolated; integration time is
   // taken from the left entry.
   pt.p_count=(float)(hpt.p_count+(hpt_next.p_count-hpt.p_count)*(wl_nm-hpt.wl_nm)/delta_wl);
   pt.setParameter(CalibrationPt.INTEGRATION_TIME, (int)hpt.getValue(CalibrationPt.INTEGRATION_TIME));//use integration time from the left
   pt.setDarkCount((float)(hpt.darkCount+(hpt_next.darkCount-hpt.darkCount)*(wl_nm-hpt.wl_nm)/delta_wl)); 
   ret=pt.getCorrectedMeasurement(p_count,integrationTime);
   }
  } 
  return ret;  
}


}
