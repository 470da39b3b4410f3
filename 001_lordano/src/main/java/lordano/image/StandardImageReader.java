/*
 * Loads an image through the AWT Toolkit, either from bytes read off a supplied stream or from a
 * directory-plus-name path, and wraps it in an ImagePlusEigen marked as original data. getImage is
 * the entry point and turns any exception from loadImage into a logged error and a null result.
 * RGB results pass through ImageFileOpenerUtil.convertGrayJpegTo8Bits. Each loaded image gets a
 * FileInfo holding a GIF-or-JPG format, the name and directory, and the directory as its URL when
 * useUrl is set.
 */
package lordano.image;

import ij.ImagePlus;
import ij.io.FileInfo;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;

import org.apache.log4j.Category;

import lordano.utils.parse.FileReadException;
import lordano.utils.parse.FileReaderHelper;

/**
 * Reads images in formats supported by the AWT toolkit.
 */
public class StandardImageReader implements ImageReaderEigen
{
	 private static Category LOG = Category.getInstance(StandardImageReader.class.getName()); 
	 File file;
	 InputStream inputStream=null;
	 String directory;
	 String fileName;
	 boolean useUrl;
	 int streamLength;
	 
	 public StandardImageReader( File file)
	 {
		 this.file= file;
		 // The directory ends in a separator so that appending the name forms the path; with no
		 // parent it is empty and the name is used alone.
		 directory = file.getParent()==null ? "" : file.getParent()+File.separator;
		 fileName = file.getName();
		 useUrl=false;
	 }
	 
	 /**
	  * streamLength is handed to FileReaderHelper.readDataFromStream when the bytes are read.
	  */
	 public StandardImageReader(InputStream inputStream, String fileName, String directory, boolean useUrl, int streamLength)
	 {
		 this.inputStream= inputStream;
		 this.directory = directory;
		 this.fileName = fileName;
		 this.useUrl = useUrl;
		 this.streamLength = streamLength;
	 }
	 /**
	  * Loads the image; returns null if loading fails.
	  */
	 public ImagePlusEigen getImage()
	 {
		 ImagePlusEigen ip =null;
		 try
		 {
			 ip = loadImage();
		 }
		 catch(Exception e)
		 {
			 LOG.error("Problem opening standard image file", e);
		 }
		 return ip;
	 }
	 /**
	  * Reads the image from the stream if one is given, otherwise from the file.
	  */
	 ImagePlusEigen loadImage() throws FileReadException
	 {
		 ImagePlusEigen imp = null;
		 Image img = null;
		 Toolkit tk = Toolkit.getDefaultToolkit();
		 // A supplied stream takes precedence over the path.
		 if(inputStream != null)
		 {
			 byte[] data = FileReaderHelper.readDataFromStream( inputStream, streamLength );
			 // When no bytes come back, img stays null and the method returns null.
			 if(data!=null)
				 img = tk.createImage( data );
		 }
		 else
		 {
			 img = tk.createImage( directory+fileName);
		 }
		 if(img!=null)
		 {
			 try
			 {
				 imp = new ImagePlusEigen(fileName, img);
				 imp.setDataType(ImagePlusEigen.ORIGINAL_IMAGE_DATA);
			 }
			 catch(Exception e)
			 {
				 LOG.error("Problem loading image file", e);
				 // A failure while wrapping the image is logged and yields null instead of an
				 // exception.
				 return null; 
			 }
			 if( imp.getType() == ImagePlus.COLOR_RGB ) // RGB image
			 {
				ImageFileOpenerUtil.convertGrayJpegTo8Bits( imp);
			 }
			 FileInfo fi = new FileInfo();
			 fi.fileFormat = FileInfo.GIF_OR_JPG;
			 fi.fileName = fileName;
			 
			 fi.directory = directory;
			 if( useUrl)
				 fi.url = directory;
			 imp.setFileInfo(fi);
		 }
		 return imp;
	 }
}
