/*
 * Drives the imaging code end to end on small files written to a temporary folder. writeMap lays
 * down a 5×4 map with its info file and open reads any file back through ImageReaderRouter. The
 * two fit tests register maps with the ImageReviewCntl singleton, draw a ROI, attach a filmstack
 * and hand the set to calculate, which runs ImageCalcProcessor and waits for its first result tab.
 * Other tests cover zip archives, the image calculator, unit conversion, the progress panel reset
 * and a signed DICOM file built byte by byte with element and us.
 */
package lordano.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.ThicknessFitTest;
import lordano.utils.TFCBufferedInputStream;

/**
 * The image calculation as its window runs it: Psi and Delta maps of 1000 A of oxide on silicon
 * (Nanofilm map files with their info files) are opened through ImageReaderRouter, linked in a
 * calculation set, a ROI is drawn and gets a filmstack starting at 900 A, ImageCalcProcessor fits
 * every pixel of the ROI, and the thickness image is saved as TIFF and read back.
 */
public class ImageCalculationTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * ImageReviewCntl.instance() is one object for the whole run, and every test registers the same
   * names ("psi", "delta", "spot"), so it is killed after each test.
   */
  @After
  public void resetController() {
    ImageReviewCntl.kill();
  }


  /** A 5x4 map of one value with the info file beside it. */
  static void writeMap(File dir, String name, String param, double value) throws IOException {
    // Five values per line and four lines give a map five pixels wide and four high, which is the
    // image that the ROIs below must fit inside.
    FileWriter map = new FileWriter(new File(dir, name + ".map"));
    for (int y = 0; y < 4; y++)
      map.write(value + " " + value + " " + value + " " + value + " " + value + "\n");
    map.close();
    FileWriter info = new FileWriter(new File(dir, name + ".info"));
    // The angle and wavelength here are the 70° and 632.8 nm used to compute the Psi and Delta
    // values, and the 2.5 micron pixel size is checked later through the image calibration.
    info.write(NFMapInfoImporter.HEADER + "\nAOI=70\nWavelength=632.8\nParameter=" + param
        + "\nPixelWidth=2.5\nPixelHeight=2.5\nUnit=micron\n");
    info.close();
  }

  private static ImagePlusEigen open(File dir, String name) {
    // Only the first image returned is used; both null checks fail the test at once instead of
    // later with a NullPointerException.
    ImagePlusEigen[] images = new ImageReaderRouter(null).openImage(dir.getPath(), name);
    assertNotNull(images);
    assertNotNull(images[0]);
    return images[0];
  }

  @Test
  public void uniformOxideGivesThicknessInEveryRoiPixel() throws Exception {
    FilmStack.Results res = new FilmStack.Results();
    ThicknessFitTest.oxideOnSilicon(1000.0).evaluate(res, new Wavelength(Wavelength.NM, 632.8),
        new Angle(Angle.DEG, 70.0));
    // Psi and Delta come from the same 1000 Å model the fit must recover, so any result other than
    // 1000 Å points at the fit and not at the data.
    double psi = new ElliAngle(ElliAngle.Psi, res.getrp(), res.getrs()).getValue2();
    double delta = new ElliAngle(ElliAngle.Delta, res.getrp(), res.getrs()).getValue2();
    File dir = tmp.newFolder("maps");
    writeMap(dir, "psi", "Psi", psi);
    writeMap(dir, "delta", "Delta", delta);

    ImagePlusEigen psiMap = open(dir, "psi.map");
    ImagePlusEigen deltaMap = open(dir, "delta.map");
    assertEquals(2.5, psiMap.getCalibration().pixelWidth, 0.0);
    ImageReviewCntl cntl = ImageReviewCntl.instance();
    assertTrue(cntl.registerMapMeasurement("psi", psiMap));
    assertTrue(cntl.registerMapMeasurement("delta", deltaMap));
    assertTrue(cntl.createCalculationSet("oxide", "psi"));
    assertTrue(cntl.addMesMap("oxide", "delta"));

    // The ROI starts at column 1, row 1 and is 3 wide and 2 high, so it lies inside the 5×4 map
    // and the result image is 3×2.
    Roi spot = new Roi(1, 1, 3, 2);
    spot.setName("spot");
    cntl.registerRoiToImage("psi", spot);
    // the linked map got its own copy of the ROI; its average is what "Pick ROI Average" takes
    assertEquals(delta, deltaMap.getRoi("spot").getStatistics().mean, 1e-4);

    FilmStack fs = ThicknessFitTest.oxideOnSilicon(900.0);
    // Only the oxide thickness is marked to be fitted. The 900 Å it starts from must move to 1000
    // Å, within 0.05 Å.
    fs.getLayer(0).getThicknessParam().setCalculate(true);
    assertTrue(psiMap.mapFilmstack("spot", fs));
    // Each entry pairs a ROI name with a filmstack name, joined by "-->".
    cntl.setActiveROI("oxide", new String[] {"spot-->" + fs.getName()});
    cntl.selectCalculation("oxide");

    ImagePlusEigen result = calculate();
    ImageProcessor ip = result.getProcessor();
    assertEquals(3, ip.getWidth());
    assertEquals(2, ip.getHeight());
    for (int y = 0; y < 2; y++)
      for (int x = 0; x < 3; x++)
        assertEquals(1000.0, ip.getPixelValue(x, y), 0.05);

    File saved = new File(dir, "thickness.tif");
    assertTrue(new ImageFileSaver(result).saveAsTiff(saved));
    ImagePlusEigen back = open(dir, "thickness.tif");
    // The read-back pixel must match exactly, so the TIFF round trip must keep the float value and
    // the 2.5 micron calibration.
    assertEquals(ip.getPixelValue(2, 1), back.getProcessor().getPixelValue(2, 1), 0.0);
    assertEquals(2.5, back.getCalibration().pixelWidth, 0.0);
  }

  @Test
  public void roiOffTheDiagonalFitsEachPixelOnItsOwnData() throws Exception {
    double[][] psiDelta = new double[2][2];
    for (int k = 0; k < 2; k++) {
      FilmStack.Results res = new FilmStack.Results();
      ThicknessFitTest.oxideOnSilicon(k == 0 ? 900.0 : 1000.0).evaluate(res,
          new Wavelength(Wavelength.NM, 632.8), new Angle(Angle.DEG, 70.0));
      psiDelta[k][0] = new ElliAngle(ElliAngle.Psi, res.getrp(), res.getrs()).getValue2();
      psiDelta[k][1] = new ElliAngle(ElliAngle.Delta, res.getrp(), res.getrs()).getValue2();
    }
    File dir = tmp.newFolder("rows");
    String[] names = {"psi", "delta"};
    for (int n = 0; n < 2; n++) {
      // writeMap is used only for its info file. The map of zeros it writes is overwritten just
      // below.
      writeMap(dir, names[n], n == 0 ? "Psi" : "Delta", 0.0);
      // row 0 holds 900 A of oxide, the rows below 1000 A
      FileWriter map = new FileWriter(new File(dir, names[n] + ".map"));
      for (int y = 0; y < 4; y++) {
        // Row 0 takes the 900 Å values (index 0) and rows 1 to 3 the 1000 Å values (index 1).
        double v = psiDelta[y == 0 ? 0 : 1][n];
        map.write(v + " " + v + " " + v + " " + v + " " + v + "\n");
      }
      map.close();
    }
    ImagePlusEigen psiMap = open(dir, "psi.map");
    ImagePlusEigen deltaMap = open(dir, "delta.map");
    ImageReviewCntl cntl = ImageReviewCntl.instance();
    assertTrue(cntl.registerMapMeasurement("psi", psiMap));
    assertTrue(cntl.registerMapMeasurement("delta", deltaMap));
    assertTrue(cntl.createCalculationSet("rows", "psi"));
    assertTrue(cntl.addMesMap("rows", "delta"));
    // x offset 1, y offset 0: pixel (1,1) lies on the diagonal row == column == x offset
    Roi spot = new Roi(1, 0, 3, 2);
    spot.setName("spot");
    cntl.registerRoiToImage("psi", spot);
    FilmStack fs = ThicknessFitTest.oxideOnSilicon(950.0);
    fs.getLayer(0).getThicknessParam().setCalculate(true);
    assertTrue(psiMap.mapFilmstack("spot", fs));
    cntl.setActiveROI("rows", new String[] {"spot-->" + fs.getName()});
    cntl.selectCalculation("rows");

    ImageProcessor ip = calculate().getProcessor();
    for (int x = 0; x < 3; x++) {
      assertEquals("row 0, x " + x, 900.0, ip.getPixelValue(x, 0), 0.05);
      assertEquals("row 1, x " + x, 1000.0, ip.getPixelValue(x, 1), 0.05);
    }
  }

  @Test
  public void zipWithFolderEntryReadsMapWithItsInfo() throws Exception {
    File dir = tmp.newFolder("zipped");
    writeMap(dir, "psi", "Psi", 12.5);
    File zip = new File(dir, "maps.zip");
    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
    // The folder entry goes first in the archive but is left out of names below, so the reader
    // must find the map and its info file without it.
    zos.putNextEntry(new ZipEntry("maps/"));
    zos.closeEntry();
    // the names as the archive dialog lists them: file entries only
    String[] names = {"maps/psi.info", "maps/psi.map"};
    for (int i = 0; i < names.length; i++) {
      zos.putNextEntry(new ZipEntry(names[i]));
      // substring(5) strips the five characters of "maps/" to reach the file that writeMap wrote
      // in the folder.
      zos.write(Files.readAllBytes(new File(dir, names[i].substring(5)).toPath()));
      zos.closeEntry();
    }
    zos.close();
    TFCBufferedInputStream input = new TFCBufferedInputStream(new FileInputStream(zip));
    // The mark's read limit, four times the archive size, lets the stream be reset after the
    // reader has read ahead through the whole archive.
    input.mark((int) zip.length() * 4);
    ImageReaderRouter router = new ImageReaderRouter(null);
    // ZipFileProcessor is an inner class, so it is created through a router instance. It is given
    // the stream, archive name, folder, entry to open and the listed entries.
    ImagePlusEigen[] images = router.new ZipFileProcessor(input, "maps.zip",
        dir.getPath() + File.separator, "maps/psi.map", names).readImages(false);
    input.close();
    assertNotNull(images);
    assertNotNull(images[0]);
    assertEquals(12.5, images[0].getProcessor().getPixelValue(0, 0), 1e-6);
  }

  @Test
  public void tiffInAZipIsRead() throws Exception {
    File dir = tmp.newFolder("tiffzip");
    File tif = new File(dir, "t.tif");
    // A 2×1 float image holding 1 and 2 is saved as TIFF and then zipped, so pixel (1,0) must read
    // back as 2.
    assertTrue(new ImageFileSaver(new ImagePlusEigen("t", new FloatProcessor(2, 1, new float[] {1f, 2f}))).saveAsTiff(tif));
    File zip = new File(dir, "t.zip");
    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
    zos.putNextEntry(new ZipEntry("t.tif"));
    zos.write(Files.readAllBytes(tif.toPath()));
    zos.closeEntry();
    zos.close();
    TFCBufferedInputStream input = new TFCBufferedInputStream(new FileInputStream(zip));
    input.mark((int) zip.length() * 4);
    ImagePlusEigen[] images = new ImageReaderRouter(null).new ZipFileProcessor(input, "t.zip",
        dir.getPath() + File.separator, "t.tif", new String[] {"t.tif"}).readImages(false);
    input.close();
    assertNotNull(images[0]);
    assertEquals(2.0, images[0].getProcessor().getPixelValue(1, 0), 0.0);
  }

  @Test
  public void subtractGivesImage1MinusImage2() {
    ImageCalculatorPlus calc = new ImageCalculatorPlus();
    calc.image1 = new ImagePlusEigen("i1", new FloatProcessor(2, 1, new float[] {5f, 7f}));
    calc.image2 = new ImagePlusEigen("i2", new FloatProcessor(2, 1, new float[] {2f, 10f}));
    // operation, k1, k2 and rgbMode are static and outlive the test, so each is set here rather
    // than left to an earlier value. Traced: 5 − 2 = 3 and 7 − 10 = −3.
    ImageCalculatorPlus.operation = 2;
    ImageCalculatorPlus.k1 = 1.0;
    ImageCalculatorPlus.k2 = 0.0;
    ImageCalculatorPlus.rgbMode = false;
    ImagePlusEigen result = new ImagePlusEigen("r", new FloatProcessor(2, 1));
    calc.calculate(result);
    assertEquals(3.0, result.getProcessor().getPixelValue(0, 0), 0.0);
    assertEquals(-3.0, result.getProcessor().getPixelValue(1, 0), 0.0);
  }

  @Test
  public void inchConvertsWith25Point4Millimetres() {
    // One inch is 25.4 mm, so 2.54 cm converts back to exactly one inch.
    assertEquals(25.4, ImageCalibrationHelper.convertUnit(1.0, "inch", "mm"), 1e-9);
    assertEquals(1.0, ImageCalibrationHelper.convertUnit(2.54, "cm", "inch"), 1e-9);
  }

  /** Running headless, the reset warning returns as if closed without a choice. */
  @Test
  public void closedResetWarningKeepsTheResults() {
    TabPanelCalcProgress progress = new TabPanelCalcProgress();
    TabPanelCalcProgress.getProgressPanel(progress).appendHeader();
    progress.resetCalculation();
    // The header written before the reset must still lead the results text afterwards.
    assertTrue(TabPanelCalcProgress.getProgressPanel(progress).ta_results.getText().startsWith("Pixel[Row,Column]"));
  }

  /** Runs the selected calculation set and returns the first result image. */
  private static ImagePlusEigen calculate() throws InterruptedException {
    TabPanelCalcProgress progress = new TabPanelCalcProgress();
    ImageCalcProcessor processor = new ImageCalcProcessor();
    processor.setProgressPanel(TabPanelCalcProgress.getProgressPanel(progress));
    assertTrue(processor.startCalculation());
    // Polls every 100 ms for the first tab, for at most 300 × 100 ms = 30 s. If no tab has
    // appeared by then, getComponentAt(0) throws.
    for (int i = 0; i < 300 && progress.m_tabPane.getTabCount() == 0; i++)
      Thread.sleep(100);
    return ((TabPanelImaging) progress.m_tabPane.getComponentAt(0)).getImagePlus();
  }

  /** Little endian element: group, element, two-letter VR, value. */
  private static void element(ByteArrayOutputStream out, int group, int elem, String vr, byte[] value) {
    // Group and element numbers are written low byte first. out.write keeps only the low 8 bits of
    // each int, so group >> 8 gives the high byte.
    int[] head = {group & 0xff, group >> 8, elem & 0xff, elem >> 8, vr.charAt(0), vr.charAt(1)};
    for (int i = 0; i < head.length; i++)
      out.write(head[i]);
    // For an OW value, two zero bytes follow the VR and the length takes four bytes. Here only its
    // low 16 bits are filled, so the pixel data must stay under 65536 bytes. Other VRs take a
    // two-byte length.
    if (vr.equals("OW")) {
      out.write(0);
      out.write(0);
      out.write(value.length & 0xff);
      out.write(value.length >> 8);
      out.write(0);
      out.write(0);
    } else {
      out.write(value.length & 0xff);
      out.write(value.length >> 8);
    }
    out.write(value, 0, value.length);
  }

  private static byte[] us(int v) {
    // Low byte first. For −20 this gives 0xEC then 0xFF, which a signed 16-bit read turns back
    // into −20.
    return new byte[] {(byte) v, (byte) (v >> 8)};
  }

  @Test
  public void signedDicomGetsRescaleIntercept() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A 128-byte preamble followed by "DICM" is the DICOM file header. The UID and the "1 " slope
    // carry padding so each value has an even length.
    out.write(new byte[128], 0, 128);
    out.write("DICM".getBytes("US-ASCII"), 0, 4);
    element(out, 0x0002, 0x0010, "UI", "1.2.840.10008.1.2.1\0".getBytes("US-ASCII"));
    element(out, 0x0028, 0x0010, "US", us(2));
    element(out, 0x0028, 0x0011, "US", us(3));
    element(out, 0x0028, 0x0100, "US", us(16));
    // Rows 2, columns 3, 16 bits allocated and a pixel representation of 1 (signed) are followed
    // by a rescale intercept of −100 and a slope of 1.
    element(out, 0x0028, 0x0103, "US", us(1));
    element(out, 0x0028, 0x1052, "DS", "-100".getBytes("US-ASCII"));
    element(out, 0x0028, 0x1053, "DS", "1 ".getBytes("US-ASCII"));
    ByteArrayOutputStream pixels = new ByteArrayOutputStream();
    for (int i = 0; i < 6; i++)
      pixels.write(us(i == 5 ? -20 : 500), 0, 2);
    element(out, 0x7FE0, 0x0010, "OW", pixels.toByteArray());
    File dir = tmp.newFolder("dicom");
    FileOutputStream file = new FileOutputStream(new File(dir, "scan.dcm"));
    out.writeTo(file);
    file.close();

    ImagePlusEigen image = open(dir, "scan.dcm");
    assertEquals(3, image.getWidth());
    assertEquals(2, image.getHeight());
    ImageProcessor ip = image.getProcessor();
    assertEquals(400.0, image.getCalibration().getCValue(ip.getPixel(0, 0)), 0.0);
    // Pixel (0,0) calibrates to 500 − 100 = 400. Pixel (2,1) gives −120 only if it is read as
    // signed −20; read unsigned it would give 65516 − 100.
    assertEquals(-120.0, image.getCalibration().getCValue(ip.getPixel(2, 1)), 0.0);
  }
}
