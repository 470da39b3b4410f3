package lordano.ui.controls;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;

import org.junit.Assume;
import org.junit.Test;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Math.ThicknessFitTest;
import lordano.utils.chart.SimulationChartableModel2D;

/**
 * The compare data center's Add and Remove as CompareDataPanel calls them: two measured data sets
 * added under their names share the Delta and Psi charts; Remove of one name leaves only the
 * other's curves on both charts. Needs a display (xvfb-run) for the comparison plot window.
 */
public class CompareDataCntlTest {

  @Test
  public void removeTakesTheNamedDataOffBothCharts() {
    Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    CompareDataCntl cntl = CompareDataCntl.instance();
    cntl.setMainWindowVersion(false);
    cntl.addCompareSpectra(new ElliSpectrum[] {ThicknessFitTest.simulate(ThicknessFitTest.oxideOnSilicon(500.0), 50.0)},
        "a.txt", CompareDataCntl.MEASUREMENT);
    cntl.addCompareSpectra(new ElliSpectrum[] {ThicknessFitTest.simulate(ThicknessFitTest.oxideOnSilicon(600.0), 50.0)},
        "b.txt", CompareDataCntl.MEASUREMENT);
    assertEquals(2, cntl.getChart("Delta").getAllSeries(0).length);

    cntl.removeSpecPlots("a.txt");

    for (String chart : new String[] {"Delta", "Psi"}) {
      SimulationChartableModel2D[] left = cntl.getChart(chart).getAllSeries(0);
      assertEquals(1, left.length);
      assertEquals("b.txt", left[0].getSpecName());
    }
    cntl.closePlotDialog();
  }
}
