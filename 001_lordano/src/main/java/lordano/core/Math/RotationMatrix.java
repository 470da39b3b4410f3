package lordano.core.Math;

import VisualNumerics.math.DoubleMatrix;

import java.util.Arrays;

/**
 * Class to calculate the rotation matrix of a sample. It contains the three
 * Euler angles and the rotation matrix and the inverse of it.
 */
public class RotationMatrix {

    /**
     * Allocated once and overwritten in place, so an array obtained from getMatrix reflects later
     * setValues calls.
     */
    private double matrix[][];
    private double inverseMatrix[][];
    private double eulerPhi, eulerPsi, eulerTheta;

    /** Creates a new instance of RotationMatrix */
    public RotationMatrix() {
        matrix = new double[3][3];
        resetMatrix();
        inverseMatrix = DoubleMatrix.transpose(matrix);
    }

    /**
     * Identity matrix with zero angles. setValues(0, 0, 0) right after construction is therefore a
     * no-op.
     */
    private void resetMatrix() {
        Arrays.fill(matrix[0], 0);
        Arrays.fill(matrix[1], 0);
        Arrays.fill(matrix[2], 0);

        matrix[0][0] = 1;
        matrix[1][1] = 1;
        matrix[2][2] = 1;

        eulerPhi = 0;
        eulerPsi = 0;
        eulerTheta = 0;
    }

    /**
     * Sets the three Euler angles (in degrees) and recalculates the rotation
     * matrix and its inverse. Nothing is done if the angles are unchanged.
     *
     * @param phi Euler angle phi
     * @param psi Euler angle psi
     * @param theta Euler angle theta
     */
    public void setValues(double phi, double psi, double theta) {

        // Exact double comparison. Only bit-identical angles skip the recomputation.
        if (isSameAngles(phi, psi, theta)) {
            return;
        }

        eulerPhi = phi;
        eulerPsi = psi;
        eulerTheta = theta;

        // Angles are given in degrees and converted to radians for each term.
        matrix[0][0] = Math.cos(Math.toRadians(eulerPsi)) * Math.cos(Math.toRadians(eulerPhi)) - Math.cos(Math.toRadians(eulerTheta)) * Math.sin(Math.toRadians(eulerPhi)) * Math.sin(Math.toRadians(eulerPsi));
        matrix[1][0] = Math.cos(Math.toRadians(eulerPsi)) * Math.sin(Math.toRadians(eulerPhi)) + Math.cos(Math.toRadians(eulerTheta)) * Math.cos(Math.toRadians(eulerPhi)) * Math.sin(Math.toRadians(eulerPsi));
        matrix[0][1] = -Math.sin(Math.toRadians(eulerPsi)) * Math.cos(Math.toRadians(eulerPhi)) - Math.cos(Math.toRadians(eulerTheta)) * Math.sin(Math.toRadians(eulerPhi)) * Math.cos(Math.toRadians(eulerPsi));
        matrix[1][1] = -Math.sin(Math.toRadians(eulerPsi)) * Math.sin(Math.toRadians(eulerPhi)) + Math.cos(Math.toRadians(eulerTheta)) * Math.cos(Math.toRadians(eulerPhi)) * Math.cos(Math.toRadians(eulerPsi));
        matrix[2][0] = Math.sin(Math.toRadians(eulerTheta)) * Math.sin(Math.toRadians(eulerPsi));
        matrix[2][1] = Math.sin(Math.toRadians(eulerTheta)) * Math.cos(Math.toRadians(eulerPsi));
        matrix[0][2] = Math.sin(Math.toRadians(eulerTheta)) * Math.sin(Math.toRadians(eulerPhi));
        matrix[1][2] = -Math.sin(Math.toRadians(eulerTheta)) * Math.cos(Math.toRadians(eulerPhi));
        matrix[2][2] = Math.cos(Math.toRadians(eulerTheta));

        // Taken as the transpose, not computed as a general inverse. This equals the inverse only
        // while matrix is orthogonal. A new array is produced on each change.
        inverseMatrix = DoubleMatrix.transpose(matrix);
    }

    private boolean isSameAngles(double phi, double psi, double theta) {
        if (phi == eulerPhi &&
                psi == eulerPsi &&
                theta == eulerTheta) {
            return true;
        }
        return false;
    }

    /**
     *
     *      Returns the rotation matrix
     *      @return the rotation matrix
     */
    public double[][] getMatrix() {
        // Returns the live array. Caller writes change this object's state without updating the
        // stored angles or the inverse.
        return matrix;
    }

    /**
     *
     *      Returns the inverse of the
     *          rotation matrix
     *      @return inverse of the
     *          rotation matrix
     */
    public double[][] getInverse() {
        // Identity until setValues is called with angles other than all zeros, matching the
        // identity in matrix.
        return inverseMatrix;
    }
}
