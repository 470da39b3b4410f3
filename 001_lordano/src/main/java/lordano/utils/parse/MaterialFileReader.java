package lordano.utils.parse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.TabularAnisotropic;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Store.ExportImportObject;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class MaterialFileReader implements DataFileParser {

    private static Category LOG = Category.getInstance(
            "lordano.utils.MaterialFileReader");

    private String fileName;

    /**
     * Implementation of DataFileParser method
     * @param file The {@link File} to be read
     * @return The data object contained in the file (or exception)
     * @throws FileReadException
     */
    public Object readData(File file) throws FileReadException {
        return readMaterialFile(file);
    }

    /**
     * Implementation of DataFileParser method
     * @param reader the {@link LineNumberReader} to read from
     * @param objectId the Object ID of the data in the file. Does not apply to Files
     * @return The data object contained in the file (or exception)
     * @throws FileReadException
     */
    public Object readData(LineNumberReader reader, String objectId)
            throws FileReadException {
        // The objectId also becomes the material's name, taking the place of a file name.
        String inputString = readFileContent(reader);
        return parseMaterial(inputString, objectId);
    }

    /**
     * Reads a tabular material file of the given type into the given {@link Tabular}
     * @param file the {@link File} to be read
     * @param material the {@link Tabular} to fill
     * @param type the file type: "default", "sopra" or "s2000"
     * @return true if the file was read successfully, otherwise false
     * @throws FileReadException
     */
    public boolean readTabularMaterial(File file, Tabular material,
                                  String type) throws FileReadException {
        boolean success = false;

        try {
            // A null type means the default tabular format. "default" and "sopra" are matched
            // ignoring case, but "s2000" must match exactly. An unknown type returns false without
            // reading the file.
            if (type == null)
                type = "default";
            if (type.equalsIgnoreCase("default"))
                success = readTabularFile(file, material);
            else if (type.equalsIgnoreCase("sopra"))
                success = readSopraFile(file, material);
            else if (type.equals("s2000"))
                success = readS2000File(file, material);
        } catch (Exception ex) {
            LOG.error("Problem Reading File, file type= " + type);
            throw new FileReadException("Problem Reading File",
                    "File Type: " + type);
        }
        return (success);
    }

    /**
     *  Read as String Sopra Material File
     *
     * @param  parsedString Input String
     * @param  material  Output Tabular
     * @param objectId ObjectId for the material
     * @return                true, if successful, othewise false
     */
    boolean readSopraString(String parsedString, Tabular material, String objectId) {
        boolean success = true;

        int unit = 0;
        double start = 0, end = 0, delx = 0;
        try {
            // Only the first field decides the format. The single-line reader gets the whole
            // string and splits it again itself.
            StringTokenizer tk1 = new StringTokenizer(parsedString, "&");
            String str = tk1.nextToken();
            StringTokenizer st1 = new StringTokenizer(str, " ");
            int kount = st1.countTokens();
            if (kount > 1) {
                success = readSopraStringSingle(parsedString, material, objectId);
            } else {
                str = st1.nextToken();
                // In the multi-line format only codes 1 and 2 are mapped, to EV and MICRON. Any
                // other code leaves unit 0 (ANGSTROM).
                if (str.equals("1"))
                    unit = Wavelength.EV;
                else if (str.equals("2"))
                    unit = Wavelength.MICRON;

                for (int i = 0; i < 3; i++) {
                    str = tk1.nextToken();
                    if (i == 0) {
                        start = UtilsLeo.stringToDouble(str);
                    } else if (i == 1) {
                        end = UtilsLeo.stringToDouble(str);
                    } else if (i == 2) {
                        int n = Integer.parseInt(str);
                        // Grid step for n intervals between start and end. For example, 300, 800
                        // and 5 give a step of 100 and points at 300, 400, ... 800. n is an int
                        // but the division is in double, so n = 0 yields Infinity or NaN rather
                        // than an exception.
                        delx = (end - start) / n;
                        material.setName(objectId);
                        material.setComment("Sopra material");
                    }
                }

                kount = 0;
                int index = 0;
                String tmp = "";
                double reEps = 1.0, imEps = 0;
                Wavelength w = null;
                while (tk1.hasMoreTokens()) {
                    str = tk1.nextToken();
                    if (kount == 0) {
                        tmp = str.trim();
                        reEps = (new Double(tmp)).doubleValue();
                        kount++;
                    } else if (kount == 1) {
                        tmp = str.trim();
                        imEps = (new Double(tmp)).doubleValue();
                        // The data fields alternate: a real part, then an imaginary part. A point
                        // is added only when the imaginary part arrives, so a trailing real part
                        // with no partner is dropped.
                        w = new Wavelength(unit, start + index * delx);
                        index++;
                        material.add(w, new OptCnst(OptCnst.RI_O, reEps,
                                imEps));
                        kount = 0;
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Error reading Sopra material file", ex);
            success = false;
        }

        return success;
    }

    /**
     *  Reads a Sopra Material file into the given tabular
     *
     * @param  file      The Sopra matrial file
     * @param  material  Tabular to read file into
     * @return           success true=ok
     */
    boolean readSopraFile(File file, Tabular material) {
        boolean success = true;

        FileReader fr = null;
        int unit = 0;
        double start = 0, end = 0, delx = 0;
        try {
            fr = new FileReader(file);
            LineNumberReader lnr = new LineNumberReader(fr);
            String str;
            if ((str = lnr.readLine()) != null) {
                // check for single line; if single line call single line reader
                StringTokenizer st1 = new StringTokenizer(str.trim());
                int kount = st1.countTokens();
                // A header with more than one token is the single-line format. The file is closed
                // here and read again from the start by readSopraFileLines.
                if (kount > 1) {
                    fr.close();
                    fr = null;
                    lnr = null;
                    success = readSopraFileLines(file, material);
                } else {
                    str = st1.nextToken();
                    if (str.equals("1"))
                        unit = Wavelength.EV;
                    else if (str.equals("2"))
                        unit = Wavelength.MICRON;

                    String line;
                    for (int i = 0; i < 3; i++) {
                        if ((line = lnr.readLine()) != null) {
                            if (i == 0) {
                                start = UtilsLeo.stringToDouble(line);
                            } else if (i == 1) {
                                end = UtilsLeo.stringToDouble(line);
                            } else if (i == 2) {
                                int n = Integer.parseInt(line);
                                delx = (end - start) / n;
                                material.setName(file.getName());
                                material.setComment("Sopra material");
                            }
                        }
                    }

                    kount = 0;
                    int index = 0;
                    String tmp = "";
                    double reEps = 1.0, imEps = 0;
                    Wavelength w = null;
                    while ((str = lnr.readLine()) != null) {
                        if (kount == 0) {
                            tmp = str.trim();
                            reEps = (new Double(tmp)).doubleValue();
                            kount++;
                        } else if (kount == 1) {
                            tmp = str.trim();
                            imEps = (new Double(tmp)).doubleValue();
                            w = new Wavelength(unit, start + index * delx);
                            index++;
                            material.add(w, new OptCnst(OptCnst.RI_O, reEps,
                                    imEps));
                            kount = 0;
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            LOG.error("Error reading Sopra material file::file not found", e);
            success = false;
        } catch (IOException e) {
            LOG.error("Error reading Sopra material file::IOException", e);
            success = false;
        } catch (Exception ex) {
            LOG.error("Error reading Sopra material file", ex);
            success = false;
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     *  Reads a Sopra material from String. The header is on one line.
     *
     * @param  parsedString   Input String
     * @param  material  Output Tabular
     * @param  objectId  Material Id
     * @return                true, if successful, otherwise false
     */
    boolean readSopraStringSingle(String parsedString, Tabular material, String objectId) {
        boolean success = true;
        int unit = 0, kount = 0;
        double start = 0, end = 0, delx = 0;
        try {
            StringTokenizer tk1 = new StringTokenizer(parsedString, "&");
            String str = tk1.nextToken();

            StringTokenizer st1 = new StringTokenizer(str);
            kount = 0;
            str = st1.nextToken();
            if (str.equals("1"))
                unit = Wavelength.EV;
            else if (str.equals("2"))
                unit = Wavelength.MICRON;
            else if (str.equals("3"))
                unit = Wavelength.NM;
            else if (str.equals("4"))
                unit = Wavelength.ANGSTROM;
            start = UtilsLeo.stringToDouble(st1.nextToken());
            end = UtilsLeo.stringToDouble(st1.nextToken());
            int n = Integer.parseInt(st1.nextToken());
            // Same grid rule as the multi-line form. In this form, header codes 1 to 4 map to
            // EV, MICRON, NM and ANGSTROM, and any other code leaves unit 0 (ANGSTROM).
            delx = (end - start) / n;
            material.setName(objectId);
            material.setComment("Sopra material");

            double reEps = 1.0, imEps = 0;
            Wavelength w = null;
            // Reads up to n + 1 points, one per '&' field, with both end points included. A blank
            // field ends the loop with true. Running out of fields makes nextToken throw, which is
            // caught and returns false.
            for (int i = 0; i < n + 1; i++) {
                str = tk1.nextToken();
                if (StringUtils.isBlank(str))
                    return (success);
                st1 = new StringTokenizer(str);
                double v1 = UtilsLeo.stringToDouble(st1.nextToken());
                double v2 = UtilsLeo.stringToDouble(st1.nextToken());
                material.add(new Wavelength(unit, start + i * delx), new OptCnst(OptCnst.RI_O, v1, v2));
            }
        } catch (Exception ex) {
            LOG.error("Error reading Sopra material file", ex);
            success = false;
        }
        return success;
    }

    /**
     * Reads a Sopra material file whose header is on one line.
     *
     * @param  file          The Sopra material file
     * @param  material  Output tabular.
     * @return               true, if successful, otherwise false
     */
    boolean readSopraFileLines(File file, Tabular material) {
        boolean success = true;

        FileReader fr = null;
        int unit = 0, n = 0;
        double start = 0, end = 0, delx = 0;

        try {
            fr = new FileReader(file);
            LineNumberReader lnr = new LineNumberReader(fr);
            String str;
            if ((str = lnr.readLine()) != null) {
                StringTokenizer st1 = new StringTokenizer(str.trim());
                str = st1.nextToken();
                if (str.equals("1"))
                    unit = Wavelength.EV;
                else if (str.equals("2"))
                    unit = Wavelength.MICRON;
                else if (str.equals("3"))
                    unit = Wavelength.NM;
                else if (str.equals("4"))
                    unit = Wavelength.ANGSTROM;
                start = UtilsLeo.stringToDouble(st1.nextToken());
                end = UtilsLeo.stringToDouble(st1.nextToken());
                n = Integer.parseInt(st1.nextToken());
                delx = (end - start) / n;
                material.setName(file.getName());
                material.setComment("Sopra material");
            }

            double reEps = 1.0, imEps = 0;
            Wavelength w = null;
            // At most n + 1 lines are read, and a missing or empty line ends the data early with
            // success still true. If the header line is missing, n stays 0 and the loop tries one
            // line.
            for (int i = 0; i < n + 1; i++) {
                str = lnr.readLine();
                if (str == null || str.equals(""))
                    break;
                StringTokenizer st1 = new StringTokenizer(str.trim());
                double v1 = UtilsLeo.stringToDouble(st1.nextToken());
                double v2 = UtilsLeo.stringToDouble(st1.nextToken());
                material.add(new Wavelength(unit, start + i * delx), new OptCnst(OptCnst.RI_O, v1, v2));
            }

        } catch (FileNotFoundException e) {
            LOG.error("Error reading Sopra material file::file not found", e);
            success = false;
        } catch (IOException e) {
            LOG.error("Error reading Sopra material file::IOException", e);
            success = false;
        } catch (Exception ex) {
            LOG.error("Error reading Sopra material file", ex);
            success = false;
        } finally {
            try {
                fr.close();
            } catch (IOException e) {
                return false;
            }
        }
        return success;

    }

    /**
     *  Read a tabular material from a normal tabular file, with wavelength <br>
     *  type followed by comment followed by data (wavelength k-index k- <br>
     *  coefficient)
     *
     * @param  file      File to be read
     * @param  material  Material to store data in
     * @return           success or failure of reading
     */
    boolean readTabularFile(File file, Tabular material) {
        boolean success = true;
        FileReader fr = null;
        try {
            fr = new FileReader(file);
            LineNumberReader lnr = new LineNumberReader(fr);
            String str;
            // Allowed unit codes are 0, 1, 3 and 4, and any other code makes the result false. A
            // missing first line or a non-numeric value throws an unchecked exception, which
            // readTabularMaterial wraps in a FileReadException.
            int unit = Integer.parseInt(lnr.readLine().trim());
            if (unit != 0 && unit != 1
                    && unit != 3 && unit != 4) {
                success = false;
            } else {
                str = lnr.readLine();
                material.setComment(str);
            }
            int kount = 0;
            double reEps = 1.0, imEps = 0;
            Wavelength w = null;
            while ((str = lnr.readLine()) != null) {
                // Data lines are comma-separated: wavelength, real part, imaginary part. Values
                // after the third are ignored.
                StringTokenizer st1 = new StringTokenizer(str.trim(), ",", false);
                kount = 0;
                while (st1.hasMoreTokens()) {
                    str = st1.nextToken();
                    double result = UtilsLeo.stringToDouble(str);
                    kount++;
                    if (kount == 1) {
                        w = new Wavelength(unit, result);
                    } if (kount == 2) {
                        reEps = result;
                    } if (kount == 3) {
                        imEps = result;
                        material.add(w, new OptCnst(OptCnst.RI_O, reEps,
                                imEps));
                    }
                }
            }
            material.setName(file.getName());
        } catch (FileNotFoundException e) {
            LOG.error("MaterialFileReader::FileNotFound", e);
            success = false;
        } catch (IOException e) {
            LOG.error("MaterialFileReader::IOException", e);
            success = false;
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     *  Reads optical constants from S2000 type file
     *
     * @param  parsedString   String to be read
     * @param  material  Tabular to put results into
     * @param  objectId  The objectId for the file
     * @return           true = success, false=failure
     */
    boolean readS2000String(String parsedString, Tabular material, String objectId) {
        boolean success = true;
        try {
            StringTokenizer tk1 = new StringTokenizer(parsedString, "&");
            String str = tk1.nextToken();
            // The S2000 header has the form "*scale:type". The text between the first '*' and the
            // first ':' is the scale, and the rest is the type. For example, "*Angstroms:Eps"
            // gives unit 0 and modelCode 0, and any other scale or type gives 1 and 3.
            int i1 = str.indexOf("*");
            int i2 = str.indexOf(":");
            if (i1 == -1 || i2 == -1)
                return false;
            String scale = str.substring(i1 + 1, i2);
            String type = str.substring(i2 + 1, str.length());
            int unit = Wavelength.NM;
            if (scale.equalsIgnoreCase("Angstroms"))
                unit = Wavelength.ANGSTROM;
            int modelCode = OptCnst.RI_O;
            if (type.equalsIgnoreCase("Eps"))
                modelCode = OptCnst.DC_P;
            int kount = 0;
            double reEps = 1.0, imEps = 0;
            Wavelength w = new Wavelength();
            while (tk1.hasMoreTokens()) {
                str = tk1.nextToken();
                // A line starting with '*' ends the data, and anything after it is ignored.
                if (str.startsWith("*")) {
                    break;
                }
                // Only the space character separates values here. Tabs are not delimiters, and
                // fields are not trimmed.
                StringTokenizer st1 = new StringTokenizer(str, " ", false);
                kount = 0;
                // Five-value rows use the first, second and fourth values as wavelength, real and
                // imaginary part, and the third and fifth are skipped. Any other count is read as
                // wavelength, re, im.
                if (st1.countTokens() == 5) {
                    while (st1.hasMoreTokens()) {
                        str = st1.nextToken();
                        double result = UtilsLeo.stringToDouble(str);
                        kount++;
                        if (kount == 1) {
                            w = new Wavelength(unit, result);
                        } if (kount == 2) {
                            reEps = result;
                        } if (kount == 4) {
                            material.add(w, new OptCnst(modelCode, reEps, result));
                        }
                    }
                } else {    // assume 3 entries per line i.e. w reEps imEps
                    while (st1.hasMoreTokens()) {
                        str = st1.nextToken();
                        double result = UtilsLeo.stringToDouble(str);
                        kount++;
                        if (kount == 1) {
                            w = new Wavelength(unit, result);
                        } if (kount == 2) {
                            reEps = result;
                        } if (kount == 3) {
                            material.add(w, new OptCnst(modelCode, reEps, result));
                        }
                    }
                }
            }
            material.setName(objectId);
            material.setComment("Comment");
        } catch (Exception ex) {
            LOG.error("Problem parsing S2000 material file", ex);
            success = false;
        }
        return success;
    }

    /**
     *  Read a File to get a Tabular Optical Constant. Note if a line has <br>
     *  5 values, only the first 2 and the fourth value of <br>
     *  that line are put on the tabular
     *
     * @param  file      File
     * @param  material  Tabular to put data into
     * @return           error status. true = success
     */
    boolean readS2000File(File file, Tabular material) {
        boolean success = true;
        FileReader fr = null;
        LOG.debug("readS2000Material: entered");
        try {
            fr = new FileReader(file);
            LineNumberReader lnr = new LineNumberReader(fr);
            String str = lnr.readLine();
            str = str.trim();
            int i1 = str.indexOf("*");
            int i2 = str.indexOf(":");
            if (i1 == -1 || i2 == -1)
                return false;
            String scale = str.substring(i1 + 1, i2);
            String type = str.substring(i2 + 1, str.length());
            int unit = Wavelength.NM;
            if (scale.equalsIgnoreCase("Angstroms"))
                unit = Wavelength.ANGSTROM;
            int modelCode = OptCnst.RI_O;
            if (type.equalsIgnoreCase("Eps"))
                modelCode = OptCnst.DC_P;
            int kount = 0;
            double reEps = 1.0, imEps = 0;
            Wavelength w = new Wavelength();
            while ((str = lnr.readLine()) != null) {
                if (str.startsWith("*")) {
                    break;
                }
                // The file form trims each line before splitting, unlike the string form.
                StringTokenizer st1 = new StringTokenizer(str.trim(), " ", false);
                kount = 0;
                if (st1.countTokens() == 5) {
                    while (st1.hasMoreTokens()) {
                        str = st1.nextToken();
                        double result = UtilsLeo.stringToDouble(str);
                        kount++;
                        if (LOG.isDebugEnabled())
                            LOG.debug("k= " + kount + "  data= " + result);
                        if (kount == 1) {
                            w = new Wavelength(unit, result);
                        } if (kount == 2) {
                            reEps = result;
                        } if (kount == 4) {
                            int index = material.add(w, new OptCnst(modelCode, reEps,
                                    result));
                            if (LOG.isDebugEnabled())
                                LOG.debug("Index= " + index);
                        }

                    }
                } else {    // assume 3 entries per line i.e. w reEps imEps
                    while (st1.hasMoreTokens()) {
                        str = st1.nextToken();
                        double result = UtilsLeo.stringToDouble(str);
                        kount++;
                        if (kount == 1) {
                            w = new Wavelength(unit, result);
                        } if (kount == 2) {
                            reEps = result;
                        } if (kount == 3) {
                            material.add(w, new OptCnst(modelCode, reEps, result));
                        }
                    }
                }
            }
            material.setName(file.getName());
            material.setComment("Comment");
        } catch (FileNotFoundException e) {
            LOG.error("MaterialFileReader::readS2000Material::FileNotFound", e);
            success = false;
        } catch (IOException e) {
            LOG.error("MaterialFileReader::readS2000Material::IOException", e);
            success = false;
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    LOG.error("Closing File IOException", e);
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Reads the whole file content into a String
     * @param reader the {@link BufferedReader} to read from
     * @return the content of the file as a String or <code>null</code>
     * @throws FileReadException
     */
    private String readFileContent(BufferedReader reader) throws FileReadException {
        return FileReaderHelper.readFileToString(reader);
    }

    /**
     * Reads the whole file content into a String
     * @param file the {@link File} to read from
     * @return the content of the file as a String or <code>null</code>
     * @throws FileReadException
     */
    private String readFileContent(File file) throws FileReadException {
    	this.fileName = file.getName();
        return FileReaderHelper.readFileToString(file);
    }

    /**
     * Detects the file type from the String content
     * @param fileContent the content of the file to parse
     * @return an integer describing the contained String
     */
    private int detectFormat(String fileContent) {
        int fileType = -1;
        String str1;
        // The content holds the file's lines joined by '&', and the header is everything before
        // the first '&'. Content with no '&' makes indexOf return -1 and substring throw, which
        // parseMaterial turns into a FileReadException.
        String str = fileContent.substring(0, fileContent.indexOf("&"));
        int loc = str.indexOf("TFC_Material");
        if (loc != -1) {
            loc = str.indexOf("Anisotropic");
            if (loc == -1) {
                fileType = 0;
            } else {
                fileType = 1;
            }

        }
        else if (fileContent.indexOf("xml_id_material") != -1) {
        	fileType = 6;
        }
        else if (fileContent.indexOf(FileWriterBase.TFC_PARAM_MAT_TAG) != -1) {
            fileType = 7;
        }
        else if (str.indexOf("*") != -1 && str.indexOf(":") != -1) {
            fileType = 4;
        } else {
            StringTokenizer st1 = new StringTokenizer(str);
            str1 = st1.nextToken();
            if (UtilsLeo.isIntegerString(str1)) {
                // The first token is an integer followed by at least two more, as in "1 300 800
                // 5", so this is a Sopra header on one line (type 2).
                if (st1.countTokens() > 1) {
                    fileType = 2;
                } else {
                    try {
                        // sopra multiline or normal tabular
                        int k = Integer.parseInt(str.trim());
                        // A header that is a single integer from 0 to 4 is read as a normal
                        // tabular unit code (type 0). Any other integer is taken as a Sopra header
                        // with the start, end and count on separate lines (type 3).
                        if (k >= 0 && k < 5) {
                            fileType = 0;
                        } else {
                            fileType = 3;
                        }
                    } catch (NumberFormatException ex) {
                        // not a tabular optical constants file
                    }
                }
            } else {
                // If the header does not start with an integer, the content is treated as
                // MultiPack (type 5) only when a comma follows the first '&'. Otherwise the type
                // stays -1, and parseMaterial then returns null.
                str = fileContent.substring(fileContent.indexOf("&"));
                int i1 = str.indexOf(",");
                if (i1 != -1) {
                    fileType = 5;
                }
            }
        }
        return fileType;
    }

    /**
     * Parse the given String into a {@link Material}
     * @param fileContent the content of the file to parse
     * @param fileType the file type, see detectFormat()
     * @return the resulting {@link Material} or <code>null</code>
     */
    private Material parseMaterialString(String fileContent, int fileType) {
        Material material = null;
        int model = OptCnst.RI_O, anisoCount = 0;
        OptCnst oc = null;
        StringTokenizer tk1 = new StringTokenizer(fileContent, "&");
        String str = tk1.nextToken();
        int loc = str.indexOf("TFC_Material");
        int wavelengthUnit = Wavelength.NM;
        // Without the TFC header, type 0 takes the header integer as the wavelength unit and keeps
        // model 3. The other branch expects "unit,anisoCount".
        if (loc == -1) {
            if (fileType == 0) {
                try {
                    wavelengthUnit = Integer.parseInt(str.trim());
                } catch (NumberFormatException ex) {
                    return null;
                }
                material = new Tabular();
            } else {
                try {

                    wavelengthUnit = Integer.parseInt(str.substring(0, str.indexOf(",")).trim());
                    anisoCount = Integer.parseInt(str.substring(str.indexOf(",") + 1).trim());
                    material = new TabularAnisotropic(anisoCount);
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
        } else {
            // In TFC files the second field is "unit-model" or "unit-model,anisoCount". For
            // example, "1-3,2" gives wavelength unit 1, model 3 and two anisotropic components.
            str = tk1.nextToken();
            int i1 = str.indexOf('-');
            wavelengthUnit = (int) UtilsLeo.stringToDouble(str.substring(0, i1).trim());
            if (fileType == 0) {
                model = (int) UtilsLeo.stringToDouble(str.substring(i1 + 1).trim());
                material = new Tabular();
            } else {
                int i2 = str.indexOf(',');
                model = (int) UtilsLeo.stringToDouble(str.substring(i1 + 1, i2).trim());
                anisoCount = (int) UtilsLeo.stringToDouble(str.substring(i2 + 1).trim());
                material = new TabularAnisotropic(anisoCount);
            }
        }

        str = tk1.nextToken();  // comment
        material.setComment(str);
        material.setName(fileName);
        Wavelength w = null;
        int kount;
        double reEps = 0;
        while (tk1.hasMoreTokens()) {
            str = tk1.nextToken();
            StringTokenizer st1 = new StringTokenizer(str, ",");
            kount = 0;
            // Each row gets a fresh array, so no two rows share one. Its length is anisoCount + 1,
            // and only indexes 0 to 2 are ever filled.
            OptCnst[] tensor = null;
            if (fileType == 1) {
                tensor = new OptCnst[anisoCount + 1];
            }
            while (st1.hasMoreTokens()) {
                str = st1.nextToken();
                double result = UtilsLeo.stringToDouble(str);
                kount++;
                if (kount == 1) {
                    w = new Wavelength(wavelengthUnit, result);
                }
                // For isotropic rows the values are wavelength, re, im. Values after the third are
                // ignored, and rows with fewer than three add nothing.
                if (fileType == 0) {
                    if (kount == 2)
                        reEps = result;
                    else if (kount == 3) {
                        oc = new OptCnst(model,
                                reEps, result);
                        ((Tabular) material).add(w,
                                oc);
                    }
                } else if (fileType == 1) {
                    // Anisotropic rows are the wavelength followed by re/im pairs. A row is added
                    // once the pair for its component count is complete: after 3 values when
                    // anisoCount is 0, after 5 when it is 1, and after 7 otherwise. Rows that are
                    // too short add nothing.
                    switch (kount) {
                        case 2:
                            reEps = result;
                            break;
                        case 3:
                            tensor[0] = new OptCnst(model,
                                    reEps, result);
                            if (anisoCount == 0)
                                ((TabularAnisotropic) material).add(w, tensor);
                            break;
                        case 4:
                            reEps = result;
                            break;
                        case 5:
                            tensor[1] = new OptCnst(model,
                                    reEps, result);
                            if (anisoCount == 1)
                                ((TabularAnisotropic) material).add(w, tensor);
                            break;
                        case 6:
                            reEps = result;
                            break;
                        case 7:
                            tensor[2] = new OptCnst(model,
                                    reEps, result);
                            ((TabularAnisotropic) material).add(w, tensor);
                            break;
                    }
                }
            }
        }
    	return material;
    }
    
    /**
     * Parses the String content of the whole file and converts it into a {@link Material}.
     * Passes on the parsing of S2000 files, SOPRA Files and MultiPack material files or simply helps
     * importing TFC_Material strings.
     *
     * @param fileContent The optical constants file
     * @param objectId    ID of the Object
     * @return the resulting {@link Material}
     * @throws FileReadException if there was an error
     */
    private Material parseMaterial(String fileContent, String objectId) throws FileReadException {
        Material material = null;
    	// parseMaterialString names the material after fileName, so it has to be set here before
    	// parsing. For files this is the same name that readFileContent(File) stored.
    	this.fileName = objectId;

        int fileType;

        try {
            fileType = detectFormat(fileContent);
            // Types with no branch here, -1 included, leave material null. In that case null is
            // returned rather than an exception being thrown.
            if(fileType == 0 || fileType == 1) {
            	material = parseMaterialString(fileContent, fileType);
            } else if(fileType == 7) {
                material = importParamMaterial(fileContent);
            } else if(fileType == 6) {
            	material = importXMLMaterial(fileContent);
            }
            else if(fileType == 3 || fileType == 2 || fileType == 4) {
            	material = new Tabular();
                // The boolean results of the Sopra and S2000 readers are not checked. A Tabular is
                // returned even if they stopped part way through.
                if(fileType == 3 || fileType == 2) {
                	readSopraString(fileContent, (Tabular) material, objectId);
                } else {
                	readS2000String(fileContent, (Tabular) material, objectId);
                }
            } else if(fileType == 5) {
            	MPackMaterialReader reader =
            		new MPackMaterialReader(fileContent, objectId);
            	material = reader.parseMaterialFile();
            }
        }
        catch (Exception ex) {
        	LOG.error("Problem Reading File" + ex.getMessage());
            throw new FileReadException("Problem  Reading Material File", ex.getMessage());
        }

        return material;
    }

    private Material importParamMaterial(String fileContent) throws IOException {
        String[] strings = StringUtils.split(fileContent, '&');
        StringBuffer buf = new StringBuffer(fileContent.length());
        for (int j = 0; j < strings.length; j++) {
            // StringUtils.split drops empty fields. The '&'-joined lines are put back with
            // Constants.SEPARATOR before the text is given to Properties.load or the XML importer.
            buf.append(strings[j]).append(Constants.SEPARATOR);
        }
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(buf.toString().getBytes()));
        return ExportImportObject.importParamMaterialFromText(props);
    }
    
    private Material importXMLMaterial(String fileContent) {
        String[] strings = StringUtils.split(fileContent, '&');
        StringBuffer buf = new StringBuffer(fileContent.length());
        for (int j = 0; j < strings.length; j++) {
            buf.append(strings[j]).append(Constants.SEPARATOR);
        }
        
        ExportImportObject eio = new ExportImportObject();
        return (Material) eio.importXMLObject(buf.toString());
    }
    
    /**
     * Reads and parses a material File. Detects the contained format.
     * @param file the material file to parse
     * @return The {@link Material} object or <code>null</code>.
     * @throws FileReadException
     */
    public Material readMaterialFile(File file) throws FileReadException {
        Material material = null;
        try {
			material = parseMaterial(readFileContent(file), file.getName());
		} catch (Exception ex) {
            LOG.error("Problem Reading File" + ex.getMessage());
            throw new FileReadException("Problem  Reading Material File", ex.getMessage());
		}
        return material;
    }

    /**
     * TEST
     * @param argv
     */
    public static void main(String argv[]) {
        lordano.utils.Handler.instance().configureLog();
        // This name must match the one used for LOG, or the priority set here does not apply to
        // this class's logging.
        Category.getInstance(
                "lordano.utils.MaterialFileReader").
                setPriority(Priority.INFO);
        String startDir = System.getProperty("user.dir") +
                File.separator + "materials" + File.separator + "matfiles";

        File file = Handler.instance().getFile(startDir, "Loading Material", null);

        // The chooser returned no file, so there is nothing to read.
        if (file == null)
            return;

        new MaterialFileReader().readMaterialFile(file);
    }
}
