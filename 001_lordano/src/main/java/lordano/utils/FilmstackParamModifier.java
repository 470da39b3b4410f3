/*
 * Applies named parameter values from a user-chosen text file to a list of film stacks; the i-th
 * nonblank line of the file goes to the i-th stack. doModification asks for the file.
 * RecordFileReader then joins the lines with "&", splits them back into records and parses each
 * one into a Record of names and values, stored in the outer records list. applyRecords sets each
 * named parameter on its matching stack. Because records is created by readFile, applyRecords must
 * run only after a successful read.
 */
package lordano.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;
import lordano.utils.parse.FileReadException;

/**
 * Applys parameter modifications for filmstacks
 * Reads modification file on the file system
 * Modification file (fmf) contains changes to be applied to filmstack used in the
 * condition record in the ThinFilm Companion - Database
 * Batch calculations reads filmstacks from the file
 * and filmstacks are modified (modification)
 * before each batch calculation
 * May modify thicknesses 
 */
public class FilmstackParamModifier
{
    private static Category logger = Category.getInstance(FilmstackParamModifier.class.getName());

    /**
     * The stacks to modify, in the same order as the records in the file; their parameters are
     * changed in place.
     */
    private Vector filmstacks;
    /**
     * Parsed records, one per nonblank line; null until readFile runs, and replaced on each read.
     */
    private ArrayList records;   

    public FilmstackParamModifier(Vector filmstacks)
    {
       this.filmstacks = filmstacks;
    }
    
    /**
     * Returns false if the user cancels, the file cannot be read or parsed, or the record count
     * does not match the stack count.
     */
    public boolean doModification()
    {
        // get the modification file from user via dialog box
        File flmModFile = chooseModificationFile();
        if (flmModFile == null)
            return false;
        RecordFileReader reader = new RecordFileReader(flmModFile);
        boolean success = false;
        if (reader.readFile() == true)
        {
            success = applyRecords();
        }
        return success;
    }
    
    /**
     * Apply modification records to Filmstack collection
     * 
     * @return
     */
    private boolean applyRecords()
    {
        int numOfFilmstacks = filmstacks.size();
        // The counts must match exactly: with 3 stacks and 2 records nothing is changed and the
        // result is false.
        if (numOfFilmstacks != records.size())
            return false;

        Record record = null;
        FilmStack filmstack = null;
                
        for (int i = 0; i < numOfFilmstacks; i++)
        {
            filmstack = (FilmStack)filmstacks.get(i);
            record = (Record)records.get(i);
            int numOfRecords = record.s_name.length;
            for (int r = 0; r < numOfRecords; r++)
            {
                // An unknown name is only logged; the other pairs are still applied, and the
                // method still returns true.
                Parameter param = filmstack.getParameterByName(record.s_name[r], true);
                if (param == null)
                    logger.warn("Parameter " + record.s_name[r] + " was not found");
                else
                    param.setValue(record.s_value[r]);
            }
            
        }
        return true;
    }
    
    private File chooseModificationFile()
    {
        String title = "Select Filmstack Modification File for Batch calculations"; 
        TFProperties props = TFPropMgr.instance().getConfig(null);
        // The dialog starts in the directory named by the MEASUREMENT_SOURCE_URL property,
        // relative to the working directory, and the extension "fmf" is passed to getFile.
        String initDirectory = System.getProperty("user.dir")+
            File.separator+ props.getProperty(TFProperties.MEASUREMENT_SOURCE_URL, false).getValue();
        return Handler.instance().getFile(initDirectory, title, "fmf");
    }

    /**
     * Loads a single stack from DbManager, applies a chosen file to it and logs the first layer's
     * thickness to show the effect.
     */
    public static void main(String[] args)
    {
        Handler.instance().configureLog();
    	FilmStack filmstack = (FilmStack)DbManager.instance().getItem("Filmstack", "NiSi_250");
    	Vector filmstacks = new Vector(1);
    	filmstacks.add(filmstack);
    	FilmstackParamModifier paramModifier = new FilmstackParamModifier(filmstacks);
        paramModifier.doModification();
        double newThickness = filmstack.getLayer(0).getThickness();
        logger.info("New Thickness= " + newThickness);
    }
    
    /**
     * Holds parallel arrays: s_name[k] is paired with s_value[k].
     */
    public class Record
    {
        public String[] s_name;
        public double[] s_value;
        
        public Record(String[] name, double[] value)
        {
            s_name = name;
            s_value = value;
        }
        
    }
    
    /**
     * Reads Modification file and parse it into FMF file record entries 
     */
    protected class RecordFileReader
    {
        File file;
        
        protected RecordFileReader(File fmFile)
        {
            file = fmFile;
        }
        
        /**
         * A pair without ":" makes parseRecord throw StringIndexOutOfBoundsException, which gives
         * false here; records parsed before it stay in records.
         */
        protected boolean readFile()
        {
            String resultText = null;
            try
            {
                resultText = readFileToString();
            }
            catch (Exception e)
            {
                logger.error("Problem Reading File", e);
                return false;
            }
            
            records = new ArrayList(FilmstackParamModifier.this.filmstacks.size());
            
            // Each "&" token is one line of the file. StringTokenizer drops empty tokens, so blank
            // lines produce no record and do not count toward the match with the stacks.
            StringTokenizer tokenizer = new StringTokenizer(resultText, "&");
            while (tokenizer.hasMoreTokens())
            {
                String record = tokenizer.nextToken();
                try
                {
                    parseRecord(record);
                }
                catch (StringIndexOutOfBoundsException e)
                {
                    logger.error("Malformed modification entry: " + record, e);
                    return false;
                }
            }
            
            return true;
        }
        
        private String readFileToString() throws FileReadException
        {
            String strLine = "";
            StringBuffer txtBuff = new StringBuffer();
            LineNumberReader in = null;
            try
            {
                in = new LineNumberReader(new FileReader(file));
                // Skips leading blank lines; only this first nonblank line is trimmed, and later
                // lines are kept as read.
                while(strLine.equals(""))
                {
                    strLine = in.readLine();
                }
                strLine = strLine.trim();
                txtBuff.append(strLine).append("&");
                while ((strLine = in.readLine()) != null)
                {
                    txtBuff.append(strLine).append("&");
                }
                in.close();
            }
            catch (FileNotFoundException fnfe)
            {
                throw new FileReadException("readFileToString", "FileNotFoundException");
            }
            catch (IOException ioe)
            {
                throw new FileReadException("readFileToString", "IOException");
            }
            finally
            {
                try
                {
                    if (in != null)
                    in.close();
                }
                catch (IOException ioe)
                {
                    throw new FileReadException("Unsupported Format or Corrupted File", "I/O Problem");
                }
            }

            return txtBuff.toString();
        }
        
        /**
         * Parse record string, parsed record is added as to FilmstackParamModifier.records ArrayList
         * @param record String
         */
        private void parseRecord(String record)
        {
            // For example, "t1:100.5,n2:1.46" gives the names {t1, n2} and the values parsed by
            // UtilsLeo.stringToDouble from "100.5" and "1.46". Names are not trimmed, so a space
            // after a comma becomes part of the next name.
            StringTokenizer st = new StringTokenizer(record,",");
            String token = null;
            int i = 0, r = 0;
            int len = st.countTokens();
            String[] name = new String[len];
            double[] value = new double[len];
            int q;
            while (st.hasMoreTokens())
            {
                token  = st.nextToken();
                q = token.indexOf(":");
                // indexOf returns -1 when the token has no colon, and substring(0, -1) then throws
                // the exception that readFile catches.
                name[r] = token.substring(0, q);
                value[r] = UtilsLeo.stringToDouble(token.substring(q+1));
                r++;
            }
            records.add(new Record(name, value));
        }
        
    }
}
