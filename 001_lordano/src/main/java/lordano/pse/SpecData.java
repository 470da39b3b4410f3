package lordano.pse;

import java.util.Iterator;
import java.util.Vector;

import cern.jet.random.AbstractDistribution;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Variable;

/**
 * The simulated measurement of one point of a PSE run: the spectra of the definition computed
 * with the film stack of that point. getData gives the exact points, getSyntheticData a new copy
 * with measurement noise added on every call.
 */
public class SpecData
{
    private FilmStack m_stack;
    /** exact points, in the order spectrum, measured quantity, spectral point */
    private Vector m_points = new Vector();
    /** per point: repeatability, its spectral index and the noise distribution */
    private Vector m_reps = new Vector();
    private Vector m_indices = new Vector();
    private Vector m_dists = new Vector();

    public SpecData(SpecDefinition definition, FilmStack stack) {
        m_stack = stack;
        FilmStack.Results res = new FilmStack.Results();
        for (Iterator it = definition.getNamesSet().iterator(); it.hasNext();) {
            SpecDefinition.SpecSet set = definition.getSpecSet((String) it.next());
            Variable var = set.getVariable();
            Variable fix = set.getFixedVariable();
            boolean overAngle = var.getName().equalsIgnoreCase("Angle");
            int[] units = set.getMeasList();
            for (int k = 0; k < units.length; k++) {
                for (int i = 0; i < var.numPoints; i++) {
                    Wavelength wl = overAngle ? new Wavelength(fix.getUnit(), fix.getMinValue())
                                              : new Wavelength(var.getUnit(), var.getValue(i));
                    Angle ang = overAngle ? new Angle(var.getUnit(), var.getValue(i))
                                          : new Angle(fix.getUnit(), fix.getMinValue());
                    stack.evaluate(res, wl, ang);
                    ElliPt pt = new ElliPt(0.0, units[k], ang, wl);
                    if (units[k] < ElliPt.NORMAL_TRANSMITTANCE)
                        pt.setValue(units[k], res.getrp(), res.getrs(), 1);
                    else
                        pt.setValue(units[k], res.gettp(), res.getts(), 1);
                    pt.setWeight(set.getSDVector()[k].getWeight(i));
                    m_points.add(pt);
                    m_reps.add(set.getSDVector()[k]);
                    m_indices.add(new Integer(i));
                    m_dists.add(set.getDistribution());
                }
            }
        }
    }

    public FilmStack getFilmstack() {
        return m_stack;
    }

    /** copies of the exact points, used as model points by the fit */
    public Vector getData() {
        Vector data = new Vector(m_points.size());
        for (int i = 0; i < m_points.size(); i++)
            data.add(new ElliPt((ElliPt) m_points.get(i)));
        return data;
    }

    /**
     * The exact points with noise: a point of value v gets error * (a draw of its spectrum's
     * distribution), with error the spectral repeatability, or, when the repeatability has value
     * ranges, that repeatability in % of |v|.
     */
    public Vector getSyntheticData() {
        Vector data = new Vector(m_points.size());
        AbstractDistribution last = null;
        for (int i = 0; i < m_points.size(); i++) {
            ElliPt pt = (ElliPt) m_points.get(i);
            Repeatability rep = (Repeatability) m_reps.get(i);
            AbstractDistribution dist = (AbstractDistribution) m_dists.get(i);
            if (dist != last && dist instanceof MixedError)
                ((MixedError) dist).startTrial(true);
            last = dist;
            int index = ((Integer) m_indices.get(i)).intValue();
            double v = pt.getValue();
            double error;
            if (rep.getRangesArray().isEmpty())
                error = rep.getRepeatability(index, v);
            else
                error = Math.abs(v) * rep.getRepeatability(index, Math.abs(v)) / 100.0;
            SyntheticPoint sp = new SyntheticPoint(v, pt.getUnit(), new Angle(pt.getAngle()),
                    new Wavelength(pt.getWavelength()));
            sp.setBidrant(pt.getBidrant());
            sp.setWeight(pt.getWeight());
            sp.addSpecialError(dist, error);
            data.add(sp);
        }
        return data;
    }
}
