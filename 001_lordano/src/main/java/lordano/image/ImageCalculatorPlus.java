/*
 * Combines two loaded images pixel by pixel with one of five operations and shows the result as a
 * new processed image panel. run first calls showParameterDialog, which stores the two chosen
 * images in instance fields and stores the operation index, k1, k2 and rgbMode in static fields.
 * createResultImage then builds an empty result sized to the overlap of both images, and calculate
 * fills it from those fields. Because operation, k1, k2, rgbMode and createInNewTab are static,
 * values chosen in one run are shared by every instance and stay until the next dialog sets them.
 * calculate reads image1 and image2 directly, so it must run only after the dialog has set them.
 */
package lordano.image;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class ImageCalculatorPlus implements Runnable{
	private static Category logger = Category.getInstance("lordano.image.ImageCalculatorPlus");
	/**
	 * Entry order matches the operation index used in calculate: 0 scale, 1 add, 2 subtract, 3
	 * multiply, 4 divide.
	 */
	static final String[] operationNames = {"Scale: i2 = i1 x k1 + k2", 
											"Add: i2 = (i1+i2) x k1 + k2",
											"Subtract: i2 = (i1-i2) x k1 + k2", 
											"Multiply: i2 = (i1*i2) x k1 + k2", 
											"Divide: i2 = (i1/i2) x k1 + k2"};
	/**
	 * The dialog writes these settings when it is accepted and calculate reads them; they keep
	 * their last values between runs.
	 */
	static int operation = 0;
	static double k1 = 1.0;
	static double k2 = 0.0;
	static boolean createInNewTab = true;
	/**
	 * True only when both images are 24-bit; it selects the per-channel branch in calculate and
	 * keeps createResultImage from converting the result to float.
	 */
	static boolean rgbMode = false;
	ImagePlus image1;
	ImagePlus image2;	
	/**
	 * Set when image1 has more than one slice and image2 has exactly one.
	 */
	boolean multiStack;
	
	public void run(){
		// get input parameters
		boolean ok = showParameterDialog();
		if(!ok) return;
		// calculate
		boolean calibrated = (image1.getCalibration().calibrated()||
							  image2.getCalibration().calibrated());
		// If either image is calibrated, the flag passed as createWindow makes the result take
		// image1's calibration table.
		ImagePlus ip = createResultImage(image1, image2, calibrated);
		try{
			calculate(ip);
			ip.setTitle(image1.getShortTitle()+"[ -proc]");
			// create an image panel
			ImagePanel panel = ((ImagePlusEigen)ip).getImagePanel();
			// The display range is recomputed after the pixels are written, and before the panel
			// is handed to ImageReviewCntl as processed data.
			ip.getProcessor().resetMinAndMax();
			ip.updateAndDraw();
			((ImagePlusEigen)ip).setDataType(ImagePlusEigen.PROCESSED_DATA);
			ImageReviewCntl.instance().addGenericImagePanel(
							panel, 
							new StringBuffer().append("Processed_").append(ip.getShortTitle()).toString(), 
							"");
		}catch(Exception e){
			// Any exception from calculating or displaying is logged and reported in a popup,
			// including a failed cast to ImagePlusEigen, and then no panel is added.
			logger.error("Problem during image calculation", e);
			Handler.instance().popMessage(new String[]{"A problem occured during this calculation operation", 
													   "Please check the log for details"},
													  "Image math problem", "error");	
		}
	}
	
	/**
	 * Returns false when the user cancels or closes the dialog. It returns true only after both
	 * coefficients parse as numbers, and then k1 and k2 are set.
	 */
	private boolean showParameterDialog(){
		boolean result = true;
		// The spaces give column 2 a width before any image is chosen; the combo listeners later
		// replace the text with the image type.
		JLabel typeLabel1 = new JLabel("             ");
		JLabel typeLabel2 = new JLabel("             ");
		// panels
		JPanel panel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.NONE;
		JLabel lbl = new JLabel("Image 1: "); layout.setConstraints(lbl, gbc);
		panel.add(lbl);
		gbc.gridy++;
		lbl = new JLabel("Image 2: "); layout.setConstraints(lbl, gbc);
		panel.add(lbl);
		gbc.gridy++;
		lbl = new JLabel("Operation: "); layout.setConstraints(lbl, gbc);
		panel.add(lbl);
		gbc.gridy++;
		lbl = new JLabel("K1 coefficient: "); layout.setConstraints(lbl, gbc);
		panel.add(lbl);
		gbc.gridy++;
		lbl = new JLabel("K2 coefficient: "); layout.setConstraints(lbl, gbc);
		panel.add(lbl);
		// Column 0 holds the labels; the input controls go in column 1, starting again at row 0.
		gbc.gridy = 0;
		gbc.gridx = 1;
		
		// image lists
		String[] imageItems = ImageReviewCntl.instance().getAllImageNames();
		Handler handler = Handler.instance();
		String[] tooltip = new String[]{"A list of available images"};
		final JComboBox imgCombo1 = handler.createComboBox(200, 25, tooltip);
		imgCombo1.setModel(new DefaultComboBoxModel<String>(imageItems));
		// Each selection change shows the type name of the chosen image in the label beside its
		// combo.
		imgCombo1.addActionListener(new ActionListener(){
									public void actionPerformed(ActionEvent e){
										String selItem = (String)imgCombo1.getSelectedItem();
										if(selItem!=null)
											typeLabel1.setText(ImageReviewCntl.IMAGE_TYPES[ImageReviewCntl.instance().getImageType(selItem)]);
									}
							});
		layout.setConstraints(imgCombo1, gbc);
		panel.add(imgCombo1);
		gbc.gridy++;
		final JComboBox imgCombo2 = handler.createComboBox(200, 25, tooltip);
		imgCombo2.setModel(new DefaultComboBoxModel<String>(imageItems));
		imgCombo2.addActionListener(new ActionListener(){
									public void actionPerformed(ActionEvent e){
										String selItem = (String)imgCombo2.getSelectedItem();
										if(selItem!=null)
											typeLabel2.setText(ImageReviewCntl.IMAGE_TYPES[ImageReviewCntl.instance().getImageType(selItem)]);
									}
							});
		layout.setConstraints(imgCombo2, gbc);
		panel.add(imgCombo2);
		// operation combo
		gbc.gridy++;
		tooltip[0] = "Operation to perform with selected images";
		final JComboBox operCombo = handler.createComboBox(200, 25, tooltip);
		operCombo.setModel(new DefaultComboBoxModel<String>(operationNames));
		operCombo.setSelectedIndex(0);
		layout.setConstraints(operCombo, gbc);
		panel.add(operCombo);
		// k coefficients
		gbc.gridy++;
		final JTextField k1Field = handler.createTextField("1.0", 120, 25, tooltip);
		layout.setConstraints(k1Field, gbc);
		panel.add(k1Field);
		gbc.gridy++;
		final JTextField k2Field = handler.createTextField("0", 120, 25, tooltip);
		layout.setConstraints(k2Field, gbc);
		panel.add(k2Field);
		// new image Tab				
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth=2;
		final JCheckBox newTab = new JCheckBox("Create in new Tab");
		newTab.setSelected(true);
		// The static flag is written at once, so the choice persists even if the dialog is then
		// cancelled.
		newTab.addActionListener(new ActionListener(){
								public void actionPerformed(ActionEvent e){
									createInNewTab = newTab.isSelected();
								}
		});
		layout.setConstraints(newTab, gbc);
		panel.add(newTab);
		
		// image type labels
		gbc.gridy=0;
		gbc.gridx=2;
		gbc.gridwidth=1;
		layout.setConstraints(typeLabel1, gbc);
		panel.add(typeLabel1);
		gbc.gridy=1;
		gbc.gridx=2;
		layout.setConstraints(typeLabel2, gbc);
		panel.add(typeLabel2);
		
		// initial conditions
		imgCombo2.setSelectedIndex(0);
		imgCombo1.setSelectedIndex(0);
		operCombo.setSelectedIndex(0);
		// dialog loop
		boolean inloop = true;
		String[] buttonLabels = new String[]{"Perform Operation", "Cancel"};			
		// The same panel is shown again until the user cancels or both coefficients parse, so
		// entered values stay in the fields after a warning.
		while(inloop){
			int choice = JOptionPane.showOptionDialog(UtilsLeo.getFrame(),
															panel,
															"",
															JOptionPane.OK_CANCEL_OPTION,
															JOptionPane.INFORMATION_MESSAGE,
															null,
															buttonLabels,
															buttonLabels[1]);
			// Index 1 is "Cancel" in buttonLabels; that button or closing the dialog makes the method return false.
			if(choice==1 || choice==JOptionPane.CLOSED_OPTION){
				inloop = false;
				result = false;		
			}
			// Only button 0, Perform Operation, gets here.
			if(result){
				String s = k1Field.getText().trim();
				String t = k2Field.getText().trim();
				// k1 is stored as soon as it parses, even when k2 then fails and the loop repeats.
				if(StringUtils.isNotBlank(s) && UtilsLeo.isDoubleString(s)){
					k1 = UtilsLeo.stringToDouble(s);
					handler.setSpecialBorder(k1Field, true);
					if(StringUtils.isNotBlank(t) && UtilsLeo.isDoubleString(t)){
						k2 = UtilsLeo.stringToDouble(t);
						handler.setSpecialBorder(k2Field, true);
						inloop = false;
						// The images and the operation are taken only when both combos have a
						// selection; names are resolved to images through ImageReviewCntl.
						if(!inloop && imgCombo1.getSelectedIndex()!=-1 && imgCombo2.getSelectedIndex()!=-1){
							image1 = ImageReviewCntl.instance().getImage((String)imgCombo1.getSelectedItem());
							image2 = ImageReviewCntl.instance().getImage((String)imgCombo2.getSelectedItem());						
							operation = operCombo.getSelectedIndex();
						}
					}else{
						// A field that fails to parse gets the special border with false and a
						// valid one with true; after the warning the dialog reopens.
						handler.setSpecialBorder(k2Field, false);
						Handler.instance().popMessage(new String[]{"The value of K2 coefficient is invalid", 
																   "Please correct it and try again"},
																  "Invalid Input", "warning");
					}
				}else{
					handler.setSpecialBorder(k1Field, false);
					Handler.instance().popMessage(new String[]{"The value of K1 coefficient is invalid", 
															   "Please correct it and try again"},
															  "Invalid Input", "warning");
				}
			}
		}//end of loop
		if(result){
			// check stacks 
			rgbMode = (image1.getBitDepth()==24 && image2.getBitDepth()==24);
			int size1 = image1.getStackSize();
			int size2 = image2.getStackSize();
			// For example, image1 with 10 slices and image2 with 1 slice turns createInNewTab on
			// and sets multiStack.
			if(size2==1&&size1>1){
				createInNewTab = true;
				multiStack = true;
			}
		}
		return result;
	}
		
	/**
	 * Builds an empty result of image1's processor type sized to the overlap, so calculate never
	 * reads outside either input; for example 512x400 and 300x600 give 300x400. createWindow only
	 * decides whether image1's calibration table is copied. Greyscale results become float so that
	 * sums, negatives and fractions are kept.
	 */
	private ImagePlus createResultImage(ImagePlus image1, ImagePlus image2, boolean createWindow){
		ImageProcessor ip1 = image1.getProcessor();
		ImageProcessor ip2 = image2.getProcessor();
		ImageProcessor ipnew = ip1.createProcessor(Math.min(ip1.getWidth(),ip2.getWidth()), Math.min(ip1.getHeight(),ip2.getHeight()));
		if(createWindow)
			ipnew.setCalibrationTable(image1.getCalibration().getCTable());
		if(!rgbMode)
			ipnew = ipnew.convertToFloat();
		// image1 must be an ImagePlusEigen, since the result is created through it and run later
		// casts the result back.
		ImagePlus result = ((ImagePlusEigen)image1).createImagePlusEigen();
		result.setCalibration(image1.getCalibration());
		result.setProcessor("", ipnew);		
		return result;
	}//end of createResultImage
	
	/**
	 * Reads the same (x, y) from both inputs over the result's size only, applies the operation,
	 * then scales the result as value x k1 + k2.
	 */
	public void calculate(ImagePlus resultImage){
		double p1; double p2;
		int w = resultImage.getWidth();
		int h = resultImage.getHeight();
		ImageProcessor ip1 = image1.getProcessor();
		ImageProcessor ip2 = image2.getProcessor();
		ImageProcessor ipr = resultImage.getProcessor();
		
		// rgb operations
		if(rgbMode){ 
			for(int x=0;x<w;x++){
				for(int y=0;y<h;y++){
					// Each 24-bit pixel is split into its red, green and blue bytes; r, g, b come
					// from image1, while ra, ga, ba come from image2 and are overwritten with the
					// result.
					int pixel1=ip1.getPixel(x,y); int pixel2=ip2.getPixel(x,y);
					double r = (pixel1&0x00FF0000)>>16;
					double g = (pixel1&0x0000FF00)>>8;
					double b = (pixel1&0x000000FF);
					double ra = (pixel2&0x00FF0000)>>16;
					double ga = (pixel2&0x0000FF00)>>8;
					double ba = (pixel2&0x000000FF);
					switch(operation){
						// Case 0 ignores image2. Case 4 gives 0 wherever image2's channel is 0, so
						// after scaling such pixels become k2.
						case 0: ra = r; ga = g; ba = b; break;
						case 1: ra = ra + r; ga = ga + g; ba = ba + b; break;
						case 2: ra = r - ra; ga = g - ga; ba = b - ba; break;
						case 3: ra = ra * r; ga = ga * g; ba = ba * b; break;
						case 4: ra = (ra!=0)?r/ra:0; ga = (ga!=0)?g/ga:0; ba = (ba!=0)?b/ba:0; break;
					}
					// apply k's 
					ra = ra * k1 + k2; ga = ga * k1 + k2; ba = ba * k1 + k2; 
					// clamp to 0..255
					ra = (ra > 255) ? 255 : ((ra < 0) ? 0 : ra);
					ga = (ga > 255) ? 255 : ((ga < 0) ? 0 : ga);
					ba = (ba > 255) ? 255 : ((ba < 0) ? 0 : ba);
					// Adding 0.5 and flooring rounds halves up, so 127.5 becomes 128. The clamping
					// comes first: adding red 200 and 100 with k1=1 and k2=0 gives 300, which
					// becomes 255.
					int ria = (((int)Math.floor(ra + 0.5)) & 255);
					int gia = (((int)Math.floor(ga + 0.5)) & 255);
					int bia = (((int)Math.floor(ba + 0.5)) & 255);
					
					// The channels are packed back into one int: red in bits 16-23, green in 8-15,
					// blue in 0-7.
					ipr.putPixel(x, y, (ria<<16)+(gia<<8)+(bia));
				}
			}			
		}else{ // grey operations
			for(int x=0;x<w;x++){
				for(int y=0;y<h;y++){
					// getPixelValue returns calibrated values when a calibration table is set. The
					// float result is written without clamping, so it may go negative or beyond
					// the input range.
					p1=ip1.getPixelValue(x,y); p2=ip2.getPixelValue(x,y);
					switch(operation){
						case 0: p2 = p1; break;							
						case 1: p2 = p2 + p1; break;
						case 2: p2 = p1 - p2; break;
						case 3: p2 = p2 * p1; break;
						// Division by zero gives 0 before scaling, so that pixel ends up as k2.
						case 4: p2 = (p2!=0)?p1/p2:0; break;
					}
					p2 = p2 * k1 + k2;
					ipr.putPixelValue(x,y,p2);
				}
			}
		}//end of else
		// Recomputes the display range from the values just written.
		resultImage.getProcessor().resetMinAndMax();		
	}//end of calculate	
}
