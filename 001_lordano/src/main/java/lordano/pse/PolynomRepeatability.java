/*
 * Models measurement repeatability as polynomial ranges over energy, optionally scaled by a
 * per-wavelength spectral dependence array with matching weights. Ranges added through
 * addRepeatability stay unsorted until a reader such as getRangesArray or getRepeatability sorts
 * them with Range.compareTo. getRepeatability evaluates the polynomial of the range holding the
 * energy, searching from the last hit first, and multiplies by the spectral dependence entry when
 * a wavelength index is given. With no ranges it returns the spectral dependence entry directly,
 * so addSpectralDependence must have been called before that use.
 */
package lordano.pse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.log4j.Category;

import lordano.utils.Handler;

/** Репитабельность, описанная несколькими полиномами в разных диапазонах
 *  Spectral Dependence функция описывается набором wavelenght 
 * по которым затем производится добавление значений repeatability
 */
public class PolynomRepeatability implements Repeatability {
    
    /**
     * Collection of Range
     */
    private ArrayList ranges;
    /** specral dependence 
     * attention does not construct wavelength
     */
    private double[] spectralDependence;
    /** weights of measurements at given wavelength
     */
    private double[] weights;
    /** sorted ranges */
    private boolean sorted = false;
    /** search enchancement */
    private int lastIndex;
    
    static Category log = Category.getInstance(PolynomRepeatability.class.getName());
    
    public PolynomRepeatability() {
        ranges = new ArrayList();
        lastIndex = 0;
        spectralDependence = null;
        weights = null;
    }
    
    /** set data 
     * assign unit weights
     * @param spectr spectral dependence values
     */
    public void addSpectralDependence (double[] spectr) {
        // The array is stored as given, and any earlier weights are replaced by a new array of
        // ones of the same length.
        spectralDependence = spectr;
        double[] samplingWeights = new double[spectr.length];
        Arrays.fill(samplingWeights, 1.0);
        this.addWeights(samplingWeights);
    }
    
    public double[] getSpectralDependence() {
        return spectralDependence;
    }
    
    public void setWeight(double weight, int index) {
        // With no weights yet, or an index past the end, nothing changes.
        if (weights!=null && weights.length>index) weights[index] = weight;
    }
    
    /** set array of weights */
    public void addWeights(double[] wghts) {
        weights=wghts;
    }
    
    /**
     * Falls back to 1 when no weights are set or the index is past their end.
     */
    public double getWeight (int index) {
        if (weights!=null && weights.length>index)
            return weights[index];
        else
            return 1.0;
    }
    
    public boolean isEmpty() {
        // Emptiness depends only on the spectral dependence; ranges are not considered.
        if (spectralDependence==null) return true;
        return false;
    }
    
    public void resetValueData() {
        // Only ranges and the search hint are cleared; spectral dependence and weights stay.
        ranges.clear();
        lastIndex = 0;
    }
    
    public void addRepeatability(double min, double max, double[] coeff) {
        ranges.add(new Range(min,max, coeff));
        // A new range invalidates the order, so the next read sorts again.
        sorted = false;
    }
    
    public void addRepeatability(double min, double max, double[] coeff, int type) {
        Range r = new Range(min,max, coeff);
        r.setType(type);
        ranges.add(r);
        sorted = false;
    }
    
    public int getNumRanges() {
        if (ranges.isEmpty()) return 0;
        return ranges.size();
    }
    
    /**
     * Sorts in place on the first read after a change and returns the stored list itself, so
     * callers see and can alter the live ranges.
     */
    public ArrayList getRangesArray() {
        if (!sorted && !ranges.isEmpty()) {
            Collections.sort(ranges);
            sorted = true;
        }
        return ranges;
    }
    
    /**
     * Relies on sorted order: the first min and last max give the span, e.g. ranges [1,3] and
     * [3,5] give {1,5}; no ranges give {0,0}.
     */
    public double[] getMaxRange() {
        ArrayList range = getRangesArray();
        double[] maxrange = new double[2];
        if (range.isEmpty()) { maxrange[0] = 0; maxrange[1]=0; return maxrange;}
        maxrange[0] = ((Range)range.get(0)).getMin();
        maxrange[1] = ((Range)range.get(range.size()-1)).getMax();
        return maxrange;
    }
    
    /**
     * param picks min, max or coeff; coefficients are joined with commas from the constant term
     * up, e.g. {1.0,0.5} gives "1.0,0.5", and any other param or too large an index gives "".
     */
    public String getRangeString (int index, String param) {
        ArrayList range = getRangesArray();
        if (!range.isEmpty() && range.size()>index) {
            Range ran = (Range)range.get(index);
            if ( "min".equals(param) )
                return String.valueOf(ran.getMin());
            else if ( "max".equals(param) )
                return String.valueOf(ran.getMax());
            else if ("coeff".equals(param)) {
                double[] cf = ran.getCoefficients();
                StringBuffer temp = new StringBuffer();
                for (int i=0; i<cf.length; i++) {
                    if (i!=0) temp.append(",");
                    temp.append(cf[i]);
                }
                return temp.toString();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }
    
    /**
     * After sorting, each range must end exactly where the next begins under double equality;
     * every gap or overlap appends one line to comm and makes the result false.
     */
    public boolean isRangeConsistent(StringBuffer comm) {
        ArrayList ranges = getRangesArray();
        if (ranges.isEmpty()) return true;
        
        boolean valid = true;
        int numRanges = ranges.size();
        double prevMin=0;
        double prevMax=0;
        
        for (int cur=0; cur<numRanges-1; cur++) {
            double min = ((Range)ranges.get(cur)).getMax(); 
            double max = ((Range)ranges.get(cur+1)).getMin();
            if (min != max) {
                valid=false;
                comm.append("Range break between "+min+" and "+max+"\n");
            }
        }
        return valid;
    }
    
    /** get the value of the mesurment spread
     * @param wavelengthIndex index into the spectral dependence, -1 for the range value only
     * @param energy point at which the range polynomial is evaluated
     */
    public double getRepeatability (int wavelengthIndex, double energy) {
        if (!sorted && !ranges.isEmpty()) { Collections.sort(ranges); sorted = true; }
        if (ranges.isEmpty()) {
            // With no ranges, wavelengthIndex must be a real index, not -1.
            return spectralDependence[wavelengthIndex];
        }
        
        // e.g. a range value of 2.0 and a dependence entry of 0.5 give 1.0.
        double value = evaluate(energy);
        if (wavelengthIndex==-1) return value;
        else return value*spectralDependence[wavelengthIndex];
    }
    
    /** returns the value of the Repeatability determined for range */
    private double evaluate(double energy) {
        if (ranges.isEmpty()) return 1.0;
        
        int rangeIndex = -1;
        int numRanges = ranges.size();
        // The hint resets to 0 at the last range; the scan runs forward from the hint, then from
        // the start up to the hint.
        if (lastIndex==numRanges-1) lastIndex=0;
        rangeIndex = findRange(energy, lastIndex, numRanges);
        if ( rangeIndex==-1 && lastIndex!=0)
            rangeIndex = findRange(energy, 0, lastIndex+1);
        // An energy below the first min or above the last max uses that end range; an energy in a
        // gap between ranges yields 1.
        if ( rangeIndex==-1) {
            if (((Range)ranges.get(0)).getMin() > energy) {
                rangeIndex = 0;
            } else if (((Range)ranges.get(numRanges-1)).getMax() < energy){
                rangeIndex = numRanges -1;
            } else {
                return 1;
            }
        }
        return ((Range)ranges.get(rangeIndex)).evaluate(energy);
    }
    
    /**
     * Scans [start,end) and stores any hit in lastIndex for the next call.
     */
    private int findRange(double energy, int start, int end) {
        for (int cur=start; cur<end; cur++) {
            if (((Range)ranges.get(cur)).contains(energy)) {
                lastIndex = cur;
                return lastIndex;
            }
        }
        return -1;
    }
    
    /**
     * Polynomial in energy valid on the closed interval [min,max]; type starts as RELATIVE and can
     * be changed through setType.
     */
    class Range implements Comparable {
        double min;
        double max;
        double[] coefficients;
        int type;
        
        Range(double min, double max, double[] cfs) {
            this.min = min;
            this.max = max;
            this.coefficients = cfs;
            type = RELATIVE;
        }

        public void setType(int type) {
            this.type = type;
        }
        
        public String getLabel() {
            return label[type];
        }
        
        public double getMin() {
            return min;
        }
        
        public double getMax() {
            return max;
        }
        
        public double[] getCoefficients() {
            return coefficients;
        }
        
        /**
         * Sums coefficients[i]*energy^i, e.g. {1,2} at energy 3 gives 7, or 7/3 for the ABSOLUTE
         * type.
         */
        public double evaluate(double energy) {
            double value = 0;
            for (int index=0; index<coefficients.length; index++) {
                value+= coefficients[index]*Math.pow(energy,index);
            }
            // type 0: polynomial is divided by the energy
            if (type==ABSOLUTE) value/=energy;
            return value;
        }
        
        /**
         * Both ends are inclusive, so an energy on a shared boundary belongs to whichever range
         * the scan reaches first.
         */
        public boolean contains(double energy) {
            if (energy>=min && energy<=max)
                return true;
            else
                return false;
        }
        
        /**
         * Orders ranges by position: after o when o ends at or before this min, before o when o
         * starts at or after this max; overlapping ranges compare equal.
         */
        public int compareTo(Object o) {
            if (((Range)o).getMax() <=min) {
                return 1;
            } else if (((Range)o).getMin() >= max) {
                return -1;
            } else {
                return 0;
            }
        }
    }
    
    /**
     * Builds one fifth-degree range over 0 to 60 with unit spectral dependence and logs its value
     * at energy 21 for wavelength index 0.
     */
    public static void main(String arr[]){
        Handler.instance().configureLog();
        PolynomRepeatability pr = new PolynomRepeatability();
        
        log.info("Instance created");
        double[] cl = new double[6];
        cl[0] = 8.3982;
        cl[1] = -10.431;
        cl[2]=5.0267;
        cl[3]=-1.1439;
        cl[4]=0.1236;
        cl[5]=-0.0051;
        pr.addRepeatability(0,60,cl);
        pr.addSpectralDependence(new double[]{1.0,1.0,1.0});

        log.info("Repeatability at 21%= "+pr.getRepeatability(0,21));
    }
}
