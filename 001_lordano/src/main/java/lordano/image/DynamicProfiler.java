/*
 * Shows a live intensity profile of the line or rectangle selection on an image, in a separate
 * window that follows edits to the selection. setup stores the source image and must succeed
 * before run. run registers this object as mouse and key listener on the image canvas, draws the
 * first profile and places the profile window. Each mouse press, drag or key release recomputes
 * the profile and swaps the new plot into the same window. Once that window has been closed, the
 * next update removes the listeners from the canvas.
 */
package lordano.image;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Plot;
import ij.gui.ProfilePlot;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.apache.log4j.Category;

import lordano.utils.Handler;

 public class DynamicProfiler implements MouseListener, MouseMotionListener, KeyListener {
 
 private static Category logger = Category.getInstance(DynamicProfiler.class.getName());
  ImagePlusEigen sourceImage;
  ImageCanvas canvas; 
  ImagePlus profileImage;
      /** Stores the image; returns false and warns the user if it has no line or rectangular selection. */ 
  public boolean setup( final ImagePlusEigen imp) {
  boolean go = true;
  this.sourceImage = imp;
    if (!hasValidSelection()) {
    logger.warn("Dynamic Profiler: Image with line or rectangular selection required.");
      String[] msg = new String[3];
        msg[0] = "Image with line or rectangular selection required.";
        msg[1] = "Please make the selection before starting Profiler";
        msg[2] = "You will be able to change selection dynamically";
      Handler.instance().popMessage(msg, "No Seelection found", "warning");
      go = false;    
    }
    return go;
  }

  public void run() {
  // The listeners go on the canvas of the image panel, so selection changes made there drive
  // updateProfile.
  canvas = sourceImage.getPanel().getCanvas();
    canvas.addMouseListener(this);
    canvas.addMouseMotionListener(this);
    canvas.addKeyListener(this);
    updateProfile();
    positionProfileWindow();
  }
  
  void positionProfileWindow() {
    if (profileImage==null || sourceImage==null)
      return;
    final ImageWindow pw = profileImage.getWindow();
    final ImageWindow iw = sourceImage.getWindow();
    if (pw==null || iw==null)
      return;
    final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    final Dimension pSize = pw.getSize();
    final Dimension iSize = iw.getSize();
    if (pSize.width==0 || iSize.width==0)
      return; // one or both images are hidden
    final Point iLoc = iw.getLocation();
    // The profile window sits 10 pixels right of the image window at the same top, pulled left if
    // it would pass the screen edge: an image at x 100 and 500 wide gives 610, and a 600-wide plot
    // on a 1024-wide screen moves to 424.
    int xloc = iLoc.x + iSize.width + 10;
    if (xloc+pSize.width>screen.width)
      xloc = screen.width-pSize.width;   
    pw.setLocation(xloc, iLoc.y);
    iw.toFront();
  }

  public void mousePressed(MouseEvent e) {updateProfile();}
  public void mouseDragged(MouseEvent e) {updateProfile();}
  public void keyReleased(KeyEvent e) {updateProfile();}
  
  void updateProfile() {
    if (!hasValidSelection())
      return;
    // Checked on every update, so closing the profile window unhooks the listeners on the next
    // event.
    detachFromCanvas();
    final double[] profile = new ProfilePlot(sourceImage).getProfile();
    if (profile==null || profile.length==0)
      return;
    int n = profile.length;
    double fixedMin = ProfilePlot.getFixedMin();
    double fixedMax = ProfilePlot.getFixedMax();
    final double[] xValues = new double[n];
    // The x axis is the sample index from 0 to n-1, not a calibrated distance.
    for (int i=0; i<n; i++)
      xValues[i] = i;
    final Plot plot = new Plot("profile","Distance","Value",xValues,profile);
    // Fixed limits of 0 and 0 leave the plot autoscaled. Otherwise the y range uses the fixed
    // values in ascending order, even when they were stored reversed.
    if (fixedMin!=0.0 || fixedMax!=0.0) {
      if (fixedMin<fixedMax)
 plot.setLimits(0, n-1, fixedMin, fixedMax);
      else
 plot.setLimits(0, n-1, fixedMax, fixedMin);
    }  
    final ImageProcessor profileProcessor = plot.getProcessor();
    // The window is created only on the first update; later updates replace its processor in
    // place.
    if (profileImage==null) {
      profileImage = new ImagePlus("Profiles of "+ sourceImage.getTitle(),profileProcessor);
      profileImage.show();
      final ImageWindow profileWindow = profileImage.getWindow();
      // make sure the Profiler window remains on top
      profileWindow.addWindowFocusListener(new WindowAdapter() {
 public void windowLostFocus(WindowEvent e) {
        profileWindow.toFront();
 }
      });
    }
    profileImage.setProcessor(null, profileProcessor);
  }

  boolean hasValidSelection() {
    if (sourceImage==null)
      return false;
    Roi roi = sourceImage.getRoi();
    if (roi==null)
      return false;
    int type = roi.getType();
    // Only straight, segmented and freehand lines and rectangles qualify. Ovals, polygons and
    // other selection types make every update a no-op.
    if (type==Roi.LINE || type==Roi.POLYLINE || type==Roi.FREELINE
            || type==Roi.RECTANGLE)
      return true;
    else
      return false;
  }

  /** Removes the Dynamic Profiler listeners from the image canvas if the profile window is closed. */
  void detachFromCanvas() {
    if (profileImage==null) {
      return;
    }
    final ImageWindow pw = profileImage.getWindow();
    // Listeners are removed only when the profile window exists but is no longer visible.
    if (pw == null || pw.isVisible()) {
      return;
    }
    final ImageWindow iw = sourceImage.getWindow();
    if (iw == null) {
      return;
    }
    canvas = iw.getCanvas();
    canvas.removeMouseListener(this);
    canvas.removeMouseMotionListener(this);
    canvas.removeKeyListener(this);
  }

  // unused listener methods
  public void mouseClicked(MouseEvent e) {}
  public void keyPressed(KeyEvent e) {}
  public void keyTyped(KeyEvent e) {}
  public void mouseReleased(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}
  public void mouseEntered(MouseEvent e) {}
  public void mouseMoved(MouseEvent e) {}
}
