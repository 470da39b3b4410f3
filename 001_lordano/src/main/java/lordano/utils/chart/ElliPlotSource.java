/*
 * Turns an array of ellipsometry spectra into a table of chart rows for the ElliChartable
 * interface. A constructor copies the spectra and calls buildData, which puts the x-values of the
 * first spectrum's selected points in row 0 of data and appends one row per plotted series, each
 * with a matching entry in seriesLabels, so series label i belongs to data row i+1. Without a
 * request list every spectrum adds the rows its value type implies; with one, all spectra feed
 * shared vectors and only the requested series become rows, in the order requested. limitVarRange
 * rebuilds the table and replays earlier removeSeries calls, and the axis title getters derive
 * titles from the spectra and the display modes.
 */
package lordano.utils.chart;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.Reflectance;
import lordano.utils.UtilsLeo;

/**
 * This class represents a data source for ellipsometry data.
 */

public class ElliPlotSource implements ElliChartable {

    /**
     * varUnit picks the unit: it indexes the Label array from UtilsLeo.getArrayField for
     * non-OptCnst types, and it is passed to getValue1/getValue2 for the x-values and to setValue
     * in limitVarRange. angleIndex selects the getDPValue entry for the Delta and Psi values and
     * the Angle.Label entry in the y-axis title.
     */
    private int varUnit, angleIndex;
    /**
     * deltaMode 0 plots Delta from the DP value and any other value plots CosDelta; psiMode 1
     * plots Psi from the DP value and any other value plots TanPsi. Only fillValues reads them for
     * values, and getYAxisTitle reads them for the angle label; requested series name their choice
     * directly instead.
     */
    private int deltaMode, psiMode;
    /**
     * Own array holding the same spectrum references the caller passed; the spectrum objects
     * themselves are shared, and limitVarRange changes them through limitVarMinMax.
     */
    private ElliSpectrum[] spectra;

    private String name;
    // Vector of Vectors
    private Vector data;
    /**
     * Parallel to data without its x row: seriesLabels.elementAt(i) names data.elementAt(i+1).
     * removeSeries and limitVarRange remove from both together to keep them in step.
     */
    private Vector seriesLabels;
	/**
	 * Maps short keys (delta, psi, cosd, tanp, rp, rs, r, t, ts, tp, a, ap, as) to the label built
	 * while filling; addRequestedSeries looks labels up here. It is recreated on each build in
	 * requested mode, and a later spectrum of the same type overwrites the label an earlier one
	 * put.
	 */
	private Hashtable seriesKeys; // hashtable containing the seriesLabels for requested series

    // CosDelta, Delta, ...
	private String deltaName;

	// TanPsi, Psi, ...
	private String psiName, cosDeltaName, tanPsiName;

    // vectors for holding the different variable types
	private Vector deltaValues = null;
	/**
	 * In unrequested mode this row holds Psi or TanPsi, depending on psiMode; in requested mode it
	 * holds Psi only.
	 */
	private Vector psiValues = null;
	/**
	 * Reflectance, Normal Reflectance and Rp values all come from value 4 of each point.
	 */
	private Vector reflectanceValues = null;
	private Vector rpValues = null;
	private Vector rsValues = null;
	/**
	 * tsValues is read from value 9 and tpValues from value 8 of each selected point; the same
	 * index 8 also feeds normTransValues.
	 */
	private Vector tsValues = null,tpValues = null;
	private Vector normTransValues = null;
	/**
	 * normAbsValues and apValues both read value 11, asValues reads value 10.
	 */
	private Vector normAbsValues = null;
	private Vector asValues = null;
	private Vector apValues = null;
	
	/**
	 * Filled only in requested mode; in unrequested mode CosDelta values go into deltaValues
	 * instead.
	 */
	private Vector cosDeltaValues = null;
	/**
	 * Filled only in requested mode; in unrequested mode TanPsi values go into psiValues instead.
	 */
	private Vector tanPsiValues;

    /**
     * Built by buildData as the variable type followed by the unit label in brackets, e.g. a
     * Wavelength spectrum whose unit label is U gives "Wavelength [ U ]".
     */
    private String xAxisTitle;

    /**
     * Grows by appending each value type's name while spectra are filled; buildData never resets
     * it, so the indexOf checks are what stop rebuilds and repeated getYAxisTitle calls from
     * adding the same text twice.
     */
    private String yAxisTitle;

    // each spectrum has an associated fixed value
    private double fixedValues[];

	// just the series labels which should be plotted, vector of Strings
    private Vector requestedSeries = null;
	
	// array of all the removed Series as of now Integers for dataset-index
	private Vector removedIndices = null;

	// array of all the removed Series as of now Strings for Indices
	private Vector removedLabels = null;

    /**
     * Plots every series that each spectrum's value type implies. Any exception during setup, such
     * as ArrayIndexOutOfBoundsException from spectra[0] on an empty array, NullPointerException on
     * a null array, or a failure inside buildData, is rethrown as InstantiationException with the
     * same fixed message whatever the cause.
     */
    public ElliPlotSource (int varUnit, int deltaMode, int psiMode, int
                           angleIndex, ElliSpectrum[] spectra, String name)
		throws InstantiationException
    {

		try
		{
            this.varUnit = varUnit;

			this.deltaMode = deltaMode;
			this.psiMode = psiMode;
			this.angleIndex = angleIndex;

			// Titles start empty: buildData sets the x title, and the fill methods and
			// getYAxisTitle append to the y title.
			xAxisTitle = "";
			yAxisTitle = "";

            // allocate memory for the fixed_values as every spectrum can
            // have different fixed values
            int spectraCount = spectra.length;

            this.spectra = new ElliSpectrum[spectraCount];

            // one fixed value per spectrum
            this.fixedValues = new double[spectraCount];

            // References are copied into a new array, so later changes to the slots of the
            // caller's array do not reach this source.
            for (int i=0; i < spectraCount; i++)
                this.spectra[i] = spectra[i];

            this.name = name;

            // fails for an empty spectrum array
            spectra[0].getSize();

            // Must run last, because it reads the spectra, fixedValues, the modes, angleIndex and
            // requestedSeries set above.
            buildData ();
        }
        catch(Exception e)
        {
			throw new InstantiationException
                ("ElliPlotSource::ElliSpectrum not of correct type");
        }
    }

    /**
     * Like the first constructor, but only the series named in series are plotted, in that order.
     * Recognised names are Delta, Psi, CosDelta, TanPsi, Rp, Rs, Reflectance, Normal Reflectance,
     * Normal Transmission, Tp, Ts, Normal Absorption, Ap and As; other names produce no row. A
     * null series fails at the clone and surfaces as InstantiationException.
     */
    public ElliPlotSource(int varUnit,
                          int deltaMode,
                          int psiMode,
                          int
                          angleIndex,
                          ElliSpectrum[] spectra,
                          String name,
						  Vector series)
		throws InstantiationException
    {
		try
		{
            this.varUnit = varUnit;

			this.deltaMode = deltaMode;
			this.psiMode = psiMode;
			this.angleIndex = angleIndex;

			xAxisTitle = "";
			yAxisTitle = "";
            int spectraCount = spectra.length;

            this.spectra = new ElliSpectrum[spectraCount];

            // one fixed value per spectrum
            this.fixedValues = new double[spectraCount];
			
            for (int i=0; i < spectraCount; i++)
                this.spectra[i] = spectra[i];

            this.name = name;

            // fails for an empty spectrum array
            spectra[0].getSize();

            // Cloned so later edits to the caller's vector cannot change which series a rebuild in
            // limitVarRange produces.
            this.requestedSeries = (Vector)series.clone();

			// buildData picks requested mode because requestedSeries is now non-null, so it must
			// be set before this call.
			buildData ();

        }
        catch(Exception e)
        {
			throw new InstantiationException
                ("ElliPlotSource::ElliSpectrum not of correct type");
        }
		
    }


    /**
     * Rebuilds data and seriesLabels from scratch from the current spectra; the constructors call
     * it, and limitVarRange calls it again after narrowing the spectra's range. Row 0 holds only
     * the points selected in the first spectrum, while each series row holds the points selected
     * in its own spectrum, so rows line up point for point only when the spectra share a
     * selection.
     */
    private void buildData ()
    {
        // compute the common X-Values defined by the selected points
        // of the first spectrum.

		int nrOfSpectra  = spectra.length;
		// The first spectrum's point count is used as the loop bound for every spectrum, so each
		// spectrum needs at least this many points for isSelected and getValueObject.
		int nrOfValues = spectra[0].getSize();

        data = new Vector (nrOfValues);

        // vector of all the x_values
        Vector x_values = new Vector (nrOfValues);

		// The first spectrum's variable type stands for all spectra when choosing the label table
		// and axis title.
		String declass = spectra[0].m_type;
        // determine which unit label the spectra use and create
        // appropriate axis title
        // the type of the variable determines the units...
        // assume that all spectra have the same type for the variable

        xAxisTitle = declass;

        String unit_label = "";
        String strx="";
		// All OptCnst types share one label table under the name OptCnst: a type ending in N takes
		// label 2, any other OptCnst type takes label 3, and varUnit is not used for the label.
		// For example OptCnst_K gives "OptCnst [ " plus label 3 plus " ]".
		if (declass.startsWith("OptCnst")) {
			String s = new String(declass);
			declass = "OptCnst";
			
			int spacer=3;
			// the selected value of the type is checked and then 
			// the values are plotted accordingly
			if(s.endsWith("N")) spacer=2;
			else spacer=3;
			
			unit_label= UtilsLeo.getArrayField(declass,"Label")[spacer];
			strx=" [ "+unit_label+" ]";
		} else {
		// Other types index their own Label array by varUnit; a varUnit outside that array throws,
		// which a constructor reports as InstantiationException.
		unit_label = UtilsLeo.getArrayField(declass, "Label")[varUnit];
		strx=" [ "+unit_label+" ]";
		}
        xAxisTitle = new String (declass+strx);

        // extract the values for the x-axis from the first spectrum...
        // in this context the first spectrum defines the one and only selected
        // values for the x-values of all spectra

        double x_axis_value;

        for (int i=0; i < nrOfValues; i++) {
            if (spectra[0].isSelected (i))
            {
				// OptCnst_K takes the second value of each variable object, every other type the
				// first, both converted to unit varUnit.
				if (spectra[0].m_type.equals("OptCnst_K")) x_axis_value = spectra[0].getVarObject (i).getValue2 (varUnit);
               else  x_axis_value = spectra[0].getVarObject (i).getValue1 (varUnit);

                x_values.addElement (new Double(x_axis_value));
            }
        }

		// The x row is added before any series so it always stays at index 0.
		data.addElement (x_values);

        // Both branches read getValue1(1) of the spectrum's fixed variable, so the fixed value is
        // obtained the same way for every type; it is used only in series labels.
        for (int i=0; i < nrOfSpectra; i++)
        {
            if (spectra[i].m_type.equalsIgnoreCase ("Wavelength"))
            {
				// Lambda-scan
                fixedValues[i] = spectra[i].getFixedVarValue().getValue1(1);
            }
            else 
			{
                fixedValues[i] = spectra[i].getFixedVarValue().getValue1(1);
			}
        }

		// now we have all X-Values stored in the vector

        // build the series names here
        seriesLabels =  new Vector();

        // Each spectrum gets fresh vectors that are filled and appended at once. This order
        // matters: the next spectrum of the same type replaces the field, and only the reference
        // already appended to data keeps the earlier spectrum's row.
        if (requestedSeries == null) {
            // each spectrum has its own type, e.g. Delta, Reflectance, ....
	        String valueType;
            for(int i=0; i<nrOfSpectra; i++)
            {
                valueType = spectra[i].m_valueType;
                allocateVectors(valueType, nrOfValues);
                fillValues(spectra[i],nrOfValues, valueType);
                addSeries(valueType, i);
            }
        }
        else {                          // for requested series

            // Vectors are allocated once here, so all spectra of the same value type append into
            // one shared series row.
            allocateRequestedVectors(nrOfValues);
			
			seriesKeys = new Hashtable(requestedSeries.size());

			String valueType;
			for(int i=0; i<nrOfSpectra; i++) {
	            valueType = spectra[i].m_valueType;

        	    fillRequestedValues(spectra[i],nrOfValues, valueType,i);

			}
            // Rows are appended after all spectra are filled, in the order of requestedSeries.
            addRequestedSeries();
        }

    }

    /**
     * Appends the rows just filled for spectrum i, with their labels. Most labels read
     * name@fixed_id, where fixed is trimDouble of the fixed value with 2 and id is the spectrum
     * ID; Reflectance, Normal Transmission and Normal Absorption use only a prefix and _id, e.g.
     * NormRefl_4 for a spectrum whose ID is 4. Ellipsometry types add two rows, Delta side before
     * Psi side, Transmission adds Ts before Tp, and an unmatched type adds nothing.
     */
    private void addSeries (String valueType, int i)
	{
		String s = "_"+spectra[i].getID();
		String f = UtilsLeo.trimDouble(fixedValues[i],2)+s;
		
        /* all types of values which correspond to ellipsometry measurement values */
        
		if( valueType.equalsIgnoreCase("ellipsometry")
            || valueType.equals( "Complete Ellipsometry"))
        {
            data.addElement (deltaValues);
            // deltaName and psiName were just set by fillValues, so the labels show whether
            // deltaMode and psiMode chose Delta or CosDelta and Psi or TanPsi.
            seriesLabels.addElement(deltaName+"@"+f);
            data.addElement (psiValues);
            seriesLabels.addElement(psiName+"@"+f);
        }
        else if (valueType.equals("Delta"))
		{
			data.addElement (deltaValues);
            seriesLabels.addElement (deltaName+"@"+f);
        }
		else if (valueType.equals("Psi"))
		{
			data.addElement (psiValues);
            seriesLabels.addElement (psiName+"@"+f);
        }
		else if (valueType.equalsIgnoreCase("Reflectance"))
		{
            data.addElement (reflectanceValues);
            seriesLabels.addElement ("NormRefl"+s);
        }
		else if (valueType.equalsIgnoreCase("Rp"))
		{
            data.addElement (rpValues);
            seriesLabels.addElement ("Rp@"+f);
        }
		else if (valueType.equalsIgnoreCase("Rs"))
		{
            data.addElement (rsValues);
            seriesLabels.addElement ("Rs@"+f);
        }
		else if (valueType.equals("Transmission"))
		{
            data.addElement (tsValues);
            seriesLabels.addElement ("Ts@"+f);
			data.addElement (tpValues);
            seriesLabels.addElement ("Tp@"+f);
        }
		else if (valueType.equals("Normal Transmission"))
		{
            data.addElement (normTransValues);
            seriesLabels.addElement ("NormTrans"+s);
        }
		else if (valueType.equals("Normal Absorption"))
		{
            data.addElement (normAbsValues);
            seriesLabels.addElement ("NormAbs"+s);
        }
		else if (valueType.equals("Ap"))
		{
            data.addElement (apValues);
            seriesLabels.addElement ("Ap@"+f);
        }
		else if (valueType.equals("As"))
		{
            data.addElement (asValues);
            seriesLabels.addElement ("As@"+f);
        }
	}
	
    /**
     * Appends one row per requested name, taking its label from seriesKeys. A requested name whose
     * vector received no values still adds its allocated, empty row, and its label is null when no
     * spectrum put that key.
     */
    private void addRequestedSeries()
	{
		
        String valueType = "";
        Enumeration e = requestedSeries.elements();
        while(e.hasMoreElements())
		{
            valueType = (String)e.nextElement();
			if (valueType.equals("Delta"))
			{
				data.addElement (deltaValues);
				seriesLabels.addElement (seriesKeys.get("delta")); 
			}
			else if (valueType.equals("Psi"))
			{
				data.addElement (psiValues);
				seriesLabels.addElement (seriesKeys.get("psi")); 
			} 
			else if (valueType.equals("CosDelta"))
			{
				data.addElement (cosDeltaValues);
				seriesLabels.addElement (seriesKeys.get("cosd")); 
			}
			else if (valueType.equals("TanPsi"))
			{
				data.addElement (tanPsiValues);
				seriesLabels.addElement (seriesKeys.get("tanp")); 
			}
			else if (valueType.equals("Rp"))
			{
				data.addElement (rpValues);
				seriesLabels.addElement (seriesKeys.get("rp")); 
			}
			else if (valueType.equals("Rs"))
			{
				data.addElement (rsValues);
				seriesLabels.addElement (seriesKeys.get("rs")); 
			}
			else if (valueType.equals("Reflectance") || valueType.equals("Normal Reflectance"))
			{
				data.addElement (reflectanceValues);
				seriesLabels.addElement (seriesKeys.get("r")); 
			}
			else if (valueType.equals("Normal Transmission"))
			{
				data.addElement (normTransValues);
				seriesLabels.addElement (seriesKeys.get("t")); 
			}
			else if (valueType.equals("Tp"))
			{
				data.addElement (tpValues);
				seriesLabels.addElement (seriesKeys.get("tp")); 
			}
			else if (valueType.equals("Ts"))
			{
				data.addElement (tsValues);
				seriesLabels.addElement (seriesKeys.get("ts")); 
			}
			else if (valueType.equals("Normal Absorption"))
			{
				data.addElement (normAbsValues);
				seriesLabels.addElement (seriesKeys.get("a")); 
			}
			else if (valueType.equals("Ap"))
			{
				data.addElement (apValues);
				seriesLabels.addElement (seriesKeys.get("ap")); 
			}
			else if (valueType.equals("As"))
			{
				data.addElement (asValues);
				seriesLabels.addElement (seriesKeys.get("as")); 
			}
        }
    }
    /**
     * Allocates a vector, sized by the point count as capacity, only for each requested name; the
     * others stay null, and fillRequestedValues never writes them because it checks the same
     * names.
     */
    private void allocateRequestedVectors( int nroOfVals)
	{
        if(requestedSeries.contains("Delta"))
        {
            deltaValues = new Vector(nroOfVals);
        }
        if(requestedSeries.contains("CosDelta"))
        {
            cosDeltaValues = new Vector(nroOfVals);
        }
        if(requestedSeries.contains("Psi"))
        {
            psiValues = new Vector(nroOfVals);
        }
        if(requestedSeries.contains("TanPsi"))
        {
            tanPsiValues = new Vector(nroOfVals);
        }
        if(requestedSeries.contains("Reflectance") 
            || requestedSeries.contains("Normal Reflectance"))
        {
            reflectanceValues = new Vector(nroOfVals);
        }
        if(requestedSeries.contains("Rp"))
        {
            rpValues = new Vector(nroOfVals);
        }
        if(requestedSeries.contains("Rs"))
        {
            rsValues = new Vector(nroOfVals);
        }
        if(requestedSeries.contains("Tp"))
        {
            tpValues = new Vector(nroOfVals);
        }
        if(requestedSeries.contains("Ts"))
        {
            tsValues = new Vector(nroOfVals);
        }
        if(requestedSeries.contains("Normal Transmission"))
        {
            normTransValues = new Vector(nroOfVals);
        }
        if(requestedSeries.contains("Normal Absorption"))
        {
            normAbsValues = new Vector(nroOfVals);
        }
        if(requestedSeries.contains("As"))
        {
            asValues = new Vector(nroOfVals);
        }
        if(requestedSeries.contains("Ap"))
        {
            apValues = new Vector(nroOfVals);
        }
    }

    /**
     * Gives the spectrum's type a fresh vector for each row it will fill; it must run before
     * fillValues, which appends without a null check. Unknown types allocate nothing, and
     * fillValues fills nothing for them either.
     */
    private void allocateVectors(String type, int nrOfValues)
    {
        if( type.equalsIgnoreCase("ellipsometry")
            || type.equals( "Complete Ellipsometry"))
        {
            deltaValues = new Vector(nrOfValues);
            psiValues = new Vector(nrOfValues);
        }
        else if (type.equals("Delta"))
		{
			deltaValues = new Vector(nrOfValues);
		}
		else if (type.equals("Psi"))
		{
			psiValues = new Vector(nrOfValues);
		}
		else if (type.equalsIgnoreCase("Reflectance"))
		{
            reflectanceValues = new Vector(nrOfValues);
		}
		else if (type.equalsIgnoreCase("Rp"))
		{
            rpValues = new Vector(nrOfValues);
		}
		else if (type.equalsIgnoreCase("Rs"))
		{
            rsValues = new Vector(nrOfValues);
		}
		else if (type.equalsIgnoreCase("Transmission"))
		{
            tsValues = new Vector(nrOfValues);
			tpValues = new Vector(nrOfValues);
		}
		else if (type.equalsIgnoreCase("Normal Transmission"))
		{
            normTransValues = new Vector(nrOfValues);
		}
		else if (type.equalsIgnoreCase("Normal Absorption"))
		{
            normAbsValues = new Vector(nrOfValues);
		}
		else if (type.equalsIgnoreCase("As"))
		{
            asValues = new Vector(nrOfValues);
		}
		else if (type.equalsIgnoreCase("Ap"))
		{
            apValues = new Vector(nrOfValues);	
		}
	}
	
	/** Fills the value vectors of one spectrum according to its value type. */
    private void fillValues(ElliSpectrum specVec, int nrOfValues, String type)
	{
        double valDouble ;

        // Only selected points are read, so a row's length equals its spectrum's count of selected
        // points.
        for(int j=0; j<nrOfValues; j++)
        {
                if(specVec.isSelected(j))
                {
                    // The four ellipsometry types share one branch: Delta skips the Psi half and
                    // Psi skips the Delta half, while ellipsometry and Complete Ellipsometry fill
                    // both. Value 6 of each point, cast to ElliAngle, feeds the Delta-side row and
                    // value 7 the Psi-side row.
                    if (type.equalsIgnoreCase("ellipsometry")
                        || type.equals( "Complete Ellipsometry")
						|| type.equals("Delta")
						|| type.equals("Psi"))
                    {
						if( !type.equals("Psi") )
						{
							// deltaMode 0 reads the getDPValue entry at angleIndex and names the
							// series Delta. Any other mode takes getValue and names it CosDelta.
							if( deltaMode==0)
							{
								valDouble =
								 ((ElliAngle)
								  ((ElliVariable)specVec.getValueObject(j)).getValue(6)).getDPValue().getValue(angleIndex);
								// Names and title parts are set at j==0, so only when the
								// spectrum's first point is selected.
								if( j==0 )
								{
									deltaName = "Delta";
									// Like the other types, Delta appends to the title. The indexOf
									// checks stop several spectra of one type from repeating a title
									// part.
									if ( yAxisTitle.indexOf("Delta") == -1)
										yAxisTitle = yAxisTitle+"Delta_";
								}
							}
							else
							{
							   valDouble = ((ElliAngle)
								  ((ElliVariable)specVec.getValueObject(j)).getValue(6)).getValue();
							   if( j==0 )
							   {
								   deltaName = "CosDelta";
								   if ( yAxisTitle.indexOf("CosDelta") == -1 )
									   yAxisTitle = yAxisTitle+"CosDelta";
							   }
							}
							deltaValues.addElement(new Double(valDouble));
						}
						if( !type.equals("Delta") )
						{
							// psiMode uses 1, not 0, for the DP value: deltaMode 0 with psiMode 1
							// plots Delta and Psi, while deltaMode 1 with psiMode 0 plots CosDelta
							// and TanPsi.
							if( psiMode==1 )
							{
								valDouble = ((ElliAngle)
									((ElliVariable)specVec.getValueObject(j)).getValue(7)).getDPValue().getValue(angleIndex);
								psiName = "Psi";
								if( j==0 )
								{
									psiName = "Psi";
									if ( yAxisTitle.indexOf("Psi") == -1 )
										yAxisTitle = yAxisTitle+"Psi";
								}
							}
							else
							{
								valDouble = ((ElliAngle)
									((ElliVariable)specVec.getValueObject(j)).getValue(7)).getValue();
								psiName = "TanPsi";
								if( j==0 )
								{
									psiName = "TanPsi";
									if ( yAxisTitle.indexOf("TanPsi") == -1 )
										yAxisTitle = yAxisTitle+"TanPsi";
								}
							}		 
							psiValues.addElement(new Double(valDouble));	
						}
                    }
                    else if (type.equalsIgnoreCase("Reflectance"))
                    {
                        // Reflectance and Rp both read getValue2 of value 4; Rs reads getValue2 of
                        // value 5.
                        valDouble =
                            ((ElliVariable)specVec.getValueObject(j)).getValue(4).getValue2();
                        if( j==0 )
                        {
                            if ( yAxisTitle.indexOf("Reflectance") == -1 )
                                yAxisTitle = yAxisTitle+" Reflectance";
                        }
                        reflectanceValues.addElement(new Double(valDouble));
                    }
                    else if (type.equalsIgnoreCase("Rp"))
                    {
                        valDouble =
                            ((ElliVariable)specVec.getValueObject(j)).getValue(4).getValue2();
                        if( j==0 )
                        {
                            if ( yAxisTitle.indexOf("Rp") == -1 )
                                yAxisTitle = yAxisTitle+" Rp";
                        }
                        rpValues.addElement(new Double(valDouble));
                    }
                    else if (type.equalsIgnoreCase("Rs"))
                    {
                        valDouble =
                            ((ElliVariable)specVec.getValueObject(j)).getValue(5).getValue2();
                        if( j==0 )
                        {
                            if ( yAxisTitle.indexOf("Rs") == -1 )
                                yAxisTitle = yAxisTitle+" Rs";
                        }
                        rsValues.addElement(new Double(valDouble));

                    }
                    else if (type.equalsIgnoreCase("Transmission"))
                    {
                        // Ts comes from value 9 and Tp from value 8; one title part names both.
                        valDouble =
                            ((ElliVariable)specVec.getValueObject(j)).getValue(9).getValue2();
                        tsValues.addElement(new Double(valDouble));
						
						double valDouble2 =
                            ((ElliVariable)specVec.getValueObject(j)).getValue(8).getValue2();
                        tpValues.addElement(new Double(valDouble2));
						
						 if( j==0 )
                        {
                            if ( yAxisTitle.indexOf("Ts") == -1 )
                                yAxisTitle = yAxisTitle+" Ts, Tp";
                        }
                        

                    }
                    else if (type.equalsIgnoreCase("Normal Transmission"))
                    {
                        // Normal Transmission reads value 8, the same index as Tp.
                        valDouble =
                            ((ElliVariable)specVec.getValueObject(j)).getValue(8).getValue2();
                        normTransValues.addElement(new Double(valDouble));
						
						
						if( j==0 )
                        {
                            if ( yAxisTitle.indexOf("NT") == -1 )
                                yAxisTitle = yAxisTitle+" NT";
                        }
                    }
                    else if (type.equalsIgnoreCase("Normal Absorption"))
                    {
                        // Normal Absorption and Ap both read value 11; As reads value 10.
                        valDouble =
                            ((ElliVariable)specVec.getValueObject(j)).getValue(11).getValue2();
                        normAbsValues.addElement(new Double(valDouble));
						
						
						 if( j==0 )
                        {
                            if ( yAxisTitle.indexOf("NAbs") == -1 )
                                yAxisTitle = yAxisTitle+", NAbs";
                        }
                    }
                    else if (type.equalsIgnoreCase("Ap"))
                    {
                        valDouble =
                            ((ElliVariable)specVec.getValueObject(j)).getValue(11).getValue2();
                        apValues.addElement(new Double(valDouble));
						
						
						if( j==0 )
                        {
                            if ( yAxisTitle.indexOf("Ap") == -1 )
                                yAxisTitle = yAxisTitle+" ,Ap";
                        }
                    }
                    else if (type.equalsIgnoreCase("As"))
                    {
                        valDouble =
                            ((ElliVariable)specVec.getValueObject(j)).getValue(10).getValue2();
                        asValues.addElement(new Double(valDouble));
						
						
						if( j==0 )
                        {
                            if ( yAxisTitle.indexOf("As") == -1 )
                                yAxisTitle = yAxisTitle+" ,As";
                        }
                    }
                }
        }
    }

    /**
     * Requested-mode counterpart of fillValues: for spectrum number index it appends, per selected
     * point, a value to each requested series that the spectrum's type can supply, and records
     * that series' label in seriesKeys. Delta, CosDelta, Psi and TanPsi are separate requests
     * here, so one ellipsometry spectrum can fill all four, and deltaMode and psiMode play no
     * part.
     */
    private void fillRequestedValues(ElliSpectrum specVec, int nrOfValues, String type, int index)
	{
        double valDouble ;
        for(int j=0; j<nrOfValues; j++)
        {
                if(specVec.isSelected(j))
                {
                    // Only ellipsometry and Complete Ellipsometry supply the angle series; a
                    // spectrum typed just Delta or Psi matches no branch and adds nothing in this
                    // mode.
                    if (type.equalsIgnoreCase("ellipsometry")
                        || type.equalsIgnoreCase("Complete Ellipsometry"))
					{
						
                        if( requestedSeries.contains("Delta"))
                        {
                            valDouble =
							((ElliAngle)((ElliVariable)specVec.getValueObject(j)).getValue(6)).getDPValue().getValue(angleIndex);

                            if( j==0 )
                            {
                                deltaName = "Delta";
                                if ( yAxisTitle.indexOf("Delta") == -1 )
                                    yAxisTitle = yAxisTitle+"Delta_";
								
								// The label is the series name, @, trimDouble of the fixed value
								// with 2, an underscore and the spectrum ID, the same form
								// addSeries builds.
								String valueKey = UtilsLeo.trimDouble(fixedValues[index],2)+"_"+specVec.getID();
								seriesKeys.put("delta",deltaName+"@"+valueKey);
								
                            }
							
                            deltaValues.addElement(new Double(valDouble));
                        }
                        if( requestedSeries.contains("CosDelta"))
                        {
                            valDouble = ((ElliAngle)
								 ((ElliVariable)specVec.getValueObject(j)).getValue(6)).getValue();
                            if( j==0 )
                            {
                                cosDeltaName = "CosDelta";
                                if ( yAxisTitle.indexOf("CosDelta") == -1 )
                                    yAxisTitle = yAxisTitle+"CosDelta";
								
								String valueKey = UtilsLeo.trimDouble(fixedValues[index],2)+"_"+specVec.getID();
								seriesKeys.put("cosd",cosDeltaName+"@"+valueKey);
								
                            }
                            cosDeltaValues.addElement(new Double(valDouble));
                        }
                        if( requestedSeries.contains("Psi"))
                        {
                            valDouble =
							((ElliAngle)((ElliVariable)specVec.getValueObject(j)).getValue(7)).getDPValue().getValue(angleIndex);
                            if( j==0 )
							{
                                psiName = "Psi";
                                if ( yAxisTitle.indexOf("Psi") == -1 )
									yAxisTitle = yAxisTitle+"Psi";
								
								String valueKey = UtilsLeo.trimDouble(fixedValues[index],2)+"_"+specVec.getID();
								seriesKeys.put("psi",psiName+"@"+valueKey);
								
							}
							psiValues.addElement(new Double(valDouble));
                        }
                        if( requestedSeries.contains("TanPsi"))
                        {
                            valDouble =
							  ((ElliAngle)((ElliVariable)specVec.getValueObject(j)).getValue(7)).getValue();
                            if( j==0 )
                            {
                                tanPsiName = "TanPsi";
                                if ( yAxisTitle.indexOf("TanPsi") == -1 )
                                    yAxisTitle = yAxisTitle+"TanPsi";
								
                                String valueKey = UtilsLeo.trimDouble(fixedValues[index],2)+"_"+specVec.getID();
                                seriesKeys.put("tanp",tanPsiName+"@"+valueKey);
								
                            }
                            tanPsiValues.addElement(new Double(valDouble));
                        }
						
						// Only Complete Ellipsometry also supplies Rp from value 4 and Rs from
						// value 5, so one such spectrum can fill angle and reflection series
						// together.
						if( type.equalsIgnoreCase("Complete Ellipsometry")) {
							if( requestedSeries.contains("Rp"))
							{
								valDouble =
									((ElliVariable)specVec.getValueObject(j)).getValue(4).getValue2();
								if( j==0 )
								{
									if ( yAxisTitle.indexOf("Rp") == -1 )
										yAxisTitle = yAxisTitle+" Rp";
									
									String valueKey = UtilsLeo.trimDouble(fixedValues[index],2)+"_"+specVec.getID();
									seriesKeys.put("rp","Rp"+"@"+valueKey);

								}
								rpValues.addElement(new Double(valDouble));
							}
							if( requestedSeries.contains("Rs")) {
								valDouble =
									((ElliVariable)specVec.getValueObject(j)).getValue(5).getValue2();
								if( j==0 )
								{
									if ( yAxisTitle.indexOf("Rs") == -1 )
										yAxisTitle = yAxisTitle+" Rs";
																	
									String valueKey = UtilsLeo.trimDouble(fixedValues[index],2)+"_"+specVec.getID();
									
									seriesKeys.put("rs","Rs"+"@"+valueKey);

								}
								rsValues.addElement(new Double(valDouble));
							}
						
                        }
                    }
                    else if (type.equalsIgnoreCase("Reflectance"))
                    {
                        if( requestedSeries.contains("Reflectance")
                            || requestedSeries.contains("Normal Reflectance"))
                        {
                            valDouble =
                                ((ElliVariable)specVec.getValueObject(j)).getValue(4).getValue2();
                            if( j==0 )
                            {
                                if ( yAxisTitle.indexOf("Reflectance") == -1 )
                                    yAxisTitle = yAxisTitle+" Reflectance";
								
								
								// Reflectance, Normal Transmission and Normal Absorption get the
								// fixed labels NR, NT and NAbs with no spectrum ID.
								seriesKeys.put("r","NR");
                            }
                            reflectanceValues.addElement(new Double(valDouble));
                        }
                    }
                    else if (type.equalsIgnoreCase("Rp"))
                    {
                        if( requestedSeries.contains("Rp"))
                        {
                            valDouble =
                                ((ElliVariable)specVec.getValueObject(j)).getValue(4).getValue2();
                            if( j==0 )
                            {
                                if ( yAxisTitle.indexOf("Rp") == -1 )
                                    yAxisTitle = yAxisTitle+" Rp";
								
								
								String valueKey = UtilsLeo.trimDouble(fixedValues[index],2)+"_"+specVec.getID();
								seriesKeys.put("rp","Rp"+"@"+valueKey);
                            }
                            rpValues.addElement(new Double(valDouble));
                        }
                    }
                    else if (type.equalsIgnoreCase("Rs"))
                    {
                        if( requestedSeries.contains("Rs"))
                        {
							valDouble =
                                ((ElliVariable)specVec.getValueObject(j)).getValue(5).getValue2();
                            if( j==0 )
                            {
                                if ( yAxisTitle.indexOf("Rs") == -1 )
                                    yAxisTitle = yAxisTitle+" Rs";
																
								String valueKey = UtilsLeo.trimDouble(fixedValues[index],2)+"_"+specVec.getID();
								
								seriesKeys.put("rs","Rs"+"@"+valueKey);
                            }
                            rsValues.addElement(new Double(valDouble));
                        }
                    }
					
                    else if (type.equalsIgnoreCase("Transmission"))
                    {
						if( requestedSeries.contains("Ts"))
                        {
							valDouble =
								((ElliVariable)specVec.getValueObject(j)).getValue(9).getValue2();
							tsValues.addElement(new Double(valDouble));
							if( j==0 )
							{
								if ( yAxisTitle.indexOf("Ts") == -1 )
									yAxisTitle = yAxisTitle+" Ts";
							}
                            // The Ts and Tp keys, like those of the later types, are put on every
                            // selected point rather than only at j==0, so the label exists even
                            // when the first point is unselected.
                            String valueKey = UtilsLeo.trimDouble(fixedValues[index],2)+"_"+specVec.getID();
                            seriesKeys.put("ts","Ts"+"@"+valueKey);
						}
						
						if( requestedSeries.contains("Tp"))
						{
							valDouble =
								((ElliVariable)specVec.getValueObject(j)).getValue(8).getValue2();
							
							tpValues.addElement(new Double(valDouble));
							if( j==0 )
							{
								if ( yAxisTitle.indexOf("Tp") == -1 )
									yAxisTitle = yAxisTitle+", Tp";
							}
							String valueKey = UtilsLeo.trimDouble(fixedValues[index],2)+"_"+specVec.getID();
							seriesKeys.put("tp","Tp"+"@"+valueKey);
						}
                    }
                    else if (type.equalsIgnoreCase("Normal Transmission")
                             && requestedSeries.contains("Normal Transmission"))
                    {
						valDouble =
							((ElliVariable)specVec.getValueObject(j)).getValue(8).getValue2();
						
						normTransValues.addElement(new Double(valDouble));
						if( j==0 )
                        {
                            if ( yAxisTitle.indexOf("NT") == -1 )
                                yAxisTitle = yAxisTitle+" NT";
                        }
						seriesKeys.put("t","NT");
                    }
                    else if (type.equalsIgnoreCase("Normal Absorption")
                             && requestedSeries.contains("Normal Absorption"))
                    {
                        valDouble =
                            ((ElliVariable)specVec.getValueObject(j)).getValue(11).getValue2();
						
						normAbsValues.addElement(new Double(valDouble));
						if( j==0 )
                        {
                            if ( yAxisTitle.indexOf("NAbs") == -1 )
                                yAxisTitle = yAxisTitle+", NAbs";
                        }
						seriesKeys.put("a","NAbs");
                        
                    }
					else if (type.equalsIgnoreCase("Ap") && requestedSeries.contains("Ap"))
                    {
                        valDouble =
                            ((ElliVariable)specVec.getValueObject(j)).getValue(11).getValue2();
						apValues.addElement(new Double(valDouble));
						if( j==0 )
                        {
                            if ( yAxisTitle.indexOf("Ap") == -1 )
                                yAxisTitle = yAxisTitle+" ,Ap";
                        }
						String valueKey = UtilsLeo.trimDouble(fixedValues[index],2)+"_"+specVec.getID();
						seriesKeys.put("ap","Ap"+"@"+valueKey);
                    }
                    else if (type.equalsIgnoreCase("As") && requestedSeries.contains("As"))
                    {
                        valDouble =
                            ((ElliVariable)specVec.getValueObject(j)).getValue(10).getValue2();
						asValues.addElement(new Double(valDouble));
						if( j==0 )
                        {
                            if ( yAxisTitle.indexOf("As") == -1 )
                                yAxisTitle = yAxisTitle+" ,As";
                        }
						String valueKey = UtilsLeo.trimDouble(fixedValues[index],2)+"_"+specVec.getID();
						seriesKeys.put("as","As"+"@"+valueKey);
                    }
                }
        }
    }

    public int getVarUnit() {
        return this.varUnit;
    }
    
    /**
     * Returns the first spectrum's type with every OptCnst variant collapsed to OptCnst;
     * limitVarRange uses the result as a class name.
     */
    public String getVariable() {
    String varT = "";
    varT=spectra[0].m_type; 
    
    if(varT.startsWith("OptCnst"))  varT = "OptCnst";
    
    return varT;
    }
	
	/**
	 * Limits every spectrum to the range min..max, given in unit varUnit, then rebuilds the table.
	 * If the class cannot be found, accessed or created, minVar and maxVar stay null and are
	 * passed on as null to limitVarMinMax.
	 */
	public void limitVarRange(double min, double max) {
		ParameterInter minVar=null;
		ParameterInter maxVar=null;

		try {
		String packagePrefix = "lordano.core.Ellipsometry.";
		String className = packagePrefix+ this.getVariable();
		// The class is found by name from getVariable(). A type needs a class of that name in
		// lordano.core.Ellipsometry with a public no-argument constructor, and the class must
		// implement ParameterInter. A ClassCastException from the casts below is not caught and
		// leaves this method.
		Class myClass = Class.forName(className);
		System.out.println("Class "+className+" loaded...");	

		minVar = null;
		maxVar = null;

		// Two separate instances, so setting the minimum does not touch the maximum.
		Object o = myClass.newInstance();
		Object q = myClass.newInstance();

		minVar = (ParameterInter) o;
		maxVar = (ParameterInter) q;

		System.out.println("New Instance created ");

		minVar.setValue(varUnit, min);
		maxVar.setValue(varUnit, max);
		//set the correct range of values 

		} catch (ClassNotFoundException e) {
		   System.out.println("ClassNotFoundException");
		  } catch (IllegalAccessException e) {
		  } catch (InstantiationException e) {
		  }

        int nrOfSpectra  = spectra.length;
        for( int s=0; s<nrOfSpectra; s++) {
            spectra[s].limitVarMinMax(minVar, maxVar);
		}

		// Rebuilding restores every series, so earlier removals are replayed below.
		buildData();
		// Indices were stored as they were at each removal, so replaying them in the same order
		// removes the same rows: removing label 1 twice first drops data row 2 and then the row
		// that moved into its place.
		if( removedIndices != null) {
			// do it again for all removed series (not set to be selected)
			int removedCnt = removedIndices.size();
			for( int s=0; s<removedCnt; s++) {
				int index = ((Integer)removedIndices.elementAt(s)).intValue();
				data.removeElementAt(index+1);
				seriesLabels.removeElementAt(index);
			}
		}
	}

    /**
     * series_index counts series labels, not data rows, hence the shift by one for data. The index
     * and label are recorded so limitVarRange can repeat the removal after a rebuild. An index
     * past the end throws from removeElementAt before anything is recorded.
     */
    public void removeSeries (int series_index) {
		// the first data row holds the x-values
		data.removeElementAt (series_index+1);

		//adding label to the removed_labels vector
		if( removedLabels == null) {
			removedLabels = new Vector(seriesLabels.size());
		}
		removedLabels.addElement( new String( (String) seriesLabels.elementAt(series_index)));

		seriesLabels.removeElementAt (series_index);
		
		if( removedIndices == null) {
			removedIndices = new Vector(spectra.length);
		}
		removedIndices.addElement( new Integer(series_index));
	}


    public void showSeries (String[] names) {
		int shownCnt = names.length;
		
    }



	//interface methods
	//======================================
    public Object getDataItem (int row, int col) {
		// Row 0 is the x row and rows 1 and up are series; an out-of-range row or column, or any
		// other failure, returns null instead of throwing.
		Object o = null;
		try {
			o = ((Vector)data.elementAt(row)).elementAt(col);
		} catch (Exception e) {
		}
		return o;
	}

	/**
	 * Same row numbering as getDataItem; a row past the end gives null.
	 */
	public Vector getRow (int row) {
        Vector v = null;
		try {
			v = (Vector) (data.elementAt(row));
		} catch (Exception e) {
		}
		return v;
	}

    public int getDataInterpretation () {
		return 0;
	}

	/**
	 * Counts the x row too, e.g. one ellipsometry spectrum with no removals gives 3 rows: x, Delta
	 * side and Psi side.
	 */
	public int getNumRows() {
		int rows = 0;
		if( data.isEmpty())
			rows = 0;
		else
			rows = data.size();
		return rows;
	}
	
	public String [] getPointLabels() {
		return null;
	}
	
	/**
	 * column is a series index, 0 for the first series, which is data row 1; getSeriesLabel
	 * returns the same string.
	 */
	public String getSeriesName(int column) {
		return (String)(seriesLabels.elementAt(column));
	}
	
	public String getSeriesLabel(int column) {
		return (String)(seriesLabels.elementAt(column));


    }
	
    public String getName() {
		return name;
	}
	
    /**
     * Also prints the title to standard output on every call.
     */
    public String getXAxisTitle() {
        System.out.println("returning x_title: "+this.xAxisTitle);
		return xAxisTitle;
	}
	
    /**
     * Adds a unit part to the title built while filling and returns it, judging by the first
     * spectrum only. For ellipsometry types, when either mode plots a DP value, the Angle.Label
     * entry for angleIndex is appended; for Reflectance, Rp and Rs, Reflectance.unitLabel[2] is
     * appended. The indexOf checks make repeated calls return the same title.
     */
    public String getYAxisTitle() {
		String valueType = spectra[0].m_valueType;

		if ( valueType.equals("ellipsometry")
             || valueType.equals( "Complete Ellipsometry")) {

			if( deltaMode == 0 || psiMode == 1 ) {
				String s = Angle.Label[angleIndex];
				if ( yAxisTitle.indexOf(s) == -1 )
					yAxisTitle = yAxisTitle+" ,"+s
						;
			}
        }
        else if (spectra[0].m_valueType.equalsIgnoreCase("Reflectance")
                 || spectra[0].m_valueType.equals("Rp")
				 || spectra[0].m_valueType.equals("Rs"))
		{
			String s = Reflectance.unitLabel[2];
			if ( yAxisTitle.indexOf(s) == -1 )
				yAxisTitle = yAxisTitle
					+", "+s
					;
		}
		return yAxisTitle;
	}
 
}
