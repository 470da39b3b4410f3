package lordano.core.Math;

import VisualNumerics.math.DoubleVector;

/**
 * Hooke-Jeeves pattern search minimizing the sum of squared residuals
 * of a MarqFitFunc.
 */

public class JeeveHooks {

  //--- Constants

	/** Convergence criteria codes */
	public static final int CONV_NONE    = 0; 	  /**< No convergence codes */
	public static final int CONV_N_SIG   = 1; 	  /**< Number of iterated significant digits */
	public static final int CONV_SUM_SQ  = 2; 	  /**< SumSq minimized */
	public static final int CONV_GRAD    = 4; 	  /**< Gradient minimized */
	public static final int CONV_USER    = 8; 	  /**< User defined converged flag */
	
	/** Unsuccessful exit codes */
	public static final int ERR_NONE               = 0; /**< Fit terminated normally */
	public static final int ERR_NO_PARAM           = 1; /**< No parameters were set */
	public static final int ERR_UNDER_DETERMINED   = 2; /**< Number of parameters exceeds the number of data points */
	public static final int ERR_MAX_FUNC_CALL      = 4; /**< Maximum number of function calls was reached */
	public static final int ERR_MAX_MARQ_PARM      = 8; /**< Maximum value of lambda was reached */
	public static final int ERR_SINGULAR           = 16; /**< Curvature matrix is singular */

  //--- Data

  MarqControl control = new MarqControl();		///< Control parameters
	
	MarqFitFunc fitFunc; 								                    ///< Fit function object
 
  double[][] observed;                                    ///< Observed values
	private int numObserved = 0;               	            ///< Number of observed values
	private int numParams = 0;                              // Number of parameters
  double[] params;                                        ///< Parameter array
  double[] residuals;                                     ///< Residual array
	double[] steps;                                         ///< Step size array
  double[] trialParams;                                     ///< Trial parameter array
	
	private int funcCalls, stallCount, errorCode, stepCount;
	private double sumSq, lambda, convThreshold, 
				  maxFuncCalls;

  //--- Methods

  // Reset search state and control variables
	private void resetState()
	{
		errorCode  = ERR_NONE;
		stepCount  = 0;
		funcCalls  = 0;
		stallCount = 0;
    lambda     = control.getLambdaStart();
		convThreshold = control.getConvSumSq();
		maxFuncCalls  = control.getMaxFuncCalls();
	}

  private void allocate(int numObserved_a, int numParam_a) {
    if (numObserved != numObserved_a || numParams != numParam_a) {
      // Arrays are rebuilt, with params zeroed, only when a size changes; equal sizes keep the
      // previous arrays and values.
      numObserved = Math.abs(numObserved_a);
      numParams = Math.abs(numParam_a);
      params = new double[numParam_a];
      residuals = new double[numObserved_a];
      steps = new double[numParam_a];
      trialParams = new double[numParam_a];
    }
  }

  public void setControl(MarqControl aControl) {
    control = aControl;
  }
	
  /**
   * Exploratory moves along each coordinate, followed by pattern moves as
   * long as they keep improving the sum of squares; when no improvement is
   * found the step lengths are scaled by lambda.
   * @return error code
   */
	public int fitTo(MarqFitFunc aFitFunc) { 
    double prevSumSq; //need just to compare

    fitFunc = aFitFunc;
    int numberObserved = fitFunc.getNumberObserved();
    int numberParam = fitFunc.getNumberParam();

    // Can't fit more parameters then observations
    if (numberObserved <= numberParam) {
			// Strictly more observations than parameters are required, so equal counts are
			// rejected too.
			errorCode = ERR_UNDER_DETERMINED;
			return errorCode;
		}

    allocate(numberObserved, numberParam); // Allocate data
    resetState(); // Reset search state and control variables
    // minStep starts at lambda and is multiplied by lambda after each round without improvement.
    // With defaults it goes 0.01 -> 1e-4 -> 1e-6 -> about 1e-8, where it stops exceeding the 1e-8
    // threshold.
    double minStep = this.lambda; //min accepted step length
  	double[] pattern = new double[numParams]; 	//base point of the pattern moves
    // copy parameters
    System.arraycopy(params, 0, pattern, 0, numParams);

		// Set initial parameter step size 
		for (int i = 0; i < numParams; i++) {
			// For example, a parameter of 50 with lambda 0.01 gives a step of 0.5. A zero
			// parameter gets lambda itself so it can still move.
			steps[i] = Math.abs(params[i] * lambda); // Use control parameter for initial steps
			if (steps[i] == 0.0) {
				steps[i] = lambda; 
      }
    }

		// Compute sum square of residuals for the initial parameters
		fitFunc.calcResiduals(residuals, observed);
    prevSumSq = sumSq = DoubleVector.innerProduct(residuals, residuals);

		// Loop for each iteration
    while(funcCalls < maxFuncCalls && minStep > convThreshold) {
      // funcCalls counts outer rounds, not residual evaluations; each round evaluates up to two
      // per parameter, plus the pattern moves.
      funcCalls++;

      //copy the base point to the trial coords, next to be explored!
      System.arraycopy(pattern, 0, trialParams, 0, numParams);

      //explore the orientations
      sumSq = exploreStep(prevSumSq);
      boolean found = true;
      while (sumSq < prevSumSq && found){
        for (int i = 0; i < numParams; i++) {
          // The step sign follows the direction of the last move, so the next exploration
          // continues that way.
          if (params[i] <= pattern[i]){
            steps[i] = - Math.abs(steps[i]);
          } else {
            steps[i] = Math.abs(steps[i]);
          }
          // A base of 1.0 and a trial of 1.5 move the base to 1.5 and the new trial to 2.0.
          double dx = pattern[i];
          pattern[i] = trialParams[i];
          //extrapolate towards the same direction
          trialParams[i] = 2*trialParams[i] - dx;
        }
        prevSumSq = sumSq;
        sumSq = exploreStep(prevSumSq);
        //no improvement - stop the pattern moves
        if (sumSq >= prevSumSq){
          break;
        }
        //keep going only if the last move was not minimal
        found = false;
        // found ends true if any parameter moved more than half a step away from the extrapolated
        // point, which means exploration corrected it.
        for (int i = 0; i < numParams; i++) {
          found = true;
          if (Math.abs(params[i] - trialParams[i]) > 0.5*(Math.abs(steps[i]))){
            break;
          }
          found = false;
        }
      }
      // Steps shrink only when the round ended without improvement.
      if (minStep >= convThreshold && sumSq >= prevSumSq) {
        minStep *= lambda; //modify this on consequent iterations to get the precision
        for (int i = 0; i < numParams; i++){
          steps[i] *= lambda;
        }
      }
    }
		// Only ERR_NONE is returned here; ERR_UNDER_DETERMINED is the sole other result, returned
		// earlier.
		return errorCode;
	}

	private void applyParams(){
		for (int i = 0; i < numParams; i++) {
			fitFunc.setParam(i, params[i]);
    }
  }

  //explore all possible directions - and return the best sumSq for this step
  //direction will depend on the direction of this step in the params space...
  private double exploreStep(double sumSq_a){
    double bestSumSq = sumSq_a;
    for (int i = 0; i < numParams; i++) {
      // Coordinates are tried one at a time, plus step and then minus step. An accepted value
      // stays set in fitFunc, so later coordinates are tested from it.
      trialParams[i] = params[i] + steps[i];
      fitFunc.setParam(i, trialParams[i]);
      fitFunc.calcResiduals(residuals, observed);
      double sumSq = DoubleVector.innerProduct(residuals, residuals);
      if(sumSq < bestSumSq) {
        bestSumSq = sumSq;
        continue;
      }
      //only if the previous step was unsuccessful
      trialParams[i] = params[i] - steps[i];
      fitFunc.setParam(i, trialParams[i]);
      fitFunc.calcResiduals(residuals, observed);
      sumSq = DoubleVector.innerProduct(residuals, residuals);
      if(sumSq < bestSumSq) {
        bestSumSq = sumSq;
        continue;
      }
      // A rejected coordinate is reverted only in trialParams. fitFunc keeps the last tried value
      // until applyParams below resyncs it.
      trialParams[i] = params[i];
    }
    // residuals now hold the last trial evaluated, not necessarily the best point.
    System.arraycopy(trialParams, 0, params, 0, numParams);
    applyParams();
    return bestSumSq;
  }
}
