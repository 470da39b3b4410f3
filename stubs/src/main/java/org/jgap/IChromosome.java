// Stand-in for the JGAP genetic algorithms library (not served by any registry): a chromosome: genes plus fitness.
package org.jgap;

public interface IChromosome extends Comparable, Cloneable {

    Gene[] getGenes();

    int size();

    double getFitnessValue();

    void setFitnessValue(double a_newFitnessValue);

    void setFitnessValueDirectly(double a_newFitnessValue);

    Object getApplicationData();

    void setApplicationData(Object a_newData);

    IGeneConstraintChecker getConstraintChecker();

    IChromosome randomInitialChromosome(Configuration a_configuration) throws InvalidConfigurationException;

    /** An independent copy that shares no genes with this chromosome. */
    Object clone();
}
