package lordano.utils;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;

/**
 * Checks that the calculated optical constants of tabular materials, named like "2_N@6328"
 * (wavelength in Angstrom after '@'), lie at a wavelength where data is available. Each one
 * that does not is swapped for the constant at the closest available wavelength.
 */
public class ParameterCheck
{
    static Category logger = Category.getInstance(ParameterCheck.class.getName());

    /** wavelengths closer than this (Angstrom) count as the same */
    private static final double WL_TOLERANCE = 1.0e-3;

    private List params;
    private Wavelength[] wavelengths;
    private FilmStack filmStack;

    public ParameterCheck(List params, Wavelength[] wavelengths, FilmStack filmStack)
    {
        this.params = params;
        this.wavelengths = wavelengths;
        this.filmStack = filmStack;
    }

    public ParameterCheck(List params, ElliPt[] data, FilmStack filmStack)
    {
        this.params = params;
        this.filmStack = filmStack;
        wavelengths = new Wavelength[data.length];
        for (int i = 0; i < data.length; i++)
            wavelengths[i] = data[i].getWavelength();
    }

    /**
     * Swaps every inconsistent parameter (see the class comment), also in the list given, and
     * returns the parameters that were replaced, or null when all are consistent.
     */
    public Vector checkParamConsistency()
    {
        Vector bad = new Vector();
        Object[] all = params.toArray();
        for (int i = 0; i < all.length; i++)
        {
            Parameter p = (Parameter) all[i];
            String name = p.getName();
            Wavelength wl = OptCnst.getWavelength(name);
            if (wl == null || wavelengths.length == 0 || !(materialOf(name) instanceof Tabular))
                continue;
            Wavelength closest = closest(wl.getValue(0));
            if (Math.abs(closest.getValue(0) - wl.getValue(0)) <= WL_TOLERANCE)
                continue;
            logger.warn("No data at the wavelength of " + name + ", using " + closest.getValue(0));
            bad.addElement(p);
            params.set(i, swap(p, closest));
        }
        return bad.isEmpty() ? null : bad;
    }

    private Material materialOf(String name)
    {
        int index = name.indexOf('_');
        if (index == -1)
            return null;
        String prefix = name.substring(0, index);
        if (prefix.equalsIgnoreCase("substrate"))
            return filmStack.getSubstrate();
        if (!UtilsLeo.isIntegerString(prefix))
            return null;
        int layer = Integer.parseInt(prefix);
        return (layer < 1 || layer > filmStack.getNumLayers()) ? null
                : filmStack.getLayer(layer - 1).getMaterial();
    }

    private Wavelength closest(double angstrom)
    {
        Wavelength best = wavelengths[0];
        for (int i = 1; i < wavelengths.length; i++)
        {
            if (Math.abs(wavelengths[i].getValue(0) - angstrom) < Math.abs(best.getValue(0) - angstrom))
                best = wavelengths[i];
        }
        return best;
    }

    private Parameter swap(Parameter p, Wavelength wl)
    {
        String name = p.getName();
        if (name.startsWith("substrate"))
        {
            // FilmStack.swapCalcParameter finds the substrate only by a name without '_'
            p.setCalculate(false);
            p.setDisplayed(false);
            name = "substrate" + name.substring(name.indexOf('_') + 1);
        }
        return filmStack.swapCalcParameter(name, wl);
    }
}
