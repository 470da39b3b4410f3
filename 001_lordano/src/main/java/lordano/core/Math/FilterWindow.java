package lordano.core.Math;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * This class is to help with providing different type of the "Filter Windows"
 * for the filters applied to the spectra.
 */
public class FilterWindow {
  /** Bartlett (triangular) window */
  public static final int BARTLETT = 0;
  /** Hann window */
  public static final int HANN = 1;
  /** Welch window */
  public static final int WELCH = 2;
  /** Square window */
  public static final int SQUARE = 3;

  /** Strings of the modes of the Filter windows that are supported by the algorithm */
  public static String[] FILTER_TYPES = {"Barlett", "Hann", "Welch", "Square"};
  /**
   * Number of points in the filter. It should match the number of points
   * of the spectrum to be filtered.
   */
  private int numPoints;
  /** Which window type to use - possible values: BARTLETT, HANN, WELCH, SQUARE */
  private int filterType;

  /** Notation for the XML file - filter type */
  public static final String FILTER_TYPE_XML = "FilterType";
  /** Notation for the XML file - number of points */
  public static final String NUMBER_PTS = "NumberPts";
  /** Notation for the XML file - start */
  public static final String START = "start";
  /** Notation for the XML file - end */
  public static final String END = "end";

  private static Category logger = Category.getInstance("lordano.core.Math.FilterWindow");

  /**
   * Constructor (def)
   */
  public FilterWindow(int filterType, int numPoints) {
    this.numPoints = numPoints;
    this.filterType = filterType;
  }

  public FilterWindow(Element window) {
    try {
      String sFilterType = window.getChildTextTrim(FILTER_TYPE_XML);
      // The XML text is looked up in FILTER_TYPES, whose order must follow the BARTLETT..SQUARE
      // constants. The entry "Barlett" is the text a file must hold for BARTLETT.
      filterType = UtilsLeo.containString(FILTER_TYPES, sFilterType);
      numPoints = Integer.parseInt(window.getChildTextTrim(NUMBER_PTS));
    } catch (Exception e) {
      // A parse failure is only logged. Fields not yet set keep 0, which means BARTLETT with zero
      // points.
      logger.error("XML data problem", e);
    }
  }
  public int getNumPoints(){return numPoints;}
  public int getFilterType(){return filterType;}


  /**
   * Each type of the Window has different weighting - here we are going
   * to provide the weight value
   * @param i point index
   * @return double value of the Window function at the point, depending on type:<br>
   * BARTLETT = 0;<br>
   * HANN = 1;<br>
   * WELCH = 2;<br>
   * SQUARE = 3;<br>
   */
  public double getWeight(int i) {
    // An unknown filterType falls through with weight 1, the same as SQUARE.
    double weight = 1.0;
    if (filterType == BARTLETT) {
      // numPoints/2 is integer division. For numPoints = 10 the weight is 0 at i = 0 and peaks at
      // 1 at i = 5. numPoints below 2 divides by zero here.
      weight = 1 - Math.abs((double)(i - numPoints/2)/(numPoints/2));
    }
    else if (filterType == HANN) {
      // The weight is 0 at i = 0 and 1 at i = numPoints/2; it does not return to 0 at the last
      // point.
      weight = (1 - Math.cos(2*Math.PI*i/numPoints))/2;
    }
    else if (filterType == WELCH) {
      // For numPoints = 10, i = 0 gives alfa = -1 and weight 0, and i = 5 gives weight 1.
      double alfa = 2.0*(i - numPoints/2)/numPoints;
      weight = 1 - alfa*alfa;
    }
    else if (filterType == SQUARE) {
      weight = 1;
    }
    return weight;
  }

  public double[] getConvolution(double[] spectra) {
    double[] ret_val = null;
    // On a length mismatch the user is warned and null is returned, so callers must check for
    // null.
    if (spectra.length != numPoints) {
      String[] s = {"Number of points mismatch:",
                   "Data has " + spectra.length + " pts",
                   "Filter Window has " + numPoints + " points",
                   "Filtering will be ignored"};
      Handler.instance().popMessage(s, "Points number mismatch", "warning");
      return ret_val;
    }
    ret_val = new double[spectra.length];
    for (int i = 0; i < numPoints; i++) {
      ret_val[i] = spectra[i] * (getWeight(i));
    }
    return ret_val;
  }

  /**
   * Sum of the weights
   *
   * @return double
   */
  public double getSum() {
    double sum = 0;
    for (int i = 0; i < numPoints; i++) {
      sum += getWeight(i);
    }
    return sum;
  }

  /**
   * Sum of the weights starting from SID point to the end
   * @param SID int
   * @return double
   */
  public double getPartialSum(int SID) {
    double sum = 0;
    // A start at or beyond numPoints gives 0.
    for (int i = SID; i < numPoints; i++) {
      sum += getWeight(i);
    }
    return sum;
  }

  /**
   * Sum of the weights starting from SID point up to (not including) the END point
   * @param SID int
   * @param END int
   * @return double
   */
  public double getPartialSum(int SID, int END) {
    double sum = 0;
    for (int i = SID; i < END; i++) {
      sum += getWeight(i);
    }
    return sum;
  }



}
