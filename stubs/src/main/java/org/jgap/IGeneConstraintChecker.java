// Stand-in for the JGAP genetic algorithms library (not served by any registry): vetoes allele values a gene must not take.
package org.jgap;

public interface IGeneConstraintChecker {

    boolean verify(Gene a_gene, Object a_newAllele, IChromosome a_target, int a_index);
}
