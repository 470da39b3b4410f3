package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.pse.SyntheticPoint;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
 * A measured or simulated spectrum: a list of points, each a value of the variable m_type
 * ("Wavelength", "Angle", ...) with the measured quantities (a VariableInter, mostly an
 * ElliVariable), two standard deviations and two weights (one per selected parameter), a time
 * and a selection flag. The spectrum is taken at one value of the fixed variable. The selected
 * parameters (labels of ElliDerivConstants) are those fitted and plotted.
 */
public class ElliSpectrum implements Serializable, Cloneable
{
  static final long serialVersionUID = -5346197215766512837L;

  private static Category logger = Category.getInstance(ElliSpectrum.class.getName());

  public final static String ELLIPSOMETRY = ElliDerivConstants.ELLIPS_LBL;
  public final static String REFLECTANCE = ElliDerivConstants.R_LBL;

  /** class name of the variable, e.g. "Wavelength" */
  public String m_type = "Wavelength";
  /** kind of data, e.g. "Ellipsometry" or "Reflectance" */
  public String m_valueType = ELLIPSOMETRY;
  /** true when the values are sensitivities (Deriv) rather than measured quantities */
  public boolean isSensitivity = false;

  private ArrayList m_points;
  private String m_id = "meas";
  private String m_fixedVarType = "Angle";
  private ParameterInter m_fixedVarValue;
  private Vector m_selectParam = new Vector(2);
  private SpecAttribution m_attributes = new SpecAttribution();
  private boolean m_selected = true;
  private Parameter m_fixedParam;
  private Parameter m_offsetParam;

  /** One point of the spectrum. */
  static class SpecPoint implements Serializable, Cloneable
  {
    static final long serialVersionUID = 3021774931356610934L;

    ParameterInter var;
    VariableInter value;
    double[] sd = { 1.0, 1.0 };
    double[] weight = { 1.0, 1.0 };
    double time;
    boolean selected = true;

    SpecPoint copy()
    {
      SpecPoint p = new SpecPoint();
      p.var = (var == null) ? null : var.copy();
      p.value = (value == null) ? null : (VariableInter) value.clone();
      p.sd = sd.clone();
      p.weight = weight.clone();
      p.time = time;
      p.selected = selected;
      return p;
    }
  }

  /**
   * Descriptive attributes by slot: 0 comment, 1 location (double[2]), 2 date, 3 operator,
   * 4 wafer id, 5 lot, 6 name of the data.
   */
  public static class SpecAttribution implements Serializable, Cloneable
  {
    static final long serialVersionUID = -7761130466893005283L;

    public final static String[] Tags = { "comment", "location", "date", "operator", "waferid", "lot", "name" };

    private Object[] m_values = new Object[Tags.length];

    public void setValue(Object value, int slot)
    {
      m_values[slot] = value;
    }

    public Object getValue(int slot)
    {
      return m_values[slot];
    }

    public Element exportXML()
    {
      Element e = new Element("attributes");
      for (int i = 0; i < Tags.length; i++)
      {
        Object v = m_values[i];
        if (v == null)
          continue;
        String text;
        if (v instanceof double[])
          text = ((double[]) v)[0] + "," + ((double[]) v)[1];
        else
          text = v.toString();
        e.addContent(new Element(Tags[i]).setText(text));
      }
      return e;
    }

    protected Object clone() throws CloneNotSupportedException
    {
      SpecAttribution a = (SpecAttribution) super.clone();
      a.m_values = m_values.clone();
      if (m_values[1] instanceof double[])
        a.m_values[1] = ((double[]) m_values[1]).clone();
      return a;
    }
  }

  public ElliSpectrum()
  {
    this(50);
  }

  public ElliSpectrum(int capacity)
  {
    m_points = new ArrayList(Math.max(capacity, 1));
  }

  /**
   * Rebuilds a spectrum of one quantity (name, a label of ElliPt) from points: the variable is
   * xLabel ("Wavelength" or "Angle"), fixed at fixedValue of type fixedType.
   */
  public ElliSpectrum(List points, String name, String xLabel, String fixedType, ParameterInter fixedValue)
  {
    this(points.size());
    m_type = xLabel;
    m_fixedVarType = fixedType;
    m_fixedVarValue = fixedValue;
    m_valueType = name;
    int size = points.size();
    for (int i = 0; i < size; i++)
    {
      ElliPt pt = (ElliPt) points.get(i);
      ParameterInter var = xLabel.equals("Angle") ? (ParameterInter) new Angle(pt.getAngle())
                                                  : new Wavelength(pt.getWavelength());
      double[] sd = { pt.getSD(), pt.getSD() };
      double[] w = { pt.getWeight(), pt.getWeight() };
      addPoint(var, toVariable(pt), w, sd, 0.0, true);
    }
  }

  /** the measured quantities of one point as an ElliVariable (intensities in percent, angles in degrees) */
  static ElliVariable toVariable(ElliPt pt)
  {
    double v = pt.getValue();
    ElliParameter p;
    switch (pt.getUnit())
    {
      case ElliPt.NORMAL_REFLECTANCE: p = new Reflectance(BaseReflTrans.NORMAL, Math.sqrt(Math.abs(v) / 100.0)); break;
      case ElliPt.RP:  p = new Reflectance(BaseReflTrans.P, Math.sqrt(Math.abs(v) / 100.0)); break;
      case ElliPt.RS:  p = new Reflectance(BaseReflTrans.S, Math.sqrt(Math.abs(v) / 100.0)); break;
      case ElliPt.NORMAL_TRANSMITTANCE: p = new Transmittance(BaseReflTrans.NORMAL, v / 100.0, BaseReflTrans.PERCENT); break;
      case ElliPt.TP:  p = new Transmittance(BaseReflTrans.P, v / 100.0, BaseReflTrans.PERCENT); break;
      case ElliPt.TS:  p = new Transmittance(BaseReflTrans.S, v / 100.0, BaseReflTrans.PERCENT); break;
      case ElliPt.DELTA:
      case ElliPt.DELTA_T:     // a folded Delta of the second half is unfolded, so the angle keeps its half
        p = new ElliAngle(ElliAngle.Delta, new Angle(Angle.DEG, (pt.getBidrant() == 2 && v <= 180.0) ? 360.0 - v : v));
        break;
      case ElliPt.PSI:
      case ElliPt.PSI_T:       p = new ElliAngle(ElliAngle.Psi, new Angle(Angle.DEG, v)); break;
      case ElliPt.COS_DELTA:
      case ElliPt.COS_DELTA_T: p = new ElliAngle(ElliAngle.CosDelta, v); break;
      case ElliPt.TAN_PSI:
      case ElliPt.TAN_PSI_T:   p = new ElliAngle(ElliAngle.TanPsi, v); break;
      case ElliPt.X:
      case ElliPt.X_T: p = new XY_Parameter(v, XY_Parameter.X); break;
      case ElliPt.Y:
      case ElliPt.Y_T: p = new XY_Parameter(v, XY_Parameter.Y); break;
      default:
      {
        PhaseRT ph = new PhaseRT();
        int u = pt.getUnit();
        ph.setValue((u == ElliPt.PHASE_RP) ? 0 : (u == ElliPt.PHASE_RS) ? 1 : (u == ElliPt.PHASE_TP) ? 2 : 3, v);
        p = ph;
      }
    }
    if (pt.getUnit() >= ElliPt.DELTA_T)
    {
      if (p instanceof ElliAngle)
        ((ElliAngle) p).setType(ElliAngle.TRANSMITTANCE);
      else if (p instanceof XY_Parameter)
        ((XY_Parameter) p).setType(1);
    }
    return new ElliVariable(p);
  }

  // ------------------------------------------------------------------ points

  public void addPoint(ParameterInter var, VariableInter value)
  {
    addPoint(var, value, null, null, 0.0, true);
  }

  /**
   * @param weight the two weights, null for 1
   * @param sd the two standard deviations, null for 1
   * @param time time stamp of the point
   * @param selected whether the point takes part in fits and plots
   */
  public void addPoint(ParameterInter var, VariableInter value, double[] weight, double[] sd, double time,
                       boolean selected)
  {
    SpecPoint p = new SpecPoint();
    p.var = var;
    p.value = value;
    if (weight != null)
      p.weight = new double[] { weight[0], (weight.length > 1) ? weight[1] : weight[0] };
    if (sd != null)
      p.sd = new double[] { sd[0], (sd.length > 1) ? sd[1] : sd[0] };
    p.time = time;
    p.selected = selected;
    m_points.add(p);
  }

  private SpecPoint point(int i)
  {
    return (SpecPoint) m_points.get(i);
  }

  public int getSize()
  {
    return m_points.size();
  }

  public VariableInter getValueObject(int i)
  {
    return point(i).value;
  }

  public ParameterInter getVarObject(int i)
  {
    return point(i).var;
  }

  public boolean isSelected(int i)
  {
    return point(i).selected;
  }

  public int getSelectedSize()
  {
    int n = 0;
    for (int i = 0; i < m_points.size(); i++)
      if (point(i).selected)
        n++;
    return n;
  }

  /** whether the spectrum as a whole takes part */
  public boolean isSelectedSpectrum()
  {
    return m_selected;
  }

  public void setSelected(boolean selected)
  {
    m_selected = selected;
  }

  // ------------------------------------------------------------------ description

  public String getID()
  {
    return m_id;
  }

  public void setID(String id)
  {
    m_id = id;
  }

  public String getValueType()
  {
    return m_valueType;
  }

  public void setValueType(String type)
  {
    m_valueType = type;
  }

  public Vector getSelectParam()
  {
    return m_selectParam;
  }

  public void setSelectParam(Vector params)
  {
    m_selectParam = params;
  }

  public String getFixedVarType()
  {
    return m_fixedVarType;
  }

  public void setFixedVarType(String type)
  {
    m_fixedVarType = type;
  }

  public ParameterInter getFixedVarValue()
  {
    return m_fixedVarValue;
  }

  public void setFixedVarValue(ParameterInter value)
  {
    m_fixedVarValue = value;
    m_fixedParam = null;
  }

  public SpecAttribution getAttributes()
  {
    return m_attributes;
  }

  /**
   * The fixed variable as a fit parameter named after its type, in degrees or nm. The same object
   * is returned on every call until the fixed value changes.
   */
  public Parameter getFixedParameter()
  {
    if (m_fixedParam == null && m_fixedVarValue != null)
    {
      double v = m_fixedVarValue.getValue1(1);
      m_fixedParam = new Parameter(m_fixedVarType, v);
      m_fixedParam.setUnit(1);
      m_fixedParam.setConstraintMin(v - .1 * Math.abs(v));
      m_fixedParam.setConstraintMax(v + .1 * Math.abs(v));
    }
    return m_fixedParam;
  }

  /** An offset (unit 1 of the variable, starting at 0) added to the variable of every point when converted to data. */
  public Parameter getVarOffsetParameter()
  {
    if (m_offsetParam == null)
    {
      m_offsetParam = new Parameter(m_type + "_offset", 0.0);
      m_offsetParam.setUnit(1);
      m_offsetParam.setConstraintMin(-1.0);
      m_offsetParam.setConstraintMax(1.0);
    }
    return m_offsetParam;
  }

  // ------------------------------------------------------------------ variable range

  private ParameterInter extremeVar(boolean max, boolean selectedOnly)
  {
    ParameterInter best = null;
    for (int i = 0; i < m_points.size(); i++)
    {
      SpecPoint p = point(i);
      if (selectedOnly && !p.selected)
        continue;
      if (best == null || (max ? best.lessThan(p.var) : p.var.lessThan(best)))
        best = p.var;
    }
    return best;
  }

  /** smallest variable value among the selected points */
  public ParameterInter getMinVarValue()
  {
    return extremeVar(false, true);
  }

  public ParameterInter getMaxVarValue()
  {
    return extremeVar(true, true);
  }

  /** smallest variable value among all points */
  public ParameterInter getAvailableMinVarValue()
  {
    return extremeVar(false, false);
  }

  public ParameterInter getAvailableMaxVarValue()
  {
    return extremeVar(true, false);
  }

  /** Selects exactly the points with min <= variable <= max. */
  public void limitVarMinMax(ParameterInter min, ParameterInter max)
  {
    for (int i = 0; i < m_points.size(); i++)
    {
      SpecPoint p = point(i);
      p.selected = min.lessThanEqual(p.var) && p.var.lessThanEqual(max);
    }
  }

  /** Deselects the points outside [min, max] in addition to those already deselected. */
  public void limitVarRangePlus(ParameterInter min, ParameterInter max)
  {
    for (int i = 0; i < m_points.size(); i++)
    {
      SpecPoint p = point(i);
      if (!(min.lessThanEqual(p.var) && p.var.lessThanEqual(max)))
        p.selected = false;
    }
  }

  /** the variable of the middle selected point, null without selected points */
  public ParameterInter getMedianVar()
  {
    ArrayList sel = new ArrayList(m_points.size());
    for (int i = 0; i < m_points.size(); i++)
      if (point(i).selected)
        sel.add(point(i).var);
    return sel.isEmpty() ? null : (ParameterInter) sel.get(sel.size() / 2);
  }

  /** the wavelengths of all points, or the fixed wavelength when the spectrum is over another variable */
  public ArrayList getAllWavelengths()
  {
    ArrayList list = new ArrayList(m_points.size());
    if (m_fixedVarValue instanceof Wavelength)
      list.add(m_fixedVarValue);
    else
      for (int i = 0; i < m_points.size(); i++)
        if (point(i).var instanceof Wavelength)
          list.add(point(i).var);
    return list;
  }

  // ------------------------------------------------------------------ errors and weights

  /** slot of the sd and weight arrays holding the selected parameter label */
  private int slotOf(String label)
  {
    if (m_selectParam != null && m_selectParam.size() > 1)
      return Math.max(0, Math.min(1, m_selectParam.indexOf(label)));
    // a single Delta or CosDelta is kept in the second slot, as the measurement files store it
    int t = ElliDerivConstants.convertType(label);
    return (t == ElliDerivConstants.Delta || t == ElliDerivConstants.Cos || t == ElliDerivConstants.Delta_T
            || t == ElliDerivConstants.Cos_T) ? 1 : 0;
  }

  private int slotOfIndex(int paramIndex)
  {
    if (m_selectParam == null || paramIndex >= m_selectParam.size())
      return paramIndex;
    return slotOf((String) m_selectParam.get(paramIndex));
  }

  public double[] getSD(int point)
  {
    return point(point).sd;
  }

  public void setSD(double sd0, double sd1, int point)
  {
    point(point).sd[0] = sd0;
    point(point).sd[1] = sd1;
  }

  public double[] getWeight(int point)
  {
    return point(point).weight;
  }

  /** sets the sd of selected parameter paramIndex on all points */
  public void changeAllsd(double sd, int paramIndex)
  {
    int slot = slotOfIndex(paramIndex);
    for (int i = 0; i < m_points.size(); i++)
      point(i).sd[slot] = sd;
  }

  public void changeAllWeight(double weight, int paramIndex)
  {
    int slot = slotOfIndex(paramIndex);
    for (int i = 0; i < m_points.size(); i++)
      point(i).weight[slot] = weight;
  }

  // configured default errors (properties 600..617) by ElliDerivConstants index
  private static int defaultErrorId(int type)
  {
    switch (type)
    {
      case ElliDerivConstants.REFLECTANCE:
      case ElliDerivConstants.NORMAL_REFLECTANCE:   return TFProperties.MES_REFLECTANCE_ERROR;
      case ElliDerivConstants.Rs:                   return TFProperties.MES_RS_ERROR;
      case ElliDerivConstants.Rp:                   return TFProperties.MES_RP_ERROR;
      case ElliDerivConstants.TRANSMISSION:
      case ElliDerivConstants.NORMAL_TRANSMITTANCE: return TFProperties.MES_TRANSMITTANCE_ERROR;
      case ElliDerivConstants.Tp:                   return TFProperties.MES_TP_ERROR;
      case ElliDerivConstants.Ts:                   return TFProperties.MES_TS_ERROR;
      case ElliDerivConstants.Delta:                return TFProperties.MES_DELTA_ERROR;
      case ElliDerivConstants.Psi:                  return TFProperties.MES_PSI_ERROR;
      case ElliDerivConstants.Cos:                  return TFProperties.MES_COSDELTA_ERROR;
      case ElliDerivConstants.Tan:                  return TFProperties.MES_TANPSI_ERROR;
      case ElliDerivConstants.Delta_T:              return TFProperties.MES_DELTA_T_ERROR;
      case ElliDerivConstants.Psi_T:                return TFProperties.MES_PSI_T_ERROR;
      case ElliDerivConstants.Cos_T:                return TFProperties.MES_COSDELTA_T_ERROR;
      case ElliDerivConstants.Tan_T:                return TFProperties.MES_TANPSI_T_ERROR;
      case ElliDerivConstants.X:                    return TFProperties.MES_X_ERROR;
      case ElliDerivConstants.Y:                    return TFProperties.MES_Y_ERROR;
      case ElliDerivConstants.X_T:                  return TFProperties.MES_X_T_ERROR;
      case ElliDerivConstants.Y_T:                  return TFProperties.MES_Y_T_ERROR;
      default:                                      return -1;
    }
  }

  /** Sets the sd of every selected parameter on all points to its configured measurement error. */
  public void updateDefaultSD()
  {
    if (m_selectParam == null)
      return;
    for (int k = 0; k < m_selectParam.size(); k++)
    {
      String label = (String) m_selectParam.get(k);
      int id = defaultErrorId(ElliDerivConstants.convertType(label));
      if (id == -1)
        continue;
      try
      {
        double sd = UtilsLeo.stringToDouble(TFPropMgr.instance().getConfig(null).getProperty(id, false).getValue());
        if (sd > 0.0)
          changeAllsd(sd, k);
      }
      catch (Exception e)
      {
        logger.warn("No default error for " + label);
      }
    }
  }

  // ------------------------------------------------------------------ measured data

  /**
   * Fills this spectrum with one measured intensity spectrum: the variable values come from
   * waveVar (in unit 1, nm or degrees), the values (in percent) from data; spec is the recipe's
   * "spec" element giving the variable, the fixed variable and the measured quantity.
   */
  public void setMeasurementToSpec(double[] waveVar, double[] data, Element spec)
  {
    setMeasurement(waveVar, data, null, spec);
  }

  /**
   * Like setMeasurementToSpec for repeated readings (data[reading][point]): each point gets the
   * mean value and, with two or more readings, the sample standard deviation (in percent) as sd.
   */
  public void setRepeatMeasurementToSpec(double[] waveVar, double[][] data, Element spec)
  {
    int n = waveVar.length;
    int m = data.length;
    double[] mean = new double[n];
    double[] sd = new double[n];
    for (int i = 0; i < n; i++)
    {
      double s = 0.0;
      for (int r = 0; r < m; r++)
        s += data[r][i];
      mean[i] = s / m;
      double q = 0.0;
      for (int r = 0; r < m; r++)
        q += (data[r][i] - mean[i]) * (data[r][i] - mean[i]);
      sd[i] = (m > 1) ? Math.sqrt(q / (m - 1)) : 1.0;
    }
    setMeasurement(waveVar, mean, sd, spec);
  }

  private void setMeasurement(double[] waveVar, double[] data, double[] sd, Element spec)
  {
    Element var = spec.getChild("variable");
    Element fixed = spec.getChild("fixed_variable");
    String param = spec.getChildTextTrim("measurement_param");
    m_type = var.getChildTextTrim("type");
    m_fixedVarType = fixed.getChildTextTrim("type");
    ParameterInter fv = m_fixedVarType.equals("Wavelength") ? (ParameterInter) new Wavelength()
                                                              : new Angle();
    fv.setValue(1, UtilsLeo.stringToDouble(fixed.getChildTextTrim("value")));
    setFixedVarValue(fv);
    m_valueType = param;
    m_id = "meas";
    m_selectParam = new Vector(1);
    m_selectParam.add(param);
    m_points.clear();
    int type = ElliDerivConstants.convertType(param);
    for (int i = 0; i < waveVar.length; i++)
    {
      ParameterInter x = m_type.equals("Angle") ? (ParameterInter) new Angle() : new Wavelength();
      x.setValue(1, waveVar[i]);
      ElliParameter p;
      if (type == ElliDerivConstants.TRANSMISSION || type == ElliDerivConstants.NORMAL_TRANSMITTANCE)
        p = new Transmittance(BaseReflTrans.NORMAL, data[i] / 100.0, BaseReflTrans.PERCENT);
      else if (type == ElliDerivConstants.ABSORPTION || type == ElliDerivConstants.NORMAL_ABSORPTION)
        p = new Absorption(BaseReflTrans.NORMAL, data[i] / 100.0, BaseReflTrans.PERCENT);
      else
        p = new Reflectance(BaseReflTrans.NORMAL, Math.sqrt(Math.max(0.0, data[i]) / 100.0));
      addPoint(x, new ElliVariable(p), null, (sd == null) ? null : new double[] { sd[i], sd[i] }, 0.0, true);
    }
  }

  // ------------------------------------------------------------------ conversion to fit data

  /** ElliPt unit of a selected label, -1 if it has none */
  static int ptUnitOf(int type)
  {
    switch (type)
    {
      case ElliDerivConstants.REFLECTANCE:
      case ElliDerivConstants.NORMAL_REFLECTANCE:   return ElliPt.NORMAL_REFLECTANCE;
      case ElliDerivConstants.Rp:                   return ElliPt.RP;
      case ElliDerivConstants.Rs:                   return ElliPt.RS;
      case ElliDerivConstants.Delta:                return ElliPt.DELTA;
      case ElliDerivConstants.Psi:                  return ElliPt.PSI;
      case ElliDerivConstants.Cos:                  return ElliPt.COS_DELTA;
      case ElliDerivConstants.Tan:                  return ElliPt.TAN_PSI;
      case ElliDerivConstants.X:                    return ElliPt.X;
      case ElliDerivConstants.Y:                    return ElliPt.Y;
      case ElliDerivConstants.PHASE_RP:             return ElliPt.PHASE_RP;
      case ElliDerivConstants.PHASE_RS:             return ElliPt.PHASE_RS;
      case ElliDerivConstants.TRANSMISSION:
      case ElliDerivConstants.NORMAL_TRANSMITTANCE: return ElliPt.NORMAL_TRANSMITTANCE;
      case ElliDerivConstants.Tp:                   return ElliPt.TP;
      case ElliDerivConstants.Ts:                   return ElliPt.TS;
      case ElliDerivConstants.PHASE_TP:             return ElliPt.PHASE_TP;
      case ElliDerivConstants.PHASE_TS:             return ElliPt.PHASE_TS;
      case ElliDerivConstants.Delta_T:              return ElliPt.DELTA_T;
      case ElliDerivConstants.Psi_T:                return ElliPt.PSI_T;
      case ElliDerivConstants.Cos_T:                return ElliPt.COS_DELTA_T;
      case ElliDerivConstants.Tan_T:                return ElliPt.TAN_PSI_T;
      case ElliDerivConstants.X_T:                  return ElliPt.X_T;
      case ElliDerivConstants.Y_T:                  return ElliPt.Y_T;
      default:                                      return -1;
    }
  }

  /** value of quantity type read from v in the units of ElliPt, NaN if v lacks it */
  private static double ptValue(VariableInter v, int type)
  {
    // the normal values of an ElliVariable are indices 1 and 2, which average p and s
    int index = (type == ElliDerivConstants.NORMAL_REFLECTANCE) ? ElliDerivConstants.REFLECTANCE
              : (type == ElliDerivConstants.NORMAL_TRANSMITTANCE) ? ElliDerivConstants.TRANSMISSION : type;
    ElliParameter p = v.getValue(index);
    if (p == null)
      return Double.NaN;
    if (p instanceof BaseReflTrans)
      return p.getValue2(BaseReflTrans.PERCENT);
    if (p instanceof ElliAngle)
    {
      boolean trig = (type == ElliDerivConstants.Cos || type == ElliDerivConstants.Tan
                      || type == ElliDerivConstants.Cos_T || type == ElliDerivConstants.Tan_T);
      return p.getValue2(trig ? ElliAngle.COS_TAN : Angle.DEG);
    }
    return p.getValue2();
  }

  /** the half of a measured Delta, from the stored angle: v is already folded below 180 with the "half" convention */
  private static int ptBidrant(VariableInter v, int type)
  {
    ElliParameter p = v.getValue(type);
    return (p instanceof ElliAngle) ? ((ElliAngle) p).bidrant : 1;
  }

  /**
   * Converts the selected points of this spectrum into fit points, one per selected parameter,
   * with the point's sd and weight. Points lacking a quantity are skipped.
   */
  public Vector getData()
  {
    return collectPoints(false);
  }

  /** the fit points of this spectrum as SyntheticPoints, ready for added noise */
  public Vector getSyntheticData()
  {
    return collectPoints(true);
  }

  private Vector collectPoints(boolean synthetic)
  {
    Vector data = new Vector(getSize() * Math.max(1, m_selectParam.size()));
    double offset = (m_offsetParam == null) ? 0.0 : m_offsetParam.getValue();
    for (int i = 0; i < getSize(); i++)
    {
      SpecPoint p = point(i);
      if (!p.selected || p.value == null)
        continue;
      Wavelength wl;
      Angle ang;
      if (p.var instanceof Angle && m_fixedVarValue instanceof Wavelength)
      {
        ang = new Angle(Angle.DEG, ((Angle) p.var).getValue(Angle.DEG) + offset);
        wl = (Wavelength) m_fixedVarValue;
      }
      else if (p.var instanceof Wavelength && m_fixedVarValue instanceof Angle)
      {
        wl = new Wavelength(Wavelength.NM, ((Wavelength) p.var).getValue(Wavelength.NM) + offset);
        ang = (Angle) m_fixedVarValue;
      }
      else
        continue;
      for (int k = 0; k < m_selectParam.size(); k++)
      {
        String label = (String) m_selectParam.get(k);
        int type = ElliDerivConstants.convertType(label);
        int unit = ptUnitOf(type);
        if (unit == -1)
          continue;
        double v = ptValue(p.value, type);
        if (Double.isNaN(v))
          continue;
        ElliPt pt = synthetic ? new SyntheticPoint(v, unit, new Angle(ang), new Wavelength(wl))
                              : new ElliPt(v, unit, new Angle(ang), new Wavelength(wl));
        if (unit == ElliPt.DELTA || unit == ElliPt.DELTA_T)
          pt.setBidrant(ptBidrant(p.value, type));
        int slot = slotOf(label);
        pt.setSD(p.sd[slot]);
        pt.setWeight(p.weight[slot]);
        if (m_fixedParam != null)
          pt.setFixedMesParameter(m_fixedParam);
        data.add(pt);
      }
    }
    return data;
  }

  /** the fit points of all selected, non-null spectra */
  public static List convertSpecToData(ElliSpectrum[] spectra)
  {
    Vector all = new Vector();
    for (int i = 0; i < spectra.length; i++)
      if (spectra[i] != null && spectra[i].isSelectedSpectrum())
        all.addAll(spectra[i].getData());
    return all;
  }

  public Object clone() throws CloneNotSupportedException
  {
    ElliSpectrum s = (ElliSpectrum) super.clone();
    s.m_points = new ArrayList(m_points.size());
    for (int i = 0; i < m_points.size(); i++)
      s.m_points.add(point(i).copy());
    s.m_fixedVarValue = (m_fixedVarValue == null) ? null : m_fixedVarValue.copy();
    s.m_selectParam = (m_selectParam == null) ? null : (Vector) m_selectParam.clone();
    s.m_attributes = (SpecAttribution) m_attributes.clone();
    s.m_fixedParam = null;
    s.m_offsetParam = null;
    return s;
  }
}
