package lordano.utils.parse;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Category;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Gets JRE and max memory used and updates the startup file
 * 
 */

public class LauncherConfigurator {
    
	private static Category log = Category.getInstance(LauncherConfigurator.class);
	/**
	 * Resolved against the working directory when the class loads, so the tool must be started
	 * from the folder holding TFCompanion.lax.
	 */
	static String configPath = new StringBuffer(System.getProperty("user.dir")).append(File.separator).append("TFCompanion.lax").toString();
	static String backupPath = new StringBuffer(System.getProperty("user.dir")).append(File.separator).append("TFCompanion.lax.org").toString();
	final static String lineSeparator = System.getProperty("line.separator");
	/**
	 * The last character of the separator, '\n' for both "\r\n" and "\n", so searching for it
	 * finds the end of a line on either platform.
	 */
	final static char lastNewlineChar = lineSeparator.charAt(lineSeparator.length()-1);
	/**
	 * Header blocks placed in front of keys this class adds; each line ends with the platform
	 * separator.
	 */
	final static String initialHeapComment = new StringBuffer("#   LAX.NL.JAVA.OPTION.JAVA.HEAP.SIZE.INITIAL ").append(lineSeparator)
												.append("#   ----------------------------------------- ").append(lineSeparator)
												.append("#   the initial heap size for the Java VM ").append(lineSeparator).toString();
	final static String maxHeapComment = new StringBuffer("#   LAX.NL.JAVA.OPTION.JAVA.HEAP.SIZE.MAX ").append(lineSeparator)
												.append("#   ------------------------------------- ").append(lineSeparator)
												.append("#   the maximum heap size for the Java VM ").append(lineSeparator).toString();
	final static String currentVmComment = new StringBuffer("#   LAX.NL.CURRENT.VM  ").append(lineSeparator)
												.append("#   ----------------- ").append(lineSeparator)
												.append("#   the VM to use for the next launch ").append(lineSeparator).toString();
	private static final String additionalOptionComment = new StringBuffer("#   LAX.NL.JAVA.OPTION.ADDITIONAL ").append(lineSeparator)
														.append("#   ----------------------------------------- ").append(lineSeparator)
														.append("#   set command line properties that are directly passed to a java launcher ")
														.append(lineSeparator).toString();
	JPanel panel;
	JTextField maxHeapField, initialHeapField, jvmField;
	String newContent, currentVm, maxHeapValue, initialHeapValue, originalContent;
	UserAction userAction;
	private final String changeJvmCommand = "change_jvm";
	private final String jvmCommand = "jvm";
	private final String maxHeapCommand = "max_heap";
	private final String minHeapCommand = "min_heap";
	private boolean batchMode;

  /** Default constructor */
  public LauncherConfigurator() {
		buildPanel();
	}

  /**
   * No panel or fields are built here. Only the batch path of runProcessing works on such an
   * instance, because the dialog path uses the fields buildPanel creates.
   */
  public LauncherConfigurator(boolean mode) {
    batchMode = mode;
  }

  private boolean updateLibraryPath() {
    boolean success=false;
    try {
      // In batch mode newContent is only set by insertAdditionalOption, so the write must stay
      // behind its true result.
      if(readConfigFile() && insertAdditionalOption()) {
        //--- write back the configuration
        writeBackup();
        writeConfigFile();
        success = true;
      }
    } catch (Throwable e) {
      log.error("Problem updating library path",e);
      success=false;
    }
    return success;
  }
	
	/**
	 * Validates String as a valid classpath string
	 * 
	 * @param classpath	full path string to jar/class/zip
	 * @return true if valid, false otherwise
	 */
	private boolean isClasspathEntry(String classpath) {
		// Only the ending is checked, case-insensitively and without a dot, so any non-blank text
		// ending in jar, class or zip passes.
		boolean valid = StringUtils.isNotBlank(classpath);
		if(valid) {
			String ending=classpath.toLowerCase();
			valid=(ending.endsWith("jar") || ending.endsWith("class") || ending.endsWith("zip"));
		}
		return valid;
	}
	
	/**
	 * Updates classpath in launcher config file
	 * 
	 * @param classPaths 	array of valid classpath string
	 * @return true if success, false otherwise
	 */
	public boolean updateClasspath(String[] classPaths) {
		boolean success=false;
    try {
			if(readConfigFile()) {
				int startIndex=-1, equalIndex, lineEndIndex;
				//---	search for line containing classpath info
				if((startIndex = originalContent.indexOf("lax.class.path"))!=-1) {
					equalIndex = originalContent.indexOf('=',startIndex);
					lineEndIndex = originalContent.indexOf(Constants.SEPARATOR, equalIndex);
					String currentClasspath = originalContent.substring(equalIndex+1, lineEndIndex);
					// This is the length of the old value, used below to skip it when copying the
					// rest of the file. For "a.jar;b.jar" it is 11, and the tail is copied from
					// equalIndex+1+11.
					int oldClasspathLength = currentClasspath.length();
					boolean pathUpdateNeeded = false;
					//---	Now check entries one by one for existence in the classpath:
					for (int i = 0; i < classPaths.length; i++) {
						// Containment is a plain substring test, so an entry already found
						// anywhere in the value, even inside a longer path, is not added again.
						// New entries are joined with ';'.
						if(isClasspathEntry(classPaths[i]) && currentClasspath.indexOf(classPaths[i])==-1) {
							currentClasspath = new StringBuffer(currentClasspath)
												.append(";").append(classPaths[i]).toString();
							pathUpdateNeeded=true;
						}
					}
					if(pathUpdateNeeded) {
						//---	Time to update the classpath
						StringBuffer newBuffer = new StringBuffer();
						newBuffer.append(originalContent.substring(0, equalIndex));
						newBuffer.append('=');
						newBuffer.append(currentClasspath);
						newBuffer.append(originalContent.substring(equalIndex+1+oldClasspathLength));
						//---	time to write the backup
						writeBackup();
						newContent = newBuffer.toString();
						writeConfigFile();
						success=true;
					}
				}
			}
		} catch (Exception e) {
      log.error("Problem updating class path",e);
      success=false;
    }
    return success;
	}

	
	
	/** Runs the process and save changes if necessary */
	public boolean runProcessing() {
		boolean success=false;
    //---	check if jvm or memory settings are changed...
    if(batchMode) {
      return updateLibraryPath();
    }
		try {
			if(readConfigFile() && parseConfigValues()) {
				populateFields();
				if(showConfigDialog()) {
					if(buildEditedContent()) {
						//--- now backup original files
						writeBackup();
						writeConfigFile();
						success=true;
					}
				}
			} 
		} catch (IOException e) {
			//--- not interupting, just dont write anything
			success=false;
			log.error("Problem editing launcher file",e);
		} catch (Exception e) {
			success=false;
			log.error("Problem editing launcher file: unfreported exception",e);
		}
		return success;
	}

    /** Shows the initial configuration dialog
	 * 
	 * @return	true if configuration was changed, false otherwise */
	private boolean showConfigDialog() {
		// This stays true after a valid update even if no field was enabled for editing;
		// buildEditedContent decides whether anything is written.
		boolean changed=true;
		boolean valid = false;
		String[] optionStrings = new String[] {"Update Launcher", "Cancel"};
		while(!valid) {
			int option = JOptionPane.showOptionDialog(UtilsLeo.getFrame(),
														panel,
														"Launcher Configuration",
														JOptionPane.YES_NO_OPTION,
														JOptionPane.INFORMATION_MESSAGE,
														null,
														optionStrings,
														optionStrings[1]);	//--- cancel operation as default, safe exit
			// Index 1 is "Cancel". Closing the window returns -1 and is handled like "Update
			// Launcher", so the fields are validated. The dialog reopens until the fields pass or
			// Cancel is pressed.
			if(option==1) {
				//---	Cancel option chosen
				changed=false;
				valid=true;
			} else {
				//---	update operation
				valid=validateFields();
			}
		}
		return changed;
	}
	
	/** Sets initial heap size */
	private void applyInitialHeap(StringBuffer buffer) {
		// The search is case-sensitive on the lower-case key, and the header comments spell it in
		// upper case, so they never match. The value runs from after '=' to the next line
		// separator, which is kept. A missing key is appended at the end with its header and a
		// blank line.
		int initialHeapIndex = buffer.indexOf("lax.nl.java.option.java.heap.size.initial");
		if(initialHeapIndex!=-1) {
			int valueBegin = buffer.indexOf("=",initialHeapIndex)+1;
			int valueEnd = buffer.indexOf(lineSeparator, initialHeapIndex);
			buffer.replace(valueBegin,valueEnd,initialHeapField.getText().trim());
		} else {
			//---	Append the required strings
			buffer.append(initialHeapComment);
			buffer.append("lax.nl.java.option.java.heap.size.initial");
			buffer.append('=');
			buffer.append(initialHeapField.getText().trim());
			buffer.append(lineSeparator);
			buffer.append(lineSeparator);
		}
	}
	
	/** Sets max heap size */
	private void applyMaxHeap(StringBuffer buffer) {
		// Same rules as applyInitialHeap, applied to the maximum heap key.
		int maxHeapIndex = buffer.indexOf("lax.nl.java.option.java.heap.size.max");
		if(maxHeapIndex!=-1) {
			int valueBegin = buffer.indexOf("=",maxHeapIndex)+1;
			int valueEnd = buffer.indexOf(lineSeparator, maxHeapIndex);
			buffer.replace(valueBegin,valueEnd,maxHeapField.getText().trim());
		} else {
			//---	Append the required strings
			buffer.append(maxHeapComment);
			buffer.append("lax.nl.java.option.java.heap.size.max");
			buffer.append('=');
			buffer.append(maxHeapField.getText().trim());
			buffer.append(lineSeparator);
			buffer.append(lineSeparator);
		}
	}
	
	/** Sets default jvm to use on next startup */
	private void applyCurrentVm(StringBuffer buffer) {
		// There is no fallback for a missing key. parseConfigValues already fails without it, so
		// this is only reached when the key exists. On Windows the path is stored with doubled
		// backslashes.
		int vmIndex = buffer.indexOf("lax.nl.current.vm");
		String vmPath = convertPathSeparators(jvmField.getText().trim(),true);
		int valueBegin = buffer.indexOf("=",vmIndex)+1;
		int valueEnd=buffer.indexOf(lineSeparator, vmIndex);
		buffer.replace(valueBegin,valueEnd,vmPath);
	}
	
	
	/** Assembles new content according to dialog response */
	private boolean buildEditedContent() {
		boolean changed=false;
		StringBuffer buffer = new StringBuffer(originalContent);
		// A field is only editable after its checkbox was ticked, so editability is the "apply
		// this value" flag. With none ticked this returns false and neither backup nor write
		// happens.
		if(initialHeapField.isEditable()) {
			applyInitialHeap(buffer);
			changed=true;
		}
		if(maxHeapField.isEditable()) {
			applyMaxHeap(buffer);
			changed=true;
		}
		if(jvmField.isEditable()) {
			applyCurrentVm(buffer);
			changed=true;
		}
		newContent = buffer.toString();
		return changed;
	}

	/** Initial population of the textfields and checkboxes */
	private void populateFields() {
		jvmField.setText(currentVm);
		if(initialHeapValue!=null) {
			initialHeapField.setText(initialHeapValue);
		} else {
			initialHeapField.setText(String.valueOf(6291456));
		}
		if(maxHeapValue!=null) {
			maxHeapField.setText(maxHeapValue);
		} else {
			maxHeapField.setText(String.valueOf(Runtime.getRuntime().maxMemory()));
		}
		//---	default state is non editable so that only intentional changes can be applied!
		jvmField.setEditable(false);
		initialHeapField.setEditable(false);
		maxHeapField.setEditable(false);
	}
	
	
	/** Builds the user dialog */
	private void buildPanel() {
		userAction=new UserAction();
		panel = new JPanel();
		panel.setBorder(lordano.utils.Constants.getBorder(2,""));
		GridBagLayout panelLayout = new GridBagLayout();
		panel.setLayout(panelLayout);
		// This one constraints object is reused for every component, so each setting stays in
		// force until it is reassigned; that is why gridwidth and anchor are reset further down.
		GridBagConstraints constraints = new GridBagConstraints(0,0,4,2,0.f,0.f, GridBagConstraints.CENTER,GridBagConstraints.NONE,
																new Insets(5,5,5,5),0,0);
		//---	add general info about the dialog
		JLabel infoLabel = new JLabel();
		String[] htmlText = new String[] {"This utility allows to change configuration of the software launcher :",
																			"Set starting and maximum memory allocation and change  Java Runtime.",
																			"Please note that memory allocation for 32bit OS cannot exceed 2GB",
																			"Please check the UserGuide for details.",
																			"The current launcher configuration file is located at: ",configPath};
		infoLabel.setText(Handler.instance().assembleHtml(htmlText));
		panelLayout.setConstraints(infoLabel, constraints);
		panel.add(infoLabel);
		//---	check box settings
		constraints.gridheight=1;
		constraints.gridwidth=1;
		constraints.anchor=GridBagConstraints.WEST;
		String[] toolTip = new String[] {"Enable editing min meamory heap allocation"};
		JCheckBox minHeapCheck = Handler.instance().createCheckBox("", 20, 20, toolTip, userAction, minHeapCommand);
		constraints.gridx=0;
		constraints.gridy=2;	//  3rd row
		panelLayout.setConstraints(minHeapCheck,constraints);
		panel.add(minHeapCheck);
		toolTip[0] = "Enable editing max meamory heap allocation";
		JCheckBox maxHeapCheck = Handler.instance().createCheckBox("", 20, 20, toolTip, userAction, maxHeapCommand);
		constraints.gridx=0;
		constraints.gridy=3; // 4th row
		panelLayout.setConstraints(maxHeapCheck,constraints);
		panel.add(maxHeapCheck);
		toolTip[0] = "Enable change JVM of selection ";
		JCheckBox jvmCheck = Handler.instance().createCheckBox("",20,20,toolTip,userAction,jvmCommand);
		constraints.gridx=0;
		constraints.gridy=4; // 5th row
		panelLayout.setConstraints(jvmCheck, constraints);
		panel.add(jvmCheck);
		
		//---	labels
		JLabel initialHeapLabel = new JLabel("Initial memory (bytes):");
		constraints.gridy=2;
		constraints.gridx=1;
		constraints.anchor=GridBagConstraints.WEST;
		panelLayout.setConstraints(initialHeapLabel,constraints);
		panel.add(initialHeapLabel);
		
		JLabel maxHeapLabel = new JLabel("Maximum memory (bytes):");
		constraints.gridy=3;
		constraints.gridx=1;
		panelLayout.setConstraints(maxHeapLabel,constraints);
		panel.add(maxHeapLabel);
		
		JLabel jvmLabel = new JLabel("Current Java Runtime:");
		constraints.gridy=4;  //5th row
		constraints.gridx=1;
		panelLayout.setConstraints(jvmLabel,constraints);
		panel.add(jvmLabel);
		
		//---	text fields
		toolTip[0] = "Select initial memory heap size in MB";
		initialHeapField = Handler.instance().createTextField("", 100, 20, toolTip);
		constraints.gridy=2;
		constraints.gridx=2;
		constraints.anchor=GridBagConstraints.WEST;
		panelLayout.setConstraints(initialHeapField,constraints);
		panel.add(initialHeapField);
		
		toolTip[0] = "Select maximum memory size allocation in MB";
		maxHeapField = Handler.instance().createTextField("", 100, 20, toolTip);
		constraints.gridy=3;
		constraints.gridx=2;
		constraints.anchor=GridBagConstraints.WEST;
		panelLayout.setConstraints(maxHeapField,constraints);
		panel.add(maxHeapField);
		
		toolTip[0] = "Select Java runtime used to start application";
		jvmField = Handler.instance().createTextField("", 250, 20, toolTip);
		constraints.gridy=4;  //5th row
		constraints.gridx=2;
		constraints.gridwidth=2;
		constraints.anchor=GridBagConstraints.WEST;
		panelLayout.setConstraints(jvmField,constraints);
		panel.add(jvmField);
		
    long totalMemory=Runtime.getRuntime().maxMemory();
    long allocatedMemory =Runtime.getRuntime().totalMemory();
    // This is integer division on longs, so the megabyte figure is already a whole number before
    // it becomes a double; 20,000,000 bytes shows as 19.
    double allocatedMb = allocatedMemory/(1024*1024);
		JLabel infoLabel2 = new JLabel();
		// totalMemory holds the JVM maximum heap and allocatedMemory the heap reserved so far; 64
		// MB reserved of a 256 MB maximum shows 25%.
		infoLabel2.setText(new StringBuffer("Currently allocated ").append(
													UtilsLeo.trimDoubleToString(100.d*allocatedMemory/totalMemory,2))
													.append("% [").append(UtilsLeo.trimDoubleToString(allocatedMb,3))
													.append(" MB] of total memory").toString());
		constraints.gridy=5;
		constraints.gridx=0;
		constraints.gridwidth=3;
		constraints.anchor=GridBagConstraints.CENTER;
		panelLayout.setConstraints(infoLabel2, constraints);
		panel.add(infoLabel2);
		
		//---	add extra button
		//---	this button is for changing jvm
		toolTip[0] = "Select a new valid Java Runtime, torun this application";
		// The button only fills the field; the JVM is written only if its checkbox is ticked.
		JButton changeButton = Handler.instance().createFullButton("...", null, 20, 20, toolTip, userAction, changeJvmCommand);
		constraints.gridy=4;
		constraints.gridx=5;
		constraints.gridwidth=1;
		constraints.anchor=GridBagConstraints.EAST;
		panelLayout.setConstraints(changeButton,constraints);
		panel.add(changeButton);
		
		
	}

	
	/** Validates all field */
	private boolean validateFields() {
		boolean valid=true;
		//---	validate the memory values
		String initialValue = initialHeapField.getText().trim();
		String maxValue = maxHeapField.getText().trim();
		// The limits passed are 6 x 1,048,576 = 6,291,456 and 2000 x 1,048,576 = 2,097,152,000.
		// Both fields are checked even when their checkbox is off, so a value read unchanged from
		// the file must pass too. Every field gets its own border, so all errors show at once.
		if(!UtilsLeo.isValidDoubleString(initialValue, 
				6.291456E06, 2.097152E09)) {
			Handler.instance().setSpecialBorder(initialHeapField,false);	//false=error border
			valid=false;
		} else {
			Handler.instance().setSpecialBorder(initialHeapField,true);
		}
		//---	max field
		if(!UtilsLeo.isValidDoubleString(maxValue,
									6.291456E06, 2.097152E09)) {
			Handler.instance().setSpecialBorder(maxHeapField,false);
			valid=false;
		} else {
			Handler.instance().setSpecialBorder(maxHeapField,true);
		}
		//---	now the jvm
		String jvm = jvmField.getText().trim();
		File f = new File(jvm);
		// Windows needs an .exe ending and the Unix family a .bin ending. On Mac and OS/2 any
		// existing file passes, and on any other system this is always false.
		boolean extensionValid=
			(SystemUtils.IS_OS_WINDOWS && (jvm.endsWith(".exe")|| jvm.endsWith(".EXE"))) ||
			((SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX || SystemUtils.IS_OS_AIX || SystemUtils.IS_OS_HP_UX ||
            SystemUtils.IS_OS_SOLARIS || SystemUtils.IS_OS_SUN_OS) && (jvm.endsWith(".bin") || jvm.endsWith(".BIN")))||
			SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_OS2;
		if(!f.exists() || !extensionValid) {
			Handler.instance().setSpecialBorder(jvmField,false);
			valid=false;
		} else {
			Handler.instance().setSpecialBorder(jvmField,true);
		}
		return valid;
	}
	
	/**
	 * Converts file separators so that the path can be shown and used
	 * Hopefully others are OK with this method...
	 * 
	 * @param source	original string
	 * @param singleToDouble	defines direction: 
	 * 				true=replace single backslash with double, false=vice versa
	 * @return cleaned string
	 */
	private String convertPathSeparators(String source, boolean singleToDouble) {
		//---	this is required only for windoze where \\ is used
		if(!SystemUtils.IS_OS_WINDOWS) return source;
		// Only reached on Windows, where File.separator is a single backslash and doubleSeparator
		// is two.
		String separator=File.separator;
		String doubleSeparator = "\\\\";
		StringBuffer buff = new StringBuffer(source);
		if(singleToDouble) {
			// A string that already holds a doubled backslash is returned as is, so a second call
			// does not double again. A second backslash is inserted after a single one, and the
			// search resumes past the pair: "C:\jre" becomes "C:\\jre".
			int foundIndex=0, insertIndex=0;
			boolean finished=false;
			//---	Firstly check if this actually needs to be done to the string
			if(source.indexOf(doubleSeparator)!=-1) {
				//--- already done
				return source;
			}
			while(foundIndex!=-1 && !finished) {
				foundIndex = buff.indexOf(separator, insertIndex);
				if(foundIndex!=-1) {
					if(foundIndex==buff.length()-1) {
						//---	last character is a separator
						buff.append(separator);
						finished=true;
					} else {
						buff.insert(foundIndex+1, separator);
						insertIndex=foundIndex+2;
						if(insertIndex>=(buff.length()-1)) {
							//---	No more unprocessed chars left
							finished=true;
						}
					}
				}
			}
		} else {
			//---	check if this needs to be done
			if(source.indexOf(doubleSeparator)==-1) return source;
			// Reverse direction: a backslash followed by another loses the second one, so
			// "C:\\jre" becomes "C:\jre". Text without a doubled backslash is returned unchanged.
			int foundIndex=0, deleteIndex=0;
			boolean finished=false;
			while(foundIndex!=-1 && !finished) {
				foundIndex = buff.indexOf(separator, deleteIndex);
				if(foundIndex!=-1) {
					if(foundIndex==buff.length()-1) {
						//---	last character is a separator
						buff.deleteCharAt(foundIndex);
						finished=true;
					} else {
						if(buff.charAt(foundIndex+1)=='\\') {
							buff.deleteCharAt(foundIndex+1);
						}
						deleteIndex=foundIndex+1;
						if(deleteIndex >= (buff.length()-1)) {
							//---	No more unprocessed chars left
							finished=true;
						}
					}
				}
			}
		}
		return buff.toString();
	}
			
	/** Parses the input file to get current values */
	private boolean parseConfigValues() {
		boolean success=false;
		if(!StringUtils.isBlank(originalContent)) {
			success=true;
			//---	get current jvm value
			int vmIndex = originalContent.indexOf("lax.nl.current.vm");
			if(vmIndex==-1) {
				//--- cannot continue, as the line with jvm wasn't found
				log.error("Problem with the Launcher configuration file parsing " 
							+ "\n  Cannot file current JVM reference line");
				success=false;
			} else {
				// The value is everything after '=' up to the next lastNewlineChar. Without this
				// key the whole edit is refused.
				currentVm=originalContent.substring(originalContent.indexOf('=', vmIndex)+1,
													originalContent.indexOf(lastNewlineChar, vmIndex));
			}
			if(success) {
			//---	check if max and min heap values are specified in the config file	
				int minHeapIndex = originalContent.indexOf("lax.nl.java.option.java.heap.size.initial");
				int maxHeapIndex = originalContent.indexOf("lax.nl.java.option.java.heap.size.max");
				if(minHeapIndex!=-1) {
					initialHeapValue = originalContent.substring(originalContent.indexOf('=',minHeapIndex)+1,
																			originalContent.indexOf(lastNewlineChar,minHeapIndex));
				} else {
					// A missing key falls back to 6,291,456 (6 x 1,048,576), and the maximum falls
					// back to this JVM's own maximum heap. After a successful parse neither value
					// is null.
					initialHeapValue=String.valueOf(6291456);
				}
				if(maxHeapIndex!=-1) {
					maxHeapValue = originalContent.substring(originalContent.indexOf('=',maxHeapIndex)+1,
																		originalContent.indexOf(lastNewlineChar,maxHeapIndex));
				} else {
					maxHeapValue=String.valueOf(Runtime.getRuntime().maxMemory());
				}
			}
		}
		return success;
	}

	/**
	 * Inserts additional option for library overwrite
	 * 
	 * @return true if additional option inserted, false otherwise
	 */
	private boolean insertAdditionalOption() {
		boolean optionInserted=false;
		//--- assemble data to write
		if(originalContent.indexOf("lax.nl.java.option.additional")==-1) {
			//---	check if this option is already present if not add to the config file
			StringBuffer buff = new StringBuffer(originalContent);
			int vmIndex = originalContent.indexOf("lax.nl.current.vm");
			int insertIndex = originalContent.indexOf(lastNewlineChar, vmIndex);
			if(originalContent.startsWith(lineSeparator, insertIndex+1-lineSeparator.length())) {
				insertIndex-=lineSeparator.length()-1;
			}
			//---	insert into stringbuffer
			buff.insert(insertIndex,lineSeparator);
			insertIndex+=lineSeparator.length();
			buff.insert(insertIndex,lineSeparator);
			insertIndex+=lineSeparator.length();
			buff.insert(insertIndex,additionalOptionComment);
			insertIndex+=additionalOptionComment.length();
			buff.insert(insertIndex,"lax.nl.java.option.additional");
			insertIndex+="lax.nl.java.option.additional".length();
			buff.insert(insertIndex,'=');
			insertIndex++;
			buff.insert(insertIndex,"-Djava.library.path=./library");
			newContent=buff.toString();
			optionInserted=true;
		}
		return optionInserted;
	}/*--- end of method insertAdditionalOption() ---*/

	/** Read config file
	 * 
	 * @return true if successfully read the config file, false if the file cannot be found
	 */
	private boolean readConfigFile() throws IOException {
		boolean success=true;
		File configFile = new File(configPath);
		// A missing or empty file counts as not found. Only dialog mode tells the user; batch mode
		// just returns false.
		if(!configFile.exists() || configFile.length()==0) {
			if(batchMode) {
				success=false;
			} else {
				String[] message = new String[] {"Cannot find valid launcher configuration file: ", configPath};
				Handler.instance().popMessage(message, "Configuration NOT found", "error");
				success = false;
			}
		}

		if(success) {
			BufferedReader reader = new BufferedReader(new FileReader(configFile));
			char[] buffer = new char[(int)configFile.length()];
			int count=0, n;
			while(count<buffer.length && (n=reader.read(buffer,count,buffer.length-count))!=-1) count+=n;
			originalContent = new String(buffer, 0, count);
			reader.close();
		} 
		return success;
	}

	/** Writes the backup file */
	private void writeBackup() throws IOException {
		//---	check if backup exists
		File backupFile = new File(backupPath);
		// The backup holds originalContent, the text as read. The first backup,
		// TFCompanion.lax.org, is never overwritten; later runs write to .org_1, replacing
		// whatever an earlier run left there.
		if(backupFile.exists()) {
			backupFile = new File(new StringBuffer(backupPath).append("_1").toString());
		}
		FileWriter writer = new FileWriter(backupFile);
		try {
			writer.write(originalContent);
			writer.flush();
		} finally {
			writer.close();
		}
	}

	/** Writes new config file */
	private void writeConfigFile() throws IOException {
		// Overwrites the launcher file in place, so newContent must be set first.
		File newConfigFile = new File(configPath);
		FileWriter writer = new FileWriter(newConfigFile);
		try {
			writer.write(newContent);
			writer.flush();
		} finally {
			writer.close();
		}
	}

	/** Allows to call launcher configurator as a standalone application
	 * <br/>
	 * Generally caution recommended: ensure launcher file is backed up
	 * before running this program. 
	 * @param args 
	 */
	public static void main(String[] args) {
		Handler.instance().configureLog();
		Handler.instance().setLookFeel();
		boolean successful = new LauncherConfigurator().runProcessing();
		if(successful) {
			log.info("Completed successfully");
		} else {
			log.error("There was a problem updating configuration");
		}
	}

	/**
	 * Handles user actions from the dialog panel<br/>
	 * Toggles editing of the fields and allows to select a JRE
	 */

	class UserAction implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			String command=e.getActionCommand();
			Object source = e.getSource();
			if(command.equals(minHeapCommand)) {
				// JCheckBox is a JToggleButton, so the tick state decides whether the matching
				// field is editable and therefore written.
				initialHeapField.setEditable(((JToggleButton)source).isSelected());
			} else if(command.equals(maxHeapCommand)) {
				maxHeapField.setEditable(((JToggleButton)source).isSelected());
			} else if(command.equals(jvmCommand)) {
				jvmField.setEditable(((JToggleButton)source).isSelected());
			} else if(command.equals(changeJvmCommand)) {
				// currentVm is the path as read from the file, so its doubled backslashes are
				// reduced before File looks up the parent folder for the chooser. The chosen path
				// enters the field with single separators, and applyCurrentVm doubles them again
				// on save.
				String currentJvmPath = convertPathSeparators(currentVm, false);
				String defaultPath = new File(currentJvmPath).getParent();
				File selected = Handler.instance().getFile(defaultPath, "Select Java Runtime", "");
				if(selected!=null) {
					jvmField.setText(selected.getPath());
				}
			}
		}
	}

}
