/*
 * Sets up the application's starting state: doStart loads the configuration and then builds the
 * initial FilmStack. Depending on the PRELOAD_SOURCE property, the stack's ambient and substrate
 * come from the material store, from material files on disk, or from a saved filmstack. Each
 * failing source pops a warning through Handler and falls back to a built-in pair of Tabular
 * materials named void_ambient and Si_substrate. getFilmstack returns null until doStart has built
 * a stack.
 */
package lordano.ui.dialog;

import java.io.File;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Store.DbManager;
import lordano.core.Store.Store;
import lordano.utils.EvaluationManager;
import lordano.utils.Handler;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;
import lordano.utils.parse.MaterialFileReader;

/**
 * All initialization done here
 */
public class TFCMain
{
    /**
     * Set in doStart; initFilmStackFromPrefs reads preload and material-source keys from it, so it
     * must be assigned before that method runs.
     */
    private TFProperties config;
    private FilmStack filmStack;
    private Store store;

    private static Category logger = Category.getInstance("lordano.ui.dialog.TFCMain");

    /**
     * Uses commons-lang SystemUtils to compare the running JVM's version against 1.4; true when it
     * is at least that.
     */
    public boolean isJavaVersionValid()
    {
        return SystemUtils.isJavaVersionAtLeast(1.4f);
    }

    public FilmStack getFilmstack()
    {
        return filmStack;
    }

    public Store getStore()
    {
        return store;
    }

    /**
     * Loads the configuration and initializes the start filmstack
     */
    public void doStart()
    {
        config = TFPropMgr.instance().getConfig(null);
        config.getProperty(TFProperties.DEFAULT_REFLECTANCE_CONVENTION, false);
        config.getProperty(TFProperties.DEFAULT_DELTA_CONVENTION, false);
        // Must follow the config assignment above, since every branch inside reads properties from
        // the config field.
        initFilmStackFromPrefs();
    }

    /**
     * Creates default FilmStack
     * @param ambient
     * @param substrate
     */
    private void initFilmStack(Material ambient, Material substrate, boolean first, boolean second)
    {
        // The two flags separately choose whether the caller's ambient and substrate are used or
        // the built-in defaults below replace them; a false flag ignores its argument even if it
        // is non-null. Example: first true and second false gives FilmStack(ambient, Si_substrate
        // default).
        OptCnst cnst;
        //air
        cnst = new OptCnst(OptCnst.RI_O, 1.0, 0.0);
        // The defaults are built fresh on each call, so each FilmStack made here gets its own
        // Tabular instances.
        Tabular tab = new Tabular();
        tab.setName("void_ambient");        
        tab.initDefaultMaterial(cnst);
        //silicon
        cnst = new OptCnst(OptCnst.RI_O, 3.881, 0.0194);
        Tabular tab1 = new Tabular();
        tab1.setName("Si_substrate");
        tab1.initDefaultMaterial(cnst);

        // Replaces the filmStack field on each call; with both flags false, as the error paths
        // pass, the stack is built from the two defaults.
        if(first && second)        
            filmStack = new FilmStack(ambient, substrate);
        else if(first && second)                    
            filmStack = new FilmStack(ambient, substrate);
        else if(first && !second)
            filmStack = new FilmStack(ambient, tab1);
        else if(!first && second)
            filmStack = new FilmStack(tab, substrate);
        else            
            filmStack = new FilmStack(tab, tab1);
    }

    /**
     * Reads default filmstack from local materials store
     */
    private void initFilmStackFromPrefs()
    {
        OptCnst cnst;

        //air at default
        cnst = new OptCnst(OptCnst.RI_O, 1.0, 0.0);
        Tabular tab = new Tabular();
        tab.setName("void_ambient");
        tab.initDefaultMaterial(cnst);
        //silicon at default
        cnst = new OptCnst(OptCnst.RI_O, 3.881, 0.0194);
        Tabular tab1 = new Tabular();
        tab1.setName("Si_substrate");
        tab1.initDefaultMaterial(cnst);

        // "material" builds the stack from separate ambient and substrate materials, "filmstack"
        // loads a whole saved stack, and any other value leaves filmStack as it was.
        if(config.getProperty(TFProperties.PRELOAD_SOURCE, false).getValue().equals("material")) 
        { 
            try
            {          
                Material subtstrate = null;
                Material ambient = null;
                boolean first = true;
                boolean second = true;

                // Lookups run only when the Material store exists; otherwise both materials stay
                // null, both flags turn false below, and the defaults are used without an
                // exception.
                if(DbManager.instance().isStoreExist("Material", null))
                {
                    ambient = (Material)DbManager.instance().getItem("Material", "void.mat");
                
                    String startSubst = config.getProperty(TFProperties.PRELOAD_NAME, false).getValue();
                    subtstrate = (Material)DbManager.instance().getItem("Material", startSubst);  
                }
                        
                // Each null lookup switches its flag off. Example: void.mat is found but the
                // PRELOAD_NAME substrate is missing, so first is true and second false, and the
                // stack pairs the stored ambient with the default silicon substrate.
                if(ambient == null)
                    first = false;
                if(subtstrate == null)
                    second = false;
                
                initFilmStack(ambient, subtstrate, first, second);
            
                logger.info("TFMain::InitPrefFilmstack::MaterialStore read ");
            }
            catch(Exception ex)
            {
                // Reached when a store lookup or a cast to Material throws; from here the code
                // falls back to reading material files from disk.
                logger.error("TFCMain::InitPrefFilmstack::MaterialFailed ", ex);
                
                String [] msg = new String[4];
                msg[0] = "Material Store failed, now trying to load material files ";
                msg[1] = "The default material files are 'Void' for the ambient and 'Si.mat' for the Substrate";
                msg[2] = "If the files are not located you will be prompted to browse";
                
                Handler.instance().popMessage(msg, "Material Store failure", "warning");

                boolean first = true;
                boolean second = true;

                // Empty Tabular objects that readTabularMaterial fills in place; they are cast
                // back to Tabular for those calls.
                Material ambient = new Tabular();
                Material subtstrate = new Tabular();
                // The material directory is MATERIAL_SOURCE_URL resolved against the working
                // directory; the ambient file name is fixed, while the substrate file name reuses
                // PRELOAD_NAME.
                String matFile = System.getProperty("user.dir")
                    + File.separator
                    + config.getProperty(TFProperties.MATERIAL_SOURCE_URL, false).getValue();
                String startSubst = config.getProperty(TFProperties.PRELOAD_NAME, false).getValue();
             
                File filAmb = new File(matFile, "Void.mat");
                File filSub = new File(matFile, startSubst);                   

                File fXMLAmb;
                // lets the user browse for the file
                fXMLAmb =  Handler.instance().checkFile(filAmb, "Search Ambient Material",
                                                        "Ambient Material");
                
                try
                {  
                      // A failed ambient read shows up either as a false return or as an
                      // exception; both paths clear first and build the default stack.
                      if(new MaterialFileReader().readTabularMaterial(fXMLAmb, (Tabular)ambient, "default"))
                      {
                          logger.info("TFCMain::Success::Read ambient material:Prime directory");
                      }
                      else
                      {
                          System.out.println("Failure::Read ambient material");
                          first = false;
                          msg[0] = "Reading of ambient material" + fXMLAmb.getName() + " failed";
                          msg[1] = "Now initializing default FilmStack." +
                              "Please check Material Store";
                          msg[2] = "and material files. Use Customization dialog to set correct locations";
                          Handler.instance().popMessage(msg, "Ambient Material NOT Loaded",
                                                        "warning");
                          initFilmStack(ambient, subtstrate, false, false);
                      }
                }
                catch(Exception  e)
                {
                    logger.error("Failed Reading Material", e);
                    

                    msg[0] = "Reading of ambient material" + fXMLAmb.getName() + " failed";
                    msg[1] = "Now initializing default FilmStack." +
                        "Please check Material Store";
                    msg[2] = "and material files. Use Customization dialog to set correct locations";
                    Handler.instance().popMessage(msg, "Ambient Material NOT Loaded", "warning");
                    
                    initFilmStack(ambient, subtstrate, false, false);
                    first = false;
                }
        // The substrate file is tried only when the ambient file was read, so a failed ambient
        // never prompts for the substrate.
        if(first)
        {
            File fXMLSub;
            fXMLSub =  Handler.instance().checkFile(filSub, "Search Substrate Material",
                                                         "Substrate Material");
            if(new MaterialFileReader().readTabularMaterial(fXMLSub, (Tabular)subtstrate, "default"))
            {
                logger.info("TFCMain:Success::Read Substrate material:Primary directory");
            }
            else
            {
                logger.info("TFCMain:Failure::Can not Read Substrate material");
                second = false;
                msg[0] = "Reading of substrate material" + fXMLSub.getName() + " failed";
                msg[1] =
                    "Now initializing default FilmStack.Please check " +
                    "Material Store";
                msg[2] = "and material files. Use Customization dialog to set correct locations";
                Handler.instance().popMessage(msg, "Substrate Material NOT Loaded", "warning");
                
                initFilmStack(ambient, subtstrate, false, false);
            }
           // Final build from the two flags: both true gives the file-read ambient and substrate,
           // while second false keeps the read ambient with the default substrate.
           initFilmStack(ambient, subtstrate, first, second);
            }
            } 
        }       
        else if(config.getProperty(TFProperties.PRELOAD_SOURCE, false).getValue().equals("filmstack")) 
        {
            logger.info("TFCMain:Trying to open FilmnStack store");
            
            try                                                                                                       
            {
                String strFilmstack = config.getProperty(TFProperties.PRELOAD_NAME, false).getValue();
                try 
                {
                    // A read error is turned into a null filmStack, so the single null check below
                    // handles both a failed read and a null result.
                    filmStack = (FilmStack)DbManager.instance().getItem( "Filmstack", strFilmstack);        
                }
                catch(Exception ee)
                {
                    String [] message = new String[4];
                    
                    message[0] = "There is a problem accessing or reading from the Filmstack database";                    
                    message[1] = "The database maybe corrupted - trying to create default filmstack";
                    message[2] = "You have a backup database - please close the application, ";                    
                    message[3] = "And copy backup files flm.db and flm.idx to db directory";
              
                    Handler.instance().popMessage(message, "Filmstack database problem", "warning");
                    filmStack = null;                    
                }
                
                if(filmStack == null)
                {
                    logger.error("TFCMain:FilmStack store does not exists or Filmstack " + strFilmstack + " is not available");

                    String [] message = new String[7];
                    
                    message[0] = "Filmstack " + strFilmstack + "does not exist or there is a problem accessing or reading from the Filmstack database";
                    message[1] = "Please check that files flm.db and flm.idx are in the db directory";                    
                    message[2] = "And have  READ-WRITE attribute; READ-ONLY attribute will cause problem - please change it";
                    message[3] = "In unlikely case of database corruption - copy backup files flm.db and flm.idx to db directory";
                    message[4] = "After closing application. Application is trying to create default filmstack";                                                          
                    message[5] = "If after application startup - filmstack list (side panel) is empty - the problem is with the databse";
                    message[6] = "Otherwise it maybe a problem with the filmstack loaded during start-up - check help how to change filmstack";
                  
                    Handler.instance().popMessage(message, "Filmstack database problem", "warning");
                    // Both flags are false, so the stack falls back to the void_ambient and
                    // Si_substrate defaults.
                    initFilmStack(null, null, false, false);                    
                }             
            }
            catch(Exception e)
            {
                // Catches failures outside the inner try, such as reading PRELOAD_NAME, and falls
                // back to the default stack without a popup.
                logger.error("TFCMain:Problem reading Filmstack", e);
          
                initFilmStack(null, null, false, false);                
            }            
        }        
    }

    public boolean evaluateTime()
    {
        // Validity is decided entirely by EvaluationManager.checkIfValid, with a new manager
        // created on each call.
        return new EvaluationManager().checkIfValid();
    }
}
