package lordano.utils.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;

/**
 * A calculation result is saved by CalculationDataFileWriter as the program does after a fit
 * (without dialogs it goes to the remembered results directory) and loaded again through
 * FileReaderUtil: one spectrum per measured quantity, holding the measured values.
 */
public class CalculationDataFileTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /** The cached results of a fit of tf_mes.txt with the stack fs; exports go to dir without dialogs. */
  static Cache.ResultsSet oxideRun(File dir, FilmStack fs) throws Exception {
    Handler.instance().setHeadlessMode(true);
    ElliSpectrum[] meas = MeasurementFileReadTest.read("tf_mes.txt");
    meas[0].getAttributes().setValue("oxide_run", 6);
    // the fitted values are the measured ones plus one degree
    Vector model = meas[0].getData();
    for (int i = 0; i < model.size(); i++) {
      ElliPt p = (ElliPt) model.get(i);
      p.setValue(p.getUnit(), p.getValue() + 1.0);
    }
    Cache.ResultsSet set = new Cache.ResultsSet(meas, model,
        fs, null, null, 0.0004);
    List params = new ArrayList();
    params.add(new Parameter("1_Thickness", 1000.0));
    set.setParameters(params);
    CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY, "calc_results_dir", dir.getPath());
    return set;
  }

  @Test
  public void writtenResultsFileIsReadBack() throws Exception {
    assertTrue(new CalculationDataFileWriter(oxideRun(dir.getRoot(), FilmstackReadTest.oxideStack())).writeData());

    File out = new File(dir.getRoot(), "oxide_run.csv");
    Vector read = new FileReaderUtil().readMesFileGeneral(out);
    assertEquals(1, read.size());
    ElliSpectrum[] back = (ElliSpectrum[]) read.get(0);
    assertEquals(2, back.length);
    assertEquals("Delta", back[0].m_valueType);
    assertEquals("Psi", back[1].m_valueType);
    assertEquals("oxide_run.csv", back[1].getAttributes().getValue(6));
    ElliPt p = (ElliPt) back[1].getData().get(2);
    assertEquals(ElliPt.PSI, p.getUnit());
    assertEquals(27.0, p.getValue(), 1e-3);
    assertEquals(700.0, p.getWavelength().getValue(1), 1e-3);
    assertEquals(70.0, p.getAngle().getValue(1), 1e-3);
  }

  @Test
  public void continueAfterACustomPrecisionWritesTheDefaultOne() throws Exception {
    // an earlier export set 3 digits; this one is answered without changing the precision
    CalculationDataFileWriter.m_signData = 3;
    assertTrue(new CalculationDataFileWriter(oxideRun(dir.getRoot(), FilmstackReadTest.oxideStack())).writeData());

    ElliSpectrum[] back = (ElliSpectrum[]) new FileReaderUtil()
        .readMesFileGeneral(new File(dir.getRoot(), "oxide_run.csv")).get(0);
    ElliPt measured = (ElliPt) MeasurementFileReadTest.read("tf_mes.txt")[0].getData().get(0);
    assertEquals(Double.parseDouble(measured.getDisplayString(-1)),
        ((ElliPt) back[0].getData().get(0)).getValue(), 1e-9);
  }
}
