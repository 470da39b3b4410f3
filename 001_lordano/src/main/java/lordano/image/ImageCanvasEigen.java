/*
 * Extends the ImageJ canvas with a right-click menu of measurement-data actions, live coordinate
 * and pixel readout and line-scan range reporting into optional text fields, plus zoom, rotate and
 * shrink operations for an image panel. The mouse handlers store the off-screen pointer position
 * in the inherited xMouse/yMouse fields, and the popup listener later reads those fields to pick a
 * data point. Before each popup is shown, updatePopupState enables items from the image's data
 * type, ROI and backup/snapshot state. Calibration-bar mode, switched on by setIsCalibrationBar,
 * suppresses ordinary mouse handling and keeps a separate virtual magnification that the zoom
 * methods use instead of the canvas magnification. Rotate and shrink finish by resizing through
 * updateCanvas and asking ImageReviewCntl to refresh.
 */
package lordano.image;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.RoiHandler;
import ij.gui.Toolbar;
import ij.plugin.frame.Recorder;
import ij.process.ImageProcessor;
import ij.process.MeasBackup;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

import lordano.core.Ellipsometry.Angle;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
*
* The class deals with specific image panel behavior, like
* showing tracking info(if defined) and line scan(if defined)
*
*
*/

public class ImageCanvasEigen extends ImageCanvas
{
  /**
   * Menu labels double as action commands; PopupListener and updatePopupState compare against
   * these exact strings, so editing one changes both the visible label and the dispatch key.
   */
  public static final String PICK_DATA_POINT = "Pick Data Point";
  public static final String PICK_AVERAGE_DATA = "Pick ROI Average";
  public static final String DUPLICATE_IMAGE = "Duplicate";
  public static final String BACKUP_MES_DATA = "Backup Data";
  public static final String RESTORE_ORIGINAL = "Restore Data";
  public static final String MAKE_SNAPSHOT = "Make snapshot";
  public static final String RESTORE_SNAPSHOT = "Restore snapshot";
  public static final String CORRECT_DISTORTION = "Correct AOI distortion";
  public static final String SET_AOI_CALIBRATION = "Set_Aoi_calibration";

  /**
   * Mode codes accepted by rotateImage; any other value leaves the processor untouched but still
   * refreshes the canvas.
   */
  public static final int ROTATE_LEFT = 0;
  public static final int ROTATE_RIGHT = 1;
  public static final int FLIP_HORIZONTAL = 2;
  public static final int FLIP_VERTICAL = 3;
  public static final int ROTATE_ANGLE = 4;

	/**
	 * Optional field that receives "value:[ y , x ]" as the mouse moves; null disables tracking
	 * output.
	 */
	private JTextField     m_trackingField;
  /**
   * When non-null the canvas is in line-scan mode: a press writes the row index, a drag writes a
   * start-stop range, and setCursor ignores the toolbar tool.
   */
  private JTextField     m_lineScanField;

	/**
	 * Nothing in this class clears this flag once setIsCalibrationBar sets it; right-clicks then
	 * fire a "show_dialog" property change instead of the popup, and left-clicks are ignored.
	 */
	private boolean isCalibrationBar = false;
	/**
	 * Magnification tracked separately for calibration bars; zoomIn and zoomOut step from this
	 * value, and zoomPrecise substitutes it for the requested one.
	 */
	private double m_virtualMagnification = 1.0;

  private JPopupMenu m_imagePopup;

  public ImageCanvasEigen(ImagePlus imp)
  {
		super(imp);
    // The popup is built once per canvas; its items' enabled state is refreshed on every
    // right-click.
    createPopupMenu();
	}

  private void createPopupMenu()
  {
    PopupListener popupListener = new PopupListener();
    // names, ttips and commands are parallel arrays handed to Handler.createPopupMenu, so they
    // must keep the same length and order.
    String names[]     = { PICK_DATA_POINT, 
                           PICK_AVERAGE_DATA, 
                           DUPLICATE_IMAGE,
                           BACKUP_MES_DATA,
                           RESTORE_ORIGINAL,
                           MAKE_SNAPSHOT,
                           RESTORE_SNAPSHOT,
                           CORRECT_DISTORTION,
                           SET_AOI_CALIBRATION };
    String ttips[]     = { "Pick data point for calculation",
                           "Pick ROI average for calculation", 
                           "Duplicate current image",
                           "Backup data",
                           "Restore backup data",
                           "Make snapshot of current image",
                           "Restore snapshot",
                           "Correct distortion due to AOI",
                           "Set as AOI calibration"  };
    String commands[]  = { PICK_DATA_POINT, 
                           PICK_AVERAGE_DATA,
      	                   DUPLICATE_IMAGE,
                           BACKUP_MES_DATA,
                           RESTORE_ORIGINAL,
                           MAKE_SNAPSHOT,
                           RESTORE_SNAPSHOT,
                           CORRECT_DISTORTION,
                           SET_AOI_CALIBRATION  };
    m_imagePopup = Handler.instance().createPopupMenu(names,ttips,commands,popupListener,null);
  }

  
	/**
	 * Stores the pointer position that PICK_DATA_POINT later reads, then sets each item's enabled
	 * flag. Example: a right-click inside the ROI of a measurement-data image enables both pick
	 * items; outside the ROI only "Pick Data Point" is enabled. SET_AOI_CALIBRATION matches no
	 * branch, so its flag is not touched here.
	 */
	private void updatePopupState(MouseEvent e)
	{
    xMouse = offScreenX(e.getX());
    yMouse = offScreenY(e.getY());
    // The cast requires the canvas to belong to an ImagePlusEigen; most methods below make the
    // same cast and would throw ClassCastException for another ImagePlus type.
    boolean isDataType = ((ImagePlusEigen)imp).isDataType(ImagePlusEigen.MEASUREMENT_DATA);
    boolean isInsideROI = false;
    if( isDataType && imp.getRoi()!=null )
      if(imp.getRoi().contains(xMouse,yMouse))
        isInsideROI = true;

    MenuElement[] elements = m_imagePopup.getSubElements();
    for( int i = 0; i < elements.length; i++ )
    {
      // Each sub-element is cast to JMenuItem, which holds while the popup contains only the items
      // created in createPopupMenu.
      String action = ((JMenuItem)elements[i]).getActionCommand();
      if( action.equals(DUPLICATE_IMAGE) )
        ((JMenuItem)elements[i]).setEnabled(true);
      if( action.equals(PICK_DATA_POINT) )
        ((JMenuItem)elements[i]).setEnabled(isDataType);
      else if( action.equals(PICK_AVERAGE_DATA) )
        ((JMenuItem)elements[i]).setEnabled(isInsideROI);
      else if( action.equals(BACKUP_MES_DATA) )
        ((JMenuItem)elements[i]).setEnabled(((ImagePlusEigen)imp).isDataBackupType());
      else if( action.equals(RESTORE_ORIGINAL) )
        ((JMenuItem)elements[i]).setEnabled(MeasBackup.hasMeasBackup(imp.getProcessor()));
      else if( action.equals(MAKE_SNAPSHOT) )
        ((JMenuItem)elements[i]).setEnabled(true);
      else if( action.equals(RESTORE_SNAPSHOT) )
        ((JMenuItem)elements[i]).setEnabled(MeasBackup.hasSnapshot(imp.getProcessor()));
      else if( action.equals(CORRECT_DISTORTION) )
        ((JMenuItem)elements[i]).setEnabled(!((ImagePlusEigen)imp).isAOIDistortionCorrected());
    }
	}

	public void setIsCalibrationBar()
	{
		isCalibrationBar = true;
	}

	public void setVirtualMagn(double mgn)
	{
		m_virtualMagnification = mgn;
	}

  /**
   * Picks the cursor from the screen point (sx, sy), used for ROI handle hit tests, and the image
   * point (ox, oy), stored as the mouse position. Returns without any change when the image has no
   * panel.
   */
  public void setCursor(int sx, int sy, int ox, int oy)
  {
		ImagePlusEigen imageObj = (ImagePlusEigen)imp;
		if( imageObj.getPanel() == null )
			return;

  	xMouse = ox; yMouse = oy;
    Roi roi = imp.getRoi();
    if( m_lineScanField != null )
    {
        // In line-scan mode the tool is not consulted: the hand appears over a handle of a
        // finished ROI, the crosshair everywhere else.
        if( roi == null || roi.getState()==roi.CONSTRUCTING || roi.isHandle(sx, sy)<0 )
        	setCursor(crosshairCursor);
        else
        	setCursor(handCursor);
        return;
    }
    int toolID = Toolbar.getToolId();
    switch (toolID)
    {
        case Toolbar.MAGNIFIER:
             // On macOS the magnifier shows the default cursor instead of the move cursor.
             if( !SystemUtils.IS_OS_MAC )
               setCursor(moveCursor);
             else 
             	 setCursor(defaultCursor);
             break;
        case Toolbar.HAND:
             setCursor(handCursor);
             break;
        default:
             // Handle hits are tested before the ROI interior, so a handle on the ROI edge shows
             // the hand rather than the default cursor.
             if( roi!=null && roi.getState()!=roi.CONSTRUCTING && roi.isHandle(sx, sy)>=0 )
                 setCursor(handCursor);
             else if( roi!=null && roi.getState()!=roi.CONSTRUCTING && roi.contains(xMouse,yMouse) )
                 setCursor(defaultCursor);
             else
                 setCursor(crosshairCursor);
	}
  }

  public void mousePressed(MouseEvent e)
  {
  	// The panel is registered and the current image set before any branch, so calibration-bar
  	// clicks and popup actions also act on this image.
  	ImagePanelRegistry.setImagePanel(((ImagePlusEigen)imp).getPanel());
	
		if( m_lineScanField != null )
		{
			// The row index is written on press; mouseDragged later extends it into a range.
			int lineNumber = offScreenY(e.getY());
			m_lineScanField.setText(String.valueOf(lineNumber));
		}
		ImageReviewCntl.instance().setCurerentImage((ImagePlusEigen)imp);
    if (SwingUtilities.isRightMouseButton(e))
		{
			if( isCalibrationBar )
			{
				((ImagePlusEigen)imp).getPanel().firePropertyChange("show_dialog",false,true);
				return;
			}
			updatePopupState(e);
      m_imagePopup.show(this, e.getX(), e.getY());
    }
		else
		{
			if( isCalibrationBar )
				return;

			int toolID = Toolbar.getToolId();
			// flags keeps the event modifiers, which the magnifier branch tests to choose
			// zoom-out.
			int sx=e.getX(); int sy=e.getY(); flags=e.getModifiers();
			int ox=offScreenX(sx); int oy=offScreenY(sy);
			xMouse=ox; yMouse=oy;
			switch (toolID)
			{
				case Toolbar.WAND:
					{
						Roi roi = imp.getRoi();
						if( roi!=null && roi.contains(ox, oy))
						{
							Rectangle r = roi.getBounds();
							// With the wand, a click inside an ROI covering the whole image drops
							// it and traces a new selection; inside a smaller ROI without Alt the
							// click goes to the inherited ROI handling instead.
							if( r.width==imageWidth && r.height==imageHeight )
								imp.killRoi();
							else if(!e.isAltDown())
							{
								super.handleRoiMouseDown(e);
								return;
							}
						}
						if( roi!=null )
						{
							int handle = roi.isHandle(sx, sy);
							if( handle>=0 )
							{
								RoiHandler.mouseDownInHandle(roi, handle, sx, sy);
								return;
							}
						}
						// Handle -1 means no handle is grabbed; the wand runs at the image point
						// and is recorded as a "doWand" macro call only while recording is on and
						// doWand returned a positive value.
						RoiHandler.setRoiModState(this, e, roi, -1);
						int tool = IJ.doWand(ox, oy);
						if( Recorder.record && tool>0 )
							Recorder.record("doWand", ox, oy);
						return;
					}
				case Toolbar.MAGNIFIER:
					if(!isCalibrationBar )
					{
						int x = e.getX(); int y = e.getY();
						// A click with any bit of mask 14 set in the modifiers zooms out,
						// otherwise it zooms in; ImageReviewCntl receives the screen point and the
						// direction.
						if( (flags & 14) != 0 )
						{
							zoomOut(x, y);
							ImageReviewCntl.
							instance().updateCurrentPanel(x,y,"zoom-out");
						}
						else
						{
							zoomIn(x, y);
							ImageReviewCntl.instance().updateCurrentPanel(x,y,"zoom-in");
						}
					}
					break;
				case Toolbar.HAND:
					setupScroll(ox, oy);
					break;
				case Toolbar.DROPPER:
						// The dropper takes the drawing color at the image point, reading the Alt
						// state from IJ.altKeyDown rather than from the event.
						setDrawingColor(ox, oy, IJ.altKeyDown());
						break;
				default:
						// Other tools fall back to the inherited ROI handling, and the repaint
						// shows the resulting selection.
						super.handleRoiMouseDown(e);
						repaint();
			}
		}
	}

	public void mouseMoved(MouseEvent e)
	{
    int sx=e.getX();
    int sy=e.getY();
    int ox=offScreenX(sx);
 		int oy=offScreenY(sy);
    flags = e.getModifiers();
    setCursor(sx,sy,ox,oy);

    // indicate the current mouse position in the Indicator Field
    // if any assigned
    if( m_trackingField != null )
    {
    	String coordinates = "";
      String pixelString = "";
			ImageProcessor ip = imp.getProcessor();
			if( ip!=null )
			{
	      float pixel = ip.getPixelValue(ox,oy);
  	    pixelString = String.valueOf(pixel)+":";
			}
      // Coordinates are shown row first, prefixed by the pixel value and a colon when a processor
      // exists: pixel 12.5 at x=40, y=7 gives "12.5:[ 7 , 40 ]".
      coordinates = pixelString+"[ "+String.valueOf(oy)+" , "+String.valueOf(ox)+" ]";
			m_trackingField.setText(coordinates);
    }
    Roi roi = imp.getRoi();
    int type = roi!=null?roi.getType() : -1;
    // A polygon, polyline or angle ROI still under construction takes the move through RoiHandler;
    // otherwise imp.mouseMoved is called only when the point is left of imageWidth and above
    // imageHeight.
    if((type==Roi.POLYGON || type==Roi.POLYLINE || type==Roi.ANGLE) && roi.getState()==roi.CONSTRUCTING )
      RoiHandler.handleMouseMove((PolygonRoi) roi, ox, oy);
    else if( ox < imageWidth && oy < imageHeight )
      imp.mouseMoved(ox, oy);
	}

  public void mouseDragged(MouseEvent e)
  {
  	// The base class handles the drag first, so the range text below reads the ROI bounds after
  	// this drag.
  	super.mouseDragged(e);
    repaint();

		if( m_lineScanField != null )
		{
			String lineNumber = "";
			Roi roi = imp.getRoi();
			int y = offScreenY(e.getY());
			// With an ROI the range is its vertical extent: bounds y=10, height=5 gives "10-15",
			// where the stop value is one past the last row.
			if( roi != null )
			{
				Rectangle r = roi.getBounds();
				int start = (int)r.getY(); 
				int stop = start+(int)r.getHeight();
				lineNumber = String.valueOf(start)+"-"+String.valueOf(stop);
			}
			else
			{
				// Without an ROI the existing text is extended with y=20: empty becomes "20",
				// "10-14" becomes "10-20", "10" becomes "10-20", and any other text is left as it
				// is.
				String indicator = m_lineScanField.getText().trim();
	
				if( StringUtils.isEmpty(indicator) )
					lineNumber = String.valueOf(y);
				else if( indicator.indexOf('-') !=-1 )
					lineNumber = indicator.substring(0,indicator.indexOf("-")+1)+String.valueOf(y);
				else if(UtilsLeo.isDoubleString(indicator))
					lineNumber = indicator + "-" + String.valueOf(y);
				else 
					lineNumber = indicator;
			}
			m_lineScanField.setText(lineNumber);
		}
  }

  public void mouseExited(MouseEvent e)
  {
    // The tracking text is cleared so no stale position remains after the pointer leaves the
    // canvas.
    setCursor(defaultCursor);
    if( m_trackingField != null )
      m_trackingField.setText("");
  }

	/**
	 * ImageJ sizing hook: when the panel's container is a TabPanel it decides whether the canvas
	 * may grow; any other or absent container allows it. A null return means the enlargement is
	 * refused.
	 */
	protected Dimension canEnlarge(int newWidth,int newHeight)
	{
		boolean result = true;
		Component reference = ((ImagePlusEigen)imp).getPanel().getContainerReference();
		if( reference!=null && reference instanceof TabPanel )
			result = ((TabPanel)reference).canEnlarge(newWidth,newHeight);
		return result ? new Dimension(newWidth,newHeight) : null;
	}
	/**
	 * Same TabPanel delegation as canEnlarge, consulted by zoomOut before going below
	 * magnification 1.0.
	 */
	protected boolean canReduce()
	{
		boolean result = true;
		Component reference = ((ImagePlusEigen)imp).getPanel().getContainerReference();
		if( reference!=null && reference instanceof TabPanel )
			result = ((TabPanel)reference).canReduce();
		return result;
	}

	/**
	 * Sets an exact magnification and resizes the canvas to the whole image through updateCanvas.
	 * The early return compares against the canvas magnification before the calibration
	 * substitution below.
	 */
	public void zoomPrecise(double mgn)
	{
		double magn = getMagnification();
		if( mgn == magn )
			return;

		// A calibration bar ignores the argument and reapplies its virtual magnification, provided
		// the container accepts the resulting size.
		if( isCalibrationBar )
			mgn = m_virtualMagnification;

		int minimalWidth = (int)(imageWidth*mgn);
		int minimalHeight = (int)(imageHeight*mgn);

		if( !isCalibrationBar ||
				(isCalibrationBar && canEnlarge(minimalWidth,minimalHeight) != null))
		{
			setMagnification(mgn);
			updateCanvas();
			repaint();
		}
	}

	/**
	 * Steps up one zoom level from the current or virtual magnification, capped at 32. For a bar
	 * whose container refuses the new size, the canvas stays unchanged but the virtual
	 * magnification still advances, so the next step starts from the higher level.
	 */
	public void zoomIn(int x, int y)
	{
		double magn = getMagnification();
		if( isCalibrationBar )
			magn = m_virtualMagnification;

		if( magn>=32.0 )
			return;
		double newMagn = getHigherZoomLevel(magn);
		int minimalWidth = (int)(imageWidth*newMagn);
		int minimalHeight = (int)(imageHeight*newMagn);
		if( !isCalibrationBar ||
				(isCalibrationBar && canEnlarge(minimalWidth,minimalHeight) != null))
		{
			// The canvas is sized to the whole image at the new level; srcRect is not changed
			// here.
			setDrawingSize(minimalWidth, minimalHeight);
			setMagnification(newMagn);
			repaint();
		}
		if( isCalibrationBar )
			m_virtualMagnification = newMagn;
	}

   /**
    * Returns to the panel's initial magnification through zoomPrecise, which also resets the
    * source rectangle to the whole image.
    */
   public void unzoom()
   {
     ImagePlusEigen imageObj = (ImagePlusEigen)imp;
     double initialMagn = imageObj.getPanel().getInitialMagnification();
		 double magn = getMagnification();
     if( magn == initialMagn )
       return;

    	zoomPrecise(initialMagn);
   }

	/**
	 * Steps down one zoom level, floored at 1/32, and stops before any level below 1.0 when the
	 * container refuses to reduce.
	 */
	public void zoomOut(int x, int y)
	{
		boolean zoomOut = false;
		double magn = getMagnification();
		if( isCalibrationBar )
			magn = m_virtualMagnification;
		if( magn<=1/32.0 )
			return;

		double newMagn = getLowerZoomLevel(magn);
		if( newMagn<1.0 && !canReduce() )
			return;

		Dimension size = getPreferredSize();
		double canvasWidth = size.getWidth();
		double canvasHeight = size.getHeight();
		// magnification used to check whether the image fits into the canvas
		double fitMagn = newMagn == 1.0 ? 0.5 : newMagn;
		if( imageWidth*fitMagn>canvasWidth || imageHeight*fitMagn>canvasHeight )
		{
			if( !isCalibrationBar )
			{
				// When the image does not fit, a window of the canvas size in image pixels,
				// centred on the click and clamped to the image, becomes the source rectangle; a
				// 400-pixel canvas at 0.5 gives w=800. Calibration bars skip this and keep their
				// source rectangle.
				int w = (int)Math.round(canvasWidth/fitMagn);
				if( (w*fitMagn)<canvasWidth ) w++;
				int h = (int)Math.round(canvasHeight/fitMagn);
				if( (h*newMagn)<canvasHeight ) h++;
				int xx = offScreenX(x);
				int yy = offScreenY(y);
				Rectangle r = new Rectangle(xx-w/2, yy-h/2, w, h);
				if( r.x < 0 ) r.x = 0;
				if( r.y < 0 ) r.y = 0;
				if( (r.x+w) > imageWidth ) r.x = imageWidth-w;
				if( (r.y+h) > imageHeight ) r.y = imageHeight-h;
				srcRect = r;
			}
		}
		else
		{
			// When the image fits, the whole image is shown and the canvas is resized to the image
			// size times newMagn.
			srcRect = new Rectangle(0, 0, imageWidth, imageHeight);
			setDrawingSize((int)(imageWidth*newMagn), (int)(imageHeight*newMagn));
			zoomOut = true;
		}
		if( isCalibrationBar )
			m_virtualMagnification = newMagn;
		// A calibration bar changes its real magnification only when the whole image fits;
		// otherwise only the virtual value moves.
		if( zoomOut || !isCalibrationBar )
		{
			setMagnification(newMagn);
			repaint();
		}
	}

  /**
   * Takes no action; the custom menu is shown from mousePressed instead.
   */
  protected void handlePopupMenu(MouseEvent e)
  {
    e.getX();
    e.getY();
  }

  public void setTrackingField(JTextField field)
  {
    m_trackingField = field;
  }

  public void setLineScanField(JTextField field)
  {
    m_lineScanField = field;
  }

	public void refreshImage()
	{
		// resetImage keeps the zoom while the image is re-registered; the image is then redrawn
		// and ImageReviewCntl refreshed.
		resetImage(imp);
		imp.updateAndDraw();
		ImageReviewCntl.instance().refreshImage();
	}

	/**
	 * Rereads the image size, which rotation or shrinking may have changed, shows the whole image
	 * at the current magnification and sets the panel's preferred size to match: 300x200 at 2.0
	 * gives 600x400.
	 */
	public void updateCanvas()
  {
		double magn = getMagnification();
		imageWidth = imp.getWidth();
		imageHeight = imp.getHeight();
		int newWidth = (int)(imageWidth*magn);
		int newHeight = (int)(imp.getHeight()*magn);

		srcRect = new Rectangle(0, 0, imageWidth, imageHeight);
		setDrawingSize(newWidth, newHeight);
		((ImagePlusEigen)imp).getImagePanel().setPreferredSize(new Dimension(newWidth,newHeight));
	}

	public void resetImage(ImagePlus imp)
	{
		// The magnification is read first and set again after RoiHandler.updateImage, so the reset
		// leaves the zoom as it was.
		double mgn = getMagnification();
		RoiHandler.updateImage(this, this.imp);
		setMagnification(mgn);
	}

	/**
	 * Left and right rotation build a new processor, which swaps width and height, and install it;
	 * flips and angle rotation change the current processor in place. updateCanvas afterwards
	 * picks up any change of size.
	 */
	public void rotateImage(int mode, double par)
	{
		ImageProcessor ip = null;
		switch(mode)
		{
			case ROTATE_LEFT:
				{
					ip = imp.getProcessor().rotateLeft();
				  imp.setProcessor(null, ip);
				}
				break;
			case ROTATE_RIGHT:
				{
					ip = imp.getProcessor().rotateRight();
				  imp.setProcessor(null, ip);
				}
				break;
			case FLIP_HORIZONTAL:
					imp.getProcessor().flipHorizontal();
					break;
			case FLIP_VERTICAL:
					imp.getProcessor().flipVertical();
					break;
			case ROTATE_ANGLE:
					imp.getProcessor().rotate(par);
					break;
			default:
		}
		updateCanvas();
	  setImageUpdated(); 
		repaint();
  	imp.updateAndRepaintWindow();
		ImageReviewCntl.instance().refreshImage();
	}

	/**
	 * Reduces the image by the given factors with AverageImageReducer and installs the reduced
	 * processor, rotated left when inverted is set, then resizes, redraws and refreshes
	 * ImageReviewCntl.
	 */
	public boolean shrinkImage(double widthReducer, double heightReducer,
  													 boolean inverted)
	{
		boolean result = true;
		AverageImageReducer shrinker = new AverageImageReducer((ImagePlusEigen)imp,widthReducer,heightReducer);
		shrinker.shrink();
		ImageProcessor ip = shrinker.getShrinkedIP();
		if( shrinker != null )
		{
			if( inverted )
				imp.setProcessor(null, ip.rotateLeft());
			else
				imp.setProcessor(null, ip);
			updateCanvas();
    	imp.updateAndDraw();
    	ImageReviewCntl.instance().refreshImage();
			repaint();
		}
		else
			result = false;

		return  result;
	}

	public void correctAOIDistortion()
	{
		// The correction-status property must be present and not already mark the image as
		// AOI-corrected; otherwise the user is told and nothing changes.
		String propertyName = (String)imp.getProperty(ImagePlusEigen.IMAGE_CORRECTION_STATUS);
		if( propertyName == null || propertyName.equals(ImagePlusEigen.AOI_CORRECTED_IMAGE) )
		{
			String[] mes = new String[]{"Selected image cannot be corrected for AOI distortion",
																	"It appears that it is already corrected"};
			Handler.instance().popMessage(mes,"Invalid operation","info");
			return;
		}
		Angle aoi = null;
		if( ((ImagePlusEigen)imp).getAttributes() == null ||
				(aoi =((ImagePlusEigen)imp).getAttributes().getAngle()) == null  )
		{
			String[] mes = new String[]{"Selected image cannot be corrected for AOI distortion",
																	"Angle of Incidence(AOI) in not defined",
																	"Please set AOI in information panel and try again"};
			Handler.instance().popMessage(mes,"No AOI defined","warning");
			return;
		}

		// An AOI whose value(1) is 0 or 90 is refused with a warning before any history entry is
		// made.
		if( aoi.getValue(1) == 0.0 || aoi.getValue(1) == 90.0 )
		{
			String[] mes = new String[]{"Selected image cannot be corrected for AOI distortion",
																	"Angle of Incidence(AOI) is defined as "+
																	UtilsLeo.trimDoubleToString(aoi.getValue(1),1),
																	"Please set AOI in information panel and try again"};
			Handler.instance().popMessage(mes,"AOI is invalid","warning");
			return;
		}		

		// The history entry is added before shrinking and removed again if shrinkImage returns
		// false.
		ImageActionsHistory.instance().addAction(imp,imp.getTitle(),ImageActionsHistory.AOI_DISTORTION);
		// The width reducer is 1/cos of value(0): a cosine of 0.5 gives a reducer of 2. Height is
		// unchanged, and inverted=true makes shrinkImage rotate the result left.
		double widthReducer = 1/Math.cos(aoi.getValue(0));
		if( shrinkImage(widthReducer,1,true) )
			imp.setProperty(ImagePlusEigen.IMAGE_CORRECTION_STATUS, ImagePlusEigen.AOI_CORRECTED_IMAGE);
		else
			ImageActionsHistory.instance().removeLastAction();
	}

  // provides popup listener for the image window
  class PopupListener implements ActionListener
  {
		/**
		 * The outer canvas is captured once so the static accessors below receive this canvas and
		 * its image.
		 */
		private final ImageCanvasEigen owner;
    PopupListener()
    {
			owner  = ImageCanvasEigen.this;
    }
    public void actionPerformed(ActionEvent e)
    {
    	int n = 0;
      String name = ((AbstractButton)e.getSource()).getActionCommand();
      if (name.equals(DUPLICATE_IMAGE))
  			ImageReviewCntl.instance().addDuplicateImage((ImagePlusEigen)getImageForDuplicate(owner));
      else if (name.equals(PICK_DATA_POINT))
      	ImageReviewCntl.instance().convertDataPoint(getXMouse(owner),getYMouse(owner),null);
      else if (name.equals(PICK_AVERAGE_DATA))
			{
      	Roi roi = getImageForRoiAverage(owner).getRoi();
      	// The ROI pick passes 0,0 with the image's ROI, while the point pick passes the position
      	// stored by the last right-click with a null ROI.
      	ImageReviewCntl.instance().convertDataPoint(0,0,roi);
			}
      else if (name.equals(BACKUP_MES_DATA))
			{
				if( MeasBackup.hasMeasBackup(getImageForBackupCheck(owner).getProcessor()) )
				{
					String[] mes = new String[2];
					mes[0] = "Data backup already exist";
					mes[1] = "Do you want to overwrite it with the new data?";
					String[] options = {"Overwrite","Cancel"};
					// Only index 1, Cancel, aborts; any other return value goes on to overwrite
					// the existing backup.
					n = Handler.instance().popOptionDialog(mes,"Data backup","warning",options,options[0]);
					if( n==1 )
						return;
				}
				MeasBackup.backupMeasData(getImageForBackupData(owner).getProcessor());
				((ImagePlusEigen)getImageForBackupMark(owner)).fireProperty(ImagePlusEigen.MES_BACKUP_PROPERTY,false,true);
			}
      else if (name.equals(RESTORE_ORIGINAL))
			{
				MeasBackup.restoreMesData(getImageForRestoreData(owner).getProcessor());
				getImageForRestoreRedraw(owner).updateAndDraw();
			}
      else if (name.equals(MAKE_SNAPSHOT))
			{
				if( MeasBackup.hasSnapshot(getImageForSnapshotCheck(owner).getProcessor()) )
				{
					String[] mes = new String[2];
					mes[0] = "Snapshot already exist";
					mes[1] = "Do you want to overwrite it with the new snapshot?";
					String[] options = {"Overwrite","Cancel"};
					n = Handler.instance().popOptionDialog(mes,"Snapshot overwrite","warning",options,options[0]);
					if( n==1 )
						return;
				}
				// ImageProcessor.snapshot stores the current pixels; the reset call in the
				// RESTORE_SNAPSHOT branch copies them back.
				getImageForSnapshot(owner).getProcessor().snapshot();
			}
      else if (name.equals(RESTORE_SNAPSHOT))
			{
				// The restore runs only when a snapshot exists, then the image is redrawn.
				if( MeasBackup.hasSnapshot(getImageForRestoreSnapshotCheck(owner).getProcessor()) )
				{
					getImageForRestoreSnapshot(owner).getProcessor().reset();
					getImageForRestoreSnapshotRedraw(owner).updateAndDraw();
				}
			}
      else if (name.equals(CORRECT_DISTORTION))
				owner.correctAOIDistortion();
      else if (name.equals(SET_AOI_CALIBRATION))
				invokeAOICalibration(owner);
    }
  }

	/**
	 * Fits an AOI calibration from this image; on success the calibration is installed in
	 * ImageReviewCntl. A message reports either outcome, and the fit result is returned.
	 */
	private boolean runAOICalibration()
	{
		AOICalibrationCalculator calculator = new AOICalibrationCalculator();
		calculator.setImageSource((ImagePlusEigen)imp);
		boolean result = calculator.getInterpolationFit();
		String[] mes = new String[2];
		if( result )
		{
    	ImageReviewCntl.instance().setAOICalibration(calculator.getCalibration());
			mes[0] = "Calibration image is set successfully";
			mes[1] = "You can now use it in all the calculations";
			Handler.instance().popMessage(mes,"Calibration is done","info");
		}
		else
		{
			mes[0] = "There was a problem during the calibration";
			mes[1] = "Operation is aborted, please check the log for details";
			Handler.instance().popMessage(mes,"Calibration failed","warning");
		} 
		return result;
	}


	// accessors used by PopupListener
	static ImagePlus getImageForDuplicate(ImageCanvasEigen owner)
	{
		return owner.imp;
	}
	/**
	 * getXMouse and getYMouse return the image position last stored by a mouse handler or by
	 * updatePopupState.
	 */
	static int getXMouse(ImageCanvasEigen owner)
	{
		return owner.xMouse;
	}
	static int getYMouse(ImageCanvasEigen owner)
	{
		return owner.yMouse;
	}
	static ImagePlus getImageForRoiAverage(ImageCanvasEigen owner)
	{
		return owner.imp;
	}
	static ImagePlus getImageForBackupCheck(ImageCanvasEigen owner)
	{
		return owner.imp;
	}
	static ImagePlus getImageForBackupData(ImageCanvasEigen owner)
	{
		return owner.imp;
	}
	static ImagePlus getImageForBackupMark(ImageCanvasEigen owner)
	{
		return owner.imp;
	}
	static ImagePlus getImageForRestoreData(ImageCanvasEigen owner)
	{
		return owner.imp;
	}
	static ImagePlus getImageForRestoreRedraw(ImageCanvasEigen owner)
	{
		return owner.imp;
	}
	static ImagePlus getImageForSnapshotCheck(ImageCanvasEigen owner)
	{
		return owner.imp;
	}
	static ImagePlus getImageForSnapshot(ImageCanvasEigen owner)
	{
		return owner.imp;
	}
	static ImagePlus getImageForRestoreSnapshotCheck(ImageCanvasEigen owner)
	{
		return owner.imp;
	}
	static ImagePlus getImageForRestoreSnapshot(ImageCanvasEigen owner)
	{
		return owner.imp;
	}
	static ImagePlus getImageForRestoreSnapshotRedraw(ImageCanvasEigen owner)
	{
		return owner.imp;
	}
	/**
	 * Routes the SET_AOI_CALIBRATION item to runAOICalibration and passes its result back.
	 */
	static boolean invokeAOICalibration(ImageCanvasEigen owner)
	{
		return owner.runAOICalibration();
	}
}
