/*
 * Accepts a proposed allele for a gene only when it is a Parameter with the same name as the
 * gene's current Parameter and a value inside that current Parameter's min and max constraints.
 */
package lordano.core.Math.Genetic;

import org.jgap.Gene;
import org.jgap.IChromosome;
import org.jgap.IGeneConstraintChecker;

import lordano.core.Math.Parameter;

/**
 * This class ensures that all parameter genes of correct name and realistic value,
 * i.e. within constraints
 */
public class GeneParamConstraintChecker implements IGeneConstraintChecker {

  public boolean verify(Gene a_gene,
                        Object a_newAllele,
                        IChromosome a_target, int a_index) {
        boolean res = false;
        Parameter originalPar = (Parameter)a_gene.getAllele();
        // A missing current or proposed allele rejects the gene, since res stays false.
        if ( originalPar != null && a_newAllele != null) {
            String origName = originalPar.getName();
            String newName = ((Parameter)a_newAllele).getName();
            if ( origName.equals( newName ) ) {
                double testValue = ((Parameter)a_newAllele).getValue();
                // Both bounds are inclusive: with min 0 and max 10, values 0 and 10 pass while
                // 10.5 fails.
                if ( testValue >= originalPar.getConstraintMin() && testValue <= originalPar.getConstraintMax() ) {
                    res = true;
                }
            }
        }
        return res;
    }
}
