package lordano.image;

/**
 * Options of the image calculation, set in the image calculation window.
 */
class CalculationOptions {
  /** Also gives, per measured image, an image of the fit difference in every pixel. */
  boolean fitResult;
}
