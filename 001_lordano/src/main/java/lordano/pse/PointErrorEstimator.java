/*
 * Estimates the spread of film-stack parameters at one spectral point by repeating a Marquardt fit
 * a set number of times and storing summary statistics in a shared result vector. setData, or the
 * full constructor, must run before run(). run() borrows a Marquardt and an ElliFitFunc from
 * GenericObjectsPool, rebinds the fit function before each trial, and records each trial's fitted
 * values or their confidence limits in one row. When the wizard's result conditions ask for
 * aggregation, buildCalcResults maps those per-trial columns onto the requested calculated
 * parameters before the ErrorPointStats is written at pointIndex.
 */
package lordano.pse;

import cern.jet.random.AbstractDistribution;

import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliFitFunc;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.MarqControl;
import lordano.core.Math.Marquardt;
import lordano.core.Math.Parameter;
import lordano.utils.GenericObjectsPool;
import lordano.utils.UtilsLeo;

public class PointErrorEstimator implements Runnable {
    
    static Category log = Category.getInstance(PointErrorEstimator.class.getName());
    private SpecData data;
    /**
     * Set from stack.clone() in setData, so the fits work on the clone rather than the caller's
     * reference; cleared at the end of run().
     */
    private FilmStack stack;
    /**
     * Number of repeated fits, and so the row count of every per-trial matrix built here.
     */
    private int trials;
    private AbstractDistribution random;
    /** index of confidential interval */
    private int confidenceIndex;
    /**
     * Slot in results that run() overwrites; the vector must already hold more than this many
     * elements, since setElementAt does not grow it.
     */
    private int pointIndex;
    private Vector results;
    /**
     * These three are built on the first aggregation after setData and reused afterwards;
     * calcValues has trials rows and one column per calculated name.
     */
    String[] calcParamNames;
    String[] fitParamNames;
    double[][] calcValues;
    
    
    /** no-arg constructor  */
    public PointErrorEstimator() {
    }
    /** Constructor */
    public PointErrorEstimator(SpecData data, FilmStack stack, CalcConditions conditions, int pointIndex, Vector place) {
    	setData(data,stack,conditions,pointIndex,place);
    }
     
    
    public void setData(SpecData data, FilmStack stack, CalcConditions conditions, int pointIndex, Vector place){
        this.data = data;
        try {
            this.stack = (FilmStack) stack.clone();
        } catch (CloneNotSupportedException e) {
        }
        trials = conditions.getTrials();
        random = conditions.getRandom();
        confidenceIndex = conditions.getConfidenceIndex();
        estimateType = conditions.getEstimateType();
        results = place;
        this.pointIndex = pointIndex;
        // Clearing the caches makes buildCalcResults rebuild names and matrix for the new stack
        // and conditions.
        calcParamNames = null;
        fitParamNames = null;
        calcValues = null;
    }
    
    /**
     * Read in setData; besides choosing what collectFitResults stores, it decides in
     * computeMaterialErrors whether optical constants or their aggregate errors are derived.
     */
    int estimateType;
    public void run() {
        MarqControl ctrl = new MarqControl();
        
        // The confidence level from the conditions reaches the borrowed Marquardt only through
        // this control object.
        ctrl.setConfLevel(confidenceIndex);
        
        // Both pooled objects are returned under the same keys at the end of run, after all trials
        // are done.
        Marquardt marquardt = (Marquardt)GenericObjectsPool.instance().getObject("0");
        marquardt.setMarqCtrl(ctrl);
        
        Vector places = new Vector(1);
        // The stack's calc parameters fix the column order: column i of every row belongs to
        // places.get(i), and buildCalcResults uses this order for names and weights.
        places.addAll(stack.getCalcParameters ());
        int numPlaces = places.size();
        
        // One row per trial and one column per fit parameter, e.g. 50 trials with 3 parameters
        // give a 50x3 matrix.
        double[][] fitResults = new double[trials][numPlaces];
        
        ElliFitFunc fitFunc = (ElliFitFunc)GenericObjectsPool.instance().getObject("1");
        fitFunc.setData(stack,data.getSyntheticData(),data.getData(),places);
        for (int trial = 0; trial<trials; trial++) {
            // Every later trial rebinds the fit function, so each fit starts with data fetched
            // again from the SpecData object.
            if (trial!=0) fitFunc.setData(stack,data.getSyntheticData(),data.getData(),places);
            collectFitResults ( fitResults, fitFunc,marquardt, trial);
        }
        
        if (PseWizardCntl.instance().getResultConditions().isAggregate()) {
            // Reading calcResults[0] for the column count requires at least one trial.
            double[][] calcResults = buildCalcResults (fitResults, places);
            results.setElementAt(new ErrorPointStats(calcResults, trials, calcResults[0].length ), pointIndex);
        } else {
            results.setElementAt(new ErrorPointStats(fitResults, trials, numPlaces ), pointIndex);
        }
        
        GenericObjectsPool.instance().returnObject(fitFunc,"1");
        GenericObjectsPool.instance().returnObject(marquardt,"0");
        // Dropping data and stack after the pool returns means a second run needs setData first.
        data = null;
        stack = null;
    }
    
    /** Collect results of one fit */
    private void collectFitResults ( double[][] fitResults, ElliFitFunc fitFunc, Marquardt marquardt, int trial) {
        // estimate type 30: the fitted parameters themselves are collected
        if (estimateType==30) {
            marquardt.fitTo(fitFunc);
            double[] params =  marquardt.param();
            int numParam = params.length;
            for (int index=0; index<numParam; index++) {
                fitResults[trial][index] = params[index];
            }
        } else {
            // calcErrors is used here instead of fitTo, and confLimits gives one value per
            // parameter at the level set in run.
            marquardt.calcErrors(fitFunc);
            double[] errors = marquardt.confLimits();
            int numParam = marquardt.numParam();
            String[] paramNames = fitFunc.getParameterNames();
            // if FV -> convert into percent
            for (int index=0; index<numParam; index++) {
                if (paramNames[index].indexOf("fv")!=-1)
                    fitResults[trial][index] = 100.0 * errors[index];
                else
                    fitResults[trial][index] = errors[index];
            }
        }
    }
    
    /**
     * Builds the per-trial matrix of calculated parameters. Each name from the result conditions
     * gets one column, filled by copying a fitted column, evaluating a parametric material's
     * dispersion, or weighting several fitted errors together.
     */
    private double[][] buildCalcResults ( double[][] fitResults, Vector places) {
        int numCalc;
        ResultsConditions rc = PseWizardCntl.instance().getResultConditions();
        
        if (calcParamNames==null || fitParamNames == null ) {
            Set names = rc.getCalcParamNames();
            numCalc = names.size();
            calcValues = new double [trials][numCalc];
            calcParamNames = new String[numCalc];
            // Column order of calcValues follows the iteration order of the set from the result
            // conditions.
            names.toArray(calcParamNames);
            fitParamNames = new String[places.size()];
            for (int i=0; i<places.size(); i++) {
                fitParamNames[i] = ((Parameter)places.get(i)).getName();
            }
        } else {
            numCalc = calcParamNames.length;
        }
        
        for (int calcIdx = 0; calcIdx<numCalc;calcIdx++) {
            String curCalcName = calcParamNames[calcIdx];
            int fitIdx;
            // A calculated name that is also a fitted name is copied straight from its fit column.
            if ((fitIdx=UtilsLeo.containString(fitParamNames,curCalcName))!=-1) {
                copyColumn ( fitResults, calcValues, fitIdx, calcIdx);
            } else {
                int layer = rc.getAggregatedLayer(curCalcName);
                Material material=null;
                // layer -1 is the substrate, layer 1000 the ambient
                if (layer==-1)
                    material = stack.getSubstrate ();
                else if (layer==1000)
                    material = stack.getAmbient();
                else
                    material = stack.getLayer(layer).getMaterial();
                
                ParamMaterialBase pms = null;
                Wavelength wavl = null;
                if (material instanceof ParamMaterialBase) {
                    // Names containing N@ are evaluated through the material's dispersion model at
                    // the wavelength stored for that name.
                    if (curCalcName.indexOf("N@")!=-1) {
                        //DISPERSION FUNCTION
                        String[] nkParamName = rc.getAggregatedNames(curCalcName);
                        int[] fitParamIdx = new int[nkParamName.length];
                        for (int i=0; i<nkParamName.length; i++ ) {
                            fitParamIdx[i] = UtilsLeo.containString(fitParamNames, nkParamName[i]);
                        }
                        wavl = rc.getAggregatedWavelength(curCalcName);
                        int[] calcParamIdxs;
                        // A dielectric fills only the N column; otherwise the K name, made by
                        // replacing every N in the name (e.g. N@500 gives K@500), gets the second
                        // column when it is requested too.
                        if (material.isDielectric()) {
                            calcParamIdxs = new int[1];
                            calcParamIdxs[0] = UtilsLeo.containString(calcParamNames, curCalcName);
                        } else {
                            String nkName = curCalcName.replace('N','K');
                            calcParamIdxs = new int[2];
                            calcParamIdxs[0] = UtilsLeo.containString(calcParamNames, curCalcName);
                            calcParamIdxs[1] = UtilsLeo.containString(calcParamNames, nkName);
                            // If the K name is not requested, the array shrinks to one entry so
                            // computeMaterialErrors writes only the N column.
                            if(calcParamIdxs[1] == -1) {
                                int tmp = calcParamIdxs[0];
                                calcParamIdxs = new int[1];
                                calcParamIdxs[0] = tmp;
                            }                
                        }
                        
                        computeMaterialErrors ( fitResults, calcValues,
                                nkParamName, fitParamIdx, calcParamIdxs, (ParamMaterialBase)material, wavl);
                    } else if (curCalcName.indexOf("K@")==-1) {
                        // AGGREGATED PARAMETER
                        fitIdx = UtilsLeo.containString(calcParamNames, curCalcName);
                        String[] sourceParams = rc.getAggregatedNames(curCalcName);
                        int[] sourceIdx = new int[sourceParams.length];
                        for (int i=0; i<sourceParams.length; i++) {
                            sourceIdx[i] = UtilsLeo.containString(fitParamNames, sourceParams[i]);
                        }
                        computeAggregatedErrors ( fitResults, calcValues,
                                sourceParams, sourceIdx, fitIdx, places);
                    }
                } else if (curCalcName.indexOf("N@")!=-1 && curCalcName.indexOf("K@")!=-1) {
                    // AGGREGATED optical constants
                    String[] sourceParams = rc.getAggregatedNames(curCalcName);
                    // For a non-parametric material, a name holding both N@ and K@ takes its first
                    // source parameter's column unchanged.
                    fitIdx = UtilsLeo.containString(fitParamNames, sourceParams[0]);
                    copyColumn ( fitResults, calcValues, fitIdx, calcIdx);
                } else {
                    // AGGREGATED parameter of a non-parametric material
                    String[] sourceParams = rc.getAggregatedNames(curCalcName);
                    int[] sourceIdx = new int[sourceParams.length];
                    for (int i=0; i<sourceParams.length; i++) {
                        sourceIdx[i] = UtilsLeo.containString(fitParamNames, sourceParams[i]);
                        System.out.println("Name= "+sourceParams[i]+" index= "+sourceIdx[i]);
                    }
                    // As above, fitIdx now holds the calcValues column for this name.
                    fitIdx = UtilsLeo.containString(calcParamNames, curCalcName);
                    computeAggregatedErrors ( fitResults, calcValues,
                            sourceParams, sourceIdx, fitIdx, places);
                }
            }
        }
        return calcValues;
    }
    
    /**
     * Both indices must be valid column positions, while the name lookups that produce them return
     * -1 for an absent name.
     */
    private void copyColumn(double[][] source, double[][] dest, int sindex, int dindex) {
        for (int row = 0; row<trials; row++) {
            dest[row][dindex] = source[row][sindex];
        }
    }
    
    /**
     * For each trial, gathers the named dispersion parameters from their fit columns in
     * nkParamName order, then writes the resulting pair into the N column and, when present, the K
     * column.
     */
    private void computeMaterialErrors ( double[][] fitResults, double[][] calcValues, String[] nkParamName,
            int[] fitParamIdx, int[] calcParamIdxs, ParamMaterialBase material, Wavelength wavl) {
        
        int numPoints = fitParamIdx.length;
        double[] fitResult = new double[numPoints];
        // In the non-30 branch this array is replaced by the one getAggregateError returns; only
        // its first two entries are read.
        double[] optConst = new double[2];
        
        for ( int row = 0; row<trials; row++) {
            for (int col=0; col<numPoints; col++) {
                fitResult[col] = fitResults[row][fitParamIdx[col]];
            }
            if (estimateType==30) {
                OptCnst oc =  material.getOC(nkParamName, fitResult, wavl);
                optConst[0] = oc.getValue1(OptCnst.RI_O);
                optConst[1] = oc.getValue2(OptCnst.RI_O);
            } else {
                optConst = material.getAggregateError(nkParamName, fitResult,wavl, OptCnst.RI_O);
            }
            calcValues[row][calcParamIdxs[0]] = optConst[0];
            // second value only when its column is calculated too
            if (calcParamIdxs.length>1 && calcParamIdxs[1]!=-1) {
                calcValues[row][calcParamIdxs[1]] = optConst[1];
            }
        }
    }
    
    /**
     * Combines the source columns into the calcValues column calcIdx, one trial at a time.
     */
    private void computeAggregatedErrors(double[][] fitResults, double[][] calcValues,
            String[] sourceParams, int[] sourceIdx, int calcIdx, Vector places) {
        
        int numParam= sourceIdx.length;
        double errSum=0;
        
        for (int row = 0; row<trials; row++) {
            // A single source column is copied without weighting.
            if (numParam==1) {
                calcValues[row][calcIdx]=fitResults[row][sourceIdx[0]];
            } else {
                // Several sources give an average of their errors weighted by each parameter's
                // current value, e.g. values 2 and 6 with errors 0.1 and 0.3 give (0.2+1.8)/8 =
                // 0.25; values summing to zero give an infinite or NaN result.
                errSum = 0;
                double sumParam = 0.0;
                double param = 0.0;
                for (int index = 0; index<numParam; index++) {
                    param = ((Parameter)places.get(sourceIdx[index])).getValue();
                    sumParam+=param;
                    errSum+=fitResults[row][sourceIdx[index]]*param;
                }
                errSum/=sumParam;
                calcValues[row][calcIdx] = errSum;
            }
        }
    }
    
}
