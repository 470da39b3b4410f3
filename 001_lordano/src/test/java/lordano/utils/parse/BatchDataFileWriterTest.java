package lordano.utils.parse;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

import lordano.core.Math.Parameter;
import lordano.core.Math.Statistics;

/**
 * The text BatchRunDialog's "save" writes for two batch results and their statistics, CSV as
 * offered first: each parameter has a value and a CI column, and every row and summary line keeps
 * that layout. The file dialogs of writeData are left out; the text is built as writeData builds
 * it.
 */
public class BatchDataFileWriterTest {

  private static Vector params(double n, double k) {
    Vector v = new Vector();
    v.add(param("n", n, 0.010));
    v.add(param("k", k, 0.001));
    return v;
  }

  private static Parameter param(String name, double value, double ci) {
    Parameter p = new Parameter(name, value);
    p.setSignDigit(3);
    p.setConfLimit(ci);
    return p;
  }

  private static String line(String text, String start) {
    String[] lines = text.split(System.getProperty("line.separator"));
    for (int i = 0; i < lines.length; i++)
      if (lines[i].startsWith(start)) return lines[i];
    throw new AssertionError("no line " + start + " in " + text);
  }

  @Test
  public void csvValuesAndStatisticsStayUnderTheirColumns() throws Exception {
    Statistics stats = new Statistics();
    stats.calculate(params(1.460, 0.020), "F1", "1_run", new double[] {0.010, 0.001}, 1.0);
    stats.calculate(params(1.470, 0.030), "F1", "2_run", new double[] {0.010, 0.001}, 1.0);
    BatchDataFileWriter writer = new BatchDataFileWriter(stats.getRecords());
    writer.setStatisticsData(stats.getFlatStatRecords());
    Method rows = BatchDataFileWriter.class.getDeclaredMethod("buildResultRows");
    Method summary = BatchDataFileWriter.class.getDeclaredMethod("buildStatisticsSummary",
        StringBuffer.class);
    rows.setAccessible(true);
    summary.setAccessible(true);
    String text = (String) rows.invoke(writer)
        + (String) summary.invoke(writer, new StringBuffer());

    // Measurement, n, [+-] CI, k, [+-] CI
    String[] row = line(text, "1_run").split(",");
    assertEquals("1.460", row[1].trim());
    assertEquals("0.010", row[2].trim());
    assertEquals("0.020", row[3].trim());
    assertEquals("0.001", row[4].trim());
    String[] average = line(text, "Average:").split(",");
    assertEquals("1.465", average[1].trim());
    assertEquals("", average[2].trim());
    assertEquals("0.025", average[3].trim());
  }
}
