/*
 * Checks a remote version descriptor, downloads an update archive over HTTP, and installs it by
 * unpacking the archive into the working directory and adding a classpath entry to the launcher
 * file. One object serves two modes. Download mode (installation false) fetches the descriptor
 * with getVersionId, compares build dates in isNewerVersion and streams the archive to update.zip
 * through writeFile. Install mode (installation true) finds that file with hasLocalFile and
 * unpacks it in installUpdate. Progress dialogs run on their own threads and poll the shared
 * fields transBytes, length and active. processUpdate and main drive the flow, switching the
 * object from download to install mode once a download has completed.
 */
package update;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;
import lordano.utils.Version;
import lordano.utils.VersionId;

public class SmartUpdate {

  /**
   * Read once when the class loads; the init folder, update.zip, unpack targets, installer lookup
   * and child process working directory are all resolved against it.
   */
  private static String userDir = System.getProperty("user.dir");
  /**
   * Ends with a separator so a bare file name can be appended, as isNewerVersion does with
   * VersionId.
   */
  private static String initDir = userDir + File.separator + "init" + File.separator; 
  
  /**
   * Bytes written so far by writeFile; reset to 0 at the start of each write and polled by the
   * DownloadProgress thread, so two threads share it.
   */
  private int transBytes = 0;
  /**
   * Expected download size taken from the connection's content length: 0 before any download, and
   * -1 when the server reports none, which writeFile replaces with the byte count once the whole
   * stream has been read.
   */
  private int length;
  
  private UpdaterSplashScreen splashUpdater;
  
  /*this is the flag to indicate if the application is integrated with custom
   * Installer - so we can decide the process for new TFCompanion */
  private boolean integrated;
  
  /**
   * Cleared by a Cancel button, by an install error, or by DownloadProgress when the byte count
   * reaches the length. The read loop in writeFile and each phase of installUpdate test it, and
   * writeFile sets it back to true when it finishes.
   */
  private boolean active = true;  //flag to control canceling of the update   
  
  /**
   * Connection settings read by getVersionId; processUpdate creates a default when none was set,
   * but a direct call to getVersionId needs this set first.
   */
  private UpdateSettings settings;
  private String webUrl;
  /**
   * Selects the mode: true unpacks a local update.zip, false checks the web and downloads.
   */
  private boolean installation;
  /**
   * Cached descriptor of the available update; downloadUpdate fetches it only while this is null.
   */
  private VersionId versionId;
  
  
  /**
   * Starts in integrated mode, so isNewerVersion compares against the running build date until
   * setIntegrated(false) is called.
   */
  public SmartUpdate(boolean install){
    installation = install;
    versionId = null;
    length = 0;   //0 is indication that length is not set
    integrated = true;
    // The archive address is read from the configuration key web once, at construction; later
    // configuration changes do not reach this object.
    webUrl = Handler.instance().getApplicationConfig().getProperty("web");
  }
  
    
  public void setSplashUpdater(UpdaterSplashScreen splash){
    splashUpdater = splash;
  }
  
  
  public void setIntegrated(boolean integrated){
    this.integrated = integrated;
  }
  
  public boolean isInstallation(){
    return this.installation;
  }
  
  public void setInstall(boolean setInstall){
     installation = setInstall;
  }
  
  public void setSettings(UpdateSettings set){
    settings = set;
  }
  
  /**
   * True when the byte count equals the expected length; before any download both are 0, so a
   * fresh object reports true. Example: a 10000-byte archive read as 4096 + 4096 + 1808 gives
   * transBytes 10000 and returns true.
   */
  public boolean isCompleted(){
    return (length == transBytes)?true:false;
  }
   
  public int getTransBytes(){
    return transBytes;
  }
  
  public int getLength(){
    return length;
  }
  
  /**
   * Makes sure the installer executable exists and runs it. When no file with the prefix is found
   * it downloads one, showing a notice only if the download completed. Any LordaNoException from
   * either step is shown to the user and turns the result to false.
   */
  public boolean processUpdateInstaller(){
    boolean success = true;
    try{
      String updFileName = findInstaller("TFCUpdater.");
      if(updFileName == null){
          //UpdateInstaller is NOT found Download it 
          if(downloadUpdateInstaller() ){
              //continue with installation
              String[] msgs = {"Update installer was downlaoded successfully","Now we will install  TFUpdater utility"};
              Handler.instance().popMessage(msgs, "Download completed","info");
          }
      }
      // Runs whether or not a download happened; installUpdater looks the file up again and does
      // nothing if it is still missing.
      installUpdater();
    }catch(LordaNoException tfc){
      String msgs[] = {tfc.getId(),tfc.getInfo(),tfc.getMsg()};
      Handler.instance().popMessage(msgs, "Problem with Update installer","error");  
      success = false;
    } 
    return success;  
  }
  
  
   public boolean downloadUpdateInstaller()throws LordaNoException{
     // The saved name is the text after the last slash, e.g. a location ending in /files/setup.exe
     // is saved as setup.exe; with no slash lastIndexOf gives -1, and the whole string is used.
     String url = Handler.instance().getApplicationConfig().getProperty("up_installer_location");
     InputStream stream = null;
     //preparing name to be saved 
     int slashPosition = url.lastIndexOf('/');
     String fname = url.substring(slashPosition + 1);
     try{
       URL location = new URL(url);  //can throw MalformedURLException , IOException
       URLConnection conn = location.openConnection();
       //Get the length of the stream in order to calculate the progress-download
       length = conn.getContentLength();
       String [] msgs = {"Downloading Update Utility for TFCompanion -Please wait"} ;
       stream = new BufferedInputStream(conn.getInputStream());

        //WRITE FILE TO LOCAL DRIVE, 
       writeFile(fname,stream,msgs[0]);
       
     }
    catch(MalformedURLException mu)  { throw new LordaNoException("downloadUpdateInstaller","URL is not valid","Please check the host and port number, contact Acme Software"); }
    catch(InterruptedIOException iio){ throw new LordaNoException("SmartUpdate::writeFile","Problem with Reading TFCUpdater from the Web","Data Transfer was Interrupted"); }
    catch(IOException ioe)           { throw new LordaNoException("downloadUpdateInstaller","Problem with Reading TFCUpdater from the Web","Check Internet Connection"); }
    catch(Exception ex)              { throw new LordaNoException("downloadUpdateInstaller","Problem with Reading Update from the Web","Transfer was Interrupted"); }
    finally{
       // Closing here releases the stream on both the normal and the exception path; a close
       // failure replaces any earlier outcome with a new exception.
       try{ if(stream!= null)  stream.close(); }
       catch(IOException ioe) { throw new LordaNoException("downloadUpdateInstaller","Problem with Reading TFCUpdater from the Web","Check Internet Connection"); }
     }
    // Completion is judged by byte count rather than by writeFile returning, because a cancelled
    // transfer returns normally with fewer bytes than length.
    return isCompleted(); 
  }
   
  
   /**
    * Runs the installer found by prefix in the working directory as a child process and blocks
    * until it exits. A nonzero exit code raises an exception inside the try, and since the catch
    * takes every Throwable, that exception is rewrapped with its own message as the detail text.
    * With no matching file nothing runs and no error is raised.
    */
   public void installUpdater()throws LordaNoException{
     String updFileName = findInstaller("TFCUpdater.");
     int returnValue = 1;

     try{
       if(updFileName != null){
          Process proc = Runtime.getRuntime().exec(updFileName,null, new File(userDir));  
         /* Install process supposed to take control until finished */
          proc.waitFor();
          returnValue = proc.exitValue();
          if(returnValue == 0) {
            //success
          }else{
            throw new LordaNoException("There was a problem during installation of TFUpdater","Installation process is terminated abnormally","You may need to exit the application and try to install manually");
          }
          // Reached only on exit code 0; a failed run leaves through the throw above without this
          // call.
          if(proc != null) proc.destroy();  //release resources  
       }/*END UPDATER is not yet installed*/
    }catch(Throwable ext){
       throw new LordaNoException("There was a problem during installation of TFUpdater",ext.getMessage(),"You may need to exit the application and try to install manually");
    }
  }
  
   
  /** Checks if the update file is in local directory 
  * - if not, user can invoke selection dialog to browse/or connect to Web 
  */
  public File hasLocalFile() throws LordaNoException{
     // Only update.zip in the working directory is checked here; the dialog below is offered only
     // when it is missing.
     File file = null;
     file = new File(userDir + File.separator + "update.zip");
     if (!file.exists()){
        //there is no update.zip file in current directory , 
        String [] message = { "Update file is not found in the local directory",
        "Select Browse to locate update.zip file manually",
        "Select Check Web - to check if update is available for download"};
        String [] options = {"Check Web","Browse"};
          //ask where to check for the update - web or direcory
          switch( Handler.instance().popOptionDialog(message, "File option selection", "info", options, options[0])){
           // Choice 0 downloads through downloadUpdate, which may decline when no newer build
           // exists, so the file is looked up again and null is returned if it is still not there.
           case 0: 
                 //download from the WEB from selected location
                 downloadUpdate();
                 //check again if file is there after download
                 file = new File(userDir + File.separator + "update.zip");
                 if(!file.exists()) file = null;
                 break;
           // Every value other than 0 falls here, so the chooser opens for Browse and for any
           // other result the dialog returns; whatever getFile yields is returned unchanged, and
           // installUpdate rejects a null.
           default: //should be browse                               
                 file = Handler.instance().getFile(null,"Update file","zip");                      
         }  
      }
     return file;
  }
   
  
  /**
   * If update is integrated with custom installer it is compared 
   * by Build Date. 
   * Otherwise use VersionID location*/
  private boolean isNewerVersion(VersionId available){
    // Integrated mode compares the descriptor's build date with the running build; otherwise it
    // compares with the descriptor saved in the init folder. The test is strictly later, so equal
    // dates give false and the same build is not offered again.
    boolean flag = false;
    if(integrated){  
      Date builtDate = Version.getBuildDate();
      flag = (available.getBuildDate().after(builtDate))?true:false;
    }else{ 
      //compare file content in ../init/VersionId and compare timestamp of the descriptor-available    
      File fileVID = new File(initDir + "VersionId");
      // With no saved descriptor the comparison cannot be made, so the user decides; choice 0
      // proceeds as if the update were newer.
      if(!fileVID.exists()){
          String msg [] = {"Version id is not found", "Can NOT determine if available update is fresh or old",
          "If you are using the Update utility for", "The first time on this installation",
          "Please ignore this message and proceed with the update"};
          String [] options = {"Update","Cancel"};
          switch(Handler.instance().popOptionDialog(msg, "Version unknown", "warning", options, options[0])){
            case 0: flag = true;
                    break;
            default: flag = false;        
          }
      }else{
        try{
          // The nested try closes the file stream even when reading or casting fails, and any
          // failure lands in the outer catch, which shows a message and yields false.
          FileInputStream fisVID = new FileInputStream(fileVID);
          try{
            ObjectInputStream oisVID = new ObjectInputStream(fisVID);
            VersionId existing = (VersionId) oisVID.readObject();
            oisVID.close();
            flag = (available.getBuildDate().after(existing.getBuildDate()))?true:false;
          }finally{
            fisVID.close();
          }

        }catch(Exception err){
                 String [] msg = {"Problem reading local VersionId file"," There maybe a sharing violation or internal problem",
                                  "Please close any directory listing where VersionId file is located","To prevent sharing violation and try again",
                                  "If the problem persist please contact bug_report@acme.example"};
                 Handler.instance().popMessage(msg,"Problem VersionId","error");   
                 flag = false;
        }
      }
    }
    return flag;
  }

   
            
  /**
   * Drives a whole update and throws nothing; each failure is shown in a dialog and ends the
   * method. Download mode fetches the descriptor, offering the connection dialog once on failure,
   * then downloads. In integrated mode it then starts the external updater and exits the JVM;
   * otherwise it switches itself to install mode and calls itself again. Install mode calls
   * readUpdate, which finds update.zip and unpacks it.
   */
  public void processUpdate(){
    //if we are installing then we assume that update file already exists locally, since we taking
    //care of it at the initial caller main()
    //so we need to deal only with downloading
     
     if(settings == null){ 
        // A default settings object keeps getVersionId from reading a null field.
        settings = new UpdateSettings();
     }
     
     if(!installation){
         if(splashUpdater != null){
             splashUpdater.setText("Checking available updates...");
         }
         
         try{
            // Stored in the field so downloadUpdate reuses it without a second fetch.
            versionId = getVersionId();
         }catch(LordaNoException tfc){
           String[] msg = {"Following problem occured during the attempt","To connect and read from the Web",
                           tfc.getId(),tfc.getMsg(),tfc.getInfo(),"If you are using proxy server, you need to check the port and server name","Please ask your system Administrator to give this information","Alternatively, you can download update manually from www.acme.example","And install it from the location on your computer"}; 
           String[] opts = {"Update Connection","Download Manually"};
           switch(Handler.instance().popOptionDialog(msg,"Problem connecting and reading from Web","info",opts,opts[0])){
             case 0 : //let user to set the connection
                      // The dialog is modal, so setVisible returns only once it is hidden or
                      // disposed. The retry runs only if it is still displayable; otherwise the
                      // switch breaks with versionId still null, and downloadUpdate tries the
                      // fetch once more.
                      UpdateDialog dlg = new UpdateDialog(new JFrame(),true);
                      dlg.setSettings(settings);
                      dlg.setVisible(true);
                      if(dlg.isDisplayable()){
                         //continue with the connection- check setting and update if required
                         setSettings(settings);  
                         dlg.dispose();
                         try{
                           versionId = getVersionId();
                         }catch(LordaNoException tfc2){
                           String [] msg2 = {"Following problem occured this time during the attempt","To connect and read from the Web",
                                             tfc2.getId(),tfc2.getMsg(),tfc2.getInfo(),"Please use manual download of the update"};
                           Handler.instance().popMessage(msg2,"Connection problem","warning");
                           return;   //this will break down
                         }//second attempt   
                      }
                      break;
             // Any choice other than 0 ends the run after pointing the user to a manual download.
             default: String [] msg2 = {"Please download update manually from www.acme.example", "To your computer and execute this program again for installation", "Please check the build date of your version of the software", "Use Help/About from the main menu to check this information"};
                      Handler.instance().popMessage(msg2,"Manual Download option","info");    
                      return;
           }//END sumitch
         }
         
         try{
           // false means no newer build or a declined download, and the method ends silently. true
           // only says the transfer ran, so completion is checked separately against the byte
           // count.
           if(downloadUpdate()){   
               if(isCompleted()){
                   if(integrated){
                      String [] msgs = {"Download is completed successfully","Update file update.zip is saved in the local directory:",
                      userDir + File.separator + "update.zip",
                      "Application will exit now and start TFUpdater utility","Any unsaved data in TFCompanion may be lost"};
                      String [] options = {"Start installation","Cancel"};
                      int choice = Handler.instance().popOptionDialog(msgs,"Installation confirmation","info", options, options[0]);
                      // Choice 1 is Cancel; any other value starts the installer.
                      if(choice == 1) {
                          return;   //terminate install process
                      }else{
                          //start installer
                          String updFileName = findInstaller("TFUpdater.");
                          if(updFileName == null){
                              //UpdateInstaller is NOT found Download it 
                              String [] msg2 = { "Cannot find TFUpdater utility",
                              "Would you like to download and install it now?",
                              "If you are not connected to the WEB you may need download",
                              " And copy installer manually"};
                              // The options array is reused for the second dialog, so index 1
                              // still means Cancel.
                              options[0] = "Install Update Utility ";
                              options [1] = "Cancel";
                              choice = Handler.instance().popOptionDialog(msg2,"Updater not installed","warning",options, options[0]);
                              if(choice == 1) return;
                              // On failure processUpdateInstaller has already shown its own
                              // message.
                              if(!processUpdateInstaller()) return;
                              //reassign the custom installer name
                              updFileName = findInstaller("TFUpdater.");
                              msg2 = new String[]{"TFUpdater was installed successfully","Executable file: " + updFileName + " is located in",userDir,
                              "Application will now terminated -TFUPdater will start ","And continue updating process",
                              "If TFUpdater does not start automatically - please start it manually"};
                              Handler.instance().popMessage(msg2,"Installation completed","info");
                          }
                          //continue and start Updater
                          try{
                            // Starts the updater without waiting for it, then ends this JVM with
                            // status 0, so nothing after this line runs on success; an exception
                            // from exec is caught below and the application keeps running.
                            Runtime.getRuntime().exec(updFileName,null, new File(userDir));                      
                            System.exit(0);   //close up the Application
                          }catch(Throwable ext){
                              String [] msg2 = { "There was a problem starting update utility: TFUpdater"
                              ,ext.getMessage(),
                              "If the problem persist please contact Acme Software, Inc."};
                              Handler.instance().popMessage(msg2,"Problem with update","error");
                              return;
                          }
                      }
                   }else{
                     //offer to install update from here
                     String [] msgs = {"Download is completed successfully","Update file update.zip is saved in the local directory:",
                                       userDir + File.separator + "update.zip",
                                       "Do you want to install update now"};
                     String [] options = {"Install update","Exit"};
                     int choice = Handler.instance().popOptionDialog(msgs,"Installation options","info", options, options[0]);
                     // Choice 1 is Exit and leaves update.zip on disk for a later run.
                     if(choice == 1) {
                          return;   //terminate download process
                     }else{ 
                         //start installer procedure
                           installation = true;
                           processUpdate();  //which system should call itself
                     }
                   }
               }else{ //download is not completed try to download again
                    // Example: a 500000-byte archive cut off after 320000 bytes reports both
                    // figures here; the partial update.zip stays on disk, and the next download
                    // overwrites it because FileOutputStream truncates.
                    String [] msgs = {"Download was not completed", "There maybe problems with the connection",
                              "Update size= " + getLength() + "bytes" + " ,downloaded only " + getTransBytes()+ " bytes",
                              "If the problem persist - try the manual download"};
                    Handler.instance().popMessage(msgs,"Incomplete download","warning");
                    return; //this will break down
                    
               }
           } //END downloadUpdate()
         }catch(LordaNoException tfc){
               String [] msg = { "There was a problem downloading update",
                                 null,
                                 tfc.getId(),tfc.getMsg(),
                                 tfc.getInfo(),
                                 "If the problem persist please contact Acme Software, Inc.",
                                 "In a meantime, you may want to use manual download of the update",
                                 "Directly from the www.acme.example"};
                   Handler.instance().popMessage(msg,"Downlaod Problem","warning");
                   return;
         }
     }else{  //install from local file 
          // readUpdate returns only after installUpdate finishes, so the success message appears
          // only when no exception came out.
          try{
            //we start by assuming that update file exist in Init process
            readUpdate();
            String msg[] = {"New update is successfully installed","You may want to verify the update",
            "By checking the current build date in the application","Use Help/About from the main menu and select Info tab"};
            Handler.instance().popMessage(msg,"Installation completed","info");
          }catch(LordaNoException tfc){
              //report error
              String [] msg = { "There was a problem installing update",
                                 null,
                                 tfc.getId(),tfc.getMsg(),
                                 tfc.getInfo(),
                                 "If the problem persist please contact Acme Software, Inc."};
              Handler.instance().popMessage(msg,"Problem installing update","error");              
          }
     }
  }/* END Process update*/
    
   
  /**
   * Returns false when the available build is not newer or the user cancels. It returns true once
   * the archive has been streamed to update.zip, whether or not every byte arrived, so callers
   * check isCompleted for that. Every exception is rewrapped as a LordaNoException.
   */
  private boolean downloadUpdate() throws LordaNoException{
     InputStream stream = null;
     boolean complete = true;
    try{
      // Reuses a descriptor already fetched by processUpdate or main, avoiding a second network
      // request.
      if(versionId == null){
          versionId = getVersionId();  
      }
      
      if(!isNewerVersion(versionId)) {
          String [] msg = { "You have the latest release: Build - " + DateFormat.getDateInstance().format(Version.getBuildDate()),
          "No new build is available",
          "Thank you, Check again soon"};
          Handler.instance().popMessage(msg,"Update status","info");
          
          complete = false;
      }else{
          String [] msg = { "Following new update is available:",
          "Build " + DateFormat.getDateInstance().format(versionId.getBuildDate()),
          "Would you like to download this update?"};
          String [] options = {"Download","Cancel"};
          
          // Index 1 is Cancel; every other value, including 0, proceeds to the download.
          switch( Handler.instance().popOptionDialog(msg, "Update download", "info", options, options[0])){
            case 1: complete = false;
                    break;
            default:  //allow to read it
                    if(splashUpdater != null){
                         // Moves the splash screen to its download step; installUpdate later moves
                         // it to step 4.
                         splashUpdater.setValue(3);    //allign with the splash screen steps
                         splashUpdater.setText("Downloading update...");
                    }
                   
       
                    URL location = new URL(webUrl);  //can throw MalformedURLException , IOException
                    URLConnection conn = location.openConnection();
                    //Get the length of the stream in order to calculate the progress-download
                    length = conn.getContentLength();
                    String [] msgs = {"Downloading Update for TFCompanion -Please wait"} ;
                    stream = new BufferedInputStream(conn.getInputStream());

                    //WRITE FILE TO LOCAL DRIVE, 
                    writeFile("update.zip",stream,msgs[0]);  
            } 
      }     
     }
    catch(MalformedURLException mu)  { throw new LordaNoException("readUpdate","URL is not valid",
    "Please check the host and port number, contact Acme Software"); }
    catch(InterruptedIOException iio){ throw new LordaNoException("SmartUpdate::writeFile","Problem with Reading Update from the Web","Data Transfer was Interrupted"); }
    catch(IOException ioe)           { throw new LordaNoException("readUpdate","Problem with Reading Update from the Web","Check Internet Connection"); }
    catch(Exception ex)              { throw new LordaNoException("readUpdate","Problem with Reading Update from the Web","Transfer was Interrupted"); }
    finally{
       // Closing here covers both the normal and the exception path; a close failure replaces any
       // earlier outcome with a new exception.
       try{ if(stream!= null)  stream.close(); }
       catch(IOException ioe) { throw new LordaNoException("readUpdate","Problem with Reading Update from the Web","Check Internet Connection"); }
     }
    return complete; 
  }
  
  /**
   * Installs in four phases, each guarded by active so that a cancel or an error skips the rest.
   * First it reads the classpath action from the XML descriptor, then it unpacks every zip entry
   * into the working directory. Then it adds that classpath to the launcher file and finally
   * removes the install files. Errors record a three-part message in msgs instead of throwing at
   * once; the last block turns the message recorded last into the exception.
   */
  private void installUpdate(File f) throws LordaNoException{    
    String msgs[]  = null, classPath = null;
    // Reset so a cancel left over from an earlier run does not abort this one.
    active = true;  //re-active down-loading flag   
    // A null file, which hasLocalFile returns when a download leaves no update.zip, stops here
    // before any dialog is built.
    if(f == null) throw new LordaNoException("readUpdate", "Update file is  NOT found ","No update is available");
   
     //PREPARE PROGRESS MONITOR
    if(splashUpdater != null){
         splashUpdater.setValue(4);     //allign with the splash screen steps
         splashUpdater.setText("Installing update...");
    }
   
    String []  sections = new String[] {"Extracting and parsing TFC_update.xml" ,"Extracting ","Parsing and updating Launcher"};
    // The 4 matches the four setProgress steps below, one per phase.
    ProgressDialog progress = new ProgressDialog("Installation", "Installing update: update.zip",4);
    //PROGRESS CANCEL LISTENER -INTERRUPT DOWNLOADING
    progress.addCancelListener(new ActionListener() {
                public void actionPerformed(ActionEvent e){
                    progress.stop();
                    progress.closeDialog();
                    active = false;  
                }
      });
   //START EXTRCATING UPDATE    
   new Thread(progress, "Install_update").start();
      
   // Waits one second so the progress thread can show its dialog before statuses are sent to it;
   // an interruption is ignored.
   try{Thread.currentThread().sleep(1000);}  //force progress monitor to initialize
   catch(Exception ex){};
   //first Read Instructions about installation from the TFC_update.xml
   if(active){ //not aborted yet         
         try{
             //at this stage we just read classpath, the actions will be carried out later 
            progress.setStatus(sections[0]);    
            // Only the classpath value is kept now; it is applied in the launcher phase after the
            // files are unpacked, and a null result skips that phase.
            classPath = new parseUpdaterAction("TFC_update.xml").getClasspathAddAction();     
            progress.setStatus("TFC_update.xml extracted - preparing installation");  
            progress.setProgress(1);
         }catch(IOException ex){
              msgs = new String[] {"readUpdate", ex.getMessage(),"Problem reading install configuration file"};
              active = false;
         }
    }//check if installation is still active       
    
    //NEXT, EXTRACT AND INSTALL UPDATE.ZIP
   if(active){    //not aborted yet 
    ZipInputStream zin = null;  //used for unziping 
    BufferedInputStream bis = null;
    try{
         bis = new BufferedInputStream(new FileInputStream(f));
         System.out.println("Create Input Stream");
         zin = new ZipInputStream(bis);
         System.out.println("Create new ZipInput Stream");
         ZipEntry entry = null; 
         String zipName=""; 
         // After getNextEntry the stream is positioned at that entry's data, which unzipToFile
         // reads to its end before the next entry is requested.
         while((entry = zin.getNextEntry()) != null){
             System.out.println("Zip Entry Name= " + entry.getName());
              progress.setStatus(sections[1] + entry.getName()); //display current section
              // unzipToFile throws for an entry that resolves outside the working directory or
              // cannot be written; that ends the loop and is recorded below, and files already
              // written stay in place.
              unzipToFile(zin, entry.getName());
              System.out.println("Unziped and saved :: " + entry.getName());  
              progress.setStatus(sections[1] + entry.getName() + "... installed"); //display current section
         }//end While
          
         // Closing the zip stream also closes the buffered file stream beneath it, so bis is
         // cleared to keep finally from closing it a second time.
         zin.close();            
         progress.setProgress(2);    //record progress 
         bis = null;
     }catch(ZipException ze){
          msgs = new String[] {"readUpdate", ze.getMessage(),"Update.zip file is corrupted-Please delete this file and try to repeat download"};
          active = false;
     }catch(IOException ioe){
          msgs = new String[] {"readUpdate", ioe.getMessage(),"Problem reading update.zip file"};
          active = false;
     }catch(LordaNoException tfc){
         msgs = new String[] {tfc.getId(), tfc.getMsg(), tfc.getInfo()};
         active = false;
     }catch(Exception ex){
          //we need to close stream here,-just cannot predict if it is of type ZipEntryInput
          msgs = new String[] {"readUpdate", ex.getMessage(),"Problem reading update.zip file- Please check that TFcompanion is NOT running"};
          active = false;
     }finally{
          // A close failure here overwrites any message recorded above but does not clear active.
          try{
          if(zin != null) zin.close();
          if(bis != null) bis.close();
          }catch(IOException ioe){
              msgs = new String[] {"readUpdate", ioe.getMessage(),"Problem reading update.zip file- Please delete this file and try to repeat download"};
          }
     }
   }/*END UPDATE ACTION */
   //CHECK AGAIN IF USER HAS NOT CANCELED INSTALL PROCESS   
   installing:
   if(active){    //not aborted yet
        //UPDATE CLASSPATH IN LAX FILE
        if(classPath != null){ 
            try{
                  progress.setStatus(sections[2]);
                  parseLax nlax = new parseLax();
                  // Asks parseLax to apply its ADD action with this classpath to the
                  // lax.class.path= key; a false result counts as a failure.
                  if(!nlax.processAction(parseLax.ADD, "lax.class.path=",classPath)){
                      msgs = new String[] {"readUpdate", "Problem updating launcher","Application may not work properly - please contact Acme Software, Inc."};
                      active = false;
                  } 
              }catch(IOException ex){
                    msgs = new String[] {"readUpdate", "Problem updating launcher "+ex.getMessage(),"Application may not work properly - please contact Acme Software, Inc."};
                    active = false;
              }
              // Leaves the labelled block, skipping the cleanup and the final progress step, so
              // the block below reports the launcher error.
              if(!active) break installing;
              progress.setStatus("Launcher updated");  //update progress if successful
              progress.setProgress(3);
         }//end of classPath null vs. content dependancy 
        
       //REMOVE INSTALLATION FILES
       progress.setStatus("Removing files...");
       File tfcup = null;
       // Deleted immediately; the result of delete is not checked, so the status line is shown
       // either way.
       if((tfcup=(new File(System.getProperty("user.dir") + File.separator + "TFC_update.xml"))).exists()){
          tfcup.delete();
          progress.setStatus("TFC_update.xml is removed");  //update status 
       }
       //all others are optional
       File upd = null;
       if((upd=(new File(System.getProperty("user.dir") + File.separator + "update.zip"))).exists()){
          // deleteOnExit only schedules removal for JVM shutdown, so update.zip is still on disk
          // while the program keeps running.
          upd.deleteOnExit();
          progress.setStatus("update.zip is removed");  //update status 
       }
     progress.setProgress(4);
     // Stopping and closing here ends the progress thread on success; the block below does the
     // same for aborts.
     progress.stop();
     progress.closeDialog();
   } //end check if installation is still active
    
   // Cancels and errors both end here. A recorded message becomes the exception; with none
   // recorded, the abort is reported as a user action.
   if(!active){ //is stopped by user or by an error
      if(progress != null) { 
          progress.stop();
          progress.closeDialog();
      }
      if(msgs != null) throw new LordaNoException(msgs[0],msgs[1],msgs[2]);
      else throw new LordaNoException("Installing update","Installation was aborted - user action","You may need to repeat download and installation");
   }                                             
  }        
 
  
  /**
   * Install mode finds the archive and unpacks it, then returns false even on success, because
   * complete_response is set only in download mode. Download mode returns the result of
   * downloadUpdate. In install mode only an exception signals failure.
   */
  public boolean readUpdate() throws LordaNoException{
     File f = null; 
     boolean complete_response = false; 
     System.out.println("ReadUpdate");
     if(installation ){
         f = hasLocalFile();   //will browse or connect to WEB if user requests
         installUpdate(f);
     }else{
         complete_response = downloadUpdate();
     }
    return complete_response;
 }
    
  
  /**
   * Streams the input into fname, relative to the working directory, while a DownloadProgress
   * dialog on its own thread polls transBytes. Cancel clears active, which ends the loop after the
   * current chunk, and so does the monitor when transBytes reaches a known length. The finally
   * block sets active back to true and closes the file, the dialog and the monitor on every path.
   */
  private void writeFile(String fname, InputStream stream, String message) throws LordaNoException{
     // Integer division in thousands: 2500000 bytes shows as 2500 KB, and an unknown length of -1
     // shows as 0 KB.
     String numKbytes = "File size: " + String.valueOf((length/1000)) + " KB";
     // Built before the thread starts, so the dialog and its button exist when the cancel listener
     // is attached.
     DownloadProgress progress = new DownloadProgress(message,numKbytes);     //setting progress here 
     //PROGRESS CANCEL LISTENER -INTERRUPT DOWNLOADING
       progress.addCancelListener(new ActionListener() {
                   public void actionPerformed(ActionEvent e){
                       active = false;  
                   }
         });
         Thread monitor =  new Thread(progress, "ProgressMonitor");
         monitor.start(); 
    //WRITE FILE TO LOCAL DRIVE, 
     File f  = new File(fname);
     FileOutputStream fos =  null;
     try{  
         System.out.println("Trying to write file: " + fname);
         fos  = new FileOutputStream(f);     
         int bufferSize = 1024*4; //4 KB byte 
         byte [] buffer = new byte[bufferSize];
         //START reading
         transBytes = 0;
         int numBytes = 0;            
         // The read happens before active is tested, so a chunk read after a cancel is dropped and
         // transBytes stays below length.
         while(((numBytes = stream.read(buffer)) != -1) && active){
           fos.write(buffer, 0, numBytes);
           transBytes+=numBytes;  
           fos.flush();        
       }//END WHILE READING DATA  
       // Example: a server that gives no length and sends 9000 bytes ends with length 9000, so
       // isCompleted is true; a cancelled run keeps -1 and stays incomplete.
       if(length < 0 && numBytes == -1) length = transBytes;   //unknown length: the whole stream was read
     }
    catch(FileNotFoundException fnfe) { throw new LordaNoException("SmartUpdate::writeFile","Problem with saving "+fname+" file to local drive", "Please contact Acme Software");   }
    catch(InterruptedIOException iio) {  throw new LordaNoException("SmartUpdate::writeFile","Problem with Reading "+fname+" from the Web","Data Transfer was Interrupted"); }
    catch(IOException ioe)            { throw new LordaNoException("SmartUpdate::writeFile","Problem with saving "+fname+" file to local drive","Please check that the directory in not Write-Only"); }
    catch(Exception ex)               { throw new LordaNoException("SmartUpdate::writeFile","Problem with saving "+fname+" file to local drive","Please check that the directory in not Write-Only"); }    
    finally{
        try{
           // Restored first so a later download or install starts active even if a close below
           // fails.
           active = true;  
           if(fos!=null) fos.close();
           //release resources
           if(progress!=null) progress.close();
           // Because active was just set back to true, a monitor that had not yet seen the cancel
           // would keep looping, so a thread still alive is stopped here.
           if(monitor != null){ if(monitor.isAlive()) monitor.stop();}//destroy resources
        }catch(Exception exc){ throw new LordaNoException("SmartUpdate::writeFile","Problem with saving "+fname+" file to local drive","Please check that the directory in not Write-Only"); }
     }
  }

  
   /** Extracts Update.zip to the same directory and copy all files there
     * recreating directory structure that was in the jar.
     * SHOULD THROW BACK ALL POSSIBLE EXCEPTIONS
     */
    private void unzipToFile(ZipInputStream zin, String name) throws LordaNoException{    
        FileOutputStream fos  = null;
        // Resolves the entry name against the working directory, so folders inside the archive
        // become subfolders there.
        File f= new File(userDir,name);            
        System.out.println("This is unzipToFile, writing file: " + name);             
        try{        
            // Both paths are canonical, so .. segments and links are resolved before the prefix
            // test, and the appended separator keeps a sibling folder whose name merely begins the
            // same way from passing. Example: ../lib/a.jar resolves into the parent's lib folder
            // and is refused.
            if(!f.getCanonicalPath().startsWith(new File(userDir).getCanonicalPath() + File.separator)){
                throw new LordaNoException("SmartUpdate::unzipToFile", "Entry is outside the installation directory: " + name, "Update.zip file is corrupted-Please delete this file and try to repeat download");
            }
            // Zip folder entries end in a slash. mkdir creates only the last level, so the parent
            // must already exist, e.g. from an earlier entry.
            if(f.isDirectory() || name.endsWith("/")){
                //this is only directory (folder) - check if already exist and create it
                System.out.println("This is directory... check if exist");
                if(!f.exists()){
                    f.mkdir();   //create directory
                }
                return;
            }
            //then write directly to local directly           
	          fos  = new FileOutputStream(f);          
	          int bufferSize = 1024*4; //4 KB byte 
	          byte [] buffer = new byte[bufferSize];
            //START reading              
	          int numBytes = 0;   
	          // read returns -1 at the end of the current entry, not of the archive, so only this
	          // entry's bytes are copied.
	          while((numBytes = zin.read(buffer)) != -1){
		                  fos.write(buffer, 0, numBytes);
        	  }//END WHILE READING DATA
	          fos.flush();
	          fos.close();  //lossen up the stream
		        // Cleared after the explicit close so finally does not close it again.
		        fos = null;
        }catch(IOException ioe) {
            ioe.printStackTrace(); 
            throw new LordaNoException("SmartUpdate::unzipToFile::IOException.Problem with saving files from Update.zip to local drive", ioe.getMessage(), "Please check directory attributes and sharing violation");		   
        }catch (Exception ex) {
            ex.printStackTrace();
            throw new LordaNoException("SmartUpdate::unzipToFile::Exception. Problem with saving files from update.zip to local drive", ex.getMessage(), "Please check that the directory in not Write-Only");
	      }finally{
               try {
	          if(fos!=null) fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    throw new LordaNoException("SmartUpdate::unzipToFile", "Problem with saving files from Update.zip to local drive","Please check that the directory in not Write-Only");
		       }
	    }
    
    } 
  
        
  /** Retrives Info about update 
    */
  public VersionId getVersionId() throws LordaNoException{
    // Downloads the serialized descriptor from a fixed address and reads one object through
    // versionInputStream. With direct settings it connects straight. Otherwise the proxy host and
    // port are set as JVM-wide system properties, which stay in force for later HTTP connections
    // in this process, including the archive download. The result is stored in versionId as well
    // as returned, and every failure becomes a LordaNoException.
    InputStream stream = null;
    System.out.println("getVersionId:entered");
    String version_url = "http://www.acme.example/html/download/update/VersionId";
    try{
        // settings must be non-null here; processUpdate and main set it before calling.
        if(settings.isDirect()){ 
          URL version_location = new URL(version_url);                    
          System.out.println("Prepare to open the connection");
          URLConnection conn = version_location.openConnection();
          System.out.println("Connection is opened..");
          stream = new BufferedInputStream(conn.getInputStream());
          System.out.println("Input stream is reading..");
          ObjectInputStream versionStream = versionInputStream(stream);
          versionId = (VersionId)versionStream.readObject();
          versionStream.close();
        }else{    //use proxy
          System.setProperty("http.proxyHost", settings.getHost());
          System.setProperty("http.proxyPort", String.valueOf(settings.getPort() ));
          URL version_location = new URL(version_url);                    
          System.out.println("Prepare to open the connection");
          URLConnection conn = version_location.openConnection();
          System.out.println("Connection is opened..");
          stream = new BufferedInputStream(conn.getInputStream());
          System.out.println("Input stream is reading..");
          ObjectInputStream versionStream = versionInputStream(stream);
          versionId = (VersionId)versionStream.readObject();
          versionStream.close();   
        }
   }
   catch(MalformedURLException mu) { mu.printStackTrace(); throw new LordaNoException("SmartUpdate::getVersionId","URL is not correct","Please contact Acme Software"); }
   catch(ClassNotFoundException ex) { ex.printStackTrace(); throw new LordaNoException("SmartUpdate::getVersionId","Internal Problem Reading Version ID","Please contact Acme Software"); }
   catch(IOException ioe)           { ioe.printStackTrace(); throw new LordaNoException("SmartUpdate::getVersionId, Problem Reading Version ID",ioe.getMessage(),"Please check your WEB connection"); }
   catch(Exception ex)              { ex.printStackTrace();  throw new LordaNoException("SmartUpdate::getVersionId, Problem Reading Version ID",ex.getMessage(),"Please check your WEB connection"); }
   finally{
     // A close failure is ignored; the descriptor has already been read or the error already
     // recorded.
     try{ if(stream != null) stream.close(); }
     catch(IOException ioe){ }
   }
  return versionId;
  }
  

  /** Object stream that only resolves the version descriptor and standard java types */
  private static ObjectInputStream versionInputStream(InputStream in) throws IOException{
    // resolveClass is consulted for every class descriptor in the stream. Only classes under java.
    // or in the package of VersionId can be loaded; anything else fails with InvalidClassException
    // before an instance is made.
    return new ObjectInputStream(in){
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
        String name = desc.getName();
        // Array names are unwrapped first: [Ljava.lang.String; loses its brackets and its L...;
        // wrapper and becomes java.lang.String, which is then checked like any other name.
        String base = name;
        while(base.startsWith("[")) base = base.substring(1);
        if(base.startsWith("L") && base.endsWith(";")) base = base.substring(1, base.length() - 1);
        else if(base.length() == 1 && name.startsWith("[")) return super.resolveClass(desc);
        String vidName = VersionId.class.getName();
        // Keeps the trailing dot, so a package whose name only starts with the same text does not
        // match.
        String vidPackage = vidName.substring(0, vidName.lastIndexOf('.') + 1);
        if(base.startsWith("java.") || base.startsWith(vidPackage)){
          return super.resolveClass(desc);
        }
        throw new InvalidClassException(name, "Unexpected class in version descriptor");
      }
    };
  }

  /**
   * Returns the first name in the working directory that starts with the prefix and does not end
   * in .lax, or null when none matches. File.list gives no order, so with several matches the pick
   * is not fixed.
   */
  private String findInstaller(String name){
    String instFileName = null;   
    File install = new File(userDir); 
    try{
          String [] subfiles = install.list(); 
          // list returns null for a directory it cannot read; the exception that follows is caught
          // and the method returns null.
          int len = subfiles.length;  
          for(int i=0;i<len;i++){
              if(subfiles[i].startsWith(name) && !subfiles[i].endsWith(".lax")){
                  return subfiles[i];
              }
            }//end of For 
    }catch(Exception ext){return instFileName; } 
  return instFileName; 
  }
  
  /**
   * Entry point. Without arguments, an update.zip in the working directory selects install mode;
   * otherwise the descriptor is fetched and the run ends unless its build is newer than the
   * running one. Any argument goes straight to download mode. Download mode downloads via
   * readUpdate and exits if the transfer was declined or incomplete. It then switches to install
   * mode and calls readUpdate again to unpack.
   */
  public static void main(String[] args){
        System.out.println("Starting Smart update");
        
        SmartUpdate updater = null;
        UpdateSettings initSettings = new UpdateSettings();
        try{
          //try to determine if update is locally available
          if(args.length == 0){
               //check if update file is there
               if(new File("update.zip").exists()){
                  updater = new SmartUpdate(true);
               }else{
                  //try to determine if new update is available from the Web
                  System.out.println("Calling and Trying to read VersionID");
                  updater = new SmartUpdate(false);
                  updater.setSettings(initSettings);
                  try{
                    // Called to cache versionId in the updater; a failure offers the connection
                    // dialog once.
                    updater.getVersionId();
                  }catch(LordaNoException tfc){
                     String[] msg = {"Following problem occured during the attempt","To connect and read from the Web",
                                     tfc.getId(),tfc.getMsg(),tfc.getInfo(),"If you are using proxy server, you need to set the port and server name",
                                     "To enable connection. Select YES to set it now.","Alternatively, you can download update file to your TFCompanion",
                                     "Installation directory and install from there- select NO in this case"}; 
                     
                     if(Handler.instance().popConfirmDialog(msg,"Problem connecting and reading from Web","YES_NO", JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION){
                        UpdateDialog dlg = new UpdateDialog(new JFrame(),true);
                        dlg.setSettings(initSettings);
                        dlg.setVisible(true);
                        // The comparison below fetches the descriptor again in any case, so a
                        // failure there reaches the outer catch and exits.
                        if(dlg.isDisplayable()){
                           updater.setSettings(initSettings);  
                           updater.getVersionId();
                           dlg.dispose();
                         }      
                     }else{
                        return;   //escape if user does not want to set the connection
                     }           
                  } 
                  // A strictly-later test against the running build, so an equal date ends the
                  // run; this is another network fetch.
                  if(!updater.getVersionId().getBuildDate().after(lordano.utils.Version.getBuildDate()) ){
                      String [] msg = { "No new updates are available","Check again later", null };
                      Handler.instance().popMessage(msg,"No new updates","info");
                      return;
                  }//End if
                }//end of the else check
          }//END ZERO ARGUMENTS
          else{  //READ FROM the WEB
              System.out.println("Reading from Web..");
              // Any argument at all selects download mode; the argument values are not read.
              updater = new SmartUpdate(false);
              updater.setSettings(initSettings);
          }  
          System.out.println("Trying to read Update");
          System.out.println("Reading...");   
          if(!updater.isInstallation()){
              // readUpdate is false when no newer build exists or the user cancelled, and
              // isCompleted is false for a partial transfer; either way the JVM exits.
              if(!updater.readUpdate() || !updater.isCompleted()){
                  String [] msg = {"Update is not completed"};
                  Handler.instance().popMessage(msg,"Update is not completed","warning");
                  System.exit(0);
              }
              // The second readUpdate call then takes the install branch and unpacks update.zip.
              updater.setInstall(true);
          }
          // In install mode readUpdate returns false even on success, so only an exception marks
          // failure here.
          updater.readUpdate();
       }catch(LordaNoException tfc){  
          String [] msg = {tfc.getId(),tfc.getMsg(),tfc.getInfo()}  ;
          Handler.instance().popMessage(msg,"SmartUpdate Error","error");
          System.exit(0);
      }//END CATCH          
  // Reached only when no exception came out of either readUpdate call.
  String [] msg = {"Update is completed successfully"}  ;
  Handler.instance().popMessage(msg,"Update is completed","info");
  System.exit(0);
  }//END MAIN
 
  

/** Progress dialog with the download gauge */  
 
 class DownloadProgress implements Runnable{
   /**
    * Inner class of SmartUpdate: it reads the outer length while building the bar and polls the
    * outer active, transBytes and length through the static helpers at the end of the file. Its
    * dialog is built on the caller's thread and shown by run on the monitor thread.
    */
   private String title;
   private String message;
   private JButton cancelButton;
   private JProgressBar progressBar;
   private JDialog dialog;
    
   /**
    * The dialog is built at once, so addCancelListener can be called before the thread starts.
    */
   DownloadProgress(String title, String message){
       this.title = title;
       this.message = message;
       buildDialog();
   }
    
   private void buildDialog(){
       JPanel gdPane = new JPanel();
       GridBagLayout gdbLayout = new GridBagLayout();
       gdPane.setLayout(gdbLayout);
       GridBagConstraints gdbConstraints = new GridBagConstraints(0,0,3,1, 0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
       JLabel text = new JLabel(title);
       gdbLayout.setConstraints(text,gdbConstraints);
       gdPane.add(text);
       gdbConstraints.gridy = 1;
       JLabel textMsg = new JLabel(message);
       gdbLayout.setConstraints(textMsg,gdbConstraints);
       gdPane.add(textMsg);
       gdbConstraints.gridy = 2;
       // Reads the outer length, so writeFile must have it set before constructing this dialog; an
       // unknown -1 becomes a maximum of 0.
       progressBar = new JProgressBar(JProgressBar.HORIZONTAL,0,Math.max(length,0));   //-1: length unknown
       progressBar.setStringPainted(true);
       gdbLayout.setConstraints(progressBar,gdbConstraints);
       gdPane.add(progressBar);
       gdbConstraints.gridy = 3;
       // The Cancel button takes one middle column of the three-column span used by the rows
       // above.
       gdbConstraints.gridwidth = 1;
       gdbConstraints.gridx = 1;
       gdbConstraints.weightx = 1.0;
       cancelButton= Handler.instance().createButton("Cancel","Cancel_.gif",120,20,new String[] {"Stops the " + title});
       gdbLayout.setConstraints(cancelButton,gdbConstraints);
       gdPane.add(cancelButton);
       // Non-modal, so showing it from run does not block the monitor thread.
       dialog = new JDialog(UtilsLeo.getFrame(),false);
       dialog.setTitle("Progress Dialog");
       dialog.getContentPane().add(gdPane);
       dialog.pack();
       UtilsLeo.centerDialog(dialog);
    } 
    
    public void addCancelListener(ActionListener actionListener) { cancelButton.addActionListener(actionListener);  }
       
    /**
     * Does nothing if the dialog is already disposed, e.g. by run, so both writeFile and run may
     * close it.
     */
    public void close(){
        if(dialog!=null && dialog.isDisplayable()){ 
          dialog.setVisible(false);
          dialog.dispose();
        }
    }
     
    /**
     * Polls every 200 ms, copying transBytes into the bar, until active goes false. With a known
     * length it clears active itself once transBytes reaches it, which also ends the read loop in
     * writeFile. Example: length 10000 and transBytes 10000 stop the loop on that pass.
     */
    public void run(){
        dialog.setVisible(true);
        dialog.toFront();
        while(isActive(SmartUpdate.this)){
            progressBar.setValue(getTransferred(SmartUpdate.this));
            // A length of -1 skips this test, so for an unknown size only Cancel or the end of
            // writeFile stops the loop; a length of 0 counts as known and stops it on the first
            // pass.
            if(getTotalLength(SmartUpdate.this) >= 0 && getTransferred(SmartUpdate.this) >= getTotalLength(SmartUpdate.this))
                setActive(SmartUpdate.this,false); 
            try{ 
              Thread.currentThread().sleep(200);  
            }catch(Exception ext){}   
        }//end while 
        dialog.setVisible(false);
        dialog.dispose();
        
    }//end run()
 }//end downloadProgress 
 
 /**
  * Static accessors that take the outer instance explicitly; DownloadProgress reads and writes the
  * shared fields only through them, and setActive returns the value it assigned.
  */
 static boolean setActive(SmartUpdate outer, boolean action){ return outer.active = action; }
 static int getTotalLength(SmartUpdate outer){ return outer.length; }   
 static boolean isActive(SmartUpdate outer){ return outer.active; }   
 static int getTransferred(SmartUpdate outer){ return outer.transBytes; }
 
}
