/*
 * Projects 3D points to 2D screen positions and maps screen positions with depth back to 3D, using
 * one 4x4 affine matrix built from an offset, a depth scale with a handedness sign, and rotations
 * about Z, Y and X. Each setter that changes these values stores it and calls updateMatrices,
 * which rebuilds the matrix, copies its top three rows into scalar fields and inverts it. setPoint
 * and setPointFromInts load pointX, pointY and pointZ and call project, which leaves its results
 * in screenX, screenY and depth. setScreenFromInts loads those three fields and calls unproject,
 * which writes the point fields back. Zoom, focal length and perspective are applied outside the
 * matrix, as a scale that depends on depth.
 */
package lordano.image.Image3D;

/* Transformation matrix.
*/
class Transform3D {

  /**
   * Sign applied to z in the translation matrix; -1 by default, so z is negated unless
   * setHandedness is given a positive value.
   */
  private int handedness = -1;

  /**
   * Angles in radians, as passed to Math.cos and Math.sin in updateMatrices.
   */
  private double rotationX = 0.0, rotationY = 0.0, rotationZ = 0.0;

  /**
   * Screen position that a transformed coordinate of (0,0) lands on; the constructor replaces
   * these defaults.
   */
  private double centerX = 256.0, centerY = 256.0;

  /* 3d->2d projection */
  private double cosZ, sinZ;
  private double cosX, sinX;
  private double cosY, sinY;
  private double zoom = 1.0;
  private double depthScale = 1.0;

  /**
   * Working 4x4 matrices, overwritten on each updateMatrices call; combined holds the full
   * point-to-view transform and inverse holds its inverse.
   */
  double[][] translation = new double[4][4];
  double[][] rotationXMatrix = new double[4][4];
  double[][] rotationYMatrix = new double[4][4];
  double[][] rotationZMatrix = new double[4][4];
  double[][] workMatrix = new double[4][4];
  double[][] translatedZ = new double[4][4];
  double[][] translatedYZ = new double[4][4];
  double[][] combined = new double[4][4];
  double[][] spareMatrix = new double[4][4];
  double[][] inverse = new double[4][4];

  /**
   * setOffset stores these negated, so the point it was given is moved to the origin before
   * rotation.
   */
  double offsetX, offsetY, offsetZ;
  /**
   * Top three rows of combined, which project reads as scalars rather than from the array; the
   * bottom row is 0,0,0,1 in every factor and in their product, so it is not needed.
   */
  double combined00, combined01, combined02, combined03;
  double combined10, combined11, combined12, combined13;
  double combined20, combined21, combined22, combined23;
  /**
   * Top three rows of inverse, read by unproject.
   */
  double inverse00, inverse01, inverse02, inverse03;
  double inverse10, inverse11, inverse12, inverse13;
  double inverse20, inverse21, inverse22, inverse23;

  /**
   * Output of project and input of unproject; unproject overwrites screenX and screenY with
   * centered, unscaled values.
   */
  double screenX, screenY, depth;

  /**
   * Input of project and output of unproject.
   */
  double pointX, pointY, pointZ;

  /**
   * With perspective 0 the depth term drops out of the scale and projection is orthographic,
   * scaled only by zoom.
   */
  private double perspective = 0.0;
  private double focalLength = 256.0;

  /**
   * For a width of 512, centerX is 256.5. updateMatrices runs here so that the combined and
   * inverse fields are filled before the first projection.
   */
  Transform3D (int width, int height) {
    centerX = width / 2.0 + 0.5;
    centerY = height / 2.0 + 0.5;
    updateMatrices ();
  }

  /**
   * Each setPoint overload copies the coordinates and projects at once; read the results from
   * screenX, screenY and depth afterwards.
   */
  protected void setPoint(Vertex3D point) {
	  pointY = point.y;
	  pointX = point.x;
	  pointZ = point.z;
	  project();
  }

  protected void setPoint(Text3D point) {
	  pointX = point.x;
	  pointY = point.y;
	  pointZ = point.z;
	  project();
  }

  protected void setPoint(Point3D point) {
	  pointX = point.x;
	  pointY = point.y;
	  pointZ = point.z;
	  project();
  }

  protected void setZoom(double zoom) {
	  this.zoom = zoom;
	  updateMatrices();
  }

  /**
   * Any positive value selects 1; zero and negative values select -1.
   */
  protected void setHandedness(int handedness) {
	  if (handedness > 0)
		  this.handedness = 1;
	  else
		  this.handedness = -1;
	  updateMatrices();
  }

  protected void setDepthScale(double depthScale) {
	  this.depthScale = depthScale;
	  updateMatrices();
  }

  protected void setRotationZ(double rotationZ) {
	  this.rotationZ = rotationZ;
	  updateMatrices();
  }

  protected void setRotationY(double rotationY) {
	  this.rotationY = rotationY;
	  updateMatrices();
  }

  protected void setRotationX(double rotationX) {
	  this.rotationX = rotationX;
	  updateMatrices();
  }

  /**
   * Sets all three angles with a single matrix rebuild, instead of the three rebuilds the
   * single-axis setters would cause.
   */
  protected void setRotation(double rotationX, double rotationY, double rotationZ) {
	  this.rotationX = rotationX;
	  this.rotationY = rotationY;
	  this.rotationZ = rotationZ;
	  updateMatrices();
  }

  protected void setRotationXZ(double rotationX, double rotationZ) {
	  this.rotationX = rotationX;
	  this.rotationZ = rotationZ;
	  updateMatrices();
   }

  protected double getRotationX() {return rotationX;}

  protected double getRotationY() {return rotationY;}

  protected double getRotationZ() {return rotationZ;}

  /**
   * Adds to the current X and Z angles and leaves Y unchanged.
   */
  protected void addRotationXZ(double rotationX, double rotationZ) {
	  this.rotationX += rotationX;
	  this.rotationZ += rotationZ;
	  updateMatrices();
  }

  protected void addRotation(double rotationX, double rotationY, double rotationZ) {
	  this.rotationX += rotationX;
	  this.rotationY += rotationY;
	  this.rotationZ += rotationZ;
	  updateMatrices();
   }

  // Set translation to be applied before rotation.
  protected void setOffset(double x, double y, double z) {
	  offsetX = -x;
	  offsetY = -y;
	  offsetZ = -z;
	  updateMatrices();
  }

  // Update matrices.
  private void updateMatrices() {
    // Sines and cosines are kept in fields; getRotatedX also reads cosZ and sinZ.
    cosX = Math.cos (rotationX);
    sinX = Math.sin (rotationX);

    cosY = Math.cos (rotationY);
    sinY = Math.sin (rotationY);

    cosZ = Math.cos (rotationZ);
    sinZ = Math.sin (rotationZ);

    // Zoom is only applied to x and y in project(): the projection is
    // x * (zoom*f / (f + p * z)) where f is the focal length and p the
    // perspective parameter.

    translation[0][0] = 1.0;
    translation[0][1] = 0.0;
    translation[0][2] = 0.0;
    translation[0][3] = 1.0 * offsetX;
    translation[1][0] = 0.0;
    translation[1][1] = 1.0;
    translation[1][2] = 0.0;
    translation[1][3] = 1.0 * offsetY;
    translation[2][0] = 0.0;
    translation[2][1] = 0.0;
    translation[2][2] = 1.0 * handedness * depthScale; // For right/left hand convention
    // The z offset is scaled together with z, so a point at the offset still ends at depth 0: z' =
    // h*d*z + h*d*offsetZ = h*d*(z - z0).
    translation[2][3] = 1.0 * handedness * depthScale * offsetZ;
    translation[3][0] = 0.0;
    translation[3][1] = 0.0;
    translation[3][2] = 0.0;
    translation[3][3] = 1.0;

    // Row 0 of this matrix gives x' = cosZ*x + sinZ*y, which is the value getRotatedX returns.
    rotationZMatrix[0][0] =  cosZ;
    rotationZMatrix[0][1] =  sinZ;
    rotationZMatrix[0][2] =  0.0;
    rotationZMatrix[0][3] =  0.0;
    rotationZMatrix[1][0] = -sinZ;
    rotationZMatrix[1][1] =  cosZ;
    rotationZMatrix[1][2] =  0.0;
    rotationZMatrix[1][3] =  0.0;
    rotationZMatrix[2][0] =  0.0;
    rotationZMatrix[2][1] =  0.0;
    rotationZMatrix[2][2] =  1.0;
    rotationZMatrix[2][3] =  0.0;
    rotationZMatrix[3][0] =  0.0;
    rotationZMatrix[3][1] =  0.0;
    rotationZMatrix[3][2] =  0.0;
    rotationZMatrix[3][3] =  1.0;

    rotationYMatrix[0][0] =  cosY;
    rotationYMatrix[0][1] =  0.0;
    rotationYMatrix[0][2] = -sinY;
    rotationYMatrix[0][3] =  0.0;
    rotationYMatrix[1][0] =  0.0;
    rotationYMatrix[1][1] =  1.0;
    rotationYMatrix[1][2] =  0.0;
    rotationYMatrix[1][3] =  0.0;
    rotationYMatrix[2][0] =  sinY;
    rotationYMatrix[2][1] =  0.0;
    rotationYMatrix[2][2] =  cosY;
    rotationYMatrix[2][3] =  0.0;
    rotationYMatrix[3][0] =  0.0;
    rotationYMatrix[3][1] =  0.0;
    rotationYMatrix[3][2] =  0.0;
    rotationYMatrix[3][3] =  1.0;

    rotationXMatrix[0][0] =  1.0;
    rotationXMatrix[0][1] =  0.0;
    rotationXMatrix[0][2] =  0.0;
    rotationXMatrix[0][3] =  0.0;
    rotationXMatrix[1][0] =  0.0;
    rotationXMatrix[1][1] =  cosX;
    rotationXMatrix[1][2] =  sinX;
    rotationXMatrix[1][3] =  0.0;
    rotationXMatrix[2][0] =  0.0;
    rotationXMatrix[2][1] = -sinX;
    rotationXMatrix[2][2] =  cosX;
    rotationXMatrix[2][3] =  0.0;
    rotationXMatrix[3][0] =  0.0;
    rotationXMatrix[3][1] =  0.0;
    rotationXMatrix[3][2] =  0.0;
    rotationXMatrix[3][3] =  1.0;

    // These products build combined = Rx * Ry * Rz * T, so a point is offset and depth-scaled
    // first, then rotated about Z, then Y, then X. Separate result matrices are used because
    // multiply must not write into one of its own inputs.
    multiply (translatedZ, rotationZMatrix, translation);
    multiply (translatedYZ, rotationYMatrix, translatedZ);
    multiply (combined, rotationXMatrix, translatedYZ);

    combined00 = combined[0][0];
    combined01 = combined[0][1];
    combined02 = combined[0][2];
    combined03 = combined[0][3];
    combined10 = combined[1][0];
    combined11 = combined[1][1];
    combined12 = combined[1][2];
    combined13 = combined[1][3];
    combined20 = combined[2][0];
    combined21 = combined[2][1];
    combined22 = combined[2][2];
    combined23 = combined[2][3];

    // The inverse is rebuilt whenever the matrix changes, so unproject always matches the current
    // settings.
    invert (inverse, combined);

    inverse00 = inverse[0][0];
    inverse01 = inverse[0][1];
    inverse02 = inverse[0][2];
    inverse03 = inverse[0][3];
    inverse10 = inverse[1][0];
    inverse11 = inverse[1][1];
    inverse12 = inverse[1][2];
    inverse13 = inverse[1][3];
    inverse20 = inverse[2][0];
    inverse21 = inverse[2][1];
    inverse22 = inverse[2][2];
    inverse23 = inverse[2][3];
   }

  /* Project local var point to screen local var screen and depth */
  private final void project () {
    // Example with no rotation, no offset, zoom 1, perspective 0 and width 512: the point (10,0,0)
    // gives screenX 10, the scale is 256/256 = 1, and screenX becomes 10 + 256.5 = 266.5.
    screenX = combined00 * pointX + combined01 * pointY + combined02 * pointZ + combined03;
    screenY = combined10 * pointX + combined11 * pointY + combined12 * pointZ + combined13;
    depth = combined20 * pointX + combined21 * pointY + combined22 * pointZ + combined23;
    // depth comes from the matrix, so it already includes handedness and depthScale; a positive
    // perspective makes the scale smaller as depth grows.
    final double scale = zoom * focalLength / (focalLength + perspective * depth);
    screenX = scale * screenX + centerX;
    screenY = scale * screenY + centerY;
  }

  /* Map local var screen and depth back to local var point */
  private final void unproject () {
    // Undoes project step by step: it removes the center, divides out the same depth-based scale,
    // then applies the inverse matrix. The scale only matches if depth is the value project
    // produced.
    final double scale = ((focalLength + perspective * depth) / (zoom * focalLength));
    screenX = (screenX - centerX) * scale;
    screenY = (screenY - centerY) * scale;

    pointX = inverse00 * screenX + inverse01 * screenY + inverse02 * depth + inverse03;
    pointY = inverse10 * screenX + inverse11 * screenY + inverse12 * depth + inverse13;
    pointZ = inverse20 * screenX + inverse21 * screenY + inverse22 * depth + inverse23;
  }

  /**
   * Sets mat_Inv to the inverse of mat_In using Gauss-Jordan elimination
   * with partial pivoting. mat_In is left unchanged.
   */
  void invert (double[][] mat_Inv, double mat_In[][]) {
    // scratchPivot records, for each elimination step, which row was swapped into the pivot
    // position.
    int[] scratchPivot = new int[4];
    double[][] scratchInv = new double[4][4];
    int dim = 4;

    copyMatrix (scratchInv, mat_In);
    setIdentity (mat_Inv);

    for (int row = 0; row < dim; row++) {

      scratchPivot[row] = findPivotRow (scratchInv, row);

      /* partial pivoting each step */

      swapRows (scratchInv, row, scratchPivot[row]);

      double pivotValue;
      for (int otherRow = 0; otherRow < dim; otherRow++) {

        if (row != otherRow) {
          // The factor is chosen so that column otherRow loses its entry in row `row`: with a =
          // scratchInv[row][otherRow] and pivot b, a + (-a/b)*b = 0.
          pivotValue = -scratchInv[row][otherRow] / scratchInv[row][row];
          addScaledColumn (scratchInv, otherRow, otherRow, pivotValue, row);
          // The same column operation is applied to mat_Inv, which started as the identity.
          addScaledColumn (mat_Inv, otherRow, otherRow, pivotValue, row);
        }
      }
    }

    // Row may contain divide by zero.
    for (int row = 0; row < dim; row++) {
      scaleColumn (mat_Inv, 1.0 / scratchInv[row][row], row);
    }

    // Undo the pivoting in reverse order.
    for (int row = 0; row < dim; row++) {
      // Steps are undone in reverse order: with dim 4 the loop visits steps 3, 2, 1 and 0, and for
      // each one swaps the two columns whose rows that step exchanged.
      final int otherRow = dim - row - 1;
      swapColumns (mat_Inv, otherRow, scratchPivot[otherRow]);
    }

  }



  /**
   * Returns the row, from column up to 3, with the largest magnitude in that column; >= lets a
   * later row win a tie, so magnitudes 2, 3, 3, 1 in rows 0 to 3 give row 2.
   */
  int findPivotRow (double[][] matrix, int column) {
    int p = column;
    double maxVal = (matrix[p][p] >= 0.0d) ? matrix[p][p] : -matrix[p][p];
    for (int i = column; i < 4; i++) {
      double val = (matrix[i][column] >= 0.0d) ? matrix[i][column] : -matrix[i][column];
      if (val >= maxVal) {
        maxVal = val;
        p = i;
      }
    }
    return p;
  }


  // Copy a matrix.
  void copyMatrix (double[][] copy, double[][] src) {
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4;	j++) {
        copy[i][j] = src[i][j];
      }
    }
  }

  // Build identity matrix.
  void setIdentity (double[][] mat) {
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        mat[i][j] = 0.0;
      }
      mat[i][i] = 1.0;
    }
  }


  void swapColumns (double[][] array, int col1, int col2) {

    // Equal indices leave the matrix unchanged, which invert relies on when the pivot row is
    // already in place.
    if (col1 == col2)
      return;
    double temp;
    for (int i = 0; i < 4; i++) {
      temp = array[i][col1];
      array[i][col1] = array[i][col2];
      array[i][col2] = temp;
    }
  }

  void swapRows (double[][] array, int row1, int row2) {
    if (row1 == row2)
      return;
    double temp;
    for (int i = 0; i < 4; i++) {
      temp = array[row1][i];
      array[row1][i] = array[row2][i];
      array[row2][i] = temp;
    }
  }

  // Set column "to" to column "from" plus a multiple of column scaleCol - used in matrix inversion.
  void addScaledColumn (double[][] array, int to, int from, double scale, int scaleCol) {
    for (int j = 0; j < 4; j++) {
      array[j][to] = array[j][from] + scale * array[j][scaleCol];
    }
  }

  /* Scale a column */
  void scaleColumn(double[][] array, double scale, int col) {
    for (int j = 0; j < 4; j++) {
      array[j][col] *= scale;
    }
  }

  // Matrix Multiplication
  void multiply(double[][] res, double[][] a, double[][] b) {
    // res must be a different array from a and b, because each res entry is zeroed and summed
    // while a and b are still being read.
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        res[i][j] = 0.0;
        for (int k = 0; k < 4; k++) {
          res[i][j] += a[i][k] * b[k][j];
        }
      }
    }
  }

  /**
   * The int coordinates are widened to double before projecting.
   */
  final void setPointFromInts(int[]point) {
    pointX = point[0];
    pointY = point[1];
    pointZ = point[2];
    project();
  }

  /**
   * Rotates the current point about Z only, without the offset or the other rotations; it uses
   * whatever point setPoint or setScreenFromInts last left.
   */
  final double getRotatedX() {
    return (cosZ*pointX+sinZ*pointY);
  }

  /**
   * Takes a screen position and depth, as project produces them, and fills pointX, pointY and
   * pointZ through unproject.
   */
  final void setScreenFromInts(int[]point) {
    screenX = point[0];
    screenY = point[1];
    depth   = point[2];
    unproject();
  }

  protected double getZoom() {return (zoom);}

  protected double getDepthScale() {return (depthScale);}

  protected int getHandedness() {return (handedness);}

  /** Set image perspective. Corresponds to effect on z. */
  public void setPerspective(double p) {perspective = p;}

  /** Set image focal length. */
  public void setFocalLength(double l) {focalLength = l;}

  /** Get image perspective. */
  public double getPerspective() {return (perspective);}

  /** Get image focal length. */
  public double getFocalLength() {return (focalLength);}

}
