/*
 * Exports processed simulation metrics as comma-separated text. writeData makes sure a simulation
 * folder exists under the working directory, asks Handler for a target file starting there, forces
 * a .csv extension and writes the text from buildContent. buildContent pairs each result key from
 * the ResultsDataProcessor with the Record stored under the same key, and emits a header block
 * from formatRecordHeader followed by data rows from formatResultRows. Both formatters walk
 * parameters, then value types, in the same order, so the header columns line up with the data
 * columns.
 */
package lordano.pse;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import lordano.utils.Handler;

public class PseDataFileWriter {
    
    private static org.apache.log4j.Category logger = 
        org.apache.log4j.Category.getInstance(PseDataFileWriter.class.getName());
    
    ResultsDataProcessor dataProcessor;
    /**
     * Maps the same string keys as the processor's data to PseAnalyzerCntl.Record objects; every
     * result key must have an entry here, or formatRecordHeader receives null.
     */
    HashMap records;
    /**
     * Supplies the two names and the comparison type printed only for records with plot type 1.
     */
    PseAnalyzerCntl.CompareRecord compareRecord;
    /**
     * Platform line ending, used to end every header line and data row.
     */
    private String lineSeparator  = System.getProperty("line.separator"); 
    
    public PseDataFileWriter(ResultsDataProcessor dataProcessor, HashMap records, PseAnalyzerCntl.CompareRecord compareRecord){
        this.dataProcessor = dataProcessor;
        this.records = records;
        this.compareRecord = compareRecord;
    }
    
    /**
     * Returns true only after the whole text is written; returns false when Handler yields no file
     * or when opening or writing throws, with the exception logged.
     */
    public boolean writeData() {
        File saveFile;
        String simDirName = System.getProperty("user.dir") + File.separator + "simulation" + File.separator;
        File simDir = new File(simDirName);
        // Created so that the starting folder handed to Handler exists.
        if(!simDir.exists())
            simDir.mkdir();
        String name = simDirName+"MetricsResults";
        File showFile = new File(name);
        saveFile = Handler.instance().saveFile(showFile.getParent(),
                "SavingSimulationMetricsToASCII",showFile.getName());
        if (saveFile == null)
            return false;
        String extension = "csv";
        String fileName = saveFile.getName();
        String fileDir = saveFile.getParent();
        // Force a .csv extension, replacing any other extension
        if (!fileName.endsWith(extension) && !fileName.endsWith(extension.toUpperCase())) {
            String fileRoot;
            // Cuts at the first dot, so "run.v2.dat" becomes "run.csv" rather than "run.v2.csv".
            int ind = fileName.indexOf(".");
            if (ind != -1)
                fileRoot = fileName.substring(0,ind);
            else
                fileRoot = fileName;
            saveFile = new File(fileDir,fileRoot+"."+extension);
        }
        String content = buildContent();
        FileWriter fout = null;
        try {
            // The false flag overwrites any existing file instead of appending to it.
            fout = new FileWriter(saveFile.getPath(), false);
            fout.write(content,0,content.length());
            fout.flush();
            fout.close();
            return true;
        }
        catch(java.io.FileNotFoundException fnfex) {
           logger.error("Thrown NOtFoundException Exception", fnfex);
            return false;
        }
        catch(SecurityException se) {
            logger.error("Security Exception", se);
            return false;
        }
        catch(java.io.IOException ioex) {
            logger.error("Other Exception", ioex);
            return false;
        }
        finally {
            // Also closes the writer when write or flush threw before the close inside the try
            // block.
            if (fout != null) {
                try {
                    fout.close();
                }
                catch(java.io.IOException closeEx) {
                    logger.error("Close Exception", closeEx);
                }
            }
        }
    }
    
    private String buildContent() {
        HashMap resultsMap = this.dataProcessor.getData();
        Set keySet = resultsMap.keySet();
        Iterator iterator = keySet.iterator();
        String key = null;
        PseAnalyzerCntl.Record record;
        ResultsDataProcessor.Results results;
        StringBuffer sb = new StringBuffer();
        // Keys come in HashMap iteration order, so blocks are not sorted by recipe name.
        while(iterator.hasNext()) {
            key = (String) iterator.next();
            record = (PseAnalyzerCntl.Record) records.get(key);
            results = (ResultsDataProcessor.Results) resultsMap.get(key);
            sb.append(formatRecordHeader(record,key));
            sb.append(formatResultRows(results,record));
            // Two line endings leave one blank line between consecutive record blocks.
            sb.append(this.lineSeparator);
            sb.append(this.lineSeparator);
        }
        
        return sb.toString();
    }
    
    private String formatRecordHeader(PseAnalyzerCntl.Record record, String key) {
        StringBuffer sb = new StringBuffer();
        // plot type 1 is a recipe comparison
        if (record.getPlotType() == 1) {
            sb.append("Recipe comparison: ");
            sb.append(compareRecord.getNames()[0]);
            sb.append(" vs. ");
            sb.append(compareRecord.getNames()[1]);
            sb.append(this.lineSeparator);
            sb.append("Comparison Type: ");
            // getType is used as an index into PseAnalyzerCntl.types, so it must lie within that
            // array.
            sb.append(PseAnalyzerCntl.types[compareRecord.getType()]);
        }
        else {
            sb.append("Recipe: ");
            sb.append(key);
        }
        sb.append(this.lineSeparator);
        PseDataContainer.VarParameter[] variables = record.getContainer().getVariables();
        sb.append("Variables: ");
        sb.append(lineSeparator);
        // Each variable prints as one line, such as "temp : [ 0.0-100.0 ] 11 pts".
        for (int i=0; i<variables.length; i++) {
            sb.append(variables[i].getName());
            sb.append(" : [ ");
            sb.append(variables[i].getMin());
            sb.append("-");
            sb.append(variables[i].getMax());
            sb.append(" ] ");
            sb.append(variables[i].getPts());
            sb.append(" pts");
            sb.append(this.lineSeparator);
        }
        sb.append(this.lineSeparator);
        // The first column header row starts with the x axis label, followed by one parameter name
        // per parameter and value type.
        sb.append(record.getXAxis());
        
        String[] params = record.getParameters();
        String[] valueTypes = record.getValueTypes();
        for (int i =0; i<params.length; i++) {
            for (int j=0; j<valueTypes.length; j++) {
                sb.append(",");
                sb.append(params[i]);
                // Value types 3 and 4 each fill three data columns, so the parameter name is
                // repeated to cover all three.
                if (valueTypes[j].equals(PseAnalyzerCntl.m_valueTypes[3]) ||
                    valueTypes[j].equals(PseAnalyzerCntl.m_valueTypes[4])) {
                    sb.append(",");
                    sb.append(params[i]);
                    sb.append(",");
                    sb.append(params[i]);
                }
            }
        }
        sb.append(this.lineSeparator);
        // The second header row starts with an empty cell under the x label; only types 3 and 4
        // get sub-labels, while types 0 to 2 get an empty cell.
        for (int i =0; i<params.length; i++) {
            for (int j=0; j<valueTypes.length; j++) {
                sb.append(",");
                if (valueTypes[j].equals(PseAnalyzerCntl.m_valueTypes[3])) {
                    sb.append("[");
                    sb.append(PseAnalyzerCntl.m_valueTypes[0]);
                    sb.append("]");
                    sb.append(",");
                    sb.append("[");
                    sb.append(PseAnalyzerCntl.m_valueTypes[1]);
                    sb.append("]");
                    sb.append(",");
                    sb.append("[");
                    sb.append(PseAnalyzerCntl.m_valueTypes[2]);
                    sb.append("]");
                }
                else if (valueTypes[j].equals(PseAnalyzerCntl.m_valueTypes[4])) {
                    sb.append("[");
                    sb.append(PseAnalyzerCntl.m_valueTypes[0]);
                    sb.append("]");
                    sb.append(",");
                    sb.append("[");
                    sb.append("-");
                    sb.append("]");
                    sb.append(",");
                    sb.append("[");
                    sb.append("+");
                    sb.append("]");
                }
            }
        }
        sb.append(this.lineSeparator);
        return sb.toString();
    }
    
    private String formatResultRows(ResultsDataProcessor.Results results, PseAnalyzerCntl.Record record) {
        StringBuffer sb = new StringBuffer();
        double[] xData = results.getXData();
        // The number of parameters gives the column index range j of the result arrays.
        int cols = record.getParameters().length;
        String[] valueTypes = record.getValueTypes();
        // One row per x value. The average, minimum and maximum arrays are indexed [x
        // point][parameter] and must cover xData.length rows and cols columns.
        for(int i=0; i < xData.length; i++) {
            sb.append(xData[i]);
            for (int j=0; j<cols; j++) {
                for (int k=0; k<valueTypes.length; k++) {
                    // Types 0, 1 and 2 each add one column: average, minimum or maximum.
                    if (valueTypes[k].equals(PseAnalyzerCntl.m_valueTypes[0])) {
                        sb.append(",");
                        sb.append(results.getAverageData()[i][j]);
                    }
                    else if (valueTypes[k].equals(PseAnalyzerCntl.m_valueTypes[1])) {
                        sb.append(",");
                        sb.append(results.getMinData()[i][j]);
                    }
                    else if (valueTypes[k].equals(PseAnalyzerCntl.m_valueTypes[2])) {
                        sb.append(",");
                        sb.append(results.getMaxData()[i][j]);
                    }
                    else if (valueTypes[k].equals(PseAnalyzerCntl.m_valueTypes[3])) {
                        sb.append(",");
                        sb.append(results.getAverageData()[i][j]);
                        sb.append(",");
                        sb.append(results.getMinData()[i][j]);
                        sb.append(",");
                        sb.append(results.getMaxData()[i][j]);
                    }
                    else if (valueTypes[k].equals(PseAnalyzerCntl.m_valueTypes[4])) {
                        sb.append(",");
                        sb.append(results.getAverageData()[i][j]);
                        sb.append(",");
                        sb.append(results.getAverageData()[i][j] - results.getMinData()[i][j]);
                        sb.append(",");
                        sb.append(results.getMaxData()[i][j] - results.getAverageData()[i][j]);
                    }
                }
            }
            // A value type that matches none of the five entries adds no cell, although
            // formatRecordHeader still gives it a header cell.
            sb.append(this.lineSeparator);
        }
        return sb.toString();
    }
}
