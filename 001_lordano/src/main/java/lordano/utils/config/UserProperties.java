/*
 * Stores user login profiles and the list of user groups as XML text in an indexed object database
 * kept in files, and decides which user and group operations the logged-in user may perform. Every
 * read and write goes through openDatabase, which opens the database and its key index once into
 * static fields shared by all instances. readRecord and writeRecord then move XML strings keyed by
 * user name, and the reserved key "Groups" holds the group list. Profiles are parsed with a shared
 * SAXBuilder into JDOM documents, read and changed with getProperty and setProperty, and stored by
 * saveUserProfile after defaults and group membership are filled in. Authorization checks compare
 * the logged-in user from ConfigurationManager with the target profile and report each refusal as
 * a Handler warning pop-up.
 */
package lordano.utils.config;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import lordano.core.Store.Db.BTreeIndex;
import lordano.core.Store.Db.BTreeIterator;
import lordano.core.Store.Db.HuffmanFilter;
import lordano.core.Store.Db.IndexedObjectDatabase;
import lordano.core.Store.Db.StringKey;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class UserProperties {
	private static Category logger = Category.getInstance("lordano.utils.UserProperties");
	/**
	 * Database and index files sit in a "db" folder under the JVM working directory, so their
	 * location depends on where the program is started.
	 */
	private final static String dbPath = System.getProperty("user.dir") + File.separator + "db" 
		+ File.separator + "users.db";
	private final static String indexPath = System.getProperty("user.dir") + File.separator + "db" 
	+ File.separator + "users.idx";
	/**
	 * Shared by every instance; openDatabase assigns it only while it is still null.
	 */
	private static IndexedObjectDatabase database;
	private static SAXBuilder xmlBuilder;
	private static BTreeIndex userIndex;
	public static String DEFAULT_USER = "Administrator";
	public static String DEFAULT_GROUP = "All";
	/**
	 * Operation codes passed to isAuthorized and isGroupActionAuthorized; only REMOVE is tested
	 * for explicitly, so VIEW and EDIT follow the same rules.
	 */
	public final static int REMOVE = 0;
	public final static int VIEW = 1;
	public final static int EDIT = 2;
	// current XML document with list of groups
	Document groupsDocument;
	/**
	 * Written as the capability property by ensureDefaults when a profile lacks one; nothing in
	 * this class changes it from 0.
	 */
	private int capability = 0; 
	 
	
	public UserProperties(){
	}
	
	public static void closeDatabase(){
		// Does nothing if the database was never opened; close failures are logged rather than
		// thrown.
		if (database != null)
			try {
				database.close();
			} catch (Exception e){logger.error(e);}
	}
	private Document createLoginDocument(){
		Document document = new Document(new Element("login"));
		document.addContent(new Comment("This is XML properties document for login privileges of the specified user"));
		document.getRootElement().addContent(new Element("version").addContent("1.0"));
		return document;
	}
	private Document createGroupsDocument(){
		Document document = new Document(new Element("groups"));
		document.addContent(new Comment("This is XML properties document specifies available " +
				"user groups"));
		document.getRootElement().addContent(new Element("version").addContent("1.0"));
		document.getRootElement().addContent(new Element("group").addContent(DEFAULT_GROUP));
		return document;
	}
	/**
	 * 
	 * @param userName
	 * @return boolean if user name exists
	 */
	public boolean hasUser(String userName){
		// Any failure opening or searching the index is logged and reported as false, so false
		// means absent or unreadable.
		boolean hasUser = false;
		try {
			openDatabase();
			hasUser = userIndex.containsKey(new StringKey(userName));
		} catch (Exception e){logger.error("Problem checking the index for user",e);}
		return hasUser;
	}
	public Document createUser(String name, String password, String hint, String answer) {
		// Builds the profile in memory only; nothing is stored until the result is passed to
		// saveUserProfile.
		Document document = createLoginDocument();
		Element root = document.getRootElement();
		root.addContent(new Element("name").addContent(name));
		root.addContent(new Element("password").addContent(password));
		root.addContent(new Element("hint").addContent(hint));
		root.addContent(new Element("answer").addContent(answer));
		return document;
	}
	IndexedObjectDatabase openDatabase(){
		boolean exist = false;
		try{
			// Only the first successful call does any work. The database constructor and filter
			// assignment run whenever database is null, and only the index choice depends on
			// whether the data file already existed: an existing file reopens the index from
			// indexPath, otherwise a new index is created there.
			if (database == null){
				if ((new File(dbPath)).exists())
					exist = true;
					database  = new IndexedObjectDatabase(dbPath,false);
					database.assignFilter(new HuffmanFilter());
				if (exist)
				 userIndex  = new BTreeIndex(indexPath);
				else{
					userIndex = new BTreeIndex(indexPath,1,false);
				}
				database.attachIndex(userIndex);
			}
		}catch(ClassNotFoundException e){
			logger.error("Problem getting DB:class problem",e);
		}catch(IOException e){
			logger.error("Problem loading DB-IOException",e);
		}catch (Exception e){
			logger.error("Exception opening DB",e);
		}		
		// Errors are logged, not thrown; if opening failed the returned value is null.
		return database;
	}
		
	public void setProperty(Document document, String name, int value){
		Element root = document.getRootElement();
		Element child = root.getChild(name);
		// Values are stored as decimal text, and an existing child's text is replaced, so the
		// property name never appears twice under the root.
		if (child == null)
			root.addContent(new Element(name).addContent(String.valueOf(value)));
		else
			child.setText(String.valueOf(value));
	}
	/**
	 * Gets named property for user of application
	 * @param name - property name
	 * @return String property value or null
	 */
	public String getProperty(Document document, String name){
		String value = null;
		Element root = document.getRootElement();
		// Only direct children of the root are searched, and the text is returned trimmed.
		Element child = root.getChild(name);
		if (child != null )
			value = child.getTextTrim();
		return value;
	}
	public String getDisplayProperty(Document document, String name){
		// The feature level goes through getFeatureLevel rather than the stored text, so a
		// registered installation shows its registry version.
		if (name.equals("featurelevel")){
			return ConfigurationManager.Feature_Level[getFeatureLevel(document)];
		}
		String value = getProperty(document, name);
		String displayValue = null;
		if (value != null){
			try{
				// The stored number indexes a ConfigurationManager label array; for example
				// accesslevel "0" yields Access_Level[0]. Other property names, absent values and
				// non-numeric text all give null.
				int intValue = Integer.parseInt(value);
				if (name.equals("accesslevel"))
					displayValue = ConfigurationManager.Access_Level[intValue];
				else if (name.equals("capability"))
					displayValue = ConfigurationManager.Capability_Type[intValue];
				else if (name.equals("operationtype"))
					displayValue = ConfigurationManager.Operation_Type[intValue];
			}catch (NumberFormatException e){logger.error("Exception parsing property value",e);}
		}		
		return displayValue;
	}
	/**
	 * Checks subject to perform operation over object user
	 * @param operation
	 * @param userName - object
	 * @return boolean is subject allowed to perform operation
	 */

	public boolean isAuthorized(int operation, String userName){
		boolean isAuthorized = true;
		String loginUserName = ConfigurationManager.instance().getProperty("name");
		String[] message = null;
		// Checks run in order: the default user can never be removed, even by itself, and this
		// test comes before any profile is loaded.
		if (userName.equals(DEFAULT_USER) && operation == REMOVE){
			message = new String[2];
			message[0] = "User: "+DEFAULT_USER;
			message[1] = "Cannot be removed - it is a default user";
			Handler.instance().popMessage(message,
					"Cannot remove default user", "warning");
			isAuthorized = false;
		}else if (!loginUserName.equals(DEFAULT_USER)){
			if (loginUserName.equals(userName) && operation == REMOVE){
				message = new String[2];
				message[0] = "User: "+userName+" is currently logged";
				message[1] = "Cannot remove logged user";
				Handler.instance().popMessage(message,
						"Active user", "warning");
				isAuthorized = false;
			}else if (!loginUserName.equals(userName)){
				Document loginUserProfile = getUserProfile(loginUserName);
				Document userProfile = getUserProfile(userName);
				// Each stored accesslevel text is located in Access_Level by containString and the
				// positions are compared. For example, login at position 1 and target at 1 is
				// refused, target at 0 is refused, target at 2 is allowed.
				int loginAccessLevelIndex = UtilsLeo.containString(ConfigurationManager.Access_Level,
						getProperty(loginUserProfile, "accesslevel"));
				int userAccessLevelIndex = UtilsLeo.containString(ConfigurationManager.Access_Level,
						getProperty(userProfile, "accesslevel"));
				// lower index means higher privilege
				if (userAccessLevelIndex < loginAccessLevelIndex ||
						(userAccessLevelIndex == loginAccessLevelIndex)){			
					message = new String[3];
					message[0] = "Selected user: "+userName;
					message[1] = "Has high or equal privileges level";
					message[2] = "You are NOT authorized to manage this user";
					Handler.instance().popMessage(message,
							"NOT authorized", "warning");
					isAuthorized = false;
				}else if (operation == REMOVE){
					// Removal additionally requires both profiles to carry the same group text.
					String loginGroup = getProperty(loginUserProfile, "group");
					String userGroup = getProperty(userProfile, "group");
					if (!loginGroup.equals(userGroup)){
						message = new String[2];
						message[0] = "Selected user is in the different group: "+userGroup;
						message[1] = "You are NOT authorized to delete this user";
						Handler.instance().popMessage(message,
								"Different group", "warning");
						isAuthorized = false;
					}					
				}
			}
		}
		return isAuthorized;
	}
	/**
	 * Gets feature level
	 * @return int feature code
	 */
	public int getFeatureLevel(Document document){
		String featureLevel = null;
		// 3 is the result when the application is unregistered and the profile supplies no usable
		// value.
		int featureLevelIndex = 3;		
		// Registration overrides whatever the profile stores.
		if (Handler.instance().isRegisted())
			featureLevelIndex = Handler.instance().getRegistry().getVersion();
		else{
			// The default user's stored level is ignored, so it always gets the default or the
			// registry version.
			if (document != null && !(getProperty(document, "name").trim().equals(DEFAULT_USER)))
				featureLevel = getProperty(document, "featurelevel");
			if (featureLevel != null){
				try{
					featureLevelIndex = Integer.parseInt(featureLevel);
				}catch(NumberFormatException e){logger.error("Feature Type property error",e);}
			}
		}	
		return featureLevelIndex;		
	}
	private void ensureDefaults(Document document){
		Element rootElement = document.getRootElement();
		// Only missing properties are added, so values already in the profile are kept. The
		// feature level is computed from the same document, giving 3 for an unregistered profile
		// without one.
		if (rootElement.getChild("featurelevel") == null)
			setProperty(document, "featurelevel",getFeatureLevel(document));
		if (rootElement.getChild("capability") == null)
			setProperty(document, "capability", capability);
	}
	/**
	 * Gets list of groups stored in database  
	 * @return List of Strings with group names or empty List
	 */
	public List getGroups(){
		ArrayList groups = new ArrayList();
		List childrenList = null;
		String rawXML = readRecord("Groups");
		if (xmlBuilder == null)
			xmlBuilder = new SAXBuilder(false);
		try{
			if (rawXML != null){
				// Parsing also caches the document in groupsDocument, which addGroup then edits
				// instead of reparsing.
				groupsDocument = xmlBuilder.build(new StringReader(rawXML));
				childrenList = groupsDocument.getRootElement().getChildren("group");
				if (childrenList != null && !childrenList.isEmpty()){
					for (Iterator i = childrenList.iterator(); i.hasNext();){
						groups.add(((Element)i.next()).getTextTrim());
					}
				}
			}else{
				// no groups record stored yet
				Document document = createGroupsDocument();
				// With no record yet, the default groups document is stored now so later calls
				// find it; groupsDocument is not refreshed in this branch.
				XMLOutputter outputter = new XMLOutputter(" ",true);
				outputter.setTextNormalize(true);
				writeRecord("Groups", outputter.outputString(document));
				groups.add(DEFAULT_GROUP);
			}
		}catch(Exception e){logger.error("Problem reading groups",e);}
		return groups;
	}
	public String[] getUserNames(){
		String[] names = null;
		openDatabase();
		try{
			// Keys come back as one array including "Groups". Trace for
			// {"Administrator","Groups","bob"}: index is 1, buffer has 2 slots, the first copy
			// takes "Administrator", and since 1 is not the last position the second copy moves
			// 3-1-1 = 1 name, giving {"Administrator","bob"}. A single key yields null.
			names = (new BTreeIterator(userIndex)).getStringKeys();
			if (names != null)
				if (names.length == 1)
					names = null; // no other users except groups
				else {
					int index = UtilsLeo.containString(names,"Groups");
					String[] buffer = new String[names.length-1];
					if (index==0) 
						System.arraycopy(names, 1, buffer, 0, buffer.length);
					else {
						System.arraycopy(names, 0, buffer, 0, index);
						if (index != (names.length-1))
							System.arraycopy(names, index+1, buffer, index, names.length-1-index);
					}
					names = new String[buffer.length];
					System.arraycopy(buffer, 0, names, 0, buffer.length);	
			}
		}catch(IOException e){logger.error("Problem getting users names",e);
		}catch(ClassNotFoundException e){logger.error("Problem getting users names",e);}
		return names;		
	}
	/**
	 * Check is modification is authorized
	 * @param group
	 * @param nature of operation - remove
	 * @return is operation authorized
	 */
	public boolean isGroupActionAuthorized(String group, int operation){
		boolean isAuthorized = true;
		String[] message = null;
		// The default group is refused for every operation, before the access level is checked.
		if (group.equals(DEFAULT_GROUP)){
			message = new String[2];
			message[0] = "Group:  "+group + " is a default group";
			message[1] = "It can NOT be removed";
			Handler.instance().popMessage(message, 
					"Default group", "warning");
			return false;
		}		
		// Any access level other than ADMINISTRATOR is refused.
		if (ConfigurationManager.instance().getAccessLevel() != ConfigurationManager.ADMINISTRATOR){
			message = new String[2];
			message[0] = "Sorry, you NOT authorized to manage groups";
			message[1] = "Administrator level privilege is required";
			Handler.instance().popMessage(message, 
					"Unauthorized action", "warning");
			isAuthorized = false;			
		} else {
			String currentUserGroup = ConfigurationManager.instance().getProperty("group");
			// An administrator who is not the default user may manage only the group named in
			// their own profile.
			if (!ConfigurationManager.instance().getProperty("name").equals(DEFAULT_USER)
					&& !currentUserGroup.equals(group)){
				message = new String[4];
				message[0] = "You are authorized to manage only group: "+currentUserGroup;
				message[1] = "In order to manage the group you need to be administrator";
				message[2] = "Of this group. User Administrator has superuser privileges";
				message[3] = "And can manage any group or other user";
				Handler.instance().popMessage(message, 
						"Unauthorized action", "warning");
				isAuthorized = false;
			}else if (operation == REMOVE){
				// A group can be removed only when no user belongs to it; this loads every user
				// profile.
				String[] users = getUsersFromGroup(group);
				if (users != null){
					message = new String[3];
					message[0] = "The group: "+group+" is NOT empty";
					message[1] = "Please remove all the user in this group";
					message[2] = "Before attempting to remove the group";
					Handler.instance().popMessage(message, 
							"Group is NOT empty", "warning");
					isAuthorized = false;		
				}
			}
		}
		return isAuthorized;		
	}
	public String[] getUsersFromGroup(String group){
		// Returns null rather than an empty array when no user matches, which is what the REMOVE
		// check tests.
		String[] users = null;
		String[] names = getUserNames();
		ArrayList groupUsers = new ArrayList();
		if (names != null && names.length != 0)
			for  (int i = 0, l = names.length; i<l;i++)
				if (getProperty(getUserProfile(names[i]),"group").equals(group))
					groupUsers.add(names[i]);
		if (!groupUsers.isEmpty()){
			users = new String[groupUsers.size()];
			groupUsers.toArray(users);
		}
		return users;
	}
	public boolean addGroup(String group){
		boolean isSaved = true;
		// Calling getGroups first refreshes groupsDocument from the stored record, or stores the
		// default record if none exists.
		List availableGroups = getGroups();
		try{
			if (availableGroups != null && !availableGroups.isEmpty()){
				// A name already present returns true without writing. If groupsDocument is still
				// null because getGroups had just created the record, it is read back by
				// loadGroupsDocument before being changed.
				if (!UtilsLeo.containsString(availableGroups, group)){
					if (groupsDocument == null)
						loadGroupsDocument(); // first time
					groupsDocument.getRootElement().addContent(new Element("group").setText(group));
					XMLOutputter outputter = new XMLOutputter(" ",true);
					outputter.setTextNormalize(true);
					isSaved = writeRecord("Groups", outputter.outputString(groupsDocument));
				}
			}else
				isSaved = false;

		}catch(Exception e){
			logger.error("Problem building document",e);
			isSaved = false;
		}
		return isSaved;
	}
	private void initGroups(Document document){
		// if no group, put default in
		Element root = document.getRootElement();
		// A profile with no group is put into the default group before it is saved.
		if (root.getChild("group") == null)
			root.addContent(new Element("group").setText(DEFAULT_GROUP));
		//put default group in if not yet in list  
		openDatabase();
		// When no groups record exists yet, only the default groups document is stored; otherwise
		// the profile's group is added to the stored list if new.
		if (!userIndex.containsKey(new StringKey("Groups"))){
			Document groupsDocument = createGroupsDocument();
			// save group document
			XMLOutputter outputter = new XMLOutputter(" ",true);
			outputter.setTextNormalize(true);
			writeRecord("Groups", outputter.outputString(groupsDocument));
		}else
			addGroup(root.getChildTextTrim("group"));
	}
	private Document loadGroupsDocument (){
		Document document = null;
		// Returns null, and clears the cached groupsDocument, when no record exists or parsing
		// fails.
		String rawXML = readRecord("Groups");
		if (rawXML != null ) {
			try{
				if (xmlBuilder == null)
				xmlBuilder = new SAXBuilder(false);
				document = xmlBuilder.build(new StringReader(rawXML));
			}catch(Exception e){logger.error("Problem retrieving group document",e);}
		}		
		groupsDocument = document;
		return document;
	}
	/**
	 * Removes group from DB
	 * @param group name
	 * @return boolean
	 */
	public boolean removeGroup(String group){
		boolean removed = false;
		// checks if group may be removed
		if (!isGroupActionAuthorized(group, REMOVE))
			return removed;
		Document document = loadGroupsDocument();
		List list = document.getRootElement().getChildren("group");
		int l = list.size();
		Element aGroup;
		for (int i=0; i<l;i++){
			aGroup = (Element)(list.get(i));
			// Only the first matching entry is removed and saved; a name not in the list leaves
			// the record unchanged and returns false.
			if (aGroup.getTextTrim().equals(group)){
				document.getRootElement().removeContent(aGroup);
				XMLOutputter outputter = new XMLOutputter(" ",true);
				outputter.setTextNormalize(true);
				removed = writeRecord("Groups", outputter.outputString(document));
				break;
			}
		}
		return removed;		
	}
	private String readRecord(String name){
		String rawXML = null;
		try{
			openDatabase();
			// Only the first stored value for the key is used; a missing key or any error gives
			// null.
			Vector records = database.read(new StringKey(name),userIndex);
			if (records != null && !records.isEmpty())
				rawXML = (String)records.firstElement();
		}catch(IOException e){
			logger.error("Problem getting user record from DB",e);
		}catch(Exception e){
			logger.error("Problem getting user record from DB",e);}
		return rawXML;		
	}
	private boolean writeRecord(String name, String rawXML){
		// Each record is written under exactly one key, the user name or "Groups", so readRecord
		// can find it by that name.
		StringKey[] keys = new StringKey[1];
		keys[0] = new StringKey(name);
		try {
			openDatabase();
			database.write(keys, rawXML);
			return true;
		}catch(IOException e){
			logger.error("Problem saving user record from DB",e);
		}catch(ClassNotFoundException e){
			logger.error("Problem saving user record from DB",e);
		}		
		return false;
	}
	public boolean removeRecord(String userName){
		// Reports true unless the remove call throws; removing an absent key is not detected here.
		boolean removed = true;
		try{
			openDatabase();
			database.remove(new StringKey(userName), userIndex);
		}catch(Exception e){
			logger.error("Problem removing record from user DB",e);
			removed = false;
		}
		return removed;
	}
	public Document getUserProfile(String userName){
		// Null is returned both when no record exists and when the stored text cannot be parsed.
		Document document = null;
		try{
			String rawXML = readRecord(userName);
			if (rawXML != null){
				if (xmlBuilder == null)
					xmlBuilder = new SAXBuilder(false);
				document = xmlBuilder.build(new StringReader(rawXML));
			}
		}catch(Exception e){logger.error("Problem loading profile "+userName,e);}
		return document;
	}
	public boolean saveUserProfile(Document document) throws IOException{
		// A document without a name child is not stored and the method returns false.
		boolean saved = false;	
		String name = getProperty(document, "name");
		if (name != null){
			// Defaults and group membership are added to the document before serialising, so the
			// stored XML always includes featurelevel, capability and group.
			ensureDefaults(document);
			initGroups(document);
			XMLOutputter outputter = new XMLOutputter(" ",true);
			outputter.setTextNormalize(true);
			try{
				openDatabase();
				database = openDatabase();
				StringKey[] keys = new StringKey[1];
				keys[0] = new StringKey(name);
				database.write(keys, outputter.outputString(document));
				saved = true;
			}catch(Exception e){
				logger.error("Problem saving current profile", e);
				// Storage failures are rethrown as IOException carrying only the message, unlike
				// the other methods, which just log.
				throw new IOException(e.getMessage());
			}	
		}
		return saved;
	}
}
