package lordano.pse;

import org.apache.log4j.Category;

import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.utils.Handler;

/**
 * A container object that provides successive sets of parameters for
 * Error Estimation. The object contains a MultiCounter that will loop
 * through all <B>n</B> values of each <B>m</B> variable. With each
 * increment of the counter, the object updates the Parameters values.
 */
public class ParameterSetCreator
{
    private Parameter[] parameters;
    private Variable[]  variables;
    private MultiCounter counter;
    private static Category log = Category.getInstance(
                            "lordano.pse.ParameterSetCreator");

    /**
     * parameters[i] receives the values of variables[i], so parameters needs at least as many
     * entries as variables.
     */
    public ParameterSetCreator(Variable[] variables, Parameter[] parameters) {

        this.variables = variables;
        this.parameters = parameters;
        initCounter();
    } // Constructor

    /**
     * Method: reset
     * Returns: a void
     * Description: Reset the counter to start from the begining
     */
    public void reset() {
        counter.reset();
    } // reset



    private void initCounter() {

// Pass these down to a counter class
        int[] counterInit = new int[variables.length];
        int[] counterLims = new int[variables.length];
        // The total is the product of the point counts, e.g. three variables of 3 points give 27
        // sets. A variable with 0 points makes it 0, so hasMore is false from the start.
        int totalNum      = 1;

        for (int i=0; i<variables.length; i++) {
            counterInit[i] = 0;
            // Each digit runs from 0 to numPoints-1.
            counterLims[i] = variables[i].getNumPoints()-1;
            totalNum *= variables[i].getNumPoints();
        }

        counter = new MultiCounter(counterInit,counterLims,totalNum);

    } // initCounter

    /**
     * Method: hasMore
     * Returns: true if a counter has more to go
     * Description: Delegate the request to the MultiCounter
     */
    public boolean hasMore() {
        return counter.hasMore();
    } // hasMore

    /**
     * Method: next
     * Returns: an <CODE>int</CODE> the state of the counter
     * Description: generate a new counts set and copy the
     *              matching variable values to the parameters.
     */
    public int next() {

        // Once exhausted, returns 0 and leaves the parameters unchanged.
        if (!counter.hasMore()) return 0;

        int[] varValue =  counter.next();

        // Copy the current values of the variable parameters
        for (int i=0; i< varValue.length; i++)  {
            parameters[i].setValue(variables[i].getValue(varValue[i]));
        }
        // Counts run from 1 to getTotalNumber().
        return counter.getCurrentCount();
    } // next

    public int[] getCounterStatus() {
        return counter.getCounter();
    } // getCounterStatus

    public int getTotalNumber() {
        return counter.getTotalCount();
    } // getTotalNumber


    protected class MultiCounter {

        private int[] digits;
        private int[] limits;
        private int currentCount;// The current transition count of the counter
        private int totalCount;  // The total number of transitions for the counter
        private int size;        // Number of digits in counter

        /*
         * Construct the counter
         *
         * @param initDigits the initial digits
         * @param limits the highest value of each digit
         * @param totalCount the total number of transitions
         */
        protected MultiCounter(int[] initDigits, int[] limits, int totalCount) {
            // The digits array is used directly, not copied.
            digits = initDigits;
            this.limits = limits;
            this.totalCount = totalCount;
            size = digits.length;
            currentCount = 0;
        } // Constructor

        /**
         * Return the current transition count of the counter
         *
         * @return int the count
         */
         protected int getCurrentCount() {
             return currentCount;
        } // getCurrentCount

        protected int getTotalCount() {
            return totalCount;
        } // getTotalCount

        /**
         * Clears count and digits, so the next call replays the first set.
         */
        protected void reset() {
            currentCount = 0;
            for (int i=0; i<size; i++)
                digits[i] = 0;
        } // reset

        /**
         * Returns a copy, unlike next(), which returns the live digits array.
         */
        protected int[] getCounter() {

            int counterSize = digits.length;
            int[] returnCount = new int[digits.length];
            System.arraycopy(digits,0,returnCount,0,counterSize);
            return returnCount;
        } // getCounter

        /**
         * Returns true if the counter hasn't turned over yet
         *
         * @return boolean true if it has more
         */
         protected boolean hasMore() {
             return (currentCount < totalCount);
        } // hasMore

        /**
         * Increment the counter by one
         *
         * @return int[] the advanced counter
         */
        protected int[] next() {
            // The first call only counts the initial all-zero state. Later calls add one to digit
            // 0 and carry into higher digits, so digit 0 changes fastest. With limits 2,2 the
            // sequence is (0,0), (1,0), (2,0), (0,1), (1,1)...
            if (currentCount == 0)
                currentCount++;

            else
            for (int i=0; i<size; i++) {
                // A digit at its limit wraps to 0 and the carry moves on. If every digit wraps,
                // all are zero and the count is unchanged.
                if (digits[i]<limits[i]) {
                    digits[i]++;
                    currentCount++;
                    return digits;
                }
                else
                    digits[i] = 0;
            } // For i
            return digits;
        } // next

    } // MultiCounter

    /**
     * Demo: three variables of three points each, logging all 27 parameter sets.
     */
    public static void main(String[] args) {
        Variable[] vars   = new Variable[3];
        Parameter[] params = new Parameter[3];
        for (int i=0; i<3; i++) {
            vars[i] = new Variable("var_"+String.valueOf(i));
            vars[i].setMinValue(2.0,0);
            vars[i].setMaxValue(6.0,0);
            vars[i].numPoints=3;
            params[i] = new Parameter("param_"+String.valueOf(i), 0.0);
        }
        Handler.instance().configureLog();
        ParameterSetCreator psc = new ParameterSetCreator(vars,params);
        int cState;
        while (psc.hasMore()) {
            cState = psc.next();
            log.info("Current counter Status= " +cState);
            for (int i=0; i<3; i++)
                log.info("Parameter " + i + " = " +params[i].getValue());
        }
    } // main
} // ParameterSetCreator
