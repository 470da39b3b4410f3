/*
 * Converts between a FilmStack and a one-line script of the form
 * "Ambient:amb/thicknessMaterial/.../substrate$Name$:name". getDisplayString writes the script
 * from the filmstack field. createFilmstack calls parseScript, which fills layerNames, thicknesses
 * and filmstackName, and then builds a new stack. That build reuses the current filmstack as a
 * template when its ambient and substrate match, and otherwise looks up materials or a stored
 * filmstack in DbManager. A successful build replaces the filmstack field, so the next call works
 * from the stack just made.
 */
package lordano.utils.parse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Store.DbManager;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class FilmstackScriptParser {
    private static Category logger  =
                Category.getInstance("lordano.utils.parse.FilmstackScriptParser");	

    public static final String NAME = "$Name$";
    

    /**
     * Serves as both the input of getDisplayString and the template for createFilmstack, and it is
     * replaced by each stack that createFilmstack builds successfully.
     */
    FilmStack filmstack;
    /**
     * Index 0 holds the ambient, the last index holds the substrate and the entries between them
     * hold the layers in script order.
     */
    private String [] layerNames;
    /**
     * Has one entry per layer between ambient and substrate, so thicknesses[k-1] belongs to
     * layerNames[k]. It is null when the script has no '/'.
     */
    private double [] thicknesses;
    private String filmstackName;
    
    
    public void setFilmstack(FilmStack aStack){
        filmstack = aStack;
    }
    /* Builds the filmstack script string: optional ambient, layers from top to
       bottom as thickness followed by material name, the substrate and the
       filmstack name; Example: Ambient:Air.mat/20SiO2.mat/Si.mat$Name$:stack
     */   
    public String getDisplayString() {
        int layCount = filmstack.getNumLayers();
	StringBuffer fStackMeasDescription = new StringBuffer();        
        
        //add ambient name, unless it is a Void
	if ((!(filmstack.getAmbient().getName().equals("Void.mat")))){
                fStackMeasDescription.append("Ambient");
                fStackMeasDescription.append(":");
		fStackMeasDescription.append(filmstack.getAmbient().getName());
		fStackMeasDescription.append("/");
	}
        // Add Layers
	if (layCount!=0){
            // Walks from the highest layer index down to 0, so with three layers the order written
            // is 2, 1, 0.
            for (int j = layCount-1; j > -1  ; j=j-1){    
                // The thickness is trimmed to Thickness.getSignDigit(Thickness.ANGSTROM) digits and written
                // directly in front of the material name.
                fStackMeasDescription.append(UtilsLeo.trimDoubleToString(filmstack.getLayer(j).getThickness(),Thickness.getSignDigit(Thickness.ANGSTROM)));
                fStackMeasDescription.append(filmstack.getLayer(j).getMaterial().getName());
                fStackMeasDescription.append("/");
            }
        }
        // Add substrate
        fStackMeasDescription.append(filmstack.getSubstrate().getName());
        
        //add filmstack name
        fStackMeasDescription.append(NAME).append(":").append(filmstack.getName());            
            
        return fStackMeasDescription.toString();
    }
    
    public FilmStack createFilmstack(String script) {
        int nn;
        int layerNumber;
        FilmStack result = null;
        Material substrate = null;
        Material ambient = null;
        
        if(parseScript(script)) {            
            // For "Ambient:Air.mat/20SiO2.mat/Si.mat", layerNames has length 3, so nn is 2.
            nn = this.layerNames.length-1;//index of the substrate entry
            try {
                // A matching current stack is cloned and emptied, so its ambient and substrate
                // objects carry over without a database lookup.
                if (filmstack != null && filmstack.getSubstrate().getName().equals(layerNames[nn]) && 
                    filmstack.getAmbient().getName().equals(layerNames[0])  ) {
                        result = (FilmStack)filmstack.clone();
                        result.removeAllLayers();
                }else {
                ambient = findMaterial(layerNames[0]);
                substrate = findMaterial(layerNames[nn]);
                
                if (ambient != null && substrate != null ) {
                    result = new FilmStack(ambient, substrate );
                }
                else if (StringUtils.isNotBlank(filmstackName)) {
                    logger.warn("Filmstack materials are not found- trying to load from filmstack from the database");
                    FilmStack loaded = findFilmstack(filmstackName);
                    String[] msg = new String[3];
                    msg[0] = "Material(s) of the substrate" + layerNames[nn] + " and/or ambient" + layerNames[0];
                    msg[1] = "were not found in the database";        
                    if(loaded == null){
                         msg[2] = "Attempt to load filmstack: " + filmstackName + " from the database was not successful as well";
                         Handler.instance().popMessage(msg, "Problem loading materials/filmstack", "warning");
                    }
                    else {
                         msg[2] =  "Filmstack " + filmstackName + " was loaded successfully from the database";
                         filmstack = loaded;
                         Handler.instance().popMessage(msg, "Data Loading", "warning");
                         result = (FilmStack)filmstack.clone(); 
                         result.removeAllLayers(); 
                        
                    }
                }
                }
                
                // Runs only when at least one layer lies between the ambient and the substrate.
                if (result != null &&  (layerNames.length > 2 )) {
                    for ( int i = nn-1; i>0; i--) {
                       // Script entries are walked from the one just above the substrate upward,
                       // so i = nn-1 becomes layer 0. This matches the reversed order written by
                       // getDisplayString.
                       layerNumber = nn- 1- i;
                       // Looks up the first layer in the current filmstack whose material has this
                       // name, or -1 when there is none.
                       int ind = findLayerIndex(layerNames[i]);
                       // A match at the same position is added as is. A match at another position
                       // is added as a clone.
                       if(layerNumber == ind){
                           result.addLayer(filmstack.getLayer(layerNumber));
                       }
                       else if (ind >= 0){
                            result.addLayer((Layer)filmstack.getLayer(ind).clone());
                       }
                       else {
                            Material mat = findMaterial(layerNames[i]);
                            if (mat != null) {
                            	result.addLayer(new Homogen(mat,thicknesses[i - 1 ]));
                            }
                            else {
                                String[] msg = new String[3];
                                msg[0] = "Material: " + layerNames[i] + " is NOT found";
                                msg[1] = "Note that material names are case sensitive";
                                msg[2] = "Please correct the script and try again";
                                Handler.instance().popMessage(msg, "No material found", "warning");
                                // Returning here leaves the filmstack field unchanged.
                                return null;
                            }
                       }
                       // Sets the thickness from the script on the layer just added. Example: with
                       // thicknesses {20, 100} and nn = 3, i = 2 gives 100 to layer 0 and i = 1
                       // gives 20 to layer 1.
                       result.getLayer(result.getNumLayers()- 1).setThickness(thicknesses[i-1]);
                    }
                }
                
            }
            catch(Exception e) {
                // An exception after result was created leaves result holding the layers added so
                // far, and that partial stack is still stored and returned below.
                logger.error("Problem parsing filmstack script", e);                
            }
        }
        if (result != null ) {
            filmstack = result;
            if (filmstackName != null) {
                filmstack.setName (filmstackName);
            }
        }
        
        
        return result;        
    }
    
    /**
     * Returns false only when a layer token fails parseLayer. Whitespace is removed only on the
     * path that splits the script on '/'.
     */
    private boolean parseScript(String script){
        boolean success = true;
        int pos1 = 0;
        int pos2 = 0;
        filmstackName=null;
        
        
        if(script.indexOf(NAME) != -1){
            // The name is the text after the first ':' that follows "$Name$", and the script is
            // cut at the first '$'.
            filmstackName =  script.substring(script.indexOf(':',script.indexOf(NAME))+1);            
            script = script.substring(0,script.indexOf('$'));
            
        }
                                      
        //remove whitespaces
        String compactScript = org.apache.commons.lang.StringUtils.deleteWhitespace(script);
        if(compactScript.indexOf("/") != -1) {
            // Splitting on "/" merges consecutive slashes and drops empty tokens.
            String[] tokens = org.apache.commons.lang.StringUtils.split(compactScript, "/");
            int numLayers =tokens.length;
            String  ambient;
            // the first token may name the ambient
            if(tokens[0].indexOf("Ambient") >= 0){ 
                ambient = tokens[0].substring(tokens[0].indexOf(":")+1);
                pos1=1;
            }
            else{                
                ambient = "Void.mat";
                numLayers++;
                pos2=1;                
            }
            layerNames = new String[numLayers];
            thicknesses = new double[numLayers-2];
            layerNames[0] = ambient;
            for (int i = pos1;  i<numLayers-pos2; i++ ) {
                if(!parseLayer(tokens[i], i+pos2)){                    
                    return false;
                }
            }
        }
        else {
            // Without a '/', the whole script (after the name part is cut off) is used as the
            // substrate under a "Void.mat" ambient, and no layers are created.
            layerNames = new String[2];
            layerNames[0] = "Void.mat";
            layerNames[1] = script;
            thicknesses = null;
        }
        return success;
    }
    
    
        
    /**
     * Splits a token such as "20SiO2.mat" into the leading thickness "20" and the material
     * "SiO2.mat", and stores them at index nLayer.
     */
    private boolean parseLayer( String layerStr, int nLayer) {
        boolean success=true;
        int layerStrLength;
        char ch;
        
        layerStr = layerStr.trim();
        layerStrLength = layerStr.length();
        StringBuffer materialName = new StringBuffer();
        StringBuffer thicknessStr = new StringBuffer();
        // While this flag is true the scan is still in the leading thickness part; it becomes
        // false at the first character that starts the material name.
        boolean materialFound = true;
        for (int j = 0 ; j< layerStrLength; j++){
            ch = layerStr.charAt(j);
            
            if(materialFound){
                // A '.' followed by a letter goes into the name without ending the thickness part.
                // A '.' followed by a digit, as in "12.5Al.mat", stays in the thickness and gives
                // "12.5".
                if (ch == '.' && j+1 <layerStrLength && Character.isLetter(layerStr.charAt(j+1))) {
                    materialName.append(ch);
                }
                else if(Character.isDigit(ch)  || ((ch == '.' || ch ==',') && thicknessStr.length() != 0)) {
                    thicknessStr.append(ch);
                }
                else {
                    materialName.append(ch);
                    materialFound = false;
                }
            }
            else{
                materialName.append(ch);
            }
                               
        }
        
        //Always put some check of input
        if ((nLayer != layerNames.length -1 && thicknessStr.length() == 0) || materialName.length() == 0) {
            String[] msg = new String[5];
            msg[0] = "Following layer description is invalid";
            msg[1] = layerStr;
            msg[2] = "Every layer should include thickness(in Angstroms) and material name";
            msg[3] = "Substrate should include only material name";
            msg[4]= "Please correct the script and try again";
            Handler.instance().popMessage(msg, "Invalid input", "error");
            success = false;
        }
        else {
            layerNames[nLayer] = materialName.toString();
            if (thicknessStr.length() != 0) {
                thicknesses[nLayer -1] = UtilsLeo.stringToDouble(thicknessStr.toString());
            }
        }
        return success;
    }
    
    /**
     * Returns null when DbManager has no "Material" entry with exactly this name.
     */
    private Material findMaterial(String name){
        Material result = null;
        
        if (DbManager.instance().containsItem("Material", name)){
            result = (Material)DbManager.instance().getItem("Material", name );
        }        
        return result;
                
    }
    
    private FilmStack findFilmstack(String name){
        FilmStack result = null;
        
        if (DbManager.instance().containsItem("Filmstack", name)){
            result = (FilmStack)DbManager.instance().getItem("Filmstack", name );
            
        }
        
        return result;
    }
    /**
     * Returns -1 when the filmstack is null, has no layers or has no layer with this material
     * name.
     */
    private int findLayerIndex(String mName) {
        int result = -1;
        if (filmstack != null) {
            int nLayr = filmstack.getNumLayers();
            if (nLayr > 0) {
                for (int i = 0 ;i<nLayr; i++ ) {
                    if (filmstack.getLayer(i).getMaterial().getName().equals(mName)) {
                        result  = i;
                        break;
                    }
                }
            }
        }
        
        return result;        
    }
}
