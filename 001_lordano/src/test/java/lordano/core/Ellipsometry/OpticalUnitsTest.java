package lordano.core.Ellipsometry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Conversions between the optical-constant conventions and wavelength units. */
public class OpticalUnitsTest {

    @Test
    public void refractiveIndexToDielectricConstantAndAbsorption() {
        OptCnst oc = new OptCnst(OptCnst.RI_O, 1.5, 0.02);
        assertEquals(1.5 * 1.5 - 0.02 * 0.02, oc.getValue1(OptCnst.DC_O), 1e-12);
        assertEquals(2 * 1.5 * 0.02, oc.getValue2(OptCnst.DC_O), 1e-12);
        assertEquals(0.02, oc.getValue2(OptCnst.RI_O), 1e-12);
        // alpha = 4 pi k / lambda, 500 nm = 5e-5 cm
        assertEquals(4 * Math.PI * 0.02 / 5e-5, oc.getAbsorption(new Wavelength(Wavelength.NM, 500.0)), 1e-6);
        // photon energy: 1239.84193 eV nm / 500 nm
        assertEquals(2.47968386, new Wavelength(Wavelength.NM, 500.0).getValue(Wavelength.EV), 1e-7);
    }
}
