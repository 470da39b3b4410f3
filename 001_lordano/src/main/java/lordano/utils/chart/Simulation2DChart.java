package lordano.utils.chart;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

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
import lt.monarch.chart.view.LabeledChart;
import lt.monarch.chart.view.ToolTipManager;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.utils.table.EvalSpectraTableModel;

/** 
 * Builder of the chart of sensitivity simulation
 * The X Axis is the same for all simulation values
 * depending where they are set, the data y are correlated to the left or right y axis
 * The rule for selecting in which Y axis to put the value is determined 
 * by the parameter type in the ElliDerivConstants class
 */
public class Simulation2DChart
{
	private static Category logger = Category.getInstance("lordano.utils.chart.Simulation2DChart");
	
	private Axis2DX xAxis;

	/*
	 * Left Y Axis
	 */
	private Axis2DY leftYAxis;

	/*
	 * Right Y Axis
     */
	private Axis2DY rightYAxis;

	private Chart2D chart;

	private EvalSpectraTableModel tableModel;

	/*
	 * hashmap containing the left Y data models with keys = param names
	 * These models use the left Y axis to display the series
	 */
	private HashMap leftDataModels;

	/*
	 * hashmap containing the right Y data models with keys = param names
	 * These models use the right Y axis to display the series
	 */
	private HashMap rightDataModels;
	private Legend legend;

	private ScrollableMathAxisMapper xMapper;
	private ScrollableMathAxisMapper leftMapper;
	private ScrollableMathAxisMapper rightMapper;

	/*
	 * Outputs of the simulation
	 */
	private Vector outParamNames;

	/*
	 * table of series to be displayed on the chart
	 */
	private ConnectedSeries[] series;

	//indicates wether the left Y axis has a logarithmic scale or not
	private boolean leftLogScale;

	//indicates wether the right Y axis has a logarithmic scale or not
	private boolean rightLogScale;

	//indicates whether there are series depending on the left Y Axis
	private boolean hasLeftAxis;

	//indicates whether there are series depending on the right Y Axis
	private boolean hasRightAxis;

	//if only one kind of series is provided -> all series are aligned on the left Y Axis
	private boolean sharedModels;

	//indicates whether the marker selector and tooltip manager are already on the chart
	private boolean pluginsAdded;

	/**
	 * Constructor
	 * Note : series not created
	 * The method createChart must be invoked explicitly to build and return the chart
	 *
	 * @param tm - the model where data are retrieved
	 */
	public Simulation2DChart(EvalSpectraTableModel tm)
	{
		super();
		this.tableModel = tm;

		//default : no log Scale
		leftLogScale = false;
		rightLogScale = false;

		initDataModels();

		chart = new Chart2D();
	}

	/**
	 * Create the datamodels :
	 * one per param.
	 * Each data model is responsible of turning table model selected data to displayable values
	 */
	private void initDataModels()
	{

		// Resets the axis flags, log flags and maps so a repeated call starts over.
		leftLogScale = false;
		rightLogScale = false;
		hasLeftAxis = false;
		hasRightAxis = false;
		sharedModels = false;

		String colName = null;
		leftDataModels = new HashMap();
		rightDataModels = new HashMap();
		outParamNames = tableModel.getOutParamNames();

		//models of the series -> one per column
		SimulationChartDataModel2D[] tmpSeries = new SimulationChartDataModel2D[outParamNames.size()];
		int j = 0;

		// Models are keyed by column name, so a repeated name keeps only its last model on that
		// side.
		for (Iterator iter = outParamNames.iterator(); iter.hasNext();)
		{
			colName = (String)iter.next();
			tmpSeries[j] = new SimulationChartDataModel2D(tableModel);
			tmpSeries[j].setDisplayedSeries(tableModel.matchNameToColumn(colName));
			double[] yRange = null;

			//parameters of type 0 or 26 go to the left Y axis, the others to the right one
			if (
				ElliDerivConstants.parameterOfType(colName, 0) || ElliDerivConstants
					.parameterOfType(colName, 26)
			)
			{
				leftDataModels.put(colName, tmpSeries[j]);
				yRange = tmpSeries[j].getMinMaxY();

				if (tmpSeries[j].isLogScale())
					leftLogScale = true;

				hasLeftAxis = true;
			}
			else
			{

				rightDataModels.put(colName, tmpSeries[j]);
				yRange = tmpSeries[j].getMinMaxY();

				if (tmpSeries[j].isLogScale())
					rightLogScale = true;

				hasRightAxis = true;
			}

			j++;
		}

		//special case -> there are no models for left Axis:
		//the right models are displayed on the left Y axis
		if (leftDataModels.isEmpty())
		{
			// The models also remain in rightDataModels, and hasRightAxis false keeps them off the
			// right axis. After this, hasLeftAxis is always true, even with no parameters, so a
			// left Y axis is always built.
			leftDataModels.putAll(rightDataModels);
			hasLeftAxis = true;
			hasRightAxis = false;

			sharedModels = true; //special state indicating that right Y is not relevant
			//if data were logarithmic -> left Y is ! no right Y
			if (rightLogScale)
			{
				leftLogScale = true;
				rightLogScale = false;
			}
		}

		//if a series has a log Scale -> all series' scales of the same axis are log
		if (hasLeftAxis && leftLogScale)
		{
			for (Iterator iter = leftDataModels.values().iterator(); iter.hasNext();)
			{
				((SimulationChartDataModel2D)iter.next()).setLogScale(true);
			}
		}
		if (hasRightAxis && rightLogScale)
		{
			for (Iterator iter = rightDataModels.values().iterator(); iter.hasNext();)
			{
				((SimulationChartDataModel2D)iter.next()).setLogScale(true);
			}
		}
	}

	/**
	 * computes the bounds for the XValues -> take first one and add a marge
	 */
	private double[] computeXRange()
	{

		SimulationChartDataModel2D model = null;
		double[] range = new double[2];
		range[0] = 0.0D;
		range[1] = 0.0D;

		// With no parameters, [0, 0] is returned without widening.
		if (outParamNames.isEmpty())
			return range;

		//take first param
		String p = (String)outParamNames.get(0);

		// All series share one X axis, so the first parameter's model alone sets the range.
		if (leftDataModels.containsKey(p))
		{
			model = (SimulationChartDataModel2D)leftDataModels.get(p);
			range = model.getMinMaxX();
		}
		else if (rightDataModels.containsKey(p))
		{
			model = (SimulationChartDataModel2D)rightDataModels.get(p);
			range = model.getMinMaxX();
		}

		//widens the range : 10% of each bound if both are equal, 2% otherwise
		if (range[0] == range[1])
		{
			// Each bound widens by its own magnitude. For example, [5, 5] becomes [4.5, 5.5],
			// while [0, 0] stays [0, 0].
			range[0] -= (Math.abs(range[0]) / 10);
			range[1] += (Math.abs(range[1]) / 10);
		}
		else
		{
			// For example, [100, 200] becomes [98, 204] and [-10, 10] becomes [-10.2, 10.2].
			range[0] -= (Math.abs(range[0]) / 50);
			range[1] += (Math.abs(range[1]) / 50);
		}

		return range;
	}

	/**
	 * computes the bounds for the YValues
	 * gets the series on the left or right side according to the parameter
	 */
	private double[] computeYRange(String type)
	{
		HashMap hMap = null;
		SimulationChartDataModel2D model = null;
		double[] range = new double[2];
		range[0] = 0.0D;
		range[1] = 0.0D;

		// Any value other than "left" selects the right models.
		if (type.equals("left"))
		{
			hMap = leftDataModels;
		}
		else
		{
			hMap = rightDataModels;
		}

		Collection coll = hMap.values();
		double[] tmpRange = null;
		// The result is the union of the Y ranges of all models on that side; an empty side leaves
		// [0, 0].
		boolean firstTime = true;

		//initialize the max and min of ranges
		for (Iterator iter = coll.iterator(); iter.hasNext();)
		{
			model = (SimulationChartDataModel2D)iter.next();
			tmpRange = model.getMinMaxY();

			if (firstTime)
			{
				range[0] = tmpRange[0];//min
				range[1] = tmpRange[1];//max
				firstTime = false;
			}
			else
			{
				if (tmpRange[0] < range[0])
					range[0] = tmpRange[0];

				if (tmpRange[1] > range[1])
					range[1] = tmpRange[1];
			}
		}

		//widens the range : 10% of each bound if both are equal, 2% otherwise
		if (range[0] == range[1])
		{
			range[0] -= (Math.abs(range[0]) / 10);
			range[1] += (Math.abs(range[1]) / 10);
		}
		else
		{
			range[0] -= (Math.abs(range[0]) / 50);
			range[1] += (Math.abs(range[1]) / 50);
		}

		return range;
	}

	/**
	 * builds the axes with appropriate ranges
	 */
	private void buildAxes()
	{
		// Create an X axis mapper instance and X axis Object ----------------
		double[] rgeArray = computeXRange();
		xMapper = new ScrollableMathAxisMapper(rgeArray[0], rgeArray[1]);
		xMapper.getViewRange().setRange(0, 1);
		xAxis = new ScrollableAxis2DX(xMapper);
		xAxis.setTitle(buildAxisTitle("X"));

		//create the left Y axis Object
		if (hasLeftAxis)
		{
			rgeArray = computeYRange("left");
			leftMapper = new ScrollableMathAxisMapper(rgeArray[0], rgeArray[1]);
			leftMapper.getViewRange().setRange(0., 1.);
			((NormalizedMathRange)leftMapper.getVisibleRange()).setMinimumSteps(10);
			((NormalizedMathRange)leftMapper.getVisibleRange()).adjustSteps();
			leftYAxis = new Axis2DY(leftMapper);
			leftYAxis.setTitle(buildAxisTitle("YL"));
			leftYAxis.setTitlePosition(1);
		}

		//create the right Axis only when we have right models
		if (hasRightAxis)
		{
			rgeArray = computeYRange("right");
			rightMapper = new ScrollableMathAxisMapper(rgeArray[0], rgeArray[1]);
			rightMapper.getViewRange().setRange(0., 1.);
			((NormalizedMathRange)rightMapper.getVisibleRange()).setMinimumSteps(10);
			((NormalizedMathRange)rightMapper.getVisibleRange()).adjustSteps();
			rightYAxis = new Axis2DY(rightMapper);
			rightYAxis.setTitle(buildAxisTitle("YR"));
			rightYAxis.setTitlePosition(1);
		}
	}

	// returns the axis title depending on the type of axis.
	// the Y title is the concatenation of each label serie name (LOG prefix if LogScale) and sensitivity unit (if sensitivity)
	private String buildAxisTitle(String axisType)
	{
		String title = "";
		HashMap hMap;
		String colName = null;
		String tmp = "";
		//get 1st param to init title
		if (!outParamNames.isEmpty())
		{
			if ((colName = (String)outParamNames.get(0)) != null)
			{
				if (axisType.equals("X"))
				{
					if (leftDataModels.containsKey(colName))
						tmp = ((SimulationChartDataModel2D)leftDataModels.get(colName)).getLabelX();
					else
						tmp = ((SimulationChartDataModel2D)rightDataModels.get(colName)).getLabelX();

					title = tmp;
				}
				else
				{
					if (axisType.equals("YL"))
					{
						hMap = leftDataModels;
					}
					else
					{
						hMap = rightDataModels;
					}

					// HashMap key order is unspecified, so the labels need not follow
					// outParamNames order. The trailing ", " is cut at the last comma: labels A
					// and B give "A, B", or "LOG A, B" on a log axis.
					for (Iterator iter = hMap.keySet().iterator(); iter.hasNext();)
					{
						tmp = title;
						colName = (String)iter.next();
						title = tmp + ElliDerivConstants.getMatchingDisplayLabel(colName);
						title = title + ", ";
					}

					int comma = title.lastIndexOf(",");

					if (comma != -1)
					{
						title = title.substring(0, comma);
					}
					//log scale
					if (axisType.equals("YL"))
					{
						if (leftLogScale)
							title = "LOG " + title;
					}
					else
					{
						if (axisType.equals("YR"))
						{
							if (rightLogScale)
							{
								title = "LOG " + title;
							}
						}
					}
					//sensitivity
					if (tableModel.isSensitivity())
						title += tableModel.getSensitivityUnit();
				}
			}
		}
		return title;
	}

	/**
	 * build the series
	 */
	private void buildSeries()
	{
		// With a shared axis only the left map is counted, because the same models also sit in the
		// right map.
		if (hasRightAxis)
			series = new ConnectedSeries[leftDataModels.size() + rightDataModels.size()];
		else
			series = new ConnectedSeries[leftDataModels.size()];

		int k = 0;
		Object dataModel = null;

		// One ring serves both axes, so markers keep advancing from the left series to the right
		// ones. With every line black, the markers are what tell the series apart.
		SeriesRing ring = new SeriesRing();

		//loop thru the left models
		if (hasLeftAxis)
		{
			for (Iterator iter = leftDataModels.values().iterator(); iter.hasNext();)
			{
				dataModel = iter.next();
				series[k] = new ConnectedSeries((SimulationChartDataModel2D)dataModel, xAxis, leftYAxis);

				series[k].setName(((SimulationChartDataModel2D)dataModel).getSeriesName());
				series[k].setLineColor(Color.black);

				series[k].showMarkers(ring.nextMarker());
				k++;
			}
		}

		//loop thru the right models
		if (hasRightAxis)
		{
			for (Iterator iter = rightDataModels.values().iterator(); iter.hasNext();)
			{
				dataModel = iter.next();
				series[k] = new ConnectedSeries((SimulationChartDataModel2D)dataModel, xAxis, rightYAxis);

				series[k].setName(((SimulationChartDataModel2D)dataModel).getSeriesName());
				series[k].setLineColor(Color.black);

				series[k].showMarkers(ring.nextMarker());
				k++;
			}
		}
	}

	/**
	 * Add the different components to the chart object
	 */
	public void prepareChart()
	{
		// Add a Box Zoomer plug-in ---------------------------------------------
		BoxZoomer bz = new BoxZoomer(xAxis, leftYAxis); //same Xaxis -> always mono x axe

		// Removed first so repeated createChart calls do not stack box zoomers. The zoomer, like
		// the grid, follows the left Y axis only.
		chart.removeBoxZoomer();

		chart.addPlugin(bz);

		// Add all chart objects (might be done with an enumeration ... ) ------
		Grid grid = new Grid(new PlaneMapper2D(), xMapper, leftMapper);

		// Layout is grid, X axis, left Y axis, then the optional right Y axis, then the series,
		// matching the indices below.
		int nbObj = 3;
		if (hasRightAxis)
			nbObj++;

		ChartObject[] objects = new ChartObject[nbObj + series.length];

		objects[0] = grid;
		objects[1] = xAxis;
		objects[2] = leftYAxis;

		int tmpIndx = 3;
		if (hasRightAxis)
		{
			objects[3] = rightYAxis;
			chart.setRightYAxis(rightYAxis);
			tmpIndx++;
		}

		for (int i = 0; i < series.length; i++)
		{
			objects[tmpIndx] = series[i];
			tmpIndx++;
		}

		chart.setObjects(objects);
		chart.setLeftYAxis(leftYAxis);
		chart.setXAxis(xAxis);

		if (!pluginsAdded)
		{
			chart.addPlugin(new MarkerSelector());

			chart.addPlugin(new ToolTipManager());
			pluginsAdded = true;
		}
	}

	public Chart2D createChart()
	{
		// Axes come first because the series bind to them. Series come before prepareChart, which
		// sizes the object array from them.
		buildAxes();

		buildSeries();

		prepareChart();

		return chart;
	}

	/**
	 * return a new labeled chart
	 */
	public LabeledChart createLabeledChart(String title)
	{
		createChart();

		LabeledChart clChart = new LabeledChart(chart);

		// In sensitivity mode the given title is replaced.
		if (tableModel.isSensitivity())
			title = "Sensitivity Results ( To " + tableModel.getSensitivityParameter() + ")";

		clChart.setTitle(title);

		// Kept so updateChart can refresh its entries. Until this has run, updateChart leaves the
		// legend alone.
		legend = new Legend(chart);
		legend.setMaxColumns(10);
		clChart.setBottomView(legend);

		return clChart;
	}

	/**
	 * updates the datamodels and replots the chart
	 * also updates the legend object
	 * can be called when chart already exists
	 * 
	 * @param init - true to recreate the datamodels before replotting
	 */
	public void updateChart(boolean init)
	{
		if (init)
		{
			initDataModels();
		}

		java.util.ArrayList allSeries = new java.util.ArrayList();

		if (!leftDataModels.isEmpty())
			allSeries.addAll(leftDataModels.values());

		if (!rightDataModels.isEmpty())
			allSeries.addAll(rightDataModels.values());

		// Models reload their data before createChart, so the axis ranges are computed from the
		// new values.
		for (Iterator iter = allSeries.iterator(); iter.hasNext();)
		{
			//updates the data displayed by each model
			((SimulationChartDataModel2D)iter.next()).updatePlot();
		}

		createChart();

		if (legend != null)
		{
			legend.removeAllEntries();
			legend.addEntries(chart.createLegendEntries());
		}
	}
}
