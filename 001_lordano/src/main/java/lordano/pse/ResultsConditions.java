package lordano.pse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.utils.UtilsLeo;

/**
 * What a PSE calculation varies and what it reports: the variable parameters (each swept over a
 * range) and the result parameters with their specification (repeatability constraint, in % of
 * the nominal value unless absolute). In aggregate mode a result may be combined from several
 * fitted parameters (e.g. "2_N@6328" from the dispersion parameters of layer 2).
 */
public class ResultsConditions
{
    /** repeatability type: index 0 relative (%), 1 absolute */
    public static final String[] label = {"Relative", "Absolute"};

    private boolean m_absolute = false;
    private boolean m_aggregate = false;
    private ArrayList m_variables = new ArrayList();
    /** result name -> constraint, in insertion order */
    private LinkedHashMap m_constraints = new LinkedHashMap();
    /** result name -> nominal value */
    private LinkedHashMap m_values = new LinkedHashMap();
    /** result name -> names of the fitted parameters it is made of */
    private LinkedHashMap m_aggregated = new LinkedHashMap();

    public boolean isAbsolute() {
        return m_absolute;
    }

    public void setAbsolute(boolean absolute) {
        m_absolute = absolute;
    }

    public boolean isAggregate() {
        return m_aggregate;
    }

    public void setAggregate(boolean aggregate) {
        m_aggregate = aggregate;
    }

    public void addVariable(Variable var) {
        removeVariable(var.getName());
        m_variables.add(var);
    }

    public void removeVariable(String name) {
        for (Iterator i = m_variables.iterator(); i.hasNext();) {
            if (((Variable) i.next()).getName().equals(name))
                i.remove();
        }
    }

    public Variable[] getVariables() {
        return (Variable[]) m_variables.toArray(new Variable[m_variables.size()]);
    }

    public ArrayList getVariableNames() {
        ArrayList names = new ArrayList(m_variables.size());
        for (int i = 0; i < m_variables.size(); i++)
            names.add(((Variable) m_variables.get(i)).getName());
        return names;
    }

    /** a copy of the result names, in the order they were set */
    public Set getCalcParamNames() {
        return new LinkedHashSet(m_constraints.keySet());
    }

    public void addCalcParameter(Parameter param, double constraint) {
        addAggregateCalcParameter(param.getName(), new String[] {param.getName()}, param.getValue(),
                constraint);
    }

    public void addAggregateCalcParameter(String name, String[] names, double value, double constraint) {
        m_constraints.put(name, new Double(constraint));
        m_values.put(name, new Double(value));
        m_aggregated.put(name, names);
    }

    public void removeCalcParameter(String name) {
        m_constraints.remove(name);
        m_values.remove(name);
        m_aggregated.remove(name);
    }

    public boolean hasParameter(String name) {
        return m_constraints.containsKey(name);
    }

    public boolean containsParameter(String name) {
        return m_constraints.containsKey(name);
    }

    public double getConstraintValue(String name) {
        Double d = (Double) m_constraints.get(name);
        return d == null ? 0.0 : d.doubleValue();
    }

    /** the value of the named parameter in stack when it has one, else the nominal value kept here */
    public double getParamValue(String name, FilmStack stack) {
        if (stack != null) {
            Parameter p = stack.getParameterByName(name, true);
            if (p != null)
                return p.getValue();
        }
        Double d = (Double) m_values.get(name);
        return d == null ? 0.0 : d.doubleValue();
    }

    public String[] getAggregatedNames(String name) {
        String[] names = (String[]) m_aggregated.get(name);
        return names == null ? new String[] {name} : names;
    }

    /** layer index (from 0) of a name "<layer>_...": -1 for the substrate, 1000 for the ambient */
    public int getAggregatedLayer(String name) {
        String prefix = name.substring(0, name.indexOf("_"));
        if (prefix.equalsIgnoreCase("substrate"))
            return -1;
        if (prefix.equalsIgnoreCase("ambient"))
            return 1000;
        return Integer.parseInt(prefix) - 1;
    }

    /** the wavelength after '@' of names such as "2_N@6328" (unit 0) */
    public Wavelength getAggregatedWavelength(String name) {
        return new Wavelength(Wavelength.ANGSTROM, UtilsLeo.stringToDouble(name.substring(name.indexOf("@") + 1)));
    }

    /** every result becomes an aggregate of itself */
    public void convertToAggregate() {
        m_aggregate = true;
    }

    /** drops the results combined from other parameters; the direct ones stay */
    public void convertFromAggregate() {
        for (Iterator i = getCalcParamNames().iterator(); i.hasNext();) {
            String name = (String) i.next();
            String[] names = getAggregatedNames(name);
            if (names.length != 1 || !names[0].equals(name))
                removeCalcParameter(name);
        }
        m_aggregate = false;
    }

    /** constraints in % of the nominal value become constraints in the units of the parameter */
    public void convertToAbsolute() {
        for (Iterator i = getCalcParamNames().iterator(); i.hasNext();) {
            String name = (String) i.next();
            double v = Math.abs(getParamValue(name, null));
            m_constraints.put(name, new Double(getConstraintValue(name) * v / 100.0));
        }
        m_absolute = true;
    }

    public void convertFromAbsolute() {
        for (Iterator i = getCalcParamNames().iterator(); i.hasNext();) {
            String name = (String) i.next();
            double v = Math.abs(getParamValue(name, null));
            if (v != 0.0)
                m_constraints.put(name, new Double(getConstraintValue(name) * 100.0 / v));
        }
        m_absolute = false;
    }
}
