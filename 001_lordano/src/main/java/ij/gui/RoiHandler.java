package ij.gui;

import ij.ImagePlus;

import java.awt.event.MouseEvent;

/**
 * Gives the image canvas of the program the ROI and canvas members ImageJ keeps to its own
 * package.
 */
public class RoiHandler {

  private RoiHandler() {
  }

  /** Starts dragging the given handle of the ROI (sx, sy are screen coordinates). */
  public static void mouseDownInHandle(Roi roi, int handle, int sx, int sy) {
    roi.mouseDownInHandle(handle, sx, sy);
  }

  /** Moves the open segment of a polygon under construction to the image point ox, oy. */
  public static void handleMouseMove(PolygonRoi roi, int ox, int oy) {
    ImageCanvas ic = roi.ic;
    if (ic == null)
      return;
    roi.mouseMoved(new MouseEvent(ic, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
        ic.screenX(ox), ic.screenY(oy), 0, false));
  }

  public static void setRoiModState(ImageCanvas ic, MouseEvent e, Roi roi, int handle) {
    ic.setRoiModState(e, roi, handle);
  }

  /** Makes the canvas take over size and source rectangle of the image again. */
  public static void updateImage(ImageCanvas ic, ImagePlus imp) {
    ic.updateImage(imp);
  }

  /** A copy of the ROI; a straight line becomes a Linescan, so it can be read point by point. */
  public static Roi getCopy(Roi roi) {
    if (roi instanceof Line && !(roi instanceof Linescan))
      return new Linescan((Line) roi);
    return (Roi) roi.clone();
  }
}
