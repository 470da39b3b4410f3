/*
 * Exercises the genetic thickness fit built on JGAP. PopulationGenerator takes one
 * ParameterPopulationGenerator per fitted parameter and builds an initial Population from the grid
 * of their points. GeneticFitFunction scores chromosomes against Psi/Delta data simulated by
 * ThicknessFitTest. Both tests set the fitness function and the sample chromosome on the
 * configuration before generating the population. Only then does the second test hand the
 * population to a Genotype and evolve it.
 */
package lordano.core.Math.Genetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import java.util.List;

import org.jgap.Genotype;
import org.jgap.Population;
import org.junit.Test;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.NoDispRI;
import lordano.core.Math.Parameter;
import lordano.core.Math.ThicknessFitTest;

/**
 * The genetic fit job: a grid population over the thickness limits evolves towards the 500 A
 * oxide that the simulated Psi/Delta data come from.
 */
public class GeneticThicknessFitTest {

    @Test
    public void gridOverTwoThicknessesHoldsEveryPointPairWithinLimits() throws Exception {
        // A 450 A oxide is topped with a 100 A layer of index 2. Both thicknesses become fitted
        // parameters limited to 0-600 A.
        FilmStack fs = ThicknessFitTest.oxideOnSilicon(450.0);
        fs.addLayer(new Homogen(new NoDispRI(2.0, 0.0), 100.0));
        for (int l = 0; l < 2; l++) {
            Parameter t = fs.getLayer(l).getThicknessParam();
            t.setCalculate(true);
            t.setConstraintMin(0.0);
            t.setConstraintMax(600.0);
        }
        GenConfiguration conf = new GenConfiguration();
        conf.setFitnessFunction(new GeneticFitFunction(ElliSpectrum.convertSpecToData(
                new ElliSpectrum[] {ThicknessFitTest.simulate(ThicknessFitTest.oxideOnSilicon(500.0), 40.0)})));
        conf.setSampleChromosome(new FlmChromosome(conf, fs));
        // getCalcParameters lists the fitted parameters, and grid[i] is built over the i-th of
        // them.
        List params = fs.getCalcParameters();
        ParameterPopulationGenerator[] grid = new ParameterPopulationGenerator[2];
        for (int i = 0; i < 2; i++) {
            grid[i] = new ParameterPopulationGenerator((Parameter) params.get(i));
            // Four points on the first parameter and five on the second make a 4 x 5 grid of 20
            // pairs.
            grid[i].setNumPoints(i == 0 ? 4 : 5);
        }
        Population population = new PopulationGenerator(conf, grid).generateInitialPopulation();

        // 4 x 5 grid points and the sample
        assertEquals(21, population.size());
        Set pairs = new HashSet();
        // Indices 0 to 19 are taken as the grid points; the 21st chromosome is not checked.
        for (int c = 0; c < 20; c++) {
            FlmChromosome chrom = (FlmChromosome) population.getChromosome(c);
            double a = ((Parameter) chrom.getGene(0).getAllele()).getValue();
            double b = ((Parameter) chrom.getGene(1).getAllele()).getValue();
            assertTrue(a + " out of 0-600", a >= 0.0 && a <= 600.0);
            assertTrue(b + " out of 0-600", b >= 0.0 && b <= 600.0);
            // Rounding to whole Angstrom turns each pair into a key, so 20 distinct keys means no
            // two grid points coincide.
            pairs.add(Math.round(a) + "/" + Math.round(b));
        }
        assertEquals(20, pairs.size());
    }

    @Test
    public void evolvesToOxideThickness() throws Exception {
        List meas = ElliSpectrum.convertSpecToData(
                new ElliSpectrum[] {ThicknessFitTest.simulate(ThicknessFitTest.oxideOnSilicon(500.0), 40.0)});
        FilmStack fs = ThicknessFitTest.oxideOnSilicon(450.0);
        Parameter thickness = fs.getLayer(0).getThicknessParam();
        thickness.setCalculate(true);
        // The limits span 200 A, so 11 grid points lie 20 A apart. Since 403 + 20k never equals
        // 500, the target is not itself a grid point and must be reached by evolution.
        thickness.setConstraintMin(403.0);
        thickness.setConstraintMax(603.0);

        GenConfiguration conf = new GenConfiguration();
        conf.setFitnessFunction(new GeneticFitFunction(meas));
        conf.setSampleChromosome(new FlmChromosome(conf, fs));
        ParameterPopulationGenerator grid = new ParameterPopulationGenerator(thickness);
        grid.setNumPoints(11);
        Population population = new PopulationGenerator(conf,
                new ParameterPopulationGenerator[] {grid}).generateInitialPopulation();
        Genotype genotype = new Genotype(conf, population);
        // Runs a fixed 30 generations with no convergence check.
        for (int i = 0; i < 30; i++)
            genotype.evolve();

        // Gene 0 holds the single fitted thickness of the fittest chromosome.
        FlmChromosome best = (FlmChromosome) genotype.getFittestChromosome();
        double fitted = ((Parameter) best.getGene(0).getAllele()).getValue();
        // within a quarter of the grid step of 20 A
        assertEquals(500.0, fitted, 5.0);
    }
}
