/*
 * Parses a whole GESP mes content held from construction. The base's parseHeader runs first: it
 * sets the point count, the spectrum count and the cursor at the header end. Each loop pass then
 * cuts the next block with getSpectrumString and parses it. Each spectrum goes into its own
 * one-element array in the returned Vector. The order matters, since getSpectrumString depends on
 * the cursor that parseHeader sets.
 */
package lordano.utils.parse;

import java.io.File;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.utils.Handler;

/**
 * Parser for Sopra GESP mes files containing one or more spectra.
 */

public class SopraGESPMesFileParser
    extends SopraGESPBase
    implements ParseMesFile {
    private static Category log = Category.getInstance(SopraGESPMesFileParser.class.getName());


    private String content;

    public SopraGESPMesFileParser(String str) {
        content = str;
    }

    /**
     * parse multi-spectrum case for angular scanning.
     *
     * @return Vector
     * @throws FileParsingException
     */
    public Vector parseMesFile() throws FileParsingException{

        Vector spectra = new Vector(1);

        super.parseHeader(content); //super is SopraGESPBase
         // m_numSpectra stays 1 unless a multi-angle header has a nonzero step; from 65 to 75 with
         // step 5 it is (10/5)+1 = 3 spectra.
         for (int i = 0; i < this.m_numSpectra; i++) {
            // Each call moves m_specCursor past m_numPts records, so each pass takes the following
            // block.
            ElliSpectrum ds = super.parseSpectrum(getSpectrumString(content));
            ElliSpectrum[] spec = {ds};
            spectra.add(spec);
        }
        return spectra;
    }

    /**
     * @param args String[]
     */
    public static void main(String[] args) {
        Handler.instance().configureLog();
        String filepath = System.getProperty("user.dir") + File.separator +
                "measurement" + File.separator +
                "sopra" + File.separator +
                "S4_5AOIB.MSE";
        File f1 = new File(filepath);

        log.info("reading to string...");
        String fullcontent = FileReaderHelper.readFileToString(f1);
        SopraGESPMesFileParser sms = new SopraGESPMesFileParser(fullcontent);
        log.info("Start Parsing now..");
        sms.parseMesFile();

    }

}
