/*
 * Computes a sensitivity for each point of a set of modified spectra: setSD receives the absolute
 * difference between the point's value and the reference point at the same position. The work is
 * done once, in the constructor. In POINT_BY_POINT and ALL_IN_ONE modes all spectra are flattened
 * into one point list. In the other mode the same differences are taken spectrum by spectrum.
 * checkCalcParameter separately records the film stack's first calculated parameter.
 */
package lordano.utils;

import java.util.ArrayList;
import java.util.Vector;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;

/**
 * Creates filmstack parameter sensitivity function
 */
public class FlmParamSensCreator
{
	public static final int POINT_BY_POINT = 0;
	public static final int SPECTRUM_BY_SPECTRUM = 1;
	public static final int ALL_IN_ONE = 2;
	
	/**
	 * Chooses the branch in computeSensitivities; any value other than POINT_BY_POINT or
	 * ALL_IN_ONE takes the per-spectrum branch.
	 */
	private int mode;
	private ElliSpectrum[] referenceSpectra;
    private ElliSpectrum[] sensSpectra;
    private FilmStack filmStack;
    /**
     * After construction this holds either a flat Vector of ElliPt or a Vector of per-spectrum
     * point Vectors, depending on mode.
     */
    private Vector sensPoints;
    /**
     * Set only by checkCalcParameter.
     */
    private Parameter calcParameter;
    
    public FlmParamSensCreator(ElliSpectrum[] refSpectra, ElliSpectrum[] flmMod, FilmStack filmstack, int mode)
    {
        referenceSpectra = refSpectra;
        sensSpectra = flmMod;
        filmStack = filmstack;
        this.mode = mode;
        
        computeSensitivities();
    }

    /**
     * Returns the number of calculated parameters on the stack and keeps a clone of the first one;
     * with none it returns 0 and leaves calcParameter unchanged.
     */
    public int checkCalcParameter()
    {
        ArrayList calcParams = filmStack.getCalcParameters();
        if (calcParams.isEmpty())
            return 0;
        Parameter param = (Parameter)calcParams.get(0);
        try
        {
            calcParameter = (Parameter)param.clone();
        }
        catch (CloneNotSupportedException e)
        {
        	// keep the previous calculated parameter
        }
        
        return calcParams.size();
        
    }
    
    private void computeSensitivities()
    {
        int numberOfSpectra = referenceSpectra.length;
        // Element 0 is read, so referenceSpectra must not be empty, and sensSpectra must have at
        // least as many entries. This count only sets the initial capacity of the vectors.
        int numberOfPoints = numberOfSpectra* referenceSpectra[0].getSize();
        Vector refPoints;
        if (mode == POINT_BY_POINT || mode == ALL_IN_ONE)
        {
        	sensPoints = new Vector(numberOfPoints);
            refPoints = new Vector(numberOfPoints);
            for (int i = 0; i < numberOfSpectra; i++)
            {
                sensPoints.addAll(sensSpectra[i].getData());
                refPoints.addAll(referenceSpectra[i].getData());
            }
        
            int size = sensPoints.size();
            // Points are paired by position. For example, a sensitivity value of 0.52 against a
            // reference value of 0.50 gives an SD of 0.02.
            for (int i = 0; i < size; i++)
            {
                ElliPt point = (ElliPt)sensPoints.get(i);
                double n = ((ElliPt)refPoints.get(i)).getValue();
                point.setSD(Math.abs(point.getValue() - n));
            }
        }
        else // mode == SPECTRUM_BY_SPECTRUM
        {
        	sensPoints = new Vector(numberOfSpectra);
        	refPoints = new Vector(numberOfSpectra);
        	for (int i = 0; i < numberOfSpectra; i++)
            {
        		sensPoints.add(sensSpectra[i].getData());
                refPoints.add(referenceSpectra[i].getData());
            }
        	for (int i = 0; i < numberOfSpectra; i++)
        	{
        	   			
        	   Vector refPoint = (Vector)refPoints.get(i);
        	   Vector sensPoint = (Vector)sensPoints.get(i);
        	   // The loop runs over the reference spectrum's size, so each sensitivity spectrum
        	   // needs at least that many points.
        	   for (int p=0; p<refPoint.size(); p++)
        	   {
        	   	   ElliPt point = (ElliPt)sensPoint.get(p);
        	   	   double n = ((ElliPt)refPoint.get(p)).getValue();
        	   	   point.setSD(Math.abs(point.getValue() - n));
        	   }
        	}
        }
        
        
    }
	
	/**
	 * Prints the text between "@" and the first space, which is "345.6" for this string.
	 */
	public static void main(String[] args)
	{
		String name = "@345.6 /u345";
		System.out.println("Wavelength= " + name.substring(name.indexOf("@")+1, name.indexOf(" ")));
	}
}
