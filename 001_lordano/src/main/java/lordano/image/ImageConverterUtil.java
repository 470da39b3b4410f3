/*
 * Parses a text matrix into a float ImagePlusEigen. Rows are separated by '&' and values within a
 * row by whitespace; the first row sets the width and the number of rows sets the height. Tokens
 * that are not numbers become NaN, and an open progress panel is updated every 20 rows.
 */
package lordano.image;

import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.ui.dialog.MiniProgressPanel;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;

public class ImageConverterUtil {
	private static Category logger = Category.getInstance("lordano.image.ImageConverterUtil");
	
	/*   
	 * Image file parse method
	 */
	public static ImagePlusEigen convertToImage(String fileContent, String imageName) throws LordaNoException{
    	ImagePlusEigen resultImage = null;
		
		// A missing name gets a default, and null content skips parsing so the method returns
		// null.
		if(imageName==null)
			imageName = "ImageFile";		
		if(fileContent!=null){
	    	// parse text content and create image
			MiniProgressPanel mpp = ImageReviewDialog.getProgressMeter();
	    	try{
	    		// For example "1 2 3&4 x 6" gives a 3x2 image with NaN where x stands. Empty
	    		// content gives no rows, so lines[0] throws, and the failure surfaces as a
	    		// LordaNoException.
	    		String[] lines = StringUtils.split(fileContent, '&');
	    		// Width comes from the first row. Extra tokens in later rows are ignored. A
	    		// shorter or empty row throws, and the error is rethrown as LordaNoException.
	    		int width = StringUtils.split(lines[0]).length;
	    		int height = lines.length;
	    		// FloatProcessor works on this same array, so values stored in pixels below fill
	    		// the image; count walks it row by row.
	    		float [] pixels = new float[width*height];
    			ImageProcessor ip = new FloatProcessor(width, height, pixels, null);
	    		int count=0;
	    		for(int i=0;i<height;i++){
	    			String[] floats = StringUtils.split(lines[i]);
	    			for(int j=0;j<width;j++){
	    				if(UtilsLeo.isDoubleString(floats[j]))
	    					pixels[count] = UtilsLeo.stringToFloat(floats[j]);
	    				else	
		    				pixels[count] = Float.NaN;
		    			count++;
	    			}// end j
	    			if(mpp!=null){
		    			// The percentage counts finished rows: row 40 of 100 shows 40 %.
		    			if(i%20 == 0) // update sometimes
		    				mpp.updateInfo(new StringBuffer().append("Parsing: ").append(String.valueOf((int)((double)i/height*100))).append(" %").toString());
	    			}
	    		}
    			ip.resetMinAndMax();
    			resultImage = new ImagePlusEigen(imageName, ip);
	    	}catch(Exception e){
	    		logger.error("Problem parsing and creating image", e);
	    		logger.error(new StringBuffer().append("Problem loading and parsing text image file: ").append(imageName).toString(), e);
	    		// The original message is passed on as the detail of the new exception.
	    		throw new LordaNoException("ImageConverterUtil",new StringBuffer().append("Problem loading and parsing text image file: ").append(imageName).toString(),e.getMessage());
	    	}	    	
		}
		return resultImage;
	}
}
