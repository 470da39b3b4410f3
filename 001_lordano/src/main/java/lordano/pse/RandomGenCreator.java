/*
 * Builds cern.jet.random noise distributions from a type code. The static getGenerator uses fixed
 * parameters, while getRandGenerator uses parameters held in the instance. Each generator gets its
 * own new MersenneTwister seeded from the current time. Mixed and correlated types wrap a second
 * generator built by a recursive call.
 */
package lordano.pse;

import cern.jet.random.AbstractDistribution;
import cern.jet.random.BreitWigner;
import cern.jet.random.Normal;
import cern.jet.random.Uniform;
import cern.jet.random.engine.MersenneTwister;

import lordano.utils.UtilsLeo;

/**
 * Description: A factory class for random noise generators.
 */
public class RandomGenCreator {
    /**
     * The type codes double as indices into Label; only the first three are also indices into
     * RandomLabel.
     */
    public final static int NORMAL = 0;
    public final static int UNIFORM = 1;
    public final static int CAUCHY = 2;
    public final static int MIXED = 3;
    public final static int CORRELATED = 4;

    public final static String[] Label = { "Normal", "Uniform", "Cauchy", "MixedNoise", "CorrelatedNoise" };
    public final static String[] RandomLabel = { "Normal", "Uniform", "Cauchy" };

    /**
     * These settings feed getRandGenerator. The constructor sets them to the literals getGenerator
     * uses, except that points starts at 1 where the static correlated case uses 10.
     */
    private double cauchyCutOf;
    private int sysPercent;
    private int trials;
    private int mixType;
    private double correlation;
    private int points;
    private int randomType;

    public RandomGenCreator() {
        this.cauchyCutOf = 5.0;
        this.sysPercent = 20;
        this.trials = 10;
        this.mixType = this.NORMAL;
        this.correlation = 0.5;
        this.points = 1;
        this.randomType = this.NORMAL;
    }

    public static AbstractDistribution getGenerator(int type, int seed) {
        AbstractDistribution returnGen = null;
        // The long sum of time and seed is cast to int, which keeps its low 32 bits; different
        // seed values give different seeds within the same millisecond.
        MersenneTwister gen = new MersenneTwister((int) (System.currentTimeMillis() +
                seed));

        switch (type) {
        case NORMAL: returnGen = new Normal(0.0, 1.0, gen);
            break;

        case UNIFORM: returnGen = new Uniform(-1.75, 1.75, gen);
            break;

        case CAUCHY: returnGen = new BreitWigner(0.0, 1.0, 5.0, gen);
            break; //cutoff = 5.0

        // The inner call builds its own engine with the same seed formula.
        case MIXED: returnGen = new MixedError(new SinusoidalError(10, NORMAL),
                    getGenerator(NORMAL, seed), 20);
            break;

        case CORRELATED: returnGen = new CorrelatedError(getGenerator(NORMAL, seed), 0.5, 10);
            break;

        // An unknown type returns null.
        default:
            break;
        }

        return returnGen;
    }

    public AbstractDistribution getRandGenerator(int type) {
        AbstractDistribution returnGen = null;
        // Seeded from the time alone, so two calls in the same millisecond produce identical
        // streams.
        MersenneTwister gen = new MersenneTwister((int) (System.currentTimeMillis()));

        switch (type) {
        case NORMAL: returnGen = new Normal(0.0, 1.0, gen);
            break;

        case UNIFORM: returnGen = new Uniform(-1.75, 1.75, gen);
            break;

        case CAUCHY: returnGen = new BreitWigner(0.0, 1.0, cauchyCutOf, gen);
            break;

        // The wrapped generator is built from mixType, so setMixType decides the noise inside
        // mixed and correlated generators.
        case MIXED: returnGen = new MixedError(new SinusoidalError(trials, NORMAL),
                    getRandGenerator(mixType), sysPercent);
            break;

        case CORRELATED: returnGen = new CorrelatedError(getRandGenerator(mixType), correlation,
                    points);
            break;

        default:
            break;
        }

        return returnGen;
    }

    /**
     * Uses randomType, which starts as NORMAL.
     */
    public AbstractDistribution getRandGenerator() {
        return getRandGenerator(randomType);
    }

    public void setRandomType(int type) {
        randomType = type;
    }

    public int getRandomType() {
        return randomType;
    }

    public void setCauchyCutOf(double val) {
        this.cauchyCutOf = val;
    }

    public double getCauchyCutOf() {
        return cauchyCutOf;
    }

    public void setSysPercent(int percent) {
        this.sysPercent = percent;
    }

    public int getSysPercent() {
        return sysPercent;
    }

    public void setTrials(int val) {
        this.trials = val;
    }

    public int getTrials() {
        return trials;
    }

    public void setMixType(int type) {
        this.mixType = type;
    }

    public int getMixType() {
        return mixType;
    }

    public void setCorrelation(double val) {
        this.correlation = val;
    }

    public double getCorrelation() {
        return correlation;
    }

    public void setPoints(int val) {
        this.points = val;
    }

    /**
     * Prints twenty Uniform samples, each trimmed to two digits by trimDoubleToString.
     */
    public static void main(String[] argvs) {
        AbstractDistribution gen = RandomGenCreator.getGenerator(UNIFORM, 0);
        int pres = 2;

        for (int i = 0; i < 20; ++i) {
            System.out.println("Number " + i + " = " +
                UtilsLeo.trimDoubleToString(gen.nextDouble(), pres));
        }
    }
}
