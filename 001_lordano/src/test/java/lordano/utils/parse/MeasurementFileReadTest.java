/*
 * Reads test resources of each supported measurement format and checks the spectra they give. data
 * resolves a name under /parse on the class path, read returns the spectrum array of the file's
 * one measurement (or null when nothing is loaded), and assertPt checks a single fit point.
 * Headless mode is set once for the class so no reader opens a dialog. edited writes a temporary
 * copy of a resource with one piece of text replaced, for the cases of extra decimals and damaged
 * lines.
 */
package lordano.utils.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.utils.Handler;

/**
 * Each vendor format is read the way the program loads a measurement: FileReaderUtil picks the
 * reader from the file content (readMesFileGeneral, i.e. before the spectra are filtered by the
 * logged-in user's capability), and the spectra are checked through their fit points (ElliPt:
 * angles in degrees, intensities in percent, wavelengths here in nm).
 */
public class MeasurementFileReadTest {

  private static final double EPS = 1e-6;

  @BeforeClass
  public static void noDialogs() {
    Handler.instance().setHeadlessMode(true);
  }

  static File data(String name) throws Exception {
    // The resource goes through a URI into a File, so it must be a plain file on the class path;
    // File rejects a URI that is not of the file scheme.
    return new File(MeasurementFileReadTest.class.getResource("/parse/" + name).toURI());
  }

  /** the single measurement of the file, before the user's capability filter */
  static ElliSpectrum[] read(String name) throws Exception {
    return read(data(name));
  }

  static ElliSpectrum[] read(File file) throws Exception {
    Vector measurements = new FileReaderUtil().readMesFileGeneral(file);
    // A null result, as for the map file when no dialog can be shown, is passed on before the size
    // check.
    if (measurements == null) return null;
    // Every file read through this helper must hold exactly one measurement; files with more are
    // read directly, as in the Woollam block test.
    assertEquals(1, measurements.size());
    return (ElliSpectrum[]) measurements.get(0);
  }

  private static ElliPt pt(ElliSpectrum s, int i) {
    // For spectra of two quantities the points come in pairs per wavelength, so getSize 3 means
    // six points: index 2i and 2i+1 are the two values at the i-th wavelength (tf_mes: 0 is Delta
    // at 500 nm, 5 is Psi at 700 nm).
    return (ElliPt) s.getData().get(i);
  }

  /** checks kind, value, wavelength (nm) and angle (deg) of a fit point */
  private static void assertPt(ElliPt p, int unit, double value, double nm, double deg) {
    assertEquals(unit, p.getUnit());
    assertEquals(value, p.getValue(), EPS);
    // The wavelength tolerance is looser than EPS because some expected values come from energies,
    // such as 12398.4193 / 1.8936 / 10.
    assertEquals(nm, p.getWavelength().getValue(1), 1e-4);
    assertEquals(deg, p.getAngle().getValue(1), EPS);
  }

  @Test
  public void tfMesFile() throws Exception {
    ElliSpectrum[] s = read("tf_mes.txt");
    assertEquals(1, s.length);
    assertEquals(3, s[0].getSize());
    assertPt(pt(s[0], 0), ElliPt.DELTA, 120.5, 500, 70);
    assertPt(pt(s[0], 5), ElliPt.PSI, 27.0, 700, 70);
    assertEquals("#Comment: oxide on silicon", s[0].getAttributes().getValue(0));
    assertEquals(" 2026-12-17", s[0].getAttributes().getValue(2));
  }

  @Test
  public void woollamStartsASpectrumAtEachNewAngle() throws Exception {
    ElliSpectrum[] s = read("woollam.dat");
    assertEquals(2, s.length);
    assertEquals(2, s[0].getSize());
    assertPt(pt(s[0], 2), ElliPt.DELTA, 110.0, 600, 70);
    assertPt(pt(s[0], 3), ElliPt.PSI, 28.5, 600, 70);
    assertEquals("Woollam test sample", s[0].getAttributes().getValue(0));
    assertPt(pt(s[1], 0), ElliPt.DELTA, 100.0, 500, 75);
    // the two error columns are stored in reverse order
    assertEquals(0.04, s[1].getSD(0)[0], EPS);
    assertEquals(0.03, s[1].getSD(0)[1], EPS);
  }

  @Test
  public void woollamBlocksOfOneUnitWithExponentsAreEachRead() throws Exception {
    Vector measurements = new FileReaderUtil().readMesFileGeneral(data("woollam_ev_blocks.dat"));
    assertEquals(2, measurements.size());
    ElliSpectrum second = ((ElliSpectrum[]) measurements.get(1))[0];
    assertEquals(1, second.getSize());
    // 12398.4193 / 2.5 is 4959.36772 Angstrom, and dividing by 10 gives 495.936772 nm.
    assertPt(pt(second, 0), ElliPt.DELTA, 110.0, 12398.4193 / 2.5 / 10, 70);
    assertEquals(0.02, second.getSD(0)[0], EPS);
  }

  @Test
  public void sopraFile() throws Exception {
    ElliSpectrum[] s = read("sopra.mes");
    assertEquals(3, s[0].getSize());
    // energies in eV: 2.0 eV is 12398.4193 / 2.0 Angstrom
    assertPt(pt(s[0], 2), ElliPt.TAN_PSI, 1.053156, 619.920965, 75);
    // Both points share one wavelength: 12398.4193 / 2.0 is 6199.20965 Angstrom, divided by 10 is
    // 619.920965 nm.
    assertPt(pt(s[0], 3), ElliPt.COS_DELTA, 0.5274048, 619.920965, 75);
  }

  @Test
  public void sopraGespFileClampsCosine() throws Exception {
    ElliSpectrum[] s = read("sopra_gesp.mse");
    assertEquals(1, s.length);
    assertEquals(3, s[0].getSize());
    assertPt(pt(s[0], 0), ElliPt.TAN_PSI, 0.81234, 400, 75);
    assertPt(pt(s[0], 1), ElliPt.COS_DELTA, 0.51234, 400, 75);
    // Index 5 is the cos Delta point at 600 nm, where the expected value is exactly 1.0, the
    // clamped bound.
    assertPt(pt(s[0], 5), ElliPt.COS_DELTA, 1.0, 600, 75);
    // The two comment lines are joined with a newline, each keeping its leading space.
    assertEquals(" SiO2 on Si\n test wafer", s[0].getAttributes().getValue(0));
  }

  @Test
  public void jyFile() throws Exception {
    ElliSpectrum[] s = read("jy.mes");
    assertEquals(3, s[0].getSize());
    // 12398.4193 / 1.8936 is about 6547.54 Angstrom, so about 654.754 nm.
    double nm = 12398.4193 / 1.8936 / 10;
    assertPt(pt(s[0], 2), ElliPt.DELTA, 82.206, nm, 69.67);
    assertPt(pt(s[0], 3), ElliPt.PSI, 36.165, nm, 69.67);
    assertEquals("10/17/00", s[0].getAttributes().getValue(2));
    assertEquals("test wafer", s[0].getAttributes().getValue(0));
  }

  @Test
  public void jyAngleKeepsAllItsDecimals() throws Exception {
    // The replacement gives the angle a third decimal; the read angle must keep it instead of
    // ending at 69.67.
    File file = edited("jy.mes", "69.67 deg", "69.675 deg");
    assertEquals(69.675, pt(read(file)[0], 0).getAngle().getValue(1), EPS);
  }

  /** a temporary copy of a test file with one piece of its text replaced */
  private static File edited(String name, String from, String to) throws Exception {
    // createTempFile takes name as the suffix, so the copy's file name ends with the resource's
    // name, extension included.
    File file = File.createTempFile("edited", name);
    file.deleteOnExit();
    // The text is decoded and encoded as UTF-8 on both sides, so only the replaced piece differs
    // from the resource.
    String text = new String(java.nio.file.Files.readAllBytes(data(name).toPath()), "UTF-8");
    java.nio.file.Files.write(file.toPath(), text.replace(from, to).getBytes("UTF-8"));
    return file;
  }

  @Test
  public void rudolphFileWithEllipsometryAndReflectanceBlocks() throws Exception {
    ElliSpectrum[] s = read("rudolph.mes");
    assertEquals(2, s.length);
    assertEquals("Angle", s[0].m_type);
    assertPt(pt(s[0], 2), ElliPt.DELTA, 111.274643, 632.8, 49.912418);
    assertPt(pt(s[0], 3), ElliPt.PSI, 29.712282, 632.8, 49.912418);
    // The reflectance block becomes a second spectrum, and its points below are checked at angle
    // 0.
    assertEquals("Reflectance", s[1].m_valueType);
    assertEquals(3, s[1].getSize());
    assertPt(pt(s[1], 1), ElliPt.NORMAL_REFLECTANCE, 38.7301, 475.4754346, 0);
  }

  @Test
  public void rudolphReflectanceRowsOfType1024AreAllRead() throws Exception {
    ElliSpectrum[] s = read("rudolph_1024.mes");
    assertEquals(3, s[0].getSize());
    assertPt(pt(s[0], 0), ElliPt.NORMAL_REFLECTANCE, 11.2216, 220, 0);
  }

  @Test
  public void nanoFilmLog() throws Exception {
    ElliSpectrum[] s = read("nanofilm_se.log");
    assertEquals(1, s.length);
    assertEquals(2, s[0].getSize());
    assertPt(pt(s[0], 2), ElliPt.DELTA, 110.0, 600, 70);
    assertPt(pt(s[0], 3), ElliPt.PSI, 28.5, 600, 70);
    assertEquals("Sample:S1 [ Operator=Tom ] ", s[0].getAttributes().getValue(0));
  }

  @Test
  public void nanoFilmLogKeepsEveryL2Block() throws Exception {
    ElliSpectrum[] se = read("nanofilm_se_blocks.log");
    assertEquals(4, se[0].getSize());
    // Index 6 is the first value at the fourth wavelength, so all four L2 blocks became points.
    assertPt(pt(se[0], 6), ElliPt.DELTA, 90.0, 800, 70);
    // repeated readings of a block are averaged into one point
    ElliSpectrum[] repeat = read("nanofilm_repeat_blocks.log");
    assertEquals(2, repeat[0].getSize());
    // Only two points remain, so the repeated blocks merged instead of adding points, and the
    // Delta at 600 nm is their average.
    assertPt(pt(repeat[0], 2), ElliPt.DELTA, 111.0, 600, 70);
  }

  @Test
  public void nanoFilmVaseLogGivesOneSpectrumPerAngle() throws Exception {
    ElliSpectrum[] s = read("nanofilm_vase.log");
    assertEquals(2, s.length);
    // Two angles give two spectra: the first is checked at 60 deg, the second at 70 deg.
    assertEquals(2, s[1].getSize());
    assertPt(pt(s[0], 1), ElliPt.PSI, 20.0, 500, 60);
    assertPt(pt(s[1], 2), ElliPt.DELTA, 130.0, 600, 70);
  }

  @Test
  public void amatMapNeedsTheSelectionDialog() throws Exception {
    // the map reader asks which of its spectra to load; without dialogs nothing is loaded
    assertNull(read("amat_map.txt"));
  }

  @Test
  public void amatMapHeaderOverTwoLinesLabelsEveryPoint() throws Exception {
    // the wafer positions of amat_map.txt plus a third point on a second X and Y line, as the
    // file reader joins the lines with '&'; the labels are the list the user picks from
    AmatMapMesParser parser = new AmatMapMesParser("AMAT_MAP&Measurement:Reflectance&"
        + "FixedParameter: Angle&FixedValue: 0&Wafer Position X: 10 -10&20&"
        + "Wafer Position Y: 5 -5&15&400 0.30 0.31 0.29&500 0.32 0.33 0.31&");
    // parseHeader and pointLabels are private, so they are reached by reflection; the parser works
    // on the joined text without reading a file.
    java.lang.reflect.Method header = AmatMapMesParser.class.getDeclaredMethod("parseHeader");
    header.setAccessible(true);
    assertTrue(((Boolean) header.invoke(parser)).booleanValue());
    java.lang.reflect.Field labels = AmatMapMesParser.class.getDeclaredField("pointLabels");
    labels.setAccessible(true);
    // The third label pairs the 20 from the second X line with the 15 from the second Y line, so
    // continuation values are matched by position.
    org.junit.Assert.assertArrayEquals(new String[] {"XY[10,5]", "XY[-10,-5]", "XY[20,15]"},
        (String[]) labels.get(parser));
  }

  @Test
  public void filmetricsFile() throws Exception {
    ElliSpectrum[] s = read("filmetrics.txt");
    assertEquals(2, s[0].getSize());
    // Reflectance points are kept at angle 0 with the value in percent.
    assertPt(pt(s[0], 1), ElliPt.NORMAL_REFLECTANCE, 36.0, 600, 0);
  }

  @Test
  public void sdataPicoScanFile() throws Exception {
    ElliSpectrum[] s = read("sdata_picoscan.txt");
    assertEquals(2, s[0].getSize());
    assertPt(pt(s[0], 2), ElliPt.X, 0.35, 600, 70);
    assertPt(pt(s[0], 3), ElliPt.Y, 0.6, 600, 70);
    assertEquals("TestRun", s[0].getAttributes().getValue(6));
  }

  @Test
  public void beagleholeFileKeepsItsSource() throws Exception {
    ElliSpectrum[] s = read("beaglehole.txt");
    assertEquals("Angle", s[0].m_type);
    assertPt(pt(s[0], 2), ElliPt.X, 0.18, 632.8, 55.0);
    assertPt(pt(s[0], 3), ElliPt.Y, -0.25, 632.8, 55.0);
    // Attribute 0 ends with the file's name, so the spectrum records the file it came from.
    assertTrue(((String) s[0].getAttributes().getValue(0)).endsWith("beaglehole.txt"));
  }

  @Test
  public void damagedFileGivesFileReadException() throws Exception {
    // two of the three announced points are missing
    try {
      read("sopra_damaged.mes");
      fail("FileReadException expected");
    } catch (FileReadException e) {
      // The message must name Sopra, the reader that ran on this file.
      assertTrue(e.getMsg().indexOf("Sopra") != -1);
    }
  }

  @Test
  public void nanoFilmLogWithAShortDataLineGivesFileReadException() throws Exception {
    // the psi column of the second data line is missing
    File file = edited("nanofilm_se.log", "110.0 28.5", "110.0");
    try {
      read(file);
      fail("FileReadException expected");
    } catch (FileReadException e) {
      // The message must name Nanofilm, so the short line is reported by the log reader.
      assertTrue(e.getMsg().indexOf("Nanofilm") != -1);
    }
  }
}
