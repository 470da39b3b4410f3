package lordano.utils.parse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Category;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import lordano.utils.Handler;
import lordano.utils.config.ExcpConfigIOError;

/**
 *  A <code>ParseXMLUtility</code>  handles all the read/write details
 *  for a configuration XML file.
 */
public class ParseXMLUtility
{
	// vars - PROPERTIES
	private String configPath; // default location for properties file

	private Document document;
	private SAXBuilder builder;

	private static Category LOG = Category.getInstance("lordano.utils.parse.ParseXMLUtility");

	/**
	 *  Creates a ParseXMLUtility for the named file in the init directory
	 *
	 *@param  name Name of the XML file
	 */
	public ParseXMLUtility(String name)
	{
		// The default file is init/<name> under the working directory.
		configPath = System.getProperty("user.dir") + File.separator
		 + "init" + File.separator + name;
	}

	/**
	 * Replaces the current document. The comment goes at document level after the root element,
	 * and the root gets a version child with text 1.0.
	 */
	public Document createEmptyDoc(String root, String comment)
	{
		document = new Document(new Element(root));
		Comment c = new Comment(comment);
		document.addContent(c);
		//add version
		Element e = new Element("version").addContent("1.0");
		document.getRootElement().addContent(e);
		return document;
	}

	public void setPropFileLocation(String path)
	{
		configPath = path;
	}

	public Document loadProperties(String path) throws ExcpConfigIOError
	{
		InputStream f = null;

		try
		{
			// One non-validating builder is created and reused across loads.
			if (builder == null)
			{
				builder = new SAXBuilder(false);
			}
			LOG.info("builder is created");

			// A null path means the configPath set by the constructor or by setPropFileLocation.
			if (path == null)
			{
				f = new FileInputStream(new File(configPath));
			}
			else
			{
				f = new FileInputStream(new File(path));
			}

			document = builder.build(f);
			f.close();
			LOG.info("Configuration file is loaded");
		} catch (JDOMException e)
		{
			LOG.error("loadProperties::JDOMException", e);
			try
			{
				f.close();

				String[] msg = new String[3];
				msg[0] = "There is a following problem with the configuration XML file";
				msg[1] = e.getMessage();
				msg[2] = "Please correct this problem and click O.K.";
				Handler.instance().popMessage(msg, "Problem Reading XML file", "error");
				// After the user dismisses the message, the same file is read again. This repeats
				// until it parses or an I/O error occurs. The recursive call sets document, which
				// is returned below.
				loadProperties(path);
			} catch (IOException e2)
			{
				LOG.error("loadProperties::ioException", e2);
				throw new ExcpConfigIOError("TFProp::loadProperties:IOException");
			}
		} catch (FileNotFoundException e)
		{
			LOG.error("loadProperties::Exception", e);
			throw new ExcpConfigIOError("TFProp::loadProperties:FileNotFound");
		} catch (IOException e)
		{
			LOG.error("loadProperties::Exception", e);
			if (f != null)
			{
				try
				{
					f.close();
				} catch (IOException e2)
				{
					LOG.error("loadProperties::ioException", e2);
				}
			}
			throw new ExcpConfigIOError("TFProp::loadProperties:JDOMException");
		}

		return document;
	}

	//save Properties
	//@param Path of file
	public void saveProperties(String path) throws ExcpConfigIOError
	{
		if (path == null)
			path = configPath;

		// ".xml" is appended unless the path ends in ".xml" or ".XML": "a.Xml" becomes
		// "a.Xml.xml".
		if (!path.endsWith(".XML") && !path.endsWith(".xml"))
			path = path + ".xml";

		OutputStream out = null;
		try
		{
			// Output is indented by two spaces with newlines, and text whitespace is normalized.
			XMLOutputter outputter = new XMLOutputter("  ", true);
			outputter.setTextNormalize(true);
			out = new FileOutputStream(new File(path));
			outputter.output(document, out);
			out.close();
		} catch (FileNotFoundException e)
		{
			LOG.error("saveProperties", e);
			throw new ExcpConfigIOError("Cannot find Properties File /n" + e.getMessage());

		} catch (IOException e2)
		{
			LOG.error("saveProperties", e2);
			if (out != null)
			{
				try
				{
					out.close();
				} catch (IOException e3)
				{
					LOG.error("saveProperties", e3);
				}
			}
			throw new ExcpConfigIOError("Cannot save Properties File /n" + e2.getMessage());
		}
	}

	//refresh properties from file
	public Document refreshProp(String path) throws ExcpConfigIOError
	{
		// Cleared first, so a failed reload leaves document null.
		document = null;
		return loadProperties(path);
	}

	/**
	 *  get content of node.
	 *
	 *@param  path node path - level separated by ':' Example: level11:level12:level13
	 *@return returns value of node specified by path
	 */
	public String getContent(String path)
	{

		// The path names children below the root, taking the first child of each name. It must
		// hold at least one token, or the tokenizer throws here. A missing level at any depth
		// returns null.
		Element curElement = document.getRootElement();
		StringTokenizer st = new StringTokenizer(path, ":", false);
		curElement = curElement.getChild(st.nextToken());
		List list;
		try
		{
			while (st.hasMoreTokens())
			{
				curElement = curElement.getChild(st.nextToken());
			}
			list = curElement.getContent();
		} catch (Exception e)
		{
			return null;
		}

		//if list is empty means that this node has no value right now.
		if (list.isEmpty())
		{
			// An existing but empty node gives "", while a missing node gives null.
			return "";
		}
		else
		{
			// The first content node must be Text. A node starting with a comment or child element
			// throws ClassCastException.
			return ((Text)list.get(0)).getText();
		}
	}

	/**
	 *@param  path node path - level separated by ':' Example: level11:level12:level13
	 *@param value value to set
	 */
	public void setContent(String path, String value)
	{

		// Every level must exist, or a NullPointerException is thrown. setText replaces all
		// content of the node.
		Element curElement = document.getRootElement();
		StringTokenizer st = new StringTokenizer(path, ":", false);
		curElement = curElement.getChild(st.nextToken());
		while (st.hasMoreTokens())
		{
			curElement = curElement.getChild(st.nextToken());
		}
		curElement.setText(value);
	}
	/**
	*	get all children of node specified by <param>path</param>
	*	return list of strings
	*	@param path node path - level separated by ':' Example: level11:level12:level13
	*	@return list of nodes
	*/
	public List getContentList(String path)
	{

		Element curElement = document.getRootElement();
		StringTokenizer st = new StringTokenizer(path, ":", false);
		curElement = curElement.getChild(st.nextToken());
		while (st.hasMoreTokens())
		{
			curElement = curElement.getChild(st.nextToken());
		}

		return curElement.getContent();
	}

	/**
	 *@param path Path of element to get
	 *@return The contentElement value
	 */
	public Element getContentElement(String path)
	{
		Element curElement = document.getRootElement();
		StringTokenizer st = new StringTokenizer(path, ":", false);
		curElement = curElement.getChild(st.nextToken());
		while (st.hasMoreTokens())
		{
			curElement = curElement.getChild(st.nextToken());
		}
		return curElement;
	}

	/**
	 *@param path path to element
	 *@param elem Element to be added
	 *@return The element to be added
	 */
	public Element addElement(String path, Element elem)
	{
		// A null path adds the element directly under the root.
		if (path == null)
		{
			document.getRootElement().addContent(elem);
			return elem;
		}
		Element curElement = document.getRootElement();
		StringTokenizer st = new StringTokenizer(path, ":", false);
		curElement = curElement.getChild(st.nextToken());
		while (st.hasMoreTokens())
		{
			curElement = curElement.getChild(st.nextToken());
		}
		curElement.addContent(elem);

		return elem;
	}

	/**
	 *@param path path to element
	 *@param name name of child
	 *@param nameElem name tag of element to get
	 *@return Children content list
	 */
	public List getChildrenContentList(String path, String name, String nameElem)
	{

		Element elem = getContentElement(path);

		return getChildrenContentList(elem, name, nameElem);
	}

	/**
	 *@param elem element to start from
	 *@param name name of child
	 *@param nameElem name
	 *@return List of children elements
	 */
	public List getChildrenContentList(Element elem, String name, String nameElem)
	{
		// Collects the text of every nameElem child of every name child, in document order. A null
		// elem gives an empty list.
		if (elem == null)
			return new ArrayList();
		List list = elem.getChildren(name);
		ArrayList returnList = null;
		if (list != null)
		{
			int listNum = list.size();
			returnList = new ArrayList(listNum);
			Element curElement = null;
			for (int i = 0; i < listNum; i++)
			{
				curElement = (Element)list.get(i);
				List idList = curElement.getChildren(nameElem);
				for (int j = 0; j < idList.size(); j++)
				{
					returnList.add(((Element)idList.get(j)).getText());
				}
			}
		}
		return returnList;
	}

	/**
	 *@param elem Element - parent
	 *@param name name of child
	 *@param child child text value
	 *@param name1 name of child of child
	 *@return returns element with Text() = child
	 */
	public Element getNamedElement(Element elem, String name, String name1, String child)
	{
		if (elem == null)
			return null;
		List list = elem.getChildren(name);
		LOG.debug("List= " + list.toString());
		int listNum = list.size();
		Element curElement = null;
		for (int i = 0; i < listNum; i++)
		{
			curElement = (Element)list.get(i);
			// Every name child must have a name1 child, or this throws. The first match is
			// returned.
			if (curElement.getChild(name1).getText().equals(child))
			{
				return curElement;
			}
		}
		return null;
	}

	/**
	 *@param path path to element
	 *@param name name of child
	 *@param name1 name of child child
	 *@param child value of node
	 *@return The namedElement 
	 */
	public Element getNamedElement(String path, String name, String name1, String child)
	{
		LOG.debug("getNamedElement");
		Element elem = getContentElement(path);
		return getNamedElement(elem, name, name1, child);
	}

	/**
	 *@param path path to element
	 *@param name name of child
	 *@param name1 name of child - child
	 *@param child value of child
	 *@return The removeNamedElement value
	 */
	public boolean removeNamedElement(String path, String name, String name1, String child)
	{
		Element elem = getContentElement(path);
		Element removeElem = getNamedElement(elem, name, name1, child);
		return elem.removeContent(removeElem);
	}

	/**
	 *@param elem Element to start from
	 *@param name name of child
	 *@param name1 name of child - child
	 *@param child value of child
	 *@return boolean true if removed false otherwise
	 */
	public boolean removeNamedElement(Element elem, String name, String name1, String child)
	{

		Element removeElem = getNamedElement(elem, name, name1, child);
		if (removeElem == null)
			return false;

		return removeNamedElement(elem, removeElem);

	}

	/**
	 *@param elem Element to start from
	 *@param removeElem Element to be removed
	 *@return boolean - true if removed, false otherwise
	 */
	public boolean removeNamedElement(Element elem, Element removeElem)
	{
		// A null elem means the root element.
		if (elem == null)
			elem = document.getRootElement();

		return elem.removeContent(removeElem);
	}

	/**
	 *@param child name of child
	 *@param elem parent elem
	 *@param name name of child - child
	 *@return List of child elements
	 */
	private List getChildElements(String child, Element elem, String name)
	{
		LOG.debug("childname= " + child + " fieldName= " + name);
		List list = elem.getChildren(child);
		ArrayList returnList = new ArrayList(5);
		if (list != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				Element elem1 = (Element)list.get(i);
				// The entry is null for a child that has no child called name.
				returnList.add(elem1.getChild(name));
			}
		}
		LOG.debug("getNamedContentList:return= " + returnList.toString());
		return returnList;
	}

	/**
	 *@param path path to element
	 *@param name name of child 
	 *@param name1 name of child of child
	 *@param child value of child
	 *@param child1 name of child of child of child
	 *@return List of child of child of child
	 */
	public List getNamedChildContentList(String path, String name, String name1, String child, String child1)
	{
		LOG.debug("getNamedChildContentList,calling getNamedElement " + path + "," + name + "," + name1 + "," + child);
		Element elem = getNamedElement(path, name, name1, child);
		// child1 must hold two names separated by ':', e.g. "item:value". The first selects
		// children of elem and the second their child. With fewer names the tokenizer throws.
		StringTokenizer st = new StringTokenizer(child1, ":", false);
		List list = getChildElements(st.nextToken(), elem, st.nextToken());
		int listNum = list.size();
		ArrayList retList = new ArrayList();
		for (int i = 0; i < listNum; i++)
		{
			retList.add(((Element)list.get(i)).getText());
		}

		return retList;
	}

	/**
	 *@param elem element to start from
	 *@param child path of child
	 *@return list of Text() contents of children of elem
	 */
	public List getNamedChildContent(Element elem, String child)
	{
		// Same two-name format for child as in getNamedChildContentList.
		StringTokenizer st = new StringTokenizer(child, ":", false);
		List list = getChildElements(st.nextToken(), elem, st.nextToken());
		int listNum = list.size();
		ArrayList retList = new ArrayList();
		for (int i = 0; i < listNum; i++)
		{
			retList.add(((Element)list.get(i)).getText());
		}

		return retList;
	}

	/**
	 *@return The document value
	 */
	public Document getDocument()
	{
		return document;
	}

	/**
	 *@param args The command line
	 */
	public static void main(String[] args)
	{
	}
}
