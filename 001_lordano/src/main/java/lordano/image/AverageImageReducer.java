package lordano.image;

import ij.process.ImageProcessor;

/**
 * AverageImageReducer class produces a smaller image from a larger one
 * using the given scaling factors.
 */
public class AverageImageReducer {
    private ImagePlusEigen eigen;
    private ImageProcessor source;
    private ImageProcessor shrinkedIP;
    private double scaleX;
    private double scaleY;
    private double fracX;
    private double fracY;
    private double area;
    private int  ceilX;
    private int  ceilY;
    private  int floorX;
    private  int floorY;
    
    public AverageImageReducer() {};

    public AverageImageReducer(ImagePlusEigen _eigen, double xscl, double yscl) {
        setup(_eigen, xscl, yscl);
    }

    /* precomputes bounds derived from the scaling factors
     * */
    private void computeBounds() {
        // Example: scaleX = scaleY = 2.5 gives ceil 3, floor 2, frac 0.5 and area 6.25.
        ceilX = (int) Math.ceil(scaleX);
        ceilY = (int) Math.ceil(scaleY);

        floorX = (int) Math.floor(scaleX);
        floorY = (int) Math.floor(scaleY);

        fracX = scaleX - floorX;
        fracY = scaleY - floorY;

        area = scaleX * scaleY;

    }

    /** Set source image  and  scaling factor.
     *
     * @param _eigen ImagePlusEigen
     * @param xscl double
     * @param yscl double
     * */
    public void setup(ImagePlusEigen _eigen, double xscl, double yscl) {
        eigen = _eigen;
        scaleX = xscl;
        scaleY = yscl;
        source = eigen.getProcessor();
        computeBounds();
    }

    /** Get computed result.
     * @return ImageProcessor
     * */
    public ImageProcessor getShrinkedIP() {
        // null until shrink has run.
        return shrinkedIP;
    }

    /** Resizes the source image by the scaling factors.*/
    public void shrink() {
        // The cast truncates: width 1001 with scale 2 gives 500. Scales must be positive for a
        // usable size.
        int dimX = (int) (source.getWidth() / scaleX);
        int dimY = (int) (source.getHeight() / scaleY);
        shrinkedIP = source.resize(dimX, dimY, true);
        // The resized pixels have a new value range, so the display limits are recomputed.
        shrinkedIP.resetMinAndMax();
    }
}
