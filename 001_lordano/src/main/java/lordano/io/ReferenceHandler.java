package lordano.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.TableSearch;

/**
 * Class that helps bringing and saving bunches of reference data. I should cope
 * with two types - 0- reading and 1-writing. In the first case I have a point that
 * I search for among the points saved in the file.
 * It brings up a requested value, not a "grid" of values.
 */
public class ReferenceHandler {
    //static fields
    private static org.apache.log4j.Category logger = org.apache.log4j.Category.getInstance(ReferenceHandler.class.getName());
    /**
     * Any type other than LOADER behaves as a saver.
     */
    public final static int LOADER = 0;
    public final static int SAVER = 1;
    //fields
    private int type;
    private java.io.File file;
    //data
    private ArrayList points;
    //TableSearch
    private TableSearch tableSearch;

    /**
     * Creates a new instance of ReferenceHandler
     */
    public ReferenceHandler(int type, java.io.File file) throws LordaNoException {
        this.type = type;
        this.file = file;
        // A loader reads the file here and throws if that fails; a saver starts with an empty
        // list.
        if (this.type == LOADER) {
            if (!loadData())
                throw new LordaNoException("ReferenceHandler loader", "Problem loading reference data",
                        "Please check log file for more information");
        } else {
            points = new ArrayList();
            }
    }

    public File getFile() {
        return this.file;
    }
    public int getType() {
        return this.type;
    }

    private boolean loadData() {
        boolean result = true;
        // A missing file pops a warning and skips reading.
        if (!file.exists()) {
            Handler.instance().popMessage(new String[]{"Unable to load", "No calibration file found", null},
                "No File found", "warning");
                result = false;
        }
        if (result) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(fis);
                // The file must hold a serialized ArrayList. A ClassCastException is not caught
                // here and propagates out of the constructor.
                points = (ArrayList)ois.readObject();
                ois.close();
                fis.close();
            } catch (FileNotFoundException e) {
                logger.error("Calibration file is not found- cannot load", e);
                result = false;
            } catch (IOException io) {
                logger.error("Problem loading calibration", io);
                result = false;
            } catch (ClassNotFoundException cne) {
                logger.error("Class loading problem- this should never happen", cne);
                result = false;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
        return result;
    }

    public void addPoint(MeasurementPtInf val) {
        points.add(val);
    }

    /**
     * Method to write a file with the Reference data. If the file
     * already exists it is renamed first, the new one is created
     * and the renamed one is removed afterwards.
     */
    public boolean saveData() {
        boolean result = true;
        FileOutputStream fos = null;
        try {
            //move an existing file out of the way first
            File origTmp = null;
            // For example, "ref.dat" is renamed to "ref.dat_tmp". The temp file is deleted only
            // after the new file has been written, so if writing fails the old data stays under
            // the "_tmp" name.
            if (file.exists()) {
                String filePath = file.getPath();
                origTmp = new File(file.getPath() + "_tmp");
                file.renameTo(origTmp);
                file = new File(filePath);
            }
            fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(points);
            oos.close();
            fos.close();
            if (origTmp != null) {
                origTmp.delete();
            }
        } catch (FileNotFoundException e) {
            logger.error("Specified file - cannot be created", e);
            result = false;
        } catch (IOException io) {
            logger.error("Problem saving results file", io);
            result = false;
        } catch (Throwable t) {
            logger.error("Unknown problem saving results data", t);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {
                }
            }
        }
        return result;
    }

    /**
     * Interpolates the calculated parameters of the found point
     * linearly in x between its neighbours.
     */
    private Parameter[] interpolateParameters(int ptNo, MeasurementPtInf pt, int channel) {
        // The search index is clamped into [0, size-1], so -1 becomes 0 and size becomes size-1.
        int leftPos = ptNo;
        if (leftPos < 0)
            leftPos = 0;
        else if (leftPos > points.size() - 1)
            leftPos = points.size() - 1;
        MeasurementPtInf foundPt = (MeasurementPtInf)points.get(leftPos);
        Parameter interpolated[] = null;
        // An exact match, or a point at either end of the list, is used as it is, without
        // interpolation.
        if (foundPt.equals(pt) || leftPos == 0 || leftPos == points.size() - 1) {
            interpolated = foundPt.getCalcParameters();
        } else {
            int currX = foundPt.getX();
            MeasurementPtInf p1 = (MeasurementPtInf)points.get(leftPos - 1);
            MeasurementPtInf p2 = (MeasurementPtInf)points.get(leftPos + 1);
            int lefX = p1.getX();
            int rightX = p2.getX();
            // The position used is the found point's x, not the requested one. For example, lefX
            // 10, currX 20 and rightX 40 give 1/3, so values 1.0 and 4.0 at the neighbours
            // interpolate to 2.0.
            double interCoeff = (double) (currX - lefX) / (rightX - lefX);
            Parameter p[] = p1.getCalcParameters();
            Parameter p11[] = p2.getCalcParameters();
            //create the new set
            interpolated = new Parameter[p.length];
            // Both neighbours must list the same parameters in the same order, because p11 is
            // indexed by the same i.
            for (int i = 0; i < p.length; i++) {
                double val1 = p[i].getValue();
                double val2 = p[i].getValue2();
                double interVal1 = val1 + interCoeff * (p11[i].getValue() - val1);
                double interVal2 = val2 + interCoeff * (p11[i].getValue2() - val2);
                interpolated[i] = new Parameter(p[i].getName());
                interpolated[i].copyFrom(p[i]);
                interpolated[i].setValue(interVal1);
                interpolated[i].setValue2(interVal2);
                // The correction coefficient is taken from the left neighbour only.
                interpolated[i].setCorrectionCoeff(p[i].getCorrectionCoeff());
            }
        }
        return interpolated;
    }
    /**
     * Updates the film stack parameters with the reference values
     * found for the given point.
     */
    public void updateFilmstack(FilmStack fs, int x, int y, int channel) {
        // The search table is built on the first call and reused by later calls.
        if (tableSearch == null)
            tableSearch = new TableSearch(points);
        MeasurementPt pt = new MeasurementPt(x, y);
        int found = tableSearch.search(pt);
        Parameter[] parArray = interpolateParameters(found, pt, channel);
        for (int i = 0; i < parArray.length; i++) {
            // Every interpolated parameter name must exist in fs.
            Parameter existing = fs.getParameterByName(parArray[i].getName(), true);
            //store the corrected values and reset the correction coefficient
            existing.setValue(parArray[i].getCorrectedValue());
            existing.setValue2(parArray[i].getCorrectedValue2());
            existing.setCorrectionCoeff(1);
        }
    }
}
