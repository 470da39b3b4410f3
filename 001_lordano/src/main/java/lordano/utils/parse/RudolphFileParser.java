package lordano.utils.parse;

import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliParameter;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.UtilsLeo;
import lordano.utils.myVector;

/**
 * A class implementing the parser and giving the extracted measured spectra.
 * Some files contain multiple measurements, each in a separate DPLIST.
 * The parser returns a Vector holding one array of ElliSpectrum objects per DPLIST section.
 */
public class RudolphFileParser implements ParseMesFile {
	private static Category  logger = Category.getInstance(RudolphFileParser.class.getName());
	/** m_fileString presents the string containing measured data*/
	protected String m_fileString;
	/** used select parameters for angle-resolved data*/
	protected Vector m_selectParam;
	/** used select parameters for wavelength-resolved data*/
	protected Vector m_selectParamRef;

/**
 * Constructor accepted the string containing the data
 * @param s - String
 */
public RudolphFileParser(String s) {
	super();
	m_fileString=s;
	// Angle-resolved ellipsometry spectra select Delta and Psi; reflectance spectra select
	// Reflectance.
	m_selectParam=new Vector(2);
	m_selectParam.add("Delta");
	m_selectParam.add("Psi");
	m_selectParamRef=new Vector(1);
	m_selectParamRef.add("Reflectance");
}

/** The data must start with the first DPLIST section, as splitBlocks requires. */
public static boolean isValidFormat(String s) {
	return s.startsWith("/*DPLIST");
}

/**
 * Processes the string in Rudolph format and creates 
 * the vector of the measurements contained in it
 * @return rudmess - the Vector of the measurement, which are coded in the file or string
 * 			represented by the array of the ElliSpectra objects 
 */
public Vector parseMesFile() throws FileParsingException {
	Vector rudmess=new Vector(1);
	ElliSpectrum [] spectra=null;
	String [] mesSect=splitSections(m_fileString);
	String [] mes=null;
	for (int i=0; i<mesSect.length; i++) {
		mes=splitBlocks(mesSect[i]);
		myVector specVec=new myVector(4);
		for (int m=0; m<mes.length; m++) {
			specVec.addElement(parseSpectrum(mes[m]));
		}
		spectra=new ElliSpectrum[specVec.size()];
		specVec.copyInto(spectra);
		rudmess.addElement(spectra);
	}
	return rudmess;
}

/**
 * Return the string array containing each section corresponding to one list of the data. 
 * The key word of a section is DPLIST.
 * @return mesSects - Array of the Strings, starting with the DPLIST key words
 */
private String [] splitSections(String fileString) throws FileParsingException {
String [] mesSects=null;
	try {
		if (fileString.indexOf("/*DPLIST")==fileString.lastIndexOf("/*DPLIST")) {
			mesSects=new String[1];
			mesSects[0]=fileString;
		} else mesSects=splitDplistBlocks(fileString);
	} catch(Exception e){
		e.printStackTrace();
		throw new FileParsingException("Exception during parsing Rudolph File", "RudolphMesFile::parseToMesSections");
	}
	return mesSects;
}

private String [] splitDplistBlocks(String fileString) {
	// Special for the files with multiple measurements in Rudolph !!!
	String [] dplistBlocks=null;
	StringTokenizer st=new StringTokenizer(fileString, "/*DPLIST");
	int i=0;
	dplistBlocks=new String[st.countTokens()];
	while (st.hasMoreTokens()){
		dplistBlocks[i]="/*DPLIST"+st.nextToken();
		i++;
	}
	return dplistBlocks;
}

private String [] splitBlocks(String fileString) {
String [] mesBlocks=null;
int s, i=0, n=0;
String nrows=null;
	if(!fileString.startsWith("/*DPLIST")) return mesBlocks;
	s=fileString.indexOf("&");
	nrows=fileString.substring(0,s);
	n=Integer.parseInt(nrows.trim().substring(nrows.trim().lastIndexOf(" ")+1));
 	mesBlocks=new String[n];
	String temp=fileString.substring(s+1);
	StringTokenizer st=new StringTokenizer(temp,"&");
	String tok=null;
	StringBuffer block=null;
	boolean isBlock=false;
	// rows left in the current block
	int rowsLeft=0;
	// index of the next block to store
	int c=0;
	while (st.hasMoreTokens()){
		tok=st.nextToken();
		// A row is a block header when its last field is one of these type codes, so data rows
		// must not end in one of them. The first field is the number of data rows. rowsLeft counts
		// the header too: "10 ... 6328.000000 0.000000 1" gives 11, and "3 ... 2048" gives 4.
		if (tok.endsWith(" 1") || tok.endsWith(" 2") || tok.endsWith(" 4") || tok.endsWith(" 8")
			|| tok.endsWith(" 2048")) {
			// open a new block 
			if (isBlock) {
				isBlock=false;
				mesBlocks[c]=block.toString();
				c++;
			} 
			rowsLeft=Integer.parseInt(tok.substring(0,tok.indexOf(" ")) )+1;
			block=new StringBuffer();
		} else if ( (tok.endsWith(" 1024") || tok.endsWith(" 64")) && !isBlock) {
			// open a new block
			block=new StringBuffer();
			isBlock=true;
		} 
		rowsLeft--;
		block.append(tok);
		block.append("&");
		// The block is stored once its header and all its rows have been appended.
		if (rowsLeft==0) {
			//  close this block
			mesBlocks[c]=block.toString();
			c++;
		}
	}
	// A block whose count never ran out is stored in the last slot, if that slot is still empty.
	if (mesBlocks[mesBlocks.length-1]==null) {
		mesBlocks[mesBlocks.length-1]=block.toString();
	}
	return mesBlocks;
}

/**
 * Parse one block of the nrows rows of the data from the block.
 * @param block
 * @return ElliSpectrum
 */
private ElliSpectrum parseSpectrum(String block)	{
// select the data type and hand over the block with data rows to
// the corresponding construction method of the ElliSpectrum
ElliSpectrum spec=null;
int bpos=0;
String specs=null;
	// The type code is the last field of the header row. Codes 1, 2, 4 and 8 are ellipsometry at
	// the wavelength given in the header. Code 2048 is reflectance given as wavelength and value
	// rows. Codes 1024 and 64 are reflectance in five-column rows. Any other code returns null.
	bpos=block.indexOf("&");
	// from specs take the code of the type of data = one number after the last space
	specs=block.substring(0,bpos);
	StringTokenizer st=new StringTokenizer(specs);
	int nt=st.countTokens();
	for (int i=0; i<nt-1; i++) st.nextToken();
	String type_code=st.nextToken();
	int tpb=Integer.parseInt(type_code);
    switch(tpb) {
		case 1: {			// ellipsometry data
			ElliSpectrum d=createWavelengthSpectrum(block.substring(0));
			// The header row is cut off; the rest holds angle, Delta and Psi rows.
			String b=block.substring(block.indexOf("&")+1);
			d.m_valueType="Ellipsometry";
			spec=readElliPack(d, b);
			break; 
		}  
		case 2048: {		// reflectance data
			ElliSpectrum e=new ElliSpectrum();
			e.m_valueType="Reflectance";
			e.setFixedVarType("Angle");
			// Reflectance spectra get a fixed angle of 0.
			e.setFixedVarValue(new Angle(Angle.DEG, 0.0));
			spec=readVisReflPack(e, block.substring(++bpos));
			break;
		}
		case 1024: {	// excitation data
			spec=parseReflectanceSpectrum(block);
			break;
		}
		case 64: {	// excitation data
			spec=parseReflectanceSpectrum(block);
			break;
		}
		case 8: {	// ellipsometry data
			ElliSpectrum m=createWavelengthSpectrum(block.substring(0));
			String b=block.substring(block.indexOf("&")+1);
			m.m_valueType="Ellipsometry";
			spec=readElliPack(m, b);
			break;
		}  
		case 4: {  // ellipsometry data
			ElliSpectrum f=createWavelengthSpectrum(block.substring(0));
			String b=block.substring(block.indexOf("&")+1);
			f.m_valueType="Ellipsometry";
			spec=readElliPack(f,b);
			break; 
		} 
		case 2: {  // ellipsometry data
			ElliSpectrum g=createWavelengthSpectrum(block.substring(0));
			String b=block.substring(block.indexOf("&")+1);
			g.m_valueType="Ellipsometry";
			spec=readElliPack(g, b);
			break;
		}  
	}
	return spec;
}

/**
 * Parse carefully set wavelength from the header row of the block
 * @param block
 * @return ElliSpectrum
 */
private ElliSpectrum createWavelengthSpectrum(String block) {
int i=0;
	// the wavelength is the fourth token of the header row
	ElliSpectrum spec= new ElliSpectrum();
 	spec.setFixedVarType("Wavelength");
	// The wavelength is the fourth field of the header row: "10 0.813773 0.648636 6328.000000
	// 0.000000 1" gives 6328.0. With fewer than four fields no fixed value is set.
	String specs=block.substring(0,block.indexOf("&"));
	StringTokenizer st=new StringTokenizer(specs, " ", false);
	while(st.hasMoreTokens()) {
		String c=st.nextToken();
		if (i==3) {
			spec.setFixedVarValue(new Wavelength(Wavelength.ANGSTROM, UtilsLeo.stringToDouble(c)));
			break;
		}
		i++;
	}
	return spec;
}

/**
 * Reads the rows of wavelength and reflectance into the spectrum
 */
protected ElliSpectrum readVisReflPack(ElliSpectrum m, String l) 
{
ElliParameter ep = null;
Wavelength eparam = null;
double r=0,w=0;
StringTokenizer st2=null;
	// Each row is wavelength, then reflectance. "4718.688622 0.378879" adds a point at 4718.688622
	// with the value sqrt(0.378879), about 0.6155. The magnitude is used, so a negative reading
	// gives the root of its absolute value. Further columns are ignored, and a row with one field
	// adds no point.
	StringTokenizer st=new StringTokenizer(l, "&");
	while (st.hasMoreTokens()) {
		String s=st.nextToken();
		st2=new StringTokenizer(s, " ", false);
		int i=0;
		double temp=0;
		while (st2.hasMoreTokens()) { 
			String c=st2.nextToken();
			if (i>1) break;
			switch(i){
				case 0:{	// wavelength
					w=UtilsLeo.stringToDouble(c);
					eparam=new Wavelength(Wavelength.ANGSTROM, w);
					break;
				} 
				case 1:{	// reflectance, stored as its square root
					r=UtilsLeo.stringToDouble(c);
					temp=Math.sqrt(Math.abs(r));
					ep=new Reflectance(Reflectance.NORMAL, temp);
					m.addPoint(eparam, new ElliVariable(ep));
					break;	
				}
				default: break;	
			}
			i++;
		}
	}
	m.m_type="Wavelength";
	m.setID("meas");
	m.setSelectParam(m_selectParamRef);
	return m;
}

/**
 * Reads the rows of angle, Delta and Psi of an ellipsometry block into the spectrum.
 * @return ElliSpectrum
 */
protected ElliSpectrum readElliPack(ElliSpectrum m, String bloc) 
{
ElliAngle ae= null;
	StringTokenizer st2=null;
	// Rows are angle, Delta, Psi, and the fourth column is ignored. "48.252544 208.098495
	// 30.874977 48.000000" adds Delta 208.098495 and Psi 30.874977 at angle 48.252544. A point is
	// added only when a Psi field is present.
	StringTokenizer st=new StringTokenizer(bloc,"&");
	while (st.hasMoreTokens()) {
		String s=st.nextToken();
		st2=new StringTokenizer(s, " ", false);
			int i=0;
			Angle angv= null;
			while (st2.hasMoreTokens()) { 
				String c=st2.nextToken();
			if (i>2) break;
				switch(i){
					case 0:{	// angle of the point
						angv=new Angle(Angle.DEG, UtilsLeo.stringToDouble(c));
						break;
					} 
					case 1:{	// The first variable = Delta
						// Delta and Psi go into separate ElliAngle objects, at index 0 and 1.
						ae=new ElliAngle();
						ae.setDPValue(ElliAngle.Delta, new Angle(Angle.DEG, UtilsLeo.stringToDouble(c)));
						break;	
					}
					case 2:{	// The second variable = Psi
						ElliAngle ae2=new ElliAngle();
						ae2.setDPValue(ElliAngle.Psi, new Angle(Angle.DEG, UtilsLeo.stringToDouble(c)));
						m.addPoint(angv, new ElliVariable(ae, ae2));
						break;	
					}
					default: break;
				}
				i++;
		}
	}
	m.m_type="Angle";
	m.setSelectParam(m_selectParam);
	m.setID("meas");
	return m;
}

/**
 * Reads a reflectance block; each row holds the reflectance 
 * in its fourth and the wavelength in its fifth column.
 */
private ElliSpectrum parseReflectanceSpectrum(String l) {
ElliParameter ep = null;
double r=0,w=0;
	ElliSpectrum m= new ElliSpectrum();
	StringTokenizer st2=null;
	// Field 3 is the reflectance and field 4 the wavelength. The point is added when the
	// wavelength is read, so a row with fewer than five fields adds none. A row "1 0.060000
	// 0.060000 0.112216 2200.000000 1024" would give about 0.3350 at 2200.0.
	StringTokenizer st=new StringTokenizer(l, "&");
	while (st.hasMoreTokens()) {
			String s=st.nextToken();
			st2=new StringTokenizer(s, " ", false);
			int i=0;
			while (st2.hasMoreTokens()) { 
				String c=st2.nextToken();
				switch(i){
					case 3:{	// reflectance, stored as its square root
						r=UtilsLeo.stringToDouble(c);
						ep=new Reflectance();
						// No absolute value is taken here, so a negative reflectance gives NaN.
						ep.setValue(Reflectance.NORMAL, Math.sqrt(r));
						break;	
					}
					case 4:{	// wavelength
						w=UtilsLeo.stringToDouble(c);
						m.addPoint(new Wavelength(Wavelength.ANGSTROM, w), 
									new ElliVariable(ep));
						break;	
					}
					default: break;
				}
				i++;
			}
		}
	m.m_type="Wavelength";
	m.m_valueType="Reflectance";
	m.setFixedVarType("Angle");
	m.setFixedVarValue(new Angle(Angle.DEG, 0.0));
	m.setID("meas");
	m.setSelectParam(m_selectParamRef);
	return m;
}


/**
 * Function testing the extraction of the measurements from the Rudolph Files.
 */
public static void main (String args[]) {
	System.out.println("Started main");
Vector mess=null;
RudolphFileParser mf=null;
String test="/*DPLIST 6&10 0.813773 0.648636 6328.000000 0.000000 1&48.252544 208.098495 30.874977 48.000000&49.912418 211.274643 29.712282 52.000000&51.794167 215.348373 28.453327 56.500000&53.687115 220.273193 27.237980 61.000000&55.587055 225.563492 26.044147 65.500000&57.489799 231.886017 24.992437 70.000000&59.391144 238.913010 24.067644 74.500000&61.286888 246.867264 23.373613 79.000000&63.172836 255.434479 22.907331 83.500000&64.630226 262.197357 22.768898 87.000000&10 0.877807 0.623598 7838.343869 0.000000 2&48.534035 244.714874 29.140678 49.000000&50.017071 250.863068 28.578318 52.500000&51.723595 258.292847 28.198711 56.500000&53.654503 267.120056 28.273806 61.000000&55.592846 275.687347 28.408342 65.500000&57.318451 283.262024 28.909662 69.500000&59.258663 291.353088 29.554485 74.000000&61.193428 299.265259 30.617512 78.500000&62.905037 305.218140 31.415693 82.500000&64.393814 309.853943 32.131649 86.000000&10 0.517040 0.638419 4580.000000 0.000000 8&51.797241 170.820190 32.218922 56.000000&52.577816 170.413361 31.658733 58.000000&53.751492 169.953918 30.905972 61.000000&54.927658 169.430954 30.149292 64.000000&56.105320 169.172714 29.421902 67.000000&57.087128 168.911972 28.755577 69.500000&58.068707 168.552719 28.078390 72.000000&59.245480 168.388306 27.269035 75.000000&60.420097 168.219620 26.399073 78.000000&61.201485 167.882324 25.815760 80.000000&3 3.000000 0.000000 0.000000 0.000000 2048&4718.688622 0.378879&4754.754346 0.387301&4790.775674 0.389973&10 0.705073 0.639350 9066.464025 0.000000 4&48.933868 322.092560 31.557051 50.000000&50.438641 328.186157 32.373844 53.500000&52.169704 334.280823 32.953278 57.500000&54.127689 340.190796 34.275471 62.000000&56.092369 345.036835 35.264256 66.500000&57.840630 348.576782 35.905045 70.500000&59.805309 351.981201 36.739773 75.000000&61.763298 354.703400 37.643486 79.500000&63.494358 356.329865 37.972389 83.500000&64.999130 357.450043 38.115444 87.000000&1 0.060000 0.060000 0.112216 2200.000000 1024&1 0.060000 0.060000 0.097760 2300.000000 1024&1 0.060000 0.060000 0.081617 2500.000000 1024&1 0.060000 0.060000 0.064106 2600.000000 1024&1 0.060000 0.060000 0.042143 2700.000000 1024&1 0.060000 0.060000 0.017898 2800.000000 1024&";
	mf= new RudolphFileParser(test);
	System.out.println("created RudMesFileParser:: prepare to parse");
	mess=mf.parseMesFile();
	System.out.println("get vector of mes:: extract the data");
	ElliSpectrum spec[]=null;
	// Only the spectra of the first section are printed.
	spec=(ElliSpectrum[])mess.get(0);
	System.out.println("Number of extracted spectra= "+spec.length);
	for (int i=0; i<spec.length; i++)
	System.out.println("Spec# "+i+" type= "+spec[i].m_valueType);
}

}
