/*
 * Reads an XML updater configuration from an entry in update.zip, found in the JVM's working
 * directory, and answers queries about it. The constructor stores the entry name and loads it at
 * once. On any failure loadConfig shows an error popup and returns false, and the constructor then
 * throws IOException, so an instance always holds a parsed document. getClasspathAddAction then
 * walks that document to build a classpath fragment.
 */
package update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import lordano.utils.Handler;

public class parseUpdaterAction
{
   private Document configDocument;
   private String configEntryName;

   public parseUpdaterAction(String inputName) throws IOException
   {
      // Set before loadConfig, which looks up the zip entry by this name.
      configEntryName = inputName;
      if (!loadConfig())
      {
         throw new IOException("Problem reading updater configuaration file");
      }
      
   }

   /**
    * Returns the classpath entry to add, or null if the configuration has none.
    */
   public String getClasspathAddAction()
   {
      String result = null;
      
      try
      {
         // Expects root/action/classpath/add. A missing action or classpath element makes getChild
         // run on null, and the swallowed exception leaves the result null; a missing add element
         // also gives null.
         Element action = configDocument.getRootElement().getChild("action");
         Element classpath = action.getChild("classpath");
         Element elem = classpath.getChild("add");
         if (elem != null)
         {
            // The text is trimmed and prefixed, so " tools.jar " becomes ";library/tools.jar".
            result = ";library/" + elem.getTextTrim();
         }
      }catch(Exception e){}
      return result;
   }
   private boolean loadConfig()
   {
      boolean result = true;
      // The do-while(false) runs once; each break skips to the return with result already set to
      // false.
      do
      {
         // user.dir is the working directory the JVM was started in, so update.zip must sit there.
         String userDir = System.getProperty("user.dir");
         String fileFn = userDir + File.separator + "update.zip";
         ZipFile zipFile = null;
         File file = new File(fileFn);
         if (!file.exists())
         {
            String[] message = new String[4];
            message[0] = "Can NOT find update.zip file";
            message[1] = "It is expected in the same directory as application:";
            message[2] = fileFn;
            message[3] = "Please check the file location";
            Handler.instance().popMessage(message, "Can NOT find update file", "error");
            result = false;
            break;
         }
         InputStream inputStream = null;
         try
         {
            zipFile = new ZipFile(file);
            // getEntry returns null when the archive has no entry with that name, which is
            // reported separately from read errors.
            ZipEntry zipEntry = zipFile.getEntry(configEntryName);
            if (zipEntry == null)
            {
               String[] message = new String[4];
               message[0] = "Problem with update.zip file-";
               message[1] = "Can NOT find installation configuration - " + configEntryName;
               message[2] = "Ypu may have an old version of the update file or it is corrupted";
               message[3] = "Please contact Example Vendor Ltd.";
               Handler.instance().popMessage(message, "Proble with the update file", "error");
               result = false;
               closeZip(zipFile);
               break;
            }
            // The stream stays open past this block; the next try parses it and the finally below
            // closes it.
            inputStream = zipFile.getInputStream(zipEntry);
         }catch(Exception e)
         {
            String[] message = new String[3];
            message[0] = "Problem reading installation configuration - " + configEntryName +
               " in update.zip";
            message[2] = e.getMessage();
            Handler.instance().popMessage(message, "Problem reading installation file", "error");
            result = false;
            closeZip(zipFile);
            break;
         }
         
         try
         {
            // false makes the builder non-validating, so a well-formed document is accepted
            // without DTD checks.
            SAXBuilder builder = new SAXBuilder(false);
            configDocument = builder.build(inputStream);
            
            inputStream.close();
            // Nulling the reference after closing keeps the finally block from closing the stream
            // a second time.
            inputStream = null;
            zipFile.close();
         }catch(JDOMException jde)
         {
            result = false;
            String[] message = new String[3];
            message[0] = "Following problem occur reading updater configuration file";
            message[1] = jde.getMessage();
            message[2] = "Please correct this problem and repeat installation";
            Handler.instance().popMessage(message, "Problem reading installer configuration", "error");
         }catch(IOException ioe)
         {
            result = false;
            String[] message = new String[3];
            message[0] = "Following problem occur reading updater configuration file";
            message[1] = ioe.getMessage();
            message[2] = "Please correct this problem and repeat installation";
            Handler.instance().popMessage(message, "Problem reading installer configuration", "error");
         }catch(Exception e)
         {
            result = false;
            String[] message = new String[3];
            message[0] = "Following problem occur reading updater configuration file";
            message[1] = e.getMessage();
            message[2] = "Please correct this problem and repeat installation";
            Handler.instance().popMessage(message, "Problem reading installer configuration", "error");
         }finally
         {
            // Runs on both success and failure, closing the stream if it is still open and then
            // the archive.
            try
            {
               if (inputStream != null)
               {
                  inputStream.close();
               }
            }catch(Exception e){}
            closeZip(zipFile);
         }
      }while(false);
      return result;
   }

   /**
    * Accepts null for the case where the archive was never opened, and ignores errors on close so
    * cleanup cannot throw.
    */
   private static void closeZip(ZipFile zipFile)
   {
      if (zipFile != null)
      {
         try
         {
            zipFile.close();
         }catch(IOException e){}
      }
   }
}
