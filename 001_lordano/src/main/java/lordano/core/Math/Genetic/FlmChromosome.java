package lordano.core.Math.Genetic;

import java.util.List;

import org.jgap.BaseChromosome;
import org.jgap.Configuration;
import org.jgap.FitnessFunction;
import org.jgap.Gene;
import org.jgap.IChromosome;
import org.jgap.IChromosomePool;
import org.jgap.IGeneConstraintChecker;
import org.jgap.InvalidConfigurationException;
import org.jgap.RandomGenerator;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.utils.LordaNoException;

/**
 * Chromosome whose genes each carry one calculated Parameter of a FilmStack, in the order of the
 * stack's calculated-parameter list.
 */
public class FlmChromosome extends BaseChromosome {

    private FilmStack m_applicationData;

    private List m_multiObjective;

    private Gene[] m_genes;

    /**
     * The chromosome has been selected to be part of the next generation.
     */
    private boolean m_isSelectedForNextGeneration;

    /**
     * A negative value marks the fitness as not yet known, and getFitnessValue recalculates while
     * it stays negative.
     */
    protected double m_fitnessValue = -1.0d;

    private IGeneConstraintChecker m_geneAlleleChecker;

    public FlmChromosome(Configuration a_configuration)
            throws InvalidConfigurationException {
        super(a_configuration);
    }

    public FlmChromosome(Configuration a_configuration, FilmStack application)
            throws InvalidConfigurationException {
        this(a_configuration);
        m_applicationData = application;
        // Genes can only be built once the filmstack is set, since they come from its calculated
        // parameters.
        createGenes();
    }

    private void createGenes() throws InvalidConfigurationException {

        List calcParameters = m_applicationData.getCalcParameters();
        // A chromosome without genes cannot be evolved, so a null or empty list throws.
        if( calcParameters == null || calcParameters.isEmpty() ) {
            // Not enaught data to calculate chromosome
            // ----------------------------------------
            throw new LordaNoException("Genetic algorithm problem:", "Cannot create filmstack chromosome",
                "No calculated parameters defined in filmstack");
        }
        int nPar = calcParameters.size();
        m_genes = new ParameterGene[nPar];
        for( int i=0; i < nPar; i++) {
            Parameter par = (Parameter) calcParameters.get( i );
            // One ParameterGene per calculated parameter, with the Parameter object itself as the
            // allele.
            m_genes[i] = new ParameterGene( getConfiguration() );
            m_genes[i].setAllele( par );
        }
    }

    /**
     * Every failure is swallowed, including a non-FilmStack argument. If only gene creation fails,
     * the new filmstack is kept but the previous genes stay.
     */
    public void setApplicationData( Object app ) {
        try {
            m_applicationData = (FilmStack) app;
            createGenes();
        } catch(Exception ex) {
            ;
        }
    }

    public Object getApplicationData() {
        return m_applicationData;
    }

    /**
     * Retrieves a Gene at a certain index of this Chromosome's gene sequence.
     *
     * @param i the index to retrieve the gene at with, it must obey:
     * <br>0<=index<size()
     * @return retrieved Gene object
     */
    public synchronized Gene getGene(int i) {
        return m_genes[ i ];
    }

    /**
     * Retrieves gene defined for parameter with given name
     * Built-in method does not provide This functionality
     * @param parName name of parameter
     * @return Gene that represents parameter
     */
    public ParameterGene getGene( String parName ) {
        ParameterGene res = null;
        for ( int i=0; i < m_genes.length; i++) {
            String thisParName = ((Parameter)m_genes[i].getAllele()).getName();
            if (parName.equals( thisParName ) ) {
                res = (ParameterGene)m_genes[i];
                break;
            }
        }
        return res;
    }

    /**
     * Retrieves the Gene-skeleton of this Chromosome.
     *
     * @return Gene-skeleton
     */
    public synchronized Gene[] getGenes() {
        return m_genes;
    }

    /**
     * Retrieves the size of the gene-skeleton of this Chromosome.
     *
     * @return number of genes the skeleton of this Chromosome has.
     */
    public int size() {
        // Zero until genes exist, so size() is usable before createGenes or setGenes.
        if (m_genes == null) {
            return 0;
        }
        return m_genes.length;
    }

    public void setConstraintChecker( IGeneConstraintChecker checker ) throws InvalidConfigurationException  {
        // The checker is tested against the current genes before it is stored. If any gene is
        // rejected it is not stored.
        verify( checker );
        m_geneAlleleChecker = checker;
    }

    public IGeneConstraintChecker getConstraintChecker() {
        return m_geneAlleleChecker;
    }

    /**
     * Points each gene at the filmstack's own Parameter of the same name, after copying the gene's
     * values into it, so the stack sees the gene's values. This is skipped when the stack has no
     * such parameter, when both are already the same object, or when they are not equal.
     */
    public void synchronizeGenes() {
        for (int iG=0; iG < m_genes.length; iG++) {
            Parameter par = (Parameter)m_genes[iG].getAllele();
            Parameter par2 = m_applicationData.getParameterByName( par.getName(), true );
            if ( par2 != null && par != par2 && par2.equals( par ) ) {
                par2.copyFrom( par );
                m_genes[iG].setAllele( par2 );
            }
        }
    }

    /**
     * Defines the gene-structure of this Chromosome.
     * @param a_genes the Gene-skeleton to set
     * @throws InvalidConfigurationException
     */
    public void setGenes(Gene[] a_genes)
            throws InvalidConfigurationException {
        // Order matters: genes are stored first so that verify and synchronizeGenes work on the
        // new array.
        m_genes = a_genes;
        verify( getConstraintChecker() );
        synchronizeGenes();
    }

    /**
     * Sets the fitness value of this chromosome.
     * Negative values and values that hardly differ from the current one are ignored.
     *
     * @param a_newFitnessValue the new fitness value to set
     */
    public void setFitnessValue(final double a_newFitnessValue) {
        // Negative values are ignored, so this cannot mark fitness as unknown; use
        // setFitnessValueDirectly for that.
        if (a_newFitnessValue >= 0.0d) {
            // Changes up to 1e-7 are dropped: with 0.5 stored, 0.50000005 leaves 0.5.
            if ( Math.abs( m_fitnessValue - a_newFitnessValue ) > 1.0e-7 ) {
                m_fitnessValue = a_newFitnessValue;
            }
        }
    }

    /**
     * Bypasses both checks above and accepts -1 to force recalculation.
     */
    public void setFitnessValueDirectly( double value ) {
        m_fitnessValue = value;
    }

    /**
     * Returns fitness value directly
     * without recalculation
     *
     * @return the stored fitness value
     */
    public double getFitnessValueDirectly() {
        return m_fitnessValue;
    }

    /**
     * Sets fitnessValue via previously set FitnessFunction (implementation of
     * FitnessFunction.getFitnessValue(IChromosome))
     *
     * @return new fitness value (recalculated) of this chromosome
     */
    protected double calcFitnessValue() {
        // Without a configuration or fitness function the stored value is returned unchanged,
        // possibly -1.
        if (getConfiguration() != null) {
            FitnessFunction fitnessFunction = getConfiguration().getFitnessFunction();
            if (fitnessFunction != null) {
                    m_fitnessValue = fitnessFunction.getFitnessValue(this);
            }
        }

	return m_fitnessValue;
    }

    /**
     * Retrieves the fitness value of this chromosome,
     * calculating it if not yet known
     *
     * @return the fitness value of this chromosome
     */
    public double getFitnessValue() {
        // Zero is a valid cached fitness. Only negative values trigger calculation.
        if (m_fitnessValue >= 0.0d) {
            return m_fitnessValue;
        }
        return calcFitnessValue();
    }

    public void setIsSelectedForNextGeneration(
            final boolean a_isSelectedForNextGeneration) {
        m_isSelectedForNextGeneration = a_isSelectedForNextGeneration;
    }

    public boolean isSelectedForNextGeneration() {
        return m_isSelectedForNextGeneration;
    }

    /**
     * Creates a copy of this chromosome with a cloned filmstack.
     *
     * @return copy of this chromosome
     */
    public synchronized Object clone() {
        // The copy gets a cloned filmstack and genes rebuilt from it. Fitness and selection flag
        // are not copied.
        if (getConfiguration() == null) {
            throw new IllegalStateException(
                    "The active Configuration object must be set"
                    + " on this Chromosome prior to invocation of the clone() method.");
        }
        FlmChromosome chrom = null;
        try {
            IChromosomePool pool = getConfiguration()
                    .getChromosomePool();
            // acquire chromosome from pool, set application data and genes
            // ---------------------------------------------------------
            if (pool != null) {
                chrom = (FlmChromosome) pool.acquireChromosome();
                if (chrom != null) {
                    // setApplicationData rebuilds the pooled chromosome's genes from the cloned
                    // filmstack.
                    chrom.setApplicationData( m_applicationData.clone() );
                }
            }
            if( chrom == null ) {
                chrom = new FlmChromosome( getConfiguration(), (FilmStack)m_applicationData.clone() );
            }
            // Set after the genes exist, so the checker is verified against the copy's genes.
            chrom.setConstraintChecker( this.getConstraintChecker() );
        } catch (Exception cnex) {
            // Only the message of the original exception is kept.
            throw new IllegalStateException(cnex.getMessage());
        }
        return chrom;
    }

    /**
     * Resets the state of this class as if newly constructed and reset to
     * nothing.
     */
    public void cleanup() {
        if (getConfiguration() == null) {
            throw new IllegalStateException(
                    "The active Configuration object must be set on this"
                    + " Chromosome prior to invocation of the cleanup() method.");
        }
        getConfiguration().getFitnessFunction();
        m_fitnessValue = -1.0d;

        m_isSelectedForNextGeneration = false;

        // Put this chromosome in the pool if it is available
        // --------------------------------------------------
        IChromosomePool chromosomePool = getConfiguration().getChromosomePool();
        // A pooled chromosome keeps its genes for reuse. Genes are cleaned up only when no pool
        // exists.
        if (chromosomePool != null) {
            chromosomePool.releaseChromosome(this);
        }
        else {
            final int len = size();
            for (int i = 0; i < len; i++) {
                m_genes[i].cleanup();
            }
        }
    }


    /**
     * Any exception is rethrown as an InvalidConfigurationException. Without a pool,
     * the result is a new FlmChromosome with genes rebuilt from the instance's cloned filmstack.
     */
    public IChromosome randomInitialChromosome(final Configuration a_configuration)
            throws InvalidConfigurationException {
        if (a_configuration == null) {
            throw new IllegalArgumentException("Configuration instance"
                    + " must not be null");
        }

        IChromosome instance = null;
        try {
            // Settings are locked before the first chromosome is made from them.
            a_configuration.lockSettings();

            // Use ChromosomePool, if available.
            // ---------------------------------
            final IChromosomePool pool= a_configuration.getChromosomePool();
            if (pool != null) {
                instance= pool.acquireChromosome();
                if (instance != null) {
                    instance.setApplicationData( m_applicationData.clone() );

                    final Gene[] genes = instance.getGenes();

                    // Now assign randomly chosen values to them.
                    // ------------------------------------------
                    final RandomGenerator generator = a_configuration.getRandomGenerator();
                    for (int i = 0; i < genes.length; i++) {
                        genes[i].setToRandomValue( generator );
                    }
                    // Reset fitness value from the last generation (if any).
                    // ------------------------------------------------------
                    instance.setFitnessValueDirectly( -1.0d );

                    // The fitness was reset with the direct setter because setFitnessValue ignores
                    // negative values.
                    return instance;
                }
            }

            // If no valid instance so far, create one.
            // ----------------------------------------
            instance = a_configuration.getSampleChromosome();
            instance.setFitnessValue( -1.0d );

            instance.setApplicationData( m_applicationData.clone() );

            // Now assign randomly chosen values to the genes of the new instance.
            // -------------------------------------------------------------------
            final Gene[] genes = instance.getGenes();
            final RandomGenerator generator = a_configuration.getRandomGenerator();
            for (int i = 0; i < genes.length; i++) {
                genes[i].setToRandomValue(generator);
            }
        }
        catch (Exception cex) {
            throw new InvalidConfigurationException(cex.getMessage());
        }
        if (instance == null) {
            return null;
        }
        // Returns a new chromosome, not the sample instance, with genes built from the calculated
        // parameters of the cloned filmstack.
        return new FlmChromosome( a_configuration, (FilmStack)instance.getApplicationData() );
    }

    /**
     * Compares the genes of both chromosomes one by one, then the presence
     * of application data.
     *
     * @param a_other_Object Object (should implement IChromosome)
     * @return int representing comparison
     */
    public int compareTo(Object a_other_Object) {
      // Order: null counts as smaller, then gene count, then genes one by one, then only whether
      // application data is present, not its contents.
      if (a_other_Object == null) {
        // Other standard: empty sets are bigger than no set
        // -------------------------------------------------
        return 1;
      }
      int chromosomeSize = size();
      IChromosome otherChromosome = (IChromosome) a_other_Object;
      Gene[] otherGenes = otherChromosome.getGenes();
      int chromosomeSize_other = otherChromosome.size();
      if (chromosomeSize_other != chromosomeSize) {
        // A chromosome with 3 genes against one with 5 gives -2.
        return size() - otherChromosome.size();
      }
      for (int i = 0; i < chromosomeSize; i++) {
        int res = m_genes[i].compareTo(otherGenes[i]);
        if (res != 0) {
          return res;
        }
      };
      if (getApplicationData() == null) {
        if (otherChromosome.getApplicationData() != null) {
          return -1;
        }
      } else {
        if (otherChromosome.getApplicationData() == null) {
          return 1;
        }
      }
      return 0;
    }


    /**
     * @param a_toBeSupported the class to check for
     * @param a_classType the type the returned Class must feature
     * @return boolean whether this implementation supports the given class
     */
    public boolean isHandlerFor(Object a_toBeSupported,
            Class a_classType) {
        // Matches only the exact class. The object to support is not looked at.
        if (a_classType == FlmChromosome.class) {
          return true;
        }
        else {
          return false;
        }
    }

    /**
     * Creates a random initial chromosome; the parameters are ignored.
     *
     * @return new random chromosome
     * @throws Exception
     */
    public Object perform(Object a_returnType,
        Class a_secondParameter, Object a_params) throws Exception {
        // The arguments are unused. Requires a configuration on this chromosome.
        return randomInitialChromosome(getConfiguration());
    }

    /**
     * Goes through each gene in the chromosome and ensure that every gene is valid for the
     * restraints put forward by the IGeneConstraintChecker
     * @param a_constraintChecker
     * @throws InvalidConfigurationException
     *
     */
    protected void verify(IGeneConstraintChecker a_constraintChecker) throws
        InvalidConfigurationException {
        // Passes when there is no checker or no genes. Otherwise each gene is checked at its index
        // with a null new allele, and the first rejection throws.
        if (a_constraintChecker != null && getGenes() != null) {
            int len = getGenes().length;
            for (int i = 0; i < len; i++) {
                Gene gene = getGene(i);
                if (!a_constraintChecker.verify(gene, null, this, i)) {
                    throw new InvalidConfigurationException("The gene type "
                        + gene.getClass().getName()
                        +
                        " is not allowed to be used in the chromosome due to the"
                        + " constraint checker used.");
                }
            }
        }
    }
}
