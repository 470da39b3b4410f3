package lordano.pse;

import cern.jet.random.AbstractDistribution;
import cern.jet.random.BreitWigner;
import cern.jet.random.Uniform;

/**
 * Noise correlated between neighbouring points of a spectrum:
 * e(i) = c*e(i-1) + sqrt(1-c*c)*r(i), with r drawn from the random component, so e keeps the
 * spread of r. After `points` values (one spectrum) the chain starts again.
 */
public class CorrelatedError extends AbstractDistribution
{
    private AbstractDistribution m_random;
    private double m_correlation;
    private int m_points;
    private int m_count = 0;
    private double m_last = 0.0;

    public CorrelatedError(AbstractDistribution random, double correlation, int points) {
        m_random = random;
        m_correlation = correlation;
        m_points = Math.max(1, points);
    }

    public double nextDouble() {
        double r = m_random.nextDouble();
        if (m_count % m_points == 0)
            m_last = r;
        else
            m_last = m_correlation * m_last + Math.sqrt(1.0 - m_correlation * m_correlation) * r;
        m_count++;
        return m_last;
    }

    public double getCorrelation() {
        return m_correlation;
    }

    /** the RandomGenCreator.RandomLabel of the random component */
    public String getRandomType() {
        if (m_random instanceof Uniform)
            return RandomGenCreator.RandomLabel[RandomGenCreator.UNIFORM];
        if (m_random instanceof BreitWigner)
            return RandomGenCreator.RandomLabel[RandomGenCreator.CAUCHY];
        return RandomGenCreator.RandomLabel[RandomGenCreator.NORMAL];
    }

    public String toString() {
        return "Correlated " + m_random.toString() + " Corr= " + m_correlation;
    }
}
