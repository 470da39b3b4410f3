package lordano.ui.controls;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.io.AdapterIO;
import lordano.io.AdaptersFactory;
import lordano.utils.Handler;
import lordano.utils.config.ExcpConfigIOError;
import lordano.utils.parse.ParseXMLUtility;

/**
 * Hardware configuration (init/Hardware.xml): the instrument configurations listed under
 * "reflectometers" and "ellipsometers" (each an "instrument" with "name", "adapter" and the
 * spectrometer properties) and the "connected" instrument. It also asks the spectrometer adapters
 * for the connected hardware, so that configurations can be created or updated from it.
 */
public class HdwConfigCntl extends ParseXMLUtility {

  private static Category logger = Category.getInstance(HdwConfigCntl.class.getName());

  /** getProperty codes: names of the configurations of a type, name of the connected one */
  public static final int NAMES = 1;
  public static final int CONNECTED = 13;

  private static final String[] TYPES = {"reflectometers", "ellipsometers"};
  /** adapter properties copied into a configuration */
  private static final String[] PROPERTIES = {AdapterIO.PROPERTY_FIRMWARE_VERSION,
      AdapterIO.PROPERTY_SERIAL_NUMBER, AdapterIO.PROPERTY_NUM_PIXELS,
      AdapterIO.PROPERTY_NUM_DARK_PIXELS, AdapterIO.PROPERTY_MAX_INTENSITY,
      AdapterIO.PROPERTY_TIME_MINIMUM, AdapterIO.PROPERTY_TIME_MAXIMUM};

  private static HdwConfigCntl instance;

  private String m_lastName;
  /** adapter class name of each channel found by getAvailableHardware */
  private Map m_adapterOfChannel = new LinkedHashMap();

  private HdwConfigCntl() {
    super("Hardware.xml");
  }

  public static synchronized HdwConfigCntl getInstance() {
    if (instance == null)
      instance = new HdwConfigCntl();
    return instance;
  }

  public boolean isXMLLoaded() {
    return getDocument() != null;
  }

  /** Reads Hardware.xml; false (logged) when it is missing or unreadable. */
  public boolean loadProperties() {
    try {
      return loadProperties(null) != null;
    } catch (ExcpConfigIOError e) {
      logger.error("Problem loading hardware configuration", e);
      return false;
    }
  }

  private boolean ensureLoaded() {
    return isXMLLoaded() || loadProperties();
  }

  /**
   * NAMES gives the configuration names (List) of the type ("reflectometers" or "ellipsometers"),
   * CONNECTED the name of the connected instrument; name is not used by these. Other codes, or no
   * configuration, give null.
   */
  public Object getProperty(String type, String name, int property) {
    if (!ensureLoaded())
      return null;
    if (property == NAMES)
      return getChildrenContentList(getDocument().getRootElement().getChild(type), "instrument", "name");
    if (property == CONNECTED)
      return getDocument().getRootElement().getChildTextTrim("connected");
    return null;
  }

  /**
   * The configuration called name inside parent, or in either type section when parent is null;
   * a found configuration becomes the last selected one.
   */
  public Element getNamedElement(Element parent, String name) {
    if (!ensureLoaded() || name == null)
      return null;
    Element found = null;
    if (parent != null)
      found = getNamedElement(parent, "instrument", "name", name);
    for (int i = 0; found == null && parent == null && i < TYPES.length; i++)
      found = getNamedElement(getDocument().getRootElement().getChild(TYPES[i]), "instrument", "name", name);
    if (found != null)
      m_lastName = name;
    return found;
  }

  /** Name of the configuration last selected or created; null before any. */
  public String getLastName() {
    return m_lastName;
  }

  /**
   * Asks the adapters named in the configurations for their spectrometers: channel name to the
   * device names on it. purpose is only logged.
   */
  public Map getAvailableHardware(String purpose) {
    logger.info("Looking for connected hardware: " + purpose);
    Map result = new LinkedHashMap();
    m_adapterOfChannel.clear();
    if (!ensureLoaded())
      return result;
    Set adapters = new HashSet();
    for (int i = 0; i < TYPES.length; i++)
      adapters.addAll(getChildrenContentList(getDocument().getRootElement().getChild(TYPES[i]),
          "instrument", "adapter"));
    for (Iterator it = adapters.iterator(); it.hasNext();) {
      String adapterName = (String) it.next();
      AdapterIO io = AdaptersFactory.getFactory().getAdapter(adapterName);
      Map found = io == null ? null : io.getSpectrometersAndChannels();
      if (found == null)
        continue;
      for (Iterator ch = found.keySet().iterator(); ch.hasNext();) {
        Object chan = ch.next();
        result.put(String.valueOf(chan), names(found.get(chan)));
        m_adapterOfChannel.put(String.valueOf(chan), adapterName);
      }
    }
    return result;
  }

  private static String[] names(Object devices) {
    if (devices instanceof String[])
      return (String[]) devices;
    if (devices instanceof Collection) {
      List list = new ArrayList();
      for (Iterator it = ((Collection) devices).iterator(); it.hasNext();)
        list.add(String.valueOf(it.next()));
      return (String[]) list.toArray(new String[list.size()]);
    }
    return devices == null ? null : new String[] {String.valueOf(devices)};
  }

  /**
   * Opens device on channel (the channel number is read from the digits of its name) and returns
   * its properties as an "instrument" element; null when it cannot be reached.
   */
  public Element getSelectedHardware(String channel, String device) {
    String adapterName = (String) m_adapterOfChannel.get(channel);
    AdapterIO io = adapterName == null ? null : AdaptersFactory.getFactory().getAdapter(adapterName);
    if (io == null)
      return null;
    try {
      String digits = channel.replaceAll("\\D", "");
      io.initSpecChannel(device, digits.length() == 0 ? 0 : Integer.parseInt(digits));
    } catch (Exception e) {
      logger.error("Problem opening spectrometer " + device + " on channel " + channel, e);
      Handler.instance().popMessage(new String[] {"Spectrometer " + device + " cannot be opened",
          String.valueOf(e.getMessage())}, "Hardware problem", "error");
      return null;
    }
    Element el = new Element("instrument");
    el.addContent(new Element("name").setText(device));
    el.addContent(new Element("adapter").setText(adapterName));
    for (int i = 0; i < PROPERTIES.length; i++) {
      Object value = io.getProperties(PROPERTIES[i]);
      if (value != null)
        el.addContent(new Element(PROPERTIES[i]).setText(String.valueOf(value)));
    }
    Object coeff = io.getProperties(AdapterIO.PROPERTY_COEFFICIENTS);
    if (coeff instanceof float[] || coeff instanceof double[]) {
      Element cal = new Element(AdapterIO.WL_CALIBRATION_TAG);
      int n = coeff instanceof float[] ? ((float[]) coeff).length : ((double[]) coeff).length;
      for (int i = 0; i < n; i++)
        cal.addContent(new Element("coefficient").setText(coeff instanceof float[]
            ? String.valueOf(((float[]) coeff)[i]) : String.valueOf(((double[]) coeff)[i])));
      el.addContent(cal);
    }
    return el;
  }

  /**
   * Adds a copy of the hardware element, renamed to name, to the type section; null, after a
   * message, when that name is already used.
   */
  public Element createNewConfiguration(String type, String name, Element hardware) {
    if (!ensureLoaded())
      return null;
    if (getNamedElement(null, name) != null) {
      Handler.instance().popMessage(new String[] {"Configuration " + name + " already exists",
          "Please select another name"}, "Duplicate configuration", "warning");
      return null;
    }
    Element section = getDocument().getRootElement().getChild(type);
    if (section == null)
      section = addElement(null, new Element(type));
    Element config = (Element) hardware.clone();
    config.getChild("name").setText(name);
    section.addContent(config);
    m_lastName = name;
    return config;
  }

  /** Replaces the entries of the last selected configuration by those of the hardware. */
  public Element updateConfiguration(Element hardware) {
    Element config = getNamedElement(null, m_lastName);
    if (config == null)
      throw new IllegalStateException("Configuration " + m_lastName + " is not found");
    List children = hardware.getChildren();
    for (int i = 0; i < children.size(); i++) {
      Element child = (Element) children.get(i);
      if (child.getName().equals("name"))
        continue;
      config.removeChildren(child.getName());
      config.addContent((Element) child.clone());
    }
    return config;
  }

  /** Writes the configuration to path (Hardware.xml when null); false when none is loaded. */
  public boolean saveXMLData(String path) throws ExcpConfigIOError {
    if (!isXMLLoaded())
      return false;
    saveProperties(path);
    return true;
  }
}
