/*
 * Reads material files of several formats from the test resources through MaterialFileReader and
 * checks the Tabular tables it returns: name, comment, point count, wavelengths and both optical
 * constant values. It also checks that a point made a fit parameter and then deleted stays gone,
 * that a Conrady material exported as text keeps its wavelength unit on import, and that a damaged
 * file ends in FileReadException.
 */
package lordano.utils.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.junit.Test;

import lordano.core.Ellipsometry.Conrady;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Store.ExportImportObject;

/**
 * Material files are read through MaterialFileReader, which detects the format; a MikroPack file
 * is handed on to MPackMaterialReader.
 */
public class MaterialFileReadTest {

  /**
   * Every format read through this helper must give a Tabular; the assert fails with a clear
   * message before the cast could throw.
   */
  private static Tabular read(String name) throws Exception {
    Material m = new MaterialFileReader().readMaterialFile(MeasurementFileReadTest.data(name));
    assertTrue(m instanceof Tabular);
    return (Tabular) m;
  }

  @Test
  public void tfcMaterialFile() throws Exception {
    Tabular t = read("material_tfc.mat");
    assertEquals("material_tfc.mat", t.getName());
    assertEquals("SiO2 test material", t.getComment());
    assertEquals(3, t.getNumPoints());
    assertEquals(800.0, t.getWavelength(2).getValue(1), 1e-9);
    assertEquals(1.455, t.getOptCnst(2).getValue1(OptCnst.RI_O), 1e-9);
    assertEquals(0.001, t.getOptCnst(2).getValue2(OptCnst.RI_O), 1e-9);
  }

  @Test
  public void deletedFitPointOfATableStaysDeleted() throws Exception {
    Tabular t = read("material_tfc.mat");
    Wavelength wl = new Wavelength(t.getWavelength(1));
    t.addWavelength(wl); // the point at wl becomes a fit parameter
    t.delete(wl);
    // calOC is called after the delete so the count is taken once an optical constant has been
    // evaluated; 3 points less the deleted one leaves 2.
    t.calOC(t.getWavelength(0));
    assertEquals(2, t.getNumPoints());
  }

  @Test
  public void paramMaterialTextKeepsItsWavelengthUnit() throws Exception {
    // Conrady n = A + B/lambda with lambda in nm: 1.44 + 20/500 at 500 nm
    StringBuffer sb = new StringBuffer();
    new Conrady(Wavelength.NM, 1.44, 20.0, 0.0).exportText(sb);
    Properties props = new Properties();
    props.load(new ByteArrayInputStream(sb.toString().getBytes()));
    Material m = ExportImportObject.importParamMaterialFromText(props);
    assertEquals(Wavelength.NM, ((Conrady) m).getUnit());
    // 20 / 500 is 0.04, so the index is 1.44 + 0.04 = 1.48; taking lambda in any other unit would
    // change that value.
    assertEquals(1.48, m.calOC(new Wavelength(Wavelength.NM, 500.0)).getValue1(OptCnst.RI_O), 1e-9);
  }

  @Test
  public void mikroPackFileKeepsOnlyTheStatedRange() throws Exception {
    // rows at 400 and 800 nm lie outside the range 450 to 750
    Tabular t = read("mpack_material.dat");
    assertEquals("Test oxide comment", t.getComment());
    // Three points remain, the first at 500 nm and the last at 700 nm, so both rows outside the
    // stated range were dropped.
    assertEquals(3, t.getNumPoints());
    assertEquals(500.0, t.getWavelength(0).getValue(1), 1e-9);
    assertEquals(1.48, t.getOptCnst(0).getValue1(OptCnst.RI_O), 1e-9);
    assertEquals(700.0, t.getWavelength(2).getValue(1), 1e-9);
  }

  @Test
  public void damagedMaterialFileGivesFileReadException() throws Exception {
    // the range row holds one value instead of two
    try {
      new MaterialFileReader().readMaterialFile(MeasurementFileReadTest.data("material_damaged.dat"));
      fail("FileReadException expected");
    } catch (FileReadException e) {
      // The message must name Material, which ties the exception to the material reader.
      assertTrue(e.getMsg().indexOf("Material") != -1);
    }
  }
}
