package lordano.pse;

import cern.jet.random.AbstractDistribution;

/**
 * A systematic error: each nextDouble computes and keeps a new value, which getCurrentValue
 * returns until the next call.
 */
public abstract class DeterministicError extends AbstractDistribution
{
    protected double m_current = 0.0;

    public double getCurrentValue() {
        return m_current;
    }

    public double nextDouble() {
        m_current = nextValue();
        return m_current;
    }

    /** the next systematic value */
    protected abstract double nextValue();
}
