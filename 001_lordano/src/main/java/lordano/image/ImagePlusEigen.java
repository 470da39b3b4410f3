package lordano.image;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.Roi;
import ij.gui.RoiHandler;
import ij.measure.Calibration;
import ij.process.ImageProcessor;
import ij.process.MeasBackup;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.FilmStack;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Extends imagej ImagePlus in order to be more usable with ellipsometry measurements
 * ImagePlusEigen holds also:
 *    link to filmstack, if filmstack is assigned to image
 *    measurement data type
 */
/**
 * MEASUREMENT_DATA - measurement
 * CALCULATION_DATA - calculation
 * SIMULATION_DATA - simulation of parameter values based on filmstack
 * PROCESSED_DATA - processed data from image processing...
 */
public class ImagePlusEigen extends ImagePlus
{
	/**
	 * Values 0 to 7 index IMAGE_DATATYPE_DISPLAY, so the constants and that array must keep the
	 * same order.
	 */
	public final static int MEASUREMENT_DATA = 0;
	public final static int CALCULATION_DATA = 1;
	public final static int SIMULATION_DATA = 2;
	public final static int PROCESSED_DATA = 3;
	public final static int ERROR_DATA = 4;
	public final static int ORIGINAL_IMAGE_DATA = 5;
	public final static int LINESCAN_CALC_PLOT = 6;
	public final static int NONE = 7;
	
	public static final String[] IMAGE_DATATYPE_DISPLAY = {"Measurement Data",
														   "Calculation Data",
														   "Simulation Data",
														   "Processed Data",
														   "Error Data",
														   "Standard Image",
														   "LineScan",
														   "Image"};
	
	public final static String IMAGE_NAME = "image_name";
	public final static String IMAGE_LOCATION = "image_location";
	public final static String CALC_PARAMETER_NAME = "param_name";
	public final static String LINESCAN_DATA = "linescan_data";
	public final static String LINESCAN_COORDINATES = "linescan_coord";
	public final static String SCALE_BAR = "scale_bar";
	public final static String IMAGE_CORRECTION_STATUS = "CORRECTION_STATUS";
	public final static String AOI_CORRECTED_IMAGE = "AOI_corrected_image";
	public final static String AOI_DISTORTED_IMAGE = "AOI_distorted_image";
	public final static String PLOT_GROUP_ID = "group_id";
	public final static String CALC_PARAMETERS = "calc_param";
	
	
	public final static String ALL_MAP = "Full_Map";
	public final static String DEFAULT_ROI = "Default Roi";
	
	private PropertyChangeSupport propertyChangeSupport;
	
	public final static String CALIBRATION_PROPERTY = "calibration_prop";
	public final static String PROCESSOR_CHANGE_PROPERTY = "processor_changed_prop";
	public final static String DATATYPE_CHANGE_PROPERTY = "datatype_changed_prop";
	public final static String ROI_CHANGE_PROPERTY = "roi_changed";
	public final static String MES_BACKUP_PROPERTY = "mes_backup";
	
	
	FilmStack defaultFilmstack;
	HashMap roiFilmstackMap;
	HashMap registeredRois;
	
	private ImageDataAttributes attributes;
	private ImagePanel panel;
	
	private int dataType = -1;
	private int originalDataType = -1;
	private boolean aoiCalibrationMatch;
	
	
	// Object caching
	ElliPt measPt;
	
	public ImagePlusEigen(String name, ImageProcessor ip)
	{
		super(name,ip);
		dataType = MEASUREMENT_DATA;
	}
	
	/**
	 * Create ImagePlusEigen with no data. Need to be filled later.
	 */
	public ImagePlusEigen()
	{
		super();
		dataType = MEASUREMENT_DATA;
	}
	
	public ImagePlusEigen(String name, ImageStack stack)
	{
		super(name, stack);
		dataType = MEASUREMENT_DATA;
	}
	
	/**
	 * An AWT image has no measurement values, so it starts as ORIGINAL_IMAGE_DATA rather than
	 * MEASUREMENT_DATA.
	 */
	public ImagePlusEigen(String name, Image img)
	{
		super(name, img);
		dataType = ORIGINAL_IMAGE_DATA;
	}
	
	/**
	 * Builds an empty PROCESSED_DATA image that carries over type, calibration, ROIs, attributes
	 * and properties; pixel data must be set afterwards.
	 */
	public ImagePlusEigen createImagePlusEigen()
	{
		ImagePlusEigen ieigen = new ImagePlusEigen();
		ieigen.setType(getType());
		ieigen.setCalibration(this.getCalibration());
		ieigen.dataType = PROCESSED_DATA;

		// Keeps the first source type across chains, e.g. measurement (0) -> processed ->
		// processed still reports origin 0.
		ieigen.originalDataType =  (originalDataType !=  -1) ? 
										originalDataType : dataType; //store mes type image if applicable
	
		//copy the region of interest map
		if (registeredRois != null && !registeredRois.isEmpty())
		{		
			Set regKeys = registeredRois.keySet();
			Iterator regIter = regKeys.iterator();
			while (regIter.hasNext())
			{
				String roiName = (String) regIter.next();
				ieigen.registerROI(roiName, (Roi) registeredRois.get(roiName));
			}
			
			////ugly hacking here to copy the roi of the image plus eigen if they are diff
			if (getRoi() != null)
			{
				ieigen.setRoi((Roi) getRoi().clone());
			}
		}
		
		if (attributes != null)
		{
			ieigen.setAttributes((ImageDataAttributes)attributes.clone());
		}
		
		if (getProperties() != null)
		{
			for (Iterator keys = getProperties().keySet().iterator(); keys.hasNext();)
			{
				String key = (String) keys.next();
				ieigen.setProperty(key, getProperty(key));
			}
		}
		
		return ieigen;
	}
	
	public void resetCalcCache()
	{
		// reset calculation float value
		measPt = null;
	}
	
	
	/**
	 * check if the image processor can process the data, backing up the measurement data if needed
	 * @return true if the data can be processed
	 */
	public boolean canProcessData()
	{		
		boolean canBeProcessed = true;
		// Derived types and images already holding a backup need none; otherwise the measured
		// values are backed up first and that result decides.
		if (MeasBackup.hasMeasBackup(ip) || (dataType == ORIGINAL_IMAGE_DATA ||  dataType == PROCESSED_DATA || dataType == LINESCAN_CALC_PLOT)) 
		{
			canBeProcessed = true;	
		}
		else
		{
			canBeProcessed = MeasBackup.backupMeasData(ip);
			fireProperty(MES_BACKUP_PROPERTY, false, true);					
		}

		return canBeProcessed;
	}
	
	
	public boolean isDataBackupType()
	{
		// Only measurement, calculation, simulation, processed and error data carry values worth
		// backing up.
		return (dataType != ORIGINAL_IMAGE_DATA &&  dataType != LINESCAN_CALC_PLOT && dataType!= NONE) ? true : false;
	}
	
	public void setDataType(int dtype)
	{
		// if orig data type not set, set it
		if (originalDataType ==  -1)
		{
			if (dtype == PROCESSED_DATA)
			{
				originalDataType = dataType;
			}
			else
			{
				originalDataType = dtype; 
			}
		}
		
		dataType = dtype;
		fireProperty(DATATYPE_CHANGE_PROPERTY, false, true);
	}
	
	
	
	/**
	 * check if the image matches the AOI calibration and modify the measPt if required
	 * @return
	 */
	public boolean isAOICalibrationMatch()
	{
		boolean calibrationExists = true;
		
		if (ImageReviewCntl.instance().isAOICalibration())
		{
			// get aoi
			AOICalibration aoic = ImageReviewCntl.instance().getAOICalibration();
			// check calibration
			if (getProperty(ImagePlusEigen.IMAGE_CORRECTION_STATUS) != null && !((String)getProperty(ImagePlusEigen.IMAGE_CORRECTION_STATUS)).equals(ImagePlusEigen.AOI_CORRECTED_IMAGE))
			{
				if (!aoic.isCorrectedData())
				{
					calibrationExists = true;	
				}
				else
				{
					calibrationExists = false;
				}
			}
			else if (aoic.isCorrectedData())
			{
				calibrationExists = true;
			}
			else
			{
				calibrationExists = false;
			}
			// remember the result and set this image as calibration target
			aoiCalibrationMatch = calibrationExists;
			if (calibrationExists)
			{
				aoic.setTargetImage(this);
			}
		}
		else
		{
			// Without an active AOI calibration the flag is cleared; the returned value stays
			// true.
			aoiCalibrationMatch = false;
		}
		return calibrationExists;
	}

	public boolean isAOIDistortionCorrected()
	{
		boolean corrected = true;
		// Only an explicit AOI_DISTORTED_IMAGE status counts as uncorrected; a missing status
		// counts as corrected.
		if (getProperty(ImagePlusEigen.IMAGE_CORRECTION_STATUS) != null && ((String)getProperty(ImagePlusEigen.IMAGE_CORRECTION_STATUS)).equals(ImagePlusEigen.AOI_DISTORTED_IMAGE))
		{
			corrected = false;;	
		}
		
		return corrected;
	}
	
	public boolean isOriginalDataType(int orig_dataType)
	{
		return (originalDataType == orig_dataType);
	}
	
	public boolean isTextExportable()
	{
		return (dataType != ORIGINAL_IMAGE_DATA && dataType != NONE && 
				originalDataType != ORIGINAL_IMAGE_DATA && originalDataType != NONE) ? true : false;
	}
	

	
	
	
	public boolean isDataType(int d_dataType)
	{
		return (dataType == d_dataType);
	}
	
	public String getDisplayDataType()
	{
		// dataType must be -1 or one of the constants, otherwise the array lookup throws.
		return ( (dataType != -1) ? IMAGE_DATATYPE_DISPLAY[dataType] : "Unknown");
	}
	
	
	/**
	 * Returns original data type - data type is not simple parameter but it is property based
	 * e.g. in case of simulation or error data, we do not want to launch distortion review on these data
	 * @return
	 */
	public String getDisplayOrigDataType()
	{
		return ( (originalDataType != -1) ? IMAGE_DATATYPE_DISPLAY[originalDataType] : getDisplayDataType());
	}
	
	
	public void setDefaultFilmstack(FilmStack dFilmstack)
	{
		defaultFilmstack = dFilmstack;
	}
	
	public FilmStack getDefaultFilmstack()
	{
		return defaultFilmstack;
	}
	
	public void transferMapping(ImagePlusEigen fromImageEigen)
	{
		// The maps are shared, not copied; later changes through either image affect both.
		defaultFilmstack = fromImageEigen.defaultFilmstack;
		roiFilmstackMap = fromImageEigen.roiFilmstackMap;
		registeredRois = fromImageEigen.registeredRois;
	}
	
	public Roi getRoi(String roiName)
	{
		Roi roi = null;
		
		if (roiName.equals(DEFAULT_ROI))
		{
			roi = this.getRoi();
		}
		else if (registeredRois != null && !registeredRois.isEmpty())
		{
			roi = (Roi)registeredRois.get(roiName);
		}
		
		return roi;
	}
	
	public String[] getRoiNames()
	{
		// With no registered ROI the name list starts as null; ArrayUtils.add then yields just
		// ALL_MAP.
		String[] names = (String[])ArrayUtils.add(getRegisteredROINames(), ALL_MAP); //adding defaultfilmstack
		
		if (this.getRoi() != null)
		{
			names = (String[])ArrayUtils.add(names, DEFAULT_ROI);
		}
		
		return names;
	}
	
	public String[] getRegisteredROINames()
	{
		String[] roiNames = null;
		if (registeredRois != null && !registeredRois.isEmpty())
		{
			Set keys = registeredRois.keySet();
			roiNames = new String[keys.size()];
			keys.toArray(roiNames);
		}
		return roiNames;
	}
	
	// replaces the ROI name if valid
	public boolean changeROIName(String oldName, String newName)
	{
		boolean valid = true;
		// Fails when no ROI was ever registered or newName is taken; an unknown oldName still
		// returns true.
		if (registeredRois != null && !registeredRois.containsKey(newName))
		{
			if (roiFilmstackMap != null && !roiFilmstackMap.isEmpty() && roiFilmstackMap.containsKey(oldName))
			{
				// replace also in filmstack mapping
				FilmStack oFilmStack = (FilmStack)roiFilmstackMap.remove(oldName);
				roiFilmstackMap.put(newName, oFilmStack);
			}
			
			if (registeredRois.containsKey(oldName))
			{
				Roi oRoi = (Roi)registeredRois.remove(oldName); //replacing roi as well
				registeredRois.put(newName, oRoi);
			}
		}
		else
		{
			valid = false;
		}
		return valid;
	}
	
	public Map getRoiFlmMap()
	{
		return roiFilmstackMap;
	}
	
	public String[] getDisplayedRoiLinks()
	{
		String[] displayTxt = new String[0];
		String[] roiNames =  getRoiNames();
		
		FilmStack curFilmStack = null;
		
		for (int i = 0; i < roiNames.length; i++)
		{
			String text = roiNames[i];
			
			if (roiNames[i].equals(ALL_MAP) || roiNames[i].equals(DEFAULT_ROI))
			{
				if (defaultFilmstack != null)
				{
					text += "-->" +defaultFilmstack.getName(); 
				}
			}
			else if (roiFilmstackMap != null && roiFilmstackMap.containsKey(text))
			{	
				curFilmStack = (FilmStack) roiFilmstackMap.get(text);
				if (curFilmStack != null)
				{
					text += "-->" + curFilmStack.getName(); 
				}
			}
			
			displayTxt = (String[])ArrayUtils.add(displayTxt, text);
		}
		
		return displayTxt;
	}
	
	public boolean unMapFilmstack(String mappedRoiName)
	{
		boolean mappingRemoved = false;
		
		// check if the mapped name is default first
		if (mappedRoiName.equals(ALL_MAP) || mappedRoiName.equals(DEFAULT_ROI))
		{
			defaultFilmstack = null;
			if (roiFilmstackMap != null)
			{
				roiFilmstackMap.remove(ALL_MAP);
				roiFilmstackMap.remove(DEFAULT_ROI);
			}
			mappingRemoved = true;
		}
		else
		{
			if (roiFilmstackMap != null && !roiFilmstackMap.isEmpty() && roiFilmstackMap.containsKey(mappedRoiName))
			{
				roiFilmstackMap.remove(mappedRoiName);
				mappingRemoved = true;
			}
			else
			{
				String[] msg = new String[2];
				msg[0] = "Can not assign filmstack to specified ROI";
				msg[1] = "ROI name: "+mappedRoiName+"  filmstack mapping is not found";
				Handler.instance().popMessage(msg, "ROI mapping is not found", "warning");
			}			
		}	
		
		return mappingRemoved;
	}
	
	public boolean mapFilmstack(String mappedRoiName, FilmStack iFilmstack)
	{
		boolean mappingApplied = true;
		
		if (StringUtils.isEmpty(mappedRoiName))
		{
			String[] msg = new String[2];
			msg[0] = "Selected ROI name is invalid";
			msg[1] = "Please select correct ROI name";
			Handler.instance().popMessage(msg, "ROI name is incorrect ", "warning");
			return false;
		}

		// check if the mapped name is default first
		if (mappedRoiName.equals(ALL_MAP) || mappedRoiName.equals(DEFAULT_ROI))
		{
			mappingApplied = true;
		}
		else
		{
			if (registeredRois == null || registeredRois.isEmpty() || !registeredRois.containsKey(mappedRoiName))
			{
				String[] msg = new String[2];
				msg[0] = "Can not unmap filmstack to specified ROI";
				msg[1] = "ROI name: "+mappedRoiName+"  is not found";
				Handler.instance().popMessage(msg, "ROI is not found", "warning");
				mappingApplied = false;
			}			
		}
		
		if (mappingApplied)
		{
			if (roiFilmstackMap == null)
			{
				roiFilmstackMap = new HashMap();
			}
			
			if (roiFilmstackMap.containsKey(mappedRoiName))
			{
				String[] msg = new String[2];
				msg[0] = "ROI : "+mappedRoiName+" has already filmstack assigned";
				msg[1] = "Do you want to assign the new filmstack?";
				String[] options = {"Map Filmstack", "Cancel"};
				
				int decide = Handler.instance().popOptionDialog(msg, "Has already filmstack mapped", 
																		  "info", 
																		  options, 
																		  options[1]);
				
				// Option 1 is Cancel; any other result, including a closed dialog, replaces the
				// mapping.
				switch (decide) {
				case 1://User cancelled
					mappingApplied = false;
					break;
				default://Replace the mapped ROI
					roiFilmstackMap.remove(mappedRoiName);
					roiFilmstackMap.put(mappedRoiName, iFilmstack);
					break;
				}				
			}
			else
			{
				roiFilmstackMap.put(mappedRoiName, iFilmstack);
			}
		}
		
		if (mappingApplied && (mappedRoiName.equals(ALL_MAP) || mappedRoiName.equals(DEFAULT_ROI)))
		{
			this.defaultFilmstack = iFilmstack;
		}
		
		return mappingApplied;
	}
	
	public void setAttributes(ImageDataAttributes attributes)
	{
		this.attributes = attributes;
		
		// Each call adds a listener that drops the cached ElliPt, so the next lookup rebuilds it
		// with the new angle, wavelength and SD. attributes must not be null.
		attributes.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				measPt = null;
			}
		});
	}
	
	public ImageDataAttributes getAttributes()
	{
		return attributes;
	}
	
	public boolean hasMeasAttribute()
	{
		return (attributes != null) ? true : false;
	}
	
	/**
	 * Register the ROI 
	 * @param roiName
	 * @param roi
	 * @return
	 */
	public boolean registerROI(String roiName, Roi roi)
	{
		// Returns true without registering anything when roi is null; an existing name is
		// overwritten.
		boolean roiRegistered = true;
		
		if (registeredRois == null)
		{
			registeredRois = new HashMap();
		}
		
		try
		{
			if (roi != null)
			{
				//need to make a copy of the roi otherwise it interfers with the image properties
				Roi copyRoi = RoiHandler.getCopy(roi);
				copyRoi.setImage(this);
				registeredRois.put(roiName, copyRoi);
				fireProperty(ROI_CHANGE_PROPERTY, false, true);
			}
		}
		catch (Exception e)
		{
			roiRegistered = false;	
		}			
		
		return roiRegistered;
	}
	
	public void removeAllRoi()
	{
		if (registeredRois != null && !registeredRois.isEmpty())
		{
			// Names are copied to an array first because removeROI removes from the map while this
			// loop runs.
			Set keys = registeredRois.keySet();
			String[] roiNames = new String[keys.size()];
			keys.toArray(roiNames);
			
			for (int i=0; i<roiNames.length; i++)
			{
				removeROI(roiNames[i]);
			}
			fireProperty(ROI_CHANGE_PROPERTY, true, false);
		}
	}
	
	/**
	 * Remove the ROI 
	 * @param roiName
	 * @return
	 */
	public boolean removeROI(String roiName)
	{
		boolean roiRemoved = false;
		
		if (!StringUtils.isEmpty(roiName))
		{
			// ALL_MAP stands for the whole image and can never be removed.
			if (roiName.equals(ALL_MAP))
			{
				//dont allow removing this ROI
				return roiRemoved;
			}
			
			// DEFAULT_ROI is the image's active ROI, not a registered entry, so it is cleared with
			// killRoi.
			if (roiName.equals(DEFAULT_ROI))
			{
				if (this.getRoi() != null)
				{
					killRoi();
				}
				
				roiRemoved = true;
			}
				
			if (registeredRois != null && registeredRois.containsKey(roiName))
			{
				registeredRois.remove(roiName);
				
				if (roiFilmstackMap != null && roiFilmstackMap.containsKey(roiName))
				{
					roiFilmstackMap.remove(roiName);
				}
				
				fireProperty(ROI_CHANGE_PROPERTY, true, false);
				roiRemoved = true;
			}			
		}
		return roiRemoved;
	}
	
	public FilmStack getMappedFilmstack(String roiName)
	{
		FilmStack fmStack = null;
		
		if (!StringUtils.isEmpty(roiName))
		{			
			if (roiName.equals(ALL_MAP) || roiName.equals(DEFAULT_ROI))
			{
				fmStack = defaultFilmstack;	
			}
			else if (roiFilmstackMap != null && roiFilmstackMap.containsKey(roiName))
			{
				fmStack = (FilmStack)roiFilmstackMap.get(roiName);
			}							
		}
		
		return fmStack;		
	}
	

	
	/**
	 * Returns null without a processor or for an invalid pixel value; attributes must be set
	 * before the first valid call.
	 */
	public ElliPt getMeasPt(int ptx, int pty)
	{
		// get measurement data from processor
		if (! isProcessor()) return null;
		
		// get image processor data
		float fval = MeasBackup.getMesPixelValue(ip, ptx, pty);
		
		// check mes value validity
		if (UtilsLeo.isValidFloatNumber(fval))
		{

			// The first valid value builds the cached point from the attributes; later calls only
			// replace its value.
			if (measPt == null)
			{
				int paramIdx = attributes.getParameterIndex();
				measPt = new ElliPt(fval, paramIdx, attributes.getAngle(), attributes.getWavelength());
				measPt.setSD(attributes.getSD());
				if (attributes.hasFixedParameter())
					measPt.setFixedMesParameter(attributes.getFixedParameter());
			}
			else
			{
				measPt.setValue(measPt.getUnit(), fval);
			}
		}
		else
		{
			return null;
		}
		
		// check aoi calibration
		if (aoiCalibrationMatch)
		{
			// Replaces the nominal incidence angle with the calibrated one for this pixel.
			AOICalibration aoiCalib = ImageReviewCntl.instance().getAOICalibration();
			double corrAng = aoiCalib.getCorrectedAngle(ptx, pty);
			
			// overwrite the angle of ellipt pt
			measPt.getAngle().setValue(1, corrAng);
		}
		return measPt;
	}
	
	/**
	 * make measPt and return. It is same as getMeasPt except the value to set is provide directly
	 * @param fval
	 * @param ptx
	 * @param pty
	 * @return
	 */
	public ElliPt makeMeasPt(double fval, int ptx, int pty)
	{
		// check mes value validity
		if (UtilsLeo.isValidDoubleNumber(fval))
		{

			if (measPt == null)
			{
				int paramIdx = attributes.getParameterIndex();
				measPt = new ElliPt(fval, paramIdx, attributes.getAngle(), attributes.getWavelength());
				measPt.setSD(attributes.getSD());
				if (attributes.hasFixedParameter())
					measPt.setFixedMesParameter(attributes.getFixedParameter());
			}
			else
			{
				measPt.setValue(measPt.getUnit(), fval);
			}
		}
		else
		{
			return null;
		}
		
		// check aoi calibration
		if (aoiCalibrationMatch)
		{
			AOICalibration aoiCalib = ImageReviewCntl.instance().getAOICalibration();
			double corrAng = aoiCalib.getCorrectedAngle(ptx, pty);
			
			// overwrite the angle of ellipt pt
			measPt.getAngle().setValue(1, corrAng);
		}
		return measPt;
	}
	
	public ImagePanel getImagePanel()
	{
		return getPanel();
	}
	
	public ImagePanel getPanel()
	{
		// Created lazily; draw and repaint calls do nothing until a panel exists.
		if (panel == null)
		{
			panel = new ImagePanel(this);
		}
		return panel;
	}
	
	/** Repaints the image canvas. **/
	public void draw()
	{
		if (panel != null) panel.getCanvas().repaint();
	}

	/**
	 * Redraws the image in the region xc,yc,width,height.
	 */
	public void draw(int xc, int yc, int width, int height)
	{
		if (panel != null)
		{
			ImageCanvas ic = panel.getCanvas();
			double mag = ic.getMagnification();
			int x = ic.screenX(xc);
			int y = ic.screenY(yc);
			
			// Image sizes are scaled to screen pixels, e.g. width 10 at magnification 2 repaints
			// 20 pixels.
			width = (int)(width*mag);
			height = (int)(height*mag);
			ic.repaint(x, y, width, height);
		}
	}

	/** Updates the current image from the processor and
	 repaints the image window. **/
	public void updateAndDraw()
	{
		if (ip != null)
		{
			if (panel != null)
				panel.getCanvas().setImageUpdated();
			
			draw();
		}
	}
	
	// TODO : cross check the repaint window with update and draw criteria
	/** 
	 * Repaints the image window of current slice.
	 * @see #repaintWindow
	 * @see #updateAndDraw
	 */
	public void repaintWindow()
	{
		if (panel != null)
		{
			draw();
			panel.repaint();
		}
	}
	
	
	/** 
	 * Updates the current image from the current ImageProcessor
	 * and then repaints the image window.
	 * @see #repaintWindow
	 * @see #updateAndDraw
	 */
	public void updateAndRepaintWindow()
	{
		if (panel != null)
		{
			updateAndDraw();
			panel.repaint();
		}
	}
	
	public void setCalibration(Calibration cal)
	{
		// The superclass is updated first so listeners read the new calibration.
		super.setCalibration(cal);
		
		fireProperty(CALIBRATION_PROPERTY, false, true);
	}
	
	/** Sets the ImageProcessor, Coloramodel, calibration table and an optional
	  info property, where info can be an Object, String (use getProperty("Info")
	  to retrieve it) or a Java Propeties object (use getProperty(key) to retrieve
	  individual properties). getProperty("FHT") returns a reference to the
	  most recent FHT (Fast Hartley Transform). Note that the info property
	  is set to null when there is no properties specified by the setProcessor call.
	  Changes the image type to BYTE, SHORT, FLOAT or COLOR if necessary.
	  For use with "Nearest Color" displays. **/
	public void setProcessor(String info, ImageProcessor ip)
	{	
		// The superclass swaps the processor first so listeners see the new one.
		super.setProcessor(info, ip);
		
		fireProperty(PROCESSOR_CHANGE_PROPERTY, false, true);
	}
	
	public synchronized void addPropertyChangeListener(PropertyChangeListener l)
	{
		if (l == null)
		{
			return;
		}
		else if (propertyChangeSupport == null)
		{
			// Created on the first listener; before that fireProperty does nothing.
			propertyChangeSupport = new PropertyChangeSupport(this);
		} 
		propertyChangeSupport.addPropertyChangeListener(l);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener l)
	{
		if (l == null)
		{
			return;
		}
		else if (propertyChangeSupport == null)
		{
			return;
		}
		propertyChangeSupport.removePropertyChangeListener(l);
	}

	void fireProperty(String property, boolean oldValue, boolean newValue)
	{
		// Also true while the superclass constructor runs, before any listener can exist.
		if (propertyChangeSupport == null)
		{
			return;
		}
		// Old and new values always differ, so PropertyChangeSupport never suppresses these
		// events.
		propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
	}
}
