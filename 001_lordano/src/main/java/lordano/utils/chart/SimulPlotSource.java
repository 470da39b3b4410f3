/*
 * Turns a set of simulated spectra into chart data: one x row taken from the first spectrum's
 * scanned variable, plus one y row for each requested quantity found in each spectrum's derivative
 * hash. The constructor checks the input and calls buildSeries, which fills rows, seriesNames,
 * xTitle and yPrefix, and the ElliChartable accessors then read those fields. limitVarRange
 * narrows every spectrum's variable range, rebuilds all rows and then reapplies the removals
 * recorded by removeSeries. Row 0 is always the x row, so series i sits at rows index i+1 while
 * its name sits at seriesNames index i.
 */
package lordano.utils.chart;

import java.util.Hashtable;
import java.util.Vector;

import lordano.core.Ellipsometry.Deriv;
import lordano.core.Ellipsometry.DerivElliVariable;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.utils.UtilsLeo;

/**
 * Implementation of the spectraPlot data model. 
 */
public class SimulPlotSource implements ElliChartable
{
  private String xTitle;
  private String yPrefix;
  private String name;
  private String valueType;
  private String paramName;
  /**
   * Private copy of the caller's selection; buildSeries adds a quantity only when its name is
   * contained here.
   */
  private Vector requestedSeries;
  /**
   * Row 0 holds the x values and row i+1 holds the values named by seriesNames element i; every
   * row has one entry per selected point of the first spectrum.
   */
  private Vector rows;
  private Vector seriesNames;
  private Vector  removedSeriesNames;
  /**
   * Indices passed to removeSeries, in call order, each relative to the series list as it stood at
   * that call; limitVarRange replays them after a rebuild.
   */
  private Vector removedIndices;
  private ElliSpectrum[] spectra;
  double[] values;
  /**
   * Unit index used to read the x values, to pick the x-axis unit label, and to set the bounds in
   * limitVarRange.
   */
  int varUnit;

  public SimulPlotSource(int  unit,
                         ElliSpectrum[] input,
                         String baseName,
                         Vector selectedSeries)
    throws InstantiationException
  {
    // Any failure below is printed and rethrown as InstantiationException, such as an empty input
    // (index 0), a value object that is not a Deriv, or a missing hash key in buildSeries.
    try
    {
      varUnit = unit;
      xTitle = "";
      yPrefix = "";
      int length = input.length;
      spectra = new ElliSpectrum[length];
      values = new double[length];
      seriesNames = new Vector(length);
      
      //affect to local array
      for (int i = 0; i < length; i++)
	spectra[i] = input[i];

      //introspection on the ElliSpectrum object
      //determine the name of the parameter scanned
      //and set other miscellaneous values
      Hashtable hash = ((Deriv)spectra[0].getValueObject(0)).getDerivHash();
      
      // Only the first entry of the first point's hash names the scanned parameter; with an empty
      // hash paramName stays null and the Y title shows "null".
      if (!hash.isEmpty())
	paramName = ((DerivElliVariable)hash.elements().nextElement()).getNameParam();
      
      //determine the type of the ElliSpectrum object
      valueType = spectra[0].m_type;

      // For example, baseName "Sim" and type "T" give "Sim(SP:T )".
      name = baseName + "(" + "SP:" + valueType + " )";

      input[0].getSize();
      // The clone keeps later changes to the caller's vector from altering which series
      // limitVarRange rebuilds.
      requestedSeries = (Vector)selectedSeries.clone();
      
      buildSeries();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new InstantiationException
	("SimulPlotSource::ElliSpectrum not of correct type");
    }//catch
  }//constructor

  /**
   * Build the series by reading the values. 
   */
  private void buildSeries()
  {
    int length = spectra.length;
    // The point count and the selection mask both come from spectra[0]; every spectrum is read at
    // these same indices.
    int size = spectra[0].getSize();
    rows = new Vector(size);
    Vector xValues = new Vector(size);
    double xValue = 0.0D;
	
    for (int j = 0; j < size; j++) {
      if (spectra[0].isSelected(j)) {
	  // For the "OptCnst_K" type, x is the variable object's second value; every other type uses
	  // the first.
	  if(valueType.equals("OptCnst_K")) {
	  	xValue = spectra[0].getVarObject(j).getValue2(varUnit);
     	  } else {
	  	xValue = spectra[0].getVarObject(j).getValue1(varUnit);
	  }
	
	  // The title is rebuilt at each selected point from valueType plus the unit label, giving for
	  // example "T [ L ]"; with no selected point it keeps its previous value.
	  xTitle = valueType;
	  String str = " [ " ;
	  String valt = valueType;
	
	  // Every OptCnst variant shares the label array stored under "OptCnst".
	  if(valueType.startsWith("OptCnst"))
 		valt = "OptCnst";
	  	
	  str += UtilsLeo.getArrayField(valt,"Label")[varUnit] + " ]";
	  
	  if(!xTitle.endsWith(str)) {
 	  	xTitle += str; 
	  }
	  
	  xValues.addElement(new Double(xValue));
       }
    } 

    // The x row is added first so that series i lands at rows index i+1.
    rows.addElement(xValues);

    // Each spectrum contributes rows according to its own value type, in the fixed order below, so
    // the series order depends only on the spectra order and requestedSeries.
    for (int k = 0; k < length; k++) {
      String type = spectra[k].getValueType();
      //check to make sure we make the correct data selection 
      if (type.equalsIgnoreCase("Reflectance") && (requestedSeries.contains("Reflectance") || requestedSeries.contains("Normal Reflectance"))) {
	// A request for either "Reflectance" or "Normal Reflectance" reads the "Normal Reflectance"
	// hash entry; its prefix "NR" has no leading comma, unlike the others.
	Vector normalReflectance = null;
	normalReflectance = new Vector(size);
	
	for (int l = 0; l < size; l++) 
        {
	        // Points not selected in spectra[0] are skipped for every spectrum, which keeps this
	        // row the same length as the x row.
	        if (!spectra[0].isSelected(l)) continue;
	        // Hashtable.get returns null for an absent key, and the getValue call then throws;
	        // inside the constructor this becomes InstantiationException.
	        DerivElliVariable normalReflectanceValue = (DerivElliVariable)((Deriv)spectra[k].getValueObject(l)).getDerivHash().get("Normal Reflectance");
	        normalReflectance.addElement(new Double(normalReflectanceValue.getValue(-1, -1)));
	} 
	    
	rows.addElement(normalReflectance);
	seriesNames.addElement("Normal Reflectance");
	yPrefix += "NR";			
      }

      if (type.equalsIgnoreCase("Complete Ellipsometry") || type.equalsIgnoreCase("Ellipsometry")) 
      {
	Vector delta;
	Vector psi;
	Vector tanPsi;
	Vector cosDelta;
	Vector rp;
	Vector rs;
	
	// Each requested quantity gets its own row. For example, requesting Delta and Psi from one
	// ellipsometry spectrum gives rows [x, Delta, Psi], names [Delta, Psi] and yPrefix
	// ",Delta,Psi".
	if (requestedSeries.contains("Delta"))
	{
	    delta = new Vector(size);
	    
	    for (int l = 0; l < size; l++) 
	    {
		if (!spectra[0].isSelected(l)) continue;
		DerivElliVariable yDeltaValue = (DerivElliVariable)((Deriv)spectra[k].getValueObject(l)).getDerivHash().get("Delta");
		delta.addElement(new Double(yDeltaValue.getValue(-1, -1)));
	    } 
	    
	    seriesNames.addElement("Delta");
	    rows.addElement(delta);
	    yPrefix += ",Delta";
	}
	
	if (requestedSeries.contains("Psi"))
	{
	    psi = new Vector(size);
	    
	    for (int l = 0; l < size; l++) 
	    {
		if (!spectra[0].isSelected(l)) continue;
		DerivElliVariable yPsiValue = (DerivElliVariable)((Deriv)spectra[k].getValueObject(l)).getDerivHash().get("Psi");
		psi.addElement(new Double(yPsiValue.getValue(-1, -1)));
	    } 
	    
	    seriesNames.addElement("Psi");
	    rows.addElement(psi);
	    yPrefix += ",Psi";
	}

	if (requestedSeries.contains("TanPsi"))
	{
	    tanPsi = new Vector(size);
	    
	    for (int l = 0; l < size; l++) 
	    {
		if (!spectra[0].isSelected(l)) continue;
		DerivElliVariable yTanPsiValue = (DerivElliVariable)((Deriv)spectra[k].getValueObject(l)).getDerivHash().get("TanPsi");
		tanPsi.addElement(new Double(yTanPsiValue.getValue(-1, -1)));
	    } 
	    
	    seriesNames.addElement("TanPsi");
	    rows.addElement(tanPsi);
	    yPrefix += ",TanPsi";
	}

	if (requestedSeries.contains("CosDelta"))
	{
	    cosDelta = new Vector(size);
	    
	    for (int l = 0; l < size; l++) 
	    {
		if (!spectra[0].isSelected(l)) continue;
		DerivElliVariable yCosDeltaValue = (DerivElliVariable)((Deriv)spectra[k].getValueObject(l)).getDerivHash().get("CosDelta");
		cosDelta.addElement(new Double(yCosDeltaValue.getValue(-1, -1)));
	    } 
	    
	    seriesNames.addElement("CosDelta");
	    rows.addElement(cosDelta);
	    yPrefix += ",CosDelta";
	}

	if (requestedSeries.contains("Rp"))
	{
	    rp = new Vector(size);
	    
	    for (int l = 0; l < size; l++) 
	    {
		if (!spectra[0].isSelected(l)) continue;
		DerivElliVariable yRpValue = (DerivElliVariable)((Deriv)spectra[k].getValueObject(l)).getDerivHash().get("Rp");
		rp.addElement(new Double(yRpValue.getValue(-1, -1)));
	    } 
	    
	    seriesNames.addElement("Rp");
	    rows.addElement(rp);
	    yPrefix += ",Rp";
	}

	if (requestedSeries.contains("Rs"))
	{
	    rs = new Vector(size);
	    
	    for (int l = 0; l < size; l++) 
	    {
		if (!spectra[0].isSelected(l)) continue;
		DerivElliVariable yRsValue = (DerivElliVariable)((Deriv)spectra[k].getValueObject(l)).getDerivHash().get("Rs");
		rs.addElement(new Double(yRsValue.getValue(-1, -1)));
	    } 
	    
	    seriesNames.addElement("Rs");
	    rows.addElement(rs);
	    yPrefix += ",Rs";
	}
      }		//Ellipsometry

      // A transmission spectrum can add a Tp row and a Ts row, in that order.
      if (type.equalsIgnoreCase("Transmission")) 
      {
	  Vector tp;
	  Vector ts;

	  if (requestedSeries.contains("Tp"))
	  {
	      tp = new Vector(size);
	      
	      for (int l = 0; l < size; l++) 
	      {
		  if (!spectra[0].isSelected(l)) continue;
		  DerivElliVariable yTpValue = (DerivElliVariable)((Deriv)spectra[k].getValueObject(l)).getDerivHash().get("Tp");
		  tp.addElement(new Double(yTpValue.getValue(-1, -1)));
	      } 
	      
	      seriesNames.addElement("Tp");
	      rows.addElement(tp);
	      yPrefix += ",Tp";
	  }

	  if (requestedSeries.contains("Ts"))
	  {
	      ts = new Vector(size);
		
	      for (int l = 0; l < size; l++) 
	      {
		  if (!spectra[0].isSelected(l)) continue;
		  DerivElliVariable yTsValue = (DerivElliVariable)((Deriv)spectra[k].getValueObject(l)).getDerivHash().get("Ts");
		  ts.addElement(new Double(yTsValue.getValue(-1, -1)));
	      } 

	      seriesNames.addElement("Ts");
	      rows.addElement(ts);
	      yPrefix += ",Ts";
	  }
      }				//Transmission
      	 
      if (type.equalsIgnoreCase("Normal Transmission")) 
      {
	  Vector normalTransmission = null;
	  
	  if(requestedSeries.contains("Normal Transmission")) 
	  {
	  	normalTransmission = new Vector(size);
	  	for (int l = 0; l < size; l++) 
	  	{
		  if (!spectra[0].isSelected(l)) continue;
		  DerivElliVariable yNT = (DerivElliVariable)((Deriv)spectra[k].getValueObject(l)).getDerivHash().get("Normal Transmission");
		  normalTransmission.addElement(new Double(yNT.getValue(-1, -1)));
	  	} 
	  	
	  	seriesNames.addElement("Normal Transmission");
	  	rows.addElement(normalTransmission)	  ;
	  	yPrefix += ",NT";
	  }
      }

      if (type.equalsIgnoreCase("Normal Absorption")) 
      {
	  Vector normalAbsorption = null;
	  
	  if (requestedSeries.contains("Normal Absorption")) 
          {
	      normalAbsorption = new Vector(size);
	  	
	      for (int l = 0; l < size; l++) 
	      {
	      	 if (!spectra[0].isSelected(l)) continue;
	      	 DerivElliVariable yNA = (DerivElliVariable)((Deriv)spectra[k].getValueObject(l)).getDerivHash().get("Normal Absorption");
		 normalAbsorption.addElement(new Double(yNA.getValue(-1, -1)));
	      }			

	      seriesNames.addElement("Normal Absorption");
	      rows.addElement(normalAbsorption)	;
	      yPrefix += ",NA";					
	  } 
      }

      // The "As" and "Ap" types each add only the quantity of the same name.
      if (type.equalsIgnoreCase("As")) 
      {
	  Vector as = null;
	  
	  if (requestedSeries.contains("As")) 
          {
	      as = new Vector(size);
	  	
	      for (int l = 0; l < size; l++) 
	      {
	      	 if (!spectra[0].isSelected(l)) continue;
	      	 DerivElliVariable yAs = (DerivElliVariable)((Deriv)spectra[k].getValueObject(l)).getDerivHash().get("As");
		 as.addElement(new Double(yAs.getValue(-1, -1)));
	      }			

	      seriesNames.addElement("As");
	      rows.addElement(as)	;
	      yPrefix += ",As";					
	  } 
      }
      
      if (type.equalsIgnoreCase("Ap")) 
      {
	  Vector ap = null;
	  
	  if (requestedSeries.contains("Ap")) 
          {
	      ap = new Vector(size);
	  	
	      for (int l = 0; l < size; l++) 
	      {
	      	 if (!spectra[0].isSelected(l)) continue;
	      	 DerivElliVariable yAp = (DerivElliVariable)((Deriv)spectra[k].getValueObject(l)).getDerivHash().get("Ap");
		 ap.addElement(new Double(yAp.getValue(-1, -1)));
	      }			

	      seriesNames.addElement("Ap");
	      rows.addElement(ap)	;
	      yPrefix += ",Ap";					
	  } 
      }      
    }		//loop through SpectraNormal objects
  }//buildSeries

  /**
   * Necessary since class implements ElliChartable. 
   */
  public String getXAxisTitle()
  {
    return xTitle;
  }
  
  /**
   * Return as title of Y axis. 
   */
  public String getYAxisTitle()
  {
    // For example, yPrefix ",Delta,Psi" and parameter P give ",Delta,Psi / P".
    return yPrefix + " / " + paramName;
  }

  //Limits the range of the varying parameter and rebuilds the series
  public void limitVarRange(double min, double max)
  {
    ParameterInter minVar = null;
    ParameterInter maxVar = null;

    try
    {
      // getVariable maps the spectrum type to a class in that package, so "OptCnst_K" loads
      // OptCnst; the class needs an accessible no-arg constructor, and its instances are cast to
      // ParameterInter.
      String full = "lordano.core.Ellipsometry." + this.getVariable();
      Class myClass = Class.forName(full);

      System.out.println("Class " + full + " loaded...");

      minVar = (ParameterInter)myClass.newInstance();
      maxVar = (ParameterInter)myClass.newInstance();

      System.out.println("New Instance created ");

      //affect min and max min and max values to variable
      minVar.setValue(varUnit, min);
      // Both bounds are set in the same unit used to read the x values.
      maxVar.setValue(varUnit, max);

    }
    catch (ClassNotFoundException cln)
    {
      // On any of these exceptions minVar and maxVar stay null and are still handed to limitVarMinMax.
      System.out.println("ClassNotFoundException");
    }
    catch (IllegalAccessException ille)
    {}//catch		
    catch (java.lang.InstantiationException ft)
    {}//catch

    int size = spectra.length;

    for (int k = 0; k < size; k++)
    {
      // Each spectrum is narrowed with the same pair of bounds before the rows are rebuilt from
      // it.
      spectra[k].limitVarMinMax(minVar, maxVar);
    }//for

    //series names and Y title are rebuilt from scratch below
    seriesNames.removeAllElements();
    yPrefix = "";

    // buildSeries recreates rows and appends to the cleared seriesNames and yPrefix.
    buildSeries();

    // Replaying the removals in their original order reproduces them, because each index was
    // relative to the list left by the earlier ones. From [A,B,C], removeSeries(0) then
    // removeSeries(1) leave [B]; replaying 0 then 1 on a rebuilt [A,B,C] leaves [B] again. This
    // holds only while buildSeries yields the same series in the same order.
    if (removedIndices != null)
    {
      int length = removedIndices.size();

      for (int i = 0; i < length; i++)
      {
	int index = ((Integer)removedIndices.elementAt(i)).intValue();
	// The +1 skips the x row.
	rows.removeElementAt(index + 1);
	seriesNames.removeElementAt(index);
      }//for
    }//if
  }//limitVarRange


  public int getVarUnit()
    {
      return varUnit;
    }
  
  /**
 * Returns the type of the first spectrum, with the OptCnst
 * variants reduced to OptCnst.
 */
  public String getVariable()
    {
      // For example, "OptCnst_K" becomes "OptCnst"; other types pass through unchanged.
      String val = spectra[0].m_type;
      if(val.startsWith("OptCnst"))
	val = "OptCnst";
      
      return val;
    }

  public void removeSeries(int index)
  {
    // The data row is one past the series index; both vectors shift down after the removal, so
    // later indices refer to the shortened list.
    rows.removeElementAt(index + 1);

    if (removedSeriesNames == null)
    {
      removedSeriesNames = new Vector(seriesNames.size());
    }//if

    removedSeriesNames.addElement(new String((String)seriesNames.elementAt(index)));

    seriesNames.removeElementAt(index);

    if (removedIndices == null)
    {
      removedIndices = new Vector(spectra.length);
    }//if

    // Kept so that limitVarRange can reapply this removal after rebuilding.
    removedIndices.addElement(new Integer(index));
  }//removeSeries

  //Implement ElliChartable Interface
  public Object getDataItem(int series, int item)
  {
    Object ret = null;

    try
    {
      // The series argument indexes rows directly, so series 0 is the x row and series 1 is the
      // first y series; a bad index returns null instead of throwing.
      ret = ((Vector)rows.elementAt(series)).elementAt(item);
    }
    catch (Exception e)
    {}//catch

    return ret;
  }//getDataItem

  public Vector getRow(int index)
  {
    Vector  ret = null;

    try
    {
      // Same indexing as getDataItem; an out-of-range index returns null.
      ret = (Vector)rows.elementAt(index);
    }
    catch (Exception e)
    {}//catch

    return ret;
  }//getRow

  public int getDataInterpretation()
  {
    return 0;
  }

  public int getNumRows()
  {
    int ret = 0;

    // The count includes the x row, so x plus two series gives 3.
    if (!rows.isEmpty())
    {
      ret = rows.size();
    }//if

    return ret;
  }//getNumRows

  public String[] getPointLabels()
  {
    return null;
  }//getPointLabels

  public String getSeriesName(int index)
  {
    // Unlike getDataItem, index 0 here is the first y series, because seriesNames has no x entry;
    // an out-of-range index throws from Vector.elementAt.
    return (String)seriesNames.elementAt(index);
  }//getSeriesName

  public String getSeriesLabel(int index)
  {
    // Reads the same list as getSeriesName, so a series' label and name are always the same.
    return (String)seriesNames.elementAt(index);
  }//getSeriesLabel
  
  public String getName()
  {
    // Fixed at construction; limitVarRange does not change it.
    return name;
  }//getName
  
  //End Interface
}//SimulPlotSource
