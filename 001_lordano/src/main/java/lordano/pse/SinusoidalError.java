package lordano.pse;

import cern.jet.random.AbstractDistribution;

/**
 * Systematic error that goes through one sine period in `trials` calls. The amplitude is drawn
 * from the distribution of the given RandomGenCreator type at the start of every period and scaled
 * by sqrt(2), so the error has the spread of that distribution.
 */
public class SinusoidalError extends DeterministicError
{
    private int m_trials;
    private int m_count = 0;
    private double m_amplitude = 0.0;
    private AbstractDistribution m_amplitudeGen;

    public SinusoidalError(int trials, int type) {
        m_trials = Math.max(1, trials);
        m_amplitudeGen = RandomGenCreator.getGenerator(type, 7);
    }

    protected double nextValue() {
        int step = m_count % m_trials;
        if (step == 0)
            m_amplitude = Math.sqrt(2.0) * m_amplitudeGen.nextDouble();
        m_count++;
        return m_amplitude * Math.sin(2.0 * Math.PI * step / m_trials);
    }

    public String toString() {
        return "Sinusoidal(" + m_trials + ")";
    }
}
