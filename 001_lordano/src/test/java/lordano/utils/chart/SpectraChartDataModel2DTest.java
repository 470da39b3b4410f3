/*
 * Checks the chart series classes built from table models. The first test computes Psi for a 1000
 * A oxide on silicon at four wavelengths with ElliFitFunc, wraps the spectrum in a
 * SpectraDataModel and then in a SpectraChartDataModel2D. It then compares the series points with
 * the computed ones and checks the series name, the type, and how limitXRange trims points and
 * notifies listeners. The second test checks that a Material2DChart built from given series models
 * keeps only those in its chart map when another material's table is added.
 */
package lordano.utils.chart;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import lt.monarch.chart.ChartDataModelChangeEvent;
import lt.monarch.chart.ChartDataModelListener;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliFitFunc;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.NoDispRI;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.table.MaterialTableModel;
import lordano.utils.table.SpectraDataModel;

/**
 * A simulated Psi spectrum of oxide on silicon, plotted as the compare charts do it: spectrum,
 * SpectraDataModel, chart series.
 */
public class SpectraChartDataModel2DTest {

    @Test
    public void seriesOfSimulatedSpectrum() {
        // Ambient index 1.0, a silicon-like substrate n = 3.875, k = 0.018, and a 1000 A layer of
        // index 1.46.
        FilmStack fs = new FilmStack(new NoDispRI(1.0, 0.0), new NoDispRI(3.875, 0.018));
        fs.addLayer(new Homogen(new NoDispRI(1.46, 0.0), 1000.0));
        double[] wl = {400.0, 500.0, 600.0, 700.0};
        // Each point starts with the value 0.0 at 70 degrees. The list from getBestFit supplies
        // the Psi values the series is compared against.
        List points = new ArrayList();
        for (int i = 0; i < wl.length; i++)
            points.add(new ElliPt(0.0, ElliPt.PSI, new Angle(Angle.DEG, 70.0), new Wavelength(Wavelength.NM, wl[i])));
        List psi = new ElliFitFunc(fs, points).getBestFit();
        ElliSpectrum spectrum = new ElliSpectrum(psi, "Psi", "Wavelength", "Angle", new Angle(Angle.DEG, 70.0));

        SpectraChartDataModel2D series = new SpectraChartDataModel2D(
            new SpectraDataModel(spectrum, "Psi", Wavelength.NM, 1, false, 0, "sim"));
        assertEquals(wl.length, series.getPointCount());
        for (int i = 0; i < wl.length; i++) {
            assertEquals(wl[i], series.getXValue(i), 1e-9);
            assertEquals(((ElliPt) psi.get(i)).getValue(), series.getYValue(i), 1e-6);
        }
        // The series name ends with the "sim" label passed as the last SpectraDataModel argument.
        assertTrue(series.getSeriesName().endsWith("_sim"));
        assertEquals(0, series.getSpecType());

        // A one-element array lets the anonymous listener count events.
        final int[] changes = {0};
        series.addListener(new ChartDataModelListener() {
            public void modelChanged(ChartDataModelChangeEvent e) { changes[0]++; }
        });
        // Only 500 and 600 nm lie within 450-650, so two points remain, and exactly one change
        // event is fired.
        series.limitXRange(450.0, 650.0);
        assertEquals(1, changes[0]);
        assertEquals(2, series.getPointCount());
        assertArrayEquals(new double[] {500.0, 600.0}, series.getMinMaxX(), 1e-9);
    }

    /** A chart of given models builds no models from a table, so adding a table's material leaves it as it was. */
    @Test
    public void tableSeriesOnAChartOfGivenModels() {
        NoDispRI oxide = new NoDispRI(1.46, 0.0);
        oxide.setName("oxide");
        // The chart is given one ready-made model, for the oxide material.
        Material2DChart chart = new Material2DChart(
            new MaterialTypeChartableModel2D[] {new MaterialChartDataModel2D(new MaterialTableModel(oxide))}, Material2DChart.N);
        NoDispRI nitride = new NoDispRI(2.0, 0.0);
        nitride.setName("nitride");
        // addSeries returns something, yet the chart map still lists only oxide.
        assertNotNull(chart.addSeries(new MaterialTableModel(nitride)));
        assertEquals("[oxide]", chart.getChartMap().keySet().toString());
    }
}
