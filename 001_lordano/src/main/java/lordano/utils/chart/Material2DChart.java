/*
 * Builds and keeps up to date a Monarch Chart2D that plots the spectra held in per-material arrays
 * of chart data models, stored by material name in chartMap. A constructor seeds the map with one
 * material's models and creates the mappers. createChart or createLabeledChart then builds the
 * axes, series and chart objects, and addSeries adds further materials to the same chart. Every
 * rebuild runs createMappers, setAxis, createSeries and prepareChart in that order, because each
 * step reads the fields the step before it set. The display type (NK, N or K) decides whether a
 * right Y axis exists and which models of each array are drawn; setType retypes the models in
 * place and then rebuilds. Change events from the first model go through onModelChanged, which
 * follows renames and material-type changes, aligns units across materials and rebuilds.
 */
package lordano.utils.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;

import lt.monarch.chart.ChartDataModelChangeEvent;
import lt.monarch.chart.ChartDataModelListener;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Grid;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.SimpleHotSpotMap;
import lt.monarch.chart.chart2D.Axis2DX;
import lt.monarch.chart.chart2D.Axis2DY;
import lt.monarch.chart.chart2D.BoxZoomer;
import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.chart2D.ConnectedSeries;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.chart2D.ScrollableAxis2DX;
import lt.monarch.chart.legend.Legend;
import lt.monarch.chart.mapper.ScrollableMathAxisMapper;
import lt.monarch.chart.marker.DotMarker;
import lt.monarch.chart.marker.SimpleMarkerBase;
import lt.monarch.chart.swing.JChartPanel;
import lt.monarch.chart.view.LabeledChart;
import lt.monarch.chart.view.ToolTipManager;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.AnisotropicMaterial;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Store.DbManager;
import lordano.ui.controls.MaterialLayerCtrl;
import lordano.utils.UtilsLeo;
import lordano.utils.table.MaterialTableModel;

public class Material2DChart {
	
	
	/**
	 * Display types passed to the constructors and to setType: NK draws series on both a left and
	 * a right Y axis, while N and K draw only on the left axis.
	 */
	public static final int NK = 0;
	
	public static final int N = 1;

	public static final int K = 2;
	
	/**
	 * Data modes: the constructor that takes ready models sets ERROR, and in that mode
	 * createModels builds nothing from a table; MATERIAL, the default, lets createModels build
	 * models from a material table.
	 */
	public static final int ERROR = 10;
	
	public static final int MATERIAL = 20;
	
	/**
	 * log4j logger; only computeAxisRange writes to it, at debug level.
	 */
	private static Category logger = Category.getInstance(Material2DChart.class.getName());

	/**
	 * colors, use in series definition
	 */
	protected final static Color[] color_ = {
	    Color.darkGray, 
	    Color.red, 
	    Color.cyan, 
		Color.orange,
	    Color.green,
	    Color.magenta,
	    Color.pink,
	    Color.yellow
	};

	/**
	 * markers, use in series definition
	 */
	protected final static String[] marker_ = {
	    "DotMarker", 
	    "SquareMarker", 
	    "DiamondMarker"
	};

	/**
	 * ConnectedSeries built by the last createSeries call, in the order in which prepareChart adds
	 * them to the chart.
	 */
	private ArrayList series;

	private Axis2DX xAxis;

	private Axis2DY leftYAxis;

	private Axis2DY rightYAxis;

	private Chart2D chart;

	/**
	 * Maps each material name to that material's model array; createModels gives even indices
	 * model type 2 and odd ones type 3, and every range, axis title and series is derived from
	 * these entries.
	 */
	private HashMap chartMap;

	private Legend legend;

	/**
	 * X mapper spanning the union of all materials' wavelength ranges; each createMappers call
	 * replaces it together with both Y mappers.
	 */
	private ScrollableMathAxisMapper xMapper;

	private ScrollableAxisMapper yMapper;
	
	/**
	 * Null unless the display type is NK; setAxis creates a right axis only when this is set.
	 */
	private ScrollableAxisMapper rightYMapper;

	/**
	 * Models of the material this instance was built for, or rebuilt for after a material-type
	 * change; the units of its first element are copied to the other materials.
	 */
	private MaterialTypeChartableModel2D[] chartModels;
	
	private int dataMode = MATERIAL;
	
	private int type = N;
	
	/**
	 * Counts forwarded change events so that the listener can drop one event per cycle; see init.
	 */
	private int updateCount = 0;
	
	/**
	 * Set once prepareChart has added the marker selector and tool tip plugins, so that later
	 * rebuilds don't add them again.
	 */
	private boolean pluginsAdded = false;
	
	/**
	 * @param models :
	 *                    chart data models prepared for plotting the
	 *                    spectra of the optical constants
	 */
	public Material2DChart(MaterialTypeChartableModel2D[] models, int type) {
		// The given models are used as they are; ERROR mode makes later
		// addSeries(MaterialTableModel) calls add nothing.
		this.type = type;
		chartModels = models;
		dataMode = ERROR;
		init();
	}
	
	/**
	 * @param model -
	 *            таблица параметров диэлектрической проницаемости
	 */
	public Material2DChart(MaterialTableModel model, int type) {
		// dataMode is still MATERIAL here, so createModels builds the pair, or the anisotropic
		// set, before init needs chartModels[0].
		this.type = type;
		chartModels = createModels(model);
		init();
	}

	public HashMap getChartMap() {
		return chartMap;
	}
	
	
	/**
	 * Changes the display type by retyping models in place and rebuilding everything. Returns true
	 * when the type is already set or one of the handled transitions applies; for any other value
	 * it returns false and changes nothing.
	 */
	public boolean setType(int type) {
		// do nothing if no changes were made
		if(this.type == type) return true; 
		// NK -> N
		if(this.type == NK && type==N) {			
			this.type = type;
			refresh();			
			return true;
		}
		// NK or N -> K
		if((this.type == NK || this.type==N) && type==K) {			
			// Only even indices are touched: they move to type 3, the type odd entries start with,
			// so the left-axis series in K show what the right axis showed in NK. For a four-model
			// array, indices 0 and 2 become type 3, and 1 and 3 are left alone.
			MaterialTypeChartableModel2D[] models = null;
			this.type = type;
			Collection values = chartMap.values();
			for (Iterator iter = values.iterator(); iter.hasNext();) {
				models = (MaterialTypeChartableModel2D[]) iter.next();
				for (int i = 0; i < models.length; i++) {
					if(UtilsLeo.even(i)) 
						models[i].setType(3);
				}
			}
			refresh();
			return true;
		}

		// K -> N
		if(this.type==K && type==N) {			
			// Reverses the K step: even indices go back to type 2, and odd entries are not
			// touched.
			MaterialTypeChartableModel2D[] models = null;
			this.type = type;
			Collection values = chartMap.values();
			for (Iterator iter = values.iterator(); iter.hasNext();) {
				models = (MaterialTypeChartableModel2D[]) iter.next();
				for (int i = 0; i < models.length; i++) {
					if(UtilsLeo.even(i)) 
						models[i].setType(2);
				}
			}
			refresh();
			return true;
		}
		// N or K -> NK
		if((this.type==N || this.type==K) && type==NK) {			
			MaterialTypeChartableModel2D[] models = null;
			Collection values = chartMap.values();
			this.type = type;
			// the layout is decided by the first entry of the map
			if(((MaterialTypeChartableModel2D[]) values.iterator().next()).length==2) {
				for (Iterator iter = values.iterator(); iter.hasNext();) {
					models = (MaterialTypeChartableModel2D[]) iter.next();
					for (int i = 0; i < models.length; i++) {
						if(UtilsLeo.even(i)) {
							models[i].setType(2);
						} else {
							models[i].setType(3);
						}
					}
				}
			} else {					
				// Otherwise each entry is replaced by a new pair cloned from its first model, so
				// an anisotropic array shrinks to two models; HashMap allows setValue during
				// entrySet iteration. The chartModels field still refers to the old array.
				for (Iterator iter = chartMap.entrySet().iterator(); iter.hasNext();) {
					Map.Entry entry = (Map.Entry) iter.next();
					models = (MaterialTypeChartableModel2D[]) entry.getValue();
					MaterialTypeChartableModel2D[] array = new MaterialTypeChartableModel2D[2];
					// Setting type 2 before cloning means array[0] needs no further retyping, and
					// the copy only has to switch to 3.
					models[0].setType(2);
					array[0] = (MaterialTypeChartableModel2D)models[0].clone();
					MaterialTypeChartableModel2D copy = (MaterialTypeChartableModel2D)models[0].clone();
					copy.setType(3);
					array[1] = copy;
					entry.setValue(array);
				}
			}
			refresh();
			return true;			
		}
		return false;
	}

	/**
	 * Rebuilds mappers, axes, series and chart objects
	 */
	private void refresh() {
		// Unlike updateAxisRange, this also runs onModelChanged, which aligns units, refreshes the
		// legend and rebuilds a second time.
		createMappers();
		setAxis();
		createSeries();
		prepareChart();
		onModelChanged(null);
	}

	/**
	 * @param oldName
	 * @param newName
	 */
	public void updateMaterialNameMap(String oldName, String newName) {
		// HashMap.remove returns null for an unknown oldName, so in that case newName ends up
		// mapped to null.
		chartMap.put(newName, chartMap.remove(oldName));
	}

	/**
	 * Initialize members
	 */
	private void init() {
		// The map must hold an entry before createMappers runs, because getScaledAxisRanges reads
		// the first value without checking.
		chartMap = new HashMap();
		chartMap.put(chartModels[0].getMaterialName(), chartModels);
		createMappers();
		/**
		 * Create chart
		 */
		chart = new Chart2D();
		
		// Only the first model gets a listener. The counter forwards chartModels.length events and
		// swallows the next one while resetting to zero. With two models, events 1 and 2 reach
		// onModelChanged, event 3 is dropped, and event 4 is forwarded again. chartModels is read
		// when each event arrives, so replacing the array changes the cycle length.
		chartModels[0].addListener(new ChartDataModelListener(){
			public void modelChanged(ChartDataModelChangeEvent event) {
					if(updateCount < chartModels.length) {
						onModelChanged(event);
						updateCount++;						
					} else {						
						updateCount = 0;
					}						
			}			
		} );
	}

	/**
	 * Called with an event from the listener, or with null after rebuilds; the event itself is
	 * never read.
	 */
	private void onModelChanged(ChartDataModelChangeEvent chartevent) {
		// check if material type has been changed
		boolean typeChanged = false;
		// Rename and type tracking apply only to a MaterialChartDataModel2D; other model classes
		// go straight to unit alignment.
		if(chartModels[0] instanceof MaterialChartDataModel2D) {
			typeChanged = (chartModels[0].getMaterialType() != ((MaterialChartDataModel2D)chartModels[0]).getOldMaterialType());
			if(typeChanged) { 
				// Create new model 
				String materialName = chartModels[0].getMaterialName();
				// The new models come from the table model of the MaterialLayerCtrl singleton's
				// table, not from the old model. They replace the entry under the current material
				// name before refresh rebuilds the chart.
				chartModels =  createModels((MaterialTableModel)MaterialLayerCtrl.instance().getTable().getModel());
				chartMap.put(materialName, chartModels);
				// Refresh map entries
				refresh();
			}
			// check whether the material name was changed
			MaterialChartDataModel2D currentModel = (MaterialChartDataModel2D)chartModels[0]; 
			String name1 = currentModel.getMaterialName();
			String name2 = currentModel.getOldMaterialName();
			// A rename moves the entry only when the new name isn't already a key, so this step
			// never overwrites an existing entry under that name.
			boolean named = !(name1.equals(name2)) && chartMap.get(name1)==null;
			if(named) {
				updateMaterialNameMap(currentModel.getOldMaterialName(), currentModel.getMaterialName());				
			}			
		}
		// Update domain mapper units to equal current ones
		if(chartMap.size()>1){
			// With more than one material, unit keys "1" and "0" of chartModels[0] are copied to
			// every other entry, so all series share the axes' units; the current material's own
			// entry is skipped by name.
			int wlUnit = chartModels[0].getUnit("1");
			int rangeUnit = chartModels[0].getUnit("0");
			String currentModelName = chartModels[0].getMaterialName();
			Set keys = chartMap.keySet(); 
			for (Iterator iter = keys.iterator(); iter.hasNext();) {
				String modelName = (String) iter.next();
				if(modelName.equals(currentModelName)) continue;
				MaterialTypeChartableModel2D[] models = (MaterialTypeChartableModel2D[])chartMap.get(modelName);
				if(models[0].getUnit("1")!=wlUnit)
					models[0].setUnit(wlUnit, "1");
				if(models[0].getUnit("0")!=rangeUnit)
					models[0].setUnit(rangeUnit, "0");
				// For arrays longer than one, every element is aligned, index 0 included again.
				if(models.length>1) {
					for (int i = 0; i < models.length; i++) {
						if(models[i].getUnit("1")!=wlUnit)
							models[i].setUnit(wlUnit, "1");
						if(models[i].getUnit("0")!=rangeUnit)
							models[i].setUnit(rangeUnit, "0");
					}
					
				}
			}			
		}
		// update axis scaling
		updateAxisRange();
		// update legend
		if(legend == null) return;
		// A legend exists only after createLabeledChart; its entries are rebuilt from the chart so
		// that it lists the series of the latest rebuild.
		this.legend.removeAllEntries();
		this.legend.addEntries(chart.createLegendEntries());
	}

	/**
	 * Prepare models for the Chart2D instance
	 */
	private MaterialTypeChartableModel2D[] createModels(MaterialTableModel model) {
		// Returns null in ERROR mode.
		MaterialChartDataModel2D[] models = null;
		if(dataMode == MATERIAL) {
			Material material = model.getMaterial();
			if(material instanceof AnisotropicMaterial) {			
				// create table as anisotropic
				int size = 2 * (((AnisotropicMaterial) material).getType()+1);
				models = new MaterialChartDataModel2D[size]; 
				for (int i = 0; i < size; i++) {
					models[i] = new MaterialChartDataModel2D(model);
					if(UtilsLeo.even(i)) {
						models[i].setType(2);
						models[i].setIndex(i/2);						
					} else {
						models[i].setType(3);
						models[i].setIndex((i-1)/2);
					}
				}
			} else {
				// create table as isotropic
				models = new MaterialChartDataModel2D[2];
				// Isotropic pair on the same table model: type 2 first, type 3 second, and no
				// index set.
				models[0] = new MaterialChartDataModel2D(model);			
				models[1] = new MaterialChartDataModel2D(model);
				models[0].setType(2);
				models[1].setType(3);				
			}
		}
		return models;
	}

	/**
	 * Creates the axis mappers from the scaled axis ranges
	 */
	private void createMappers() {
		// Ranges come back as [x, left], or as [x, left, right] in NK, so ranges.get(2) below is
		// read only in NK.
		ArrayList ranges = getScaledAxisRanges();
		/**
		 * Creates X - mapper
		 */
		double[] range = (double[]) ranges.get(0);
		xMapper = new ScrollableMathAxisMapper(range[0], range[1]);
		xMapper.getViewRange().setRange(0, 1);
		/**
		 * Creates left Y - mapper
		 */
		range = (double[]) ranges.get(1);
		yMapper = new TFCScrollMathAxisMapper(range[0], range[1]);
		((TFCScrollMathAxisMapper)yMapper).setVisibleRange(range[0], range[1]);
		// Left-axis label precision comes from OptCnst.getSignDigit for "n", in the unit
		// chartModels[0] holds under key "0".
		int unit = chartModels[0].getUnit("0");
		((TFCScrollMathAxisMapper)yMapper).setPrecision(OptCnst.getSignDigit(unit, "n"));
		/**
		 * Creates right Y - mapper
		 */
		if(this.type==NK) {
			range = (double[]) ranges.get(2);
			rightYMapper = new TFCScrollMathAxisMapper(range[0], range[1]);
			// set log scale if needed
			unit = chartModels[1].getUnit("0");
			// Unit code 4 on the second model puts the right mapper on a log scale.
			// computeAxisRange sets the same flag on that model before reading its range.
			if(unit == 4)
				((TFCScrollMathAxisMapper)rightYMapper).setLogScale(true);
			else
				((TFCScrollMathAxisMapper)rightYMapper).setLogScale(false);
			((TFCScrollMathAxisMapper)rightYMapper).setVisibleRange(range[0], range[1]);
			((TFCScrollMathAxisMapper)rightYMapper).setPrecision(OptCnst.getSignDigit(unit, "k"));
		} else {
			rightYMapper = null;
		}
		
	}

	/**
	 *
	 * Create "Chart2D" visual-representation. Creates a given view
	 * 
	 * @param title -
	 *            view title
	 * @return LabeledChart
	 */
	public LabeledChart createLabeledChart(String title) {
		/**
		 * Get chart body
		 */
		Chart2D chart = createChart();
		/**
		 * Creates titled (labeled) view
		 */
		LabeledChart labeledChart = new LabeledChart(chart);
		// The local chart is the same Chart2D instance that the field holds.
		labeledChart.setTitle(title);

		/**
		 * Creates legend and set it as bottom view
		 */
		legend = new Legend(chart);
		// The legend is kept in a field so that onModelChanged can refresh its entries after later
		// rebuilds.
		legend.setMaxColumns(10);
		labeledChart.setBottomView(legend);
		return labeledChart;
	}

	/**
	 * Create "Chart2D" visual - representation. INTERNAL: constructs axis , series
	 * and add to Chart2D instance
	 *  
	 * @return Chart2D
	 */
	public Chart2D createChart() {
		/**
		 * Create axis
		 */
		setAxis();
		/**
		 * Create series
		 */
		createSeries();
		/**
		 * Construct chart's objects
		 */
		prepareChart();
		// Reuses the mappers made by the constructor or the last createMappers call. Each call
		// rebuilds axes and series on the same Chart2D, so every call returns the same object.
		return chart;
	}
	
	/**
	 * @param chartModels - Material data models
	 * @param name - should be the same as material name
	 * @return Chart2D
	 */
	public Chart2D addSeries(MaterialTypeChartableModel2D[] chartModels, String name) {
		// Replaces any existing entry with the same name. The name has to match the material name,
		// because setAxis, renames and unit alignment look entries up by material name.
		chartMap.put(name, chartModels);
		// updateAxisRange rebuilds everything with the new entry's ranges, the next three calls
		// rebuild again on the same mappers, and onModelChanged aligns units and refreshes the
		// legend.
		updateAxisRange();
		setAxis();
		createSeries();
		prepareChart();
		onModelChanged(null);		
		return chart;
	}

	/**
	 * Creates new series by materialModel, and adds it's to exist ArrayList
	 * 
	 * @param materialModel
	 * @return Chart2D 
	 */
	public Chart2D addSeries(MaterialTableModel materialModel) {		
		MaterialTypeChartableModel2D[] models = createModels(materialModel);
		// A chart of given models (ERROR mode) builds none from a table and stays as it is.
		if(models == null) return chart;
		// Keyed by the material's own name, so an entry for a material of the same name is
		// replaced.
		chartMap.put(materialModel.getMaterial().getName(), models);
		updateAxisRange();
		setAxis();
		createSeries();
		prepareChart();
		onModelChanged(null);
		return chart;
	}

	public Chart2D getChart() {
		return chart;
	}

	public int getType() {
		return type;
	}
	
	public MaterialTypeChartableModel2D[] getChartModel() {
		return chartModels;
	}
	
	/**
	 * Rebuilds mappers, axes, series and chart objects
	 */
	public void updateAxisRange() {
		// Mappers must come first: the new axes bind to them, the series bind to the axes, and
		// prepareChart uses both.
		createMappers();
		setAxis();
		createSeries();
		prepareChart();
	}

	/**
	 * Returns minimal and maximal values of axis scales Array(Scaled Axis
	 * Ranges:double[])
	 * 
	 * @return ArrayList
	 */
	private ArrayList getScaledAxisRanges() {
		double[] dataX = null;
		double[] dataYL = null;
		double[] dataYR = null;

		double minXW, maxXW; 
		double minYL, maxYL;
		// The right-axis defaults of 0 and 1 are overwritten in NK and go unused otherwise.
		double minYR = 0, maxYR = 1;

		ArrayList ranges = new ArrayList();
		Collection set = chartMap.values();
		Iterator iterator = set.iterator();
		// The first entry seeds the bounds and later ones can only widen them, so the result spans
		// all materials whatever the HashMap order. An empty chartMap throws
		// NoSuchElementException here.
		MaterialTypeChartableModel2D[] models = (MaterialTypeChartableModel2D[]) iterator.next();
		/**
		 * Compute min/max values
		 */
		dataX = computeWavelengthRange(models);
		minXW = dataX[0];
		maxXW = dataX[1];

		// computeAxisRange has already widened each material's range by a tenth, so the union is
		// taken over widened ranges.
		dataYL = computeAxisRange("left", models);
		minYL = dataYL[0];
		maxYL = dataYL[1];
		if(type==NK) {
			dataYR = computeAxisRange("right", models);
			minYR = dataYR[0];
			maxYR = dataYR[1];
		}				
		
		while (iterator.hasNext()) {
			models = (MaterialTypeChartableModel2D[]) iterator.next();
			
			dataX = computeWavelengthRange(models);			
			if(dataX[0] < minXW) minXW = dataX[0];
			if(dataX[1] > maxXW) maxXW = dataX[1];
			
			dataYL = computeAxisRange("left", models);
			if (dataYL[0] < minYL) minYL = dataYL[0];
			if (dataYL[1] > maxYL) maxYL = dataYL[1];

			if(type==NK) {
				dataYR = computeAxisRange("right", models);
				if (dataYR[0] < minYR) minYR = dataYR[0];
				if (dataYR[1] > maxYR) maxYR = dataYR[1];
			}
			
		}
		/**
		 * Set min/max according to ranges
		 */
		dataX[0] = minXW;
		dataX[1] = maxXW;		
		// Prints the wavelength bounds to standard output on every call.
		System.out.println("Material2DChart:getScaledAxisRanges:: Min Wl= " + dataX[0] +" MaxWl= " + dataX[1]);		
		ranges.add(dataX);
		
		// As with dataX above, the arrays from the last computation serve as result holders and
		// are overwritten with the overall bounds.
		dataYL[0] = minYL;
		dataYL[1] = maxYL;
		ranges.add(dataYL);
		// dataYR is non-null only in NK, so a third range is added only then.
		if(dataYR!= null) {
			dataYR[0] = minYR;
			dataYR[1] = maxYR;
			ranges.add(dataYR);
		}	
		return ranges;
	}

	/**
	 * Returns minimal and maximal optical constant values of the models,
	 * widened by a tenth.
	 * 
	 * @param id
	 *            - axis identifier: "left" or "right"
	 * @param models
	 *            - Chart data models (array)
	 * @return double[]
	 */
	private double[] computeAxisRange(String id, MaterialTypeChartableModel2D[] models) {
		double [] minMax = null;
		if (id.equals("left")) {
			// "left" starts from the first model's range. For a material type other than 0, it
			// widens the range with every later model of the same model type.
			minMax = models[0].getMinMaxOC();
			// if model is anisotropic then compare to all others ref- indices
			if (models[0].getMaterialType() != 0
				&& models.length>1) {
				for (int i=1; i<models.length; i++) {
					if(models[i].getType()==models[0].getType()) {
						double[] next = models[i].getMinMaxOC();
						if(next[0] < minMax[0]) minMax[0] = next[0];
						if(next[1] > minMax[1]) minMax[1] = next[1];
					}
				}				
			}
		} 
		else {
			MaterialTypeChartableModel2D imgModel = null;
			// "right" uses the second model; a one-model array falls back to models[0].
			if (models.length > 1) {
				imgModel = models[1];
				// Unit code 4 sets the model's log-scale flag before its range is read.
				int logScale = imgModel.getUnit("0");
				if (logScale == 4)
					((MaterialChartDataModel2D) imgModel).setLogScale(true);
				else
					((MaterialChartDataModel2D) imgModel).setLogScale(false);
				minMax = imgModel.getMinMaxOC();
				// if model is anisotropic then compare to all others extinction-	indices
				if (models[0].getMaterialType() != 0
					&& models.length>2) {
					for (int i=2; i<models.length; i++) {
						if(models[i].getType()==models[1].getType()) {
							double[] next = models[i].getMinMaxOC();
							if(next[0] < minMax[0]) minMax[0] = next[0];
							if(next[1] > minMax[1]) minMax[1] = next[1];
						}
					}				
				}
			}
			else {
				minMax = models[0].getMinMaxOC();
			}
		}	
		logger.debug("Min= "+minMax[0]+" Max= "+minMax[1]);
		// Widens each bound outward by a tenth of its magnitude: min 2 and max 5 become 1.8 and
		// 5.5, min -2 becomes -2.2, max -5 becomes -4.5, and a zero bound stays where it is. The
		// array from getMinMaxOC is changed in place.
		minMax[1] += Math.abs(minMax[1]) / 10;
		if (minMax[0] >= 0)
			minMax[0] -= minMax[0] / 10;
		else
			minMax[0] += minMax[0] / 10;
		return minMax;
	}
	
	/**
	 * @param models 
	 * @return double[] - min and max values of wavelength for AxisX (lambda)
	 */
	private double[] computeWavelengthRange(MaterialTypeChartableModel2D[] models) {
		// Uses only the first model's wavelength range for the whole material.
		return models[0].getMinMaxWavelength();		
	}
	
	/**
	 * Set axis - This is fill input parameters to each view - axis
	 */
	public void setAxis() {
		// Creates new axis objects on each call, bound to the current mappers, so createMappers
		// must run first whenever the ranges change.
		xAxis = new ScrollableAxis2DX(xMapper);
		leftYAxis = new Axis2DY(yMapper);
		// Titles come from the entry under chartModels[0]'s material name, so that entry must be
		// in the map; its second model supplies the right axis title.
		MaterialTypeChartableModel2D[] models = (MaterialTypeChartableModel2D[])chartMap.get(chartModels[0].getMaterialName()); 
		// Without a right mapper, rightYAxis keeps whatever axis an earlier NK rebuild left in it;
		// only NK paths read it.
		if(rightYMapper != null) {
			rightYAxis = new Axis2DY(rightYMapper);
			rightYAxis.setTitle(models[1].getLabelYL());
			rightYAxis.setTitlePosition(1);
		}
		xAxis.setTitle(models[0].getLabelX());
		leftYAxis.setTitle(models[0].getLabelYL());
		leftYAxis.setTitlePosition(1);
	}

	/**
	 * Create ArrayList - instance's series of Chart2D
	 * 
	 * @return ArrayList 
	 */
	private ArrayList createSeries() {
		ConnectedSeries[] chartSeries = null;
		Collection values = chartMap.values();
		// The initial array size is two per material in NK and one otherwise; arrays of other
		// lengths grow it below. Only the series list is kept.
		if(type==NK) {
			series = new ArrayList(2*values.size());
			chartSeries = new ConnectedSeries[2*values.size()];
		} else {
			series = new ArrayList(values.size());
			chartSeries = new ConnectedSeries[values.size()];
		}
		int counter = 0;
		MaterialTypeChartableModel2D[] models = null; 
		Ring ring = new Ring();
		for (Iterator iter = values.iterator(); iter.hasNext();) {
			models = (MaterialTypeChartableModel2D[]) iter.next();
			// The first model of every entry goes on the left axis. Each series gets a black line
			// and the next marker from a fresh Ring, so marker shapes and colours follow the map's
			// iteration order.
			chartSeries[counter] = new ConnectedSeries(models[0], xAxis, leftYAxis);
			chartSeries[counter].setName(models[0].getSeriesName());			
			chartSeries[counter].setLineColor(Color.black);
			SimpleMarkerBase marker = ring.nextMarker();
			chartSeries[counter].showMarkers(marker);
			series.add(chartSeries[counter]);
			counter++;

			// A two-model array adds its second model on the right axis only in NK; in N and K
			// only the first model is drawn.
			if(models.length==2) {
				if(type==NK) {
					chartSeries[counter] = new ConnectedSeries(models[1], xAxis, rightYAxis);				
					chartSeries[counter].setLineColor(Color.black);
					chartSeries[counter].setName(models[1].getSeriesName());
					marker = ring.nextMarker();
					chartSeries[counter].showMarkers(marker);
					series.add(chartSeries[counter]);
					counter++;					
				} 
			} else 
			{ 
				// In NK every further model is drawn, even indices on the left axis and odd ones
				// on the right, and the array grows by models.length-1 (3 for four models). A
				// one-model array adds nothing here in either mode.
				if(type == NK) { 
					ConnectedSeries[] tmp = new ConnectedSeries[chartSeries.length];
					System.arraycopy(chartSeries, 0, tmp, 0, counter);
					chartSeries = new ConnectedSeries[chartSeries.length+(models.length-1)];
					System.arraycopy(tmp, 0, chartSeries, 0, counter);
					for (int i = 1; i < models.length; i++) {
						if(UtilsLeo.even(i))  
							chartSeries[counter] = new ConnectedSeries(models[i], xAxis, leftYAxis);
						else
							chartSeries[counter] = new ConnectedSeries(models[i], xAxis, rightYAxis);
						chartSeries[counter].setLineColor(Color.black);
						chartSeries[counter].setName(models[i].getSeriesName());
						marker = ring.nextMarker();
						chartSeries[counter].showMarkers(marker);
						series.add(chartSeries[counter]);						
						counter++;					
					}
				} 
				else { // we have to show only one model img or real
					ConnectedSeries[] tmp = new ConnectedSeries[chartSeries.length];
					System.arraycopy(chartSeries, 0, tmp, 0, counter);
					// A growth of (models.length-1)/2 covers the even indices from 2 on: four
					// models add one slot, for index 2.
					chartSeries = new ConnectedSeries[chartSeries.length + ((models.length - 1) / 2)];
					System.arraycopy(tmp, 0, chartSeries, 0, counter);
					for (int i = 1; i < models.length; i++) {
						if(UtilsLeo.even(i)) { 
							chartSeries[counter] = new ConnectedSeries(models[i], xAxis, leftYAxis);							
							chartSeries[counter].setName(models[i].getSeriesName());
							chartSeries[counter].setLineColor(Color.black);
							marker = ring.nextMarker();							
							chartSeries[counter].showMarkers(marker);
							series.add(chartSeries[counter]);
							counter++;
						}
					}					
				}
			}
		}
		return series;
	}
	
	/**
	 * Hands out markers for one createSeries call, cycling through three shapes and eight colours.
	 */
	class Ring extends SeriesRing {
		private int colorIndex = 0;
		private int markerIndex = 0;
		protected Color nextColor() {
			// Advances before reading, so the first colour returned is color_[1] and color_[0]
			// comes up only as the eighth.
			colorIndex += 1;
			if (colorIndex == color_.length)
				colorIndex = 0;
			return color_[colorIndex];
		}
	
		/**
		 * Returns the colour nextColor returned last, so a marker's fill and outline match.
		 */
		protected Color currentColor() {
			if (colorIndex == color_.length)
				colorIndex = 0;
			return color_[colorIndex];
		}
	
		/**
		 * Creates markers
		 * 
		 * @return SimpleMarkerBase
		 */
		protected SimpleMarkerBase nextMarker() {
			// Shape names are resolved by reflection in the lt.monarch.chart.marker package,
			// cycling through the three names. If loading fails, the stack trace is printed and a
			// plain DotMarker with no size or colour set is returned; the colour index doesn't
			// advance, but the shape index does.
			if (markerIndex == marker_.length)
				markerIndex = 0;
			Object marker = new DotMarker();
	
			try {
	
				marker = Class.forName(
					"lt.monarch.chart.marker."
						+ marker_[markerIndex]).newInstance();
				((SimpleMarkerBase) marker).setDotSize(4);
				((SimpleMarkerBase) marker).setFillColor(nextColor());
				((SimpleMarkerBase) marker).setOutlineColor(currentColor());
			} catch (ClassNotFoundException ex) {
				ex.printStackTrace();
			} catch (InstantiationException ex) {
				ex.printStackTrace();
			} catch (IllegalAccessException ex) {
				ex.printStackTrace();
			}
			markerIndex += 1;
			return (SimpleMarkerBase) marker;
		}
	}

	public void prepareChart() {
		// The box zoomer binds to the current axis objects, so each rebuild removes the old one
		// and adds a new one.
		BoxZoomer boxzoomer = new BoxZoomer(xAxis, leftYAxis);
		chart.removeBoxZoomer();
		chart.addPlugin(boxzoomer);
		/**
		 * Create and set chart's objects
		 */
		Grid grid = new Grid(new PlaneMapper2D(), xMapper, yMapper);
		// The slots are the grid, the X axis and the left Y axis, plus a right axis in NK, then
		// all series. For example, NK with two isotropic materials gives 4 + 4 = 8 objects.
		int cnt = 3; 
		if(type==NK) {
			cnt++;			
		}
		ChartObject[] chart2Dobject = new ChartObject[cnt + series.size()];
		chart2Dobject[0] = grid;
		int i = 1;
		chart2Dobject[i++] = xAxis;
		chart2Dobject[i++] = leftYAxis;
		if(type==NK) { 
			chart2Dobject[i++] = rightYAxis;
		}
		/*
		 * Series setting
		 */
		for (int index = 0; index < series.size(); index++) {
			ConnectedSeries sr = (ConnectedSeries) series.get(index);
			chart2Dobject[i++] = sr;
		}

		chart.setObjects(chart2Dobject);
		// The axes are also registered on the chart by role; the right one only in NK.
		chart.setLeftYAxis(leftYAxis);
		chart.setXAxis(xAxis);
		if(type == NK) { 
			chart.setRightYAxis(rightYAxis);
		}		
		// The chart instance persists across rebuilds, so this flag keeps these two plugins from
		// being added twice.
		if(!pluginsAdded) {
			chart.addPlugin(new MarkerSelector());
			chart.addPlugin(new ToolTipManager());
			pluginsAdded = true;
		}
	}
//
// Test 
//
	public static void main(String[] args) {
		// Loads two materials by the names in args[0] and args[1] from the DbManager store and
		// casts them to Tabular. It plots the first in N mode, adds the second and shows the chart
		// in a frame.
		Tabular mat = (Tabular)DbManager.instance().getItem("Material",  args[0]);
		System.out.println("Get Material from the Store");
		Material2DChart chart = new Material2DChart(new MaterialTableModel(mat), N);
		System.out.println("(Instance of the Material2DChart is created ");
		chart.createChart();
		Tabular mat1 = (Tabular)DbManager.instance().getItem("Material",  args[1]);
		Chart2D chart2D = chart.addSeries(new MaterialTableModel(mat1));
		// Builds its own labelled view and legend instead of calling createLabeledChart, so the
		// legend field stays null and onModelChanged skips the legend refresh.
		LabeledChart labeledChart = new LabeledChart(chart2D);
		labeledChart.setTitle("Dispersion Spectrum");
		Legend legend = new Legend(chart2D);
		legend.setMaxColumns(10);
		labeledChart.setBottomView(legend);
		JChartPanel chartPanel = new JChartPanel(labeledChart);
		chartPanel.setHotSpotMap(new SimpleHotSpotMap());
		JFrame frame = new JFrame();
		frame.setSize(new Dimension(600, 400));
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(chartPanel);
		frame.pack();
		frame.show();
		return;
	}

}
