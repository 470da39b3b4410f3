package lordano.core.Math.Genetic;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Vector;

import org.jgap.Genotype;
import org.jgap.Population;
import org.junit.Test;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.NoDispRI;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;

/**
 * The genetic fit job: a grid population over the thickness limits evolves towards the 500 A
 * oxide that the simulated Psi/Delta data come from.
 */
public class GeneticThicknessFitTest {

    static FilmStack oxideOnSilicon(double thicknessA) {
        FilmStack fs = new FilmStack(new NoDispRI(1.0, 0.0), new NoDispRI(3.875, 0.018));
        fs.addLayer(new Homogen(new NoDispRI(1.46, 0.0), thicknessA));
        return fs;
    }

    static List simulatedPoints(FilmStack fs) {
        ElliSpectrum spec = new ElliSpectrum();
        Angle aoi = new Angle(Angle.DEG, 70.0);
        spec.setFixedVarValue(aoi);
        FilmStack.Results res = new FilmStack.Results();
        for (double nm = 400.0; nm <= 800.0; nm += 40.0) {
            Wavelength wl = new Wavelength(Wavelength.NM, nm);
            fs.evaluate(res, wl, aoi);
            spec.addPoint(wl, new ElliVariable(new ElliAngle(ElliAngle.Delta, res.getrp(), res.getrs()),
                    new ElliAngle(ElliAngle.Psi, res.getrp(), res.getrs())));
        }
        Vector sel = new Vector();
        sel.add(ElliDerivConstants.PSI_LBL);
        sel.add(ElliDerivConstants.DELTA_LBL);
        spec.setSelectParam(sel);
        return ElliSpectrum.convertSpecToData(new ElliSpectrum[] {spec});
    }

    @Test
    public void evolvesToOxideThickness() throws Exception {
        List meas = simulatedPoints(oxideOnSilicon(500.0));
        FilmStack fs = oxideOnSilicon(450.0);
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
