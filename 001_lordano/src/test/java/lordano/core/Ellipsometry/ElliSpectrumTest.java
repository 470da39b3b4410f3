package lordano.core.Ellipsometry;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** The fit points of a spectrum. */
public class ElliSpectrumTest {

    /** A measured Delta of 330 degrees keeps its half in the fit points and in a spectrum rebuilt from them. */
    @Test
    public void deltaAbove180KeepsItsHalf() {
        Angle aoi = new Angle(Angle.DEG, 70.0);
        ElliSpectrum spec = new ElliSpectrum();
        spec.setFixedVarValue(aoi);
        spec.addPoint(new Wavelength(Wavelength.NM, 500.0),
                new ElliVariable(new ElliAngle(ElliAngle.Delta, new Angle(Angle.DEG, 330.0))));
        Vector sel = new Vector();
        sel.add(ElliDerivConstants.DELTA_LBL);
        spec.setSelectParam(sel);

        List points = spec.getData();
        ElliPt pt = (ElliPt) points.get(0);
        assertEquals(30.0, pt.getValue(), 1e-9); // the default "half" convention
        assertEquals(2, pt.getBidrant());

        ElliSpectrum back = new ElliSpectrum(points, ElliDerivConstants.DELTA_LBL, "Wavelength", "Angle", aoi);
        back.setSelectParam(sel);
        assertEquals(2, ((ElliPt) back.getData().get(0)).getBidrant());
    }
}
