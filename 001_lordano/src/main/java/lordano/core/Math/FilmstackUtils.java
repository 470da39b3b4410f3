package lordano.core.Math;

import java.util.ArrayList;

import org.apache.commons.lang.ArrayUtils;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.Thickness;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.table.SpectraDataProcessModel;

/**
 * This class is suppose to help with some of the repeating operations
 * with the FilmStack
 */

public class FilmstackUtils {
  private FilmStack stack;

  /**
   * @param s FilmStack - a regular set of optical constants layers
   */
  public FilmstackUtils(FilmStack s) {
    stack = s;
  }

  /**
   * Finds the material of the layer whose thickness is to be calculated.
   * If there is only one layer in the stack - it obviously is the one.
   * If there is more than one - the thickness parameters selected for
   * calculation are looked at; if several are selected the user is asked
   * to select one of them.
   * @return Material of the selected layer, null if no thickness is selected
   */
  public Material getMaterialWithCalcLayerT() {
    Material m = null;
    // With a single layer its material is returned regardless of which parameters are flagged for
    // calculation.
    if (stack.getNumLayers() == 1) {
      m = stack.getLayer(0).getMaterial();
      }
    else {
      ArrayList calc_names = stack.getCalcNames();
      String[] thicknesses = null;
      String thickness = null;
      for (int i = 0; i < calc_names.size(); i++) {
        String parm = (String) calc_names.get(i);
        if (parm.indexOf("Thickness") != -1) {
          // ArrayUtils.add creates the array on first use, so thicknesses stays null until a
          // matching name is found.
          thicknesses = (String[]) ArrayUtils.add(thicknesses,parm);
          }
        }
      if (thicknesses == null) {
        String[] warn_text = {"No thickness is selected for calculation",
            "Dispersion of the selected layer's materials in needed for calculations",
            "If there are several layers - it is recommended to repeat calculation",
            "For each layer separately to have more accurate thickness value",
            "Please select the thickness of your layer of interest as a calculated parameter",
            "And try again - operation is aborted"};
        Handler.instance().popMessage(warn_text,"No thickness is selected",
            "warning");
        return null;
        }
      if (thicknesses.length > 1) {
        String[] info_text = {"More than one thickness parameter is selected",
                             "Please select the layer you are interested in from the list",
            "Optical dispersion of selected layer will be used in thickness calculation"};
        thickness = Handler.instance().popInputSelectDialog(info_text,
            "Please select one thickness", thicknesses, thicknesses[0]);
        // Parameter names start with a 1-based layer number before the first '_', so "2_Thickness"
        // selects layer index 1.
        int index = (int)UtilsLeo.stringToDouble(thickness.substring(0, thickness.indexOf('_')));
        m = stack.getLayer(index-1).getMaterial();
        }
      else {
        int index = (int)UtilsLeo.stringToDouble(thicknesses[0].substring(0, thicknesses[0].indexOf('_')));
        m = stack.getLayer(index-1).getMaterial();
        }
      }
    return m;
  }

  /**
   * Estimates the layers thicknesses from the maxima of the FFT spectra
   * @param m SpectraDataProcessModel - the FFT of the spectra
   * @return boolean - true if parameters have been assigned, false - otherwise
   */
  public boolean assignThicknessesFFT(SpectraDataProcessModel m) {
    boolean success = false;
    int layers_num = stack.getNumLayers();
    // An empty stack returns early; order[0] below would otherwise fail on a zero-length array.
    if (layers_num == 0){
      return success;
      }
    Parameter[] selected_thickness = null;
    double[] thicknesses = new double[layers_num];
    for (int i = 0; i < thicknesses.length; i++) {
      selected_thickness = (Parameter[])ArrayUtils.add(selected_thickness,
      stack.getLayer(i).getThicknessParam());
      thicknesses[i] = selected_thickness[i].getValue();
    }
    // layer indices ordered by current thickness, ascending after the reverse,
    // so the i-th FFT maximum goes to the i-th thinnest layer
    int[] max_lines = m.getMaximumIndices(selected_thickness.length);
    int[] order = new int[layers_num];
    // maxIndex and then nextMaximum list layers from thickest to thinnest. Thicknesses {50, 200,
    // 10} give order {1, 0, 2}, reversed to {2, 0, 1}.
    order[0] = UtilsLeo.maxIndex(thicknesses);
    if (layers_num > 1) {
      for (int i = 1; i < layers_num; i++) {
        order[i] = UtilsLeo.nextMaximum(order[i-1],thicknesses);
      }
    }
    ArrayUtils.reverse(order);
    for (int i = 0; i < selected_thickness.length; i++) {
      // Only parameters flagged for calculation are overwritten, with their confidence limit
      // reset. success is true if at least one changed.
      if (selected_thickness[order[i]].isCalculate()) {
        selected_thickness[order[i]].setValue(
       Thickness.convertUnits(
      (m.getXValueAt(max_lines[i])), m.getUnit(),Thickness.ANGSTROM)
      );
      selected_thickness[order[i]].setConfLimit(0.0);
      success = true;
      }
    }
    return success;
  }
}
