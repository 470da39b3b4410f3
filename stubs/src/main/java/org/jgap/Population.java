// Stand-in for the JGAP genetic algorithms library (not served by any registry): a generation of chromosomes.
package org.jgap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Population {

    private final Configuration m_configuration;
    private final List<IChromosome> m_chromosomes;

    public Population(Configuration a_configuration, int a_size) {
        // A null configuration throws IllegalArgumentException in this stub, unlike JGAP, whose
        // constructor throws the checked InvalidConfigurationException, so callers need not catch
        // that exception here.
        if (a_configuration == null) {
            throw new IllegalArgumentException("Configuration must not be null");
        }
        m_configuration = a_configuration;
        m_chromosomes = new ArrayList<IChromosome>(Math.max(a_size, 0));
    }

    public void addChromosome(IChromosome a_chromosome) {
        if (a_chromosome != null) {
            m_chromosomes.add(a_chromosome);
        }
    }

    public int size() {
        return m_chromosomes.size();
    }

    public IChromosome getChromosome(int a_index) {
        return m_chromosomes.get(a_index);
    }

    public List<IChromosome> getChromosomes() {
        return m_chromosomes;
    }

    /**
     * The chromosomes sorted by the configuration's FitnessEvaluator, fittest first. Each fitness
     * is computed once; NaN values go last.
     */
    public List<IChromosome> fittestFirst() {
        final FitnessEvaluator eval = m_configuration.getFitnessEvaluator();
        int n = m_chromosomes.size();
        final double[] fit = new double[n];
        List<Integer> order = new ArrayList<Integer>(n);
        for (int i = 0; i < n; i++) {
            fit[i] = m_chromosomes.get(i).getFitnessValue();
            order.add(i);
        }
        Collections.sort(order, (a, b) -> {
            double fa = fit[a], fb = fit[b];
            if (Double.isNaN(fa) || Double.isNaN(fb)) {
                return Boolean.compare(Double.isNaN(fa), Double.isNaN(fb));
            }
            return eval.isFitter(fa, fb) ? -1 : (eval.isFitter(fb, fa) ? 1 : 0);
        });
        List<IChromosome> sorted = new ArrayList<IChromosome>(n);
        for (int i : order) {
            sorted.add(m_chromosomes.get(i));
        }
        return sorted;
    }

    public IChromosome determineFittestChromosome() {
        return m_chromosomes.isEmpty() ? null : fittestFirst().get(0);
    }
}
