/*
 * Builds an initial JGAP population as a full grid over parameter values. The constructor reads
 * each generator's point count and multiplies the counts to get the grid size.
 * generateInitialPopulation draws every generator's values once and caches them. It then visits
 * each combination of point indexes, cloning the configuration's sample chromosome and writing the
 * matching values into its parameters. An unchanged clone of the sample is added last, and an
 * optional progress panel follows the work.
 */
package lordano.core.Math.Genetic;

import org.apache.commons.lang.ArrayUtils;
import org.jgap.Configuration;
import org.jgap.Population;

import lordano.core.Math.Parameter;
import lordano.ui.dialog.MiniProgressPanel;
import lordano.utils.LordaNoException;

public class PopulationGenerator {
    private Configuration configuration;
    /**
     * Entry j lines up with parameterNames[j], pointCounts[j] and gridValues[j].
     */
    private ParameterPopulationGenerator[] generators;
    private String[] parameterNames;
    private int[] pointCounts;
    private int populationSize;
    /**
     * gridValues[j][k] is point k of parameter j. It is filled on the first call to
     * generateInitialPopulation and reused after that.
     */
    private double[][] gridValues;

    private MiniProgressPanel progress;

    public PopulationGenerator (Configuration configuration, ParameterPopulationGenerator[] generators) throws LordaNoException {
        this.configuration = configuration;
        this.generators = generators;
        initGrid();
    }

    /**
     * The grid size is the product of the point counts. For example, counts 3, 4 and 5 give 60. An
     * empty generators array gives 1, and a count of 0 gives 0.
     */
    private void initGrid(){
        try{
            parameterNames = new String[generators.length];
            pointCounts = new int[generators.length];
            populationSize = 1;
            for (int i = 0; i < generators.length; i++) {
                parameterNames[i] = generators[i].getParameter().getName();
                pointCounts[i] = generators[i].getNumberPoints();
                populationSize *= pointCounts[i];
            }
        }
        catch (Exception e){
            throw new LordaNoException("Exception initializing parameter grid",
                                    e.getMessage(),
                                    "Population generation stopped");
        }
    }

    /**
     * Clones the sample and gives each parameter its grid value at the given point index. Genes
     * are found by parameter name, so the sample must hold a gene for each.
     */
    private FlmChromosome applyGridValues(FlmChromosome sampleChromosome, int[] indexes){
        double value = 0;
        FlmChromosome chromosome = null;
        chromosome = (FlmChromosome) sampleChromosome.clone();
        for (int i = 0; i < indexes.length; i++) {
            ParameterGene parameterGene = chromosome.getGene(parameterNames[i]);
            value = gridValues[i][indexes[i]];
            Parameter par = (Parameter) parameterGene.getAllele();
            par.setValue(value);
        }
        return chromosome;
    }

    public void setProgress(MiniProgressPanel progress) {
        this.progress = progress;
    }

    public Population generateInitialPopulation(){
        Population population = null;
        try {
            population = new Population(configuration, populationSize);
            FlmChromosome sampleChromosome = (FlmChromosome) configuration.getSampleChromosome();
            //we use first chromosome as the reference chromosome to generate the population using grid
            int i = 0;
            int modulo = 1;
            int[] modifyingIndexes = null;
            if (progress != null){
                progress.setMax(populationSize);
            }
            // The values are cached because getNextValue moves the generator forward. Drawing
            // again would give new random values, or grid points past the last index until reset
            // is called.
            if (gridValues == null) {
                gridValues = new double[generators.length][];
                for (int j = 0; j < generators.length; j++) {
                    gridValues[j] = new double[pointCounts[j]];
                    for (int k = 0; k < pointCounts[j]; k++) {
                        gridValues[j][k] = generators[j].getNextValue();
                    }
                }
            }
            modifyingIndexes = new int[generators.length];
            while (i < populationSize) {
                modulo = 1;
                // Generator 0 varies fastest; generator j steps once per full pass of those
                // before it, so every combination of points appears once.
                for (int j = 0; j < generators.length; j++) {
                    // With counts {3, 2} and i = 4, j = 0 gives (4/1)%3 = 1 and modulo becomes 3.
                    // Then j = 1 gives (4/3)%2 = 1, so the indexes are {1, 1}. For i = 5 they are
                    // {2, 1}.
                    modifyingIndexes[j] = (i / modulo) % pointCounts[j];
                    modulo = modulo * pointCounts[j];
                }
                population.addChromosome(applyGridValues(sampleChromosome, modifyingIndexes));
                i++;
                // Progress is updated only every 10th chromosome, which limits UI updates for
                // large grids.
                if (progress != null && i % 10 == 0){
                    progress.updateQuick("Generating population...", i);
                }
            }
            // Adds one chromosome beyond the grid, so the population holds populationSize + 1
            // chromosomes.
            sampleChromosome = (FlmChromosome) sampleChromosome.clone();
            population.addChromosome(sampleChromosome);
        }
        catch (Exception e){
            throw new LordaNoException("Exception during population generation",
                                    e.getMessage(),
                                    "Operation stopped");
        }
        finally {
            // This runs on success and on failure, so the panel is reset in both cases.
            if (progress != null){
                progress.reset();
            }
        }
        return population;
    }

}
