/*
 * Reads a JY ellipsometry measurement text whose fields are separated by '&' and turns each
 * spectrum in it into an ElliSpectrum. parseMesFile drives the work: parseHeader reads the date,
 * comment and wavelength unit that apply to the whole file, and splitSpectra cuts the content into
 * one segment per spectrum. parseSpectrum then reads a segment's incidence angle, point count and
 * column positions before handing its tokenizer to the ellipsometry or reflectance reader. These
 * steps share state through instance fields, so the header must be parsed before any spectrum, and
 * each spectrum's values are overwritten by the next. FileParsingException is thrown without being
 * declared, so it is unchecked.
 */
package lordano.utils.parse;

import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.UtilsLeo;

/**
 * Do all parsing functionality for the JY measurement format.
 */

public class JYMesFileParser implements ParseMesFile
{
    private static final Category logger = Category.getInstance("lordano.utils.parse.JYMesFileParser");
    /**
     * The whole file as one string; every '&'-separated field is read from it, and it is only
     * assigned in the constructor.
     */
    private String fileContent;
	private Angle incidenceAngle=null; //incidence Angle will change for different spectra in the same file

	private int pointCount=0; //points each spectrum, same for each spectrum in the same file
	private int wavelengthUnit = Wavelength.ANGSTROM; //the unit of wavelength
    /**
     * Result of the last parsed spectrum; each reader assigns a fresh one-element array, so arrays
     * already stored by parseMesFile are not overwritten.
     */
    private ElliSpectrum[] spectra=null;

    /**
     * Positions of the named columns in the current spectrum's whitespace-split column header,
     * reassigned by every parseSpectrum call; -1 is treated as absent in parseSpectrum.
     */
    private int psiIndex=-1; // psi column index
    private int deltaIndex=-1; // delta column index
    private int reflectanceIndex=-1; // reflectance column index

    private String date; // measurement date time
    private String comments = ""; // measurement comment

    public JYMesFileParser(String content)
       {
         fileContent = content;
       }

    /**
     * Text up to the first '&'; callers must make sure an '&' exists, because indexOf returning -1
     * would make substring throw.
     */
    private static String firstSegment(String text)
    {
        return text.substring(0, text.indexOf('&'));
    }

/**
 * Determines if ths given data is in the JY .mes file format.
 * @param fileText the data to be parsed
 * @return true if the data is in .mes format
 */
    public static boolean isValidFormat(String fileText)
    {   //see if the first line is correctstring
        // The '&' check comes first so that firstSegment cannot throw; a first field like the '##
        // SPECTRUM TYPE:' of the sample in main passes.
        if (fileText.indexOf('&') == -1) return false;
        String firstLine = firstSegment(fileText);

        if ((firstLine.startsWith("##")) && (firstLine.indexOf("SPECTRUM") != -1))
        {
            return true;
        }
        return false;
    }

    /*
     * Parses the spectrum header
     */
    private boolean parseHeader() {

		boolean ret = true;
    	// Fields are read in file order from a fresh tokenizer; each while(true) scan consumes
    	// tokens until its marker, and a missing marker ends in NoSuchElementException from
    	// nextToken, which is not caught here.
    	StringTokenizer tok = new StringTokenizer(fileContent, "&");

        String firstLine = tok.nextToken();
        if ((firstLine.startsWith("##"))&&
			(firstLine.indexOf("SPECTRUM")!=-1))
	    {
			String line;
			// find date
			while(true) {
				line = tok.nextToken();
				if(line.indexOf("DATE:") != -1) break;
			}
			date = tok.nextToken();
			// find comments
			while(true) {
				line = tok.nextToken();
				if(line.indexOf("COMMENTS:") != -1) break;
			}
			comments = tok.nextToken();
			// An empty comment makes the next field a header line: in the sample, the field after
			// COMMENTS: is '## NUMBER OF SPECTRUM:', which contains '#', so comments becomes
			// empty.
			if(comments.indexOf('#') != -1) comments = "";
			//find wavelength unit
			while(true) {
				// Trimmed so that blanks around the marker do not stop endsWith from matching; the
				// unit field read next is compared untrimmed but case-insensitively, so 'EV' or
				// 'NM' also match.
				line = tok.nextToken().trim();
				if(line.endsWith("UNIT:")) break;
			}
			line = tok.nextToken();
			if(line.equalsIgnoreCase("eV"))
				wavelengthUnit=Wavelength.EV;
			else if(line.equalsIgnoreCase("nm"))
				wavelengthUnit=Wavelength.NM;
			else if(line.equalsIgnoreCase("A"))
				wavelengthUnit=Wavelength.ANGSTROM;
			else
				throw new FileParsingException("JY Measurement:: Wrong Format-Unknown Wavelength Unit","JYMesFileParser::parseJYMes");
        }
        else
		{
            // Rejected when the first field lacks '##' or SPECTRUM, the same test isValidFormat
            // applies.
            throw new FileParsingException("JY Measurement:: Wrong Format-First line","JYMesFileParser::parseJYMes");
        }
		return ret;
    }
    /*
     * Look for multiple spectra in the measurement string.
     *
     * @return A string array containing a string of each spectrum
     * @throws lordano.utils.parse.FileParsingException
     */
    private String[] splitSpectra() {

        int valleyCount;
        int spectrumCount;
        int numberIndex;
        int index;
        int startIndex = 0;
        int spectrumStart = 0;
        int spectrumEnd = 0;
        String lastToken = null;
        int spectrumIndex = 0;
        String [] specSegs = null;

        try
        {
            // Relies on the first 'NUMBER' in the content being the spectrum-count marker; the
            // field after it is the count, '1' in the sample, parsed as a double and truncated to
            // int.
            numberIndex = StringUtils.indexOf(fileContent, "NUMBER");
            startIndex = fileContent.indexOf("&", numberIndex) + 1;
            index = fileContent.indexOf('&', startIndex);
            spectrumCount = (int)UtilsLeo.stringToDouble(fileContent.substring(startIndex, index));
            // Each 'END SPECTRUM' closes one spectrum, and this count bounds how many segments the
            // loop collects.
            valleyCount = StringUtils.countMatches(fileContent, "END SPECTRUM");

            // A count of 1 or less keeps the whole content, header included, as one segment;
            // parseSpectrum then scans past the header fields itself.
            if (spectrumCount > 1)
            {
                while((spectrumIndex < valleyCount) && (spectrumEnd != -1))
                {
                    // Each hit is classified by the whole '&' field containing it: a field without
                    // END starts a spectrum and moves spectrumStart there, while an END field
                    // closes one and stores the text from spectrumStart up to the hit, so the
                    // segment stops just before the word SPECTRUM of the end field. The search
                    // starts after the count field, so earlier header fields holding SPECTRUM are
                    // never classified.
                    startIndex = fileContent.indexOf("SPECTRUM", startIndex);
                    if (startIndex != -1)
                    {
                        index = fileContent.lastIndexOf('&', startIndex) + 1;
                        lastToken = fileContent.substring(index, fileContent.indexOf('&', startIndex));
                        if(lastToken.indexOf("END") == -1)
                        {
                            spectrumStart = startIndex;
                            startIndex = fileContent.indexOf('&', startIndex) + 1;
                        }
                        else
                        {
                            spectrumIndex++;
                            // ArrayUtils.add on a null array returns a new one-element array, so
                            // specSegs grows by one segment per end marker.
                            specSegs = (String[])ArrayUtils.add(specSegs, fileContent.substring(spectrumStart, startIndex));
                            startIndex = fileContent.indexOf('&', startIndex) + 1;
                        }
                    }
                    else
                    {
                        // No further SPECTRUM text: spectrumEnd becomes -1 and the loop stops even
                        // if fewer end markers were matched.
                        spectrumEnd = startIndex;
                    }
                }
            }
            else
            {
                specSegs = new String[1];
                specSegs[0] = fileContent;
            }
        }
        catch(Throwable t)
        {
                // Any failure while locating or cutting segments, such as a missing '&' making
                // substring throw, is logged and rethrown as a FileParsingException.
                logger.error("Problem parsing JY file with multiple measurements", t);
                throw new lordano.utils.parse.FileParsingException ("JY Measurement:: multiple measurements format problem","JYMesFileParser::getSpectraString");
        }
        return specSegs;
    }

    /**
     * Parses the header and every spectrum of the file content.
     * @return a Vector holding one ElliSpectrum array per spectrum
     * @throws FileParsingException
     */
    public Vector parseMesFile() throws FileParsingException
    {
        Vector mesData = new Vector(1);
        // The header must come first: it sets the wavelength unit, date and comments that every
        // parseSpectrum call reads.
        parseHeader();
		String[] specStrs = splitSpectra();
        ElliSpectrum[] spearray= null;

        // Each segment gets its own tokenizer and yields one one-element ElliSpectrum array,
        // stored in segment order.
        for (int index = 0; index < specStrs.length; index++)
        {
            StringTokenizer tok1 = new StringTokenizer(specStrs[index], "&");
            spearray = parseSpectrum(tok1);
            mesData.addElement(spearray);
            spearray=null;
        }
        return mesData;
    }

    private ElliSpectrum[] parseReflectanceSpectrum(StringTokenizer tok) {

	    try
        {
            String line = null;
            String lineTokens [] = null;
            spectra =null;
            spectra = new ElliSpectrum[1];
            // pointCount comes from the current segment's POINTS field, read in parseSpectrum just
            // before this call.
            spectra[0] = new ElliSpectrum(pointCount);
            Wavelength wavelength;
            ElliVariable elliVar;
            Reflectance reflectance ;

            lineTokens = null;
            line = null;

            for(int i=0;i<pointCount;i++)
            {
                // Each data row is one '&' field and exactly pointCount fields are consumed, so
                // trailing fields such as '# MINIMA:' stay unread, while too few rows raise
                // NoSuchElementException, which the catch below turns into a FileParsingException.
                line = tok.nextToken();
			    lineTokens = StringUtils.split(line);
                wavelength = new Wavelength(wavelengthUnit, UtilsLeo.stringToDouble(lineTokens[0]));
                // The stored value is the square root of the absolute reading: a column value of
                // 0.25 or -0.25 gives 0.5.
                reflectance=new Reflectance(Reflectance.NORMAL, Math.sqrt(Math.abs(UtilsLeo.stringToDouble(lineTokens[reflectanceIndex]))));
                elliVar = new ElliVariable(reflectance);
                spectra[0].addPoint(wavelength, elliVar);
            }

            Vector tempParam = new Vector(2);
            tempParam.add(ElliDerivConstants.R_LBL);
            spectra[0].setSelectParam(tempParam);

            spectra[0].setID("JY");
            spectra[0].setValueType(ElliSpectrum.REFLECTANCE);
            spectra[0].m_type="Wavelength";
            spectra[0].setFixedVarType("Angle");
            // incidenceAngle was set from this segment's INCIDENCE field just before the reader
            // was called.
            spectra[0].setFixedVarValue(incidenceAngle);

            // This second setID replaces 'JY', so the spectrum ends with the ID measJY.
            spectra[0].setID("measJY");
        }
        catch (Exception ce)
        {
            throw new FileParsingException("JY Mes File:: Parsing error:: Wrong Format","JYMesFileParser::parseJYMes");
        }

        return spectra;
   }

   private ElliSpectrum[] parseEllipsometrySpectrum(StringTokenizer tok)
   {
	   try
        {
            String line = null;
            String lineTokens [] = null;

            spectra =null;
            spectra= new ElliSpectrum[1];
            spectra[0] = new ElliSpectrum(pointCount);
            Wavelength wavelength;
            ElliVariable elliVar;
            ElliAngle psi;
    		ElliAngle delta;
            lineTokens = null;
            line = null;

            for(int i=0;i<pointCount;i++)
            {
                line = tok.nextToken();
			    lineTokens = StringUtils.split(line);
                // Column 0 is the x value in the header's unit; the sample header splits so that
                // Psi sits at position 5 and Delta at 6, giving 1.7117 eV with Psi 32.573 and
                // Delta 81.295 in the first row, both built with Angle.DEG.
                wavelength = new Wavelength(wavelengthUnit, UtilsLeo.stringToDouble(lineTokens[0]));
                psi = new ElliAngle(ElliAngle.Psi, new Angle(Angle.DEG, UtilsLeo.stringToDouble(lineTokens[this.psiIndex])));
    		    delta = new ElliAngle(ElliAngle.Delta, new Angle(Angle.DEG, UtilsLeo.stringToDouble(lineTokens[this.deltaIndex])));
                elliVar = new ElliVariable(delta, psi);

                spectra[0].addPoint(wavelength, elliVar);
            }

            Vector tempParam = new Vector(2);
            // Both the Delta and Psi labels are selected, where the reflectance reader selects
            // only R_LBL.
            tempParam.add(ElliDerivConstants.DELTA_LBL);
            tempParam.add(ElliDerivConstants.PSI_LBL);
            spectra[0].setSelectParam(tempParam);

            spectra[0].setID("JY");
            spectra[0].setValueType(ElliSpectrum.ELLIPSOMETRY);
            spectra[0].m_type="Wavelength";
            spectra[0].setFixedVarType("Angle");
            spectra[0].setFixedVarValue(incidenceAngle);

            spectra[0].setID("measJY");
        }

        catch (Exception ce)
        {
            throw new FileParsingException("JY Mes File:: Parsing error:: Wrong Format","JYMesFileParser::parseJYMes");
        }

        return spectra;
   }

   private  ElliSpectrum[] parseSpectrum(StringTokenizer tok) throws FileParsingException
    {
	    String line = null;
		String lineTokens [] = null;
        // Acts as a flag that drops to 0 once a non-blank field holding POINTS: has been read.
        int found = 1;
        
        // find the Angle
        while(true) {
            // All reads use the segment's own tokenizer, so the incidence angle, point count and
            // data marker must appear in this order within a segment.
            line = tok.nextToken();
            if(line.indexOf("INCIDENCE") != -1) break;
        }
        // In the pattern below, (?s) lets '.' match line breaks too, and everything from the first
        // character that is not a digit, '.', '+' or '-' is removed, so '69.67 °' becomes '69.67'.
        line = tok.nextToken();
        // keep the number before the little 'o' of the angle
        line = line.trim().replaceAll("(?s)[^0-9.+-].*", "");
		incidenceAngle = new Angle(Angle.DEG, UtilsLeo.stringToDouble(line));

        // find the total points
        while(found == 1)
		{
			line = tok.nextToken();

            // Blank fields are skipped; a field containing POINTS:, such as '# NUMBER OF POINTS:'
            // in the sample, ends the loop.
            if (!StringUtils.isBlank(line))
            {
                if(line.indexOf("POINTS:") != -1)
                {
                    found = 0;
                }
            }
        }
		line = tok.nextToken();
        try
        {
            // The count is the next field trimmed, 15 in the sample; a non-integer such as '15.0'
            // makes parseInt throw and is rejected.
            pointCount = Integer.parseInt(line.trim());
        }
        catch(NumberFormatException e)
		{
			throw new FileParsingException("JY Mes FileWrong Format-check Points line","JYMesFileParser::parseJYMes");
		}

        // find the Data line
        while(true)
		{
			line = tok.nextToken().trim();
			if(line.endsWith("DATA:")) break;
        }

        // get the column names
		line = tok.nextToken();
        lineTokens = StringUtils.split(line);
		psiIndex = UtilsLeo.containString(lineTokens, "Psi");
		deltaIndex = UtilsLeo.containString(lineTokens, "Delta");
		reflectanceIndex = UtilsLeo.containString(lineTokens, "Reflectance");

        // Psi and Delta together take precedence, so a header with all three columns is read as
        // ellipsometry; Reflectance alone is read as reflectance.
        if(psiIndex!=-1&& deltaIndex!=-1)
			spectra = parseEllipsometrySpectrum(tok);
		else if( reflectanceIndex!=-1)
			spectra = parseReflectanceSpectrum(tok);
		else
			throw new FileParsingException("JY Measurement:: Wrong Format-Unknown Data Columns","JYMesFileParser::parseJYMes");
        
        /* attach comments & date */
        ElliSpectrum.SpecAttribution attr = spectra[0].getAttributes();
        // Date and comments come from the file header, so every spectrum of a multi-spectrum file
        // gets the same values, in attribute slots 2 and 0.
        if(date != null) attr.setValue(date, 2);
        if(comments != null) attr.setValue(comments, 0);
        return spectra;
    }

   //function only for TESTING------
	public static void main(String[] args)
	{
        // A one-spectrum sample with 15 data rows: its spectrum count is 1, so splitSpectra
        // returns the whole text, and parseSpectrum finds the Psi and Delta columns.
        String fileContents = "## SPECTRUM TYPE:&Spectroscopic measurement&## DATE:&10/17/00&## COMMENTS:&## NUMBER OF SPECTRUM:&1&## ELLIPSOMETRIC CONFIGURATION:& +0 ø : Modulator&+45 ø : Analyser&## UNIT:&eV&# SPECTRUM:&1&# START TIME:&15:18&# END TIME:&15:18&# INCIDENCE ANGLE:&69.67 °&# ACCUMULATION NUMBER:&1&# INTEGRATION TIME:&250 ms&# FIRST POINT:&1.7117 eV&# LAST POINT:&6.4245 eV&# INCREMENT:&0.0 eV&# NUMBER OF POINTS:&15&# DATA:&eV Hv S0 S1 S2 Psi Delta Is Ic &1.7117 332.0 71.818 24.466 0.480 32.573 81.295 0.89693 0.13733&1.8936 288.0 70.124 27.655 0.553 36.165 82.206 0.94402 0.12922&2.0832 308.0 68.057 30.472 0.454 34.512 85.186 0.93044 0.07836&2.2987 289.0 69.799 30.368 -0.411 22.832 96.311 0.71093 -0.07863&2.4938 247.0 71.092 8.927 -2.412 8.588 149.391 0.15037 -0.25417&2.5940 255.0 71.669 -12.645 -3.145 10.299 216.927 -0.21136 -0.28123&2.7652 237.0 71.443 -44.896 -3.040 24.605 252.150 -0.72067 -0.23208&2.9964 228.0 79.873 -64.917 -2.062 37.807 263.278 -0.96199 -0.11339&3.2612 213.0 68.775 -58.968 -1.501 38.730 265.846 -0.97358 -0.07071&3.5145 218.0 67.684 -64.634 -3.931 35.646 258.976 -0.92968 -0.18112&3.8199 230.0 71.475 -75.106 -10.961 32.007 245.691 -0.81921 -0.37004&4.1608 259.0 72.902 -71.342 -32.059 31.062 218.819 -0.55412 -0.68873&4.7145 258.0 73.019 83.358 -30.199 35.036 135.218 0.66224 -0.66729&5.3863 255.0 73.923 77.167 6.674 38.304 84.361 0.96810 0.09558&6.4245 401.0 69.966 -2.081 -49.227 28.320 187.084 -0.10300 -0.82886&# MINIMA:&";
		JYMesFileParser ptc = new JYMesFileParser(fileContents);

		System.out.println("Create JYMesFileParser");
		try
		{
			ptc.parseMesFile();
			System.out.println("Parsed JY file successfully");
		}
		catch(FileParsingException ce)
		{
			// Only FileParsingException is caught here; exceptions of other types propagate out of
			// main.
			System.out.println("Exception is thrown during parsing:: "+ ce.getInfo()+"  "+ce.getMsg()) ;
		}
   }
}
