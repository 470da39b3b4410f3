/*
 * Holds one measurement point at integer grid coordinates, with its calculated parameters, an
 * optional film stack description and a resolution used as a matching tolerance. Parameters come
 * either as copies passed to the constructor or from a FilmStack through setFilmstack. compareTo
 * orders points by x, then y. equals counts two points as equal when the sum of their x and y
 * distances is within this point's resolution.
 */
package lordano.io;

import java.io.Serializable;
import java.util.List;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.utils.parse.FilmstackScriptParser;

/**
 * A class that acts as a wrapper for the matrix entry cells
 *
 */

public class MeasurementPt implements Serializable, MeasurementPtInf
{
    static final long serialVersionUID = 2898208150934342438L;

	private String m_flmDescription;
	private int m_x;
	private int m_y;
	private Parameter[] m_param;
	private int m_resolution;

	public MeasurementPt(int xPt, int yPt)
	{
		this(null,xPt,yPt);
	}

	public MeasurementPt(Parameter[] params, int x, int y)
	{
		m_x = x;
		m_y = y;
		m_resolution = 0;
		if (params != null)
		{
			// Each entry is a new Parameter filled by copyFrom.
			m_param = new Parameter[params.length];
			// The parameters are copied, so later fits of the caller's parameters do not affect
			// this point.
			for (int i = 0; i < params.length; i++)
			{
				m_param[i] = new Parameter(params[i].getName());
				m_param[i].copyFrom(params[i]);
			}
		}
	}

	private void setFromFilmStack(FilmStack filmstack)
	{
		//assert that film stack evaluation has been done
		List params;
		// Unlike the constructor, this keeps the list's own Parameter objects without copying
		// them. A null or empty list leaves m_param unchanged.
		if ( (params = filmstack.getCalcParameters()) != null && !params.isEmpty())
		{
			m_param = new Parameter[params.size()];
			params.toArray(m_param);
		}
		buildDescription(filmstack);
	}

	private void buildDescription(FilmStack filmstack)
	{
		FilmstackScriptParser parser = new FilmstackScriptParser();
		parser.setFilmstack(filmstack);
		// Produces the film stack's name, a colon, then the parser's display string.
		m_flmDescription = filmstack.getName() + ":" + parser.getDisplayString();
	}

	public void setFilmstack(FilmStack filmstack)
	{
		setFromFilmStack(filmstack);
	}

	public int getX()
	{
		return m_x;
	}

	public int getY()
	{
		return m_y;
	}

	public Parameter[] getCalcParameters()
	{
		return m_param;
	}

	public void setResolution(int res)
	{
		m_resolution = res;
	}

	public int getResolution()
	{
		return m_resolution;
	}

	public String getFilmstackDesc()
	{
		return m_flmDescription;
	}

	public int compareTo(Object obj)
	{
		int result = 0;
		int x = ( (MeasurementPtInf)obj).getX();
		int y = ( (MeasurementPtInf)obj).getY();
		// Example: (2,5) against (2,7) has equal x, so y decides and the result is -1.
		if (m_x < x)
			return -1;
		else if (m_x > x)
			return 1;
		else if (m_y < y)
			return -1;
		else if (m_y > y)
			return 1;
		 return result;
	}

	public boolean equals(Object obj)
	{
		// Example: with resolution 1, (3,4) equals (4,4) because 1 + 0 <= 1. The default
		// resolution 0 needs an exact match.
		return (Math.abs( (( (MeasurementPtInf)obj).getX() - m_x)) +
				Math.abs( (( (MeasurementPtInf)obj).getY() - m_y)) <= m_resolution);
	}

}
