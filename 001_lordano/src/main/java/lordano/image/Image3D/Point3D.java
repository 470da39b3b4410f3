package lordano.image.Image3D;

/* A plotted point of the 3D view. Transform3D projects it to the screen. */
class Point3D {
  double x, y, z;
}
