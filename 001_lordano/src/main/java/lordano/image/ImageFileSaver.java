/*
 * Writes an ImageJ ImagePlus, or a Swing component captured as a picture, to a user-chosen file in
 * one of several formats. Callers set a target through a constructor or setTarget, call
 * prepareFile with a format constant, then call saveImage. saveImage dispatches on the stored
 * format: PNG and JPEG go through ImageIO, and the other formats go to the GIF, TIFF, zipped TIFF,
 * BMP or raw writers. The format and outputFile fields set by prepareFile are the shared state
 * saveImage depends on, so prepareFile must come first. After a successful TIFF, zip, raw or JPEG
 * save, updateFileInfo points the image's FileInfo and title at the new file.
 */
package lordano.image;

import ij.ImagePlus;
import ij.io.FileInfo;
import ij.io.GifEncoder;
import ij.io.TiffEncoder;
import ij.measure.Calibration;
import ij.process.ImageProcessor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.Version;

public class ImageFileSaver {
    /**
     * Format keys passed to prepareFile, isValid and saveImage; the PNG and JPEG values are also
     * handed unchanged to ImageIO.write as format names, and every value is appended as the
     * default file extension.
     */
    public static final String PNG = "png";
    public static final String JPEG = "jpeg";
    public static final String GIF = "gif";
    public static final String TIFF = "tiff";
    public static final String TIFF_ZIP = "tiff_zip";
    public static final String BMP = "bmp";
    public static final String RAW = "raw";
    
    private static Category log = Category.getInstance("lordano.image.ImageFileSaver");

    /**
     * Either target may be set; when both are, captureImage uses image and ignores component.
     */
    ImagePlus image;      // target ImagePlus object
    JComponent component; // target JComponent object
    private File outputFile;
    /**
     * Taken from the image target and null for a component target; the TIFF, zip, raw and GIF
     * writers read and modify it, and updateFileInfo stores it back on the image.
     */
    private FileInfo fileInfo;
    private String format; 
 
    /**
     * Generic file saver with the target as an ImagePlus 
     */
    public ImageFileSaver(ImagePlus image) {
	this.image=image;
	if (image != null) {
	    fileInfo = image.getFileInfo();
	}
    }
    
    /**
     * Generic file saver with the target as an JComponent, 
     * usually a Panel or TabbedPanel
     */
    public ImageFileSaver(JComponent component) {
	this.component=component;
    }

    public ImageFileSaver( ) {
    }
    
    /**
     * Anything that is neither a JComponent nor an ImagePlus, including null, is ignored. A later
     * call with the other type adds to the existing target instead of replacing it, so both fields
     * can end up set.
     */
    public void setTarget(Object target) {
	if (target instanceof JComponent) {
	    component = (JComponent) target;
	} else if (target instanceof ImagePlus) {
	    image = (ImagePlus) target;
	    if (image != null) {
		fileInfo = image.getFileInfo();
	    } 
	} 
    }

    public boolean hasTarget() {
	return image!=null || component!=null;
    }

    public boolean isComponentTarget() {
	return component != null;
    }
    
    /**
     * Returns false when the dialog gives no file; saveImage then skips writing and still returns
     * true.
     */
    public boolean prepareFile(String format) {
	this.format = format;
	outputFile = chooseExportFile(format);
	return outputFile != null;
    }
    /**
     * Determine whether the given export format is one of the 
     * standard 'image' format, which can build image directly.
     */
    public static boolean isStandardImage(String format) {
	return format.equals(ImageFileSaver.PNG)
	    || format.equals(ImageFileSaver.JPEG);
    }
    
    /**
     * Only GIF is checked: an image target of RGB, 16-bit or 32-bit type pops up a warning and
     * yields false. Every other format, and any component target, passes.
     */
    public boolean isValid(String format) {
	boolean ok = true;
	if (format.equals(ImageFileSaver.GIF)) {
	    if (image != null) {
		int type = image.getType();
		if (type == ImagePlus.COLOR_RGB || type == ImagePlus.GRAY16 || type == ImagePlus.GRAY32) {
		    String[] msg = {"To save as a Gif, the image must be", 
				    "8-bit or 8-bit Color"};
		    Handler.instance().popMessage(msg, "Can NOT save as GIF", "warning");
		    ok = false;
		}
	    }
	}
	return ok;
    }

    /**
     * Any exception from a writer is logged and turned into false. When no file was chosen, or the
     * format matches no branch, the result stays true.
     */
    public boolean saveImage() {
	boolean success = true;
	try {
	    // the image maybe directly built or need to capture for some
	    // component
	    if (outputFile != null) {
		// PNG and JPEG go through captureImage, so they work for both target kinds; the remaining
		// branches read image directly.
		if (isStandardImage(format)) {
		    BufferedImage img = captureImage();
		    success = writeStandardImage(outputFile, img, format);

		} else if (format.equals(GIF)) {
		    success = saveAsGif(outputFile);

		} else if (format.equals(TIFF)) {
		     // Copies a String "Info" property into the FileInfo so the TIFF encoder can write it;
		     // values of other types are ignored.
		     Object info = image.getProperty("Info");
		    if (info!=null && (info instanceof String))
			fileInfo.info = (String)info;
		    // A single image goes to saveAsTiff, which forces nImages to 1; a stack goes to
		    // saveAsTiffStack, which refuses an nImages of 1.
		    if (image.getStackSize()==1)
			success = saveAsTiff(outputFile);
		    else
			success = saveAsTiffStack(outputFile);

		} else if (format.equals(TIFF_ZIP)) {
		    success = saveAsZip(outputFile);

		} else if (format.equals(BMP)) {
		    success = saveAsBmp(outputFile);

		} else if (format.equals(RAW)) {
		    if (image.getStackSize()==1) {
			success = saveAsRaw(outputFile);
		    } else {
			success = saveAsRawStack(outputFile);
		    }
		}
	    }
	} catch (Exception e) { 
	    log.error("Problem saving image file", e);
	    success = false;
	}
	return success;
    }
  
    /**
     * Choose the correct export file. use a generic 'image' if file name is
     * not given.
     */
    private File chooseExportFile(String exportType) {
	// Creates a missing export directory one level deep with mkdir. It proposes the image title,
	// or "image", plus "." and the format, so a title of "cells" with png gives "cells.png". The
	// chosen file's parent directory is recorded in the current cache.
	File exportFile = null;

	String outputDir = Constants.getImageDataExportDir();
	File dir = new File(outputDir);
	if (!dir.exists()) { dir.mkdir(); }
	
	String defaultName = "image";
	// if the Image Plus name present, use it as default
	if(image != null && !StringUtils.isEmpty(image.getTitle())) {
	    defaultName = image.getTitle();
	}
	defaultName = new StringBuffer().append(defaultName)
	    .append(".").append(exportType).toString();
	    
	File f = Handler.instance().saveFile(outputDir, 
			  "Select export image file name", defaultName);
	if(f != null) { 
	    CacheMgr.instance().getCurrentCache()
		.addCacheRecord(Cache.DIRECTORY, 
				Cache.IMAGE_EXPORT, f.getParent()); 
	    exportFile = f;
	}  
	return exportFile;
    }

    /**
     * Capture the image for export a an standard format
     */
    private BufferedImage captureImage() {
	BufferedImage img = null;
	// The image is drawn into a new buffer of its own size with TYPE_INT_RGB, so the result has no
	// alpha channel. A component is converted by UtilsLeo and cast to BufferedImage. With neither
	// target set, null is returned.
	if (image != null) {
	    img = new BufferedImage(image.getWidth(), image.getHeight(),
				    BufferedImage.TYPE_INT_RGB);
	    Graphics2D g2 = (Graphics2D)img.getGraphics();
	    g2.drawImage(image.getImage(), 0, 0, null);
	    
	} else if (component != null) {
	    img = (BufferedImage)UtilsLeo.Component2Image(component);
	}
	return img;
    }


    /**
     * Just use Java's functionality to write the image to a file
     */
    boolean writeStandardImage(File outputFile, BufferedImage image,
				String fileType) throws IOException {
	boolean success = ImageIO.write(image, fileType, outputFile);
	// Only a GIF or JPEG type name updates the FileInfo, so a PNG write leaves the image's title
	// and file info unchanged; ImageIO's result, which is false when no writer matches, is
	// returned as is.
	if (fileType.equals(GIF) || fileType.equals(JPEG)) {
	    if (fileInfo != null) {
		updateFileInfo(outputFile, FileInfo.GIF_OR_JPG);
	    }
	} 
	return success;
    }
    

/**
    * Saves the image or stack in BMP format.
    *
    * @param outputFile The image file path
    *
    * @return true if the image was saved.
    */
    boolean saveAsBmp(File outputFile) {
	// Any exception from opening the file or from BMP_Writer yields false without being logged,
	// and this path never calls updateFileInfo.
	boolean success = false;
	FileOutputStream out = null;
	try {
	    out = new FileOutputStream(outputFile);
	    BMP_Writer bmpWriter = new BMP_Writer(image);
	    success = bmpWriter.writeImage(out);
        
	} catch (Exception e) { 
	    success = false;

	} finally {
	    if (out != null) {
		try { out.close(); } catch (Exception e) {};
	    }
	}
	return success;
    }

    /**
    * Saves the image in Raw format.
    *
    * @param outputFile The image file path
    *
    * @return true if the image was saved.
    */
    boolean saveAsRaw(File outputFile) {
	boolean success = true;
        // Marks the FileInfo as holding one image before Raw_Writer reads it.
        fileInfo.nImages = 1;
	boolean signed16 = false;
	short[] pixels = null;
	int pLength = 0;
	OutputStream out = null;
	try {
	    // With signed 16-bit calibration the pixels are shifted in place by 32768 before writing:
	    // a stored 32768 becomes 0, and 0 wraps to the bit pattern of -32768. The same array is
	    // shifted back after the write.
	    signed16 = image.getCalibration().isSigned16Bit();
	    if (signed16) {
		pixels = (short[]) image.getProcessor().getPixels();
		pLength = image.getWidth() * image.getHeight();
		for (int index=0;index<pLength;index++) {
		    pixels[index] -= 32768;
		}
	    }
	    Raw_Writer rw = new Raw_Writer(fileInfo);
	    out = new BufferedOutputStream(new FileOutputStream(outputFile));
	    rw.write(out);

	} catch (Exception e1) {
	    log.error("Problem saving image to Raw data file");
	    success = false;
	} finally {
	    if (out != null) {
		try { out.close(); } catch (IOException e1) { }
	    }
	}
	
	// restore signed pixels
	if (signed16) {
	    for (int index=0;index<pLength;index++) {
		pixels[index] += 32768;
	    }
	}
	if (success) {
	    updateFileInfo(outputFile, FileInfo.RAW);
	}
	return success;
    }

    /**
     * Saves the stack in Raw format, so that signed 16 bits image can be saved
     *
     * @param outputFile The image file path
     *
     * @return true if the image was saved.
     */
    boolean saveAsRawStack(File outputFile) {
	boolean success = true;
	// A FileInfo reporting one image is refused and logged; saveImage sends single images to
	// saveAsRaw instead.
	if (fileInfo.nImages == 1) {
	    log.error("This is not a stack");
	    return false;
	}
	boolean signed16 = false;
	Object[] pixels = null;
	int sliceSize = 0;
	OutputStream out = null;
	try {
	    signed16 = image.getCalibration().isSigned16Bit();
	    if (signed16) {
		// For a stack, the FileInfo's pixels field is cast to an array holding one short[] per
		// slice; each slice is shifted like in saveAsRaw and restored after writing.
		pixels = (Object[]) fileInfo.pixels;
		sliceSize = image.getWidth() * image.getHeight();
		for (int nslice = 0; nslice < fileInfo.nImages; nslice++) {
		    short[] slicePixels = (short[])pixels[nslice];
		    for (int index = 0; index < sliceSize; index++) {
			slicePixels[index] -= 32768;
		    }
		}
	    }

	    Raw_Writer rw = new Raw_Writer(fileInfo);
	    out = new BufferedOutputStream(new FileOutputStream(outputFile));
	    rw.write(out);
	} catch (IOException e) {
	    log.error("Problem saving image to Raw data file");
	    success = false;
	} finally {
	    if (out != null) {
		try {out.close(); } catch (IOException e1) { }
	    }
	}

	// restore signed pixels
	if (signed16) {
	    for (int nslice = 0; nslice < fileInfo.nImages; nslice++) {
		short[] slicePixels = (short[])pixels[nslice];
		for (int index = 0; index < sliceSize; index++) {
		    slicePixels[index] += 32768;
		}
	    }
	}

	if (success) {
	    updateFileInfo(outputFile, FileInfo.RAW);
	}
	return success;
    }

    /**
     * @param outputFile The image file path
     *
     * @return true if the image was saved.
     */
    public boolean saveAsTiff(File outputFile) {
        boolean success = true;
	// Forcing nImages to 1 before building the description means buildDescription omits the images
	// and stack-only lines.
	fileInfo.nImages = 1;
	fileInfo.description = buildDescription();
	DataOutputStream out = null;
	try  {  
	    TiffEncoder encoder = new TiffEncoder(fileInfo);
	    out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
	    encoder.write(out);  
	} catch (IOException e) {
	    log.error("Problem writing image to tiff file", e);
	    String msg[] = {"Problem saving image to tiff file",
		    "Please check log file for details"};
	    Handler.instance().popMessage(msg, "Problem saving tiff file", "error");
	    success = false;
	} finally {
	    if (out != null){
		try {out.close(); } catch (Exception e1) {}
	    }
	}
	if (success) {
	    updateFileInfo(outputFile, FileInfo.TIFF);
	}   
	return success;
    }

    /**
     * Save stack images (3 dimensions) to tiff file
     */
    public boolean saveAsTiffStack(File outputFile) {
	boolean success = true;
	if (fileInfo.nImages == 1) {
	    log.error("This is not a stack");
	    return false;
	}

	// a new virtual stack ?
	if (fileInfo.pixels == null && image.getStack().isVirtual()) {
	    log.error("Save As Tiff:Virtual stacks not supported.");
	    return false;
	}
	fileInfo.description = buildDescription();
	// Slice labels are copied into the FileInfo so the encoder can write them with the stack.
	fileInfo.sliceLabels = image.getStack().getSliceLabels();
	try {  
	    TiffEncoder encoder = new TiffEncoder(fileInfo);
	    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
	    // The inner finally closes the stream even when the encoder throws, and the IOException
	    // still reaches the outer handler.
	    try {
		encoder.write(out);
	    } finally {
		out.close();
	    }
	} catch (IOException e) {
	    log.error("Problem writing image to tiff file", e);
	    String msg[] = {"Problem saving image to tiff file",
		    "Please check log file for details"};
	    Handler.instance().popMessage(msg, "Problem saving tiff file", "error");
	    success = false;
	}
	if (success) {
	    updateFileInfo(outputFile, FileInfo.TIFF);
	}   
	return success;
    }

    /**
     * Save to zipped tiff image
     */
    public boolean saveAsZip(File outputFile) {
	boolean success = true;
	String name = outputFile.getName();
	// A name without .zip or .ZIP gets .zip appended: the default "cells.tiff_zip" becomes
	// "cells.tiff_zip.zip".
	if (!name.endsWith(".zip") && !name.endsWith(".ZIP")) {
	    name = new StringBuffer().append(name).append(".zip").toString();
	    outputFile = new File(outputFile.getParent(), name);
	}
	String path = outputFile.getAbsolutePath();

	// The entry name comes from the image title: a trailing .zip is cut and .tif is added unless
	// already present, so "cells.zip" and "cells" both become "cells.tif".
	String entryName = image.getTitle();
	if (entryName.endsWith(".zip")) {
	    entryName = entryName.substring(0, entryName.length()-4);
	}
	if (!entryName.endsWith(".tif")) {
	    entryName = new StringBuffer().append(entryName).append(".tif").toString();
	}
	fileInfo.description = buildDescription();
	Object info = image.getProperty("Info");
	if (info!=null && (info instanceof String))
	    fileInfo.info = (String)info;
	fileInfo.sliceLabels = image.getStack().getSliceLabels();
	DataOutputStream out = null;
	try {
	    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(path));

	    // The TIFF bytes flow through the buffered data stream into the zip entry opened next;
	    // closing out in the finally also closes the zip stream beneath it.
	    out = new DataOutputStream(new BufferedOutputStream(zos));
	    zos.putNextEntry(new ZipEntry(entryName)); 
	    new TiffEncoder(fileInfo).write(out);
	} catch(IOException e) {
	    log.error("Problem writing image to tiff archive file", e);
	    String msg[] = {"Problem saving image to zipped tiff file",
		    "Please check log file for details"};
	    Handler.instance().popMessage(msg, "Problem saving tiff file", "error");
	    success = false;
	} finally {
	    if (out != null) {
		try {out.close(); } catch (IOException e1) { }
	    }
	}
	if (success) {
	    updateFileInfo(outputFile, FileInfo.TIFF);
	}
	return success;
    }
    

    /**
     * Write the image to Gif file
     */
    private boolean saveAsGif(File outputFile) {
	boolean success = true;
	OutputStream out = null;
	GifEncoder encoder = null;
	try {  
	    // An image target is encoded from its pixel array cast to byte[], with the FileInfo's
	    // colour table; isValid is what excludes RGB, 16-bit and 32-bit images from this path. A
	    // component-only target is captured and encoded from the BufferedImage. No GIF save calls
	    // updateFileInfo.
	    if (fileInfo != null) {
		byte[] pixels = null;
		ImageProcessor ip = image.getProcessor();
		pixels = (byte[])ip.getPixels();
		encoder = new GifEncoder(fileInfo.width, fileInfo.height,
				    pixels, fileInfo.reds, fileInfo.greens, fileInfo.blues);
	    } else if (component != null) {
		BufferedImage img = captureImage();
		encoder = new GifEncoder(img);
	    }
	    
	    out = new BufferedOutputStream(new FileOutputStream(outputFile));
	    encoder.write(out);
	} catch (IOException e) {
	    log.error("Problem writing image to gif  file", e);
	    String msg[] = {"Problem saving image to gif format file",
		    "Please check log file for details"};
	    Handler.instance().popMessage(msg, "Problem saving to gif file", "error");
	    success = false;
	} finally {
	    if (out != null) {
		try {out.close(); } catch (Exception e) {}  
	    }
	}
	return success;
    }

    /**
     * Needs a non-null image and fileInfo; image.changes is cleared even when outputFile is null.
     * Only the TIFF type sets the offset, and the description is cleared afterwards.
     */
    private void updateFileInfo(File outputFile, int fileType) {
	// update image infor
	image.changes = false;
	if (outputFile != null) {
	    fileInfo.fileFormat = fileType;
	    fileInfo.fileName = outputFile.getName();
	    fileInfo.directory = outputFile.getParent();
	    if (fileType == FileInfo.TIFF) {
		fileInfo.offset = 768;
	    }
	    fileInfo.description = null;
	    image.setTitle(outputFile.getName());
	    image.setFileInfo(fileInfo);
	}
    }

    /**
     * Build the tiff file description
     */
    String buildDescription() {
	// Builds newline-separated key=value lines, starting with the version and build strings.
	// Counts, units, calibration, display range, origins and info are added only when they differ
	// from their defaults, and the result ends with a NUL character.
	StringBuffer sb = new StringBuffer(100);
	sb.append("TFCompanion="+Version.getVersion()+":"+Version.getBuildString()+"\n");
	if (fileInfo.nImages > 1) {
	    sb.append("images=" + fileInfo.nImages+"\n");
	}
	int channels = image.getNChannels();
	if (channels > 1) {
	    sb.append("channels="+channels+"\n");
	}
	int slices = image.getNSlices();
	if (slices > 1)
	    sb.append("slices="+slices+"\n");
	int frames = image.getNFrames();
	if (frames > 1)
	    sb.append("frames="+frames+"\n");
	if (fileInfo.unit != null) {
	    sb.append("unit="+fileInfo.unit+"\n");
	}
	// The calibration function, its coefficients and zero clipping are written only when a value
	// unit is set.
	if (fileInfo.valueUnit!=null) {
	    sb.append("cf="+fileInfo.calibrationFunction+"\n");
	    if (fileInfo.coefficients != null) {
		for(int i=0; i<fileInfo.coefficients.length; i++)
		    sb.append("c"+i+"="+fileInfo.coefficients[i]+"\n");
	    }
	    sb.append("vunit="+fileInfo.valueUnit+"\n");
	    
	    Calibration cal = image.getCalibration();
	    if (cal.zeroClip()) {
		sb.append("zeroclip=true"+"\n");
	    }
	}
	if (fileInfo.nImages > 1) {
	    // Spacing and frame rate are written only for multi-image files, and spacing only when the
	    // depth is neither 0 nor 1.
	    if (fileInfo.pixelDepth != 0.0 && fileInfo.pixelDepth != 1.0)
		sb.append("spacing="+fileInfo.pixelDepth+"\n");
	    if (fileInfo.frameInterval != 0.0) {
		// The frame rate is the reciprocal of the interval, written as an integer when whole: an
		// interval of 0.5 gives fps=2, while 0.3 gives a fractional double.
		double fps = 1.0/fileInfo.frameInterval;
		if ((int)fps == fps)
		    sb.append("fps="+(int)fps+"\n");
		else
		    sb.append("fps="+fps+"\n");
	    }
	}
	
	ImageProcessor ip = image.getProcessor();
	double min = ip.getMin();
	double max = ip.getMax();
	int type = image.getType();
	// 8-bit gray or palette images record min and max only when the display range differs from
	// 0..255, for example 10..200; 16-bit and 32-bit images always record them.
	boolean enhancedGrayscale = (type==ImagePlus.GRAY8 || type==ImagePlus.COLOR_256) && (min!=0.0||max!=255.0);
	if (enhancedGrayscale || type==ImagePlus.GRAY16 || type==ImagePlus.GRAY32) {
	    sb.append("min="+min+"\n");
	    sb.append("max="+max+"\n");
	}

	Calibration cal = image.getCalibration();
	if (cal.xOrigin!=0.0) sb.append("xorigin="+cal.xOrigin+"\n");
	if (cal.yOrigin!=0.0) sb.append("yorigin="+cal.yOrigin+"\n");
	if (cal.zOrigin!=0.0) sb.append("zorigin="+cal.zOrigin+"\n");

	// Calibration info is kept only when it has at most 64 characters and no '=' or newline, the
	// two characters that delimit the key=value lines.
	if (cal.info!=null && cal.info.length()<=64
	    && cal.info.indexOf('=')==-1 
	    && cal.info.indexOf('\n')==-1)
	    sb.append("info="+cal.info+"\n");
	sb.append((char)0);
	return sb.toString();
    }

}
