/*
 * Collects the table rows that pair a measured spectrum with a film stack, checks and trims them,
 * and runs one Marquardt fit across all of those experiments. setData drives validateSelection,
 * which calls limitWavelengths and then prepareData. This leaves filmStacks, measuredData,
 * dataSets and pointCounts aligned by index, and calculate reads them. calculate starts the solver
 * on its own thread and polls it every half second, showing a progress monitor whose stop button
 * can end the run early. getBestFit then splits the solver's flat best-fit list back into one list
 * per experiment using pointCounts.
 */
package lordano.ui.controls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.MultiFitFunc;
import lordano.core.Ellipsometry.SpectrumWrapper;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.ElliSolver;
import lordano.core.Math.MarqControl;
import lordano.core.Math.Marquardt;
import lordano.core.Math.Parameter;
import lordano.ui.dialog.CalculationMonitor;
import lordano.utils.Handler;
import lordano.utils.ParameterCheck;
import lordano.utils.Sorter;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;
import lordano.utils.table.BatchTableModel;

public class MultiExperimentCntl {
  
  private static Category logger = Category.getInstance(MultiExperimentCntl.class.getName());
  
  private BatchTableModel tableModel;
  /**
   * Grown one entry at a time from null with ArrayUtils.add; entry i always belongs with
   * measuredData entry i.
   */
  private FilmStack[] filmStacks;
  private List measuredData; // list of ElliSpectrum arrays, one per selected row
  private MarqControl control;
  /**
   * Volatile because the monitor's stop listener clears it while calculate's polling loop reads
   * it.
   */
  private volatile boolean running;
  private List[] dataSets; // array of vectors of ElliPt (in form valid for calculation)
  /**
   * One flat list of fitted points for all experiments in order, set only after a successful
   * calculate.
   */
  private List bestFit;
  /**
   * Point count of each data set in dataSets order; getBestFit uses it to find where each
   * experiment's points start in bestFit.
   */
  private int[] pointCounts;
  
  /**
   * The validation result is discarded here; problems are still reported to the user through
   * dialogs.
   */
  public MultiExperimentCntl(BatchTableModel tableModel){
    setData(tableModel);
  }
  /**
   * Leaves every field null, so setData must succeed before calculate or the getters are used.
   */
  public MultiExperimentCntl(){
  }

  public boolean setData(BatchTableModel tableModel){
    this.tableModel = tableModel;
    return validateSelection();
  }
  
  /**
   * Column 2 holds the SpectrumWrapper and column 3 the FilmStack. A row is skipped when either is
   * missing or the stack has no calculation parameters.
   */
  private boolean validateSelection(){
    boolean answer = true;
    if( tableModel != null){
      int[] rowsSelected = tableModel.getSelectedRows();
      if(rowsSelected == null){
        String msg[] = {"No Filmstack - Measured Data pairs are selected", "Please select Table rows with data to be used and try again"};
        Handler.instance().popMessage(msg, "No data selected", "warning");
        return false;
      }else {
        measuredData = new ArrayList();
        // Reset so ArrayUtils.add builds a fresh array in step with the new measuredData list.
        filmStacks = null;
        for( int i=0; i< rowsSelected.length; i++){
          SpectrumWrapper wrap = (SpectrumWrapper)tableModel.getElementAt(rowsSelected[i],2);
          if( wrap != null ){
            FilmStack stack = (FilmStack)tableModel.getElementAt(rowsSelected[i],3);
            if( stack != null && stack.hasCalcParameters() ){
              ElliSpectrum[] spec = wrap.getSpec();
              for( int j=0; j<spec.length; j++)
                spec[j].getAttributes().setValue(wrap.getName(), 6);
              measuredData.add(spec);
              filmStacks = (FilmStack[])ArrayUtils.add(filmStacks, stack);
            }
          }
        }
        if( measuredData.isEmpty()){
          String msg[] = {"No valid Filmstack->Measured Data pairs were found selected", "Please check that Filmstack has calculated parameters, corresponding",
                          "Table row is selected and both Measured Data and Filmstack are present"};
          Handler.instance().popMessage(msg, "No Valid Data", "warning");
          return false;
        }
        // limitWavelengths runs first in every case. The warning appears only when every pair was
        // dropped; if some pairs survive, the method carries on without a message.
        if( ! limitWavelengths() && measuredData.isEmpty()){
          String msg[] = {"There is a mismatch between measured data and filmstack", "Filmstack parameters are not defined for the measured wavelength(s)","Please check the Measured data and corresponding filmstacks"};
          Handler.instance().popMessage(msg, "Wavelength mismatch", "warning");
          return false;
        }
      }
      // A failure here, including the user cancelling in checkParameters, shows the exception text
      // and returns false.
      try {
        prepareData();
      }catch(LordaNoException ex){
        Handler.instance().popMessage(ex.getMessageDescription(), "Data check failed", "error");
        answer = false;
      }
    }else {
      logger.error("MatchTable model=null: Internal problem- this should never happened");
      answer = false;
    }
    return answer;
  }
  
  /**
   * Clips each stack's spectra to that stack's scaled wavelength range. Spectra of type
   * "Wavelength" are trimmed in place. Fixed-wavelength spectra are kept only when min <= value <=
   * max: with bounds 400 and 800, values 400 and 800 stay and 399 and 801 are removed. Returns
   * false if any pair lost all its spectra.
   */
  private boolean limitWavelengths(){
    boolean ret = true;
    ElliSpectrum spectrum;
    ElliSpectrum[] limited;
    Wavelength minWavelength = null;
    Wavelength maxWavelength = null;
    for( int fs=0; fs<filmStacks.length; fs++){
      filmStacks[fs].scaleWavelengthRange();
      minWavelength = filmStacks[fs].getMinWavelength();
      maxWavelength = filmStacks[fs].getMaxWavelength();
      limited = (ElliSpectrum[])measuredData.get(fs);
      for( int ms=0; ms<limited.length; ms++){
        spectrum = limited[ms];
        if( spectrum.m_type.equals("Wavelength")){
          spectrum.limitVarRangePlus(minWavelength, maxWavelength);
        }else {
          Wavelength value = (Wavelength)spectrum.getFixedVarValue();
          if( value.lessThan(minWavelength) || ! value.lessThanEqual(maxWavelength)){
            // ArrayUtils.remove returns a shorter array, so ms is stepped back so the element that
            // moved into this slot is still checked.
            limited = (ElliSpectrum[])ArrayUtils.remove(limited, ms);
             // data set is removed because is out off limits
            ms--;
          }
        }
      }
      // Dropping the stack and its data together keeps both lists aligned. fs is stepped back
      // because the next pair has moved into this index.
      if( limited == null || limited.length == 0 ){
         measuredData.remove(fs);
         filmStacks = (FilmStack[])ArrayUtils.remove(filmStacks, fs);
         ret = false;
         fs--;
      }else {
         // Stored back because removals produced a new array rather than changing the one in the
         // list.
         measuredData.set(fs, limited);
      }
    }
    return ret;
  }
  
  /**
   * Converts each experiment's spectra to a list of points, hands a sorted copy to
   * checkParameters, and records the point count. It throws when the user declines the parameter
   * correction.
   */
  private void prepareData()throws LordaNoException{
    int ms=0, end;
    dataSets = new Vector[measuredData.size()];
    pointCounts = null;
    for(ms =0; ms<dataSets.length; ms++) {
      dataSets[ms] = ElliSpectrum.convertSpecToData((ElliSpectrum[])measuredData.get(ms));
      end = dataSets[ms].size();
      ElliPt[] dat = new ElliPt[end];
      dataSets[ms].toArray(dat);
      Sorter.sort(dat,0,end);
      if(! (checkParameters(dat, filmStacks[ms]) )){
        throw new LordaNoException("Found some", "Invalid Calculation Parameters", "Optimization Stoped");
      }
      pointCounts = ArrayUtils.add(pointCounts, end);
    }
  }
  
 /**
  * ParameterCheck returns null when the parameters fit the data. Otherwise the user is asked, and
  * only choosing the second option, "Cancel", makes this return false.
  */
 private boolean checkParameters( ElliPt[] dat, FilmStack fs){
    boolean ret = true;
    Vector bad_params;
    ArrayList list = fs.getCalcParameters();
    ParameterCheck pc = new ParameterCheck(list, dat, fs);
    bad_params = pc.checkParamConsistency();
    if( bad_params != null){
      String err = "";
      for( int i=0; i<bad_params.size(); i++)
         err += ((Parameter)bad_params.elementAt(i)).getName() + ",";
      String message[] = {"You have Selected Calculation of the ",
                          "Following Parameters "+err,
                          "No Measured Data is available at specified Wavelengths",
                          "Optical Constant corresponding to the closest measured data",
                          "Will be Selected and Calculated",
                          "Do you Want to Proceed?"};
      String title = "Parameters correction";
      String options[] = {"Continue", "Cancel"};
      int key = Handler.instance().popOptionDialog(message, title, "warning", options, options[0]);
      if( key == 1) ret = false;
    }
    return ret;
 }
 
 /**
  * The index counts surviving pairs after filtering, not table rows.
  */
 public FilmStack getFilmstack(int ix){
   return filmStacks[ix];
 }

 public List getMesData(){
   return measuredData;
 }
 
 /**
  * With a single experiment the whole bestFit is returned as the only entry. Otherwise it is
  * sliced in order: pointCounts {3,2} gives indices 0-2 as the first list and 3-4 as the second.
  */
 public List getBestFit(){
   List ret = new ArrayList();
   if(measuredData.size() == 1){
     ret.add(bestFit);
   }else {
     int offset = 0;
     for(int i=0; i<pointCounts.length; i++){
       List vec = new ArrayList();
       for(int j =0; j<pointCounts[i]; j++){
         vec.add(bestFit.get(j+offset));
       }
       ret.add(vec);
       offset += pointCounts[i];
     }
   }
   return ret;
 }
  
  /**
   * Runs the fit on its own thread and blocks the caller while it polls progress. Returns when the
   * solver finishes or the user stops it, and throws LordaNoException on failure.
   */
  public Marquardt calculate()throws LordaNoException{
    // Must be true before polling starts; only the monitor's stop listener sets it false.
    running = true;
    // Created once and reused, so the function-call limit raised below stays raised for later
    // runs.
    if( control == null){
      control = new MarqControl();
    }
    Marquardt varMarquardt;
    int errStatus;
    try{
      MultiFitFunc mfunc = new MultiFitFunc(filmStacks, dataSets);
      // Integer division keeps at least five function calls per fitted parameter. A limit of 100
      // with 30 parameters gives 100/30 = 3, so the limit becomes 150. Zero parameters would
      // throw, and the generic catch below turns that into a LordaNoException.
      if( control.getMaxFuncCalls()/mfunc.getNumberParam() < 5){
        control.setMaxFuncCalls(5*mfunc.getNumberParam());
      }
      ElliSolver solver = new ElliSolver( control, mfunc );
      solver.setAfterIteration(false);
      (new Thread(solver, "solve")).start();
      try{
        // Waits one second so a fit that finishes quickly never opens the monitor window.
        Thread.sleep(1000);
      }catch(InterruptedException ex){
        logger.error(ex);
        throw new LordaNoException(ex.getMessage(), "Exception OptimizationCntl", "This internal error - should not happen");
      } 
      ElliSolver solv = solver;
      Marquardt marq = solv.getMarquardt();
      if( ! marq.isDone() ){       
        CalculationMonitor monitor = new CalculationMonitor();
        // The monitor's stop action halts the solver and clears running so the polling loop below
        // exits.
        monitor.addListener( new ActionListener(){
          private final Marquardt marqq = marq;
          private final MultiExperimentCntl owner = MultiExperimentCntl.this;
          public void actionPerformed(ActionEvent e) {
            marqq.stopIteration();
            owner.running = false;
          }
        });
        
        (new Thread(monitor, "calc_monitor")).start();
        
        while( ! marq.isDone() && running){
          String chisq = "N/A";
          double d = marq.chiSq();
          // A chi-square of exactly zero is shown as "N/A".
          if( d != 0){
            chisq = UtilsLeo.trimDoubleToString(d, 4);
          }
          monitor.updateState(marq.funcCalls(), marq.numIterations(), chisq);
          try{
            Thread.sleep(500);
          }catch(InterruptedException ex){
            logger.error(ex);
            throw new LordaNoException(ex.getMessage(), "Exception OptimizationCntl", "This internal error - should not happen");
          }
        }
        monitor.stopMonitor();
      }
      // Any failure the solver reports is raised here, after the monitor is closed.
      if(! solv.isSuccessful()){
        throw new LordaNoException(solv.getErrorMessage(), "Problem during calculation", "");
      }
      varMarquardt = solv.getMarquardt();
      errStatus = solv.getErrStatus();
      
      bestFit = mfunc.getBestFit();
    }catch(LordaNoException ex){
      logger.error("Calculation exception", ex);
      throw new LordaNoException(ex.getId(), ex.getInfo(), ex.getMsg());
    }catch(Exception ex){
      logger.error("Problem in calculation", ex);
      throw new LordaNoException(ex.getMessage(), "OptimizationCntl- calculation exception", "reported exception");
    }
      
    // Fit statistics are read from the finished solver and printed to standard output; the
    // Marquardt object itself is the result.
    int  numParam = varMarquardt.numParam();
    int  numObs = varMarquardt.numObserved();
    int  numCalls = varMarquardt.funcCalls();
    int  numIterations = varMarquardt.numIterations();
    double gradSize = varMarquardt.normGrad();
    double lambda = varMarquardt.lambda();
    double sumSq = varMarquardt.sumResidSq();
    double chiSq = varMarquardt.chiSq();
    double chi = varMarquardt.chi();
    double sigDig = varMarquardt.sigDig();
    int converged = varMarquardt.convergence();
    double[] varPar = varMarquardt.param();
    double[] varSD = varMarquardt.confLimits();
      
    System.out.println("err status = "+errStatus);
    System.out.println("num param = "+numParam);
    System.out.println("num obs = "+numObs);
    System.out.println("function calls = "+ numCalls);
    System.out.println("itterations = "+ numIterations);
    System.out.println("|grad| = "+gradSize);
    System.out.println("lambda = "+ lambda);
    System.out.println("sum resid sq = "+sumSq);
    System.out.println("ChiSq = "+chiSq);
    System.out.println("Chi = "+chi);
    System.out.println("SigDig = "+sigDig);
    System.out.println("convergence = "+converged);
    System.out.println("Parameters: ");
    for( int i=0; i<numParam; i++)
      System.out.println("P"+(i+1)+" "+varPar[i]+" +/- "+varSD[i]);
    return varMarquardt;
  }///end calculate()
}
