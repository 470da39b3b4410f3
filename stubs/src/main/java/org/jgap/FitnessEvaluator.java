// Stand-in for the JGAP genetic algorithms library (not served by any registry): decides which of two fitness values is the better one.
package org.jgap;

public interface FitnessEvaluator {

    boolean isFitter(double a_fitness1, double a_fitness2);

    boolean isFitter(IChromosome a_chrom1, IChromosome a_chrom2);
}
