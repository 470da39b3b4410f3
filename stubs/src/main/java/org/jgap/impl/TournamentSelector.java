// Stand-in for the JGAP genetic algorithms library (not served by any registry): tournament selection.
package org.jgap.impl;

import java.util.List;

import org.jgap.Configuration;
import org.jgap.IChromosome;
import org.jgap.Population;
import org.jgap.NaturalSelector;
import org.jgap.RandomGenerator;

public class TournamentSelector implements NaturalSelector {

    private final Configuration m_configuration;
    private final int m_tournamentSize;
    private final double m_probability;

    /**
     * Each pick draws a_tournamentSize random chromosomes; the fittest wins with a_probability,
     * else the next one with a_probability, and so on; the last one drawn wins otherwise.
     */
    public TournamentSelector(Configuration a_configuration, int a_tournamentSize, double a_probability) {
        if (a_tournamentSize < 1 || a_probability <= 0.0 || a_probability > 1.0) {
            throw new IllegalArgumentException("Tournament size must be at least 1, probability in (0, 1]");
        }
        m_configuration = a_configuration;
        m_tournamentSize = a_tournamentSize;
        m_probability = a_probability;
    }

    public void select(int a_howMany, Population a_from, Population a_to) {
        int n = a_from.size();
        if (n == 0) {
            return;
        }
        RandomGenerator rnd = m_configuration.getRandomGenerator();
        for (int k = 0; k < a_howMany; k++) {
            Population tournament = new Population(m_configuration, m_tournamentSize);
            for (int i = 0; i < m_tournamentSize; i++) {
                tournament.addChromosome(a_from.getChromosome(rnd.nextInt(n)));
            }
            List<IChromosome> sorted = tournament.fittestFirst();
            int w = 0;
            while (w < sorted.size() - 1 && rnd.nextDouble() >= m_probability) {
                w++;
            }
            a_to.addChromosome(sorted.get(w));
        }
    }
}
