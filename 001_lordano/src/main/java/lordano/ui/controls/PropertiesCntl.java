/*
 * Manages the application configuration held by TFPropMgr and six in-memory caches of template XML
 * elements, one per integer category constant. Callers add named Elements to a cache map from
 * getLocalCache. addCacheToDoc then copies the measurement, material or simulation cache into the
 * configuration tree, replaces same-named templates and empties the cache. A separate
 * single-element builder is filled through createElement and getBuilder, and addLocalToDoc commits
 * it. saveProperties writes the configuration to disk.
 */
package lordano.ui.controls;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.jdom.Element;

import lordano.utils.ElementBuilderUtil;
import lordano.utils.Handler;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

public class PropertiesCntl {
  
  /**
   * The category codes are spaced by 10 from 10 to 60; cleanAllCache depends on that spacing.
   */
  public final static int MEASUREMENT = 10;
  public final static int MATERIAL = 20;
  public final static int SOURCE = 30;
  public final static int UNIT = 40;
  public final static int SIMULATION = 50;
  public final static int CALCULATION = 60;
  
  private TFPropMgr propManager;
  private TFProperties properties;
  /**
   * Maps a category name to its own HashMap of template name to Element.
   */
  private HashMap localCaches;
  private ElementBuilderUtil builder = null;
  /**
   * Only handed out by getSpecVar and emptied by cleanAllCache.
   */
  private HashMap specVar;
  
  public PropertiesCntl(){
    propManager = TFPropMgr.instance();
    properties = propManager.getConfig(null);
    specVar = new HashMap(2);
    localCaches = new HashMap(2);
    initLocalCaches();
  }
  
  /**
   * All six entries must exist, because cleanLocalCache and addCacheToDoc cast the lookup and use
   * it without a null check.
   */
  private void initLocalCaches(){
    localCaches.put("measurement",new HashMap(2));
    localCaches.put("material",new HashMap(2));
    localCaches.put("source",new HashMap(2));
    localCaches.put("unit",new HashMap(2));
    localCaches.put("simulation",new HashMap(2));
    localCaches.put("calculation",new HashMap(2));
  }
  
  /**
   * Later calls in this class use the reloaded configuration; the local caches are left as they
   * are.
   */
  public TFProperties reloadProp(){
    properties = propManager.getReloadConfig(null);
    return properties;
  }
  
  /**
   * An unknown category code returns null.
   */
  public HashMap getLocalCache(int cache){
    HashMap result = null;
    switch(cache){
      case MEASUREMENT: {
         result = (HashMap)localCaches.get("measurement");
         break;
      }
      case MATERIAL:{
        result = (HashMap)localCaches.get("material");
        break;
      }
      case SOURCE:{
        result = (HashMap)localCaches.get("source");
        break;
      }
      case UNIT:{
        result = (HashMap)localCaches.get("unit");
        break;
      }
      case SIMULATION:{
        result = (HashMap)localCaches.get("simulation");
        break;
      }
      case CALCULATION:{
        result = (HashMap)localCaches.get("calculation");
        break;
      }
      default: result = null;
    }
    return result;
  }
  
  /**
   * An unknown category code is ignored.
   */
  public void cleanLocalCache(int cacheType){
    switch(cacheType){
      case MEASUREMENT: {
        ((HashMap)localCaches.get("measurement")).clear();
        break;
      }
      case MATERIAL:{
        ((HashMap)localCaches.get("material")).clear();
        break;
      }
      case SOURCE:{
        ((HashMap)localCaches.get("source")).clear();
        break;
      }
      case UNIT:{
        ((HashMap)localCaches.get("unit")).clear();
        break;
      }
      case SIMULATION:{
        ((HashMap)localCaches.get("simulation")).clear();
        break;
      }
      case CALCULATION:{
        ((HashMap)localCaches.get("calculation")).clear();
        break;
      }
      default: break;
    }
  }
  
  public void cleanAllCache(){
    // Visits 10, 20, 30, 40, 50 and 60, which are the six category constants.
    for(int i = 10; i <= 60; i += 10){
      cleanLocalCache(i);
    }
    specVar.clear();
  }

  /**
   * For an empty cache, a warning is shown and nothing changes. Otherwise the category's templates
   * root is found or created, and each cached element is appended to it. The cache is then cleared
   * and a success message is shown.
   */
  public void addCacheToDoc(int cacheType){
    Element cache = null,root = null ,copy;
    String msg[] = null;
    HashMap local = null;
    String name;
    switch(cacheType){
      case MEASUREMENT:{
        local = (HashMap)localCaches.get("measurement");
        if(local.isEmpty()){
          String  msg1[] = {"Cache is Empty","Please use Save button to cache Template","And try to save again"};
          Handler.instance().popMessage(msg1,"Cache is Empty","warning");
          return;
        }
        cache = properties.getContentElement("measurement_templates:");
        if( cache == null) {
          root = new Element("measurement_templates");
          cache = properties.addElement(null, root);
        }
        // we come here if we have root
        Set set = local.keySet();
        Iterator set_iter = set.iterator();
        Element el;
        while(set_iter.hasNext()){
          name = (String)set_iter.next();
          // A clone is added so the configuration tree does not share a node with the cache entry.
          copy = (Element)((Element)local.get(name)).clone();
          // An existing template with the same name attribute is removed first, so saving again
          // replaces it instead of adding a second one.
          if((el = properties.getNamedElement(cache, "template", "name", name)) != null ){
            properties.removeNamedElement(cache, el);
          }
          cache.addContent(copy);
        }
        local.clear();
        // The second line of the message is filled in once the switch ends.
        msg = new String[2]; msg[0] = "Cached Measurement templates are Successfully added to configuration";
        break;
      }
      case MATERIAL:{
        local = (HashMap)localCaches.get("material");
        if(local.isEmpty()){
          String  msg1[] = {"Material Templates Local Cache is Empty","Please use UpdateTemplate button to cache template","And try to save again"};
          Handler.instance().popMessage(msg1,"Cache is Empty","warning");
          return;
        }
        cache = properties.getContentElement("material_templates:");
        if( cache == null) {
          root = new Element("material_templates");
          cache = properties.addElement(null, root);
        }
        // we come here if we have root
        Set set = local.keySet();
        Iterator set_iter = set.iterator();
        Element el;
        while(set_iter.hasNext()){
          name = (String)set_iter.next();
          copy = (Element)((Element)local.get(name)).clone();
          if((el = properties.getNamedElement(cache, "template", "name", name)) != null ){
            properties.removeNamedElement(cache, el);
          }
          cache.addContent(copy);
        }
        local.clear();
        msg = new String[2]; msg[0] = "Cached Material templates are Successfully added to configuration";
        break;
      }
      case SIMULATION:{
        local = (HashMap)localCaches.get("simulation");
        if(local.isEmpty()){
          String  msg1[] = {"Simulation Templates Local Cache is Empty","Please use SaveTemplate button to cache template","And try to save again"};
          Handler.instance().popMessage(msg1,"Cache is Empty","warning");
          return;
        }
        cache = properties.getContentElement("simulation_templates:");
        if( cache == null) {
          root = new Element("simulation_templates");
          cache = properties.addElement(null, root);
        }
        // we come here if we have root
        Set set = local.keySet();
        Iterator set_iter = set.iterator();
        Element el;
        while(set_iter.hasNext()){
          name = (String)set_iter.next();
          copy = (Element)((Element)local.get(name)).clone();
          if((el = properties.getNamedElement(cache, "template", "name", name)) != null ){
            properties.removeNamedElement(cache, el);
          }
          cache.addContent(copy);
        }
        local.clear();
        msg = new String[2]; msg[0] = "Cached Simulation template is Successfully added to configuration";
        break;
      }
      // These categories only look up their map; msg stays null, so the method returns without
      // adding anything.
      case SOURCE:{
        local = (HashMap)localCaches.get("source");
        break;
      }
      case UNIT:{
        local = (HashMap)localCaches.get("unit");
        break;
      }
      case CALCULATION:{
        local = (HashMap)localCaches.get("calculation");
        break;
      }
    }
    // nothing was added for cache types without templates
    if(msg == null) return;
    msg[1] = "Use SaveAll button to save Configuration file to disk";
    Handler.instance().popMessage(msg,"Saved successfully","info");
  }
  
  public HashMap getSpecVar(){
    return specVar;
  }
 
  /**
   * Needs createElement first, because builder is dereferenced without a check. A clone is added,
   * the builder's element is cleared, and the updated configuration is passed back to the manager.
   */
  public void addLocalToDoc(String identifier){
    properties.addElement(identifier, (Element)builder.getElement().clone());
    builder.setElement(null);
    propManager.resetConfig(properties);
  }
  
  /**
   * Replaces any previous builder. With both id arguments, ("template", "name", "A") builds
   * <template><name>A</name></template>; otherwise it builds an empty element with that name.
   */
  public Element createElement(String name, String idName, String idValue){
    if( idName != null && idValue != null){
      builder = new ElementBuilderUtil(new Element(name).addContent(new Element(idName).addContent(idValue)));
    }else {
      builder = new ElementBuilderUtil(new Element(name));
    }
    return builder.getElement();
  }

  public ElementBuilderUtil getBuilder(){
    return builder;
  }
  
  /**
   * After this, addLocalToDoc cannot be used until createElement is called again.
   */
  public void deleteElement(){
    builder = null;
  }
  
  public void saveProperties(){
    properties.saveProperties(null);  
  }

  public Element getElement(Element parent, String path, String attr_name, String attr_value){
    return properties.getNamedElement(parent, path, attr_name, attr_value);
  }
  
  public Element getElement(String path, String attr_name, String attr_value, String attr_value_value){
    return properties.getNamedElement(path, attr_name, attr_value, attr_value_value);
  }
  
  public boolean removeNamedElement(String path, String attr_name, String attr_value, String attr_value_value){
    return properties.removeNamedElement(path, attr_name, attr_value, attr_value_value);
  }
  
  public TFProperties getProperties(){
    return properties;
  }
  
  /**
   * Loads the configuration and prints each measured-spectrum template name with its index.
   */
  public static void main(String[] args) {
    PropertiesCntl propertiesCntl = new PropertiesCntl();
    TFProperties properties = propertiesCntl.getProperties();
    String[] s = properties.getProperty(TFProperties.MES_SPECTRUM_TEMPLATE_NAMES, false).getValues();
    for(int i = 0; i<s.length; i++){
      System.out.println("Name#"+" "+i+" = "+s[i]);
    }
  }
}
