package lordano.core.Math.Genetic;

import org.apache.log4j.Category;
import org.jgap.Configuration;
import org.jgap.FitnessEvaluator;
import org.jgap.event.EventManager;
import org.jgap.impl.ChromosomePool;
import org.jgap.impl.CrossoverOperator;
import org.jgap.impl.MutationOperator;
import org.jgap.impl.StockRandomGenerator;
import org.jgap.impl.ThresholdSelector;

import lordano.utils.LordaNoException;

/**
 * This class defines settings for genetic algorithms
 *
 */
public class GenConfiguration extends Configuration {

    private static final Category log = Category.getInstance( GenConfiguration.class.getName() );

    private int m_minEvolutions;
    private int m_maxEvolutions;
    private double m_threholdFitness;

    private int m_maxCycles;

    /**
     * Default contructor
     */
    public GenConfiguration() {
        // Defaults are set and operators registered on construction. Any failure here surfaces as
        // LordaNoException.
        initialize();
    }

    /**
     * Set default values for configuration
     */
    private void initialize() {
        try {
            m_minEvolutions = 1;
            // Setters do not check that min stays at or below max.
            m_maxEvolutions = 100;
            m_threholdFitness = 1.0d;
            m_maxCycles = 1;
            setRandomGenerator( new StockRandomGenerator() );
            setEventManager( new EventManager() );
            // Passing true runs this selector before the genetic operators.
            addNaturalSelector( new ThresholdSelector( this, 0.1 ), true );
            // The population may change size between generations, but not below 10 percent.
            setKeepPopulationSizeConstant( false );
            setMinimumPopSizePercent( 10 );

            // Lower fitness is fitter, so the fitness function must return smaller values for
            // better fits.
            FitnessEvaluator elliFitnessEvaluator = new ElliFitnessEvaluator();
            setFitnessEvaluator( elliFitnessEvaluator );

            // FlmChromosome.clone and cleanup reuse chromosomes through this pool.
            setChromosomePool( new ChromosomePool() );
            this.addGeneticOperator( new CrossoverOperator( this ) );
            // A rate of 10 mutates on average one gene in ten.
            addGeneticOperator( new MutationOperator( this, 10) );
        } catch(Exception ex) {
            log.error("Problem initializing gentic configuration", ex);
            // Only the log holds the cause; the thrown exception carries fixed text.
            throw new LordaNoException("Problem initializing configuration", "This is internal problem", "Please check log file for details");
        }
    }

    /**
     * Sets minimum number of cycles of evolution
     * @param min minimum number of evolutions before calculation of finally fitest
     */
    public void setMinEvolutions( int min ) {
        m_minEvolutions = min;
    }

    /**
     * Sets maximum number of cycles, which should not be breached
     * @param max maximum number of evolutions
     */
    public void setMaxEvolutions( int max ) {
        m_maxEvolutions = max;
    }

    /**
     * Returns minimum number of evolutions, before regression process should stop
     * @return miemum possible evolutions
     */
    public int getMinEvolutions() {
        return m_minEvolutions;
    }

    /**
     * Returns maximum number of evolutions, which should stop regression process anyway
     * @return fixed max number of evolutions
     */
    public int getMaxEvolutions() {
        return m_maxEvolutions;
    }

    public double getThreholdFitness() {
        return m_threholdFitness;
    }

    public void setThreholdFitness( double value ) {
        m_threholdFitness = value;
    }

    public int getMaxCycles() {
        return m_maxCycles;
    }

    public void setMaxCycles( int count ) {
        m_maxCycles = count;
    }
}
