package lordano.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;

/**
 * Provides services for storing arbitrary information.
 * During application time several typess if information about
 * the filmstacks, calculations, simulations mesurements need to be kept. This class
 * provideds several methods for storing and accessing those.
 * Each instance of this class will keep all the informations about
 * the project. This Class is designed to be serializable..
 * 
 * Design Issues: this should be made as generic as possible.
 */

public class Cache implements Serializable{    
    
  protected static Category m_cat = Category.getInstance("lordano.utils.Cache");
  private static final long serialVersionUID = -6615041040119312363L;
    
  /** directory in which measurement files are stored */
  public static final String MES_DIR = "mes_dir";
    
  /** directory in which calculation results are stored */
  public static final String RES_DIR = "res_dir";
    
  /** directory in which files with image are saved */
  public static final String IMAGE_DIR = "image_dir";
    
  /** directory for exporting images */
  public static final String IMAGE_EXPORT = "image_export";
    
  /** path to the handel library */
  public static final String BIL_PATH = "bil_path";
 
  /** the path where the measurements used as input
   * for batch calculations are stored */
  public static final String BATCH_MES_DIR = "batch_mes_dir";

  /** the path where the calculation results are stored */
  public static final String CALC_RES_DIR = "calc_results_dir";

  /** string indicating last choosen simulated results color */
  public static final String SIMULATED_SERIES_COLOR = "simulation_color";

  /** string indicating last choosen calculated results color */
  public static final String CALCULATED_SERIES_COLOR = "calculated_color";

  /** string indicating last choosen measured data color */
  public static final String MEASURED_SERIES_COLOR = "measured_color";
    
  /** key for enabling color coding */
  public static final String ENABLE_COLOR_CODING = "enable_color_coding";    

  public static final String COLOR_CODED_WEIGHT = "color_coded_weight";

  /** key for storing reminder for disabling periodic reminder about subscribing*/
  public static final String SUBSCRIPTION_REMINDER = "sub_reminder";

  /** key for storing reminder for disabling display of message reminding to extend data range */
  public static final String DATA_WAVELENGTH_REMINDER = "data_range_reminder";

  public static final String MEAS_TEMPLATE_REMINDER = "meas_template_reminder";

  /** stored measurement template wavelength */
  public static final String MEAS_WAVELENGTH_RANGE = "meas_wavelength_range";

  /** stored measurement template angle values */
  public static final String MEAS_ANGLE_RANGE = "meas_angle_range";
    
  /** This will store simulated spectra sets.
   */
  public static final int SIMULATION = 0;
  /** This will have as key current spectras to be fitted
   */
  public static final int CALCULATION = 1;
  /** This will have as key current error values 
   */
  public static final int ERROR = 2;
  /**	 This will store statistics
   */
  public static final int STATISTICS = 3;
  /**	 This will indicate available filmstacks 
   */
  public static final int FILMSTACK = 4;
  /**	 This will indicate available material files
   */
  public static final int MATERIAL = 5;
  /**	 This will indicate available filmstacks for optimization
   */
  public static final int CALC_FILMSTACK = 6;
  /**	 This will indicate a directory - cached values 
   */
  public static final int DIRECTORY = 7;
  /**	 This will store colors for series
   */
  public static final int COLOR_CODING = 8;
  /** This will store reminders.
   */
  public static final int REMINDERS = 9;
  /**	 This will indicate available templates
   */
  public static final int TEMPLATES = 10;
    
  /**	 This will store dialog sizes
   */
  public static final int DIALOG_SIZES = 11;

  /**
   * Each entry's index must equal the matching int type constant, because types are looked up as
   * KEY_STRING[type].
   */
  public final static String KEY_STRING[] = {
    "SIMULATION",
    "CALCULATION",
    "ERROR",
    "STATISTICS",
    "FILMSTACK",
    "MATERIAL",
    "CALC_FILMSTACK",
    "DIRECTORY",
    "COLOR_CODING",
    "REMINDERS",
    "TEMPLATES",
    "DIALOG_SIZES"
  };
    
  HashMap m_cacheMap= new HashMap(KEY_STRING.length);
  private String m_Projname;
    
  /*
   *  Here the default Hashmap size of 10, 4, 2 is set.
   *  It is reasonable to assume that there might be
   *	 only limited number of stored elements
   */
  Cache(){
    m_cacheMap .put(KEY_STRING[SIMULATION],new HashMap(10));
    m_cacheMap .put(KEY_STRING[ERROR],new HashMap(10));
    m_cacheMap .put(KEY_STRING[CALCULATION],new HashMap(10));
    // TreeMaps with stringComp keep filmstack history sorted by the numeric key prefix. All other
    // types use plain HashMaps.
    m_cacheMap .put(KEY_STRING[FILMSTACK],new TreeMap( new stringComp()));
    m_cacheMap .put(KEY_STRING[CALC_FILMSTACK],new TreeMap( new stringComp()));
    m_cacheMap .put(KEY_STRING[MATERIAL],new HashMap(10));
    m_cacheMap .put(KEY_STRING[STATISTICS],new HashMap(10));
    m_cacheMap .put(KEY_STRING[DIRECTORY],new HashMap(4));
    m_cacheMap .put(KEY_STRING[COLOR_CODING],new HashMap(4));
    m_cacheMap .put(KEY_STRING[REMINDERS], new HashMap(2));
    m_cacheMap .put(KEY_STRING[TEMPLATES], new HashMap(2));
    m_cacheMap .put(KEY_STRING[DIALOG_SIZES], new HashMap());
  }
    
  private Map getTypeMap(int type) throws NoSuchElementException{
    // Only indices 0 to KEY_STRING.length-1 are valid. The public accessors turn this exception
    // into a logged error and a fallback return value.
    if(type<0||type>=KEY_STRING.length ){
      throw new NoSuchElementException("Selected type= "+type+" is Invalid");
    }
    Map retVal= (Map)m_cacheMap.get(KEY_STRING[type]);
    // Recreates a missing group as an empty HashMap. After clearCache with an invalid type,
    // FILMSTACK and CALC_FILMSTACK come back as HashMaps and lose the stringComp ordering.
    if(retVal==null){
      retVal= new HashMap();
      m_cacheMap.put(KEY_STRING[type],retVal);
    }
    return retVal;
  }

  public void updateDefaultInfo(Cache cache) {
    // Only DIALOG_SIZES is merged. Entries from the other cache overwrite equal keys here, and
    // other keys stay.
    Map destMap= (Map)m_cacheMap.get(KEY_STRING[DIALOG_SIZES]);
    if(destMap==null){
      destMap= new HashMap() ;
      m_cacheMap.put(KEY_STRING[DIALOG_SIZES], destMap);
    }
    Map srcMap= (Map)cache.m_cacheMap.get(KEY_STRING[DIALOG_SIZES]);
    for (Iterator iter = srcMap.keySet().iterator(); iter.hasNext();) {
      Object element = iter.next();
      destMap.put(element,srcMap.get(element));
    }
  }
    
  public Cache getDafaultCache(){
    Cache defaultCache= new Cache();
    // The new Cache shares this cache's DIALOG_SIZES map instance, so a change made through either
    // cache shows in both.
    defaultCache.m_cacheMap.put(KEY_STRING[DIALOG_SIZES],
    m_cacheMap.get(KEY_STRING[DIALOG_SIZES])
	    );
    return defaultCache;
  }

  /**
   * Checks if given cached map type is empty.
   *  This method is usefull mainly for the settings
   * for the settings dialog.
   */
    
  public boolean isEmpty(int type){
    Map s=null;
    try{
      s=getTypeMap(type);	
    }catch(NoSuchElementException e){
      m_cat.error("Wrong type "+type +"is selected",e);
      // An invalid type reports false, that is "not empty".
      return false;
    }
    return s.isEmpty();
  }/*isEmpty()*/

  /**
   * Returns list of cached keys of given cached type.
   *  This method is usefull mainly for the settings
   * for the settings dialog.
   */
    
  public Set getList(int type){
    Map s=null;
    try{
      s=getTypeMap(type);	
    }catch(NoSuchElementException e){
      m_cat.error("Wrong type "+type +"is selected",e);
      return null;
    }
    // This is the live key view of the map, so removing from it removes records from the cache.
    return s.keySet();
  }/*getList()*/
    

  /**
   * 	Returns the number of stored values
   */
    
    
  public int getSize(int type){
    Map s=null;
    try{
      s=getTypeMap(type);	
    }catch(NoSuchElementException e){
      m_cat.error("Wrong type "+type +"is selected",e);
      return 0;
    }
	
    return s.size();
  
    }/*getSize()*/
    
  /**
   * 	Returns a record of given type 
   */
    
  public Object getRecord(int type,String class_){
    Map m=null;
    try{
      m=getTypeMap(type);	
    }catch(NoSuchElementException e){
      m_cat.error("Wrong type "+type +"is selected",e);
      return null;
    }
    return m.get(class_);
    }/*getRecord()*/
	
  /**
   * Removes record of the given type and described by keyName from the map.
   * @return Object : returns the removed Object or <CODE>null</CODE> if the key
   * was not found in map.
   */
    
  public Object removeRecord(int type, String key){
    Map s=null;
    Object value=null;
    try{
      s=getTypeMap(type);	
    }catch(NoSuchElementException e){
      m_cat.error("Wrong type "+type +"is selected",e);
      return null;
    }

    if(s!=null){ 
      value=s.remove(key);
    }
    return value;
  }/*removeRecord()*/

  /**
   * 	Puts a record of given type to the cache 
   */
  public void addCacheRecord(int type, String key_ , Object value_)
  {

    Map s=null;
    try{
      s=getTypeMap(type);	
    }catch(NoSuchElementException e){
      // An invalid type is logged and the record is dropped.
      m_cat.error("Wrong type "+type +"is selected",e);
    }
    if(s!=null)
      s.put(key_,value_);
  }/*addCacheRecord()*/
    
  /**
   * 	Sets the name of project name. 
   */
  public void setName(String name_){
    m_Projname=name_;
  }
  /**
   * 	Returns the name of the project 
   */
  public String getName(){
    return m_Projname;
  }
    
    
  public void addFilmstackToHistory(FilmStack flm_){
    //		These should always be valid
    Map TypeMap=null;
    FilmStack oldFlm;
    try{
      TypeMap=	getTypeMap(FILMSTACK);
      // The stored clone is renamed, so the caller's FilmStack keeps its own name and later edits
      // to it do not reach the history.
      oldFlm=(FilmStack) flm_.clone();
      // The int addition runs before the concatenation. With 2 stored stacks and name "Si", the
      // key is "3_Si", which gives stringComp its numeric prefix.
      String newKey= new String(TypeMap.size()+1+"_"+flm_.getName());
      oldFlm.setName(newKey);
      TypeMap.put(newKey,oldFlm);
    }catch(CloneNotSupportedException e){
      m_cat.error("Problem clonning FilmStack",e);
    }catch(NoSuchElementException e1){
      m_cat.error("This should never happened..",e1);
    }
  }
    
  public void addOptFilmstackToHistory(FilmStack flm_){
    //		These should always be valid
    Map TypeMap=null;
    FilmStack oldFlm;
    try{
      TypeMap=	getTypeMap(CALC_FILMSTACK);
      oldFlm=(FilmStack) flm_.clone();
      // Same numbering as addFilmstackToHistory, counted separately within CALC_FILMSTACK.
      String newKey= new String(TypeMap.size()+1+"_"+oldFlm.getName());
      oldFlm.setName(newKey);
      TypeMap.put(newKey,oldFlm);
    }catch(CloneNotSupportedException e){
      m_cat.error("Problem cloning FilmStack",e);
    }catch(NoSuchElementException e1){
      m_cat.error("This should never happened",e1);
    }
  }
    
  /**
   * 	Adds a group of spectra - can be either measurement or simulation 
    */
  public void addSpectra(	HashMap hash,	FilmStack flm,int inputMode, Vector vec, 
			 String title, int noSignDig, String varName, boolean warn){
    // Measurement sets are stored under SIMULATION too. The title is the key, so a set with an
    // existing title replaces the earlier one.
    addCacheRecord((SIMULATION), title,  new SpectraSet(hash,flm,inputMode, vec, title, noSignDig,varName,warn));
  }/*addSpectra()*/

  /**
   * Clears the cache.
   *   Reset the selected type of cached group. 
   * if an invalid type is passed the method will reset the whole cache
   */
    
  public void clearCache(int type) {
    Map s=null;


    try{
      s=getTypeMap(type);	
    }catch(NoSuchElementException e){
      // An invalid type empties the whole cache, including the groups themselves, not just their
      // contents.
      m_cacheMap.clear();
      return;
    }

    s.clear();
  }/*clearCache()*/
    
  /**
   * Orders history keys by the number before the first "_", so "2_Si" sorts before "10_Si", where
   * plain string order would put it after. The FILMSTACK and CALC_FILMSTACK TreeMaps rely on this
   * to list entries in insertion order.
   */
  public class stringComp implements Comparator,Serializable{
    static final long serialVersionUID = 2611019490948555210L;
    public int compare(Object o1_, Object o2_){
      int firstIndex=((String)o1_).indexOf("_");
      int secondIndex=((String)o2_).indexOf("_");
	
      try{
	// Identical strings are equal. Otherwise the key with the greater prefix sorts after, and equal prefixes use string order.
	if( ((String)o1_).equals(o2_))return 0;
	int firstNum=Integer.parseInt(((String)o1_).substring(0,firstIndex));
	int secondNum=Integer.parseInt(((String)o2_).substring(0,secondIndex));
	if(firstNum!=secondNum) return firstNum>secondNum ? 1 : -1;
	return ((String)o1_).compareTo((String)o2_);
      }catch(Exception e){
      }
	
      return 0;
    }/* compare() */

    public boolean equals(Object o) {
      return false;
    }

  }/* stringComp*/
    
  public  final static class SpectraSet implements Serializable{
    static final long serialVersionUID = -3387228832055759935L;	
    private FilmStack m_flm=null;
    private HashMap m_spec=null;
    private String m_name;
    private String m_varName;
    private Vector m_selectParam=null;
    private boolean m_sens;
    private int m_signD, m_varUnit=0;
    protected SpectraSet(	HashMap hash,FilmStack flm,int unit, Vector vec,
			 String title, int noSignDig, String varName, boolean warn){
      m_sens=warn;
      // HashMap.clone and Vector.clone copy only the container, so the spectra and selected
      // parameters stay shared with the caller.
      m_spec=(HashMap)hash.clone();
      m_varName=varName;
      m_name=title;
      m_varUnit=unit;
      m_signD=noSignDig;
      try{
	if(flm!=null)
	  m_flm=(FilmStack)flm.clone();
	// If cloning the filmstack throws, this line is skipped and m_selectParam stays null.
	m_selectParam=(Vector)vec.clone();
      }catch(CloneNotSupportedException e){
	m_cat.error("Problem cloning filmstack",e);

      }
    }	
	
    public String getVarName(){ 
      return m_varName;
    }

    public boolean isSensitivity(){ 
      return m_sens;
    }
	
    public HashMap getSpectra(){
      return m_spec;
    }	
    public FilmStack getFilmstack(){
      return m_flm;
    }	
    public int getUnit(){
      return m_varUnit;
    }	
    public Vector getSelected(){
      return m_selectParam;
    }	
    public String getName(){
      return m_name;
    }
	
    public int getDigit(){
      return m_signD;
    }
	
  }/*SpectraSet*/

  public final static class ResultsSet implements Serializable{
    private static final long serialVersionUID = 734889332194479857L;
    private  FilmStack m_flm;
    private List m_modelData;
    private List m_parameters;
    private double []m_confInt;
    private double[][]m_corr;
    private ElliSpectrum []m_measData;
    private double m_chiSq;

    /**
     * Constructs object
     * 
     * @param spectr
     *            measured spectra.
     * @param vec
     *            modeled data as a list of ElliPts
     * @param flmSt
     *            calculated filmstack
     * @param corrM
     *            correlation matrix
     * @param confIntHand
     *            confidence intervals
     * @param chiSq
     *            chi2 value
     */
    public ResultsSet(ElliSpectrum []spectr, List vec, FilmStack flmSt,
		      double[][]corrM, double[]  confIntHand, double chiSq){
      try{
	int noSpectr=spectr.length;
	m_measData=new ElliSpectrum[noSpectr];
	m_modelData=new Vector(vec.size());
	m_flm=(FilmStack)flmSt.clone();
	// Cloning a double[][] copies only the outer array. The rows stay shared with the caller.
	if(corrM!=null)m_corr=corrM.clone();
	if(confIntHand!=null)m_confInt=confIntHand.clone();
	// Spectra and model points are cloned one by one so the stored result is independent of later
	// fitting. If a clone fails, the fields after it keep their defaults, for example m_chiSq
	// stays 0.
	for(int i=0;i<noSpectr;i++){
	  m_measData[i]=(ElliSpectrum)spectr[i].clone();
	}
	for(int i=0,size = vec.size();i<size;i++){
	  m_modelData.add(((ElliPt)vec.get(i)).clone());
	}
	m_chiSq=chiSq;
      }catch(CloneNotSupportedException e){
	m_cat.error("Problem creating the ResultsSet",e);
      }
    }

    /**
     * Returns the measured data.
     * 
     * @return The measdata value
     */
    public ElliSpectrum[] getMeasdata() { return m_measData ; }

    /**
     * Gets the modeledData. 
     * 
     * @return modeled data as a <CODE>Vector</CODE> of ElliPts
     */
    public List getModelData() {  return m_modelData; }

    /**
     * 
     * @return the calculated spectra, or <CODE>null</CODE> if there are none.
     */
    public ElliSpectrum[] getCalculatedSpectra(){
      ElliSpectrum[] retList=null;
      ElliSpectrum[] allSpectra=getAllSpectra();
      ArrayList tmpList=new ArrayList();
      for(int i=0; i<allSpectra.length;i++){
	// Only spectra whose ID is "calc" are kept.
	if(allSpectra[i].getID().equals("calc")){
	  tmpList.add(allSpectra[i]);
	}
      }
      // When none match, the method returns null, not an empty array.
      if(!tmpList.isEmpty()){
	retList=new ElliSpectrum[tmpList.size()];
	tmpList.toArray(retList);	
      }
      return retList;
    }

    /**
     * 
     * @return Returns the model data consisting of the  Ellipsometry data,
     *         Reflectance Data , Transmittance Data depending on settings stored in
     *         modelData array.
     */
    public ElliSpectrum[] getAllSpectra(){
      ResultsData resData=new ResultsData(m_modelData,m_measData);
      ElliSpectrum []elliData=resData.getElliData();
      ElliSpectrum [] refData=resData.getRefData();
      ElliSpectrum [] transData=resData.getTransData();
            
      // The result concatenates ellipsometry, reflectance and transmittance spectra in that order
      // and skips null groups. For example, 2 ellipsometry, 1 reflectance and no transmittance
      // spectra give length 3, with the reflectance spectrum at index 2.
      int size=0;
      if(elliData != null){
	size=size+elliData.length;
      }
      if(refData != null){
	size=size+refData.length;
      }
      if(transData != null){
	size=size+transData.length;
      }
      ElliSpectrum [] ret=new ElliSpectrum[size];
      if(elliData != null){
	System.arraycopy(elliData,0,ret,0,elliData.length);
	int size2=elliData.length;
	if(refData != null){
	  System.arraycopy(refData,0,ret,size2,refData.length);
	  size2=size2+refData.length;
	}
	if(transData != null){
	  System.arraycopy(transData,0,ret,size2,transData.length);
	}
      }else{ 
	if(refData != null){
	  System.arraycopy(refData,0,ret,0,refData.length);
	  if(transData != null){
	    System.arraycopy(transData,0,ret,refData.length,transData.length);
	  }
	}else{
	  if(transData != null){
	    System.arraycopy(transData,0,ret,0,transData.length);
	  }
	}
      }

      return ret;
    }

    /**
     * Gets the confidence intervals.
     *
     * @return confidence interval to given parameters.
     */
    public double[] getConfInt() { return m_confInt; }
	

    /** Gets correlation matrix
     */
    public double[][] getCorelation(){return m_corr; }
    /**
     * Gets chi2 value
     * 
     * @return chi2
     */
    public double getChi() {  return m_chiSq; }

    /** returns calculated Filmstack*/
    public FilmStack getFilmstack(){
      FilmStack retVal=null;
      try{
	// Each call returns a new clone, so callers cannot change the stored filmstack. The result is
	// null if cloning fails.
	retVal=(FilmStack)m_flm.clone();
      }
      catch(Exception e){
	m_cat.error("Problem cloning filmstack "+
		    "- this should have never happened",e);
      }
      return retVal;
    }
    /**
     * @param parameters The parameters to set.
     */
    public void setParameters(List parameters) {
      this.m_parameters = parameters;
    }
    /**
     * @return Returns the parameters.
     */
    public List getParameters() {
      return m_parameters;
    }
  }

}/*Cache*/
