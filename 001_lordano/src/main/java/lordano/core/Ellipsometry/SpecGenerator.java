package lordano.core.Ellipsometry;

import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.utils.myVector;

/**
 * Simulates spectra of a film stack. The spectral variable (a "Wavelength" or "Angle" sweep) is
 * taken at the value of the fixed variable; the parameter list holds the labels of the quantities
 * to simulate (ElliDerivConstants labels).
 */
public class SpecGenerator
{
  private static Category cat = Category.getInstance(SpecGenerator.class.getName());

  protected FilmStack m_flm;
  /** the film stacks of the last spectraCreator call, one per point of the swept variable */
  protected Vector flmV = new Vector();

  private Variable m_variable = new Variable("Wavelength");
  private Variable m_fixedVariable = new Variable("Angle");
  private Vector m_paramList = new Vector();

  public SpecGenerator(FilmStack flm)
  {
    m_flm = flm;
  }

  public Variable getVariable()
  {
    return m_variable;
  }

  public void setVariable(Variable v)
  {
    m_variable = v;
  }

  public Variable getFixedVar()
  {
    return m_fixedVariable;
  }

  public void setFixedVariable(Variable v)
  {
    m_fixedVariable = v;
  }

  public Vector getParametersList()
  {
    return m_paramList;
  }

  public void setParamList(Vector params)
  {
    m_paramList = params;
  }

  /**
   * For every point of swept (a film-stack parameter, e.g. "1_Thickness") a copy of the film stack
   * with that parameter value is stored in flmV, and the spectra of the current spectral and fixed
   * variables are simulated with it. Returns one myVector per point holding the reflection
   * spectrum (ellipsometry and reflectance labels) and/or the transmission spectrum.
   */
  protected myVector spectraCreator(Variable swept)
  {
    int n = Math.max(swept.numPoints, 1);
    myVector result = new myVector(n);
    flmV = new Vector(n);
    Vector reflLabels = new Vector(2);
    Vector transLabels = new Vector(2);
    for (int k = 0; k < m_paramList.size(); k++)
    {
      String label = (String) m_paramList.get(k);
      int type = ElliDerivConstants.convertType(label);
      if (ElliSpectrum.ptUnitOf(type) == -1)
        continue;
      if (ElliSpectrum.ptUnitOf(type) < ElliPt.NORMAL_TRANSMITTANCE)
        reflLabels.add(label);
      else
        transLabels.add(label);
    }
    for (int i = 0; i < n; i++)
    {
      FilmStack fs;
      try
      {
        fs = (FilmStack) m_flm.clone();
      }
      catch (CloneNotSupportedException e)
      {
        cat.error("Cannot copy the film stack", e);
        return result;
      }
      Parameter p = fs.getParameterByName(swept.getName(), true);
      if (p != null)
        p.setValue(swept.getValue(i));
      flmV.addElement(fs);
      myVector point = new myVector(2);
      if (!reflLabels.isEmpty())
        point.addElement(simulate(fs, reflLabels, false));
      if (!transLabels.isEmpty())
        point.addElement(simulate(fs, transLabels, true));
      result.addElement(point);
    }
    return result;
  }

  /** one simulated spectrum of fs over the spectral variable */
  private ElliSpectrum simulate(FilmStack fs, Vector labels, boolean transmission)
  {
    Variable var = m_variable;
    boolean overAngle = var.getName().equalsIgnoreCase("Angle");
    int n = Math.max(var.numPoints, 1);
    ElliSpectrum spec = new ElliSpectrum(n);
    spec.m_type = overAngle ? "Angle" : "Wavelength";
    spec.m_valueType = transmission ? ElliDerivConstants.T_LBL : ElliSpectrum.ELLIPSOMETRY;
    spec.setID("simul");
    spec.setSelectParam(labels);
    ParameterInter fixed = overAngle ? (ParameterInter) new Wavelength(m_fixedVariable.getUnit(), m_fixedVariable.getMinValue())
                                     : new Angle(m_fixedVariable.getUnit(), m_fixedVariable.getMinValue());
    spec.setFixedVarType(overAngle ? "Wavelength" : "Angle");
    spec.setFixedVarValue(fixed);
    FilmStack.Results res = new FilmStack.Results();
    for (int i = 0; i < n; i++)
    {
      Wavelength wl;
      Angle ang;
      if (overAngle)
      {
        ang = new Angle(var.getUnit(), var.getValue(i));
        wl = new Wavelength((Wavelength) fixed);
      }
      else
      {
        wl = new Wavelength(var.getUnit(), var.getValue(i));
        ang = new Angle((Angle) fixed);
      }
      fs.evaluate(res, wl, ang);
      ElliVariable v;
      if (transmission)
        v = new ElliVariable(new Transmittance(Transmittance.S, res.getts()), new Transmittance(Transmittance.P, res.gettp()));
      else
        v = new ElliVariable(new Reflectance(Reflectance.S, res.getrs()), new Reflectance(Reflectance.P, res.getrp()), "XY");
      spec.addPoint(overAngle ? (ParameterInter) ang : wl, v);
    }
    return spec;
  }
}
