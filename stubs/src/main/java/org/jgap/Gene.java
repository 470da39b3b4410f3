// Stand-in for the JGAP genetic algorithms library (not served by any registry): one gene of a chromosome.
package org.jgap;

public interface Gene extends Comparable {

    Object getAllele();

    void setAllele(Object a_newValue);

    void setToRandomValue(RandomGenerator a_generator);

    /** Shifts the value by a_percentage (from -1 to 1) of its range. */
    void applyMutation(int a_index, double a_percentage);

    /** A new gene of the same kind holding a copy of this gene's allele. */
    Gene newGene();

    void cleanup();
}
