package lordano.utils.parse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import lordano.pse.PseDataContainer;

/** A PSE data file is read into its container: specs in percent, variables and data rows. */
public class PseDataParseTest {

  @Test
  public void pseDataFile() throws Exception {
    PseDataContainer c = new PseDataParser(MeasurementFileReadTest.data("pse_data.txt")).parseData();
    assertEquals("ono_40_70_40", c.getFilmstackName());
    assertArrayEquals(new String[] {"1_Thickness", "2_Thickness"}, c.getParamNames());
    assertFalse(c.isAbsolute());
    assertArrayEquals(new double[] {0.5, 0.5}, c.getParamSpec(), 1e-12);
    PseDataContainer.VarParameter v = c.getVariables()[1];
    assertEquals("2_Thickness", v.getName());
    assertEquals(10.0, v.getMin(), 1e-12);
    assertEquals(40.0, v.getMax(), 1e-12);
    assertEquals(10, v.getPts());
    // second data row "13.3,10,142.6185,6.1342": the variable values, then one value per spec
    assertEquals(13.3, c.getVarValues()[1][0], 1e-12);
    assertEquals(6.1342, c.getData()[1][1], 1e-12);
    assertArrayEquals(new int[] {1, 0}, c.getDecimalPts());
  }
}
