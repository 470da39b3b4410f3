package lordano.utils.parse;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Exports one calculation result as a text table. It writes a header, then one block of rows per
 * measured unit type pairing measured with calculated values, then the filmstack parameters and
 * the goodness of fit.
 */
public class CalculationDataFileWriter extends CalculationDataExportImport{
	private static Category logger = Category.getInstance(
		"lordano.utils.CalculationDataFileWriter");
	/** Holds value of parameters*/
	Collection parameters;
	/** Holds value of chiSquare*/
	double chiSquare;
	/** Holds value of filmstackDisplay */
	String filmstackDisplay;

  private String delimiter; //either space or comma
  private String fileExtension;

  /**
   * Target widths of the four columns. Each cell is padded with spaces after its delimiter up to
   * this width, and a value longer than its width gets no padding.
   */
  private int[] columnWidths={20,20,25,25};
	private int breakLines;
	private String baseName;
	/** Set when writeData returns false because the choice of the file was cancelled. */
	private boolean cancelled;

  private static String spaceSeparator="       "; //gap is required
  private static String commaSeparator=",   ";

  //following fields are used for Precision dialog
	/** Holds the sign digits value for calculated and measured data, (Tabulated Data)*/

	public static int m_signData=-1;
	/** Holds the sign digits value for calculated and displayed parameters*/
	public static int m_signParam=-1;


	/** Creates a new instance of CalculationDataFileWriter
   * @param measData -list of mesured wavelength points
   * @param calcData -list of calculated wavelength points
   * @param parameters -list of all parametrs including FilmType&Thr.Params.
   * @param chiSquare -goodness of fit
   * @param filmstack -calculated film stack
   */
	public CalculationDataFileWriter(Collection measData, Collection calcData, Collection parameters, double chiSquare, FilmStack filmstack) {
    this.parameters = parameters;
    breakLines=-1;		//never break lines

    //set default delimiter type
    delimiter=commaSeparator;
    // m_delimiterType is kept in step with delimiter, where 0 means comma-separated CSV.
    m_delimiterType=0;
    fileExtension="csv";


		//group measured by unit type
    this.groupNames=new ArrayList();
    this.groupedPoints=new HashMap();
    // Measured points must be grouped first, since only the "_mes" pass adds unit names to
    // groupNames. A unit found only in calculated data is never written.
    groupPoints(measData, "_mes");
    groupPoints(calcData, "_calc");

    //the square root of the given chi-square is stored
    this.chiSquare = Math.sqrt(chiSquare);

    initFilmstack(filmstack);

	}

	/**
	 * Creates a new instance of CalculationDataFileWriter
   * @param calcResSet - ResultsSet created after calculation. .
   */
  public CalculationDataFileWriter(Cache.ResultsSet calcResSet) {
		//MeasuredData may contain several ElliSpectrums with different angles,
		//will go on all of them, and group things up
	  int i;

    // At least one measured spectrum is required, and the base file name comes from the first one
    // only.
    ElliSpectrum mesSpectrum[]= calcResSet.getMeasdata();

		//get base name for data file name
    baseName = (String) mesSpectrum[0].getAttributes().getValue(6);


    //get array with all unique measured points
		ArrayList measData = new ArrayList();
		// Points of all spectra go into one list, so each unit type forms a single block across
		// all angles.
		for(i = 0; i < mesSpectrum.length; i++){
			measData.addAll(mesSpectrum[i].getData());
		}

    breakLines=-1;		//never break lines

    //set default delimiter type
    delimiter=commaSeparator;
    m_delimiterType=0;
    fileExtension="csv";


		//group measured by unit type
    this.groupNames=new ArrayList();
    this.groupedPoints=new HashMap();

		// Measured before calculated, for the same reason as in the other constructor.
		groupPoints(measData, "_mes");
		groupPoints(calcResSet.getModelData(), "_calc");

		//get parameters and store them here
		parameters = calcResSet.getParameters();

		//the square root of the results set chi-square is stored
    this.chiSquare = Math.sqrt(calcResSet.getChi());

    initFilmstack(calcResSet.getFilmstack());
	}

	/**
	 * The filmstack is rendered once here, so the parameter section prints this string rather than
	 * the stack.
	 */
	private void initFilmstack(FilmStack filmstack){
		FilmstackScriptParser parser = new FilmstackScriptParser();
    parser.setFilmstack(filmstack);
    filmstackDisplay = parser.getDisplayString();
  }

	/** Groups the points by unit label, keyed by the label followed by the given suffix;
	 * the unit labels of the measured points are collected in groupNames*/
  private void groupPoints(Collection points, String suffix){

 	  ArrayList list = null;
 	  String unit;

 	  // Keys are the unit label plus the suffix. Measured and calculated points of one unit
 	  // therefore sit in two parallel lists, and their entries are paired by index when written.
 	  for(ElliPt point : (Collection<ElliPt>) points){
  	 	unit = ElliPt.Label[point.getUnit()];
  	 	list = (ArrayList) groupedPoints.get(unit + suffix);

  	 	if (list == null) {
  	 		list = new ArrayList();
  	 		groupedPoints.put(unit + suffix, list);

  	 		// Only measured groups register a name, so groupNames holds each measured unit once,
  	 		// in order of first appearance.
  	 		if(suffix.equals("_mes")) {
  	 			groupNames.add(unit);
  	 		}
  	 	}

  	 	// Input order is kept within a group; writePoints pairs the i-th measured point with the
  	 	// i-th calculated one.
  	 	list.add(point);
  	}
  }

  /** Set the type of file: CSV (comma separated) or DAT (space separated)*/
	public void setDelimiterType(int index){
		// Index 0 selects CSV; any other value selects the space-separated DAT format.
		if(index ==0){
			fileExtension="csv";
			delimiter=commaSeparator;

		}
		else{
			fileExtension="dat";
			delimiter=spaceSeparator;
		}

		m_delimiterType=index;
	}

	/** Set the number of data points, after which to break the lines*/
	public void setBreakLines(int num){
		// Zero is mapped to -1, the value that means lines are never broken.
		if(num==0) breakLines=-1;
		else breakLines=num;
 	}

  /**
   * Keeps names ending with the current extension, matched case-sensitively. File.list returns
   * null for a missing directory, so chooseOutputFile creates it first.
   */
  private String[] listResultFiles(String tfcResultsDir) {
    File resultsDir = new File(tfcResultsDir);
    String resultFiles[] = resultsDir.list(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        boolean result = false;
        if (name.endsWith(fileExtension))
          result = true;
        return result;
      }
    });

    return resultFiles;
  }

  /**
   * Returns path if it is free. Otherwise it returns the first baseName-N name, N counting from 1,
   * not already listed in the directory. Example: with "Run.csv" and "Run-1.csv" present, the
   * result is "Run-2.csv".
   */
  private File uniqueFile(String tfcResultsDir,String path) {

    File result = new File(path);
    if (result.exists()) {
			String resultFiles[] = listResultFiles(tfcResultsDir);
      boolean unique = false;
      int fileCount = 0;
			String fileName=baseName + "." + fileExtension;
			String dirs=tfcResultsDir+File.separator;

			while (!unique) {
        fileCount++;
        fileName = baseName+"-" + String.valueOf(fileCount) + "." + fileExtension;
        unique = true;
        for (int i = 0; i < resultFiles.length; i++) {
          if (resultFiles[i].equals(fileName)) {
            unique = false;
            break;
          }
        }
      }
			result=new File(dirs+fileName);
    }
    return result;
  }

	private File chooseOutputFile() {

  	// The last used directory is remembered in the cache. Without it, a results folder under the
  	// working directory is used.
  	String tfcResultsDir = (String)CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY,
                                                      "calc_results_dir");
    if (tfcResultsDir == null) {
   		tfcResultsDir = System.getProperty("user.dir") + File.separator + "results";
    }
    File tfcResultsDirFile = new File(tfcResultsDir);
    // Created so the directory listing in uniqueFile returns an array.
    if (!tfcResultsDirFile.exists()) tfcResultsDirFile.mkdir();

  	if (StringUtils.isBlank(baseName))
      baseName = "CalcResults";

    File result = uniqueFile(tfcResultsDir,tfcResultsDir + File.separator +	baseName + "." + fileExtension);

		String dialogTitle = "Saving Calculation Results";
		// In headless mode the proposed unique file is used as is, with the delimiter type already
		// set and no dialogs.
		if(!Handler.instance().isHeadlessMode()){

 		  File outFile= Handler.instance().saveFile(result.getParent(), dialogTitle, result.getName());
  		if(outFile==null) return null; //cancel button was pressed
      //query user to select appropriate FileType

			String options[]={"Please select the type of data file for export","Consider that CSV - is easily imported in Excel","While space separated file is more readable"};
 			int selIndex=Handler.instance().popOptionDialog(options, "Export file type selection","info",
                                  	DelimiterLabel,DelimiterLabel[0]);
			// The file type is chosen after the file name, so the extension is reconciled below.
			setDelimiterType(selIndex);
			result=outFile;
		}

		String fName=result.getName();
	  String fPath=result.getParent();

		// The extension is accepted in lower or upper case. Otherwise everything from the first
		// dot on is replaced, e.g. "run.v2.txt" becomes "run.csv".
		if(!fName.endsWith(fileExtension) && !fName.endsWith(fileExtension.toUpperCase())){	//add appropriate extension
			int ind=fName.indexOf(".");
			if(ind!=-1) fName=fName.substring(0,ind);
		 	fName=fName+"."+fileExtension;
			result=new File(fPath,fName);
		}
		
		if(result!=null){
			// Stores the chosen directory so the next export starts there.
			CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY,
				"calc_results_dir", result.getParentFile().getPath());
		}
    return result;
  }

 //-----------------Build Data in the buffer ------------------------------------------------------------------------------------------------
	private String buildOutput(String filename) {

		StringBuffer res=new StringBuffer();
		ArrayList measDataPoints;
		ArrayList modelDataPoints;

		writeHeader(res,filename);

		for (String unit : (Collection<String>) groupNames) {
			writeColumnHeader(res, unit);

			// A block has one row per measured point, and the calculated list must hold at least
			// as many entries.
			measDataPoints = (ArrayList) groupedPoints.get(unit+"_mes");
			modelDataPoints = (ArrayList) groupedPoints.get(unit+"_calc");
			writePoints(measDataPoints, modelDataPoints, res);
		}

		writeParameters(res);
		return res.toString();
	}


	//ask for precision of data points and of parameters for outputing into the file
	private void askPrecision(){
		String[] options={"Would you like to change the precision of the output data","To use default precision - select 'Continue' option"};
		String[] selections={"Continue","Change Precision"};

		// -1 means that the default precision is used
		m_signData=-1;
		m_signParam=-1;


 		int selIndex=Handler.instance().popOptionDialog(options,"Precision option","info",  selections,selections[0]);

    if(selIndex!=1) return;	//selection is   "Continue", or the dialog was closed

		//choose another precision - popup dialog appear
		JPanel panel=new JPanel();

		GridBagLayout layout= new GridBagLayout();
		panel.setLayout(layout);

  	GridBagConstraints con= new GridBagConstraints(0,0,2,1,0,0
        ,GridBagConstraints.CENTER,GridBagConstraints.NONE, new Insets(5,5,5,5),0,0);

		options=new String[]{"Please select the Number of Significant Digits in data output","Negative value, e.g. -1, means that default value will be used"};
		JLabel label=new JLabel(  Handler.instance().assembleHtml(options) );
		layout.setConstraints(label,con);
		panel.add(label);

		con.gridwidth=1;
		con.gridy=1;
		con.gridx=0;
		con.anchor=GridBagConstraints.WEST;
		label=new JLabel("Measured & Calculated Data:");
		layout.setConstraints(label,con);
		panel.add(label);

		con.gridy=2;
		con.gridx=0;
		con.anchor=GridBagConstraints.WEST;
  	label=new JLabel("Calculated Parameters:");
		layout.setConstraints(label,con);
		panel.add(label);


		con.gridwidth=1;
		con.gridy=1;
		con.gridx=1;
		con.anchor=GridBagConstraints.CENTER;

		options=new String[]{"Data precision formating- number of digits after decimal point","That is used in the output. Applied to measured and calculated data"};
		JTextField dataPrecisionField=Handler.instance().createTextField("-1", 100, 20, options);
		layout.setConstraints(dataPrecisionField,con);
		panel.add(dataPrecisionField);

		con.gridwidth=1;
		con.gridy=2;
		con.gridx=1;
		con.anchor=GridBagConstraints.CENTER;
		options=new String[]{"Data precision formating- number of digits after decimal point","Applied to all calculated parameters"};
		JTextField paramPrecisionField=Handler.instance().createTextField("-1", 100, 20, options);
		layout.setConstraints(paramPrecisionField,con);
		panel.add(paramPrecisionField);

		selections=new String[]{"Set Precision","Cancel"};

		boolean isCorrect=false;
		String text;

  	// Repeats until both fields hold integers, checking the parameter field first. A failing field
  	// gets the error border.
  	while(!isCorrect){
			selIndex=JOptionPane.showOptionDialog(UtilsLeo.getFrame(), panel,
        "Custom Output Precision", JOptionPane.YES_NO_OPTION,
         JOptionPane.INFORMATION_MESSAGE, null, selections,selections[0]);

			if(selIndex==1 || selIndex==JOptionPane.CLOSED_OPTION) return;
			text=paramPrecisionField.getText();	//get text for parameters;
			if(!UtilsLeo.isIntegerString(text.trim()))
					Handler.instance().setSpecialBorder(paramPrecisionField, false);
			else {
					Handler.instance().setSpecialBorder(paramPrecisionField, true);
					isCorrect=true;
			}

			if(isCorrect){	//check this one
				text=dataPrecisionField.getText();	//get text for measured and calculated data;
				if(!UtilsLeo.isIntegerString(text.trim())){
					Handler.instance().setSpecialBorder(dataPrecisionField, false);
					isCorrect=false;
				}
				else Handler.instance().setSpecialBorder(dataPrecisionField, true);
			}
		}

	// -1 means that the default precision is used
	m_signData = (int)UtilsLeo.stringToDouble(dataPrecisionField.getText().trim());
	m_signParam= (int)UtilsLeo.stringToDouble(paramPrecisionField.getText().trim());
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** Writes data to the file*/
	public boolean writeData() {

		// The file is chosen before asking for precision, so cancelling the save dialog skips the
		// precision dialog.
		File outFile = chooseOutputFile();
		if (outFile == null) {
			cancelled = true;
			return false;
            }

		askPrecision();	//ask for precision of data

		// The whole output is built in memory and written in one call; append is false, so an
		// existing file is replaced.
		String buffer = buildOutput(outFile.getName());
		FileWriter fstream = null;
		try {
			fstream = new FileWriter(outFile.getPath(), false);
			fstream.write(buffer, 0, buffer.length());
			fstream.flush();
			fstream.close();
		} catch (FileNotFoundException e) {
			// Every failure is logged and reported to the caller as false.
			logger.error("Thrown NOtFoundException Exception", e);
			return false;
		} catch (java.lang.SecurityException e) {
			logger.error("Security Exception", e);
			return false;
		} catch (IOException e) {
			logger.error("Other Exception", e);
			return false;
		} finally {
			if (fstream != null) {
				try {
					fstream.close();
				} catch (IOException e) {
					logger.error("Other Exception", e);
				}
			}
		}

    return true;
	}

	/**
	 * filename is only the name, without directory. The login name and local date and time are
	 * also written.
	 */
	private void writeHeader(StringBuffer res,String filename){
		res.append("TFC_RESULTS");
		res.append(':');
		res.append(filename);
		res.append(m_separator);
    res.append("#  TFCompanion software ver.");
    res.append("3.1");
	  res.append(", Example Corp, Inc. http://www.corp.example");
    res.append(m_separator);
		res.append("#  File Created by: ");
		res.append(System.getProperty("user.name"));
		res.append(". Date:  ");
		res.append((new Date()).toLocaleString());
		res.append(m_separator);
		res.append("#  Measured and Calculated data is displayed below");
		res.append(m_separator);
		res.append("#  The data is sorted by measured value types, e.g. Delta,Psi, Reflectance");
		res.append(m_separator);
		res.append("#  Each row corresponds to one measurement point. There are four columns: ");
		res.append(m_separator);
		res.append("# Wavelength[nm],Angle[deg],Measured Value, Calculated Value ");
		res.append(m_separator);
		res.append("# Calculation results: calculated filmstack parameters are listed at the bottom");
		res.append(m_separator);
		res.append(m_separator);
	}

	/**
	 * A negative distance gives an empty string, so an over-long value is simply left unpadded.
	 */
	private String padding(int distance) {
		char[] chars = new char[Math.max(distance, 0)];
		for(int i = 0; i < chars.length; i++) {
			chars[i] = ' ';
		}

		return new String(chars);
	}

	/**
	 * unit is the unit name. Subtracting the label lengths lets the header cells line up with the
	 * padded data cells.
	 */
	private void writeColumnHeader(StringBuffer res, String unit) {
		res.append(m_separator);
		res.append("Wavelength(nm)");
		res.append(delimiter);
		res.append(padding(columnWidths[0]-"Wavelength(nm)".length() ));
		res.append("Angle(deg)");
		res.append(delimiter);
		res.append(padding(columnWidths[1]-"Angle[deg]".length() )) ;
		res.append("Measured ");
		res.append(unit);
		res.append(delimiter);
		res.append(padding(columnWidths[2]-"Measured ".length()-unit.length() ));
		res.append("Calculated ");
		res.append(unit);
		res.append(delimiter);
		res.append(padding(columnWidths[3]-"Calculated ".length()-unit.length() ));
		res.append(m_separator);
	}



	private void writePoints(ArrayList measDataPoints,ArrayList modelDataPoints, StringBuffer res) {
		ElliPt measPt, modelPt = null;
		String line;

		int size=measDataPoints.size();
		for (int i=0; i < size; i++) {
			measPt = (ElliPt) measDataPoints.get(i);

			line = measPt.getWavelength().getDisplayValue(Wavelength.NM);
			res.append(line);
			res.append(delimiter);
			res.append(padding(columnWidths[0]-line.length()));

			line = measPt.getAngle().getDisplayValue(Angle.DEG);
			res.append(line);
			res.append(delimiter);
			res.append(padding(columnWidths[1]-line.length()));

			// m_signData is passed as is; -1 stands for the default precision.
			line = measPt.getDisplayString(m_signData);
			res.append(line);
			res.append(delimiter);
			res.append(padding(columnWidths[2]-line.length()));

			modelPt = (ElliPt) modelDataPoints.get(i);

			line = modelPt.getDisplayString(m_signData);
			res.append(line);
			res.append(delimiter);
			res.append(padding(columnWidths[3]-line.length()));

			res.append(m_separator);
		}
	}

	private void writeFilmstackHeader(StringBuffer res) {
		res.append(m_separator);
		res.append("Measured Filmstack: ");
		res.append(filmstackDisplay);
		res.append(m_separator);

		res.append("# Following are the values and Confidence intervals of calculated and/or displayed parameters");
		res.append(m_separator);

		res.append("# The data is displayed in four columns");
		res.append(m_separator);

		res.append("# Parameter Name: Parameter Value: Confidence Interval: Calculated");
		res.append(m_separator);

		res.append("Parameter Name");
		res.append(delimiter);
		res.append(padding(columnWidths[0] - "Parameter Name".length() ));

		res.append("Parameter Value");
		res.append(delimiter);
		res.append(padding(columnWidths[0] - "Parameter Value".length() ));

		res.append("+-CI");
		res.append(delimiter);
		res.append(padding(columnWidths[0] - "+-CI".length() ));

		res.append("Parameter type");
		res.append(m_separator);
	}

	private void writeParameters(StringBuffer res) {
		writeFilmstackHeader(res);
		res.append(m_separator);

		String line;

		//build on parameters
		for (Parameter parameter : (Collection<Parameter>) parameters) {

			line = parameter.getName();
			res.append(line);
			res.append(delimiter);
			res.append(padding(columnWidths[0] - line.length() ));

			//set sign digits and get the string
			if(m_signParam>=0) parameter.setSignDigit(m_signParam);

			line = parameter.getDisplayValue();
			res.append(line);
			res.append(delimiter);
			res.append(padding(columnWidths[1] - line.length() ));

			line = parameter.getDisplayCI();
			res.append(line);
			res.append(delimiter);
			res.append(padding(columnWidths[1] - line.length() ));

			if(parameter.isCalculate()) res.append("Calculated Directly");
			else  res.append("Displayed");

			res.append(padding(columnWidths[1] - line.length() ));
			res.append(m_separator);
		}
		res.append(m_separator);
		res.append("GOF(ChiSq)= ");
		// chiSquare already holds the square root taken in the constructor; a chi-square of 0.0004
		// arrives here as 0.02.
		res.append(UtilsLeo.trimDoubleToString(chiSquare,2));
		res.append(m_separator);
	}

}
