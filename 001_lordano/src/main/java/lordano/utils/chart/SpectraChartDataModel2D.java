/*
 * Adapts an AbstractSpecDataModel to the chart series interface. Every point, name, label and type
 * is read from the wrapped model on each call, so the series follows later changes to that model.
 * limitXRange trims the model's end points and then notifies the chart listeners.
 */
package lordano.utils.chart;

import lordano.utils.table.AbstractSpecDataModel;
import lordano.utils.table.SpectraDataModel;

/** Chart series of a spectral data model; names and labels come from the model. */
public class SpectraChartDataModel2D extends SimulationChartableModel2D {
  private AbstractSpecDataModel m_model;

  public SpectraChartDataModel2D(AbstractSpecDataModel model) {
    m_model = model;
  }

  public AbstractSpecDataModel getModel() {
    return m_model;
  }

  public int getPointCount() {
    return m_model.getSize();
  }

  public double getXValue(int index) {
    Double v = m_model.getXValueAt(index);
    // A missing value becomes NaN, which minMax in the base class skips when it computes ranges.
    return v == null ? Double.NaN : v.doubleValue();
  }

  public double getYValue(int index) {
    Double v = m_model.getYValueAt(index);
    return v == null ? Double.NaN : v.doubleValue();
  }

  public String getSeriesName() {
    return m_model.getSeriesId();
  }

  public String getSpecName() {
    return m_model.getSpecName();
  }

  public int getSpecType() {
    return m_model.getSpecType();
  }

  public boolean isDataSelected() {
    // Models other than SpectraDataModel have no selection state, so they always count as
    // selected.
    return !(m_model instanceof SpectraDataModel) || ((SpectraDataModel) m_model).isDataSelected();
  }

  public String getLabelX() {
    return m_model.getDisplayXName();
  }

  public String getLabelYL() {
    return m_model.getDisplayYName();
  }

  public void limitXRange(double min, double max) {
    m_model.setEndPoint(min, true);
    m_model.setEndPoint(max, false);
    // Fired once, after both end points are set, so listeners redraw with the complete new range.
    fireChange();
  }
}
