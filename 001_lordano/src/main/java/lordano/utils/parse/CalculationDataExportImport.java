package lordano.utils.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State shared by the writer and the reader of calculation result files: the delimiter type
 * (0 comma-separated CSV, 1 space-separated DAT) and the points grouped by spectrum type under
 * the keys name + "_mes" and name + "_calc".
 */
public class CalculationDataExportImport {

  /** Export file types offered to the user; the index is the delimiter type. */
  public static final String[] DelimiterLabel = {"CSV", "SPACE_SEPARATED"};

  /** Line separator of the written file. */
  protected String m_separator = System.getProperty("line.separator");

  protected int m_delimiterType = 0;

  /** Writer: measured unit names in order of appearance, and their points. */
  protected ArrayList groupNames;
  protected HashMap groupedPoints;

  /** Reader: spectrum names in order of appearance, and their points. */
  protected List spectrumNames;
  protected Map pointMap;
}
