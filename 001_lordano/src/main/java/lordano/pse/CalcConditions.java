package lordano.pse;

import cern.jet.random.AbstractDistribution;

/**
 * Conditions of a PSE calculation: number of trials per point, estimate type and confidence
 * level. The estimate type is coded in steps of ten: 10 conservative (largest confidence limit of
 * the trials), 20 average (mean confidence limit), 30 monte-carlo (spread of the fitted values).
 */
public class CalcConditions
{
    /** indexed by estimate type / 10 - 1; the texts are those the recipe file holds */
    public static final String[] EstTypeLabel = {"conservative", "average", "monte-carlo"};

    private int m_trials = 10;
    private int m_estimateType = 10;
    private int m_confidenceIndex = 0;
    private AbstractDistribution m_random = RandomGenCreator.getGenerator(RandomGenCreator.NORMAL, 0);

    public int getTrials() {
        return m_trials;
    }

    public void setTrials(int trials) {
        m_trials = trials;
    }

    public int getEstimateType() {
        return m_estimateType;
    }

    public void setEstimateType(int type) {
        m_estimateType = type;
    }

    /** index into Constants.Chi_CL_Label */
    public int getConfidenceIndex() {
        return m_confidenceIndex;
    }

    public void setConfidenceIndex(int index) {
        m_confidenceIndex = index;
    }

    public AbstractDistribution getRandom() {
        return m_random;
    }
}
