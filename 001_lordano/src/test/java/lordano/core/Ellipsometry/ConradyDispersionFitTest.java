package lordano.core.Ellipsometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import lordano.core.Math.Marquardt;
import lordano.core.Math.Parameter;
import lordano.utils.config.WorkFolder;

/**
 * A dispersion parameter of a layer is fitted like a thickness: the fit function sets A of the
 * Conrady model n = A + B/lambda + C/lambda^3.5, and the stack's optical constants follow it.
 */
public class ConradyDispersionFitTest {

    static FilmStack stack(double a) {
        FilmStack fs = new FilmStack(new NoDispRI(1.0, 0.0), new NoDispRI(3.875, 0.018));
        fs.addLayer(new Homogen(new Conrady(Wavelength.NM, a, 20.0, 0.0), 500.0));
        return fs;
    }

    @Test
    public void fitsConradyA() {
        Conrady truth = new Conrady(Wavelength.NM, 1.44, 20.0, 0.0);
        assertEquals(1.44 + 20.0 / 500.0, truth.calOC(new Wavelength(Wavelength.NM, 500.0)).getValue1(OptCnst.RI_O), 1e-12);

        List meas = new ArrayList();
        for (double nm = 400.0; nm <= 800.0; nm += 50.0) {
            meas.add(new ElliPt(0.0, ElliPt.PSI, new Angle(Angle.DEG, 70.0), new Wavelength(Wavelength.NM, nm)));
            meas.add(new ElliPt(0.0, ElliPt.DELTA, new Angle(Angle.DEG, 70.0), new Wavelength(Wavelength.NM, nm)));
        }
        // the model of the true stack becomes the measured data
        meas = new ElliFitFunc(stack(1.44), meas).getBestFit();

        FilmStack fs = stack(1.40);
        Parameter a = fs.getParameterByName("1_A", true);
        a.setCalculate(true);
        ElliFitFunc func = new ElliFitFunc(fs, meas);
        assertEquals(Marquardt.ERR_NONE, new Marquardt().fitTo(func));
        assertEquals(1.44, a.getValue(), 1e-6);
    }

    @Test
    public void emaFollowsAChangedConstituent() throws Exception {
        // the EMA loads its default constituents from the material store of the work folder
        String userDir = WorkFolder.enter();
        MaxwellGarnettEMA ema = new MaxwellGarnettEMA();
        System.setProperty("user.dir", userDir);
        Conrady host = new Conrady(Wavelength.NM, 1.44, 20.0, 0.0);
        ema.setConstituent(1 - ema.getHostIndex(), new NoDispRI(1.0, 0.0));
        ema.setConstituent(ema.getHostIndex(), host);
        Wavelength wl = new Wavelength(Wavelength.NM, 500.0);
        double n = ema.calOC(wl).getValue1(OptCnst.RI_O);
        host.getParameter(Conrady.A, 0).setValue(1.54);
        assertTrue(ema.calOC(wl).getValue1(OptCnst.RI_O) > n + 0.05);
    }
}
