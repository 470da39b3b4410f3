package lordano.utils.parse;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Cauchy;
import lordano.core.Ellipsometry.CauchyK;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * This class parses material files of mikropack. <br>
 * Currently it supports cauchy law based and tabular material files. <br>
 * Rows of the file are separated by '&amp;', values within a row by ','. The rows used are:
 * <ul>
 *   <li>Row 0: comment</li>
 *   <li>Row 2: minimum wavelength, maximum wavelength</li>
 *   <li>Row 3: Cauchy coefficients, or a leading 0 in case of tabular presentation</li>
 *   <li>Rows 4 and following: wavelength, optical constants in case of tabular presentation</li>
 * </ul>
 *
 */
public class MPackMaterialReader
{
    private static Category log = Category.getInstance("lordano.utils.MPackMaterialReader");
    String fileName;
    String content;
    
    /**
     * MPackMaterialReader constructor 
     * @param file Mikropack material file
     */
    public MPackMaterialReader(File file)
    {
        content=FileReaderHelper.readFileToString(file);
        fileName = file.getName();
    }

    /**
     * MPackMaterialReader constructor
     * @param content String representantion of Mikropack material file
     * @param fileName Name of the file
     */
    public MPackMaterialReader(String content, String fileName)
    {
        this.fileName=FileReaderHelper.getName(fileName);
        this.content=content;
    }

    
    /**
     * Parses material file and constructs lordano material 
     * @return lordano Material<br>
     * In case of parsing problem throws FileReadException
     */
    public Material parseMaterialFile() throws FileReadException
    {
        Material material = null;
        try
        {

            // StringUtils.split treats adjacent separators as one, so an empty row does not count
            // and every later row index moves up by one.
            String[] mikroPackDataRows = StringUtils.split(content, '&');


            String comment = mikroPackDataRows[0];
            // Row 2 needs at least two values. They are kept as strings for the Cauchy properties
            // and parsed only to filter tabular rows.
            String[] spectralRange = StringUtils.split(mikroPackDataRows[2],',');
            double minSpectralRange=UtilsLeo.stringToDouble(spectralRange[0]);
            double maxSpectralRange=UtilsLeo.stringToDouble(spectralRange[1]);

            String[] materialModelType = StringUtils.split(mikroPackDataRows[3], ',');


            //Cauchy model material data
            if (!materialModelType[0].equals("0")) {
                // A first value other than "0" in row 3 selects a Cauchy model. The fourth value
                // then picks the variant.
                Properties matProps = new Properties();
                matProps.setProperty("comment", comment);
                matProps.setProperty("min_Wl", spectralRange[0]);
                matProps.setProperty("max_Wl", spectralRange[1]);
                matProps.setProperty("wl_unit", String.valueOf(Wavelength.NM));
                matProps.setProperty("wl_number", "100"); //todo kind of hack
                // "0" means no absorption and only three coefficients are read. Any other value
                // selects CauchyK, which reads six, so row 3 must then hold at least six values.
                if (materialModelType[3].equals("0")) {
                    material = new Cauchy();

                    // Property keys come from the model's own parameter names so that importText
                    // can match them. Parameter indices start at 1.
                    matProps.setProperty(material.getParameter(Cauchy.A, 0).getName(), materialModelType[0]);
                    matProps.setProperty(material.getParameter(Cauchy.B, 0).getName(), materialModelType[1]);
                    matProps.setProperty(material.getParameter(Cauchy.C, 0).getName(), materialModelType[2]);
                    material.importText(matProps);
                    //todo kind of hack
                    ((Cauchy)material).setUnit(Wavelength.MICRON);
                } else {
                    material = new CauchyK();

                    matProps.setProperty(material.getParameter(Cauchy.A, 0).getName(), materialModelType[0]);
                    matProps.setProperty(material.getParameter(Cauchy.B, 0).getName(), materialModelType[1]);
                    matProps.setProperty(material.getParameter(Cauchy.C, 0).getName(), materialModelType[2]);
                    matProps.setProperty(material.getParameter(CauchyK.D, 0).getName(), materialModelType[3]);
                    matProps.setProperty(material.getParameter(CauchyK.E, 0).getName(), materialModelType[4]);
                    matProps.setProperty(material.getParameter(CauchyK.F, 0).getName(), materialModelType[5]);

                    material.importText(matProps);
                    //todo kind of hack
                    ((Cauchy)material).setUnit(Wavelength.MICRON);

                }

            } else { //tabulated material
                // Tabular data starts at row 4. Each row needs a wavelength and two optical
                // constants.
                int cntTabular = mikroPackDataRows.length;
                material = new Tabular();

                for (int i = 4; i < cntTabular; i++) {

                    String[] currString = StringUtils.split(mikroPackDataRows[i], ',');

                    double wavelengthNm = UtilsLeo.stringToDouble(currString[0]);
                    // Rows inside the range from row 2, limits included, are added. Rows below it
                    // are skipped.
                    if (wavelengthNm >= minSpectralRange && wavelengthNm <= maxSpectralRange) {
                        ((Tabular)material).add(new Wavelength(Wavelength.NM,
                                wavelengthNm), new OptCnst(OptCnst.RI_O,
                                UtilsLeo.stringToDouble(currString[1]),
                                UtilsLeo.stringToDouble(currString[2])));
                    } else if (wavelengthNm > maxSpectralRange) {
                        // Stops at the first wavelength above the maximum, which assumes the rows
                        // are in ascending wavelength order.
                        break;
                    }

                }
            }


            if(material!=null)
            {
                // The material is named after the file name, not the comment.
                material.setName(fileName);
                material.setComment(comment);
            }

            return material;
        }
        catch(Exception e)
        {
        	// Any failure, such as a missing row or value or an unparsable number, is logged and
        	// rethrown as FileReadException carrying only the message.
        	log.error("Problem parsing mikropak material file",e);
            throw new FileReadException("Problem parsing mikropak material file", e.getMessage());
        }
    }

    /**
     * Lets a user pick a .dat file and parse it. The parsed material is discarded, so this only
     * shows whether parsing succeeds.
     */
    public static void main(String[] args)
    {
        Handler.instance().configureLog();
        File mikropackFile = Handler.
                                     instance().
                                     getFile(System.getProperty("user.dir"),
                                             "Select MK material file", "dat");
        if (mikropackFile != null)
        {
        	log.info("File is selected");
            MPackMaterialReader mikropackReader = new MPackMaterialReader(
                    mikropackFile);
            log.info("MPackMaterialReader instance is created");
            mikropackReader.parseMaterialFile();
        }
    }
}
