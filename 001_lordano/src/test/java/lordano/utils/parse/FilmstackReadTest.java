/*
 * Checks the two text forms of a film stack. A stack of Tabular materials built in memory is
 * turned into a script by FilmstackScriptParser, and a script file is parsed against it, reusing
 * the known stack's material objects. A script naming an unknown material and stack gives null and
 * leaves the parser's stack in place. An XML export is written to a temporary file and read back
 * by FilmstackParser, and importXML is tried on a stack built without arguments.
 */
package lordano.utils.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Store.ExportImportObject;

/**
 * Filmstacks as text: a script names the layers from the top down as thickness and material, then
 * the substrate and the stack name (the materials of a known stack are reused, so no database is
 * needed here); an exported XML file is read back by FilmstackParser.
 */
public class FilmstackReadTest {

  /**
   * Each call builds a new Tabular from a single OptCnst of kind RI_O with values n and 0.0, so
   * the tests need no material store.
   */
  static Material material(String name, double n) {
    Tabular t = new Tabular();
    t.initDefaultMaterial(new OptCnst(OptCnst.RI_O, n, 0.0));
    t.setName(name);
    return t;
  }

  /** Void.mat / 1000 A SiO2.mat / Si.mat, named "oxide" */
  static FilmStack oxideStack() {
    FilmStack fs = new FilmStack(material("Void.mat", 1.0), material("Si.mat", 3.88));
    fs.addLayer(new Homogen(material("SiO2.mat", 1.46), 1000.0));
    fs.setName("oxide");
    return fs;
  }

  @Test
  public void scriptOfAStack() {
    FilmstackScriptParser parser = new FilmstackScriptParser();
    parser.setFilmstack(oxideStack());
    String script = parser.getDisplayString();
    // a Void.mat ambient is left out; the thickness is written as configured
    assertTrue(script, script.startsWith("1000"));
    // The tail of the script holds the layer material, then the substrate after '/', then the
    // stack name after the $Name$: tag.
    assertTrue(script, script.endsWith("SiO2.mat/Si.mat$Name$:oxide"));
  }

  @Test
  public void scriptFileChangesTheKnownStack() throws Exception {
    // Only the first line of the file is used as the script; the assertions below show that it
    // names one 2000 A layer and the stack thick_oxide.
    String script = Files.readAllLines(MeasurementFileReadTest.data("filmstack_script.txt").toPath()).get(0);
    FilmStack known = oxideStack();
    FilmstackScriptParser parser = new FilmstackScriptParser();
    parser.setFilmstack(known);

    FilmStack fs = parser.createFilmstack(script);
    assertEquals("thick_oxide", fs.getName());
    assertEquals(1, fs.getNumLayers());
    // assertSame requires the very object held by the known stack's layer, not an equal one, so
    // the parser must resolve names from that stack.
    assertSame(known.getLayer(0).getMaterial(), fs.getLayer(0).getMaterial());
    assertEquals(2000.0, fs.getLayer(0).getThickness(), 1e-9);
    assertEquals("Si.mat", fs.getSubstrate().getName());
  }

  @Test
  public void scriptOfUnknownMaterialsAndStackKeepsTheKnownStack() {
    // Headless mode is set so that a message from the failed parse goes to the log and opens no
    // dialog during the test.
    lordano.utils.Handler.instance().setHeadlessMode(true);
    FilmstackScriptParser parser = new FilmstackScriptParser();
    parser.setFilmstack(oxideStack());
    assertEquals(null, parser.createFilmstack("2000SiO2.mat/Unknown.mat$Name$:no_such_stack"));
    // After the null result the parser still describes the stack it was given, so a failed parse
    // does not replace it.
    assertTrue(parser.getDisplayString().endsWith("$Name$:oxide"));
  }

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void exportedXmlFileIsReadBack() throws Exception {
    // the text FilmstackParser.exportFilmstack saves
    String xml = new ExportImportObject().exportXMLObject("Filmstack", oxideStack());
    File file = dir.newFile("oxide.xml");
    FileWriter w = new FileWriter(file);
    w.write(xml);
    w.close();

    // readData returns an Object; the cast holds here because the file carries a Filmstack export.
    FilmStack fs = (FilmStack) new FilmstackParser().readData(file);
    assertEquals("oxide", fs.getName());
    assertEquals("Void.mat", fs.getAmbient().getName());
    assertEquals("SiO2.mat", fs.getLayer(0).getMaterial().getName());
    assertEquals(1000.0, fs.getLayer(0).getThickness(), 1e-9);
    assertEquals("Si.mat", fs.getSubstrate().getName());
  }

  @Test
  public void importIntoADefaultStackTakesItsMaterials() {
    FilmStack fs = new FilmStack();
    // The stack starts with whatever ambient and substrate the no-argument constructor gives;
    // after importXML they must be the imported Void.mat and Si.mat.
    assertTrue(fs.importXML(oxideStack().exportXML()));
    assertEquals("Void.mat", fs.getAmbient().getName());
    assertEquals("Si.mat", fs.getSubstrate().getName());
  }
}
