// Stand-in for the JGAP genetic algorithms library (not served by any registry): drives the evolution of a population.
package org.jgap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class Genotype {

    private final Configuration m_configuration;
    private final int m_size;
    private Population m_population;

    public Genotype(Configuration a_configuration, Population a_population) throws InvalidConfigurationException {
        a_configuration.lockSettings();
        m_configuration = a_configuration;
        m_population = a_population;
        if (a_configuration.getPopulationSize() == 0) {
            a_configuration.setPopulationSize(a_population.size());
        }
        m_size = a_configuration.getPopulationSize();
    }

    public Population getPopulation() {
        return m_population;
    }

    public IChromosome getFittestChromosome() {
        return m_population.determineFittestChromosome();
    }

    /**
     * One generation: the selectors registered before the operators pick the parents, the genetic
     * operators add offspring, and the selectors registered after them pick the survivors among
     * parents and offspring (without such selectors the fittest survive). A population below its
     * minimum size is refilled with random chromosomes.
     */
    public void evolve() {
        try {
            Configuration conf = m_configuration;
            List<NaturalSelector> before = conf.getNaturalSelectors(true);
            Population parents = before.isEmpty() ? m_population : select(before, m_population);
            List<IChromosome> candidates = new ArrayList<IChromosome>(parents.getChromosomes());
            for (GeneticOperator op : conf.getGeneticOperators()) {
                op.operate(parents, candidates);
            }
            Population all = new Population(conf, candidates.size());
            for (IChromosome c : new LinkedHashSet<IChromosome>(candidates)) {
                all.addChromosome(c);
            }
            List<NaturalSelector> after = conf.getNaturalSelectors(false);
            Population next;
            if (after.isEmpty()) {
                next = new Population(conf, m_size);
                List<IChromosome> best = all.fittestFirst();
                for (int i = 0; i < Math.min(m_size, best.size()); i++) {
                    next.addChromosome(best.get(i));
                }
            } else {
                next = select(after, all);
            }
            int min = conf.isKeepPopulationSizeConstant() ? m_size : m_size * conf.getMinimumPopSizePercent() / 100;
            while (next.size() < min) {
                IChromosome random = conf.getSampleChromosome().randomInitialChromosome(conf);
                if (random == null) {
                    break;
                }
                next.addChromosome(random);
            }
            m_population = next;
        } catch (InvalidConfigurationException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** The selectors share the m_size places; each adds its part to the result. */
    private Population select(List<NaturalSelector> a_selectors, Population a_from) {
        Population to = new Population(m_configuration, m_size);
        int n = a_selectors.size();
        for (int i = 0; i < n; i++) {
            a_selectors.get(i).select(m_size / n + (i < m_size % n ? 1 : 0), a_from, to);
        }
        return to;
    }
}
