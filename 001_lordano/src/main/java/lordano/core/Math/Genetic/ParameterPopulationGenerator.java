package lordano.core.Math.Genetic;

import org.jgap.RandomGenerator;

import lordano.core.Math.Parameter;

//a class used to generate successive values for a parameter within its constraints
public class ParameterPopulationGenerator {
    /**
     * The field starts at 0, so a new generator uses GRID until setGenerationType changes it.
     */
    public static final int GRID = 0;
    public static final int RANDOM = 1;
    public static final int ROULLETTE = 3;
    public static final int RANDOM_GRID = 2;
    
    Parameter parameter;


    private int generationType;
    private RandomGenerator randomGenerator;
    private int pointIndex;
    private int numPoints;
    private double step;

    public ParameterPopulationGenerator(Parameter parameter){
        this.parameter = parameter;
    }

    public Parameter getParameter(){
        return parameter;
    }

    public int getGenerationType(){
        return generationType;
    }

    public boolean isType(int type){
        return generationType == type;
    }

    /**
     * Enabling RANDOM on GRID, or GRID on RANDOM, gives RANDOM_GRID, and any other enable replaces
     * the type. Disabling one half of RANDOM_GRID keeps the other, and any other disable falls
     * back to GRID.
     */
    public void setGenerationType(int newType, boolean isEnabled){
        if (isEnabled){
            //if both random and grid generation are chosen we mean random grid
            if ((newType == RANDOM && generationType == GRID) ||
                    (generationType == RANDOM && newType == GRID)){
                generationType = RANDOM_GRID;                
            }
            else {
                generationType = newType;
            }
        }
        else {
            //if we have to drop right type then we switch to other type
            if (generationType == RANDOM_GRID){
                if (newType == GRID) {
                    generationType = RANDOM;
                }
                else if (newType == RANDOM){
                    generationType = GRID;
                }
            }
            else {
                //we simply drop to default
                generationType = GRID;
            }
        }
    }

    public String getParameterName(){
        return parameter.getName();
    }

    public void setRandomGenerator(RandomGenerator randomGenerator){
        this.randomGenerator = randomGenerator;
    }

    public RandomGenerator getRandomGenerator(){
        return randomGenerator;
    }

    //method to reset the state of this object
    public void reset(){
        pointIndex = 0;
        step = 0;
    }

    //we need the total number of points in the grid
    public void setNumPoints(int numPoints){
        this.numPoints = numPoints;
    }

    public int getNumberPoints(){
        return numPoints;
    }

    //the value is generated according to the generation type:
    //regular grid points, random values, randomly shifted grid points or a roulette over a finer grid
    public double getNextValue(){
        if (generationType == GRID){
            return nextGridValue();
        }
        else if (generationType == RANDOM) {
            return nextRandomValue();
        }
        else if (generationType == ROULLETTE) {
            return nextRouletteValue();
        }
        else if (generationType == RANDOM_GRID) {
            return nextRandomGridValue();

        }
        // An unknown type yields 0.
        return 0;
    }


    private double nextGridValue(){
        if (step == 0) {
            // Computed on first use. For example, min 0, max 10 and 5 points give a step of 2.5
            // and the values 0, 2.5, 5, 7.5, 10. numPoints must be at least 2 for a finite step.
            step = (parameter.getConstraintMax() - parameter.getConstraintMin()) / (numPoints - 1);
            //start with the first point
        }
        double nextValue = parameter.getConstraintMin() + step * (pointIndex);
        pointIndex++;
        return nextValue;
    }

    private double nextRandomValue() {
        double nextRandom = randomGenerator.nextDouble();
        return parameter.getConstraintMin() + (parameter.getConstraintMax() -
                parameter.getConstraintMin()) * nextRandom;
    }

    private double nextRandomGridValue(){
        double nextGridValue = nextGridValue();
        double rnd = randomGenerator.nextDouble();
        double newValue = 0;
        // The last grid point is shifted down so the value stays inside the constraints. Every
        // other point moves up by up to one step.
        if (nextGridValue == parameter.getConstraintMax()){
            newValue = nextGridValue - rnd * step;
        }
        else {
            newValue = nextGridValue + rnd * step;
        }
        return newValue;
    }


    private double nextRouletteValue(){
        //Let's divide each grid point step into 10 smaller points
        //now the next value will be randomly to be selected from one of those 10*(numPoints-1)+1 points
        randomGenerator.nextDouble();
        double rnd = randomGenerator.nextDouble();
        int index = (int) ((10 * (numPoints - 1) + 1) * rnd);
        if (step == 0) {
            step = (parameter.getConstraintMax() - parameter.getConstraintMin()) / (numPoints - 1);
            //start with the first point
        }
        // Each index is a tenth of a grid step, so a step of 2.5 and index 7 give min + 1.75.
        return parameter.getConstraintMin() + index * step / 10;
    }



}
