/*
 * Scores a chromosome as a JGAP fitness function by rebuilding the chromosome's film stack and
 * comparing its modelled ellipsometry values with measured points. setMeasuredData keeps the
 * measured list and a parallel list of copied points that evaluate reuses as scratch storage for
 * model values. The score is the mean weighted squared residual, so a smaller value means a closer
 * fit.
 */
package lordano.core.Math.Genetic;

import java.util.ArrayList;
import java.util.List;

import org.jgap.FitnessFunction;
import org.jgap.IChromosome;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.FilmStack;

//---------------------------------------------------------------
public class GeneticFitFunction extends FitnessFunction
//---------------------------------------------------------------
{
	List m_measData;
	List m_modelData;

	//---------------------------------------------------------------
	public GeneticFitFunction(List measdata)
	//---------------------------------------------------------------
	{
		setMeasuredData(measdata);
	}

	//---------------------------------------------------------------
	public void setMeasuredData(List measdata)
	//---------------------------------------------------------------
	{
		m_measData = measdata;

		int len = m_measData.size();
		// Same length and order as the measured list; evaluate reads both by the same index, and
		// each copy keeps its point's wavelength and angle.
		m_modelData = new ArrayList(len);
		for(int i=0; i<len; ++i)
			m_modelData.add( new ElliPt( (ElliPt)m_measData.get(i) ) );
	}

	//---------------------------------------------------------------
	protected double evaluate(IChromosome iCh)
	//---------------------------------------------------------------
	{
		double fitness = 0;

		// The chromosome must carry a FilmStack as application data and be an FlmChromosome.
		FilmStack flm = (FilmStack)iCh.getApplicationData();
		((FlmChromosome)iCh).synchronizeGenes();

		// One Results object is refilled for every point.
		FilmStack.Results res = new FilmStack.Results();

		int nD = m_measData.size();

		for(int i=0; i<nD; ++i)
		{
			ElliPt meas = (ElliPt)m_measData.get(i);
			ElliPt model = (ElliPt)m_modelData.get(i);
			flm.evaluate(res, model.getWavelength(), model.getAngle());
			
			// units below 11 use the reflection coefficients, the others the transmission ones
			if(meas.getUnit() < ElliPt.NORMAL_TRANSMITTANCE)
				model.setValue(meas.getUnit(), res.getrp(), res.getrs(), meas.getBidrant());
			else
				model.setValue(meas.getUnit(), res.gettp(), res.getts(), meas.getBidrant());

			// Weighted squared residual. For example, weight 4, model 1.2, measured 1.0 and SD 0.1
			// give 4 * (0.2 / 0.1)^2 = 16. An SD of 0 makes the term infinite or NaN.
			fitness += meas.getWeight() * Math.pow((model.getValue() - meas.getValue())/meas.getSD(), 2);
		}

		// An empty measured list makes this 0 / 0, which is NaN.
		fitness /= nD;

		// Stored directly on the chromosome as well as returned.
		iCh.setFitnessValueDirectly(fitness);

		return fitness;
	}

}
