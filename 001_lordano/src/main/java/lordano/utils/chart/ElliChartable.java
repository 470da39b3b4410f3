package lordano.utils.chart;

import java.util.Vector;

/**
 * Data source of a 2D plot arranged in rows: with data interpretation 0 the first row holds the
 * X values and every further row the Y values of one series.
 */
public interface ElliChartable {

  Object getDataItem(int row, int column);

  Vector getRow(int row);

  int getDataInterpretation();

  /** rows including the X row */
  int getNumRows();

  String[] getPointLabels();

  String getSeriesName(int series);

  String getSeriesLabel(int series);

  String getName();

  String getXAxisTitle();

  String getYAxisTitle();
}
