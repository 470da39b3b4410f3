/*
 * Writes batch calculation results to a text table in a file the user picks, either comma
 * separated or space aligned. writeData gets the file and delimiter through chooseOutputFile and
 * builds the whole text in memory with buildResultRows. It appends a statistics summary when
 * setStatisticsData was called, then writes everything in one go. Rows and summary share the
 * columnWidths array, which writeColumnHeader resets for each group and appendPadded widens as
 * longer cells appear, so later padding follows earlier cells. setBreakLines must be called before
 * writeData, and any earlier delimiter setting is replaced by the user's choice in
 * chooseOutputFile.
 */
package lordano.utils.parse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Math.Parameter;
import lordano.core.Math.ParameterStatistics;
import lordano.core.Math.Statistics;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class BatchDataFileWriter 
{
  public static final int CSV = 0;
  public static final int SPACE_SEPARATED = 1;
  public static final String[] DelimiterLabel = new String[]
                     {"CSV", "SPACE_SEPARATED"};
		     
  private static Category logger = Category.getInstance("lordano.utils.BatchDataFileWriter");
  
  /**
   * Row titles of the summary, in the order appendStatistic's statisticsIdx expects: 0 mean, 1
   * min, 2 max, 3 standard deviation, 4 deviation over mean.
   */
  private static String[] statisticsLabels = new String[]{"Average: ", "Min:     ", "Max:     ", "S.D.:    ", "S.D.% :  "};
  /**
   * Separator for space-separated output; its length also bounds how far appendPadded may shorten
   * it.
   */
  private static String padding = "       ";
  /**
   * CSV separator: a comma followed by spaces, so the file also reads as aligned text.
   */
  private static String csvSeparator = ",       ";
	  
  /**
   * Maps parameter name stems to their statistics; it stays null until setStatisticsData, and only
   * then is the summary written.
   */
  HashMap statisticsByName;
  /**
   * A Vector of groups, each a Vector of Statistics.Record; every group gets its own header block.
   */
  Vector results;

  private String separator;
  private String fileExtension;
  private String lineSeparator = System.getProperty("line.separator");
  /**
   * Current display width of each column: index 0 is the measurement name, then value and CI
   * columns alternate per parameter.
   */
  private int[] columnWidths;
  private int delimiterType;
  /**
   * Number of records between double blank lines; -1 disables the breaks.
   */
  private int breakInterval;
					
  public BatchDataFileWriter(Vector results) 
  {
    this.results = results;
    breakInterval = -1;
    separator = csvSeparator;
    delimiterType = CSV;
    fileExtension= "csv";
  }
  /**
   * Keys are the parameter name up to its last '_', e.g. "Thickness_1" becomes "Thickness". A
   * later entry with the same stem replaces the earlier one, and a name without '_' makes
   * substring throw.
   */
  public void setStatisticsData(Vector stats)
  {
     ParameterStatistics paramStats;
     String name;
     statisticsByName = new HashMap(stats.size());
     for (Iterator itr = stats.iterator(); itr.hasNext();)
     {
          paramStats = (ParameterStatistics) itr.next();
          name = paramStats.paramName.substring(0, paramStats.paramName.lastIndexOf("_"));
          statisticsByName.put(name, paramStats);
     }
  }
  /**
   * Any value other than CSV selects space-separated output with the .dat extension.
   */
  public void setDelimiterType(int delimiterType)
  {             
     if (delimiterType == CSV)
     {
         fileExtension = "csv";
         separator = csvSeparator;
     }
     else
     {
         fileExtension = "dat";
         separator = padding;
     }                  
     this.delimiterType = delimiterType;
  }
  /**
   * Zero disables breaks, and a negative value also writes none, since buildResultRows only breaks
   * on a positive interval.
   */
  public void setBreakLines(int numBreakLines)
  {               
      if (numBreakLines == 0)
          breakInterval = -1;
      else
          breakInterval = numBreakLines;        
  }       
  /**
   * Creates a results folder under the working directory, offers BatchResults there as the default
   * name, and returns null if the save dialog is cancelled. The delimiter dialog's index goes
   * straight to setDelimiterType, so any index other than 0 gives space-separated output.
   */
  private File chooseOutputFile()
  {
        String fileName = System.getProperty("user.dir")+File.separator+"results"+File.separator;
        
        File resultsDir = new File(fileName);
        if ( !resultsDir.exists() )
            resultsDir.mkdir();
            
        fileName += "BatchResults";
        File nameTempl = new File(fileName);
        File file = Handler.instance().saveFile(nameTempl.getParent(), "Saving Batch Calculation Results", 
						nameTempl.getName());
        if (file == null)
            return null;
        int selIndex = Handler.instance().popOptionDialog(new String[]{"Please select the type of data file for export",
							           "Consider that CSV - is easily imported in Excel",
							           "While space separated file is more readable"}, 
						   "Export file type selection",  "info", 
						   DelimiterLabel, DelimiterLabel[0]);       
	setDelimiterType(selIndex);
			    
	String fileNm = file.getName();
	String folder = file.getParent();
			    
        // A name lacking the chosen extension in lower or upper case loses everything from its
        // first '.', e.g. "run.v2.txt" becomes "run.csv" for CSV output.
        if (  !(fileNm.endsWith(fileExtension) || fileNm.endsWith(fileExtension.toUpperCase()))  )
        {
	    String prefix;
	    if ( fileNm.indexOf(".") != -1)
                prefix = fileNm.substring(0, fileNm.indexOf("."));
            else
                prefix = fileNm;
            file = new File(folder, prefix +"."+fileExtension );
	}
        return file;
  }

  /** write the Data  
    * @return true if outputFile outputs data
  */                       
  public boolean writeData()
  {
      
      File outputFile = chooseOutputFile();
      if (outputFile == null)
         return false;       
      
      // Without a prior setStatisticsData call, the file ends with the result rows.
      String output  = buildResultRows();      
      if (statisticsByName != null)
        output += buildStatisticsSummary(new StringBuffer());  

      
      FileWriter aFileWriter = null;
      try 
      {
          // false makes the writer overwrite the file instead of appending to it.
          aFileWriter = new FileWriter(outputFile.getPath(), false);
          aFileWriter.write(output, 0, output.length());
          aFileWriter.flush();
          aFileWriter.close();
      } 
      catch (FileNotFoundException fnfEx) 
      {
          logger.error("Thrown NOtFoundException Exception", fnfEx);
          return false;
      } 
      catch (SecurityException secEx) 
      {
          logger.error("Security Exception", secEx);
          return false;
      } 
      catch (IOException ioEx) 
      {
          logger.error("Other Exception", ioEx);
          return false;
      }        
      finally
      {
          if (aFileWriter != null)
          {
              try
              {
                  aFileWriter.close();
              }
              catch (IOException ioEx)
              {
                  logger.error("Other Exception", ioEx);
              }
          }
      }
      return true;
  }
  /**
   * Comment lines start with '#'; the creation line records the current user name and local time.
   */
  private void writeFileHeader(StringBuffer output)
  {                     
      output.append("#  TFCompanion software ver.");
      output.append("3.1");
      output.append(", Example Labs, Inc. http://www.labs.example");
      output.append(lineSeparator);

      output.append("#  File Created by: ");
      output.append(System.getProperty("user.name"));
      output.append(". Date:  ");
      output.append( new Date().toLocaleString() );
      output.append(lineSeparator);

      output.append("#  Results of the batch run calculations are displayed below");
      output.append(lineSeparator);
      output.append("#  Each row corresponds to one measurement. There are two columns ");
      output.append(lineSeparator);
      output.append("#  For each calculated parameter \u2013 one column is calculated value of the parameter, ");
      output.append(lineSeparator);
      output.append("#  The second column is +-Confidence interval ");
      output.append(lineSeparator);
      output.append("#  Number of columns = 2*number of calculated parameters + 1");
      output.append(lineSeparator);
      output.append("#  Column1 \u2013 Measurement name (sequenceNumber_batch file name)");
      output.append(lineSeparator);
      output.append("#  Results statistics \u2013 average, min/max range and  s.d. are displayed");
      output.append(lineSeparator);
      output.append("#  At the bottom for each parameter column ");
      output.append(lineSeparator);
  }
  private void writeColumnHeader(StringBuffer output, Statistics.Record record)
  {             
      writeFileHeader(output);                        
      // Widths restart from the header titles for each group: one measurement column plus a value
      // and a CI column per parameter, e.g. three parameters give seven columns.
      this.columnWidths = new int[1+2*record.m_param.size()];        
      output.append("Measurement");
      columnWidths[0] = "Measurement".length();
      
      String paramName, ciTitle = "[+-] CI"; 
      int idx = 1;
      for (Iterator itr = record.m_param.iterator(); itr.hasNext();)
      {
          output.append(separator);
          paramName = ((Parameter)itr.next()).getName();
          // Names containing "Thickness" get "[A]" appended, and that longer title sets the
          // column's starting width.
          if ( paramName.indexOf("Thickness") != -1)
                paramName += "[A]";
          
          output.append(paramName);
          columnWidths[idx] = paramName.length();
          idx++;
          output.append(separator);
          output.append(ciTitle);
          columnWidths[idx] = ciTitle.length();
          idx++;
      }
      output.append(lineSeparator);
      output.append(lineSeparator);
  }
  private String spaces(int num)
  {
        char[] chars = new char[num]; 
        for (int i=0; i<num; i++)
            chars[i] = ' ';
        return new String(chars);       
  }
  /**
   * Writes what follows a cell already in output: padding up to the column width, then the
   * separator. A cell shorter than the width gets the missing spaces and the full separator. A
   * cell longer by less than the separator length trims the separator by the excess, so the next
   * column still lines up. Anything longer widens the column for later rows and adds the full
   * separator. With the 8-character CSV separator and width 11, a 14-character cell is followed by
   * the separator's first 5 characters.
   */
  private void appendPadded(StringBuffer output, int columnIdx, String str)
  {
         int diff;
         
         if ( (diff=str.length()-columnWidths[columnIdx]) > 0)
         {
              if ( diff < separator.length() )
              {
                     output.append( separator.substring(0, separator.length()-diff) );
                     return;
              }
              else
                  columnWidths[columnIdx] = str.length();
         }
         else
            output.append( spaces(Math.abs(diff)) );
         output.append(separator);
   }
  /**
   * Each group starts with a fresh header built from its first record, so the file header and
   * column titles repeat per group. rowsWritten counts across groups, so breaks fall every
   * breakInterval records overall.
   */
  private String buildResultRows()
   {
      StringBuffer output = new StringBuffer();
      int size = results.size();
      int rowsWritten = 0;

      Vector row;
      Statistics.Record record;
      Parameter param;
      boolean writeHeader=true;
      for (int i=0; i<size; i++)
      {
         row = (Vector) results.get(i);
         writeHeader = true;

         for (Iterator itr = row.iterator(); itr.hasNext();)
         {
             record = (Statistics.Record) itr.next();

             if (writeHeader)
             {
                 writeColumnHeader(output, record);
                 writeHeader = false;
             }
             int columnIdx = 0;

             output.append(record.m_measName);
             appendPadded(output, columnIdx, record.m_measName);
             columnIdx++;

             for (Iterator insideItr = record.m_param.iterator(); insideItr.hasNext();)
             {
                 param = (Parameter) insideItr.next();
                 output.append(param.getDisplayValue());
                 appendPadded(output, columnIdx, param.getDisplayValue());
                 columnIdx++;

                 output.append(param.getDisplayCI());
                 appendPadded(output, columnIdx, param.getDisplayCI());
                 columnIdx++;
             }
             output.append(lineSeparator);
             rowsWritten++;

             if ( breakInterval > 0 && (rowsWritten%breakInterval) == 0)
            {
                 output.append(lineSeparator);
                 output.append(lineSeparator);
             }             
         }
     }
     output.append(lineSeparator);
     output.append(lineSeparator);
    
     return output.toString();
   }        
   /**
    * Column 0 holds the label, so parameters start at column 1. Each parameter takes the chosen
    * statistic in its value column and blank padding in its CI column.
    */
   private void appendStatistic(StringBuffer output, Vector parameters, int statisticsIdx)
   {
        String paramName;
        ParameterStatistics stats;
        Parameter param;        
        String value = "";
        int columnIdx = 1;

        // Statistics are looked up by the full parameter name, which must equal the stem stored by
        // setStatisticsData. Parameters without statistics get blank value and CI
        // columns.
        for (Iterator itr=parameters.iterator(); itr.hasNext();)
        {
            param = (Parameter) itr.next();
            paramName = param.getName();
            stats = (ParameterStatistics) statisticsByName.get(paramName);
            if (stats == null)
            {
                appendPadded(output, columnIdx++, "");
                appendPadded(output, columnIdx++, "");
                continue;
            }

            switch (statisticsIdx)
            {
                case 0:
                        value = UtilsLeo.trimDoubleToString(stats.mean, 3);
                        output.append(value);
                        appendPadded(output, columnIdx, value);
                        columnIdx++;
                      break;
                case 1:
                        value = UtilsLeo.trimDoubleToString(stats.minValue, 3);
                        output.append(value);
                        appendPadded(output, columnIdx, value);
                        columnIdx++;
                      break;
                case 2:
                        value = UtilsLeo.trimDoubleToString(stats.maxValue, 3);
                        output.append(value);
                        appendPadded(output, columnIdx, value);
                        columnIdx++;
                      break;
              case 3:
                        value = UtilsLeo.trimDoubleToString(stats.std, 3);
                        output.append(value);
                        appendPadded(output, columnIdx, value);
                        columnIdx++;
                      break;
              case 4:                        
                      // A zero mean prints "infinity" instead of dividing; otherwise the ratio
                      // std/mean is printed, e.g. 0.5 over 10 gives 0.05.
                      if ( stats.mean == 0)
                      {             
                        value ="infinity";
                        output.append(value);
                        appendPadded(output, columnIdx, value);
                        columnIdx++;
                      }
                      else
                      {
                        value = UtilsLeo.trimDoubleToString(stats.std/stats.mean, 3);
                        output.append(value);
                        appendPadded(output, columnIdx, value);
                        columnIdx++;
                      }
                      break;
            }
            // The blank CI column keeps the summary aligned with the value/CI layout of the rows.
            appendPadded(output, columnIdx, "");
            columnIdx++;
        }

   }
   /**
    * The column layout comes from the first record of the first group, so results must hold at
    * least one record. Each of the five labels becomes one line.
    */
   private String buildStatisticsSummary(StringBuffer output)
   {
       Vector parameters = ((Statistics.Record) ((Vector)results.get(0)).get(0)).m_param;
       for (int i=0; i<statisticsLabels.length; i++)
       {
           output.append(statisticsLabels[i]);
           appendPadded(output, 0, statisticsLabels[i]);
           appendStatistic(output, parameters, i);
           output.append(lineSeparator);
       }                   
       return output.toString();
   }   
   
}
