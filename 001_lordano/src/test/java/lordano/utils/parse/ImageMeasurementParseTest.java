package lordano.utils.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.image.ImagePlusEigen;

/**
 * PicoScan and Igor text exports are read as the image opener does it: PicoScanParserBase picks
 * the parser from the content and the parser turns the data into an X and a Y image.
 */
public class ImageMeasurementParseTest {

  private static ImagePlusEigen[] read(String file, Class expected) throws Exception {
    String text = FileReaderHelper.readFileToString(MeasurementFileReadTest.data(file));
    assertTrue(PicoScanParserBase.isPicoScanFormat(text));
    ImageMeasurementParser parser = PicoScanParserBase.getParser("run", text);
    assertEquals(expected, parser.getClass());
    return (ImagePlusEigen[]) parser.parseData(text);
  }

  @Test
  public void picoScanImagePair() throws Exception {
    ImagePlusEigen[] img = read("picoscan.txt", PicoScanParser.class);
    assertEquals("run_X", img[0].getProperty("image_name"));
    assertEquals(2, img[0].getWidth());
    assertEquals(2, img[0].getHeight());
    // rows are "X Y x y": pixel (1,0) holds 0.3 and 0.4, pixel (1,1) 0.7 and 0.8
    assertEquals(0.3, img[0].getProcessor().getPixelValue(1, 0), 1e-6);
    assertEquals(0.8, img[1].getProcessor().getPixelValue(1, 1), 1e-6);
    assertEquals(632.8, img[0].getAttributes().getWavelength().getValue(1), 1e-9);
    assertEquals(70.0, img[1].getAttributes().getAngle().getValue(1), 1e-9);
    assertEquals(ElliDerivConstants.Y_LBL, img[1].getAttributes().getParamName());
  }

  @Test
  public void igorImagePair() throws Exception {
    ImagePlusEigen[] img = read("igor.txt", IgorImageParser.class);
    assertEquals(2, img[0].getWidth());
    assertEquals(1, img[0].getHeight());
    assertEquals(3.5, img[0].getProcessor().getPixelValue(1, 0), 1e-6);
    assertEquals(4.5, img[1].getProcessor().getPixelValue(1, 0), 1e-6);
    assertEquals(532.0, img[0].getAttributes().getWavelength().getValue(1), 1e-9);
    assertEquals(60.0, img[0].getAttributes().getAngle().getValue(1), 1e-9);
  }

  @Test
  public void igorRegionSizeOnItsOwnLine() throws Exception {
    // lines joined with '&' as the file reader does; the size line carries no StaticData tag
    String text = "# Single_ImagePair IGOR-PicoScan&# StaticData:Wavelength=532:Angle=60:&"
        + "# ROISize=2x1:&# Begin&1.5 2.5 0 0&3.5 4.5 1 0&# End&";
    ImagePlusEigen[] img = (ImagePlusEigen[]) new IgorImageParser("run").parseData(text);
    assertEquals(2, img[0].getWidth());
    assertEquals(1, img[0].getHeight());
    assertEquals(3.5, img[0].getProcessor().getPixelValue(1, 0), 1e-6);
  }
}
