/*
 * Parses the text of a spectra file into arrays of ElliSpectrum objects. parseMesFile cuts the
 * held text into blocks with splitBlocks and turns each block into an ElliSpectrum[] with
 * parseSpectra. When there are several blocks, it asks the user whether to join them into one
 * array or keep them apart. parseSpectra reads '#' attribute lines, a ':'-separated label line, a
 * type line and data rows. It calls validateRepresentations, which may rewrite the labels through
 * a selection dialog, then builds one spectrum per representation and passes standard deviations
 * to applySigmas and attributes to applyAttributes. All splitting is on '&', so every '&' in the
 * text acts as the line separator.
 */
package lordano.utils.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliParameter;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.PhaseRT;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Transmittance;
import lordano.core.Ellipsometry.XY_Parameter;
import lordano.utils.Handler;
import lordano.utils.SelectionOptionPane;
import lordano.utils.UtilsLeo;

/**
* This class is parsing LordaNo spectra format
*/

public class TFMesFileParser implements ParseMesFile{
/**
 * Shared log4j category: applySigmas logs sd parse failures to it as errors, and parseSpectra logs
 * attribute failures as warnings.
 */
static private Category logger   = Category.getInstance("lordano.utils.parse.TFMesFileParser");
/**
 * Whole file text as given to the constructor; each call to parseMesFile parses it again from
 * scratch and may show the dialogs again.
 */
private String content;
	  /**
	   * Only stores the text; no parsing happens until parseMesFile is called.
	   */
	  public TFMesFileParser(String content){
		  this.content=content;
	 }

	/**
	 * Accepts text only when it begins with FileWriterBase.TFC_TAG; splitBlocks looks for the tag
	 * anywhere in the text, so the two tests can disagree on text where the tag appears later.
	 */
	public static boolean isValidFormat(String str)
	{
		return   (str.startsWith(FileWriterBase.TFC_TAG));
	}

	/**
	 * Returns a Vector whose elements are ElliSpectrum[] arrays: one element per block when the
	 * blocks are kept separate, or a single joined array. An element is null when parseSpectra
	 * rejected its block because the user cancelled the representation dialog. A
	 * FileParsingException from parseSpectra, raised when a variable column names no loadable
	 * class, reaches the caller.
	 */
	public Vector parseMesFile() throws FileParsingException{
	 Vector table = new Vector(1);
	 // first we need to see if the file contains only one spectra in it, or
	 // several spectras
	 ArrayList blocks=splitBlocks(content);
	 // With one block no dialog is shown, and that block's array becomes the only element whether
	 // it is null or not.
	 if (blocks.size()==1) // one spectra
     {
		 table.addElement(parseSpectra((String)blocks.get(0)));
	 }
	 else // Mixed measurement
	 {
		 // we have to decide if the there are many measurements, or several pieces of the one large
		 // measurement (joined for convinience)
		 int numSpectras=blocks.size();
		 ArrayList spectras=new ArrayList(numSpectras);
		 // Every block is parsed before the user is asked to choose, so any representation dialogs
		 // for the blocks appear first, and a FileParsingException in any block stops the whole
		 // call.
		 for (int i=0;i<numSpectras;i++)
	     {
			 spectras.add(parseSpectra((String)blocks.get(i)));
	     }
		 // check all spectras to see if the summary spectra need to be generated
		boolean buildSummary=false;
	     // message dialog
	     String mes[]   = {"Data file containa several measurement", "Is it one measurement - or several separate measurements", "Please select"};
	     String[]   selection = {"One", "Separate"};
	     // The switch reads 0 as "One" and 1 as "Separate"; any other return leaves buildSummary
	     // false, so the blocks stay separate.
	     int ind = Handler.instance().popOptionDialog(mes, "Select ty protected of the measurement", "warning", selection, selection[0]);
	     switch (ind)
	     {
		     case 0: buildSummary=true;  break;
		     case 1: buildSummary=false; break;
	     }
		 if (buildSummary)
	     {
		      // First pass sizes the joined array: for example, blocks giving 2 spectra, null and
		      // 3 spectra yield totSize 5, because null blocks add nothing.
		      int totSize=0;
			  // Build the bigger measurement
			  for (int i=0;i<numSpectras;i++)
	          {
				  ElliSpectrum[] cSpectra = (ElliSpectrum[])spectras.get(i);
				  if (cSpectra!=null) totSize+=cSpectra.length;
			  }
			  ElliSpectrum[] newSpectra=new ElliSpectrum[totSize];
			  // index is the write offset into newSpectra; with the lengths 2 and 3 above, the
			  // second array lands at positions 2 to 4.
			  int index=0;
			   for (int i=0;i<numSpectras;i++)
	           {
				  ElliSpectrum[] cSpectra = (ElliSpectrum[])spectras.get(i);
				  // now copy the current in anotehr 
				  if (cSpectra==null) continue;
				  // Only the array references are copied; the spectra are concatenated, not
				  // combined point by point.
				  System.arraycopy(cSpectra,0,newSpectra,index,cSpectra.length);
			      index+=cSpectra.length;
		       }
			   // The joined array is the single element of the result, so a caller sees one entry
			   // whatever the number of blocks.
			   table.addElement(newSpectra);
		 }
		 else
		 {
			 // Each block's array, null ones included, becomes its own element, in block order.
			 table.addAll(spectras);
		 }
	 }
	
	 return table;
	}
	
	/**
	 * Cuts the text into one string per spectrum, each ending in '&'. If the tag occurs anywhere
	 * in the text, a token starting with the tag opens a new block and that tag token is dropped
	 * from the stored block. Otherwise a token starting with Wavelength, Angle, OptCnst or
	 * Thickness opens a block and stays in it. The first token must open a block, because block is
	 * only created there. Example with T a token starting with the tag: 'T&a&b&T&c' gives the
	 * blocks 'a&b&' and 'c&'.
	 */
	private ArrayList splitBlocks(String content)
	{
	  // StringTokenizer returns no empty pieces, so adjacent '&' signs count as one separator.
	  StringTokenizer token   = new StringTokenizer(content,"&");
	  ArrayList blocks = new ArrayList();
	  StringBuffer block  = null;
	  boolean isProb      = false;
	  // Decided once for the whole text, so a single text never mixes the two splitting rules.
	  if (content.indexOf(FileWriterBase.TFC_TAG)!=-1)
	  {
		  isProb=true;
	  }
      while (token.hasMoreTokens())
	  {
	    String str = token.nextToken();
	    // A new tag closes the block that is open, if any, and starts a fresh one.
	    if (isProb && str.startsWith(FileWriterBase.TFC_TAG))
	    {
		    if (block!=null)
		    {
                // The stored block begins with the tag token that was appended when it opened;
                // cutting through the first '&' removes just that token.
                String currSpectra=block.toString();
				// we need to strip out the PROB TAG
				currSpectra=currSpectra.substring(currSpectra.indexOf("&")+1);
				blocks.add(currSpectra);
			}
          block=new StringBuffer();
	    }
	    else if (!isProb && (str.startsWith("Wavelength") || str.startsWith("Angle") 
			     || str.startsWith("OptCnst") || str.startsWith("Thickness")))
	    {
		    // Unlike the tag token, the opening header token is kept in the new block and is not
		    // stripped.
		    if (block != null)
	        {
                String currSpectra=block.toString();
				blocks.add(currSpectra);
			}
		  block = new StringBuffer();
	    }
		// add current String
	      block.append(str);
	       // Putting '&' back lets parseSpectra split the block with the same separator.
	       block.append("&");
	  }
	   // The block still open at the end is added by the same rule as the others, tag token
	   // stripped or kept.
	   if (isProb) // add the last block
	   {
		   String currSpectra=block.toString();
		   currSpectra=currSpectra.substring(currSpectra.indexOf("&")+1);
		   blocks.add(currSpectra);
	   }
	   else
	   {
		   blocks.add(block.toString());
	   }
	  
	  return blocks;
	}
	
    /**
     * Returns true when the labels hold at most one Delta-like and one Psi-like representation for
     * reflection, and likewise for transmission; otherwise it asks the user which columns to keep.
     * Columns the user leaves out are renamed "None" in headers itself, so the caller's list
     * changes and those columns are later ignored. The first two columns are never offered. The
     * check then runs again on the edited list until it passes, or until the user cancels, which
     * returns false.
     */
    private boolean validateRepresentations(ArrayList headers)
	{
	  ArrayList possibleTypes = null;
	  boolean isOK=false;
	  // Membership tests on the exact label strings; for example, a column named with extra spaces
	  // would not match, though parseSpectra trims labels before calling.
	  boolean containsDelta   = headers.contains(ElliDerivConstants.DELTA_LBL);
      boolean containsCosDelta = headers.contains(ElliDerivConstants.COS_LBL);
      boolean containsPsi     = headers.contains(ElliDerivConstants.PSI_LBL);
      boolean containsTanPsi  = headers.contains(ElliDerivConstants.TAN_LBL);
	  boolean containsX       = headers.contains(ElliDerivConstants.X_LBL);
      boolean containsY       = headers.contains(ElliDerivConstants.Y_LBL);
      boolean containsDelta_T = headers.contains(ElliDerivConstants.DELTA_T_LBL);
      boolean containsCosDelta_T = headers.contains(ElliDerivConstants.COS_T_LBL);
      boolean containsPsi_T     = headers.contains(ElliDerivConstants.PSI_T_LBL);
      boolean containsTanPsi_T  = headers.contains(ElliDerivConstants.TAN_T_LBL);
	  boolean containsX_T       = headers.contains(ElliDerivConstants.X_T_LBL);
      boolean containsY_T       = headers.contains(ElliDerivConstants.Y_T_LBL);
	  // Delta-side conflicts are DELTA with COS, X or Y, and COS with X or Y. X with Y, DELTA with
	  // TAN and COS with PSI pass, because each of those pairs forms one ellipsometric spectrum.
	  if ((containsDelta && (containsCosDelta || containsX || containsY)) ||
         (containsCosDelta && (containsDelta || containsX || containsY)) ||
         (containsX && (containsDelta || containsCosDelta)))
       {
		  if (possibleTypes==null)
		  {
			  possibleTypes=new ArrayList();
		  }
		  possibleTypes.add("More than one type of Delta representation is present (Delta,CosDelta,X)");
      }
		  
		  // now determine the module represetation
	      if  ((containsPsi && (containsTanPsi || containsX || containsY)) ||
		   (containsTanPsi && (containsPsi || containsX || containsY)) ||
		   (containsY && (containsPsi || containsTanPsi)))
      {
		  if (possibleTypes==null)
		  {
			  possibleTypes=new ArrayList();
		  }
		  // The Psi side mirrors it: PSI with TAN, X or Y, and TAN with X or Y; so a PSI column
		  // beside X is reported here, while DELTA beside X is reported only above.
		  possibleTypes.add("More than one type of Psi representation is present (Psi,TanPsi,X)");
	  }
		 // The same two checks are repeated on the transmission label constants, independently of
		 // the reflection ones.
		 if ((containsDelta_T && (containsCosDelta_T || containsX_T || containsY_T)) ||
         (containsCosDelta_T && (containsDelta_T || containsX_T || containsY_T)) ||
         (containsX_T && (containsDelta_T || containsCosDelta_T)))
       {
		  if (possibleTypes==null)
		  {
			  possibleTypes=new ArrayList();
		  }
		  possibleTypes.add("More than one type of transmission Delta representation is present (Delta_T,CosDelta_T,X_T)");
       }
		  
		  // now determine the module represetation
	      if  ((containsPsi_T && (containsTanPsi_T || containsX_T || containsY_T)) ||
		   (containsTanPsi_T && (containsPsi_T || containsX_T || containsY_T)) ||
		   (containsY_T && (containsPsi_T || containsTanPsi_T)))
      {
		  if (possibleTypes==null)
		  {
			  possibleTypes=new ArrayList();
		  }
		  possibleTypes.add("More than one type of trnasmissionPsi representation is present (Psi_T,TanPsi_T,X_T)");
	  }
	  // validate representation
      if (possibleTypes!=null && !possibleTypes.isEmpty())
      {
		  int size=possibleTypes.size();
		  // present the dialog with the list of possible chouises
		  String[] msg=new String[size+4];
		  msg[0]="The data file contains redundant data, only one type representation of ellipsometry data";
		  msg[1]="Is allowed in the same spectra (one can concatenate several spectra with different representations)";
		  msg[2]="The data has following problem: ";
		  for (int i=0;i<size;i++)
	      {
			  msg[3+i]=(String)possibleTypes.get(i);
		  }
          msg[size+3]="Please correct the file and try again";
		  Object[] ids = new Object[headers.size()];
		  headers.toArray(ids);
		  // Only columns from index 2 on are offered, so selection index i stands for headers
		  // index i+2 and the two variable columns cannot be removed.
		  Object[] selection = new Object[ids.length-2];
		  System.arraycopy(ids,2,selection,0,ids.length-2);
		  
		  int[] selectInds=SelectionOptionPane.showMultipleDialog("Data Selection",msg,selection);
		  
		  // A null result is treated as a cancel and makes the block invalid.
		  if (selectInds!=null)
	      {
			  // Redefine labels
			  for (int i=0;i<headers.size()-2;i++)
	          {
				  // A column whose selection index is not among the returned indexes
				  // (containsInteger gives -1) is renamed; for example, five headers with
				  // selectInds {0} keep header 2 and turn headers 3 and 4 into "None".
				  if (UtilsLeo.containsInteger(selectInds,i)==-1)
	              {
					  headers.set(i+2,"None");
				  }
			  }
			  if (!isOK)
		      {
				  // isOK is still false here, so the edited list is always checked again; if
				  // conflicting columns were kept, the dialog reappears and lists the removed ones
				  // as "None".
				  isOK=validateRepresentations(headers);
			  }
		  }
		  else
	      {
			  // canceled
			  isOK=false;
		  }
	  }
	  else
	  {
		  // No conflict was found: the labels are accepted unchanged and no dialog is shown.
		  isOK=true;
	  }
	  return isOK; 
  }
	
	/**
	 * Sets the standard deviations of point indOfPoint in spec from the raw strings that
	 * parseSpectra collected per label. prefixX selects the list for the first value and prefixY
	 * the list for the second; a null prefix, or a label without an sd column, leaves that value
	 * at 1.0. Example: if sigmas maps PSI_LBL to ["0.2","0.3"], a call with PSI_LBL, null and
	 * point 1 parses "0.3" for the first value and keeps 1.0 for the second.
	 */
	private void applySigmas(HashMap sigmas, ElliSpectrum spec, int indOfPoint,String prefixX, String prefixY)
	{
	  ArrayList list=null;
	  // Default used for any side that has no data or fails to parse.
	  double[] sigs = {1.,1.};
       try
	  {
          if (prefixX!=null)
	        {
		     // The point index is used directly on the list, which relies on one sd entry per data
		     // row, in row order.
		     list  = (ArrayList)sigmas.get(prefixX);
	        if (list!=null)
	            sigs[0]= UtilsLeo.stringToDouble((String)list.get(indOfPoint));
	       }
	  	if (prefixY!=null)
	     {
            list  = (ArrayList)sigmas.get(prefixY);
	        if (list!=null)
	            sigs[1]= UtilsLeo.stringToDouble((String)list.get(indOfPoint));
		 }
	  
	 }
	 catch (Exception e)
	   {
        // Any failure, such as a missing entry or a bad number, is logged and not rethrown: a
        // first value already parsed is kept, the second stays 1.0, and setSD below still runs.
        logger.error("Problem parsing sd",e);
     }
	 // Called once per point, so each point gets its own pair even when sd columns are absent.
	 spec.setSD(sigs[0],sigs[1],indOfPoint);
	   
  }
	
	/**
	 * Reads the '&'-joined attribute lines gathered by parseSpectra and stores each one in a slot
	 * of the spectrum's attributes: 0 comment, 1 location, 2 date, 3 user, 4 wafer id, 5 wafer
	 * lot. The tests are substring matches tried in this order and the first hit wins, so a
	 * comment line containing "User" is stored as the user. Exceptions are not caught here;
	 * parseSpectra catches them.
	 */
	private void applyAttributes(StringBuffer sb, ElliSpectrum spec) 
	{
	   String attrStr                            = sb.toString();
	   StringTokenizer tok                       = new StringTokenizer(attrStr,"&");
	   String attr                               = null;
	   ElliSpectrum.SpecAttribution spAttr = spec.getAttributes();
	   while (tok.hasMoreTokens())
	   {
	    attr=tok.nextToken();
	    if (attr.indexOf("Date")!=-1)
	    {
		   // The value is the text after the first ':'; with no ':' indexOf gives -1, so the whole
		   // line is kept.
		   spAttr.setValue(attr.substring(attr.indexOf(':')+1),2);
		}
        else if (attr.indexOf("Location")!=-1)
	    {
		   // Location holds two numbers split at the first comma: "Location:1.5,2" yields the
		   // parts "1.5" and "2". A value without a comma makes substring(0,-1) throw, and
		   // parseSpectra reports that as an attribute warning.
		   String loc=attr.substring(attr.indexOf(':')+1);
		   double[] point = new double[2];
		   point[0]= UtilsLeo.stringToDouble(loc.substring(0,loc.indexOf(',')));
		   point[1]= UtilsLeo.stringToDouble(loc.substring(loc.indexOf(',')+1));
            spAttr.setValue(point,1);
		   
		}
		else if (attr.indexOf("User")!=-1)
	    {
	         // Same after-colon rule as the date, stored in slot 3.
	         spAttr.setValue(attr.substring(attr.indexOf(':')+1),3);
		}
		else if (attr.indexOf("WaferId")!=-1)
	    {
		 spAttr.setValue(attr.substring(attr.indexOf(':')+1),4);   
		}
		else if (attr.indexOf("WaferLot")!=-1)
	    {
	         // A WaferId line is caught by the branch above, since "WaferId" does not contain
	         // "WaferLot" and is tested first.
	         spAttr.setValue(attr.substring(attr.indexOf(':')+1),5);   
		}
		else // Comment
	    {
		  // Any other line is stored whole, marker included, as the comment.
		  spAttr.setValue(attr,0);   
		}
	   }
	}
	
  /**
   * Turns one block into an ElliSpectrum[] holding one spectrum per representation found in the
   * label line, or returns null when validateRepresentations fails. Block layout, one item per '&'
   * token: zero or more lines containing '#' (attributes), the label line with ':' between column
   * names, a type line, then one data row per point. The first two columns are the variable and
   * the fixed variable. Every other column fills one list of parameter objects, and the lists are
   * then matched up point by point into the spectra.
   */
  private ElliSpectrum[] parseSpectra(String block) throws FileParsingException{
	Reflectance   lr     = null;
     Transmittance lt       = null;
     ElliAngle    delta     = null, psi  = null;
	 ElliAngle    delta_t   = null, psi_t= null;
     PhaseRT      phase     =null;
     String str       = "";
     ParameterInter p = null;
      XY_Parameter xy_param=null;
    // we get the content of file as big String
    StringTokenizer token   = new StringTokenizer(block,"&");
	// var holds the column-0 variable of each row and var_labels the column-1 fixed variable; both
	// are indexed by row, like every per-column list below.
	ArrayList var_labels  = new ArrayList(10);
	ArrayList var         = new ArrayList(10);
	// Each list stays null until its column delivers a value; after the read loop, each labelled
	// column's list normally has one entry per data row.
	ArrayList rav_deltaps = null;
	ArrayList rav_deltacosps = null;
	ArrayList rav_psi     = null;
	ArrayList rav_tanps = null;
	ArrayList rav_x = null;
	ArrayList rav_y = null;
	ArrayList rav_rs      = null;
	ArrayList   rav_rp     = null;
	ArrayList   rav_r      = null;
	ArrayList   rav_ts      = null;
	ArrayList   rav_tp      = null;
	ArrayList   rav_t      = null;
	ArrayList   rav_phaseRp = null;
	ArrayList   rav_phaseRs      = null;
	ArrayList   rav_phaseTp      = null;
	ArrayList   rav_phaseTs      = null;
	ArrayList rav_delta_tps      =null;
	ArrayList rav_psi_ts         = null;
	ArrayList	rav_deltacosps_t = null;  
	ArrayList	rav_tanps_t	     = null;  
	ArrayList	rav_x_t	         = null;  
	ArrayList	rav_y_t	         = null;
	// standard deviations saved in the file, per label
	HashMap sigmas=null;
  
	String labelre;

	// get All static attributtes of the spectra 
	StringBuffer attributes = null;
    // Consumes leading tokens that contain '#' as attributes; the loop stops holding the first
    // token without '#', which becomes the label line. A block with no such token makes nextToken
    // throw NoSuchElementException.
    while ( (str=token.nextToken()).indexOf("#")!=-1){
		if (attributes==null)
	    {
			attributes=new StringBuffer();
		}
	    attributes.append(str);
		attributes.append("&");
    }
	// First line is the labels
      StringTokenizer tokenLabels = new StringTokenizer(str,":");
	 
	  // labels.get(n) names column n of every data row, so the order of names here must match the
	  // order of fields in the rows.
	  ArrayList labels=new ArrayList(tokenLabels.countTokens());
	 while (tokenLabels.hasMoreTokens())
	{
         labels.add(tokenLabels.nextToken().trim());
	}
	// validateRepresentations may rename columns in labels to "None"; from here on the edited list
	// drives both reading and building, and a cancelled dialog yields null for this block.
	if (!validateRepresentations(labels))
	{
		return null; // not valid file
	}
     // Second line contained the type of the spectra
	  String spectraType =  token.nextToken();
	   // A type line "a - b" splits at the first '-' into spectraType "a" and anglesType "b";
	   // without '-', the whole trimmed line is spectraType and anglesType stays empty.
	   String anglesType="";
	  if (spectraType.indexOf("-")==-1)
	{
          spectraType=spectraType.trim();
	}
     else
	{
	  anglesType = spectraType.substring(spectraType.indexOf('-')+1).trim();
	  spectraType= spectraType.substring(0,spectraType.indexOf('-')).trim();
   }
	
	StringTokenizer token1 ;
	String subtoken;
	int n;
	double temp =0.;
	// now we gather all the information from file
	// First two columns are the variable and the fixed variable
	// Other columns are different representations of ellipsometry fucntion
 
	   while (token.hasMoreTokens())
	{
          // Each remaining token is one data row, that is, one point of every spectrum.
          str= token.nextToken();
		// A row is split on commas if it has any and on whitespace otherwise, so "1.0, 2.0" and
		// "1.0 2.0" read alike once strip removes the spaces.
		if (str.indexOf(",")==-1) token1 = new StringTokenizer(str);
          else                      token1 = new StringTokenizer(str,",");
          // n is the column index into labels, so each row must have no more fields than there are
          // labels.
          n=0;
          
	   while (token1.hasMoreTokens()){
	       subtoken   = StringUtils.strip(token1.nextToken());
	    	
	       // For columns 0 and 1 the label text is taken as a class name in
	       // lordano.core.Ellipsometry, and a fresh instance is made for every row.
	       if (n==0 || n==1) {
			     // the column label is the name of the parameter class
			     p = instantiate("lordano.core.Ellipsometry."+(String)labels.get(n));
			     if (n==0)
			     {
			    	 // The variable is stored at the slot whose descriptor matches spectraType;
			    	 // when none matches (-1), slot 1 is used.
			    	 int labelMatch = p.getLabelDescriptorMatch(spectraType);
			    	 if (labelMatch==-1) labelMatch=1;
			    	 p.setValue(labelMatch, UtilsLeo.stringToDouble(subtoken));
			    	 var.add(p);
			     }
			     else
			     {
			    	 p.getLabelDescriptorMatch(anglesType);
			    	 // The fixed variable is always stored at slot 1, whatever anglesType matches.
			    	 p.setValue(1, UtilsLeo.stringToDouble(subtoken));
			    	 var_labels.add(p);
			     }
	}
		else
		{
              // Remaining columns are routed by exact label match; a label that matches no branch,
              // such as "None" from validation, is read and dropped.
              labelre=(String)labels.get(n);
			  if (labelre.equals(ElliDerivConstants.RP_LBL))
               {
		         lr = new Reflectance();
		         temp = UtilsLeo.stringToDouble(subtoken);
		         // Reflectance columns are square-rooted before storage: a file value of 0.25 is
		         // stored as 0.5.
		         temp = Math.sqrt(temp);
			  	 lr.setValue(Reflectance.P, temp); 
			     // Rp and Rs are marked absolute; the R column, stored under Reflectance.NORMAL,
			     // is not.
			     lr.setAbsolute();
			     if (rav_rp == null) rav_rp = new ArrayList(50);
                  rav_rp.add(lr);
			   }
              else if (labelre.equals(ElliDerivConstants.RS_LBL)){
		         lr = new Reflectance();
		         lr.setAbsolute();
			  temp = UtilsLeo.stringToDouble(subtoken);
			  temp = Math.sqrt(temp);
			  lr.setValue(Reflectance.S, temp);
			  if (rav_rs == null) rav_rs = new ArrayList(50);
                   rav_rs.add(lr);
			  }
			   else  if (labelre.equals(ElliDerivConstants.R_LBL)){
		            lr = new Reflectance();
			  	  temp = UtilsLeo.stringToDouble(subtoken);
			  	temp = Math.sqrt(temp);
			   lr.setValue(Reflectance.NORMAL, temp);
			  	if (rav_r == null) rav_r = new ArrayList(50);
                  rav_r.add(lr);
			   }
			   else if (labelre.equals(ElliDerivConstants.DELTA_LBL)){
		    	// Delta and Psi columns are read as degrees; the cosine and tangent forms below
		    	// are stored as plain numbers.
		    	delta = new ElliAngle(ElliAngle.Delta, new Angle(Angle.DEG, UtilsLeo.stringToDouble(subtoken)));
	         	if (rav_deltaps == null) rav_deltaps = new ArrayList(50);
                  rav_deltaps.add(delta);
			  }
              else if (labelre.equals(ElliDerivConstants.PSI_LBL)){
		     	psi = new ElliAngle(ElliAngle.Psi, new Angle(Angle.DEG, UtilsLeo.stringToDouble(subtoken)));
			  	if (rav_psi == null) rav_psi = new ArrayList(50);
                  rav_psi.add(psi);
			  }
              else if (labelre.equals(ElliDerivConstants.COS_LBL))
               {
		     	delta = new ElliAngle(ElliAngle.CosDelta, UtilsLeo.stringToDouble(subtoken));
			  	if (rav_deltacosps == null) rav_deltacosps= new ArrayList(50);
                  rav_deltacosps.add(delta);
			  }
              else if (labelre.equals(ElliDerivConstants.TAN_LBL)){
		     	psi = new ElliAngle(ElliAngle.TanPsi, UtilsLeo.stringToDouble(subtoken));
			  	if (rav_tanps == null) rav_tanps = new ArrayList(50);
                  rav_tanps.add(psi);
			  }
              else if (labelre.equals(ElliDerivConstants.X_LBL)){
		     	// X and Y values go into XY_Parameter objects tagged X or Y; they pair into one
		     	// spectrum only when both columns exist.
		     	xy_param = new XY_Parameter(UtilsLeo.stringToDouble(subtoken),XY_Parameter.X);
			  	if (rav_x == null) rav_x=  new ArrayList();
					  	rav_x.add(xy_param);
		          }
              else if (labelre.equals(ElliDerivConstants.Y_LBL)){
		     		xy_param = new XY_Parameter(UtilsLeo.stringToDouble(subtoken),XY_Parameter.Y);
			  	if (rav_y == null) rav_y=  new ArrayList();
					  	rav_y.add(xy_param);
		          }
              else if (labelre.equals(ElliDerivConstants.TP_LBL))
               {
			  	// Transmittances are stored as read and marked absolute.
			  	lt = new Transmittance( Transmittance.P, UtilsLeo.stringToDouble(subtoken), Transmittance.PERCENT);
			  	// Tp and Ts are marked absolute, while the T column below is not.
			  	lt.setAbsolute();
			  	if (rav_tp == null) rav_tp = new ArrayList(50);
                  rav_tp.add(lt);
			  }
              else if (labelre.equals(ElliDerivConstants.TS_LBL)){
			  	lt = new Transmittance( Transmittance.S, UtilsLeo.stringToDouble(subtoken), Transmittance.PERCENT);
			  	lt.setAbsolute();
			  	if (rav_ts == null) rav_ts = new ArrayList(50);
                  rav_ts.add(lt);
			  }
              else if (labelre.equals(ElliDerivConstants.T_LBL)){
		     	lt = new Transmittance( Transmittance.NORMAL, UtilsLeo.stringToDouble(subtoken), Transmittance.PERCENT);
			  	if (rav_t == null) rav_t = new ArrayList(50);
                  rav_t.add(lt);
			  }
              else if (labelre.equals(ElliDerivConstants.PHASE_RP_LBL)){
		     	phase = new PhaseRT();
			  	// Each phase column sets a different PhaseRT slot: 0 for the Rp label, 1 for Rs, 2
			  	// for Tp and 3 for Ts.
			  	phase.setValue(0,UtilsLeo.stringToDouble(subtoken));
                   if (rav_phaseRp == null) rav_phaseRp = new ArrayList(50);
                  rav_phaseRp.add(phase);
			}
              else if (labelre.equals(ElliDerivConstants.PHASE_RS_LBL)){
		     	phase = new PhaseRT();
				phase.setValue(1,UtilsLeo.stringToDouble(subtoken));
			  	if (rav_phaseRs == null) rav_phaseRs = new ArrayList(50);
                  rav_phaseRs.add(phase);
			}
              else if (labelre.equals(ElliDerivConstants.PHASE_TP_LBL)){
		     	phase = new PhaseRT();
				phase.setValue(2,UtilsLeo.stringToDouble(subtoken));
			  	if (rav_phaseTp == null) rav_phaseTp = new ArrayList(50);
                  rav_phaseTp.add(phase);
			}
              else if (labelre.equals(ElliDerivConstants.PHASE_TS_LBL)){
		     	phase = new PhaseRT();
				phase.setValue(3,UtilsLeo.stringToDouble(subtoken));
			  	if (rav_phaseTs == null) rav_phaseTs = new ArrayList(50);
                  rav_phaseTs.add(phase);
			}
			else if (labelre.equals(ElliDerivConstants.DELTA_T_LBL)){
		    	delta_t = new ElliAngle(ElliAngle.Delta, new Angle(Angle.DEG, UtilsLeo.stringToDouble(subtoken)));
				// Transmission Delta and Psi use the same angle kinds as reflection and differ
				// only by the TRANSMITTANCE type set here.
				delta_t.setType(ElliAngle.TRANSMITTANCE);
	         	if (rav_delta_tps == null) rav_delta_tps = new ArrayList(50);
                  rav_delta_tps.add(delta_t);
			  }
              else if (labelre.equals(ElliDerivConstants.PSI_T_LBL)){
		     	psi_t = new ElliAngle(ElliAngle.Psi, new Angle(Angle.DEG, UtilsLeo.stringToDouble(subtoken)));
				psi_t.setType(ElliAngle.TRANSMITTANCE);
			  	if (rav_psi_ts == null) rav_psi_ts = new ArrayList(50);
                  rav_psi_ts.add(psi_t);
			  }
              else if (labelre.equals(ElliDerivConstants.COS_T_LBL))
               {
		     	delta_t = new ElliAngle(ElliAngle.CosDelta, UtilsLeo.stringToDouble(subtoken));
				delta_t.setType(ElliAngle.TRANSMITTANCE);
			  	if (rav_deltacosps_t == null) rav_deltacosps_t = new ArrayList(50);
                  rav_deltacosps_t.add(delta_t);
			  }
              else if (labelre.equals(ElliDerivConstants.TAN_T_LBL)){
		     	psi_t = new ElliAngle(ElliAngle.TanPsi, UtilsLeo.stringToDouble(subtoken));
				psi_t.setType(ElliAngle.TRANSMITTANCE);
			  	if (rav_tanps_t == null) rav_tanps_t = new ArrayList(50);
                  rav_tanps_t.add(psi_t);
			  }
              else if (labelre.equals(ElliDerivConstants.X_T_LBL)){
		     	xy_param = new XY_Parameter(UtilsLeo.stringToDouble(subtoken),XY_Parameter.X);
				// setType(1) is the only thing that sets the transmission X and Y apart from the
				// reflection ones.
				xy_param.setType(1);
			  	if (rav_x_t == null) rav_x_t=  new ArrayList();
					  	rav_x_t.add(xy_param);
		            }
              else if (labelre.equals(ElliDerivConstants.Y_T_LBL)){
		     		xy_param = new XY_Parameter(UtilsLeo.stringToDouble(subtoken),XY_Parameter.Y);
					xy_param.setType(1);
			  	if (rav_y_t == null) rav_y_t=  new ArrayList();
					  	rav_y_t.add(xy_param);
			   }
               else if (labelre.startsWith("sd")){
				   // A label starting with "sd" is a standard-deviation column: the text after its
				   // first '_' becomes the key, and the strings are kept unparsed for applySigmas.
				   // For example, "sd_" followed by the text of PSI_LBL is keyed by that text, so
				   // a prefix of PSI_LBL finds it. An "sd" label without '_' is ignored.
				   int trunc=labelre.indexOf('_');
				   if (trunc!=-1)
	              {
					   String sdLabel=new String(labelre.substring(trunc+1));
					   sdLabel=StringUtils.stripEnd(sdLabel,"");
	
	                   if (sigmas==null)
	                   {
	                      sigmas=new HashMap();
	                   }
	                   ArrayList sigarray=(ArrayList)sigmas.get(sdLabel);
	                   if (sigarray==null)
	                   {
	                        sigarray=new ArrayList();
	                        sigmas.put(sdLabel,sigarray);
	                    }
	                  // One raw string per row is appended, so the list index equals the row index
	                  // that applySigmas uses.
	                  sigarray.add(subtoken);
		              
				   }
			   }
	}
	// The column index advances for every field, ignored columns included, which keeps later
	// fields aligned with their labels.
	n++;
   }
   }
    // Counts the spectra to allocate and the points each one holds. This count must equal the
    // number of times indSpectrum advances per point in the build loop below; otherwise the array
    // is overrun or some spectra get no points. Because each data row adds one entry to every
    // labelled column, the lists normally share one length, the row count.
    int numSpectra  = 0;
	int numpoints   = 0;
        // first case is when delta and psi presented
     if ((labels.contains(ElliDerivConstants.DELTA_LBL) && labels.contains(ElliDerivConstants.PSI_LBL)) 
	       || (labels.contains(ElliDerivConstants.TAN_LBL) && labels.contains(ElliDerivConstants.COS_LBL))
            || (labels.contains(ElliDerivConstants.TAN_LBL) && labels.contains(ElliDerivConstants.DELTA_LBL)) 
	       || (labels.contains(ElliDerivConstants.COS_LBL) && labels.contains(ElliDerivConstants.PSI_LBL))){
		   numSpectra++;
		 // An ellipsometric pair counts as one spectrum, and the point count comes from the first
		 // non-empty list of the four.
		 if      (rav_deltaps != null && !rav_deltaps.isEmpty())       numpoints  = rav_deltaps.size();
     else if (rav_psi  != null && !rav_psi.isEmpty())               numpoints  = rav_psi.size();
     else if (rav_tanps  != null  && !rav_tanps.isEmpty())          numpoints  = rav_tanps.size();
     else if (rav_deltacosps  != null  && !rav_deltacosps.isEmpty()) numpoints  = rav_deltacosps.size();
     }
     else{
       // Without a pair, validation leaves at most one of DELTA, PSI, COS and TAN, and it counts
       // only if its list received values.
       if (labels.contains(ElliDerivConstants.DELTA_LBL))
         {
	    if ((rav_deltaps  != null) && !rav_deltaps.isEmpty())            {
           if (numpoints == 0) numpoints = rav_deltaps.size() ;
		   numSpectra++;
		  }
		  
	  }
       else if (labels.contains(ElliDerivConstants.PSI_LBL)){
	    if (rav_psi  != null  && !rav_psi.isEmpty()) {
		  if (numpoints == 0) numpoints = rav_psi.size();  
          numSpectra++;
		  }
	  }
     if (labels.contains(ElliDerivConstants.TAN_LBL))
       {
	    if ((rav_tanps  != null) && !rav_tanps.isEmpty()){
		  if (numpoints == 0) numpoints = rav_tanps.size();  
		  numSpectra++;
		  }
	  }
       else if (labels.contains(ElliDerivConstants.COS_LBL))
        {
	    if (rav_deltacosps  != null  && !rav_deltacosps.isEmpty()) { 
           if (numpoints == 0) numpoints = rav_deltacosps.size();  
	      numSpectra++;
		  }
	  }
    }
    // Now we have to do the same to transmission part
	 if ((labels.contains(ElliDerivConstants.DELTA_T_LBL) && labels.contains(ElliDerivConstants.PSI_T_LBL)) 
	       || (labels.contains(ElliDerivConstants.TAN_T_LBL) && labels.contains(ElliDerivConstants.COS_T_LBL))
            || (labels.contains(ElliDerivConstants.TAN_T_LBL) && labels.contains(ElliDerivConstants.DELTA_T_LBL)) 
	       || (labels.contains(ElliDerivConstants.COS_T_LBL) && labels.contains(ElliDerivConstants.PSI_T_LBL))){
		   numSpectra++;
		 // Unlike the single-column cases, a transmission pair sets numpoints even when it is
		 // already set; the value is the same whenever every column has one entry per row.
		 if      (rav_delta_tps != null && !rav_delta_tps.isEmpty())       numpoints  = rav_delta_tps.size();
     else if (rav_psi_ts  != null && !rav_psi_ts.isEmpty())               numpoints  = rav_psi_ts.size();
     else if (rav_tanps_t  != null  && !rav_tanps_t.isEmpty())          numpoints  = rav_tanps_t.size();
     else if (rav_deltacosps_t  != null  && !rav_deltacosps_t.isEmpty()) numpoints  = rav_deltacosps_t.size();
     }
     else{
       // The same single-column counting as for reflection, on the transmission lists.
       if (labels.contains(ElliDerivConstants.DELTA_T_LBL))
         {
	    if ((rav_delta_tps  != null) && !rav_delta_tps.isEmpty())            {
           if (numpoints == 0) numpoints =rav_delta_tps.size() ;
		   numSpectra++;
		  }
		  
	  }
       else if (labels.contains(ElliDerivConstants.PSI_T_LBL)){
	    if (rav_psi_ts  != null  && !rav_psi_ts.isEmpty()) {
		  if (numpoints == 0) numpoints = rav_psi_ts.size();  
          numSpectra++;
		  }
	  }
     if (labels.contains(ElliDerivConstants.TAN_T_LBL))
       {
	    if ((rav_tanps_t  != null) && !rav_tanps_t.isEmpty()){
		  if (numpoints == 0) numpoints = rav_tanps_t.size();  
		  numSpectra++;
		  }
	  }
       else if (labels.contains(ElliDerivConstants.COS_T_LBL))
        {
	    if (rav_deltacosps_t  != null  && !rav_deltacosps_t.isEmpty()) { 
           if (numpoints == 0) numpoints = rav_deltacosps_t.size();  
	      numSpectra++;
		  }
	  }
    }
    
/* The whole file is read; now define the number of spectra and points
needed to prepare the arrays of the measurements
*/
     
    
     if (labels.contains(ElliDerivConstants.RP_LBL)) {numSpectra++;  if (numpoints == 0)  numpoints = rav_rp.size() ;  }
     // Each reflectance, transmittance and phase column counts as its own spectrum, filling
     // numpoints only if it is still 0.
     if (labels.contains(ElliDerivConstants.RS_LBL)){numSpectra++;  if (numpoints == 0)  numpoints = rav_rs.size() ;  }
 	if (labels.contains(ElliDerivConstants.R_LBL))   {numSpectra++; if (numpoints == 0)  numpoints = rav_r.size() ;  }    
	// X with Y makes one spectrum, and otherwise each is counted alone; the transmission X and Y
	// below are always separate.
	if (labels.contains(ElliDerivConstants.X_LBL) && labels.contains(ElliDerivConstants.Y_LBL)) {numSpectra++;   numpoints = rav_x.size();  }
     else
     {
       if (labels.contains(ElliDerivConstants.X_LBL))    {numSpectra++;   if (numpoints == 0) numpoints=rav_x.size();  }
       if (labels.contains(ElliDerivConstants.Y_LBL))    {numSpectra++;   if (numpoints == 0) numpoints=rav_y.size();  }
     }
	 if (labels.contains(ElliDerivConstants.X_T_LBL)) {numSpectra++;                          if (numpoints == 0) numpoints=rav_x_t.size();  }
     if (labels.contains(ElliDerivConstants.Y_T_LBL)) {numSpectra++;                          if (numpoints == 0) numpoints=rav_y_t.size();  }
 	if (labels.contains(ElliDerivConstants.TP_LBL))  {numSpectra++;   if (numpoints == 0)  numpoints = rav_tp.size() ;  }
     if (labels.contains(ElliDerivConstants.TS_LBL))  {numSpectra++;   if (numpoints == 0)  numpoints = rav_ts.size() ; }
 	if (labels.contains(ElliDerivConstants.T_LBL))   {numSpectra++;   if (numpoints == 0)  numpoints = rav_t.size() ;  }   
 	if (labels.contains(ElliDerivConstants.PHASE_RP_LBL)) {numSpectra++;   if (numpoints == 0)  numpoints = rav_phaseRp.size() ;  }
     if (labels.contains(ElliDerivConstants.PHASE_RS_LBL))  {numSpectra++;   if (numpoints == 0)  numpoints = rav_phaseRs.size() ; }
 	if (labels.contains(ElliDerivConstants.PHASE_TS_LBL))   {numSpectra++;   if (numpoints == 0)  numpoints = rav_phaseTs.size() ;  } 
     if (labels.contains(ElliDerivConstants.PHASE_TP_LBL))  {numSpectra++;   if (numpoints == 0)  numpoints = rav_phaseTp.size() ; }
	
// We are ready to start gather the information
        
      ElliSpectrum[] spectra=new ElliSpectrum[numSpectra];
       // Every spectrum gets capacity numpoints, the fixed-variable type from label 1 and the
       // variable type from label 0, because a block has one pair of variable columns.
       for (int indSpectrum=0;indSpectrum<numSpectra;indSpectrum++)
	 {
          spectra[indSpectrum]=new ElliSpectrum(numpoints);
	   // set type of fixed variable
		  spectra[indSpectrum].setFixedVarType((String)labels.get(1));
          spectra[indSpectrum].m_type=(String)labels.get(0);
		  spectra[indSpectrum].setID("simul");
	 }
	 
	 for (int indPoint=0;indPoint<numpoints;indPoint++){
	// indSpectrum restarts at 0 for every point, and representations are visited in a fixed order,
	// so each spectrum receives the same representation at every point. Example: labels with
	// DELTA, PSI and RP give spectrum 0 the Delta/Psi pair and spectrum 1 the Rp values, each
	// filled once per row.
	int indSpectrum=0;
	   // We need to determine the type of variable and its label
	    if (labels.contains(ElliDerivConstants.DELTA_LBL) && labels.contains(ElliDerivConstants.PSI_LBL)
		|| (labels.contains(ElliDerivConstants.COS_LBL) && labels.contains(ElliDerivConstants.TAN_LBL)) 
		|| (labels.contains(ElliDerivConstants.COS_LBL) && labels.contains(ElliDerivConstants.PSI_LBL))
		   || (labels.contains(ElliDerivConstants.DELTA_LBL) && labels.contains(ElliDerivConstants.TAN_LBL)))
         {
		  if (labels.contains(ElliDerivConstants.DELTA_LBL) && labels.contains(ElliDerivConstants.PSI_LBL))
		{
		 // The pair is built in (Delta-like, Psi-like) order, and applySigmas gets the two labels
		 // in the same order.
		 ElliVariable x= new ElliVariable((ElliParameter)rav_deltaps.get(indPoint), (ElliParameter)rav_psi.get(indPoint));
		 spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
          spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		  // All four reflection pair forms use ELLIPS_LBL as value type, while single columns use
		  // their own label.
		  spectra[indSpectrum].m_valueType=ElliDerivConstants.ELLIPS_LBL;
		  spectra[indSpectrum].setID("simul");
		  if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.DELTA_LBL,ElliDerivConstants.PSI_LBL);
		  }
               // The selection lists the labels of this spectrum's values and is rebuilt at every
               // point.
               Vector select =new Vector(2);
			select.addElement(ElliDerivConstants.DELTA_LBL);
			select.add(ElliDerivConstants.PSI_LBL);
			spectra[indSpectrum].setSelectParam(select);
			indSpectrum++;
		}
        else if (labels.contains(ElliDerivConstants.COS_LBL) && labels.contains(ElliDerivConstants.TAN_LBL))
         {
		  
		  ElliVariable x= new ElliVariable((ElliParameter)rav_deltacosps.get(indPoint), (ElliParameter)rav_tanps.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
          spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		   spectra[indSpectrum].m_valueType=ElliDerivConstants.ELLIPS_LBL;
		  spectra[indSpectrum].setID("simul");
		  if (sigmas!=null)
	      {
			   applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.COS_LBL,ElliDerivConstants.TAN_LBL);
		  }
          Vector select =new Vector(2);
			select.add(ElliDerivConstants.COS_LBL);
			select.add(ElliDerivConstants.TAN_LBL);
			spectra[indSpectrum].setSelectParam(select);
			indSpectrum++;
		  }
		else if (labels.contains(ElliDerivConstants.COS_LBL) && labels.contains(ElliDerivConstants.PSI_LBL))
         {
		  
		    ElliVariable x= new ElliVariable((ElliParameter)rav_deltacosps.get(indPoint), (ElliParameter)rav_psi.get(indPoint));
		     spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
            spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		  spectra[indSpectrum].m_valueType=ElliDerivConstants.ELLIPS_LBL;
		  spectra[indSpectrum].setID("simul");
		   if (sigmas!=null)
	      {
			   applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.COS_LBL,ElliDerivConstants.PSI_LBL);
		  }
          
           Vector select =new Vector(2);
			select.add(ElliDerivConstants.COS_LBL);
			select.add(ElliDerivConstants.PSI_LBL);
			spectra[indSpectrum].setSelectParam(select);
			indSpectrum++;
		   }
		else if (labels.contains(ElliDerivConstants.DELTA_LBL) && labels.contains(ElliDerivConstants.TAN_LBL))
         {
		  
		  ElliVariable x= new ElliVariable((ElliParameter)rav_deltaps.get(indPoint), (ElliParameter)rav_tanps.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
          spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		   spectra[indSpectrum].m_valueType=ElliDerivConstants.ELLIPS_LBL;
		  spectra[indSpectrum].setID("simul");
		  if (sigmas!=null)
	      {
			 applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.DELTA_LBL,ElliDerivConstants.TAN_LBL);
		  }
		  Vector select =new Vector(2);
			select.add(ElliDerivConstants.DELTA_LBL);
			select.add(ElliDerivConstants.TAN_LBL);
			spectra[indSpectrum].setSelectParam(select);
			indSpectrum++;
		  }
		   
	}
        else{
	   if (labels.contains(ElliDerivConstants.DELTA_LBL))
        {
	     ElliVariable x= new ElliVariable((ElliAngle)rav_deltaps.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
           spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
           spectra[indSpectrum].m_valueType=ElliDerivConstants.DELTA_LBL;
		  spectra[indSpectrum].setID("simul");
		  if (sigmas!=null)
	      {
			   // A single Delta or CosDelta puts its sd in the second value and leaves the first
			   // at 1.0; single Psi, TanPsi and the remaining columns put it in the first, as the
			   // argument order shows.
			   applySigmas(sigmas,spectra[indSpectrum],indPoint,null,ElliDerivConstants.DELTA_LBL);
		  }
		  Vector select =new Vector(1);
			select.add("Delta");
			spectra[indSpectrum].setSelectParam(select);
	   indSpectrum++;
	   }
       // Validation and the pair test above mean that at most one of these four single branches
       // runs for a point.
       if (labels.contains(ElliDerivConstants.PSI_LBL))
         {
		    ElliVariable x= new ElliVariable((ElliAngle)rav_psi.get(indPoint));
			spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
          spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		   spectra[indSpectrum].m_valueType=ElliDerivConstants.PSI_LBL;
		  spectra[indSpectrum].setID("simul");
		  if (sigmas!=null)
	      {
			   applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.PSI_LBL,null);
		  }
		   Vector select =new Vector(1);
			select.add(ElliDerivConstants.PSI_LBL);
			spectra[indSpectrum].setSelectParam(select);
		 indSpectrum++;
		  }
	   if (labels.contains(ElliDerivConstants.COS_LBL))
         {
		    ElliVariable x= new ElliVariable((ElliAngle)rav_deltacosps.get(indPoint));
			spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
          spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		 spectra[indSpectrum].m_valueType=ElliDerivConstants.COS_LBL;
		  spectra[indSpectrum].setID("simul");
		    if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,null,ElliDerivConstants.COS_LBL);
		  }
		   Vector select =new Vector(1);
			select.add(ElliDerivConstants.COS_LBL);
			spectra[indSpectrum].setSelectParam(select);
		 indSpectrum++;
		  }
	   if (labels.contains(ElliDerivConstants.TAN_LBL))
         {
		    ElliVariable x= new ElliVariable((ElliAngle)rav_tanps.get(indPoint));
			spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
          spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		 spectra[indSpectrum].m_valueType=ElliDerivConstants.TAN_LBL;
		  spectra[indSpectrum].setID("simul");
		    if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.TAN_LBL,null);
		  }
		   Vector select =new Vector(1);
			select.add(ElliDerivConstants.TAN_LBL);
			spectra[indSpectrum].setSelectParam(select);
		 indSpectrum++;
		  }
	}
		// X with Y becomes one spectrum of value type ELLIPS_LBL, matching how it was counted.
		if (labels.contains(ElliDerivConstants.X_LBL) && labels.contains(ElliDerivConstants.Y_LBL)) {
	     ElliVariable x= new ElliVariable((ElliParameter)rav_x.get(indPoint), (ElliParameter)rav_y.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
           spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		   spectra[indSpectrum].m_valueType=ElliDerivConstants.ELLIPS_LBL;
		  spectra[indSpectrum].setID("simul");
		   if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.X_LBL,ElliDerivConstants.Y_LBL);
		  }
		  Vector select =new Vector(2);
			select.add(ElliDerivConstants.X_LBL);
			select.add(ElliDerivConstants.Y_LBL);
			spectra[indSpectrum].setSelectParam(select);
			indSpectrum++;
	   }
       else{
	   if (labels.contains(ElliDerivConstants.X_LBL)) {
	     ElliVariable x= new ElliVariable((ElliParameter)rav_x.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
           spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		  spectra[indSpectrum].m_valueType=ElliDerivConstants.X_LBL;
		  spectra[indSpectrum].setID("simul");
		   if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.X_LBL,null);
		  }
		   Vector select =new Vector(1);
			select.add(ElliDerivConstants.X_LBL);
			spectra[indSpectrum].setSelectParam(select);
		  indSpectrum++;
	   }
	   if (labels.contains(ElliDerivConstants.Y_LBL)) {
	     ElliVariable x= new ElliVariable((ElliParameter)rav_y.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
           spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		  spectra[indSpectrum].m_valueType=ElliDerivConstants.Y_LBL;
		  spectra[indSpectrum].setID("simul");
		   if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.Y_LBL,null);
		  }
		   Vector select =new Vector(1);
			select.add(ElliDerivConstants.Y_LBL);
			spectra[indSpectrum].setSelectParam(select);
		  indSpectrum++;
	   }
       }
       // Now reflectances
	   if (labels.contains(ElliDerivConstants.RP_LBL)) {
	     // Reflectance, transmittance and phase spectra follow in this fixed order: Rp, Rs, R, T,
	     // Ts, Tp, then the four phases.
	     ElliVariable x= new ElliVariable((ElliParameter)rav_rp.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
          spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		  spectra[indSpectrum].m_valueType=ElliDerivConstants.RP_LBL;
		  spectra[indSpectrum].setID("simul");
		   if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.RP_LBL,null);
		  }
		  Vector select =new Vector(1);
			select.add(ElliDerivConstants.RP_LBL);
			spectra[indSpectrum].setSelectParam(select);
		  indSpectrum++;
	   }
        if (labels.contains(ElliDerivConstants.RS_LBL)) {
	     ElliVariable x= new ElliVariable((ElliParameter)rav_rs.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
           spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		  spectra[indSpectrum].m_valueType=ElliDerivConstants.RS_LBL;
		  spectra[indSpectrum].setID("simul");
		   if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.RS_LBL,null);
		  }
		  Vector select =new Vector(1);
			select.add(ElliDerivConstants.RS_LBL);
			spectra[indSpectrum].setSelectParam(select);
		  indSpectrum++;
	   }
        if (labels.contains(ElliDerivConstants.R_LBL)) {
	     ElliVariable x= new ElliVariable((ElliParameter)rav_r.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
          p=(ParameterInter)var_labels.get(indPoint);
          spectra[indSpectrum].setFixedVarValue(p);
		  spectra[indSpectrum].m_valueType=ElliDerivConstants.R_LBL;
		  spectra[indSpectrum].setID("simul");
			if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.R_LBL,null);
		  }
		  Vector select =new Vector(1);
			select.add(ElliDerivConstants.R_LBL);
			spectra[indSpectrum].setSelectParam(select);
		  indSpectrum++; 
	  }
        // Now transmittance
	   if (labels.contains(ElliDerivConstants.T_LBL)) {
	     ElliVariable x= new ElliVariable((ElliParameter)rav_t.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
           p=(ParameterInter)var_labels.get(indPoint);
           spectra[indSpectrum].setFixedVarValue(p);
		  spectra[indSpectrum].m_valueType=ElliDerivConstants.T_LBL;
		  spectra[indSpectrum].setID("simul");
				if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.T_LBL,null);
		  }
		  Vector select =new Vector(1);
			select.add(ElliDerivConstants.T_LBL);
			spectra[indSpectrum].setSelectParam(select);
		  indSpectrum++; 
	  }
        if (labels.contains(ElliDerivConstants.TS_LBL)) {
	     ElliVariable x= new ElliVariable((ElliParameter)rav_ts.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
           spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		  spectra[indSpectrum].m_valueType=ElliDerivConstants.TS_LBL;
		  spectra[indSpectrum].setID("simul");
			if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.TS_LBL,null);
		  }
		  Vector select =new Vector(1);
			select.add(ElliDerivConstants.TS_LBL);
			spectra[indSpectrum].setSelectParam(select);
		  indSpectrum++;
	   }
       if (labels.contains(ElliDerivConstants.TP_LBL)) {
	     ElliVariable x= new ElliVariable((ElliParameter)rav_tp.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
           spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		  spectra[indSpectrum].m_valueType=ElliDerivConstants.TP_LBL;
		  spectra[indSpectrum].setID("simul");
			if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.TP_LBL,null);
		  }
		  Vector select =new Vector(1);
			select.add(ElliDerivConstants.TP_LBL);
			spectra[indSpectrum].setSelectParam(select);
			indSpectrum++;
	   }
        // now phases
	   if (labels.contains(ElliDerivConstants.PHASE_RP_LBL)) {
	     ElliVariable x= new ElliVariable((ElliParameter)rav_phaseRp.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
          spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		  spectra[indSpectrum].m_valueType=ElliDerivConstants.PHASE_RP_LBL;
		  spectra[indSpectrum].setID("simul"); 
			if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.PHASE_RP_LBL,null);
		  }
		  Vector select=null;
			// A phase spectrum keeps an existing one-entry selection that names a different label
			// and otherwise sets its own label; the transmission Delta, Psi, Cos and Tan singles
			// below use the same rule.
			if ((select=spectra[indSpectrum].getSelectParam())==null || select.size()!=1 
            || select.contains(ElliDerivConstants.PHASE_RP_LBL))
            {
    		    select  =new Vector(1);
			    select.add(ElliDerivConstants.PHASE_RP_LBL);
			    spectra[indSpectrum].setSelectParam(select);
		    }
		  indSpectrum++; 
	  }
        if (labels.contains(ElliDerivConstants.PHASE_RS_LBL)) {
	     ElliVariable x= new ElliVariable((ElliParameter)rav_phaseRs.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
           spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		  spectra[indSpectrum].m_valueType=ElliDerivConstants.PHASE_RS_LBL;
		  spectra[indSpectrum].setID("simul");
			if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.PHASE_RS_LBL,null);
		  }
		  Vector select=null;
			
			if ((select=spectra[indSpectrum].getSelectParam())==null || select.size()!=1 
            || select.contains(ElliDerivConstants.PHASE_RS_LBL))
            {
		     select  =new Vector(1);
			select.add(ElliDerivConstants.PHASE_RS_LBL);
			spectra[indSpectrum].setSelectParam(select);
		  }
		  indSpectrum++; 
	  }
        if (labels.contains(ElliDerivConstants.PHASE_TP_LBL)) {
	     ElliVariable x= new ElliVariable((ElliParameter)rav_phaseTp.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
          spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		  spectra[indSpectrum].m_valueType=ElliDerivConstants.PHASE_TP_LBL;
		  spectra[indSpectrum].setID("simul");
			if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.PHASE_TP_LBL,null);
		  }
		  Vector select=null;
			if ((select=spectra[indSpectrum].getSelectParam())==null || select.size()!=1 
            || select.contains(ElliDerivConstants.PHASE_TP_LBL))
            {
		     select  =new Vector(1);
			select.add(ElliDerivConstants.PHASE_TP_LBL);
			spectra[indSpectrum].setSelectParam(select);
		  }
		  indSpectrum++; 
	  }
        if (labels.contains(ElliDerivConstants.PHASE_TS_LBL)) {
	     ElliVariable x= new ElliVariable((ElliParameter)rav_phaseTs.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
           spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		  spectra[indSpectrum].m_valueType=ElliDerivConstants.PHASE_TS_LBL;
		  spectra[indSpectrum].setID("simul");          
		  if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.PHASE_TS_LBL, null);
		  }
		  Vector select=null;
			if ((select=spectra[indSpectrum].getSelectParam())==null || select.size()!=1 
            || select.contains(ElliDerivConstants.PHASE_TS_LBL))
            {
		     select  =new Vector(1);
			select.add(ElliDerivConstants.PHASE_TS_LBL);
			spectra[indSpectrum].setSelectParam(select);
		  }
		  indSpectrum++;
	  }
// Now transmission part
	 if ((labels.contains(ElliDerivConstants.DELTA_T_LBL) && labels.contains(ElliDerivConstants.PSI_T_LBL)) 
	       || (labels.contains(ElliDerivConstants.COS_T_LBL) && labels.contains(ElliDerivConstants.TAN_T_LBL))
            || (labels.contains(ElliDerivConstants.COS_T_LBL) && labels.contains(ElliDerivConstants.PSI_T_LBL)) 
	       || (labels.contains(ElliDerivConstants.DELTA_T_LBL) && labels.contains(ElliDerivConstants.TAN_T_LBL))){
		  // Transmission ellipsometry mirrors the reflection case, with ELLIPS_T_LBL as value type
		  // and the transmission sd labels.
		  if (labels.contains(ElliDerivConstants.DELTA_T_LBL) && labels.contains(ElliDerivConstants.PSI_T_LBL))
         {
	   	ElliVariable x= new ElliVariable((ElliParameter)rav_delta_tps.get(indPoint), (ElliParameter)rav_psi_ts.get(indPoint));
	  	spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
           spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		  spectra[indSpectrum].m_valueType=ElliDerivConstants.ELLIPS_T_LBL;
		  spectra[indSpectrum].setID("simul");
		   if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.DELTA_T_LBL,ElliDerivConstants.PSI_T_LBL);
		  }
		  Vector select =new Vector(2);
			select.addElement(ElliDerivConstants.DELTA_T_LBL);
			select.add(ElliDerivConstants.PSI_T_LBL);
			spectra[indSpectrum].setSelectParam(select);
			indSpectrum++;
		}
        else if (labels.contains(ElliDerivConstants.COS_T_LBL) && labels.contains(ElliDerivConstants.TAN_T_LBL))
         {
		  
		  ElliVariable x= new ElliVariable((ElliParameter)rav_deltacosps_t.get(indPoint), (ElliParameter)rav_tanps_t.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
          spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		   spectra[indSpectrum].m_valueType=ElliDerivConstants.ELLIPS_T_LBL;
		  spectra[indSpectrum].setID("simul");
		  if (sigmas!=null)
	      {
			   applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.COS_T_LBL,ElliDerivConstants.TAN_T_LBL);
		  }
		  Vector select =new Vector(2);
			select.add(ElliDerivConstants.COS_T_LBL);
			select.add(ElliDerivConstants.TAN_T_LBL);
			spectra[indSpectrum].setSelectParam(select);
			indSpectrum++;
		  }
		else if (labels.contains(ElliDerivConstants.COS_T_LBL) && labels.contains(ElliDerivConstants.PSI_T_LBL))
         {
		  
		    ElliVariable x= new ElliVariable((ElliParameter)rav_deltacosps_t.get(indPoint), (ElliParameter)rav_psi_ts.get(indPoint));
		     spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
            spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		  spectra[indSpectrum].m_valueType=ElliDerivConstants.ELLIPS_T_LBL;
		  spectra[indSpectrum].setID("simul");
		   if (sigmas!=null)
	      {
			   applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.COS_T_LBL,ElliDerivConstants.PSI_T_LBL);
		  }
          
           Vector select =new Vector(2);
			select.add(ElliDerivConstants.COS_T_LBL);
			select.add(ElliDerivConstants.PSI_T_LBL);
			spectra[indSpectrum].setSelectParam(select);
			indSpectrum++;
		   }
		else if (labels.contains(ElliDerivConstants.DELTA_T_LBL) && labels.contains(ElliDerivConstants.TAN_T_LBL))
         {
		  
		  ElliVariable x= new ElliVariable((ElliParameter)rav_delta_tps.get(indPoint), (ElliParameter)rav_tanps_t.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
          spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		   spectra[indSpectrum].m_valueType=ElliDerivConstants.ELLIPS_T_LBL;
		  spectra[indSpectrum].setID("simul");
		  if (sigmas!=null)
	      {
			 applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.DELTA_T_LBL,ElliDerivConstants.TAN_T_LBL);
		  }
		  Vector select =new Vector(2);
			select.add(ElliDerivConstants.DELTA_T_LBL);
			select.add(ElliDerivConstants.TAN_T_LBL);
			spectra[indSpectrum].setSelectParam(select);
			indSpectrum++;
		  }
		   
	}
        else{
	   if (labels.contains(ElliDerivConstants.DELTA_T_LBL))
        {
	     // A single transmission Delta passes its label as prefixX, so its sd goes to the first
	     // value, unlike the reflection Delta.
	     ElliVariable x= new ElliVariable((ElliParameter)rav_delta_tps.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
           spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
           spectra[indSpectrum].m_valueType=ElliDerivConstants.DELTA_T_LBL;
		  spectra[indSpectrum].setID("simul");
		  if (sigmas!=null)
	      {
			   applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.DELTA_T_LBL,null);
		  }
		  Vector select =null;
			if ((select=spectra[indSpectrum].getSelectParam())==null || select.size()!=1 
            || select.contains(ElliDerivConstants.DELTA_T_LBL))
            {
			    select =new Vector(1);
			    select.add(ElliDerivConstants.DELTA_T_LBL);
			    spectra[indSpectrum].setSelectParam(select);
		    }
	     indSpectrum++;
	   }
       if (labels.contains(ElliDerivConstants.PSI_T_LBL))
         {
		    ElliVariable x= new ElliVariable((ElliParameter)rav_psi_ts.get(indPoint));
			spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
          spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		   spectra[indSpectrum].m_valueType=ElliDerivConstants.PSI_T_LBL;
		  spectra[indSpectrum].setID("simul");
		  if (sigmas!=null)
	      {
			   applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.PSI_T_LBL,null);
		  }
          Vector select=null;
			if ((select=spectra[indSpectrum].getSelectParam())==null || select.size()!=1 
            || select.contains(ElliDerivConstants.PSI_T_LBL))
            {
			    select  =new Vector(1);
			    select.add(ElliDerivConstants.PSI_T_LBL);
			    spectra[indSpectrum].setSelectParam(select);
		    }
		 indSpectrum++;
		  }
	   if (labels.contains(ElliDerivConstants.COS_T_LBL))
         {
		    ElliVariable x= new ElliVariable((ElliParameter)rav_deltacosps_t.get(indPoint));
			spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
          spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		 spectra[indSpectrum].m_valueType=ElliDerivConstants.COS_T_LBL;
		  spectra[indSpectrum].setID("simul");
		   if (sigmas!=null)
	      {
			    applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.COS_T_LBL,null);
		  }
		   Vector select=null;
			if ((select=spectra[indSpectrum].getSelectParam())==null || select.size()!=1 
            || select.contains(ElliDerivConstants.COS_T_LBL))
            {
			    select  =new Vector(1);
			    select.add(ElliDerivConstants.COS_T_LBL);
			    spectra[indSpectrum].setSelectParam(select);
		    }
		 indSpectrum++;
		  }
	   if (labels.contains(ElliDerivConstants.TAN_T_LBL))
         {
		    ElliVariable x= new ElliVariable((ElliParameter)rav_tanps_t.get(indPoint));
			spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
          spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		 spectra[indSpectrum].m_valueType=ElliDerivConstants.TAN_T_LBL;
		  spectra[indSpectrum].setID("simul");
		    if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.TAN_T_LBL,null);
		  }
		   Vector select=null;
			if ((select=spectra[indSpectrum].getSelectParam())==null || select.size()!=1 
            || select.contains(ElliDerivConstants.TAN_T_LBL))
            {
			    select  =new Vector(1);
			    select.add(ElliDerivConstants.TAN_T_LBL);
			    spectra[indSpectrum].setSelectParam(select);
		    }
		 indSpectrum++;
		  }
	}
		// Transmission X and Y are always separate spectra, matching the count, and they come last
		// in the array.
		if (labels.contains(ElliDerivConstants.X_T_LBL)) {
	     ElliVariable x= new ElliVariable((ElliParameter)rav_x_t.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
           spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		   spectra[indSpectrum].m_valueType=ElliDerivConstants.X_T_LBL;
		  spectra[indSpectrum].setID("simul");
		   if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.X_T_LBL,null);
		  }
		  Vector select =new Vector(1);
			select.add(ElliDerivConstants.X_T_LBL);
			spectra[indSpectrum].setSelectParam(select);
			indSpectrum++;
	   }
       if (labels.contains(ElliDerivConstants.Y_T_LBL)) {
	     ElliVariable x= new ElliVariable((ElliParameter)rav_y_t.get(indPoint));
		  spectra[indSpectrum].addPoint((ParameterInter)var.get(indPoint),x);
		// adjust fixed variables
           spectra[indSpectrum].setFixedVarValue((ParameterInter)var_labels.get(indPoint));
		   spectra[indSpectrum].m_valueType=ElliDerivConstants.Y_T_LBL;
		  spectra[indSpectrum].setID("simul");
		    if (sigmas!=null)
	      {
			  applySigmas(sigmas,spectra[indSpectrum],indPoint,ElliDerivConstants.Y_T_LBL,null);
		  }
		  Vector select =new Vector(1);
			select.add(ElliDerivConstants.Y_T_LBL);
			spectra[indSpectrum].setSelectParam(select);
			indSpectrum++;
	   }
	  
	}
    // see if the attributes available
	if (attributes!=null && spectra!=null)
      {
			 try{
			   // Attributes go to the first spectrum only. Any exception while applying them,
			   // including spectra[0] being out of range when no spectrum was built, is shown as a
			   // warning and logged, and the spectra are still returned.
			   applyAttributes(attributes,spectra[0]);
		     }
			 catch (Exception e)
			 {
				String[] msg={"Problem parsing attributes of the spectra", "Comments, date, etc. may not appear properly","This problem is ignored"};
				           Handler.instance().popMessage(msg, "Comments problem", "warning");
					       logger.warn("Problem with attributes", e);
				
			}
	}
	// Every spectrum returned carries the ID "simul", set at allocation and again at each point.
	return spectra;
}

	  /**
	   * Creates a ParameterInter by reflection from a full class name through its no-argument
	   * constructor. A missing class, an inaccessible constructor or a failed instantiation
	   * becomes a FileParsingException. A class that exists but does not implement ParameterInter
	   * fails the cast with a ClassCastException, which is not caught here.
	   */
	  private ParameterInter instantiate(String className) throws FileParsingException {
         ParameterInter p = null;
		try  {
			Class cls = Class.forName( className);
			p   = (ParameterInter)  cls.newInstance();
		}
		catch (ClassNotFoundException e) {
                     System.out.println("ClassNotFoundException");
			// Reached when a label in column 0 or 1 is not the name of a class in
			// lordano.core.Ellipsometry.
			throw new FileParsingException("LordaNo mes file::Wrong name of "+
                                    "a variable in description String",
                                             "TFMesFileParser::createVariable");
		}
		catch (IllegalAccessException e) {
			throw new FileParsingException("LordaNo mes file:IllegalAccessException", "TFMesFileParser::createVariable");
		}
		catch (InstantiationException e) {
          System.out.println("InstantiationException");
			throw new FileParsingException("LordaNo mes file:InstantiationException", "TFMesFileParser::createVariable");
		}
         return p;
  }
	
	
}
