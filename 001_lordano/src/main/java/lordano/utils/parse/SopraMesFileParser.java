package lordano.utils.parse;

import java.util.StringTokenizer;
import java.util.Vector;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.UtilsLeo;
import lordano.utils.myVector;

/**
 * Parser for Sopra mes files.
 */

public class SopraMesFileParser
    implements
      ParseMesFile {

  private String content;
  private myVector choices;
  /**
   * This unit code is used for every point; it is not read from the file.
   */
  private int wlUnit = Wavelength.EV;

  public SopraMesFileParser(String content) {
   this.content = content;
   choices = new myVector(10);
  }

  /**
   * checks whether the format is valid Sopra mes format.
   *
   * @param content String: content given by the user (file opener)
   * @return boolean (true if format is valid; false if format is invalid)
   */
   public static boolean isValidFormat(String content){
    /** here we check whether it contains Points (begin) or
     * ES4G at the end, we search backwards for */
    int index = content.lastIndexOf("ES4G", content.length()-1);
    // Accepts content that begins with "Points" or holds "ES4G" after its first character; "ES4G"
    // only at index 0 does not count.
    return content.startsWith("Points") || (index > 0);
  }

    /**
     * The main method for parsing the sopra Mes file
     * @return Vector containing the ElliSpectrum arrays
     * @throws FileParsingException if file is not in correct format
     */
    public Vector parseMesFile() throws FileParsingException{

     Vector vd = new Vector(1);
     myVector mv = null;
     // More than one "Points" means several spectra, each parsed separately; every vector entry is
     // a one-element ElliSpectrum array.
     if(content.indexOf("Points") != content.lastIndexOf("Points"))
       mv = splitPoints();
      /** there are more than 1 spectra present*/
     if(mv == null) {
       System.out.println("parseMesFile::calling parseSopraMes");
       vd.addElement(parseSopraFile(content));
     }
      else
        for(int i = 0;i<mv.size();i++)
          vd.addElement(parseSopraFile((String)mv.elementAt(i)));
   return vd;
  }

   /**
    * Returns the choices(delta/psi) present in the sopra file
    * @return myVector of choices
    */
    public myVector getChoiceVector(){
    return choices;
  }
  /**
   * split String according to "Points" if more than 1 spectrum present
   * @return myVector of add spectrum
   */
  private myVector splitPoints(){
    myVector mv = new myVector(2);
    int start = 0;
    int next;
    // Searching from start + 1 skips the "Points" that begins the current piece.
    // "Points:2&...Points:3&..." yields two pieces, each starting with "Points".
    while((next = content.indexOf("Points", start + 1)) != -1) {
      mv.addElement(content.substring(start, next));
      start = next;
    }
    // Any text before the first "Points" stays in the first piece, which parseSopraFile then
    // rejects.
    mv.addElement(content.substring(start));
    return mv; //now the vector containing the spectra
  }

    /**
     * Sopra Mes Format Looks like :
     * ElliSpectrum with Points:16&From(eV):1.5&To(eV):6.5&fnameWet1.mes&Angle of Incidence : 75.| 1.5&allpoints&&
     * Returns ElliSpectrum from the String
     * @param dataString from the File Opener
     * @return ElliSpectrum from the dataString
     * */
    public ElliSpectrum[] parseSopraFile(String dataString){
   String line = null;
   int pts =0;
   ElliSpectrum[] ds = null;
   Angle angle = null;

   try{

    // The piece must start with "Points" exactly, with no leading whitespace.
    if(!dataString.startsWith("Points"))
      throw new FileParsingException("Wrong Format:: keyword Points NOT Found on the First Line","SopraMesFileParse::parseSopraFile");

     StringTokenizer st = null;
     st = new StringTokenizer(dataString,"&");
     String pointLine = st.nextToken(); //Points Line

    // The count is the text after the first ':', e.g. "Points :   16" gives 16.
    String sub = pointLine.substring(pointLine.indexOf(":")+1,pointLine.length());
    try{
    pts = Integer.parseInt(sub.trim());
    }catch(NumberFormatException nfe){
      throw new FileParsingException("Wrong Format-check Points line","SopraMesFileParse::parseSopraFile");
    }

   // The next token is skipped unread; then tokens are skipped until one starts with "Angle". If
   // none does, the tokenizer throws and the generic format error follows.
   st.nextToken(); //Eat up the 2nd Line containing the units.
   //Skip any other lines before the 'Angle of incidence'
   while(!(line = st.nextToken()).startsWith("Angle"));
   // The angle is the text after the first ':' of that line, e.g. "Angle of incidence : 75.45"
   // gives 75.45.
   String subLine = line.substring(line.indexOf(":")+1,line.length());
   subLine = subLine.trim();
   angle = new Angle(Angle.DEG,UtilsLeo.stringToDouble(subLine));
  int ii=0; Vector attribName = new Vector(2);

ds = new ElliSpectrum[1];
 Wavelength wavelength = null;
   ElliAngle tanPsi=null; //angle is previously defined
   ElliAngle cosDelta=null;
     ElliVariable x =null;

  ds[0] = new ElliSpectrum(pts);

    // Exactly pts records must follow; fewer end in the generic format error, and extra tokens are
    // ignored.
    while(ii < pts){
    line = st.nextToken();
      StringTokenizer values = new StringTokenizer(line);
    // Columns are wavelength, then the value stored as tanPsi, then the value stored as cosDelta,
    // separated by whitespace.
    wavelength = new Wavelength(wlUnit,UtilsLeo.stringToDouble(values.nextToken()));
        tanPsi = new ElliAngle(ElliAngle.TanPsi,UtilsLeo.stringToDouble(values.nextToken()));
        cosDelta = new ElliAngle(ElliAngle.CosDelta,UtilsLeo.stringToDouble(values.nextToken()));
        // The two labels are appended once, on the first point parsed, and are not repeated.
        if(choices.size() == 0){
          choices.addElement("Delta");
          choices.addElement("Psi");
        }
        x = new ElliVariable(cosDelta,tanPsi);
        ds[0].addPoint(wavelength,x);
        ii++;
    }

    attribName.addElement(ElliDerivConstants.TAN_LBL);
    attribName.addElement(ElliDerivConstants.COS_LBL);
    ds[0].m_type = "Wavelength";
    ds[0].m_valueType = ElliSpectrum.ELLIPSOMETRY;
    ds[0].setFixedVarType("Angle");
    ds[0].setFixedVarValue(angle); //first or "the given" angle only stored
    ds[0].setID("meas");
    ds[0].setSelectParam(attribName);
   }
    catch(Exception e){
    // Every failure, including the specific Points errors above, ends up as this one generic
    // exception.
    throw new FileParsingException("Wrong Format in Sopra Mes File","SopraMesFileParse::parseSopraFile");
    }

   return ds;
  }

  public static void main(String args[]){
   SopraMesFileParser smfp = new SopraMesFileParser("Points :       16&From (eV) :    1.5&To   (eV) :    6.5&Angle of incidence :         75.45&1.5           0.6687623     0.5603775&1.55          0.7023357     0.5677806& 1.6           0.7297771     0.5685661&1.65          0.7530251     0.5620442&1.7           0.7773269     0.5615495&1.75          0.8209217     0.555064&1.8           0.8484012     0.5554032&1.85          0.8964998     0.5428416&1.9           0.9381569     0.5451927&1.95          0.9995214     0.5353302&2             1.053156      0.5274048&2.05          1.129555      0.5185069&2.1           1.208344      0.5000826&2.15          1.307307      0.4920955&2.2           1.442708      0.4882042&2.25          1.621633      0.4830153&ES4G OMA Measurement : 1 scan interpolated&");

    System.out.println("Start Parsing now..");
     smfp.parseMesFile();

  }
}
