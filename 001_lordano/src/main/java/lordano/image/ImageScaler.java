/*
 * Scales an ImageJ image by user-chosen X and Y factors, either into a new tab or in place. run
 * shows a dialog that checks both factors lie in [0.05, 25] and stores them with a title and a
 * background value; it returns early on cancel or when both factors are 1. The interpolation and
 * new-tab choices are static, so they carry over to later scalers, while processEntireStack
 * belongs to each instance. A stack scaled as a whole into a new tab goes slice by slice through
 * scaleStack. Every other case goes to scaleSingle, which either creates a new image or replaces
 * the current processor, recording the step in the action history first.
 */
package lordano.image;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.ImageProcessor;
import ij.process.StackProcessor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class ImageScaler implements Runnable {
  private static Category logger = Category.getInstance(ImageScaler.class.getName());
  /**
   * Shared by every ImageScaler and set from the dialog's checkbox, so the last choice becomes the
   * default in the next dialog.
   */
  private static boolean  interpolate = true;
  private static boolean  openInNewTab = true;
  private  ImagePlus imagePlus;
  private double xScale;
  private double yScale;
  /**
   * Offered in the dialog only for stacks; starts false for each new scaler.
   */
  private boolean processEntireStack;
  private double backgroundValue;//we need to asks what value should we fill the background with
  /**
   * Name for the new image; when left blank it becomes the short title plus "_scaled".
   */
  private String title;

  /**
   * The factors start at 1.0 and are set only by askScaleFactors during run.
   */
  public ImageScaler(ImagePlus imagePlus) {
    this.xScale = 1.0;
    this.yScale = 1.0;
    this.imagePlus = imagePlus;
  }//constructor

  /**
   * Shows the dialog, then scales. An Exception or OutOfMemoryError is logged and shown as a
   * warning rather than thrown on to the caller.
   */
  public void run(){
    ImageProcessor ip = imagePlus.getProcessor();
    //pop up dialog with scaling parameters
    if(!askScaleFactors(ip)){
        return;
    }

    ip.setInterpolate(interpolate);
    ip.setBackgroundValue(backgroundValue);

    try{
    // Whole-stack scaling into a new tab needs all three conditions; scaling a stack in place is
    // handled by scaleSingle.
    if (openInNewTab && imagePlus.getStackSize() > 1 && processEntireStack)
      scaleStack(imagePlus, ip);
    else
      scaleSingle(ip);
    } catch (Exception e){
      logger.error("Problem scaling", e);
      String[] str = {"There was a problem during scaling",
                      "Please see log for details",
                      "Operation aborted"};
      Handler.instance().popMessage(str, "Problem scaling", "warning");
    } catch (OutOfMemoryError e){
          logger.error("Out of memory problem", e);
          String[] str = {"There was a memory problem during scaling",
                          "Please increase the amount of available memory",
                          "Help/Configure Launcher from the main menu",
                          "Operation aborted"};
          Handler.instance().popMessage(str, "Out of memory problem", "warning");
    }
  }//end run

  /**
   * Crops every slice to the ROI when the ROI is smaller than the image, then resizes it; e.g. a
   * 200x100 ROI at factors 1.5 and 0.5 gives 300x50 slices.
   */
  void scaleStack(ImagePlus imagePlus, ImageProcessor ip){
    Rectangle r = ip.getRoi();
    boolean crop = r.width != imagePlus.getWidth() || r.height != imagePlus.getHeight();
    int newWidth = (int)(r.width*xScale);
    int newHeight = (int)(r.height*yScale);


    int stackSize = imagePlus.getStackSize();
    ImageStack sourceStack = imagePlus.getStack();
    ImageStack scaledStack = new ImageStack(newWidth, newHeight);
    for (int i=1; i<=stackSize; i++) {
      ip = sourceStack.getProcessor(i);
      String label = sourceStack.getSliceLabel(i);
      if (crop) {
        ip.setRoi(r);
        ip = ip.crop();
      }
      ip.setInterpolate(interpolate);
      ip = ip.resize(newWidth, newHeight);
      //in case one of the slices fails
      if (ip != null)
        scaledStack.addSlice(label, ip);
    }
    // The source must be an ImagePlusEigen; otherwise the cast throws and run reports the failure.
    ImagePlusEigen imagePlusEigen = (ImagePlusEigen)imagePlus;
    ImagePlus impEigen = imagePlusEigen.createImagePlusEigen();
    impEigen.setStack(title, scaledStack);
    Calibration cal = impEigen.getCalibration();
    // A pixel's physical size shrinks as the image grows: 0.2 units per pixel scaled by 2 becomes
    // 0.1. Uncalibrated images are left unchanged.
    if (cal.scaled()) {
      cal.pixelWidth *= 1/xScale;
      cal.pixelHeight *= 1/yScale;
    }
    ImagePanel imPanel = ((ImagePlusEigen)impEigen).getImagePanel();
    // The new image gets its own panel under the chosen title, then is drawn and marked as
    // processed data.
    ImageReviewCntl.instance().addGenericImagePanel(imPanel, title, "");
    impEigen.updateAndDraw();
    ((ImagePlusEigen)impEigen).setDataType(ImagePlusEigen.PROCESSED_DATA);
  }//end scaleStack

  /**
   * With openInNewTab, the ROI rectangle sets the output size and the result goes to a new panel;
   * without it, the image itself is changed.
   */
  void scaleSingle(ImageProcessor ip){
    if(openInNewTab){
      //create new imp
       Rectangle roiRect = ip.getRoi();
       // The ROI dimensions times the factors give the output size, e.g. a 300x200 ROI at 0.5
       // gives 150x100.
       int newWidth =  (int)(xScale*roiRect.width);
       int newHeight = (int)(yScale*roiRect.height);
       ImagePlusEigen imagePlusEigen = (ImagePlusEigen)imagePlus;
       ImagePlus impEigen = imagePlusEigen.createImagePlusEigen();
       impEigen.setProcessor(title, ip.resize(newWidth, newHeight));
       Calibration cal = impEigen.getCalibration();
       if (cal.scaled()) {
         cal.pixelWidth *= 1/xScale;
         cal.pixelHeight *= 1/yScale;
       }
       ImagePanel imPanel = ((ImagePlusEigen)impEigen).getImagePanel();
       ImageReviewCntl.instance().addGenericImagePanel(imPanel, title, "");
       impEigen.updateAndDraw();
       ((ImagePlusEigen)impEigen).setDataType(ImagePlusEigen.PROCESSED_DATA);

       //in case the roi persist at original imagePlus
       imagePlus.trimProcessor();
       //also we need to update images from roi if it is present
       impEigen.trimProcessor();

    }else{
        // The action is recorded before the pixels change, under the image's current title.
        ImageActionsHistory.instance().addAction(imagePlus, imagePlus.getTitle(), ImageActionsHistory.FILTER);
        // A single image, or a stack where only the current slice was chosen, gets a new processor
        // sized from the full image dimensions rather than from the ROI.
        if (!processEntireStack || imagePlus.getStackSize() <= 1){
          ImageProcessor nip = ip.resize((int)(xScale*imagePlus.getWidth()), (int)(yScale*imagePlus.getHeight()));
          imagePlus.setProcessor(null, nip);
          ip.setBackgroundValue(backgroundValue);
        }else{
          // The whole stack is scaled through ImageJ's StackProcessor, using the chosen background
          // value.
          StackProcessor sp = new StackProcessor(imagePlus.getStack(), ip);
          sp.scale(xScale, yScale, backgroundValue);
        }
      // The ROI is removed, then the window, the review view and the data type are refreshed.
      imagePlus.killRoi();
      ImagePlusEigen impEigen = (ImagePlusEigen)imagePlus;
      impEigen.updateAndRepaintWindow();
      ImageReviewCntl.instance().refreshImage();
      impEigen.setDataType(ImagePlusEigen.PROCESSED_DATA);
    }
  }//end scaleSingle

  /**
   * Builds the form and repeats the dialog until both factors are valid or the user cancels. It
   * then fills xScale, yScale, title and backgroundValue, and returns false when there is nothing
   * to scale.
   */
  private boolean askScaleFactors(ImageProcessor processor){
      boolean letUserHaveALook = true;
      int bitDepth = imagePlus.getBitDepth();
      int n = imagePlus.getStackSize();
      boolean isStack = n>1;

      JPanel firstPanel             = new JPanel();
      GridBagLayout gridbag         = new GridBagLayout();
      GridBagConstraints constraint = new GridBagConstraints();
      JLabel label;

      // The explanation label spans two columns and two rows; the rows after it use single cells.
      constraint.gridheight = 2;
      constraint.gridwidth  = 2;
      constraint.gridx = 0;
      constraint.gridy = 0;
      constraint.fill = GridBagConstraints.NONE;
      constraint.anchor = GridBagConstraints.CENTER;
      constraint.insets = new Insets(5, 5, 5, 5);
      firstPanel.setLayout(gridbag);

      String[] str = {"Please input scale factors for X and Y directions",
                        "Scale factors should in [0.05, 25] range",
                        "If selected image has ROI and new Window options is selected-",
                        "Scaling will apply to only ROI and it will be displayed in the new Tab"
                      };
      String txt = Handler.instance().assembleHtml(str);
      label = new JLabel(txt);
      gridbag.setConstraints(label, constraint);
      firstPanel.add(label);
      constraint.gridheight = 1;
      constraint.gridwidth = 1;

      //X scale
      constraint.gridx = 0;
      constraint.gridy = 2;
      label = new JLabel("X scale: ");
      gridbag.setConstraints(label, constraint);
      firstPanel.add(label);
      //Y scale
      constraint.gridy = 3;
      label = new JLabel("Y scale: ");
      gridbag.setConstraints(label, constraint);
      firstPanel.add(label);

      //text for the X scale
      constraint.gridx = 1;
      constraint.gridy = 2;
      str = new String[]{"X direction scale"};
      JTextField xTextField = Handler.instance().createTextField("1.0", 100, 25, str);
      gridbag.setConstraints(xTextField, constraint);
      firstPanel.add(xTextField);

      //text for the Y scale
      constraint.gridx = 1;
      constraint.gridy = 3;
      str = new String[]{"Y direction scale"};
      JTextField yTextField = Handler.instance().createTextField("1.0", 100, 25, str);
      gridbag.setConstraints(yTextField, constraint);
      firstPanel.add(yTextField);

      //check box to choose for interpolations
      //interpret the checkbox
      constraint.gridx = 0;
      constraint.gridy = 4;
      constraint.gridwidth  = 2;
      JCheckBox interpolateOutputButton = new JCheckBox("Interpolate");
      interpolateOutputButton.setSelected(interpolate);
      // Each click writes the static flag at once, so the choice stays in effect even if the
      // dialog is then cancelled.
      interpolateOutputButton.addActionListener(new ActionListener(){
          private final JCheckBox checkBox;
          private final ImageScaler scaler;

          {
            this.scaler=ImageScaler.this;
            this.checkBox=interpolateOutputButton;
          }

          public void actionPerformed(ActionEvent event) {
              ImageScaler.setInterpolate(checkBox.isSelected());
          }
      });

      gridbag.setConstraints(interpolateOutputButton, constraint);
      firstPanel.add(interpolateOutputButton);
      //create a checkbox to choose for new tab
      constraint.gridx = 0;
      constraint.gridy = 5;
      JCheckBox openInNewTabButton = new JCheckBox("New Tab");
      openInNewTabButton.setSelected(openInNewTab);
      openInNewTabButton.addActionListener(new ActionListener(){

          private final JCheckBox checkBox;
          private final ImageScaler scaler;
          {this.scaler=ImageScaler.this;
          this.checkBox=openInNewTabButton;}
          public void actionPerformed(ActionEvent event) {
              ImageScaler.setOpenInNewTab(checkBox.isSelected());
          }
      });
      gridbag.setConstraints(openInNewTabButton, constraint);
      firstPanel.add(openInNewTabButton);

      //create checkbutton for process entire stack option
      //this applies to stacks only we should check
      if(isStack){
        constraint.gridx = 0;
        constraint.gridy ++;
        JCheckBox processEntireStackButton = new JCheckBox("Process Entire Stack");
        processEntireStackButton.setSelected(processEntireStack);
        processEntireStackButton.addActionListener(new ActionListener(){

          private final JCheckBox checkBox;
          private final ImageScaler scaler;

            {
            this.scaler=ImageScaler.this;
            this.checkBox=processEntireStackButton;
            }

            public void actionPerformed(ActionEvent event) {
                ImageScaler.setProcessEntireStack(scaler,checkBox.isSelected());
            }
        });
        gridbag.setConstraints(processEntireStackButton, constraint);
        firstPanel.add(processEntireStackButton);
      }

      //now insert a textfield for title, only used if new tab
      constraint.gridx = 0;
      constraint.gridy ++;
      constraint.gridwidth  = 1;
      label = new JLabel("New Title: ");
      gridbag.setConstraints(label, constraint);
      firstPanel.add(label);

      constraint.gridx = 1;
      str = new String[]{"The title of the scaled image"};
      JTextField newTitleTextField = Handler.instance().createTextField(imagePlus.getShortTitle()+"_scaled", 200, 25, str);
      gridbag.setConstraints(newTitleTextField, constraint);
      firstPanel.add(newTitleTextField);

      //ceate option selection pane
      String[] scaleOptions = new String[]{"Scale Image", "Cancel"};

      while(letUserHaveALook){
        //show the option pane
          if(JOptionPane.showOptionDialog(UtilsLeo.getFrame(),
                                              firstPanel,
                                              "Scale Factors Input",
                                              JOptionPane.OK_CANCEL_OPTION,
                                              JOptionPane.INFORMATION_MESSAGE,
                                              null,
                                              scaleOptions,
                                              scaleOptions[0]) != JOptionPane.OK_OPTION ){
            letUserHaveALook = false;
            return false;
          }

            //Now parse the options to update
            String checkStr = xTextField.getText().trim();
            // Blank or out-of-range text marks the field, shows a warning and reopens the same
            // panel with the entered values still in place.
            if(StringUtils.isBlank(checkStr) || !UtilsLeo.isValidDoubleString(checkStr, 0.05d, 25d)){
                Handler.instance().setSpecialBorder(xTextField, false);
                String[] messages = new String[]{
                            "XScale factor should be in the range "+"[0.05,25]",
                            "Please correct your input and try again"
                          };
                        Handler.instance().popMessage(messages, "Invalid input", "warning");
                continue;
            }else{
              Handler.instance().setSpecialBorder(xTextField, true);
            }

            checkStr = yTextField.getText().trim();
            if(StringUtils.isBlank(checkStr) || !UtilsLeo.isValidDoubleString(checkStr, 0.05d, 25d)){
                Handler.instance().setSpecialBorder(yTextField, false);
                String[] messages = new String[]{
                        "YScale factor should be in the range "+"[0.05,25]",
                        "Please correct your input and try again"
                      };
                Handler.instance().popMessage(messages, "Invalid input", "warning");
                continue;
            }else{
              Handler.instance().setSpecialBorder(yTextField, true);
            }
            
            // Both fields passed, so the loop ends.
            letUserHaveALook = false;
      }//end while

      //else finally we have input good input when we reach here
      xScale = UtilsLeo.stringToDouble(xTextField.getText().trim());
      yScale = UtilsLeo.stringToDouble(yTextField.getText().trim());
      logger.info("xscale= "+xScale+" yscale= "+yScale);

      //nothing to do for unit scale factors
      if(xScale == 1.0 && yScale == 1.0){
          return false;
      }

      //fix up the title
      title = newTitleTextField.getText().trim();
      if(StringUtils.isBlank(title)) title = imagePlus.getShortTitle()+"_scaled";

      //do the proper background update based on bit depth
      //and inverted Lut for background value
      if (bitDepth==8) {
            backgroundValue = processor.isInvertedLut()?0.0:255.0;
      } else if (bitDepth==24){
            backgroundValue = -1.0;
      } else{
            backgroundValue = processor.getBestIndex(Color.white);
      }
      return true;
  }//end askScaleFactors

  /**
   * Returns the value it stores.
   */
  static boolean setInterpolate(boolean val){
    interpolate= val;
    return val;
  }//end setInterpolate

  static boolean setOpenInNewTab(boolean val){
      openInNewTab= val;
      return val;
  }//end setOpenInNewTab

  /**
   * Unlike the other two flags this one is per instance, so it takes the scaler captured by the
   * listener.
   */
  static boolean setProcessEntireStack(ImageScaler scaler, boolean val){
      scaler.processEntireStack = val;
      return val;
  }//end setProcessEntireStack


}// ImageScaler
