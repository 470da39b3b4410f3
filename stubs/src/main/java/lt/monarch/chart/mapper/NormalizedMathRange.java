// Stand-in for the Monarch Charts library (not served by any registry): a range with a tick step of 1, 2 or 5
// times a power of ten (at least minimumSteps steps over the range) and a number of decimals
// for its labels.
package lt.monarch.chart.mapper;

public class NormalizedMathRange extends MathRange {

    private int minimumSteps = 5;
    private double step;
    private int precisionPlaces = -1;

    public NormalizedMathRange(double min, double max) {
        super(min, max);
    }

    public void setMinimumSteps(int steps) {
        minimumSteps = steps;
    }

    public void setStep(double step) {
        this.step = step;
    }

    public double getStep() {
        if (!(step > 0)) {
            adjustSteps();
        }
        return step;
    }

    /** Picks the largest step of 1, 2 or 5 times a power of ten giving minimumSteps steps. */
    public void adjustSteps() {
        double raw = getLength() / Math.max(1, minimumSteps);
        if (!(raw > 0) || Double.isInfinite(raw)) {
            step = Math.abs(getMin()) > 0 ? Math.abs(getMin()) / 10 : 1;
            return;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        step = magnitude;
        for (double n : new double[] {5, 2, 1}) {
            if (n * magnitude <= raw) {
                step = n * magnitude;
                break;
            }
        }
    }

    /** Widens the range outward to whole steps. */
    public void adjustRange() {
        double s = getStep();
        setRange(Math.floor(getMin() / s) * s, Math.ceil(getMax() / s) * s);
    }

    public boolean inRange(double value) {
        return value >= getMin() && value <= getMax();
    }

    /** Widens the range to take in the value. */
    public void updateRange(double value) {
        setRange(Math.min(getMin(), value), Math.max(getMax(), value));
    }

    public void setPrecisionPlaces(int places) {
        precisionPlaces = places;
    }

    /** The values on the step (split into subdivisions parts) lying inside the range. */
    public double[] getTicks(int subdivisions) {
        double s = getStep() / Math.max(1, subdivisions);
        double first = Math.ceil(getMin() / s - 1e-9) * s;
        int n = (int) Math.floor((getMax() - first) / s + 1e-9) + 1;
        if (!(s > 0) || n <= 0 || n > 1000) {
            return new double[0];
        }
        double[] ticks = new double[n];
        for (int i = 0; i < n; i++) {
            ticks[i] = first + i * s;
        }
        return ticks;
    }

    /** The value with the set decimals, or as many as the step needs. */
    public String format(double value) {
        int places = precisionPlaces;
        if (places < 0) {
            places = (int) Math.max(0, -Math.floor(Math.log10(getStep()) + 1e-9));
        }
        double shown = Math.abs(value) < getStep() * 1e-9 ? 0.0 : value;
        return String.format("%." + places + "f", shown);
    }
}
