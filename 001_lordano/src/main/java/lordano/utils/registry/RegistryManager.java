/*
 * Loads and maintains one shared licensing state, kept in the registration, subscription,
 * hdwConnector and hdwDongle fields. The state comes either from serialized SealedObject files in
 * an init directory, decrypted with a SecretKey deserialized from a licence_key file, or from
 * numbered data slots of a hardware key read through HardwareKeyConnector. checkRegistration
 * chooses the source and must run first, because the subscription checks, the reminder and the
 * update methods read or return early on that state. Subscription expiry is always computed as the
 * subscription date plus one calendar year. Outcomes reach the user through Handler dialogs, and
 * details go to the log.
 */
package lordano.utils.registry;

import com.sun.crypto.provider.SunJCE;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import rainbow.HardwareKeyConnector;
import rainbow.SentinelSuperpro;

import lordano.utils.BrowserLauncher;
import lordano.utils.CacheMgr;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;
import lordano.utils.Version;

/*
 * Registration manager
 */

public class RegistryManager 
{ 
	private static Category logger = Category.getInstance(RegistryManager.class.getName());
	/**
	 * Lazily created by instance(); main builds its own object with the private constructor
	 * instead of using this one.
	 */
	private static RegistryManager instance;
	/**
	 * Null until loadRegistry, loadHardwareKeyRegistration or readBackRegistry assigns it;
	 * needSubscriptionReminder and upgradeHdwLicense bail out while it is null.
	 */
	private Registration registration;
	/**
	 * Cached by getSubscription after the first successful decrypt and never cleared, so later
	 * changes to maintenance.lic are not reread by the same object.
	 */
	private Subscription subscription;
	/**
	 * Set to true only by loadHardwareKeyRegistration on success; getSubscriptionDate,
	 * updateRegistry and pingHdwKey use it to choose the hardware path over the file path.
	 */
	private boolean hdwDongle = false;
	/**
	 * Created on demand by getHdwConnector, activateHdwKey or loadHardwareKeyRegistration and
	 * reused afterwards.
	 */
	private HardwareKeyConnector hdwConnector;
	/**
	 * Static and ending in a separator, so file names are appended directly; readBackRegistry
	 * overwrites it and the three paths below for every instance.
	 */
	private static String initDirectory = System.getProperty("user.dir") +File.separator +"init" +File.separator;
	private static String registryFilePath = initDirectory +"registry";
	private static String licenceKeyPath = initDirectory +"licence_key";
	private static String maintenanceFilePath = initDirectory +"maintenance.lic";
	/**
	 * Not recomputed by readBackRegistry, so it always points at the startup init directory.
	 */
	private static String patchFilePath = initDirectory +"patch.tfc";
	
	private RegistryManager()
	{	
	}
	/**
	 * Double-checked creation: the lock object is the Class obtained once through classForName and
	 * cached in registryClass, and the second null test inside the lock stops two threads that
	 * both passed the first test from each building an instance.
	 */
	public static RegistryManager instance()
	{
		if (instance == null)
		{
			synchronized (registryClass == null ?(registryClass = classForName("lordano.utils.registry.RegistryManager")) : registryClass) 
			{
				if (instance == null) 
				{
					instance= new RegistryManager();
				}
			}
		}
		  return instance;
	}
	
	/**
	 * Stamps the OS login name as the computer name, the same property loadRegistry later compares
	 * against, then writes the profile; returns saveProfile's result.
	 */
	public boolean createProfile(Registration aRegistr)
	{
		boolean isOK= true;
		aRegistr.setComputerName(System.getProperty("user.name"));
		
		if (!saveProfile(aRegistr))
		{
			isOK= false;
		}	
		return isOK;
	}
	
	/**
	 * Serializes the Registration, unencrypted, to a file named profile in the working directory,
	 * overwriting any existing one; any exception is logged and turns the result to false.
	 */
	private boolean saveProfile(Registration aRegistr)
	{
		boolean isOK= true;
		File profileFile;
		String fileName= System.getProperty("user.dir") +File.separator +"profile";
		profileFile= new File(fileName);
		
		try
		{
			ObjectOutputStream s= new ObjectOutputStream(new FileOutputStream(profileFile));
			s.writeObject(aRegistr);
			s.close();
			
		}	
		catch (IOException ioe)
		{
			isOK= false;
			logger.error("Problem saveProfile", ioe);
		}
		catch (Exception e)
		{
			isOK= false;
			logger.error("Problem saveProfile", e);
		}
		
		return isOK;
	}
	
	/**
	 * licenceDir must end with a separator because the file name is appended directly. Returns
	 * null when the file is missing (after a warning dialog) or when reading fails (logged only).
	 * A stored object that is not a SecretKey raises a ClassCastException, which this method does
	 * not catch.
	 */
	private SecretKey readLicenceKey(String licenceDir)
	{
		SecretKey key= null;
		File lKeyFile;
		String fileName= licenceDir +"licence_key";
		lKeyFile= new File(fileName);
		if(lKeyFile.exists())
		{
			try
			{
				ObjectInputStream keyInStream= new ObjectInputStream(new FileInputStream(lKeyFile));
				key= (SecretKey) keyInStream.readObject();
				keyInStream.close();
				if (key==null)
				{
					logger.error("key is NULL");
				}
			}
			catch (IOException ioe)
			{
				key=null;
				logger.error("getKey", ioe);
			}
			catch (ClassNotFoundException fe)
			{
				key=null;
				logger.error("getKey", fe);
			}
		}
		else
		{
			// The dialog is shown only for a missing file; read errors above are only logged.
			String[] ms= new String[5];
			ms[0]="File licence_key  is not found";
			ms[1]="It should be located in the init";
			ms[2]="Directory of TFCompanion installation";
			ms[3]="You have to register to receive a license key";
			ms[4]="If you are updating license or subscription- please contact  Acme Software";
			Handler.instance().popMessage(ms, "Licence Key is Not Found", "warning");
		}
		return key;
	}
	
	/**
	 * Copies the file registration's version into slot 0 and its level into slot 1 of the hardware
	 * key. It refuses when nothing is loaded or when the state already came from the key.
	 */
	public boolean upgradeHdwLicense()
	{
		boolean isOK= true;
		
		if (registration==null || isHdwDongle())
		{
			isOK=false;
		}
		if(isOK)
		{
			String[] password= {"PASSWORD_1", "PASSWORD_2", "PASSWORD_3"};
			if ( getHdwConnector() != null)
			{
				// writeData reports success as 0. Both writes are attempted even if the first
				// fails, and either failure clears isOK.
				int res= hdwConnector.writeData(0,String.valueOf(registration.getVersion()), password);
				if (res!=0)
				{
					isOK= false;
				}
				res= hdwConnector.writeData(1,String.valueOf(registration.getLevel()), password);
				if (res!=0)
				{
					isOK= false;
				}
			}
			else
			{
				isOK=false;
			}
			if(isOK)
			{
				// The licence files are only scheduled for deletion at JVM exit, so the running
				// session keeps its file-based registration.
				deleteLicenseFiles(true);
			}
		}
		return isOK;
	}
	
	/**
	 * Flow: an info dialog the user may cancel, then the licence key, then decryption of patch.tfc
	 * into an LKeyPatch, then a security-code prompt that must match the patch id. Only after that
	 * are the requested hardware slots changed, and on success the licence files are deleted at
	 * once.
	 */
	public boolean patchHdwLicenseKey()
	{
		boolean isOK= true;
		
		String[] ms= new String[7];
		ms[0]="This utility will allow you update information in the Hardware key";
		ms[1]="To use this utility you must receive special patch.tfc file";
		ms[2]="This file is encrypted and requires license_key file";
		ms[3]="Both files should be placed in the init directory, please check instructions";
		ms[4]="You will be asked to enter security code to complete the operation";
		ms[5]="This code is unique to this patch file";
		ms[6]="If you have any questions please contact Acme Software (info@acme-software.example)";
		
		String[] options= {"Proceed", "Cancel"};
		// popOptionDialog returns the index of the chosen option; only 1 ("Cancel") aborts, and
		// any other value continues.
		if( Handler.instance().popOptionDialog(ms,  "Hardware key update",  "info", options, options[0])==1)
		{
			return false;
		}
		
		// Registers the JCE provider; adding an already installed provider returns -1 and changes
		// nothing, so repeated calls are harmless.
		Security.addProvider(new SunJCE());
		SecretKey key= readLicenceKey(initDirectory);
		// A missing key does not stop the file read below, but with isOK false decryption is
		// skipped, patch stays null, and the "problem reading patch file" message is shown.
		if(key==null)
		{
			isOK=false;
		}
		
		File patchFile= new File(patchFilePath);
		LKeyPatch patch=null;
		if(patchFile.exists())
		{	
			try
			{
				ObjectInputStream inputPatchStream= new ObjectInputStream(new FileInputStream(patchFile));
				SealedObject so = (SealedObject) inputPatchStream.readObject();
				if (so==null)
				{
					logger.error("patchHdwLicenseKey:object is NULL");
					isOK=false;
				}
								
				if(isOK)
				{
					// Decrypting needs the same key that sealed the file; decryption failures land
					// in the catch blocks below, which log them and clear isOK.
					patch= (LKeyPatch) so.getObject(key);
				}
			}
			catch (IOException ioe)
			{
				logger.error("read Patch problem", ioe);
				isOK=false;
			}
			catch (ClassNotFoundException fe)
			{
				logger.error("read Patch problem", fe);
				isOK=false;
			}
			catch (NoSuchAlgorithmException nsae)
			{
				logger.error("read Patch problem", nsae);
				isOK=false;
			}
			catch (InvalidKeyException ike)
			{
				logger.error("read Patch problem", ike);
				isOK=false;
			}
			
			
			
			if(isOK && patch!=null)
			{
				String[] dialogMessage= new String[3];
				dialogMessage[0]="Please enter Security code provided by Acme Software";
				dialogMessage[1]="The code is case sensitive, please enter exactly";
				dialogMessage[2]="You maybe able to copy and paste the code";
				
				
				String checkSring= Handler.instance().popInputDialog(dialogMessage, "Security Code", "info");
				// Null input or an empty string clears isOK, which leads to the "incorrect code"
				// message.
				if (checkSring==null || checkSring.equals(""))
				{
					isOK= false;
				}
				else
				{
					checkSring=checkSring.trim();
				}
				
				// The comparison is exact and case-sensitive after trimming surrounding whitespace
				// from the input.
				if (isOK && checkSring.equals(patch.getIdString()))
				{
					// The status slot is written with a one-element password array, while the
					// company and user slot writes below use the three-element array built from
					// the class constants.
					String[] psw1= {"PASSWORD_1"};
					String[] psw2= {password1, password2, password3};
					HardwareKeyConnector connector= getHdwConnector();
					int result;
					// Collects one line per attempted step, whether it succeeded or failed, for
					// the summary dialog shown at the end.
					ArrayList actionList= new ArrayList();
					try
					{
						// Writes "0" to slot 2 and reinitializes slots 4 and 5;
						// loadHardwareKeyRegistration reads slots 4 and 5 as password and hint
						// only when slot 2 is nonzero.
						if(patch.needChange(1))
						{
							//need to deactivate password
							logger.info("Patching hardware key: deactivating password status ");
							result = connector.writeData(2, "0", psw1);
							logger.info("Psw deactivation Result= " +result);
							if (result==0)
							{
								actionList.add("Password status deactivated... success");
							}
							else
							{
								actionList.add("Password status deactivated... failed");
							}
							
							logger.info("Patching hardware key: initializing  password fields ");
							result= connector.initSpecificData(4);
							logger.info("Password init Result= " + result);
							if(result==0)
							{
								actionList.add("Password fileds initialized... success");
							}
							else
							{
								actionList.add("Password fields initialized... failed");
							}
							
							logger.info("Patching hardware key: initializing  hint fields ");
							result=connector.initSpecificData(5);
							logger.info("Hint init Result= " +result);	
							if(result==0)
							{
								actionList.add("Hint fields initialized... success");
							}
							else
							{
								actionList.add("Hint fields initialized... failed");
							}
						}
						// Slot 7 is reinitialized before it is written. When getValue returns
						// null, both steps are skipped and no line is added.
						if(patch.needChange(2))
						{
							//update company
							String company= patch.getValue(2);
							if (company!=null)
							{
								logger.info("Patching hardware key: initializing  company fields ");
								result= connector.initSpecificData(7);
								logger.info("Company init Result= " + result);	
								if(result==0)
								{
									actionList.add("Company fields initialized... success");
								}
								else
								{
									actionList.add("Company fields initialized... failed");
								}
								logger.info("Patching hardware key: writing to company fields: " +company);
								result= connector.writeData(7, company, psw2);
								logger.info("Company update Result= " +result);
								if(result==0)
								{
									actionList.add("Company updated--> "+company +" ...success");
								}
								else
								{
									actionList.add("Company updated... failed");
								}
							}
							
						}
						
						// Same two steps for slot 6, which loadHardwareKeyRegistration reads as
						// the user name.
						if(patch.needChange(3))
						{
							String user= patch.getValue(3);
							if (user!=null)
							{
								logger.info("Patching hardware key: initializing  user fields ");
								result= connector.initSpecificData(6);
								logger.info("User init Result= " + result);
								if(result==0)
								{
									actionList.add("User fields initilized ...success");
								}
								else
								{
									actionList.add("User fields initilized ... failed");
								}
								logger.info("Patching hardware key: writing to user fields: " +user);
								result= connector.writeData(6, user, psw2);
								logger.info("User update Result= " +result);
								if(result==0)
								{
									actionList.add("User updated--> "+user+" ...success");
								}
								else
								{
									actionList.add("User updated... failed");
								}
							}
						}
						
						// Every attempted step adds a line, so an empty list means no change was
						// requested or every value was null; that case alone clears isOK. A failed
						// step only adds a "failed" line and leaves isOK true.
						if (!actionList.isEmpty())
						{
							String[] message= new String[actionList.size()];
							actionList.toArray(message);
							Handler.instance().popMessage(message, "Patch actions performed", "info");
						}
						else
						{
							String[] message= new String[2];
							message[0]="No patch actions were performed";
							message[1]="Please check the log file for problems";
							Handler.instance().popMessage(message, "No actions", "warning");
							isOK=false;
						}
						
					}
					catch (Exception e)
					{
						logger.error("Problem performing update hardware key operation", e);
						isOK=false;
					}
				}
				else
				{
					String[] message= new String[2];
					message[0]= "The code you have entered is incorrect";
					message[1]= "Please check and try again";
					Handler.instance().popMessage(message, "Incorrect code", "error");
					isOK=false;
				}
			}
			else
			{
				String[] message= new String[2];
				message[0]="There was a problem reading patch file";
				message[1]="Please check the log file for more details";
				Handler.instance().popMessage(message, "Problem reading file", "warnig");
			}
		}
		else
		{
			isOK=false;
			String[] message= new String[3];
			message[0]="Patch file - patch.tfc - is NOT found";
			message[1]="It should be located in the following directory:";
			message[2]=initDirectory;
			Handler.instance().popMessage(message, "NO Patch file", "warning");
		}
		
		// On success, registry, licence_key and maintenance.lic are deleted immediately rather
		// than at exit; patch.tfc is not touched.
		if (isOK)
		{
			deleteLicenseFiles(false);		
		}
			
		return isOK;
	}
	/**
	 * Returns true when any of the three files existed, whether or not its deletion succeeded;
	 * activateHdwKey uses this to pick its message. With onExit set, deletion waits for JVM exit
	 * so the current session can still read the files.
	 */
	private boolean deleteLicenseFiles(boolean onExit)
	{
		boolean isDeleted= false;
		File regFile= new File(registryFilePath);
		if(regFile.exists())
		{
			isDeleted= true;
			
			if(onExit)
			{
				regFile.deleteOnExit();
			}
			else
			{
				regFile.delete();
			}
		}
		
		File licenseKeyFile= new File(licenceKeyPath);
		if(licenseKeyFile.exists())
		{
			isDeleted= true;
			if(onExit)
			{
				licenseKeyFile.deleteOnExit();
			}
			else
			{
				licenseKeyFile.delete();
			}
		}
		
		File maintFile= new File(maintenanceFilePath);
		if(maintFile.exists())
		{
			isDeleted= true;
			if(onExit)
			{
				maintFile.deleteOnExit();
			}
			else
			{
				maintFile.delete();
			}
		}
		return isDeleted;
	}
	/*
	 * Method: loadRegistry
	 * Function reads encrypted registration key
	 */
	
	private boolean loadRegistry()
	{
		boolean isOK= true;
		Security.addProvider(new SunJCE());
		String licenceKeyFileName= System.getProperty("user.dir") +File.separator +"init" +File.separator;
		// A null key returns false without the registry dialog; readLicenceKey has already warned
		// if the file was missing.
		SecretKey key= readLicenceKey(initDirectory);
		if(key==null)
		{
			return false;
		}
		
		
		File regFile= new File(registryFilePath);

		if(regFile.exists())
		{
			logger.info("readRegistry:file exist");
			
			try
			{
				ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(regFile));
				SealedObject so = (SealedObject) inputStream.readObject();
				if (so==null)
				{
					logger.error("readRegistry:object is NULL");
				}
				
				// The field is assigned before the computer-name check, so a registration from
				// another login stays set even though false is returned.
				registration = (Registration) so.getObject(key);
				if(registration==null)
				{
					logger.error("readRegistry:Registration is NULL");
				}
				inputStream.close();
				logger.info("registry is read successfully");
			}
			catch (IOException ioe)
			{
				logger.error("readRegistry problem", ioe);
				isOK=false;
			}
			catch (ClassNotFoundException fe)
			{
				logger.error("readRegistry problem", fe);
				isOK=false;
			}
			catch (NoSuchAlgorithmException nsae)
			{
				logger.error("readRegistry problem", nsae);
				isOK=false;
			}
			catch (InvalidKeyException ike)
			{
				logger.error("readRegistry problem", ike);
				isOK=false;
			}
		}
		else
		{	
			String[] ms= new String[4];
			ms[0]="File registry  is not found";
			ms[1]="It should be located in the init";
			ms[2]="Directory of TFCompanion installation";
			ms[3]="You to register to receive this file and the license key";
			Handler.instance().popMessage(ms, "Registry is Not Found", "warning");
			isOK=false;
		}
		
		if(isOK)
		{
			//read succesfull 
			// check computerName
			if(! registration.getComputerName().equalsIgnoreCase(System.getProperty("user.name")))
			{
				Handler.instance().setRegisted(false);
				String[] ms= new String[9];
				ms[0]="Registration is NOT Valid on this Computer";
				ms[1]="You Can use TFCompanion only on the Computer";
				ms[2]="For which the licence key was generated";
				ms[3]="You need to Register TFCompanion on This";
				ms[4]="Computer and Receive a Specific Licence Key";
				ms[5]="From Acme Software. Please contact us at ";
				ms[6]="contact@acme-software.example";
				ms[7]="Currently, TFCompanion will be started in Evaluation";
				ms[8]="Mode. Saving and printing operation are restricted";
				
				Handler.instance().popMessage(ms, "Registration is NOT Valid", "warning");
				isOK=false;
			}	
		}
		return isOK;
	}
	
	public boolean isHdwDongle()
	{
		return hdwDongle;
	}
	
	/**
	 * @return Returns the hdwConnector.
	 */
	public HardwareKeyConnector getHdwConnector() 
	{
		HardwareKeyConnector connector= null;
		try
		{
			if (hdwConnector == null)
			{
				if (SentinelSuperpro.hasLibrary())
				{	
					hdwConnector= new HardwareKeyConnector();
					
				}
				else
				{
					String[] message= new String[5];
					message[0] = "Hardware Key library is NOT found";
					message[1] = "You need to install hardware key driver" ;
					message[2] = "And place communication library in /library directory" ;
					message[3] = "Before using hardware key. " ;
					message[4] = "Please follow the installation instructions and try again" ;
					Handler.instance().popMessage(message,  "Library NOT found",  "error");	
				}
			}
		}
		catch (LordaNoException te)
		{	
			// show warning message
			String[] message= new String[3];
			message[0] = "Problem reading hardware license key:";
			message[1] = te.getMsg() ;
			message[2] = te.getInfo() +" " +te.getId();
			Handler.instance().popMessage(message,  "Problem reading",  "error");

		}
		return hdwConnector;
	}
	
	/**
	 * The URL goes through a static setter shared by all launchers, and the browser is opened on a
	 * separate "BrowserOpener" thread so the caller returns at once; only exceptions from setURL
	 * and start are caught here.
	 */
	private void openBrowser(String internetURL)
	{
		BrowserLauncher launcher = new BrowserLauncher();
	    try 
	    {
	        BrowserLauncher.setURL(internetURL);
	        Thread thread = new Thread(launcher, "BrowserOpener");
	        thread.start();
	        
		}
		catch (Exception be) 
		{
			logger.error("Problem launching browser", be);
		}

	}	
	
	/*
	 * Function needSubscriptionReminder
	 * input: none
	 * Output:void
	 * Desciption: shows subscription reminder if appropriate
	 */
	public void needSubscriptionReminder()
	{
		if(registration==null)
		{
			return;
		}
		try
		{
			Date subscriptionDate= getSubscriptionDate();
			if (subscriptionDate==null)
			{
				return;
			}
			// getYear counts years since 1900, so adding 1 and calling setYear moves the date to
			// the same day one calendar year later; this mutates the Date that getSubscriptionDate
			// returned.
			int year = subscriptionDate.getYear();
			year++; //add one year to subscription date, this will be an expiration date
			subscriptionDate.setYear(year);
			
			Date currentDate= new Date();
			long currentTime= currentDate.getTime();
			long updateTime= subscriptionDate.getTime();
			if(updateTime>=currentTime)
			{
				long inTime= (updateTime-currentTime);
				//in 30 days 
				if(inTime >= (1000L*60*60*24*30))
				{
					return;
				}
			}
			
			//check the stored reminder time
			String rec= (String)CacheMgr.instance().getCurrentCache().getRecord(9, "sub_reminder");
			if(StringUtils.isNotBlank(rec))
			{
				long recTime= Long.parseLong(rec);
				if(recTime>currentTime)
				{
					return;
				}
			}
			
			//update just about to expire or expired
			//bring up messageDialog
			String[] message= null;
			// Any expiry that is still in the future reaches this point only when it is under 30
			// days away, because the earlier test returned otherwise.
			if (updateTime < currentTime)
			//expired
			{
				message= new String[5];
				message[0]= registration.getUserName() +" , " + registration.getCompanyName();
				message[1]= "It appears that your annual subscription expired on:  " +DateFormat.getDateInstance().format(subscriptionDate);
				message[2]= "You can continue use TFCompanion software but cannot take advantage of new updates";
				message[3]= "Subscription will keep your software always up-to-date";
				message[4]= "You can renew subscription on the web site, or contact Acme Software, Inc.";
			}
			else if((updateTime - currentTime) <(1000L*60*60*24*30) ) 
			{
				//about to expire
				long inTime= (updateTime-currentTime);
				// 1000*60*60*24 = 86,400,000 fits in an int; the division truncates, so
				// 200,000,000 ms left is reported as 2 days.
				int days= (int)(inTime/(1000*60*60*24));
				message= new String[6];
				message[0]= registration.getUserName() +" , " + registration.getCompanyName();
				message[1]= "Subscription is due to expire on: " +DateFormat.getDateInstance().format(subscriptionDate);
				message[2]= "It appears that your annual subscription will expire in about : "+days +" days ";
				message[3]= "You can continue use TFCompanion software but cannot take advantage of new updates";
				message[4]= "Subscription will keep your software always up-to-date";
				message[5]= "You can renew subscription on the web site, or contact Acme Software, Inc.";
				
			}
			if (message != null)
			{
				String[] options= {"Update Subscription Now", "Remind me later", "Dismiss"};
				// Index 0 opens the purchase page, index 1 snoozes, and any other result removes
				// the stored snooze time.
				int res= Handler.instance().popOptionDialog(message,  "Subscription expiration warning",  "warning", options, options[0]);
				if(res ==0)
				{
					// open web site
					openBrowser(BrowserLauncher.purchaseURL);
					return;
				}
				else if (res ==1)
				{
					//remind in 5 days
					long time= System.currentTimeMillis();
					// 5 days = 432,000,000 ms added to the current time, so the reminder returns
					// on the first call after that moment.
					time+=1000L*60*60*24*5;
					CacheMgr.instance().getCurrentCache().addCacheRecord(9, "sub_reminder", Long.toString(time));
					return;
				}
				else
				{
					//dismissed: clear the stored reminder time
					CacheMgr.instance().getCurrentCache().removeRecord(9, "sub_reminder");
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Problem with subscription reminder message", e);
		}
	}
	
	/**
	 * True only while now is before the subscription date plus one year. A null date, which may
	 * first show getSubscriptionDate's dialogs, or any exception gives false.
	 */
	public boolean isSubscriptionValid()
	{
		boolean isOK= false;
		Date subscriptionDate=null;
		try
		{
			subscriptionDate= getSubscriptionDate();
			if(subscriptionDate!=null)
			{
				int year = subscriptionDate.getYear();
				year++; //add one year to subscription date, this will be an expiration date
				subscriptionDate.setYear(year);
				
				Date currentDate= new Date();
				isOK= (currentDate.before(subscriptionDate));
			}
		}
		catch (Exception e)
		{
			isOK= false;
			logger.error("Problem reading subscription iformation", e);
		}
		return isOK;
	}
	/**
	 * Refuses a build whose Version build date is on or after the subscription expiry, and
	 * explains this in a dialog. A missing subscription date gives false without that dialog.
	 */
	public boolean isVersionMatchSubscription()
	{
		boolean isOK=false;
		Date subscriptionDate=null;
		
		try
		{
			subscriptionDate= getSubscriptionDate();
					
			// subscription date expiration date =  subscription date+ year
			if (subscriptionDate!= null)
			{
				int year = subscriptionDate.getYear();
				year++; //add one year to subscription date, this will be an expiration date
				subscriptionDate.setYear(year);
				Date currentVersionDate= Version.getBuildDate();
				isOK= currentVersionDate.before(subscriptionDate);
				if (!isOK)
				{
					// build date is after the subscription expiration date
					//show message- user cannot run this ver until subscription is updated
					String[] message= new String[6];
					message[0]="It appears that your update subscription expired on";
					message[1]=subscriptionDate.toLocaleString();
					message[2]="However, software version you are currently using is released";
					message[3]=Version.getBuildDate().toLocaleString();
					message[4]="Sorry, you have to update subscription in order to continue";
					message[5]="Using this version of software- please contact Acme Software";
					
					Handler.instance().popMessage(message, "Subscription information", "warning");
				}	
			}
		}
		catch (Exception e)
		{
			isOK= false;
			logger.error("Problem reading subscription information", e);
		}
		
		return isOK;
	}
	
	/**
	 * Entry point that must run before the other checks. The file pair takes precedence and both
	 * registry and licence_key must exist; otherwise the hardware key is read if its library is
	 * present, and with neither the result is false with no dialog from here.
	 */
	public boolean checkRegistration()
	{
		boolean isOK=false;
		File registryFile= new File(registryFilePath);
		File licenseFile= new File(licenceKeyPath);
		if(registryFile.exists() && licenseFile.exists())
		{
			isOK = loadRegistry();
		}
		else if (SentinelSuperpro.hasLibrary())
		{
			isOK = loadHardwareKeyRegistration();
		}	
		return isOK;
	}
	
	
	/**
	 * Decodes the company and user slots read from the key and compares them, ignoring case, with
	 * the loaded registration; it needs both registration and hdwConnector to be set.
	 */
	private boolean matchRegistrationData(int[] companyData, int[] userData)
	{
		boolean isOK= false;
		String hdwCompany= hdwConnector.decodeIntArray(companyData);
		String companyName= registration.getCompanyName();
		
		if (hdwCompany.length()> companyName.length())
		{
			hdwCompany=hdwCompany.substring(0, companyName.length()-1);
		}
		else if (companyName.length() > hdwCompany.length())
		{
			companyName= companyName.substring(0, hdwCompany.length()-1);
		}
		
		if(hdwCompany.equalsIgnoreCase(companyName))
		{
			String hdwUser= hdwConnector.decodeIntArray(userData);
			if (!(hdwUser.length()==registration.getUserName().length()))
			{
				hdwUser= hdwUser.substring(0,registration.getUserName().length()-1);
				if(hdwUser.equalsIgnoreCase(registration.getUserName()))
				{
					isOK= true;
				}
			}
		}
		return isOK;
	}
	
	/**
	 * Needs a file-based registration and must not already be in hardware mode. Slot 3 holds the
	 * activation status, where the decoded value 0 means not yet activated. Activation writes "1"
	 * to slot 3, then today's date to slot 8, then schedules the licence files for deletion. A
	 * non-numeric status string throws in parseInt and is caught and logged below.
	 */
	public boolean activateHdwKey()
	{
		boolean isOK= true;
		int result= 0;
		
		if(hdwDongle)
		{
			String[] ms= new String[2];
			ms[0]="Hardware key is already ACTIVATED";
			ms[1]="No action required";
			Handler.instance().popMessage(ms, "Activated", "info");
			return false;
		}
		if(isOK && registration==null)
		{	
			String[] ms= new String[4];
			ms[0]="Hardware key can be activated only on the computer";
			ms[1]="That was used to register software";
			ms[2]="Software license keys are NOT found in this installation";
			ms[3]="They should be located in the /init directory";
			Handler.instance().popMessage(ms, "NO registration found", "warning");
			return false;
		}
		
		if (SentinelSuperpro.hasLibrary())
		{	
			try
			{
				if (hdwConnector == null)
				{
					hdwConnector= new HardwareKeyConnector();
				}
				int [] intArray = hdwConnector.readData(3);
				String readString= hdwConnector.decodeIntArray(intArray);
				int stat=(Integer.parseInt(readString));;
				if(stat==0)
				{
					//key is not activated yet
					//compare company and user to the one in registry
					
					if(matchRegistrationData(hdwConnector.readData(7),hdwConnector.readData(6)))
					{
						String[] ms= new String[3];
						ms[0]="It appears that registration data and hardware key";
						ms[1]="Do NOT match. There maybe a problem in reading or programming";
						ms[2]="Hardware key. Please contact Acme Software, Inc.";
						Handler.instance().popMessage(ms, "Match problem", "warning");
						isOK=false;
					}
					String[] password= {"PASSWORD_1"};
					if (isOK && (hdwConnector.writeData(3, "1", password)==0))
					{
						//activation successful
						String[] ms= new String[5];
						ms[0]="Hardware key is activated successfully";
						ms[1]="You can now use this Hardware key";
						ms[2]="On any other computer where TFCompanion installed";
						ms[3]="Please note that the key is supported on following OS:";
						ms[4]="Windows (Win32), Linux, MacOS";
						
						Handler.instance().popMessage(ms, "Activated successfully", "info");
						// Written with UtilsLeo.getDateString; getSubscriptionDate reads it back
						// with UtilsLeo.convertStringToDate, so the two formats must agree.
						int res= hdwConnector.writeData(8, UtilsLeo.getDateString(new Date()), password );
						if(res==0)
						{
							String[] ms1= new String[5];
							ms1[0]="Subscription information is updated";
							ms1[1]="You can use the software maintainance services";
							ms1[2]="For one calendar year starting today";
							ms1[3]="Maintainance service include software updates and technical support";
							ms1[4]="This service is included with the purchase of the software";
							Handler.instance().popMessage(ms1, " Subscription updated", "info");
						}
						//delete all key files
						deleteLicenseFiles(true);
					}
					else
					{
						//problem writing to hdw
						String[] ms= new String[4];
						ms[0]="Problem writing activation code to Hardware key";
						ms[1]="Please check that the key is plugged in the USB port";
						ms[2]="And the light indicator on the is illuminated";
						ms[3]="If the problem persist pleae contact Acme Software,Inc.";
						
						Handler.instance().popMessage(ms, "Problem writing to hardware", "error");
					}
				}
				else
				{
					// allready activated
					// remove file
					// ask user to restart the app
					if(deleteLicenseFiles(true))
					{
						// success
						isOK= true;
						String[] ms= new String[3];
						ms[0]="Hardware key is already ACTIVATED";
						ms[1]="Your old license files will be removed";
						ms[2]="The hardware key will be used the next time you start application";
						Handler.instance().popMessage(ms, "Activated", "info");
					}
					else
					{
						// popup 
						isOK= false;
						String[] ms= new String[2];
						ms[0]="Hardware key is already ACTIVATED";
						ms[1]="No action is required";
						Handler.instance().popMessage(ms, "Activated", "info");
					}
					
				}
			}
			catch(Exception e)
			{
				logger.error("Problem reading hardware key", e);
				isOK=false;	
			}
		}
		else
		{
			String[] message= new String[5];
			message[0] = "Hardware Key library is NOT found";
			message[1] = "You need to install hardware key driver" ;
			message[2] = "And place communication library in /library directory" ;
			message[3] = "Before using hardware key. " ;
			message[4] = "Please follow the installation instructions and try again" ;
			Handler.instance().popMessage(message,  "Library NOT found",  "warning");	
			isOK=false;
		}
		
		return isOK;
		
	}
	/**
	 * Always true outside hardware mode. In hardware mode, null data or an exception from reading
	 * slot 3 reports that the key is unreachable. hdwConnector cannot be null here, because
	 * hdwDongle becomes true only after the connector was created.
	 */
	public boolean pingHdwKey()
	{
		boolean isOK=true;
		if(hdwDongle)
		{
			try
			{
				int [] intArray = hdwConnector.readData(3);
				if(intArray==null)
				{
					isOK= false;
				}
			}
			catch (Exception ioe)
			{
				isOK=false;
				logger.error("Problem reading hardware key", ioe);
			}
		}
		return isOK;
	}
	
	/**
	 * Builds a new Registration from key slots: 0 is the version, 1 the level, 6 the user, 7 the
	 * company and 2 the password flag. Slots 4 and 5 (password and hint) are read only when the
	 * flag is nonzero. The computer name is never set, so the login-name check applies to file
	 * mode only.
	 */
	private boolean loadHardwareKeyRegistration()
	{
		boolean isOK=true;
		try
		{
			if (hdwConnector == null)
			{
				hdwConnector= new HardwareKeyConnector();
			}
		}
		catch (Exception e)
		{
			isOK=false;
			logger.error("Problem creating Hardware Connector: " +e.getMessage());
		}
		
		if(hdwConnector!=null)
		{
			try
			{
				int [] intArray = hdwConnector.readData(3);
				if(intArray!=null)
				{
					String readString= hdwConnector.decodeIntArray(intArray);
					int stat=(Integer.parseInt(readString));
				
					if (stat==0)
					{
						//key has to be activated first
						String[] ms= new String[6];
						ms[0]="Hardware key is NOT activated";
						ms[1]="Before the first use of Hardware key it has to be activated";
						ms[2]="You need to acivate it on the computer that has software license key";
						ms[3]="Provided by Acme Software, Inc.";
						ms[4]="Hardware key need to be activated only once";
						ms[5]="Please read the instructions about activation details";
						Handler.instance().popMessage(ms, "Key NOT activated", "warning");
						// Returns before the end, so hdwDongle stays false for an inactive key.
						return false;
					}
					else
					{
						registration = new Registration();
						int [] regarray=hdwConnector.readData(0);
						registration.setVersion(Integer.parseInt(hdwConnector.decodeIntArray(regarray)));
						regarray=hdwConnector.readData(1);
						registration.setLevel(Integer.parseInt(hdwConnector.decodeIntArray(regarray)));
						regarray=hdwConnector.readData(6);
						registration.setUserName(hdwConnector.decodeIntArray(regarray));
						regarray=hdwConnector.readData(7);
						registration.setCompanyName(hdwConnector.decodeIntArray(regarray));
						regarray=hdwConnector.readData(2);
						int enabledFlag= Integer.parseInt(hdwConnector.decodeIntArray(regarray));
						if (enabledFlag != 0)
						{
							registration.setPasswordEnabled(true);
							regarray=hdwConnector.readData(4);
							registration.setPassword(hdwConnector.decodeIntArray(regarray));
							regarray=hdwConnector.readData(5);
							registration.setHint(hdwConnector.decodeIntArray(regarray));
							
						}
						else
						{
							registration.setPasswordEnabled(false);
						}	
					}
				}
			}
			catch (Exception e)
			{
				logger.error("Problem reading the key", e);
				isOK=false;
			}
		}
		if (isOK)
		{
			hdwDongle=true;
		}
		return isOK;
	}
	/**
	 * @return Returns the registration.
	 */
	public Registration getRegistry() 
	{
		return registration;
	}
	/*
	 * Function returns subscription date from hdw key
	 * Input void
	 * Output Date - returned date, if null then error
	 * Description: reads and converts date from hardware key
	 */
	public Date getSubscriptionDate()
	{
		Date subDate= null;
		
		int[] dataArray=null;
		//check if dongle
		if(hdwDongle)
		{
			// read fron hdw
			HardwareKeyConnector hdwKey=getHdwConnector();
			
	        if (hdwKey != null)
	        {
	        	dataArray = hdwKey.readData(8);
	        	if (dataArray != null) 
	        	{
	        		subDate= UtilsLeo.convertStringToDate(hdwKey.decodeIntArray(dataArray));
	    		}
	        	if (subDate==null)
				{
	        		// read from file
	        		Subscription subscr= getSubscription();
	        		if (subscr!=null)
	        		{
	        			subDate= subscr.getDate();
	        		}
	        		else 
	        		{	
						String[] ms= new String[4];
						ms[0]="Sorry, There is a problem reading subscription information";
						ms[1]="From your hardware key. Attempt to read information from the file";
						ms[2]="Was NOT successful - could not find or read file maintainance.lic";
						ms[3]="Please contact Acme Software";
						Handler.instance().popMessage(ms, "No subscription information", "warning");
					
	        		}	
				}
	        }
	        else
	        {
	        	logger.error("Problem creating connection to hardware key");
	        }
		}
		else
		{
			Subscription subscr= getSubscription();
    		if (subscr!=null)
    		{
    			subDate= subscr.getDate();
    		}
    		else
			{	
	        	String[] ms= new String[4];
	        	ms[0]= "Sorry, can NOT find or read file 'maintenance.lic' ";
	        	ms[1]= "It should be located in the init directory";
	        	ms[2]= "This file is required to verify your software version or install update";
	        	ms[3]= "Please contact Acme Software, Inc.";
				
				Handler.instance().popMessage(ms, "NO file found", "warning");
				
			}
		}
		return subDate;
	}
	
	
	
	/**
	 * Returns the cached Subscription, or decrypts maintenance.lic with the licence key. Every
	 * failure is only logged and leaves the cache null, so the next call tries again, including
	 * readLicenceKey's missing-file dialog.
	 */
	public Subscription getSubscription()
	{
		if(subscription!=null)
		{
			return subscription;
		}
		
		SecretKey key= readLicenceKey(initDirectory);
		if(key==null)
		{
			return subscription;
		}
		
		
		File maintenanceFile= new File(maintenanceFilePath);
		if(maintenanceFile.exists())
		{
			try
			{
				ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(maintenanceFile));
				SealedObject so = (SealedObject) inputStream.readObject();
				if (so==null)
				{
					logger.error("readRegistry:object is NULL");
				}
				
				subscription = (Subscription) so.getObject(key);
				if(subscription==null)
				{
					logger.error("updateSubscription:Subscription is NULL");
				}
				inputStream.close();
				logger.info("Subscription is read successfully");
			}
			catch (IOException ioe)
			{
				logger.error("Subscription problem", ioe);
			}
			catch (ClassNotFoundException fe)
			{
				logger.error("readRegistry problem", fe);
			}
			catch (NoSuchAlgorithmException nsae)
			{
				logger.error("readRegistry problem", nsae);
			}
			catch (InvalidKeyException ike)
			{
				logger.error("Subscription problem", ike);
			}
		}
		
		return subscription;
	}
	/*
	 * Function: updateSubscription
	 * Input void
	 * Output boolean
	 * Function reads subscription information from the file and writes the subscription date to the hardware key
	 */
	public boolean updateSubscription()
	{
		boolean isOK=false;
		String updateDateStr= null;
		Date updateDate= null;
		
		Subscription subscr= getSubscription();
		if(subscr!=null)
		{	
			updateDateStr=UtilsLeo.getDateString(subscr.getDate());
			logger.info("Subscription Date string= " +updateDateStr);
			HardwareKeyConnector hdwKey=getHdwConnector();
			
	        if (hdwKey != null)
	        {
	        	try
	        	{	
	        		String[] password= {"PASSWORD_1"};
	        		if (hdwKey.writeData(8, updateDateStr, password)==0)
	        		{
	        			isOK= true;
	        		}
	        	}
	        	catch(Exception e)
				{
	        		logger.error("Problem witing date to Hardware key", e);
	        		String[] ms= new String[2];
					ms[0]="Problem updating Hardware key";
					ms[1]="With subscription information";
					Handler.instance().popMessage(ms, "Problem updating", "error");
					isOK= false;
	        	}
	        }
		}
		else 
		{	
			String[] ms= new String[4];
        	ms[0]= "Can NOT find or load  file 'maintenance.lic'";
        	ms[1]= "This file should be located in the 'init' directory of you software installation ";
        	ms[2]= "Can NOT update subscription";
        	ms[3]= "Please contact Acme Software, Inc.";
			
			Handler.instance().popMessage(ms, "Reading subscription problem", "warning");
			
		}
		if(isOK)
		{
			//remove maintance file
			File maintanceFile= new File(maintenanceFilePath);
			if (maintanceFile.exists())
			{
				maintanceFile.delete();
			}	
		}	
		
		return isOK;
	}
	
	/*
	 * Function: writePasswordToHardwareKey
	 * Input- none
	 * Output boolean
	 * Method write password and other password fields to the hardware key 
	 */
	private boolean writePasswordToHardwareKey()
	{
		boolean isOK= true;
		int res= 0;
		try
		{	
        	String[] password= {"PASSWORD_1"};
        	String enabled= "0";
        	if (registration.isPasswordEnabled())
        	{
        		enabled= "1";
        	}
        	res= hdwConnector.writeData(2, enabled, password);
        	if(registration.isPasswordEnabled() && res==0)
        	{
        		res= hdwConnector.writeData(4, registration.getPassword(), password);
        		res= hdwConnector.writeData(5, registration.getHint(), password);
        	}
		}
		catch (Exception e)
		{
			isOK= false;
			logger.error("Problem updating hardware key", e);
		}
		// A nonzero code from the last write performed turns the result false even when no
		// exception was thrown.
		if ( res != 0)
		{
			isOK= false;
		}
		return isOK;
	}
	
	/**
	 * In hardware mode only the password fields are written. In file mode the whole registration
	 * is resealed and overwrites the registry file that loadRegistry reads.
	 */
	public boolean updateRegistry()
	{
		if(hdwDongle)
		{
			// write cahnges to hardware
			return writePasswordToHardwareKey();
		}
		// use file
		
		SecretKey key= readLicenceKey(initDirectory);
		if(key==null)
		{
			return false;
		}
		try
		{
			Cipher desCipher;
			// Create the cipher 
			desCipher = Cipher.getInstance("DES");
			// Initialize the cipher for encryption
			desCipher.init(Cipher.ENCRYPT_MODE, key);
			SealedObject so = new SealedObject(registration,desCipher);
			
			File regFile= new File(registryFilePath);
			ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(regFile));
			outputStream.writeObject(so);
			outputStream.close();
			logger.info("updateRegistry:Successful");
			
		}
		catch (NoSuchAlgorithmException nsae)
		{
			nsae.printStackTrace();
			return false;
		}
		catch (InvalidKeyException nsae)
		{
			nsae.printStackTrace();
			return false;
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			return false;
		}
		catch (NoSuchPaddingException nsp)
		{
			nsp.printStackTrace();
			return false;
		}
		catch (IllegalBlockSizeException ibe)
		{
			ibe.printStackTrace();
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Diagnostic dump. initDir must end with a separator, and it replaces the static init paths
	 * for every instance before the registry and subscription are decrypted and logged. Failures
	 * are only logged, and registration keeps whatever value it already had.
	 */
	public void readBackRegistry(String initDir)
	{
		Security.addProvider(new SunJCE());
		//register registry files
		initDirectory= initDir;
		registryFilePath = initDirectory +"registry";
		licenceKeyPath = initDirectory +"licence_key";
		maintenanceFilePath = initDirectory +"maintenance.lic";
		
		SecretKey key= readLicenceKey(initDir);
		if(key==null)
		{
			logger.info("Problem: canno for the key in the specified directory");
			return;
		}
		
		
		File regFile= new File(registryFilePath);

		if(regFile.exists())
		{
			logger.info("readRegistry:file exist");
			
			try
			{
				ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(regFile));
				SealedObject so = (SealedObject) inputStream.readObject();
				if (so==null)
				{
					logger.error("readRegistry:object is NULL");
				}
				
				registration = (Registration) so.getObject(key);
				if(registration==null)
				{
					logger.error("readRegistry:Registration is NULL");
				}
				inputStream.close();
				logger.info("registry is read successfully");
			}
			catch (IOException ioe)
			{
				logger.error("readRegistry problem", ioe);
			}
			catch (ClassNotFoundException fe)
			{
				logger.error("readRegistry problem", fe);
			}
			catch (NoSuchAlgorithmException nsae)
			{
				logger.error("readRegistry problem", nsae);
			}
			catch (InvalidKeyException ike)
			{
				logger.error("readRegistry problem", ike);
			}
		}
		if(registration !=null)
		{
			logger.info("Name= " +registration.getUserName());
			logger.info("Level= " +registration.getLevel() +": 0- Reflectance only "
					+", 1- Ellipsometry only" +" ,2- Reflectance_Ellipsometry");
			logger.info("Version= " +registration.getVersion() +": 0-basic" +" ,1-standard" +" ,2-advanced" +" ,3-enterprise");
			logger.info("Company name= "  +registration.getCompanyName());
			logger.info("Computer Name= " +registration.getComputerName());
			if (registration.isPasswordEnabled())
			{
				logger.info("Password= " +registration.getPassword());
			}	
		}
		// This reads maintenance.lic from the new directory, because the object built by main has
		// no cached subscription.
		Subscription subscr= getSubscription();
		logger.info("Subscription Date: "+ subscr.getDate().toLocaleString());
	}
	
	
	/**
	 * Logs the registration stored in the given init directory
	 * 
	 * @param args Program arguments
	 */
	public static void main(String[] args)
	{
		Handler.instance().configureLog();
		new RegistryManager().readBackRegistry(args[0]);
	}
	
	/**
	 * @param name Class name
	 * @return java.lang.Class for name
	 * @exception NoClassDefFoundError
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/** Class instance */
	static Class registryClass;
	/**
	 * These three constants form the password array that patchHdwLicenseKey passes for the company
	 * and user slot writes.
	 */
	private final static String password1="PASSWORD_1";
	private final static String password2="PASSWORD_2";
	private final static String password3="PASSWORD_3";

	
}
