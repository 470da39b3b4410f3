package lordano.pse;

import cern.jet.random.AbstractDistribution;

/**
 * Mix a systematic and a random error distribution
 */
public class MixedError extends AbstractDistribution
{
    DeterministicError m_sysError;
    AbstractDistribution     m_randError;
    double m_fraction;
    // Do we start a new trial : this will calculate a new systematic error
    boolean m_trial;

    public MixedError(DeterministicError sysError, AbstractDistribution randError,
                      int fractionPercent) {
        m_sysError = sysError;
        m_randError = randError;
        m_fraction = fractionPercent/100.0;
        m_trial = true; // start a new trial
    } // MixedError

    public void setPercent(double percent) {
        m_fraction = percent/100.0;
    } // setPercent

    /**
     * Start a trial. One pass per trial generates a systematic error
     */
     public void startTrial(boolean trial) {
         m_trial = trial;
     } // startTrial

    /**
     * Return the random error. On each trial call the systematic
     * error. On all other calls reuse the current systematic error.
     */
     public double nextDouble() {
         // Each call draws a new random error. Only the first call after construction or
         // startTrial(true) draws a new systematic error. The flag is cleared below, so later
         // calls reuse that value. E.g. random 0.1, systematic 2.0 and 25% give 0.6.
         double returnVal = 0.0;
         if (m_trial)
             returnVal = m_randError.nextDouble() +
                                      m_sysError.nextDouble()*m_fraction;
         else
             returnVal = m_randError.nextDouble() +
                                      m_sysError.getCurrentValue()*m_fraction;
         m_trial = false;
         return returnVal;
     } // nextDouble

} // MixedError
