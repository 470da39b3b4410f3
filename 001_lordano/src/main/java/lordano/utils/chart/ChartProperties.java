package lordano.utils.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Settings of a chart by name (titles, axes, grid, legend, colour coding), the settings of each
 * series by series name, and the map of series display names to series names.
 */
public class ChartProperties {
  /** legend placements, stored under "Legend position" */
  public static final String[] LEGEND = {"Bottom", "Top", "Left", "Right"};
  /** axis title placements, stored by index under "Label position (X)" / "(Y)" */
  public static final String[] TITLE_POSITION = {"Start", "Center", "End"};
  /** data types of the colour coding and the keys of their colours, by spectrum type */
  public static final String[] CODED_DATA_TYPES = {"Simulation", "Calculation", "Measurement"};
  public static final String[] CODED_DATA_INDEX = {
      "Simulation_color", "Calculation_color", "Measurement_color"};

  private Map m_properties = new HashMap();
  /** series name -&gt; Map of its settings */
  private Map m_series = new HashMap();
  private Map m_names = new HashMap();
  private boolean m_update;

  public ChartProperties() {
    setProperty("Overwrite_color", Boolean.FALSE);
    setProperty("color_coded_lineweight", new Integer(1));
    setProperty("X axis ticks(min)", new Integer(10));
    setProperty("YL axis ticks(min)", new Integer(10));
    setProperty("YR axis ticks(min)", new Integer(10));
    setProperty("X Axis (.)digits", new Integer(1));
    setProperty("YL Axis (.)digits", new Integer(1));
    setProperty("YR Axis (.)digits", new Integer(1));
    setProperty("Legend position", LEGEND[0]);
  }

  /** A new set with these settings and series settings, without the names map (a new chart's). */
  public ChartProperties copy() {
    ChartProperties copy = new ChartProperties();
    copy.m_properties.putAll(m_properties);
    for (Iterator it = m_series.entrySet().iterator(); it.hasNext();) {
      Map.Entry series = (Map.Entry) it.next();
      copy.m_series.put(series.getKey(), new HashMap((Map) series.getValue()));
    }
    return copy;
  }

  public void setProperty(String key, Object value) {
    m_properties.put(key, value);
  }

  /** The stored value, or def when key has none. */
  public Object getProperty(String key, Object def) {
    Object value = m_properties.get(key);
    return value == null ? def : value;
  }

  public boolean hasSeries(String name) {
    return m_series.containsKey(name);
  }

  /**
   * Stores a setting of a series; "Series name" renames the series, carrying its settings over.
   */
  public void setSeriesProperty(String name, String key, Object value) {
    Map map = (Map) m_series.get(name);
    if (map == null) {
      map = new HashMap();
      m_series.put(name, map);
    }
    if ("Series name".equals(key) && !name.equals(value)) {
      m_series.remove(name);
      m_series.put(value, map);
    }
    map.put(key, value);
  }

  /** The setting of the series; black for an unset "Series color", width 1 for "Line type". */
  public Object getSeriesProperty(String name, String key) {
    Map map = (Map) m_series.get(name);
    Object value = map == null ? null : map.get(key);
    if (value == null && "Series color".equals(key)) {
      value = Color.BLACK;
    }
    else if (value == null && "Line type".equals(key)) {
      value = new BasicStroke(1);
    }
    return value;
  }

  /** display name -&gt; series name */
  public Map getNamesMap() {
    return m_names;
  }

  public void setNamesMap(Map names) {
    m_names = names;
  }

  /** Marks the settings as changed after the chart was edited. */
  public void setUpdate(boolean update) {
    m_update = update;
  }
}
