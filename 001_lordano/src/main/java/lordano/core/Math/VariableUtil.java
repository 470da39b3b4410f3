package lordano.core.Math;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lordano.core.Ellipsometry.ParameterInter;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
 * Static helpers for variables and lists of parameters.
 */
public class VariableUtil {

  private VariableUtil() {
  }

  /**
   * Splits a variable name that may carry a package, e.g. "lordano.core.Ellipsometry.Wavelength"
   * or "Wavelength", into {package prefix (empty if none), short name}.
   */
  public static String[] checkVariableName(String name) {
    int dot = name.lastIndexOf('.');
    return new String[] {dot == -1 ? "" : name.substring(0, dot), name.substring(dot + 1)};
  }

  /** The unit set in the properties for wavelength and angle, 0 for any other variable. */
  public static int getDefaultVarUnit(String name) {
    if (name.equalsIgnoreCase("Wavelength"))
      return TFPropMgr.instance().getConfig(null).getUnit(TFProperties.WAVELENGTH_UNIT);
    if (name.equalsIgnoreCase("Angle"))
      return TFPropMgr.instance().getConfig(null).getUnit(TFProperties.ANGLE_UNIT);
    return 0;
  }

  /** The values of a sorted array without repeats, as a list. */
  public static List cleanParametersArray(ParameterInter[] values) {
    List ret = new ArrayList(values.length);
    for (int i = 0; i < values.length; i++) {
      if (ret.isEmpty() || !values[i].equals(ret.get(ret.size() - 1)))
        ret.add(values[i]);
    }
    return ret;
  }

  public static String[] getParametersNames(List params) {
    String[] names = new String[params.size()];
    for (int i = 0; i < names.length; i++)
      names[i] = ((Parameter) params.get(i)).getName();
    return names;
  }

  public static boolean containsNamedParameter(List params, String name) {
    for (Iterator it = params.iterator(); it.hasNext();) {
      if (((Parameter) it.next()).getName().equals(name))
        return true;
    }
    return false;
  }
}
