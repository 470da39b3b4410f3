/*
 * Checks the two table models the main window shows over a film stack of oxide on silicon built by
 * ThicknessFitTest. FilmstackTableModel is read for its layer and substrate rows, then written
 * through setValueAt while a listener counts the parameter-change events it fires.
 * MainParamTableModel is checked in its calculated, offsets and display modes, including a round
 * trip of offsets through a JDOM element into a fresh model. Each test builds its own stack, so
 * edits made in one never reach the other.
 */
package lordano.utils.table;

import static org.junit.Assert.*;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.utils.UtilsLeo;
import lordano.core.Math.ThicknessFitTest;

/** The main window's film stack and parameter tables over oxide on silicon. */
public class FilmstackTableModelTest {


    @Test
    public void showsLayersAndWritesThicknessEdits() {
        FilmStack fs = ThicknessFitTest.oxideOnSilicon(1000.0);
        // The model edits the stack it was given rather than a copy: the thickness written below
        // is read back straight from fs.
        FilmstackTableModel model = new FilmstackTableModel(fs);
        // A one-element array, because the anonymous listener can change an array slot but cannot
        // assign to a local int of this method.
        final int[] changes = {0};
        model.addPropertyChangeListener(FilmstackTableModel.PARAMETER_CHANGE_PROPERTY,
            new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) { changes[0]++; }
            });

        assertEquals(2, model.getRowCount()); // the layer and the substrate
        assertEquals("1", model.getValueAt(0, FilmstackTableModel.LAYER));
        assertEquals(fs.getLayer(0).getMaterial().getName(), model.getValueAt(0, FilmstackTableModel.MATERIAL));
        assertEquals(1000.0, UtilsLeo.stringToDouble((String) model.getValueAt(0, FilmstackTableModel.THICKNESS)), 1e-9);
        assertEquals("Substrate", model.getValueAt(1, FilmstackTableModel.LAYER));
        assertFalse(model.isCellEditable(1, FilmstackTableModel.THICKNESS));

        model.setValueAt("1200", 0, FilmstackTableModel.THICKNESS);
        model.setValueAt(Boolean.TRUE, 0, FilmstackTableModel.CALCULATE);
        assertEquals(1200.0, fs.getLayer(0).getThickness(), 1e-9);
        assertTrue(fs.getCalcParameters().contains(fs.getLayer(0).getThicknessParam()));
        // One event per accepted edit: the thickness and the calculate flag give two.
        assertEquals(2, changes[0]);

        // no number: nothing stored, nobody told
        model.setValueAt("abc", 0, FilmstackTableModel.MIN);
        assertEquals(2, changes[0]);
    }

    @Test
    public void calculatedParametersSplitIntoNameAndLayerWithOffsets() {
        FilmStack fs = ThicknessFitTest.oxideOnSilicon(1000.0);
        Parameter thickness = fs.getLayer(0).getThicknessParam();
        thickness.setCalculate(true);
        fs.getCalcParameters(); // names the parameters after their layer, e.g. "1_Thickness"

        MainParamTableModel calc = new MainParamTableModel(MainParamTableModel.CALCULATED, true);
        calc.setFilmstack(fs);
        assertEquals(1, calc.getRowCount());
        String name = thickness.getName();
        // The calculated table splits a name such as "1_Thickness" at the first underscore: column
        // 0 holds the text after it and column 1 the layer number "1".
        assertEquals(name.substring(name.indexOf('_') + 1), calc.getValueAt(0, 0));
        assertEquals("1", calc.getValueAt(0, 1));

        MainParamTableModel offsets = new MainParamTableModel(MainParamTableModel.OFFSETS, false);
        offsets.setFilmstack(fs);
        // Column 2 of the offsets table holds the offset for the row's parameter.
        offsets.setValueAt("2.5", 0, 2);
        Element saved = offsets.getParamOffsets();
        MainParamTableModel restored = new MainParamTableModel(MainParamTableModel.OFFSETS, false);
        // The offsets are restored before the film stack is set, so the model must keep them until
        // setFilmstack builds its rows.
        restored.setParamOffsets(saved);
        restored.setFilmstack(fs);
        assertEquals(2.5, UtilsLeo.stringToDouble((String) restored.getValueAt(0, 2)), 0.0);

        // a displayed-only table does not list a parameter that is only calculated
        MainParamTableModel display = new MainParamTableModel(MainParamTableModel.DISPLAY, true);
        display.setData((List) fs.getCalcParameters(), fs);
        assertEquals(0, display.getRowCount());
    }
}
