package lordano.utils.parse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import lordano.ui.dialog.MiniProgressPanel;

/**
 * Reads data files into memory. Text comes back as one String in which every line is followed
 * by '&', the form all parsers of this package take. A zip file is read through its first entry,
 * whose name is kept in nameExtension.
 */
public class FileReaderHelper {

    /** name of the zip entry read last; FileReaderUtil.getLastNameAppendix takes and clears it */
    public static String nameExtension = null;

    private FileReaderHelper() {
    }

    public static String readFileToString(File file) throws FileReadException {
        try {
            if (isZipFile(file)) {
                ZipFile zip = new ZipFile(file);
                try {
                    for (Enumeration en = zip.entries(); en.hasMoreElements();) {
                        ZipEntry entry = (ZipEntry) en.nextElement();
                        if (!entry.isDirectory()) {
                            nameExtension = entry.getName();
                            return readFileToString(new BufferedReader(
                                    new InputStreamReader(zip.getInputStream(entry))));
                        }
                    }
                    throw new FileReadException("Zip file is empty: " + file.getName(),
                            "FileReaderHelper::readFileToString");
                } finally {
                    zip.close();
                }
            }
            return readFileToString(new BufferedReader(new FileReader(file)));
        } catch (IOException e) {
            throw new FileReadException("Problem reading file " + file.getName(), e.getMessage());
        }
    }

    /** Reads the reader to its end and closes it. */
    public static String readFileToString(BufferedReader reader) throws FileReadException {
        return readLines(reader, 8192, "&");
    }

    /** The lines joined without any separator, e.g. for XML text. */
    public static String fileToStringNoSeparators(LineNumberReader reader) throws FileReadException {
        return readLines(reader, 8192, "");
    }

    /**
     * Reads a possibly large file; size is the expected length in bytes (0 if unknown), zipped
     * marks a zip stream, of which the first entry is read.
     */
    public static String readBigFileToString(InputStream in, boolean zipped, int size,
            MiniProgressPanel progress) throws FileReadException {
        try {
            if (zipped) {
                ZipInputStream zin = new ZipInputStream(in);
                ZipEntry entry = zin.getNextEntry();
                while (entry != null && entry.isDirectory()) {
                    entry = zin.getNextEntry();
                }
                if (entry == null) {
                    zin.close();
                    throw new FileReadException("Zip data is empty", "FileReaderHelper::readBigFileToString");
                }
                nameExtension = entry.getName();
                in = zin;
            }
        } catch (IOException e) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
            throw new FileReadException("Problem reading zip data", e.getMessage());
        }
        return readLines(new BufferedReader(new InputStreamReader(in)), size > 0 ? size : 8192, "&");
    }

    public static String readBigFileToString(File file, MiniProgressPanel progress)
            throws FileReadException {
        try {
            return readBigFileToString(new FileInputStream(file), isZipFile(file),
                    (int) file.length(), progress);
        } catch (IOException e) {
            throw new FileReadException("Problem reading file " + file.getName(), e.getMessage());
        }
    }

    /** The text of the stream, lines followed by '&'. */
    public static String readDataFromStream(InputStream in) throws FileReadException {
        return readFileToString(new BufferedReader(new InputStreamReader(in)));
    }

    /**
     * The bytes of the stream up to its end; length is the expected count (0 if unknown). Null
     * when nothing could be read.
     */
    public static byte[] readDataFromStream(InputStream in, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 8192);
        byte[] buf = new byte[8192];
        try {
            try {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        return out.size() == 0 ? null : out.toByteArray();
    }

    /** Drops control characters (as NUL or end-of-file marks) other than tab, and trims. */
    public static String cleanDataString(String data) {
        if (data == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer(data.length());
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c >= ' ' || c == '\t') {
                buf.append(c);
            }
        }
        return buf.toString().trim();
    }

    /** True when the file starts with the zip signature "PK\3\4". */
    public static boolean isZipFile(File file) {
        byte[] head = new byte[4];
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                if (in.read(head) != 4) {
                    return false;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
        return head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
    }

    /** The file name part of a path, e.g. "Si.mat" of "/home/u/mat/Si.mat". */
    public static String getName(String path) {
        return new File(path).getName();
    }

    private static String readLines(BufferedReader reader, int size, String separator)
            throws FileReadException {
        StringBuffer buf = new StringBuffer(size);
        try {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    buf.append(line).append(separator);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new FileReadException("Problem reading data", e.getMessage());
        }
        return buf.toString();
    }
}
