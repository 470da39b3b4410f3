package lordano.image;

import ij.ImageStack;

import org.apache.log4j.Category;

/**
 * Copies an image with its pixels, ROIs, attributes and calibration. The copy is processed data
 * that remembers the type of its source, so it may be changed without touching measured values.
 */
public class ImageDuplicator {

  private static Category logger = Category.getInstance(ImageDuplicator.class.getName());

  /** Returns null when the copy cannot be made (e.g. for lack of memory). */
  public ImagePlusEigen duplicate(ImagePlusEigen image) {
    try {
      ImagePlusEigen copy = image.createImagePlusEigen();
      if (image.getStackSize() > 1) {
        ImageStack stack = image.getStack().duplicate();
        copy.setStack(image.getTitle(), stack);
      } else {
        copy.setProcessor(image.getTitle(), image.getProcessor().duplicate());
      }
      copy.setTitle(image.getTitle());
      copy.setFileInfo(image.getOriginalFileInfo());
      return copy;
    } catch (Throwable t) {
      logger.error("Problem duplicating image " + image.getTitle(), t);
      return null;
    }
  }
}
