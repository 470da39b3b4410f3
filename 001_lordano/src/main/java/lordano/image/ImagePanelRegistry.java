package lordano.image;

import ij.ImagePlus;

/**
 * This class groups references to currently selected image panel.
 * There are no objects instances, but it is possible to invoke class methods
 * to retrieve the current image panel and its image.
 *
 */
public class ImagePanelRegistry {

    /**
     * This holds a single static slot: the last panel set wins, and setting null clears it.
     */
    private static ImagePanel currentImagePanel;

    /**
     * Private Constructor to avoid instantiation
     */
    private ImagePanelRegistry() {}

    /**
     * Sets current image panel
     * @param imagePanel The reference to the image panel
     */
    public static void setImagePanel(ImagePanel imagePanel) {
        currentImagePanel = imagePanel;
    }

    /**
     * @return current image panel reference
     */
    public static ImagePanel getCurrentImagePanel() {
        return currentImagePanel;
    }

    /**
     *   Accessor to the current image reference
     *   @return The reference to the current image object
     */
    public static ImagePlus getCurrentImage() {
        ImagePlus currentImage = null;

        // This returns null when no panel is registered.
        if (currentImagePanel != null)
            currentImage = currentImagePanel.getImagePlus();
        return currentImage;
    }
}
