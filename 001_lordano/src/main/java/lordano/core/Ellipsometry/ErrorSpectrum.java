package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.ArrayList;

import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;

/**
 * Estimated errors of fit parameters over the points of a variable: one row per parameter (its
 * nominal value), one column per variable point, each cell holding the largest and the average
 * error found there. Relative errors are in percent of the nominal value.
 */
public class ErrorSpectrum implements Serializable, Cloneable
{
  static final long serialVersionUID = 4430192683271450911L;

  public final static int Absolute = 0;
  public final static int Relative = 1;

  private String m_varName;
  private double[] m_varValues;
  private ArrayList m_nominals = new ArrayList(); // Parameter per row
  private ArrayList m_errors = new ArrayList();   // double lists per row
  private ArrayList m_avgErrors = new ArrayList();

  public ErrorSpectrum(Variable var)
  {
    m_varName = var.getName() + "[" + var.getLabel() + "]";
    m_varValues = new double[Math.max(var.numPoints, 1)];
    for (int i = 0; i < m_varValues.length; i++)
      m_varValues[i] = var.getValue(i);
  }

  /** adds a row for parameter name with its nominal value */
  public void addNominalValue(String name, double value)
  {
    m_nominals.add(new Parameter(name, value));
    m_errors.add(new ArrayList());
    m_avgErrors.add(new ArrayList());
  }

  public Parameter getNominal(int row)
  {
    return (Parameter) m_nominals.get(row);
  }

  /** appends the (largest) error of the next point to row */
  public void addError(double error, int row)
  {
    ((ArrayList) m_errors.get(row)).add(new Double(error));
  }

  public void addAvgError(double error, int row)
  {
    ((ArrayList) m_avgErrors.get(row)).add(new Double(error));
  }

  private double value(ArrayList rows, int row, int column, int type)
  {
    double e = ((Double) ((ArrayList) rows.get(row)).get(column)).doubleValue();
    if (type == Relative)
    {
      double n = getNominal(row).getValue();
      e = (n != 0.0) ? 100.0 * e / Math.abs(n) : 0.0;
    }
    return e;
  }

  public double getError(int row, int column, int type)
  {
    return value(m_errors, row, column, type);
  }

  public double getAvgError(int row, int column, int type)
  {
    return value(m_avgErrors, row, column, type);
  }

  /** the errors of the given rows at column */
  public double[] getErrorArray(int column, int[] rows, int type)
  {
    double[] r = new double[rows.length];
    for (int i = 0; i < rows.length; i++)
      r[i] = getError(rows[i], column, type);
    return r;
  }

  public double[] getAvgErrorArray(int column, int[] rows, int type)
  {
    double[] r = new double[rows.length];
    for (int i = 0; i < rows.length; i++)
      r[i] = getAvgError(rows[i], column, type);
    return r;
  }

  /** the rows whose parameter name is one of names, in row order */
  public int[] getRowsMatchNames(String[] names)
  {
    ArrayList found = new ArrayList();
    for (int row = 0; row < m_nominals.size(); row++)
      for (int k = 0; k < names.length; k++)
        if (getNominal(row).getName().equals(names[k]))
        {
          found.add(new Integer(row));
          break;
        }
    int[] r = new int[found.size()];
    for (int i = 0; i < r.length; i++)
      r[i] = ((Integer) found.get(i)).intValue();
    return r;
  }

  public int getNumRows()
  {
    return m_nominals.size();
  }

  /** number of points with errors (those of the first row), the variable's points if none yet */
  public int getNumColumns()
  {
    if (m_errors.isEmpty())
      return m_varValues.length;
    return Math.min(m_varValues.length, ((ArrayList) m_errors.get(0)).size());
  }

  public String getVarName()
  {
    return m_varName;
  }

  public double getVarValue(int column)
  {
    return m_varValues[column];
  }

  public Object clone() throws CloneNotSupportedException
  {
    ErrorSpectrum c = (ErrorSpectrum) super.clone();
    c.m_varValues = m_varValues.clone();
    c.m_nominals = new ArrayList(m_nominals.size());
    for (int i = 0; i < m_nominals.size(); i++)
      c.m_nominals.add(getNominal(i).clone());
    c.m_errors = copyRows(m_errors);
    c.m_avgErrors = copyRows(m_avgErrors);
    return c;
  }

  private static ArrayList copyRows(ArrayList rows)
  {
    ArrayList c = new ArrayList(rows.size());
    for (int i = 0; i < rows.size(); i++)
      c.add(new ArrayList((ArrayList) rows.get(i)));
    return c;
  }
}
