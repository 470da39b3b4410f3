package lordano.image.Image3D;

/* The anchor of a text label in the 3D view. Transform3D projects it to the screen. */
class Text3D {
  double x, y, z;
}
