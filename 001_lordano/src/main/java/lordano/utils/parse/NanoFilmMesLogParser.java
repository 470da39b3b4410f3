/*
 * Parses a Nanofilm log, given as one string whose lines are separated by '&', into Delta/Psi
 * spectra, one per region of interest (ROI). parseMesFile first requires l1 or l2 header lines.
 * detectMeasurementType then works out which of angle and wavelength varies, the ROI count and the
 * fixed parameter. parseMesFile builds one spectrum per ROI, and parseLines walks the lines again,
 * adding points to all of them. Problems collect in m_errorList and are shown through Handler
 * after parsing.
 */
package lordano.utils.parse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class NanoFilmMesLogParser implements ParseMesFile {
	/** Logger for this class */
	private static Category logger = Category.getInstance("lordano.utils.parse.NanoFilmMesLogParser");
	//types
	protected static final int UNKNOWN=  0x00;
	/**
	 * detectMeasurementType reuses 1 and 2 as its wavelength-fixed and angle-fixed markers, so MAI
	 * must stay 1 and SE 2; REPEAT_MEASUREMENT equals VASE.
	 */
	protected static final int MAI    =  0x01;
	protected static final int SE     =  0x02;
	protected static final int VASE   =  0x03;
	protected static final int REPEAT_MEASUREMENT=0x03;
	//line header tokens
	protected static final String LEVEL_0 = "l0";
  protected static final String LEVEL_1 = "l1";
  protected static final String LEVEL_2 = "l2";
  protected static final String LEVEL_3 = "l3";
  /**
   * Any line starting with l counts as a header, so a data block ends at the next such line.
   */
  protected static final String LEVEL="l";
  protected static final String WAVELENGTH_VARIATION = "Lambda_Variation";
  protected static final String AOI_VARIATION = "AOI_Variation";
  protected static final String AOI_MIN_STRING= "aoi_start";
  /**
   * Field positions in a whitespace-split data line: field 1 is the wavelength and field 2 the
   * angle, which both AOI_MIN_POS and ANGLE name.
   */
  protected static final int AOI_MIN_POS=2;
  protected static final int AOI_MAX_POS=3;
  protected static final int AOI_STEP_POS=4;
  /**
   * Delta values for n ROI start at field 3 and Psi follows; with n = 2, Delta is in fields 3 and
   * 4 and Psi in fields 5 and 6.
   */
  protected static final int DELTA_OFFSET=3;
  protected static final int WAVELENGTH = 1;
  protected static final int ANGLE = 2;
  
	//Fields & variables
	protected ArrayList m_errorList;
	/**
	 * Set by detectMeasurementType: an Angle for SE and VASE, a Wavelength for MAI, null
	 * otherwise; the same object goes to every ROI spectrum.
	 */
	protected ParameterInter m_fixedParam;
	protected String m_fileString;
	protected Vector m_mesVector;
	protected String mesLines[];
	protected int m_mesType;
	protected boolean m_hasL1;
	protected boolean m_hasL2;
	/**
	 * Number of Delta/Psi column pairs found by getNumberROI in the first header; 0 when the
	 * counts disagree.
	 */
	protected int m_numROI;

	/**
	 * The flags come from a substring search of the whole content: an l1 anywhere wins, and
	 * m_hasL2 is set only when no l1 occurs.
	 */
	public NanoFilmMesLogParser(String fileContent) {
		m_fileString = fileContent;
		m_errorList = new ArrayList();
		m_hasL1 = (m_fileString.indexOf(LEVEL_1)!=-1);
		if(!m_hasL1)
		  m_hasL2 = (m_fileString.indexOf(LEVEL_2)!=-1);
		else 
			m_hasL2 = false;
		//initially type as UNKNOWN
		m_mesType=UNKNOWN;
	}

	public static boolean isValidFormat(String stream) {
		return  stream.startsWith(LEVEL_3) ||
						stream.startsWith(LEVEL_2) ||
						stream.startsWith(LEVEL_1);
	}
  
  /**
   * Checks for l1/l2 lines, builds one spectrum per ROI and parses the
   * '&' separated lines into them. Errors are shown to the user.
   */
	public Vector parseMesFile() {
	  // With neither header kind, only the error is shown and the returned vector stays null.
	  if(!m_hasL1 && !m_hasL2){
	    String str ="Data format problem -cannot find: ";
	    String str1 ="Level 1 or Level 2 lines [starts with  l1 or l2"; 
      m_errorList.add(str);
      m_errorList.add(str1);
	  }
	  if (m_errorList.isEmpty()) {
      mesLines=StringUtils.split(m_fileString, '&');
      // Must run before the spectra are built, since it sets m_numROI, m_mesType and m_fixedParam;
      // errors it adds do not stop parsing.
      detectMeasurementType(mesLines);
      
		  m_mesVector=new Vector(m_numROI);
		  Vector selParam= new Vector(2);
      selParam.add(ElliDerivConstants.DELTA_LBL);
      selParam.add(ElliDerivConstants.PSI_LBL);
      // Each ROI spectrum sits in a one-element array and shares the same selection vector and
      // fixed value. For UNKNOWN no types, fixed value or selection are set.
      for (int i=0; i<m_numROI; i++){
        ElliSpectrum[] spArray = new ElliSpectrum[1];
        spArray[0]=new ElliSpectrum();
        if(m_mesType==MAI){
          spArray[0].setFixedVarType("Wavelength");
          spArray[0].m_type= "Angle";
          spArray[0].setFixedVarValue(m_fixedParam);
          spArray[0].setSelectParam(selParam);
        }else if(m_mesType==SE || m_mesType==VASE){
          spArray[0].setFixedVarType("Angle");
          spArray[0].m_type= "Wavelength";
          spArray[0].setFixedVarValue(m_fixedParam);
          spArray[0].setSelectParam(selParam);
        }
        spArray[0].setID("meas");
        spArray[0].m_valueType = ElliDerivConstants.ELLIPS_LBL;
        
        m_mesVector.add(spArray);
      }
      // A parse failure is thrown, as the other measurement parsers do, so the caller reports it.
      if(!parseLines(mesLines)){
        // Throwing here skips the popup below, so messages already in m_errorList are not shown.
        throw new FileParsingException("Nanofilm log file::Problem parsing data", "NanoFilmMesLogParser::parseLines");
      }
	  }
	  
	  if(!m_errorList.isEmpty()) {
			String[] msg = new String[m_errorList.size()];
			m_errorList.toArray(msg);
			Handler.instance().popMessage(msg, "Problem parsing log file", "error");	
	  }
	  return m_mesVector;
	}
  
  /**
   * Moves i past each header and its data so the loop's own i++ lands on the next header. Any
   * exception, such as a data line with too few fields, resets DataAccumulator and gives false.
   */
  private boolean parseLines(String[] mesLines){
    boolean parsed=true;
    int lnNum=mesLines.length;
    ParameterInter fixedParam=null;
    try{
      for (int i=0; i<lnNum; i++){
        // An l3 line and the line after it form a comment pair, stored in attribute slot 0 of
        // every ROI spectrum, with a ROI mark in slot 5.
        if(mesLines[i].startsWith(LEVEL_3)){
          String tags[] = new String[2];          
          tags[0]=mesLines[i];
          i++; //moving to next line
          tags[1]=mesLines[i];   
          //parse comment that starts with l3:
          String comment = parseComment(tags);
          //populating all roi. Now associated with the comment 
          for (int j=0; j<m_numROI; j++){
            ElliSpectrum.SpecAttribution spectAttr = 
              ((ElliSpectrum[])m_mesVector.get(j))[0].getAttributes();
            spectAttr.setValue(comment, 0);
            //adding ROI mark
            spectAttr.setValue("ROI[ "+String.valueOf(j)+" ]", 5);
          }
        }else if((m_hasL1 && mesLines[i].startsWith(LEVEL_1))
              ||
             (!m_hasL1 && m_hasL2 && mesLines[i].startsWith(LEVEL_2))
            ){
          //move to next line
          i++;
            // fixedParam here is the x value of this header's points: the angle in field 2 for
            // MAI, the wavelength in field 1 otherwise.
            String[] args = StringUtils.split(mesLines[i]);
            if(m_mesType == MAI){
              double angle = UtilsLeo.stringToDouble(args[AOI_MIN_POS]);
              fixedParam=new Angle(Angle.DEG, angle);
            }else{
              double waveLength=UtilsLeo.stringToDouble(args[WAVELENGTH]);
              fixedParam= new Wavelength(Wavelength.NM, waveLength);
            }
          double[] deltans = new double[m_numROI];
          double[] psins = new double[m_numROI];
          if(m_hasL1 && mesLines[i-1].startsWith(LEVEL_1)){
            for (int j=0; j<m_numROI; j++){
              deltans[j]=UtilsLeo.stringToDouble(args[DELTA_OFFSET+j]);
              psins[j]=UtilsLeo.stringToDouble(args[DELTA_OFFSET+m_numROI+j]);
            }
            // VASE data under l1 headers is summed across headers, and a single averaged point is
            // added after the loop.
            if(m_mesType != VASE)
              addPoints(deltans, psins, fixedParam);
            else
              DataAccumulator.accumulate(deltans, psins);
          }else if(!m_hasL1 && m_hasL2 && mesLines[i-1].startsWith(LEVEL_2)){
            if(m_mesType==VASE){
              //average out all data points for delta psi
              i = averageBlock(deltans, psins, i) - 1;
              addPoints(deltans, psins, fixedParam);
            }else{            	
            	//m_mesType==MAI || m_mesType==SE
              int lineCount=0;
              // lineCount counts data lines up to the next header, plus one extra row that
              // readRepeatBlock never fills. Example: data at 11 to 13, header at 14, gives
              // lineCount 4; i becomes 13 and i++ reaches 14.
              for(int j=0; i+j<lnNum; j++){
                if(mesLines[i+j].startsWith(LEVEL))
                  break;
                lineCount++;
              }
              lineCount++;
              double[][] arrDelta=new double[lineCount][m_numROI];
              double[][] arrPsi=new double[lineCount][m_numROI];
              readRepeatBlock(arrDelta, arrPsi, i);
              i+=lineCount-2;
            }
          }
        }
      }
      // DataAccumulator is static, shared by every parser, and cleared here or when parsing fails.
      if(DataAccumulator.accumulating){
        addPoints(DataAccumulator.getDeltaAverage(), 
                  DataAccumulator.getPsiAverage(), fixedParam);
        DataAccumulator.reset();
      }
    }catch (Exception e) {
        logger.error("Problem parsing log measurement file", e);
        DataAccumulator.reset();
        parsed =false;
      }
      return parsed;

  }

  /**
   * Element i of both arrays belongs to ROI i; both angles are in degrees and all ROI share the
   * one varValue object.
   */
  private void addPoints(double[] deltans, double[] psins, ParameterInter varValue) {

    for (int i = 0; i < m_numROI; i++) {
      ElliVariable ellvar = new ElliVariable(new ElliAngle(ElliAngle.Delta, new Angle(Angle.DEG, deltans[i])),
                                             new ElliAngle(ElliAngle.Psi, new Angle(Angle.DEG, psins[i]))
                                             );
      ((ElliSpectrum[])m_mesVector.get(i))[0].addPoint(varValue, ellvar);
    }
  }
	
	/**
	 * Fills the caller's arrays with per-ROI means over the lines from start to the next header.
	 * If start is already a header, lnCnt is 0 and every mean becomes NaN.
	 */
	private int averageBlock(double[] deltAve, double[] psiAve, int start){
    int index = start;
    int lnNum = mesLines.length;
    int lnCnt=0;
    //average and read block of repeated
    Arrays.fill(deltAve, 0.0);
    Arrays.fill(psiAve, 0.0);
    for(;index<lnNum; index++){
      String line = mesLines[index];
      if(line.startsWith(LEVEL))
        break;
      String[] lineData= StringUtils.split(line);
      for(int i=0; i<m_numROI; i++){
        deltAve[i]+=UtilsLeo.stringToDouble(lineData[DELTA_OFFSET+i]);
        psiAve[i]  +=UtilsLeo.stringToDouble(lineData[DELTA_OFFSET+m_numROI+i]);
      }
      lnCnt++;
    }
    //now average:
    for(int i=0; i<m_numROI; i++){
      deltAve[i]/=lnCnt;
      psiAve[i]/=lnCnt;
    }
    
    return index;
  }
  
  //reads a block of data lines and adds each line as a point
  private void readRepeatBlock(double[][] deltaBlock, double[][] psiBlock, int start){
    int length = deltaBlock.length; 
  	for(int i=0; i<length; i++){
      Arrays.fill(deltaBlock[i], 0.0);
      Arrays.fill(psiBlock[i], 0.0);
    }
  	String params[]=null;
    ParameterInter varParam=null;
    for (int i=0; i<length-1; i++){
      params=StringUtils.split(mesLines[start+i]);
      for(int j=0; j<m_numROI; j++){
        deltaBlock[i][j]=UtilsLeo.stringToDouble(params[DELTA_OFFSET+j]);
        psiBlock[i][j]=UtilsLeo.stringToDouble(params[DELTA_OFFSET+m_numROI+j]);
      }
      if(m_mesType==MAI)
        varParam = new Angle(Angle.DEG, UtilsLeo.stringToDouble(params[ANGLE]));
      else
        varParam = new Wavelength(Wavelength.NM, UtilsLeo.stringToDouble(params[WAVELENGTH]));      
      addPoints(deltaBlock[i], psiBlock[i], varParam);
    }
  }
  
	/**
	 * Counts "delta" and "psi" substrings in the header, so a header naming delta1 delta2 psi1
	 * psi2 gives 2 ROI.
	 */
	protected int getNumberROI(String firstSpect) {
		int deltaCnt = StringUtils.countMatches(firstSpect, "delta");
		int psiCnt;
		if(deltaCnt==0){
		  m_errorList.add("No Delta data is found");
		}
		psiCnt = StringUtils.countMatches(firstSpect, "psi");
		if(deltaCnt != psiCnt){
		  String str = "Delta and Psi data points do not match:";
		  String str1 = "Found "+String.valueOf(deltaCnt) +" Delta points and "+String.valueOf(psiCnt)+" Psi data points";
		  m_errorList.add(str);
		  m_errorList.add(str1);
		  deltaCnt=0;
		}
		m_numROI = deltaCnt;
		return deltaCnt;
	}
  
  //parse the two tags for Attribution comment
  protected String parseComment(String[] tags){
    String fields[]= StringUtils.split(tags[0]);
    String details[]= StringUtils.split(tags[1]);
    StringBuffer buff = new StringBuffer();
    //add first comment
    buff.append(fields[1].trim());
    buff.append(':');
    buff.append(details[1].trim());
    //add aux comment if any
    if(fields.length > 2){
      buff.append(" [ ");
      for (int i=2; i<fields.length; i++){
        buff.append(fields[i].trim());
        buff.append('=');
        buff.append(details[i].trim());
        if(i != fields.length-1)
          buff.append(" , ");
      }
      buff.append(" ] ");
    }
    return buff.toString();
  }
 
  /**
   * Detects the measurement type (MAI, SE or repeat) from the wavelength and
   * angle of the l1/l2 data lines, sets the number of ROI and the fixed parameter.
   */
private int detectMeasurementType(String[] mesLines){
  // Reads field 1 (wavelength) and field 2 (angle) of the line after each header. The first header
  // sets the reference values and the ROI count. Under l2, a second data line settles the type at
  // once: both values equal gives VASE, same wavelength MAI, otherwise SE. Under l1, the second
  // header sets the type, and a later header that breaks that pattern adds an error and gives
  // UNKNOWN.
  int mesType =UNKNOWN;     //defines undefined by label 0
  int foundRepeat=0;    //kind of variation found on the following lines
  final int lambdaVar=1;  //lambda fixed, aoi changing
  final int aoiVar=2;     //aoi fixed, lambda changing
  double lambda=0, newLambda;
  double angle=0, newAngle;
  String line;

  for (int i=0, size=mesLines.length; i<size; i++){
    if((m_hasL1 && mesLines[i].startsWith(LEVEL_1))
        ||
       (!m_hasL1 && m_hasL2 && mesLines[i].startsWith(LEVEL_2))
      ){
      //next line holds lambda and angle
      if(i+1>=size)
        break;
      line = mesLines[i+1];
      String[] fields = StringUtils.split(line);
      newLambda=UtilsLeo.stringToDouble(fields[1]);
      newAngle=UtilsLeo.stringToDouble(fields[2]);  
      if(lambda == 0&& angle == 0){
        lambda=newLambda;
        angle=newAngle;
        mesType = MAI;  //assumed that it will be MAI measure
        this.getNumberROI(mesLines[i]);
        //check for SE and repeat measurement here
        if(mesLines[i].startsWith(LEVEL_2)){
          if((i+2)<mesLines.length && !mesLines[i+2].startsWith("l")){
            //there are also spectral points labelled with l2
            line = mesLines[i+2];
            fields=StringUtils.split(line);
            newLambda=UtilsLeo.stringToDouble(fields[1]);
            newAngle=UtilsLeo.stringToDouble(fields[2]);
            if(newLambda == lambda && newAngle == angle){
              //repeat measurement
              mesType = VASE;
              break;
            }else if(newLambda == lambda && newAngle != angle){
              //MAI mode
              mesType = MAI;
              break;
            }else{
              //SE mode
              mesType = SE;
              break;
            }
          }
        }
      }else if (foundRepeat == 0){
        //now check if we have repeat reading (same angle & lambda)
        if(lambda == newLambda && angle!=newAngle){
          foundRepeat=lambdaVar;
        }else if(lambda != newLambda && angle==newAngle){
          foundRepeat=aoiVar;
        }else if(lambda==newLambda && angle==newAngle){
          foundRepeat=VASE;
        }
        // The marker doubles as the type (lambdaVar is MAI, aoiVar is SE). If both values changed
        // it stays 0, giving UNKNOWN, and the next header is compared again.
        mesType = foundRepeat;
      }else if(
          (lambda != newLambda && foundRepeat == lambdaVar) ||
          (angle != newAngle && foundRepeat == aoiVar) ||
          ((angle != newAngle || lambda != newLambda) && foundRepeat == VASE)
        ){
        m_errorList.add("Inconsistent measurement data: ");
        if(lambda==newLambda && angle==newAngle || foundRepeat != VASE)
          m_errorList.add("Both AOI and wavelength are variable");
        else
          m_errorList.add("Mixed repeat and variable angle or wavelength measurements");
        mesType = UNKNOWN;
        break;
      }
    }
  }
  // The fixed value comes from the first header; for UNKNOWN m_fixedParam keeps its prior value,
  // null on a new parser.
  if(mesType==SE){
    m_fixedParam = new Angle(Angle.DEG, angle);
  }else if(mesType==MAI){
    m_fixedParam = new Wavelength(Wavelength.NM, lambda);
  }else if (mesType==VASE){
  	m_fixedParam = new Angle(Angle.DEG, angle);
  }
  m_mesType=mesType;
  return mesType;
}
  
  /** Test method */
  public static void main(String[] args) {
    // Manual test: sets up logging and look-and-feel, asks for a .log file in the batch
    // measurement directory and parses it, discarding the result.
    Handler.instance().configureLog();
    Handler.instance().setLookFeel();

    final String title = "Select Nanofilm Log file";
    File selFile = Handler.instance().getFile(Constants.getBatchMesDirectory(),
        title, "log");

    if (selFile != null) {
      String fileString = FileReaderHelper.readFileToString(selFile);

      logger.info("File " + selFile.getName() + " is parsed");
      NanoFilmMesLogParser nfLOG = new NanoFilmMesLogParser(fileString);
      logger.info("Parsing log file");
      nfLOG.parseMesFile();

    }

  }
  
  /**
   * Running Delta/Psi sums for VASE data under l1 headers. Being static, the state is shared by
   * all parser instances and must be reset after each parse, as parseLines does.
   */
  static class DataAccumulator{
    static double deltaSum[];
    static double psiSum[];
    static int count=0;
    static int length=1;
    static boolean accumulating=false;
    
    /**
     * The first call copies the arrays and sets count to 1; later calls add element-wise and
     * increment count. length comes from the first arrays, so later ones need at least that many
     * elements.
     */
    static void accumulate(double[] delta, double[] psi){
      boolean count_done=false;
      accumulating=true;
      if(deltaSum==null && delta !=null){
        length = delta.length;
        deltaSum= new double[delta.length];
        System.arraycopy(delta, 0, deltaSum, 0, delta.length);
        count_done=true;
        count++;
      }
      if(psiSum==null && psi !=null){
      	length = delta.length;
      	psiSum= new double[psi.length];
        System.arraycopy(psi, 0, psiSum, 0, psi.length);
        count_done=true;
        if(count==0) count++;
      }
      if(!count_done){  //accumulate for non null values
        for(int i=0; i<length; i++){
        	if(delta != null)
        		deltaSum[i] += delta[i];
        	if(psi != null)
        	  psiSum[i] +=  psi[i];
        }
        count++;
      }
    }
    
    static void reset(){
      deltaSum=null;
      psiSum=null;
      length=1;
      count=0;
      accumulating=false;
    }
    /**
     * Divides the sums in place and returns that same array, so it gives the mean only on its
     * first call before reset.
     */
    static double[] getDeltaAverage(){
      for(int i=0; i<length; i++){
        deltaSum[i]/=count;
      }
      return deltaSum;
    }
    
    static double[] getPsiAverage(){
      for(int i=0; i<length; i++){
        psiSum[i]/=count;
      }
      return psiSum;
    }
    
  }

}
