package lordano.io;

import java.io.File;

import org.apache.log4j.Category;

import lordano.utils.Handler;
import lordano.utils.LordaNoException;

/**
 * Java binding to the spectrometer's native library. Every AVS_ method is native and works only
 * after the constructor has loaded both DLLs. Native code binds by package, class and method name,
 * so renaming any of these breaks the link.
 */
public class AvantesLib
{
 
  /**
   * Built from the JVM's working directory when the class is initialised, so the DLLs must sit in
   * "library" under the directory the program was started from. The trailing separator is needed
   * because file names are appended directly.
   */
  public final static String PATH= System.getProperty("user.dir")+File.separator+"library" +File.separator;
  private static Category logger = Category.getInstance("lordano.io.AvantesLib");
  /**
   * Written only by loadLibraries(); it reflects the most recent load attempt.
   */
  static boolean libraryLoaded=false;
  public static final int SUCCESS=0; 
  public static final int UNCONFIGURED_DEVICE_OFFSET=256; 
  //Error codes
  public static final int INVALID_PARAMETER=-1; 
  public static final int INVALID_PIXEL_RANGE=-2; 
  public static final int NO_INT_DELAY_SUPPORT=-3; 
  public static final int DEVICE_NOT_FOUND=-1000; 
  public static final int MEAS_NOT_ALLOWED=-1001; 
  public static final int INVALID_MEAS_DATA=-1011; 
  public static final int MEAS_INTERVAL_TOO_SHORT=-1012; 
  public static final int INVALID_CHANNEL_ID=-1100; 
  public static  final int DEVICE_RET_UNKNOWN_ERROR=-1101; 
  public static final int INVALID_PASSWORD=-1102; 
  public static final int ERROR_IN_COMMUNICATION=-1103; 

  public static final long INVALID_AVS_HANDLE_VALUE=1000;

  public static final int NR_FIT_COEF=5;

  public static final int VERSION_LEN=64;
  public static final int MAX_NR_CHANNELS=8;
  public static final int MAX_NR_PIXELS_PER_CHANNEL=2048;
  public static final int AVS_SERIAL_LEN=10;

   /**
    * Each instance calls loadLibraries() again; System.load of an already loaded library in the
    * same class loader is ignored.
    */
   public    AvantesLib() throws LordaNoException
    {
	if (!loadLibraries())throw new LordaNoException("Cannot find or load library","Please that the libraries are located","In the library directory of your installation");
    }

/**
 * Loads AS161.dll first, then as_io.dll. If the first load throws, the second is never attempted
 * and false is returned.
 */
static boolean loadLibraries()
 {
  logger.info("Loading libraries");
  boolean ret=true;
 try
  {  
   // System.load needs an absolute path, which PATH is when user.dir is absolute.
   System.load(PATH+"AS161.dll");
   System.load(PATH+"as_io.dll");
  }
 catch(Exception e)
  {
    logger.error("Problem loading dll library",e);
    ret=false;
  }
 catch(UnsatisfiedLinkError e)
  {
    logger.error("Problem loading dll library",e);
    ret=false;
  }
 libraryLoaded=ret;
 return ret;
 }

public native int AVS_Init( int nPort );
//Get the number of slave cablesnet(2) connected to the PC
//Function:  AVS Library tries to connect to all the ports  defined by AVS_INIT.ini file
public native int AVS_Default_Init();
//Release cablesnet(2) connections
//Functions:
//undoes the calls of AVS_Init
//disables communication
//close USB communication
//close communication to all slave cablesnet(2)
//close communication with the  driver
public native int  AVS_Done(); 
//Start a measurement with a given handle
//Function:  makes the specified spectrometer measure 
public native int AVS_Measure(int  deviceID, int  nrMeasurement );
//Retrieves wavelength grid of a spectrometer
public native int  AVS_GetLambda(byte deviceID,  double[] lambdaArray);  
//Retrieve scope output signal
//Function:  Returns the raw input signal and background
//Notes:  Can also be used to address slave spectrometers.
//If this command is not preceded by a processing of valid measurement  data (eg AVS_Measure) 
public native int AVS_GetScopeData (byte deviceID,  double[] scopeArray);

//Returns the pixelnumbers of the spectrometers that are used by the AvaSpec demoprogram.
public native int AVS_GetNumPixels (short[] num_pixels_ptr);

//gets number of channels supported by  given detector 
public native int AVS_GetNumChannels ( byte[] num_chans_ptr);

//Get the gain setting  of the first preamp of the master- only (CCD specific feature)
public native int AVS_GetGain(byte deviceID, float[]  gain);

//Get the wavelength calibration coefficients of the given spectrometer
public native int AVS_GetWLCoef (byte pDeviceID,  float[] pCoef) ;

//Get start- and stop pixel that are the boundaries for the wavelength calibration function
 public native int AVS_GetStartStopPixel(byte pDeviceID, short[] pStartPixel, short[] pLastPixel );
 /**
  * Overloads a native method with the same name. Overloaded natives bind only to the
  * signature-mangled JNI symbol, so the native side must export both forms.
  */
 public native short[] AVS_GetStartStopPixel(byte pDeviceID);

//Retrieve spectrometer id and name
 public native int AVS_GetDetectorType ( byte[] aDetectorType, char[] aDetectorName);

//Retrieve serial number of spectrometer
 public native int AVS_GetSerialNumber(byte[] str);

//Can only be used for certain CCD types
 public native int AVS_GetOffset( byte aDetectorId, float[] aOffset);

//read status of digital input
 public native int AVS_GetDigIn( byte[] pDigInVal);

//alter the CCD gain setting
 public native int AVS_SetGain ( byte pMasterDetector, float pGain, String pPassword );

//sets the CCD offset 
public native int AVS_SetOffset(byte pDetector, float pOffset, String   pPassword);

// sets the wavelength calibration coefficients
public native int AVS_SetWLCoef (byte pDeviceID,  float[] pCoefs , String pPassword );

//Specify boundaries for the wavelength calibration function of the spectrometer 
public native int AVS_SetStartStopPixel( byte aDeviceId,  short aStart,  short aStop,  String aPassword );

//alters the number of channels on the specified spectrometer
public native int AVS_SetNumChannels( byte apNumChan, String apPassWord);

// alter number of pixels used ( CCD specific method )
public native int AVS_SetNumPixels( short pNrPixels, String   pPassWord);

//sets digital output to the given value
public native int AVS_SetDigOut( byte aOutValue, boolean aEnable);


//Constrains the FFT to the specified pixel region in order to improve performance
public native int AVS_SetPixelSelection( byte aPixelsUsed, short aPixelLow, short aPixelHigh );

// Alter the optional external trigger in parameters
public native int AVS_SetExternalTrigger( boolean aEnable);

// Alter the optional lamp-control out parameters ( CCD specific method )
public native int AVS_SetStrobeControl( short aStrobeWidth);

//Changes the assignment of External Clock Out signal
public native int AVS_SetFixedStrobe( boolean aFixedStrobe);

//Toggling the correction for anti-Blooming and Dynamic dark  and bad pixels
public native int AVS_CorrectDynamicDark (boolean aCorrectAntiBlooming, short aOnlyDynDarkNrOfSpectra );

//Check whether a recently issued Poly_Scan has been finished
public native int AVS_PollScan();

//Enable or disable pixel saturation detection
public native int AVS_SetSaturationDetection( byte aEnable);

//Check for clipping of spectral information on broadband and FFT based spectrometers
 public native int AVS_GetSaturatedPixels ( byte aDetector, short[] aPixelList);

//Initiates multimeasure request on spectrometer according to interval defined via AVS_Measure with interval time 
//Notes: Only supported for USB Without Handle too!
public native int AVS_MeasureByInterval ( short aMeasureCnt, short aIntervalTime, short aIntervalCnt);

//Add averages and boxcar widths number of samples to the spectrometer by setting a smoothing parameter
public native int AVS_SetSmoothing(byte apSmoothPix, short  apSmoothModel, byte   apSaturationDetection  );
 
/**
 * Returns no status, so callers cannot detect whether stopping succeeded.
 */
public native void AVS_StopInterval();
 
/**
 * Smoke-test sequence against the device. AVS_Default_Init comes first and AVS_Done last, so the
 * connections are released after all queries. Single-element arrays serve as out-parameters the
 * native code writes into.
 */
public static void main (String[] args)
 {
 
  Handler.instance().configureLog();
  logger.info("Starting AvantesLib: loading libarries");
  AvantesLib as=new AvantesLib();
 
  logger.info("calling AVS_Default_Init()");
  int ret=as.AVS_Default_Init();
  logger.info("Return= "+ret);

  logger.info("calling AVS_GetNumPixels)");
  short[] num_pixels_ptr=new short[1]; 
  num_pixels_ptr[0]=0;
  ret=as.AVS_GetNumPixels(num_pixels_ptr);
  logger.info("Return= "+ret+" Num Pixels= "+num_pixels_ptr[0]);

  logger.info("calling AVS_GetNumChannels)");
  byte[] num_chans_ptr=new byte[1];
  num_chans_ptr[0]=0;
  ret=as.AVS_GetNumChannels(num_chans_ptr);
  logger.info("Return= "+ret+" Channels= "+num_chans_ptr[0]);

  logger.info("calling AVS_GetGain)");
  float[] gain=new float[1];
  gain[0]=0.0F;
  // Device 0 is used for every per-device call below.
  int dev_id=0;
  ret=as.AVS_GetGain((byte)dev_id,gain);
  logger.info("Return= "+ret+" Gain= "+gain[0]);

  logger.info("calling  AVS_GetWLCoef)");
  // Sized NR_FIT_COEF (5); the loop below reads exactly that many coefficients.
  float[] coef=new float[NR_FIT_COEF];
  ret=as.AVS_GetWLCoef((byte)dev_id,coef);
  logger.info("Return= "+ret);
  for(int i=0;i<NR_FIT_COEF;i++)
   logger.info("Coeff[ "+i+"]= "+coef[i]);

  logger.info("calling  AVS_GetStartStopPixel)");
  short[] start=new short[1];
  short[] end=new short[1];
  ret=as.AVS_GetStartStopPixel((byte)dev_id,start,end);
  logger.info("Return= "+ret);
  logger.info("Start pixel= "+start[0]+" End Pixel= "+end[0]);
  logger.info("calling   AVS_SetStartStopPixel=[0,1618])");
  // Writes a new pixel range to the device with a password. The following AVS_GetStartStopPixel
  // reuses the start/end arrays to read back what the device accepted.
  ret=as.AVS_SetStartStopPixel((byte)dev_id,(short)0,(short)1718,"DEVICE_PASSWORD");
  logger.info("Return= "+ret);

  logger.info("Checking  Start-Stop setting- calling  AVS_GetStartStopPixel)");
  ret=as.AVS_GetStartStopPixel((byte)dev_id,start,end);
  logger.info("Return= "+ret);
  logger.info("Start pixel= "+start[0]+" End Pixel= "+end[0]);

  logger.info("Set Pixel selection");
  ret=as.AVS_SetPixelSelection((byte)dev_id,(short)0,(short)1066);
  logger.info("Return= "+ret);

  logger.info("calling   AVS_GetDetectorType");
  byte[] detectorId=new byte[1];
  // Fixed 20-char buffer; String.valueOf keeps all 20 chars, including any the native call left
  // unset.
  char[] detectorName=new char[20];
  ret=as.AVS_GetDetectorType(detectorId,detectorName);
  logger.info("Return= "+ret);
  logger.info("Detector id= "+detectorId[0]+"; Name= "+String.valueOf(detectorName));

  logger.info("Trying to set smoothing parameter=AVS_SetSmoothing(0,6,0 ) ");
  ret=as.AVS_SetSmoothing((byte)0,(short)4,(byte)0);
  logger.info("Smoothing ret= "+ret);

  // Undoes AVS_Default_Init and closes communication.
  logger.info("Calling AVS_Done= ");
  ret=as.AVS_Done();
  logger.info("ret= "+ret);
 }
 
 }
