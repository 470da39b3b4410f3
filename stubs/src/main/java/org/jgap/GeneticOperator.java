// Stand-in for the JGAP genetic algorithms library (not served by any registry): makes new candidate chromosomes from a population.
package org.jgap;

import java.util.List;

public interface GeneticOperator {

    /** Adds the chromosomes made from a_population to a_candidates; a_population is not changed. */
    void operate(Population a_population, List<IChromosome> a_candidates);
}
