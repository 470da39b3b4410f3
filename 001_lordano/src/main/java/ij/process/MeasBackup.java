package ij.process;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Backup of the measured values of an image processor. Image operations change the pixels; the
 * measured values stay available here for the calculations (getMesPixelValue) and can be put back
 * (restoreMesData). ImageJ's ImageProcessor holds no such copy, so it is kept here per processor.
 */
public class MeasBackup {

  private static final Map backups = Collections.synchronizedMap(new WeakHashMap());

  private MeasBackup() {
  }

  public static boolean hasMeasBackup(ImageProcessor ip) {
    return ip != null && backups.containsKey(ip);
  }

  /** Copies the current pixels as the measured values; false when there is no room for them. */
  public static boolean backupMeasData(ImageProcessor ip) {
    if (ip == null)
      return false;
    try {
      backups.put(ip, ip.duplicate());
      return true;
    } catch (OutOfMemoryError e) {
      return false;
    }
  }

  /** Puts the measured values back into the pixels; an image of changed size is left as it is. */
  public static void restoreMesData(ImageProcessor ip) {
    ImageProcessor copy = backup(ip);
    if (copy == null)
      return;
    ip.setPixels(copy.duplicate().getPixels());
    ip.resetMinAndMax();
  }

  /** The measured value at x, y: from the backup when there is one, NaN outside the image. */
  public static float getMesPixelValue(ImageProcessor ip, int x, int y) {
    ImageProcessor src = backup(ip);
    if (src == null)
      src = ip;
    if (x < 0 || y < 0 || x >= src.getWidth() || y >= src.getHeight())
      return Float.NaN;
    return src.getPixelValue(x, y);
  }

  public static boolean hasSnapshot(ImageProcessor ip) {
    return ip != null && ip.getSnapshotPixels() != null;
  }

  private static ImageProcessor backup(ImageProcessor ip) {
    ImageProcessor copy = ip == null ? null : (ImageProcessor) backups.get(ip);
    if (copy != null && (copy.getWidth() != ip.getWidth() || copy.getHeight() != ip.getHeight()))
      return null;
    return copy;
  }
}
