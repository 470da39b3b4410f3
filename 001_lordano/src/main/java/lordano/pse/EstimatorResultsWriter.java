/*
 * Writes the performance estimate results as a comma-separated text file, either to a file the
 * user picks through Handler or to a fixed batch directory under the working directory. Both
 * public write methods open one stream and call writeConditions, writeMetrics and writeCalcTable
 * in that order on one PrintWriter. The file therefore holds the run conditions, then the metric
 * table, then the calculation table. The run conditions are read from the PseWizardCntl singleton
 * at write time, while the two table models are passed to the constructor. The outputFile field
 * carries the chosen path from chooseOutputFile or writeToBatchFile to the stream opened after it.
 */
package lordano.pse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.core.Math.Variable;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.parse.FileReadException;

/**
 * Write results to a text file
 */
public class EstimatorResultsWriter
{
    private static Category log = Category.getInstance(
        "lordano.pse.EstimatorResultsWriter");

    /**
     * Holds the target of the latest write; chooseOutputFile and writeToBatchFile each overwrite
     * it before a stream is opened on it.
     */
    private File outputFile;
    // These contain the estimator results
    private MetricResultsTableModel metricModel;
    private CalcResultTableModel calcModel;
    private PseWizardCntl          wizardCntl;

    /**
     * Lines inside each section end in a bare line feed; only the closing println of each section
     * adds the platform separator, which leaves an empty line between sections.
     */
    private static String newline = "\n";


    public EstimatorResultsWriter(MetricResultsTableModel metricModel,
                                  CalcResultTableModel calcModel) {

        this.metricModel = metricModel;
        this.calcModel = calcModel;
        // Only the two tables are kept here; the filmstack, result conditions, spectra definition
        // and calculation conditions are fetched from the controller each time writeConditions
        // runs.
        wizardCntl = PseWizardCntl.instance();

    } // Constructor


/**
 * Select a file to write to
 * @return a <CODE>File</CODE>
 */
    private File chooseOutputFile() {

        String fileName =  System.getProperty ("user.dir") +
                           File.separator + "simulation";
        outputFile = Handler.instance().saveFile(fileName,
                                "Saving Performance Estimate Results",
                                "ErrorEstimate.csv");
        if (outputFile != null) {
            String fName = outputFile.getName();
            // Add the csv extension if none was given
            if (fName.indexOf(".") == -1) {
                // Any dot counts as an extension, so run becomes run.csv but run.v2 is kept
                // unchanged.
                fName += ".csv";
                outputFile = new File(outputFile.getParentFile(), fName);
            }
        }
        else return null;
        return outputFile;

    } // chooseOutputFile

    private void writeConditions(PrintWriter writer) {

        StringBuffer headerBuffer = new StringBuffer();

        FilmStack        filmstack = wizardCntl.getFilmstack();
        ResultsConditions results = wizardCntl.getResultConditions();

        headerBuffer.append ("Filmstack:"+filmstack.getName() + newline);
// List the calculated parameters and the displayed parameters
        ArrayList parameters = filmstack.getCalcParameters();
        headerBuffer.append("Calculated Parameters:" + newline);
        Parameter aParam;
        String paramName = null;
        for (int i=0; i < parameters.size(); i++) {
            aParam = (Parameter)parameters.get(i);
            paramName = aParam.getName();
            // Outside aggregate mode each calculated parameter shows its own spec percentage, or a
            // NO SPEC SET marker when the result conditions hold none for it. In aggregate mode
            // only names are listed here and the specs follow under Displayed Parameters.
            if (!results.isAggregate()) {
                if (results.containsParameter(paramName)) {
                    headerBuffer.append( paramName+
                                "["+results.getConstraintValue(paramName)+" %]" +
                                newline);
                }
                else {
                    headerBuffer.append(paramName + "[ NO SPEC SET] " +newline);
                }
            }
            else
                headerBuffer.append(paramName + newline);
        }
        // The displayed parameters only if the global metric is selected
        if (results.isAggregate()) {
            headerBuffer.append("Displayed Parameters:" + newline);
            Set dispNames = results.getCalcParamNames();
            Iterator iter = dispNames.iterator();
            while (iter.hasNext()) {
                paramName = (String)iter.next();
                headerBuffer.append(paramName+
                                "["+results.getConstraintValue(paramName)+" %]" +
                                newline);
            }
        }
// List the Variable parameters
        headerBuffer.append("Variable Parameters:" + newline);
        Variable[] vars = results.getVariables();
        int numPts=0;
        for (int i=0; i < vars.length; i++) {
            headerBuffer.append(vars[i].getName() +
                                "["+vars[i].getMinSignValue()+
                                  " - "+vars[i].getMaxSignValue()+
                                  vars[i].getLabel()+
                                  "] "+String.valueOf(vars[i].numPoints)+
                                  newline);
            // numPts becomes the product of all point counts: the first variable seeds it and each
            // later one multiplies, e.g. counts 3 and 4 give 3 then 12. With no variables it stays
            // 0.
            if (numPts == 0)
                numPts += vars[i].numPoints;
            else
                numPts *= vars[i].numPoints;
        } // For i
// List the measured spectra parameters
        SpecDefinition definition = wizardCntl.getDefinition();
        Set specs = definition.getNamesSet();
        headerBuffer.append("Measured Spectra: " +newline);
        String specName=null;
        Iterator iter = specs.iterator();
        while (iter.hasNext()) {
            specName = (String)iter.next();
            headerBuffer.append(specName + ":" +newline);
            SpecDefinition.SpecSet aSet = definition.getSpecSet (specName);
            Variable varSpec = aSet.getVariable();
            // The unit label is taken from the variable's units array at its current unit index.
            headerBuffer.append(varSpec.getName() +" [" +
                                varSpec.getMinSignValue() + "-" +
                                varSpec.getMaxSignValue() + "]"+
                                varSpec.getUnits()[varSpec.getUnit()] + "," );
            headerBuffer.append(varSpec.numPoints + " Pts." + newline);
            // The fixed variable is written with its minimum value only, as a single operating
            // point.
            Variable fixSpec = aSet.getFixedVariable();
            headerBuffer.append(fixSpec.getName() + " " +
                         fixSpec.getMinSignValue() +
                         fixSpec.getUnits()[fixSpec.getUnit()] + newline);
            headerBuffer.append("Measured Parameters: "+newline);
            int[] measParams = aSet.getMeasList();
            // Each measured parameter index selects its label from ElliPt.Label, and every label,
            // the last included, is followed by a comma.
            for (int i = 0; i < measParams.length; i++)
                headerBuffer.append("  "+ElliPt.Label[measParams[i]] + ",");
            headerBuffer.append(newline);
            headerBuffer.append("Noise Type:" +
                                 aSet.getDistribution().toString()+newline);
        } // While there are spec sets
// List the calculation conditions
        CalcConditions conditions = wizardCntl.getCalcConditions();
        // The estimate type maps to a label index by dividing by ten and subtracting one, so a
        // type of 20 reads EstTypeLabel[1].
        headerBuffer.append("Estimate Type: " +
               CalcConditions.EstTypeLabel[(conditions.getEstimateType()/10)-1] +
               newline);
        headerBuffer.append("Estimate Confidence: " +
               Constants.Chi_CL_Label[conditions.getConfidenceIndex()] +
               newline );
        headerBuffer.append("Number Of Trials: " +
                             String.valueOf(conditions.getTrials())+ newline);
        // This is the grid size computed from the variables above, not a value read from the
        // calculation conditions.
        headerBuffer.append("Number Of Points: " +String.valueOf(numPts) + newline);
// print out the buffer
        writer.println(headerBuffer.toString());
    } // writeConditions

    private void writeMetrics(PrintWriter writer) {

        StringBuffer buf = new StringBuffer();
        // Column names come from the model; row 0 of the model is the Global row, so it is written
        // first, followed by one row per parameter.
        buf.append (metricModel.getColumnName(0)); buf.append (",");
        buf.append (metricModel.getColumnName(1)); buf.append (newline);

        int howMany = metricModel.getRowCount();
        for (int i=0; i<howMany; i++) {
            buf.append(metricModel.getValueAt(i,0)); buf.append(",");
            buf.append(metricModel.getValueAt(i,1)); buf.append(newline);
        } // For count
        writer.println(buf.toString());
    } // writeMetrics

    private void writeCalcTable(PrintWriter writer) {

        StringBuffer buf = new StringBuffer();
        int columns = calcModel.getColumnCount();
        // Column 0 of the calc model is left out of both the header and the rows; commas go only
        // between fields, so a four-column model writes three fields per line with no trailing
        // comma.
        for (int i=1; i<columns; i++) {
            buf.append (calcModel.getColumnName(i));
            if (!(i==(columns-1))) buf.append (",");
        }
        buf.append (newline);

        int rows = calcModel.getRowCount();
        for (int i=0; i<rows; i++) {
            for (int j=1; j<columns; j++) {
                buf.append(calcModel.getValueAt(i,j));
                if (!(j==(columns-1))) buf.append(",");
            } // For count
            buf.append(newline);
        }
        writer.println(buf.toString());
    } // writeCalcTable

    public boolean writeToFile() throws FileReadException {

        // pop up the file chooser and get a file
        if (chooseOutputFile() == null)
            return false;
        // Declared outside the try so the catch block can still close the stream when writing
        // fails part way.
        BufferedOutputStream output=null;
        try {
            output = new BufferedOutputStream(
                                      new FileOutputStream(outputFile));

            PrintWriter writer = new PrintWriter(output);
            writeConditions(writer);
            writeMetrics(writer);
            writeCalcTable(writer);
            // Flushing pushes the writer's buffered text into the BufferedOutputStream before that
            // stream is closed.
            writer.flush();
            output.close();
            writer.close();
        }
        catch (Exception ex) {
            log.error("Error writing Estimate results to text file", ex);
            if (output != null) {
                try { output.close(); } catch (Exception closeEx) { }
            }
            // Any failure, such as a denied permission, is logged and rethrown as
            // FileReadException with the original message; a partly written file is left in place.
            throw new FileReadException (
                        "Problem Writing Estimate Results to Text File",
                         ex.getMessage());
        }

        // False is returned only when the dialog yields no file.
        return true;
    } // writeToFile

    public boolean writeToBatchFile(String fileName) throws FileReadException {

        // create the batch directory
        boolean created = true;
        String dirName =  System.getProperty ("user.dir") +
                           File.separator + "simulation" + File.separator + "batch";
        File batchDir = new File(dirName);
        // mkdir creates only the last directory, so if user.dir/simulation does not exist yet
        // creation fails and the method returns false without writing.
        if (!batchDir.exists()) 
             created = batchDir.mkdir();
        if (!created) 
             return created;
        // The given name gets a _batch suffix and csv extension, e.g. run1 becomes run1_batch.csv;
        // an existing file of that name is overwritten.
        outputFile = new File(dirName + File.separator +
                           fileName + "_batch" + ".csv");

        BufferedOutputStream output=null;
        try {
            output = new BufferedOutputStream(
                                      new FileOutputStream(outputFile));

            PrintWriter writer = new PrintWriter(output);
            writeConditions(writer);
            writeMetrics(writer);
            writeCalcTable(writer);
            writer.flush();
            output.close();
            writer.close();
        }
        catch (Exception ex) {
            log.error("Error writing Estimate results to text file", ex);
            if (output != null) {
                try { output.close(); } catch (Exception closeEx) { }
            }
            throw new FileReadException (
                        "Problem Writing Estimate Results to Text File",
                         ex.getMessage());
        }

        // True means all three sections were written; false comes only from failing to create the
        // batch directory.
        return true;
    } // writeToBatchFile

} // EstimatorResultsWriter
