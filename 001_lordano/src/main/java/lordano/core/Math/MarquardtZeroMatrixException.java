package lordano.core.Math;

import lordano.utils.LordaNoException;

/**
 * This exception is thrown when an exception occurs in the calculations
 * regarding the Marquardt solution
 *
 */
public class MarquardtZeroMatrixException extends LordaNoException
{
    /**
     * Rows reported to the caller; fitTo fills them from hessian after a failed factorization.
     */
    private int[] m_rows;

    /**
     * Constructor
     * @param rows
     */
    public MarquardtZeroMatrixException(int[] rows)
    {
        // Both description strings are empty.
        this("", "", rows);
    }

    /**
     * Constructor
     *
     * @param description
     * @param userDescription
     * @param rows
     */
    public MarquardtZeroMatrixException(String description, String userDescription, int[] rows)
    {
        super(description, "", userDescription);
        this.m_rows = rows;
    }

    /**
     * @return Returns the m_rows.
     */
    public int[] getZeroRows()
    {
        // Returns the stored array itself, not a copy.
        return m_rows;
    }
}
