// Stand-in for the JGAP genetic algorithms library (not served by any registry): single-point crossover.
package org.jgap.impl;

import java.util.List;

import org.jgap.Configuration;
import org.jgap.Gene;
import org.jgap.GeneticOperator;
import org.jgap.IChromosome;
import org.jgap.Population;
import org.jgap.RandomGenerator;

public class CrossoverOperator implements GeneticOperator {

    private final Configuration m_configuration;

    public CrossoverOperator(Configuration a_configuration) {
        m_configuration = a_configuration;
    }

    /**
     * Makes half the population size in pairs of children: two random parents are copied and
     * exchange their genes from a random point on. The children receive copies of the alleles,
     * so no two chromosomes share one.
     */
    public void operate(Population a_population, List<IChromosome> a_candidates) {
        int n = a_population.size();
        if (n == 0 || a_population.getChromosome(0).size() < 2) {
            return; // one gene cannot be split
        }
        RandomGenerator rnd = m_configuration.getRandomGenerator();
        int size = m_configuration.getPopulationSize() > 0 ? m_configuration.getPopulationSize() : n;
        for (int c = 0; c < Math.max(1, size / 2); c++) {
            IChromosome a = (IChromosome) a_population.getChromosome(rnd.nextInt(n)).clone();
            IChromosome b = (IChromosome) a_population.getChromosome(rnd.nextInt(n)).clone();
            Gene[] ga = a.getGenes();
            Gene[] gb = b.getGenes();
            int len = Math.min(ga.length, gb.length);
            for (int i = 1 + rnd.nextInt(len - 1); i < len; i++) {
                Gene copyA = ga[i].newGene();
                Gene copyB = gb[i].newGene();
                if (copyA != null && copyB != null) {
                    ga[i].setAllele(copyB.getAllele());
                    gb[i].setAllele(copyA.getAllele());
                }
            }
            a_candidates.add(a);
            a_candidates.add(b);
        }
    }
}
