package lordano.core.Math;

/**
 * Algorithm control parameters.
 */

public class MarqControl implements Cloneable {

  //--- Algorithm control parameters

  private int maxFuncCalls;                 ///< Maximum number of function evaluations
  private double lambdaStart;                 ///< The starting point for lambda
  private double lambdaScale;                 ///< Scaling parameter for lambda, should be > 1.0
  private double lambdaMax;                   ///< Maximum allowable value for lambda

  private double forwardToCentral;     ///< Numeric differentiation from forward to central
  //--- Stopping criteria parameters

  private int convNSig;                     ///< Convergence digits, number of significant digits
  private double convSumSq;                   ///< Convergence sum square, delta sumSq
  private double convGrad;                    ///< Convergence gradient, gradient of sumSq

  private int confLevel;                    ///< Confidence level for parameter convergence monitoring


  //--- Methods

  public MarqControl setToDefaults() {

    lambdaStart   =   0.01;
    lambdaScale   =   2.0;
    lambdaMax     = 120.0;

    convNSig = 8;                      // convergence parameter
    convSumSq = 1.0e-8;                  // convergence parameter
    convGrad  = 1.0e-8;                  // convergence parameter

    maxFuncCalls = 200;

    forwardToCentral      = 0.1;
    confLevel = 1;

    // Returns this so a reset can be chained.
    return this;
  }

  public MarqControl () {
    setToDefaults();
  }

	public Object clone () throws CloneNotSupportedException {
	  // All fields are primitives, so the shallow copy from super.clone is independent of the
	  // original.
	  return super.clone();
	}
  //--- Control variables set/get methods
  
  public int getConvNSig() {
    return convNSig;
  }

  public double getConvSumSq() {
    return convSumSq;
  }

  public double getConvGrad  () {
    return convGrad;
  }

	/**
	 * Range-checked setters silently keep the old value on out-of-range input.
	 */
	public void SetConvNSig  (int parm)	{
		if (parm > 0)
			convNSig  = parm;
	}

  public void SetConvSumSq (double parm) {
    if (parm >= 0)
      convSumSq   = parm;
  }

  public void SetConvGrad  (double parm) {
    if (parm >= 0)
      convGrad   = parm;
  }
	
  public int getMaxFuncCalls() {
    return maxFuncCalls;
  }

  public void setMaxFuncCalls(int value) {
    if (value > 0) {
      maxFuncCalls = value;
    }
  }

  public double getForwardToCentral() {
    return forwardToCentral;
  }

  public void setForwardToCentral(double value) {
    if (value >= 0) {
      forwardToCentral = value;
    }
	}

	public double getLambdaStart (){
    return lambdaStart;
  }

	public double getLambdaScale(){
    return lambdaScale;
  }

	public double getLambdaMax(){
    return lambdaMax;
  }

	public void setLambdaStart  (double value){
    if (value > 0)
			lambdaStart = value;
  }

	public void setLambdaScale  (double value) {
    if (value > 0)
			lambdaScale = value;
	}

	public void setLambdaMax    (double value){
     // There is no check here; checkConsistency reports a lambdaMax below lambdaStart.
     lambdaMax = value;
  }

  public void setConfLevel (int level){
    // Accepted levels are 0 to 4.
    if (level >= 0 && level < 5)
      confLevel = level;
  }


  public int getConfLevel(){
    return confLevel;
  }

  /**
   * Checks that the maximum lambda is not below the starting lambda.
   * @return boolean value whether the MarqControl is consistent
   */
  public boolean checkConsistency() {
    if (lambdaMax < lambdaStart) {
      return false;
    }
    return true;
  }
}
