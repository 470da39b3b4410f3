package lordano.io;

import java.util.Collection;
import java.util.Iterator;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;

/**
 * Builds the one-line messages the data server sends back on its results port: a kind
 * (RESULT, ERROR, INFO or MEMORY) followed by key=value fields, all separated by ';'.
 */
public class ResultsMessageCreator {

    private ResultsMessageCreator() {
    }

    /**
     * Results of a fit: the data name, the filmstack name, the MSE and, for every calculated
     * parameter, its value and its confidence limit (key name_error).
     */
    public static String createDataString(String name, FilmStack filmstack, Collection parameters, String mse) {
        StringBuffer sb = new StringBuffer("RESULT");
        field(sb, "name", name);
        field(sb, "filmstack", filmstack == null ? null : filmstack.getName());
        field(sb, "MSE", mse);
        if (parameters != null) {
            for (Iterator it = parameters.iterator(); it.hasNext();) {
                Parameter par = (Parameter)it.next();
                field(sb, par.getName(), String.valueOf(par.getValue()));
                field(sb, par.getName() + "_error", String.valueOf(par.getConfLimit()));
            }
        }
        return sb.toString();
    }

    public static String createErrorDataString(String name, int code, String message) {
        StringBuffer sb = new StringBuffer("ERROR");
        field(sb, "name", name);
        field(sb, "code", String.valueOf(code));
        field(sb, "message", message);
        return sb.toString();
    }

    public static String createInfoMessage(String message) {
        StringBuffer sb = new StringBuffer("INFO");
        field(sb, "message", message);
        return sb.toString();
    }

    /** Memory of the server's JVM in bytes. */
    public static String createMemoryMessage() {
        Runtime rt = Runtime.getRuntime();
        StringBuffer sb = new StringBuffer("MEMORY");
        field(sb, "free", String.valueOf(rt.freeMemory()));
        field(sb, "total", String.valueOf(rt.totalMemory()));
        field(sb, "max", String.valueOf(rt.maxMemory()));
        return sb.toString();
    }

    /** Separators and line breaks inside a value would split the message, so they become blanks. */
    private static void field(StringBuffer sb, String key, String value) {
        sb.append(';').append(key).append('=');
        if (value != null)
            sb.append(value.replace(';', ' ').replace('\r', ' ').replace('\n', ' '));
    }
}
