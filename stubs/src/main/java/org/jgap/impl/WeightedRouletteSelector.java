// Stand-in for the JGAP genetic algorithms library (not served by any registry): roulette wheel selection.
package org.jgap.impl;

import java.util.List;

import org.jgap.Configuration;
import org.jgap.IChromosome;
import org.jgap.NaturalSelector;
import org.jgap.Population;
import org.jgap.RandomGenerator;

public class WeightedRouletteSelector implements NaturalSelector {

    private final Configuration m_configuration;

    public WeightedRouletteSelector(Configuration a_configuration) {
        m_configuration = a_configuration;
    }

    /**
     * Picks with replacement; a chromosome's slot grows with its fitness distance from the worst
     * one, plus an equal share for all, so the order of the FitnessEvaluator is respected whether
     * low or high values are fitter. Equal fitness gives equal chances.
     */
    public void select(int a_howMany, Population a_from, Population a_to) {
        List<IChromosome> sorted = a_from.fittestFirst();
        int n = sorted.size();
        if (n == 0) {
            return;
        }
        double[] fit = new double[n];
        for (int i = 0; i < n; i++) {
            fit[i] = sorted.get(i).getFitnessValue();
        }
        double spread = Math.abs(fit[0] - fit[n - 1]);
        double[] cumulative = new double[n];
        double total = 0.0;
        for (int i = 0; i < n; i++) {
            double w = Math.abs(fit[i] - fit[n - 1]) + spread / n;
            total += (Double.isFinite(w) && spread > 0.0) ? w : 1.0;
            cumulative[i] = total;
        }
        RandomGenerator rnd = m_configuration.getRandomGenerator();
        for (int k = 0; k < a_howMany; k++) {
            double r = rnd.nextDouble() * total;
            int i = 0;
            while (i < n - 1 && cumulative[i] <= r) {
                i++;
            }
            a_to.addChromosome(sorted.get(i));
        }
    }
}
