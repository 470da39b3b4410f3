// Stand-in for the JGAP genetic algorithms library (not served by any registry): computes the fitness of a chromosome.
package org.jgap;

public abstract class FitnessFunction {

    protected abstract double evaluate(IChromosome a_subject);

    public double getFitnessValue(IChromosome a_subject) {
        return evaluate(a_subject);
    }
}
