package lordano.core.Math;

import VisualNumerics.math.DoubleCholesky;
import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.DoubleVector;
import VisualNumerics.math.MathException;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import lombok.SneakyThrows;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliFitFunc;
import lordano.utils.Constants;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;

/**
 * Nonlinear Least Square Marqardt Classs
 */

public class Marquardt extends Observable
{
    private static Category logger = Category.getInstance(Marquardt.class.getName());


    /*      Error Constants */

    /** Calculations completed. */
    public static final int ERR_NONE = 0;
    /** No parameters selected. */
    public static final int ERR_NO_PARAM = 1;
    /** Too many parameters. */
    public static final int ERR_UNDER_DETERMINED = 2;
    /** Maximum Function Call reached. */
    public static final int ERR_MAX_FUNC_CALL = 3;
    /** Maximum Marquardt Parameter reached. */
    public static final int ERR_MAX_MARQ_PARM = 4;
    /** Matrix is singular. */
    public static final int ERR_SINGULAR = 5;
    /** User stopped the calculation. */
    public static final int ERR_USER_STOPPED = 6;
    /** Other exception */
    public static final int ERR_EXCEPTION = 7;

    /**
     * Error Labels{0,...n}
     */
    public static final String[] ERROR_LABEL =
    {
        "Calculations completed",
        "Calculation aborted -no parameters selected",
        "Calculation aborted-too many parameters",
        "Calculation aborted-maximum iterations reached",
        "Calculation aborted-maximum Marquardt parameter reached",
        "Calculation aborted-matrix is singular",
        "Stopped by user",
        "Calculation aborted - exception"    };

    /*      Convergence Constants */

    /** No Stop Condition was Reached. */
    public static final int CONV_NONE = 0;
    /** Number Significant Digits Stop Condition. */
    public static final int CONV_N_SIG = 1;
    /** Residual Sum Squares Change Stop Condition. */
    public static final int CONV_SUM_SQ = 2;
    /** Gradient Stop Condition. */
    public static final int CONV_GRAD = 3;
    /** User Stop Condition. */
    public static final int CONV_USER = 4;


    /**
     * Indexed by the CONV_* values, so the order must match those constants.
     */
    private static final String[] convergenceLabels =
    {
        "No Stop Condition was Reached",
        "Number Significant Digits Stop Condition",
        "Residual Sum Squares Change Stop Condition",
        "Gradient Stop Condition",
        "User Stop Condition"
    };

    MarqControl marqCtrl; // internal variables
    MarqFitFunc fitFunc;
    double[][] correlation, hessian, jacobian, constraints;
    /**
     * During fitTo, confLimits holds the last step delta (params = oldParams - confLimits), which
     * broydenUpdate reads. It holds confidence limits only once the fit has finished.
     */
    double[] confLimits, params, residual, oldResiduals,
            perturbedResiduals;

    private double lambda, relativeFloor, normGrad, sigDig,
            lambdaFloor, sigDigThreshold, diffStepScale, sumResidSq;
    private int funcCalls, numIterations, error, convergence,
            numParam, numObserved;
    private ArrayList errorMessages;
    private boolean done, hasObserver = false;

    /**
     * The constructor
     */
    public Marquardt()
    {
        marqCtrl = new MarqControl();
        numObserved = numParam = 0;
        initConstants();
        errorMessages = new ArrayList();
        done = false;
    }

    /** The constructor */

    public Marquardt(int anumObserved, int anumParam, MarqControl amaqCtrl)
    {
        this();
        if (amaqCtrl != null)
            marqCtrl = amaqCtrl;
        allocate(anumObserved, anumParam);
    }    

    /**
     * Notifies the Marquardt Observable that it should cease any calculations.
     */
    public void stopIteration()
    {
        // The loops test error, so this ends a running fit before the next trial step. resetState
        // clears error, so a call made before fitTo starts is lost.
        error = ERR_USER_STOPPED;
    }

    /**
     * Checks if the calculations are done or not
     */
    public boolean isDone()
    {
        return this.done;
    }

    public void setObserver(Observer ob)
    {
        addObserver(ob);
        // notifyObservers is called after each accepted iteration only when this flag is set.
        hasObserver = true;
    }

    /**
     * The logarithm in base 10 of the given value
     *
     * @return double
     */
    private static final double log10(double x)
    {
        return Math.log(x) / Math.log(10.);
    }

    /**
     * Initializes the class-level constants.
     */
    private void initConstants()
    {
        // Lambda never drops below 1e-16 after an accepted step. The finite-difference step is
        // about 3.16e-8 times max(|p|, 0.01), so a parameter near zero still gets a step of about
        // 3.16e-10.
        lambdaFloor = Math.pow(10., -16.);
        diffStepScale = Math.pow(10., -7.5);
        relativeFloor = 0.01;
    }


    /**
     * Resets the state of this object prior to calculation.
     */
    private void resetState()
    {
        numIterations = 0;
        funcCalls = 0;
        error = ERR_NONE;
        convergence = CONV_NONE;
        if (errorMessages == null)
            errorMessages = new ArrayList();
        else
            errorMessages.clear();
        // Zeroed so that broydenUpdate sees a zero step and declines before any real step exists.
        for (int i = 0; i < confLimits.length; i++)
            confLimits[i] = 0.;
        lambda = marqCtrl.getLambdaStart();
        // For example, getConvNSig() = 5 gives a threshold of 1e-5.
        sigDigThreshold = Math.pow(10., -marqCtrl.getConvNSig());
        // Large start value, so the first gradient ratio in fitTo shrinks lambda.
        normGrad = Math.pow(10., 10.);
        sigDig = 0.;
    }

    /**
     * Applies the current parameter values to the FitFunc object.
     *
     */
    private void applyParams(MarqFitFunc fitfunc)
    {
        for (int i = 0; i < numParam; i++)
            fitfunc.setParam(i, params[i]);
    }

    /**
     * Estimates the jacobian matrix `numerically', by perturbing each parameter.
     *
     * @param centralDiff a flag which if true specifies that central difference should be used;
     *                     If false(default), forward difference is used.
     */
    private void computeJacobian(MarqFitFunc fitfunc, boolean centralDiff)
    {
        double stepSize;

        // For each parameter ...
        for (int j = 0; j < numParam; j++)
        {
            // ... upward step

            stepSize = diffStepScale * Math.max(Math.abs(params[j]), relativeFloor);
            // Worked example: p = 2 gives h = 6.3e-8.
            fitfunc.setParam(j, params[j] + stepSize);
            fitfunc.calcResiduals(perturbedResiduals, null);

            funcCalls++;
            if (centralDiff)
            {
                // ... downward step ...
                fitfunc.setParam(j, params[j] - stepSize);
                // oldResiduals is scratch here. fitTo copies residual into it only after the
                // jacobian is built.
                fitfunc.calcResiduals(oldResiduals, null);
                funcCalls++;
                for (int i = 0; i < numObserved; i++)
                {
                    perturbedResiduals[i] -= oldResiduals[i];
                    perturbedResiduals[i] /= (2. * stepSize);
                }
            }
            else
            {
                for (int i = 0; i < numObserved; i++)
                {
                    // Forward differences need residual to hold the residuals at the unperturbed
                    // parameters.
                    perturbedResiduals[i] -= residual[i];
                    perturbedResiduals[i] /= stepSize;
                }
            }
            for (int i = 0; i < numObserved; i++)
                jacobian[i][j] = perturbedResiduals[i];
            // Restores parameter j so the next column perturbs only one parameter.
            fitfunc.setParam(j, params[j]);
        }
    }

    /**
     * Updates the jacobian matrix using the Broyden method.
     *
     * @return a flag that is true if the jacobian is successfully updated.
     */
    private boolean broydenUpdate()
    {


        double s2, t1;
        int i, j;
        boolean ok;


        // Rank-one Broyden update with step s = -confLimits: J += (dr - J s) s^T / (s.s). A zero
        // step returns false and forces a full recompute.
        if ((s2 = DoubleVector.innerProduct(confLimits, confLimits)) <= 0.)
        {
            ok = false;
        }
        else
        {
            for (i = 0; i < numObserved; i++)
            {
                t1 = residual[i] - oldResiduals[i];
                for (j = 0; j < numParam; j++)
                    t1 += jacobian[i][j] * confLimits[j];
                t1 /= s2;
                for (j = 0; j < numParam; j++)
                    jacobian[i][j] -= confLimits[j] * t1;
            }
            ok = true;
        }
        return ok;
    }

    /**
     * Initializes various matrices and vectors.
     *
     */
    private void allocate(int anumObserved, int anumParam)
    {
        // Arrays are replaced only when a size differs from the stored one. Otherwise the existing
        // arrays and their contents are kept.
        if (residual == null || (residual.length != anumObserved) || (params.length != anumParam))
        {
            numObserved = Math.abs(anumObserved);
            numParam = Math.abs(anumParam);

            constraints = new double[numParam][2];
            for (int i = 0; i < numParam; i++)
                constraints[i] = new double[2];

            jacobian = new double[anumObserved][anumParam];
            hessian = new double[anumParam][anumParam];
            params = new double[anumParam];
            confLimits = new double[anumParam];
            residual = new double[anumObserved];
            perturbedResiduals = new double[anumObserved];
            oldResiduals = new double[anumObserved];

            correlation = new double[anumParam][anumParam];
        }
    }

    /**
     * Returns the number of observations.
     *
     * @return the number of observations.
     */
    public final int numObserved()
    {
        return (numObserved);
    }

    /**
     * Returns the number of parameters.
     *
     * @return the number of parameters.
     */
    public final int numParam()
    {
        return (numParam);
    }

    /**
     * Returns the number of function evaluations.
     *
     * @return the number of function evaluations.
     */
    public int funcCalls()
    {
        return funcCalls;
    }

    /**
     * Returns the number of iterations.
     *
     * @return the number of iterations.
     */
    public int numIterations()
    {
        return numIterations;
    }

    /**
     * Returns the gradient norm.
     *
     * @return gradient norm.
     */
    public double normGrad()
    {
        return normGrad;
    }

    /**
     * Returns the current Marquardt parameter.
     *
     * @return the current Marquardt parameter.
     */
    public double lambda()
    {
        return lambda;
    }

    /**
     * Returns the sum of the residuals squared.
     *
     * @return sum squares.
     */
    public double sumResidSq()
    {
        return sumResidSq;
    }

    /**
     * Returns the standard sum of the residuals squared.
     *
     * @return sum squares.
     */
    public double getStandardSumResSq()
    {
        // Only an ElliFitFunc supplies separate standard residuals; for any other fit function
        // this equals sumResidSq().
        double toRet = 0.0f;
        if (fitFunc instanceof ElliFitFunc)
        {
            double[] stdres = new double[residual.length];
            ((ElliFitFunc) fitFunc).calcStandardResiduals(stdres);
            toRet = DoubleVector.innerProduct(stdres, stdres);
        }
        else
            toRet = sumResidSq();
        return toRet;
    }

    /**
     * Returns the square of the Chi Metric.
     *
     * @return square of the Chi metric (i.e., sum squares
     * normalized by the number of degrees of freedom).
     */
    public double chiSq()
    {
        // Divides by 1 + n - p. For example, 10 observations and 3 parameters divide by 8. fitTo
        // guarantees n >= p, so the divisor is at least 1.
        return this.sumResidSq / (1 + numObserved - numParam);
    }

    /**
     * Returns the square of the Chi Metric.
     *
     * @return square of the Chi metric (i.e., sum squares
     * normalized by the number of degrees of freedom).
     */
    public double getStandardChiSq()
    {
        return getStandardSumResSq() / (1 + numObserved - numParam);
    }

    /**
     * Returns the Chi Metric (fitting error metric).
     *
     * @return the Chi metric (i.e., sqrt of the sum squares error
     * normalized by the number of degrees of freedom).
     */
    public double chi()
    {
        return Math.sqrt(chiSq());
    }

    /**
     * Returns the number of significant digits.
     *
     * @return sigDig.
     */
    public double sigDig()
    {
        return sigDig;
    }

    /**
     *  Identify the number of significant digits
     * that are displayed
     */
    public long getDisplaySignDigit()
    {
        // For example, 4.6 is shown as 5.
        return Math.round(sigDig);
    }

    /**
     * Returns the error number.
     *
     * @return the error number.
     */
    public int error()
    {
        return error;
    }

    public ArrayList getErrorMessage()
    {
        return errorMessages;
    }

    /**
     * Returns the type of convergence.
     *
     * @return the type of convergence.
     */
    public int convergence()
    {
        return convergence;
    }

    public String getConvergenceType()
    {
        return convergenceLabels[convergence];
    }

    /**
     * @return marqCtrl The MarqCtrl object associated with this Marquardt
     */
    public MarqControl getMarqCtrl()
    {
        return marqCtrl;
    }

    /**
     * Sets the marquardt control for this class
     * @param mc
     */
    public void setMarqCtrl(MarqControl mc)
    {
        marqCtrl = mc;
    }

    /**
     * Returns the jacobian matrix.
     *
     * @return the jacobian matrix.
     */
    public double[][] jacobian()
    {
        // Returns the internal array itself, so writes by the caller change the fit state.
        return jacobian;
    }

    /**
     * Returns the hessian matrix.
     *
     * @return the hessian matrix.
     */
    public double[][] hessian()
    {
        return hessian;
    }

    /**
     * Returns the vector of residuals.
     *
     * @return the residual vector.
     */
    public double[] residual()
    {
        return residual;
    }


    /**
     * Returns the parameter values (stored internally in an array).
     *
     * @return the parameter array.
     */
    public double[] param()
    {
        return params;
    }

    /**
     * Returns the confidence interval of the parameters.
     *
     * @return the confidence limits.
     */
    public double[] confLimits()
    {
        return confLimits;
    }

    /**
     * Returns the correlation array.
     *
     * @return the correlation matrix.
     */
    public double[][] correlation()
    {
        return correlation;
    }

    public List getParameters()
    {
        return fitFunc.getParameters();
    }

    /**
     * Executes the iteration loop and performs the Marquardt non-linear
     * minimization.
     */
    @SneakyThrows
    public int fitTo(MarqFitFunc fitFunc)
    {
        double test, last, lambdaChange, lambdaChangeInv, r;
        int i, j, nTries;
        boolean jacobianReady;
        double[][] a, ajt;
        double[] g, oldParams;
        DoubleCholesky cholesky;

        // Initialize

        lambdaChange = marqCtrl.getLambdaScale();
        lambdaChangeInv = 1. / lambdaChange;

        this.fitFunc = fitFunc;

        numObserved = fitFunc.getNumberObserved();
        numParam = fitFunc.getNumberParam();
        // Equal counts are accepted here, unlike in calcErrors.
        if (numObserved < numParam)
        {
            errorMessages.add(ERROR_LABEL[ERR_UNDER_DETERMINED]);
            done = true;
            error = ERR_UNDER_DETERMINED;
            return error;
        }
        allocate(numObserved, numParam);

        a = new double[numParam][numParam];
        g = new double[numParam];
        oldParams = new double[numParam];

        // Must run after allocate, because it zeroes confLimits.
        resetState();

        // Initial calculations

        jacobianReady = fitFunc.calcResiduals(residual, jacobian);
        // A false return means the jacobian was not filled, so the first pass computes it
        // numerically.
        funcCalls++;
        sumResidSq = DoubleVector.innerProduct(residual, residual);
        last = sumResidSq;
        // Checked after one evaluation, so residual and sumResidSq describe the starting point.
        if (numParam == 0)
        {
            errorMessages.add(ERROR_LABEL[ERR_NO_PARAM]);
            done = true;
            error = ERR_NO_PARAM;
            return error;
        }
        fitFunc.getParams(params);
        fitFunc.copyConstraints(constraints);
        // A value of -1 bars a Broyden update on the first pass, forcing a full jacobian.
        nTries = -1;
        // Main loop

        boolean centralDiff;
        int nbrSinceUpdate; // Number iterations since
        // complete recalc of the Jacobian
        boolean recalcJacobian;
        centralDiff = recalcJacobian = false;
        double oldNormGrad;
        nbrSinceUpdate = 0;
        do
        {
            if (!jacobianReady)
            {
                recalcJacobian = true;
                // Broyden is used only after a step accepted on its first try, before convergence,
                // and for at most numParam passes in a row between full recomputes.
                if (nTries == 0 && convergence == CONV_NONE && nbrSinceUpdate < numParam)
                {
                    if (broydenUpdate())
                    {
                        ++nbrSinceUpdate;
                        recalcJacobian = false;
                    }
                }
                if (recalcJacobian)
                {
                    computeJacobian(fitFunc, centralDiff);
                    nbrSinceUpdate = 0;
                }
            }

            // Gauss-Newton: hessian = J^T J and g = J^T r. The gradient of the sum of squares is
            // 2g, hence the factor 2 below.
            ajt = DoubleMatrix.transpose(jacobian);
            hessian = DoubleMatrix.multiply(ajt, jacobian);
            g = DoubleMatrix.multiply(ajt, residual);
            oldNormGrad = normGrad;
            normGrad = 2.0 * Math.sqrt(DoubleVector.innerProduct(g, g));

            // The gradient tests trust only a freshly computed jacobian. Once central differences
            // are switched on, they stay on for the rest of the run.
            if (nbrSinceUpdate == 0)
            {
                if (normGrad <= marqCtrl.getConvGrad())
                    convergence = CONV_GRAD;
                if (normGrad <= marqCtrl.getForwardToCentral())
                    centralDiff = true;
            }

            // Leaves before saving state, so params keep the last accepted step. A set convergence
            // also bars Broyden, so the last jacobian before this exit is fully recomputed.
            if (convergence != CONV_NONE)
                break;

            // limit number of function calls
            if (funcCalls >= marqCtrl.getMaxFuncCalls())
            {
                // Checked once per outer pass, so a pass can push funcCalls past the limit before
                // it is seen.
                errorMessages.add(ERROR_LABEL[ERR_MAX_FUNC_CALL]);
                error += ERR_MAX_FUNC_CALL;
            }

            // Save parameters

            System.arraycopy(residual, 0, oldResiduals, 0, numObserved);
            // Every trial in the inner loop starts from these saved values.
            System.arraycopy(params, 0, oldParams, 0, numParam);

            nTries = 0;
            // Update the hessian, estimate confidence limits and check convergence

            do // Loop repeated until good increment is found
            {
                // Also catches ERR_USER_STOPPED and the function-call limit before another trial.
                if (error > 0)
                    break;
                // Update lambda

                a = new double[numParam][];
                for (i = 0; i < numParam; i++)
                    a[i] = hessian[i].clone();
                // Scaling the diagonal by 1 + lambda shortens the step and turns it toward
                // steepest descent. For example, lambda 0.01 raises the diagonal by 1%.
                for (i = 0; i < numParam; i++)
                    a[i][i] *= (1. + lambda);

                // Solve for the confidence intervals delta
                try
                {
                    // A failed factorization ends the fit with ERR_EXCEPTION and reports the rows
                    // of hessian found to be zero.
                    cholesky = new DoubleCholesky(a);
                } catch (Exception ex)
                {
                    logger.error("Exception Calculating Double Cholesky of alpha", ex);
                    int[] zeroRows = UtilsLeo.checkForZeroRows(hessian);
                    done = true;
                    error = ERR_EXCEPTION;
                    errorMessages.add("Exception Calculating Cholesky (alpha-matrix)");
                    throw new MarquardtZeroMatrixException("Marquardt::Alpha matrix: " + ex.getMessage(),
                            "Exception Calculating Cholesky matrix", zeroRows);
                }
                try
                {
                    confLimits = cholesky.solve(g);

                    // Update parameters and get residuals
                    params = DoubleVector.subtract(oldParams, confLimits);
                    // Clamps each parameter into the [lower, upper] pair taken from
                    // copyConstraints.
                    for (int c = 0, len = params.length; c < len; c++)
                    {
                        if (params[c] < constraints[c][0])
                            params[c] = constraints[c][0];
                        if (params[c] > constraints[c][1])
                            params[c] = constraints[c][1];
                    }
                    applyParams(fitFunc);
                    jacobianReady = fitFunc.calcResiduals(residual, jacobian);
                    funcCalls++;
                    sumResidSq = DoubleVector.innerProduct(residual, residual);
                    // For a rejected step, lambda grows by lambdaChange squared; for example, a
                    // scale of 10 multiplies it by 100. The next trial restarts from oldParams.
                    if (sumResidSq > last)
                    {
                        // Sum of squares increased -decrease increment, try again
                        ++nTries;
                        lambda *= lambdaChange * lambdaChange;
                        // With a fresh jacobian, reaching getLambdaMax() aborts the fit. With a
                        // Broyden jacobian, the increases are undone after the maximum or 4
                        // failures.
                        if (nbrSinceUpdate == 0)
                        {
                            if (lambda >= marqCtrl.getLambdaMax())
                            {
                                errorMessages.add(ERROR_LABEL[ERR_MAX_MARQ_PARM]);
                                error += ERR_MAX_MARQ_PARM;
                            }
                        }
                        else if (lambda >= marqCtrl.getLambdaMax() || nTries >= 4)
                        {
                            // have only updated B and no good, recalc Jacobian
                            // at current location and try again
                            lambda /= Math.pow(lambdaChange * lambdaChange, nTries);
                            // A value of -2 leaves the inner loop, skips the iteration bookkeeping
                            // and forces a full jacobian recompute.
                            nTries = -2;
                        }
                        // Return to the last accepted point before leaving the inner loop.
                        if (error != ERR_NONE || nTries == -2)
                        {
                            System.arraycopy(oldParams, 0, params, 0, numParam);
                            applyParams(fitFunc);
                            jacobianReady = fitFunc.calcResiduals(residual, jacobian);
                            funcCalls++;
                            sumResidSq = DoubleVector.innerProduct(residual, residual);
                        }
                    }
                    else
                    {
                        // An accepted first try shrinks lambda. The gradient ratio then scales it,
                        // clamped to [1/lambdaChange, lambdaChange]. For example, with a scale of
                        // 10, a ratio of 0.5 gives x0.5 and a ratio of 0.01 gives x0.1.
                        if (nTries == 0)
                            lambda /= lambdaChange;
                        if (oldNormGrad > 0.)
                        {
                            r = normGrad / oldNormGrad;
                            if (normGrad < oldNormGrad)
                                lambda *= Math.max(lambdaChangeInv, r);
                            else if (normGrad > oldNormGrad)
                                lambda *= Math.min(lambdaChange, r);
                        }
                        lambda = Math.max(lambda, lambdaFloor);
                        // A retried success sets -1, so the next pass recomputes the jacobian
                        // instead of using Broyden.
                        if (nTries > 0)
                            nTries = -1;
                    }
                } catch (MathException ex)
                {
                    logger.debug("Alpha matrix is singular:: bad step;:continue calculation", ex);

                    // A singular solve on a Broyden jacobian retries with a full recompute. On a
                    // fresh jacobian it aborts.
                    if (nbrSinceUpdate > 0)
                        nTries = -2;  //don't try to increase lambda
                    else
                    {
                        errorMessages.add(ERROR_LABEL[ERR_SINGULAR]);
                        error += ERR_SINGULAR;
                    }
                }
            } while (nTries > 0);

            // Only accepted steps are counted, reported and tested for convergence.
            if ((nTries != -2) && (error == ERR_NONE))
            {
                ++numIterations;
                if (hasObserver)
                {
                    setChanged();
                    notifyObservers();
                }

                if (fitFunc.toDoAfterIteration(this))
                {
                    // The tests below can overwrite CONV_USER; any nonzero value ends the loop at
                    // the next check.
                    convergence = CONV_USER;
                }

                // check increment to see if Marqardt parameter is small  
                // enough to indicate convergence

                if (lambda < 5.0)
                {
                    // Converged when every |delta_j| / max(|p_j|, 0.01) is at or below
                    // sigDigThreshold.
                    for (j = 0; j < numParam; j++)
                    {
                        test = Math.max(Math.abs(params[j]), relativeFloor);
                        if (Math.abs(confLimits[j]) / test > sigDigThreshold)
                            break;
                    }
                    if (j == numParam)
                    {
                        convergence = CONV_N_SIG;
                    }
                }
                // look for convergence in the residual sums-of-squares
                test = Math.abs(sumResidSq - last) / Math.max(last, relativeFloor);
                // Relative change in the sum of squares; for example, 1.0 to 0.9999 gives 1e-4.
                if (test <= marqCtrl.getConvSumSq())
                    convergence = CONV_SUM_SQ;
                last = sumResidSq;
            }

        }
        while (error == ERR_NONE);

        // Limits are computed after convergence, the function-call limit, the lambda limit or a
        // user stop.
        if (error == ERR_NONE || (error != ERR_SINGULAR && error != ERR_UNDER_DETERMINED && error != ERR_NO_PARAM))
        {
            // Compute number of significant digits

            sigDig = 15.;
            // Capped at 15. Each term is log10(max(0.01, |p|) / |delta|); for example, p = 2 and
            // delta = 2e-6 give 6.
            for (j = 0; j < numParam; j++)
            {
                if ((test = Math.abs(confLimits[j])) > 0.0d)
                    sigDig = Math.min(sigDig,
                            log10(Math.max(relativeFloor, Math.abs(params[j]))) - log10(test));
            }
            // Calculate confidence limits
            try
            {
                cholesky = new DoubleCholesky(hessian);
            } catch (Exception ex)
            {
                logger.error("Exception Calculating Cholesky matrix of the Hessian", ex);
                String message = "Minimization cannot be completed. " +
                        "Try to reduce the number of parameters you are calculating and repeat minimization";
                errorMessages.add("Exception Calculating Cholesky matrix of the Hessian");
                done = true;
                error = ERR_EXCEPTION;
                throw new LordaNoException("Marquardt::Hessian matrix", message,
                        "Exception Calculating Cholesky matrix of the Hessian");
            }

            try
            {
                // The square roots of the diagonal are taken before normalising, because
                // normalising sets the diagonal to 1.
                correlation = cholesky.inverse();
                for (i = 0; i < numParam; i++)
                {
                    confLimits[i] = Math.sqrt(correlation[i][i]);
                }
                // Set-up correlation matrix by dividing correlation(i,j)
                // by sqrt(correlation(i,i)*correlation(j,j))
                for (j = 0; j < numParam; j++)
                {
                    for (i = 0; i < numParam; i++)
                        correlation[i][j] /= (confLimits[i] * confLimits[j]);
                }
                // Confidence limits

                double confCoeff;
                // Chi_CL row comes from the confidence level and the column from numParam - 1,
                // capped at the last entry.
                double[] base95Conf = Constants.Chi_CL[marqCtrl.getConfLevel()];
                if (numParam < base95Conf.length)
                    confCoeff = base95Conf[numParam - 1];
                else
                    confCoeff = base95Conf[base95Conf.length - 1];

                logger.debug("Conf.Interval coeff= " + confCoeff);
                for (i = 0; i < numParam; i++)
                {
                    // Limits shrink by chi when chi < 1 and are left unscaled otherwise.
                    if (chi() < 1.)
                        confLimits[i] *= (confCoeff * chi());
                    else
                        confLimits[i] *= confCoeff;
                }
                fitFunc.updateParameters(confLimits);
            } catch (MathException ex)
            {
                //Handle Singular Hessian
                logger.error("Hessian Matrix is Singular::cannot calculate CorrelationMatrix", ex);
                error = ERR_SINGULAR;
                errorMessages.add(ERROR_LABEL[ERR_SINGULAR]);

                // For a singular Hessian, limits and correlation are zeroed and updateParameters
                // is not called.
                for (i = 0; i < numParam; i++)
                {
                    confLimits[i] = 0.;
                    for (j = 0; j < numParam; j++)
                        correlation[i][j] = 0.;
                }
            }

        }
        done = true;
        return error;
    }

    /**
     * calculates errors for the implementors (they are supposed to put data on an array)
     * @param fitFunc  implemented MarqfitFunc interface
     */
    public int calcErrors(MarqFitFunc fitFunc)
    {
        double confCoeff;
        int i;

        error = ERR_NONE;
        this.fitFunc = fitFunc;
        numObserved = fitFunc.getNumberObserved();
        numParam = fitFunc.getNumberParam();
        // Requires strictly more observations than parameters.
        if (numObserved <= numParam)
        {
            error = ERR_UNDER_DETERMINED;
            return error;
        }
        allocate(numObserved, numParam);

        // calculates resisduals based on the results of the minimizing of SS
        fitFunc.calcResiduals(residual, jacobian);
        // Residuals are already computed when numParam is zero.
        if (numParam == 0)
        {
            error = ERR_NO_PARAM;
            return error;
        }
        // The forward-difference jacobian below relies on residual at these same parameters.
        fitFunc.getParams(params);
        // Calculate the Jacobian numerically.
        computeJacobian(fitFunc, false);
        // Compute the hessian
        hessian = DoubleMatrix.multiply(DoubleMatrix.transpose(jacobian), jacobian);

        // Compute the inverse Hessian to get the correlation matrix.
        DoubleCholesky cholesky;
        try
        {
            cholesky = new DoubleCholesky(hessian);
        } catch (Exception ex)
        {
            logger.error("Exception Calculating Cholesky matrix of the Hessian", ex);
            throw new LordaNoException("Marquardt::Hessian matrix", "Cannot Calculate Cholesky matrix of the Hessian", "Exception Calculating Cholesky matrix of the Hessian");
        }
        try
        {
            correlation = cholesky.inverse();
        } catch (MathException ex)
        {
            logger.error("Inverse Hessian", ex);
            error = ERR_SINGULAR;
            return error;
        }

        //Calculate confidence limits
        for (i = 0; i < numParam; i++)
            confLimits[i] = Math.sqrt(correlation[i][i]);
        // Compute chi metric.
        sumResidSq = DoubleVector.innerProduct(residual, residual);
        // Must follow the sumResidSq update on the line above, since chi() reads it.
        double chi = chi();

        // Actually, set confidence interval.
        double[] base95Conf = Constants.Chi_CL[marqCtrl.getConfLevel()];
        if (numParam < base95Conf.length)
            confCoeff = base95Conf[numParam - 1];
        else
            confCoeff = base95Conf[base95Conf.length - 1];

        logger.debug("Conf.Interval coeff= " + confCoeff);
        // Here limits grow by chi when chi > 1. For example, coefficient 2 and chi 1.5 give 3
        // sigma.
        for (i = 0; i < numParam; i++)
        {
            confLimits[i] *= confCoeff;
            if (chi > 1.)
                confLimits[i] *= chi;
        }
        return error;
    }

}
