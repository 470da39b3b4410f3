/*
 * Fits two simulated measurements jointly through MultiExperimentCntl. Each measurement is paired
 * with its own filmstack in a BatchTableModel, and the second stack holds the first stack's oxide
 * layer object. Both stacks start at 400 A while the data are simulated at 500 A, and only that
 * shared layer's thickness is flagged for calculation, so one fitted value must match both
 * samples. getBestFit returns one list per sample, compared point by point with the measured
 * values. A second test checks the tree MultiFilmstackLinkPanel builds for the shared layer.
 */
package lordano.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.Test;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.NoDispRI;
import lordano.core.Ellipsometry.SpectrumWrapper;
import lordano.core.Math.Marquardt;
import lordano.core.Math.ThicknessFitTest;
import lordano.ui.dialog.Components;
import lordano.ui.dialog.MultiFilmstackLinkPanel;
import lordano.utils.Handler;
import lordano.utils.table.BatchTableModel;

/**
 * The multi-sample job as MultiExperimentDialog runs it: two match-table rows (the same 500 A
 * oxide on silicon and on a second substrate, the oxide layer linked as the link panel does it),
 * setData, calculate, then getBestFit split into one model list per sample.
 */
public class MultiExperimentCntlTest {

  @Test
  public void sharedOxideIsFittedAndBestFitIsSplitPerSample() throws Exception {
    Handler.instance().setHeadlessMode(true);
    ElliSpectrum[] meas1 = {ThicknessFitTest.simulate(ThicknessFitTest.oxideOnSilicon(500.0), 20.0)};
    ElliSpectrum[] meas2 = {ThicknessFitTest.simulate(oxideOnOther(500.0), 25.0)};

    FilmStack fs1 = ThicknessFitTest.oxideOnSilicon(400.0);
    fs1.setName("on Si");
    fs1.getLayer(0).getThicknessParam().setCalculate(true);
    FilmStack fs2 = oxideOnOther(400.0);
    fs2.setName("on other");
    // changeLayer puts fs1's layer object into fs2, so both stacks share its thickness and
    // Calculate flag, and the fitted value appears in each.
    fs2.changeLayer(0, fs1.getLayer(0));

    // add fills the rows through the model's column constants, not through these header labels.
    BatchTableModel btm = new BatchTableModel(new Object[] {"#", "Use", "Measurement", "Filmstack"}, 0);
    add(btm, new SpectrumWrapper(meas1, "s1"), fs1);
    add(btm, new SpectrumWrapper(meas2, "s2"), fs2);

    MultiExperimentCntl cntl = new MultiExperimentCntl();
    assertTrue(cntl.setData(btm));
    Marquardt m = cntl.calculate();

    assertEquals(Marquardt.ERR_NONE, m.error());
    // Both stacks recover 500 A to within 0.01 from the 400 A start.
    assertEquals(500.0, cntl.getFilmstack(0).getLayer(0).getThickness(), 0.01);
    assertEquals(500.0, cntl.getFilmstack(1).getLayer(0).getThickness(), 0.01);
    List fits = cntl.getBestFit();
    assertEquals(2, fits.size());
    // The fits come back in table-row order: sample 1, then sample 2.
    assertSameValues(ElliSpectrum.convertSpecToData(meas1), (List) fits.get(0));
    assertSameValues(ElliSpectrum.convertSpecToData(meas2), (List) fits.get(1));
  }

  @Test
  public void linkPanelBuiltWithTheFilmstacksMapsTheSharedOxide() {
    FilmStack fs1 = ThicknessFitTest.oxideOnSilicon(400.0);
    fs1.setName("on Si");
    FilmStack fs2 = oxideOnOther(400.0);
    fs2.setName("on other");
    fs2.changeLayer(0, fs1.getLayer(0));
    MultiFilmstackLinkPanel panel = new MultiFilmstackLinkPanel(new FilmStack[] {fs1, fs2});
    TreeNode layers = (TreeNode) Components.all(panel, JTree.class).get(0).getModel().getRoot();
    assertEquals(2, layers.getChildCount());
    // Three levels below the root, the shared layer is listed under the second stack's name.
    assertEquals("1_Layer[on other]", layers.getChildAt(0).getChildAt(0).getChildAt(0).toString());
  }

  private static void add(BatchTableModel btm, SpectrumWrapper meas, FilmStack fs) {
    // The filmstack goes in first; the measurement call returns the row index that the Use flag is
    // then set on.
    btm.addNextValue(fs, BatchTableModel.FILMSTACK);
    int row = btm.addNextValue(meas, BatchTableModel.MEASUREMENT);
    btm.setValueAt(Boolean.TRUE, row, BatchTableModel.USE);
  }

  private static FilmStack oxideOnOther(double thicknessA) {
    FilmStack fs = ThicknessFitTest.oxideOnSilicon(thicknessA);
    // The same oxide on a substrate of index 2.0+0.3i.
    fs.setSubstrate(new NoDispRI(2.0, 0.3));
    return fs;
  }

  private static void assertSameValues(List measured, List fitted) {
    // Sizes must match, then each ElliPt value must agree within 1e-3, in order.
    assertEquals(measured.size(), fitted.size());
    for (int i = 0; i < measured.size(); i++)
      assertEquals(((ElliPt) measured.get(i)).getValue(), ((ElliPt) fitted.get(i)).getValue(), 1e-3);
  }
}
