package lordano.io;

import java.util.StringTokenizer;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;

/**
 * Reads the command string sent to the data server with a measurement. The string holds
 * entries separated by ';', each a keyword or keyword=value (a bare keyword means true):
 * <ul>
 * <li>filmstack=NAME - the filmstack of that name in the database replaces the given one</li>
 * <li>calc=PAR[,PAR...] - these parameters of the filmstack are calculated</li>
 * <li>calculate - fit the filmstack to the measured data</li>
 * <li>log - save the results to a file and send them (and errors) back to the client</li>
 * <li>cache - keep the results in the cache</li>
 * <li>clear_cache - clear the cache</li>
 * <li>memory - send back the memory state of the server</li>
 * </ul>
 * Example: filmstack=oxide;calc=1_Thickness;calculate;log
 */
public class RemoteCommandParser {
    private static Category logger = Category.getInstance(RemoteCommandParser.class.getName());

    private FilmStack filmstack;
    private String dataName;
    private boolean startCalculation;
    private boolean logged;
    private boolean cached;
    private boolean cacheClear;
    private boolean memoryRequest;

    /**
     * @param filmstack the filmstack in use, may be null
     * @param dataName name of the transmitted data, used in messages
     */
    public RemoteCommandParser(FilmStack filmstack, String dataName) {
        this.filmstack = filmstack;
        this.dataName = dataName;
    }

    /**
     * Returns false for an unknown keyword. Throws IllegalArgumentException when a named filmstack or
     * parameter is not found, or when a calculation is asked for without any filmstack; the flags
     * of the whole string are set before that.
     */
    public boolean parseCommandString(String command) {
        String stackName = null;
        String calcPars = null;
        StringTokenizer st = new StringTokenizer(command, ";");
        while (st.hasMoreTokens()) {
            String entry = st.nextToken().trim();
            if (entry.length() == 0)
                continue;
            int eq = entry.indexOf('=');
            String key = (eq < 0 ? entry : entry.substring(0, eq)).trim().toLowerCase();
            String value = eq < 0 ? "true" : entry.substring(eq + 1).trim();
            boolean flag = Boolean.valueOf(value).booleanValue();
            if (key.equals("filmstack"))
                stackName = value;
            else if (key.equals("calc"))
                calcPars = value;
            else if (key.equals("calculate"))
                startCalculation = flag;
            else if (key.equals("log"))
                logged = flag;
            else if (key.equals("cache"))
                cached = flag;
            else if (key.equals("clear_cache"))
                cacheClear = flag;
            else if (key.equals("memory"))
                memoryRequest = flag;
            else {
                logger.error("Unknown command " + entry + " for " + dataName);
                return false;
            }
        }
        if (stackName != null) {
            filmstack = (FilmStack)DbManager.instance().getItem(DbManager.FILMSTACK, stackName);
            if (filmstack == null)
                throw new IllegalArgumentException("Filmstack " + stackName + " is not in the database");
        }
        if (calcPars != null && filmstack != null) {
            StringTokenizer pt = new StringTokenizer(calcPars, ",");
            while (pt.hasMoreTokens()) {
                String parName = pt.nextToken().trim();
                Parameter par = filmstack.getParameterByName(parName, true);
                if (par == null)
                    throw new IllegalArgumentException("Filmstack has no parameter " + parName);
                par.setCalculate(true);
            }
        }
        if (startCalculation && filmstack == null)
            throw new IllegalArgumentException("No filmstack is given for the calculation");
        return true;
    }

    public FilmStack getFilmstack() {
        return filmstack;
    }

    public boolean isStartCalculation() {
        return startCalculation;
    }

    public boolean isLogged() {
        return logged;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isCacheClear() {
        return cacheClear;
    }

    public boolean isMemoryRequest() {
        return memoryRequest;
    }
}
