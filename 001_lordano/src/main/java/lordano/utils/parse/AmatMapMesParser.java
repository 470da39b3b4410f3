/*
 * Parses a text map measurement in three parts. A header names the measurement type and the fixed
 * parameter. Two "Wafer Position" blocks list the X and Y coordinates of the map points. Then come
 * '&'-separated data lines, each holding one variable value followed by one value column per
 * point. parseMesFile runs parseHeader first, which fills the coordinate arrays, point labels,
 * fixed parameter and data offset. It then asks the user to pick one point or a group, and builds
 * spectra from the matching data columns through buildSpectrum or fillSpectra, which read the
 * fields parseHeader set and are only reached after it returns true.
 */
package lordano.utils.parse;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliParameter;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Transmittance;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Handler;
import lordano.utils.SelectionOptionPane;
import lordano.utils.UtilsLeo;

public class AmatMapMesParser implements ParseMesFile
{
    private static Category logger = Category.getInstance("lordano.utils.parse.AmatMapMesParser");
    public static final String AMAT_TAG = "AMAT_MAP";
    /**
     * Whole file text; every parsing step indexes into it by position, and dataOffset points into
     * it.
     */
    private String content;
    private ParameterInter fixedParameter;

    /**
     * Defaults to reflectance, and stays so when the header has no Measurement field or names a
     * type that convertType maps to -1.
     */
    private int measurementType = ElliDerivConstants.REFLECTANCE;
    /**
     * Index in content just past the '&' that ends the last Y line; data lines start here.
     */
    private int dataOffset;
    /**
     * Parallel per-point arrays, null until parseHeaderLines grows them one token at a time with
     * ArrayUtils.add; index k of each belongs to data column k.
     */
    private double[] xCoords, yCoords;
    /**
     * Labels shown in the selection dialogs, built in two passes: the X pass opens "XY[x" and the
     * Y pass completes it.
     */
    private String[] pointLabels;
    
    public AmatMapMesParser(String content)
    {      
        AmatMapMesParser.this.content = content.intern();        
    }
    //---------------------------------------------------------------
    private void parseHeaderLines(String[] lines, int type)
    {
        // Each line is split on whitespace, so one '&'-separated line may carry several points.
        // Type 0 treats tokens as X values and any other type as Y values. Points are numbered in
        // reading order across lines, so Y tokens must come in the same order and count as X
        // tokens.
        for (int i=0; i<lines.length; i++)
        {
            String[] pos = StringUtils.split(lines[i]);
            for (int m=0; m<pos.length; m++)
            {
               if (type == 0){
                    xCoords = ArrayUtils.add(xCoords,  UtilsLeo.stringToDouble( pos[m] ));         
                    pointLabels = (String[]) ArrayUtils.add( pointLabels, "XY["+ pos[m] );
               }
               else{
                    yCoords = ArrayUtils.add(yCoords,  UtilsLeo.stringToDouble( pos[m] ));         
                    // Each Y token closes the label at its own index, so X "10" and Y "-5" give
                    // "XY[10,-5]". A Y token with no open label throws, and parseHeader
                    // catches it.
                    pointLabels[yCoords.length-1] += ("," +  pos[m]+"]");
               }
            }
        }
    }
    /**
     * Returns false with the error logged when the "Wafer Position" tag is missing, the fixed
     * value is not numeric, or any substring or conversion throws; false stops parseMesFile from
     * building spectra. A non-numeric fixed value sets false, but the coordinate blocks are still
     * read.
     */
    private boolean parseHeader()
    {
        boolean retVal = true;
        int i=0;
        int xyOnWaferBlockPos = content.indexOf("Wafer Position");
        if (xyOnWaferBlockPos < 0)
        {
            logger.error("File header is invalid- missing tag: "+"Wafer Position");
            retVal = false;
        }
        else
        {
            try
            {
                 // Angle at 0 degrees is the fixed parameter when the header names none;
                 // FixedValue then overwrites its value.
                 fixedParameter = new Angle(Angle.DEG, 0);
                 
                 String headerBlock = content.substring(0, xyOnWaferBlockPos);    
                 i = headerBlock.indexOf("Measurement");
                 if (i != -1){
                     // Each header field runs from its name to the next '&', and its value is what
                     // follows the ':', e.g. "FixedValue: 65 &" yields "65".
                     String meas = StringUtils.strip(headerBlock.substring(i, headerBlock.indexOf('&',i)));
                     measurementType =  ElliDerivConstants.convertType(meas.substring(meas.indexOf(':')+1));
                     if (measurementType == -1)
                         measurementType = ElliDerivConstants.REFLECTANCE;
                 }
                    
                 i=headerBlock.indexOf("FixedParameter");
                 if (i != -1){
                     String fp = StringUtils.strip(headerBlock.substring(i, headerBlock.indexOf('&',i) ));
                     String fpName = StringUtils.strip(fp.substring(fp.indexOf(':')+1));
                     // Any name other than "Angle" is replaced by the object UtilsLeo.getInstance
                     // returns for it, so the later instanceof checks choose the spectrum axes
                     // from the header.
                     if ( !fpName.equals("Angle"))
                         fixedParameter = (ParameterInter) UtilsLeo.getInstance(fpName);
                 }                 
                 i=headerBlock.indexOf("FixedValue");
                 if (i != -1){
                     String fv = StringUtils.strip(headerBlock.substring(i, headerBlock.indexOf('&',i) ));
                     String fvValue = StringUtils.strip(fv.substring(fv.indexOf(':')+1));
                     if (UtilsLeo.isDoubleString(fvValue))
                        fixedParameter.setValue(1, UtilsLeo.stringToDouble(fvValue))   ;
                     else
                     {
                         retVal = false;
                         logger.error("Fixed parameter value is invalid: " + fvValue);
                     }
                 }
                
                 // The X block runs from the ':' after the first "Wafer Position" up to the second
                 // occurrence of that tag.
                 int startIdx = content.indexOf(':',xyOnWaferBlockPos)+1;
                 int endIdx = content.indexOf("Wafer Position",startIdx);
                 
                 // Splitting the X block on '&' gives its lines, and their count also fixes how
                 // many '&'-terminated Y lines are read. For example "10 20 & 30 &" gives two
                 // lines and three points.
                 String[] positions = StringUtils.split(content.substring(startIdx, endIdx), '&');
                 parseHeaderLines(positions, 0);
                 
                 // get the Y line
                 startIdx = content.indexOf(':',endIdx)+1;
                 endIdx = startIdx - 1;
                 // Each pass searches just past endIdx, so endIdx ends at the '&' closing the
                 // last Y line, one Y line per X line.
                 for (i=0; i<positions.length; i++)
                    endIdx = content.indexOf('&',endIdx+1);


                 positions = StringUtils.split(content.substring(startIdx, endIdx), '&');
                 parseHeaderLines(positions, 1);

                 dataOffset = endIdx+1;

            }
            catch (Exception e)
            {
                logger.error("Problem parsing header", e);
                retVal = false;
            }
        }
        return retVal;
    }
    //------------------------------------------------------------------------------------------
    public static boolean isValidFormat(String headerBlock)
    {
        // The text must begin with AMAT_TAG exactly; nothing beyond that prefix is checked.
        return headerBlock.startsWith(AmatMapMesParser.AMAT_TAG);
    }   
    //------------------------------------------------------------------------------------------
    public Vector parseMesFile() throws FileParsingException
    {
        // Holds one-element ElliSpectrum arrays. It stays null when the header fails to parse, the
        // user cancels, or a selection dialog returns nothing.
        Vector spectraGroups = null;
        
        if ( parseHeader() )
        {                   
            String[] messages = new String[]{"The measurement file contains an array of "+String.valueOf(xCoords.length)+" Spectra",
                                             "Would you you like to select one spectra for analysis?"};
            String[] selection = {"Select One", "Select a Group", "Cancel"};
            int returnVal = Handler.instance().popOptionDialog( messages, "Selection options", "info", 
                                                                selection, selection[0]);
            int[] selectedIdx;
            // 0 is "Select One" and 1 is "Select a Group"; any other result, such as Cancel,
            // leaves spectraGroups null.
            if (  returnVal == 0)
            {
                 messages = new String[]{"Please select one record from the list",
                                         "The resord name indicates the XY location on the sample"};
                 Integer selected = (Integer) SelectionOptionPane.showSingleIndexSelectionDialog("Measurement data selection",
                                                                  messages, pointLabels, 0);
                 if (selected != null)
                 {
                     ElliSpectrum spectr = buildSpectrum(selected.intValue());
                     spectraGroups = new Vector(1);
                     spectraGroups.add( new ElliSpectrum[]{spectr} );
                 }
            }
            else if (returnVal == 1)
            {
                 messages = new String[]{"Please select one record from the list",
                                         "The resord name indicates the XY location on the sample"};
                 selectedIdx = SelectionOptionPane.showMultipleDialog("Measurement data selection",
                                                                              messages, pointLabels );
                 if ( selectedIdx != null)
                 {
                     spectraGroups = new Vector(selectedIdx.length);
                     fillSpectra(spectraGroups, selectedIdx);

                 }
            }
        }
        return spectraGroups;
    }
    /**
     * Converts one value of a data column into a variable of the measurement type.
     */
    private ElliVariable toVariable(String paramBlock)
    {
       // Transmittance variants are built with the PERCENT unit, reflectance variants without a
       // unit argument.
       double value = UtilsLeo.stringToDouble(paramBlock);
       ElliParameter param = null;
       switch (measurementType){
           case ElliDerivConstants.REFLECTANCE:
               param = new Reflectance(Reflectance.NORMAL, value); break;
           case ElliDerivConstants.TRANSMISSION:
               param = new Transmittance(Transmittance.NORMAL, value, Transmittance.PERCENT); break;
           case ElliDerivConstants.Rp:
               param = new Reflectance(Reflectance.P,value); break;
           case ElliDerivConstants.Rs:
               param = new Reflectance(Reflectance.S,value); break;
           case ElliDerivConstants.Tp:
               param = new Transmittance(Transmittance.P,value, Transmittance.PERCENT); break;
           case ElliDerivConstants.Ts:
               param = new Transmittance(Transmittance.S,value, Transmittance.PERCENT); break;
       }       
       return new ElliVariable(param);       
    }     

    /**
     * Builds the spectrum for one map point from column colIdx of every data line. Token 0 of a
     * line is the variable value, so the point's value is token 1+colIdx. With colIdx 2, the line
     * "400 0.31 0.29 0.35" adds the point (400, 0.35).
     */
    private ElliSpectrum buildSpectrum(int colIdx)
    {                
      ElliSpectrum spectr = new ElliSpectrum();      

      spectr.setFixedVarValue(fixedParameter);
      spectr.setValueType(ElliDerivConstants.Label[measurementType]);
      Vector selParam = new Vector(1);
      selParam.add(ElliDerivConstants.Label[measurementType]);
      spectr.setSelectParam(selParam);

      ParameterInter varParam = null;
      // A fixed angle means the data run over wavelength; any other fixed parameter makes them run
      // over angle.
      if(fixedParameter instanceof Angle)
      {
          spectr.setFixedVarType("Angle");
          varParam = new Wavelength();
          spectr.m_type="Wavelength";
      }
      else
      {
          spectr.setFixedVarType("Wavelength");
          varParam = new Angle();
          spectr.m_type= "Angle";
      }

      spectr.setID("meas");
      spectr.getAttributes().setValue(new double[]{xCoords[colIdx], yCoords[colIdx]},1);

      // The data are re-split from dataOffset on each call.
      String[] lines = StringUtils.split(content.substring(dataOffset),'&');

      ParameterInter var;

      for (int i=0; i<lines.length; i++)
      {
        String[] data = StringUtils.split( lines[i] );
        var = varParam.copy();
        var.setValue(1, UtilsLeo.stringToDouble(data[0]) );
        spectr.addPoint ( var,  toVariable(data[1+colIdx]) );
      }

      return spectr;
    }
    /**
     * Appends xynum empty spectra configured as in buildSpectrum, and returns the prototype
     * variable that fillSpectra copies for each line. Here the axis choice keys on a fixed
     * Wavelength, so any other fixed parameter gives a wavelength axis.
     */
    private ParameterInter createEmptySpectra(List spectraGroups, int xynum)
    {
       String fixVarType = "Angle";
       String measType = "Wavelength";
       ParameterInter varParam = new Wavelength();

       if (fixedParameter instanceof Wavelength)
       {
         fixVarType = "Wavelength";
         measType = "Angle";
         varParam = new Angle();
       }

       for (int i=0; i<xynum; i++)
       {
           ElliSpectrum spectr = new ElliSpectrum();
           spectr.setFixedVarValue(fixedParameter);
           spectr.setValueType(ElliDerivConstants.Label[measurementType]);
           Vector selParam = new Vector(1);
           selParam.add(ElliDerivConstants.Label[measurementType]);
           spectr.setSelectParam(selParam);
           spectr.setFixedVarType(fixVarType);
           spectr.m_type = measType;
           spectr.setID("meas");
           spectr.getAttributes().setValue(new double[] {xCoords[i], yCoords[i]}, 1);
           spectraGroups.add( new ElliSpectrum[]{spectr} );
       }
       return varParam;
    }
    /**
     * spectraGroups must be empty on entry. Spectrum m is paired by position with column
     * selectedColumnIdxs[m], so earlier entries would shift the pairing.
     */
    private void fillSpectra(List spectraGroups, int[] selectedColumnIdxs)
    {
      // Creating all spectra first lets a single pass over the data lines fill every selected
      // column.
      ParameterInter varParam = createEmptySpectra(spectraGroups, selectedColumnIdxs.length);
      logger.info("Created empty spectra = "+String.valueOf(spectraGroups.size()));
      String[] lines = StringUtils.split(content.substring(dataOffset),'&');
      ParameterInter var;

      String[] data;
      int num;
      for (int i=0; i<lines.length; i++)
      {
        data = StringUtils.split( lines[i] );
        // One copy per line is handed to every spectrum's point for that line.
        var = varParam.copy();
        var.setValue(1, UtilsLeo.stringToDouble(data[0]) );
        num = spectraGroups.size();
        logger.info("parseLine= "+String.valueOf(i));
        // Spectrum m takes token 1+selectedColumnIdxs[m]. A line with too few tokens throws
        // ArrayIndexOutOfBoundsException, which is not caught here or in parseMesFile.
        for (int m=0; m<num; m++)
            ((ElliSpectrum[])spectraGroups.get(m))[0].addPoint ( var,  toVariable(data[1+selectedColumnIdxs[m]]) );
      }
    }
    //------------------------------------------------------------------------------------
    public static void main(String[] args)
    {                  
       // Interactive entry point: it lets the user pick a file from the working directory, reads
       // it and parses it. The result is discarded and errors are only logged.
       Handler.instance().configureLog();
       Handler.instance().setLookFeel();
       File mesFile = Handler.instance().getFile( System.getProperty("user.dir"), "Load Mes File", null);
       
       if (mesFile != null)
       {
           try{               
                String content = FileReaderHelper.readBigFileToString(mesFile, null);
                AmatMapMesParser parser = new AmatMapMesParser(content);
                parser.parseMesFile();
           }
           catch (Exception e){
               logger.error("Problem parsing", e);
           }
       }
    }
}
