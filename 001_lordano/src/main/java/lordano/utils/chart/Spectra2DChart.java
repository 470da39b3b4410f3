package lordano.utils.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Grid;
import lt.monarch.chart.chart2D.Axis2DX;
import lt.monarch.chart.chart2D.Axis2DY;
import lt.monarch.chart.chart2D.BoxZoomer;
import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.chart2D.ConnectedSeries;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.chart2D.ScrollableAxis2DX;
import lt.monarch.chart.legend.Legend;
import lt.monarch.chart.mapper.NormalizedMathRange;
import lt.monarch.chart.mapper.ScrollableMathAxisMapper;
import lt.monarch.chart.marker.SimpleMarkerBase;
import lt.monarch.chart.view.LabeledChart;
import lt.monarch.chart.view.ToolTipManager;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.table.AbstractSpecDataModel;

/**
 * The spectraChart class stores all information necessary to represent
 * spectral data with two Y axes. The X axis is shared between the
 * two sets of data. Series can be hidden and activated again.
 **/
public class Spectra2DChart
{
  /**
   * Receives the errors caught in removeAllSeries and createAxes, so a failure there is logged
   * rather than thrown to the caller.
   */
  private static Category logger = Category.getInstance(Spectra2DChart.class.getName());

  /**
   * LEFT and RIGHT select the Y axis side in addSeries, getAllSeries, removeAllSeries and isEmpty,
   * where any value other than LEFT is treated as the right side; padRange reuses them to mean the
   * minimum or maximum end of a range.
   */
  public static final int LEFT = 0;
  public static final int RIGHT = 1;
  /**
   * HIDDEN and ACTIVE pick the target state in transferNames and the name list read by
   * getSeriesNames, where any value other than ACTIVE reads the hidden names.
   */
  public static final int HIDDEN = 10;
  public static final int ACTIVE = 20;
  /**
   * Static, so one setting covers every chart; when true, createConnectedSeries leaves out series
   * whose data is not selected, otherwise it draws them with disabled marker colors.
   */
  public static boolean hideIfDeselected = false;

  /**
   * The three axes are rebuilt by createAxes on every buildChart call, and connectedSeries binds
   * to whichever axis objects exist at that time.
   */
  private Axis2DX xAxis;
  private Axis2DY leftYAxis;
  private Axis2DY rightYAxis;

  //Chart structure
  private Chart2D chart;

  /**
   * The caller's settings object; the constructor replaces its names map, and plot title, axis
   * labels, tick counts, colors and legend options are all read back from it on each rebuild.
   */
  private ChartProperties properties;
  /**
   * Null until createLabeledChart or fullChartUpdate runs; updateChart dereferences it, so every
   * public method that redraws needs one of those two to have been called first.
   */
  private LabeledChart labeledChart;
  private Legend legend;

  /**
   * Each of these maps goes from series name to SimulationChartableModel2D. The active maps are
   * LinkedHashMaps created in addSeries, so insertion order decides the first model, the axis
   * labels and the marker order. The hidden maps are HashMaps created in updateHiddenSeries. All
   * four stay null until first needed, so every reader checks them for null.
   */
  private  Map hiddenLeftSeries;
  private  Map leftSeries;
  private  Map hiddenRightSeries;
  private  Map rightSeries;

  //names of the hidden series
  private Map hiddenNamesMap;

  /**
   * Built in createAxes from the padded data ranges; assembleChart hands the X mapper and one Y
   * mapper to the grid.
   */
  private ScrollableMathAxisMapper xMapper;
  private ScrollableMathAxisMapper leftYMapper;
  private ScrollableMathAxisMapper rightYMapper;

  /**
   * Rebuilt from an empty array on each createConnectedSeries call, with left series first and
   * right series after them; assembleChart places these after the axes in the chart's object list.
   */
  private ConnectedSeries[] connectedSeries;

  private boolean updatePending = false;
  private boolean rangeLocked = false;
  /**
   * Keeps MarkerSelector and ToolTipManager from being added again on repeated rebuilds, whereas
   * the box zoomer is removed and added on every assembleChart call.
   */
  private boolean pluginsAdded = false;

  /**
   * The single Chart2D created here is reused by every later rebuild; only its axes, objects and
   * zoomer are replaced.
   */
  public Spectra2DChart(ChartProperties properties) {
    chart = new Chart2D();
    this.properties = properties;
    // A fresh names map is installed in the given properties, so entries that an earlier chart
    // stored in the same properties object are not seen here.
    this.properties.setNamesMap(new HashMap());
    hiddenNamesMap = new HashMap();
  }

  public ChartProperties getChartProperties() { return properties;}

  /**
   * Forwards the limit to every active model on both sides; hidden series keep their range, and
   * the chart is not redrawn here.
   */
  public void limitXRange(double min, double max){
    if(leftSeries != null && !leftSeries.isEmpty()){
      Iterator iter = leftSeries.values().iterator();
      SimulationChartableModel2D model;
      while(iter.hasNext()){
        model = (SimulationChartableModel2D)iter.next();
        model.limitXRange(min, max);
      }
    }
    if(rightSeries != null && !rightSeries.isEmpty()){
      Iterator iter = rightSeries.values().iterator();
      SimulationChartableModel2D model;
      while(iter.hasNext()){
        model = (SimulationChartableModel2D)iter.next();
        model.limitXRange(min, max);
      }
    }
  }
  /**
   * Only active series get fireChange, so hidden models are not notified until they are activated
   * and the chart is rebuilt.
   */
  public void updateDataSources(){
    if(leftSeries != null && !leftSeries.isEmpty()){
      Iterator<SimulationChartableModel2D> iter = leftSeries.values().iterator();
      SimulationChartableModel2D model;
      while(iter.hasNext()){
        model = iter.next();
        model.fireChange();
      }
    }
    if(rightSeries != null && !rightSeries.isEmpty()){
      Iterator<SimulationChartableModel2D> iter = rightSeries.values().iterator();
      SimulationChartableModel2D model;
      while(iter.hasNext()){
        model = iter.next();
        model.fireChange();
      }
    }
  }

  /**
   * Returns null when no spectra model is found; otherwise it returns the array that
   * UtilsLeo.getArrayField gives for the first model's X name and the "Label" field.
   */
  public String[] getXUnitsList(){
    String[] list = null;
    AbstractSpecDataModel model = getFirstModel();
    if(model != null){
      list = UtilsLeo.getArrayField(model.getXName(), "Label");
    }
    return list;
  }

  /**
   * Inspects only the first entry, in insertion order, of the left map and then of the right map;
   * if that entry is not a SpectraChartDataModel2D, that side yields nothing even when later
   * entries are.
   */
  AbstractSpecDataModel getFirstModel(){
    AbstractSpecDataModel model = null;
    Object obj;
    if(leftSeries != null && !leftSeries.isEmpty()){
      obj = leftSeries.values().iterator().next();
      if(obj instanceof SpectraChartDataModel2D){
        model = ((SpectraChartDataModel2D)obj).getModel();
      }
    }
    if(model == null){
      if(rightSeries != null && !rightSeries.isEmpty()){
        obj = rightSeries.values().iterator().next();
        if(obj instanceof SpectraChartDataModel2D){
          model = ((SpectraChartDataModel2D)obj).getModel();
        }
      }
    }
    return model;
  }

  /**
   * False when either chart lacks a spectra model; otherwise the answer rests solely on comparing
   * the two first models with isConsistent.
   */
  public boolean isChartConsistent(Spectra2DChart spectra2DChart){
    boolean consistent = false;
    AbstractSpecDataModel firstModelOfPassed = spectra2DChart.getFirstModel();
    AbstractSpecDataModel firstModelOfThis = getFirstModel();
    if(firstModelOfPassed !=null && firstModelOfThis !=null){
      consistent = firstModelOfPassed.isConsistent(firstModelOfThis);
    }
    return consistent;
  }

  /**
   * A result of -1 means no spectra model was found.
   */
  public int getXUnit(){
    int xUnit = -1;
    AbstractSpecDataModel firstModelOfThis = getFirstModel();
    if(firstModelOfThis !=null){
      xUnit = firstModelOfThis.getUnit();
    }
    return xUnit;
  }

  /**
   * The type is checked on the first entry of each side only, and every entry on that side is then
   * cast, so the method assumes a side holds spectra models throughout or not at all.
   */
  public void setUnit(int unit){
    if(leftSeries != null && !leftSeries.isEmpty()){
      if(leftSeries.values().iterator().next() instanceof SpectraChartDataModel2D){
        Iterator iter = leftSeries.values().iterator();
        SpectraChartDataModel2D dataModel;
        while(iter.hasNext()){
          dataModel = (SpectraChartDataModel2D)iter.next();
          dataModel.getModel().setUnit(unit);
        }
      }
    }
    if(rightSeries != null && !rightSeries.isEmpty()){
      if(rightSeries.values().iterator().next() instanceof SpectraChartDataModel2D){
        Iterator iter = rightSeries.values().iterator();
        SpectraChartDataModel2D dataModel;
        while(iter.hasNext()){
          dataModel = (SpectraChartDataModel2D)iter.next();
          dataModel.getModel().setUnit(unit);
        }
      }
    }
    // The X label is taken again from the first active series after its unit changes, and the
    // redraw needs labeledChart to exist.
    properties.setProperty("X axis label", getAxisLabel("X"));
    updateChart();
  }

  public void reverseXOrder(){
  }

  /**
   * Checks the candidate against the first series of the left side if it has any, otherwise of the
   * right side; hidden series are not consulted. Non-spectra candidates and charts with no active
   * series are added unchecked. nonMatch needs at least one slot, and on a mismatch slot 0
   * receives the candidate's short signature, then "-->", then the existing one's.
   */
  public boolean addSeriesIfConsistent(SimulationChartableModel2D series, int position, String[]nonMatch){
    boolean consistent = true;
    //only chart simulation series allow for this check
    if((series instanceof SpectraChartDataModel2D) &&
      (leftSeries !=null || rightSeries != null)){
      AbstractSpecDataModel model1;
      AbstractSpecDataModel model2 = null;
      SpectraChartDataModel2D dataModel;
      if(leftSeries != null && !leftSeries.isEmpty()){
        // When the first left series is not a spectra model, the right side is not tried either,
        // so consistent stays true and the series is added.
        if(leftSeries.values().iterator().next() instanceof SpectraChartDataModel2D){
        dataModel = (SpectraChartDataModel2D)(leftSeries.values().iterator().next());
        model1 = (dataModel).getModel();
        model2 = ((SpectraChartDataModel2D)series).getModel();
        consistent = model1.canMatchConsistent(model2);
        if(!consistent){
          nonMatch[0]=model2.getShortSignature()+"-->"+model1.getShortSignature();
        }
        }
      } else{
        // This branch runs only when the left side is null or empty.
        if(rightSeries != null && !rightSeries.isEmpty()
          && rightSeries.values().iterator().next() instanceof SpectraChartDataModel2D){
          dataModel = (SpectraChartDataModel2D)(rightSeries.values().iterator().next());
          model1 = (dataModel).getModel();
          model2 = ((SpectraChartDataModel2D)series).getModel();
          consistent = model1.canMatchConsistent(model2);
          if(!consistent){
            nonMatch[0]=model2.getShortSignature()+"-->"+model1.getShortSignature();
          }
        }
      }
    }
    if(consistent){
      addSeries(series, position);
    }
    return consistent;
  }

  /**
   * Adding under a name that side already holds replaces the earlier model, and a LinkedHashMap
   * keeps the original insertion position for that name.
   */
  public void addSeries(SimulationChartableModel2D series, int position){
    if(position == LEFT){
      if(leftSeries == null){
        leftSeries = new LinkedHashMap();
      }
      leftSeries.put(series.getSeriesName(), series);
    } else{
      if(rightSeries == null){
        rightSeries = new LinkedHashMap();
      }
      rightSeries.put(series.getSeriesName(), series);
      // Only the right side updates its stored label here; the left Y and X labels are stored by
      // updateAxisTitles and setUnit.
      properties.setProperty("YR axis label", getAxisLabel("YR"));
    }
    // The names map gets an entry whose key and value are both the series name; transferNames and
    // findKeyByValue depend on keys and values of these entries matching the series map keys.
    properties.getNamesMap().put(series.getSeriesName(), series.getSeriesName());
    // Series added before the first createLabeledChart are simply stored and get drawn on that
    // first build.
    if(labeledChart != null){
      updateChart();
    }
  }

  /**
   * The name is first resolved through the active names map, so a hidden series, whose entry has
   * moved to hiddenNamesMap, returns null; the left side is searched before the right.
   */
  public SimulationChartableModel2D getSeries(String name){
    SimulationChartableModel2D series = null;
    String fName = (String)properties.getNamesMap().get(name);
    if(leftSeries != null && !leftSeries.isEmpty()){
      series = (SimulationChartableModel2D)leftSeries.get(fName);
    }
    if(series == null){
      if(rightSeries != null && !rightSeries.isEmpty()){
        series = (SimulationChartableModel2D)rightSeries.get(fName);
      }
    }

    return series;
  }
  /**
   * Active series come first in insertion order and hidden ones are appended after them; null when
   * the side has neither. With no active series, ArrayUtils.add starts a new array from the first
   * hidden series.
   */
  public SimulationChartableModel2D[] getAllSeries(int position){
    Map m = null;
    Map hiddenM = null;
    SimulationChartableModel2D[] series = null;
    if(position == LEFT){
      m = leftSeries;
      hiddenM = hiddenLeftSeries;
    } else{
      m = rightSeries;
      hiddenM = hiddenRightSeries;
    }
    if(m != null && !m.isEmpty()){
      series = new SimulationChartableModel2D[m.size()];
      Iterator iter = m.values().iterator();
      int i=0;
      while(iter.hasNext()){
        series[i] = (SimulationChartableModel2D)iter.next();
        i++;
      }
    }
    if(hiddenM != null && !hiddenM.isEmpty()){
      Iterator iter = hiddenM.values().iterator();
      while(iter.hasNext()){
        series = (SimulationChartableModel2D[])ArrayUtils.add(series, iter.next());
      }
    }
    return series;
  }
  /**
   * Returns null rather than an empty array when the selected names map is empty.
   */
  public String[] getSeriesNames(int state){
    Set keys;
    String[] list = null;
    if(state == ACTIVE){
      if(!properties.getNamesMap().isEmpty()){
        keys = properties.getNamesMap().keySet();
        list = new String[keys.size()];
        keys.toArray(list);
      }
    } else{
      if(!hiddenNamesMap.isEmpty()){
        keys = hiddenNamesMap.keySet();
        list = new String[keys.size()];
        keys.toArray(list);
      }
    }
    return list;
  }

  //moves the named series and their names to the hidden maps
  //fullNames is a list of full names as understood by corresponding maps
  private void updateHiddenSeries(String[] fullNames){
    // Hidden maps are created only for sides that already exist, which is what later lets
    // activateSeries find them. transferNames runs before moveSeries on each side because it
    // checks the active map and the names map before the name entries move.
    if(leftSeries != null && hiddenLeftSeries == null){
      hiddenLeftSeries = new HashMap();
    }
    if(rightSeries != null && hiddenRightSeries == null){
      hiddenRightSeries = new HashMap();
    }
    String[] list;
    if(leftSeries != null && !leftSeries.isEmpty()){
      list = transferNames(fullNames, HIDDEN, LEFT);
      if(list != null){
        moveSeries(leftSeries, hiddenLeftSeries, list);
      }
    }
    if(rightSeries != null && !rightSeries.isEmpty()){
      list = transferNames(fullNames, HIDDEN, RIGHT);
      if(list != null){
        moveSeries(rightSeries, hiddenRightSeries, list);
      }
    }
  }

  /**
   * Needs labeledChart to exist, since updateChart redraws it.
   */
  public void hideSeries(String[] fullNames){
    updateHiddenSeries(fullNames);
    updateChart();
  }

  /**
   * Hidden series count as content, so a side whose series are all hidden is not empty; a position
   * that is neither LEFT nor RIGHT checks all four maps.
   */
  public boolean isEmpty(int position){
    boolean empty = false;
    switch(position){
    case LEFT: empty = ((leftSeries == null || leftSeries.isEmpty()) &&
        (hiddenLeftSeries == null || hiddenLeftSeries.isEmpty()));
      break;
    case RIGHT: empty = ((rightSeries == null || rightSeries.isEmpty()) &&
        (hiddenRightSeries == null || hiddenRightSeries.isEmpty()));
      break;
    default: empty = ((leftSeries == null || leftSeries.isEmpty()) &&
        (rightSeries == null || rightSeries.isEmpty()) &&
        (hiddenRightSeries == null || hiddenRightSeries.isEmpty()) &&
        (hiddenLeftSeries == null || hiddenLeftSeries.isEmpty()));
    }
    return empty;
  }

  /**
   * Clears one side's active and hidden maps along with their name entries; returns false after
   * logging if anything throws, and does not redraw the chart.
   */
  public boolean removeAllSeries(int position){
    boolean success = true;
    Map map = null;
    Map hiddenMap = null;
    if(position == LEFT){
      map = leftSeries;
      hiddenMap = hiddenLeftSeries;
    } else{
      map = rightSeries;
      hiddenMap = hiddenRightSeries;
    }
    try{
      if(map != null && !map.isEmpty()){
        Iterator iter = map.keySet().iterator();
        String key;
        String nKey;
        while(iter.hasNext()){
          key = (String)iter.next();
          // Removing through the key-set iterator deletes the map entry during the loop; calling
          // map.remove here would invalidate the iterator.
          iter.remove();
          // The name entry is looked up by its value because the names map key is not required to
          // be the series key.
          nKey = findKeyByValue(properties.getNamesMap(), key);

          if(nKey != null){
            properties.getNamesMap().remove(nKey);
          }
        }
      }
      if(hiddenMap != null && !hiddenMap.isEmpty()){
        Iterator iter = hiddenMap.keySet().iterator();
        String key;
        String nKey;
        while(iter.hasNext()){
          key = (String)iter.next();
          iter.remove();
          nKey = findKeyByValue(hiddenNamesMap, key);
          if(nKey != null){
            hiddenNamesMap.remove(nKey);
          }
        }
      }
    } catch(Exception ex){
      logger.error("Problem removing series from the chart", ex);
      success = false;
    }

    return success;
  }

  /**
   * Collects matching keys first and removes them after the scan through the key-set view, so the
   * map is not changed while it is being iterated. Each removed key is cleared from both names
   * maps, since the series may have been active or hidden.
   */
  private void removeMatchingSeries(Map map, String specName){
    Iterator iter;
    Set keySet = map.keySet();
    ArrayList removeSet = new ArrayList();
    iter = keySet.iterator();
    Object key;
    while(iter.hasNext()){
      key = iter.next();
      if( ((SimulationChartableModel2D)map.get(key)).getSpecName().equals(specName)){
        removeSet.add(key);
      }
    }
    if(!removeSet.isEmpty()){
      iter = removeSet.iterator();
      map.keySet().removeAll(removeSet);
      String value;
      String nKey;
      while(iter.hasNext()){
        value = (String)iter.next();
        nKey = findKeyByValue(properties.getNamesMap(), value);
        if(nKey != null){
          properties.getNamesMap().remove(nKey);
        }
        nKey = findKeyByValue(hiddenNamesMap, value);
        if(nKey != null){
          hiddenNamesMap.remove(nKey);
        }
      }
    }
  }

  /**
   * A linear scan returning the first key in iteration order whose value equals the given one;
   * null values are skipped and null is returned when nothing matches.
   */
  private String findKeyByValue(Map map, String value){
    Iterator iter = map.keySet().iterator();
    String key = null;
    String sn;
    while(iter.hasNext()){
      sn = (String)iter.next();
      String seriesName = (String)map.get(sn);
      if(seriesName != null && seriesName.equals(value)){
        key = sn;
        break;
      }
    }
    return key;
  }

  //removes all series associated with the specified name
  public boolean removeAllSpecSeries(String specName){
    // Every map on both sides is purged of series with the given spec name. The result is true
    // only when no active series remain, in which case nothing is redrawn; when some remain it
    // returns false and rebuilds the chart.
    boolean success = true;
    if(leftSeries != null && !leftSeries.isEmpty()){
      removeMatchingSeries(leftSeries, specName);
    }
    if(rightSeries != null && !rightSeries.isEmpty()){
      removeMatchingSeries(rightSeries, specName);
    }
    if(hiddenLeftSeries != null && !hiddenLeftSeries.isEmpty()){
      removeMatchingSeries(hiddenLeftSeries, specName);
    }
    if(hiddenRightSeries != null && !hiddenRightSeries.isEmpty()){
      removeMatchingSeries(hiddenRightSeries, specName);
    }

    if((leftSeries != null && !leftSeries.isEmpty()) ||
      (rightSeries != null && !rightSeries.isEmpty())){
      success = false;
      updateChart();
    }
    return success;
  }

  //sets states of all series in a list to active, i.e. visible
  //after repaint
  public void activateSeries(String[] fullNames){
    String[]list;
    // A side is only touched when both its maps exist; since updateHiddenSeries creates a hidden
    // map only for a side that already has an active one, a side that never hid anything is
    // skipped.
    if(leftSeries != null && hiddenLeftSeries != null){
      list = transferNames(fullNames, ACTIVE, LEFT);
      if(list != null){
        moveSeries(hiddenLeftSeries, leftSeries, list);
      }
    }

    if(rightSeries != null && hiddenRightSeries != null){
      list = transferNames(fullNames, ACTIVE, RIGHT);
      if(list != null){
        moveSeries(hiddenRightSeries, rightSeries, list);
      }
    }
    updateChart();
  }

  //transfers series between maps based on their keys
  private void moveSeries(Map fromMap, Map toMap, String[] fullNames){
    // For each requested name the whole key set of the source map is scanned; matches are copied
    // into the target, and names absent from the source are ignored.
    int i;
    ArrayList removeSet = new ArrayList();
    Iterator iter;
    String key;
    for(i=0; i<fullNames.length; i++){
      iter = fromMap.keySet().iterator();
      while(iter.hasNext()){
        key = (String)iter.next();
        if(fullNames[i].equals(key)){
          toMap.put(key, fromMap.get(key));
          removeSet.add(key);
        }
      }
    }
    // Removal waits until every scan is done, so the key iterators above never see the source map
    // change.
    if(!removeSet.isEmpty()){
      iter = removeSet.iterator();
      while(iter.hasNext()){
        key = (String)iter.next();
        fromMap.remove(key);
      }
    }
  }
  //move names between Name and HiddenName maps
  private String[] transferNames(String[] fullNames, int toState, int position){
    // Returns the names-map values for requested names that are keys in the current names map and
    // also keys in the given side's series map, or null when none match; these values then serve
    // moveSeries as series-map keys, which works because addSeries stores each name under itself.
    // For example, hiding "A" with names map {A=A} and "A" on the left gives ["A"], moves A=A into
    // hiddenNamesMap and returns it.
    int j;
    String[] newNames = null;
    ArrayList removeList = new ArrayList();
    String key;
    String name = null;
    Iterator iter;
    Iterator iter1;
    if(toState == HIDDEN){
      Map m = null;
      if(position == LEFT){
        m = leftSeries;
      } else{
        m = rightSeries;
      }

      for(j=0; j<fullNames.length; j++){
        iter = properties.getNamesMap().keySet().iterator();
        while(iter.hasNext()){
          key = (String)iter.next();
          if( m.containsKey(key) && key.equals(fullNames[j])){
            removeList.add(properties.getNamesMap().get(fullNames[j]));
          }
        }
      }
      if(!removeList.isEmpty()){
        newNames = new String[removeList.size()];
        removeList.toArray(newNames);
        // Entries are moved only after at least one match was found, and a requested name missing
        // from the names map is skipped because remove returns null.
        for(j=0; j<fullNames.length; j++){
          name = (String)properties.getNamesMap().remove(fullNames[j]);  //long name
          if(name != null){
            hiddenNamesMap.put(fullNames[j], name);  //long name
          }
        }
      }
    } else{
      Map hiddenM = null;
      if(position == LEFT){
        hiddenM = hiddenLeftSeries;
      } else{
        hiddenM = hiddenRightSeries;
      }
      // hiddenM must be non-null here; activateSeries makes sure of that before calling.
      for(j=0; j<fullNames.length; j++){
        iter1 = hiddenNamesMap.keySet().iterator();
        while(iter1.hasNext()){
          key = (String)iter1.next();
          if(hiddenM.containsKey(key) &&
            key.equals(fullNames[j])){
            removeList.add(hiddenNamesMap.get(fullNames[j]));
          }
        }
      }
      if(!removeList.isEmpty()){
        newNames = new String[removeList.size()];
        removeList.toArray(newNames);
        for(j=0; j<fullNames.length; j++){
          name = (String)hiddenNamesMap.remove(fullNames[j]);
          if(name != null){
            properties.getNamesMap().put(fullNames[j], name);
          }
        }
      }
    }
    return newNames;
  }
  //Add a 1% buffer to the min (option LEFT) or max end of an axis range

  private void padRange(double[] axisRange, int option){
    // With a nonzero span and an end that is nonzero and larger in magnitude than Constants.MIN,
    // the end moves out by 1% of the span, so [10, 20] gives a minimum of 9.9. A zero span widens
    // by 1% of the end itself, so [5, 5] gives a maximum of 5.05. A zero or tiny end moves by a
    // fixed 0.01, so [0, 0] ends as [-0.01, 0.01] after both calls.
    double val =0;
    if(option == LEFT){  //min
      if(axisRange[1] != axisRange[0] && axisRange[0] != 0.0 &&
        Math.abs(axisRange[0])>Math.abs(Constants.MIN)){
        val = 0.01 * (axisRange[1] - axisRange[0]); //1%
        axisRange[0] = axisRange[0] - val;
      } else{
        if(axisRange[0]!=0.0 && Math.abs(axisRange[0])>Math.abs(Constants.MIN)){
          val = 0.01*axisRange[0];
          axisRange[0] = axisRange[0] -val;
        } else{
          axisRange[0] = axisRange[0] -0.01;
        }
      }
    } else{  //max
      if(axisRange[1] != axisRange[0] && axisRange[1] != 0.0 &&
        Math.abs(axisRange[1])>Math.abs(Constants.MIN)){
        val = 0.01 * (axisRange[1] - axisRange[0]);
        axisRange[1] = axisRange[1] + val;
      } else{
        if(axisRange[1]!=0.0 && Math.abs(axisRange[1])>Math.abs(Constants.MIN)){
          val = 0.01*axisRange[1];
          axisRange[1] = axisRange[1] +val;
        } else{
          axisRange[1] = axisRange[1] +0.01;
        }
      }
    }
    //in a rare case when min > max, interchange
    if(axisRange[0] > axisRange[1]){
      double tmp = axisRange[0];
      axisRange[0] = axisRange[1];
      axisRange[1] = tmp;
    }
  }

  /**
   * "x" selects the X extent and any other string the Y extent. The first series' range is padded,
   * later series widen it only by their raw minimum and maximum, and the union is then padded
   * again; a single series spanning 10 to 20 becomes roughly [9.9, 20.10] and then [9.80, 20.20].
   * The map must not be empty, because padRange dereferences the result, so callers check this
   * first.
   */
  private double[] computeRange(String axis, Map seriesCollection){
    double[] result = null;
    boolean xAxis = true;
    boolean yAxis = false;
    if(axis.equals("x")){
      xAxis = true;
      yAxis = false;
    } else{
      xAxis = false;
      yAxis = true;
    }
    SimulationChartableModel2D series;
    double[] helper = null;
    boolean first = true;
    Iterator iter = seriesCollection.values().iterator();
    double val;
    while(iter.hasNext()){
      series = (SimulationChartableModel2D)iter.next();
      if(first){
        first = false;
        if(xAxis){
          result = series.getMinMaxX();
        } else{
          result = series.getMinMaxY();
        }
        //Move the range slightly
        padRange(result, LEFT);
        padRange(result, RIGHT);
      } else{
        if(xAxis){
          helper = series.getMinMaxX();
          if(helper[0] < result[0]){
            result[0] = helper[0];
          }
          if(helper[1] > result[1]){
            result[1] = helper[1];
          }
        } else{
          helper = series.getMinMaxY();
          if(helper[0] < result[0]){
           result[0] = helper[0];
          }
          if(helper[1] > result[1]){
           result[1] = helper[1];
          }
        }
      }
    }
    //Move the range slightly
    padRange(result, LEFT);
    padRange(result, RIGHT);

    return result;
  }
  /**
   * Union of the padded X ranges of both active sides, or null when neither has series; createAxes
   * dereferences the result, so a chart with no active series ends in its catch block.
   */
  public double[] getXAxisRange(){
    double[] leftResult = null;
    double[] rightResult = null;
    double[] xAxis = null;
    if(leftSeries != null && !leftSeries.isEmpty()){
      leftResult = this.computeRange("x", leftSeries);
      xAxis = leftResult;
    }
    if(rightSeries != null && !rightSeries.isEmpty()){
      if(leftResult != null){
        rightResult = this.computeRange("x", rightSeries);
        //compare left and right results
        if(rightResult[0] < xAxis[0]){
          xAxis[0] = rightResult[0];
        }
        if(rightResult[1] > xAxis[1]){
          xAxis[1] = rightResult[1];
        }
      } else{
        xAxis = this.computeRange("x", rightSeries);
      }
    }
    return xAxis;
  }

  //position = "left" or "right"
  public double[] getYAxisRange(String position){
    // Any position other than "left", and also "left" when the left side is empty, falls back to
    // the right series; null when that side is empty too.
    double[] axis = null;
    if(position.equals("left") && leftSeries != null && !leftSeries.isEmpty()){
      axis = computeRange("y", leftSeries);
    } else{
      if(rightSeries != null && !rightSeries.isEmpty()){
        axis = computeRange("y", rightSeries);
      }
    }
    return axis;
  }

  /***************************Axes***************************************************/

  private void updateAxisTitles(String plotTitle){
    // Stores the title and labels in properties, where fullChartUpdate and createAxes read them.
    properties.setProperty("Plot title", plotTitle);
    properties.setProperty("X axis label", getAxisLabel("X"));
    properties.setProperty("YL axis label", getAxisLabel("YL"));
    properties.setProperty("YR axis label", getAxisLabel("YR"));
  }

//precision helper for Axis tick labels
  private int adjustDigits(double range, int digits, int minTicks){
    // Raises the digit count to the ceiling of the magnitude of UtilsLeo.log10 of the range, plus
    // minTicks/10 done in integer division before rint; for a log value of -1.3 and ten ticks that
    // is 2 + 1 = 3, so a setting of 1 becomes 3.
    int val = digits;
    int helper = (int)Math.ceil(Math.abs(UtilsLeo.log10(range))) +
      (int)Math.rint(minTicks/10);
    if(digits < helper){
      val = helper;
     }
    return val;
  }

  /**
   * Axes are rebuilt only for sides that have active series, so an emptied side keeps its previous
   * axis object. Any exception is logged and shown to the user as a popup, and building then goes
   * on with whatever axes exist.
   */
  private void createAxes(){
    try {
      //Create shared X axis
      double[] xAxisRange = getXAxisRange();
      xMapper = new ScrollableMathAxisMapper(xAxisRange[0], xAxisRange[1]);
      xMapper.getViewRange().setRange(0,1);
      //set ticks number
     int xTicks = ((Integer)properties.getProperty("X axis ticks(min)", new Integer(10))).intValue();
     ((NormalizedMathRange)xMapper.getVisibleRange()).setMinimumSteps(xTicks);

      //set decimal places
    int xDigits = ((Integer)properties.getProperty("X Axis (.)digits", new Integer(1))).intValue();
    ((NormalizedMathRange)xMapper.getVisibleRange()).setPrecisionPlaces(xDigits);
    ((NormalizedMathRange)xMapper.getVisibleRange()).adjustSteps();
      xAxis = new ScrollableAxis2DX(xMapper);
      xAxis.setTitle((String)properties.getProperty(
        "X axis label", "X title"));
      xAxis.setTitlePosition(((Integer)properties.getProperty("Label position (X)",
        new Integer(1))).intValue());
      //Create separate left Y axis)
      if(leftSeries != null && !leftSeries.isEmpty()){
        double[] yAxisRange = getYAxisRange("left");
        leftYMapper = new ScrollableMathAxisMapper(yAxisRange[0], yAxisRange[1]);
        leftYMapper.getViewRange().setRange(0,1);
        //set ticks number
    int yLTicks = ((Integer)properties.getProperty("YL axis ticks(min)",
      new Integer(10))).intValue();
    NormalizedMathRange range = (NormalizedMathRange)leftYMapper.getVisibleRange();
    range.setMinimumSteps(yLTicks);
    //set decimal places
    int yLDigits = ((Integer)properties.getProperty("YL Axis (.)digits",
      new Integer(1))).intValue();
    range.adjustSteps();
    // Precision is raised only for Y spans under 1, where the default single digit would give
    // repeated tick labels.
    if(yAxisRange[1] - yAxisRange[0] < 1.0){
      yLDigits = adjustDigits(yAxisRange[1] - yAxisRange[0], yLDigits, yLTicks);
     }
    range.setPrecisionPlaces(yLDigits);
      leftYAxis = new Axis2DY(leftYMapper);
      leftYAxis.setTitle((String)properties.getProperty(
        "YL axis label", "Y axis title"));
      leftYAxis.setTitlePosition(((Integer)properties.getProperty("Label position (Y)",
        new Integer(1))).intValue());
      }
      //Create right  Y axis)
      if(rightSeries != null && !rightSeries.isEmpty()){
        // The right axis is configured the same way as the left one, from its own YR properties.
        double[] yAxisRange = getYAxisRange("right");
        rightYMapper = new ScrollableMathAxisMapper(yAxisRange[0], yAxisRange[1]);
        rightYMapper.getViewRange().setRange(0,1);
        //set ticks number
         int yRTicks = ((Integer)properties.getProperty("YR axis ticks(min)",
           new Integer(10))).intValue();
     NormalizedMathRange range = (NormalizedMathRange)rightYMapper.getVisibleRange();
     range.setMinimumSteps(yRTicks);
         //set decimal places
         int yRDigits = ((Integer)properties.getProperty("YR Axis (.)digits",
           new Integer(1))).intValue();
         range.adjustSteps();
         if(yAxisRange[1] - yAxisRange[0] < 1.0){
           yRDigits = adjustDigits(yAxisRange[1] - yAxisRange[0], yRDigits, yRTicks);
          }
     range.setPrecisionPlaces(yRDigits);
        rightYAxis = new Axis2DY(rightYMapper);
        rightYAxis.setTitle((String)properties.getProperty(
          "YR axis label", "YR axis title"));
        rightYAxis.setTitlePosition(((Integer)properties.getProperty("Label position (Y)",
          new Integer(1))).intValue());
      }
    } catch(IllegalStateException ex){
      logger.error("Problem setting Axis ranges", ex);
      String[] message = new String[2];
      message[0] = "Problem adjusting Chart Axis range";
      message[1] = "Please report this problem to bug_report@vendor.example";
      Handler.instance().popMessage(
            message, "Axis range problem", "error");
    } catch(Exception ex){
      logger.error("Problem setting Axis range", ex);
      String[] message = new String[2];
      message[0] = "Problem setting Chart Axis range";
      message[1] = "Please report this problem to bug_report@vendor.example";
      Handler.instance().popMessage(
            message, "Axis range problem", "error");
    }
  }

  /**
   * "X" prefers the left side's first series and falls back to the right; "YL" reads the first
   * left series; any other position reads the Y label from the first right series. The result is
   * an empty string when that side has no active series.
   */
  public String getAxisLabel(String position){
    String label = "";
    if(position.equals("X")){
      if(leftSeries != null && !leftSeries.isEmpty()){
        label = (((SimulationChartableModel2D)leftSeries.values().iterator().next()).getLabelX());
      } else if(rightSeries != null && !rightSeries.isEmpty()){
        label = (((SimulationChartableModel2D)rightSeries.values().iterator().next()).getLabelX());
      }
    } else if(position.equals("YL")){
      if(leftSeries != null && !leftSeries.isEmpty()){
        label = (((SimulationChartableModel2D)leftSeries.values().iterator().next()).getLabelYL());
      }
    } else {
      if(rightSeries != null && !rightSeries.isEmpty()){
        label = (((SimulationChartableModel2D)rightSeries.values().iterator().next()).getLabelYL());
      }
    }
    return label;
  }

  /**
   * Types 0, 1 and 2 select the simulation, calculation and measurement colors; any other type, or
   * a missing color property, gives black.
   */
  private Color getSeriesColor(int type){
    Color color = Color.BLACK;
    switch(type){
    case 0: color = (Color)properties.getProperty("Simulation_color", null);
      break;
    case 1: color = (Color)properties.getProperty("Calculation_color", null);
      break;
    case 2: color = (Color)properties.getProperty("Measurement_color", null);
      break;
    }
    if(color == null){
      color = Color.BLACK;
    }
    return color;
  }
  //creates chart series for the active series; deselected data is skipped
  //if hideIfDeselected is set, otherwise its marker is shown disabled
  private void createConnectedSeries(){
    // i indexes the entry just appended, and it counts only series that were added, so skipped
    // deselected series leave no gap; it carries on from the left side into the right side.
    int i = 0;
    boolean leftPresent = false;
    boolean rightPresent = false;
    if(leftSeries != null && !leftSeries.isEmpty()){
      leftPresent = true;
    }
    if(rightSeries != null && !rightSeries.isEmpty()){
      rightPresent = true;
    }
    connectedSeries = new ConnectedSeries[0];
    SimulationChartableModel2D dataModel = null;
    ConnectedSeries chartSeries = null;
    Iterator iter;
    BasicStroke lineType;
    Color lineColor;
    SimpleMarkerBase marker;
    // A new SeriesRing on each build hands out markers in sequence, so marker choice follows map
    // order with left first; skipped series still take one so the others keep the same markers
    // either way.
    SeriesRing ring = new SeriesRing();
    if(leftPresent){
      iter = leftSeries.values().iterator();
      while(iter.hasNext()){
        dataModel = (SimulationChartableModel2D)iter.next();
        //skip data
        if(!dataModel.isDataSelected() && hideIfDeselected){
          //get next marker
          marker = ring.nextMarker();
          continue;
        }
        connectedSeries = (ConnectedSeries[])ArrayUtils.add(
          connectedSeries, new ConnectedSeries(dataModel, xAxis, leftYAxis));
        // The displayed name is the names-map key whose value is this series name, found by
        // reverse lookup.
        connectedSeries[i].setName(findKeyByValue(properties.getNamesMap()
          , dataModel.getSeriesName()));
        // Series seen for the first time get a "Series name" entry in properties.
        if(!properties.hasSeries(connectedSeries[i].getName())){
          properties.setSeriesProperty(connectedSeries[i].getName(),
            "Series name", connectedSeries[i].getName());
        }
        // "Overwrite_color" must hold a Boolean, since the null default would be unboxed; when
        // true, the line color comes from the spec type and the stroke from the shared
        // "color_coded_lineweight" property, otherwise both come from the per-series properties.
        if(((Boolean)properties.getProperty("Overwrite_color"
          , null)).booleanValue()){
          lineColor = getSeriesColor(dataModel.getSpecType());
          int value = ((Integer)properties.getProperty("color_coded_lineweight",
            null)).intValue();
          lineType= new BasicStroke(value);
        } else{
          lineColor = (Color)properties.getSeriesProperty(connectedSeries[i].getName(),
            "Series color");
          lineType= (BasicStroke)properties.getSeriesProperty(connectedSeries[i].getName(),
            "Line type");
        }

        marker = ring.nextMarker();
        // When hideIfDeselected is false, a deselected series is still drawn but its marker is
        // painted in the disabled color.
        if(!dataModel.isDataSelected()){
          marker.setFillColor(Handler.instance().getDisabledColor());
          marker.setOutlineColor(Handler.instance().getDisabledColor());
        }
        connectedSeries[i].setLineColor(lineColor);
        connectedSeries[i].setStroke(lineType);
        connectedSeries[i].showMarkers(marker);
        i++;
      }
    }
    if(rightPresent){
      iter = rightSeries.values().iterator();
      while(iter.hasNext()){
        dataModel = (SimulationChartableModel2D)iter.next();
        //skip data
        if(!dataModel.isDataSelected() && hideIfDeselected){
          //get next marker
          marker = ring.nextMarker();
          continue;
        }
        // Right series are bound to rightYAxis, so their values are scaled by the right mapper.
        connectedSeries = (ConnectedSeries[])ArrayUtils.add(
          connectedSeries, new ConnectedSeries(dataModel, xAxis, rightYAxis));
        connectedSeries[i].setName(findKeyByValue(properties.getNamesMap()
          , dataModel.getSeriesName()));
        if(!properties.hasSeries(connectedSeries[i].getName())){
            properties.setSeriesProperty(connectedSeries[i].getName(),
              "Series name", connectedSeries[i].getName());
          }
        if(((Boolean)properties.getProperty("Overwrite_color"
          , null)).booleanValue()){
          lineColor = getSeriesColor(dataModel.getSpecType());
          int value = ((Integer)properties.getProperty("color_coded_lineweight",
            null)).intValue();
          lineType= new BasicStroke(value);
        } else{
          lineColor = (Color)properties.getSeriesProperty(connectedSeries[i].getName(),
          "Series color");
          lineType= (BasicStroke)properties.getSeriesProperty(connectedSeries[i].getName(),
          "Line type");
        }
        marker = ring.nextMarker();
        if(!dataModel.isDataSelected()){
          marker.setFillColor(Handler.instance().getDisabledColor());
          marker.setOutlineColor(Handler.instance().getDisabledColor());
        }
        connectedSeries[i].setStroke(lineType);
        connectedSeries[i].setLineColor(lineColor);
        connectedSeries[i].showMarkers(marker);
        i++;
      }
    }
  }

  /**
   * The zoomer works on the left axes when left series exist, otherwise on the right ones;
   * removeBoxZoomer comes first so rebuilds don't add zoomer after zoomer.
   */
  private void assembleChart(){
    boolean leftPresent = false;
    boolean rightPresent = false;
    if(leftSeries != null && !leftSeries.isEmpty()){
      leftPresent = true;
    }
    if(rightSeries != null && !rightSeries.isEmpty()){
      rightPresent = true;
    }
    Grid grid = null;
    BoxZoomer zoomer=null;
    if(leftPresent){
      zoomer = new BoxZoomer(xAxis, leftYAxis);
    }
    if(!leftPresent && rightPresent){
      zoomer = new BoxZoomer(xAxis, rightYAxis);
    }
    chart.removeBoxZoomer();
    chart.addPlugin(zoomer);
    if(((Boolean)properties.getProperty("Show Grid",
      new Boolean(true))).booleanValue()){
      //Add grid
      grid = new Grid(new PlaneMapper2D(), xMapper, leftPresent ? leftYMapper : rightYMapper);
      grid.setGridColor((Color)properties.getProperty("Grid Color",
        Color.BLACK));
      int xDepth = ((Integer)properties.getProperty("Grid depth(X)",
        new Integer(1))).intValue();
      int yDepth = ((Integer)properties.getProperty("Grid depth(Y)",
        new Integer(1))).intValue();
      grid.setXGridDepth(xDepth);
      grid.setYGridDepth(yDepth);
    }
    // Three slots cover the grid, the X axis and one Y axis, plus one for a second Y axis; with
    // grid, left side only and two series that is 5 slots: grid, X axis, left Y axis, series,
    // series.
    int numObjects = 3;
    if(leftPresent && rightPresent){
      numObjects++;
    }
    numObjects+=connectedSeries.length;
    ChartObject[] objects = new ChartObject[numObjects];
    int i=0;
    if(grid != null){
      objects[i] = grid;
      i++;
    }
    objects[i] = xAxis;
    i++;
    if(leftPresent){
      objects[i] = leftYAxis;
      chart.setLeftYAxis(leftYAxis);
      i++;
    }
    if(rightPresent){
      objects[i] = rightYAxis;
      i++;
      chart.setRightYAxis(rightYAxis);
    }
    for(int j=0; j<connectedSeries.length; j++){
      objects[i] = connectedSeries[j];
      i++;
    }
    chart.setObjects(objects);
    chart.setXAxis(xAxis);
    // The marker selector and tooltip manager are added once per chart and survive later rebuilds.
    if(!pluginsAdded){
      chart.addPlugin(new MarkerSelector());
      chart.addPlugin(new ToolTipManager());
      pluginsAdded = true;
    }
  }

  /***************************Chart**************************/

  private Chart2D buildChart(){
    // Axes must exist before the series, which bind to xAxis and the Y axes, and the series before
    // assembleChart, which sizes its object array from connectedSeries.
    createAxes();
    createConnectedSeries();
    assembleChart();
    return chart;
  }

  /**
   * A new Legend is built on each call; overlap is clamped to 0..100, and the position string is
   * matched against ChartProperties.LEGEND entries 0 to 3 for bottom, top, left and right, with no
   * view added when it matches none.
   */
  private void  buildLegend(){
    //Creating the legend
    legend = new Legend(chart);
    int columns = ((Integer)properties.getProperty("Maximum columns",
      new Integer(4))).intValue();
    legend.setMaxColumns(columns);
    int overlap = ((Integer)properties.getProperty("Legend view overlap",
      new Integer(0))).intValue();
    if (overlap < 0 ){
      overlap = 0;
    }
    if (overlap > 100){
      overlap = 100;
    }
    String position = (String)properties.getProperty("Legend position",
      new Integer(0));
    if(position.equals(ChartProperties.LEGEND[0])){
      labeledChart.setBottomView(legend, overlap);
    } else if(position.equals(ChartProperties.LEGEND[1])){
      labeledChart.setTopView(legend, overlap);
    } else if(position.equals(ChartProperties.LEGEND[2])){
      labeledChart.setLeftView(legend, overlap);
    } else if(position.equals(ChartProperties.LEGEND[3])){
      labeledChart.setRightView(legend, overlap);
    }
  }

  /**
   * Title and labels are stored before fullChartUpdate, which reads "Plot title" and the axis
   * labels from properties.
   */
  public LabeledChart createLabeledChart(String plotTitle){
    //create plot title and axis names
    updateAxisTitles(plotTitle);
    fullChartUpdate();
    return labeledChart;
  }
  /**
   * Each call wraps the chart in a new LabeledChart, so callers must use the returned object. The
   * legend is rebuilt only when "Show Legend" is true, otherwise the legend field keeps its
   * earlier value.
   */
  public LabeledChart fullChartUpdate(){
    buildChart();
    labeledChart = new LabeledChart(chart);
    labeledChart.setTitle((String)properties.getProperty("Plot title",
      "Title"));
    if(((Boolean)properties.getProperty("Show Legend"
      , new Boolean(true))).booleanValue()){
      buildLegend();
    }
    return labeledChart;
  }
  /**
   * Reuses the existing labeledChart, so createLabeledChart or fullChartUpdate must have run
   * before. Turning the legend off removes its view, and while it is on its entries are replaced
   * by ones generated from the rebuilt chart.
   */
  public void updateChart(){
    buildChart();
    labeledChart.setTitle((String)properties.getProperty("Plot title",
      "Plot"));
    if(!((Boolean)properties.getProperty("Show Legend", new Boolean(true))).booleanValue()
       && legend != null){//remove legend
         labeledChart.removeView(legend);
    } else if(legend != null){//update
      legend.removeAllEntries();
      legend.addEntries(chart.createLegendEntries());
      legend.setMaxColumns(((Integer)properties.getProperty("Maximum columns",
        new Integer(5))).intValue());
    }

    // Repainting shows the rebuilt axes and series, since the chart objects were replaced in
    // place.
    labeledChart.repaint();
  }
}
