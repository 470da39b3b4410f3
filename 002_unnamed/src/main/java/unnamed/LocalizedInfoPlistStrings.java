/*
 * Builds the text of a localized InfoPlist.strings resource from four public string fields and
 * writes it to a caller-supplied stream. Callers set the fields, then call writeTo, which buffers
 * a header comment and one key = "value" line per non-null field, each value passed through
 * escape.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class LocalizedInfoPlistStrings {

    /**
     * Every field starts null, and writeTo requires only bundleName; each other field is written
     * only when non-null.
     */
    public String bundleName = null;
    public String shortVersionString = null;
    public String getInfoString = null;
    public String copyright = null;

    // Writes the localized InfoPlist.strings content; the bundle name is required.
    public void writeTo(OutputStream out) throws IOException {

        StringBuffer sb = new StringBuffer();
        sb.append("/* Localized versions of Info.plist keys */");
        sb.append("\n");
        sb.append("\n");

        // Checked before any byte reaches out, so a missing name leaves the stream untouched.
        if (bundleName == null)
            throw new IllegalArgumentException();
        sb.append("CFBundleName");
        sb.append(" = \"");
        sb.append(escape(bundleName));
        sb.append("\"\n");
        if (shortVersionString != null) {
            sb.append("CFBundleShortVersionString");
            sb.append(" = \"");
            sb.append(escape(shortVersionString));
            sb.append("\"\n");
        }
        if (getInfoString != null) {
            sb.append("CFBundleGetInfoString");
            sb.append(" = \"");
            sb.append(escape(getInfoString));
            sb.append("\"\n");
        }
        if (copyright != null) {
            sb.append("NSHumanReadableCopyright");
            sb.append(" = \"");
            sb.append(escape(copyright));
            sb.append("\"\n");
        }

        try {
            // Encodes with the "UTF8" charset name, falling back to the platform default encoding
            // if unsupported.
            out.write(sb.toString().getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            out.write(sb.toString().getBytes());
        }
    }

    // Prefixes double quotes and backslashes with a backslash for use inside a quoted value.
    private static String escape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // For example, a"b\ becomes a\"b\\, while other characters, newlines included, pass
            // through unchanged.
            if (c == '"' || c == '\\')
                b.append('\\');
            b.append(c);
        }
        return b.toString();
    }
}
