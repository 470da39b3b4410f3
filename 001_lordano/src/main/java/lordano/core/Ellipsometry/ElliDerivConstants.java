package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import lordano.utils.UtilsLeo;

/**
 * The ElliDerivConstants class defines the string labels for different
 * ellipsometry parameters and interfacing methods.
 * Using defined labels allows consistent usage in calculations.
 *
 */
public class ElliDerivConstants implements Serializable{
	/**
	 * Changing this value makes previously serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -2822231312211740717L;
	
	
	//(Pseudo) types
	/**
	 * index of ellipsometry spectral parameters
	 */
	public static final String ELLIPS = "0";
	
	/**
	 * index of reflectance spectral parameters
	 */
	public static final String REFL = "1";
	
	/**
	 * index of transmission spectral parameters
	 */
	public static final String TRANS = "2";
	
	/**
	 * index of absorption spectral parameters
	 */
	public static final String ABSORB = "3";
	
	// ---- Sub types
	
	/**
	 * pseudo type of reflectance and ellipsometry parameters
	 */
	public static final int REFLECTANCE_AND_ELLIPSOMETRY = -1;
	/**
	 * pseudo type of reflectance, transmittance and absorption parameters
	 */
	public static final int RTA_COEFFICIENTS  =  -2;
	/**
	 * pseudo type of ellipsometry angle parameters
	 */
	public static final int ELLI_ANGLE = -3;
	/**
	 * pseudo type of ellipsometry trig angle parameters
	 */
	public static final int ELLI_ANGLE_TRIG = -4;
	
	/**
	 * pseudo type of ellipsometry phase angle parameters
	 */
	public static final int PHASE_ANGLE = -5;
	
	/**
	 * pseudo type of ellipsometry X and Y
	 */
	public static final int XY_TYPE = -6;
	
	/**
	 * pseudo type alpha, beta, a2, b2, a4, b4
	 */
	public static final int RAE_RCE = -7;
	
	/**
	 * pseudo type alpha, beta
	 */
	public static final int RAE = -8;
	
	/**
	 * pseudo type a2,b2,a4 b4 
	 */
	public static final int RCE = -9;
	
	/**
	 * ellipsometry spectra type
	 */
	public static final int ELLIPSOMETRY = 0;
	
	/**
	 * Refectance spectra type
	 */
	public static final int REFLECTANCE = 1;
	
	/**
	 * Transmittance type
	 */
	public static final int TRANSMISSION = 2;
	
	/**
	 * Absorption spectra type
	 */
	public static final int ABSORPTION = 3;
	
	// ---- Abbreviations
	
	//Reflectance spectra parameters	
	/**
	 * complex reflectance parallel spectra type
	 */
	public static final int Rp = 4;
	
	/**
	 * complex reflectance perpendicular spectra type
	 */
	public static final int Rs = 5;
	
	//Ellipsometry spectra parameters	
	/**
	 * delta ellipsometry spectra type
	 */
	public static final int Delta = 6;
	
	/**
	 * psi ellipsometry spectra type
	 */
	public static final int Psi = 7;
	
	//Transmittance spectra parameters
	
	/**
	 * complex transmittance parallel spectra type
	 */
	public static final int Tp = 8;
	
	/**
	 * complex transmittance perpendicular spectra type
	 */
	public static final int Ts = 9;
	
	//Absorption spectra parameters	
	/**
	 * complex absorption perpendicular spectra type
	 */
	public static final int As = 10;
	
	/**
	 * complex absorption parallel spectra type
	 */
	public static final int Ap = 11;
	
	//ellipsometry spectra parameters
	
	/**
	 * cos (delta) spectra type 
	 */
	public static final int Cos = 12;
	
	/**
	 * tan(psi) spectra type
	 */
	public static final int Tan = 13;
	
	/**
	 * X spectra type
	 */
	public static final int X = 14;
	
	/**
	 * Y spectra type
	 */
	public static final int Y = 15;
	
	/**
	 * normal incident reflectance spectral type 
	 */
	public static final int NORMAL_REFLECTANCE = 16;
	
	/**
	 * normal incident transmittance spectral type
	 */	
	public static final int NORMAL_TRANSMITTANCE = 17;
	
	/**
	 * normal incident absorption spectral type
	 */	
	public static final int NORMAL_ABSORPTION = 18;
	
	/**
	 * component of polarization
	 */	
	public static final int POLARIZATION = 19;
	
	/**
	 * angle of Rp if complex
	 */	
	public static final int PHASE_RP = 20;
	
	/**
	 * angle of Rs if complex
	 */
	public static final int PHASE_RS = 21;
	
	/**
	 * angle of Tp if complex
	 */
	public static final int PHASE_TP = 22;
	
	/**
	 * angle of Ts if complex
	 */
	public static final int PHASE_TS = 23;
	
	/**
	 * ellipsometry delta transmission spectra type
	 */
	public static final int Delta_T = 24;
	
	/**
	 * ellipsometry psi transmission spectra type
	 */
	public static final int Psi_T = 25;
	
	/**
	 * ellipsometry spectra TRANSMITTANCE type
	 */
	public static final int T_ELLIPSOMETRY = 26;
	
	/**
	 * cos (delta) transmission spectra type 
	 */
	public static final int Cos_T = 27;
	
	/**
	 * tan(psi) transmission spectra type
	 */
	public static final int Tan_T = 28;
	
	/**
	 * X transmission spectra type
	 */
	public static final int X_T = 29;
	
	/**
	 * Y transmission spectra type
	 */
	public static final int Y_T = 30;
	
	/**
	 * alpha reflectance spectra type
	 */
	public static final int Alpha = 31;
	
	/**
	 * beta reflectance spectra type
	 */
	public static final int Beta = 32;
	
	/**
	 * alpha transmittance spectra type
	 */
	public static final int AlphaT = 33;
	
	/**
	 * beta transmittance spectra type
	 */
	public static final int BetaT = 34;
	
	//second order(exponent) reflectance parameters
	
	/**
	 * A2 exponent parameter (spectral type)
	 */
	public static final int A2 = 35;	
	/**
	 * B2 exponent parameter
	 */
	public static final int B2 = 36;
	/**
	 * A4 exponent parameter
	 */
	public static final int A4 = 37;
	/**
	 * B4 exponent parameter
	 */
	public static final int B4 = 38;
	/**
	 * A2 transmission exponent parameter
	 */
	public static final int A2T = 39;
	/**
	 * B2 transmission exponent parameter
	 */
	public static final int B2T = 40;
	/**
	 * A4 transmission exponent parameter
	 */
	public static final int A4T = 41;
	/**
	 * B4 transmission exponent parameter
	 */
	public static final int B4T = 42;
	
	// Labels, in the order of Abbreviations
	
	public static final String Label[]={
	"Ellipsometry",
	"Reflectance",
	"Transmittance",
	"Absorption",
	"Rp",
	"Rs",
	"Delta",
	"Psi",
	"Tp",
	"Ts",
	"As",
	"Ap",
	"CosDelta",
	"TanPsi",
	"X",
	"Y",
	"Normal Reflectance",
	"Normal Transmittance",
	"Normal Absorption",
	"Polarization",
	"Phase_Rp",
	"Phase_Rs",
	"Phase_Tp",
	"Phase_Ts",
	"Delta_T",
	"Psi_T",	
	"T_Ellipsometry",
	"CosDelta_T", // Cos_T
	"TanPsi_T", // Tan_T
	"X_T",
	"Y_T",
	"Alpha",
	"Beta",
	"Alpha_T",
	"Beta_T",	
	"A2",
	"B2",
	"A4",
	"B4",
	"A2_T",
	"B2_T",
	"A4_T",
	"B4_T"
	};
	
	/**
	 * Short_Label and Display_Label are indexed by the same int constants as Label, so all three
	 * arrays must keep 43 entries in the same order. For example, Psi = 7 selects "Psi", the psi
	 * symbol and "Psi[deg]". A new type has to be appended to every array and given the next
	 * number.
	 */
	public static final String Short_Label[]={
	"Ellipsometry",
	"R",
	"T",
	"A",
	"Rp",
	"Rs",
	"\u0394",
	"\u03a8", // Psi
	"Tp",
	"Ts",
	"As",
	"Ap",
	"Cos\u0394", // CosDelta
	"Tan\u03a8", // TanPsi
	"X",
	"Y",
	"NR", // Normal Reflectance
	"NT", // Normal Transmisson
	"NAbs", // Normal Absorption
	"P*", // Polarization
	"\u03b8_rp", //phase Rp
	"\u03b8_rs", //phase Rs
	"\u03b8_tp", //phase Tp
	"\u03b8_ts", //phase Ts
	"\u0394_t", // Delta_T
	"\u03a8_t", // Psi_T,	
	"Ellipsometry_T",
	"Cos"+"\u0394"+"_t", // Cos_T
	"Tan"+"\u03a8"+"_t", // Tan_T
	"X_t",
	"Y_t",
	"\u03b1", //ALPHA
	"\u03b2", //BETA
	"\u03b1_T", //ALPHA_T
	"\u03b2_T", //BETA_T
	"a2",
	"b2",
	"a4",
	"b4",
	"a2_T",
	"b2_T",
	"a4_T",
	"b4_T"
	};
	
	//for displaying purposes
	public static final String Display_Label[]={
	"Ellipsometry",
	"Reflectance[%]",
	"Transmittance[%]",
	"Absorption[%]",
	"Rp[%]",
	"Rs[%]",
	"Delta[deg]",
	"Psi[deg]",
	"Tp[%]",
	"Ts[%]",
	"As[%]",
	"Ap[%]",
	"CosDelta",
	"TanPsi",
	"X",
	"Y",
	"Reflectance[%]",
	"Transmittance[%]",
	"Absorption[%]",
	"P[%]",// Polarization
	"Phase_Rp[Deg]",
	"Phase_Rs[Deg]",
	"Phase_Tp[Deg]",
	"Phase_Ts[Deg]",
	"Delta_T[Deg]",
	"Psi_T[Deg]",	
	"Ellipsometry_T",
	"CosDelta_T", // Cos_T
	"TanPsi_T", // Tan_T
	"X_T",
	"Y_T",
	"Alpha",
	"Beta",
	"Alpha_T",
	"Beta_T",	
	"A2",
	"B2",
	"A4",
	"B4",
	"A2_T",
	"B2_T",
	"A4_T",
	"B4_T"
	};
	
	
	// For interfacing purposes, use the following defined labels
	public static final String DELTA_LBL = Label[Delta];
	/**
	 * These labels are read from Label during class initialization, so Label must stay declared
	 * above them. Renumbering a constant silently changes the string it stands for.
	 */
	public static final String PSI_LBL = Label[Psi];
	public static final String COS_LBL = Label[Cos];
	public static final String TAN_LBL = Label[Tan];
	public static final String X_LBL = Label[X];
	public static final String Y_LBL = Label[Y];
	//Rp and Rs labels
	public static final String RP_LBL = Label[Rp];
	public static final String RS_LBL = Label[Rs];
	
	//Linear part of Reflectance and transmittance
	public static final String R_LBL = Label[REFLECTANCE];
	public static final String T_LBL = Label[TRANSMISSION];
	public static final String TP_LBL = Label[Tp];
	public static final String TS_LBL = Label[Ts];
	public static final String A_LBL = Label[ABSORPTION];
	public static final String AP_LBL = Label[Ap];
	public static final String AS_LBL = Label[As];
	public static final String NR_LBL = Label[NORMAL_REFLECTANCE];
	public static final String NT_LBL = Label[NORMAL_TRANSMITTANCE];
	public static final String NA_LBL = Label[NORMAL_ABSORPTION];
	
	//Polarization label
	public static final String ELLIPS_LBL = Label[ELLIPSOMETRY];
	public static final String POLARIZATION_LBL= Label[POLARIZATION];
	public static final String PHASE_RP_LBL=Label[PHASE_RP];
	public static final String PHASE_RS_LBL=Label[PHASE_RS];
	public static final String PHASE_TP_LBL=Label[PHASE_TP];
	public static final String PHASE_TS_LBL=Label[PHASE_TS];
	public static final String DELTA_T_LBL=Label[Delta_T];
	public static final String PSI_T_LBL=Label[Psi_T];
	//Ellistransmission label
	public static final String ELLIPS_T_LBL=Label[T_ELLIPSOMETRY];
	public static final String COS_T_LBL=Label[Cos_T];
	public static final String TAN_T_LBL=Label[Tan_T];
	public static final String X_T_LBL=Label[X_T];
	public static final String Y_T_LBL=Label[Y_T];
	public static final String ALPHA_LBL=Label[Alpha];
	public static final String BETA_LBL=Label[Beta];
	public static final String ALPHA_T_LBL=Label[AlphaT];
	public static final String BETA_T_LBL=Label[BetaT];	
	public static final String A2_LBL=Label[A2];
	public static final String B2_LBL=Label[B2];
	public static final String A4_LBL=Label[A4];
	public static final String B4_LBL=Label[B4];
	public static final String A2_T_LBL=Label[A2T];
	public static final String B2_T_LBL=Label[B2T];
	public static final String A4_T_LBL=Label[A4T];
	public static final String B4_T_LBL=Label[B4T];
	
	
	// Used for parameter selections:
		
	/**
	 * label for the XY parameter set
	 */
	public static final String XY_LBL = "XY";
	
	/**
	 * Parameters for ellipsometry coefficients alpha, beta, a2, b2, a4...
	 */
	public static final String [] ELLIPSOMETRY_SYSTEM_PARAMETERS = {
			ALPHA_LBL,
			BETA_LBL,
			ALPHA_T_LBL,
			BETA_T_LBL,
			A2_LBL,
			B2_LBL,
			A4_LBL,
			B4_LBL,
			A2_T_LBL,
			B2_T_LBL,
			A4_T_LBL,
			B4_T_LBL};
	
	/**
	 * Parameters for ellipsometry spectra.
	 */
	public static final String [] ELLIPSOMETRY_PARAMETERS					={ 
				DELTA_LBL,
				PSI_LBL,
				COS_LBL,
				TAN_LBL,
				X_LBL,
				Y_LBL,
				PHASE_RP_LBL,
				PHASE_RS_LBL,
				PHASE_TP_LBL,
				PHASE_TS_LBL,
				DELTA_T_LBL,
				PSI_T_LBL,
				COS_T_LBL,
				TAN_T_LBL,
				X_T_LBL,
				Y_T_LBL,
				ALPHA_LBL,
				BETA_LBL,
				ALPHA_T_LBL,
				BETA_T_LBL,
				A2_LBL,
				B2_LBL,
				A4_LBL,
				B4_LBL,
				A2_T_LBL,
				B2_T_LBL,
				A4_T_LBL,
				B4_T_LBL};
	
		
	/**
	 * Reflectance and transmission coefficient parameter choices
	 */
	public static final String [] REFLTRANS_PARAMETERS	={
			R_LBL,
			T_LBL,
			A_LBL,
			NR_LBL,
			NT_LBL,
			NA_LBL,
			RP_LBL,
			RS_LBL,
			TP_LBL,
			TS_LBL,
			AP_LBL,
			AS_LBL};
	
	/**
	 * Parameters for all system descriptions
	 */
	public static final String [] ALL_PARAMETERS = {
			DELTA_LBL,
			PSI_LBL,
			COS_LBL,
			TAN_LBL,
			X_LBL,
			Y_LBL,
			R_LBL,
			T_LBL,
			A_LBL,
			NR_LBL,
			NT_LBL,
			NA_LBL,
			RP_LBL,
			RS_LBL,
			TP_LBL,
			TS_LBL,			
			AP_LBL,
			AS_LBL,
			PHASE_RP_LBL,
			PHASE_RS_LBL,
			PHASE_TP_LBL,
			PHASE_TS_LBL,
			DELTA_T_LBL,
			PSI_T_LBL,			
			COS_T_LBL,
			TAN_T_LBL,
			X_T_LBL,
			Y_T_LBL,
			ALPHA_LBL,
			BETA_LBL,
			ALPHA_T_LBL,
			BETA_T_LBL,			
			A2_LBL,
			B2_LBL,
			A4_LBL,
			B4_LBL,
			A2_T_LBL,
			B2_T_LBL,
			A4_T_LBL,
			B4_T_LBL};
	
	//Parameters for displaying spectra as:
	
	public static final String [] ELLIPSOMETRY_SPECTRA_TYPE				= {
				ELLIPS_LBL,
				"Complete Ellipsometry",
				DELTA_LBL,
				PSI_LBL,
				COS_LBL,
				TAN_LBL,
				X_LBL,
				Y_LBL,
				ELLIPS_T_LBL,
				DELTA_T_LBL,
				PSI_T_LBL,
				COS_T_LBL,
				TAN_T_LBL,
				X_T_LBL,
				Y_T_LBL};
	

	/**
	 * This is the same array object as REFLTRANS_PARAMETERS, so writing an element through either
	 * name changes both.
	 */
	public static final String  [] REFLTRANS_SPECTRA_TYPE=REFLTRANS_PARAMETERS;
	/**
	 * These are membership sets for the String overload of parameterOfType and for
	 * specHasMatchedParameters. Only which labels are present matters, not their order.
	 */
	private static final String [] ellipsometryParamLabels = {DELTA_LBL,PSI_LBL,COS_LBL,TAN_LBL,X_LBL,Y_LBL,PHASE_RP_LBL,PHASE_RS_LBL,ALPHA_LBL,BETA_LBL,A2_LBL,B2_LBL,A4_LBL,B4_LBL};
	
	private static final String [] transEllipsometryParamLabels = {PHASE_TP_LBL,PHASE_TS_LBL,DELTA_T_LBL,PSI_T_LBL,COS_T_LBL,TAN_T_LBL,X_T_LBL,Y_T_LBL,ALPHA_T_LBL,BETA_T_LBL,A2_T_LBL,B2_T_LBL,A4_T_LBL,B4_T_LBL};
	
	private static final String [] transmissionLabels          = {T_LBL,NT_LBL,TP_LBL,TS_LBL};

	private static final String [] reflectionLabels		       = {R_LBL,RP_LBL,RS_LBL};

	private static final String [] absorptionLabels            = {A_LBL,AP_LBL,AS_LBL,NA_LBL};

	
	/**
	 * This is the index counterpart of ellipsometryParamLabels, but it holds only that array's
	 * first eight members. So Alpha, Beta, A2, B2, A4 and B4 count as ELLIPSOMETRY by label and
	 * not by index.
	 */
	private static final int [] ellipsometryTypes    = {Delta,Psi,Cos,Tan,X,Y,PHASE_RP,PHASE_RS};
	private static final int [] transEllipsometryTypes= {PHASE_TP,PHASE_TS,Delta_T,Psi_T,Cos_T,Tan_T,X_T,Y_T,AlphaT,BetaT,A2T,B2T,A4T,B4T};
	private static final int [] transmissionTypes     = {TRANSMISSION,NORMAL_TRANSMITTANCE,Tp,Ts};
	/**
	 * Neither reflectionTypes nor reflectionLabels includes NORMAL_REFLECTANCE. The int
	 * RTA_COEFFICIENTS check adds it separately.
	 */
	private static final int [] reflectionTypes      = {REFLECTANCE,Rp,Rs};
	private static final int [] absorptionTypes      = {NORMAL_ABSORPTION,Ap,As,ABSORPTION};


	
	/**
	 * Converts the unit of the given point to its matching label.
	 * @param pt point whose unit is converted
	 * @return the matching label, null if there is none.
	 */
	public static String convertElliPtTypeToLabel(ElliPt pt) {
		int index =-1;
		String label=null;
		index = convertElliPtType(pt);
		// An unmapped unit yields -1 and so null. convertElliPtType never returns ELLIPSOMETRY
		// (0), so testing for greater than zero excludes no real result.
		if (index>0){
			label=Label[index];
		}		
		
		return label; 
	}
	
	/**
	 * Converts the unit of the given point to the index of its matching label.
	 * @param pt point whose unit is converted
	 * @return int index of the label in ElliDerivConstants, -1 if not found.  
	 */
	public static int convertElliPtType(ElliPt pt) {
		int index =-1;		
	     
		// Unit codes 0 to 21 map onto this class's constants. For example, unit 3 gives Delta (6)
		// and unit 11 gives TRANSMISSION (2). Any other unit leaves -1.
		switch (pt.getUnit()) {
		case ElliPt.NORMAL_REFLECTANCE:  	      
	              index=REFLECTANCE;
	              break;		  
	    
		case ElliPt.RP:
	              index=Rp;
	              break;
		
	    case ElliPt.RS:
	              index=Rs;
	              break;
	    
	    case ElliPt.DELTA:
	              index=Delta;
	              break;
	    
	    case ElliPt.PSI:
	              index=Psi;
	              break;   
	    
	    case ElliPt.COS_DELTA:
	              index=Cos;
	              break;
	    
	    case ElliPt.TAN_PSI:
	              index=Tan;
	              break;
	    
	    case ElliPt.X:
	              index=X;
	              break;
	    
	    case ElliPt.Y:
	              index=Y;
	              break;
	              
	    case ElliPt.PHASE_RP:
	              index=PHASE_RP;
	              break;
	              
	    case ElliPt.PHASE_RS:
                  index=PHASE_RS;
                  break;
	    case ElliPt.NORMAL_TRANSMITTANCE:    
	    	      index=TRANSMISSION;
	    	      break;
	    case ElliPt.TP:    
	          	  index=Tp;
	          	  break;
	    case ElliPt.TS:    
	          	  index=Ts;
	          	  break;
		case ElliPt.PHASE_TP:    
    	  		  index=PHASE_TP;
    	  		  break;
		case ElliPt.PHASE_TS:    
    	  		  index=PHASE_TS;
    	  		  break;	    
	    case ElliPt.DELTA_T:
          		  index=Delta_T;
          		  break;
	    case ElliPt.PSI_T:
  				  index=Psi_T;
  				  break;
	    case ElliPt.COS_DELTA_T:
				  index=Cos_T;
				  break;
	    case ElliPt.TAN_PSI_T:
				  index=Tan_T;
				  break;
	    case ElliPt.X_T:
				  index=X_T;
				  break;
	    case ElliPt.Y_T:
				  index=Y_T;
				  break;		
		} 
		return index; 
	}
	
	/**
	 * This function searches the defined labels and returns its index.
	 * If label is not found, it will return -1;
	 * @param label String which must match one of the labels earlier defined
	 * @return int index of the label in ElliDerivConstants, -1 if not found.  
	 */
	public static int convertType(String label) {
		// Exact entries of Label are tried first. The case-insensitive aliases below run only when
		// that search returns -1.
		int index = UtilsLeo.containString(Label,label);
		
		// A null label that is not found in Label throws NullPointerException at the first
		// equalsIgnoreCase. "Complete Ellipsometry" comes from ELLIPSOMETRY_SPECTRA_TYPE and has
		// no Label entry, so it is resolved only here.
		if (index ==-1 ){
			if (label.equalsIgnoreCase("Complete Ellipsometry"))
				index=ELLIPSOMETRY;			
			else if (label.equalsIgnoreCase("Normal Transmission"))
				index=NORMAL_TRANSMITTANCE;		
			else if (label.equalsIgnoreCase("Transmission"))
				index=TRANSMISSION;
			else if (label.equalsIgnoreCase("Polarization"))
				index=POLARIZATION;
			else if(label.equalsIgnoreCase("Normal Absorption"))
				index=NORMAL_ABSORPTION;
		}
		
		return index; 
	}
	
	
	/**
	 * Replaces each label of the given collection by its defined label.
	 * @param parameters labels to convert
	 * @return the converted labels, null if parameters is null or empty.  
	 */
	public static Collection convertParameters(Collection parameters){
		// Null and empty input both give null rather than an empty collection, so callers must
		// test for null.
		if (parameters == null || parameters.isEmpty())
			return null;
		
		ArrayList out = new ArrayList(parameters.size());
		
		int index = 0;
		for (Iterator it = parameters.iterator();it.hasNext();){
			// Each element must be a String that convertType resolves. An unknown label gives -1,
			// and Label[-1] throws ArrayIndexOutOfBoundsException. The output keeps input order
			// and duplicates but uses the canonical spelling, so "Transmission" becomes
			// "Transmittance".
			String label = (String) it.next();
			index = convertType(label);
			out.add(Label[index]);
		}
		return out;
	}
	
	
	/**
	 * Returns the unit label matching the given parameter label,
	 * an empty string if there is none.
	 */
	public static String getMatchingUnit(String label) {
		String matchedunit ="";
		// A null or unmatched label returns the empty string. Only the two groups of types below
		// have a unit.
		if (label!=null){			
			int index =convertType(label);

			if (index ==REFLECTANCE ||index ==Rp  ||index ==Rs|| index==Tp|| index==Ts||index==TRANSMISSION ||index==Ap ||index==As ||index==ABSORPTION) {
				matchedunit=Reflectance.unitLabel[2];}
			else if(index==Delta ||
					index ==Psi||
					index ==PHASE_RP||
					index ==PHASE_RS||
					index ==PHASE_TS||
					index ==PHASE_TP||
					index==Delta_T||
					index==Psi_T){
					matchedunit = Angle.Label[Angle.DEG];
					return  matchedunit;

			}
		}				
		return  matchedunit;
	}
	
	
	/**
	 * Returns the unit index matching the given parameter label,
	 * -1 if there is none.
	 */
	public static int getMatchingUnitIndex(String label) {
		int matchedunitIndx =-1;
		if (label!=null){			
			int index =convertType(label);
			// These two groups mirror those in getMatchingUnit and must be changed together. A
			// null or unmatched label gives -1.
			if(index ==REFLECTANCE ||index ==Rp  ||index ==Rs|| index==Tp|| index==Ts||index==TRANSMISSION ||index==Ap ||index==As ||index==ABSORPTION) {
				matchedunitIndx = BaseReflTrans.PERCENT;}
			else if(index==Delta ||
					index ==Psi||
					index ==PHASE_RP||
					index ==PHASE_RS||
					index ==PHASE_TS||
					index ==PHASE_TP||
					index==Delta_T||
					index==Psi_T)
					matchedunitIndx = Angle.DEG;
		}				
		return  matchedunitIndx;
	}
	
		/**
		 * Only exact Label entries are translated; the aliases that convertType accepts are not.
		 * Any other label is returned unchanged, so "Delta" gives "Delta[deg]" while
		 * "Transmission" stays as it is.
		 */
		public static String getMatchingDisplayLabel(String label) {
		int index=-1;

		String label_found = label;

		index  =  UtilsLeo.containString( Label, label);
		
		if(index != -1){
			label_found = Display_Label[index];
		}
		return label_found;		
	}
	
	
	/**
	 * parameterSets is searched with contains, so it must hold label strings. parameterType must
	 * be 0 to 42 or a pseudo type that has its own case. Other negative values, such as ELLI_ANGLE
	 * or XY_TYPE, reach the default branch, and indexing Label with them throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static boolean specHasMatchedParameters(Collection parameterSets, int parameterType){
		boolean matchedParams = false;
		switch (parameterType){
			// Either group is enough for this type. The ellipsometry loop runs only when no
			// reflection label matched.
			case REFLECTANCE_AND_ELLIPSOMETRY:
				for(int i = 0; i < reflectionLabels.length; i++){
					if (parameterSets.contains(reflectionLabels[i])){matchedParams = true; break;}
				}
				if (!matchedParams){
					for(int i = 0; i < ellipsometryParamLabels.length; i++){
						if (parameterSets.contains(ellipsometryParamLabels[i])){matchedParams = true; break;}
					}
				}
				break;

			case ELLIPSOMETRY:
				for(int i = 0; i < ellipsometryParamLabels.length; i++){
					if (parameterSets.contains(ellipsometryParamLabels[i])){matchedParams = true; break;}
				}
				break;
			case REFLECTANCE:
				for(int i = 0; i < reflectionLabels.length; i++){
					if (parameterSets.contains(reflectionLabels[i])){matchedParams = true; break;}
				}
				break;
			// TRANSMISSION also counts the transmission ellipsometry labels, so those selections
			// match both TRANSMISSION and T_ELLIPSOMETRY.
			case TRANSMISSION:
				for(int i = 0; i < transmissionLabels.length; i++){
					if (parameterSets.contains(transmissionLabels[i])){matchedParams = true; break;}
				}
				if (!matchedParams){
					for(int i = 0; i < transEllipsometryParamLabels.length; i++){
						if (parameterSets.contains(transEllipsometryParamLabels[i])){matchedParams = true; break;}
					}
				}
				break;
			case ABSORPTION:
				for(int i = 0; i < absorptionLabels.length; i++){
					if (parameterSets.contains(absorptionLabels[i])){matchedParams = true; break;}
				}
				break;
	
			case T_ELLIPSOMETRY:
				for(int i = 0; i < transEllipsometryParamLabels.length; i++){
					if (parameterSets.contains(transEllipsometryParamLabels[i])){matchedParams = true; break;}
				}
				break;
	
			// RAE and RCE accept both the reflectance and the transmittance variant of each
			// coefficient.
			case RAE:
				if (parameterSets.contains(ALPHA_LBL) || parameterSets.contains(ALPHA_T_LBL) ||
						parameterSets.contains(BETA_LBL) || parameterSets.contains(BETA_T_LBL)){
					matchedParams = true;
				}
				break;
			case RCE:
				if (parameterSets.contains(A2_LBL) || parameterSets.contains(A2_T_LBL) ||
						parameterSets.contains(B2_LBL) || parameterSets.contains(B2_T_LBL) ||
						parameterSets.contains(A4_LBL) || parameterSets.contains(A4_T_LBL) || 
						parameterSets.contains(B4_LBL) || parameterSets.contains(B4_T_LBL)){
					matchedParams = true;
				}
				break;
			default:
				// Any other type matches only its own label. For example, NORMAL_REFLECTANCE (16)
				// looks for "Normal Reflectance".
				if (parameterSets.contains(Label[parameterType])){matchedParams = true; break;}
		}		
		return matchedParams;
	}
	

	/**
	 * Types without a case, such as POLARIZATION or Delta, return false rather than throwing.
	 * selection must not be null for the cases that call selection.equals.
	 */
	public static boolean parameterOfType(String selection, int parameterType){
		boolean matchedParams = false;
		switch (parameterType){
			case REFLECTANCE_AND_ELLIPSOMETRY:
				if (UtilsLeo.containString(reflectionLabels,selection)!=-1) 				matchedParams = true;
				if (!matchedParams && UtilsLeo.containString(ellipsometryParamLabels,selection)!=-1) matchedParams = true;
				break;
			// XY_LBL is accepted as well, although it has no entry in Label.
			case XY_TYPE:
				if (selection.equals(X_LBL) || selection.equals(Y_LBL) ||
					selection.equals(X_T_LBL) || selection.equals(Y_T_LBL) || selection.equals(XY_LBL)){
					matchedParams = true;
				}
				break;
			case ELLI_ANGLE:
				if (selection.equals(DELTA_LBL) || selection.equals(DELTA_T_LBL) ||
						selection.equals(PSI_LBL) || selection.equals(PSI_T_LBL)){
					matchedParams = true;
				}
				break;
			case ELLI_ANGLE_TRIG:
				if (selection.equals(COS_LBL) || selection.equals(COS_T_LBL) ||
						selection.equals(TAN_LBL) || selection.equals(TAN_T_LBL)){
					matchedParams = true;
				}
				break;
			case PHASE_ANGLE:
				if (selection.equals(PHASE_RP_LBL) || selection.equals(PHASE_RS_LBL) ||
						selection.equals(PHASE_TP_LBL) || selection.equals(PHASE_TS_LBL)){
					matchedParams = true;
				}
				break;
			case RAE_RCE:
				if (selection.equals(ALPHA_LBL) || selection.equals(ALPHA_T_LBL) ||
						selection.equals(BETA_LBL) || selection.equals(BETA_T_LBL) ||
						selection.equals(A2_LBL) || selection.equals(A2_T_LBL) ||
						selection.equals(A4_LBL) || selection.equals(A4_T_LBL) ||
						selection.equals(B2_LBL) || selection.equals(B2_T_LBL) ||
						selection.equals(B4_LBL) || selection.equals(B4_T_LBL)){
					matchedParams = true;
				}
				break;
			case RCE:
				if (selection.equals(A2_LBL) || selection.equals(A2_T_LBL) ||
						selection.equals(A4_LBL) || selection.equals(A4_T_LBL) ||
						selection.equals(B2_LBL) || selection.equals(B2_T_LBL) ||
						selection.equals(B4_LBL) || selection.equals(B4_T_LBL)){
					matchedParams = true;
				}
				break;
			case RAE:
				if (selection.equals(ALPHA_LBL) || selection.equals(ALPHA_T_LBL) ||
						selection.equals(BETA_LBL) || selection.equals(BETA_T_LBL)){
					matchedParams = true;
				}
				break;
			case RTA_COEFFICIENTS:
				if (UtilsLeo.containString(reflectionLabels, selection) != -1){		//is this a reflectance system parameter
					matchedParams = true; 
				}

				if (!matchedParams && UtilsLeo.containString(transmissionLabels,selection) != -1){  //is this a transmition system parameter
					matchedParams = true; 
				}

				if (!matchedParams && UtilsLeo.containString(absorptionLabels,selection) != -1){  //is this an absorption system parameter
					matchedParams = true; 
				}
				break;
			case REFLECTANCE:
				if (UtilsLeo.containString(reflectionLabels,selection) != -1){  //look for matching values
					matchedParams = true;
				}
				break;

			case ELLIPSOMETRY:
				if (UtilsLeo.containString(ellipsometryParamLabels,selection) != -1){
					matchedParams = true;
				}
				break;
			case T_ELLIPSOMETRY:
				if (UtilsLeo.containString(transEllipsometryParamLabels,selection) != -1){
					matchedParams = true;
				}
				break;
			case TRANSMISSION:
				if (UtilsLeo.containString(transmissionLabels,selection) != -1){
					matchedParams = true;
				}
				if (!matchedParams && UtilsLeo.containString(transEllipsometryParamLabels,selection) != -1){
					matchedParams = true;
				}
				break;
			case ABSORPTION:
				if (UtilsLeo.containString(absorptionLabels,selection) != -1){
					matchedParams = true;
				}
				break;
		}		
		return matchedParams;
	}
	/**
	 * Checks if the selected parameter is of the parameterType
	 * @param selection index of the selected parameter
	 * @param parameterType (pseudo) type to check against
	 * @return true if the selection belongs to the type
	 */
	public static  boolean parameterOfType(int selection, int parameterType){
		// Types without a case return false. The sets here are index counterparts of the String
		// overload's label sets.
		boolean matchedParams = false;
		switch (parameterType){
			case REFLECTANCE_AND_ELLIPSOMETRY:
				if (containsIndex(reflectionTypes,selection)) matchedParams = true;
				if (!matchedParams && containsIndex(ellipsometryTypes,selection)) matchedParams = true;
				break;
			case ELLI_ANGLE:
				if (selection== Delta|| 
					selection== Delta_T || 
					selection== Psi_T ||
					selection== Psi ){
					matchedParams = true;
				}
				break;
			case ELLI_ANGLE_TRIG:
				if (selection== Cos|| 
					selection== Tan || 
					selection== Cos_T ||
					selection== Tan_T){
					matchedParams = true;
				}
				break;
			case PHASE_ANGLE:
				if (selection== PHASE_RP|| 
					selection== PHASE_RS || 
					selection== PHASE_TP ||
					selection== PHASE_TS){
					matchedParams = true;
				}
				break;
			case XY_TYPE:
				if (selection== X|| 
					selection== Y || 
					selection== X_T ||
					selection== Y_T){
					matchedParams = true;
				}
				break;
			case RAE_RCE:
				if (selection== Alpha|| 
					selection== AlphaT || 
					selection== Beta || 
					selection== BetaT ||
					selection== A2 ||
					selection== A2T || 
					selection== A4 ||
					selection== A4T ||
					selection== B2 || 
					selection== B2T ||
					selection== B4 ||
					selection== B4T){
					matchedParams = true;
				}
				break;
			case RCE:
				if (selection== A2 || 
					selection== A2T || 
					selection== A4 ||
					selection== A4T ||
					selection== B2 ||
					selection== B2T ||
					selection== B4 ||
					selection== B4T){
					matchedParams = true;
				}
				break;
			case RAE:
				if (selection== Alpha|| 
					selection== AlphaT || 
					selection== Beta || 
					selection== BetaT){
					matchedParams = true;
				}
				break;
			case RTA_COEFFICIENTS:
				if (containsIndex(reflectionTypes, selection)){		//is this a reflectance system parameter
					matchedParams = true; 
				}
				if (!matchedParams && containsIndex(transmissionTypes,selection)){  //is this a transmition system parameter
					matchedParams = true; 
				}
				if (!matchedParams && containsIndex(absorptionTypes,selection)){  //is this an absorption system parameter
					matchedParams = true; 
				} 
				// reflectionTypes lacks NORMAL_REFLECTANCE, so it is tested on its own. The String
				// overload has no matching test for NR_LBL.
				if (!matchedParams && selection == NORMAL_REFLECTANCE ){  //is this the normal reflectance parameter
					matchedParams = true; 
				}
				break;
			case REFLECTANCE:
				if (containsIndex(reflectionTypes, selection)){  //look for matching values
					matchedParams = true;
				}
				break;
			case ELLIPSOMETRY:
				if (containsIndex(ellipsometryTypes, selection)){
					matchedParams = true;
				}
				break;
			case T_ELLIPSOMETRY:
				if (containsIndex(transEllipsometryTypes,selection)){
					matchedParams = true;
				}
				break;
			case TRANSMISSION:
				if (containsIndex(transmissionTypes,selection)){
					matchedParams = true;
				}
				if (!matchedParams && containsIndex(transEllipsometryTypes, selection)){
					matchedParams = true;
				}
				break;
			case ABSORPTION:
				if (containsIndex(absorptionTypes,selection)){
					matchedParams = true;
				}
				break;
		}		
		return matchedParams;
	}
	
	/**
	 * Checks if the selections has any selected parameters.
	 * @param selections selected parameter labels
	 * @param subSet labels to look for
	 * @return true if any selection is in the subset
	 */
	public static boolean hasParameters(Collection selections, String [] subSet){
		// Elements are cast to String, and a null element throws at equals. An empty collection
		// gives false.
		boolean hasParams = false;
		for (Iterator iter = selections.iterator(); iter.hasNext();){
			String curSelection = (String) iter.next(); 
			for (int i = 0; i < subSet.length; i++){
				if (curSelection.equals(subSet[i])) 
					return true;
			}
		}
		return hasParams;
	}

	
	/**
	 * Returns at the first selection of the type, and gives false for an empty collection.
	 */
	public static boolean hasParameterOfType(Collection selections, int parameterType){
		boolean hasParams = false;
		for (Iterator iter = selections.iterator(); iter.hasNext();){
			String curSelection = (String) iter.next();
			if (parameterOfType(curSelection,parameterType))
				return true;
		}
		return hasParams;
	}
	
	private static boolean containsIndex(int [] types, int selection){
		boolean matchedParams = false;
		for (int i = 0; i < types.length; i++){
			if (types[i] == selection) return true;
		}
		
		return matchedParams;
	}
	
		
	
	
	/**
	 * Sorts the order of selected parameters to their specific maps.
	 */
	public static void sortSelected(Collection finalSelected){
		// Rebuilds the collection in a fixed order: NR, R, the ellipsometry values, Rp and Rs,
		// transmission, absorption, phases, transmission ellipsometry, alpha, beta and the
		// exponent parameters, then Polarization. Labels outside this list, such as XY_LBL or
		// "Complete Ellipsometry", are dropped, and a label that appears more than once is kept
		// once.
		ArrayList selectedList = new ArrayList(finalSelected.size());
		
		if (finalSelected.contains(NR_LBL)) selectedList.add(NR_LBL);
		
		if (finalSelected.contains(R_LBL)) selectedList.add(R_LBL); 
		
		if (finalSelected.contains(DELTA_LBL)) selectedList.add(DELTA_LBL);
		
		if (finalSelected.contains(PSI_LBL)) selectedList.add(PSI_LBL);
		
		if (finalSelected.contains(COS_LBL)) selectedList.add(COS_LBL);
		
		if (finalSelected.contains(TAN_LBL)) selectedList.add(TAN_LBL);
		
		if (finalSelected.contains(X_LBL)) selectedList.add(X_LBL);
				
		if (finalSelected.contains(Y_LBL)) selectedList.add(Y_LBL);
		
		if (finalSelected.contains(RP_LBL)) selectedList.add(RP_LBL); 
		
		if (finalSelected.contains(RS_LBL)) selectedList.add(RS_LBL);
		
		if (finalSelected.contains(NT_LBL)) selectedList.add(NT_LBL); 
		
		if (finalSelected.contains(TP_LBL)) selectedList.add(TP_LBL);
		
		if (finalSelected.contains(TS_LBL)) selectedList.add(TS_LBL);
		
		if (finalSelected.contains(T_LBL)) selectedList.add(T_LBL);
		
		if (finalSelected.contains(NA_LBL)) selectedList.add(NA_LBL);
		
		if (finalSelected.contains(A_LBL)) selectedList.add(A_LBL);
		
		if (finalSelected.contains(AP_LBL)) selectedList.add(AP_LBL);		
				
		if (finalSelected.contains(AS_LBL)) selectedList.add(AS_LBL);
					
		if (finalSelected.contains(PHASE_RP_LBL)) selectedList.add(PHASE_RP_LBL); 
		
		if (finalSelected.contains(PHASE_RS_LBL)) selectedList.add(PHASE_RS_LBL);
		
		if (finalSelected.contains(PHASE_TP_LBL)) selectedList.add(PHASE_TP_LBL); 
		
		if (finalSelected.contains(PHASE_TS_LBL)) selectedList.add(PHASE_TS_LBL);
		
		if (finalSelected.contains(DELTA_T_LBL)) selectedList.add(DELTA_T_LBL);
				
		if (finalSelected.contains(PSI_T_LBL)) selectedList.add(PSI_T_LBL);
		
		if (finalSelected.contains(COS_T_LBL)) selectedList.add(COS_T_LBL);
		
		if (finalSelected.contains(TAN_T_LBL)) selectedList.add(TAN_T_LBL);
		
		if (finalSelected.contains(X_T_LBL)) selectedList.add(X_T_LBL);
		
						
		if (finalSelected.contains(Y_T_LBL)) selectedList.add(Y_T_LBL);
		
		
		if (finalSelected.contains(ALPHA_LBL)) selectedList.add(ALPHA_LBL); 
		if (finalSelected.contains(ALPHA_T_LBL)) selectedList.add(ALPHA_T_LBL); 
		if (finalSelected.contains(BETA_LBL)) selectedList.add(BETA_LBL); 
		if (finalSelected.contains(BETA_T_LBL)) selectedList.add(BETA_T_LBL); 
		if (finalSelected.contains(A2_LBL)) selectedList.add(A2_LBL); 
		if (finalSelected.contains(A2_T_LBL)) selectedList.add(A2_T_LBL); 
		if (finalSelected.contains(B2_LBL)) selectedList.add(B2_LBL); 
		if (finalSelected.contains(B2_T_LBL)) selectedList.add(B2_T_LBL);
		if (finalSelected.contains(A4_LBL)) selectedList.add(A4_LBL);
		if (finalSelected.contains(A4_T_LBL)) selectedList.add(A4_T_LBL);
		if (finalSelected.contains(B4_LBL)) selectedList.add(B4_LBL);
		if (finalSelected.contains(B4_T_LBL)) selectedList.add(B4_T_LBL);
		if (finalSelected.contains(POLARIZATION_LBL)) selectedList.add(POLARIZATION_LBL);
				
		// The copy is complete before clear, because clearing first would lose every selection.
		// finalSelected must support clear and addAll.
		finalSelected.clear();
		finalSelected.addAll(selectedList);
	}
}
