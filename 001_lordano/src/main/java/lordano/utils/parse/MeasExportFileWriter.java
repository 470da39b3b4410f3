/*
 * Writes ellipsometry spectra as text to the measurement file returned by the base class's
 * getFile. writeSpectra opens that file once, overwriting it. For each spectrum it writes the text
 * built by formatSpectrum: appendHeader's tag-and-field line, then one row per point. Each row
 * holds the variable value, the fixed value and one column per selected field, joined by TOKEN;
 * rows end with SEPARATOR.
 */
package lordano.utils.parse;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Absorption;
import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Transmittance;
import lordano.utils.UtilsLeo;

public class MeasExportFileWriter extends FileWriterBase
{
  /** Logger for this class */
  private static Category logger = Category
      .getInstance("lordano.utils.MeasExportFileWriter");
  
  /**
   * Appends header to measurement file:
   * tag, variable type, fixed variable type and the selected fields,
   * separated by ':'.
   * @param buff
   * @param spc
   */
  private void appendHeader(StringBuffer buff, ElliSpectrum spc)
  {
  	// The field names after the two types follow the selection vector's order. Each element is
  	// cast to String, so a non-String entry throws ClassCastException, which writeSpectra catches
  	// as a write failure.
  	buff.append(TFC_TAG);
  	buff.append(SEPARATOR);
  	buff.append(spc.m_type);
  	buff.append(":");
  	buff.append(spc.getFixedVarType());
  	Vector v = spc.getSelectParam();
  	for(int i=0, size=v.size(); i<size; i++){
  		buff.append(":");
  		buff.append((String)v.elementAt(i));
  	}
  	buff.append(SEPARATOR);
  }
  
  /**
   * Prints collection of spectra 
   * @param spectra
   */
  public boolean writeSpectra(ElliSpectrum[] spectra)
  {
    // Stays false when getFile gives no file or any step fails; it becomes true only after every
    // spectrum has been written and the writer closed.
    boolean writable=false;
    File selFile = getFile(MEASUREMENT);
    if(selFile != null){
      // A null array throws NullPointerException here, before the try, so it reaches the caller
      // instead of being logged.
      int size = spectra.length;
      FileWriter fout = null;
      try{
        // append=false truncates an existing file, so a failure partway leaves only the spectra
        // written so far. An empty array leaves an empty file and returns true.
        fout = new FileWriter(selFile.getPath(), false);
        for(int i=0; i<size; i++){
          fout.write(formatSpectrum(spectra[i]).toString());
          fout.flush();
        }
        fout.flush();
        // Closed here on success; closing again in finally has no effect on an already closed
        // Writer and covers the exception path.
        fout.close();
        writable=true;
      }catch(Exception ex){
        logger.error("Problem writing out spectrum", ex);
        writable = false;
      }finally{
        if(fout != null){
          try{
            fout.close();
          }catch(Exception closeEx){
            logger.error("Problem closing spectrum file", closeEx);
          }
        }
      }
    }
    return writable;
  }

  
  
  /**
   * Builds one spectrum block: header, unit label of the variable axis, then one row per point.
   * Columns after the first two follow the fixed order of the checks below (R, T, Tp, Ts, A, Ap,
   * As, Rp, Rs, Delta, Psi, COS, TAN, X, Y), not the header's field order, so a reader must map
   * columns by that order.
   */
  private StringBuffer formatSpectrum(ElliSpectrum spectrum){
    StringBuffer spectStr = new StringBuffer();
    appendHeader(spectStr, spectrum);
    ParameterInter varObj=null;    
    String type = spectrum.m_type;
    // side 1 picks the first value and unit of the variable's ParameterInter, used for both the
    // unit label and every point value.
    int side =1;
    spectStr.append(UtilsLeo.getUnitLabel(type, side));
    spectStr.append(SEPARATOR);
    // A separate instance of the variable type supplies only the digit count; UtilsLeo.getInstance
    // must return a ParameterInter for m_type or the cast fails.
    ParameterInter prmObj = (ParameterInter) UtilsLeo.getInstance(type);
    int sdx = prmObj.getSDigit(1);
    Vector selVct = spectrum.getSelectParam();
    //now add the selected e-params
    //start with the variable and the fixed value
    int size = spectrum.getSize();
    for(int j=0; j<size; j++){
      varObj = spectrum.getVarObject(j);
      // The variable value uses sdx digits and the spectrum's fixed value 2 digits; the fixed
      // value repeats unchanged on every row.
      spectStr.append(UtilsLeo.trimDoubleToString(varObj.getValue1(side), sdx));
      spectStr.append(TOKEN);
      spectStr.append(UtilsLeo.trimDoubleToString(spectrum.getFixedVarValue().getValue1(1), 2));
      //now check for existence of each item:
      if(selVct.contains(ElliDerivConstants.R_LBL)){
        spectStr.append(TOKEN);    
        spectStr.append(UtilsLeo.trimDoubleToString(((Reflectance)((ElliVariable)spectrum.getValueObject(j)).getValue(ElliDerivConstants.Rp)).getValue2(Reflectance.FRACTION),4));
      }
      if(selVct.contains(ElliDerivConstants.T_LBL)){
        spectStr.append(TOKEN);    
        spectStr.append(UtilsLeo.trimDoubleToString(((Transmittance)((ElliVariable)spectrum.getValueObject(j)).getValue(ElliDerivConstants.TRANSMISSION)).getValue2(Transmittance.FRACTION), 4));  
      }
      if(selVct.contains(ElliDerivConstants.TP_LBL)){
        spectStr.append(TOKEN);    
        spectStr.append(UtilsLeo.trimDoubleToString(((Transmittance)((ElliVariable)spectrum.getValueObject(j)).getValue(ElliDerivConstants.Tp)).getValue2(Transmittance.FRACTION),4) );
      }
      if(selVct.contains(ElliDerivConstants.TS_LBL)){
        spectStr.append(TOKEN);   
        spectStr.append(UtilsLeo.trimDoubleToString(((Transmittance)((ElliVariable)spectrum.getValueObject(j)).getValue(ElliDerivConstants.Ts)).getValue2(Transmittance.FRACTION),4));
      }
      if(selVct.contains(ElliDerivConstants.A_LBL)){
        spectStr.append(TOKEN);    
        // Absorption columns write the PERCENT value, with the digit count taken from the
        // Absorption object itself.
        Absorption a = (Absorption)((ElliVariable)spectrum.getValueObject(j)).getValue(ElliDerivConstants.Ap);
        spectStr.append(UtilsLeo.trimDoubleToString(a.getValue2(Absorption.PERCENT), a.getSignDigit(Absorption.FRACTION)));
      }
      if(selVct.contains(ElliDerivConstants.AP_LBL)){
        spectStr.append(TOKEN);    
        Absorption a = (Absorption)((ElliVariable)spectrum.getValueObject(j)).getValue(ElliDerivConstants.Ap);
        spectStr.append(UtilsLeo.trimDoubleToString(a.getValue2(Absorption.PERCENT), a.getSignDigit(Absorption.FRACTION)));
      }
      if(selVct.contains(ElliDerivConstants.AS_LBL)){
        spectStr.append(TOKEN);    
        Absorption a = (Absorption)((ElliVariable)spectrum.getValueObject(j)).getValue(ElliDerivConstants.As);
        spectStr.append(UtilsLeo.trimDoubleToString(a.getValue2(Absorption.PERCENT), a.getSignDigit(Absorption.PERCENT)));
      }
      if(selVct.contains(ElliDerivConstants.RP_LBL)){
        spectStr.append(TOKEN);   
        spectStr.append(UtilsLeo.trimDoubleToString(((Reflectance)((ElliVariable)spectrum.getValueObject(j)).getValue(ElliDerivConstants.Rp)).getValue2(Reflectance.FRACTION), 4));
      }
      if(selVct.contains(ElliDerivConstants.RS_LBL)){
        spectStr.append(TOKEN);   
        spectStr.append( UtilsLeo.trimDoubleToString(((Reflectance)((ElliVariable)spectrum.getValueObject(j)).getValue(ElliDerivConstants.Rs)).getValue2(Reflectance.FRACTION), 4));
      }
      if(selVct.contains(ElliDerivConstants.DELTA_LBL)){
        spectStr.append(TOKEN);    
        // Delta and Psi are written in degrees with 6 digits; the COS and TAN columns below write
        // getValue() of the same angle objects with 4 digits.
        spectStr.append(UtilsLeo.trimDoubleToString(((ElliAngle)((ElliVariable)spectrum.getValueObject(j)).getValue(ElliDerivConstants.Delta)).getDPValue().getValue(Angle.DEG), 6));
      }      
      if(selVct.contains(ElliDerivConstants.PSI_LBL)){
        spectStr.append(TOKEN);
        spectStr.append(UtilsLeo.trimDoubleToString(((ElliAngle)((ElliVariable)spectrum.getValueObject(j)).getValue(ElliDerivConstants.Psi)).getDPValue().getValue(Angle.DEG), 6));
      }
      if(selVct.contains(ElliDerivConstants.COS_LBL)){
        spectStr.append(TOKEN);
        spectStr.append(UtilsLeo.trimDoubleToString(((ElliAngle)((ElliVariable)spectrum.getValueObject(j)).getValue(ElliDerivConstants.Delta)).getValue(),4));
      }
      if(selVct.contains(ElliDerivConstants.TAN_LBL)){
        spectStr.append(TOKEN);
        spectStr.append(UtilsLeo.trimDoubleToString(((ElliAngle)((ElliVariable)spectrum.getValueObject(j)).getValue(ElliDerivConstants.Psi)).getValue(), 4));
      }
      if(selVct.contains(ElliDerivConstants.X_LBL)){
        spectStr.append(TOKEN);
        spectStr.append(UtilsLeo.trimDoubleToString(((ElliVariable)spectrum.getValueObject(j)).getValue(ElliDerivConstants.X).getValue2(),4));
      }
      if(selVct.contains(ElliDerivConstants.Y_LBL)){
        spectStr.append(TOKEN);
        spectStr.append(UtilsLeo.trimDoubleToString(((ElliVariable)spectrum.getValueObject(j)).getValue(ElliDerivConstants.Y).getValue2(), 4));
      }
      // Each row ends with SEPARATOR; the extra one after the loop closes the block, so blocks
      // written by writeSpectra follow each other directly.
      spectStr.append(SEPARATOR);
    }
    spectStr.append(SEPARATOR);
    return spectStr;
  }
  
}
