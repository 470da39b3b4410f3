package lordano.image;

import ij.gui.ImageCanvas;
import ij.gui.Roi;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import lordano.utils.Handler;

/**
 * Runs one zoom action on the panel's canvas; an action string other than the five handled ones
 * does nothing.
 */
public class ZoomExecuter implements Runnable {

	private ImagePanel panel;
	
	private String action;
	
	public ZoomExecuter(ImagePanel panel, String action) {
		super();
		this.panel = panel;
		this.action = action;
	}

	public void run() {
		// get the canvas
		ImageCanvas canvas = panel.getCanvas();
		
		// get the cursor location in image coordinates
		Point cp = canvas.getCursorLoc();
		
		// translate the image pos to the screen pos
		int screenX = canvas.screenX(cp.x);
		// Screen position is taken before zooming, so the panel update gets the cursor's pre-zoom
		// location.
		int screenY = canvas.screenY(cp.y);
		
		// zoom the canvas according to the action
		if (action.equals("zoom_in")) {			
			canvas.zoomIn(screenX, screenY);
			// update the current panel
			ImageReviewCntl.instance().updateCurrentPanel(screenX, screenY , "zoom-in");
		}
		else if (action.equals("zoom_out")) {
			canvas.zoomOut(screenX, screenY);
			// update the current panel
			ImageReviewCntl.instance().updateCurrentPanel(screenX, screenY , "zoom-out");
		}
		else if (action.equals("zoom_original")) {
			canvas.unzoom();
			// update the current panel
			ImageReviewCntl.instance().updateCurrentPanel(screenX, screenY , "zoom-out");
		}
		else if (action.equals("zoom_fit")) {
			Dimension visibleDim = ImageReviewCntl.instance().getAvailableImageViewportSize();
			Dimension imgDim = canvas.getSize();
			
			// Viewport 800x600 and canvas 1000x500 give ratios 0.8 and 1.2; the smaller one, 0.8,
			// turns magnification 2.0 into 1.6.
			double widthRatio = visibleDim.getWidth() / imgDim.getWidth();
			double heightRatio = visibleDim.getHeight() / imgDim.getHeight();			
			
			// Now we take the min of the two:
			double zoomRatio = Math.min(widthRatio, heightRatio);
			
			// Now apply this ratio to the current magnification to get a new magnification:
			double newMag = zoomRatio * canvas.getMagnification();

			((ImageCanvasEigen)canvas).zoomPrecise(newMag);
			
			// update the current panel
			ImageReviewCntl.instance().updateCurrentPanel(screenX, screenY , "zoom-out");
		}
		else if (action.equals("zoom_to_selection")) {
			zoomToSelection(canvas);
		}
	}
	
	private void zoomToSelection(ImageCanvas canvas) {
		// Get the currect ROI:
		Roi roi = panel.getImagePlus().getRoi();
		// Without a selection, only a warning is shown and the view stays unchanged.
		if (roi == null) {
			Handler.instance().popMessage(new String[] { "Not selection found on the Image", "PLease make selection and try again" }, "Not selection", "warning");
			return;
		}
		
		// get the current image bounds:
		Rectangle avDim = ImageReviewCntl.instance().getCurrentImageBounds();
		
		// get the ROI dimensions
		Rectangle rect = roi.getBounds();
		
		// ROI center
		int cx = rect.x + (rect.width / 2);
		int cy = rect.y + (rect.height / 2);			
		
		// get the best zoom ratio
		double zoomRatio = 1;
		double currentMag = canvas.getMagnification();
		double nextMag = currentMag;
		
		// margin for the zoom
		double margin = 5;
		
		// The ROI's on-screen size is its width times the magnification. Bounds 505 wide and an
		// ROI 100 wide at 2x give (505-5)/200 = 2.5, so the new magnification is 5.
		double widthRatio = (avDim.getWidth() - margin) / (rect.width * currentMag);
		double heightRatio = (avDim.getHeight() - margin) / (rect.height * currentMag);
		
		zoomRatio = Math.min(widthRatio, heightRatio);		
		
		// Now apply this ratio to the current magnification to get a new magnification:
		nextMag = zoomRatio * currentMag;
		
		boolean zoomIn = false; // TRUE FOR ZOOM IN
		// Equal magnifications count as zoom in, but then no zoom is applied.
		if(canvas.getMagnification() > nextMag)
			zoomIn = false;
		else
			zoomIn = true;
		
		// now zoom if needed:
		if(nextMag != currentMag) {
			((ImageCanvasEigen)canvas).zoomPrecise(nextMag);
			
			if (zoomIn)
				ImageReviewCntl.instance().updateCurrentPanel(canvas.screenX(cx), canvas.screenY(cy), "zoom-in");

			else
				ImageReviewCntl.instance().updateCurrentPanel(canvas.screenX(cx), canvas.screenY(cy), "zoom-out");
						
		}
		
		// Computed after zooming, so the screen coordinates reflect the new magnification.
		Rectangle nRect = new Rectangle(canvas.screenX(cx), canvas.screenY(cy), (int)(rect.width * nextMag), (int)(rect.height * nextMag));
		
		ImageReviewCntl.instance().moveToVisible(nRect);		

	}

}
