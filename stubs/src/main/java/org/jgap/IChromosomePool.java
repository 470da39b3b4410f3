// Stand-in for the JGAP genetic algorithms library (not served by any registry): pool of chromosomes kept for reuse.
package org.jgap;

public interface IChromosomePool {

    /** Returns a pooled chromosome, or null when the pool is empty. */
    IChromosome acquireChromosome();

    void releaseChromosome(IChromosome a_chromosome);
}
