/*
 * Prepares ellipsometry spectra and a film stack for a Marquardt fit, then runs that fit and keeps
 * its results. The constructor or reInitManager clips each spectrum to the stack's wavelength
 * limits, drops spectra that fall outside, and flattens the rest into data points with deep
 * copies. It then collects the parameters marked for calculation, checks them for consistency and
 * decides whether order search is needed. optimize either runs one solver on its own thread, or
 * runs one solver per cloned search stack in the shared thread pool and keeps the one with the
 * lowest chi-square.
 */
package lordano.core.Math;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliFitFunc;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.ObjectsPool;
import lordano.utils.ParameterCheck;
import lordano.utils.Sorter;
import lordano.utils.LordaNoException;
import lordano.utils.ThreadPool;
import lordano.utils.UtilsLeo;
import lordano.utils.myVector;

// this class gets the data to be fitted
// and controls the flow of the Marquardt

public class OptimizationManager {
  /**
   * Obtained from ThreadPool.instance() the first time checkOrderSearch runs; the order-search
   * branch of optimize depends on it.
   */
  public  ThreadPool m_pool;
  /**
   * Points flattened from the current spectra; rebuilt by every prepareData call and handed to the
   * fit functions.
   */
  private List points = null;
  /**
   * Element-by-element copies of points, rebuilt together with them; only the non-search fit
   * receives them.
   */
  private List pointCopies = null;
  /**
   * Holds only the parameters with isCalculate set; the list is cleared and refilled, never
   * replaced, once created.
   */
  private List calcParams = null;
  private FilmStack filmStack;
  private ElliSpectrum[] spectra;

/**
 * used for marquardt
 */
  private MarqControl marqControl;
  /**
   * Null until optimize finishes; indexed in the same order as the fitted parameters.
   */
  private double[] confInterval;
  private Marquardt marquardt = null;

  //	caches the result
  private boolean optimDone = false;
  private List bestFit = null;

  /**
   * Indexed in step with solvers and fitFuncs: entry i of each belongs to the same cloned stack.
   */
  private Vector searchStacks; // contains the filmstacks for ordersearch
  private Runnable[] solvers;
  ElliFitFunc[] fitFuncs;

  public OptimizationManager(FilmStack _filmStack, ElliSpectrum[] _spectra)
      throws LordaNoException {
    // Passing null makes initialize create a default MarqControl.
    this(_filmStack, _spectra, null);
  }

/*
	see if all the parameters & data that were choosen are
	consistent.
	If not throw an exception
	*/
  public OptimizationManager(FilmStack _filmStack, ElliSpectrum[] _spectra,
      MarqControl _marqControl) throws LordaNoException {

    // Must be assigned before initialize, which replaces null with a default, and before
    // buildSearchFits, which clones it.
    marqControl = _marqControl;
    filmStack = _filmStack;

    int snum = _spectra.length;
    spectra = new ElliSpectrum[snum];
    // Only the references are copied, so later nulling and compaction leave the caller's array
    // untouched.
    System.arraycopy(_spectra, 0, spectra, 0, snum);

    // Called before initialize, so clipSpectra reads the stack's limits as they stand after this
    // call.
    filmStack.scaleWavelengthRange();
    initialize(snum);

    // preload classes modules
    ObjectsPool.instance();

    loadClasses();

  }

  /**
   * Order matters: clipSpectra may null out entries, compactSpectra rebuilds the array when its
   * size changes, and prepareData then reads the resulting array.
   */
  private void initialize(int snum) {
    clipSpectra(snum);
    compactSpectra(snum);
    ElliPt[] dataSet = prepareData();

    if (marqControl == null) {
      marqControl = new MarqControl();
    }

    collectParameters();

//This determines if the parameter combinations are acceptable
    ParameterCheck pck = new ParameterCheck(calcParams, dataSet, filmStack);
    pck.checkParamConsistency();

    checkOrderSearch();
  }

  /** Use this method to reinitialze the Optimization manager when
   * the filmstack/measurement has been updates.
   * - Overwrites old filmstack and measdata with new ones
   * - reinit data & parameters
   * - redefine fit functions
   * - check order-search
   */
  public void reInitManager(FilmStack _filmStack, ElliSpectrum[] _spectra)
      throws LordaNoException {

    filmStack = _filmStack;
    int snum = _spectra.length;
    spectra = new ElliSpectrum[snum];
    System.arraycopy(_spectra, 0, spectra, 0, snum);
    filmStack.scaleWavelengthRange();
    initialize(snum);
  }

	/**
	 * For a spectrum whose variable is wavelength, the range is cut to the overlap of its own
	 * range and the stack's limits. Example: stack 300–800, spectrum 250–900, result 300–800. Any
	 * other spectrum has a fixed wavelength and is set to null when that wavelength lies outside
	 * the limits.
	 */
	private void clipSpectra(int snum) {
		ElliSpectrum spec;

		Wavelength mat;
		Wavelength second;

		Wavelength curr_min;
		Wavelength curr_max;
		Wavelength limit_min;
		Wavelength limit_max;

		mat = null;
		second = null;

		limit_min = filmStack.getMinWavelength();
		limit_max = filmStack.getMaxWavelength();

		for (int i = 0; i < snum; i++) {
			spec = spectra[i];

			if (spec.m_type.equals("Wavelength")) {
				curr_min = (Wavelength) spec.getAvailableMinVarValue();
				curr_max = (Wavelength) spec.getAvailableMaxVarValue();

				if (limit_min.lessThan(curr_min)) {
					mat = curr_min;
				} else {
					mat = limit_min;
				}

				if (limit_max.lessThan(curr_max)) {
					second = limit_max;
				} else {
					second = curr_max;
				}

				spec.limitVarMinMax(mat, second);
			} else {
				mat = (Wavelength) spec.getFixedVarValue();

				// The lower limit is excluded only when the value is strictly below it; a value
				// equal to limit_max still passes lessThanEqual and is kept.
				if (mat.lessThan(limit_min) || !mat.lessThanEqual(limit_max)) {
					spectra[i] = null;
				}
			}
		}
	}

/**
 * gets the scatter data
 */
  public ElliPt[] prepareData() {
    // Sorting affects only the returned array; points and pointCopies keep the order of
    // conversion.
    points = ElliSpectrum.convertSpecToData(spectra);
    int numpts = points.size();
    ElliPt[] dataSet = new ElliPt[numpts];
    points.toArray(dataSet);
    Sorter.sort(dataSet, 0, numpts);
    // Runs after points is rebuilt, so the copies always match the current point list.
    copyPoints();
    return dataSet;
  }

/**
 * Makes a deep copy of the measurement points
 */
  private void copyPoints() {

    int mpoints = points.size();
    pointCopies = new Vector(mpoints);

    for (int i = 0; i < mpoints; ++i) {
      ElliPt pt = (ElliPt) points.get(i);
      pointCopies.add(new ElliPt(pt));
    }
  }

/**
 * collect Parameters within filmstack
 */
  private Vector collectParameters() {
    // The list is cleared in place, so repeated calls do not pile up duplicates.
    if (calcParams == null) {
      calcParams = new Vector();
    } else {
      calcParams.clear();
    }
    Vector pvec = new Vector();
    // iterate for the parameters
    Enumeration e;

    //	displayed layer param.
    Parameter p = null;
    for (e = filmStack.parameters(); e.hasMoreElements(); ) {
      p = (Parameter) e.nextElement();
      // The returned vector holds displayed or calculated parameters, so calcParams is always a
      // subset of it.
      if (p.isDisplayed() || p.isCalculate()) {
        pvec.addElement(p);
      }
      if (p.isCalculate()) {
        calcParams.add(p);
      }
    }

    return pvec;
  }


  /**
   * calcParams is refreshed as a side effect of building the returned vector.
   */
  public Vector getParameters() {
    return collectParameters();
  }

  /** Returns the adjusted measurmnet data
   */

  public ElliSpectrum[] getAdjustedMeasData() {
    return spectra;
  }

  /** Make sure all classes are loaded in memory
   */
  private void loadClasses() {
    // All loads share one try, so the first missing class skips the rest and only prints a
    // message.
    try {
      Class.forName("lordano.core.Ellipsometry.ElliFitFunc");
      Class.forName("lordano.core.Math.MarqFitFunc");
      Class.forName("lordano.core.Math.ElliSolver");
      Class.forName("java.util.Observer");
      Class.forName("lordano.core.Math.Marquardt");
      Class.forName("java.util.Observable");
      Class.forName("lordano.utils.EventQueue");
      Class.forName("lordano.utils.Plot");
      Class.forName("lordano.utils.ResultsData");
      Class.forName("VisualNumerics.math.DoubleVector");
      Class.forName("VisualNumerics.math.DoubleMatrix");
      Class.forName("VisualNumerics.math.DoubleCholesky");
      Class.forName("VisualNumerics.math.MathException");
      Class.forName("lordano.core.Ellipsometry.FilmStack$Results");
      Class.forName("lordano.core.Ellipsometry.OptCnst$Normalized");
      Class.forName("VisualNumerics.math.Sfun");
      Class.forName("VisualNumerics.math.ComplexMatrix");
      Class.forName("java.util.EmptyStackException");
      Class.forName("java.io.InterruptedIOException");
    } catch (ClassNotFoundException e) {
      System.out.println("Problem Loading Class");
    }
  }// loadClasses

	private void compactSpectra(int snum) {
		myVector vspec;

		vspec = new myVector(snum);
		vspec.importArray(spectra);

		// The array is rebuilt only when myVector's size differs from snum.
		if (snum != vspec.size()) {
			spectra = new ElliSpectrum[vspec.size()];
			vspec.copyInto(spectra);
		}
	}

/**
 * define new measurement data set
 */
  public void setSpectra(ElliSpectrum[] eSpec) {
    // Only the point data is rebuilt: no clipping, no parameter collection and no order-search
    // setup happen here.
    int snum = eSpec.length;
    spectra = new ElliSpectrum[snum];
    System.arraycopy(eSpec, 0, spectra, 0, snum);

    prepareData();
  }

/**
 * returns the confidence intervals of the last fit
 */
  public double[] getConfInterval() {
    return confInterval;
  }

/**
 * Test, if OrderSearch mode should be activated.
 * Check for search layers and restrict the attachment points
 *
 * Add to the search layer a new property : if a layer is restriced just between two
 * maxima: Thickness with the lower 1/2 cycle will be taken. Otherwise the upper part
 * of the cycle will modelled.
 */
  public void checkOrderSearch() {
    Thickness searchPos;
    Thickness big, ttmp;
    int numLayers = filmStack.getNumLayers();
    Layer tmplayer;
    boolean ordersearch = false;
    Angle angle = null;
    Wavelength wav = null;

    // calculation for wav & angle
    if (spectra[0].m_type.equals("Wavelength")) { // wavelength is variable
      angle = (Angle) spectra[0].getFixedVarValue();
      wav = (Wavelength) spectra[0].getMedianVar();
    } else if (spectra[0].m_type.equals("Angle")) {
      angle = (Angle) spectra[0].getMedianVar();
      int numSpec = spectra.length;
      wav = (Wavelength) spectra[0].getFixedVarValue();
      for (int i = 0; i < numSpec; i++) {
        if (spectra[i].m_valueType.equals("Ellipsometry")) {
          if (wav.lessThan( (Wavelength) spectra[i].getFixedVarValue())) {
            wav = (Wavelength) spectra[i].getFixedVarValue();
          }
        }
      }
    }

    for (int i = 0; i < numLayers; i++) {
      tmplayer = filmStack.getLayer(i);
      // Search type 1 builds a window from the cycle thickness c. With c = 2000 Å and thickness
      // 600: small = 600, big = 1600, mode 3. With 1500: small = 500, big = 2500, mode 4. With
      // 3000: small = 2000, big = 4000, mode 4.
      if (tmplayer.getSearchType() == 1) {
        ttmp = filmStack.getCycleThickness(tmplayer, wav, angle);
        big = new Thickness(Thickness.ANGSTROM, tmplayer.getThickness() + ttmp.getValue(Thickness.ANGSTROM) / 2.0);
		Thickness small;
        if (tmplayer.getThickness() < ttmp.getValue(Thickness.ANGSTROM)) {
          if (tmplayer.getThickness() < ttmp.getValue(Thickness.ANGSTROM) / 2.0) {
            small = new Thickness(Thickness.ANGSTROM, tmplayer.getThickness());
            tmplayer.setOrderSearch(1, small, big, 3);
          } else {
            small = new Thickness(Thickness.ANGSTROM, tmplayer.getThickness() - ttmp.getValue(Thickness.ANGSTROM) / 2.0);
            tmplayer.setOrderSearch(1, small, big, 4);
          }
        } else {
          small = new Thickness(Thickness.ANGSTROM, tmplayer.getThickness() - ttmp.getValue(Thickness.ANGSTROM) / 2.0);
          tmplayer.setOrderSearch(1, small, big, 4);
        }
        System.out.println("Restric search:  min= " + small.getValue(Thickness.ANGSTROM) + " max= " +
                           big.getValue(Thickness.ANGSTROM));
      }
      // A layer with any nonzero search type, not only type 1, switches order search on for the
      // whole stack.
      if (tmplayer.getSearchType() != 0) {
        ordersearch = true;
      }
    }
    filmStack.setOrderSearch(ordersearch);
    if (m_pool == null) {
      m_pool = ThreadPool.instance();
    }
    if (ordersearch == true) {
      buildSearchFits();
    }
  }

  /** For order search, different fit solvers are allocated for the optimizer.
   */
  private void buildSearchFits() {
    // One clone is made for each search thickness of each search layer, with only that layer's
    // thickness changed. The stack count is therefore the sum of those layers' search points.
    int i, j;
    Layer tlayer;
    FilmStack newStack;
    Thickness[] stval;
    searchStacks = new Vector();

    int numLayers = filmStack.getNumLayers();
    for (i = 0; i < numLayers; i++) {
      tlayer = filmStack.getLayer(i);
      if (tlayer.getSearchType() != 0) {
        stval = new Thickness[tlayer.getNumSearchPoints()];
        stval = tlayer.getSearchThicknesses();
        for (j = 0; j < stval.length; j++) {
          try {
            newStack = (FilmStack) filmStack.clone();
            (newStack.getLayer(i)).setThickness(stval[j].getValue(Thickness.ANGSTROM));
            searchStacks.addElement(newStack);
          } catch (CloneNotSupportedException e) {
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
    int stacksize = searchStacks.size();
    fitFuncs = new ElliFitFunc[stacksize];

    // Each solver gets its own MarqControl clone so concurrent solvers do not share one control
    // object. If cloning throws, clonmq keeps the value from the previous pass.
    MarqControl clonmq = null;;
    solvers = new ElliSolver[stacksize];
    for (i = 0; i < stacksize; i++) {
      // Search fit functions receive only the point list, unlike the single fit, which also gets
      // the copies and calcParams.
      fitFuncs[i] = new ElliFitFunc( (FilmStack) searchStacks.elementAt(i), points);
      try {
        clonmq = (MarqControl) marqControl.clone();
      } catch (CloneNotSupportedException e) {
      }
      solvers[i] = new ElliSolver(clonmq, fitFuncs[i]);
    }
  }


  public FilmStack getFilmstack() {
    return filmStack;
  }

/**
 * @param _marqControl	New MarqControl.
 * Sets MarqControl
 */
  public void setMarqControls(MarqControl _marqControl) {
    marqControl = _marqControl;
  }

  public boolean isOptimDone() {
    return optimDone;
  }

  public List getBestFit() {
    return bestFit;
  }

/**
 * Calls an ElliFitFunc for evaluation
 * This method controls the flow of the
 * optimisation routine
 */
  public Marquardt optimize() {

	ElliFitFunc efv = null;
	ElliSolver solver = null;
	Thread solve_thread = null;
    marquardt = null;
	Marquardt fittedResults;

    int errStatus = 0;
    double[] parameters;
    int numParam;
    double[] chisqr;

    if (filmStack.getOrderSearch() == true) {
      // Ordersearch: run in multithreading

      int i;
      int bestfit = 0;
      int stacksize;
      long mem1 = Runtime.getRuntime().freeMemory();
      stacksize = searchStacks.size();
      try {
          // Every solver's chi-square is read only after this call returns. UtilsLeo.minIndex
          // picks the lowest one, and bestfit stays 0 if an exception is thrown first.
          m_pool.addAllAndWait(solvers);
          chisqr = new double[stacksize];
          for (i = 0; i < stacksize; i++) {
            chisqr[i] = ( (ElliSolver) solvers[i]).getMarquardt().chiSq();
            System.out.println("Solution #: " + i + " ChiSq= " + chisqr[i]);
          }
          bestfit = UtilsLeo.minIndex(chisqr);
          marquardt = ( (ElliSolver) solvers[bestfit]).getMarquardt();
          errStatus = ( (ElliSolver) solvers[bestfit]).getErrStatus();
          bestFit = fitFuncs[bestfit].getBestFit();
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
      }
      catch (Exception e) {
        e.printStackTrace();
      }

      // Now get the filmstack with the lowest chi^2
      try {
          FilmStack tfilms;
          // A clone of the winning stack replaces filmStack, so getFilmstack returns the winner
          // and collectParameters rebuilds calcParams from it.
          tfilms = (FilmStack) ( (FilmStack) searchStacks.elementAt(bestfit)).
              clone();
          filmStack = tfilms;
          collectParameters();

      }
      catch (CloneNotSupportedException ex) {
      }
      // The free-memory difference is only printed; it is not used anywhere else.
      long mem2 = Runtime.getRuntime().freeMemory();
      System.out.println("Memory lost during ordersearch: " + (mem1 - mem2));
    } // end of ordersearch

    else { // no ordersearch required
      System.out.println("Number of Parameters:" + this.calcParams.size());
      // The solver runs on a separate thread, but join makes optimize block until it finishes; an
      // interruption is ignored.
      efv = new ElliFitFunc(filmStack, points, pointCopies, calcParams);
      solver = new ElliSolver(marqControl, efv);
      solver.setAfterIteration(false);
      solver.setSpectra(spectra);
      solve_thread = new Thread(solver, "solve");
      solve_thread.start();
      try {
        solve_thread.join();
      }
      catch (InterruptedException e) {
      }
      marquardt = solver.getMarquardt();
      errStatus = solver.getErrStatus();
      bestFit = efv.getBestFit();
    }

    parameters = null;

    fittedResults = marquardt;

    numParam = fittedResults.numParam();

    System.out.println("err status = " + errStatus);
    System.out.println("num param = " + numParam);
    System.out.println("num obs = " + fittedResults.numObserved());
    System.out.println("function calls = " + fittedResults.funcCalls());
    System.out.println("itterations = " + fittedResults.numIterations());
    System.out.println("|grad| = " + fittedResults.normGrad());
    System.out.println("lambda = " + fittedResults.lambda());
    System.out.println("sum resid sq = " + fittedResults.sumResidSq());
    System.out.println("ChiSq = " + fittedResults.chiSq());
    System.out.println("Chi = " + fittedResults.chi());
    System.out.println("SigDig = " + fittedResults.sigDig());
    System.out.println("convergence = " + fittedResults.convergence());
    parameters = fittedResults.param();
    // Confidence limits are stored for getConfInterval and printed alongside each parameter,
    // numbered from P1.
    confInterval = fittedResults.confLimits();
    System.out.println("Parameters: ");
    for (int i = 0; i < numParam; i++) {
      System.out.println("P" + (i + 1) + " " + parameters[i] + " +/- " +
                         confInterval[i]);
    }
    // Stays true after reInitManager or setSpectra, since neither resets it.
    optimDone = true;

    return fittedResults;
  }
} // class
