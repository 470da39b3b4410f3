/*
 * Parses an ellipsometry log held as one string into per-ROI arrays of Delta/Psi spectra, one
 * spectrum per angle of incidence, when the log has both a wavelength sweep and an angle sweep;
 * any other log goes to the superclass parser. The text is split into records on '&' and the angle
 * range is read from the AOI_Variation record. For each expected angle the indices of the matching
 * data records are collected, then turned into one ElliSpectrum per ROI and filled with points.
 * Problems are gathered in the inherited error list and shown together in one popup instead of
 * being thrown.
 */
package lordano.utils.parse;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 *	NanoFilmMesLogVaseParser allows to parse SE log
**/
public class NanoFilmMesLogVaseParser extends NanoFilmMesLogParser { 
	private static Category LOG =
		Category.getInstance("lordano.utils.parse.NanoFilmMesLogVaseParser");
	/**
	 * Angle range read from tokens 2, 3 and 4 of the AOI_Variation record; the expected angle for
	 * spectrum i is aoiStart + i * aoiStep.
	 */
	private double aoiStart;
	private double aoiEnd;
	private int numAngles;
	private double aoiStep;
	/**
	 * Delta and Psi labels that are set on every spectrum this parser creates.
	 */
	Vector selectParams;

	public NanoFilmMesLogVaseParser(String fileString) {
		super(fileString);
	}

// methods ------------------------------------------------------------------
	public Vector parseMesFile() {
		Vector rv = null;
		
		// Both sweep markers must be present for the VASE path; a log with only one of them is
		// handled by the superclass.
		if ((StringUtils.contains(m_fileString, "Lambda_Variation")) &&
			(StringUtils.contains(m_fileString, "AOI_Variation"))) {
			m_mesType = VASE;
		
			if (!m_hasL1 && !m_hasL2) {
				String errorMessage = "Data format problem -cannot find: ";
				String levelInfo =
					"Level 1 or Level 2 lines [starts with  l1 or l2";
				m_errorList.add(errorMessage);
				m_errorList.add(levelInfo);
			}
		
			if (m_errorList.isEmpty()) {		
				// Each '&'-separated piece is treated as one record, and all later indices refer
				// to this array.
				mesLines = StringUtils.split(m_fileString, '&');
		
				numAngles = countAngles();
			
				// countAngles may add errors, so the list is checked again before building.
				if (m_errorList.isEmpty()) {
					getNumROI();
									
					m_mesVector = new Vector(m_numROI);
					selectParams = new Vector(2);
					selectParams.add(ElliDerivConstants.DELTA_LBL);
					selectParams.add(ElliDerivConstants.PSI_LBL);
					rv = buildMesVector();
				}
			}
		
			if (!m_errorList.isEmpty()) {
				String[] errorMessage = new String[m_errorList.size()];
				m_errorList.toArray(errorMessage);
				Handler.instance().popMessage(errorMessage,
					"Problem parsing log file", "error");
			}		
		}
		else {
			rv = super.parseMesFile();
		}
		
		return rv;
	}
	
	private int countAngles() {
		int numAngles = 0;
		// 2. get number of angles
		for (int i = 0; i < mesLines.length; i++) {
			if (StringUtils.contains(mesLines[i], "AOI_Variation")) {				
				if (StringUtils.contains(mesLines[i - 1], "aoi_start")) {
					String[] tokens = StringUtils.split(mesLines[i]);
					// Tokens 2, 3 and 4 hold start, end and step; for example 45, 75 and 5 give
					// (75 - 45) / 5 + 1 = 7 angles, and the int cast drops any partial step.
					aoiEnd = UtilsLeo.stringToDouble(tokens[3]);
					aoiStart = UtilsLeo.stringToDouble(tokens[2]);
					aoiStep = UtilsLeo.stringToDouble(tokens[4]);
					
					numAngles = (int)((aoiEnd - aoiStart) / aoiStep) + 1;
				}
				else {
					// Without an aoi_start record just before it, the range is not used and
					// numAngles stays 0.
					m_errorList.add("Inconsistent data: both AOI and SE present - VASE");
					m_errorList.add("However, the comment before AOI_Variation line");
					m_errorList.add("Does not confirm that AOI range is defined");
				}
				break;
			}
		}
		
		return numAngles;
	}

	/**
	*	  Get number of ROI from level 1 or level 2.
	*
	*@return   number of ROI
	**/
	protected int getNumROI() {
		int numROI = 0;		
		
		for (int i = 0; i < mesLines.length; i++) {
			// Level 1 headers take precedence; l2 headers are used only when the log has no level
			// 1 data.
			if ((m_hasL1 && mesLines[i].startsWith("l1")) ||
				(!m_hasL1 && m_hasL2 && mesLines[i].startsWith("l2"))) {
				numROI = super.getNumberROI(mesLines[i]);
				break;
			}
		}		
		
		return numROI;
	}
	
	private Vector buildMesVector() {
		// 3. fill the values for each ROI
		m_mesVector = new Vector(numAngles);
		ArrayList spectraLineIndices = collectSpectraLineIndices();
			
		int index = 0;
		for (Iterator itr = spectraLineIndices.iterator(); itr.hasNext();) {
			int[] lineIndices = (int[])itr.next();
			
			ElliSpectrum[] spectra = createSpectra(lineIndices);
			
			// 4. fill in the points
			addPoints(spectra, lineIndices);
			
			// 5. add to mesVector
			for (int i = 0; i < spectra.length; i++) {
				// The first angle creates one single-element array per ROI, and later angles
				// append to the array at the same ROI position, so every angle must yield m_numROI
				// spectra.
				if (index == 0) {
					ElliSpectrum[] newSpectrum = new ElliSpectrum[1];
					newSpectrum[0] = spectra[i];
					m_mesVector.add(newSpectrum);
				}
				else {
					Object[] tmp = ArrayUtils.add((Object[])m_mesVector.get(i), spectra[i]);
					m_mesVector.set(i, tmp);
				}
			}
			index++;
		}
		
		return m_mesVector;
	}
	
	private ArrayList collectSpectraLineIndices() {
		ArrayList spectraLineIndices = new ArrayList(numAngles);
		
		int startIndex = 0;

		for (int i = 0; i < numAngles; i++) {
			double angle = aoiStart + i * aoiStep;
			
			int[] indices = null;
			
			// The first angle, and every angle in level 1 logs, is searched only among data
			// records that follow a matching header; later angles in level 2 logs scan all records
			// from startIndex on.
			if ((i == 0) || (m_hasL1)) {			
				indices = findMatchingLinesInBlock(startIndex, angle);
			}
			else {
				indices = findMatchingLines(startIndex, angle);
			}

				
			if (indices != null) {
				spectraLineIndices.add(indices);
				// The next search starts after the last matched record, so the angles are expected
				// to appear in ascending record order.
				startIndex = indices[indices.length - 1] + 1;
			}
			else {
				// A missing angle stops collection, but spectra are still built for the angles
				// already found.
				m_errorList.add("Problem extracting spectra #" + String.valueOf(i + 1));
		
				break;
			}
		}
		
		return spectraLineIndices;
	}

	private int[] findMatchingLines(int startIndex, double angle) {
		int[] lineIndices = null;
		int len = mesLines.length;

		for (int i = startIndex; i < len; i++) {
			String[] tokens = StringUtils.split(mesLines[i]);
			// Token 2 of a data record is its angle, and a match needs agreement within 0.01.
			double angleCandidate = UtilsLeo.stringToDouble(tokens[2]);
			if (UtilsLeo.doubleEquals(angleCandidate, angle, 0.01)) {
				lineIndices= ArrayUtils.add(lineIndices, i);
			}
		}
		
		return lineIndices;
	}
	
	private int[] findMatchingLinesInBlock(int startIndex, double angle) {
		int[] lineIndices = null;
		int len = mesLines.length;
		for (int i = startIndex; (i < len); i++) {
			if ((m_hasL1 && mesLines[i].startsWith("l1")) ||
				(!m_hasL1 && m_hasL2 && mesLines[i].startsWith("l2"))) {				
				// Reads data records up to the next l1 or l2 header or the end; matches are
				// gathered from every qualifying block after startIndex, not just the first one.
				for (i++; (i < len) && 
					(!mesLines[i].startsWith("l1")) && 
					(!mesLines[i].startsWith("l2")); i++) {
					String[] tokens = StringUtils.split(mesLines[i]);
					double angleCandidate = UtilsLeo.stringToDouble(tokens[2]);
					
					if (UtilsLeo.doubleEquals(angleCandidate, angle, 0.01)) {
						lineIndices= ArrayUtils.add(lineIndices, i);
					}
				}
				// Steps back so the outer loop examines the header that ended the inner loop.
				i--;
			}
		}
		
		return lineIndices;
	}
	
	private ElliSpectrum[] createSpectra(int[] lineIndices) {
		ElliSpectrum[] spectra = new ElliSpectrum[m_numROI];
		
		// 1. initialize spectra
		for (int i = 0; i < m_numROI; i++) {
			spectra[i] = new ElliSpectrum(lineIndices.length);
			spectra[i].setFixedVarType("Angle");
			spectra[i].m_type = "Wavelength";
			
			// The fixed angle comes from the first matched record, not from the computed expected
			// angle.
			String[] tokens = StringUtils.split(mesLines[lineIndices[0]]);
			
			double angle = UtilsLeo.stringToDouble(tokens[2]);
			spectra[i].setFixedVarValue(new Angle(Angle.DEG, angle));
			spectra[i].setID("meas");
			spectra[i].m_valueType = ElliDerivConstants.ELLIPS_LBL;
			spectra[i].setSelectParam(selectParams);
		}		
		
		return spectra;
	}
	
	private void addPoints(ElliSpectrum[] spectra, int[] lineIndices) {
		for (int i = 0; i < m_numROI; i++) {
			for (int j = 0; j < lineIndices.length; j++) {
				String[] tokens = StringUtils.split(mesLines[lineIndices[j]]);
				double lambda = UtilsLeo.stringToDouble(tokens[1]);
				// Record layout: token 1 is the wavelength, then m_numROI Delta values starting at
				// token 3, then m_numROI Psi values; with 2 ROIs, ROI 0 reads tokens 3 and 5 and
				// ROI 1 reads tokens 4 and 6.
				double Del = UtilsLeo.stringToDouble(tokens[i + 4 - 1]);
				double Psi = UtilsLeo.stringToDouble(tokens[i + 4 - 1 + m_numROI]);
				
				ElliVariable vi = new ElliVariable(
					new ElliAngle(ElliAngle.Delta,
					new Angle(Angle.DEG, Del)),
					new ElliAngle(ElliAngle.Psi,
					new Angle(Angle.DEG, Psi
				)));
				
				spectra[i].addPoint(new Wavelength(Wavelength.NM, lambda), vi);
			}
		}		
	}
	
// test --------------------------------------------------------------------
	/**
	 *  Allows to test NanoFilmMesLogVaseParser
	**/
	public static void main(String[] args) {
		// Test entry point: lets the user pick a log file, reads it into a string and runs the
		// parse on it.
		Handler.instance().configureLog();
		Handler.instance().setLookFeel();
		File logFile = Handler.instance().getFile(Constants.getBatchMesDirectory(),
			"Select Nanofilm Log file", "log"
		);
		
		if (logFile != null) {
			String fileString = FileReaderHelper.readFileToString(logFile);

			LOG.info("File " + logFile.getName() + " is parsed");
			
			NanoFilmMesLogVaseParser fileHandler =
				new NanoFilmMesLogVaseParser(fileString);

			LOG.info("Parsing log file");
				fileHandler.parseMesFile();
			LOG.info("Parsing log file is completed successfully");
		}
	}
}
