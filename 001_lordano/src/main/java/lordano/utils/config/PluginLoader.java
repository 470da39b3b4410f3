/*
 * Installs plugin packages delivered as zip files and keeps an XML registry of installed plugins.
 * An import reads the package's Plugin.xml descriptor, checks the plugin's version and required
 * Java version, and checks that each listed dependency is either already in the library directory
 * or inside the package. It then extracts entries that are newer than local copies under the user
 * directory and adds extracted dependencies to the launcher classpath. Finally it swaps the
 * plugin's element into the registry and writes the registry to disk. The registry document and
 * the XML parser are static fields, so loadPluginsConfiguration, importPlugin and savePluginConfig
 * all work on the same registry for every instance.
 */
package lordano.utils.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Category;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import lordano.ui.dialog.MenuCreator;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;
import lordano.utils.parse.LauncherConfigurator;

public class PluginLoader {
   
   /**
    * The log4j category is looked up by this literal string, so logging configuration must use
    * exactly that name.
    */
   private static Category log  = Category.getInstance("lordano.utils.config.PluginLoader.class");
   /**
    * Non-validating parser, created lazily by the first load or parse and then reused by every
    * instance.
    */
   private static SAXBuilder builder;
   /**
    * Registry shared by all instances; set by loadPluginsConfiguration and createDefaultDocument,
    * and changed in place by removePlugin and importPlugin.
    */
   private static  Document configDocument;

   /**
    * Reads the registry file and stores the result in the shared field even when it is null. A
    * missing file or a parse failure therefore clears any earlier registry, and the next import
    * starts from a default document.
    */
   public static Document loadPluginsConfiguration() {
  
      File configFile = new File(Constants.PLUGIN_CONFIG_PATH);
    
      Document document = null;
      if (configFile.exists()) {
         // Passing false to SAXBuilder turns off DTD validation, so only well-formed XML is
         // required.
         if (builder == null) {
            builder = new SAXBuilder(false);
         }
         InputStream inputStream = null;
         try {
            inputStream = new FileInputStream(configFile);
            document = builder.build(inputStream);
            log.info("Plugin configuration is loaded");
         } catch(JDOMException e) {
            log.error("Problem loading plugin configuration file", e);
            // Parse and I/O errors are logged and shown to the user as a pop-up; the method still
            // returns normally, with null.
            String[] msg = new String[] {
                  "There is a problem loading Plugins configuration file ",
                  e.getMessage(),
                  "Plugins cannot be loaded" };
            Handler.instance().popMessage(
                  msg, "Problem plugin configuration", "error");
         } catch (IOException e) {
            log.error("Problem loading plugin configuration file", e);
            String[] msg = new String[] {
                  "There is a problem loading Plugins configuration file ",
                  e.getMessage(),
                  "Plugins cannot be loaded" };
            Handler.instance().popMessage(
                  msg, "Problem plugin configuration", "error");
         } finally {
            if (inputStream != null) {
               try {
                  inputStream.close();
               } catch (IOException e) {
                  log.error("Closing input stream - this should never happened", e);
               }
            }
         }
      }
      configDocument = document;
      return document;
   }
   
   
   /**
    * Writes the given document, or the shared registry when the argument is null, to the registry
    * path. Returns true only after the whole document has been written. If both the argument and
    * the registry are null, nothing is written and false is returned.
    */
   public boolean savePluginConfig(Document document) {
      boolean status = false;
      if (document == null && configDocument != null) {
         document = configDocument;
      }
      if (document != null) {
         File indexFile = new File(Constants.PLUGIN_CONFIG_PATH);
         // old file is renamed and kept - one generation
         if (indexFile.exists()) {
            indexFile.renameTo(new File(Constants.PLUGIN_CONFIG_PATH + "_1"));
         }

         OutputStream out = null;
         try {
            // Indents with two spaces and puts each element on a new line; text normalizing
            // collapses runs of whitespace inside text content.
            XMLOutputter o = new XMLOutputter("  ", true);
            o.setTextNormalize(true);
            out = new FileOutputStream(new File(
                  Constants.PLUGIN_CONFIG_PATH));
            o.output(document, out);
            out.close();
            status = true;
         } catch (FileNotFoundException e) {
            log.error("savePluginConfig", e);
         } catch (IOException e) {
            log.error("savePluginConfig", e);
         } finally {
            if (out != null) {
               try {
                  out.close();
               } catch (IOException e) {
                  log.error("savePluginConfig", e);
               }
            }
         }
      }
      return status;
      
   }
   
   /**
    * Replaces the shared registry with an empty one: a root element holding only a version child
    * of 1.0. The comment is added at document level after the root, so it is written after the
    * closing root tag.
    */
   private Document createDefaultDocument() {
      configDocument = new Document(new Element("TFC_plugin_descriptor"));
      Comment comment = new Comment("This document describes the plugins that are used in TFCompanion. The file is created using TFCompanion, it is automatically updated when new plugins are added.  If you need to edit this file manually,please backup it before  editing");
      configDocument.addContent(comment);
      configDocument.getRootElement().addContent(new Element("version").addContent("1.0"));
      return configDocument;
   }
  
   /**
    * Parses a descriptor stream and always closes it, so the caller must not read the stream
    * again. Returns null after showing a pop-up if parsing fails.
    */
   private Document parseDescriptor(InputStream descriptor) {
      Document document = null;
      if (descriptor != null) {
         if (builder == null) {
            builder = new SAXBuilder(false);
         }
         try {
            document = builder.build(descriptor);
            log.info("Plugin configuration is loaded");
         } catch(JDOMException e) {
            log.error("Problem loading plugin descriptor", e);
            String[] msg = new String[] {
                  "There is a problem loading Plugin descriptor",
                  e.getMessage(),
                  "Plugin cannot be loaded" };
            Handler.instance().popMessage(
                  msg, "Problem plugin configuration", "error");
         } catch(Exception e) {
            log.error("Problem loading plugin descriptor", e);
            String[] msg = new String[] {
                  "There is a problem loading Plugin desriptor ",
                  e.getMessage(),
                  "Plugins cannot be loaded" };
            Handler.instance().popMessage(
                  msg, "Problem plugin descriptor", "error");
         } finally {
            if (descriptor != null) {
               try {
                  descriptor.close();
               } catch (IOException e) {
                  log.error("Closing input stream - this should never happened", e);
               }
            }
         }
      }
      return document;
   }
   
   /**
    * Removes the first plugin element whose trimmed name child equals the given name, and reports
    * whether one was removed. The loop stops right after the removal because the list from
    * getChildren reflects the element's content, and continuing would walk a list that has just
    * shrunk.
    */
   private boolean removePlugin(String name) {
      boolean status = false;
      if (configDocument != null) {
         List root = configDocument.getRootElement().getChildren("plugin");
         if (root == null || root.isEmpty()) {
            return status;
         }
         int count = root.size();
         for (int i = 0; i < count; i++) {
            Element plugin = (Element)root.get(i);
            String pluginName = plugin.getChildTextTrim("name");
            if (StringUtils.isNotBlank(pluginName) && name.equals(pluginName)) {
               configDocument.getRootElement().removeContent(plugin); 
               status = true;
               break;
            }  
         }
      }
      return status;
   }
   
   /**
    * Returns false as soon as an already loaded plugin has the same name and its isLaterVersion
    * check against the candidate is false. It returns true when no plugins are loaded or none of
    * them match that way.
    */
   private boolean isLatestVersion(PluginDetails plugin) {
      boolean isLatest = true;
      Collection list = MenuCreator.getInstance().getPlugins();
      if (list == null || list.isEmpty()) {
         return isLatest;
      }
      for (Iterator iter =list.iterator(); iter.hasNext();) {
         PluginDetails element = (PluginDetails)iter.next();
         if (element == null) {
            continue;
         }
         // Null entries in the menu's plugin collection are skipped, so only real plugin objects
         // are compared.
         if (element.getName().equals(plugin.getName()) && !element.isLaterVersion(plugin)) {
            isLatest = false;
            break;
         }
      }
      return isLatest;
   }
   
   /**
    * Copies one zip entry's stream to the same relative path under the user directory. Entries
    * ending in a slash become directories and no data is copied for them. Any failure is rethrown
    * as a LordaNoException with a message for the user.
    */
   private void unzipToFile( InputStream zipFileInputStream, String entryName) 
      throws LordaNoException {
      File dest;
      FileOutputStream oFile = null;
      dest = new File(Constants.USER_DIR,entryName);
      log.info("This is unzipToFile, writing file: " + entryName);
      try {
         // The entry name comes from the package, so a name such as ../x.jar would otherwise
         // resolve outside the user directory; the containment check rejects it before anything is
         // written.
         if (!isInsideDirectory(new File(Constants.USER_DIR), dest)) {
            throw new IOException("Entry " + entryName
                    + " is outside of the target directory");
         }
         if (dest.isDirectory() || entryName.endsWith("/")){ 
            log.info("This is directory... check if exist");
            if (!dest.exists()){
               dest.mkdir();
            }
            return;
         }
         // Creates missing parent folders so that nested entries such as lib/a.jar can be written
         // even when the zip has no separate directory entry for lib/.
         dest.getParentFile().mkdirs();
         oFile = new FileOutputStream(dest);
         byte[] buffer = new byte[4096];
         int length;
         while ((length = zipFileInputStream.read(buffer)) != -1){
            oFile.write(buffer, 0, length);
         }
         oFile.flush();
         oFile.close();
         oFile = null;
      } catch(java.io.IOException ex ) {
         ex.printStackTrace();
         throw new LordaNoException("PluginLoad::unzipToFile::IOException."
                 + "Problem with saving files from Update.zip to local drive",
                 ex.getMessage(),
                 "Please check directory attributes " +
                 "and sharing violation");
      } catch(Exception ex ) {
         ex.printStackTrace();
         throw new LordaNoException("PluginLoad::unzipToFile::Exception. "
                 + "Problem with saving files from update.zip to local drive",
                 ex.getMessage(),
                 "Please check that the directory in not Write-Only");
      } finally {
         try {
            if (oFile != null)
               oFile.close();
         } catch(java.io.IOException closeEx) {
            closeEx.printStackTrace();
            throw new LordaNoException("PluginLoad::unzipToFile",
                    "Problem with saving files from Plugin to local drive",
                    "Please check that the directory in not Write-Only");
         }
      }
   }
   
   /**
    * Canonical paths resolve .. segments and symbolic links before the prefix test. The trailing
    * separator stops a sibling from passing: with base /home/u, a file at /home/u2/a gives
    * /home/u2/a, which does not start with /home/u/.
    */
   private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
      String basePath = baseDir.getCanonicalPath();
      if (!basePath.endsWith(File.separator)) {
         basePath = basePath + File.separator;
      }
      return file.getCanonicalPath().startsWith(basePath);
   }
   
   /**
    * A dependency counts as satisfied if a file with that name is already in the library
    * directory, or if any zip entry name ends with it. For example, dependency a.jar is satisfied
    * by entry lib/a.jar. All missing names are collected and shown in one pop-up, a header line
    * followed by one line per name, and then false is returned.
    */
   private boolean checkDependencies(String[]  dependencies, String[] zipEntries) {
      boolean status = true;
      String[] notLoaded = null;
      for (int i = 0; i < dependencies.length; i++) {
         File file = new File((Constants.LIBRARY_DIR + File.separator + dependencies[i]));
         if (file.exists()) {
            continue;
         }
         boolean bExist = false;
         //
         // check if the dependency is in the zipped file --> load.
         //
         for (int j = 0; j<zipEntries.length;j++){
            if(zipEntries[j].endsWith(dependencies[i])){
               bExist = true;
               break;
            }
         }
         if(!bExist){
            // ArrayUtils.add makes a new one-element array when given null, so notLoaded stays
            // null while nothing is missing.
            notLoaded = (String[])(ArrayUtils.add(notLoaded, dependencies[i]));
         }
      }
      if (notLoaded != null) {
         String[] msg = new String[notLoaded.length + 1];
         msg[0] = "Cannot load plugin - following elements are missing";
         for (int j = 0; j < notLoaded.length; j++) {
            msg[j + 1] = notLoaded[j];
         }
         Handler.instance().popMessage(msg, "Ploblem loading plugin",
                    "error");
         status = false;
      }
      return status;
   }
   
   /**
    * An entry is up to date only if the local copy exists and its modification time is not earlier
    * than the entry's stored time. For example, local 1000 ms against entry 2000 ms gives false,
    * so the entry is extracted; equal times give true, so it is skipped.
    */
   private boolean isUpToDate(ZipFile zipFile, String entryName) {
      boolean isUpToDate = true;
      ZipEntry entry = zipFile.getEntry(entryName);
      
       File dest = new File(Constants.USER_DIR + File.separator + entryName);
       if (!dest.exists()) {
          isUpToDate = false;
       } else {
          long localFileDate =  dest.lastModified();
          if (localFileDate < entry.getTime()) {
             isUpToDate = false;
          }
       }
      return isUpToDate;
   }
   
   /**
    * Runs the version check first and the Java check only when that passes. Either failure shows
    * its own pop-up, so callers only need the boolean result.
    */
   private boolean verifyPlugin(PluginDetails plugin) {
      boolean isOk = true;
     
      isOk = isLatestVersion(plugin);
      if (isOk) {
         // Compares the plugin's minimum Java version with the version of the running JVM as
         // reported by commons-lang.
         isOk = SystemUtils.isJavaVersionAtLeast(plugin.getMinJavaVersion());
         if (!isOk) {
            String[] msg = new String[] {
                         "Plugin " + plugin.getName(),
                         "Requires Java version " + plugin.getMinJavaVersion() + " or higher",
                         "Please update your configuration and try again",
                         "Note. If you have already a valid Java version installaed on the computer -",
                         "Please use Configure/Configure Launcher to configure software with selected Java version"};
            Handler.instance().popMessage(msg, "Incorrect java version", "warning");
            log.warn("Incorrect java version: " + SystemUtils.JAVA_VERSION_FLOAT + "; Required version - " + plugin.getMinJavaVersion());
         }
      } else {
         String[] msg = new String[] {
               "The latest plugin " + plugin.getName(),
              "Is already loaded - update is not needed"
         };
         Handler.instance().popMessage(msg, "Plugin is already loaded", "info");
         log.info("Plugin was previously loaded");
      }
      return isOk;
   }
              
    
   /**
    * Installs one plugin package and returns true only when the registry has been saved. Any
    * failure is logged or shown to the user and gives false, and the zip file is closed on every
    * path.
    */
   public boolean importPlugin(File pluginPackage) {
      boolean status = false;
      ZipFile zipFile = null;
      
      try {
         zipFile = new ZipFile(pluginPackage);
         ZipEntry zipEntry = zipFile.getEntry("Plugin.xml");
         if (zipEntry != null) {
            
            Document document = parseDescriptor(zipFile.getInputStream(zipEntry));
            //
            //  verify that the plugin is valid
            //
            
            if (document == null || !document.getRootElement().getName().equals("plugin")) {
               log.error("Plugin descriptor is not valid - root element name should be 'plugin'");
               return status;
            }
            
            PluginDetails plugin = PluginDetails.parsePlugin(document.getRootElement(), null);
            //
            // check if this is latest version and the Java version is sufficient
            //
         
            if (!verifyPlugin(plugin)) {
               return status;
            }
            // Splitting on a single character ignores empty tokens, so a.jar,,b.jar gives two
            // names.
            String[] dependencies = StringUtils.split(plugin.getDependency(), ',');
            
            String[] updFiles = null;
            // All entry names are collected first because dependency checking and extraction each
            // scan the full list more than once.
            for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
               ZipEntry entry = (ZipEntry)entries.nextElement();
               updFiles = (String[]) ArrayUtils.add(updFiles, entry.getName());
            }
           
            String[] unzippedDependencies = null;

           
            boolean isOk = checkDependencies(dependencies, updFiles);
            if (isOk) {
               
               // For each dependency, only the first matching entry that is out of date is
               // extracted and recorded. Matching entries that are already up to date are skipped,
               // and the search goes on to the next matching entry.
               for (int i = 0; i < dependencies.length; i++) {
                  for (int j = 0; j < updFiles.length; j++) {
                     if(!updFiles[j].endsWith(dependencies[i])){
                        continue;
                     }
                      // check if there is not more recent version to load
                     if (!isUpToDate(zipFile, updFiles[j])) {
                        unzipToFile(zipFile.getInputStream(zipFile.getEntry(updFiles[j])), updFiles[j]);
                        unzippedDependencies = (String[]) ArrayUtils.add(unzippedDependencies,updFiles[j]);
                        break;
                     }
                  }
               }
               //unzip Plugin.xml, plugin jar and all dependencies
               for (int k = 0; k < updFiles.length; k++){
                  //
                  // check that the entry is not already loaded in dependencies
                  //
                  boolean loadFile = false;
                  // Once any dependency has been extracted, this second pass skips Plugin.xml and
                  // the entries already extracted. If no dependency was extracted, every entry,
                  // Plugin.xml included, is offered for extraction subject to the date check.
                  if (unzippedDependencies != null) {
                     if (!updFiles[k].endsWith("Plugin.xml")) {
                        if (!UtilsLeo.matchString(unzippedDependencies, updFiles[k])) {
                           loadFile = true;
                        }
                     }
                  } else {
                     loadFile = true;
                  }
                  if (loadFile) {
                     // check if there is not more recent version to load
                     if (!isUpToDate(zipFile, updFiles[k])) {
                        unzipToFile(zipFile.getInputStream(zipFile.getEntry(updFiles[k])), updFiles[k]);
                     }
                  }
               }
               //
               // add the unzipped dependencies to the launcher classpath
               //
               if (unzippedDependencies != null && unzippedDependencies.length > 0) {
                  // Only dependencies extracted in this import are added to the launcher
                  // classpath; dependencies found already up to date are left out.
                  LauncherConfigurator launcherConfigurator = new LauncherConfigurator(true);
                  launcherConfigurator.updateClasspath(unzippedDependencies);
               }
               // update plugin configurator
               if (configDocument == null) {
                  createDefaultDocument();
               }
              
               // The plugin element is detached from the descriptor because a JDOM element can
               // have only one parent, and it must have none before it is added to the registry.
               Element element = document.getRootElement().detach();
               // Removing any entry with the same name first means a reimport replaces that
               // plugin's entry instead of adding a duplicate.
               removePlugin(element.getChildTextTrim("name"));
               configDocument.getRootElement().addContent(element);
               // Passing null makes savePluginConfig write the shared registry that was just
               // updated.
               status = savePluginConfig(null);
              
               
            } else {
               log.error("Problem loading plugin - some dependencies are not satisfied");
            }
         } else {
            log.error("Plugin descriptor 'Plugin.xml' is not found - it should be located in plugin zip file");
         }
         
      } catch(Exception ex) {
         // Exceptions from here on, including LordaNoException from extraction, are only logged,
         // and the method returns false.
         log.error("Problem importing plugin", ex);
      } finally {
         if (zipFile != null) {
            try {
               zipFile.close();
            } catch (IOException e) {
               log.error("Closing zip file", e);
            }
         }
      }
      return status;
   }
   
   /**
    * Manual test entry point: it sets up logging, loads the Administrator profile, and imports a
    * package from the plugin_test folder under the user directory.
    */
   public static void main(String[] args) {
      Handler.instance().configureLog();
       ConfigurationManager.instance().loadUserProfile("Administrator");
      PluginLoader pluginLoader = new PluginLoader();
      File zipFile = new File(Constants.USER_DIR + File.separator + "plugin_test" + File.separator +
                              "Acme.plg");
      if (pluginLoader.importPlugin(zipFile)) {
         log.info("successfully loaded plugin");
      }
   }

}
