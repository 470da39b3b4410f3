package lordano.pse;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import cern.jet.random.AbstractDistribution;

import lordano.core.Math.Variable;
import lordano.utils.UtilsLeo;

/**
 * The measurement a PSE run simulates: named spectra, each over a variable (Wavelength or Angle)
 * at a fixed value of the other, with the measured quantities (ElliPt units), the repeatability of
 * each quantity and the noise distribution.
 */
public class SpecDefinition
{
    private LinkedHashMap m_specs = new LinkedHashMap();

    /**
     * Adds a spectrum and returns its name, "Spec" plus the fixed value (e.g. "Spec70"); a name
     * already used gets a counter appended.
     */
    public String addSpec(Variable var, Variable fixVar, int[] measList, Repeatability[] sdVector,
                          AbstractDistribution distribution) {
        String base = "Spec" + UtilsLeo.trimDoubleToString(fixVar.getMinValue(), 0);
        String name = base;
        for (int i = 2; m_specs.containsKey(name); i++)
            name = base + "_" + i;
        m_specs.put(name, new SpecSet(var, fixVar, measList, sdVector, distribution));
        return name;
    }

    public Set getNamesSet() {
        return new LinkedHashSet(m_specs.keySet());
    }

    public SpecSet getSpecSet(String name) {
        return (SpecSet) m_specs.get(name);
    }

    public void removeSpec(String name) {
        m_specs.remove(name);
    }

    public boolean isEmpty() {
        return m_specs.isEmpty();
    }

    public void clear() {
        m_specs.clear();
    }

    /** one spectrum of the definition */
    public static class SpecSet
    {
        private Variable m_var;
        private Variable m_fixVar;
        private int[] m_measList;
        private Repeatability[] m_sdVector;
        private AbstractDistribution m_distribution;

        public SpecSet(Variable var, Variable fixVar, int[] measList, Repeatability[] sdVector,
                       AbstractDistribution distribution) {
            m_var = var;
            m_fixVar = fixVar;
            m_measList = measList;
            m_sdVector = sdVector;
            m_distribution = distribution;
        }

        public Variable getVariable() {
            return m_var;
        }

        public Variable getFixedVariable() {
            return m_fixVar;
        }

        /** ElliPt units of the measured quantities */
        public int[] getMeasList() {
            return m_measList;
        }

        /** repeatability of each measured quantity, in the order of getMeasList */
        public Repeatability[] getSDVector() {
            return m_sdVector;
        }

        public AbstractDistribution getDistribution() {
            return m_distribution;
        }
    }
}
