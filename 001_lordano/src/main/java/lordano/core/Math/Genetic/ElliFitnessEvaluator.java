package lordano.core.Math.Genetic;

import org.jgap.FitnessEvaluator;
import org.jgap.IChromosome;

/**
 * Lower fitness counts as fitter, so the search minimizes the fitness value: 0.2 beats 0.5.
 */
public class ElliFitnessEvaluator implements FitnessEvaluator {

    public ElliFitnessEvaluator() {
    }

    public boolean isFitter(double a, double b) {
        // The fitness value adjusted is the minimal one.
        // ---------------------------------------------
        return (a < b);
    }

    public boolean isFitter(IChromosome a, IChromosome b) {
        // The fitness value adjusted is the minimal one.
        // ---------------------------------------------
        return (a.getFitnessValue() < b.getFitnessValue());
    }

}
