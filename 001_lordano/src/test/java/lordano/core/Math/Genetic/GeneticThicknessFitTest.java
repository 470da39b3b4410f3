package lordano.core.Math.Genetic;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.jgap.Genotype;
import org.jgap.Population;
import org.junit.Test;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.core.Math.ThicknessFitTest;

/**
 * The genetic fit job: a grid population over the thickness limits evolves towards the 500 A
 * oxide that the simulated Psi/Delta data come from.
 */
public class GeneticThicknessFitTest {

    @Test
    public void evolvesToOxideThickness() throws Exception {
        List meas = ElliSpectrum.convertSpecToData(
                new ElliSpectrum[] {ThicknessFitTest.simulate(ThicknessFitTest.oxideOnSilicon(500.0), 40.0)});
        FilmStack fs = ThicknessFitTest.oxideOnSilicon(450.0);
        Parameter thickness = fs.getLayer(0).getThicknessParam();
        thickness.setCalculate(true);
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
        for (int i = 0; i < 30; i++)
            genotype.evolve();

        FlmChromosome best = (FlmChromosome) genotype.getFittestChromosome();
        double fitted = ((Parameter) best.getGene(0).getAllele()).getValue();
        // within a quarter of the grid step of 20 A
        assertEquals(500.0, fitted, 5.0);
    }
}
