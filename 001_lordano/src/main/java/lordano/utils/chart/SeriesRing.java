package lordano.utils.chart;

import java.awt.Color;

import org.apache.log4j.Category;

import lt.monarch.chart.marker.DotMarker;
import lt.monarch.chart.marker.SimpleMarkerBase;

/**
 * Hands out series markers in turn (the marker_ shapes of Material2DChart), each filled and
 * outlined with the next of its color_ colours; the colour index is advanced before it is read.
 */
public class SeriesRing {
  private static Category logger = Category.getInstance(SeriesRing.class.getName());

  private int colorIndex = 0;
  private int markerIndex = 0;

  protected Color nextColor() {
    colorIndex = (colorIndex + 1) % Material2DChart.color_.length;
    return Material2DChart.color_[colorIndex];
  }

  /** the colour last given by nextColor */
  protected Color currentColor() {
    return Material2DChart.color_[colorIndex % Material2DChart.color_.length];
  }

  /** A plain DotMarker when the marker class cannot be made. */
  protected SimpleMarkerBase nextMarker() {
    if (markerIndex == Material2DChart.marker_.length) {
      markerIndex = 0;
    }
    SimpleMarkerBase marker = new DotMarker();
    try {
      marker = (SimpleMarkerBase) Class.forName("lt.monarch.chart.marker."
          + Material2DChart.marker_[markerIndex]).newInstance();
      marker.setDotSize(4);
      marker.setFillColor(nextColor());
      marker.setOutlineColor(currentColor());
    }
    catch (Exception ex) {
      logger.error("Problem creating marker " + Material2DChart.marker_[markerIndex], ex);
    }
    markerIndex++;
    return marker;
  }
}
