/*
 * Converts film stacks and materials to and from a small XML envelope whose root, exportedData,
 * carries a data_type name, an id tag and the object's own exported element. exportXMLObject
 * builds the envelope and exportToFile writes it to a file chosen through Handler. importXMLObject
 * parses it back, rebuilding materials from their type names and film stacks by reflection from
 * their ambient and substrate materials. importParamMaterialFromText builds a material from
 * properties instead. Import failures are logged and give null rather than propagate.
 */
package lordano.core.Store;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Category;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.parse.FileReadException;

public class ExportImportObject {
	
	public static final String ID = "id"; 
	public static final String XML_ID_MATERIAL  = "xml_id_material"; 
	public static final String XML_ID_FILMSTACK = "xml_id_filmstack"; 
	
	
	private static Category logger =
		Category.getInstance("lordano.core.Store.ExportImportObject");
	
	/**
	 * Created lazily on the first import and reused for later imports by the same instance.
	 */
	SAXBuilder builder;
	
	
	/**
	 * Instantiates the class named by the material_type property and lets it fill itself from the
	 * properties. A null instance, importText returning false, or any other exception is logged
	 * and turned into a FileReadException.
	 */
	public final static Material importParamMaterialFromText(Properties props) 
			throws FileReadException {
				
			Material res = null;
			try{
				res = (Material) UtilsLeo.getInstanceFull(props.getProperty("material_type"));
				if (res == null || !res.importText(props)){
					throw new Exception("Problem creating material from the property file data");
				} 
			}catch(Exception e){
				logger.error("Problem importing material from the text", e);
				throw new FileReadException("Problem reading property material file"
					, e.getMessage());
			}
			return res;
	}
	
	
	/**
	 * Only "Filmstack" and "Material" produce an object element. With any other type objElem stays
	 * null, while id keeps the material tag.
	 */
	public String exportXMLObject(String objectType, Object obj){
		
		Element objElem = null; 
		
		
		String id = XML_ID_MATERIAL;
		if (objectType.equals("Filmstack")) {
			objElem = ((FilmStack) obj).exportXML();
			id = XML_ID_FILMSTACK;
		}else if(objectType.equals("Material")) {
			objElem = ((Material)obj).exportXML();
		} 
		
		Document doc = new Document();
		doc.addContent(new Comment("Exported:"+ new Date().toLocaleString()));
		
		Element root = new Element("exportedData");
		root.addContent(new Element("data_type").setText(objectType));
		root.addContent(new Element(ID).setText(id));
		root.addContent(objElem);
		doc.setRootElement(root);
		
		XMLOutputter outp = new XMLOutputter();
		return outp.outputString(doc);
	}
	
	
	/**
	 * Returns true only when saveFile gave a file and the whole text was written. A null file
	 * gives false without logging.
	 */
	public boolean exportToFile(String objAsXml, String objName){
		boolean retVal = false;
		File fileXml = Handler.instance().saveFile(null, "Export data", objName+".xml");
		if (fileXml != null) {
			try {
				FileWriter fw = new FileWriter(fileXml);
				try {
					fw.write(objAsXml);
				} finally {
					// Closing in finally releases the file even when write throws; that
					// IOException then reaches the outer catch and retVal stays false.
					fw.close();
				}
				retVal = true;
			} catch (IOException exc) {
				logger.error("Problem writing export file", exc);
			}
		}
		return retVal;
	}
	

	public Object importXMLObject(String objAsXml){
		if (builder == null) {
			builder = new SAXBuilder(false);
			// do not resolve external entities of the imported document
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		Object res = null;
		try {
			Document doc = builder.build(new StringReader(objAsXml));
			Element xmlRoot = doc.getRootElement();
			
			String dataType = xmlRoot.getChildTextTrim("data_type");
			// A missing data_type makes dataType null. The resulting exception is caught below,
			// and the method returns null.
			if (dataType.equals("Filmstack")) {
				Element filmstackElem = xmlRoot.getChild("filmstack");
				if (filmstackElem != null) {
					Element ambElem = filmstackElem.getChild("ambient").getChild("material");
					Element subElem = filmstackElem.getChild("substrate").getChild("material");
					// The material_type text names the class to instantiate, which then reads its
					// own values from the element.
					Material amb = (Material) UtilsLeo.getInstanceFull(ambElem.getChildTextTrim("material_type"));
					amb.importXML(ambElem);
					Material sub = (Material) UtilsLeo.getInstanceFull(subElem.getChildTextTrim("material_type"));
					sub.importXML(subElem);
					try {
						// filmstack_type is a simple class name resolved in the
						// lordano.core.Ellipsometry package.
						Class cls = Class.forName("lordano.core.Ellipsometry." + filmstackElem.getChildTextTrim("filmstack_type"));
						Constructor[] constr = cls.getConstructors();
						int i = 0;
						// With several public constructors, the first one taking two parameters is
						// used. With one constructor, or none matching, index 0 is used, and it
						// receives the ambient and then the substrate material.
						if (constr.length > 1) {
							for (int j = 0; j < constr.length; j++) {
								if (constr[j].getParameterTypes().length == 2) {
									i = j;
									break;
								}
							}
						}
						Object[] args = new Object[2];
						args[0] = amb;
						args[1] = sub;
						FilmStack fStack = (FilmStack) constr[i].newInstance(args);
						// After construction the stack reads the rest of its state from the same
						// element.
						fStack.importXML(filmstackElem);
						res = fStack;
					} catch (ClassNotFoundException e) {
						logger.error("Problem with reflection...", e);
					} catch (InstantiationException e) {
						logger.error("Problem with reflection...", e);
					} catch (IllegalAccessException e) {
						logger.error("Problem with reflection...", e);
					} catch (IllegalArgumentException e) {
						logger.error("Problem with reflection...", e);
					} catch (SecurityException e) {
						logger.error("Problem with reflection...", e);
					} catch (Exception e) {
						logger.error("Problem with reflection...", e);
					}
				}
			}else if (dataType.equals("Material")){
				Element matElem = xmlRoot.getChild("material");
				Material mat = (Material)UtilsLeo.getInstanceFull(matElem.getChildText("material_type"));
				mat.importXML(matElem);
				res = mat;
			}
		} catch(JDOMException e){
			logger.error("Problem parsing material", e);
		} catch(Exception e){
			logger.error("Problem parsing material", e);
		}
		return res;
	}
	
	
	/**
	 * Round-trip check: loads one film stack from the database, exports it to XML, imports it back
	 * and logs whether the two compare equal.
	 */
	public static void main(String[] args) {
		Handler.instance().configureLog();
		ConfigurationManager.instance().loadUserProfile("Admin_hw");
		ExportImportObject eio = new ExportImportObject(); 
		FilmStack fs = null;
		
		logger.info("Prepare to get item from DB");

		fs = (FilmStack)DbManager.instance().getItem("Filmstack", "FSG_ARC");
		String objAsXml = null;
		
		logger.info("Retrieved filmstack from DB- exporting filmstack");
		objAsXml = eio.exportXMLObject("Filmstack", fs);
	
		logger.info("Filmstack is exported -preparing to import");
		FilmStack newFs = (FilmStack)eio.importXMLObject(objAsXml); 
		
		logger.info("Filmstack is imported back -now comparing");
		if (fs.equals(newFs))
			logger.info("Filmstacks equals");
		else
			logger.info("Filmstacks NOT equal");
		
	}

}
