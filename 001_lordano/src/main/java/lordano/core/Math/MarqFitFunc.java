package lordano.core.Math;

import java.util.List;

/**
 * Interface that performs function evaluations, stores the data and implements certain
 * algorithmic operations the implementor wishes Marquardt to perform for him/her
 */
public interface MarqFitFunc
{
    /**
     * Length of the residual vector. fitTo returns ERR_UNDER_DETERMINED when this is smaller than
     * getNumberParam(), and calcErrors returns it when this is not larger.
     */
    int getNumberObserved();

    /**
     * Length of the parameter vector and of the constraint rows; setParam indices run from 0 to
     * this value minus one. When zero, fitTo and calcErrors evaluate residuals once and then
     * return ERR_NO_PARAM.
     */
    int getNumberParam();

    /**
     * calculates function residuals-differences between experimental data and theoretical model
     * @param ares        [0..numberObserved-1] the residuals of the current approximation
     * @param ajacobian  approximation to jacobian to be calculated, or null if it is not needed
     * @return boolean true if the ajacobian is correct, false - if it will be necessary to use differential method to calculate the jacobian  
     */
    boolean calcResiduals(double[] ares, double[][] ajacobian);

    /**
     * get parameter values of a step
     * @param AParams  [0..numberparam-1] the step parameters
     */
    void getParams(double[] AParams);

    /**
     * set parameter values of a step
     * @param i  parameter number
     * @param val   value of the parameter No i 
     */
    void setParam(int i, double val);

    /**
     * get array of parameters
     * @return  array of parameters
     */
    List getParameters();

    /**
     * update parameters
     * @param conflimits  parameters confidence limits
     */
    void updateParameters(double[] conflimits);

    /**
     * Do whatever needs to be done after an iteration. Set this to true if you are finished
     * 
     * @param amarq This is the partially complete Marquardt object. Your can decide what ever
     *             you like
     * @return if true-stop calculations; otherwise-continue iteration 
     */
    boolean toDoAfterIteration(Marquardt amarq);

    /**
     * returns the average weight of the data
     */
    public double getAverageWeight();

    /**
     * copies the parameter constraints
     * @param constrains   [0..numberparam-1, 0..1] 0-is lower bound, 1-upper bound for every parameters
     */
    public void copyConstraints(double[][] constrains);

    /**
     * returns minimized function-final values after calculating errors
     * @return  {@link List} including data and residulas to the fit function 
     */
    List getBestFit();

    /**
     * stops iteration
     */
    void stopIteration();

    /**
     * gets stop iteration flag
     * @return the stopIteration flag
     */
    boolean isStopIteration();
}
