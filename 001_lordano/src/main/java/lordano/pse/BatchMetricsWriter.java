package lordano.pse;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Category;

/**
 * Collects the metrics of the recipes of one PSE batch in simulation/batch/BatchMetrics.csv under
 * the working directory: per recipe a "Recipe:" line, the column names and one line per metrics
 * row. The file is started anew by the first recipe of a writer.
 */
public class BatchMetricsWriter
{
    static Category log = Category.getInstance(BatchMetricsWriter.class.getName());

    private PrintWriter m_writer;

    private File getFile() {
        return new File(System.getProperty("user.dir") + File.separator + "simulation"
                + File.separator + "batch" + File.separator + "BatchMetrics.csv");
    }

    public void appendToFile(String recipe, MetricResultsTableModel model) {
        try {
            if (m_writer == null) {
                File file = getFile();
                file.getParentFile().mkdirs();
                m_writer = new PrintWriter(new FileWriter(file, false));
            }
        } catch (IOException ex) {
            log.error("Cannot open the batch metrics file", ex);
            return;
        }
        m_writer.println("Recipe: " + recipe);
        m_writer.println(model.getColumnName(0) + "," + model.getColumnName(1));
        for (int i = 0; i < model.getRowCount(); i++)
            m_writer.println(model.getValueAt(i, 0) + "," + model.getValueAt(i, 1));
        m_writer.println();
        m_writer.flush();
    }

    public void closeFile() {
        if (m_writer != null)
            m_writer.close();
        m_writer = null;
    }
}
