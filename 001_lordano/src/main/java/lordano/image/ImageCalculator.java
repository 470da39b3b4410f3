/*
 * Combines two loaded images pixel by pixel using ImageJ Blitter modes. run shows a Swing dialog
 * (SelectionPanel) whose listeners write the operator index and option flags into this object's
 * fields. When the user confirms, processImages checks that the stacks are compatible, and
 * calculate blends image2 into image1. The blend happens either in place, with an ImageJ undo
 * snapshot, or into a new processor shown in its own panel. The dialog and the calculation share
 * state only through these fields, so the dialog must finish before processImages reads them.
 */
package lordano.image;

import ij.IJ;
import ij.ImagePlus;
import ij.Undo;
import ij.measure.Calibration;
import ij.plugin.filter.PlugInFilter;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Category;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class ImageCalculator implements Runnable {
    /**
     * The position of each name here equals operatorIndex and the case numbers in getCopyMode, so
     * the three must stay in the same order. The selected name also appears in the result title.
     */
    public static final String[] operators = new String[]{"Add", "Subtract", "Multiply", "Divide", "AND", "OR", "XOR", "Min", "Max", "Average", "Difference", "Copy"};

    private static Category logger = Category.getInstance("lordano.image.ImageCalculator");

    /**
     * Set by the "Results 32 bit" checkbox, or forced on by processImages when either image has
     * signed 16-bit calibration. When true it also forces createResult.
     */
    private boolean convertToFloat;

    /**
     * Holds -1 until the operator combo's listener runs; getCopyMode maps any value outside 0..11
     * to COPY.
     */
    private int operatorIndex;

    private boolean createResult;

    private boolean interactive;

    /**
     * When true, the second combo lists only images of the same type as the first selection.
     */
    private boolean matchingType;

    SelectionPanel selectionPanel;

    public ImageCalculator() {
        this.operatorIndex = -1;
    }

    /**
     * Returns true only for the "Select" button, whose index 0 equals OK_OPTION. "Cancel" returns
     * 1 and closing the dialog returns CLOSED_OPTION (-1), so both give false.
     */
    boolean showSelectionDialog() {
        boolean selected = true;
        this.selectionPanel = new SelectionPanel();
        String[] options = new String[]{"Select", "Cancel"};
        int choice = JOptionPane.showOptionDialog(UtilsLeo.getFrame(), this.selectionPanel, "Select Images", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);
        if (choice != JOptionPane.OK_OPTION) {
            selected = false;
        }

        return selected;
    }

    public void run() {
        if (this.showSelectionDialog()) {
            // Names are resolved through ImageReviewCntl; an empty combo gives null and triggers
            // the warning below.
            ImagePlus image1 = this.selectionPanel.getSelectedImage(1);
            ImagePlus image2 = this.selectionPanel.getSelectedImage(2);
            if (image1 == null || image2 == null) {
                String[] messages = new String[]{"No images were selected", "Operation is cancelled - please try again"};
                Handler.instance().popMessage(messages, "No images selected", "warning");
                return;
            }

            // Failures are logged and shown to the user instead of propagating out of run.
            try {
                this.processImages(image1, image2, false);
            } catch (Exception e) {
                logger.error("Problem during image calculation", e);
                String[] messages = new String[2];
                messages[0] = "A problem occured during this calculation operation";
                messages[1] = "Please check the log for details";
                Handler.instance().popMessage(messages, "Image math problem", "error");
            }
        }

    }

    private void processImages(ImagePlus image1, ImagePlus image2, boolean fromMacro) {
        // Signed 16-bit data is forced to float so calibrated negative values can be represented.
        if (image1.getCalibration().isSigned16Bit() || image2.getCalibration().isSigned16Bit()) {
            this.convertToFloat = true;
        }

        // A float result cannot be written into the original processor type, so converting also
        // forces a new result image.
        if (this.convertToFloat) {
            this.createResult = true;
        }

        int stackSize1 = image1.getStackSize();
        int stackSize2 = image2.getStackSize();
        // For example, stacks of 5 and 3 slices are rejected, while 5 against 1 or 5 against 5 go
        // ahead.
        if (stackSize1 > 1 && stackSize2 > 1 && stackSize1 != stackSize2) {
            String[] messages = new String[]{"Image Calculator: Incompatible images", "Both stacks should have the same number of slices"};
            Handler.instance().popMessage(messages, "Incompatible images", "warning");
        } else {
            // True only when image1 is a stack and image2 is either a single image or a stack of
            // the same depth.
            boolean processStack = stackSize1 > 1 && (stackSize2 == 1 || stackSize1 == stackSize2);
            if (fromMacro) {
                if (!this.interactive || !processStack) {
                    this.calculate(image1, image2);
                }

            } else {
                if (processStack) {
                    // IJ.setupDialog asks whether to process every slice. DONE means cancelled;
                    // any answer other than DOES_STACKS calculates only the current slice.
                    int flags = IJ.setupDialog(image1, 0);
                    if (flags != PlugInFilter.DONE) {
                        if (flags != PlugInFilter.DOES_STACKS) {
                            this.calculate(image1, image2);
                        } else {
                            // whole-stack processing was requested; no per-slice calculation is done
                            processStack = true;
                        }
                    }
                } else {
                    this.calculate(image1, image2);
                }

            }
        }
    }

    private void calculate(ImagePlus image1, ImagePlus image2) {
        // processor1 becomes either a new result processor or image1's live processor, and the
        // Blitter mode comes from the chosen operator.
        int mode = this.getCopyMode();
        ImageProcessor processor1 = image1.getProcessor();
        ImageProcessor processor2 = image2.getProcessor();
        Calibration calibration1 = image1.getCalibration();
        Calibration calibration2 = image2.getCalibration();
        if (this.createResult) {
            processor1 = this.createResultProcessor(processor1, processor2, calibration1);
        } else {
            ImageReviewCntl.instance().setCurerentImage((ImagePlusEigen) image1);
            // The snapshot and Undo.setup let ImageJ's Undo bring back image1's pixels from before
            // the calculation.
            processor1.snapshot();
            Undo.setup(Undo.FILTER, image1);
        }

        if (this.convertToFloat) {
            // The calibration table is applied before conversion so the float pixels carry
            // calibrated values rather than raw ones.
            processor2.setCalibrationTable(calibration2.getCTable());
            processor2 = processor2.convertToFloat();
        }

        try {
            // image2 is blended in at the origin. An IllegalArgumentException from the Blitter is
            // reported, and the method returns without updating the display.
            processor1.copyBits(processor2, 0, 0, mode);
        } catch (IllegalArgumentException e) {
            logger.error("Problem processing images: " + image1.getTitle(), e);
            String[] messages = new String[2];
            messages[0] = "Problem processing images";
            messages[1] = image1.getTitle() + " : " + e.getMessage();
            Handler.instance().popMessage(messages, "Image processing problem", "warning");
            return;
        }

        // Byte images keep their display range; other types get min/max recomputed to fit the new
        // values.
        if (!(processor1 instanceof ByteProcessor)) {
            processor1.resetMinAndMax();
        }

        if (this.createResult) {
            // The new image comes from image1, and its title joins image1's short title with the
            // operator. For example, "cells.tif" with Add becomes "cells[Add-proc]".
            ImagePlus result = ((ImagePlusEigen) image1).createImagePlusEigen();
            result.setProcessor("", processor1);
            result.setCalibration(calibration1);
            result.setTitle(image1.getShortTitle() + "[" + operators[this.operatorIndex] + "-proc]");
            ImagePanel resultPanel = ((ImagePlusEigen) result).getImagePanel();
            ImageReviewCntl.instance().addGenericImagePanel(resultPanel, "Processed_" + image1.getShortTitle(), "");
            result.updateAndDraw();
            ((ImagePlusEigen) result).setDataType(ImagePlusEigen.PROCESSED_DATA);
        } else {
            image1.updateAndDraw();
            ((ImagePlusEigen) image1).setDataType(ImagePlusEigen.PROCESSED_DATA);
        }

    }

    /**
     * The result is as large as the overlap of both images. For example, 512x400 and 300x600 give
     * 300x400, and image1 is inserted at the origin, cropped to that size. When converting, both
     * are made float so the insert sees matching types.
     */
    private ImageProcessor createResultProcessor(ImageProcessor processor1, ImageProcessor processor2, Calibration calibration) {
        int width = Math.min(processor1.getWidth(), processor2.getWidth());
        int height = Math.min(processor1.getHeight(), processor2.getHeight());
        ImageProcessor result = processor1.createProcessor(width, height);
        if (this.convertToFloat) {
            processor1.setCalibrationTable(calibration.getCTable());
            processor1 = processor1.convertToFloat();
            result = result.convertToFloat();
        }

        result.insert(processor1, 0, 0);
        return result;
    }

    // maps the selected operator to an ij.process.Blitter transfer mode
    private int getCopyMode() {
        int mode;
        switch (this.operatorIndex) {
            case 0:
                mode = Blitter.ADD;
                break;
            case 1:
                mode = Blitter.SUBTRACT;
                break;
            case 2:
                mode = Blitter.MULTIPLY;
                break;
            case 3:
                mode = Blitter.DIVIDE;
                break;
            case 4:
                mode = Blitter.AND;
                break;
            case 5:
                mode = Blitter.OR;
                break;
            case 6:
                mode = Blitter.XOR;
                break;
            case 7:
                mode = Blitter.MIN;
                break;
            case 8:
                mode = Blitter.MAX;
                break;
            case 9:
                mode = Blitter.AVERAGE;
                break;
            case 10:
                mode = Blitter.DIFFERENCE;
                break;
            case 11:
                mode = Blitter.COPY;
                break;
            // Any index outside 0..11, including the initial -1, falls back to COPY.
            default:
                mode = Blitter.COPY;
        }

        return mode;
    }

    /**
     * Dialog body. Its combos list image names from ImageReviewCntl, and its listeners write the
     * operator and options straight into the enclosing calculator's fields.
     */
    class SelectionPanel extends JPanel {
        private JComboBox cb_image1;

        private JComboBox cb_image2;

        SelectionPanel() {
            super(true);
            this.buildLayout();
        }

        /**
         * Index 1 reads the first combo and index 2 the second. A null selection returns null
         * without a lookup.
         */
        public ImagePlus getSelectedImage(int index) {
            ImagePlusEigen image = null;
            String name = "";
            if (index == 1) {
                name = (String) this.cb_image1.getSelectedItem();
            } else if (index == 2) {
                name = (String) this.cb_image2.getSelectedItem();
            }

            if (name != null) {
                image = ImageReviewCntl.instance().getImage(name);
            }

            return image;
        }

        private void buildLayout() {
            this.setBorder(Constants.getBorder(2, ""));
            GridBagLayout layout = new GridBagLayout();
            this.setLayout(layout);
            GridBagConstraints constraints = new GridBagConstraints();
            // The intro label spans three columns and two rows at the top. Below it, column 0
            // holds captions, column 1 the combos and column 2 the type labels, in rows 2 to 4.
            constraints.gridheight = 2;
            constraints.gridwidth = 3;
            constraints.anchor = GridBagConstraints.CENTER;
            constraints.fill = GridBagConstraints.NONE;
            constraints.insets = new Insets(5, 5, 5, 5);
            constraints.gridx = 0;
            constraints.gridy = 0;
            String[] introLines = new String[]{"Please select the images to process", "Note. Some operations e.g. 'OR' are available only for 8 bit images"};
            JLabel introLabel = new JLabel(Handler.instance().assembleHtml(introLines));
            layout.setConstraints(introLabel, constraints);
            this.add(introLabel);
            constraints.gridheight = 1;
            constraints.gridwidth = 1;
            constraints.gridx = 0;
            constraints.gridy = 2;
            JLabel image1Label = new JLabel("Image 1: ");
            layout.setConstraints(image1Label, constraints);
            this.add(image1Label);
            constraints.gridx = 0;
            constraints.gridy = 3;
            JLabel image2Label = new JLabel("Image 2: ");
            layout.setConstraints(image2Label, constraints);
            this.add(image2Label);
            constraints.gridx = 2;
            constraints.gridy = 2;
            final JLabel image1TypeLabel = new JLabel("         ");
            // A fixed preferred size keeps the layout from shifting when the type text changes
            // length.
            image1TypeLabel.setPreferredSize(new Dimension(120, 25));
            layout.setConstraints(image1TypeLabel, constraints);
            this.add(image1TypeLabel);
            constraints.gridx = 2;
            constraints.gridy = 3;
            final JLabel image2TypeLabel = new JLabel("         ");
            image2TypeLabel.setPreferredSize(new Dimension(120, 25));
            layout.setConstraints(image2TypeLabel, constraints);
            this.add(image2TypeLabel);
            constraints.gridx = 0;
            constraints.gridy = 4;
            JLabel operationLabel = new JLabel("Operation: ");
            layout.setConstraints(operationLabel, constraints);
            this.add(operationLabel);
            constraints.gridx = 1;
            constraints.gridy = 2;
            String[] comboText = new String[]{"Select the first image"};
            this.cb_image1 = Handler.instance().createComboBox(200, 25, comboText);
            // With no images loaded the name list is null, and both combos start empty.
            String[] imageNames = ImageReviewCntl.instance().getAllImageNames();
            if (imageNames == null) {
                imageNames = new String[0];
            }
            DefaultComboBoxModel image1Model = new DefaultComboBoxModel(imageNames);
            this.cb_image1.setModel(image1Model);
            this.cb_image1.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    String selectedName = (String) cb_image1.getSelectedItem();
                    // A negative type leaves the label as it was.
                    int imageType = ImageReviewCntl.instance().getImageType(selectedName);
                    if (imageType >= 0) {
                        image1TypeLabel.setText(ImageReviewCntl.IMAGE_TYPES[imageType]);
                    }

                }
            });
            layout.setConstraints(this.cb_image1, constraints);
            this.add(this.cb_image1);
            constraints.gridx = 1;
            constraints.gridy = 3;
            comboText[0] = "Select the second image";
            this.cb_image2 = Handler.instance().createComboBox(200, 25, comboText);
            // Both combos are built from the same name array but get separate models, so their
            // selections are independent.
            DefaultComboBoxModel image2Model = new DefaultComboBoxModel(imageNames);
            this.cb_image2.setModel(image2Model);
            this.cb_image2.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    String selectedName = (String) cb_image2.getSelectedItem();
                    int imageType = ImageReviewCntl.instance().getImageType(selectedName);
                    if (imageType >= 0) {
                        image2TypeLabel.setText(ImageReviewCntl.IMAGE_TYPES[imageType]);
                    }

                }
            });
            layout.setConstraints(this.cb_image2, constraints);
            this.add(this.cb_image2);
            constraints.gridx = 1;
            constraints.gridy = 4;
            comboText[0] = "Select Operation";
            final JComboBox cb_operator = Handler.instance().createComboBox(120, 25, comboText);
            cb_operator.setModel(new DefaultComboBoxModel(ImageCalculator.operators));
            cb_operator.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    ImageCalculator.this.operatorIndex = cb_operator.getSelectedIndex();
                }
            });
            layout.setConstraints(cb_operator, constraints);
            this.add(cb_operator);
            JPanel optionsPanel = new JPanel();
            optionsPanel.setLayout(new GridLayout(3, 1, 5, 5));
            final JCheckBox chbxMatchingTypes = new JCheckBox("Show Image2 of the matching type");
            chbxMatchingTypes.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    ImageCalculator.this.matchingType = chbxMatchingTypes.isSelected();
                    DefaultComboBoxModel model = (DefaultComboBoxModel) cb_image2.getModel();
                    String[] names = null;
                    // When checked and image1 is selected, the list is replaced by names of the
                    // same type. When checked with nothing selected, names stays null and the list
                    // is left unchanged. Unchecking restores all names.
                    if (ImageCalculator.this.matchingType && cb_image1.getSelectedIndex() != -1) {
                        String selectedName = (String) cb_image1.getSelectedItem();
                        int imageType = ImageReviewCntl.instance().getImageType(selectedName);
                        names = ImageReviewCntl.instance().getImageNames(imageType);
                    } else if (!ImageCalculator.this.matchingType) {
                        names = ImageReviewCntl.instance().getAllImageNames();
                    }

                    if (names != null) {
                        model.removeAllElements();

                        for (int i = 0; i < names.length; ++i) {
                            model.addElement(names[i]);
                        }

                        cb_image2.setSelectedIndex(0);
                    }
                }
            });
            optionsPanel.add(chbxMatchingTypes);
            final JCheckBox chbxCreateResult = new JCheckBox("Results in new Tab");
            chbxCreateResult.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // processImages may still switch this on when float conversion is in effect.
                    ImageCalculator.this.createResult = chbxCreateResult.isSelected();
                }
            });
            optionsPanel.add(chbxCreateResult);
            final JCheckBox chbxConvertToFloat = new JCheckBox("Results 32 bit ");
            chbxConvertToFloat.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    ImageCalculator.this.convertToFloat = chbxConvertToFloat.isSelected();
                }
            });
            optionsPanel.add(chbxConvertToFloat);
            constraints.gridheight = 3;
            constraints.gridwidth = 3;
            constraints.gridx = 0;
            constraints.gridy = 5;
            layout.setConstraints(optionsPanel, constraints);
            this.add(optionsPanel);
            // The first entries are preselected only when both lists have items. With no images
            // loaded both stay unselected, and run then reports that nothing was selected.
            if (this.cb_image1.getItemCount() > 0 && this.cb_image2.getItemCount() > 0) {
                this.cb_image1.setSelectedIndex(0);
                this.cb_image2.setSelectedIndex(0);
            }
            // The operator defaults to the first entry, "Add".
            cb_operator.setSelectedIndex(0);
        }
    }
}
