/*
 * Enforces the evaluation-copy limit by keeping a serialized Evaluation object in the file
 * init/evaluation under the working directory. checkIfValid is the entry point. It loads that
 * file, or, if the file is absent, scans the init directory for a key file, either plain
 * serialized or a zip with an "evaluation" entry, and finally asks the user to pick one. Every
 * successful load from another file is copied into init/evaluation through saveEvaluation. Once a
 * key is loaded, checkIfValid runs checkTheEnd and checkConsistency on it, stamps the last date
 * and writes it back. The evaluation field is the state shared by all loaders and checks, so a
 * load must succeed before the checks run.
 */
package lordano.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Category;

/**
 * This class does the evaluation copy management
 */
public class EvaluationManager
{
   /**
    * The stored key lives at <user.dir>/init/evaluation, and every load and save goes through this
    * one file, so a key found under another name is copied here once it loads.
    */
   final static File evaluationFile = new File(System.getProperty("user.dir")+ File.separator+
                                               "init"+ File.separator + "evaluation");
   /**
    * The same init directory as a string ending in the separator, so names returned by list() can
    * be appended directly in findEvaluationKey.
    */
   final static String initDirectory = System.getProperty("user.dir")+ File.separator+
                                                                  "init"+ File.separator;
   private static Category logger = Category.getInstance(EvaluationManager.class.getName());
   /**
    * Set by whichever loader succeeded last, or created fresh by saveEvaluation or
    * saveInitEvaluation; it is null until one of them runs.
    */
   private Evaluation evaluation;

   /**
    * Returns true only when a key is loaded and both checkTheEnd and checkConsistency pass; each
    * failure shows its own message and returns false. A failed save after the checks only warns
    * and does not change the result.
    */
   public boolean checkIfValid()
   {
      boolean successfullyUpdated = true;
      // When the stored file is missing, findEvaluationKey both finds and loads the key, so
      // successfullyUpdated stays true on that path; a false result there returns at once.
      if (evaluationFile.exists())
      {
         successfullyUpdated = loadEvaluation();
      }
      else if (!findEvaluationKey())
      {
         String[] message = {"Sorry - we have trouble locating evaluation key",
                             "The key- file 'evaluation' is not found",
                             "Please send email to evaluation@vendor.example",
                             "To request the key",
                             "The key should be placed in 'init' directory",
                             "Of TFCompanion installation on your computer",
                             "The program cannot start and will terminate now"};
         Handler.instance().popMessage(message, "Evaluation key is not found", "warning");
         return false;
      }
      if (!successfullyUpdated)
      {
         String[] errorMessage = {"Problem reading Evaluation key",
                                  "Key appears to be invalid or corrupted",
                                  "Please contact Acme Labs - send a message to ",
                                  "evaluation@vendor.example",
                                  "The program cannot start and will terminate now"};
         Handler.instance().popMessage(errorMessage, "Problem Reading Evaluation Key", "error");
         return false;
      }
      // A false result from checkTheEnd is reported to the user as an expired evaluation.
      if (!evaluation.checkTheEnd())
      {
         String[] errorMessage = {"Your Evaluation Copy has Expired",
                                  "If you would like to Purchase TFCompanion",
                                  "Or need more time to Evaluate this Product",
                                  "Please Contact Acme Labs",
                                  "Acme Labs: send a message at evaluation@vendor.example",
                                  "The program cannot start and will terminate now"};
         Handler.instance().popMessage(errorMessage, "Evaluation Expired", "error");
         return false;
      }
      // A false result from checkConsistency is reported to the user as a system clock problem.
      boolean successfullyChecked = evaluation.checkConsistency();
      if (!successfullyChecked)
      {
         String[] errorMessage = {"There seems to be a Problem with",
                                  "Your system clock. Please check the clock",
                                  "And Reset it to Today's data as needed",
                                  "If the Problem Persist please contact",
                                  "Acme Labs: send a message at evaluation@vendor.example",
                                  "The program cannot start and will terminate now"};
         Handler.instance().popMessage(errorMessage, "Problem with System Clock", "error");
         return false;
      }
      // saveEvaluation calls setLastDate before writing, so each start that passes the checks
      // stores a new last date for the next consistency check.
      boolean savedUpdates = saveEvaluation();
      if (!savedUpdates)
      {
         String[] warningMessage = {"There is a Problem with Updating the Key",
                                    "The program will Ignore It this time",
                                    "The Program may NOT function Properly next Time",
                                    "Please contact Acme Labs to solve this Problem",
                                    "Acme Labs: send a message at evaluation@vendor.example"};
         Handler.instance().popMessage(warningMessage, "Update Problem", "warning");
      }
      // successfullyChecked is always true at this point, so the method returns true whether or
      // not the save worked.
      return successfullyChecked;
   }

   /**
    * Reads the stored file into evaluation, and falls back to findEvaluationKey when the file is
    * missing. Any exception while reading is logged and gives false; this includes a
    * ClassCastException from an object of another type.
    */
   private boolean loadEvaluation()
   {
      if(evaluationFile.exists())
      {
         // Load
         try
         {
            ObjectInputStream is = new ObjectInputStream(new FileInputStream(evaluationFile));
            evaluation  = (Evaluation)is.readObject();
            is.close();
         }
         catch (IOException e)
         {
            logger.error("IOException reading evaluation ", e);
            return false;
         }
         catch (ClassNotFoundException cnfe)
         {
            logger.error("Exception reading evaluation ", cnfe);
            return false;
         }
         catch (Exception e)
         {
            logger.error("Exception reading evaluation ", e);
            return false;
         }
      }
      else
      {
         if (!findEvaluationKey())
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Reads a serialized Evaluation from any file and, when a non-null object came back, copies it
    * into the stored key file. The save result is ignored, so true means only that the read
    * worked.
    */
   private boolean loadEvaluationFile(File f)
   {
      boolean isLoaded = true;
      try
      {
         ObjectInputStream is = new ObjectInputStream(new FileInputStream(f));
         evaluation = (Evaluation) is.readObject();
         is.close();
      }
      catch (IOException e)
      {
         logger.error("IOException reading evaluation ", e);
         isLoaded = false;
      }
      catch (ClassNotFoundException cnfe)
      {
         logger.error("Exception reading evaluation ", cnfe);
         isLoaded = false;
      }
      catch (Exception e)
      {
         logger.error("Exception reading evaluation ", e);
         isLoaded = false;
      }
      if (isLoaded && evaluation != null)
         saveEvaluation();
      return isLoaded;
   }

   /**
    * When nothing is loaded yet, tries loadEvaluation, which may end in the file prompt of
    * findEvaluationKey; it still returns null if every attempt fails.
    */
   public Evaluation getEvaluation()
   {
      if(evaluation==null)
      {
         loadEvaluation();
      }
      return evaluation;
   }

   /**
    * If no key has been loaded, a new Evaluation is created and written instead. Any write
    * exception is logged and gives false.
    */
   private boolean saveEvaluation()
   {
      if(evaluation==null)
      {
         evaluation = new Evaluation();
      }
      evaluation.setLastDate();
      try
      {
         ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(evaluationFile));
         os.writeObject(evaluation);
         os.close();
       }
       catch (IOException ie)
       {
           logger.error("IOException writing evaluation update", ie);
           return false;
       }
       catch(Exception e)
       {
         logger.error("Exception writing evaluation update", e);
         return false;
       }
       return true;

   }

   /**
    * tries to find and load evaluation key from init directory, can be used internally
    */
   private boolean findEvaluationKey()
   {
      boolean evalKeyFound = false;
      int i=0;
      File initDir = new File(initDirectory);
      // list() returns null when the directory is missing or unreadable; the scan is then skipped
      // and control goes straight to the user prompt.
      String[] initFiles = initDir.list();
      if (initFiles!=null && initFiles.length>0)
      {
         for(int k=0; k<initFiles.length; k++)
         {
            // Only the lowercased copy is used for matching, so "Evaluation.ZIP" matches; the
            // original name is still used to build the path.
            final String initFile = initFiles[k].toLowerCase();
            // The stored file "evaluation" has no dot, so it is never a candidate here. The first
            // candidate that loads ends the scan, in whatever order list() returned.
            if (initFile.startsWith("evaluation."))
            {
               // The test is on the suffix "zip" without a dot. For example, "evaluation.zip" goes
               // to the zip loader, while "evaluation.key" is read as a plain serialized object.
               if (initFile.endsWith("zip"))
               {
                  evalKeyFound = loadEvaluationZip(new File(initDirectory+ initFiles[k]));
                  if (evalKeyFound)
                     break; // exit loop
               } else {
                  evalKeyFound = loadEvaluationFile(new File(initDirectory+ initFiles[k]));
                  if (evalKeyFound)
                     break; // exit loop
               }
            }
         }
      }
      // there is no evaluation file found in init directory, let the user select one
      if (!evalKeyFound)
      {
         File selectedFile = Handler.instance().getFile(initDirectory,
                                         "Select evaluation key file", null);
         if (selectedFile!=null && selectedFile.exists())
         {
            // A selected zip whose zip load fails is also tried as a plain serialized file,
            // because the else-if runs whenever the combined condition is false.
            if (selectedFile.getName().toLowerCase().endsWith("zip") && loadEvaluationZip(selectedFile))
               evalKeyFound = true;
            else if (loadEvaluationFile(selectedFile))
               evalKeyFound = true;
         }
      }
      return evalKeyFound;

   }

   /**
    * Reads the entry named exactly "evaluation" from the zip as a serialized Evaluation. A missing
    * file, a missing entry or any exception gives false.
    */
   private boolean loadEvaluationZip(File f)
   {
      boolean isLoaded = true;
      if (f==null || !f.exists())
         isLoaded = false;
      if (isLoaded)
      {
         try
         {
            ZipFile zipFile = new ZipFile(f);
            ZipEntry evaluation_zip = zipFile.getEntry("evaluation");
            if (evaluation_zip!=null)
            {
               ObjectInputStream is = new ObjectInputStream(zipFile.getInputStream(evaluation_zip));
               evaluation = (Evaluation) is.readObject();
            }
            else isLoaded=false;
         }
         catch (IOException ie)
         {
            isLoaded=false;
            logger.error("Problem reading evaluation key from a zip file", ie);
         }
         catch (Exception e)
         {
            isLoaded=false;
            logger.error("Problem reading evaluation key from a zip file", e);
         }
      }
      // The save result is ignored here, as in loadEvaluationFile.
      if (isLoaded)
         saveEvaluation();
      return isLoaded;
   }

   /**
    * should be done only when running installation
    */
   public boolean saveInitEvaluation()
   {
      // Unlike saveEvaluation, this discards any loaded key and overwrites the stored file with a
      // brand-new Evaluation.
      evaluation = new Evaluation();
      evaluation.setLastDate();
      try
      {
         ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(evaluationFile));
         os.writeObject(evaluation);
         os.close();
       }
       catch (IOException ie)
       {
           logger.error("IOException writing evaluation", ie);
           return false;
       }
       catch(Exception e)
       {
         logger.error("Exception writing evaluation", e);
         return false;
       }
       return true;
   }

   /**
    * for internal testing purposes
    */
   public static void main(String[] args)
   {
      // Running this writes a fresh key over init/evaluation, then prints it before and after
      // reading it back.
      Handler.instance().configureLog();
      EvaluationManager evalMgr = new EvaluationManager();
      if (evalMgr.saveInitEvaluation())
         System.out.println("Evaluation is saved successfully");
      Evaluation evaluation = evalMgr.getEvaluation();
      System.out.println(evaluation.toString());
      System.out.println("Now Reading evalaution back and checking..");
      // Re-reads the stored file into evaluation, so the second print shows the deserialized copy
      // rather than the object just created.
      evalMgr.loadEvaluation();
      evaluation = evalMgr.getEvaluation();
      System.out.println(evaluation.toString());

   }
}
