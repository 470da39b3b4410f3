/*
 * Keeps one static registry of TFCTaskFrame tool windows, keyed by frame ID, with the map created
 * on the first addFrame. activateFrame reuses a registered frame while it is still displayable.
 * Otherwise it builds one through startNewFrame and registers it. handleActivation leaves the
 * focus listener on only for the frame being activated, and removeAndStopAll stops threads,
 * disposes windows and empties the map.
 */
package lordano.image;

import ij.ImagePlus;

import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JFrame;

public class TaskFramesRegistry {

  private static HashMap frames;

  private TaskFramesRegistry() {
  }

  public static TFCTaskFrame getFrame(String key) {
    TFCTaskFrame frame = null;
    if(frames != null) {
      if(frames.containsKey(key)) {
        frame = (TFCTaskFrame)frames.get(key);
      }
    }
    return frame;
  }

  /**
   * The first frame registered under an ID is kept; later frames with the same ID are ignored.
   */
  public static void addFrame(TFCTaskFrame frame) {
    if(frames == null) {
      frames = new HashMap();
    }
    if(frames.get(frame.getFrameID()) == null) {
      frames.put(frame.getFrameID(), frame);
    }
  }

  public static void removeAndStopFrame(String key) {

    if(frames != null) {
      if(frames.containsKey(key)) {
        TFCTaskFrame frame = (TFCTaskFrame)frames.remove(key);
        if(frame != null) {
          frame.stopThread();
        }
      }
    }
  }

  /**
   * Only frames whose thread is alive are stopped, and only displayable frames are hidden and
   * disposed; the map is cleared either way.
   */
  public static void removeAndStopAll() {
    if ( (frames != null) && (frames.isEmpty() == false) ) {
      Iterator iter = frames.values().iterator();
      while (iter.hasNext()) {
        TFCTaskFrame frame = (TFCTaskFrame) iter.next();
        if (frame != null) {
          if (frame.isAlive()) {
            frame.stopThread();
          }
          if (frame.isDisplayable()) {
            frame.setVisible(false);
            frame.dispose();
          }
        }
      }
      frames.clear();
    }
  }

  /**
   * A registered frame that is no longer displayable is dropped and replaced. For a frame that was
   * reused, the final addFrame call does nothing, because its ID is already present.
   */
  public static void activateFrame(String key, ImagePlus ip) {
    TFCTaskFrame frame = null;
    if( (frames != null) && (frames.size() != 0) && (frames.containsKey(key))) {
      frame = (TFCTaskFrame) frames.get(key);
      if ( (frame != null) && (frame.isDisplayable()) ) {
        frame.refresh(ip);
        frame.setExtendedState(JFrame.NORMAL);
        frame.enableFocusListener();
        frame.pack();
        frame.toFront();
      } else {
        frames.remove(key);
        frame = startNewFrame(key, ip);
      }
    } else {
      frame = startNewFrame(key, ip);
    }
    if(frame != null)
      addFrame(frame);

  }

  /**
   * The contrast, window-level, colour-balance and threshold tools record a filter action in the
   * history before opening; the histogram does not. An unknown key returns null, and nothing is
   * registered.
   */
  public static TFCTaskFrame startNewFrame(String key, ImagePlus ip) {
    TFCTaskFrame frame = null;
    if (key.equals(TFCTaskFrame.CONTRAST_ADJUSTER) || key.equals(TFCTaskFrame.WINDOW_LEVEL) ||
        key.equals(TFCTaskFrame.COLOR_BALANCE)) {
      ImageActionsHistory.instance().addAction(ip, ip.getTitle(), ImageActionsHistory.FILTER);
      frame = new ContrastAdjuster(ip, key);
    } else if(key.equals(TFCTaskFrame.THRESHOLD_FRAME)) {
      ImageActionsHistory.instance().addAction(ip, ip.getTitle(), ImageActionsHistory.FILTER);
      frame = new ThresholdAdjusterDialog(ip);
    } else if(key.equals(TFCTaskFrame.HISTOGRAM_FRAME))
      frame = new LiveHistogram(ip);
    return frame;
  }

  /**
   * With only the activating frame registered, nothing changes. Otherwise every other active frame
   * loses its focus listener, and the named frame regains it if it is still displayable.
   */
  public static void handleActivation(String frameID) {
    if(frames != null && !frames.isEmpty()) {
      if(frames.size() == 1 && frames.containsKey(frameID))
        return;
      Iterator iter = frames.values().iterator();
      while ( iter.hasNext() ) {
        TFCTaskFrame f = (TFCTaskFrame)iter.next();
        if (f != null && f.isActive() && !f.getFrameID().equals(frameID)) {
          f.disableFocusListener();
        }
      }
      if(frames.containsKey(frameID)) {
          TFCTaskFrame f = (TFCTaskFrame)frames.get(frameID);
          if (f != null && f.isDisplayable()) {
            f.enableFocusListener();
          }
      }
    }
  }

}
