package lordano.utils.table;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.UtilsLeo;

/** The spectra dialog's table over a reflectance spectrum: values shown, weight and s.d. stored. */
public class SpectrumTableModelTest {

    private static double number(Object cell) {
        return UtilsLeo.stringToDouble(cell.toString());
    }

    @Test
    public void showsPointsAndStoresWeightAndSd() {
        ElliSpectrum spec = new ElliSpectrum();
        spec.m_type = "Wavelength";
        spec.addPoint(new Wavelength(Wavelength.NM, 400.), new ElliVariable(new Reflectance(Reflectance.NORMAL, Math.sqrt(0.1))));
        spec.addPoint(new Wavelength(Wavelength.NM, 500.), new ElliVariable(new Reflectance(Reflectance.NORMAL, Math.sqrt(0.2))));
        Vector params = new Vector();
        params.add(ElliDerivConstants.R_LBL);
        spec.setSelectParam(params);

        SpectrumTableModel model = new SpectrumTableModel(spec);
        // Use, variable, then value, weight and s.d. of the one parameter
        assertEquals(5, model.getColumnCount());
        assertEquals(2, model.getRowCount());
        assertEquals(Boolean.TRUE, model.getValueAt(0, 0));
        assertEquals(500.0, number(model.getValueAt(1, 1)), 1e-9);
        assertEquals(20.0, number(model.getValueAt(1, 2)), 1e-6); // percent

        model.setValueAt("0.5", 1, 3);
        model.setValueAt("2.5", 0, 4);
        assertEquals(0.5, spec.getWeight(1)[0], 0.0);
        assertEquals(2.5, spec.getSD(0)[0], 0.0);
        assertEquals(0.5, number(model.getValueAt(1, 3)), 0.0);

        // the measured value is not editable, and text that is no number changes nothing
        assertFalse(model.isCellEditable(0, 2));
        model.setValueAt("x", 1, 3);
        assertEquals(0.5, spec.getWeight(1)[0], 0.0);
    }
}
