// Stand-in for the JGAP genetic algorithms library (not served by any registry): the settings of a genetic search.
package org.jgap;

import java.util.ArrayList;
import java.util.List;

import org.jgap.event.EventManager;

/**
 * Holds the search settings in plain fields; nothing is ever locked, so setters still work after
 * lockSettings, unlike JGAP, where they then throw.
 */
public class Configuration {

    private IChromosome m_sampleChromosome;
    private int m_populationSize;
    private FitnessFunction m_fitnessFunction;
    private FitnessEvaluator m_fitnessEvaluator;
    private RandomGenerator m_randomGenerator;
    private EventManager m_eventManager;
    private IChromosomePool m_chromosomePool;
    private final List<NaturalSelector> m_selectorsBefore = new ArrayList<NaturalSelector>();
    private final List<NaturalSelector> m_selectorsAfter = new ArrayList<NaturalSelector>();
    private final List<GeneticOperator> m_geneticOperators = new ArrayList<GeneticOperator>();
    private boolean m_keepPopulationSizeConstant = true;
    private int m_minimumPopSizePercent;

    public void setSampleChromosome(IChromosome a_sample) {
        m_sampleChromosome = a_sample;
    }

    public IChromosome getSampleChromosome() {
        return m_sampleChromosome;
    }

    /** 0 (the default) lets the starting population set the size. */
    public void setPopulationSize(int a_size) {
        // Zero is accepted and only negatives throw, as IllegalArgumentException, unlike JGAP,
        // which rejects sizes below 1 with InvalidConfigurationException.
        if (a_size < 0) {
            throw new IllegalArgumentException("Population size must not be negative");
        }
        m_populationSize = a_size;
    }

    public int getPopulationSize() {
        return m_populationSize;
    }

    public void setFitnessFunction(FitnessFunction a_function) {
        m_fitnessFunction = a_function;
    }

    public FitnessFunction getFitnessFunction() {
        return m_fitnessFunction;
    }

    public void setFitnessEvaluator(FitnessEvaluator a_evaluator) {
        m_fitnessEvaluator = a_evaluator;
    }

    public FitnessEvaluator getFitnessEvaluator() {
        return m_fitnessEvaluator;
    }

    public void setRandomGenerator(RandomGenerator a_generator) {
        m_randomGenerator = a_generator;
    }

    public RandomGenerator getRandomGenerator() {
        return m_randomGenerator;
    }

    public void setEventManager(EventManager a_eventManager) {
        m_eventManager = a_eventManager;
    }

    public void setChromosomePool(IChromosomePool a_pool) {
        m_chromosomePool = a_pool;
    }

    public IChromosomePool getChromosomePool() {
        return m_chromosomePool;
    }

    /** Selectors run before the genetic operators pick the parents; the others pick the survivors. */
    public void addNaturalSelector(NaturalSelector a_selector, boolean a_beforeGeneticOperators) {
        getNaturalSelectors(a_beforeGeneticOperators).add(a_selector);
    }

    public List<NaturalSelector> getNaturalSelectors(boolean a_beforeGeneticOperators) {
        return a_beforeGeneticOperators ? m_selectorsBefore : m_selectorsAfter;
    }

    public void addGeneticOperator(GeneticOperator a_operator) {
        m_geneticOperators.add(a_operator);
    }

    public List<GeneticOperator> getGeneticOperators() {
        return m_geneticOperators;
    }

    public void setKeepPopulationSizeConstant(boolean a_keep) {
        m_keepPopulationSizeConstant = a_keep;
    }

    public boolean isKeepPopulationSizeConstant() {
        return m_keepPopulationSizeConstant;
    }

    /** Without a constant size, the population is refilled when it falls below this percentage. */
    public void setMinimumPopSizePercent(int a_percent) {
        m_minimumPopSizePercent = a_percent;
    }

    public int getMinimumPopSizePercent() {
        return m_minimumPopSizePercent;
    }

    /** Checks that everything a search needs is set. */
    public void lockSettings() throws InvalidConfigurationException {
        // Only these four fields are checked, unlike JGAP, which also requires a positive
        // population size.
        if (m_sampleChromosome == null || m_fitnessFunction == null || m_fitnessEvaluator == null
                || m_randomGenerator == null) {
            throw new InvalidConfigurationException(
                "Sample chromosome, fitness function, fitness evaluator and random generator must be set");
        }
    }
}
