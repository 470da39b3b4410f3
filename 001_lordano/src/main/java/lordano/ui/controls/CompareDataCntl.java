package lordano.ui.controls;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JDialog;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Math.Parameter;
import lordano.core.Math.Statistics;
import lordano.core.Math.VariableUtil;
import lordano.ui.dialog.CachedCalculationsPanel;
import lordano.ui.dialog.CompareDataPanel;
import lordano.ui.dialog.CompareDataPlotDialog;
import lordano.ui.dialog.MeasTablePanel;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.Sorter;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.CalcParameterBatchChartModel;
import lordano.utils.chart.ChartProperties;
import lordano.utils.chart.SimulationChartableModel2D;
import lordano.utils.chart.Spectra2DChart;
import lordano.utils.chart.SpectraChartDataModel2D;
import lordano.utils.table.AbstractSpecDataModel;
import lordano.utils.table.CalibrationSpecDataModel;
import lordano.utils.table.SpectraDataModel;
import lordano.utils.table.SpectraDataProcessModel;

/**
 * This control sets a collection of charts that are used to compare different
 * set of data.
 * 
 */

public class CompareDataCntl
{

  private static Category logger = Category
                                            .getInstance("lordano.ui.controls.CompareDataCntl");

  public static final int SIMULATION = 0;

  public static final int CALCULATION = 1;

  public static final int MEASUREMENT = 2;

  public static final int CALIBRATION = 9;

  public static final int BATCH_CALCULATION = 3;

  /**
   * Indexes 0 to 3 line up with SIMULATION, CALCULATION, MEASUREMENT and BATCH_CALCULATION.
   * CALIBRATION (9) has no label here.
   */
  public static final String[] TYPE_LABEL = new String[] { "Cached Simulations",
                                                          "Cached Calculation",
                                                          "Measured data",
                                                          "Batch results" };

  private static CompareDataCntl singleton;

  private CompareDataPanel dataPanel;

  private CompareDataPlotDialog plotDialog; // stand alone charts

  private JDialog dataCenterDialog; // center data

  /**
   * Must be set through setMesPanel before any chart is added while mainWindow is true.
   */
  MeasTablePanel measTablePanel; /*
                                   * addCompareCharts: meas. table panel (passed
                                   * from the measurement window)
                                   */

  private Map charts; // String,Spectra2DChart

  private Map compareSpectra = new HashMap( 4 ); //String (name), Object (spectra or set)

  /**
   * Data inconsistencies, once detected will be stored here and displayed at
   * the end of process.
   */
  private ArrayList inconsistencies; // String

  /**
   * Selects where new charts are shown: the measurement table panel when true, the comparison
   * dialog when false.
   */
  private boolean mainWindow; // charts will open at measurement window

  private boolean initialized;

  private CachedCalculationsPanel calculationsPanel;

  /**
   * Chart settings of the session (Configure Software / Charts); each new chart starts from a copy.
   */
  private ChartProperties chartProperties = new ChartProperties();

  private CompareDataCntl()
  {
    charts = new HashMap( 4 );
    inconsistencies = new ArrayList();
    mainWindow = false;
    initialized = false;
  }

  public ChartProperties getChartProperties()
  {
    return chartProperties;
  }

  /**
   * Like all controls, it is singleton.
   */
  public static CompareDataCntl instance()
  {
    if( singleton == null )
    {
      // The lock is this class's Class object, looked up by name once and kept in cntlClass. The
      // second null check inside the lock means that if two threads both pass the first check,
      // only the first to get the lock creates the instance.
      synchronized( (cntlClass == null) ? (cntlClass = loadClass( "lordano.ui.controls.CompareDataCntl" ))
                                       : cntlClass )
      {
        if( singleton == null )
        {
          singleton = new CompareDataCntl();
        }
      }
    }
    return singleton;
  }

  /**
   * This can be set to true if the charts are going to show up at the single
   * frame (used for measurement window).
   */
  public void setMainWindowVersion( boolean mainVersion )
  {
    // Clearing happens only when the mode really changes, because existing charts were attached to
    // the other host window.
    if( mainWindow != mainVersion )
    {
      mainWindow = mainVersion;
      clearChartsData();
    }
  }

  /**
   * Clears data.
   */
  public void clearChartsData() {
    compareSpectra.clear();
    charts.clear();
  }

  /**
   * Returns true if this control is used with the single window version
   */
  public boolean isMainWindow()
  {
    return mainWindow;
  }

  public void setMesPanel( MeasTablePanel mesPanel )
  {
    measTablePanel = mesPanel;
  }

  /**
   * Returns the chart with the given name if found.
   */
  public Spectra2DChart getChart( String chartName )
  {
    return (Spectra2DChart) charts.get( chartName );
  }

  /**
   * Returns all chart key names.
   */
  public String[] getChartNames()
  {
    // Returns null, not an empty array, when there are no charts.
    String[] names = null;
    if( (charts != null) && !charts.isEmpty() )
    {
      Set keys = charts.keySet();
      names = new String[keys.size()];
      keys.toArray( names );
    }
    return names;
  }

  /**
   * Once deleted a single window chart, it is needed to remove the data
   * references in this control.
   */
  public void removeChart( String chartID )
  {
    // Removing the last chart closes the dialog, which also clears the compared spectra.
    charts.remove( chartID );
    if( plotDialog != null )
    {
      plotDialog.removeChart( chartID );
    }
    // there is nothing to display anymore, close the dialog
    if( charts.isEmpty() && (plotDialog != null) )
    {
      closePlotDialog();
    }
  }

  /**
   * Remove all charts from the comparison plot using the indicated name.
   */
  public void removeSpecPlots( String specName )
  {
    if( !charts.isEmpty() )
    {
      // Keys to drop are collected first and removed after the loop, because removing from charts
      // while iterating its keySet would throw ConcurrentModificationException.
      ArrayList removeCharts = new ArrayList();
      Iterator items = charts.keySet().iterator();
      while( items.hasNext() )
      {
        String chartID = (String) items.next();
        Spectra2DChart chart = (Spectra2DChart) charts.get( chartID );
        // Charts for which removeAllSpecSeries returns true are dropped from both the dialog and
        // the map.
        if( chart.removeAllSpecSeries( specName ) )
        {
          if( plotDialog != null )
          {
            plotDialog.removeChart( chartID );
          }
          removeCharts.add( chartID );
        }
      }

      // remove charts that have been updated
      if( !removeCharts.isEmpty() )
      {
        items = removeCharts.iterator();
        while( items.hasNext() )
        {
          charts.remove( items.next() );
        }
      }

      // there is nothing to display anymore, close the dialog
      if( charts.isEmpty() && (plotDialog != null) )
      {
        closePlotDialog();
      }
    }
  }

  /**
   * Attempts to split the chart chartName in two separated charts for
   * individual analysis. This only works if the chart contains plots for both
   * right and left axes.
   */
  public boolean splitCharts( String chartName )
  {
    boolean status = true;
    String[] messages = null;
    // The chart must be an existing key with a '-'. Otherwise the user is warned, the try block is
    // skipped, and false is returned.
    if( StringUtils.isBlank( chartName ) || (chartName.indexOf( '-' ) == -1)
        || !charts.containsKey( chartName ) )
    {
      messages = new String[3];
      messages[0] = chartName + " does not correspond to a 'combined' chart";
      messages[1] = "A 'combined' should have two parameter types (lhs and rhs)";
      messages[2] = "And the name format:'name1-name2'.";
      Handler.instance().popMessage( messages, "Invalid chart", "warning" );
      status = false;
    }
    try
    {
      if( status )
      {
        Spectra2DChart combined = (Spectra2DChart) charts.get( chartName );
        // The key is split at the first '-': "e1-e2" gives lName "e1" and rName "e2".
        String lName = chartName.substring( 0, chartName.indexOf( '-' ) );
        String rName = chartName.substring( chartName.indexOf( '-' ) + 1 );

        // create individual charts LHS and RHS
        Spectra2DChart lhsChart = null;
        Spectra2DChart rhhsChart = null;
        // Axis 0 series of the combined chart go to the left-name chart and axis 1 series to the
        // right-name chart. In both new charts they are placed on axis 0.
        SimulationChartableModel2D[] series = combined
                                                      .getAllSeries( 0 );
        // copy plot series from combined chart to the individual one
        if( series != null )
        {
          lhsChart = new Spectra2DChart( chartProperties.copy() );
          charts.put( lName, lhsChart );
          for( int k = 0; k < series.length; k++ )
          {
            lhsChart.addSeries( series[k], 0 );
          }
          charts.put( lName, lhsChart );
        }
        series = combined.getAllSeries( 1 );
        if( series != null )
        {
          rhhsChart = new Spectra2DChart( chartProperties.copy() );
          charts.put( rName, rhhsChart );
          for( int k = 0; k < series.length; k++ )
          {
            rhhsChart.addSeries( series[k], 0 );
          }
          charts.put( rName, rhhsChart );
        }
        // The combined key is dropped only after the two single charts are stored. An exception
        // after this point leaves the map already split while the window still shows the old
        // chart.
        charts.remove( chartName );

        // Now change existing charts to the new charts
        if( !mainWindow )
        {
          if( lhsChart != null )
          {
            plotDialog.addChart( lName, lhsChart
                                               .createLabeledChart( "Comparison Plot for "
                                                                        + lName
                                                                        + " data" ) );
          }
          if( rhhsChart != null )
          {
            plotDialog.addChart( rName, rhhsChart
                                               .createLabeledChart( "Comparison Plot for "
                                                                        + rName
                                                                        + " data" ) );
          }
          // deletes the combined chart
          plotDialog.removeChart( chartName );
        }
        else
        {
          if( lhsChart != null )
          {
            measTablePanel.addChart( lName, lhsChart
                                                   .createLabeledChart( lName
                                                                            + " Plot" ) );
          }
          if( rhhsChart != null )
          {
            measTablePanel.addChart( rName, rhhsChart
                                                   .createLabeledChart( rName
                                                                            + " Plot" ) );
          }
          measTablePanel.removeChart( chartName );
        }
      }
    }
    catch( Exception err )
    {
      // Any failure is logged and reported as false. Map changes made before the failure are kept.
      logger.error( "Problem splitting combines chart in two", err );
      status = false;
    }
    return status;
  }

  /**
   * Attempts to combine two charts if the content is compatible: one chart is
   * on left axes, second one should be at right and vice versa. Both charts
   * should correspond to different signature types. chartName is the String
   * that identifies the chart to merge/combine.
   */
  public boolean combineCharts( String lhsChartName, String rhsChartName )
  {
    boolean status = true;
    String[] messages = null;

    // check if some compared chart contains the '-'. This would make thing
    // to complicated and unpredictable
    if( (lhsChartName.indexOf( '-' ) != -1) || (rhsChartName.indexOf( '-' ) != -1) )
    {
      messages = new String[3];
      messages[0] = "One of selected charts seems to have two types of the parameters";
      messages[1] = "No additional parameters types (plot series) can be added";
      messages[2] = "Please try to split the combined chart and try again";
      status = false;
      Handler.instance().popMessage( messages, "Cannot combine charts",
                                     "warning" );
    }

    // If either name is not a current chart key, nothing is changed and true is still returned.
    if( status && charts.containsKey( lhsChartName )
        && charts.containsKey( rhsChartName ) )
    {
      Spectra2DChart lhsChart = (Spectra2DChart) charts.get( lhsChartName );
      Spectra2DChart rhsChart = (Spectra2DChart) charts.get( rhsChartName );
      if( rhsChart.isEmpty( 2 ) )
      {
        messages = new String[2];
        messages[0] = "Chart " + rhsChartName + " is empty";
        messages[1] = "There are no plots to add";
        Handler.instance().popMessage( messages, "Nothing to add", "warning" );
        status = false;
      }
      // if the lhsChart contains data at right axes, then warn the user.
      // This could potentially cause inconsistencies (scaling problems).
      if( status && !lhsChart.isEmpty( 1 ) )
      {
        messages = new String[5];
        messages[0] = "Plot series from the chart(lhs): " + rhsChartName;
        messages[1] = "Will added to chart (rhs): " + lhsChartName;
        messages[2] = "However, there are already plot series at chart: "
                      + lhsChartName;
        messages[3] = "This can cause scaling problems";
        messages[4] = "Do you want to remove RHS series before combining charts?";
        String[] optStrings = new String[] { "Remove RHS before combining",
                                            "Do not remove" };
        int opt = Handler.instance().popOptionDialog( messages,
                                                      "Merge option", "info",
                                                      optStrings,
                                                      optStrings[0] );
        // Only the first option clears the lhs chart's axis 1. Any other answer, including closing
        // the dialog, keeps the existing series there.
        if( opt == 0 )
        {
          lhsChart.removeAllSeries( 1 );
        }
      }

      // attempts to add the series to the lhsChart
      if( status )
      {
        // Series are taken from the rhs chart's axis 0 and, if it has none, from its axis 1.
        // Either way they are added to axis 1 of the lhs chart.
        SimulationChartableModel2D[] series = rhsChart
                                                      .getAllSeries( 0 );
        if( series == null )
        {
          series = rhsChart.getAllSeries( 1 );
        }
        SimulationChartableModel2D[] previous = lhsChart.getAllSeries( 1 );
        for( int k = 0; k < series.length; k++ )
        {
          messages = new String[1];
          if( !lhsChart.addSeriesIfConsistent( series[k],
                                               1,
                                               messages ) )
          {
            inconsistencies.add( messages[0] );
          }
        }

        // finally removes the added chart. Make sure that there are no crossed
        // reference within the charts here.
        // i.e. check that key is only linked to one chart.
        if( inconsistencies.isEmpty() )
        {
          charts.remove( rhsChartName );
          // A combined key is "lhs-rhs", e.g. "e1" and "e2" give "e1-e2". splitCharts and
          // findCombinedChart parse this key at the first '-', which is why names that already
          // contain '-' are rejected above.
          String chartName = lhsChartName + "-" + rhsChartName;
          // The lhs chart object itself becomes the combined chart; only its map key changes from
          // lhsChartName to the joined name.
          charts.put( lhsChartName + "-" + rhsChartName, lhsChart );
          charts.remove( lhsChartName );

          // Now change existing charts to the new charts
          if( !mainWindow )
          {
            plotDialog.removeChart( lhsChartName ); // deletes the last chart
            plotDialog.removeChart( rhsChartName ); // deletes the last chart
            plotDialog.addChart( chartName, lhsChart.createLabeledChart( "Comparison Plot for "
                                                                             + chartName
                                                                             + " data" ) );
          }
          else
          {
            measTablePanel.removeChart( lhsChartName );
            measTablePanel.removeChart( rhsChartName );
            measTablePanel.addChart( chartName, lhsChart
                                                       .createLabeledChart( chartName
                                                                                + " Plot" ) );
          }
        }
        else
        {
          // restore the lhs chart's right axis as it was before the attempt
          lhsChart.removeAllSeries( 1 );
          if( previous != null )
          {
            for( int k = 0; k < previous.length; k++ )
            {
              lhsChart.addSeries( previous[k], 1 );
            }
          }
          status = false;
          showInconsistencies();
        }
      }
    }
    return status;
  }

  /**
   * Internal method to add a series to the given chartName. This examines if
   * the chart already exists (except for combined ones). If it does not, then
   * a new chart is created attached to a swing window. If the chart already
   * exists examines further if its content is compatible with the given
   * series.
   */
  private void addSeriesToChart( SimulationChartableModel2D series,
                                 String chartName, int rsIndex )
  {
    // try to add it to the current chart if exists, but not to the
    // combined chart (where signature identifier cant '-').
    String[] messages = null;
    String combined = null;
    // check if this chart already exists, if it does, then add the series if
    // compatible.
    if( charts.containsKey( chartName ) )
    {
      Spectra2DChart chart = (Spectra2DChart) charts.get( chartName );
      messages = new String[1];
      if( !chart.addSeriesIfConsistent( series, rsIndex, messages ) )
      {
        inconsistencies.add( messages[0] );
      }
    }
    // a chart with a different signature exists (lhs or rhs)
    else if( (combined = findCombinedChart( chartName )) != null )
    {
      Spectra2DChart chart = (Spectra2DChart) charts.get( combined ); // find
      // combined
      messages = new String[1];
      // The series goes to axis 0 when chartName is the part of the combined key before the '-',
      // otherwise to axis 1.
      if( !chart
              .addSeriesIfConsistent(
                                      series,
                                      chartName.equals( combined.substring( 0, combined.indexOf( '-' ) ) ) ? 0
                                                                      : 1,
                                      messages ) )
      {
        inconsistencies.add( messages[0] );
      }
    }
    // none of the charts exist, then create a new chart responding to the
    // given center, a window for this chart, and add it to the data
    // collection.
    else
    {
      Spectra2DChart chart = new Spectra2DChart( chartProperties.copy() );
      charts.put( chartName, chart );
      chart.addSeries( series, rsIndex );
      // The comparison dialog is created lazily, when the first new chart is made in dialog mode.
      if( (plotDialog == null) && !mainWindow )
      {
        createPlotDialog();
      }
      if( !mainWindow )
      {
        plotDialog.addChart( chartName, chart
                                           .createLabeledChart( "Comparison Plot for "
                                                                    + chartName
                                                                    + " data" ) );
      }
      else
      {
        measTablePanel.addChart( chartName, chart
                                               .createLabeledChart( chartName
                                                                        + " Plot" ) );
      }
    }
  }

  /**
   * Tries to find a combined chart for the chart with name chartName. Combined
   * chart should contain a '-' and two different signatures. For instance
   * combined names are like: e1-e2, no-nr
   */
  private String findCombinedChart( String chartName )
  {
    // Matches only a key with a '-' whose part before or after the first '-' equals chartName
    // exactly, e.g. "e1-e2" matches "e1" or "e2" but not "e". The first match in HashMap iteration
    // order is returned, and that order is unspecified.
    String ret = null;
    if( !charts.isEmpty() )
    {
      String key = null;
      for( Iterator iter = charts.keySet().iterator(); iter.hasNext(); )
      {
        key = (String) iter.next();
        int pos;
        if( ((pos = key.indexOf( '-' )) != -1)
            && (StringUtils.indexOf( key, chartName ) != -1)
            && (chartName.equals( key.substring( 0, pos ) ) || chartName
                    .equals( key.substring( pos + 1 ) )) )
        {
          ret = key;
          break; // assumption: only one exists.
        }
      }
    }
    return ret;
  }

  /**
   * Adds the model series to the chart named after its parameter, creating
   * the chart if it does not exist yet.
   */
  private void addModelSeries( AbstractSpecDataModel modelSeries, int rsIndex )
  {
    // Sensitivity models get a prefixed chart name, so a parameter's values and its sensitivity
    // never share a chart.
    String chartName = modelSeries.getParamName();
    if( modelSeries.isSensitivity() )
    {
      chartName = "Sensitivity to " + chartName;
    }
    SpectraChartDataModel2D chartModel = new SpectraChartDataModel2D(
                                                                      modelSeries );

    String[] messages = null;
    // check if this chart already exists, if it does, then add the series if
    // compatible.
    if( charts.containsKey( chartName ) )
    {
      Spectra2DChart chart = (Spectra2DChart) charts.get( chartName );
      messages = new String[1];
      if( !chart.addSeriesIfConsistent( chartModel, rsIndex, messages ) )
      {
        inconsistencies.add( messages[0] );
      }
    }
    // none of the charts exist, then create a new chart responding to the
    // given center, a window for this chart, and add it to the data
    // collection.
    else
    {
      Spectra2DChart chart = new Spectra2DChart( chartProperties.copy() );
      charts.put( chartName, chart );
      chart.addSeries( chartModel, rsIndex );

      if( (plotDialog == null) && !mainWindow )
      {
        createPlotDialog();
      }
      if( !mainWindow )
      {
        plotDialog.addChart( chartName, chart
                                           .createLabeledChart( "Comparison Plot for "
                                                                    + chartName
                                                                    + " data" ) );
      }
      else
      {
        measTablePanel.addChart( chartName, chart
                                               .createLabeledChart( chartName
                                                                        + " Plot" ) );
      }
    }
  }

  /**
   * Process the names series as indicated by the process type action and
   * condition, this includes(after plotting) derivative, average chart, data
   * limitation. It is assumed that all series belong to the chart.
   */
  public SpectraDataProcessModel processPlotData( String[] plotNames,
                                                  Spectra2DChart chart,
                                                  int processType,
                                                  Object condition )
  {
    AbstractSpecDataModel primModel = null, secModel = null;
    SpectraDataProcessModel processModel = null;
    // Every named series in the chart must be a SpectraChartDataModel2D, or the casts below throw
    // ClassCastException.
    AbstractSpecDataModel[] models = new AbstractSpecDataModel[] { primModel,
                                                                  secModel };
    // process types 4 and 5 combine the first two series, the result goes to
    // the right axis
    if( (processType == 4)
        || (processType == 5) )
    {
      primModel = ((SpectraChartDataModel2D) chart.getSeries( plotNames[0] ))
                                                                   .getModel();
      secModel = ((SpectraChartDataModel2D) chart.getSeries( plotNames[1] ))
                                                                   .getModel();
      processModel = new SpectraDataProcessModel( primModel, secModel,
                                                  processType );
      processModel.setProcessCondition( condition );
      addModelSeries( processModel, 1 );
    }
    else
    {
      for( int k = 0; k < plotNames.length; k++ )
      {
        AbstractSpecDataModel model = ((SpectraChartDataModel2D) chart
                                                                      .getSeries( plotNames[k] ))
                                                                                  .getModel();
        if( processType == 11 )
        {
          if( model.limitYRange( (Element) condition ) )
          {
            ((SpectraChartDataModel2D) chart.getSeries( plotNames[k] )).fireChange();
          }
        }
        else if( processType == 10 )
        {
          // secModel is still null in this branch, so type 10 is built from one model, like the
          // default case.
          processModel = new SpectraDataProcessModel( model, secModel,
                                                      processType );
          processModel.setProcessCondition( condition );
          addModelSeries( processModel, 0 );
        }
        else
        {
          processModel = new SpectraDataProcessModel( model, null, processType );
          processModel.setProcessCondition( condition );
          addModelSeries( processModel, 0 );
        }
      }
      chart.updateChart();
    }
    // Returns the last process model created. This is null for type 11, for an empty name list, or
    // when only the type 4/5 branch is skipped by empty input.
    return processModel;
  }

  /*
   * ******************************************************************
   * 
   * ADD SPECTRA TO THE CHARTS
   *  
   */

  /**
   * Tells if the set of specified parameters contains the polarization label
   * or parameters of type -1.
   */
  private boolean hasAnyParameter( Collection parameters )
  {
    boolean ret = false;
    // True when the polarization label or any parameter of type -1 is selected.
    if( parameters.contains( ElliDerivConstants.POLARIZATION_LBL )
        || ElliDerivConstants.specHasMatchedParameters( parameters,
                                                        -1 ) )
    {
      ret = true;
    }
    return ret;
  }

  /**
   * Tells if the set of specified parameters has parameters of type 2.
   */
  private boolean hasType2Parameters( Collection parameters )
  {
    boolean ret = false;
    if( ElliDerivConstants.specHasMatchedParameters( parameters,
                                                     2 ) )
    {
      ret = true;
    }
    return ret;
  }

  /**
   * Add a spectrum with the desired unit, digit, parameters, signString, and
   * series type index. The spectrum type (0 to 3) selects which of the
   * parameters are added.
   */
  private void addSpectrumModels( ElliSpectrum spectrum, int yAxisUnit,
                                  int digit, boolean isSensitivity,
                                  int seriesIndex, String signString,
                                  Collection parameters, int spectrumType )
  {
    // Every model is added to chart axis 0. seriesIndex only goes into the model itself. Types
    // other than 0 to 3 add nothing.
    SpectraDataModel dataModel = null;
    switch( spectrumType )
    {
      case 0 :
        for( Iterator iter = parameters.iterator(); iter.hasNext(); )
        {
          String paramKey = (String) iter.next();
          if( paramKey.equals( ElliDerivConstants.POLARIZATION_LBL )
              || ElliDerivConstants.parameterOfType( paramKey,
                                                     -1 ) )
          {
            dataModel = new SpectraDataModel( spectrum, paramKey,
                                                      yAxisUnit, digit,
                                                      isSensitivity,
                                                      seriesIndex, signString );
            dataModel.setSpecName( signString );
            addModelSeries( dataModel, 0 );
          }
        }
        break;

      case 1 :
        // add only Nr
        if( parameters.contains( ElliDerivConstants.NR_LBL ) )
        {
          dataModel = new SpectraDataModel( spectrum,
                                                    ElliDerivConstants.NR_LBL,
                                                    yAxisUnit, digit,
                                                    isSensitivity, seriesIndex,
                                                    signString );
          dataModel.setSpecName( signString );
          addModelSeries( dataModel, 0 );
        }
        break;

      case 2 :
        // add e's, rectangular, polar, rt/rs
        for( Iterator iter = parameters.iterator(); iter.hasNext(); )
        {
          String paramKey = (String) iter.next();
          if( ElliDerivConstants.parameterOfType( paramKey,
                                                  2 ) )
          {
            // A spectrum contributes either only the NT parameter, when its value type is NT, or
            // every other type-2 parameter, when it is not.
            if( paramKey.equals( ElliDerivConstants.NT_LBL )
                && spectrum.m_valueType.equals( ElliDerivConstants.NT_LBL ) )
            {
              dataModel = new SpectraDataModel( spectrum, paramKey,
                                                        yAxisUnit, digit,
                                                        isSensitivity,
                                                        seriesIndex,
                                                        signString );
              dataModel.setSpecName( signString );
              addModelSeries( dataModel, 0 );
            }
            else if( !paramKey.equals( ElliDerivConstants.NT_LBL )
                     && !spectrum.m_valueType
                                   .equals( ElliDerivConstants.NT_LBL ) )
            {
              dataModel = new SpectraDataModel( spectrum, paramKey,
                                                        yAxisUnit, digit,
                                                        isSensitivity,
                                                        seriesIndex,
                                                        signString );
              dataModel.setSpecName( signString );
              addModelSeries( dataModel, 0 );
            }
          }
        }
        break;

      case 3 :
        // add ap,as
        for( Iterator iter = parameters.iterator(); iter.hasNext(); )
        {
          String paramKey = (String) iter.next();
          if( ElliDerivConstants.parameterOfType( paramKey,
                                                  3 ) )
          {
            // Each of NA, AP and AS is added only from a spectrum of the matching value type; A is
            // accepted with AP spectra.
            if( paramKey.equals( ElliDerivConstants.NA_LBL )
                && spectrum.m_valueType.equals( ElliDerivConstants.NA_LBL ) )
            {
              dataModel = new SpectraDataModel( spectrum, paramKey,
                                                        yAxisUnit, digit,
                                                        isSensitivity,
                                                        seriesIndex,
                                                        signString );
              dataModel.setSpecName( signString );
              addModelSeries( dataModel, 0 );
            }
            else if( (paramKey.equals( ElliDerivConstants.AP_LBL ) || paramKey
                                      .equals( ElliDerivConstants.A_LBL ))
                     && spectrum.m_valueType.equals( ElliDerivConstants.AP_LBL ) )
            { // AP is defined by A
              dataModel = new SpectraDataModel( spectrum, paramKey,
                                                        yAxisUnit, digit,
                                                        isSensitivity,
                                                        seriesIndex,
                                                        signString );
              dataModel.setSpecName( signString );
              addModelSeries( dataModel, 0 );
            }
            else if( paramKey.equals( ElliDerivConstants.AS_LBL )
                     && spectrum.m_valueType.equals( ElliDerivConstants.AS_LBL ) )
            {
              dataModel = new SpectraDataModel( spectrum, paramKey,
                                                        yAxisUnit, digit,
                                                        isSensitivity,
                                                        seriesIndex,
                                                        signString );
              dataModel.setSpecName( signString );
              addModelSeries( dataModel, 0 );
            }
          }
        }
        break;

      default :
        break;
    }
  }

  /**
   * Creates the proper models to represent the spectrum signature: ell +(Nr +
   * deriv from ph, pr) considering that some errors might come up depending on
   * the input data.
   */
  private void addSpectraSet( Cache.SpectraSet spectraSet, String signString )
  {
    // Keys "0" and "1" hold a single ElliSpectrum, while "2" and "3" hold arrays. An array must be
    // present whenever a matching parameter is selected; only its null entries are skipped.
    HashMap spectra = spectraSet.getSpectra();
    Collection selected = ElliDerivConstants
                                            .convertParameters( spectraSet.getSelected() );
    if( hasAnyParameter( selected ) )
    {
      ElliSpectrum spectrum = (ElliSpectrum) spectra
                                                    .get( "0" );
      if( spectrum != null )
      {
        addSpectrumModels( spectrum,
                           spectraSet.getUnit(),
                           spectraSet.getDigit(),
                           spectraSet.isSensitivity(),
                           0,
                           signString,
                           selected,
                           0 );
      }
    }
    if( selected.contains( ElliDerivConstants.NR_LBL ) )
    {
      ElliSpectrum spectrum = (ElliSpectrum) spectra
                                                    .get( "1" );
      if( spectrum != null )
      {
        addSpectrumModels( spectrum,
                           spectraSet.getUnit(),
                           spectraSet.getDigit(),
                           spectraSet.isSensitivity(),
                           0,
                           signString,
                           selected,
                           1 );
      }
    }
    if( hasType2Parameters( selected ) )
    {
      ElliSpectrum[] nrSpectra = (ElliSpectrum[]) spectra
                                                         .get( "2" );
      for( int k = 0; k < nrSpectra.length; k++ )
      {
        if( nrSpectra[k] != null )
        {
          addSpectrumModels( nrSpectra[k],
                             spectraSet.getUnit(),
                             spectraSet.getDigit(),
                             spectraSet.isSensitivity(),
                             0, signString,
                             selected,
                             2 );
        }
      }
    }
    if( ElliDerivConstants.specHasMatchedParameters( selected,
                                                     3 ) )
    {
      ElliSpectrum[] compareSpectra = (ElliSpectrum[]) spectra
                                                              .get( "3" );
      for( int k = 0; k < compareSpectra.length; k++ )
      {
        if( compareSpectra[k] != null )
        {
          addSpectrumModels( compareSpectra[k],
                             spectraSet.getUnit(),
                             spectraSet.getDigit(),
                             spectraSet.isSensitivity(),
                             0,
                             signString,
                             selected,
                             3 );
        }
      }
    }
  }

  /**
   * Adds all spectra from the list, it assumes that all selected parameters
   * match its content.
   */
  private void addSpectraList( ArrayList spectraList, String signString,
                               int spectrumType, int axisLocation )
  {
    for( int k = 0; k < spectraList.size(); k++ )
    {
      ElliSpectrum spectrum = (ElliSpectrum) spectraList.get( k );
      // Each spectrum uses its own selected parameters, not a set passed by the caller.
      Vector selected = spectrum.getSelectParam();
      // The second element returned by checkVariableName is the axis id, and both the default unit
      // and the digit count are derived from it.
      String[] chainData = VariableUtil.checkVariableName( spectrum.m_type );
      String axisId = chainData[1];
      int defaultAxis = VariableUtil.getDefaultVarUnit( axisId );
      int digit = UtilsLeo.getSignDigit( axisId, defaultAxis );
      addSpectrumModels( spectrum, defaultAxis, digit,
                         spectrum.isSensitivity,
                         axisLocation, signString,
                         selected, spectrumType );
    }
  }

  /**
   * Adds all spectra from the map that match the collection of parameters. The
   * map contains classified spectra keyed by type "0" to "3".
   */
  private void addMappedSpectra( Map spectra, ArrayList parameters,
                                 String signString, int axisLocation ) 
  {
    // add all type 0 spectra
    if( hasAnyParameter( parameters ) )
    {
      // The list under each key must exist whenever a matching parameter is present.
      ArrayList ellRecord = (ArrayList) spectra.get( "0" );
      addSpectraList( ellRecord, signString, 0,
                      axisLocation );
    }
    // add all nr spectra
    if( parameters.contains( ElliDerivConstants.NR_LBL ) )
    {
      ArrayList ellRecord = (ArrayList) spectra
                                                .get( "1" );
      addSpectraList( ellRecord, signString, 1,
                      axisLocation );
    }

    // add type 2 spectra
    if( hasType2Parameters( parameters ) )
    {
      ArrayList ellRefRecord = (ArrayList) spectra.get( "2" );
      addSpectraList( ellRefRecord, signString,
                      2, axisLocation );
    }
    // add type 3 spectra
    if( ElliDerivConstants.specHasMatchedParameters( parameters,
                                                     3 ) )
    {
      ArrayList nrRefRecord = (ArrayList) spectra
                                                 .get( "3" );
      addSpectraList( nrRefRecord, signString,
                      3, axisLocation );
    }
  }

  /**
   * Show the inconsistencie messages based on the inconsistencies collection.
   */
  private void showInconsistencies()
  {
    if( inconsistencies.isEmpty() )
    {
      return;
    }
    // Three header lines come before the details, e.g. two inconsistencies give a five-line
    // message.
    String[] messages = new String[inconsistencies.size() + 3];
    messages[0] = "Some of the spectra was inconsistent with the displayed data";
    messages[1] = "And could not be added to the charts. Please correct and try again";
    messages[2] = "Following are the details of the problem";
    String[] inconsistenciesText = new String[inconsistencies.size()];
    inconsistencies.toArray( inconsistenciesText );
    System.arraycopy( inconsistenciesText, 0, messages, 3,
                      inconsistenciesText.length );
    Handler.instance().popMessage( messages, "Data inconsistency",
                                   "warning" );
    // Clearing after display means each inconsistency is shown once and does not block later
    // merges.
    inconsistencies.clear();
  }

  /**
   * Add the ellipsometric/reflectometric data to the existing set of charts.
   * signature is a simple name to identify long (plot title), short (axis and
   * munu label), or any description of the spectra. signature+unit+spectra
   * type identify the record. some of the records could be NULL.
   */
  public void addCompareSpectra( Object spectra, String signature, int spectrumType )
  {
    // The object is registered under its signature before any processing, even if the batch case
    // returns early. A repeated signature replaces the earlier entry.
    compareSpectra.put( signature, spectra );

    switch( spectrumType )
    {
      // The runtime type of spectra must match spectrumType, or the cast throws
      // ClassCastException.
      case SIMULATION :
        Cache.SpectraSet spectraSet = (Cache.SpectraSet) spectra;
        addSpectraSet( spectraSet, signature );
        break;

      case MEASUREMENT :
        ElliSpectrum[] spectrumList = (ElliSpectrum[]) spectra;
        ArrayList mesReference = new ArrayList();
        Map spectraMap = Sorter.mapSpecData( spectrumList, mesReference );
        // Measured data is passed with location 2 and calculated data with location 1, so the two
        // sets can be told apart on the same charts.
        addMappedSpectra( spectraMap, mesReference, signature,
                          2 );
        break;

      case CALCULATION :
        ElliSpectrum[] measspectrumList = ((Cache.ResultsSet) spectra).getMeasdata();
        ArrayList measMesReference = new ArrayList();
        Map measspectraMap = Sorter
                                   .mapSpecData( measspectrumList,
                                                 measMesReference );
        addMappedSpectra( measspectraMap, measMesReference, signature,
                          2 );

        ElliSpectrum[] calcspectrumList = ((Cache.ResultsSet) spectra)
                                                                .getCalculatedSpectra();
        ArrayList calMesReference = new ArrayList();
        Map calspectraMap = Sorter
                                  .mapSpecData( calcspectrumList,
                                                calMesReference );
        addMappedSpectra( calspectraMap, calMesReference, signature,
                          1 );
        break;

      case BATCH_CALCULATION :
        Statistics record = (Statistics) spectra;
        Vector recordList = record.getRecords(); // all records 
        if( recordList.isEmpty() )
        {
          return;
        }
        Vector vectorList = null;
        if( recordList.size() > 1 )
        {
          // display a diaog let the user select one.
          String[] list = new String[recordList.size()];
          for( int k = 0; k < list.length; k++ )
          {
            Vector singleSpecRecord = (Vector) recordList.get( k );
            Statistics.Record stRecord = (Statistics.Record) singleSpecRecord
                                                                             .get( 0 );
            // Each record is labelled by its first entry as measurement name "_" filmstack name.
            list[k] = stRecord.m_measName + "_" + stRecord.m_flmName;
          }
          String[] msg = new String[2];
          msg[0] = "There are several measurements/filmstacks associated with the record";
          msg[1] = "Please select one measurement";
          String selectedMeasTitle = Handler.instance()
                                            .popInputSelectDialog( msg,
                                                                   "Measurement sequence selection",
                                                                   list,
                                                                   list[0] );
          // Cancelling the selection adds nothing, and pending inconsistencies are not shown.
          if( selectedMeasTitle == null )
          {
            return;
          }
          int index = UtilsLeo.containString( list, selectedMeasTitle );
          vectorList = (Vector) recordList.get( index );
        }
        else
        {
          vectorList = (Vector) recordList.get( 0 );
        }
        // at this point -> vectorList: contains the vector that will be used to extract
        // the information.
        if( vectorList != null )
        {
          // add one chart series per parameter of the first record
          Statistics.Record stRecord = (Statistics.Record) vectorList.get( 0 );
          // One chart is made per parameter name of the first record. Each model reads parameter k
          // from every record in vectorList.
          Vector params = stRecord.m_param;
          int size = params.size();
          Parameter parameter = null;
          for( int k = 0; k < size; k++ )
          {
            parameter = (Parameter) params.get( k );
            String pName = parameter.getName();

            addSeriesToChart( new CalcParameterBatchChartModel( vectorList, k,
                                                                signature ),
                              pName, 0 );
          }
        }
        break;

      case CALIBRATION :
        List list = (List) spectra;

        // Both models use the same list: the one named after the signature goes on axis 0 and the
        // "Counts" one on axis 1.
        AbstractSpecDataModel aux1 = new CalibrationSpecDataModel(
                                                                   (List) spectra,
                                                                   "Counts" );
        aux1.setSpecName( aux1.getShortSignature() ); // put a name.

        AbstractSpecDataModel auxModel = new CalibrationSpecDataModel(
                                                                       (List) spectra,
                                                                       signature );
        auxModel.setSpecName( auxModel.getShortSignature() );

        addModelSeries( auxModel, 0 );
        addModelSeries( aux1, 1 );

        break;

      default :
        break;
    }

    // Messages collected while adding this data are shown once, together, at the end.
    if( !inconsistencies.isEmpty() )
    {
      showInconsistencies();
    }
  }

  /**
   * Removes the signature from the list of compareSpectra in case it is used.
   */
  public void removeCompareSpectra( String signature )
  {
    compareSpectra.remove( signature );
  }

  /*
   * ******************************************************************
   * 
   * DIALOG METHODS
   *  
   */

  /**
   * Creates the compare charts dialog and its properties. This method assumes
   * chart elements contain data.
   */
  private void createPlotDialog()
  {
    plotDialog = new CompareDataPlotDialog();
    plotDialog.setVisible( true );
  }

  /**
   * If exists, brings to front the compare plot dialog.
   */
  public void plotToFront()
  {
    if( (plotDialog != null) && plotDialog.isDisplayable() )
    {
      plotDialog.toFront();
    }
  }

  /**
   * Closes the compare plot dialog and clears the chart data.
   */
  public void closePlotDialog()
  {
    if( plotDialog == null )
    {
      return;
    }
    // The dialog is hidden before the data panel's selections are cleared, then disposed.
    // plotDialog is set to null so the next new chart creates a fresh dialog.
    plotDialog.setVisible( false );
    if( dataPanel != null )
    {
      dataPanel.removeAllSelected();
    }
    plotDialog.dispose();
    plotDialog = null;
    // Closing the dialog also forgets all charts and compared spectra. Anything added later starts
    // from empty.
    charts.clear();
    compareSpectra.clear();
    // data center
    if( (dataCenterDialog != null) && dataCenterDialog.isDisplayable() )
    {
      dataCenterDialog.toFront();
    }
  }

  /**
   * Starts the compare data center dialog. This one is used to append
   * different types of data (loaded from file, simulations or
   * calculations/measurements).
   */
  public void startCompareDataCenter()
  {
    // Forces dialog mode, which clears existing charts if the main window mode was active.
    setMainWindowVersion( false );
    // Non-modal, so other windows stay usable. Each call creates a new dialog and panel and
    // replaces the references to the old ones.
    dataCenterDialog = new JDialog( UtilsLeo.getFrame(), false );
    calculationsPanel = null;
    dataCenterDialog.setTitle( "Compare Data Center" );
    dataCenterDialog.getContentPane().setLayout( new BorderLayout() );
    dataPanel = new CompareDataPanel();
    dataCenterDialog.getContentPane().add( dataPanel, BorderLayout.CENTER );
    dataCenterDialog.pack();
    UtilsLeo.centerDialog( dataCenterDialog );
    dataCenterDialog.setVisible( true );
  }

  /**
   * Call from outside the control to start the cached calculation panel inside
   * the compare data dialog. So far only one cached calculation is allowed at
   * a given time. name is a valid spectra name (cached calculation name)
   */
  public void showCalculationData( String name )
  {
    // Requires the data center dialog to exist. The panel is added once at the bottom, and later
    // calls only replace its data.
    if( calculationsPanel == null )
    {
      calculationsPanel = new CachedCalculationsPanel();
      dataCenterDialog.getContentPane().add( calculationsPanel,
                                             BorderLayout.SOUTH );
      dataCenterDialog.pack();
      UtilsLeo.centerDialog( dataCenterDialog );
    }
    // A null name only makes sure the panel is shown.
    if( name != null )
    {
      Cache.ResultsSet result = (Cache.ResultsSet) CacheMgr.instance().getCurrentCache()
                                                                             .getRecord( Cache.CALCULATION,
                                                                                         name );
      calculationsPanel.setData( result );
    }
  }

  /**
   * Remove from the compare data calculation the cached calculation panel.
   */
  public void removeCalculationPanel()
  {
    if( calculationsPanel != null )
    {
      dataCenterDialog.getContentPane().remove( calculationsPanel );
      dataCenterDialog.pack();
      UtilsLeo.centerDialog( dataCenterDialog );
      // Reset so the next showCalculationData call creates and adds a new panel.
      calculationsPanel = null;
    }
  }

  /**
   * Hides and disposes the compare data center dialog.
   */
  public void closeCompareDataCenter()
  {
    if( dataCenterDialog != null )
    {
      dataCenterDialog.setVisible( false );
      // The reference is kept after dispose. plotToFront and closePlotDialog then skip it through
      // their isDisplayable checks.
      if( dataCenterDialog.isDisplayable() )
      {
        dataCenterDialog.dispose();
      }
    }
  }

  /**
   * For test applications only.
   */
  public static void main( String[] args )
  {
    // Logging and look and feel are set up before any window is created.
    Handler.instance().configureLog();
    Handler.instance().setLookFeel();
    CompareDataCntl.instance().startCompareDataCenter();
  }

  static Class cntlClass;

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so instance() can
   * resolve the lock object without declaring or catching a checked exception.
   */
  static Class loadClass( String className )
  {
    Class clazz = null;
    try
    {
      clazz = Class.forName( className );
    }
    catch( ClassNotFoundException e )
    {
      throw new NoClassDefFoundError( e.getMessage() );
    }

    return clazz;
  }
}
