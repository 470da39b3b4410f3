/*
 * Keeps one process-wide undo stack for image edits. addAction saves a snapshot whose form depends
 * on the action type: a copy of the processor, a whole copied image with its FHT property, or a
 * processor copy plus the canvas zoom. undoStep pops the newest record, looks up the live image by
 * the stored title through ImageReviewCntl and writes the snapshot back. Records hold only the
 * title, not a reference to the image. If the title no longer resolves, the popped record is
 * discarded and nothing changes.
 */
package lordano.image;

import ij.ImagePlus;
import ij.process.FHT;
import ij.process.ImageProcessor;

import java.util.LinkedList;

import lordano.utils.Handler;

public class ImageActionsHistory {
    /**
     * These type codes are stored in each HistoryEvent and select both how addAction snapshots and
     * how undoStep restores. PASTE, and any code not listed here, records nothing.
     */
    public static final int FILTER = 1;

    public static final int TYPE_CONVERSION = 2;

    public static final int PASTE = 3;

    public static final int RENAME = 4;

    public static final int TRANSFORM = 5;

    public static final int SIZE_MODIFICATION = 6;

    public static final int AOI_DISTORTION = 7;

    /**
     * Raw list of HistoryEvent used as a stack: addAction appends at the tail, and
     * removeLastAction and undoStep take from the tail, so undo is last-in first-out. The shown
     * code puts no limit on its length.
     */
    LinkedList actions;

    private static ImageActionsHistory sharedInstance = null;

    /**
     * Class object used as the monitor for creating the singleton; it is resolved by name once and
     * then cached here.
     */
    static Class ownerClass;

    private ImageActionsHistory() {
        actions = new LinkedList();
    }

    /**
     * The first null check runs without locking so later calls skip the monitor. The second check
     * inside synchronized makes sure only one thread constructs the instance.
     */
    public static ImageActionsHistory instance() {
        if (sharedInstance == null) {
            Class lockClass;
            if (ownerClass == null) {
                lockClass = loadClass("lordano.image.ImageActionsHistory");
                ownerClass = lockClass;

            } else {
                lockClass = ownerClass;
            }

            synchronized (lockClass) {
                if (sharedInstance == null) {
                    sharedInstance = new ImageActionsHistory();
                }
            }
        }

        return sharedInstance;
    }

    /**
     * Drops the newest record without restoring anything. On an empty stack it does nothing,
     * whereas undoStep shows a warning.
     */
    public void removeLastAction() {
        if (!actions.isEmpty()) {
            actions.removeLast();
        }

    }

    /**
     * The image must be an ImagePlus for FILTER, TYPE_CONVERSION and TRANSFORM, and an
     * ImagePlusEigen with a panel for SIZE_MODIFICATION and AOI_DISTORTION. Otherwise the cast
     * throws. For RENAME the object is stored exactly as passed.
     */
    public void addAction(Object image, String imageName, int type) {
        ImageProcessor processor;
        switch (type) {
            case FILTER:
            case TYPE_CONVERSION:
                processor = ((ImagePlus) image).getProcessor();
                if (processor != null) {

                    // Duplicating keeps later edits to the live processor from changing the saved
                    // pixels.
                    actions.add(this.new HistoryEvent(processor.duplicate(), imageName, type));
                }
                break;
            case PASTE:
            default:
                break;
            case RENAME:
                actions.add(this.new HistoryEvent(image, imageName, type));
                break;
            case TRANSFORM:
                // TRANSFORM keeps a whole image so the FHT property can be restored along with the
                // pixels. It is stored as a copy of the current one.
                ImagePlusEigen copy = new ImagePlusEigen(((ImagePlus) image).getTitle(), ((ImagePlus) image).getProcessor().duplicate());
                Object fht = ((ImagePlus) image).getProperty("FHT");
                if (fht != null) {
                    copy.setProperty("FHT", ((FHT) fht).getCopy());
                }

                actions.add(this.new HistoryEvent(copy, imageName, type));
                break;
            case SIZE_MODIFICATION:
            case AOI_DISTORTION:
                processor = ((ImagePlus) image).getProcessor();
                // Stores the zoom at recording time so undo can put the canvas back to it. For
                // example, a record made at 0.5 that is undone after zooming to 2.0 restores 0.5.
                double magnification = ((ImagePlusEigen) image).getImagePanel().getCanvas().getMagnification();
                if (processor != null) {
                    actions.add(this.new HistoryEvent(processor.duplicate(), imageName, type, magnification));
                }
        }

    }

    /**
     * Restores the newest record, or warns when the stack is empty.
     */
    public void undoStep() {
        Object image = null;
        if (!actions.isEmpty()) {
            // The record is removed before the image lookup, so a record whose image cannot be
            // found is still consumed.
            ImageActionsHistory.HistoryEvent event = (ImageActionsHistory.HistoryEvent) actions.removeLast();
            switch (event.type) {
                case FILTER:
                case TYPE_CONVERSION:
                    image = ImageReviewCntl.instance().getImage(event.title);
                    // The saved processor replaces the current one, and min/max is recomputed so
                    // the display range fits the restored pixels.
                    if (image != null) {
                        ((ImagePlus) image).setProcessor(null, (ImageProcessor) event.data);
                        ((ImagePlus) image).getProcessor().resetMinAndMax();
                        ((ImagePlusEigen) image).updateAndRepaintWindow();
                        ImageReviewCntl.instance().setCurerentImage((ImagePlusEigen) image);
                    }
                    break;
                case PASTE:
                case RENAME:
                default:
                    break;
                case TRANSFORM:
                    image = ImageReviewCntl.instance().getImage(event.title);
                    if (image != null) {
                        ((ImagePlus) image).setProcessor(((ImagePlus) event.data).getTitle(), ((ImagePlus) event.data).getProcessor());
                        // If the saved copy had an FHT, it is put back. Otherwise any FHT now on
                        // the image is removed so frequency data never outlives the pixels it came
                        // from.
                        Object fht = ((ImagePlus) event.data).getProperty("FHT");
                        if (fht != null) {
                            ((ImagePlus) image).setProperty("FHT", fht);
                        } else if (((ImagePlus) image).getProperty("FHT") != null) {
                            ((ImagePlus) image).getProperties().remove("FHT");
                        }
                    }
                    break;
                case SIZE_MODIFICATION:
                    image = ImageReviewCntl.instance().getImage(event.title);
                    if (image != null) {
                        ((ImagePlus) image).setProcessor(null, (ImageProcessor) event.data);
                        ((ImagePlus) image).getProcessor().resetMinAndMax();
                        ImageReviewCntl.instance().setCurerentImage((ImagePlusEigen) image);
                        // The canvas comes from the current panel, so the setCurerentImage call
                        // just above must run first or the wrong canvas would be re-zoomed.
                        ImageCanvasEigen sizeCanvas = (ImageCanvasEigen) ImageReviewCntl.instance().getCurrentImagePanel().getCanvas();
                        sizeCanvas.setMagnification(event.magnification);
                        sizeCanvas.setImageUpdated();
                        sizeCanvas.updateCanvas();
                        ((ImagePlusEigen) image).updateAndRepaintWindow();
                        ImageReviewCntl.instance().refreshImage();
                    }
                    break;
                case AOI_DISTORTION:
                    image = ImageReviewCntl.instance().getImage(event.title);
                    if (image != null) {
                        ((ImagePlus) image).setProcessor(null, (ImageProcessor) event.data);
                        ((ImagePlus) image).getProcessor().resetMinAndMax();
                        ImageReviewCntl.instance().setCurerentImage((ImagePlusEigen) image);
                        ImageCanvasEigen aoiCanvas = (ImageCanvasEigen) ImageReviewCntl.instance().getCurrentImagePanel().getCanvas();
                        aoiCanvas.setMagnification(event.magnification);
                        aoiCanvas.updateCanvas();
                        ((ImagePlusEigen) image).updateAndRepaintWindow();
                        // After the refresh, the image is marked as AOI-distorted again, matching
                        // the restored pixels.
                        ImageReviewCntl.instance().refreshImage();
                        ((ImagePlus) image).setProperty(ImagePlusEigen.IMAGE_CORRECTION_STATUS, ImagePlusEigen.AOI_DISTORTED_IMAGE);
                        break;
                    }
                    break;
            }
            return;
        }

        // Reached only when the stack was empty.
        String[] messages = new String[]{"Undo operation failed", "Cannot Undo - no operations are available"};
        Handler.instance().popMessage(messages, "Undo operation", "warning");
    }

    /**
     * Converts the checked ClassNotFoundException into an error so instance() needs no throws
     * clause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * One undo record. data holds an ImageProcessor for FILTER, TYPE_CONVERSION, SIZE_MODIFICATION
     * and AOI_DISTORTION, an ImagePlusEigen for TRANSFORM, and the caller's object for RENAME.
     */
    class HistoryEvent {
        Object data;

        String title;

        int type;

        /**
         * Stays 1.0 for records built with the three-argument constructor; only the size and AOI
         * cases read it.
         */
        double magnification = 1.0D;

        HistoryEvent(Object data, String title, int type) {
            this.data = data;
            this.title = title;
            this.type = type;
        }

        HistoryEvent(Object data, String title, int type, double magnification) {
            this.data = data;
            this.title = title;
            this.type = type;
            this.magnification = magnification;
        }
    }
}
