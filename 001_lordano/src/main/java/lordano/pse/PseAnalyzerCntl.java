/*
 * Loads PSE result files through PseDataParser into Records keyed by container name and mirrors
 * them in the list and combo models the dialog shows. The dialog first calls the update methods
 * for a chosen name, then setRecord applies the current list and combo selections to that record
 * and marks it set. CalculateResults hands each set record to the ResultsDataProcessor, paired
 * with its reference when it is the compared record of the single CompareRecord. exportData then
 * passes the processor's data, the records and the comparison to PseDataFileWriter.
 */
package lordano.pse;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

import org.apache.log4j.Category;

import lordano.pse.model.LabelListModel;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.parse.PseDataParser;

/**
 * Controller of the PseAnalyzer: keeps the PSE result files loaded (one record per file, keyed by
 * its name), the plot settings set on each record and the models of the dialog's lists and combos,
 * and reduces and exports the set records.
 */
public class PseAnalyzerCntl
{
    static Category log = Category.getInstance(PseAnalyzerCntl.class.getName());

    /** comparison of two recipes: their difference or their ratio */
    public static final String[] types = {"Difference", "Ratio"};
    /** the values exported per x: average, minimum, maximum, all three, average with deviations */
    public static final String[] m_valueTypes = {"Average", "Min", "Max", "Average/Min/Max", "Average +/-"};
    /** plot type 0 one recipe, 1 a recipe compared with another */
    public static final String[] plotTypes = {"Recipe", "Recipe comparison"};

    /**
     * Record name -> Record; a name appears here and in m_recipes once, however often its file is
     * loaded.
     */
    private HashMap m_records = new HashMap();
    /**
     * One JLabel per record name, in load order; setRecord and deselectRecord map a row index back
     * to a record through the label text.
     */
    private LabelListModel m_recipes = new LabelListModel();
    private LabelListModel m_valueTypeList = new LabelListModel();
    private LabelListModel m_parameters = new LabelListModel();
    private DefaultComboBoxModel m_plotType = new DefaultComboBoxModel(plotTypes);
    private DefaultComboBoxModel m_xAxis = new DefaultComboBoxModel();
    private DefaultComboBoxModel m_vars = new DefaultComboBoxModel();
    private ResultsDataProcessor m_processor = new ResultsDataProcessor();
    /**
     * Only one comparison exists at a time; setRecord replaces it, and deselectRecord drops it
     * when either of its two records is deselected.
     */
    private CompareRecord m_compare;

    public PseAnalyzerCntl() {
        m_valueTypeList.setLabels(m_valueTypes);
    }

    public LabelListModel getRecipesListModel() {
        return m_recipes;
    }

    public LabelListModel getPlotListModel() {
        return m_valueTypeList;
    }

    public LabelListModel getParameterListModel() {
        return m_parameters;
    }

    public DefaultComboBoxModel getPlotTypeComboModel() {
        return m_plotType;
    }

    public DefaultComboBoxModel getXAxisComboModel() {
        return m_xAxis;
    }

    public DefaultComboBoxModel getVarComboModel() {
        return m_vars;
    }

    public ResultsDataProcessor getResults() {
        return m_processor;
    }

    /** reads a results file (as written by a PSE batch) into a new record */
    public boolean loadDataFile(File file) {
        PseDataContainer container;
        try {
            container = new PseDataParser(file).parseData();
        } catch (Exception ex) {
            log.error("Cannot read PSE data from " + file, ex);
            return false;
        }
        // Loading a file whose name is already known replaces the record, so its plot settings and
        // constraints start anew, but it adds no second list row.
        String name = container.getName();
        if (!m_records.containsKey(name))
            m_recipes.addElement(new JLabel(name));
        m_records.put(name, new Record(container));
        return true;
    }

    private Record getRecord(String name) {
        return (Record) m_records.get(name);
    }

    public void updateParametersList(String name) {
        // Needs the name of a loaded record, as every lookup through getRecord does.
        m_parameters.setLabels(getRecord(name).getContainer().getParamNames());
    }

    public void updateVariables(String name) {
        PseDataContainer.VarParameter[] vars = getRecord(name).getContainer().getVariables();
        // Both combos are cleared and refilled with the same variable names, so the previous x
        // axis selection is lost each time.
        m_xAxis.removeAllElements();
        m_vars.removeAllElements();
        for (int i = 0; i < vars.length; i++) {
            m_xAxis.addElement(vars[i].getName());
            m_vars.addElement(vars[i].getName());
        }
    }

    /** {min, max} of variable var of the named record: its constraint, else its whole range */
    public String[] getVarRange(String name, String var) {
        double[] range = getRecord(name).getRange(var);
        return new String[] {String.valueOf(range[0]), String.valueOf(range[1])};
    }

    /** values: variable name, min text, max text */
    public void setConstraint(String name, String[] values) {
        try {
            // values needs three entries; if either bound is not a number the message shows and
            // the earlier constraint of the variable stays.
            getRecord(name).setConstraint(values[0], UtilsLeo.stringToDouble(values[1]),
                    UtilsLeo.stringToDouble(values[2]));
        } catch (NumberFormatException ex) {
            Handler.instance().popMessage(new String[] {"Min and Max must be numbers"}, "Incorrect input",
                    "error");
        }
    }

    /**
     * Sets the record of list row idx with the current plot settings: plot type, x axis, the
     * checked parameters (all when none) and value types (the average when none). A comparison is
     * made with another set record.
     */
    public void setRecord(int idx) {
        String name = ((JLabel) m_recipes.getElementAt(idx)).getText();
        Record record = getRecord(name);
        String[] params = m_parameters.getSelectedNames();
        if (params.length == 0)
            params = record.getContainer().getParamNames();
        String[] valueTypes = m_valueTypeList.getSelectedNames();
        if (valueTypes.length == 0)
            valueTypes = new String[] {m_valueTypes[0]};
        String xAxis = (String) m_xAxis.getSelectedItem();
        // With an empty x-axis combo the first variable of the file is taken, so the file needs at
        // least one variable.
        if (xAxis == null)
            xAxis = record.getContainer().getVariables()[0].getName();
        // getIndexOf gives -1 when nothing is selected; the max turns that into plot type 0, a
        // single recipe.
        int plotType = Math.max(0, m_plotType.getIndexOf(m_plotType.getSelectedItem()));
        if (plotType == 1) {
            String other = null;
            // The reference is the last other set record the HashMap iteration yields, so with
            // several set records which one is chosen depends on the key order.
            for (Iterator i = m_records.keySet().iterator(); i.hasNext();) {
                String key = (String) i.next();
                if (!key.equals(name) && getRecord(key).isSelected())
                    other = key;
            }
            String type = other == null ? null : Handler.instance().popInputSelectDialog(
                    new String[] {"Comparison of " + name + " with " + other}, "Comparison Type", types,
                    types[0]);
            // A null type, from no other set record or a null answer of the dialog, falls back to
            // a single recipe.
            if (type == null) {
                Handler.instance().popMessage(new String[] {"A comparison needs another set record",
                        "The record is set as a single recipe"}, "No comparison", "warning");
                plotType = 0;
            } else {
                // The stored type is the index of the chosen text in types: 0 Difference, 1 Ratio.
                m_compare = new CompareRecord(new String[] {name, other}, UtilsLeo.containString(types, type));
            }
        }
        // set also marks the record selected, so it takes part in CalculateResults and can serve
        // as the reference of a later comparison.
        record.set(plotType, xAxis, params, valueTypes);
        m_recipes.setSelected(true, idx);
    }

    public void deselectRecord(int idx) {
        String name = ((JLabel) m_recipes.getElementAt(idx)).getText();
        getRecord(name).setSelected(false);
        // Drops the reduced data kept under this name in the processor, so no stale results of
        // this record stay behind.
        m_processor.getData().remove(name);
        if (m_compare != null && (m_compare.getNames()[0].equals(name) || m_compare.getNames()[1].equals(name)))
            m_compare = null;
    }

    public boolean hasSelectedRecord() {
        for (Iterator i = m_records.values().iterator(); i.hasNext();) {
            if (((Record) i.next()).isSelected())
                return true;
        }
        return false;
    }

    /** reduces every set record; false when nothing could be computed */
    public boolean CalculateResults() {
        try {
            for (Iterator i = m_records.keySet().iterator(); i.hasNext();) {
                String name = (String) i.next();
                Record record = getRecord(name);
                if (!record.isSelected())
                    continue;
                // The comparison is reduced only for its first, compared record and only when that
                // record is set as plot type 1; the reference and every other set record are
                // reduced alone with type 0.
                if (record.getPlotType() == 1 && m_compare != null && m_compare.getNames()[0].equals(name))
                    m_processor.process(name, record, getRecord(m_compare.getNames()[1]).getContainer(),
                            m_compare.getType());
                else
                    m_processor.process(name, record, null, 0);
            }
        } catch (Exception ex) {
            // The first failing record ends the loop; records reduced before it stay in the
            // processor.
            log.error("Problem reducing PSE data", ex);
            return false;
        }
        // True only when the processor holds reduced data after the loop.
        return !m_processor.isEmpty();
    }

    public boolean exportData() {
        // All records go to the writer, set or not, together with the current comparison.
        return new PseDataFileWriter(m_processor, m_records, m_compare).writeData();
    }

    /** a loaded results file and the plot settings set on it */
    public static class Record
    {
        private PseDataContainer m_container;
        private boolean m_selected = false;
        /**
         * Plot type, axis, parameters and value types are only meaningful once set has run; until
         * then the record is not selected.
         */
        private int m_plotType = 0;
        private String m_xAxis;
        private String[] m_parameters;
        private String[] m_valueTypes;
        /** variable name -> {min, max} */
        private HashMap m_constraints = new HashMap();

        public Record(PseDataContainer container) {
            m_container = container;
        }

        void set(int plotType, String xAxis, String[] parameters, String[] valueTypes) {
            m_plotType = plotType;
            m_xAxis = xAxis;
            m_parameters = parameters;
            m_valueTypes = valueTypes;
            m_selected = true;
        }

        public PseDataContainer getContainer() {
            return m_container;
        }

        public boolean isSelected() {
            return m_selected;
        }

        public void setSelected(boolean selected) {
            m_selected = selected;
        }

        public int getPlotType() {
            return m_plotType;
        }

        public String getXAxis() {
            return m_xAxis;
        }

        public String[] getParameters() {
            return m_parameters;
        }

        public String[] getValueTypes() {
            return m_valueTypes;
        }

        public void setConstraint(String var, double min, double max) {
            m_constraints.put(var, new double[] {min, max});
        }

        /**
         * Returns the stored constraint array itself, so a caller changing it changes the
         * constraint; an unknown variable without a constraint gives {0, 0}.
         */
        public double[] getRange(String var) {
            double[] c = (double[]) m_constraints.get(var);
            if (c != null)
                return c;
            PseDataContainer.VarParameter[] vars = m_container.getVariables();
            for (int i = 0; i < vars.length; i++) {
                if (vars[i].getName().equals(var))
                    return new double[] {vars[i].getMin(), vars[i].getMax()};
            }
            return new double[] {0.0, 0.0};
        }

        /** true when every constrained variable of the row lies in its range */
        boolean meetsConstraints(String[] varNames, double[] values) {
            for (int j = 0; j < varNames.length; j++) {
                double[] c = (double[]) m_constraints.get(varNames[j]);
                // Bounds are inclusive: with {1, 5} a value of 5 passes and 5.1 fails; varNames
                // and values are parallel, and unconstrained variables always pass.
                if (c != null && (values[j] < c[0] || values[j] > c[1]))
                    return false;
            }
            return true;
        }
    }

    /** two records compared: names {compared, reference} and the index into types */
    public static class CompareRecord
    {
        private String[] m_names;
        private int m_type;

        public CompareRecord(String[] names, int type) {
            m_names = names;
            m_type = type;
        }

        public String[] getNames() {
            return m_names;
        }

        public int getType() {
            return m_type;
        }
    }
}
