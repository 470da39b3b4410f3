/*
 * Turns lists of ellipsometry spectra into chart data for the ElliChartable interface. Each list
 * is an ElliSpectrum array, and each selected series becomes a pair of rows (x values, then y
 * values) plus one series name. buildData drives the work: for every spectrum it calls
 * collectColumns, which reads the selected points into value columns and registers series names in
 * seriesKeys and parts of the y-axis label; then extractValues builds the shared x column; then
 * appendSeries orders the row pairs by the value type and the selected labels. seriesKeys is
 * shared state: collectColumns must fill it before appendSeries reads it, and it is cleared after
 * each spectrum. limitVarRange narrows every spectrum's variable range and rebuilds, and the
 * getters hand rows, names and axis titles to the chart.
 */
package lordano.utils.chart;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.Reflectance;
import lordano.utils.UtilsLeo;
import lordano.utils.myVector;

/**
 * The constructor builds all data at once; afterwards only limitVarRange and removeSeries change
 * the rows and names.
 */
public class ElliPlotSource_Gen implements ElliChartable
{
  /**
   * Unit index used for every x value (through varValueAt) and to pick the unit label in the
   * x-axis title.
   */
  private int varUnit;
  /**
   * Unit index passed to the ElliAngle DP value for Delta and Psi; getYAxisTitle also uses it to
   * pick Angle.Label.
   */
  private int angleIndex;
  /**
   * plotMode and plotFlag are read only by getYAxisTitle: the angle unit is appended when plotMode
   * is 0 or plotFlag is 1.
   */
  private int plotMode;
  private int plotFlag;
  /**
   * The ElliSpectrum array being processed; after buildData it is left on the last entry of
   * spectraList, which getVariable and getYAxisTitle read.
   */
  private ElliSpectrum[] currentSpectra;
  /**
   * Each element is an ElliSpectrum array, and its position is the listIndex that picks that
   * list's labels from selectedSeries.
   */
  private myVector spectraList;
  private String plotName;
  /**
   * Flat list of Vectors where series s occupies row 2s (x values) and row 2s+1 (y values).
   */
  private Vector rows;
  /**
   * One name per series, in the same order as the row pairs in rows.
   */
  private Vector seriesNames;
  /**
   * Per-spectrum map from short keys (delta, psi, cosd, tanp, X, Y, rp, rs, r, ts, tp, t, a, ap,
   * as) to series names.
   */
  private Hashtable seriesKeys;
  /**
   * Name prefixes set in collectColumns just before the matching seriesKeys entries are built.
   */
  private String deltaTag;
  private String psiTag;
  private String cosDeltaTag;
  private String tanPsiTag;
  private String xAxisTitle;
  /**
   * Built up across all spectra and not reset by buildData; the indexOf guards in collectColumns
   * keep a rebuild from appending a part twice.
   */
  private String yAxisLabel;
  /**
   * Fixed-variable value of each spectrum in the current array, read with getValue1(1), used only
   * in series-name suffixes.
   */
  private double[] fixedValues;
  /**
   * One element per spectraList entry, each a Vector of label strings such as "Delta" or "X"; its
   * size also sets the initial capacity of the hash tables.
   */
  private Vector selectedSeries = null;

  public ElliPlotSource_Gen(int varUnit, int plotMode, int plotFlag, int angleIndex, myVector spectraList, String plotName, Vector selectedSeries)
    throws InstantiationException
  {
    // Any exception thrown while storing or building, e.g. a ClassCastException from an element
    // that isn't an ElliSpectrum array, is printed and replaced by an InstantiationException with
    // a fixed message; the original cause is not attached.
    try
    {
      this.varUnit = varUnit;
      this.plotMode = plotMode;
      this.plotFlag = plotFlag;
      this.angleIndex = angleIndex;
      this.xAxisTitle = new String("");
      this.yAxisLabel = new String("");
      this.spectraList = spectraList;
      this.plotName = plotName;
      this.selectedSeries = selectedSeries;
	  // buildData must run last, because it reads varUnit, spectraList and selectedSeries, which
	  // are set above.
	  buildData();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw(new InstantiationException("ElliPlotSource::ElliSpectrum not of correct type"));
    }
  }

  private void buildData()
  {
    // New rows and names each time, so a rebuild from limitVarRange starts empty.
    this.rows = new Vector(100);
    this.seriesNames = new Vector();
    // The x-axis title is taken from the first spectrum of the first list; no other spectrum
    // affects it.
    String type = ((ElliSpectrum[])this.spectraList.elementAt(0))[0].m_type;
    this.xAxisTitle = type;
    // Every OptCnst variant looks up its unit labels under "OptCnst", while the title keeps the
    // full type: "OptCnst_K" becomes "OptCnst_K [ " plus the label at index varUnit plus " ]".
    if (type.startsWith("OptCnst"))
      type = new String("OptCnst");
    String unitLabel = " [ " + UtilsLeo.getArrayField(type, "Label")[this.varUnit] + " ]";
    this.xAxisTitle = (this.xAxisTitle + unitLabel);
    // j is the listIndex: it picks both the spectrum array and its entry in selectedSeries.
    int i = this.spectraList.size();
	for (int j=0; j < i; j++) {
      this.currentSpectra = ((ElliSpectrum[])this.spectraList.elementAt(j));
      int k = this.currentSpectra.length;
      // fixedValues is rebuilt for each list, indexed like currentSpectra, before any columns are
      // collected, because collectColumns reads it for the name suffix.
      this.fixedValues = new double[k];
      for (int m = 0; m < k; m++) {
        if (this.currentSpectra[m].m_type.equalsIgnoreCase("Wavelength"))
        {
          this.fixedValues[m] = this.currentSpectra[m].getFixedVarValue().getValue1(1);
        }
        else
        {
          this.fixedValues[m] = this.currentSpectra[m].getFixedVarValue().getValue1(1);
        }
      }

      // A new table for each list, cleared after each spectrum so names registered for one
      // spectrum are not reused for the next.
      this.seriesKeys = new Hashtable( this.selectedSeries.size() );
      for (int n = 0; n < k; n++) {
        int size = this.currentSpectra[n].getSize();
        String valueType = this.currentSpectra[n].m_valueType;
        // Order matters: collectColumns fills seriesKeys and the value columns, extractValues
        // builds the shared x column from the same selected points, and appendSeries then pairs
        // them.
        Hashtable columns = collectColumns(this.currentSpectra[n], size, valueType, n, j);
		Vector values = extractValues(this.currentSpectra[n]);
		appendSeries(values, columns, j, valueType);
        this.seriesKeys.clear();
      }
    }
  }

  /**
   * Appends row pairs and names for one spectrum. Single-quantity value types add one series
   * without consulting the selected labels; the others follow the order of the labels in
   * selectedSeries for listIndex, so a list selecting Psi before Delta gives the Psi pair first.
   */
  private void appendSeries(Vector xValues, Hashtable columns, int listIndex, String valueType)
  {
    if ((valueType.equalsIgnoreCase("Delta")) || 
	    (valueType.equalsIgnoreCase("Psi")) || 
		(valueType.equalsIgnoreCase("TanPsi")) || 
		(valueType.equalsIgnoreCase("CosDelta")) || 
		(valueType.equalsIgnoreCase("Rp")) || 
		(valueType.equalsIgnoreCase("Rs"))) {
      if (valueType.equalsIgnoreCase("Delta"))
      {
        this.rows.addElement(xValues);
        this.rows.addElement(columns.get("delta"));
        this.seriesNames.addElement(this.seriesKeys.get("delta"));
      }
      else if (valueType.equalsIgnoreCase("Psi"))
      {
        this.rows.addElement(xValues);
        this.rows.addElement(columns.get("psi"));
        this.seriesNames.addElement(this.seriesKeys.get("psi"));
      }
      else if (valueType.equalsIgnoreCase("TanPsi"))
      {
        this.rows.addElement(xValues);
        this.rows.addElement(columns.get("tanP"));
        // Column keys cosD and tanP differ in case from the seriesKeys keys cosd and tanp; both
        // spellings must match what collectColumns stores.
        this.seriesNames.addElement(this.seriesKeys.get("tanp"));
      }
      else if (valueType.equalsIgnoreCase("CosDelta"))
      {
        this.rows.addElement(xValues);
        this.rows.addElement(columns.get("cosD"));
        this.seriesNames.addElement(this.seriesKeys.get("cosd"));
      }
      else if (valueType.equalsIgnoreCase("Rp"))
      {
        this.rows.addElement(xValues);
        this.rows.addElement(columns.get("rp"));
        this.seriesNames.addElement(this.seriesKeys.get("rp"));
      }
      else if (valueType.equalsIgnoreCase("Rs"))
      {
        this.rows.addElement(xValues);
        this.rows.addElement(columns.get("rs"));
        this.seriesNames.addElement(this.seriesKeys.get("rs"));
      }

    } else {
      // The same label list that collectColumns used to decide which columns to build.
      Enumeration names = ((Vector)this.selectedSeries.elementAt(listIndex)).elements();
     while( names.hasMoreElements() )
     {

       String seriesLabel = (String) names.nextElement();

	     if ((valueType.equalsIgnoreCase("ellipsometry")) || (valueType.equalsIgnoreCase("Complete ellipsometry")))
      {
        if (seriesLabel.equals("Delta"))
        {
          this.rows.addElement(xValues);
          this.rows.addElement(columns.get("delta"));
          this.seriesNames.addElement(this.seriesKeys.get("delta"));
        }
        else if (seriesLabel.equals("Psi"))
        {
          this.rows.addElement(xValues);
          this.rows.addElement(columns.get("psi"));
          this.seriesNames.addElement(this.seriesKeys.get("psi"));
        }
        else if (seriesLabel.equals("CosDelta"))
        {
          this.rows.addElement(xValues);
          this.rows.addElement(columns.get("cosD"));
          this.seriesNames.addElement(this.seriesKeys.get("cosd"));
        }
        else if (seriesLabel.equals("TanPsi"))
        {
          this.rows.addElement(xValues);
          this.rows.addElement(columns.get("tanP"));
          this.seriesNames.addElement(this.seriesKeys.get("tanp"));
        }
        else if (seriesLabel.equals("X"))
        {
          // X and Y pair with their own x columns (Xvar, Yvar) rather than xValues, because only
          // points with isX or isY set were collected, so their length can differ from the shared
          // column.
          this.rows.addElement(columns.get("Xvar"));
          this.rows.addElement(columns.get("X"));
          this.seriesNames.addElement(this.seriesKeys.get("X"));
        }
        else if (seriesLabel.equals("Y"))
        {
          this.rows.addElement(columns.get("Yvar"));
          this.rows.addElement(columns.get("Y"));
          this.seriesNames.addElement(this.seriesKeys.get("Y"));
        }

        // Rp and Rs are tested in a separate if, so for Complete ellipsometry they are checked in
        // addition to the chain above.
        if (valueType.equalsIgnoreCase("Complete ellipsometry"))
        {
          if (seriesLabel.equals("Rp"))
          {
            this.rows.addElement(xValues);
            this.rows.addElement(columns.get("rp"));
            this.seriesNames.addElement(this.seriesKeys.get("rp"));
          }
          else if (seriesLabel.equals("Rs"))
          {
            this.rows.addElement(xValues);
            this.rows.addElement(columns.get("rs"));
            this.seriesNames.addElement(this.seriesKeys.get("rs"));
          }
        }

      }
      else if (valueType.equalsIgnoreCase("XY"))
      {
        if (seriesLabel.equals("X"))
        {
          // The X series is added only if seriesKeys holds "X", which collectColumns registers
          // only when the first selected point of this spectrum has isX set; Y works the same way
          // with isY.
          if (this.seriesKeys.containsKey("X"))
          {
            this.rows.addElement(columns.get("Xvar"));
            this.rows.addElement(columns.get("X"));
            this.seriesNames.addElement(this.seriesKeys.get("X"));
          }
        }
        if (seriesLabel.equals("Y"))
        {
          if (this.seriesKeys.containsKey("Y"))
          {
            this.rows.addElement(columns.get("Yvar"));
			this.rows.addElement(columns.get("Y"));
            this.seriesNames.addElement(this.seriesKeys.get("Y"));
          }
        }

      }
      else if (valueType.equalsIgnoreCase("reflectance"))
      {
        // Either label gives the same single refl column, named under key "r".
        if ((seriesLabel.equals("Reflectance")) || (seriesLabel.equals("Normal Reflectance")))
        {
          this.rows.addElement(xValues);
          this.rows.addElement(columns.get("refl"));
          this.seriesNames.addElement(this.seriesKeys.get("r"));
        }
      }
      else if (ElliDerivConstants.parameterOfType(valueType, 2))
      {
        if (seriesLabel.equals(ElliDerivConstants.T_LBL))
        {
          this.rows.addElement(xValues);
          this.rows.addElement(columns.get("trans"));
          this.seriesNames.addElement(this.seriesKeys.get("t"));
        }
        else if (seriesLabel.equals(ElliDerivConstants.TP_LBL))
        {
          this.rows.addElement(xValues);
          this.rows.addElement(columns.get("tp"));
          this.seriesNames.addElement(this.seriesKeys.get("tp"));
        }
        else if (seriesLabel.equals(ElliDerivConstants.TS_LBL))
        {
          this.rows.addElement(xValues);
          this.rows.addElement(columns.get("ts"));
          this.seriesNames.addElement(this.seriesKeys.get("ts"));
        }

      }
      else if ((valueType.equalsIgnoreCase("Normal Absorption")) && 
        (seriesLabel.equals("Normal Absorption")))
      {
        this.rows.addElement(xValues);
        this.rows.addElement(columns.get("a"));
        this.seriesNames.addElement(this.seriesKeys.get("a"));
      }
      else if ((valueType.equalsIgnoreCase("Ap")) && (
        (seriesLabel.equals("Ap")) || (seriesLabel.equals("Ap"))))
      {
        this.rows.addElement(xValues);
        this.rows.addElement(columns.get("ap"));
        this.seriesNames.addElement(this.seriesKeys.get("ap"));
      }
      else if ((valueType.equalsIgnoreCase("As")) && 
        (seriesLabel.equals("As")))
      {
        this.rows.addElement(xValues);
        this.rows.addElement(columns.get("as"));
        this.seriesNames.addElement(this.seriesKeys.get("as"));
      }

    }
    }
  }

  /**
   * Builds the shared x column: one Double for each point with isSelected true, in point order,
   * using varValueAt, so its length matches every y column that takes every selected point.
   */
  private Vector extractValues(ElliSpectrum spectrum)
  {
    Vector values = null;
    int i = spectrum.getSize();
    values = new Vector(i);
    for (int k = 0; k < i; k++)
    {

      if (spectrum.isSelected(k))
      {
        values.addElement(new Double(varValueAt(spectrum, k)));
      }
    }

    return values;
  }

  /** The x value of point k in varUnit. Matched exactly here: OptCnst_K takes getValue2, every other type getValue1. */
  private double varValueAt(ElliSpectrum spectrum, int k)
  {
    if (spectrum.m_type.equals("OptCnst_K"))
      return spectrum.getVarObject(k).getValue2(this.varUnit);
    return spectrum.getVarObject(k).getValue1(this.varUnit);
  }

  /**
   * Reads the selected points of one spectrum into value columns keyed by short names (delta, psi,
   * cosD, tanP, rp, rs, refl, ts, tp, trans, a, ap, as, X, Y, Xvar, Yvar). A column is created
   * only when its label is in the selected list for listIndex. On the first selected point, each
   * filled series also stores its name in seriesKeys and adds a part to yAxisLabel.
   */
  private Hashtable collectColumns(ElliSpectrum spectrum, int size, String valueType, int spectrumIndex, int listIndex)
  {
    boolean firstPointHandled = false;
    double value;
    Vector deltaValues = null;
    Vector psiValues = null;
    Vector rpValues = null;
    Vector rsValues = null;
    Vector reflValues = null;
    Vector tsValues = null;
    Vector tpValues = null;
    Vector transValues = null;
    Vector cosDeltaValues = null;
    Vector tanPsiValues = null;
    Vector absValues = null;
    Vector asValues = null;
    Vector apValues = null;
    Vector xValues = null;
    Vector yValues = null;
    Vector xVarValues = null;
    Vector yVarValues = null;
    ElliVariable variable = null;
    Hashtable columns = new Hashtable( this.selectedSeries.size() );
    // The suffix is the fixed value trimmed by trimDouble with 2, an underscore, then the spectrum
    // ID and the listIndex with no separator between them: for ID 7 in list 0 it ends "_70", and a
    // Delta name reads "Delta@" followed by the suffix.
    String suffix = UtilsLeo.trimDouble(this.fixedValues[spectrumIndex], 2) + "_" + spectrum.getID() + listIndex;
    Vector selected = (Vector)this.selectedSeries.elementAt(listIndex);
    // Vectors exist only for selected labels; the fill loop below tests the same labels before
    // writing, so it never adds to a null vector.
    if (selected.contains("Delta")) {
      deltaValues = new Vector(size);
    }
    if (selected.contains("CosDelta")) {
      cosDeltaValues = new Vector(size);
    }
    if (selected.contains("Psi")) {
      psiValues = new Vector(size);
    }
    if (selected.contains("TanPsi")) {
      tanPsiValues = new Vector(size);
    }
    if (selected.contains("Rp")) {
      rpValues = new Vector(size);
    }
    if (selected.contains("Rs")) {
      rsValues = new Vector(size);
    }
    if ((selected.contains("Reflectance")) || (selected.contains("Normal Reflectance"))) {
      reflValues = new Vector(size);
    }
    if (selected.contains(ElliDerivConstants.TS_LBL)) {
      tsValues = new Vector(size);
    }
    if (selected.contains(ElliDerivConstants.TP_LBL)) {
      tpValues = new Vector(size);
    }
    if (selected.contains(ElliDerivConstants.T_LBL)) {
      transValues = new Vector(size);
    }
    if (selected.contains("Normal Absorption")) {
      absValues = new Vector(size);
    }
    if (selected.contains("Ap")) {
      apValues = new Vector(size);
    }
    if (selected.contains("As")) {
      asValues = new Vector(size);
    }
    // X and Y each get a paired x vector, since they keep only points with isX or isY set.
    if (selected.contains("X")) {
      xValues = new Vector(size);
      xVarValues = new Vector(size);
    }
    if (selected.contains("Y")) {
      yValues = new Vector(size);
      yVarValues = new Vector(size);
    }
    for (int i = 0; i < size; i++)
    {
     
      // Points with isSelected false are skipped entirely and do not count as the first point.
      if (spectrum.isSelected(i))
      {
        // The value type picks one branch; inside it, each selected label reads its own slot of
        // the point's ElliVariable through getValue with a fixed index.
        if ((valueType.equalsIgnoreCase("Ellipsometry")) || (valueType.equalsIgnoreCase("Complete Ellipsometry")))
        {
          if (selected.contains("Delta"))
          {
            // Delta and CosDelta both read the ElliAngle at index 6: Delta takes the angleIndex
            // unit, like Psi, and CosDelta getValue.
            value = ((ElliAngle)((ElliVariable)spectrum.getValueObject(i)).getValue(6)).getDPValue().getValue(this.angleIndex);
			// firstPointHandled stays false only until the first selected point has been handled. Series names
			// and y-axis label parts are therefore written once per spectrum, from that first
			// point.
			if (!firstPointHandled)
            {
              this.deltaTag = "Delta";
              if (this.yAxisLabel.indexOf("Delta") == -1) {
                // Like the other parts, Delta is appended to the label. The indexOf guard stops it
                // being added again once "Delta" is present.
                this.yAxisLabel = new String(this.yAxisLabel + "Delta_");
              }
              this.seriesKeys.put("delta", new String(this.deltaTag + "@" + suffix));
            }
            deltaValues.addElement(new Double(value));
          }

          if (selected.contains("CosDelta"))
          {
            value = ((ElliAngle)((ElliVariable)spectrum.getValueObject(i)).getValue(6)).getValue();
            if (!firstPointHandled)
            {
              this.cosDeltaTag = "Cos(Delta)";
              if (this.yAxisLabel.indexOf("Cos(Delta)") == -1) {
                this.yAxisLabel = new String(this.yAxisLabel + "Cos(Delta)_");
              }
              this.seriesKeys.put("cosd", new String(this.cosDeltaTag + "@" + suffix));
            }
             cosDeltaValues.addElement(new Double(value));
          }
          if (selected.contains("Psi"))
          {
            // Psi reads the ElliAngle at slot 7 in the angleIndex unit; TanPsi takes getValue of
            // the same object.
            value = ((ElliAngle)((ElliVariable)spectrum.getValueObject(i)).getValue(7)).getDPValue().getValue(this.angleIndex);
            if (!firstPointHandled)
            {
              this.psiTag = "Psi";
              if (this.yAxisLabel.indexOf("Psi") == -1) {
                // Psi adds no trailing separator, so with Delta and Psi selected the label becomes
                // "Delta_Psi", and with TanPsi as well it becomes "Delta_PsiTan(Psi)".
                this.yAxisLabel = new String(this.yAxisLabel + "Psi");
              }
              this.seriesKeys.put("psi", new String(this.psiTag + "@" + suffix));
            }
             psiValues.addElement(new Double(value));
          }
          if (selected.contains("TanPsi"))
          {
            value = ((ElliAngle)((ElliVariable)spectrum.getValueObject(i)).getValue(7)).getValue();
            if (!firstPointHandled)
            {
              this.tanPsiTag = "Tan(Psi)";
              if (this.yAxisLabel.indexOf("Tan(Psi)") == -1) {
                this.yAxisLabel = new String(this.yAxisLabel + "Tan(Psi)");
              }
              this.seriesKeys.put("tanp", new String(this.tanPsiTag + "@" + suffix));
            }
             tanPsiValues.addElement(new Double(value));
          }
          // Only points with isX set contribute, so this column gets its own x values (Xvar). The
          // same holds for Y with isY (Yvar).
          if (selected.contains("X"))
          {
            variable = (ElliVariable)spectrum.getValueObject(i);
            if (variable.isX)
            {
              // X takes getValue2 of slot 14, and Y takes getValue2 of slot 15 below.
              value = variable.getValue(14).getValue2();
              if (!firstPointHandled)
              {
                if (this.yAxisLabel.indexOf("X") == -1) {
                  this.yAxisLabel = new String(this.yAxisLabel + "X");
                }
                this.seriesKeys.put("X", new String("X@" + suffix));
              }
               xValues.addElement(new Double(value));
               xVarValues.addElement(new Double(varValueAt(spectrum, i)));
            }
          }
          if (selected.contains("Y"))
          {
            variable = (ElliVariable)spectrum.getValueObject(i);
            if (variable.isY)
            {
              value = variable.getValue(15).getValue2();
              if (!firstPointHandled)
              {
                if (this.yAxisLabel.indexOf("Y") == -1) {
                  this.yAxisLabel = new String(this.yAxisLabel + "Y");
                }
                this.seriesKeys.put("Y", new String("Y@" + suffix));
              }
             yValues.addElement(new Double(value));
             yVarValues.addElement(new Double(varValueAt(spectrum, i)));
            }
          }
          // Rp and Rs are collected only for Complete Ellipsometry, from slots 4 and 5
          // respectively.
          if (valueType.equalsIgnoreCase("Complete Ellipsometry"))
          {
            if (selected.contains("Rp"))
            {
              value = ((ElliVariable)spectrum.getValueObject(i)).getValue(4).getValue2();
             if (!firstPointHandled)
              {
                if (this.yAxisLabel.indexOf("Rp") == -1) {
                  this.yAxisLabel = new String(this.yAxisLabel + " Rp");
                }
                this.seriesKeys.put("rp", new String("Rp@" + suffix));
              }
              rpValues.addElement(new Double(value));
            }
            if (selected.contains("Rs"))
            {
              value = ((ElliVariable)spectrum.getValueObject(i)).getValue(5).getValue2();
              if (!firstPointHandled)
              {
                if (this.yAxisLabel.indexOf("Rs") == -1) {
                  this.yAxisLabel = new String(this.yAxisLabel + " Rs");
                }
                this.seriesKeys.put("rs", new String("Rs@" + suffix));
              }
              rsValues.addElement(new Double(value));
            }

          }

        }
        else if (valueType.equalsIgnoreCase("Delta"))
        {
          // A Delta spectrum can give Delta and CosDelta, read exactly as in the ellipsometry
          // branch; a Psi spectrum likewise gives Psi and TanPsi.
          if (selected.contains("Delta"))
          {
            value = ((ElliAngle)((ElliVariable)spectrum.getValueObject(i)).getValue(6)).getDPValue().getValue(this.angleIndex);
            if (!firstPointHandled)
            {
              this.deltaTag = "Delta";
              if (this.yAxisLabel.indexOf("Delta") == -1) {
                this.yAxisLabel = new String(this.yAxisLabel + "Delta_");
              }
              this.seriesKeys.put("delta", new String(this.deltaTag + "@" + suffix));
            }
            deltaValues.addElement(new Double(value));
          }
          if (selected.contains("CosDelta"))
          {
            value = ((ElliAngle)((ElliVariable)spectrum.getValueObject(i)).getValue(6)).getValue();
            if (!firstPointHandled)
            {
              this.cosDeltaTag = "Cos(Delta)";
              if (this.yAxisLabel.indexOf("Cos(Delta)") == -1) {
                this.yAxisLabel = new String(this.yAxisLabel + "Cos(Delta)_");
              }
              this.seriesKeys.put("cosd", new String(this.cosDeltaTag + "@" + suffix));
            }
            cosDeltaValues.addElement(new Double(value));
          }
        }
        else if (valueType.equalsIgnoreCase("Psi"))
        {
          if (selected.contains("Psi"))
          {
            value = ((ElliAngle)((ElliVariable)spectrum.getValueObject(i)).getValue(7)).getDPValue().getValue(this.angleIndex);
            if (!firstPointHandled)
            {
              this.psiTag = "Psi";
              if (this.yAxisLabel.indexOf("Psi") == -1) {
                this.yAxisLabel = new String(this.yAxisLabel + "Psi");
              }
              this.seriesKeys.put("psi", new String(this.psiTag + "@" + suffix));
            }
            psiValues.addElement(new Double(value));
          }
          if (selected.contains("TanPsi"))
          {
            value = ((ElliAngle)((ElliVariable)spectrum.getValueObject(i)).getValue(7)).getValue();
            if (!firstPointHandled)
            {
              this.tanPsiTag = "Tan(Psi)";
              if (this.yAxisLabel.indexOf("Tan(Psi)") == -1) {
                this.yAxisLabel = new String(this.yAxisLabel + "Tan(Psi)");
              }
              this.seriesKeys.put("tanp", new String(this.tanPsiTag + "@" + suffix));
            }
            tanPsiValues.addElement(new Double(value));
          }
        }
        else if (valueType.equalsIgnoreCase("XY"))
        {
          if (selected.contains("X"))
          {
            variable = (ElliVariable)spectrum.getValueObject(i);
            if (variable.isX)
            {
              value = variable.getValue(14).getValue2();
              if (!firstPointHandled)
              {
                if (this.yAxisLabel.indexOf("X") == -1) {
                  this.yAxisLabel = new String(this.yAxisLabel + "X");
                }
                this.seriesKeys.put("X", new String("X@" + suffix));
              }
              xValues.addElement(new Double(value));
              xVarValues.addElement(new Double(varValueAt(spectrum, i)));
            }
          }
          if (selected.contains("Y"))
          {
            variable = (ElliVariable)spectrum.getValueObject(i);
            if (variable.isY)
            {
              value = variable.getValue(15).getValue2();
              if (!firstPointHandled)
              {
                if (this.yAxisLabel.indexOf("Y") == -1) {
                  this.yAxisLabel = new String(this.yAxisLabel + "Y");
                }
                this.seriesKeys.put("Y", new String("Y@" + suffix));
              }
              yValues.addElement(new Double(value));
              yVarValues.addElement(new Double(varValueAt(spectrum, i)));
            }
          }
        }
        else if ((valueType.equalsIgnoreCase("Reflectance")) &&
          ((selected.contains("Reflectance")) || (selected.contains("Normal Reflectance"))))
        {
          // Reflectance reads getValue2 of slot 4, the same slot as Rp, and names its series "NR@"
          // followed by the suffix.
          value = ((ElliVariable)spectrum.getValueObject(i)).getValue(4).getValue2();
          if (!firstPointHandled)
          {
            if (this.yAxisLabel.indexOf("Reflectance") == -1) {
              this.yAxisLabel = new String(this.yAxisLabel + " Reflectance");
            }
            this.seriesKeys.put("r", new String("NR@" + suffix));
          }
          reflValues.addElement(new Double(value));
        }
        else if ((valueType.equalsIgnoreCase("Rp")) && (selected.contains("Rp")))
        {
          value = ((ElliVariable)spectrum.getValueObject(i)).getValue(4).getValue2();
          if (!firstPointHandled)
          {
            if (this.yAxisLabel.indexOf("Rp") == -1) {
              this.yAxisLabel = new String(this.yAxisLabel + " Rp");
            }
            this.seriesKeys.put("rp", new String("Rp@" + suffix));
          }
           rpValues.addElement(new Double( value));
        }
        else if ((valueType.equalsIgnoreCase("Rs")) && (selected.contains("Rs")))
        {
          value = ((ElliVariable)spectrum.getValueObject(i)).getValue(5).getValue2();
          if (!firstPointHandled)
          {
            if (this.yAxisLabel.indexOf("Rs") == -1) {
              this.yAxisLabel = new String(this.yAxisLabel + " Rs");
            }
            this.seriesKeys.put("rs", new String("Rs@" + suffix));
          }
          rsValues.addElement(new Double(value));
        }
        else if (ElliDerivConstants.parameterOfType(valueType, 2))
        {
          if (selected.contains(ElliDerivConstants.TS_LBL))
          {
            // Ts, Tp and Transmittance read slots 9, 8 and 2 respectively.
            value = ((ElliVariable)spectrum.getValueObject(i)).getValue(9).getValue2();
            if (!firstPointHandled)
            {
              if (this.yAxisLabel.indexOf("Ts") == -1) {
                this.yAxisLabel = new String(this.yAxisLabel + " Ts");
              }
              this.seriesKeys.put("ts", new String("Ts@" + suffix));
            }
            tsValues.addElement(new Double(value));
          }
		 
          if (selected.contains(ElliDerivConstants.TP_LBL))
          {
            value = ((ElliVariable)spectrum.getValueObject(i)).getValue(8).getValue2();
            if (!firstPointHandled)
            {
              if (this.yAxisLabel.indexOf("Tp") == -1) {
                // With all three selected and an empty starting label, the parts give " Ts, Tp
                // Transmittance".
                this.yAxisLabel = new String(this.yAxisLabel + ", Tp");
              }
              this.seriesKeys.put("tp", new String("Tp@" + suffix));
            }
            tpValues.addElement(new Double(value));
          }
          if (selected.contains(ElliDerivConstants.T_LBL))
          {
            value = ((ElliVariable)spectrum.getValueObject(i)).getValue(2).getValue2();
            if (!firstPointHandled)
            {
              if (this.yAxisLabel.indexOf("Transmittance") == -1) {
                this.yAxisLabel = new String(this.yAxisLabel + " Transmittance");
              }
              this.seriesKeys.put("t", new String("Transmittance@" + suffix));
            }
            transValues.addElement(new Double(value));
          }

        }
        else if ((valueType.equalsIgnoreCase("Normal Absorption")) && 
          (selected.contains("Normal Absorption")))
        {
          value = ((ElliVariable)spectrum.getValueObject(i)).getValue(11).getValue2();
          if (!firstPointHandled)
          {
            if (this.yAxisLabel.indexOf("NAbs") == -1) {
              this.yAxisLabel = new String(this.yAxisLabel + ", NAbs");
            }
            // Unlike the other names, this one has no suffix, so every Normal Absorption series is
            // named "NAbs".
            this.seriesKeys.put("a", "NAbs");
          }
          absValues.addElement(new Double(value));
        } else if ((valueType.equalsIgnoreCase("Ap")) && (selected.contains("Ap")))
        {
          // Ap reads slot 11, the same slot as Normal Absorption; As below reads slot 10.
          value = ((ElliVariable)spectrum.getValueObject(i)).getValue(11).getValue2();
          if (!firstPointHandled)
          {
            if (this.yAxisLabel.indexOf("Ap") == -1) {
              this.yAxisLabel = new String(this.yAxisLabel + " ,Ap");
            }
            this.seriesKeys.put("ap", new String("Ap@" + suffix));
          }
          apValues.addElement(new Double(value));
        } else if ((valueType.equalsIgnoreCase("As")) && (selected.contains("As")))
        {
          value = ((ElliVariable)spectrum.getValueObject(i)).getValue(10).getValue2();
          if (!firstPointHandled)
          {
            if (this.yAxisLabel.indexOf("As") == -1) {
              this.yAxisLabel = new String(this.yAxisLabel + " ,As");
            }
            this.seriesKeys.put("as", new String("As@" + suffix));
          }
          asValues.addElement(new Double(value));
        }
        // firstPointHandled is set after any selected point, even one that matched no branch. Names are only
        // ever registered on the first selected point.
        firstPointHandled = true;
      }

    }

    // Only created columns are stored, so in appendSeries a lookup of an unselected key returns
    // null.
    if (deltaValues != null) {
      columns.put("delta", deltaValues);
    }
    if (psiValues != null) {
      columns.put("psi", psiValues);
    }
    if (reflValues != null) {
      columns.put("refl", reflValues);
    }
    if (rpValues != null) {
      columns.put("rp", rpValues);
    }
    if (rsValues != null) {
      columns.put("rs", rsValues);
    }
    if (tsValues != null) {
      columns.put("ts", tsValues);
    }
    if (tpValues != null) {
      columns.put("tp", tpValues);
    }
    if (transValues != null) {
      columns.put("trans", transValues);
    }
    if (absValues != null) {
      columns.put("a", absValues);
    }
    if (asValues != null) {
      columns.put("as", asValues);
    }
    if (apValues != null) {
      columns.put("ap", apValues);
    }
    if (cosDeltaValues != null) {
      columns.put("cosD", cosDeltaValues);
    }
    if (tanPsiValues != null) {
      columns.put("tanP", tanPsiValues);
    }
    if (xValues != null) {
      columns.put("X", xValues);
    }
    if (yValues != null) {
      columns.put("Y", yValues);
    }
    if (xVarValues != null) {
      columns.put("Xvar", xVarValues);
    }
    if (yVarValues != null) {
      columns.put("Yvar", yVarValues);
    }
    return columns;
  }

  public int getVarUnit()
  {
    return this.varUnit;
  }

  /**
   * Returns the type of the first spectrum in the last list processed by buildData; limitVarRange
   * uses it as a class name.
   */
  public String getVariable()
  {
     return this.currentSpectra[0].m_type;
  }
  /**
   * Creates two parameter objects of the class named by the variable type through its no-argument
   * constructor. "Wavelength" gives lordano.core.Ellipsometry.Wavelength. It limits every spectrum
   * to min and max, then rebuilds.
   */
  public void limitVarRange(double min, double max)
  {
    // These stay null if the class can't be found or created, and the loop below still runs with
    // them.
    ParameterInter lower = null;
    ParameterInter upper = null;
    try
    {
      Class parameterClass = Class.forName("lordano.core.Ellipsometry." + getVariable());
      lower = (ParameterInter)parameterClass.newInstance();
      upper = (ParameterInter)parameterClass.newInstance();
      lower.setValue(this.varUnit, min);
      upper.setValue(this.varUnit, max);
    } catch (ClassNotFoundException e) {
      System.out.println("ClassNotFoundException");
    }
    catch (IllegalAccessException e)
    {
    }
	 catch (InstantiationException e)
    {
    }
	
    int i = this.spectraList.size();
    // Every spectrum of every list gets the same bounds.
    for (int j = 0; j < i; j++)
    {
      ElliSpectrum[] spectra = (ElliSpectrum[])this.spectraList.elementAt(j);
      for (int k = 0; k < spectra.length; k++)
      {
        spectra[k].limitVarMinMax(lower, upper);
      }
    }
    // buildData replaces rows and names; yAxisLabel is kept, and its indexOf guards stop parts
    // from being added again.
    this.rows.removeAllElements();
    buildData();
  }

  // Each series occupies two consecutive rows: the x values followed by the y values.
  public void removeSeries(int index)
  {
    // Removing at 2*index twice works because the first removal shifts the y row down into that
    // slot; for example, index 1 removes rows 2 and 3.
    this.rows.removeElementAt(2 * index);
    this.rows.removeElementAt(2 * index);
    // Names have one entry per series, so the unshifted index is used.
    this.seriesNames.removeElementAt(index);
  }

  /**
   * row is a series row (x or y) and column is the point position within it; any exception, such
   * as an out-of-range index, gives null instead.
   */
  public Object getDataItem(int row, int column)
  {
    Object item = null;
    try {
      item = ((Vector)this.rows.elementAt(row)).elementAt(column);
    }
    catch (Exception e)
    {
    }
    return item;
  }

  /**
   * Any exception, such as an index out of range, gives null instead of being thrown.
   */
  public Vector getRow(int index)
  {
    Vector row = null;
    try {
      row = (Vector)this.rows.elementAt(index);
    } catch (Exception e) {
    }
    return row;
  }

  public int getDataInterpretation()
  {
    return 1;
  }

  /**
   * Counts rows, not series: there are two rows per series.
   */
  public int getNumRows()
  {
    if (this.rows.isEmpty())
      return 0;
    return this.rows.size();
  }

  public String[] getPointLabels()
  {
    return null;
  }

  /**
   * getSeriesName and getSeriesLabel return the same entry; index counts series, not rows, and the
   * entry is null when appendSeries found no key in seriesKeys.
   */
  public String getSeriesName(int index)
  {
    return (String)this.seriesNames.elementAt(index);
  }

  public String getSeriesLabel(int index)
  {
    return (String)this.seriesNames.elementAt(index);
  }

  public String getName() {
    return this.plotName;
  }

  public String getXAxisTitle() {
    return this.xAxisTitle;
  }

  /**
   * Builds the title on each call from yAxisLabel without changing it. Value types are compared
   * case-sensitively here, so only "ellipsometry", "Complete Ellipsometry", "Delta" and "Psi" get
   * the angle part, and only when plotMode is 0 or plotFlag is 1; for example, "Delta_Psi" becomes
   * "Delta_Psi ," followed by Angle.Label[angleIndex].
   */
  public String getYAxisTitle() {
    String valueType = this.currentSpectra[0].m_valueType;
    String title = this.yAxisLabel;
    if ((valueType.equals("ellipsometry")) || (valueType.equals("Complete Ellipsometry")) || (valueType.equals("Delta")) || (valueType.equals("Psi")))
    {
      if ((this.plotMode == 0) || (this.plotFlag == 1)) {
        title = new String(title + " ," + Angle.Label[this.angleIndex]);
      }
    } else if ((this.currentSpectra[0].m_valueType.equalsIgnoreCase("Reflectance")) || (this.currentSpectra[0].m_valueType.equals("Rp")) || (this.currentSpectra[0].m_valueType.equals("Rs"))) {
      // Reflectance (in any case), Rp and Rs append the Reflectance.unitLabel entry at index 2.
      title = new String(title + ", " + Reflectance.unitLabel[2]);
    }
    return title;
  }
}
