/*
 * Holds a 3×3 complex dielectric tensor whose diagonal comes from one, two or three optical
 * constants. It hands out either an axis-permuted copy chosen by an orientation code or a version
 * rotated by three angles. Both getters store their result in the shared cachedTensor field, so an
 * array returned by one call can be overwritten by the next. setValues writes only the diagonal,
 * so off-diagonal cells keep the zero the constructor put there.
 */
package lordano.core.Math;

import VisualNumerics.math.Complex;
import VisualNumerics.math.ComplexMatrix;

import java.util.Arrays;

import lordano.core.Ellipsometry.OptCnst;

public class DielectricTensor
{

    public static final int UNIAXIAL_PARALLEL_INPLANE = 0;
    public static final int UNIAXIAL_PARALLEL_OFFPLANE = 1;
    public static final int UNIAXIAL_PERPEDICULAR = 2;
    public static final int ARBITRARY_ORIENTATION = 3;
    /**
     * Indexed by the orientation codes above, so Label[UNIAXIAL_PERPEDICULAR] is the name for code
     * 2.
     */
    public static final String Label[] = {
        "UNIAXIAL_PARALLEL_INPLANE", "UNIAXIAL_PARALLEL_OFFPLANE", "UNIAXIAL_PERPEDICULAR", "ARBITRARY_ORIENTATION"
    };
    public static final String Label_short[] = {
        "||-INPLANE", "||-OFFPLANE", "\u22A5-TOPLANE", "ARBITRARY"
    };
    private Complex zero;
    private RotationMatrix rotation;
    private Complex cachedTensor[][];
    private Complex tensor[][];
    private int mode;

    public DielectricTensor()
    {
        // This single instance is the reference fillZero places in every empty cell.
        zero = new Complex(0.0D, 0.0D);
        mode = -1;
        tensor = new Complex[3][3];
        rotation = new RotationMatrix();
        fillZero(tensor);
    }

    public DielectricTensor(OptCnst optcnst[])
    {
        this();
        setValues(optcnst);
    }

    private void fillZero(Complex matrix[][])
    {
        Arrays.fill(matrix[0], zero);
        Arrays.fill(matrix[1], zero);
        Arrays.fill(matrix[2], zero);
    }

    public void setValues(OptCnst optcnst[])
    {
        // One constant gives all three axes the same value. With two, x and y take the first and z
        // takes the second. With three or more, each axis takes its own value and any extras are
        // ignored. An empty array fails on optcnst[0].
        if(optcnst.length == 1)
        {
            tensor[0][0] = optcnst[0].getValue(OptCnst.DC_O);
            tensor[1][1] = optcnst[0].getValue(OptCnst.DC_O);
            tensor[2][2] = optcnst[0].getValue(OptCnst.DC_O);
        } else
        if(optcnst.length == 2)
        {
            tensor[0][0] = optcnst[0].getValue(OptCnst.DC_O);
            tensor[1][1] = optcnst[0].getValue(OptCnst.DC_O);
            tensor[2][2] = optcnst[1].getValue(OptCnst.DC_O);
        } else
        {
            tensor[0][0] = optcnst[0].getValue(OptCnst.DC_O);
            tensor[1][1] = optcnst[1].getValue(OptCnst.DC_O);
            tensor[2][2] = optcnst[2].getValue(OptCnst.DC_O);
        }
    }

    public Complex[][] getTensor(int orientation)
    {
        // the cache may still alias the stored tensor after an unrotated getTensor call
        if(cachedTensor == null || cachedTensor == tensor)
            cachedTensor = new Complex[3][3];
        fillZero(cachedTensor);
        // For diagonal values (a, a, b) from a two-element array, INPLANE yields (b, a, a),
        // OFFPLANE yields (a, b, a) and PERPEDICULAR yields (a, a, b).
        switch(orientation)
        {
        case UNIAXIAL_PARALLEL_INPLANE:
            cachedTensor[0][0] = new Complex(tensor[2][2]);
            cachedTensor[1][1] = new Complex(tensor[1][1]);
            cachedTensor[2][2] = new Complex(tensor[0][0]);
            break;

        case UNIAXIAL_PARALLEL_OFFPLANE:
            cachedTensor[1][1] = new Complex(tensor[2][2]);
            cachedTensor[0][0] = new Complex(tensor[0][0]);
            cachedTensor[2][2] = new Complex(tensor[1][1]);
            break;

        case UNIAXIAL_PERPEDICULAR:
            cachedTensor[0][0] = new Complex(tensor[0][0]);
            cachedTensor[1][1] = new Complex(tensor[1][1]);
            cachedTensor[2][2] = new Complex(tensor[2][2]);
            break;

        default:
            // Unknown codes copy the whole tensor, off-diagonal cells included, sharing the
            // Complex elements instead of creating new ones.
            System.arraycopy(tensor[0], 0, cachedTensor[0], 0, 3);
            System.arraycopy(tensor[1], 0, cachedTensor[1], 0, 3);
            System.arraycopy(tensor[2], 0, cachedTensor[2], 0, 3);
            break;
        }
        return cachedTensor;
    }

    public Complex[][] getTensor(double phi, double psi, double theta)
    {
        // Zero angles skip the rotation and return the stored tensor array itself, so writing into
        // the result changes this object's tensor.
        if(phi == 0.0D && psi == 0.0D && theta == 0.0D)
            return cachedTensor = tensor;
        rotation.setValues(phi, psi, theta);
        // Forms R·T·R⁻¹ from the rotation matrix set by the three angles.
        Complex rotated[][] = ComplexMatrix.multiply(1, tensor, rotation.getInverse());
        cachedTensor = ComplexMatrix.multiply(1, rotation.getMatrix(), rotated);
        return cachedTensor;
    }
}
