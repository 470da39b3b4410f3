/*
 * Loads a DICOM image into an ImagePlusEigen, either from a file on disk or from an input stream
 * given with a name, directory and length. getImage decodes the header with DicomDecoder and opens
 * the pixel data through ImageFileOpenerUtil. It then applies the decoder's rescale intercept and
 * window center/width to the pixels, calibration and display range, and attaches the header text
 * and FileInfo.
 */
package lordano.image;

import ij.io.FileInfo;
import ij.measure.Calibration;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Category;

 public class DICOMReader implements ImageReaderEigen {

  static Category logger = Category.getInstance(DICOMReader.class.getName());
 
  File file = null;
  InputStream stream = null;
  String fileName;
  String directory;
  int length;
  
  public DICOMReader(File dicomFile) {  
  this.file = dicomFile;
  }
  
  public DICOMReader(InputStream stream, String name, String directory, int length ) {  
  this.stream = stream;
  this.fileName = name;
  this.directory = directory;
  this.length = length;
  }

  public ImagePlusEigen getImage() {
    ImagePlusEigen imp = null;
    DicomDecoder dd = null;
    // A file takes precedence over the stream fields; directory and fileName are rebuilt from the
    // file, with the directory ending in a separator.
    if(file != null){
    directory = file.getAbsoluteFile().getParent() + File.separator;
    fileName = file.getName();
    dd = new DicomDecoder(directory, fileName);  
    } else
    {
    dd = new DicomDecoder(stream, fileName, directory, length);
    }
    FileInfo fi = null;
    try {
      fi = dd.decode();
    }
    catch (IOException e) {
    logger.error("Problems reading DICOM format file", e);
      String msg = e.getMessage();
      if (msg.indexOf("EOF")<0)
 logger.error("DicomDecoder"+msg);
      else if (!dd.hasDicmPreamble())
 logger.error("DicomDecoder"+"This does not appear to be a valid\nDICOM file. It does not have the\ncharacters \'DICM\' at offset 128.");
      // Any decoding failure yields null, whatever message was logged.
      return null;
    }
    // A header without a positive width, height and pixel offset counts as undecodable, so imp
    // stays null and null is returned.
    if (fi!=null && fi.width>0 && fi.height>0 && fi.offset>0) {
      ImageFileOpenerUtil fo = new ImageFileOpenerUtil(fi);
      imp = fo.open();
      ImageProcessor ip = imp.getProcessor();
      // Signed 16-bit data gets the intercept added straight into the pixels. Other types keep
      // their raw pixels and record intercept and slope as a straight-line calibration. Either
      // step happens only when the slope is exactly 1.
      if (fi.fileType==FileInfo.GRAY16_SIGNED) {
        if (dd.rescaleIntercept!=0.0 && dd.rescaleSlope==1.0)
          ip.add(dd.rescaleIntercept);
      } else {
        if (dd.rescaleIntercept!=0.0 && dd.rescaleSlope==1.0)
          imp.getCalibration().setFunction(Calibration.STRAIGHT_LINE, new double[] {dd.rescaleIntercept, dd.rescaleSlope}, "gray value");
      }
      if (dd.windowWidth>0.0) {
        double minDisplay = dd.windowCenter - dd.windowWidth/2.0;
        double maxDisplay = dd.windowCenter + dd.windowWidth/2.0;
        // TODO: Need to check value of RescaleType ?
 Calibration cal = imp.getCalibration();
 // The window is given in calibrated units, so the calibration offset is subtracted to get raw
 // pixel limits: center 40, width 400 and offset -1024 give 864 to 1264.
 if (cal.getCValue(0)!=0.0) {
 minDisplay-=cal.getCValue(0);
 maxDisplay-=cal.getCValue(0);
        }
        ip.setMinAndMax(minDisplay,maxDisplay);
logger.info("window: " + minDisplay + "-" + maxDisplay);
      }
      if (imp.getStackSize()>1) imp.setStack(fileName, imp.getStack());
      imp.setProperty("Info", dd.getDicomInfo());
      imp.setFileInfo(fi);
}
 else {
logger.error("DicomDecoder: Unable to decode DICOM header.");
}
    return imp;
  }

}
