/*
 * Shared base for writers of delimited ASCII files. It holds the delimiter in TOKEN and a locale,
 * lets the user choose both through dialogs, asks for a target file in a directory remembered per
 * output type, and writes a string to it. getFile fixes the chosen name's extension from the
 * current TOKEN, so the delimiter must be chosen before the file for the extension to match.
 */
package lordano.utils.parse;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Category;

import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * <p>Parent class for file writers (ASCII files)</p>
 *
 *
 */

public class FileWriterBase {

  private static Category logger = Category.getInstance("lordano.utils.parse.FileWriterBase");


  public static final String SEPARATOR = System.getProperty("line.separator");
  public static final String SPACE = "   ";
  public static final String COMMA = ",  ";

  protected char COMMENT_TAG = '#';

  /**
   * TOKEN defaults to SPACE, while TOKENM stays null until setToken runs.
   */
  protected String TOKEN = SPACE;
  protected String TOKENM;
  public static String TFC_TAG = "TFC_DATA";
  public static String TFC_IMAGE_TAG = "TFC_IMAGE_DATA";
  public static String TFC_PARAM_MAT_TAG =
      "TFC_PARAM_MATERIAL";

  /**
   * Type codes for getFile, selecting the starting directory and the cache key that remembers the
   * chosen one.
   */
  public static int MEASUREMENT = 0;
  public static int BATCH_MEASUREMENT = 1;
  public static int IMAGE_CALCULATION = 2;
  public static int SIMULATION = 3;

  private File lastFile;

  /**
   * Static, so setLocale on any instance changes the locale for all writers.
   */
  protected  static Locale m_locale = Locale.US;

  public FileWriterBase() {
  }

  public void setLocale(Locale locale){
    m_locale = locale;
  }

  public void setToken(final String token){
    TOKEN = token;
    // TOKENM is the token minus its last two characters: SPACE gives a single space and COMMA
    // gives ",". A token shorter than two characters throws StringIndexOutOfBoundsException.
    TOKENM = TOKEN.substring(0, TOKEN.length() - 2);
  }

  /**
   * asks the user to choose the delimiter of the text file
   */
  protected void selectSeparatorToken(){

    String[] options = {" CVS (Excel) format Text", "Tabbed  text)"};
    String[] message = {"Please select the text file format option"};
    String selected = Handler.instance().popInputSelectDialog(message,
                                                       "Select text file format",
                                                       options, options[1]);

    // Any choice other than the tabbed option selects COMMA.
    if (selected.equals(options[1])) {
      setToken(SPACE);
    }
    else {
      setToken(COMMA);
    }

  }

  /**
   * asks the user for the delimiter and the locale used to format the text
   */
  protected void selectLocalAndToken() {

    String[] options = {" CVS (Excel) format Text", "Tabbed  text"};
    JPanel inputPanel = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    inputPanel.setLayout(gridbag);
    GridBagConstraints c = new GridBagConstraints();

    //===============PRIMARY PANEL STARTS=================================

    c.gridwidth = 2;
    c.gridheight = 2;
   c.anchor = GridBagConstraints.CENTER;
    c.gridx = 0;
    c.gridy = 0;
    c.weighty = 1.0; //request any extra vertical space
    c.fill = GridBagConstraints.BOTH;

     String[] pmInf01 = {
                        "Please select the text file delimiter type and locale",
                        "Locale defines formating of the data e.g. decimal point or comma, etc."
                        };
    JLabel infoLabel01 = new JLabel(Handler.instance().assembleHtml(pmInf01));
    gridbag.setConstraints(infoLabel01, c);
    inputPanel.add(infoLabel01);


     c.gridheight = 1;
     c.gridwidth = 1;
     c.gridy = 2;
     c.gridx = 0;
     c.anchor = GridBagConstraints.WEST;
    JLabel localeLabel = new JLabel("Locale: ");
    gridbag.setConstraints(localeLabel, c);
    inputPanel.add(localeLabel);

    c.gridy = 3;
    c.gridx = 0;
    c.anchor = GridBagConstraints.WEST;
    JLabel delimLabel = new JLabel("Delimiter: ");
    gridbag.setConstraints(delimLabel, c);
    inputPanel.add(delimLabel);

    String[] tipText = {"Locale for text formatting"};
    c.gridy = 2;
    c.gridx = 1;
    c.anchor = GridBagConstraints.CENTER;

    Locale[] locales = Constants.LOCALES;
    String[] localesNames = new String[locales.length];
    // Each locale is shown by its name in its own language, and the current m_locale is found
    // again by that same name to preselect it.
    for (int i = 0; i < localesNames.length; i++) {localesNames[i] = locales[i].getDisplayName(locales[i]);}

    JComboBox localesBox =  Handler.instance().
       createComboBox(120, 25, tipText);
   DefaultComboBoxModel localesModel = new DefaultComboBoxModel(localesNames);
   localesBox.setModel(localesModel);

   String localeName = m_locale.getDisplayName(m_locale);
   logger.info("US locale name: "+localeName);
   int localeIndex = UtilsLeo.containString(localesNames, localeName);
   logger.info("Index of locale: "+localeIndex);

   localesBox.setSelectedIndex(localeIndex);
   gridbag.setConstraints(localesBox, c);
   inputPanel.add(localesBox);



    tipText[0] = "Delimeter for text formatting";
    c.gridy = 3;
    c.gridx = 1;
    c.anchor = GridBagConstraints.CENTER;
    JComboBox delimBox =  Handler.instance().
           createComboBox(120, 25, tipText);
    DefaultComboBoxModel delimModel = new DefaultComboBoxModel(options);
    delimModel.setSelectedItem(options[1]);
    delimBox.setModel(delimModel);
    gridbag.setConstraints(delimBox, c);
    inputPanel.add(delimBox);


    // The dialog only displays the panel, and both selections are read after it closes, however it
    // was dismissed. The first delimiter option maps to COMMA and the second to SPACE. The locale
    // is taken from Constants.LOCALES at the selected position, which lines up because the names
    // were built in that order.
    JOptionPane.showMessageDialog(UtilsLeo.
                                  getFrame(), inputPanel,
                                  "Output format options",
                                  JOptionPane.INFORMATION_MESSAGE);

    //select delimiter
    if (delimModel.getIndexOf(delimModel.getSelectedItem()) == 0) {
      setToken(COMMA);
    }
    else {
      setToken(SPACE);
    }
    //select locale
    setLocale(locales[localesModel.getIndexOf(localesModel.getSelectedItem())]);
  }


  /**
   * getFileName
   * check if  file extension is compatible with choice of delimeters
   * if not, replace the current name extension by the proper one
   * @param initalName String
   * @return String
   */
  protected String getFileName(final String initalName){

    String resultName = initalName;

    // && binds tighter than ||, so the name changes only when its ending does not fit the current
    // token, and a token other than SPACE or COMMA leaves it as is. With SPACE, "run.txt" becomes
    // "run.dat", "run" becomes "run.dat", and "scan.DAT" is kept.
    if (TOKEN.equals(SPACE) && !initalName.endsWith("dat") &&
            !initalName.endsWith("DAT") ||
        TOKEN.equals(COMMA) && !initalName.endsWith("csv") &&
            !initalName.endsWith("CSV")) {

      //strip the current extension
        if (initalName.indexOf(".") != -1) {
          // Cuts at the first dot, so "data.v2.txt" becomes "data" before the new extension is
          // added.
          resultName = initalName.substring(0, initalName.indexOf('.'));
        }

        if (TOKEN.equals(SPACE)) {
          resultName += ".dat";
        }
        else {
          if (TOKEN.equals(COMMA)) {
            resultName += ".csv";
          }
        }

     }

   return resultName;
  }


  protected File getFile(int type) {

    String cacheDirName = null;
    String windowName = "Saving Measurement Results To ASCII";
    Cache cache = CacheMgr.instance().getCurrentCache();

    // Each type picks its starting directory. SIMULATION falls back to a "simulation" folder under
    // the working directory when the cache has no res_dir.
    if (type == MEASUREMENT) {
      cacheDirName = Constants.getMesDirectory();
    } else if (type == BATCH_MEASUREMENT) {
      cacheDirName = Constants.getBatchMesDirectory();
    } else if (type == IMAGE_CALCULATION) {
      cacheDirName = Constants.getImageDataExportDir();
    } else if (type == SIMULATION) {

      String simResDir_ = (String) cache.getRecord(Cache.DIRECTORY, "res_dir");
      if (simResDir_ == null) {
        simResDir_ = System.getProperty("user.dir") +
                     File.separator + "simulation" + File.separator;

      }
      cacheDirName = simResDir_ + "Results";
      windowName ="SavingSimulationResultsToASCII";

    }
    File cacheDir = new File(cacheDirName);
    // mkdir creates only the last path level, so the directory is not created if its parent is
    // missing.
    if (!cacheDir.exists()) {
      cacheDir.mkdir();
    }

    if (type != SIMULATION) {
      // Non-simulation types suggest the name "MeasurementExport" inside the directory; SIMULATION
      // suggests "Results" inside its result directory.
      cacheDirName += File.separator + "MeasurementExport";
    }

    File cacheFile = new File(cacheDirName);

    lastFile = Handler.instance().saveFile(cacheFile.getParent(), windowName, cacheFile.getName());
    // A cancelled dialog returns null and leaves lastFile null, so getLastUsedFile also returns
    // null.
    if (lastFile == null)  {
      return null;
    }

    if (type == MEASUREMENT) {
      cache.addCacheRecord(Cache.DIRECTORY, "mes_dir", lastFile.getParent());
    } else if (type == BATCH_MEASUREMENT) {
      cache.addCacheRecord(Cache.DIRECTORY, "batch_mes_dir", lastFile.getParent());
    } else if (type == IMAGE_CALCULATION) {
      cache.addCacheRecord(Cache.DIRECTORY, "image_export",
          lastFile.getParent());
    }
    else if (type == SIMULATION) {
      // res_dir is stored with a trailing separator because the SIMULATION branch above appends
      // "Results" directly to the cached value.
      cache.addCacheRecord(Cache.DIRECTORY, "res_dir",
        lastFile.getParent() + File.separator);

          }

      // The chosen directory is cached before the extension is normalised, and lastFile is then
      // replaced by the file with the adjusted name.
      String fileName_ = lastFile.getName();
      String fileLoc_ = lastFile.getParent();
     // if not matching name extension, then just add the proper extension to
     //the current name

     fileName_ = getFileName(fileName_);
     //instantiate the new lastfile
     lastFile = new File(fileLoc_, fileName_);

     return lastFile;
  }

  public File getLastUsedFile() {
    return lastFile;
  }

  protected boolean writeData(File aFile, String aText) {

    boolean result = false;
    FileWriter fileWriter = null;
    try {
      // Opens with append false, so existing content is replaced. The method returns true only
      // when write, flush and close all succeed; any exception is logged and reported as false.
      fileWriter = new FileWriter(aFile.getPath(), false);
      fileWriter.write(aText);
      //make sure the data gets out
      fileWriter.flush();
      fileWriter.close();
      result = true;
    }
    catch (Exception e) {
      logger.error("Problem writing out  data", e);
      result = false;
    }
    finally {
      try {
        // This second close covers the path where an exception skipped the first one, and an
        // IOException from it is ignored.
        if (fileWriter != null)
          fileWriter.close();
      }
      catch (IOException ioex) {}
    }
    return result;

  }

}
