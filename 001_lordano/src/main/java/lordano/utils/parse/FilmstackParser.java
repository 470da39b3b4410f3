/*
 * Moves a FilmStack to and from XML through a lazily created ExportImportObject. Export serializes
 * the stack, asks Handler for a target file named after the stack, writes the XML there and
 * reports the outcome in a popup. Import casts the deserialized object to FilmStack.
 * readData(File) opens a reader and hands it to readData(reader, format), which reads the whole
 * text and passes it to importFilmstack.
 */
package lordano.utils.parse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Store.ExportImportObject;
import lordano.utils.Handler;

public class FilmstackParser implements DataFileParser {

    /**
     * Created on first use by whichever of export or import runs first, and then shared by both.
     */
    ExportImportObject eximObj;

    /**
     * Returns true only after the XML has been written completely to the chosen file. Every other
     * path shows the same warning and returns false.
     */
    public boolean exportFilmstack(FilmStack aFilmstack) {
        boolean result = false;
        String fileBuffer = null;

        if (eximObj == null) {
            eximObj = new ExportImportObject();
        }
        try {
            // If serialization throws, fileBuffer stays null and the method goes straight to the
            // warning.
            fileBuffer = eximObj.exportXMLObject("Filmstack", aFilmstack);
        } catch (Exception ex) {
            result = false;
        }

        if (fileBuffer != null) {
            // When saveFile returns null, nothing is written, result stays false and the warning
            // follows.
            File exportFile = Handler.instance().saveFile(null, "Export Filmstack", aFilmstack.getName() + ".xml");
            if (exportFile != null) {
                FileWriter writer = null;
                try {
                    writer = new FileWriter(exportFile);
                    writer.write(fileBuffer);
                    writer.close();
                    result = true;
                } catch (IOException ex1) {
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException ex2) {
                        }
                    }
                }
                if (result) {
                    String[] msg = new String[3];
                    msg[0] = "Filmstack: " + aFilmstack.getName();
                    msg[1] = "Was exported and saved successfully in";
                    msg[2] = exportFile.getPath();
                    Handler.instance().popMessage(msg, "Filmstack Exported", "info");
                }
            }
        }
        if (!result) {
            String[] msg = new String[2];
            msg[0] = "There was a problem exporting Filmstack";
            msg[1] = "Operation was aborted";
            Handler.instance().popMessage(msg, " Problem Exporting filsmtack", "warning");
        }
        return result;
    }

    /**
     * Returns null and shows a warning when deserialization throws, and also when the cast to
     * FilmStack fails, because that exception is caught too.
     */
    public FilmStack importFilmstack(String aBuffer) {
        FilmStack filmstack = null;
        if (eximObj == null) {
            eximObj = new ExportImportObject();
        }

        try {
            filmstack = (FilmStack) eximObj.importXMLObject(aBuffer);
        } catch (Exception ex) {
            String[] msg = new String[2];
            msg[0] = "There was a problem importing Filmstack";
            msg[1] = "Operation was aborted";
            Handler.instance().popMessage(msg, " Problem Importing filsmtack", "warning");
        }
        return filmstack;
    }

    /**
     * The format argument is ignored. The reader's text is joined without line separators before
     * it is parsed as XML.
     */
    public Object readData(LineNumberReader reader, String fileFormat) throws FileReadException {
        return importFilmstack(FileReaderHelper.fileToStringNoSeparators(reader));
    }

    /**
     * Any exception while opening or reading, including a missing file, becomes a
     * FileReadException, and the reader is closed in every case.
     */
    public Object readData(File filmstackFile) throws FileReadException {
        LineNumberReader reader = null;
        Object result = null;
        try {
            reader = new LineNumberReader(new FileReader(filmstackFile));
            result = readData(reader, "");
        } catch (FileNotFoundException ex) {
            throw new FileReadException("FilmstackParser:Problem reading XML filmstack file", ex.getMessage());
        } catch (Exception ex1) {
            throw new FileReadException("FilmstackParser:Problem reading XML filmstack file", ex1.getMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex2) {
            }
        }
        return result;
    }
}
