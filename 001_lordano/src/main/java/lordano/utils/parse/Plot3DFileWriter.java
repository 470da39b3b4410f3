/*
 * Writes a 3D chart's grid to a text file with a header and axis labels. writeData stores the
 * chart and lets the user keep or change the digits after the decimal point. It builds the whole
 * text in a buffer, and only then asks for the target file and hands the text to the base class
 * writer. appendHeader fetches the grid from the chart and appendGridData reuses it, so the header
 * must be built first. The precision values are static, so a custom choice carries over to later
 * exports until "Continue" resets them to 4.
 */
package lordano.utils.parse;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Category;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.ElliChartable3D;

/**
 * Exports the data of a 3D chart in a human readable text format.
 */
public class Plot3DFileWriter extends FileWriterBase {
    private static Category log = Category.getInstance("lordano.utils.Plot3DFileWriter");

    /* number of digits after the decimal point in the output */
    private static int xPrecision = 4;
    private static int yPrecision = 4;
    private static int zPrecision = 4;

    private ElliChartable3D chart; // the chart whose data are being exported
    /**
     * Export data from the chart, indexed as grid[row][column]; rows follow the X axis and columns
     * the Y axis. It is set in appendHeader.
     */
    private double[][] grid;

    /* Chart Data Export */

    /**
     * export the numerical data in the chart to a file of user choice and report error if any problem occurs during
     * that process
     *
     * @return boolean success or failure of exporting a 3d chart
     */
    public boolean writeData(ElliChartable3D r3D) {
        // Returns false when the user picks no file or when any step throws; the exception is
        // logged, not rethrown.
        chart = r3D;
        boolean bResult = true;
        StringBuffer sb = new StringBuffer();
        File file = null;
        try {
            /* initiate writing data */
            this.selectLocalAndToken();
            askPrecision();
            appendHeader(sb);
            appendGridData(sb);
            // The file is requested only after the text is built, so a failure in an earlier step
            // never prompts for a file.
            file = getFile(SIMULATION);
            if (file != null) {
                bResult = super.writeData(file, sb.toString());
            } else {
                bResult = false;
                log.warn("Export file was not selected by the user");
            }
        } catch (Exception ex) {
            bResult = false;
            log.error("Problem exporting 3D data and writing to text file", ex);
        }
        return bResult;
    }

    /**
     * Asks whether to keep the defaults. Otherwise it shows a panel with one label and one text
     * field per axis, and loops until every field holds an integer or the user cancels. Cancelling
     * or closing the dialog leaves the current precision values untouched, including earlier
     * custom ones.
     */
    private void askPrecision() {
        /* dialog handling the prompt */
        String[] opt = { "Continue", "Change Precision" };
        String[] msg = {
                "Would you like to change the precision of the output data",
                "To use default precision - select 'Continue' option" };
        int ivalue = Handler.instance().popOptionDialog(msg, "Precision option", "info", opt, opt[0]);
        // Option 0, "Continue", goes back to the default precision values.
        if (ivalue == 0) {
            xPrecision = yPrecision = zPrecision = 4;
            return; // to use default precision for the output data
        }
        // Row 0 holds the instruction label across both columns; the next three rows put the axis
        // labels in column 0.
        JPanel jp = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        jp.setLayout(gridbag);
        // FIRST ROW //
        GridBagConstraints gc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5),
                0, 0);
        String[] apr = {
                "Please select the Number of Significant Digits in data output",
                "For X,Y axis parameters and data" };
        String desc = Handler.instance().assembleHtml(apr);
        JLabel label = new JLabel(desc);
        gridbag.setConstraints(label, gc);
        jp.add(label);
        gc.gridwidth = 1;
        gc.gridy++;
        // SECOND ROW X AXIS TITLE LABEL//
        gc.gridx = 0;
        gc.anchor = GridBagConstraints.WEST;
        label = new JLabel(chart.getXAxisTitle() + "(X axis)[precision]: ");
        gridbag.setConstraints(label, gc);
        jp.add(label);
        // THIRD ROW Y AXIS TITLE LABEL//
        gc.gridy++;
        gc.gridx = 0;
        gc.anchor = GridBagConstraints.WEST;
        label = new JLabel(chart.getYAxisTitle() + "(Y axis)[precision]: ");
        gridbag.setConstraints(label, gc);
        jp.add(label);
        // The Z axis (for the data)
        gc.gridy++;
        gc.gridx = 0;
        gc.anchor = GridBagConstraints.WEST;
        label = new JLabel(chart.getZAxisTitle() + "(data)[precision]: ");
        gridbag.setConstraints(label, gc);
        jp.add(label);
        // SECOND ROW X TEXTFIELD//
        gc.gridwidth = 1;
        // Go back to row 1 so each text field sits beside its label in column 1.
        gc.gridy = 1;
        gc.gridx = 1;
        gc.anchor = GridBagConstraints.CENTER;
        String[] xplac = new String[2];
        xplac[0] = "X axis precision formating- number of digits after decimal point";
        JTextField xPrecisionField = Handler.instance()
                .createTextField(String.valueOf(xPrecision), 100, 20, xplac);
        gridbag.setConstraints(xPrecisionField, gc);
        jp.add(xPrecisionField);
        // THIRD ROW Y TEXTFIELD//
        gc.gridwidth = 1;
        gc.gridy++;
        gc.gridx = 1;
        gc.anchor = GridBagConstraints.CENTER;
        String[] yplac = {
                "Y axis precision formating- number of digits after decimal point" };
        JTextField yPrecisionField = Handler.instance()
                .createTextField(String.valueOf(yPrecision), 100, 20, yplac);
        gridbag.setConstraints(yPrecisionField, gc);
        jp.add(yPrecisionField);
        // THE DATA ITEM
        gc.gridwidth = 1;
        gc.gridy++;
        gc.gridx = 1;
        gc.anchor = GridBagConstraints.CENTER;
        String[] zplac = {
                "Data precision formating- number of digits after decimal point" };
        JTextField zPrecisionField = Handler.instance()
                .createTextField(String.valueOf(zPrecision), 100, 20, zplac);
        gridbag.setConstraints(zPrecisionField, gc);
        jp.add(zPrecisionField);
        boolean donePrompt = false;
        // The same option array is reused and relabelled for the second dialog, where index 1
        // means cancel.
        opt[0] = "Set Precision";
        opt[1] = "Cancel";
        while (!donePrompt) {
            int retval = JOptionPane.showOptionDialog(UtilsLeo.getFrame(), jp,
                    "Custom Output Precision",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE, null, opt, opt[0]);
            // cancel keeps the current precision values
            if (retval == 1 || retval == JOptionPane.CLOSED_OPTION) {
                return;
            }
            // Fields are checked in X, Y, data order, and checking stops at the first invalid one,
            // whose border is marked. The dialog is shown again until all three pass.
            donePrompt = UtilsLeo.isIntegerString(xPrecisionField.getText().trim());
            if (donePrompt == false) {
                Handler.instance().setSpecialBorder(xPrecisionField, false); // invalid
            } else {
                Handler.instance().setSpecialBorder(xPrecisionField, true); // valid
            }
            // Y axis precision
            if (donePrompt) {
                donePrompt = UtilsLeo.isIntegerString(yPrecisionField.getText()
                        .trim());
                if (donePrompt == false) {
                    Handler.instance().setSpecialBorder(yPrecisionField, false);
                } else {
                    Handler.instance().setSpecialBorder(yPrecisionField, true);
                }
            }
            // Data precision
            if (donePrompt) {
                donePrompt = UtilsLeo.isIntegerString(zPrecisionField.getText()
                        .trim());
                if (donePrompt == false) {
                    Handler.instance().setSpecialBorder(zPrecisionField, false);
                } else {
                    Handler.instance().setSpecialBorder(zPrecisionField, true);
                }
            }
        }
        // Reached only after all three fields have passed the integer check.
        xPrecision = (int) UtilsLeo.stringToDouble(xPrecisionField.getText().trim());
        yPrecision = (int) UtilsLeo.stringToDouble(yPrecisionField.getText().trim());
        zPrecision = (int) UtilsLeo.stringToDouble(zPrecisionField.getText().trim());
    }

    /**
     * Writes the tag line and three comment lines, each with an axis title and its [min,max]
     * range. It then writes a column header line that starts with TOKEN and gives the Y value of
     * each column, each value followed by TOKEN.
     */
    private void appendHeader(StringBuffer sb) {
        /* introduce file heading and comments */
        sb.append(TFC_IMAGE_TAG);
        sb.append(SEPARATOR);
        sb.append(COMMENT_TAG);
        sb.append("3D plot data export : ");
        sb.append(chart.getChartTitle());
        sb.append(SEPARATOR);
        sb.append(COMMENT_TAG).append("Rows : ").append(chart.getXAxisTitle());
        sb.append("; Range:[");
        double[] xRange = chart.getXRange();
        sb.append(UtilsLeo.formatDoubleLocale(xRange[0], xPrecision, this.m_locale));
        sb.append(',');
        sb.append(UtilsLeo.formatDoubleLocale(xRange[1], xPrecision, this.m_locale) + "]");
        sb.append(SEPARATOR);
        sb.append(COMMENT_TAG).append("Columns : ")
                .append(chart.getYAxisTitle());
        sb.append("; Range:[");
        double[] yRange = chart.getYRange();
        sb.append(UtilsLeo.formatDoubleLocale(yRange[0], yPrecision, this.m_locale));
        sb.append(',');
        sb.append(UtilsLeo.formatDoubleLocale(yRange[1], yPrecision, this.m_locale) + "]");
        sb.append(SEPARATOR);
        sb.append(COMMENT_TAG).append("Parameter Name: ")
                .append(chart.getZAxisTitle());
        sb.append("; Range:[");
        double[] zRange = chart.getZRange();
        sb.append(UtilsLeo.formatDoubleLocale(zRange[0], zPrecision, this.m_locale));
        sb.append(',');
        sb.append(UtilsLeo.formatDoubleLocale(zRange[1], zPrecision, this.m_locale) + "]");
        sb.append(SEPARATOR);
        sb.append(" x / y: ");
        yRange = chart.getYRange();
        grid = chart.getExportData();
        // Column labels are evenly spaced across the Y range: for range [0,10] and 5 columns,
        // ydelta is 2.5 and the labels are 0, 2.5, 5, 7.5 and 10.
        double ydelta = (yRange[1] - yRange[0]) / (grid[0].length - 1);
        sb.append(TOKEN);
        for (int col = 0; col < grid[0].length; col++) {
            sb.append(UtilsLeo.formatDoubleLocale(yRange[0] + ydelta * col, yPrecision, this.m_locale));
            sb.append(TOKEN);
        }
        sb.append(SEPARATOR);
        return;
    }

    /**
     * Writes one line per grid row: the row's X value, then every Z value in that row, each
     * followed by TOKEN.
     */
    private void appendGridData(StringBuffer sb) {
        double[] xRange = chart.getXRange();
        // Row labels use the same even spacing over the X range: for range [1,3] and 3 rows,
        // xdelta is 1, giving labels 1, 2 and 3.
        double xdelta = (xRange[1] - xRange[0]) / (grid.length - 1);
        for (int row = 0; row < grid.length; row++) {
            sb.append(UtilsLeo.formatDoubleLocale(xRange[0] + xdelta * row, xPrecision, this.m_locale));

            sb.append(TOKEN);
            for (int col = 0; col < grid[0].length; col++) {
                // Cell values use zPrecision, while the row and column labels use xPrecision and
                // yPrecision.
                sb.append(UtilsLeo.formatDoubleLocale(grid[row][col], zPrecision, this.m_locale));
                sb.append(TOKEN);
            }
            sb.append(SEPARATOR);
        }
        return;
    }
}
