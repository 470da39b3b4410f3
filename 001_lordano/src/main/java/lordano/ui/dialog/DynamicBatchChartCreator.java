package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Grid;
import lt.monarch.chart.chart2D.Axis2DY;
import lt.monarch.chart.chart2D.Chart2D;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.chart2D.ScrollableAxis2DX;
import lt.monarch.chart.mapper.MathAxisMapper;
import lt.monarch.chart.mapper.NormalizedMathRange;
import lt.monarch.chart.swing.BoundedRangeModelAdapter;
import lt.monarch.chart.swing.JChartPanel;
import lt.monarch.chart.view.ViewGrid;

import lordano.core.Math.Parameter;
import lordano.ui.controls.DynamicBatchCntl;
import lordano.utils.chart.BatchChartDataModel;
import lordano.utils.chart.IntegerAxisMapper;
import lordano.utils.chart.ScienceSeries;

/**
 * Create and build batch measurement charts
 * 
 */
public class DynamicBatchChartCreator {

    /**
     * Keeps one X mapper, Y mapper, data model and scroll model per chart, all stored at the same
     * index.
     */
    private IntegerAxisMapper[] xMappers;//stores X-axis mapper to support dynamic data samples
    private MathAxisMapper[] yMappers;
    private BatchChartDataModel[] dataModels;
    BoundedRangeModelAdapter[] scrollModels;// Needed to work with scrollbar

    /**
     * Create data models for doing dynamic charts
     */
    DynamicBatchChartCreator(int s) {
        // s is the number of charts. Every index passed to createChartPanel or addSample must be
        // below s, and createChartPanel must run for an index before addSample uses it.
        this.yMappers = new MathAxisMapper[s];
        this.dataModels = new BatchChartDataModel[s];
        this.xMappers = new IntegerAxisMapper[s];
        this.scrollModels = new BoundedRangeModelAdapter[s];
    }

    /**
     * Build a new container with a JChartPanel in order to use it as the
     * BatchMeasurementsPanel chart
     * @return a JPanel
     */
    JPanel createChartPanel(int index, Parameter param) {
        JPanel p = new JPanel();
        ViewGrid grid = new ViewGrid(1, 1);
        p.setLayout(new BorderLayout());
        p.add(new JChartPanel(grid));

        yMappers[index] = new MathAxisMapper();
        //initialize axis mappers Y, X
        double value = param.getDisplayValueNumber();
        // Starts the Y axis as a narrow band around the current value, e.g. 50 gives 49.5 to 50.5.
        setPaddedRange(value, value, index);
        dataModels[index] = new BatchChartDataModel();
        // Define mapper values
        String[] s = new String[1];
        s[0] = "0";
        // The X axis starts with a single label "0", a 0..500 range and only 0..1 visible,
        // stepping by whole positions.
        xMappers[index] = new IntegerAxisMapper(s, 0.0, 500.0);
        xMappers[index].setVisibleRange(0.0, 1.0);
        ((NormalizedMathRange) xMappers[index].getRange()).setStep(1.0);
        dataModels[index].setMapper(yMappers[index]);
        ScrollableAxis2DX ax = new ScrollableAxis2DX(xMappers[index]);
        Axis2DY ay = new Axis2DY(yMappers[index]);
        Grid grid2 = new Grid(new PlaneMapper2D(), xMappers[index], yMappers[index]);
        //  Y  Axis
        String yTitle = param.getName();
        // The unit is appended only when it is non-empty, e.g. "Temp" and "K" give "Temp[K]".
        if (!param.getUnitLabel().equals("")) {
            yTitle = yTitle + "[" + param.getUnitLabel() + "]";
        }
        ay.setTitle(yTitle);
        ax.setTitle(DynamicBatchCntl.getInstance().getName() + "(Position)");
        ay.setTitlePosition(1);
        ax.setTitlePosition(1);

        // Both series share one model and the same mappers: candleSeries draws red candles and
        // lineSeries a blue line.
        ScienceSeries candleSeries = new ScienceSeries(dataModels[index], xMappers[index], yMappers[index]);
        candleSeries.setCandleColor(Color.red);
        candleSeries.setDrawMode(ScienceSeries.CANDLES);
        ScienceSeries lineSeries = new ScienceSeries(dataModels[index], xMappers[index], yMappers[index]);
        lineSeries.setDrawMode(ScienceSeries.LINE);
        lineSeries.setLineColor(Color.blue);
        Chart2D chart = new Chart2D();
        chart.setObjects(new ChartObject[]{grid2, ax, ay, candleSeries, lineSeries});

        chart.setYAxis(ay);
        chart.setXAxis(ax);

        grid.addView(chart);
        //construct scroll bar
        scrollModels[index] = new BoundedRangeModelAdapter(xMappers[index].getViewRange());
        scrollModels[index].setMaximum(800);
        JScrollBar bar = new JScrollBar(JScrollBar.HORIZONTAL);
        bar.setModel(scrollModels[index]);
        p.add(BorderLayout.SOUTH, bar);

        return p;
    }

    /**
     * Set pading for y-axis when displaying sample values
     * @param min
     * @param max
     */
    private void setPaddedRange(double min, double max, int index) {
        // Widens each end outward by 1% of its magnitude, so -10..10 becomes -10.1..10.1 and
        // 10..20 becomes 9.9..20.2. A zero end moves by a fixed 0.01, so a 0..0 range still gets a
        // width.
        double minimum = min;
        double maximum = max;
        // pad range
        if (minimum < 0) {
            minimum += 0.01 * min;
        } else if (minimum > 0) {
            minimum -= 0.01 * min;
        } else {
            minimum -= 0.01;
        }
        if (maximum < 0) {
            maximum -= 0.01 * max;
        } else if (maximum > 0) {
            maximum += 0.01 * max;
        } else {
            maximum += 0.01;
        }
        yMappers[index].setRange(minimum, maximum);
    }

    /**
     * Add new sample to the model, update Y mapper, and X-axis mapper
     * @param value
     * @param position
     */
    void addSample(Parameter value, int index, int position, String measurement) {
        // The sample is stored before the ranges change. Position 1 resets the Y range to a
        // band padded by 1% around val, e.g. 200 gives 198..202. Later positions widen the range only when
        // the value falls outside it, then recompute steps and remap.
        double val = value.getValue();
        //add new Y value to the model
        dataModels[index].addSequenceElement(value, value.getName(), position);
        if (position == 1) {
            setPaddedRange(val, val, index);
        } else {
            // update range
            NormalizedMathRange range = (NormalizedMathRange) yMappers[index].getRange();
            if (!range.inRange(val)) {
                range.updateRange(val);
                yMappers[index].getRange();
            }
            range.adjustSteps();
            range.adjustRange();
            yMappers[index].updateMapping();
        }
        //update X mapper
        xMappers[index].updateMapper(position, measurement);
    }
}
