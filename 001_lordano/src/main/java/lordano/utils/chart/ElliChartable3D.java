package lordano.utils.chart;

/**
 * Data of a 3D (surface) plot: Z values on a regular grid whose rows span the X range and whose
 * columns span the Y range.
 */
public interface ElliChartable3D {

  String getChartTitle();

  String getXAxisTitle();

  String getYAxisTitle();

  String getZAxisTitle();

  /** {min, max} */
  double[] getXRange();

  double[] getYRange();

  double[] getZRange();

  /** grid[row][column] of Z values */
  double[][] getExportData();
}
