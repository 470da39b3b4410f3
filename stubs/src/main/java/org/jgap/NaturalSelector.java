// Stand-in for the JGAP genetic algorithms library (not served by any registry): picks chromosomes of one population for another.
package org.jgap;

public interface NaturalSelector {

    /** Adds up to a_howMany chromosomes of a_from to a_to. */
    void select(int a_howMany, Population a_from, Population a_to);
}
