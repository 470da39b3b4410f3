/*
 * Loads image data into an ImagePlusEigen, either from an input stream or through a step-by-step
 * wizard. On the stream path, getImageFromStream reads the whole text and converts it with
 * ImageConverterUtil. It then attaches measurement attributes, taken from a MapInfo when one is
 * given, or from a dialog repeated until the user sets, skips or cancels. On the wizard path, a
 * welcome page comes first, then a file page with a measurement check box, then a
 * measurement-conditions page that the check box adds or removes; beforeNext validates each page
 * and loads the file. The importer's fields image, file, canceled and measurementCheckBox are
 * shared between the outer methods, the inner panels and the listeners.
 */
package lordano.image;

import com.syvotia.swing.ActionVetoException;
import com.syvotia.swing.event.WizardAdapter;
import com.syvotia.swing.event.WizardEvent;

import ij.measure.Calibration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.Wavelength;
import lordano.ui.dialog.MiniProgressPanel;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.TFCWizard;
import lordano.utils.UtilsLeo;
import lordano.utils.WizardPageInt;
import lordano.utils.parse.FileReadException;
import lordano.utils.parse.FileReaderHelper;

/**
 * Holds the result in the image field, so each of getImageFromStream, getImage and the wizard
 * listeners leaves its outcome there for the caller to read.
 */
public class ImageDataImporter implements ImageReaderEigen
{
    /**
     * These three constants are indexes into fileType; imageType picks the label shown in the
     * wizard, and only TEXT_IMAGE makes loadFile parse the chosen file.
     */
    public static final int TEXT_IMAGE = 0;
    public static final int RAW_IMAGE = 1;
    public static final int IMAGE = 2;
    public static final String[] fileType = { "Text Image", "Raw image", "Other Image" };

    private static Category logger = Category.getInstance(ImageDataImporter.class.getName());

    /**
     * Set only by FileSelectionPanel.loadFile after a selection loads without error, and read by
     * getFilePath and by beforeNext.
     */
    private File file;
    private ImagePlusEigen image;
    /**
     * Shared by the welcome text, the file page where it is laid out, and the listener that adds
     * or removes the conditions page.
     */
    private JCheckBox measurementCheckBox;
    /**
     * Becomes true when Cancel is chosen in the conditions dialog or when the wizard fires
     * afterCancel; nothing resets it.
     */
    private boolean canceled;
    private int imageType;
    private String fileName;
    private String directory;
    /**
     * Read to its end by one getImageFromStream call, so a second call on the same importer finds
     * nothing left to read.
     */
    private InputStream inputStream;

    /**
     * Wizard constructor: no stream is set here, so this instance is meant for getImage rather
     * than the stream methods.
     */
    public ImageDataImporter(int type)
    {
        this.imageType = type;
        canceled = false;
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    /**
     * The caller keeps ownership of the stream unless getImageFromFile is used, which closes it.
     */
    public ImageDataImporter(int type, InputStream in, String directory, String fileName)
    {
        imageType = type;
        inputStream = in;
        this.directory = directory;
        this.fileName = fileName;
    }

    /**
     * If opening the file fails, the error is only logged and inputStream, directory and fileName
     * stay unset, so a later read fails inside the stream methods instead of here.
     */
    public ImageDataImporter(int type, File file)
    {
        imageType = type;
        try
        {
            inputStream = new FileInputStream(file);
            // The trailing separator lets a file name be appended to directory directly.
            directory = file.getParent() + File.separator;
            fileName = file.getName();
        } catch (Exception ex)
        {
            logger.error("Problem finding the image file", ex);
        }
    }

    /**
     * Closes the stream once parsing ends, whether or not it succeeds, so this importer reads its
     * stream once. A failure while closing is ignored.
     */
    public ImagePlusEigen getImageFromFile(NFMapInfoImporter.MapInfo mapInfo) throws FileReadException
    {
        ImagePlusEigen image;
        try
        {
            image = getImageFromStream(mapInfo);
        } finally
        {
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            } catch (Exception ex)
            {
                // swallow exception
            }
        }
        return image;
    }

    /**
     * With a null mapInfo this delegates to the interactive overload, so the caller gets a dialog
     * instead of preset values.
     */
    public ImagePlusEigen getImageFromStream(NFMapInfoImporter.MapInfo mapInfo) throws FileReadException
    {
        if (mapInfo == null)
        {
            return getImageFromStream();
        }
        try
        {
            // The whole stream is read into one string before conversion, so memory use grows with
            // the file size.
            String data = FileReaderHelper.readFileToString(new BufferedReader(new InputStreamReader(inputStream)));

            logger.info("Data read successfully");
            image = ImageConverterUtil.convertToImage(data, fileName);
            logger.info("Data parsed successfully");
            // The progress meter is optional; when the review dialog has none, the status updates
            // are skipped.
            MiniProgressPanel meter = ImageReviewDialog.getProgressMeter();
            if (meter != null)
            {
                meter.updateInfo("Parsing completed");
            }
            Calibration calibr = image.getCalibration();
            // MapInfo values are read by position: 0 angle, 1 wavelength, 2 pixel width, 3 pixel
            // height, 4 comment, 5 parameter name, 6 unit; the width and height are strings
            // converted to doubles.
            calibr.pixelWidth = UtilsLeo.stringToDouble((String) mapInfo.getValue(2));
            calibr.pixelHeight = UtilsLeo.stringToDouble((String) mapInfo.getValue(3));
            calibr.setUnit((String) mapInfo.getValue(6));
            image.setCalibration(calibr);
            ImageDataAttributes attr = new ImageDataAttributes();
            attr.setAngle((Angle) mapInfo.getValue(0));
            attr.setWavelength((Wavelength) mapInfo.getValue(1));
            String param = (String) mapInfo.getValue(5);
            attr.setParamName(param);
            attr.setComment((String) mapInfo.getValue(4));
            // The standard deviation depends on the parameter: a name equal to DELTA_LBL in any
            // letter case gives 0.02, PSI_LBL gives 0.01, and any other or blank name leaves SD
            // untouched.
            if (!StringUtils.isBlank(param))
            {
                if (param.equalsIgnoreCase(ElliDerivConstants.DELTA_LBL))
                {
                    attr.setSD(.02d);
                }
                else if (param.equalsIgnoreCase(ElliDerivConstants.PSI_LBL))
                {
                    attr.setSD(.01d);
                }
            }
            image.setAttributes(attr);
            // Marks the image as measurement data, which the dialog overload does only when
            // parameters are actually set.
            image.setDataType(ImagePlusEigen.MEASUREMENT_DATA);
            if (meter != null)
            {
                meter.updateInfo("Calibration set");
            }
        } catch (Exception ex)
        {
            logger.error("Problem reading & parsing the image file", ex);
            // Any failure, including a wrong value type in mapInfo, is logged and rethrown as
            // FileReadException carrying the file name.
            throw new FileReadException("Problem reading file: " + fileName, ex.getMessage());
        }
        return image;
    }

    public ImagePlusEigen getImageFromStream() throws FileReadException
    {

        // With custom option buttons, showOptionDialog returns the index of the pressed button, or
        // CLOSED_OPTION (-1) when the dialog is closed.
        int choice = 0;
        String data = null;
        try
        {
            ImageDataAttributes attr;

            data = FileReaderHelper.readFileToString(new BufferedReader(new InputStreamReader(inputStream)));
            logger.info("Data read successfully");
            image = ImageConverterUtil.convertToImage(data, fileName);
            logger.info("Data parsed successfully");
            MiniProgressPanel meter = ImageReviewDialog.getProgressMeter();
            if (meter != null)
            {
                meter.updateInfo("Parsing completed");
            }
            MeasureConditionsPanel measurePanel = new MeasureConditionsPanel(fileName);
            // Button order fixes the return codes: Set Parameters is 0 (YES_OPTION), Skip is 1 and
            // Cancel is 2.
            String[] buttons = new String[]{"Set Parameters", "Skip", "Cancel"};
            // the dialog is shown again until valid parameters are set, skipped or canceled
            boolean done = false;
            do
            {
                choice = JOptionPane.showOptionDialog(UtilsLeo.getFrame(),
                        measurePanel, "Measurement conditions",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.INFORMATION_MESSAGE,
                        null,
                        buttons,
                        buttons[0]);
                // CANCEL_OPTION and OK_CANCEL_OPTION both equal 2 in JOptionPane, so either test
                // matches the Cancel button at index 2.
                if (choice == JOptionPane.CANCEL_OPTION
                        || choice == JOptionPane.OK_CANCEL_OPTION)
                {
                    // Cancelling discards the parsed image, so the method returns null and
                    // isCanceled reports true.
                    image = null;
                    canceled = true;
                    done = true;
                }
                else if (choice == JOptionPane.YES_OPTION)
                {
                    // When the panel rejects its input, done stays false and the same panel is
                    // shown again with the values already entered.
                    if (measurePanel.performAction())
                    {
                        attr = measurePanel.getAttributes();
                        String param = attr.getParamName();
                        if (!StringUtils.isBlank(param))
                        {
                            if (param.equalsIgnoreCase(ElliDerivConstants.DELTA_LBL))
                            {
                                attr.setSD(.02d);
                            }
                            else if (param.equalsIgnoreCase(ElliDerivConstants.PSI_LBL))
                            {
                                attr.setSD(.01d);
                            }
                        }
                        image.setAttributes(attr);
                        done = true;
                        image.setDataType(ImagePlusEigen.MEASUREMENT_DATA);
                    }
                }
                else
                {
                    // Skip (1) or closing the window (-1) keeps the parsed image without
                    // attributes or the measurement data type.
                    done = true;
                }
            }
            while (!done);
        } catch (Exception ex)
        {
            logger.error("Problem reading & parsing the image file", ex);
            throw new FileReadException("Problem reading file: " + fileName, ex.getMessage());
        }
        return image;
    }

    /**
     * Shows the wizard, hands the wizard back to Handler once showDialog returns, and returns
     * whatever the listeners and loadFile left in image, which may be null.
     */
    public ImagePlusEigen getImage()
    {
        TFCWizard wizard = buildWizard();
        wizard.showDialog("Image data loader");
        Handler.instance().releaseWizard();
        return image;
    };

    /**
     * Depends on file having been set by a successful file page in the wizard.
     */
    public String getFilePath()
    {
        return file.getPath();
    }

    private TFCWizard buildWizard()
    {
        // Pages are appended in order welcome, file, conditions, so the conditions page is always
        // the last one while present.
        TFCWizard wizard = Handler.instance().getWizard();
        wizard.addPage(new WelcomeInfoPanel());
        measurementCheckBox = new JCheckBox("This is measurement data file");
        // The box starts selected, which matches the conditions page being added below from the
        // start.
        measurementCheckBox.setSelected(true);
        FileSelectionPanel s_panel = new FileSelectionPanel(JFileChooser.FILES_ONLY, Constants.getMesDirectory(),
                null, measurementCheckBox);
        wizard.addPage("Select data file", "of the type: " + fileType[imageType], s_panel);
        // The description first shows the literal text "fileName"; beforeNext replaces it with the
        // real name once a file is accepted.
        String[] ss = new String[]{"fileName"};
        MeasureConditionsPanel condPanel = new MeasureConditionsPanel("fileName");
        wizard.addPage("Select measurement condition", MessageFormat.format("for the data file {0}", ss),
                condPanel);
        measurementCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // The header of the last page tells whether the conditions page is present, which
                // keeps the page from being added twice or a different page being removed.
                String msg = wizard.getHeaderAt(wizard.getPageCount() - 1);
                if (measurementCheckBox.isSelected() && (StringUtils.isEmpty(msg) || !msg.equals("Select measurement condition")))
                {
                    wizard.addPage("Select measurement condition", MessageFormat.format("for the data file {0}", ss),
                            condPanel);
                }
                else if (!measurementCheckBox.isSelected() && (!StringUtils.isEmpty(msg) || msg.equals("Select measurement condition")))
                {
                    wizard.removePageAt(wizard.getPageCount() - 1);
                }
            }
        }
        );
        // Vetoing beforeNext keeps the wizard on the current page and shows that page's message
        // until performAction succeeds.
        wizard.addWizardListener(new WizardAdapter()
        {
            public void beforeNext(WizardEvent evt) throws ActionVetoException
            {
                WizardPageInt comp = (WizardPageInt) wizard.getSelectedComponent();
                if (!comp.performAction())
                {
                    wizard.addMessageToCurrent(comp.getMessage());
                    throw new ActionVetoException();
                }
                else
                {
                    wizard.removeCurrentErrorMessage();
                    if (comp instanceof FileSelectionPanel)
                    {
                        // After the file page passes, the conditions page, the last one, is
                        // relabelled with the selected file's name.
                        if (measurementCheckBox.isSelected() && file != null)
                        {
                            condPanel.setFileName(file.getName());
                            String[] ss = new String[]{file.getName()};
                            wizard.setDescriptionAt(wizard.getPageCount() - 1, MessageFormat.format(
                                    "for the data file {0}", ss));
                        }
                    }
                    if (comp instanceof MeasureConditionsPanel)
                    {
                        // Attributes go onto the image only when one was parsed, which loadFile
                        // does only for TEXT_IMAGE files.
                        if (image != null)
                        {
                            image.setAttributes(((MeasureConditionsPanel) comp).getAttributes());
                        }
                    }
                }
            }

            public void afterNext(WizardEvent evt)
            {
                logger.info("After Next event");
            }

            public void afterCancel(WizardEvent evt)
            {
                System.out.println("Cancel was selected");
                canceled = true;
            }
        });
        // The wizard's change listener is enabled only when hasChangeListener reports none, and
        // the first page is selected before and after that step.
        wizard.setSelectedIndex(0);
        if (!wizard.hasChangeListener()) wizard.enableListener();
        wizard.setSelectedIndex(0);
        return wizard;
    }

    /**
     * The first wizard page only shows text; performAction always returns true, so Next is never
     * vetoed here.
     */
    class WelcomeInfoPanel extends JPanel implements WizardPageInt
    {
        private JComboBox cb_parameter;

        WelcomeInfoPanel()
        {
            super(true);
            buildLayout();
        }

        public String getMeasuredParameter()
        {
            return measurementCheckBox.isSelected() ? (String) cb_parameter.getSelectedItem() : null;
        }

        private void buildLayout()
        {
            GridBagLayout gbl = new GridBagLayout();
            BorderLayout brL = new BorderLayout();
            setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            setLayout(brL);
            JLabel info = new JLabel();
            info.setPreferredSize(new Dimension(200, 200));
            // The type name from fileType[imageType] fills the {0} slot in the welcome text.
            info.setText(MessageFormat.format("<html>" +
                    "<b>Welcome to Image Load Wizard for {0}  files</b><br><br>" +

                    "You will be prompted to select a data files or image file <br>In specified format.Imported data files can be later combined with other data for calculation<br>Regular 'intensity' images are used for reference only<br>" +
                    "If you are importing data - please select the check box on the Next screen <br>and you will prompted to enter the type of the Parameter and Measurement conditions" +

                    "</html>", fileType[imageType]));
            add(info);
        }

        public boolean performAction()
        {
            return true;
        }

        public String getMessage()
        {
            return "";
        }
    }

    /**
     * The file page: a file chooser above the shared measurement check box, checked through
     * performAction when Next is pressed.
     */
    class FileSelectionPanel extends JPanel implements WizardPageInt
    {
        private JFileChooser s_fc;
        private JCheckBox chb_meas;
        private String s_dir;
        private String s_ext;
        private String s_message;
        private int s_type;

        /**
         * pType is a JFileChooser selection mode; buildWizard passes FILES_ONLY and a null pExt.
         */
        FileSelectionPanel(int pType, String pDir, String pExt, JCheckBox chb_meas)
        {
            super(true);
            s_message = "";
            s_dir = pDir;
            s_ext = pExt;
            s_type = pType;
            this.chb_meas = chb_meas;
            buildLayout();
        }

        private void buildLayout()
        {
            GridBagLayout gbr1 = new GridBagLayout();
            setLayout(gbr1);
            // The chooser spans two columns and two rows and stretches; the check box is then
            // placed in row 2 with no weight and no fill.
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 2, 2, 1, 1,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5),
                    0, 0);
            s_fc = Handler.instance().createFileChooser(s_dir, s_ext);
            if (s_type == JFileChooser.DIRECTORIES_ONLY)
            {
                // In directory mode the chooser starts on a sub-entry named Nanofilm inside s_dir.
                s_fc.setSelectedFile(new File(s_dir, "Nanofilm"));
            }
            gbr1.setConstraints(s_fc, gbc);
            add(s_fc);
            chb_meas.setPreferredSize(new Dimension(120, 15));
            chb_meas.setMaximumSize(new Dimension(120, 15));
            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.gridheight = 1;
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.insets = new Insets(2, 10, 2, 10);
            gbc.fill = GridBagConstraints.NONE;
            gbr1.setConstraints(chb_meas, gbc);
            add(chb_meas);
        }

        public boolean performAction()
        {
            boolean bResult = false;
            File currFile = s_fc.getSelectedFile();
            s_message = "";
            // Because && binds tighter than ||, a non-null selection passes when it is a regular
            // file in FILES_ONLY mode or anything in DIRECTORIES_ONLY mode; for example, a
            // directory in FILES_ONLY mode fails and gets the "select file" message.
            if (currFile != null && (currFile.isFile() && s_type == JFileChooser.FILES_ONLY || s_type == JFileChooser.DIRECTORIES_ONLY))
            {
                bResult = loadFile(currFile);

            }
            else
            {
                if (currFile == null)
                {
                    s_message = "Location is not selected";
                }
                else
                {
                    if (s_type == JFileChooser.FILES_ONLY)
                    {
                        s_message = "Please select file - not directory";
                    }
                }
            }
            return bResult;
        }

        /**
         * Returns false with s_message set when reading or parsing throws; file is assigned only
         * at the end, so a failure leaves the previous value.
         */
        private boolean loadFile(File currFile)
        {
            boolean bRet = true;
            try
            {
                if (imageType == TEXT_IMAGE)
                {
                    String data = FileReaderHelper.readFileToString(currFile);
                    logger.info("Data read successfully");
                    image = ImageConverterUtil.convertToImage(data, currFile.getName());
                    logger.info("Data parsed successfully");
                }
                String parentDir = currFile.getParent();
                // Stores the parent directory in the current cache under DIRECTORY and MES_DIR.
                CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY, Cache.MES_DIR, parentDir);
                file = currFile;
            } catch (Exception ex)
            {
                logger.error("Problem loading file", ex);
                // This text reaches the user through getMessage, which beforeNext shows when it
                // vetoes the step.
                s_message = "Problem loading file: " + ex.getLocalizedMessage();
                bRet = false;
            }
            return bRet;
        }

        public String getMessage()
        {
            return s_message;
        }

        public boolean isMeasurement()
        {
            return chb_meas.isSelected();
        }
    }
}
