package lordano.core.Math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.NoDispRI;
import lordano.core.Ellipsometry.Wavelength;

/**
 * The fit job: Psi/Delta spectra simulated for 500 A of oxide on silicon are fitted from a
 * 400 A start through OptimizationManager and Marquardt. (At 1000 A Psi nears 90 degrees around
 * 440 nm and the misfit has side minima, so the start would have to lie within a few nm.)
 */
public class ThicknessFitTest {

    public static FilmStack oxideOnSilicon(double thicknessA) {
        FilmStack fs = new FilmStack(new NoDispRI(1.0, 0.0), new NoDispRI(3.875, 0.018));
        fs.addLayer(new Homogen(new NoDispRI(1.46, 0.0), thicknessA));
        return fs;
    }

    /** The same stack with named tabular materials, as the program stores and lists them. */
    public static FilmStack namedOxideOnSilicon(double thicknessA) {
        FilmStack fs = new FilmStack(material("void", 1.0, 0.0), material("Si", 3.875, 0.018));
        fs.addLayer(new Homogen(material("SiO2", 1.46, 0.0), thicknessA));
        return fs;
    }

    public static Tabular material(String name, double n, double k) {
        Tabular t = new Tabular();
        t.setName(name);
        t.initDefaultMaterial(new OptCnst(OptCnst.RI_O, n, k));
        return t;
    }

    /** Psi and Delta of the stack at 70 degrees from 400 to 800 nm, as a measured spectrum. */
    public static ElliSpectrum simulate(FilmStack fs, double stepNm) {
        ElliSpectrum spec = new ElliSpectrum();
        Angle aoi = new Angle(Angle.DEG, 70.0);
        spec.setFixedVarValue(aoi);
        FilmStack.Results res = new FilmStack.Results();
        for (double nm = 400.0; nm <= 800.0; nm += stepNm) {
            Wavelength wl = new Wavelength(Wavelength.NM, nm);
            fs.evaluate(res, wl, aoi);
            spec.addPoint(wl, new ElliVariable(new ElliAngle(ElliAngle.Delta, res.getrp(), res.getrs()),
                    new ElliAngle(ElliAngle.Psi, res.getrp(), res.getrs())));
        }
        Vector sel = new Vector();
        sel.add(ElliDerivConstants.PSI_LBL);
        sel.add(ElliDerivConstants.DELTA_LBL);
        spec.setSelectParam(sel);
        return spec;
    }

    @Test
    public void recoversOxideThickness() {
        ElliSpectrum[] data = {simulate(oxideOnSilicon(500.0), 20.0)};
        FilmStack fs = oxideOnSilicon(400.0);
        fs.getLayer(0).getThicknessParam().setCalculate(true);

        OptimizationManager om = new OptimizationManager(fs, data);
        Marquardt m = om.optimize();

        assertEquals(Marquardt.ERR_NONE, m.error());
        assertEquals(500.0, om.getFilmstack().getLayer(0).getThickness(), 0.01);
        assertTrue(m.chiSq() < 1e-8);
    }

    @Test
    public void fitStopsAtThicknessLimit() {
        ElliSpectrum[] data = {simulate(oxideOnSilicon(500.0), 20.0)};
        FilmStack fs = oxideOnSilicon(400.0);
        fs.getLayer(0).getThicknessParam().setCalculate(true);
        fs.getLayer(0).getThicknessParam().setConstraintMax(450.0);

        OptimizationManager om = new OptimizationManager(fs, data);
        om.optimize();

        assertEquals(450.0, om.getFilmstack().getLayer(0).getThickness(), 1e-9);
    }
}
