/*
 * Writes simulated spectra to a user-chosen .dat text file. writeData resolves a directory, asks
 * Handler for the target file, forces a .dat name, and then calls one of two writers, chosen by
 * the constructor flag. Each writer first pulls the spectra out of the shared map through
 * loadSpectra. It then writes a category line, a coordinate-label line and one row per point of
 * the main spectrum. The simple writer reads a fixed set of quantities for each selected label.
 * The derivative writer looks each label up in the Deriv hash of every point.
 */
package lordano.utils.parse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Absorption;
import lordano.core.Ellipsometry.Deriv;
import lordano.core.Ellipsometry.DerivElliVariable;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Transmittance;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class SimulationFileWriter extends FileWriterBase {

	private static Category logger = Category.getInstance("lordano.utils.SimulationFileWriter");

	/**
	 * These four are filled from spectraMap by loadSpectra at the start of each write, so they are
	 * meaningless before the first write.
	 */
	private ElliSpectrum mainSpectrum = null;
	private ElliSpectrum nrSpectrum = null;
	/**
	 * In the simple format, transSpectra[0] feeds T, TP, TS and the transmission phase and angle
	 * columns, and [1] feeds NT. absSpectra[0] feeds NA, [1] feeds A and AP, and [2] feeds AS.
	 */
	private ElliSpectrum transSpectra[] = null;
	private ElliSpectrum absSpectra[] = null;
	/**
	 * A sorted copy of the caller's labels. It fixes the header order in both formats and the
	 * column order in the derivative format.
	 */
	private Vector selectedLabels;
	/**
	 * Keyed by the strings "0" to "3". It is held by reference, so changes made to the map between
	 * calls show up in the next write.
	 */
	HashMap spectraMap;
	/**
	 * True routes writeData to writeDerivFile, false to writeSimpleFile.
	 */
	boolean derivFormat;

	public SimulationFileWriter(HashMap spectra, boolean writeDif) {
		derivFormat = writeDif;
		spectraMap = spectra;
	}

	/**
	 * Returns false when no file is chosen or the writer fails. spectrumIndex is passed on to the
	 * coordinate's label, digit and value methods.
	 */
	public boolean writeData(Vector labels, int spectrumIndex) {
		// Copied before sorting so the caller's vector keeps its own order.
		selectedLabels = new Vector(labels);
		ElliDerivConstants.sortSelected(selectedLabels);
		File resultFile = null;
		Cache cache = CacheMgr.instance().getCurrentCache();
		String path = (String) cache.getRecord(Cache.DIRECTORY, "res_dir");
		// The default ends with a separator, and so does the cached value stored below. Appending
		// "Results" therefore names a file inside that directory.
		if (path == null) {			
			path = System.getProperty("user.dir") + File.separator + "simulation" + File.separator;
		}
		File dirFile = new File(path);
		// mkdir creates only the last level, so the default works only when the working directory
		// exists.
		if (!dirFile.exists())
			dirFile.mkdir();
		path += "Results";
		resultFile = new File(path);
		// saveFile is given the directory, a key and the default name "Results". A null return
		// means no file was chosen.
		resultFile = Handler.instance().saveFile(resultFile.getParent(),
						 "SavingSimulationResultsToASCII", resultFile.getName());
		if(resultFile == null)
			return false;
		// The chosen directory is cached with a trailing separator for the next call.
		cache.addCacheRecord(Cache.DIRECTORY, "res_dir", resultFile.getParent() + File.separator);		
		String name = resultFile.getName();
		String parentPath = resultFile.getParent();
		// Example: "run.1.txt" becomes "run.dat" and "Results" becomes "Results.dat". A name such
		// as "mydat" already ends in "dat" and is kept as it is.
		if (!(name.endsWith("dat") || name.endsWith("DAT"))) {
			// strip the existing extension before appending ".dat"
			if (name.indexOf(".") != -1)
				name = name.substring(0, name.indexOf("."));
			resultFile = new File(parentPath, name + ".dat");
		}
		if (!derivFormat)
			return writeSimpleFile(resultFile, spectrumIndex);
		else
			return writeDerivFile(resultFile, spectrumIndex);
	}

	/**
	 * The keys must hold these exact types: single spectra under "0" and "1", arrays under "2" and
	 * "3". Otherwise the casts throw.
	 */
	private void loadSpectra() {
		mainSpectrum = (ElliSpectrum)spectraMap.get("0");
		nrSpectrum = (ElliSpectrum)spectraMap.get("1");
		transSpectra = (ElliSpectrum[])spectraMap.get("2");
		absSpectra = (ElliSpectrum[])spectraMap.get("3");
	}

	/**
	 * Returns true only if every row was written and the writer closed. The caught I/O and
	 * security exceptions print a message and yield false.
	 */
	private boolean writeSimpleFile(File file, int spectrumIndex) {
		loadSpectra();
		boolean success = false;
		FileWriter writer = null;
		try {
			writer = new FileWriter(file.getPath(), false);

			int numOfPoints = mainSpectrum.getSize();
			StringBuffer line;

			String stringLine = "";
			line = new StringBuffer();
			// The first line is TFC_TAG, then "coordinateType:fixedType" followed by ":label" for
			// each selected label.
			line.append(TFC_TAG).append(SEPARATOR);
			line.append(mainSpectrum.m_type + ":" + mainSpectrum.getFixedVarType());
			int catnum = selectedLabels.size();
			for (int i = 0; i < catnum; i++){
				line.append(":" + selectedLabels.elementAt(i));
			}
			line.append(SEPARATOR);
			writer.write(line.toString(), 0, line.toString().length());
			Object coordObject = null;
			ParameterInter param = null;
			int sdig;
			String mType = mainSpectrum.m_type;

			try
			{
			     // The coordinate class is looked up by m_type, e.g. "Angle" loads
			     // lordano.core.Ellipsometry.Angle.
			     Class tempClass = Class.forName("lordano.core.Ellipsometry." + mType);
			     coordObject = tempClass.newInstance();
			     param = (ParameterInter) coordObject;
			     // The second line holds the coordinate label descriptor, e.g. the Angle class
			     // when m_type is "Angle".
			     stringLine = param.getLabelDescriptor(spectrumIndex) + SEPARATOR; 
			}  catch (ClassNotFoundException e) {
			     System.out.println("ClassNotFoundException");
			}
			catch (IllegalAccessException e) {
			}
			catch (InstantiationException e) {
			     System.out.println("InstantiationException");
			}
			// The number of significant digits used for the coordinate column in every row.
			sdig = ((ParameterInter)coordObject).getSDigit(spectrumIndex);
			writer.write(stringLine, 0, stringLine.length());

			// Rows are counted from the main spectrum. The other spectra are read at the same
			// index i, so each must have at least that many points.
			for (int i = 0; i < numOfPoints; i++) {
				stringLine = "";
				line = new StringBuffer();
				System.out.println("element # " + i);
				// Each row starts with the coordinate value and then the fixed parameter value,
				// rounded to 2 digits.
				line.append(UtilsLeo.trimDoubleToString(mainSpectrum.getVarObject(i).getValue1(spectrumIndex),sdig));
				line.append(TOKEN).append(
				UtilsLeo.trimDoubleToString(mainSpectrum.getFixedVarValue().getValue1(1),2));
				// Columns are appended in the order of these checks, whatever the order of
				// selectedLabels.
				if (selectedLabels.contains(ElliDerivConstants.R_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((Reflectance)((ElliVariable)(mainSpectrum.getValueObject(i))).getValue(ElliDerivConstants.REFLECTANCE)).getValue2(Reflectance.FRACTION),4));
				}
				// NR takes the Rp component of nrSpectrum. NT takes the Tp component of
				// transSpectra[1].
				if (selectedLabels.contains(ElliDerivConstants.NR_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((Reflectance)((ElliVariable)(nrSpectrum.getValueObject(i))).getValue(ElliDerivConstants.Rp)).getValue2(Reflectance.FRACTION),4));
				}
				if (selectedLabels.contains(ElliDerivConstants.T_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((Transmittance)((ElliVariable)(transSpectra[0].getValueObject(i))).getValue(ElliDerivConstants.TRANSMISSION)).getValue2(Transmittance.FRACTION),4));
				}
				if (selectedLabels.contains(ElliDerivConstants.NT_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((Transmittance)((ElliVariable)(transSpectra[1].getValueObject(i))).getValue(ElliDerivConstants.Tp)).getValue2(Transmittance.FRACTION),4));
				}
				if (selectedLabels.contains(ElliDerivConstants.TP_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((Transmittance)((ElliVariable)(transSpectra[0].getValueObject(i))).getValue(ElliDerivConstants.Tp)).getValue2(Transmittance.FRACTION),4));
				}
				if (selectedLabels.contains(ElliDerivConstants.TS_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((Transmittance)((ElliVariable)(transSpectra[0].getValueObject(i))).getValue(ElliDerivConstants.Ts)).getValue2(Transmittance.FRACTION),4));
				}
				// Absorption columns take their digit count from the Absorption object rather than
				// a fixed 4.
				if (selectedLabels.contains(ElliDerivConstants.A_LBL)){
					line.append(TOKEN);
					Absorption absObj = ((Absorption)((ElliVariable)(absSpectra[1].getValueObject(i))).getValue(ElliDerivConstants.ABSORPTION));
					line.append(UtilsLeo.trimDoubleToString(absObj.getValue2(Absorption.FRACTION),absObj.getSignDigit(Absorption.FRACTION)));
				}
				if (selectedLabels.contains(ElliDerivConstants.NA_LBL)){
					line.append(TOKEN);
					Absorption absObj = ((Absorption)((ElliVariable)(absSpectra[0].getValueObject(i))).getValue(ElliDerivConstants.Ap));
					line.append(UtilsLeo.trimDoubleToString(absObj.getValue2(Absorption.FRACTION),absObj.getSignDigit(Absorption.FRACTION)));
				}
				if (selectedLabels.contains(ElliDerivConstants.AP_LBL)){
					line.append(TOKEN);
					Absorption absObj = (Absorption)((ElliVariable)(absSpectra[1].getValueObject(i))).getValue(ElliDerivConstants.Ap);
					line.append(UtilsLeo.trimDoubleToString(absObj.getValue2(Absorption.PERCENT),absObj.getSignDigit(Absorption.FRACTION)));
				}
				if (selectedLabels.contains(ElliDerivConstants.AS_LBL)){
					line.append(TOKEN);
					Absorption absObj = (Absorption)((ElliVariable)(absSpectra[2].getValueObject(i))).getValue(ElliDerivConstants.As);
					line.append(UtilsLeo.trimDoubleToString(absObj.getValue2(Absorption.FRACTION),absObj.getSignDigit(Absorption.FRACTION)));
				}
				if (selectedLabels.contains(ElliDerivConstants.RP_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((Reflectance)((ElliVariable)(mainSpectrum.getValueObject(i))).getValue(ElliDerivConstants.Rp)).getValue2(Reflectance.FRACTION),4));
				}
				if (selectedLabels.contains(ElliDerivConstants.RS_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((Reflectance)((ElliVariable)(mainSpectrum.getValueObject(i))).getValue(ElliDerivConstants.Rs)).getValue2(Reflectance.FRACTION),4));
				}
				// Delta and Psi are written with 6 digits. The COS and TAN columns come from the
				// same Delta and Psi objects through their COS_TAN value.
				if (selectedLabels.contains(ElliDerivConstants.DELTA_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((ElliVariable)(mainSpectrum.getValueObject(i))).getValue(ElliDerivConstants.Delta).getValue2(),6));
				}
				if (selectedLabels.contains(ElliDerivConstants.PSI_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((ElliVariable)(mainSpectrum.getValueObject(i))).getValue(ElliDerivConstants.Psi).getValue2(),6));
				}
				if (selectedLabels.contains(ElliDerivConstants.COS_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((ElliVariable)(mainSpectrum.getValueObject(i))).getValue(ElliDerivConstants.Delta).getValue2(ElliAngle.COS_TAN),4));
				}
				if (selectedLabels.contains(ElliDerivConstants.TAN_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((ElliVariable)(mainSpectrum.getValueObject(i))).getValue(ElliDerivConstants.Psi).getValue2(ElliAngle.COS_TAN),4));
				}
				if (selectedLabels.contains(ElliDerivConstants.X_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((ElliVariable)(mainSpectrum.getValueObject(i))).getValue(ElliDerivConstants.X).getValue2(),4));
				}
				if (selectedLabels.contains(ElliDerivConstants.Y_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((ElliVariable)(mainSpectrum.getValueObject(i))).getValue(ElliDerivConstants.Y).getValue2(),4));
				}
				if (selectedLabels.contains(ElliDerivConstants.PHASE_RP_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((ElliVariable)(mainSpectrum.getValueObject(i))).getValue(ElliDerivConstants.PHASE_RP).getValue2(),4));
				}
				if (selectedLabels.contains(ElliDerivConstants.PHASE_RS_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((ElliVariable)(mainSpectrum.getValueObject(i))).getValue(ElliDerivConstants.PHASE_RS).getValue2(),4));
				}

				if (selectedLabels.contains(ElliDerivConstants.PHASE_TP_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((ElliVariable)(transSpectra[0].getValueObject(i))).getValue(ElliDerivConstants.PHASE_TP).getValue2(),4));
				}
				if (selectedLabels.contains(ElliDerivConstants.PHASE_TS_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((ElliVariable)(transSpectra[0].getValueObject(i))).getValue(ElliDerivConstants.PHASE_TS).getValue2(),4));
				}
				if (selectedLabels.contains(ElliDerivConstants.DELTA_T_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((ElliVariable)(transSpectra[0].getValueObject(i))).getValue(ElliDerivConstants.Delta_T).getValue2(),4));
				}
				if (selectedLabels.contains(ElliDerivConstants.PSI_T_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((ElliVariable)(transSpectra[0].getValueObject(i))).getValue(ElliDerivConstants.Psi_T).getValue2(),4));
				}
				if (selectedLabels.contains(ElliDerivConstants.COS_T_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((ElliVariable)(transSpectra[0].getValueObject(i))).getValue(ElliDerivConstants.Delta_T).getValue2(ElliAngle.COS_TAN),4));
				}
				if (selectedLabels.contains(ElliDerivConstants.TAN_T_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((ElliVariable)(transSpectra[0].getValueObject(i))).getValue(ElliDerivConstants.Psi_T).getValue2(ElliAngle.COS_TAN),4));
				}
				if (selectedLabels.contains(ElliDerivConstants.X_T_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((ElliVariable)(transSpectra[0].getValueObject(i))).getValue(ElliDerivConstants.X_T).getValue2(),4));
				}
				if (selectedLabels.contains(ElliDerivConstants.Y_T_LBL)){
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(((ElliVariable)(transSpectra[0].getValueObject(i))).getValue(ElliDerivConstants.Y_T).getValue2(),4));
				}
				line.append(SEPARATOR);
				stringLine = line.toString();
				
				writer.write(stringLine, 0, stringLine.length());
				// Flushing after each row writes rows out as they are built.
				writer.flush();
			}
				System.out.println("wrote  Full string");
				writer.flush();
				writer.close();
				// success is set only here, after the last row. The finally block closes the
				// writer again on every path.
				success = true;
		} catch (FileNotFoundException e) {
			System.out.println("Thrown NOtFoundException Exception");
		} catch (SecurityException e) {
			System.out.println("Security Exception");
		} catch (IOException e) {
			System.out.println("Other Exception");
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
		return success;
	}

	/**
	 * The output has the same shape as the simple file, but the columns come from
	 * DerivElliVariable entries. These are looked up by label in each point's Deriv hash, so every
	 * value object read must implement Deriv.
	 */
	private boolean writeDerivFile(File file, int spectrumIndex) {
		loadSpectra();
		FileWriter writer = null;
			try {
			writer = new FileWriter(file.getPath(), false);
			logger.debug("create FileWriter");
			int numOfPoints = mainSpectrum.getSize();
			StringBuffer line;
			String stringLine = "";
			Deriv deriv = null;
			/** ************** write category ************************* */
			Object coordObject = null;
			line = new StringBuffer();
			// This header has no TFC_TAG. Names and labels are taken from point 0, so the main
			// spectrum, and any other spectrum a label routes to, must have at least one point.
			line.append(mainSpectrum.m_type + ":" + mainSpectrum.getFixedVarType());
			for(Iterator itr = selectedLabels.iterator(); itr.hasNext(); ){
				String label = (String)itr.next();
				// Polarization is skipped here and in the rows alike, which keeps the header and
				// data columns aligned.
				if(label.equals(ElliDerivConstants.POLARIZATION_LBL)){
					continue;
				} else if (ElliDerivConstants.parameterOfType(label, ElliDerivConstants.ELLIPSOMETRY) || ElliDerivConstants.parameterOfType(label, ElliDerivConstants.REFLECTANCE)){
					deriv = (Deriv)mainSpectrum.getValueObject(0);
				} else if (label.equals(ElliDerivConstants.NR_LBL)){
					deriv = (Deriv)nrSpectrum.getValueObject(0);
				} else if (ElliDerivConstants.parameterOfType(label, ElliDerivConstants.TRANSMISSION)){
					if (label.equals(ElliDerivConstants.NT_LBL)){
						deriv = (Deriv)transSpectra[1].getValueObject(0);
					} else {
						deriv = (Deriv)transSpectra[0].getValueObject(0);
					}						
				} else if (ElliDerivConstants.parameterOfType(label, ElliDerivConstants.ABSORPTION)){
					if (label.equals(ElliDerivConstants.NA_LBL)){
						deriv = (Deriv)absSpectra[0].getValueObject(0);
					} else {
						deriv = (Deriv)absSpectra[1].getValueObject(0);
					}						
				}
				DerivElliVariable var = (DerivElliVariable)deriv.getDerivHash().get(label);
				// Each header entry has the form ":name[label]".
				line.append(":" + var.getName() + "[" + var.getLabel() + "]");
			}
				
			line.append(SEPARATOR);
			writer.write(line.toString(), 0, line.toString().length());
			/**************** write data ****************************/
			ParameterInter param = null;
			String mType = mainSpectrum.m_type;

			try
			{
			     Class tempClass = Class.forName("lordano.core.Ellipsometry." + mType);
			     coordObject = tempClass.newInstance();
			     param = (ParameterInter) coordObject;
			     // This line uses getLabel, where the simple format uses getLabelDescriptor.
			     stringLine = param.getLabel(spectrumIndex) + SEPARATOR; 
			}  catch (ClassNotFoundException e) {
			     logger.error("ClassNotFoundException",e);
			}
			catch (IllegalAccessException e) {
			     logger.error("IllegalAccessException",e);
			}
			catch (InstantiationException e) {
			     logger.error("InstantiationException",e);
			}
			int sdig = ((ParameterInter)coordObject).getSDigit(spectrumIndex);

			writer.write(stringLine, 0, stringLine.length());

			for (int i = 0; i < numOfPoints; i++) {
				stringLine = "";
				line = new StringBuffer();
				//write point' value
				line.append(UtilsLeo.trimDoubleToString(mainSpectrum.getVarObject(i).getValue1(spectrumIndex),sdig));
				line.append(TOKEN).append(UtilsLeo.trimDoubleToString(mainSpectrum.getFixedVarValue().getValue1(1),2));
				// Rows follow selectedLabels with the same routing as the header, so each value
				// lands under its header entry.
				for (Iterator itr = selectedLabels.iterator(); itr.hasNext(); ){
					String label = (String)itr.next();
					if(label.equals(ElliDerivConstants.POLARIZATION_LBL)){
						continue;
					} else if (ElliDerivConstants.parameterOfType(label, ElliDerivConstants.ELLIPSOMETRY) || ElliDerivConstants.parameterOfType(label, ElliDerivConstants.REFLECTANCE)){
						deriv = (Deriv)mainSpectrum.getValueObject(i);
					} else if (label.equals(ElliDerivConstants.NR_LBL)){
						deriv = (Deriv)nrSpectrum.getValueObject(i);
					} else if (ElliDerivConstants.parameterOfType(label, ElliDerivConstants.TRANSMISSION)){
						if (label.equals(ElliDerivConstants.NT_LBL)){
							deriv = (Deriv)transSpectra[1].getValueObject(i);
						} else {
							deriv = (Deriv)transSpectra[0].getValueObject(i);
						}						
					} else if (ElliDerivConstants.parameterOfType(label, ElliDerivConstants.ABSORPTION)){
						if (label.equals(ElliDerivConstants.NA_LBL)){
							deriv = (Deriv)absSpectra[0].getValueObject(i);
						} else {
							deriv = (Deriv)absSpectra[1].getValueObject(i);
						}						
					}
					DerivElliVariable var = (DerivElliVariable)deriv.getDerivHash().get(label);
					// Each value is rounded to the digit count stored in its own variable.
					line.append(TOKEN).append(UtilsLeo.trimDoubleToString(var.getValue(-1,-1),var.getSignDigit()));
				}
				line.append(SEPARATOR);
				stringLine = line.toString();
				
				writer.write(stringLine, 0, stringLine.length());
				writer.flush();
			}
				writer.flush();
				writer.close();
				// true is returned only after all rows are written. The caught exceptions are
				// logged and fall through to return false.
				return true;
		} catch (FileNotFoundException e) {
			logger.error("FileNotFoundException Exception",e);
		} catch (SecurityException e) {
			logger.error("Security Exception",e);
		} catch (IOException e) {
			logger.error("Other Exception",e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}
}
