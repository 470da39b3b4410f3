/*
 * Fits an ellipsometry model pixel by pixel over the measured images linked to the selected
 * calculation set and turns the fitted parameters into result images or linescan plots.
 * startCalculation builds a CalcRunner, whose constructor prepares a CalculationResource that
 * validates the selection, images, ROIs and filmstacks, and sizes one FloatProcessor per output.
 * It then starts two threads. CalcRunner walks the region row by row, loading each pixel's
 * measured points into an ElliFitFunc, fitting with Marquardt, writing the results into the
 * processors and queuing one text line per pixel in pendingResults. Updater drains that list into
 * the progress panel every two seconds while the shared outer running flag is set, then posts the
 * building of result panels to the Swing event thread.
 */
package lordano.image;

import ij.gui.Line;
import ij.gui.Linescan;
import ij.gui.Plot;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliFitFunc;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.MarqControl;
import lordano.core.Math.Marquardt;
import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.ParameterCheck;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;

public class ImageCalcProcessor{
	static Category logger = Category.getInstance("lordano.image.ImageCalcProcessor");
	
	FilmStack filmstack;
	/**
	 * Receives progress, text results and result panels; it must be set before startCalculation,
	 * since CalcRunner.run and Updater use it without a null check.
	 */
	TabPanelCalcProgress.ProgressPanel progressPanel;
	String[] errorMessages;
	
	/**
	 * Gathers the inputs of one run: the images linked to the calculation set, their ROIs and one
	 * filmstack per ROI name. prepare must succeed first, and for line ROIs getDimensions must run
	 * before collectMeasPoints or fillMeasData, because it fills differences and the coordinate
	 * arrays.
	 */
	class CalculationResource{
		/**
		 * Filled only by getDimensions for a line ROI; stays null for full maps and area ROIs.
		 */
		double[][] differences = null; /* measured linescan values; first index is the image,
										second index is the point along the line*/
		int[] xCoords;// x coordinates of the linescan points
		int[] yCoords;// y coordinates; for now only for first Roi!!!!
		Roi[][] rois;/* multidimensional array of ROIs - one for each image
		first dimension - images, second - ROIs*/
		FilmStack[] filmstacks;// array of filmstacks - one filmstack for each ROI
		ImagePlusEigen[] images;
		String[] roiNames;
		String calcName;
		/**
		 * Set by prepare when the only active ROI is ImagePlusEigen.ALL_MAP; rois then stays null.
		 */
		boolean fullMap; 
		
		FilmStack getFilmstack(){
			return filmstacks[0];
		}
		
		/**
		 * One name per image, its parameter name plus "_diff", for the fit-difference outputs
		 * placed after the parameter outputs.
		 */
		String[] getDiffNames(){
			String[] names = new String[images.length];
			for(int i = 0; i < names.length; i++){
				names[i] = new StringBuffer().append(
						images[i].getAttributes().getParamName()).append("_diff").toString();
			}
			return names;
		}
		
		/**
		 * Builds the parameter output names from the first filmstack's calc names, plus the first
		 * image's fixed parameter name when it has one; this order indexes the first processors in
		 * CalcRunner. Returns null for an empty list.
		 */
		String[] getParamNames(){
			String[] names = null;
			List list = getFilmstack().getCalcNames(); 
			if(images[0].getAttributes().hasFixedParameter()){
				list.add(images[0].getAttributes().getFixedParameter().getName());
			}
			if(list != null && list.size() != 0){
				names = new String[list.size()];
				list.toArray(names);
			}
			return names;
		}
		
		ImagePlusEigen[] getImages(){
			return images;
		}
		
		Roi getFirstRoi(){
			return rois[0][0];
		}

		/**
		 * For a full map, returns the largest width and the largest height found over all images;
		 * for example, images of 512x480 and 640x400 give 640x480. For a line ROI it returns the
		 * point count by 1 and, as a side effect, fills differences, xCoords and yCoords. For any
		 * other ROI it returns the bounding rectangle's size.
		 */
		int[] getDimensions(){
			int[] sizes = new int[2];
			if(fullMap){
				sizes[0] = images[0].getWidth();
				sizes[1] = images[0].getHeight();
				if(images.length > 1){
					for(int i = 0; i < images.length; i++){
						if(images[i].getWidth() > sizes[0]) sizes[0] = images[i].getWidth();
						if(images[i].getHeight() > sizes[1]) sizes[1] = images[i].getHeight();
					}
				}
			}else{
				if(rois[0][0].isLine()){
					if(rois[0][0] instanceof Line)
						Line.setWidth(1); //ignore width when calcualting
					// The first image's samples are copied into its row; each later image's row is
					// replaced by the samples of its own first ROI.
					double[] pixels = ((Linescan)rois[0][0]).getMesPixels();
					differences = new double[images.length][pixels.length];
					for(int i = 0; i < images.length; i++){
						differences[i] = new double[pixels.length];
						if(i == 0){
							System.arraycopy(pixels, 0, differences[i], 0, pixels.length);
						}else{
							differences[i] = ((Linescan)rois[i][0]).getMesPixels();
						}
					}
					sizes[0] = differences[0].length;
					sizes[1] = 1;
					// additional fields introduces because measurement points 
					// are created out of the selected ROI (line)
					xCoords = new int[differences[0].length];
					yCoords = new int[differences[0].length];
					// Coordinates arrive as interleaved pairs, so point k is at 2k and 2k+1; for
					// example, {3,7,4,7} gives the points (3,7) and (4,7).
					int[] coords = ((Linescan)rois[0][0]).getCoordinates();
					for(int i = 0; i < xCoords.length; i++){
						xCoords[i] = coords[2 * i];
						yCoords[i] = coords[2 * i + 1];
					}
				}else{
					Rectangle rect = rois[0][0].getBounds();
					sizes[0] = rect.width;
					sizes[1] = rect.height;
				}
			}
			
			return sizes;
		}
		
		/**return list of measured data as well as 
		 * offset values in ptLt
		 */
		List collectMeasPoints(int[] ptLt){
			List ret = new ArrayList(images.length);
			boolean linescan = false;
			if(!fullMap){
				linescan = rois[0][0].isLine();
				if(linescan){
					ptLt[0] = 0;
					ptLt[1] = 0;
				}else{
					Rectangle rect = rois[0][0].getBounds();
					ptLt[0] = rect.x;
					ptLt[1] = rect.y;
				}
			}
			for(int i = 0; i < images.length; i++){
				if(linescan){
					ret.add(images[i].makeMeasPt(differences[i][0], xCoords[0], yCoords[0]));
				}else{
					ret.add(images[i].getMeasPt(ptLt[0], ptLt[1]));
				}
			}
			return ret;
		}
		
		/**
		 * Loads the points for one pixel into ef's data list, replacing entry i for image i, so
		 * the list must already hold one slot per image. For linescans x is a point index and y is
		 * ignored. It stops at the first image without a point and returns false without resetting
		 * the parameters; entries for earlier images have already been replaced.
		 */
		boolean fillMeasData(ElliFitFunc ef, int x, int y){
			boolean ret = true;
			List data = ef.getMeasData();
			ElliPt p = null;
			boolean linescan = false;
			if(!fullMap){
				linescan = rois[0][0].isLine();
			}
			for(int i = 0; i < images.length; i++){
				p = null;
				if(fullMap){
					p = images[i].getMeasPt(x, y);
				}else{
					if(linescan){
						p = images[i].makeMeasPt(
							differences[i][x], xCoords[x], yCoords[x]);
					}else{
						// Membership is tested against the first image's first ROI for every
						// image, so points inside the bounding rectangle but outside the ROI's
						// shape are skipped.
						if(rois[0][0].contains(x, y)){
							p = images[i].getMeasPt(x, y);
						}
					}
				}
				if(p == null){
					ret = false;
					break;
				}
				data.set(i, p);
			}
			if(ret){
				ef.resetParameters();
			}
			return ret;
		}
		
		/**
		 * Checks the filmstack's calc parameters against all wavelengths. When some parameters are
		 * inconsistent, it names them and asks the user, and the dialog's answer 0 accepts the
		 * run. Returns true when there is nothing to report or the user accepts.
		 */
		boolean checkParameters(FilmStack filmstack){
			boolean ret = false;
			List list = ImageReviewCntl.instance().getAllWavelengths();
			Wavelength[] array = new Wavelength[list.size()];
			list.toArray(array);
			ArrayList parameters = filmstack.getCalcParameters();
			ParameterCheck pCheck = new ParameterCheck(parameters,array,filmstack);
			Vector inconsistentParams = pCheck.checkParamConsistency();
			if(null == inconsistentParams || inconsistentParams.isEmpty()){
				  ret = true;
			} else {
				logger.error("Parameter inconsistency problem");
				String str = "";
				for(int i=0;i<inconsistentParams.size();i++){
					// Builds a comma-joined list of names, with a trailing comma.
					str = str + ((Parameter)inconsistentParams.elementAt(i)).getName()+",";
				}
				String message[] = new String[6];
				message[0] = "You have Selected Calculation of the ";
				message[1] = "Following Parameters " + str;
				message[2] = "No Measured Data is Available at These Wavelengths"; 
				message[3] = "Optical Constant Corresponding to the Closest Available Wavelength ";
				message[4] = "Are automatically  Selected and and marked Calculated";  
				message[5] = "Do you Want to Proceed?";
				if (Handler.instance().popConfirmDialog(message,"Invalid Calculation Parameters","YES_NO",0) == 0) {
					ret = true;
				}
			}
			return ret;
		}
		
		/**
		 * Copies the first image's fixed parameter to every other image so that all images fit
		 * with the same fixed value; it returns true in every case.
		 */
		boolean propagateFixedParameter(){
			if(images.length > 1 && images[0].getAttributes().hasFixedParameter()){
				Parameter fixed = images[0].getAttributes().getFixedParameter();
				for(int i = 1; i < images.length; i++){
					images[i].getAttributes().setFixedParameter(fixed);
				}
			}
			return true;
		}
		
		/**
		 * Checked only when AOI calibration is enabled; a single mismatching image gives false.
		 */
		boolean checkAoiMatch(){
			boolean ret = true;
			if(ImageReviewCntl.instance().isAOICalibration()){
				for(int i = 0; i < images.length; i++){
					if(!images[i].isAOICalibrationMatch()) ret = false;
				}
			}
			return ret;
		}

		/**
		 * Runs the checks in order: selected set, linked images, no missing image, AOI match,
		 * active ROIs, then a filmstack with calc parameters for each ROI. The first failure shows
		 * a warning and returns false. Filmstacks are read from the first image only.
		 */
		boolean prepare(){
			boolean ret = true;
			calcName = ImageReviewCntl.instance().getSelectedCalculation();
			if(StringUtils.isEmpty(calcName)){
				String[] msg = {
						"Cannot start Calculation",
						"No Calculation Set is selected",
						"Please use 'Prepare Calculations' tab to select a set"};
				Handler.instance().popMessage(msg, "No Calculation Set", "warning");
				return false;
			}
				
			images = ImageReviewCntl.instance().getLinkedMeasurement(calcName);
			if(images == null || images.length == 0){
				String[] msg = {
						"Cannot find measured map data",
						"Linked to Calculation Set: " + calcName,
						"Please check the 'Prepare Calculations' tab"};
				Handler.instance().popMessage(msg, "No Measurement Found", "warning");
				return false;
			}
			if(ArrayUtils.indexOf(images, null) != -1){
				String[] msg = {
						"Some measured map data is NOT found",
						"Please check the  Calculation Set: " + calcName,
						"In 'Prepare Calculations' tab"};
				Handler.instance().popMessage(msg, "Some Data Missing", "warning");
				return false;
			}
			// Runs before checkAoiMatch and before getParamNames, so later images already carry
			// the first image's fixed parameter.
			propagateFixedParameter();	
			if(!checkAoiMatch()){
				String[] msg = {
						"Calibration data does not match measured data",
						"They have a different AOI distortion correction state",
						"Please make changes to match the data or disable AOI correction option"};
				Handler.instance().popMessage(msg, "Calibration problem", "warning");
				return false;
			}
			
			roiNames = ImageReviewCntl.instance().getActiveRoiNames(calcName);
			if(roiNames == null || roiNames.length == 0){
				String[] msg = {
						"No Calculation ROI are selected in the current ",
						"Calculation Set: " + calcName,
						"Please select ROIs in 'Prepare Calculations' tab"};
				Handler.instance().popMessage(msg, "No Active ROI selected", "warning");
				return false;
			}
			
			/*read filmstacks from the measurement before going through ROIs*/
			for(int i = 0; i < roiNames.length; i++){
				FilmStack fs = images[0].getMappedFilmstack(roiNames[i]);
				if(fs == null || !fs.hasCalcParameters()){
					String[] msg = {
							"Problem with Roi: " + roiNames[i] + " filmstack",
							"Mapped filmstack does not have calculated parameters selected",
							"Please correct the filmstack in 'Prepare Calculations' tab"};
					Handler.instance().popMessage(msg, "Invalid filmstack", "warning");
					return false;
				}
				// filmstacks starts as null; ArrayUtils.add then creates a one-element array, so
				// entries line up with roiNames.
				filmstacks = (FilmStack[])ArrayUtils.add(filmstacks, fs);
				// A declined confirmation aborts the whole preparation, even when other ROIs
				// remain unchecked.
				if(!checkParameters(fs)){
					ret = false;
					return ret = false;
				}
			}
			
			// ALL_MAP selects a full map only when it is the single active ROI.
			if(roiNames.length == 1 && roiNames[0].equals(ImagePlusEigen.ALL_MAP)){
				fullMap = true;
			}else{
				// rois[i][j] is the ROI named roiNames[j] on image i.
				rois = new Roi[images.length][roiNames.length];
				for(int i = 0; i < images.length; i++){
					for(int j = 0; j < roiNames.length; j++){
						rois[i][j] = images[i].getRoi(roiNames[j]);
					}
				}
			}
			
			return ret;
		}
		
	}
	/**
	 * CalcRunner appends one line per pixel and Updater removes from the head; both go through the
	 * synchronized wrapper.
	 */
	private List pendingResults = Collections.synchronizedList(new LinkedList());
	private CalcRunner calcRunner;
	private MarqControl marqControl;
	/**
	 * The outer flag: startCalculation sets it, and the end of CalcRunner.run, stopCalculation or
	 * a fatal error clears it; Updater keeps polling while it is set.
	 */
	private volatile boolean running = true;

	/**
	 * Drops the runner and the panel, so setProgressPanel must be called again before the next
	 * start.
	 */
	public void reset(){
		if(pendingResults != null) pendingResults.clear();
		calcRunner = null;
		this.progressPanel = null;
	}
	
	public void setFilmstack(FilmStack filmstack){
		this.filmstack = filmstack;
	}
	
	public boolean hasMessage(){
		return errorMessages != null;
	}
	
	/**
	 * Returns a copy and clears the stored messages, so a second call returns null.
	 */
	public String[] getErrorMessage(){
		String[] ret = null;
		if(errorMessages != null){
			ret = new String[errorMessages.length];
			System.arraycopy(errorMessages, 0, ret, 0, errorMessages.length);
			errorMessages= null;
		}
		return ret;
	}
	
	/**
	 * A null argument installs a default MarqControl.
	 */
	public void setMarqControl(MarqControl marqControl){
		if(marqControl == null) marqControl = new MarqControl();
		this.marqControl = marqControl;
	}
	
	public void setProgressPanel(TabPanelCalcProgress.ProgressPanel pp){
		this.progressPanel = pp;
	}
	
	/**
	 * Expects startCalculation to have created calcRunner. The runner stops after its current
	 * pixel, and Updater stops once the queue is empty.
	 */
	public void stopCalculation(){
		running = false;
		calcRunner.running = false;
	}
	
	/**
	 * Both threads start only if CalcRunner's constructor succeeds. The Throwable branch catches
	 * errors such as running out of memory while allocating processors, requests garbage
	 * collection, stops the runner and shows a memory warning.
	 */
	public boolean startCalculation(){
		boolean ret = true;
		running = true;
		try {
			// The constructor runs prepare(); a rejected setup throws LordaNoException and this
			// returns false without starting threads.
			calcRunner = new CalcRunner();
			// Updater is created here, so its elapsed-time clock starts before the calculation
			// thread starts.
			Thread updaterT = new Thread(new Updater(), "Map Calculation Updater Thread");
			Thread calcT = new Thread(calcRunner);
			updaterT.start();
			calcT.start();
		} catch (LordaNoException ex) {
			logger.error("Problem starting calculation", ex);
			ret = false;
		}catch (Exception ex) {
			logger.error("Problem starting calculation", ex);
			ret = false;
		} catch (Throwable t) {
			ret = false;
			Runtime.getRuntime().gc();
			if(calcRunner != null) calcRunner.running = false;
			
			String[] msg = 
				{"There was an unrecoverable error during the calculations",
					"Please try to increase the amount of memory allocated to the process",
					"You can do this in the main window: Help/Configure Launcher",
					"If you are working with large images, perhaps ~1000x1000pixels", 
					"It is recomended to allocate at least 300-400MB",
					"If you have 1GB RAM, please consider allocating 500-600MB to improve performance",
					"After changing memory allocation - you will need to restart the application"};
			Handler.instance().popMessage(msg, "Memory Error", "error");
		}
		
		return ret;
	}
	
	
	/**
	 * Owns the fitting state of one run: the resource, the fit function, the Marquardt fitter and
	 * one FloatProcessor per output.
	 */
	class CalcRunner implements Runnable{
		/**
		 * Image coordinates of the last finished pixel, which Updater reads for the progress
		 * display.
		 */
		protected int currentX;
		protected int currentY;
	
		CalculationResource resource; 
		StringBuffer sb;
		/**
		 * The runner's own stop flag, separate from the outer flag and checked after each pixel.
		 */
		volatile boolean running;
		private ElliFitFunc func;
		private Marquardt marq;
		
		private FloatProcessor[] processors;
		
		private String[] paramNames;
		
		
		private double xScale, yScale;
		private int lastResult;
		private int height, width;
		
		/**
		 * Throws LordaNoException when prepare fails. Otherwise it allocates one processor per
		 * parameter, plus one per image when fitResult is set; for example, 3 parameters and 2
		 * images give 5 processors, each sized width by height, and a 200-point linescan gives
		 * 200x1.
		 */
		CalcRunner() throws LordaNoException{
			
			if(!initResource()) throw new LordaNoException("CalcRunner",
					"Problem preparing calculations", "Calculation aborted");
			
			yScale = 10.0;
			xScale = 10.0;
			
			marq = new Marquardt();
			
			// Falls back to default fit control when none was supplied.
			if(marqControl == null) marqControl = new MarqControl();
			marq.setMarqCtrl(marqControl);
			
			/*get width, height and nr_of(useful)_params*/
			int[] sizes = resource.getDimensions();
			width = sizes[0];
			height = sizes[1];
			logger.info("Width= "+String.valueOf(width)+" Height= "+String.valueOf((height)));
			paramNames = resource.getParamNames();
			int nrImages = paramNames.length;
			if(ImageReviewCntl.instance().calcOptions.fitResult)
				nrImages += resource.images.length;
			processors = new FloatProcessor[nrImages];
			for(int i = 0; i < nrImages; i++){
				processors[i] = new FloatProcessor(width, height);
			}

			sb = new StringBuffer();

			running = true;
		}
		
		private boolean initResource(){
			resource = new CalculationResource();
			return resource.prepare();
		}
		
		public FloatProcessor[] getProcessors(){
			return processors;
		}
		
		public String[] getParamNames(){
			return paramNames;
		}
		
		/**
		 * Same order as the processors: parameter names first, then one difference name per image
		 * when fitResult is set.
		 */
		String[] getOutputNames(){
			if(ImageReviewCntl.instance().calcOptions.fitResult){
				String[] diff = resource.getDiffNames();
				String[] ret = new String[paramNames.length + diff.length];
				System.arraycopy(paramNames, 0, ret, 0, paramNames.length);
				System.arraycopy(diff, 0, ret, paramNames.length, diff.length);
				return ret;
			}else{
				return paramNames;
			}
		}
		
		/**
		 * Converts the fit function's current parameter list to an array, or returns null when it
		 * is empty.
		 */
		Parameter[] getParameters(){
			Parameter[] ret = null;
			List list = func.getParameters();
			if(list != null && !list.isEmpty()){
				ret = new Parameter[list.size()];
				list.toArray(ret);
			}
			return ret;
		}

		/**
		 * Fits every pixel of the region, from offsets to offsets plus the size, storing NaN
		 * wherever there is no data or the fit throws.
		 */
		public void run(){
			try {
				/*compose measurement points*/
				int[] offsets = new int[2];
				offsets[0] = 0; offsets[1] = 0; 
				func = new ElliFitFunc(resource.getFilmstack(), resource.collectMeasPoints(offsets));
				
				// Maximum row and column indices, inclusive; for example, a 5x4 ROI at (10,20)
				// covers rows 20..23 and columns 10..14.
				progressPanel.setMaxPixels(
						height + offsets[1] - 1, width + offsets[0] - 1);
				progressPanel.setPixelProgress(offsets[1], offsets[0]);
	
				int iter = 1;
				
				
				int fullHeight = height + offsets[1];
				int fullWidth = width + offsets[0];
				
				// Reused buffer for each pixel: fitted parameters first, then fit differences,
				// sized to the number of processors.
				double[] pixels = new double[processors.length];

				for(int i = offsets[1]; i < fullHeight; i++){
					currentY = i;
					
					for (int j = offsets[0]; j < fullWidth; j++){
						boolean doit = true;
						// The first pixel visited, at row offsets[1] and column offsets[0],
						// skips fillMeasData and is fitted with the points collectMeasPoints
						// already placed in func; every other pixel reloads func's data first.
						if(i != offsets[1] || j != offsets[0]){
							doit = resource.fillMeasData(func, j, i);
						}
						if(doit){
							try {
								lastResult = marq.fitTo(func);
							} catch (LordaNoException ex) {
								logger.error("Exception in calculation: "+ex.getId(), ex);
								doit = false;
							} catch(Exception ex){
								logger.error("Exception in calculation: ", ex);
								doit = false;
							}
						}
						if(doit){
							System.arraycopy(marq.param(), 0, pixels, 0, marq.param().length);
							if(ImageReviewCntl.instance().calcOptions.fitResult){
								double[] diffs = func.getDifference();
								System.arraycopy(diffs, 0, pixels, marq.param().length, diffs.length);
							}
						} else{
							// A missing or failed fit fills every output with NaN for this pixel.
							Arrays.fill(pixels, Double.NaN);
						}
						/*update images*/
						storePixels(j - offsets[0], i - offsets[1],pixels);
						
						// Recorded in image coordinates, and also for failed pixels, using
						// whatever values func currently holds.
						recordResults(j, i, func.getParameters());
						
						currentX = j;


						// A stop request takes effect only after the current pixel's fit.
						if(!running) break;
					}
					if(!running) break;

				}

			} catch(Exception ex){
				// Clearing the outer flag lets Updater drain the queue and finish after a failed
				// run.
				ImageCalcProcessor.this.running = false;
				logger.error("Problem during calculation", ex);
				String[] msg = {"There was a fillowing problem during the calculation",
						ex.getMessage(), "Please check log file for details",
						"You may need to reset and restart the calculations",
						"If the problem persists - try closing the Image calculation dialog",
						"And restarting it again from the main window"
				};
				Handler.instance().popMessage(msg, "Problem with calculation", "error");
			} catch(Throwable t){
				Runtime.getRuntime().gc();
				
				ImageCalcProcessor.this.running = false;
				
				logger.error("Problem during calculation", t);
				String[] msg = 
				{"There was an unrecoverable error during the calculations ",
						"Please try to increase the amount of memory allocated to the process",
						"You can do this in the main window: Help/Configure Launcher",
						"If you are working with large images, perhaps ~1000x1000pixels", 
						"It is recomended to allocate at least 300-400MB",
						"If you have 1GB RAM, please consider allocating 500-600MB to improve performance",
						"After changing memory allocation - you will need to restart the application"};
				Handler.instance().popMessage(msg, "Memory Error", "error");
			}

			// Reached on every exit path, so Updater always leaves its loop once the queue is
			// empty.
			ImageCalcProcessor.this.running = false;
		}
		
		/**
		 * Writes values[i] into processor i at (x, y).
		 */
		private void storePixels(int x, int y, double[] values){
			for(int i = 0; i < processors.length; i++){
				processors[i].putPixelValue(x, y, values[i]);
			}
		}

		/**
		 * Formats one line as "X= x, Y= y:" followed by name=value+-confidence and a separator for
		 * each parameter, then clears sb for reuse.
		 */
		private void recordResults(int x, int y, List parameters){
			int size = parameters.size();
			sb.append("X= ");
			sb.append(x);
			sb.append(", Y= ");
			sb.append(y);
			sb.append(':');
			Parameter param;
			for(int i = 0; i < size; i++){
				param = (Parameter)parameters.get(i);
				sb.append(param.getName());
				sb.append('=');
				sb.append(param.getDisplayValue());
				sb.append("+-");
				sb.append(param.getConfLimit());
				sb.append(Constants.SEPARATOR);
			}
			pendingResults.add(sb.toString());
			sb.delete(0, sb.length());
		}

	}
	
	
	/**
	 * Polls the shared queue on its own thread and, when done, builds the result displays on the
	 * Swing thread.
	 */
	class Updater implements Runnable{
		long startTime;
		Updater(){
			startTime = System.currentTimeMillis();
		}

		public void run(){
			try{
				// Keeps going after the calculation ends until every queued result has been shown.
				while (running || !pendingResults.isEmpty()) {

					if(!pendingResults.isEmpty()){
						try {
							if (!pendingResults.isEmpty()) {
								// The size is read before taking the lock, so only that many
								// entries are removed; lines added meanwhile wait for the next
								// pass. Locking the list itself blocks the runner's adds while
								// draining.
								int size = pendingResults.size();
								synchronized (pendingResults) {
									for (int i = 0; i < size; i++) {
										progressPanel.appendResult((String) pendingResults.
												remove(0));
									}
								}
								progressPanel.setCurrentPixel(
										calcRunner.currentY, calcRunner.currentX);
								progressPanel.setElapsedTime(System.currentTimeMillis() - startTime);
							}
						}
						catch (Exception ex) {
							logger.error("Problem updating results", ex);
						 }
					}

					Thread.sleep(2000);
				}

				// Result panels are built later on the event thread; this thread returns as soon
				// as the task is posted.
				SwingUtilities.invokeLater(new Runnable(){
					// Draws one plot per output, with the point index on the x axis; limits are
					// set from the data's minimum and maximum unless both are zero.
					private void renderLinescans(
							FloatProcessor[] processors, String[] paramNames){
						String groupId = String.valueOf(new Date().getTime());
						Parameter[] params = calcRunner.getParameters();
						for(int i = 0; i < processors.length; i++){
							float[] array = (float[])processors[i].getPixels();
							processors[i].resetMinAndMax();
							double min = processors[i].getMin();
							double max = processors[i].getMax();
					
							int size = array.length;
							double xs[] = new double[size];
							for(int j = 0; j < size; j++) xs[j] = j;
							double[] pixels = UtilsLeo.convertFloatToDouble(array);
							Plot plot = new Plot("LineScan Calculation", "Distance", paramNames[i], xs, pixels);
							if(min != 0.0 || max != 0.0){
								if(min < max){
									plot.setLimits(0.0, size - 1, min, max);
								}else{
									plot.setLimits(0.0, size - 1, max, min);
								}
							}
							ImageProcessor processor = plot.getProcessor();
							
							ImagePlusEigen plus = new ImagePlusEigen("CalcImage", processor);
							plus.setProperty(ImagePlusEigen.IMAGE_NAME, paramNames[i]);
							plus.setProperty(ImagePlusEigen.CALC_PARAMETER_NAME, paramNames[i]);
							plus.setProperty(ImagePlusEigen.LINESCAN_DATA, pixels);
							plus.setProperty(ImagePlusEigen.LINESCAN_COORDINATES, 
									((Linescan)calcRunner.resource.getFirstRoi()).getCoordinates());
							plus.setProperty(ImagePlusEigen.PLOT_GROUP_ID, groupId);
							// Only the first params.length outputs get a parameter attached; the
							// difference outputs get none.
							if(i < params.length) plus.setProperty(ImagePlusEigen.CALC_PARAMETERS, params[i]);
							plus.setDataType(ImagePlusEigen.LINESCAN_CALC_PLOT);
							ImagePanel panel = plus.getImagePanel();
							
							String location = paramNames[i] + "_" + calcRunner.resource.calcName + 
									"_" + calcRunner.resource.roiNames[0];
							plus.setProperty(ImagePlusEigen.IMAGE_LOCATION, location);
							plus.setTitle(paramNames[i] + "_calc");
							
							progressPanel.addResultPanel(panel);
						}
					}
					
					// A single-row result is shown as plots; otherwise one image is made per
					// output and tagged with a shared group id.
					public void run(){
						try{

							FloatProcessor[] processors = calcRunner.getProcessors();
							String[] paramNames = calcRunner.getOutputNames();
							int realParamCount = calcRunner.getParamNames().length;
							
							if(processors != null && processors.length > 0){
								if(processors[0].getHeight() == 1){
								
									renderLinescans(processors, paramNames);
									return;
								}
								String groupId = String.valueOf(new Date().getTime());
								ImagePlusEigen[] inputImages = 
									calcRunner.resource.getImages();
								Calibration calibration = null;
								Parameter[] params = null;
								String corrStatus = null;
								// Calibration, fitted parameters and correction status are taken
								// from the first input image.
								if(inputImages != null && inputImages[0] != null){
									calibration = inputImages[0].getCalibration();
									params = calcRunner.getParameters();
									corrStatus = (String)inputImages[0].getProperty(ImagePlusEigen.IMAGE_CORRECTION_STATUS);
								}
								for(int i = 0; i < processors.length; i++){
									processors[i].resetMinAndMax();
									logger.info("MinMax of Image= "+String.valueOf(processors[i].getMin())+"-"+String.valueOf(processors[i].getMax()));
									ImagePlusEigen plus = new ImagePlusEigen("CalcImage", processors[i]);
									// Set the status of ab image
									if(corrStatus != null){
										plus.setProperty(ImagePlusEigen.IMAGE_CORRECTION_STATUS, corrStatus);
									}else{
										plus.setProperty(ImagePlusEigen.IMAGE_CORRECTION_STATUS, 
												ImagePlusEigen.AOI_CORRECTED_IMAGE);
									}
									
									plus.setProperty(ImagePlusEigen.IMAGE_NAME, paramNames[i]);
									plus.setProperty(ImagePlusEigen.CALC_PARAMETER_NAME, paramNames[i]);
									plus.setDataType(ImagePlusEigen.CALCULATION_DATA);
									plus.setProperty(ImagePlusEigen.PLOT_GROUP_ID, groupId);
									// Only parameter outputs get a calibration copy with the
									// parameter's unit; difference outputs get none.
									if(calibration != null && i < realParamCount){
										Calibration cal = calibration.copy();
										cal.pixelDepth = 1.0;
										cal.setValueUnit(params[i].getUnitLabel());
										plus.setCalibration(cal);
									}
									
									ImagePanel panel = plus.getImagePanel();
									// The location is the output name plus the set name, followed
									// by "_FullMap" or the first ROI's name.
									String location = 
										paramNames[i] + "_" + calcRunner.resource.calcName;
									if(calcRunner.resource.fullMap){
										location += "_FullMap";
									}else{
										location = location + "_" + calcRunner.resource.roiNames[0];
									}
									plus.setProperty(ImagePlusEigen.IMAGE_LOCATION, location);
									plus.setTitle(paramNames[i] + "_calc");

									panel.setBorder(Constants.getBorder(1, location));
									progressPanel.addResultPanel(panel);
								}
							}
							/*
							 * Now remove the cached images
							 * */
							ImagePlusEigen[] inputImages = 
								calcRunner.resource.getImages();
							// Reached only for two-dimensional results, since the single-row
							// branch returns before this point.
							for(int i = 0; i < inputImages.length; i++){
								inputImages[i].resetCalcCache();
							}
						} catch(Exception ex){
							logger.error("Error update calculation", ex);
							String[] msg = {
									"Problem updating mesured results",
									"Please see log file for details",
							};
							Handler.instance().popMessage(msg, "Problem updating calculation results", "warning");
						}
					}

				});
				return;
			} catch(Exception ex){ 
				logger.error("Error update calculation", ex);
				String[] msg = {
						"Problem updating mesured results",
						"Please see log file for details",
				};
				Handler.instance().popMessage(msg, "Problem updating calculation results", "warning");
			} catch(Throwable t){
				Runtime.getRuntime().gc();
				
				running = false;
				
				if(calcRunner != null) calcRunner.running = false;
				
				String[] msg = 
					{"There was an unrecoverable error during update of calculation results",
						"Please try to increase the amount of memory allocated to the process",
						"You can do this in the main window: Help/Configure Launcher",
						"If you are working with large images, perhaps ~1000x1000pixels", 
						"It is recomended to allocate at least 300-400MB",
						"If you have 1GB RAM, please consider allocating 500-600MB to improve performance",
						"After changing memory allocation - you will need to restart the application"};
				Handler.instance().popMessage(msg, "Memory Error", "error");
			}
		}

	}

}
