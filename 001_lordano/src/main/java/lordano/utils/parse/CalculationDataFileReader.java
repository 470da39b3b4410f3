package lordano.utils.parse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class CalculationDataFileReader extends CalculationDataExportImport implements ParseMesFile
{
	private static Category logger = Category.getInstance(CalculationDataFileReader.class.getName()); 
	// internal state of parsing
	private int parseState = -1;
	private String spectrumName; // spectra type
	private int labelIndex; // index of spectra type in label
	private int wavelengthType = Wavelength.NM;
	private FilmStack filmStack;
	private List parameters;
	private double gof;
	private String fileName;
	private List calcPoints;

	private String content;
	
	public CalculationDataFileReader() {
		initialize();
	}
	
	public CalculationDataFileReader(String content) {
		initialize();
		this.content = content;
	}
	
	private void initialize() {
		pointMap = new HashMap();
		spectrumNames = new ArrayList();
		parameters = new ArrayList();
	}
	
	public String getName() {
		return fileName;
	}
	
	private ElliSpectrum[] buildSpectra() {
		ElliSpectrum[] spectra = null;
		try {
			if (calcPoints == null) calcPoints = new ArrayList();
			for (String name : (Collection<String>) spectrumNames) {
				List measPoints = (List) pointMap.get(new StringBuffer().append(name).append("_mes").toString());
				List epts = (List) pointMap.get(new StringBuffer().append(name).append("_calc").toString());
				// Accumulates across calls because calcPoints is created only once.
				calcPoints.addAll(epts);
				// get the angle or wavelength based on which varied
				String xLabel = "Wavelength";
				String fixedType = "Angle"; 
				ParameterInter param = new Angle(Angle.DEG, 0.0);
				if (measPoints.size() > 1) {
					ElliPt pt1 = (ElliPt)measPoints.get(0);
					ElliPt pt2 = (ElliPt)measPoints.get(1);
					// The same wavelength in the first two points means the angle varied, so angle
					// is the x axis and the wavelength is held fixed. A single point is treated as
					// a wavelength spectrum at its angle.
					if (pt1.getWavelength().equals(pt2.getWavelength())) {
						xLabel = "Angle"; fixedType = "Wavelength";
						param = pt1.getWavelength();
					}
					else {
						param = pt1.getAngle();
					}
				}
				else {
					param = ((ElliPt)measPoints.get(0)).getAngle();
				}

				ElliSpectrum spectrum = new ElliSpectrum(measPoints, name, xLabel, fixedType, param);
				spectrum.setID("mes");
				Vector selparam = new Vector(1);
				selparam.add(name);
				spectrum.setSelectParam(selparam);
				// Stays null if no spectrum had data points, so callers check for null.
				spectra = (ElliSpectrum[]) ArrayUtils.add(spectra, spectrum);
				spectrum.getAttributes().setValue(fileName, 6); // update the attribute with the file name
			}
		}
		catch(Throwable t) {
			logger.error("Problem constructing ElliSpectrum from the data",t);
			throw new FileReadException("CalculationDataFileReader:getSpectra() - problem reconstructing the data",t.getMessage());
		}
		return spectra;
	}


	private void buildResultsSet(ElliSpectrum[] spectra) {
		try {
			Cache cache = CacheMgr.instance().getCurrentCache();
			// The results set holds all fitted points from every spectrum.
			Cache.ResultsSet rSet = new Cache.ResultsSet(spectra, calcPoints, filmStack, null, null, gof);
			rSet.setParameters(parameters);
			cache.addCacheRecord(Cache.CALCULATION, fileName, rSet); 
		}
		catch(Throwable t) {
			logger.error("Problem constructing Results Set from the data",t);
			throw new FileReadException("CalculationDataFileReader:constructResultSet - problem reconstructing the data",t.getMessage());
		}
	}


	public static boolean isValidFormat(String content) {
		// Content with no '&' is not a valid format.
		int idx = content.indexOf('&'); // find the end of the file name
		if (idx == -1) return false;
		String header = content.substring(0,idx);
		return isValidHeader(header);
	}

	private static boolean isValidHeader(String header) {
		// Valid if it contains "TFC_RESULTS", or both '#' and the fixed marker string.
		return (StringUtils.isNotBlank(header) && (header.indexOf("TFC_RESULTS") != -1 || header.indexOf('#') != -1 && header.indexOf("Semiconsoft") != -1));
	}


	private void parseGof(String line) {
		String[] tokens = StringUtils.split(line,'=');
		if (tokens == null || tokens.length < 2) return;
		// tokens[1] should be gof value
		gof = UtilsLeo.stringToDouble(tokens[1]);
	}




	private void parseParameter(String line) {
		String[] tokens=null;
		if (m_delimiterType == 0) 
		  tokens = StringUtils.split(line,',');
		else  
		{
			// delimiters are spaces
		  tokens = StringUtils.split(line);
		}
		// Expects name, value, confidence limit and a type column; split on spaces the type
		// "Calculated Directly" is two tokens. Shorter lines are skipped.
		if (tokens == null || tokens.length < 4) return;
		Parameter par = new Parameter(tokens[0]);
		par.setValue(UtilsLeo.stringToDouble(tokens[1]));
		par.setConfLimit(UtilsLeo.stringToDouble(tokens[2]));
		if (tokens[3].indexOf("Calculated") != -1) par.setCalculate(true);
		par.setDisplayed(true);
		parameters.add(par);
		// Copies into the filmstack's parameter of the same name. This works only if the filmstack
		// line came before the parameters.
		if (filmStack != null) {
			Parameter fsPar = filmStack.getParameterByName(tokens[0],true);
			if (fsPar != null) {
				fsPar.setValue(par.getValue());
				fsPar.setConfLimit(par.getConfLimit());
				fsPar.setCalculate(par.isCalculate());
				fsPar.setDisplayed(par.isDisplayed());
			}
		}
	}

	private boolean parseFilmStack(String line) {
		// With no ':' the whole line is taken as the script.
		int idx = line.indexOf(':');
		String script = line.substring(idx+1).trim();
		filmStack = (new FilmstackScriptParser()).createFilmstack(script);
		return (filmStack != null);
	}

	private void parseHeader(String line) {
		String[] tokens=null;
		if (m_delimiterType == 0) 
		  tokens = StringUtils.split(line,',');
		else  
		{
			// delimiters are spaces
		  tokens = StringUtils.split(line);
		}

		// The spectrum name is the second word of the third column, e.g. "Measured Psi" gives "Psi";
		// split on spaces, that word is the fourth token.
		spectrumName = m_delimiterType == 0 ? StringUtils.split(tokens[2])[1].trim() : tokens[3];
		// get the datatype (Psi or |r|^2)
		labelIndex = UtilsLeo.containString(ElliPt.Label,spectrumName);
		parseState++;
	}
	


	private void parseDataLine(String line) {
		String[] tokens=null;
		if (m_delimiterType == 0) 
		  tokens = StringUtils.split(line,',');
		else  
		{
			// delimiters are spaces
		  tokens = StringUtils.split(line);
		}

		// Short lines are dropped silently.
		if (tokens.length < 4) return;
		double lambda, angle, measured, fitted;

		lambda = UtilsLeo.stringToDouble(tokens[0]);
		angle = UtilsLeo.stringToDouble(tokens[1]);
		measured = UtilsLeo.stringToDouble(tokens[2]);
		fitted = UtilsLeo.stringToDouble(tokens[3]);
		
		// reflection/transmission spectra types store squared values - take the square root
		if (UtilsLeo.containString(ElliDerivConstants.REFLTRANS_SPECTRA_TYPE, spectrumName) >= 0) {
			measured = Math.sqrt(measured);
			fitted = Math.sqrt(fitted);
		}
		
		ElliPt mesPoint = new ElliPt(measured, labelIndex, new Angle(Angle.DEG, angle), new Wavelength(wavelengthType, lambda));
		ElliPt calcPoint = new ElliPt(fitted, labelIndex, new Angle(Angle.DEG, angle), new Wavelength(wavelengthType, lambda));
		// put them into appropriate arrays
		List measPoints = (List) pointMap.get(new StringBuffer().append(spectrumName).append("_mes").toString());
		List epts = (List) pointMap.get(new StringBuffer().append(spectrumName).append("_calc").toString());
		// Both lists are created together the first time a name is seen, so a name in
		// spectrumNames always has a non-empty list under each key.
		if (measPoints == null) {
			measPoints = new ArrayList();
			epts = new ArrayList();
			pointMap.put(new StringBuffer().append(spectrumName).append("_mes").toString(), measPoints);
			pointMap.put(new StringBuffer().append(spectrumName).append("_calc").toString(), epts);
			// populate the spectrum names info
			spectrumNames.add(spectrumName);
		}
		measPoints.add(mesPoint);
		epts.add(calcPoint);
	}

	private ElliSpectrum[] readTfcResults() throws FileParsingException {
		ElliSpectrum spectra[] = null;
		try {
			// parse the filename
			String tmpName = content.substring(0,content.indexOf('&')); // find the end of the file name
			tmpName = tmpName.substring(tmpName.indexOf(':')+1);
			// Only a lowercase or uppercase "csv" suffix selects comma delimiters. Anything else
			// splits on whitespace.
			if (tmpName.endsWith("csv") || tmpName.endsWith("CSV"))
			{
				m_delimiterType = 0;
			}
			else
			  m_delimiterType = 1;
			fileName = tmpName;

			// '&' separates lines in the in-memory content.
			StringTokenizer tok = new StringTokenizer(content,"&");
			String line = tok.nextToken(); // first line is always header
			if (isValidHeader(line))
			{
				while (tok.hasMoreTokens()) {
					line = tok.nextToken();
					if (StringUtils.isBlank(line)) continue; // skip empty lines
					if (line.indexOf('#') != -1) {
						// A '#' moves to the next section, but not at 0 (several marks before the
						// first header) or at 4 (several marks between spectra and parameters).
						// The first mark takes the initial -1 to 0.
						if (parseState != 0 && parseState != 4) parseState++; // we potentially found the transition between spectra and overall parameters - multiple marks on the border
						continue;
					}
					if (parseState == 0 && line.indexOf("Wavelength") != -1)	{
						// parseHeader increments this, so after the header the state is already 2
						// and data lines follow.
						parseState = 1;
						parseHeader(line);
						continue;
					}
					// A new header while reading data closes the current spectrum. initialize
					// clears the points and names but not calcPoints, so fitted points build up
					// across all spectra.
					if (parseState == 2 && line.indexOf("Wavelength") != -1) { // we found a new spectrum
						ElliSpectrum[] newSpectra = buildSpectra();
						if (newSpectra != null) spectra = (ElliSpectrum[])ArrayUtils.addAll(spectra, newSpectra);
						initialize(); // reinitialize
						parseState = 1; // start parsing a new spectrum
						// get the spectra type
						parseHeader(line);
						continue;
					}
					if (parseState == 2 && line.indexOf("Filmstack") != -1) { // filmstack goes after spectra definition
						parseState = 3;
						if (!parseFilmStack(line)) {
							logger.error("Problem parsing filmstack script");
							Handler.instance().popMessage(new String[] {"There was a problem parsing filmstack script", "Some of the materials and/filmstack were not found in the database","Filmsatck realted data cannot be imported"},"Filmstack import problems","warning");
						}
						continue;
					}
					// In this path lines after the filmstack are never interpreted, so parameters
					// and GOF are not read.
					if (parseState == 1 || parseState == 2) {
						if (parseState == 1) parseState = 2; // this means we moved to parsing data points
						parseDataLine(line);
						continue;
					}
				}
				// extract the last spectrum
				ElliSpectrum[] newSpectra = buildSpectra();
				if (newSpectra != null) spectra = (ElliSpectrum[])ArrayUtils.addAll(spectra, newSpectra);
				
			}
		}
		catch(Throwable t) {
			logger.error("Problem parsing TFC_results file data",t);
			throw new FileParsingException("Problem parsing TFC_results file data", new StringBuffer().append("readFileString(): ").append(t.getMessage()).toString());
		}
		
		
		return spectra;
	}

	

	private ElliSpectrum[] readFileSpectra() throws FileReadException {
		
		ElliSpectrum[] spectra = null;
		File file = chooseFile();
		// A cancelled or failed choice returns null, which makes readData throw.
		if (file == null) return spectra;
		BufferedReader reader = null;
		String line;
		try {
			fileName = file.getName();
			// Only a lowercase or uppercase "csv" suffix selects comma delimiters. Anything else
			// splits on whitespace.
			if (fileName.endsWith("csv") || fileName.endsWith("CSV"))
			{
				m_delimiterType = 0;
			}
			else
			  m_delimiterType = 1;

			reader = new LineNumberReader(new FileReader(file));
			line = reader.readLine();
			// An empty file gives a null line, which is not a valid header.
			if (!isValidHeader(line)) {
				logger.error("Header format is not correct - cannot parse the file");
				throw new FileReadException("FileReaderException","Invalid data file format");
			}
			
			while ((line=reader.readLine()) != null) {
				if (StringUtils.isBlank(line)) continue; // skip empty lines
				if (line.indexOf('#') != -1) {
					// A '#' moves to the next section, but not at 0 (several marks before the
					// first header) or at 4 (several marks between spectra and parameters). The
					// first mark takes the initial -1 to 0.
					if (parseState != 0 && parseState != 4) parseState++; // we potentially found the transition between spectra and overall parameters - multiple marks on the border
					continue;
				}
				if (parseState == 0 && line.indexOf("Wavelength") != -1)	{
					parseState = 1;
					parseHeader(line);
					continue;
				}
				if (parseState == 2 && line.indexOf("Wavelength") != -1) { // we found a new spectrum
					ElliSpectrum[] newSpectra = buildSpectra();
					if (newSpectra != null) spectra = (ElliSpectrum[])ArrayUtils.addAll(spectra, newSpectra);
					initialize(); // reinitialize
					parseState = 1; // start parsing a new spectrum
					// get the spectra type
					parseHeader(line);
					continue;
				}
				if (parseState == 2 && line.indexOf("Filmstack") != -1) { // filmstack goes after spectra definition
					parseState = 3;
					parseFilmStack(line);
					continue;
				}
				if (parseState == 1 || parseState == 2) {
					if (parseState == 1) parseState = 2; // this means we moved to parsing data points
					parseDataLine(line);
					continue;
				}
				// This is checked before the parameter branch so the GOF line in state 6 is not
				// read as a parameter.
				if (parseState == 6 && line.indexOf("GOF") != -1) {
					parseState = 7;
					parseGof(line);
					continue;
				}
				// The first non-'#' line after the second mark past the data holds column names
				// and is skipped.
				if (parseState == 4) { // that is the line with parameter names
					parseState = 5;
					continue;
				}
				if (parseState == 5 || parseState == 6) {
					parseState = 6;
					parseParameter(line);
					continue;
				}
			}
			// extract the last spectrum
			ElliSpectrum[] newSpectra = buildSpectra();
			if (newSpectra != null) spectra = (ElliSpectrum[])ArrayUtils.addAll(spectra, newSpectra);
		}
		catch(Throwable t) {
			logger.error("ReadFileMultiple: Problem reading file",t);
			// Every failure, including the invalid header, is rethrown as one FileReadException
			// with the cause's message (a FileReadException's is its info).
			throw new FileReadException("Problem reading file",t instanceof FileReadException ? ((FileReadException) t).getInfo() : t.getMessage());
		}
		finally {
			if (reader != null)
				try {reader.close();}
				catch(IOException e) {
					logger.error("Problem closing file input stream",e);
				}
		}
		return spectra;
	}	

	private File chooseFile() {
		File file=null;
		try {
			 String savePath = (String)CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY,"calc_results_dir");
			// Falls back to "results" under the working directory, then to the working directory
			// itself if that does not exist.
			if (savePath == null) savePath = new StringBuffer().append(System.getProperty("user.dir")).append(File.separator).append("results").toString();

			// check if the directory exists 
			if (!(new File(savePath)).exists()) savePath = System.getProperty("user.dir");

			file = Handler.instance().getFile(savePath,"Please select the file with calculation data",null);
		}
		catch(Throwable t) {
			logger.error("CalculationDataFileReader: getFile() - problem selecting a file",t);
		}
		return file;
	}
	
	public String readData() throws FileReadException {
		ElliSpectrum[] spectra = readFileSpectra();
		logger.info("readData:ReadFileMultiple is done");
		if (spectra != null) {
			buildResultsSet(spectra);
		}
		else 
			throw new FileReadException("CalculationDataFileReader:","Problem reading results file");

		return fileName; 
	}
			
	public static void main(String[] args) {
		  Handler.instance().configureLog(); // configure the log4j
		  Handler.instance().setLookFeel(); // look and feel for swing components
		  (new CalculationDataFileReader()).readData();
	}
	
	/**
	 * 
	 * Main implementation of method for ParseMesFile interface
	 * 
	 */
	public Vector parseMesFile() throws FileParsingException {

		ElliSpectrum[] spectra = readTfcResults();
		// Holds one element, the whole spectra array, which may be null.
		Vector spectraVec = new Vector(1);
		spectraVec.add(spectra);
		
		return spectraVec;
	}

}
