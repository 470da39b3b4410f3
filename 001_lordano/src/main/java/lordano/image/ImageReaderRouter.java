/*
 * Opens scan and image data files and picks a reader for each. A file's kind comes from its name
 * and its first 132 bytes, coded as an index into typeNames, and the type field carries that code
 * from detection to the reader switch in loadImage or getImageFromStream. Zip archives go through
 * ZipFileProcessor, which walks the entries with a ZipInputStream and hands the chosen entry to
 * getImageFromStream. Map and info files come in pairs: the info file is parsed into mapInfo
 * first, and the map reader then uses that shared field, so it must be set before the map is read.
 */
package lordano.image;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.ui.dialog.MiniProgressPanel;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.TFCBufferedInputStream;
import lordano.utils.parse.FileReadException;
import lordano.utils.parse.PicoScanParserBase;

/**
 * Instances keep type, entrySize and mapInfo in fields across the calls of one open, and a later
 * open overwrites them.
 */
public class ImageReaderRouter
{
   static Category logger = Category.getInstance(ImageReaderRouter.class
         .getName());

   /**
    * Indexed by the type code from detectType, which runs from 0 to 20, so typeNames[type] is the
    * label used in the progress panel and in the logs. Codes with no case in the reader switches,
    * such as 7, 11, 15, 17 or 19, yield no image.
    */
   private static final String[] typeNames = { "unknown", "tif", "dcm", "fits",
         "pgm", "jpg", "gif", "lut", "bmp", "zip", "java/txt", "roi", "txt",
         "png", "t&d", "custom", "Nanomap", "Nanolog", "IgorPico", "gzip",
         "info" };

   /**
    * Current type code. Zero means not yet known: loadImage and getImageFromStream then detect it
    * again from the name and the contents, and the info-file paths rely on this after they switch
    * to the matching map file.
    */
   private int type;

   private boolean isRgb48;

   /**
    * Uncompressed size of the selected zip entry, set in readImages and handed to the DICOM and
    * standard readers. ZipEntry reports -1 when the size is unknown.
    */
   private int entrySize;

   /**
    * May be null, so every update is guarded.
    */
   private MiniProgressPanel progressPanel;

   /**
    * Parsed companion info file, filled by openImage or by the zip code before a map file is read,
    * and passed to ImageDataImporter for type 16. It stays unchanged when no info file is found or
    * reading it fails.
    */
   NFMapInfoImporter.MapInfo mapInfo = null;

   public ImageReaderRouter(MiniProgressPanel aProgressPanel)
   {
      progressPanel = aProgressPanel;
   }

   /**
    * Builds the full path, detects the type, and routes either to the zip processor or to
    * loadImage. It returns null, or an array whose first slot is null, when nothing could be read,
    * because exceptions are logged rather than thrown. Example: aPath "data" and aName "a.tif"
    * become "data/a.tif" on a system whose separator is a slash.
    */
   public ImagePlusEigen[] openImage(String aPath, String aName)
   {
      InputStream input = null;
      ImagePlusEigen[] images = null;
      if (aPath.length() > 0 && !aPath.endsWith(File.separator))
         aPath += File.separator;

      String path = aPath + aName;

      this.type = detectType(path, aName);
      if (progressPanel != null)
         progressPanel.updateInfo("Type: " + typeNames[type]);

      try {
         logger.info("openImage: \"" + typeNames[this.type] + "\", " + path);
         // Type 9 is a zip archive. The ZipFile is only used to count and list the entries, while
         // the image bytes are read from the separate buffered FileInputStream.
         if (type == 9) {
            String entryName = null;
            File file = new File(path);
            ZipFile zipFile = new ZipFile(file);
            int numberOfFiles = zipFile.size();
            input = new TFCBufferedInputStream(new FileInputStream(file));
            if (numberOfFiles == 0) {
               zipFile.close();
               Handler.instance().popMessage(
                     new String[] { "Zip archive found empty", "No files to import" },
                     "No data to import", "warning");
               return null;
            }
            String[] fileNames = null;
            // With one entry no choice is needed, so entryName stays null and the processor takes
            // the first entry.
            if (numberOfFiles > 1) {
               Enumeration entries = zipFile.entries();
               fileNames = new String[numberOfFiles];
               int i = 0;
               long totalZipSize = 0;
               while (entries.hasMoreElements()) {
                  ZipEntry entry = (ZipEntry) entries.nextElement();
                  // Directory entries get no slot, so the unfilled slots gather at the end of
                  // fileNames.
                  if (entry != null && !entry.isDirectory()) {
                     fileNames[i] = entry.getName();
                     totalZipSize += entry.getSize();
                     i++;
                  }
               }
               // Trims the trailing null slots. Example: three entries, one of them a directory,
               // leave i at 2 and diff at 1, so one null is removed and fileNames has length 2.
               if (i < numberOfFiles) {
                  int diff = numberOfFiles - i;
                  while (diff > 0 && fileNames[fileNames.length - 1] == null) {
                     fileNames = (String[]) ArrayUtils.remove(fileNames,
                           fileNames.length - 1);
                     diff--;
                  }
               }
               // Marks the file stream before reading starts, with the summed entry sizes as the
               // limit. The processor reads this limit back with getMarkLimit and reuses it for
               // each new mark.
               input.mark((int) totalZipSize);
               // The user's choice becomes entryName, with the first file preselected.
               entryName = Handler.instance().popInputSelectDialog(
                     new String[] { "Zip archive contains several files",
                           "Please select a file (one) that you would like to import" },
                     "Data selection", fileNames, fileNames[0]);
            }
            // Closing the ZipFile leaves the separate input stream open; that stream is closed in
            // the finally block.
            zipFile.close();
            ZipFileProcessor zipFileProcessor = new ZipFileProcessor(
                  (TFCBufferedInputStream) input, aName, aPath, entryName,
                  fileNames);
            images = zipFileProcessor.readImages(false);
         } else {
            // Types 16 and 20 are the two halves of a map and info pair, so each one looks up its
            // partner in the same directory.
            if (type == 16 || type == 20) {
               if (type == 16) {
                  // aPath ends in a separator unless empty; dropping it gives the directory to
                  // search for the info file, "." for an empty path.
                  String infoPath = aPath.length() > 0 ? aPath.substring(0,
                        aPath.length() - 1) : ".";
                  File infoDir = new File(infoPath);
                  File[] listFiles = infoDir.listFiles();
                  // More than one file is needed, because the map file itself is one of them.
                  if (listFiles != null && listFiles.length > 1) {
                     int infoFileIndex = NFMapInfoImporter.matchingInfoFileIndex(
                           listFiles, aName);
                     if (infoFileIndex != -1) {
                        try {
                           // A failed info read is only logged, and the map is then read with
                           // mapInfo unchanged.
                           mapInfo = NFMapInfoImporter.getInfo(
                                 new FileInputStream(listFiles[infoFileIndex]),
                                 listFiles[infoFileIndex].getName(),
                                 listFiles[infoFileIndex].getParent()
                                       + File.separator);
                        } catch (Exception e) {
                           logger.error("Problem reading info file", e);
                        }
                     }
                  }
                  aPath = infoPath + File.separator;
               } else {
                  // An info file was chosen, so the code parses it and then finds and loads the
                  // matching map file instead.
                  File file = new File(path);
                  try {
                     mapInfo = NFMapInfoImporter.getInfo(new FileInputStream(
                           file), file.getName(), file.getParent()
                           + File.separator);
                  } catch (Exception e) {
                     logger.error("{Problem reading info file", e);
                  }
                  String mapPath = aPath.length() > 0 ? aPath.substring(0,
                        aPath.length() - 1) : ".";
                  File mapDir = new File(mapPath);
                  File[] listFiles = mapDir.listFiles();
                  if (listFiles != null && listFiles.length > 1) {
                     int mapFileIndex = NFMapInfoImporter.matchingMapFileIndex(
                           listFiles, aName);
                     // path and aName now point to the map file, so loadImage reads the map rather
                     // than the info file.
                     if (mapFileIndex != -1) {
                        path = listFiles[mapFileIndex].getPath();
                        aName = listFiles[mapFileIndex].getName();
                        aPath = listFiles[mapFileIndex].getParent()
                              + File.separator;
                     } else
                        throw new FileReadException(
                              "Looking for map file matching info file",
                              "Cannot file map file");
                  } else
                     throw new FileReadException(
                           "Looking for map file matching info file",
                           "Cannot file map file");
                  // Resetting to zero makes loadImage detect the map file's type from its own name
                  // and bytes.
                  this.type = 0;
               }
            }
            images = this.loadImage(path);
         }
         // An image of width zero counts as a failed read.
         if (images != null && images[0] != null && images[0].getWidth() == 0)
            images[0] = null;

         // Recorded only when reading threw nothing, since an exception jumps straight to the
         // catch.
         CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY, Cache.IMAGE_DIR,
               path);
      } catch (Exception e) {
         logger.error("Problem reading image data file type: " + typeNames[this.type], e);
      } finally {
         // Only set on the zip path; on the other paths the readers open their own files.
         if (input != null) {
            try {
               input.close();
            } catch (Exception e) {
               // ignored, nothing to be done.
            }
         }
      }
      return images;
   }

   /**
    * Reads one file by type code, detecting the code again first when it is 0. It returns a
    * one-slot array whose slot stays null for unknown codes, plain text and codes with no case
    * here. For PicoScan data it returns the opener's array instead.
    */
   private ImagePlusEigen[] loadImage(String path)
   {
      ImagePlusEigen[] images = new ImagePlusEigen[1];
      if (type == 0) {
         // Takes the file name after the last separator, for the extension tests.
         String name = path.substring(path
               .lastIndexOf(java.io.File.separatorChar) + 1);
         type = detectType(path, name);
      }
      switch (type) {
      case 0:
      case 12:
         images[0] = null;
         break;
      case 1:
         ImageReaderEigen imgReader = new TiffReader(new File(path));
         images[0] = imgReader.getImage();
         isRgb48 = ((TiffReader) imgReader).isRGB48;
         break;
      case 2:
         images[0] = new DICOMReader(new File(path)).getImage();
         break;
      case 3:
         images[0] = new FITSReader(new File(path)).getImage();
         break;
      case 4:
         images[0] = new PGMReader(new File(path)).getImage();
         break;
      case 5:
      case 6:
      case 13:
         images[0] = new StandardImageReader(new File(path)).getImage();
         break;
      case 8:
         images[0] = new BMPReader(new File(path)).getImage();
         break;
      // Type 14 is a TIFF that carries a DICOM header. The pixels come from the TIFF reader, and
      // the Info property comes from the DICOM reader over the same file.
      case 14:
         File file = new File(path);
         imgReader = new TiffReader(file);
         images[0] = imgReader.getImage();
         isRgb48 = ((TiffReader) imgReader).isRGB48;
         ImagePlusEigen dicomImage = new DICOMReader(file).getImage();
         if (images[0] != null)
            images[0].setProperty("Info", dicomImage.getProperty("Info"));
         break;
      // Uses the mapInfo set earlier by openImage; a cancel in the importer drops the image.
      case 16:
         ImageDataImporter importer = new ImageDataImporter(ImageDataImporter.TEXT_IMAGE, new File(path));
         images[0] = importer.getImageFromFile(mapInfo);
         if (importer.isCanceled())
            images[0] = null;
         break;
      // PicoScan data; images is replaced only when the opener finds the data valid.
      case 18:
         ImageMeasurementOpener opener = new ImageMeasurementOpener(new File(
               path), ImageMeasurementOpener.PICOSCAN);
         opener.checkConvention();
         if (opener.isValid())
            images = opener.getFileData();
         break;
      }
      return images;
   }

   /**
    * Stream version of loadImage, used for zip entries. The stream must support mark and reset,
    * because type detection peeks at its header. firstArchiveEntry and entrySize are passed
    * through to the readers that take them.
    */
   public ImagePlusEigen[] getImageFromStream(InputStream stream,
         String aPath, String name, boolean firstArchiveEntry)
   {
      // Code 0 means detect now. readImages leaves a fresh code for each entry, or sets 0 to force
      // detection here.
      if (this.type == 0)
         this.type = detectType(name, stream);

      ImagePlusEigen[] images = new ImagePlusEigen[1];
      try {
         logger.info("openImage: \"" + typeNames[this.type]);

         switch (type) {
         case 0:
         case 12:
            images[0] = null;
            break;
         case 1:
            ImageReaderEigen imgReader = new TiffReader(stream, name);
            images[0] = imgReader.getImage();
            isRgb48 = ((TiffReader) imgReader).isRGB48;
            break;
         case 2:
            images[0] = new DICOMReader(stream, name, aPath, entrySize)
                  .getImage();
            break;
         case 3:
            images[0] = new FITSReader(stream, aPath, name, firstArchiveEntry)
                  .getImage();
            break;
         case 4:
            images[0] = new PGMReader(stream, aPath, name, firstArchiveEntry)
                  .getImage();
            break;
         case 5:
         case 6:
         case 13:
            images[0] = new StandardImageReader(stream, name, aPath,
                  firstArchiveEntry, entrySize).getImage();
            break;
         case 8:
            images[0] = new BMPReader(stream, name, aPath, firstArchiveEntry)
                  .getImage();
            break;
         case 14:
            // Marks at the start so the DICOM reader can read the same bytes again after the TIFF
            // reader. The limit is effectively unbounded, so the buffer may grow to hold the whole
            // entry.
            stream.mark(Integer.MAX_VALUE);
            imgReader = new TiffReader(stream, name);
            images[0] = imgReader.getImage();
            isRgb48 = ((TiffReader) imgReader).isRGB48;
            stream.reset();
            ImagePlusEigen dicomImage = new DICOMReader(stream, name, aPath,
                  entrySize).getImage();
            if (images[0] != null)
               images[0].setProperty("Info", dicomImage.getProperty("Info"));
            break;
         case 16:
            ImageDataImporter importer = new ImageDataImporter(ImageDataImporter.TEXT_IMAGE, stream,
                  aPath, name);
            images[0] = importer.getImageFromStream(mapInfo);
            if (importer.isCanceled())
               images[0] = null;
            break;
         case 18:
            ImageMeasurementOpener opener = new ImageMeasurementOpener(stream,
                  false, -1, name, ImageMeasurementOpener.PICOSCAN);
            opener.checkConvention();
            if (opener.isValid())
               images = opener.getFileData();
            break;
         }
         // An image of width zero counts as a failed read here too.
         if (images != null && images[0] != null && images[0].getWidth() == 0)
            images[0] = null;
      } catch (Exception e) {
         logger.error("Problem reading data from the image", e);
      }
      return images;
   }

   /**
    * Picks a type code from the name's extension and the header bytes. buffer needs at least 132
    * bytes, since offsets 128 to 131 are tested. The tests run in order and the first match wins,
    * so the combined TIFF and DICOM check comes before the plain TIFF and DICOM checks, and .lsm
    * files are forced to 0 before their TIFF signature is seen.
    */
   int detectType(String name, byte[] buffer)
   {
      int type = 0;
      String lowerCased = name.toLowerCase(java.util.Locale.US);
      int b1 = buffer[0] & 0xff;
      int b2 = buffer[1] & 0xff;
      int b3 = buffer[2] & 0xff;
      int b4 = buffer[3] & 0xff;
      if (buffer[128] == 'D' && buffer[129] == 'I' && buffer[130] == 'C'
            && buffer[131] == 'M'
            && (b1 == 73 && b2 == 73 || b1 == 77 && b2 == 77))
         type = 14;
      else if (lowerCased.endsWith(".lsm"))
         type = 0;
      else if (b1 == 73 && b2 == 73 && b3 == 42 && b4 == 0)
         type = 1;
      else if (b1 == 77 && b2 == 77 && b3 == 0 && b4 == 42)
         type = 1;
      else if (b1 == 255 && b2 == 216 && b3 == 255)
         type = 5;
      else if (b1 == 71 && b2 == 73 && b3 == 70 && b4 == 56)
         type = 6;
      else if ((buffer[128] == 'D' && buffer[129] == 'I' && buffer[130] == 'C'
            && buffer[131] == 'M') || lowerCased.endsWith(".dcm"))
         type = 2;
      else if ((b1 == 8 || b1 == 2) && b2 == 0 && b4 == 0
            && !lowerCased.endsWith(".spe"))
         type = 2;
      else if (b1 == 83 && b2 == 73 && b3 == 77 && b4 == 80)
         type = 3;
      else if (b1 == 80
            && (b2 == '1' || b2 == '4' || b2 == '2' || b2 == '5' || b2 == '3' || b2 == '6')
            && (b3 == 10 || b3 == 13 || b3 == 32 || b3 == 9))
         type = 4;
      else if (lowerCased.endsWith(".lut"))
         type = 7;
      else if (b1 == 66 && b2 == 77 && lowerCased.endsWith(".bmp"))
         type = 8;
      else if (b1 == 137 && b2 == 80 && b3 == 78 && b4 == 71)
         type = 13;
      else if (lowerCased.endsWith(".zip"))
         type = 9;
      else if (lowerCased.endsWith(".txt"))
         type = 12;
      else if (lowerCased.endsWith(".map") && isPrintable(buffer))
         type = 16;
      else if (lowerCased.endsWith(".log") && isPrintable(buffer))
         type = 17;
      else if (lowerCased.endsWith(".info")
            && NFMapInfoImporter.isValidFormat(bytesToString(buffer)))
         type = 20;
      else if (b1 == 73 && b2 == 111 || lowerCased.endsWith(".roi"))
         type = 11;
      else if (isPrintable(buffer))
         type = 12;

      // Any text result, whether from a .txt name or from printable content, is checked for
      // PicoScan content and becomes 18 if it matches.
      if (type == 12) {
         String bufferString = bytesToString(buffer);
         if (bufferString != null && isPicoScan(bufferString))
            type = 18;
      }
      return type;
   }

   /**
    * Peeks at the first 132 bytes and then resets, so the caller's stream stays at the same
    * position. If reading fails, the zero-filled buffer is still classified, and a short read
    * leaves the rest of the buffer zero.
    */
   int detectType(String name, InputStream stream)
   {
      final int headerStreamLength = 132;
      byte[] buff = new byte[headerStreamLength];
      try {
         stream.mark(stream.available());
         stream.read(buff, 0, headerStreamLength);
         stream.reset();
      } catch (Exception e) {
         logger.error("Problem reading the image data", e);
      }
      return detectType(name, buff);
   }

   /**
    * Reads the header from the file at aPath but tests the extension of aName. It returns 0 when
    * the file cannot be opened or read, and a file shorter than 132 bytes leaves the tail of the
    * buffer zero.
    */
   int detectType(String aPath, String aName)
   {
      int type = 0;
      String lowerCased = aName.toLowerCase(java.util.Locale.US);
      byte[] buff = new byte[132];
      try {
         InputStream input = new FileInputStream(aPath);
         input.read(buff, 0, 132);
         input.close();
      } catch (IOException e) {
         logger.error("Problem reading the image file", e);
         return type;
      }
      return detectType(lowerCased, buff);
   }

   /**
    * Decodes at most the first 400 bytes as US-ASCII; with the 132-byte headers used here, that is
    * the whole buffer. It returns null only if decoding throws.
    */
   private String bytesToString(byte[] buffer)
   {
      final int samples = 400;
      int count = samples;
      if (buffer.length < samples)
         count = buffer.length;
      byte[] buff = new byte[count];
      System.arraycopy(buffer, 0, buff, 0, count);
      String str = null;
      try {
         str = new String(buff, "US-ASCII");
      } catch (Exception e) {
         logger.error("Problem converting bytes to String", e);
      }
      return str;
   }

   /**
    * True when the first 100 bytes, or fewer, are all tab, line feed, carriage return or codes 32
    * to 126. Java bytes are signed, so any byte of 128 or more is negative and fails the first
    * test; for example, 0xC3 is -61. A zero byte, as left by a short read, also fails.
    */
   private boolean isPrintable(byte[] buffer)
   {
      boolean isPrintable = true;
      byte b;
      final int samples = 100;
      int count = buffer.length;
      if (count > samples)
         count = samples;
      for (int i = 0; i < count; i++) {
         b = buffer[i];
         if ((b < 32 && b != 9 && b != 10 && b != 13) || (b > 126)) {
            isPrintable = false;
            break;
         }
      }
      return isPrintable;
   }

   /**
    * Empty or null strings are never PicoScan; any other string is tested by the parser.
    */
   private boolean isPicoScan(String str)
   {
      boolean isPico = false;
      if (!StringUtils.isEmpty(str))
         isPico = PicoScanParserBase.isPicoScanFormat(str);
      return isPico;
   }

   /**
    * Reads one image from a zip archive through a ZipInputStream over the outer buffered file
    * stream. For map and info pairs it reads the archive again from resetToStart to reach the
    * partner entry, parses that entry into mapInfo, and then moves back onto the entry to be read.
    * It writes the outer type, entrySize and mapInfo fields.
    */
   class ZipFileProcessor
   {
      private TFCBufferedInputStream input;

      private String fileName;

      private String directory;

      private boolean firstEntry;

      /**
       * Name of the entry to read. Null means the first entry, and the name may be replaced by the
       * matching map entry.
       */
      private String entryName;

      /**
       * File entry names listed by openImage, or null for a one-entry archive.
       */
      private String[] entryNames;

      ImagePlusEigen[] images = null;

      private BufferedInputStream entryStream = null;

      private ZipInputStream zipStream = null;

      /**
       * Mark limit reused for every fresh mark after the archive is opened again.
       */
      private int markLimit;

      ZipFileProcessor(TFCBufferedInputStream stream, String aName,
            String aPath, String anEntryName, String[] fileNames)
      {
         input = stream;
         fileName = aName;
         directory = aPath;
         entryName = anEntryName;
         entryNames = fileNames;
      }

      /**
       * Returns the images from getImageFromStream, or null when an exception is logged. The
       * streams are closed in the finally block.
       */
      ImagePlusEigen[] readImages(boolean firstEntry)
      {
         this.firstEntry = firstEntry;
         int entryIndex = 0;
         if (progressPanel != null)
            progressPanel.updateInfo("Getting from zip");
         try {
            zipStream = new ZipInputStream(input);
            entryStream = new BufferedInputStream(zipStream);
            markLimit = input.getMarkLimit();
            entryStream.mark(markLimit);
            if (this.entryName == null) {
               ZipEntry entry = zipStream.getNextEntry();
               this.entryName = entry.getName();
               entrySize = (int) entry.getSize();
            } else {
               String zipName = "";
               ZipEntry entry = null;
               // Walks the entries until the name matches, counting every entry, directories
               // included. Example: a match on the third entry leaves the count at 3, and the
               // decrement turns it into index 2.
               while (!zipName.equals(this.entryName)) {
                  entry = zipStream.getNextEntry();
                  zipName = entry.getName();
                  entryIndex++;
               }
               entryIndex--;
               entrySize = (int) entry.getSize();
            }
            // Detection peeks through entryStream, which can mark and reset over the entry's
            // bytes.
            type = detectType(entryName, entryStream);
            if (progressPanel != null)
               progressPanel.updateInfo("Type: " + typeNames[type]);
            if (type == 16 || type == 20) { // nanofiles
               if (entryNames != null && entryNames.length > 1) {
                  if (type == 16) {
                     // A map entry: find and parse its info entry, then return to the map entry by
                     // its index.
                     seekInfoEntry(entryIndex);
                  } else {
                     int idx = NFMapInfoImporter.matchingMapFileIndex(
                           entryNames, entryName);
                     if (idx != -1) {
                        // An info entry: it is parsed from the current position, and then the map
                        // entry at idx is located and read in its place.
                        mapInfo = NFMapInfoImporter.getInfo(entryStream,
                              fileName, directory);
                        try {
                           zipStream.closeEntry();
                        } catch (Exception e) {
                           // ignored, nothing to do
                        }
                        // resetToStart is followed by fresh zip and buffer streams, because a
                        // ZipInputStream cannot go back to an earlier entry.
                        input.resetToStart();
                        zipStream = new ZipInputStream(input);
                        entryStream = new BufferedInputStream(zipStream);
                        input.mark(markLimit);
                        entryStream.mark(markLimit);
                        ZipEntry entry = null;
                        // idx counts only file entries, so directory entries are skipped
                        // without counting.
                        for (int i = 0; i <= idx; i++) {
                           entry = zipStream.getNextEntry();
                           if (entry != null && entry.isDirectory())
                              i--;
                        }
                        if (entry != null)
                           entryName = entry.getName();
                        // Zero makes getImageFromStream detect the map entry's type.
                        type = 0;
                     } else
                        throw new FileReadException(
                              "You have selected info file",
                              "No matching map file found");
                  }
               }
            }
            // The entry name is appended after a dollar sign, giving names such as
            // archive.zip$scan.map.
            fileName += "$" + entryName;
            images = getImageFromStream(entryStream, directory, fileName,
                  this.firstEntry);
         } catch (Exception e) {
            logger.error("Problem reading image data from zipped archive", e);
         } finally {
            try {
               if (zipStream != null && entryStream != null) {
                  zipStream.closeEntry();
                  zipStream.close();
                  entryStream.close();
               }
            } catch (Exception e) {
               // ignored
            }
         }

         return images;
      }

      /**
       * Finds the info entry that matches the current map entry. If none matches, the streams stay
       * on the map entry and mapInfo is unchanged. Otherwise it opens the archive again, steps
       * onto the info entry and parses it, then opens the archive once more and steps forward
       * imageEntryIndex plus one entries, so the map entry is current again.
       */
      void seekInfoEntry(int imageEntryIndex) throws IOException
      {
         int idx = NFMapInfoImporter
               .matchingInfoFileIndex(entryNames, entryName);
         if (idx != -1) {
            zipStream.closeEntry();
            input.resetToStart();
            zipStream = new ZipInputStream(input);
            entryStream = new BufferedInputStream(zipStream);
            input.mark(markLimit);
            entryStream.mark(markLimit);
            // idx counts only file entries, so directory entries are skipped without counting.
            for (int i = 0; i <= idx; i++) {
               ZipEntry skipped = zipStream.getNextEntry();
               if (skipped != null && skipped.isDirectory())
                  i--;
            }
            mapInfo = NFMapInfoImporter.getInfo(entryStream, fileName,
                  directory);
            try {
               if (zipStream != null) {
                  zipStream.closeEntry();
               }
            } catch (Exception e) {
               // ignored, nothing to do
            }
            input.resetToStart();
            zipStream = new ZipInputStream(input);
            entryStream = new BufferedInputStream(zipStream);
            input.mark(markLimit);
            entryStream.mark(markLimit);
            // imageEntryIndex counted directories as well, so each entry is counted here with no
            // skipping.
            for (int i = 0; i <= imageEntryIndex; i++)
               zipStream.getNextEntry();
         }
      }
   }
}
