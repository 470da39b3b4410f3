// Stand-in for the JGAP genetic algorithms library (not served by any registry): random gene mutation.
package org.jgap.impl;

import java.util.List;

import org.jgap.Configuration;
import org.jgap.Gene;
import org.jgap.GeneticOperator;
import org.jgap.IChromosome;
import org.jgap.IGeneConstraintChecker;
import org.jgap.Population;
import org.jgap.RandomGenerator;

public class MutationOperator implements GeneticOperator {

    private final Configuration m_configuration;
    private final int m_rate;

    /** On average one gene in a_desiredMutationRate is mutated; 0 turns mutation off. */
    public MutationOperator(Configuration a_configuration, int a_desiredMutationRate) {
        if (a_desiredMutationRate < 0) {
            throw new IllegalArgumentException("Mutation rate must not be negative");
        }
        m_configuration = a_configuration;
        m_rate = a_desiredMutationRate;
    }

    /**
     * For each chromosome with a gene drawn for mutation, a copy with the mutated genes is added.
     * A mutated value the chromosome's constraint checker rejects is dropped.
     */
    public void operate(Population a_population, List<IChromosome> a_candidates) {
        if (m_rate == 0) {
            return;
        }
        RandomGenerator rnd = m_configuration.getRandomGenerator();
        for (int c = 0; c < a_population.size(); c++) {
            IChromosome original = a_population.getChromosome(c);
            IChromosome copy = null;
            boolean mutated = false;
            for (int i = 0; i < original.size(); i++) {
                if (rnd.nextInt(m_rate) != 0) {
                    continue;
                }
                if (copy == null) {
                    copy = (IChromosome) original.clone();
                }
                Gene gene = copy.getGenes()[i];
                Gene trial = gene.newGene();
                if (trial == null) {
                    continue;
                }
                // Random direction; the product of two draws favours small steps.
                trial.applyMutation(i, (2.0 * rnd.nextDouble() - 1.0) * rnd.nextDouble());
                IGeneConstraintChecker checker = copy.getConstraintChecker();
                if (checker == null || checker.verify(gene, trial.getAllele(), copy, i)) {
                    gene.setAllele(trial.getAllele());
                    mutated = true;
                }
            }
            if (mutated) {
                a_candidates.add(copy);
            }
        }
    }
}
