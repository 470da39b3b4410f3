package lordano.image.Image3D;

/* A corner of a line or surface in the 3D view. Transform3D projects it to the screen. */
class Vertex3D {
  double x, y, z;
}
